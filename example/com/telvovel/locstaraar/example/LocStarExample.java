/*
 * Walks a guest's whole flow on Robolectric. It fetches the key set for a phone number from the
 * hotel server, then powers on a LockStandIn built from that key's door MAC, name, cipher and
 * room. It scans until that MAC is listed, opens it with the door cipher, decodes the lock's
 * reply, and uploads the decoded log and the opening. Each asynchronous step is waited out by
 * pumping the main Looper, so work posted to the main thread can run. The Result helper turns a
 * listener's callbacks into a blocking await.
 */
package com.telvovel.locstaraar.example;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telvovel.locstaraar.LocStarManager;
import com.telvovel.locstaraar.bean.DevCipher;
import com.telvovel.locstaraar.bean.LockKeysBean;
import com.telvovel.locstaraar.bean.NetBaseBean;
import com.telvovel.locstaraar.bean.OpenLockResultBean;
import com.telvovel.locstaraar.bean.ScanDevice;
import com.telvovel.locstaraar.connection.GattConnectionHandler;
import com.telvovel.locstaraar.interfaces.IConnStatusChangeListener;
import com.telvovel.locstaraar.interfaces.INetworkListener;
import com.telvovel.locstaraar.lock.LockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What a guest app does with the library: fetch the key for a phone number, find the door lock,
 * open it, upload the log and the opening. Runs under Robolectric, Android's stand-in here, with
 * the hotel stand-in running (README) and the lock stand-in as the guest's door lock:
 * mvn -B -q test -Dtest=LocStarExample -Dhotel=127.0.0.1:8088
 */
@RunWith(RobolectricTestRunner.class)
public class LocStarExample {
    private final LocStarManager manager = LocStarManager.getInstance();

    @Test
    public void guestOpensTheDoor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT); // the guest allows Bluetooth
        manager.init(app, System.getProperty("hotel", "127.0.0.1:8088"), "HT0001");
        manager.setDebugMode(true);

        Result<LockKeysBean> key = new Result<>();
        manager.getPhoneKey("13800138000", key);
        // await pumps the main Looper until onData or onFail; a failure throws, so the steps below
        // only run with a key set in hand.
        LockKeysBean keys = key.await();
        // roomName and deviceName are trimmed because the key carries them padded to fixed widths,
        // as WebServiceTest expects ("DOOR-0801 ", "Deluxe 801      ").
        System.out.println("key: status " + keys.status + ", room " + keys.roomCode + " " + keys.roomName.trim()
                + ", valid " + keys.statrtTime + " to " + keys.endTime + ", door lock " + keys.hotelLockDevice.deviceName.trim()
                + " " + keys.hotelLockDevice.deviceMac + ", " + keys.entranceDevices.size() + " entrances, "
                + keys.ladderDevices.size() + " lifts");

        // The key gives the MAC as 12 hex digits with no separators; the regex puts a colon after
        // every pair except the last, so C0FFEE000801 becomes C0:FF:EE:00:08:01, the form
        // getAddress returns and the manager's calls take.
        String address = keys.hotelLockDevice.deviceMac.replaceAll("(..)(?!$)", "$1:");
        DevCipher cipher = keys.hotelLockCipher;
        // The lock gets the same concatenation header + cardType + flag + data that the cipher
        // passed to openDevice holds, plus the room code and a card number, which come back in the
        // decoded log.
        new LockStandIn(app, address, keys.hotelLockDevice.deviceName.trim(),
                cipher.header + cipher.cardType + cipher.flag + cipher.data, keys.roomCode, "1234567890123456").powerOn();

        manager.startScan();
        ScanDevice door = null;
        // Each pass pumps the Looper, then searches the current scan list for the lock's address;
        // there is no time limit, and the last matching entry in a pass is kept.
        while (door == null) {
            runMainLooper();
            for (ScanDevice device : manager.getScanDevices()) {
                if (device.mDevice.getAddress().equals(address)) door = device;
            }
        }
        manager.stopScan();
        System.out.println("scan found: " + door.mDevice.getName() + " " + address + " rssi " + door.mRssi);

        // A one-element array is a holder the anonymous listener can assign to, since a captured
        // local must be effectively final.
        final byte[][] reply = new byte[1][];
        // In BluetoothJobsTest, a third argument of 0 ends with the link closed after the reply
        // (statuses ending in 1001), while -1 keeps it open.
        manager.openDevice(address, cipher, 0, new IConnStatusChangeListener() {
            @Override
            public void onStatusChange(int connStatus) {
                System.out.println("lock status: " + connStatus);
            }

            @Override
            public void onData(byte[] data) {
                System.out.println("lock reply: " + GattConnectionHandler.toHex(data));
                // Short replies such as the 5-byte "SEOCC" are only printed; the wait below ends
                // at the first reply of at least 25 bytes, the 5-character code plus the 20-byte
                // record that getOpenResult decodes.
                if (data.length >= 25) reply[0] = data; // the code with the lock's record
            }
        });
        while (reply[0] == null) runMainLooper();
        // getOpenResult splits the code from the record; the log's room, card and time come from
        // the record bytes (see OpenResultTest).
        OpenLockResultBean result = manager.getOpenResult(reply[0]);
        System.out.println("open result: " + result.result + " isSuccess " + result.isSuccess() + ", log room "
                + result.log.roomId + " card " + result.log.cardNum + " time " + result.log.openTime);

        Result<NetBaseBean> log = new Result<>();
        // The log is sent as one JSON argument carrying the hotel id from init, as
        // WebServiceTest's uploadOpen check shows.
        manager.upLoadLog(result.log, log);
        System.out.println("upLoadLog: status " + log.await().status + " " + log.data.msg);
        Result<NetBaseBean> remote = new Result<>();
        // The raw reply goes up as hex, along with the card number from the log and the room code
        // from the key.
        manager.openHotelLockRemote(GattConnectionHandler.toHex(reply[0]), result.log.cardNum, "1", keys.roomCode, remote);
        System.out.println("openHotelLockRemote: status " + remote.await().status + " " + remote.data.msg);
    }

    /** Lets the main thread run what was posted to it, as an app's Looper does. */
    private static void runMainLooper() throws InterruptedException {
        // idleFor runs main-thread tasks due within the next 50 ms of Looper time; the real sleep
        // gives work on other threads time to post its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /**
     * Holds one request's outcome; the fields are volatile so a callback made on another thread is
     * seen by the polling loop.
     */
    private static class Result<T> implements INetworkListener<T> {
        volatile T data;
        volatile String fail;

        @Override
        public void onData(T t) {
            data = t;
        }

        @Override
        public void onFail(int code, String msg) {
            fail = code + " " + msg;
        }

        T await() throws InterruptedException {
            while (data == null && fail == null) runMainLooper();
            // If onFail was called, await throws even when data was also set.
            if (fail != null) throw new IllegalStateException("request failed: " + fail);
            return data;
        }
    }
}
