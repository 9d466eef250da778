/*
 * Contract shared by the per-API-level BLE scanners: start, stop, query the scanning state and
 * list the devices.
 */
package com.telvovel.locstaraar.scan;

import com.telvovel.locstaraar.bean.ScanDevice;

import java.util.ArrayList;

public interface BluetoothScanner {
    void startScan();

    void stopScan();

    boolean isScanning();

    ArrayList<ScanDevice> getDevices();
}
