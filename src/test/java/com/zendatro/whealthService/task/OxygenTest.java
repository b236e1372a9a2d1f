package com.zendatro.whealthService.task;

import com.zendatro.whealthService.DeviceSession;
import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;
import com.zendatro.whealthService.example.HealthExample;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class OxygenTest extends DeviceSession {

    private static double[] result(HealthExample ex) {
        return ex.await("ox", Ox_task.OXYGEN_TEST_FINISH).bundle().getDoubleArray("oxyResult");
    }

    @Test
    public void measuresPulseAndSpo2ThenSendsParametersAndTimesOut() {
        HealthExample ex = connect("ox.spo2=97", "ox.pulse=72");
        ex.job("ox");
        double[] first = result(ex);
        assertEquals(72, first[0], 5);
        assertEquals(97, first[1], 2);
        assertEquals(1450 / 2, ex.count("ox", Ox_task.AXIS_DATA));
        assertEquals(25, sent(Protocol.BLOOD_OXYGEN, Protocol.OX_SET_PARAM_75));
        // The table holds 49 entries of three bytes each, 147 bytes in all.
        byte[] table = new byte[147];
        OnBLEService.getAllParam(table);
        for (int entry = 0; entry < 49; entry++) {
            // Each entry the device stored must equal its own three bytes of the table.
            assertArrayEquals(Arrays.copyOfRange(table, entry * 3, entry * 3 + 3), ex.device.finger.params.get(entry));
        }
        // the stop after the result, then the handshake's two
        assertEquals(3, sent(Protocol.BLOOD_OXYGEN, Protocol.OX_STOP));
        // The timeout reports OX_STOP as the command type it concerns.
        assertEquals(Protocol.OX_STOP, ex.await("ox", Ox_task.OX_CMD_TIMEOUT).bundle().getInt("ox_cmd_type"));

        System.setProperty("device.ox.spo2", "92");
        System.setProperty("device.ox.pulse", "60");
        ex.begin();
        ex.api.startOX();
        double[] second = result(ex);
        assertEquals(60, second[0], 5);
        assertEquals(92, second[1], 2);
    }

    @Test
    public void levelTooLowAt45mAIsMeasuredAgainAt75mA() {
        // A level of 40000, against the default 300000, sets up the low-level case the test name
        // gives.
        HealthExample ex = connect("ox.level=40000");
        ex.api.startOX();
        double[] ox = result(ex);
        assertEquals(72, ox[0], 5);
        assertEquals(97, ox[1], 2);
        assertEquals(1, sent(Protocol.BLOOD_OXYGEN, Protocol.OX_START_75mA));
    }

    @Test
    public void noFingerGivesZerosAfterBothRuns() {
        HealthExample ex = connect("ox.finger=false");
        ex.api.startOX();
        assertArrayEquals(new double[] {0, 0}, result(ex), 0);
        // One 75 mA start shows that the no-finger case also measured a second time.
        assertEquals(1, sent(Protocol.BLOOD_OXYGEN, Protocol.OX_START_75mA));
    }

    @Test
    public void calSpo2NeedsAPulseAndAUsableRedLevel() {
        int[] flat = new int[1500];
        Arrays.fill(flat, 300000);
        // A flat signal has no pulse, so the result is all zeros.
        assertArrayEquals(new double[] {0, 0}, OnBLEService.CalSPO2(flat, flat, 0), 0);
        int[] red = new int[1500], ir = new int[1500];
        for (int i = 0; i < 1500; i++) {
            double pulse = Math.sin(2 * Math.PI * i / 100.0);
            // Red averages 0.9 times OXYGEN_DATA_RED_MIN, below that minimum, so the result below
            // is zeros even though a pulse is present.
            red[i] = (int) (OnBLEService.OXYGEN_DATA_RED_MIN * (0.9 + 0.01 * pulse));
            ir[i] = (int) (300000 * (1 + 0.01 * pulse));
        }
        assertArrayEquals(new double[] {0, 0}, OnBLEService.CalSPO2(red, ir, 0), 0);
        for (int i = 0; i < 1500; i++) {
            // Dividing by 0.9 and doubling lifts red to about twice the minimum. The 100-sample
            // pulse period then yields the expected 60.
            red[i] = (int) (red[i] / 0.9 * 2);
        }
        assertEquals(60, OnBLEService.CalSPO2(red, ir, 0)[0], 1);
    }
}
