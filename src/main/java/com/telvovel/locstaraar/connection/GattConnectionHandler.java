/*
 * Drives one BLE GATT session as a state machine held in connStatus, which moves 0 to 1 on
 * connect, 1 to 2 when the needed characteristics are found, 2 to 3 when the notification
 * descriptor is written, 3 to 4 on the first acknowledged chunk, 4 to 5 after the last chunk, 5 to
 * 6 on the first notification and 6 to 7 to 3 when a reply is complete. Most stages arm an RxJava
 * timer on the main thread whose expiry reports a code above 2000 to the listener; the callback
 * that ends the stage disposes it. Outgoing data comes from a ChunkIterator given through
 * setChunks and is written one chunk per write callback. Incoming notification fragments are
 * joined in receivedData until the text contains a reply marker, and the whole reply then goes to
 * onData.
 */
package com.telvovel.locstaraar.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.telvovel.locstaraar.chunk.ChunkIterator;
import com.telvovel.locstaraar.interfaces.IConnStatusChangeListener;
import com.telvovel.locstaraar.log.LocStarLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GattConnectionHandler extends BluetoothGattCallback {
    private static final String logTag = GattConnectionHandler.class.getSimpleName();
    /**
     * Several transitions use compareAndSet so that a repeated or late callback cannot move the
     * state out of order; timeouts and write failures force it back to 3.
     */
    private AtomicInteger connStatus = new AtomicInteger(0);
    private IConnStatusChangeListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Holds the reply being assembled; it is reset before each chunk write and on the first
     * notification after the last chunk.
     */
    private byte[] receivedData;
    private ChunkIterator chunkIterator;
//获取设备后的超时处理
    private Disposable connTimeoutTimer;
//发现上次服务的超时
    private Disposable serviceTimeoutTimer;
//描述符回调超时
    private Disposable descriptorTimeoutTimer;
//发送数据 回调超时
    private Disposable writeTimeoutTimer;
//数据获取超时
    private Disposable dataTimeoutTimer;
    /**
     * Only used to log how long service discovery took.
     */
    private long discoverStartTime = 0L;

    /**
     * If no onConnectionStateChange arrives within 5 s, 2001 is reported; BleConnection reconnects
     * on it while inside its own timeout window.
     */
    public GattConnectionHandler(IConnStatusChangeListener listener) {
        this.listener = listener;
        connStatus.set(0);
        //5 秒内没有回调，主动断开设备重连
        connTimeoutTimer = Observable.timer(5L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        GattConnectionHandler.this.listener.onStatusChange(2001);
                    }
                });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        this.gatt = gatt;
        LocStarLog.logI(logTag, "onConnectionStateChange status:" + status + " newState:" + newState);
        // The connect timer is disposed only on the first callback, while the state is still 0.
        if (connStatus.get() == 0 && connTimeoutTimer != null && !connTimeoutTimer.isDisposed()) {
            LocStarLog.logI(logTag, "onConnectionStateChange status: ConnTimeoutTimer.dispose()");
            connTimeoutTimer.dispose();
            connTimeoutTimer = null;
        }
