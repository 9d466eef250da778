/*
 * Holds one Bluetooth device's MAC address and name for parcelling, with the constructor and
 * writeToParcel keeping the same two-string order.
 */
package com.telvovel.locstaraar.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceBean implements Parcelable {

    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };
    public String deviceMac;//设备mac
    public String deviceName;//设备名

    public DeviceBean() {
    }

    /**
     * The parcel carries no tags, so reading deviceName before deviceMac would silently swap the
     * two values.
     */
    private DeviceBean(Parcel in) {
        this.deviceMac = in.readString();
        this.deviceName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceMac);
        dest.writeString(deviceName);
    }
}
