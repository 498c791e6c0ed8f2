/*
 * Holds one peripheral's MAC, serial, UUID and name, and carries them through an Android Parcel.
 * writeToParcel writes the four strings in field order, and CREATOR reads them back in that same
 * order through the constructor, so the MAC length check also runs on unparcelling.
 */
package com.evlavo.mercedesbenskey.BleTalkToStarlink;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;

public class DeviceInfo implements Parcelable {
    private static final int MAC_LENGTH = 17;
    private String mMac;
    private String mSerial;
    private String mUuid;
    private String mName;

    //must have a valid mac address
    public DeviceInfo(String mac, String serial, String uuid, String name) {
        // Only the length is checked: six two-digit pairs plus five separators give 17, but any
        // 17-character string passes.
        if (mac == null || mac.length() != MAC_LENGTH) {
            throw new InvalidParameterException("Invalid mac address!");
        }
        mMac = mac;
        mSerial = serial;
        mUuid = uuid;
        mName = name;
    }

    public String getMac() { return mMac;}
    public String getSerial() { return mSerial;}
    public String getUuid() { return mUuid;}
    public String getName() { return mName;}

    @Override
    public String toString() {
        return mMac + " " + mSerial + " " + mUuid + " " + mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mMac);
        out.writeString(mSerial);
        out.writeString(mUuid);
        out.writeString(mName);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order in
            // writeToParcel.
            return new DeviceInfo(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
