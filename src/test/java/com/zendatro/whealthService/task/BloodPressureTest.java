/*
 * Measures blood pressure end to end against the device's cuff. It covers readings at two
 * settings, failure on a loose cuff, stopping by hand, and the native filters against their Java
 * versions.
 */
package com.zendatro.whealthService.task;

import android.os.Bundle;

import com.zendatro.whealthService.DeviceSession;
import com.zendatro.whealthService.example.HealthExample;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BloodPressureTest extends DeviceSession {

    /**
     * Systolic and diastolic may be off by 8 and pulse by 5, and the cuff must have stopped
     * inflating by the time the result arrives.
     */
    private static void assertReading(HealthExample ex, int systolic, int diastolic, int pulse) {
        Bundle bp = ex.await("bp", Bp_task.BP_RESULT).bundle();
        assertEquals(systolic, bp.getInt("systolic"), 8);
        assertEquals(diastolic, bp.getInt("diastolic"), 8);
        assertEquals(pulse, bp.getInt("pulse"), 5);
        assertFalse(ex.device.cuff.inflating);
    }

    @Test
    public void measuresWhileInflatingAndStops() {
        HealthExample ex = connect("bp.systolic=120", "bp.diastolic=80", "bp.pulse=75");
        // Two runs in one session; the second uses changed settings and its own begin().
        ex.job("bp");
        assertReading(ex, 120, 80, 75);
        System.setProperty("device.bp.systolic", "150");
        System.setProperty("device.bp.diastolic", "95");
        System.setProperty("device.bp.pulse", "60");
        ex.job("bp");
        assertReading(ex, 150, 95, 60);
    }

    @Test
    public void looseCuffFailsAndStopsInflating() {
        // With no systolic found, Bp_task sends BP_FAIL once the pressure passes 30000 (0.01 mmHg)
        // or its 8000-sample buffer fills, and it stops inflating first.
        HealthExample ex = connect("bp.loose=true", "speed=40");
        ex.job("bp");
        ex.await("bp", Bp_task.BP_FAIL);
        assertEquals(0, ex.count("bp", Bp_task.BP_RESULT));
        assertFalse(ex.device.cuff.inflating);
        // The pressure is still above 200 after the failure, so inflating went well on before the
        // limit was hit.
        assertTrue(ex.device.cuff.pressure > 200);
    }

    @Test
    public void stopBpStopsInflating() {
        HealthExample ex = connect();
        ex.api.startBP();
        // stopBP comes mid-inflation. The pressure stays under 60, and neither a result nor a
        // failure is sent.
        ex.waitUntil(() -> ex.device.cuff.pressure > 40);
        ex.api.stopBP();
        ex.waitUntil(() -> !ex.device.cuff.inflating);
        ex.idle(300);
        assertTrue(ex.device.cuff.pressure < 60);
        assertEquals(0, ex.count("bp", Bp_task.BP_RESULT) + ex.count("bp", Bp_task.BP_FAIL));
    }

    @Test
    public void nativeFiltersMatchTheirJavaRules() {
        // The samples are a rising ramp with a sine on top.
        MethodOfBloodPressure method = new MethodOfBloodPressure(null);
        int[] s = new int[1000], expected = new int[1000], ramp = new int[1000];
        for (int i = 0; i < s.length; i++) {
            s[i] = (int) (300 * i + 500 * Math.sin(i / 7.0));
            ramp[i] = 3 * i + 1500;
        }
        // The native average filter run in two chunks, 0 to 600 and 600 to 1000, must equal the
        // Java filter over all 1000 samples, so chunk boundaries must not change the output.
        method.AverageFilter(expected, s, 1000);
        method.nativeAverageFilter(method.data_ave, s, 0, 600, MethodOfBloodPressure.AVERAGE_NUM);
        method.nativeAverageFilter(method.data_ave, s, 600, 1000, MethodOfBloodPressure.AVERAGE_NUM);
        assertArrayEquals(expected, java.util.Arrays.copyOf(method.data_ave, 1000));

        // From index 428, where Bp_task also starts the FIR (BP_FIR_START), a straight ramp must
        // give a band-pass output within 1 of zero.
        method.nativeFIRBandPass218(method.data_fir, ramp, 428, 1000);
        for (int i = 428; i < 1000; i++) {
            assertEquals(0, method.data_fir[i], 1);
        }
    }
}
