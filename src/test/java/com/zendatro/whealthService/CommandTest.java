/*
 * Checks the command layer against HealthDevice. It covers the two checksums on fixed inputs, how
 * frames are built, sent, parsed and resent, the rule of one sender per key, and switching
 * notifications on a characteristic. Most tests connect through DeviceSession and read the frames
 * the device received.
 */
package com.zendatro.whealthService;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.zendatro.whealthService.device.HealthDevice;
import com.zendatro.whealthService.example.HealthExample;
import com.zendatro.whealthService.util.CmdMapKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommandTest extends DeviceSession {

    /** Command types with first payload bytes, as the device received them. */
    private static List<String> received(HealthExample ex) {
        List<String> commands = new ArrayList<>();
        synchronized (ex.device.frames) {
            for (byte[] f : ex.device.frames) {
                // Byte 4 is the command type and byte 6 the first payload byte; both print as
                // signed Java bytes, so a CHECK_BATTARY command shows as "15/0".
                commands.add(f[4] + "/" + f[6]);
            }
        }
        return commands;
    }

    @Test
    public void crcsFollowTheirRules() {
        // CRC16 covers all nine ASCII bytes, with the third argument 0.
        assertEquals(0x29b1, Protocol.CRC16("123456789".getBytes(), 9, 0));
        // CRC8 over the first 3 bytes is their XOR, 1^2^4 = 7, so the fourth byte 9 lies outside
        // the given length.
        assertEquals(0x01 ^ 0x02 ^ 0x04, Protocol.CRC8(new byte[] {1, 2, 4, 9}, 3));
    }

    @Test
    public void framesAreBuiltParsedAndQueued() {
        HealthExample ex = connect();
        ex.service.mCommunicate.generatePack(Protocol.CHECK_BATTARY, new byte[1]);
        ex.service.mCommunicate.generatePack(Protocol.TEMPERATURE, new byte[1]);
        // After both commands arrive, 1500 ms more pass with exactly two frames and nothing
        // dropped, so acknowledged commands are not sent again.
        ex.waitUntil(() -> received(ex).size() == 2);
        ex.idle(1500);
        assertArrayEquals(HealthDevice.frame(1, 0x0f, 0), ex.device.frames.get(0));
        assertEquals(List.of("15/0", "2/0"), received(ex));
        assertEquals(0, ex.device.dropped);

        // A battery reply of type 0x8f is fed straight to the parser.
        byte[] battery = HealthDevice.frame(2, 0x8f, 0, 0x0d, 0x48);
        assertTrue(ex.service.mCommunicate.common_package_prase(battery));
        // Flipping the lowest bit of byte 7 makes the parser reject the frame.
        battery[7] ^= 1;
        assertFalse(ex.service.mCommunicate.common_package_prase(battery));
        ex.idle(100);
        // The device's reply to the first battery command plus the accepted frame make two; the
        // rejected frame adds none.
        assertEquals(2, ex.count("health", HealthApi.BATTERY));

        // With acknowledgements off, each command arrives three times in all.
        System.setProperty("device.ack", "false");
        ex.device.frames.clear();
        ex.service.mCommunicate.generatePack(Protocol.CHECK_BATTARY, new byte[1]);
        ex.service.mCommunicate.generatePack(Protocol.ELECTROCARDIOGRAM, new byte[1]);
        ex.waitUntil(() -> received(ex).size() == 6);
        // The ECG command waits in line until the battery command's tries are over.
        assertEquals(List.of("15/0", "15/0", "15/0", "5/0", "5/0", "5/0"), received(ex));
        ex.waitUntil(() -> ex.service.cmdToSendList.isEmpty());
    }

    @Test
    public void oneSenderPerKeyUntilCleared() {
        HealthExample ex = connect();
        // Raw frames bypass generatePack.
        ex.service.cmd_send(HealthDevice.frame(1, 0x0f, 0));
        ex.service.cmd_send(HealthDevice.frame(1, 0x02, 0));
        ex.waitUntil(() -> received(ex).size() == 2);
        // same hash as the battery sender's key, but another key
        ex.service.clearSendThread(new CmdMapKey(0x10f, 0));
        ex.service.clearSendThread(new CmdMapKey(0x02, 0));
        ex.waitUntil(() -> received(ex).size() == 4);
        ex.idle(1500);
        // The battery sender is untouched and keeps sending to three arrivals, while the cleared
        // type 0x02 sender stops after one.
        assertEquals(3, java.util.Collections.frequency(received(ex), "15/0"));
        assertEquals(1, java.util.Collections.frequency(received(ex), "2/0"));
    }

    @Test
    public void notificationIsSwitchedOnTheCharacteristic() {
        HealthExample ex = connect();
        BluetoothGattCharacteristic measurement = ex.service.mBluetoothGatt.getService(OnBLEService.HRP_SERVICE)
                .getCharacteristic(OnBLEService.HEART_RATE_MEASUREMENT_CHARAC);
        // enableNotification writes the matching value to the CCC descriptor and returns true
        // while connected.
        assertTrue(ex.service.enableNotification(false, measurement));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, measurement.getDescriptor(OnBLEService.CCC).getValue());
        assertTrue(ex.service.enableNotification(true, measurement));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, measurement.getDescriptor(OnBLEService.CCC).getValue());
        ex.disconnect();
        // After disconnect it returns false, and isConnected(null) is false.
        assertFalse(ex.service.enableNotification(true, measurement));
        assertFalse(ex.service.isConnected(null));
    }
}
