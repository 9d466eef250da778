/*
 * Stand-in for a hotel's Bluetooth LE door lock (a device), on Robolectric's Bluetooth shadows.
 * While powered it advertises its name to every running scan; on a connection it plays the GATT
 * exchange that GattConnectionHandler expects (service 18f0, characteristic 2afc, descriptor 2902);
 * once a whole command is written it replies "SEOCC" and then its 20-byte opening record if that is
 * the command it accepts, else "FAIL", a notification each. Robolectric's shadows call
 * back at once; like a real stack, the lock hands each callback on later, posted to the main Looper,
 * and drops it once its gatt is closed.
 */
package com.telvovel.locstaraar.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class LockStandIn extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_WRITE = UUID.fromString("00002afc-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int RSSI = -58;

    /** False: the lock offers no service, so discovery never answers. */
    public boolean answersDiscovery = true;
    /** True: the lock sends only the first two bytes of its reply. */
    public boolean breaksOffReply = false;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] command;
    private final byte[] record = new byte[20];
    private final Map<BluetoothGatt, BluetoothGattCallback> apps = new HashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * @param command    the open command it accepts, in hex
     * @param roomId     its room id, 8 hex digits
     * @param cardNumber the card number of its record, 16 decimal digits
     */
    public LockStandIn(Context context, String address, String name, String command, String roomId, String cardNumber) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        this.command = hex(command);
        record[0] = (byte) 0xBB;
        record[1] = 0x08;
        System.arraycopy(hex(roomId), 0, record, 2, 4);
        for (int i = 0; i < 8; i++) {
            record[6 + i] = (byte) Integer.parseInt(cardNumber.substring(2 * i, 2 * i + 2));
        }
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, null, RSSI, SystemClock.elapsedRealtimeNanos()));
            }
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                scan.onLeScan(device, RSSI, new byte[0]);
            }
            main.postDelayed(this, 1000);
        }
    };

    /** Powers the lock on: it advertises every second. */
    public void powerOn() {
        main.removeCallbacks(advertising);
        main.post(advertising);
    }

    /** Powers the lock off: it stops advertising. */
    public void powerOff() {
        main.removeCallbacks(advertising);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        apps.put(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(NOTIFY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        if (answersDiscovery) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        received.reset();
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        handOn(gatt, app -> app.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        handOn(gatt, app -> app.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handOn(gatt, app -> app.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] chunk = characteristic.getValue();
        received.write(chunk, 0, chunk.length);
        handOn(gatt, app -> app.onCharacteristicWrite(gatt, characteristic, status));
        if (received.size() >= command.length || chunk.length < 20) {
            reply(gatt, characteristic, Arrays.equals(received.toByteArray(), command));
            received.reset();
        }
    }

    /** Replies "SEOCC" and then its record, or "FAIL", a notification each. */
    private void reply(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean open) {
        byte[][] pieces = {"FAIL".getBytes(StandardCharsets.US_ASCII)};
        if (open) {
            Calendar now = Calendar.getInstance();
            int[] time = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)};
            record[19] = 0;
            for (int i = 0; i < 19; i++) {
                if (i >= 14) record[i] = (byte) time[i - 14];
                record[19] ^= record[i];
            }
            pieces = new byte[][]{"SEOCC".getBytes(StandardCharsets.US_ASCII), record.clone()};
        }
        if (breaksOffReply) {
            pieces = new byte[][]{Arrays.copyOf(pieces[0], 2)};
        }
        for (byte[] piece : pieces) {
            handOn(gatt, app -> {
                characteristic.setValue(piece);
                app.onCharacteristicChanged(gatt, characteristic, piece);
            });
        }
    }

    private void handOn(BluetoothGatt gatt, Consumer<BluetoothGattCallback> callback) {
        main.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                callback.accept(apps.get(gatt));
            }
        });
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
