/*
 * Holds an immutable message tied to a device id and a location id, passed between Android
 * components through a Parcel. writeToParcel and the private constructor handle the fields in the
 * same order: device id, location id, title, text.
 */
package com.dradarel.guard2me.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MoMessage implements Parcelable {

    private String deviceId;
    private int locationId;
    private String title;
    private String text;

    public MoMessage(String deviceId, int locationId, String title, String text) {
        this.deviceId = deviceId;
        this.locationId = locationId;
        this.title = title;
        this.text = text;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.deviceId);
        out.writeInt(this.locationId);
        out.writeString(this.title);
        out.writeString(this.text);
    }

    public static final Parcelable.Creator<MoMessage> CREATOR = new Parcelable.Creator<MoMessage>() {
        @Override
        public MoMessage createFromParcel(Parcel in) { return new MoMessage(in); }
        @Override
        public MoMessage[] newArray(int size) { return new MoMessage[size]; }
    };

    /**
     * The reads must follow the write order exactly; swapping the two string reads would silently
     * swap title and text.
     */
    private MoMessage(Parcel in) {
        this.deviceId       = in.readString();
        this.locationId     = in.readInt();
        this.title          = in.readString();
        this.text           = in.readString();
    }

}