//         已连接设备
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // compareAndSet keeps a repeated connected callback from resetting a session that
                // has already moved past state 1.
                connStatus.compareAndSet(0, 1);
                discoverStartTime = System.currentTimeMillis();
                LocStarLog.logI(logTag, "currentTime discoverServices:" + discoverStartTime);
                if (this.gatt != null) {
                    this.gatt.discoverServices();
                    // If discovery gives no callback within 3 s, the gatt is closed and 2002
                    // reported; the timer also nulls itself, which makes a late
                    // onServicesDiscovered return early.
                    serviceTimeoutTimer = Observable.timer(3L, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) {
                                    //服务 发现超时 断开连接
                                    closeGatt();
                                    serviceTimeoutTimer.dispose();
                                    serviceTimeoutTimer = null;
                                    LocStarLog.logI(logTag, "onConnectionStateChange status: ERROR_DISCOVER_SERVICES_TIMEOUT");
                                    listener.onStatusChange(2002);
                                }
                            });
                } else {
                    listener.onStatusChange(2002);
                }
            } else {
                // 本次连接 连接失败
                LocStarLog.logI(logTag, "onConnectionStateChange status: ERROR_CONN_FIAL");
                listener.onStatusChange(2003);
            }
            //连接已断开
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Stop the discovery, descriptor, write and data timers so none can run closeGatt or
            // report 2002, 2006, 2008 or 2010 after this disconnect has been handled.
            if (serviceTimeoutTimer != null) {
                serviceTimeoutTimer.dispose();
                serviceTimeoutTimer = null;
            }
            for (Disposable timer : new Disposable[]{descriptorTimeoutTimer, writeTimeoutTimer, dataTimeoutTimer}) {
                if (timer != null) timer.dispose();
            }
            closeGatt();
            LocStarLog.logI(logTag, "onConnectionStateChange status: " + connStatus.get());
            // A disconnect while ready (state 3) is reported as 1001, one before any connect
            // progress (state 0) as 2004, and one in any other state as 2003. Example: a link lost
            // while waiting for a reply (state 5) gives 2003.
            if (connStatus.get() == 3) {
                LocStarLog.logI(logTag, "onConnectionStateChange status: DIS_CONN_DEVICE");
                listener.onStatusChange(1001);
            } else if (connStatus.get() == 0) {
                LocStarLog.logI(logTag, "onConnectionStateChange status: ERROR_CONN_BUSY");
                listener.onStatusChange(2004);
            } else {
                listener.onStatusChange(2003);
            }
        } else {
            // Any state other than connected or disconnected is treated as a failed connection.
            closeGatt();
            listener.onStatusChange(2003);
        }
    }

    /**
     * The null check makes repeated calls harmless; the reference is cleared so that nothing here
     * reuses a closed gatt.
     */
    private void closeGatt() {
        if (gatt == null) return;
        LocStarLog.logI(logTag, "mBluetoothGatt closed");
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    /**
     * get notify and write characteristics.
     * 通过找到可用的设备的服务建立蓝牙连接 写指令做准备
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // A null timer means discovery already timed out or the link was disconnected, so this
        // late result is ignored.
        if (serviceTimeoutTimer == null) return;
        LocStarLog.logI(logTag, "onServicesDiscovered status:" + status + "    connStatus:" + connStatus.get());
        long currentTime = System.currentTimeMillis();
        LocStarLog.logI("currentTime", "onServicesDiscovered:" + currentTime + "                 时间差：" + (currentTime - this.discoverStartTime));
        if (connStatus.get() == 1 && serviceTimeoutTimer != null && !serviceTimeoutTimer.isDisposed()) {
            LocStarLog.logI(logTag, "onServicesDiscovered: mServiceTimeoutTimer.dispose()");
            serviceTimeoutTimer.dispose();
            serviceTimeoutTimer = null;
        }

        LocStarLog.logI(logTag,"onServicesDiscovered: uuid_service000018f0-0000-1000-8000-00805f9b34fb");
        gattService = gatt.getService(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"));
        if (gattService != null) {
            // A single characteristic serving both notify and write is preferred; otherwise a
            // separate notify and write pair is looked up.
            BluetoothGattCharacteristic notifyWriteCharacteristic = gattService.getCharacteristic(UUID.fromString("00002afc-0000-1000-8000-00805f9b34fb"));
            if (notifyWriteCharacteristic != null) {
                notifyCharacteristic = notifyWriteCharacteristic;
                writeCharacteristic = notifyWriteCharacteristic;
            } else {
                notifyCharacteristic = gattService.getCharacteristic(UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"));
                writeCharacteristic = gattService.getCharacteristic(UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"));
            }
            // Both characteristics are required before notifications are enabled; if either is
            // missing, 2005 is reported and the state stays at 1.
            if (notifyCharacteristic != null && writeCharacteristic != null) {
                //切换状态 打开读权限 发送notify请求
                connStatus.compareAndSet(1, 2);
                enableNotification(gatt);
            } else {
                listener.onStatusChange(2005);
            }
        } else {

            // When the expected service is absent, the UUIDs of the discovered services are logged
            // before reporting 2005.
            List<BluetoothGattService> services = gatt.getServices();
            LocStarLog.logI(logTag,"onServicesDiscovered: service 为空"+services.size());
            for (int i=0;i<services.size();i++){
                LocStarLog.logI(logTag,"onServicesDiscovered: service uuid:"+ services.get(i).getUuid().toString());
            }

            listener.onStatusChange(2005);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        LocStarLog.logI(logTag, "onCharacteristicWrite status:" + status);
        // Only a successful write advances the transfer; the first acknowledged chunk moves the
        // state from 3 to 4.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (writeTimeoutTimer != null && !writeTimeoutTimer.isDisposed()) {
                writeTimeoutTimer.dispose();
                writeTimeoutTimer = null;
            }
            connStatus.compareAndSet(3, 4);
            if (chunkIterator != null && chunkIterator.hasNext()) {
                // Each further chunk gets its own 10 s timer; on expiry 2008 is reported and the
                // state returns to 3.
                byte[] chunk = chunkIterator.nextChunk();
                if (chunk != null) {
                    writeTimeoutTimer = Observable.timer(10L, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) {
                                    listener.onStatusChange(2008);
                                    connStatus.set(3);
                                }
                            });
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeCharacteristic.setValue(chunk);
                    gatt.writeCharacteristic(writeCharacteristic);
                }
            } else {
                // Example with a two-chunk payload: setChunks writes chunk 1 in state 3, its
                // callback moves to 4 and writes chunk 2, and this callback moves to 5, reports 5
                // and starts waiting for the reply.
                if (writeTimeoutTimer != null && !writeTimeoutTimer.isDisposed()) {
                    writeTimeoutTimer.dispose();
                    writeTimeoutTimer = null;
                }
                connStatus.compareAndSet(4, 5);

                listener.onStatusChange(5);
                // If no notification arrives within 10 s after the last chunk, 2010 is reported
                // and the state returns to 3.
                dataTimeoutTimer = Observable.timer(10L, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                listener.onStatusChange(2010);
                                connStatus.set(3);
                            }
                        });
            }
        } else {

            // A failed write puts the state back to 3 and reports 2009; the rest of the iterator
            // is not written.
            connStatus.set(3);
            listener.onStatusChange(2009);
            if (writeTimeoutTimer != null && !writeTimeoutTimer.isDisposed()) {
                writeTimeoutTimer.dispose();
                writeTimeoutTimer = null;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // The first fragment after the last chunk starts a new reply buffer; later fragments in
        // state 6 fail the compareAndSet and are appended.
        if (connStatus.compareAndSet(5, 6)) {
            receivedData = null;
        }
        // Fragments that arrive in state 7, while a finished reply is being delivered, are
        // dropped.
        if (connStatus.get() == 7) return;
        // The data timer is disposed for every fragment and re-armed below if the reply is still
        // incomplete, so the 10 s limit runs from the latest fragment.
        if (dataTimeoutTimer != null && !dataTimeoutTimer.isDisposed()) {
            dataTimeoutTimer.dispose();
            dataTimeoutTimer = null;
        }
        byte[] data = characteristic.getValue();

        if (receivedData == null) {
            receivedData = data;
        } else {
            receivedData = concat(receivedData, data);
        }
        // The bytes are decoded with the platform default charset only to search for the reply
        // markers; onData gets the raw bytes.
        String resData = new String(receivedData);
        LocStarLog.logI(logTag, "onCharacteristicChanged data:" + toHex(receivedData));
        if (isResponseOk(resData)) {
            if (dataTimeoutTimer != null && !dataTimeoutTimer.isDisposed()) {
                dataTimeoutTimer.dispose();
                dataTimeoutTimer = null;
            }
            // onData runs while the state is 7, so notifications that arrive during the listener
            // call are ignored; afterwards the link is ready again at 3 and the iterator is
            // cleared.
            connStatus.compareAndSet(6, 7);
            listener.onData(receivedData);
            connStatus.compareAndSet(7, 3);
            listener.onStatusChange(3);
            chunkIterator = null;
        } else {
            // Example: if a reply arrives in two fragments and the marker is only in the second,
            // the first fragment arms this timer and the second disposes it.
            dataTimeoutTimer = Observable.timer(10L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            LocStarLog.logI(logTag, "timeout:2010");
                            listener.onStatusChange(2010);
                            connStatus.set(3);
                            chunkIterator = null;
                        }
                    });
        }
    }

    /**
     * Each byte is masked with 0xFF to avoid sign extension and padded to two upper-case hex
     * digits. Example: bytes {-1, 10} give "FF0A"; an empty array gives "".
     */
    public static final String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer(buffer.length);
        String temp;
        for (int i = 0; i < buffer.length; i++) {
            temp = Integer.toHexString(0xFF & buffer[i]);

            if (temp.length() < 2) {
                sb.append(0);
            }
            sb.append(temp.toUpperCase());
        }
        return sb.toString();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        LocStarLog.logI(logTag, "onDescriptorWrite status:" + status);
        // The descriptor timer is disposed only while the state is still 2.
        if (connStatus.get() == 2 && descriptorTimeoutTimer != null && !descriptorTimeoutTimer.isDisposed()) {
            descriptorTimeoutTimer.dispose();
            descriptorTimeoutTimer = null;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Reaching 3 marks the link ready; chunks queued by setChunks before this point get
            // their first write here.
            connStatus.compareAndSet(2, 3);
            listener.onStatusChange(3);
            if (chunkIterator != null && chunkIterator.hasNext()) {
                writeNextChunk(gatt);
            }
        } else {
            // A failed descriptor write reports 2007 and leaves the state at 2, so queued chunks
            // are not sent.
            listener.onStatusChange(2007);
        }
    }

    /**
     * set the notification of characteristic to Enable
     */
    private void enableNotification(BluetoothGatt gatt) {
        synchronized (this) {
            // Notifications are turned on locally first, then on the device by writing
            // ENABLE_NOTIFICATION_VALUE into the descriptor; onDescriptorWrite continues the
            // sequence.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            // If onDescriptorWrite does not arrive within 5 s, 2006 is reported.
            descriptorTimeoutTimer = Observable.timer(5L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            listener.onStatusChange(2006);
                        }
                    });
        }
    }

    /**
     * write data to device
     */
    private void writeNextChunk(BluetoothGatt gatt) {
        // A null chunk writes nothing and arms no timer.
        byte[] data = chunkIterator.nextChunk();
        if (data != null) {
            writeTimeoutTimer = Observable.timer(10L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            listener.onStatusChange(2008);
                            connStatus.set(3);
                            chunkIterator = null;
                        }
                    });
            // The reply buffer is cleared before each send so that a new exchange never appends to
            // an earlier reply.
            receivedData = null;
            // Writes use WRITE_TYPE_NO_RESPONSE; the next chunk is still only sent from
            // onCharacteristicWrite.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeCharacteristic.setValue(data);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Stores the iterator. On a ready link (3) the first chunk is written at once, otherwise from
     * onDescriptorWrite; later chunks go from onCharacteristicWrite.
     */
    public void setChunks(BluetoothGatt gatt, ChunkIterator iterator) {
        // In any state other than 3 only the iterator is replaced; if a transfer is in progress,
        // its later write callbacks continue with the new iterator.
        this.chunkIterator = iterator;

        if (connStatus.get() == 3) {
            writeNextChunk(gatt);
        }

    }

    private boolean isResponseOk(String str) {
        // The search runs on the whole joined text, so a marker split across two fragments is
        // still found.
        return str.contains("SEOCC") || str.contains("FAIL");
    }

    private byte[] concat(byte[] a, byte[] b) {
        // Example: a 20-byte buffer and a 5-byte fragment give a new 25-byte array holding the
        // first one followed by the second.
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }


}
