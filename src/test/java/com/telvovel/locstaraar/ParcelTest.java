/*
 * Checks that the Parcelable beans keep their fields through writeToParcel and their CREATOR.
 * roundTrip writes a bean into a fresh Parcel, rewinds it, and reads a copy back. One test fills a
 * LockKeysBean with nested DeviceBean and DevCipher objects and device lists, one a ScanDevice
 * holding a BluetoothDevice, and one a NetBaseBean with a non-ASCII message.
 */
package com.telvovel.locstaraar;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;
import android.os.Parcelable;

import com.telvovel.locstaraar.bean.DevCipher;
import com.telvovel.locstaraar.bean.DeviceBean;
import com.telvovel.locstaraar.bean.LockKeysBean;
import com.telvovel.locstaraar.bean.NetBaseBean;
import com.telvovel.locstaraar.bean.ScanDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    static <T> T roundTrip(Parcelable bean, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without the rewind, createFromParcel
        // would start reading after everything written.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // recycle hands the Parcel back to Android's pool, so the copy is fully read out before
        // this.
        parcel.recycle();
        return copy;
    }

    static DeviceBean device(String name, String mac) {
        // Only name and MAC are set; these are the fields the assertions read back.
        DeviceBean device = new DeviceBean();
        device.deviceName = name;
        device.deviceMac = mac;
        return device;
    }

    @Test
    public void lockKeysSurviveAParcel() {
        LockKeysBean keys = new LockKeysBean();
        keys.statrtTime = "2612170000";
        keys.endTime = "2612201200";
        keys.roomCode = "00000801";
        keys.roomName = "Room 801";
        keys.hotelLockDevice = device("DOOR-0801", "C0FFEE000801");
        keys.hotelLockCipher = new DevCipher();
        keys.hotelLockCipher.header = "FE01";
        keys.hotelLockCipher.cardType = "F0";
        keys.hotelLockCipher.flag = "01";
        keys.hotelLockCipher.data = "00112233445566778899AABBCCDDEEFF";
        keys.hotelLockCipher.checkCode = "ABCD";
        // Only data is set, leaving header, cardType, flag and checkCode null; the round trip must
        // not fail on them, though only data is checked.
        keys.cipher0 = new DevCipher();
        keys.cipher0.data = "FFEEDDCCBBAA99887766554433221100";
        keys.ladderDevices = new ArrayList<>(Arrays.asList(device("LIFT-A", "A0B1C2D3E501")));
        keys.entranceDevices = new ArrayList<>(Arrays.asList(device("GATE-1", "A0B1C2D3E401"), device("GATE-2", "A0B1C2D3E402")));

        LockKeysBean copy = roundTrip(keys, LockKeysBean.CREATOR);
        assertEquals("2612170000", copy.statrtTime);
        assertEquals("2612201200", copy.endTime);
        assertEquals("00000801", copy.roomCode);
        assertEquals("Room 801", copy.roomName);
        assertEquals("C0FFEE000801", copy.hotelLockDevice.deviceMac);
        assertEquals("DOOR-0801", copy.hotelLockDevice.deviceName);
        // One check covers three fields, which must come back in the same fields and not swapped.
        assertEquals("FE01F001", copy.hotelLockCipher.header + copy.hotelLockCipher.cardType + copy.hotelLockCipher.flag);
        assertEquals("00112233445566778899AABBCCDDEEFF", copy.hotelLockCipher.data);
        assertEquals("ABCD", copy.hotelLockCipher.checkCode);
        assertEquals("FFEEDDCCBBAA99887766554433221100", copy.cipher0.data);
        assertEquals("LIFT-A", copy.ladderDevices.get(0).deviceName);
        // Two entrances go in, so the size and the second MAC show that the list's count and order
        // survive.
        assertEquals(2, copy.entranceDevices.size());
        assertEquals("A0B1C2D3E402", copy.entranceDevices.get(1).deviceMac);
    }

    @Test
    public void scanDeviceSurvivesAParcel() {
        ScanDevice scanned = new ScanDevice();
        scanned.mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:08:01");
        // 1797500000000 exceeds the int range, so the value only survives if mTime is written as a
        // full 64-bit long.
        scanned.mTime = 1797500000000L;
        scanned.mRssi = -58;
        ScanDevice copy = roundTrip(scanned, ScanDevice.CREATOR);
        assertEquals("C0:FF:EE:00:08:01", copy.mDevice.getAddress());
        assertEquals(1797500000000L, copy.mTime);
        assertEquals(-58, copy.mRssi);
    }

    @Test
    public void netBaseSurvivesAParcel() {
        NetBaseBean bean = new NetBaseBean();
        bean.status = 1;
        // A non-ASCII message shows the string is carried as text and not narrowed to single
        // bytes.
        bean.msg = "成功";
        NetBaseBean copy = roundTrip(bean, NetBaseBean.CREATOR);
        assertEquals(1, copy.status);
        assertEquals("成功", copy.msg);
    }
}
