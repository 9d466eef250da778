package com.telvovel.locstaraar.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.telvovel.locstaraar.log.LocStarLog;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBleScanner extends AbstractBluetoothScanner {
    /**
     * Kept as one final instance because stopScan must receive the same callback object that
     * startScan registered.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            recordDevice(result.getDevice(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            scanning = false;
        }
    };
    private ScanSettings settings;

    public LollipopBleScanner(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    @Override
    public void startScan() {
        // Return early so a second startScan with the same callback is never issued. With
        // Bluetooth off there is no LE scanner, and the scan stays off until a later start.
        if (scanning || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        LocStarLog.logI("BluetoothScannerImpl", "statrScan---LollipopBleScanner---");
        super.startScan();
        scanning = true;
        adapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
    }

    @Override
    public void stopScan() {
        super.stopScan();
        scanning = false;
        // With Bluetooth off the LE scanner is gone, and its scan with it.
        if (adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }
}
