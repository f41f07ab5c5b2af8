package edu.dorrira.ictutils.library.serialization;

import android.os.Parcel;

/**
 * Writes strings to a parcel with a presence flag first, so that null comes back as null.
 */
public class ParcelUtils {

    public static void writeStringToParcel(Parcel out, String value) {
        out.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            out.writeString(value);
        }
    }

    public static String readStringFromParcel(Parcel in) {
        // Reads the flag byte that was written first; any value but 1 means null, and no string
        // follows it.
        return in.readByte() == 1 ? in.readString() : null;
    }
}
