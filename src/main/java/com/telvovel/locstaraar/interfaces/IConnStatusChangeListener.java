/*
 * Callback contract that receives connection status codes and raw incoming bytes.
 */
package com.telvovel.locstaraar.interfaces;

public interface IConnStatusChangeListener {
    void onStatusChange(int connStatus);

    void onData(byte[] data);
}
