/*
 * Scanner built on the BluetoothAdapter.startLeScan API, sending each onLeScan sighting to
 * recordDevice. Its start and stop pair the base sweep timer with the radio scan.
 */
package com.telvovel.locstaraar.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.telvovel.locstaraar.log.LocStarLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class JellyBleScanner extends AbstractBluetoothScanner implements BluetoothAdapter.LeScanCallback {

    public JellyBleScanner(Context context) {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = btManager.getAdapter();
    }

    @Override
    public void startScan() {
        // Repeated starts are ignored so the adapter is never asked to start a second scan with
        // the same callback.
        if (scanning) {
            return;
        }
        LocStarLog.logI("BluetoothScannerImpl", "statrScan---JellyBleScanner---");
        super.startScan();
        scanning = true;
        adapter.startLeScan(this);
    }

    @Override
    public void stopScan() {
        super.stopScan();
        scanning = false;
        // Runs even when no scan is active; the base sweep has already been stopped by this point.
        adapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        recordDevice(device, rssi);
    }
}
