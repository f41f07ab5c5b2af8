/*
 * Fields are public and set directly; the file URLs and the cache name are derived from id and
 * domain. Parcel writing and reading walk the fields in one fixed order, with booleans as ints and
 * dates as epoch milliseconds.
 */
package it.pelsarex.sst.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import it.pelsarex.sst.android.util.SerializationUtils;

import java.util.Date;

/**
 * One entry of the SST service (a news, event, press item or kiosk issue), with the fields
 * WebEntryParser reads from its sections. Sent between screens as a Parcelable and stored on the
 * device with Gson.
 */
public class WebEntry implements SSTType, Parcelable {

    public String id;
    public String title;
    public String subtitle;
    public String teaser;
    public String body;
    public String domain;
    public String source;
    public String speaker;
    public String locationInfo;
    public String contDet;
    public String contactResponsible;
    public String priority;
    public boolean isImportant;
    public Date validFrom;
    public Date validTo;
    public Date expiresOn;
    public Date displaySince;
    public Date created;
    public Date lastModified;
    public String topicId;
    public String topicName;
    public String topicType;
    public boolean topicExtensionIsBlobMode;
    public String topicExtensionToptileMode;
    public String departmentId;
    public String departmentName;
    public String departmentReference;

    /**
     * The parcel constructor is private, so this is the only public way to create an entry.
     */
    public WebEntry() {
    }

    /**
     * The host of the entries' files, the same as InfoLinkCreator's; the setting sst.server
     * points it elsewhere.
     */
    private static String getFileHost() {
        // The property is read on every call, so a change at run time affects every URL built
        // afterwards.
        return System.getProperty("sst.server", "https://webservices.example");
    }

    public String getImageUrl() {
        // With id "42", the three image URLs end in /sst/image/42, /sst/image/42_thumb and
        // /sst/image/42_cover.
        return String.format("%s/sst/image/%s", getFileHost(), id);
    }

    public String getThumbnailImageUrl() {
        return String.format("%s/sst/image/%s_thumb", getFileHost(), id);
    }

    public String getKioskThumbnailImageUrl() {
        return String.format("%s/sst/image/%s_cover", getFileHost(), id);
    }

    /**
     * The name under which the entry's file is kept in the file cache.
     */
    public String getInfoLinkForFileCache() {
        // Domain "abc" and id "42" give "abc_42.pdf"; a null domain or id is formatted as the text
        // "null".
        return String.format("%s_%s.pdf", domain, id);
    }

    /**
     * Adds this entry to the entries stored on the device.
     */
    public void persistLocally(Context context) {
        SerializationUtils.addLocalWebEntry(context, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each field must be read back in the constructor below in exactly this order and with the
        // same type. A new field has to be added at the same position in both.
        out.writeString(id);
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(teaser);
        out.writeString(body);
        out.writeString(domain);
        out.writeString(source);
        out.writeString(speaker);
        out.writeString(locationInfo);
        out.writeString(contDet);
        out.writeString(contactResponsible);
        out.writeString(priority);
        // Booleans are written as 1 or 0 and read back as true only for 1.
        out.writeInt(isImportant ? 1 : 0);
        // Dates go through the writeDate and readDate pair, so a null date survives the round
        // trip.
        writeDate(out, validFrom);
        writeDate(out, validTo);
        writeDate(out, expiresOn);
        writeDate(out, displaySince);
        writeDate(out, created);
        writeDate(out, lastModified);
        out.writeString(topicId);
        out.writeString(topicName);
        out.writeString(topicType);
        out.writeInt(topicExtensionIsBlobMode ? 1 : 0);
        out.writeString(topicExtensionToptileMode);
        out.writeString(departmentId);
        out.writeString(departmentName);
        out.writeString(departmentReference);
    }

    /**
     * Private, so entries come from a parcel only through CREATOR.
     */
    private WebEntry(Parcel in) {
        id = in.readString();
        title = in.readString();
        subtitle = in.readString();
        teaser = in.readString();
        body = in.readString();
        domain = in.readString();
        source = in.readString();
        speaker = in.readString();
        locationInfo = in.readString();
        contDet = in.readString();
        contactResponsible = in.readString();
        priority = in.readString();
        isImportant = in.readInt() == 1;
        validFrom = readDate(in);
        validTo = readDate(in);
        expiresOn = readDate(in);
        displaySince = readDate(in);
        created = readDate(in);
        lastModified = readDate(in);
        topicId = in.readString();
        topicName = in.readString();
        topicType = in.readString();
        topicExtensionIsBlobMode = in.readInt() == 1;
        topicExtensionToptileMode = in.readString();
        departmentId = in.readString();
        departmentName = in.readString();
        departmentReference = in.readString();
    }

    private static void writeDate(Parcel out, Date date) {
        // Null is encoded as Long.MIN_VALUE and readDate maps that value back to null; any other
        // value is milliseconds since the epoch.
        out.writeLong(date != null ? date.getTime() : Long.MIN_VALUE);
    }

    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time != Long.MIN_VALUE ? new Date(time) : null;
    }

    /**
     * Parcelable requires this field under the name CREATOR; Android looks it up by reflection to
     * rebuild entries and arrays of them.
     */
    public static final Parcelable.Creator<WebEntry> CREATOR = new Parcelable.Creator<WebEntry>() {
        public WebEntry createFromParcel(Parcel in) {
            return new WebEntry(in);
        }

        public WebEntry[] newArray(int size) {
            return new WebEntry[size];
        }
    };
}
