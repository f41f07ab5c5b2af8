/*
 * Holds the last name, first name and principal name read from a CAS validation reply, and carries
 * them between components as a Parcelable. writeToParcel and the Parcel constructor use the same
 * field order, so they must be changed together.
 */
package edu.dorrira.ictutils.library.login;

import android.os.Parcel;
import android.os.Parcelable;

import edu.dorrira.ictutils.library.serialization.ParcelUtils;

public class CasUser implements Parcelable {

    private String mLastName;
    private String mFirstName;
    private String mUserPrincipalName;

    /**
     * Any argument may be null when the CAS reply lacked that attribute.
     */
    public CasUser(String lastName, String firstName,
                   String userPrincipalname) {
        mLastName = lastName;
        mFirstName = firstName;
        mUserPrincipalName = userPrincipalname;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getUserPrincipalName() {
        return mUserPrincipalName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelUtils.writeStringToParcel(out,mLastName);
        ParcelUtils.writeStringToParcel(out,mFirstName);
        ParcelUtils.writeStringToParcel(out,mUserPrincipalName);
    }

    public CasUser(Parcel in) {
        mLastName = ParcelUtils.readStringFromParcel(in);
        mFirstName = ParcelUtils.readStringFromParcel(in);
        mUserPrincipalName = ParcelUtils.readStringFromParcel(in);
    }

    /**
     * Used by Android to rebuild users from a Parcel, such as when LoginAwareActivity reads
     * LoginActivity's EXTRA_USER back with getParcelable.
     */
    public static final Parcelable.Creator<CasUser> CREATOR = new Parcelable.Creator<CasUser>() {
        public CasUser createFromParcel(Parcel in) {
            return new CasUser(in);
        }

        public CasUser[] newArray(int size) {
            return new CasUser[size];
        }
    };
}
