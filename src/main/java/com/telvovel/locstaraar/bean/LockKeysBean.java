/*
 * Bundles a room's validity window and naming with the Bluetooth devices and command records for
 * its lock, elevator and entrance into one Parcelable, nesting DeviceBean and DevCipher. Strings
 * are written first, then the nested parcelables and lists. The private constructor must read them
 * in the same nine-step order that writeToParcel writes them.
 */
package com.telvovel.locstaraar.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LockKeysBean extends NetBaseBean implements Parcelable {

    public static final Parcelable.Creator<LockKeysBean> CREATOR = new Parcelable.Creator<LockKeysBean>() {
        public LockKeysBean createFromParcel(Parcel in) {
            return new LockKeysBean(in);
        }

        public LockKeysBean[] newArray(int size) {
            return new LockKeysBean[size];
        }
    };
    public String statrtTime;//有效时间
    public String endTime;//无效时间
    public String roomCode;//房号
    public String roomName;//房间名称
    public DeviceBean hotelLockDevice;//智能门锁蓝牙
    public DevCipher hotelLockCipher;//指令
    public ArrayList<DeviceBean> ladderDevices;//梯控蓝牙
    public ArrayList<DeviceBean> entranceDevices;//大门蓝牙
    public DevCipher cipher0;//开门指令

    public LockKeysBean() {
    }

    private LockKeysBean(Parcel in) {
        this.statrtTime = in.readString();
        this.endTime = in.readString();
        this.roomCode = in.readString();
        this.roomName = in.readString();
        // readParcelable needs the nested type's class loader to find its CREATOR. A null written
        // by writeParcelable comes back as null.
        this.hotelLockDevice = in.readParcelable(DeviceBean.class.getClassLoader());
        this.hotelLockCipher = in.readParcelable(DevCipher.class.getClassLoader());
        // readArrayList rebuilds the list written by writeList, unparcelling each element through
        // DeviceBean's CREATOR. The result is a raw ArrayList, assigned without checking the
        // element types.
        this.ladderDevices = in.readArrayList(DeviceBean.class.getClassLoader());
        this.entranceDevices = in.readArrayList(DeviceBean.class.getClassLoader());
        this.cipher0 = in.readParcelable(DevCipher.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(statrtTime);
        dest.writeString(endTime);
        dest.writeString(roomCode);
        dest.writeString(roomName);
        dest.writeParcelable(hotelLockDevice, flags);
        dest.writeParcelable(hotelLockCipher, flags);
        dest.writeList(ladderDevices);
        dest.writeList(entranceDevices);
        dest.writeParcelable(cipher0, flags);
    }
}
