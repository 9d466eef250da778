/*
 * Acts as a process-wide facade for hotel Bluetooth locks, reached through getInstance, and init
 * must run first because it stores the context, hotel host and hotel id and creates the scanner.
 * Scanning is started with a repeating 5-second timer that stops and restarts the version-specific
 * scanner. Connections are kept as at most one BleConnection per device address, next to one
 * listener per address. Their callbacks are moved to the main thread and forwarded, and both
 * entries are dropped on status 1001 or any status above 2000. Lock commands are built from
 * DevCipher hex fields, lock replies are parsed into OpenLockResultBean, and SOAP calls to the
 * hotel server are wrapped as deferred observables handed to NetTools.
 */
package com.telvovel.locstaraar;

import android.content.Context;
import android.os.Build;

import com.telvovel.locstaraar.connection.BleConnection;
import com.telvovel.locstaraar.scan.BluetoothScanner;
import com.telvovel.locstaraar.scan.JellyBleScanner;
import com.telvovel.locstaraar.scan.LollipopBleScanner;
import com.telvovel.locstaraar.scan.OreoBleScanner;
import com.telvovel.locstaraar.bean.DevCipher;
import com.telvovel.locstaraar.bean.DeviceBean;
import com.telvovel.locstaraar.bean.LockKeysBean;
import com.telvovel.locstaraar.bean.NetBaseBean;
import com.telvovel.locstaraar.bean.OpenLockLog;
import com.telvovel.locstaraar.bean.OpenLockResultBean;
import com.telvovel.locstaraar.bean.ScanDevice;
import com.telvovel.locstaraar.interfaces.IConnStatusChangeListener;
import com.telvovel.locstaraar.interfaces.INetworkListener;
import com.telvovel.locstaraar.log.LocStarLog;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 酒店智能服务sdk
 */
