/*
 * Runs the manager's web requests against a real HotelServer process on a free local port.
 * startHotel picks the port, launches the server's source file with the same JVM, waits for its
 * "listening" line, and then copies every later output line into printed on a daemon thread. Each
 * test re-inits the singleton with that address, fires one request and waits in Heard.await, which
 * pumps the main Looper. assertPrinted then checks that the server logged the expected operation
 * and arguments with a status-1 answer. stopHotel destroys the process after the last test.
 */
package com.telvovel.locstaraar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.telvovel.locstaraar.bean.LockKeysBean;
import com.telvovel.locstaraar.bean.NetBaseBean;
import com.telvovel.locstaraar.bean.OpenLockLog;
import com.telvovel.locstaraar.interfaces.INetworkListener;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** The web jobs against the hotel stand-in (stubs/hotel), started as README starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * One server process serves every test in the class.
     */
    private static Process server;
    private static int port;
    /**
     * The reader thread appends while tests read, so the list must allow both at once.
     */
    private static final List<String> printed = new CopyOnWriteArrayList<>();

    private final LocStarManager manager = LocStarManager.getInstance();

    /** What a listener heard: a result, or the failure code and message. */
    static class Heard<T> implements INetworkListener<T> {
        volatile T data;
        volatile String fail;

        @Override
        public void onData(T t) {
            data = t;
        }

        @Override
        public void onFail(int code, String msg) {
            fail = code + " " + msg;
        }

        /** Runs the main looper until the listener heard something, or seconds pass. */
        Heard<T> await(int seconds) throws InterruptedException {
            // The loop ends on data, a failure or the deadline; on timeout it returns with both
            // fields null, so a caller reading data gets null rather than an exception.
            for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end && data == null && fail == null; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }
    }

    @BeforeClass
    public static void startHotel() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed again so the server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server runs on the test run's own java binary, which can launch a single .java
        // source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The source path is relative, so the working directory must be the project root;
        // redirectErrorStream folds stderr into the stream read below.
        server = new ProcessBuilder(java, "stubs/hotel/HotelServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line = out.readLine();
        // The first line is read before any test runs, so tests start only once the server has
        // bound its port; any other first line fails with that line as the message.
        assertTrue(line, line.startsWith("HotelServer listening"));
        // Draining the rest of the output keeps the process from blocking on a full pipe, and it
        // collects the request lines that assertPrinted searches.
        Thread reader = new Thread(() -> out.lines().forEach(printed::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopHotel() {
        server.destroy();
    }

    @Before
    public void init() {
        // Re-init before each test, because noServerReachesOnFail leaves the singleton pointing at
        // a closed port.
        manager.init(RuntimeEnvironment.getApplication(), "127.0.0.1:" + port, "HT0001");
    }

    @Test
    public void phoneKeyOfAKnownGuest() throws Exception {
        Heard<LockKeysBean> heard = new Heard<>();
        manager.getPhoneKey("13800138000", heard);
        LockKeysBean key = heard.await(10).data;
        assertEquals(1, key.status);
        assertEquals("00000801", key.roomCode);
        // roomName arrives padded to 16 characters and deviceName to 10, as the key carries fixed
        // widths.
        assertEquals("Deluxe 801      ", key.roomName);
        assertEquals("2612170000", key.statrtTime);
        assertEquals("2612201200", key.endTime);
        assertEquals("DOOR-0801 ", key.hotelLockDevice.deviceName);
        assertEquals("C0FFEE000801", key.hotelLockDevice.deviceMac);
        assertEquals("FE01", key.hotelLockCipher.header);
        assertEquals("F0", key.hotelLockCipher.cardType);
        assertEquals("01", key.hotelLockCipher.flag);
        assertEquals("0011223344556677889900AABBCCDDEE", key.hotelLockCipher.data);
        assertEquals("5A3C", key.hotelLockCipher.checkCode);
        assertEquals("A1A2A3A4A5A6A7A8A9B0B1B2B3B4B5B6", key.cipher0.data);
        assertEquals("FE01", key.cipher0.header);
        // five slots each, duplicates by MAC dropped
        assertEquals(2, key.ladderDevices.size());
        assertEquals("LIFT-B    ", key.ladderDevices.get(1).deviceName);
        assertEquals("A0B1C2D3E502", key.ladderDevices.get(1).deviceMac);
        assertEquals(2, key.entranceDevices.size());
        assertEquals("A0B1C2D3E401", key.entranceDevices.get(0).deviceMac);
    }

    @Test
    public void phoneKeyOfAnUnknownPhoneGivesTheServersMessage() throws Exception {
        Heard<LockKeysBean> heard = new Heard<>();
        manager.getPhoneKey("13900000000", heard);
        LockKeysBean key = heard.await(10).data;
        assertEquals(0, key.status);
        // The server's refusal comes through onData with status 0 and its message, not through
        // onFail.
        assertEquals("该手机号没有可用的钥匙", key.msg);
    }

    @Test
    public void doorOpeningIsUploaded() throws Exception {
        Heard<NetBaseBean> heard = new Heard<>();
        manager.openHotelLockRemote("SEOCC-REPLY", "1234567890123456", "7", "00000801", heard);
        assertEquals(1, heard.await(10).data.status);
        // The server prints the arguments sorted by name, arg0 to arg4; arg0 is the hotel id given
        // to init.
        assertPrinted("phoneOpen {arg0=HT0001, arg1=SEOCC-REPLY, arg2=1234567890123456, arg3=7, arg4=00000801}");
    }

    @Test
    public void liftOpeningIsUploaded() throws Exception {
        Heard<NetBaseBean> heard = new Heard<>();
        manager.openLadderLockRemote("00000801", "Li Lei", "SEOCC", "1234567890123456", heard);
        assertEquals(1, heard.await(10).data.status);
        assertPrinted("batchPhoneOpen {arg0=HT0001, arg1=00000801, arg2=Li Lei, arg3=SEOCC, arg4=1234567890123456}");
    }

    @Test
    public void openingLogIsUploaded() throws Exception {
        OpenLockLog log = new OpenLockLog();
        log.roomId = "00000801";
        log.cardNum = "1234567890123456";
        log.openTime = "2612170905";
        log.cardType = "F0";
        Heard<NetBaseBean> heard = new Heard<>();
        manager.upLoadLog(log, heard);
        assertEquals("上传成功", heard.await(10).data.msg);
        // The log goes up as one JSON argument, with hotelId taken from init and the card number
        // under cardPhysicalId.
        assertPrinted("uploadOpen {arg0={\"hotelId\":\"HT0001\",\"roomId\":\"00000801\",\"openTime\":\"2612170905\","
                + "\"cardPhysicalId\":\"1234567890123456\",\"cardType\":\"F0\"}}");
    }

    @Test
    public void noServerReachesOnFail() throws Exception {
        int closed;
        // A port that was just freed and is not reopened, so the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        manager.init(RuntimeEnvironment.getApplication(), "127.0.0.1:" + closed, "HT0001");
        Heard<NetBaseBean> heard = new Heard<>();
        manager.openHotelLockRemote("SEOCC", "1234567890123456", "7", "00000801", heard);
        // With no server, onFail is called with code 3 and the library's message.
        assertEquals("3 网络请求失败", heard.await(10).fail);
    }

    @Test
    public void cancelSilencesTheListener() throws Exception {
        Heard<LockKeysBean> heard = new Heard<>();
        // cancel comes straight after the request is made; after 2 s of pumping, neither callback
        // may have fired.
        manager.getPhoneKey("13800138000", heard).cancel();
        heard.await(2);
        assertNull(heard.data);
        assertNull(heard.fail);
    }

    private static void assertPrinted(String request) {
        // Each server line reads request + " -> " + answer, so the match needs the exact arguments
        // and an answer starting with status 1.
        assertTrue(printed.toString(), printed.stream().anyMatch(line -> line.startsWith(request + " -> {\"status\":1")));
    }
}
