/*
 * Drives LocStarManager's scan, connect and open jobs against a LockStandIn on Robolectric, with
 * time moved by the test. setUp sends Rx computation timers to a TestScheduler and runs Rx io work
 * on the calling thread. It also resets the singleton's private scanner, start time and connection
 * maps by reflection, so the 5 s repeat-start guard and any old links do not carry over. Then it
 * powers on a lock with a known MAC, name, accepted command and record. advance moves the main
 * Looper and the Rx timers forward together in 100 ms steps, so each test can assert, at exact
 * moments, which statuses and replies the listener got and whether the link is up. tearDown resets
 * the Rx hooks so later classes get real schedulers.
 */
package com.telvovel.locstaraar;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.telvovel.locstaraar.bean.DevCipher;
import com.telvovel.locstaraar.bean.OpenLockResultBean;
import com.telvovel.locstaraar.bean.ScanDevice;
import com.telvovel.locstaraar.connection.BleConnection;
import com.telvovel.locstaraar.interfaces.IConnStatusChangeListener;
import com.telvovel.locstaraar.lock.LockStandIn;
import com.telvovel.locstaraar.scan.AbstractBluetoothScanner;
import com.telvovel.locstaraar.scan.JellyBleScanner;
import com.telvovel.locstaraar.scan.LollipopBleScanner;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Scan, connect and open against the lock stand-in (stubs/lock). The library's own classes are
 * instrumented so that their clock is Robolectric's, which advance() moves with the Rx timers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telvovel.locstaraar")
public class BluetoothJobsTest {
    /**
     * The colon form is what the manager's connect, open and isConnect calls are keyed by.
     */
    static final String MAC = "C0:FF:EE:00:08:01";
    /**
     * The lock in setUp accepts "FE01F001" + this, which is exactly what cipher(OPEN_DATA)
     * concatenates to.
     */
    static final String OPEN_DATA = "0011223344556677889900AABBCCDDEE";

    /**
     * Once installed as the computation scheduler, Rx delays and intervals fire only when advance
     * calls advanceTimeBy.
     */
    private final TestScheduler timers = new TestScheduler();
    private final LocStarManager manager = LocStarManager.getInstance();
    /**
     * JUnit makes a new instance per test, so these lists start empty in each one.
     */
    private final Heard heard = new Heard();
    private Application app;
    private LockStandIn lock;

    /** Status codes and replies that reached the app's listener. */
    static class Heard implements IConnStatusChangeListener {
        final List<Integer> statuses = new ArrayList<>();
        final List<byte[]> replies = new ArrayList<>();

        @Override
        public void onStatusChange(int connStatus) {
            statuses.add(connStatus);
        }

