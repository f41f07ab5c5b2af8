/*
 * Adds parcel support to SparseBooleanArray by writing the entry count followed by a key and a 1
 * or 0 for each entry, and rebuilds the array from that stream.
 */
package it.pelsarex.sst.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A SparseBooleanArray that can be kept in a Bundle.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public SparseBooleanArrayParcelable() {
        super();
    }

    public SparseBooleanArrayParcelable(SparseBooleanArray array) {
        super();
        // Copies each key and value pair, so later changes to the source array do not reach this
        // one.
        for (int i = 0; i < array.size(); i++) {
            put(array.keyAt(i), array.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // For example, {3: true, 7: false} is written as 2, 3, 1, 7, 0, and createFromParcel must
        // read in that same order.
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeInt(keyAt(i));
            out.writeInt(valueAt(i) ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR =
            new Parcelable.Creator<SparseBooleanArrayParcelable>() {
                public SparseBooleanArrayParcelable createFromParcel(Parcel in) {
                    SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
                    int size = in.readInt();
                    for (int i = 0; i < size; i++) {
                        array.put(in.readInt(), in.readInt() == 1);
                    }
                    return array;
                }

                public SparseBooleanArrayParcelable[] newArray(int size) {
                    return new SparseBooleanArrayParcelable[size];
                }
            };
}
