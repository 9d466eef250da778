/*
 * Records one scanned Bluetooth device with its last-seen time and signal strength. The scanners
 * update mTime and mRssi on each sighting and drop entries whose mTime is more than ten seconds
 * old.
 */
package com.telvovel.locstaraar.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class ScanDevice implements Parcelable {

    public static final Parcelable.Creator<ScanDevice> CREATOR = new Parcelable.Creator<ScanDevice>() {
        public ScanDevice createFromParcel(Parcel in) {
            return new ScanDevice(in);
        }
        public ScanDevice[] newArray(int size) {
            return new ScanDevice[size];
        }
    };
    public BluetoothDevice mDevice;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, compared against the current time by
     * the sweep in AbstractBluetoothScanner.
     */
    public long mTime;
    public int mRssi;

    public ScanDevice() {
    }

    private ScanDevice(Parcel in) {
        this.mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.mTime = in.readLong();
        this.mRssi = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeLong(mTime);
        dest.writeInt(mRssi);
    }
}