        @Override
        public void onData(byte[] data) {
            replies.add(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Routing io work to trampoline runs it at once on the subscribing thread, keeping the
        // order of events fixed from run to run.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timers);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        // each test is a new app process: the manager builds its scanner anew
        set("mBleScanner", null);
        set("lastStartTime", 0L);
        set("mBluetoothConnections", new HashMap<>());
        set("mBluetoothListeners", new HashMap<>());
        manager.init(app, "127.0.0.1:1", "HT0001");
        // Arguments are MAC, advertised name, the command it accepts, and the room code and card
        // number that reappear in result.log.
        lock = new LockStandIn(app, MAC, "DOOR-0801", "FE01F001" + OPEN_DATA, "00000801", "1234567890123456");
        lock.powerOn();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private void set(String field, Object value) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, so these names
        // must follow LocStarManager.
        Field f = LocStarManager.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(manager, value);
    }

    /** Moves the main Looper's clock and the Rx timers on together. */
    private void advance(long millis) {
        // Per step: idleFor runs main-thread tasks due in the next 100 ms, the Rx clock moves 100
        // ms, and idle runs what those timers just posted. The total is rounded up to whole steps:
        // advance(150) makes two steps, 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            timers.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static DevCipher cipher(String data) {
        // Only data varies between tests; header "FE01", card type "F0" and flag "01" are fixed.
        DevCipher cipher = new DevCipher();
        cipher.header = "FE01";
        cipher.cardType = "F0";
        cipher.flag = "01";
        cipher.data = data;
        return cipher;
    }

    @Test
    public void scanFindsTheLockAndDropsItOnceGone() {
        manager.startScan();
        // Within 1.5 s of virtual time, the expected scan list holds the lock with its name and
        // the RSSI it reports.
        advance(1500);
        assertTrue(manager.isScanning());
        ScanDevice found = manager.getScanDevices().get(0);
        assertEquals(MAC, found.mDevice.getAddress());
        assertEquals("DOOR-0801", found.mDevice.getName());
        assertEquals(LockStandIn.RSSI, found.mRssi);

        lock.powerOff();
        // After power-off, 13 s of virtual time must be enough for the entry to be dropped from
        // the list.
        advance(13000);
        assertTrue(manager.getScanDevices().isEmpty());
        manager.stopScan();
        assertFalse(manager.isScanning());

        manager.startScan();
        manager.stopScan();
        manager.startScan(); // a repeat within 5 s does not scan
        assertFalse(manager.isScanning());
    }

    @Test
    public void connectIsReadyUntilDisconnected() {
        manager.connDevice(MAC, heard);
        advance(500);
        // After 0.5 s, status 3 is the only one heard, and isConnect reports the link until
        // disConnDevice.
        assertEquals("[3]", heard.statuses.toString());
        assertTrue(manager.isConnect(MAC));
        manager.disConnDevice(MAC);
        assertFalse(manager.isConnect(MAC));
    }

    @Test
    public void openOnANewLinkDeliversTheLocksRecordThenDisconnects() {
        manager.openDevice(MAC, cipher(OPEN_DATA), 0, heard);
        advance(500);
        OpenLockResultBean result = manager.getOpenResult(heard.replies.get(heard.replies.size() - 1));
        assertTrue(result.isSuccess());
        assertEquals("00000801", result.log.roomId);
        assertEquals("1234567890123456", result.log.cardNum);
        assertEquals(new SimpleDateFormat("yyMMddHH").format(new Date()), result.log.openTime.substring(0, 8));
        // the lock sends its code, then its record: each reaches onData, the second with the code
        assertEquals("SEOCC", new String(heard.replies.get(0)));
        // The expected order is 3, 5, 3, 3, then 1001 with the link gone, because this open passed
        // 0.
        assertEquals("[3, 5, 3, 3, 1001]", heard.statuses.toString());
        assertFalse(manager.isConnect(MAC));
    }

    @Test
    public void openOnAReadyLinkWritesAtOnceAndAKeptLinkOpensAgain() {
        manager.connDevice(MAC, heard);
        advance(500);
        // With -1, the link stays open after each reply. Both opens reuse the link that connDevice
        // made, each adding 5, 3, 3 after the first 3, and no 1001 appears.
        manager.openDevice(MAC, cipher(OPEN_DATA), -1, heard);
        advance(500);
        manager.openDevice(MAC, cipher(OPEN_DATA), -1, heard);
        advance(500);
        // Only replies of 25 bytes carry the code and record, one per open; the 5-byte code on its
        // own is counted out.
        assertEquals(2, heard.replies.stream().filter(reply -> reply.length == 25).count());
        assertTrue(manager.getOpenResult(heard.replies.get(heard.replies.size() - 1)).isSuccess());
        assertEquals("[3, 5, 3, 3, 5, 3, 3]", heard.statuses.toString());
        assertTrue(manager.isConnect(MAC));
    }

    @Test
    public void wrongCommandGetsFail() {
        // Data other than OPEN_DATA makes the lock answer "FAIL"; copyOf pads that with zeros to
        // the 25 bytes of a code plus record before decoding.
        manager.openDevice(MAC, cipher("FFEEDDCCBBAA99887766554433221100"), -1, heard);
        advance(500);
        assertEquals("FAIL", new String(heard.replies.get(0)));
        assertFalse(manager.getOpenResult(Arrays.copyOf(heard.replies.get(0), 25)).isSuccess());
    }

    @Test
    public void errorsReachTheListenerOnlyAfterTheReconnectWindow() {
        // The lock ignores service discovery, so the link never gets ready. Nothing is heard for 9
        // s, and a single 2002 arrives by 13 s.
        lock.answersDiscovery = false;
        manager.connDevice(MAC, heard);
        advance(9000);
        assertTrue(heard.statuses.isEmpty());
        advance(4000);
        assertEquals("[2002]", heard.statuses.toString());
        assertFalse(manager.isConnect(MAC));

        lock.answersDiscovery = true;
        // With discovery answered but the reply broken off, the link gets ready (3, 5), then 2010
        // arrives with no reply and the link closed within 11 s.
        lock.breaksOffReply = true;
        Heard other = new Heard();
        manager.openDevice(MAC, cipher(OPEN_DATA), -1, other);
        advance(11000);
        assertEquals("[3, 5, 2010]", other.statuses.toString());
        assertTrue(other.replies.isEmpty());
        assertFalse(manager.isConnect(MAC));
    }

    @Test
    public void olderScannersKeepNamedDevicesOnly() {
        // A second lock with no name; each older scanner, built directly and not through the
        // manager, must list only the named lock.
        new LockStandIn(app, "11:22:33:44:55:66", null, "00", "00000000", "0000000000000000").powerOn();
        for (AbstractBluetoothScanner scanner : new AbstractBluetoothScanner[]{new LollipopBleScanner(app), new JellyBleScanner(app)}) {
            scanner.startScan();
            advance(1500);
            assertEquals(1, scanner.getDevices().size());
            assertEquals(MAC, scanner.getDevices().get(0).mDevice.getAddress());
            scanner.stopScan();
        }
    }

    @Test
    public void startingAgainWhileNothingIsFoundLeavesNoRestartBehindStop() {
        lock.powerOff();
        manager.startScan(0);
        manager.startScan(0); // scanning, nothing found: each start sets up its restart timer
        advance(5100);
        // At 5.1 s, past the 5 s repeat guard, a normal start and stop follow. The 11 s after them
        // check that no restart timer left by the two earlier starts turns scanning back on.
        manager.startScan();
        manager.stopScan();
        advance(11000);
        assertFalse(manager.isScanning());
    }

    @Test
    public void bluetoothTurnedOffWhileScanningStopsTheScanUntilItIsOnAgain() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        lock.powerOff();
        // With scan-always-available off, disabling the adapter really takes LE scanning away.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.enable();
        manager.startScan();
        advance(1000);
        adapter.disable(); // no LE scanner while Bluetooth is off
        advance(5000);
        assertFalse(manager.isScanning());
        // A scanner built while Bluetooth is off does not start scanning.
        LollipopBleScanner older = new LollipopBleScanner(app);
        older.startScan();
        assertFalse(older.isScanning());
        older.stopScan();

        adapter.enable();
        advance(5000);
        // Once the adapter is on again, the manager resumes scanning by itself within 5 s.
        assertTrue(manager.isScanning());
        manager.stopScan();
    }

    @Test
    public void aNewOpenCancelsEveryDelayedDisconnectOfTheLastReply() {
        // Second open at 1.5 s; the link is still up 2.5 s after it (4 s in) and gone 4 s after it
        // (5.5 s in), so the first open's pending disconnect did not fire.
        manager.openDevice(MAC, cipher(OPEN_DATA), 3, heard);
        advance(1500);
        manager.openDevice(MAC, cipher(OPEN_DATA), 3, heard);
        advance(2500);
        assertTrue(manager.isConnect(MAC));
        advance(1500);
        assertFalse(manager.isConnect(MAC));
    }

    @Test
    public void aLinkClosedByAnErrorConnectsAgainToSend() {
        lock.answersDiscovery = false;
        // A BleConnection used directly, reporting to heard.
        BleConnection connection = new BleConnection(MAC, app, heard);
        advance(13000);
        assertEquals("[2002]", heard.statuses.toString());
        lock.answersDiscovery = true;
        // The link was closed by the 2002 error, so sendData must connect again. The lock now
        // answers discovery, and these two bytes are not its command, so "FAIL" comes back.
        connection.sendData(new byte[]{0x01, 0x02}, -1);
        advance(500);
        assertEquals("FAIL", new String(heard.replies.get(0)));
    }
}
