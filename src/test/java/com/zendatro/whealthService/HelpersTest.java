/*
 * Checks small helpers that need no connection. It covers appending log files, recognising
 * broadcast-mode advertisement data, and Utils conversions.
 */
package com.zendatro.whealthService;

import android.os.Environment;

import com.zendatro.whealthService.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void logsAreAppended() throws Exception {
        // Each line goes through its own StoreLogThread, joined before the next starts, so the
        // file must hold both lines in order.
        for (String line : new String[] {"first\r\n", "second\r\n"}) {
            StoreLogThread log = new StoreLogThread();
            log.setFileDir("/health/");
            log.setFile("/cmd.txt");
            log.setData(line);
            log.start();
            log.join();
        }
        File file = new File(Environment.getExternalStorageDirectory(), "health/cmd.txt");
        assertEquals("first\r\nsecond\r\n", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void broadcastModeNeedsAFlagsRecordWithoutDiscoverableBits() {
        OnBLEService service = Robolectric.setupService(OnBLEService.class);
        // Advertisement data is a series of length, type and data records, and type 1 is flags.
        // Flags 6 have the general discoverable bit 0x02 set, while 4 has neither discoverable
        // bit.
        assertFalse(service.checkIfBroadcastMode(new byte[] {2, 1, 6}));
        assertTrue(service.checkIfBroadcastMode(new byte[] {2, 1, 4}));
        // A manufacturer record (0xff) comes first and is skipped on the way to the flags record.
        assertTrue(service.checkIfBroadcastMode(new byte[] {3, (byte) 0xff, (byte) 0xaa, (byte) 0xbb, 2, 1, 4}));
        // Only a name record (type 9) and then a zero length are present, so there is no flags
        // record.
        assertFalse(service.checkIfBroadcastMode(new byte[] {3, 9, 0x41, 0x42, 0, 0}));
    }

    @Test
    public void utilsConvert() {
        // Upper-case hex is accepted; a string of odd length gives null.
        assertArrayEquals(new byte[] {0x0a, 0x1f}, Utils.hexStringToBytes("0a1F"));
        assertNull(Utils.hexStringToBytes("0a1"));
        // 200 does not fit a signed byte and wraps to 200 - 256 = -56; getUnsignedByte reverses
        // that.
        assertEquals(-56, Utils.getByte(200));
        assertEquals(200, Utils.getUnsignedByte((byte) -56));
        // A non-numeric string falls back to the given default.
        assertEquals(7, Utils.strToInt("x", 7));
        assertEquals(12, Utils.strToInt("12", 7));
    }
}
