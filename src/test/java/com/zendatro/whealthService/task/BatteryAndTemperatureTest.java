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
        HealthExample ex = connect("body=33.5", "ambient=25");
        ex.job("bt");
        assertEquals(36.87, ex.await("bt", BT_task.BT_RESULT).bundle().getDouble("BodyTempResult"), 0.05);
        System.setProperty("device.body", "36");
        ex.job("bt");
        assertEquals(38.86, ex.await("bt", BT_task.BT_RESULT).bundle().getDouble("BodyTempResult"), 0.05);
    }
}
