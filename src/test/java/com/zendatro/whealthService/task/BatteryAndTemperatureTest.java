/*
 * Runs the battery and body temperature jobs against HealthDevice with set readings. It also feeds
 * raw temperature replies straight to BT_task to pin its filtering.
 */
package com.zendatro.whealthService.task;

import com.zendatro.whealthService.DeviceSession;
import com.zendatro.whealthService.HealthApi;
import com.zendatro.whealthService.example.HealthExample;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BatteryAndTemperatureTest extends DeviceSession {

    @Test
    public void batteryGivesStateAndLevel() {
        // The reply array is state then level: 4110 gives level 93, 3700 gives 19, and charging
        // gives state 1 with level 0xff. Each job's begin() lets await find only that run's reply.
        HealthExample ex = connect("battery=4110");
        ex.job("battery");
        assertArrayEquals(new byte[] {0, 93}, (byte[]) ex.await("health", HealthApi.BATTERY).value);
        System.setProperty("device.battery", "3700");
        ex.job("battery");
        assertArrayEquals(new byte[] {0, 19}, (byte[]) ex.await("health", HealthApi.BATTERY).value);
        System.setProperty("device.battery", "charging");
        ex.job("battery");
        assertArrayEquals(new byte[] {1, (byte) 0xff}, (byte[]) ex.await("health", HealthApi.BATTERY).value);
    }

    @Test
    public void bodyTemperatureFromThreeReplies() {
        // Body 33.5 with ambient 25 gives 36.87, and body 36 gives 38.86, each within 0.05.
        HealthExample ex = connect("body=33.5", "ambient=25");
        ex.job("bt");
        assertEquals(36.87, ex.await("bt", BT_task.BT_RESULT).bundle().getDouble("BodyTempResult"), 0.05);
        System.setProperty("device.body", "36");
        ex.job("bt");
        assertEquals(38.86, ex.await("bt", BT_task.BT_RESULT).bundle().getDouble("BodyTempResult"), 0.05);

        // body readings in 0.02 K: the first packet's are dropped, the median of the other four is 15325
        ex.service.mBt_task.BTList.clear();
        ex.service.mBt_task.ETList.clear();
        ex.begin();
        // Each 8-byte reply holds a body word, then 14908, then a second body word and 14908
        // again, all little-endian. The lists are cleared first so no earlier readings mix in.
        for (int[] body : new int[][] {{15305, 15305}, {15305, 15315}, {15325, 15400}}) {
            ex.service.mBt_task.deal_bt(new byte[] {(byte) body[0], (byte) (body[0] >> 8), (byte) 14908, 14908 >> 8,
                    (byte) body[1], (byte) (body[1] >> 8), (byte) 14908, 14908 >> 8});
        }
        assertEquals(36.82, ex.await("bt", BT_task.BT_RESULT).bundle().getDouble("BodyTempResult"), 0.05);
    }
}