public class LocStarManager {
    /**
     * 获取单例对象
     * @return
     */
    public synchronized static LocStarManager getInstance(){
        // The instance is built when InstanceHolder is first loaded, which the JVM does once and
        // thread-safely on the first call here; the synchronized modifier adds a lock around that.
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder{
        static final LocStarManager INSTANCE = new LocStarManager();
    }
    /**
     * Private, so the one instance in InstanceHolder is the only one and callers go through
     * getInstance.
     */
    private LocStarManager(){

    }

    /**
     * 初始化操作
     * @param context
     * @param hotelIp
     * @param hotelId
     */
    public void init(Context context,String hotelIp,String hotelId){
        // Keeps the application context rather than the one passed in, so this process-long
        // singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
        // mHotelIp and mHotelId are read by every SOAP method below; if those run before init, the
        // URL is built with "null" as its host.
        mHotelIp = hotelIp;
        mHotelId = hotelId;
        // Creates the scanner now, because the scan methods use mBleScanner directly; any scan
        // call before init throws a NullPointerException.
        getBleScanner();
    }

    /**
     * 设置调试模式
     * @param debugMode
     */
    public void setDebugMode(boolean debugMode){
        mDebugMode = debugMode;
    }

    /**
     * 获取调试模式
     * @return
     */
    public boolean getDebugMode(){
        return mDebugMode;
    }

    /**
     * Repeating restart subscription made by the startScan overloads. Each start disposes the
     * previous one before making a new one, and stopScan disposes it and sets it to null, so at
     * most one runs at a time.
     */
    private Disposable mScanRestartTimer;

    /**
     * Wall-clock time of the last no-arg startScan call that got past the scanning check,
     * including calls then refused by the 5-second gap; 0 means no such call yet.
     */
    long lastStartTime=0;

    public void startScan(int initial) {
        // Returns at once when a scan is running and has already found at least one device; a
        // running scan with no devices gets a fresh timer and a new start. Unlike startScan(),
        // this overload enforces no gap between calls and leaves lastStartTime alone.
        if (isScanning()) {
            ArrayList<ScanDevice> devices = getScanDevices();
            if (devices.size() > 0) {
                return;
            }
        }
        LocStarLog.logI("BluetoothScannerImpl","statrScan---"+5000+"---");
        // A restart timer from an earlier start ends here, so that stopScan finds the only one.
        if(mScanRestartTimer!=null&&!mScanRestartTimer.isDisposed()){
            mScanRestartTimer.dispose();
        }
        // Flowable.interval(initial, 5000 ms) first fires after initial ms and then every 5000 ms,
        // so initial=1000 gives ticks at 1 s, 6 s and 11 s. Each tick stops the scanner and then
        // starts it, and the direct startScan below begins scanning at once. Ticks are produced on
        // the io scheduler and handed to the main thread, so the timer's stop and start calls run
        // there.
        mScanRestartTimer = Flowable.interval(initial,5000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        LocStarLog.logI(TAG,"stopScan() statrScan()");
                        mBleScanner.stopScan();
                        mBleScanner.startScan();
                    }
                });
        mBleScanner.startScan();
    }

    public void startScan() {
        // Same scanning check as the other overload; it returns before lastStartTime is touched.
        if (isScanning()) {
            ArrayList<ScanDevice> devices = getScanDevices();
            if (devices.size() > 0) {
                return;
            }
        }

        long currentTime =  System.currentTimeMillis();
        // Calls less than 5000 ms apart are refused, and the first call counts as 5000 ms so it
        // passes. lastStartTime is written before the check, so a refused call also resets the
        // gap: calls at 0, 3000 and 7000 ms see gaps of 5000 (started), 3000 (refused) and 4000
        // (refused).
        long  sinceLastStart = lastStartTime==0?5000:currentTime-lastStartTime;
        lastStartTime =currentTime;
        if(sinceLastStart<5000){
            return;
        }
        LocStarLog.logI("BluetoothScannerImpl","statrScan---"+0+"---");
        // A restart timer from an earlier start ends here, so that stopScan finds the only one.
        if(mScanRestartTimer!=null&&!mScanRestartTimer.isDisposed()){
            mScanRestartTimer.dispose();
        }
        // The one-argument interval uses 5000 ms for both the first delay and the period, so the
        // first restart comes 5 s after the immediate start below and then every 5 s.
        mScanRestartTimer = Flowable.interval(5000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        LocStarLog.logI(TAG,"stopScan() statrScan()");
                        mBleScanner.stopScan();
                        mBleScanner.startScan();
                    }
                });
        mBleScanner.startScan();
    }

    /**
     * 停止扫描
     */
    public void stopScan(){
        // The timer is disposed before the scanner is stopped, so later ticks cannot start the
        // scan again; setting it to null means the next start finds no timer.
        if(mScanRestartTimer!=null&&!mScanRestartTimer.isDisposed()){
            mScanRestartTimer.dispose();
            mScanRestartTimer =null;
        }
        mBleScanner.stopScan();
    }

    /**
     * 获取扫描到的设备
     * @return
     */
    public ArrayList<ScanDevice> getScanDevices(){
        // The startScan overloads return early only when this list is non-empty while a scan is
        // running.
        return mBleScanner.getDevices();
    }

    /**
     * 当前是否在扫描状态
     * @return
     */
    public boolean isScanning(){
        return mBleScanner.isScanning();
    }

    /**
     * 连接指定设备
     * @param bluetoothDeviceAddress
     */
    public void connDevice(String bluetoothDeviceAddress,IConnStatusChangeListener listener){
        // The listener is stored under the address and replaces any earlier one. Events from an
        // existing connection then go to the new listener, because createBleConnection's callbacks
        // look the listener up when each event is delivered.
        if(mBluetoothListeners == null){
            mBluetoothListeners = new HashMap<>();
        }
        if(mBluetoothConnections == null){
            mBluetoothConnections = new HashMap<>();
        }
        mBluetoothListeners.put(bluetoothDeviceAddress,listener);
        // A BleConnection is created only when none is stored for the address; a repeat call for
        // the same address keeps the existing connection object.
        createBleConnection(bluetoothDeviceAddress);
    }

    /**
     * 断开和指定设备的连接并移除
     * @param bluetoothDeviceAddress
     */
    public void disConnDevice(String bluetoothDeviceAddress){
        // Nothing to do when no connection is stored for this address.
        if(mBluetoothConnections!=null&&mBluetoothConnections.get(bluetoothDeviceAddress)==null){
            return;
        }
        if(mBluetoothConnections!=null&&mBluetoothConnections.get(bluetoothDeviceAddress)!=null){
            mBluetoothConnections.get(bluetoothDeviceAddress).disconnect();
            // The listener is removed before removeConnection closes the connection. Any status
            // relayed afterwards therefore finds no listener and is dropped by the null check in
            // createBleConnection.
            if(mBluetoothListeners.get(bluetoothDeviceAddress)!=null){
                mBluetoothListeners.remove(bluetoothDeviceAddress);
            }
            // removeConnection calls close() and drops the map entry, so a later connDevice or
            // openDevice builds a new BleConnection.
            removeConnection(bluetoothDeviceAddress);
        }
    }

    /**
     * 判断是否已经连接
     * @param bluetoothDeviceAddress
     * @return
     */
    public boolean isConnect(String bluetoothDeviceAddress){
        // True whenever a BleConnection object is stored for the address, from connDevice until
        // disConnDevice or a status of 1001 or above 2000; it does not query the Bluetooth link
        // itself.
        return mBluetoothConnections.get(bluetoothDeviceAddress)!=null;
    }

    /**
     * 开锁，通过蓝牙设备发送数据指令,如果未连接则自动连接蓝牙设备
     * @param bluetoothDeviceAddress
     * @param cipher
     * @param timeout           超时时间
     * @param listener
     */
    public void openDevice(String bluetoothDeviceAddress,DevCipher cipher, int timeout, IConnStatusChangeListener listener){
        LocStarLog.logI("currentTime","sendAndReceiveData:"+System.currentTimeMillis());
        // Delegates with the caller's timeout; when no connection is stored for the address, one
        // is created before the command is sent.
        sendAndReceiveData(bluetoothDeviceAddress, cipher, timeout, listener);
    }


    /**
     * 解析梯控开锁返回数据
     * @param data
     * @return
     */
    public OpenLockResultBean getLadderControlOpenResult(byte[] data){
        // Only the first 5 bytes are read and decoded as text with the platform default charset
        // into result. Data shorter than 5 bytes makes arraycopy throw an
        // IndexOutOfBoundsException.
        byte[] checkCode = new byte[5];
        System.arraycopy(data, 0, checkCode, 0, 5);  //响应效验
        OpenLockResultBean bean = new OpenLockResultBean();
        bean.result = new String(checkCode);
        return bean;
    }

    /**
     * 当前返回数据，返回锁开关状态和开锁日志
     * @param data
     * @return
     */
    public OpenLockResultBean getOpenResult(byte[] data){
        // Expects at least 25 bytes: a 5-byte response code followed by a 20-byte log frame, and
        // shorter data throws from arraycopy. result is always set; log is filled only when the
        // frame passes the three checks below and is null otherwise.
        byte[] checkCode = new byte[5];
        byte[] log = new byte[20];
        System.arraycopy(data, 0, checkCode, 0, 5);  //响应效验
        System.arraycopy(data, 5, log, 0, 20);  //开锁记录

        OpenLockResultBean bean = new OpenLockResultBean();
        bean.result = new String(checkCode);
        LocStarLog.logI(TAG,"res:"+bean.result);
        //开锁记录判断逻辑
        if (log[0] == (byte) 0xBB) {
            if (log[1] == 0x08) {
                // 前19字节异或校验，须与第20字节相同
                byte checksum = 0;
                byte[] head = new byte[19];
                System.arraycopy(log, 0, head, 0, 19);
                for (int i = 0; i < head.length; i++) {
                    checksum ^= head[i];
                }
                // For example, if bytes 0 to 18 XOR to 0x5A, byte 19 must also be 0x5A or no log
                // is produced.
                if (checksum == log[19]) {
                    OpenLockLog logs = new OpenLockLog();
                    byte[] roomId = new byte[4];
                    System.arraycopy(log, 2, roomId, 0, 4);    //房间号4位
                    // byte2HexStr joins hex pairs with colons, so {0x01,0x0A,0xFF,0x20} becomes
                    // "01:0A:FF:20"; splitting on ":" and appending drops the colons and gives
                    // "010AFF20".
                    String[] roomIds = byte2HexStr(roomId).split(":");
                    StringBuilder sb = new StringBuilder();
                    for (String id : roomIds) {
                        sb.append(id);
                    }
                    logs.roomId = sb.toString();    //房间号
                    LocStarLog.logI(TAG, "roomId:" + logs.roomId);
                    // The card type is a fixed value here and is not read from the frame.
                    logs.cardType = "F0";
                    byte[] cardNum = new byte[8];
                    System.arraycopy(log, 6, cardNum, 0, 8);  //卡物理号8位
                    StringBuilder sb2 = new StringBuilder();
                    for (byte b : cardNum) {
                        // Each card byte is written as its unsigned decimal value, zero-padded
                        // only below 10: 0x05 gives "05", 0x0C gives "12" and 0xC8 gives "200".
                        // The result is therefore 16 to 24 digits long.
                        int i = b & 0xFF;
                        if (i > 9) {
                            sb2.append(i);
                        } else {
                            sb2.append("0" + i);
                        }
                    }
                    logs.cardNum = sb2.toString();
                    LocStarLog.logI(TAG, "cardNum:" + logs.cardNum);

                    byte[] openTime = new byte[5];
                    System.arraycopy(log, 14, openTime, 0, 5);    //开锁时间
                    StringBuilder sb3 = new StringBuilder();
                    for (int i = 0; i < openTime.length; i++) {
                        // Time bytes are written the same way, so {1,22,3,44,5} gives
                        // "0122034405"; any byte above 99 adds a third digit.
                        int j = openTime[i] & 0xFF;
                        if (j > 9) {
                            sb3.append(j);
                        } else {
                            sb3.append("0" + j);
                        }
                    }
                    logs.openTime = sb3.toString();
                    LocStarLog.logI(TAG, "openTime:" + logs.openTime);
                    bean.log = logs;
                }else{
                    bean.log = null;
                }
            }else {
                bean.log = null;
            }
        }else {
            bean.log = null;
        }
        return bean;
    }

    /**
     * 获取SDK版本号
     * @return
     */
    public String getSdkVersion(){
        return "1.0.1";
    }

    private final static String TAG = LocStarManager.class.getSimpleName();

    private boolean mDebugMode = false;

    private Context mContext;

    /**
     * Created once by getBleScanner, which picks the class by API level.
     */
    private BluetoothScanner mBleScanner;
    //蓝牙连接对象集合
    private Map<String, BleConnection> mBluetoothConnections = new HashMap<>();
    //蓝牙连接成功之后回调接口
    private Map<String, IConnStatusChangeListener> mBluetoothListeners = new HashMap<>();


    /**
     * 发送和接收数据，包含连接状态
     * @param devCipher
     * @param listener
     */
    private void sendAndReceiveData(String bluetoothDeviceAddress,DevCipher devCipher, IConnStatusChangeListener listener) {
        // Passes -1 unchanged as the timeout to BleConnection.sendData.
        sendAndReceiveData(bluetoothDeviceAddress, devCipher, -1, listener);
    }

    /**
     * 发送和接收数据，包含连接状态，未连接时先建立连接
     * @param devCipher
     * @param timeout   超时时间
     * @param listener
     */
    private void sendAndReceiveData(String bluetoothDeviceAddress,DevCipher devCipher, int timeout, IConnStatusChangeListener listener) {
        // Concatenates the hex fields header, cardType, flag and data, leaving out checkCode, then
        // converts them at two characters per byte. With getPhoneKey's widths, 4+2+2+32 = 40
        // characters give 20 bytes.
        StringBuffer sb = new StringBuffer(); //将包头、卡类型 、卡混合参数 、数据密文 组合
        sb.append(devCipher.header);
        sb.append(devCipher.cardType);
        sb.append(devCipher.flag);
        sb.append(devCipher.data);
        byte[] bytes = hexstr2Bytes(sb.toString());  //将字符串转为字节数组
        if(mBluetoothConnections == null){
            mBluetoothConnections = new HashMap<>();
        }
        if(mBluetoothListeners == null){
            mBluetoothListeners = new HashMap<>();
        }
        // The listener is stored before connDevice, which stores it again; either way it replaces
        // any earlier listener for this address.
        mBluetoothListeners.put(bluetoothDeviceAddress,listener);
        if (mBluetoothConnections.get(bluetoothDeviceAddress) == null) {
            // connDevice always stores a new BleConnection when none exists, so the get below
            // finds it; sendData is called in the same call without waiting for any status
            // callback.
            connDevice(bluetoothDeviceAddress,listener);
                LocStarLog.logI("currentTime","sendData:"+System.currentTimeMillis());
                mBluetoothConnections.get(bluetoothDeviceAddress).sendData(bytes,timeout);  //发送字节数组
        } else {
                LocStarLog.logI("currentTime","sendData:"+System.currentTimeMillis());
                mBluetoothConnections.get(bluetoothDeviceAddress).sendData(bytes,timeout);
        }
    }

    private void createBleConnection(String bluetoothDeviceAddress){
        // Keeps one BleConnection per address and leaves an existing one as it is.
        if(mBluetoothConnections.get(bluetoothDeviceAddress) == null){
            LocStarLog.logI(TAG,"connection is null! create it.");
            // The inner listener re-posts each callback on the main thread. It then forwards the
            // callback to whatever listener mBluetoothListeners holds for the address at delivery
            // time.
            BleConnection connection = new BleConnection(bluetoothDeviceAddress, mContext, new IConnStatusChangeListener() {
                @Override
                public void onData(final byte[] bytes) {
                    // Observable.create with subscribeOn(io) and observeOn(main) moves the bytes
                    // from the BLE callback thread to the main thread; the emitter emits once and
                    // never completes.
                    Observable.create(new ObservableOnSubscribe<byte[]>() {
                        @Override
                        public void subscribe(ObservableEmitter<byte[]> e) throws Exception {
                            e.onNext(bytes);
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<byte[]>() {
                                @Override
                                public void accept(byte[] bytes) throws Exception {
                                    if(mBluetoothListeners.get(bluetoothDeviceAddress) != null){
                                        mBluetoothListeners.get(bluetoothDeviceAddress).onData(bytes);
                                    }
                                }
                            });
                }

                @Override
                public void onStatusChange(final int status) {
                    LocStarLog.logI(TAG,"status:"+status);
                    Observable.create(new ObservableOnSubscribe<Integer>() {
                        @Override
                        public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                            e.onNext(status);
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer integer) throws Exception {
                                    // The removal below is nested inside this check, so a status
                                    // that arrives with no listener present is dropped and leaves
                                    // the connection entry in place.
                                    if(mBluetoothListeners.get(bluetoothDeviceAddress) != null){
                                        LocStarLog.logI(TAG,"listener not null");
                                        mBluetoothListeners.get(bluetoothDeviceAddress).onStatusChange(integer);
                                            // Status 1001 and any status above 2000 end the
                                            // connection: the listener is told first, then the
                                            // connection is closed and both map entries are
                                            // dropped. The next connDevice or openDevice then
                                            // creates a new connection; for example 2001 removes
                                            // it, while 2000 and 1000 keep it.
                                            if(integer==1001||integer>2000){
                                            removeConnection(bluetoothDeviceAddress);
                                            if(mBluetoothListeners.get(bluetoothDeviceAddress)!=null){
                                                mBluetoothListeners.remove(bluetoothDeviceAddress);
                                            }
                                        }
                                    }
                                }
                            });
                }
            });
            // This entry is what isConnect, sendAndReceiveData and disConnDevice look up.
            mBluetoothConnections.put(bluetoothDeviceAddress,connection);
        }
    }

    private void removeConnection(String bluetoothDeviceAddress){
        // close() runs before the entry is removed, and an absent address is a no-op.
        if(mBluetoothConnections.get(bluetoothDeviceAddress)!=null){
            mBluetoothConnections.get(bluetoothDeviceAddress).close();
            mBluetoothConnections.remove(bluetoothDeviceAddress);
        }
    }

    private synchronized BluetoothScanner getBleScanner(){
        // synchronized so that concurrent first calls create a single scanner; later calls return
        // the same object.
        if(mBleScanner == null){
            if(mContext == null){
                // Reached only while mContext is still null, that is, before init has stored a
                // context.
                throw new IllegalArgumentException("NexlessBleApi not init");
            }
            // API 26 and up gets OreoBleScanner, 21 to 25 gets LollipopBleScanner, and anything
            // lower gets JellyBleScanner.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                mBleScanner = new OreoBleScanner(mContext);
            }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                mBleScanner = new LollipopBleScanner(mContext);
            }else{
                mBleScanner = new JellyBleScanner(mContext);
            }
        }
        return mBleScanner;
    }

    private String mHotelIp;
    /**
     * Set by init and sent as arg0 of the key and open calls, and as hotelId in uploaded logs.
     */
    private String mHotelId;


    /**
     * 根据电话获取所有可用设备的mac地址
     * @param tel
     * @param listener
     */
    public NetTools getPhoneKey(final  String tel, INetworkListener<LockKeysBean> listener){
                // Observable.create defers the request, so the SOAP call runs only when the
                // observable passed to NetTools is subscribed, and each subscription makes a new
                // call. Any exception, such as a network failure or invalid JSON, goes to onError;
                // otherwise exactly one LockKeysBean is emitted and the stream is never completed.
                Observable<LockKeysBean> observable = Observable.create(new ObservableOnSubscribe<LockKeysBean>() {
            @Override
            public void subscribe(ObservableEmitter<LockKeysBean> e) throws Exception {
                try {
                    SoapObject soapObject = new SoapObject("http://service.vendor.example/", "keySetByTelEncryptZip");
                    soapObject.addProperty("arg0", mHotelId);
                    soapObject.addProperty("arg1", tel);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet = false;
                    envelope.setOutputSoapObject(soapObject);
                    StringBuffer sb = new StringBuffer();
                    sb.append("http://");
                    sb.append(mHotelIp);
                    sb.append("/LocStar/WebCustomerService/WebCustomerService?wsdl");
                    HttpTransportSE httpTransportSE = new HttpTransportSE(sb.toString());
                    // Calls with an empty SOAPAction; the reply's first property is parsed as a
                    // JSON object that must carry status and message.
                    httpTransportSE.call("",envelope);
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    String value = result.getProperty(0).toString();
                    LocStarLog.logI("TAG","result length:"+value.length());
                    LockKeysBean  keysBean = new LockKeysBean();
                    JSONObject jsonObject = new JSONObject(value);
                    boolean isHasDataKey = jsonObject.has("status")&&jsonObject.has("message");
                    // keysBean.status becomes 1 when the server returns status 1 with a
                    // 364-character message. It becomes 2 when either key is missing or the
                    // message length is wrong, and 0, with the server's message copied, when the
                    // server status is anything but 1.
                    if(isHasDataKey){
                        int status = jsonObject.getInt("status");
                        if(status==1){
                            String message = jsonObject.getString("message");
                            // The message is fixed-width: header 0-4, card type 4-6, flag 6-8,
                            // door data 8-40, start 40-50, end 50-60, room code 60-68, check code
                            // 68-72, door name and MAC 72-94, second data 94-126, five entrance
                            // name/MAC pairs of 10+12 characters at 126-236, five ladder pairs at
                            // 236-346 and room name 346-362. The last 2 characters are not read.
                            if(message.length()==364){
                                String[] ladderMacs = new String[5];
                                String[] ladderNames = new String[5];
                                String[] entranceMacs = new String[5];
                                String[] entranceNames = new String[5];
                                String header = message.substring(0, 4);
                                String cardType = message.substring(4, 6);
                                String flag = message.substring(6, 8);
                                String data1 = message.substring(8, 40);
                                String start = message.substring(40, 50);
                                String end = message.substring(50, 60);
                                String roomCode = message.substring(60, 68);
                                String checkCode = message.substring(68, 72);
                                String doorMacName = message.substring(72, 82);
                                String doorMac = message.substring(82, 94);
                                String data2 = message.substring(94, 126);
                                entranceNames[0] = message.substring(126, 136);
                                entranceMacs[0] = message.substring(136, 148);
                                entranceNames[1] = message.substring(148, 158);
                                entranceMacs[1] = message.substring(158, 170);
                                entranceNames[2] = message.substring(170, 180);
                                entranceMacs[2] = message.substring(180, 192);
                                entranceNames[3] = message.substring(192, 202);
                                entranceMacs[3] = message.substring(202, 214);
                                entranceNames[4] = message.substring(214, 224);
                                entranceMacs[4] = message.substring(224, 236);
                                ladderNames[0] = message.substring(236, 246);
                                ladderMacs[0] = message.substring(246, 258);
                                ladderNames[1] = message.substring(258, 268);
                                ladderMacs[1] = message.substring(268, 280);
                                ladderNames[2] = message.substring(280, 290);
                                ladderMacs[2] = message.substring(290, 302);
                                ladderNames[3] = message.substring(302, 312);
                                ladderMacs[3] = message.substring(312, 324);
                                ladderNames[4] = message.substring(324, 334);
                                ladderMacs[4] = message.substring(334, 346);
                                String roomName = message.substring(346, 362);

                                keysBean.status = 1;
                                keysBean.statrtTime = start;
                                keysBean.endTime = end;
                                keysBean.roomCode = roomCode;
                                keysBean.roomName = roomName;

                                DeviceBean hotelLockDevice = new DeviceBean();
                                hotelLockDevice.deviceName = doorMacName;  //房门
                                hotelLockDevice.deviceMac = doorMac;
                                keysBean.hotelLockDevice = hotelLockDevice;

                                DevCipher hotelLockCipher = new DevCipher();
                                hotelLockCipher.header = header;
                                hotelLockCipher.cardType = cardType;
                                hotelLockCipher.flag = flag;
                                hotelLockCipher.data = data1;
                                hotelLockCipher.checkCode = checkCode;
                                keysBean.hotelLockCipher = hotelLockCipher;

                                // cipher0 shares header, card type, flag and check code with the
                                // door cipher and differs only in data, which is taken from
                                // characters 94 to 126.
                                DevCipher devCipher0 = new DevCipher();
                                devCipher0.header = header;
                                devCipher0.cardType = cardType;
                                devCipher0.flag = flag;
                                devCipher0.checkCode = checkCode;
                                devCipher0.data = data2;
                                keysBean.cipher0 = devCipher0;

                                //按mac地址去重

                                ArrayList<DeviceBean> ladderDevices = new ArrayList<>();
                                // Keeps the first entry for each MAC in slot order: MACs A, B, A,
                                // C, B give devices A, B, C with the names from slots 0, 1 and 3.
                                // The comparison uses String.equals, so it is exact and
                                // case-sensitive.
                                for(int i = 0;i<5;i++){
                                    boolean hasMac = false;
                                    for(int j= 0;j<ladderDevices.size();j++){
                                        if(ladderMacs[i].equals(ladderDevices.get(j).deviceMac)){
                                            hasMac = true;
                                            break;
                                        }
                                    }
                                    if(!hasMac){
                                        DeviceBean deviceBean = new DeviceBean();
                                        deviceBean.deviceName = ladderNames[i];
                                        deviceBean.deviceMac = ladderMacs[i];
                                        ladderDevices.add(deviceBean);
                                    }
                                }
                                keysBean.ladderDevices = ladderDevices;

                                ArrayList<DeviceBean> entranceDevices = new ArrayList<>();
                                // Entrance devices are de-duplicated by MAC with the same
                                // first-wins, case-sensitive rule as the ladder list.
                                for(int i = 0;i<5;i++){
                                    boolean hasMac = false;
                                    for(int j= 0;j<entranceDevices.size();j++){
                                        if(entranceMacs[i].equals(entranceDevices.get(j).deviceMac)){
                                            hasMac = true;
                                            break;
                                        }
                                    }
                                    if(!hasMac){
                                        DeviceBean deviceBean = new DeviceBean();
                                        deviceBean.deviceName = entranceNames[i];
                                        deviceBean.deviceMac = entranceMacs[i];
                                        entranceDevices.add(deviceBean);
                                    }
                                }
                                keysBean.entranceDevices = entranceDevices;
                            }else{
                                keysBean.status = 2;
                            }
                        }else{
                            keysBean.status = 0;
                            keysBean.msg = jsonObject.getString("message");
                        }
                    }else{
                        keysBean.status = 2;
                        keysBean.msg = "数据与协议不对称";
                    }
                    e.onNext(keysBean);
                } catch (Exception outE) {
                    e.onError(outE);
                }
            }
        });
        return new NetTools(observable,listener);
    }

    /***
     * 开门上传标准包
     * @param message
     * @param cardNumber
     * @param packetNo
     * @param roomCode
     * @param listener
     * @return
     */
    public  NetTools openHotelLockRemote(final String message,final String cardNumber,
                                                  final String packetNo,final String roomCode,
                                                  INetworkListener<NetBaseBean> listener){
        // Uses the same deferred SOAP pattern as getPhoneKey, calling phoneOpen with hotel id,
        // message, card number, packet number and room code as arg0 to arg4. The server's status
        // and message are copied as they are, and status 2 with a fixed text marks a reply missing
        // either key.
        Observable<NetBaseBean> observable = Observable.create(new ObservableOnSubscribe<NetBaseBean>() {
            @Override
            public void subscribe(ObservableEmitter<NetBaseBean> e) throws Exception {
                try {
                    SoapObject soapObject = new SoapObject("http://service.vendor.example/","phoneOpen");
                    soapObject.addProperty("arg0",mHotelId);
                    soapObject.addProperty("arg1", message);
                    soapObject.addProperty("arg2", cardNumber);
                    soapObject.addProperty("arg3", packetNo);
                    soapObject.addProperty("arg4", roomCode);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet = false;
                    envelope.setOutputSoapObject(soapObject);
                    StringBuffer sb = new StringBuffer();
                    sb.append("http://");
                    sb.append(mHotelIp);
                    sb.append("/LocStar/WebCustomerService/WebCustomerService?wsdl");
                    HttpTransportSE httpTransportSE = new HttpTransportSE(sb.toString());
                    httpTransportSE.call("",envelope);
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    String value = result.getProperty(0).toString();
                    LocStarLog.logI("TAG","result:"+value);
                    NetBaseBean baseBean = new NetBaseBean();
                    JSONObject jsonObject = new JSONObject(value);
                    boolean isHasDataKey = jsonObject.has("status")&&jsonObject.has("message");
                    if(isHasDataKey){
                        int status = jsonObject.getInt("status");
                        String msg = jsonObject.getString("message");
                        baseBean.status = status;
                        baseBean.msg = msg;
                    }else{
                        baseBean.status = 2;
                        baseBean.msg = "数据与协议不对称";
                    }
                    e.onNext(baseBean);
                }catch (Exception outE){
                    e.onError(outE);
                }
            }
        });
        return new NetTools(observable,listener);
    }

    /**
     * 梯控开锁上传标准包
     * @param roomCode
     * @param userName
     * @param message
     * @param cardNumber
     * @param listener
     * @return
     */
    public NetTools openLadderLockRemote(final String roomCode, final String userName, final String message,
                                         final String cardNumber, INetworkListener<NetBaseBean> listener){
        // Calls batchPhoneOpen with a different argument order from openHotelLockRemote: after the
        // hotel id come room code, user name, message and card number as arg1 to arg4.
        Observable<NetBaseBean> observable = Observable.create(new ObservableOnSubscribe<NetBaseBean>() {
            @Override
            public void subscribe(ObservableEmitter<NetBaseBean> e) throws Exception {
                try {
                    SoapObject soapObject = new SoapObject("http://service.vendor.example/", "batchPhoneOpen");
                    soapObject.addProperty("arg0", mHotelId);
                    soapObject.addProperty("arg1", roomCode);
                    soapObject.addProperty("arg2", userName);
                    soapObject.addProperty("arg3",message);
                    soapObject.addProperty("arg4", cardNumber);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet = false;
                    envelope.setOutputSoapObject(soapObject);
                    StringBuffer sb = new StringBuffer();
                    sb.append("http://");
                    sb.append(mHotelIp);
                    sb.append("/LocStar/WebCustomerService/WebCustomerService?wsdl");
                    HttpTransportSE httpTransportSE = new HttpTransportSE(sb.toString());
                    httpTransportSE.call("",envelope);
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    String value = result.getProperty(0).toString();
                    LocStarLog.logI("TAG","result:"+value);
                    NetBaseBean bean = new NetBaseBean();
                    JSONObject jsonObject = new JSONObject(value);
                    boolean isHasDataKey = jsonObject.has("status")&&jsonObject.has("message");
                    if(isHasDataKey){
                        int status = jsonObject.getInt("status");
                        String msg = jsonObject.getString("message");
                        bean.status = status;
                        bean.msg = msg;
                    }else{
                        bean.status = 2;
                        bean.msg = "数据与协议不对称";
                    }
                    e.onNext(bean);
                } catch (Exception outE) {
                    e.onError(outE);
                }
            }
        });
        return new NetTools(observable,listener);
    }

    /**
     * 上传开锁日志
     * @param log
     * @param listener
     * @return
     */
    public NetTools upLoadLog(final OpenLockLog log, INetworkListener<NetBaseBean> listener){
        // Sends the log as a single JSON string in arg0 with the keys hotelId, roomId, openTime,
        // cardPhysicalId and cardType, using the field formats getOpenResult produces. A null log
        // throws inside the try block and reaches onError.
        Observable<NetBaseBean> observable = Observable.create(new ObservableOnSubscribe<NetBaseBean>() {
            @Override
            public void subscribe(ObservableEmitter<NetBaseBean> e) throws Exception {
                try {
                    SoapObject soapObject = new SoapObject("http://service.vendor.example/", "uploadOpen");
                    JSONObject logJson = new JSONObject();
                    logJson.put("hotelId", mHotelId);
                    logJson.put("roomId", log.roomId);
                    logJson.put("openTime", log.openTime);
                    logJson.put("cardPhysicalId", log.cardNum);
                    logJson.put("cardType", log.cardType);
                    soapObject.addProperty("arg0", logJson.toString());
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet = false;
                    envelope.setOutputSoapObject(soapObject);   //以上为传送数据
                    StringBuffer sb = new StringBuffer();    //以下为远程调用
                    sb.append("http://");
                    sb.append(mHotelIp);
                    sb.append("/LocStar/WebCustomerService/WebCustomerService?wsdl");
                    // The only call here with an explicit HttpTransportSE timeout of 30000 ms; the
                    // other SOAP calls use the library default.
                    HttpTransportSE httpTransportSE = new HttpTransportSE(sb.toString(), 30000);
                    httpTransportSE.call("", envelope);
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    String value = result.getProperty(0).toString();
                    LocStarLog.logI("TAG", "result:" + value);
                    NetBaseBean bean = new NetBaseBean();
                    JSONObject jsonObject = new JSONObject(value);
                    boolean isHasDataKey = jsonObject.has("status") && jsonObject.has("message");
                    if (isHasDataKey) {
                        int status = jsonObject.getInt("status");
                        String message = jsonObject.getString("message");
                        bean.status = status;
                        bean.msg = message;
                    } else {
                        bean.status = 2;
                        bean.msg = "数据与协议不对称";
                    }
                    e.onNext(bean);
                }catch (Exception outE){
                    LocStarLog.logI(TAG,outE.getLocalizedMessage());
                    e.onError(outE);
                }
            }
        });
        return new NetTools(observable,listener);
    }

    /**
     * 16进制字符串转字节数组
     *
     * @param hexstr
     * @return
     */
    private  byte[] hexstr2Bytes(String hexstr) {
        // Integer division halves the length, so a trailing odd character is ignored; for example
        // "ABC" yields one byte, from "AB".
        int len = hexstr.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = twoString2Hex(hexstr.substring(i * 2, (i + 1) * 2));
        }
        return result;
    }

    protected byte twoString2Hex(String hex) {
        byte temp = 0;
        // Character.getNumericValue maps '0'-'9' to 0-9 and 'a'-'f' or 'A'-'F' to 10-15, so "1F"
        // gives 16*1+15 = 31 and "FF" gives 255, stored as the byte -1. Any string whose length is
        // not 2 gives 0.
        if (hex.length() == 2) {
            temp = (byte) (16 * Character.getNumericValue(hex.charAt(0)) + Character.getNumericValue(hex.charAt(1)));
        }
        return (byte) (temp & 0xFF);
    }

    private  String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF keeps negative bytes from printing as ffffffxx, and single hex
            // digits get a leading zero. Colons go between pairs but not after the last one, so
            // {0x0A,(byte)0xFF} gives "0A:FF" after upper-casing.
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            if(n!=b.length-1){
                sb.append(":");
            }
        }
        return sb.toString().toUpperCase().trim();
    }
}
