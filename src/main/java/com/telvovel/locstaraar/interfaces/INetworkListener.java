/*
 * Generic callback that reports either a typed result or a failure code with a message.
 */
package com.telvovel.locstaraar.interfaces;

public interface INetworkListener<T> {
    void onData(T t);

    void onFail(int code, String msg);
}
