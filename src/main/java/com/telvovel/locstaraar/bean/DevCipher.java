/*
 * Carries one command record as five strings and passes it between Android components through
 * Parcel. The private constructor reads the fields in exactly the order writeToParcel writes them,
 * so adding, removing or reordering a field means changing both together.
 */
package com.telvovel.locstaraar.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DevCipher implements Parcelable {

    public static final Parcelable.Creator<DevCipher> CREATOR = new Parcelable.Creator<DevCipher>() {
        public DevCipher createFromParcel(Parcel in) {
            return new DevCipher(in);
        }

        public DevCipher[] newArray(int size) {
            return new DevCipher[size];
        }
    };
    public String header;//开门首部
    public String cardType;
    public String flag;
    public String data;//开门数据 字符串形式
    public String checkCode;//数据校验

    public DevCipher() {
    }

    /**
     * Used only by CREATOR. A field written as null is read back as null.
     */
    private DevCipher(Parcel in) {
        this.header = in.readString();
        this.cardType = in.readString();
        this.flag = in.readString();
        this.data = in.readString();
        this.checkCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(header);
        dest.writeString(cardType);
        dest.writeString(flag);
        dest.writeString(data);
        dest.writeString(checkCode);
    }
}
