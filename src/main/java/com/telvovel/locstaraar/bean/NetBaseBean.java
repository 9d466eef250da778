/*
 * Base response holding an integer status and a message, parcelled as an int and then a string.
 * Subclasses such as LockKeysBean inherit these fields.
 */
package com.telvovel.locstaraar.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NetBaseBean implements Parcelable {

    public static final Parcelable.Creator<NetBaseBean> CREATOR = new Parcelable.Creator<NetBaseBean>() {

        public NetBaseBean createFromParcel(Parcel in) {
            return new NetBaseBean(in);
        }

        public NetBaseBean[] newArray(int size) {
            return new NetBaseBean[size];
        }
    };
    public int status;//状态
    public String msg;//说明
    /**
     * The order must match writeToParcel: status is read with readInt first, then msg.
     */
    private NetBaseBean(Parcel in) {
        this.status = in.readInt();
        this.msg = in.readString();
    }

    public NetBaseBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(msg);
    }
}
