package com.zendatro.whealthService;

import com.zendatro.whealthService.example.HealthExample;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests that run a job end to end: the example's host and app parts, bound, scanned and connected
 * to the device stand-in with the given settings ("name=value", without the "device." prefix).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceSession {
    protected HealthExample example;

    protected HealthExample connect(String... settings) {
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            System.setProperty("device." + pair[0], pair[1]);
        }
        example = new HealthExample();
        example.host();
        example.bind();
        example.scan();
        example.connect();
        return example;
    }

    /** How many frames of the type with this first payload byte reached the device. */
    protected int sent(int type, int first) {
        int n = 0;
        synchronized (example.device.frames) {
            for (byte[] f : example.device.frames) {
                n += f[4] == (byte) type && f[6] == (byte) first ? 1 : 0;
            }
        }
        return n;
    }

    @After
    public void powerOff() {
        if (example != null) {
            example.device.shutdown();
        }
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("device."));
    }
}
