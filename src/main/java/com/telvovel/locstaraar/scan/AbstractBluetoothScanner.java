/*
 * Keeps a map of recently seen named Bluetooth devices keyed by MAC address, fed by subclasses
 * through recordDevice from their scan callbacks. startScan here only starts a periodic sweep that
 * removes stale entries. The radio scan itself and the scanning flag belong to subclasses, which
 * call super.startScan and super.stopScan alongside their own start and stop. getDevices returns a
 * snapshot of the current entries.
 */
package com.telvovel.locstaraar.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.telvovel.locstaraar.bean.ScanDevice;
import com.telvovel.locstaraar.log.LocStarLog;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AbstractBluetoothScanner implements BluetoothScanner {
    protected BluetoothAdapter adapter;
    protected boolean scanning = false;
    /**
     * Keyed by getAddress, so repeat sightings of one device update a single entry rather than
     * adding duplicates.
     */
    protected Map<String, ScanDevice> devices = new HashMap<>();
    private Disposable scanDisposable;

    @Override
    public void startScan() {
        // This guard stops a second call from starting another sweep timer. stopScan resets the
        // field to null so a later start can create a new one.
        if (scanDisposable == null) {
            LocStarLog.logI("BluetoothScannerImpl", "statrScan------");
            // Every 2 seconds, drop devices not seen for more than 10 seconds
            scanDisposable = Flowable.interval(2000, 2000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            // Example: a device last recorded at t=0 gives a diff of 10000 at the
                            // 10 s tick and is kept, because the test is strictly greater. At the
                            // 12 s tick the diff is 12000 and the device is removed.
                            long now = System.currentTimeMillis();
                            for (Iterator<Map.Entry<String, ScanDevice>> it = devices.entrySet().iterator(); it.hasNext(); ) {
                                ScanDevice item = it.next().getValue();
                                long diff = now - item.mTime;
                                if (diff > 1000 * 10) {
                                    LocStarLog.logI("BluetoothScannerImpl", "remove device: " + item.mDevice.getAddress());
                                    // Removing through the iterator rather than the map avoids
                                    // ConcurrentModificationException during the loop.
                                    it.remove();
                                }
                            }
                        }
                    }).subscribe();
        }
    }

    @Override
    public void stopScan() {
        LocStarLog.logI("BluetoothScannerImpl", "stopScan    condition:" + (scanDisposable != null && !scanDisposable.isDisposed()));
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
            scanDisposable = null;
        }
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public ArrayList<ScanDevice> getDevices() {
        // Copies the values into a new list so callers can iterate while the map changes; the
        // ScanDevice objects themselves are shared.
        return new ArrayList<ScanDevice>(devices.values());
    }

    protected void recordDevice(BluetoothDevice device, int rssi) {
        // Devices with a null or empty name are never stored.
        if (TextUtils.isEmpty(device.getName())) {
            return;
        }
        String key = device.getAddress();

        LocStarLog.logI("BluetoothScannerImpl" + key + " " + rssi);

        if (devices.containsKey(device.getAddress())) {
            devices.get(key).mRssi = rssi;
            devices.get(key).mTime = System.currentTimeMillis();
        } else {
            ScanDevice item = new ScanDevice();
            item.mDevice = device;
            item.mTime = System.currentTimeMillis();
            item.mRssi = rssi;
            devices.put(key, item);
        }
    }
}
