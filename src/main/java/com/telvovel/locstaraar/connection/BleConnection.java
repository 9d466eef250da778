/*
 * Wraps one BLE GATT link to a device address for sending commands and getting replies. The
 * constructor connects at once, and sendData hands the payload to a GattConnectionHandler, which
 * writes it in chunks and reports replies and status codes back here to be forwarded to the
 * caller's listener. A code above 2000 that arrives within connectTimeout ms of construction tears
 * the link down and reconnects, queuing the pending payload again; a later one just disconnects
 * and closes. After each reply, disconnectDelay picks an immediate disconnect (0), a delayed one
 * in seconds (>0) or none (<0). The gatt and connection fields are replaced together on every
 * reconnect and cleared together by close.
 */
package com.telvovel.locstaraar.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.telvovel.locstaraar.chunk.ChunkIterator;
import com.telvovel.locstaraar.interfaces.IConnStatusChangeListener;
import com.telvovel.locstaraar.log.LocStarLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 连接 数据接收回调与状态变化回调接口 IConnStatusChangeListener
 */
public class BleConnection {
    /**
     * Only this tag is used for the status log in onStatusChange; other logs use a fixed tag.
     */
    private static final String logTag = BleConnection.class.getSimpleName();

    private  GattConnectionHandler connection;

    private  BluetoothGatt gatt;


    //连接超时
    private int connectTimeout = 10000;
    /**
     * Set only in the constructor, so the auto-reconnect window counts from construction and is
     * not restarted by later reconnects.
     */
    private long connectStartTime;
    private AtomicInteger lastStatus = new AtomicInteger(0);
    private Disposable disconnectTimer;
    private int disconnectDelay;
    private IConnStatusChangeListener listener;
    private byte[] pendingData;
    // Kept so that a send after an error has closed the link can connect again.
    private BluetoothDevice device;
    private Context context;


    //连接设备 10S 内出错时自动重连
    public BleConnection(final String address, final Context context, final IConnStatusChangeListener l) {
        this.listener = l;
        // -1 means no disconnect after a reply until sendData sets a delay.
        disconnectDelay = -1;
        connectStartTime = System.currentTimeMillis();
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter=  bluetoothManager.getAdapter();
        // The device is looked up once here and reused by every later reconnect, both the
        // automatic ones and those from sendData.
        device= adapter.getRemoteDevice(address);
        this.context = context;
        initConnection(device, context);
    }

    /**
     * Only asks the stack to disconnect; the handler then reacts to STATE_DISCONNECTED by closing
     * its own gatt and reporting a status code.
     */
    public void disconnect() {
        if (gatt != null)
            gatt.disconnect();
    }

    /**
     * Dropping the handler as well as the gatt is what makes the next sendData build a fresh
     * connection through initConnection.
     */
    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
            connection = null;
        }
    }

    //发送 分隔数据 发送命令
    public void sendData(byte[] data, final int delay) {
        // The delay is in seconds, as used by the timer in onData. Example: sendData(cmd, 3)
        // disconnects 3 s after each reply unless another sendData cancels the timer first.
        this.disconnectDelay = delay;
        pendingData = data;
        // Cancelling here stops a timer left over from the previous reply from dropping the link
        // in the middle of this exchange.
        cancelDisconnect();
        if (connection == null) {
            initConnection(device, context);
        }
        // On a freshly built handler the state is still 0, so the chunks wait until notifications
        // are enabled and are then written from onDescriptorWrite.
        connection.setChunks(gatt, new ChunkIterator(data));
    }

    //取消 延时断开
    private void cancelDisconnect() {
        if (disconnectTimer != null && !disconnectTimer.isDisposed()) {
            disconnectTimer.dispose();
            disconnectTimer = null;
        }
    }
    //初始化连接 并且启动 重连
    private void initConnection(final BluetoothDevice device, final Context context) {
        // Prevents a delayed disconnect armed on the old link from firing against the gatt created
        // below.
        cancelDisconnect();
        connection = new GattConnectionHandler(new IConnStatusChangeListener() {
            @Override
            public void onData(byte[] data) {
                if (listener != null) {
                    listener.onData(data);
                }
                if (disconnectDelay > 0) {
                    // A timer from an earlier reply of the same exchange ends here, so that
                    // sendData cancels the only one.
                    cancelDisconnect();
                    // The timer fires on the main thread and calls disconnect on whatever gatt is
                    // current at that moment.
                    disconnectTimer = Observable.timer(disconnectDelay, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) {
                                    disconnect();
                                }
                            });
                } else if (disconnectDelay == 0) {
                    disconnect();
                }
            }

            @Override
            public void onStatusChange(int status) {
                LocStarLog.logI(logTag,"status:"+status);
                // Example: a 2001 arriving 4 s after construction rebuilds the link, while the
                // same code 12 s after construction falls through to the else branch and is
                // forwarded to the listener.
                if (System.currentTimeMillis() - connectStartTime < connectTimeout && status > 2000) {
                    LocStarLog.logI("BluetoothBasicConnection","reConnect status:" + status);
                    disconnect();
                    close();
                    // initConnection replaces both connection and gatt, so the setChunks call
                    // below targets the new handler, which queues the data until it is ready.
                    initConnection(device, context);
                    if (pendingData != null) {
                        connection.setChunks(gatt, new ChunkIterator(pendingData));
                    }
                } else {
                    if (listener != null) {
                        listener.onStatusChange(status);
                    }
                    // Only codes below 1000 are stored in lastStatus.
                    if (status < 1000) {
                        lastStatus.set(status);
                    }
                    // Closing also nulls connection, so the next sendData reconnects instead of
                    // writing to a dead handler.
                    if (status > 2000) {
                        disconnect();
                        close();
                    }
                }
            }
        });
        connectDevice(device, context);
    }

    //初始化 硬件请求 准备 连接
    private void connectDevice(BluetoothDevice device, Context context) {
        LocStarLog.logI("BluetoothBasicConnection","device mac:"+device.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE
            // transport on API 23 and later.
            gatt = device.connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
        } else {
            try {
                // Below API 23 the four-argument connectGatt is looked up by reflection; if the
                // lookup or the call throws, the three-argument form is used without choosing a
                // transport.
                Method m = device.getClass().getMethod("connectGatt", Context.class, boolean.class,
                        BluetoothGattCallback.class, int.class);
                gatt = (BluetoothGatt) m.invoke(device, context, false, connection, BluetoothDevice.TRANSPORT_LE);
            } catch (Exception e) {
                gatt = device.connectGatt(context, false, connection);
            }
        }
    }
}
