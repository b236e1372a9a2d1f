package com.zendatro.whealthService.task;

import com.zendatro.whealthService.DeviceSession;
import com.zendatro.whealthService.HealthApi;
import com.zendatro.whealthService.Protocol;
import com.zendatro.whealthService.example.HealthExample;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EcgTest extends DeviceSession {

    /** The ECG codes since the job began, in order, with their values. */
    private static List<int[]> ecg(HealthExample ex) {
        List<int[]> codes = new ArrayList<>();
        // Holding the list's lock keeps the copy consistent with code that adds events under the
        // same lock.
        synchronized (ex.events) {
            for (HealthExample.Event event : ex.events) {
                if (event.source.equals("ecg") && event.what != HealthApi.ECG_DATA) {
                    // Each non-data ECG event must carry an Integer value; any other type throws
                    // ClassCastException here.
                    codes.add(new int[] {event.what, (Integer) event.value});
                }
            }
        }
        return codes;
    }

    /**
     * Returns the value of the last pair with this code, or -1 if there is none.
     */
    private static int last(List<int[]> codes, int what) {
        int value = -1;
        for (int[] code : codes) {
            value = code[0] == what ? code[1] : value;
        }
        return value;
    }

    /**
     * Returns the position of the first pair with this code, or -1 if there is none.
     */
    private static int index(List<int[]> codes, int what) {
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i)[0] == what) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void ecgRunsThroughItsStepsToTheEnd() {
        HealthExample ex = connect("ecg.hr=75", "ecg.module=1");
        ex.job("ecg");
        assertEquals((byte) 1, ex.await("health", HealthApi.QUERY_ECG_MODULE_EXIST).value);
        assertTrue(ex.count("ecg", HealthApi.ECG_DATA) > 5000);
        List<int[]> codes = ecg(ex);
        assertEquals(800, last(codes, HealthApi.ECG_RRMAX), 40);
        assertEquals(800, last(codes, HealthApi.ECG_RRMIN), 40);
        int end = index(codes, HealthApi.ECG_END);
        // The pair right after ECG_END must be the heart rate, so the end code depends on that
        // order.
        assertEquals(75, codes.get(end + 1)[1], 3);
        assertEquals(HealthApi.ECG_HEARTRATE, codes.get(end + 1)[0]);
        assertTrue(index(codes, HealthApi.ECG_HEARTRATE) < index(codes, HealthApi.ECG_MOOD));
        assertTrue(index(codes, HealthApi.ECG_HRV) < end && index(codes, HealthApi.ECG_MOOD) < end);
        assertEquals(75, last(codes, HealthApi.ECG_BR), 3);
        assertEquals(1, ex.count("ecg", HealthApi.ECG_END));
        ex.waitUntil(() -> sent(Protocol.ELECTROCARDIOGRAM, Protocol.ECG_STOP) == 1);
        // Once the job is over, the ECG step is back at 0.
        assertEquals(0, ex.api.getEcgStep());
    }

    @Test
    public void otherHeartRateAndNoModule() {
        HealthExample ex = connect("ecg.hr=60", "ecg.module=0");
        ex.job("ecg");
        assertEquals((byte) 0, ex.await("health", HealthApi.QUERY_ECG_MODULE_EXIST).value);
        List<int[]> codes = ecg(ex);
        // At 60 beats a minute each beat lasts 60000 / 60 = 1000 ms.
        assertEquals(1000, last(codes, HealthApi.ECG_RRMAX), 40);
        assertEquals(60, codes.get(index(codes, HealthApi.ECG_END) + 1)[1], 3);
    }
}
