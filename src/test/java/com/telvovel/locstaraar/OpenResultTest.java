/*
 * Checks how LocStarManager decodes replies without Bluetooth. reply builds a 5-character ASCII
 * code followed by a 20-byte record whose last byte is the XOR of the first 19, which xorFix can
 * spoil. The tests cover a record that checks out, one that fails the XOR, FAIL replies to the
 * door and lift decoders, debug-only logging, and the SDK version.
 */
package com.telvovel.locstaraar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvovel.locstaraar.bean.OpenLockResultBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OpenResultTest {
    private final LocStarManager manager = LocStarManager.getInstance();

    /** "SEOCC" and the 20-byte record: 0xBB, 0x08, room, card, time, XOR of the first 19. */
    static byte[] reply(String code, int xorFix) {
        // Per the assertions, bytes 00 00 08 01 give roomId "00000801"; 12,34,56,78,90,12,34,56
        // give cardNum "1234567890123456", each byte as two decimal digits; 26,12,17,9,5 give
        // openTime "2612170905".
        byte[] record = {(byte) 0xBB, 0x08, 0x00, 0x00, 0x08, 0x01,
                12, 34, 56, 78, 90, 12, 34, 56,
                26, 12, 17, 9, 5, 0};
        // record[19] starts at 0, so after the loop it holds the XOR of the first 19; an xorFix of
        // 1 flips its low bit and the check fails.
        for (int i = 0; i < 19; i++) {
            record[19] ^= record[i];
        }
        record[19] ^= xorFix;
        byte[] head = code.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[head.length + record.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(record, 0, data, head.length, record.length);
        return data;
    }

    @Test
    public void doorLockReplyGivesCodeAndLogWhenTheRecordChecksOut() {
        OpenLockResultBean result = manager.getOpenResult(reply("SEOCC", 0));
        assertTrue(result.isSuccess());
        assertEquals("00000801", result.log.roomId);
        assertEquals("1234567890123456", result.log.cardNum);
        assertEquals("2612170905", result.log.openTime);
        assertEquals("F0", result.log.cardType);

        OpenLockResultBean badXor = manager.getOpenResult(reply("SEOCC", 1));
        // A bad XOR still counts as success, since the code is "SEOCC"; only the log is withheld
        // as null.
        assertTrue(badXor.isSuccess());
        assertNull(badXor.log);
    }

    @Test
    public void failReplyIsNoSuccess() {
        assertFalse(manager.getOpenResult(reply("FAILx", 0)).isSuccess());
        assertFalse(manager.getLadderControlOpenResult("FAIL!".getBytes(StandardCharsets.US_ASCII)).isSuccess());
    }

    @Test
    public void liftReplyGivesItsCode() {
        OpenLockResultBean result = manager.getLadderControlOpenResult("SEOCC".getBytes(StandardCharsets.US_ASCII));
        assertEquals("SEOCC", result.result);
        assertTrue(result.isSuccess());
    }

    @Test
    public void logLinesAppearOnlyInDebugMode() {
        manager.init(RuntimeEnvironment.getApplication(), "127.0.0.1:1", "HT0001");
        manager.setDebugMode(false);
        manager.getOpenResult(reply("SEOCC", 0));
        // ShadowLog captures android.util.Log output; with debug off, nothing may appear under the
        // manager's tag.
        assertTrue(ShadowLog.getLogsForTag("LocStarManager").isEmpty());

        manager.setDebugMode(true);
        assertTrue(manager.getDebugMode());
        manager.getOpenResult(reply("SEOCC", 0));
        assertEquals("res:SEOCC", ShadowLog.getLogsForTag("LocStarManager").get(0).msg);
        manager.setDebugMode(false);
    }

    @Test
    public void sdkVersion() {
        assertEquals("1.0.1", manager.getSdkVersion());
    }
}
