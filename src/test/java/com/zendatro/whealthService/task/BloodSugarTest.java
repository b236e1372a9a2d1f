package com.zendatro.whealthService.task;

import android.os.Environment;

import com.zendatro.whealthService.DeviceSession;
import com.zendatro.whealthService.HealthApi;
import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;
import com.zendatro.whealthService.example.HealthExample;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BloodSugarTest extends DeviceSession {

    @Test
    public void stripGoesFromPaperToResultAndCalibrates() {
        HealthExample ex = connect("bs.glucose=6.5");
        ex.job("bs");
        // The cast makes the expected value a Byte, so it can equal a byte reply when the two are
        // compared as objects.
        assertEquals((byte) 1, ex.await("health", HealthApi.QUERY_BS_MODULE_EXIST).value);
        ex.await("bs", Bs_task.BS_PAPER_IS_READY);
        ex.await("bs", Bs_task.BS_BLOOD_IN_DETECTED);
        // The delta of 0.5 lets a reading between 6.0 and 7.0 pass for the 6.5 that was set.
        assertEquals(6.5, ex.await("bs", Bs_task.BS_RESULT).bundle().getDouble("bsresult"), 0.5);
        // If the BS folder does not exist, listFiles returns null and the next line throws instead
        // of failing an assertion. runs[0] takes whichever run folder is listed first.
        File[] runs = new File(Environment.getExternalStorageDirectory(), "BS").listFiles();
        assertTrue(new File(runs[0], "BS.txt").length() > 0);
        // After the result, the job reports a calibration value and then whether setting it
        // succeeded.
        assertEquals(619, ex.await("bs", Bs_task.BS_SET_VER_VAL).bundle().getInt("bsetverval"));
        assertEquals(Bs_task.SETVER_SUCCESS, ex.await("bs", Bs_task.BS_SET_VER_RESULT).bundle().getByte("bsetverresult"));

        System.setProperty("device.bs.glucose", "12");
        ex.begin();
        ex.api.bsStart(BsCalbrationEnum.C20);
        assertEquals(12, ex.await("bs", Bs_task.BS_RESULT).bundle().getDouble("bsresult"), 0.5);
    }

    @Test
    public void usedStripIsReportedAndSamplingStops() {
        HealthExample ex = connect("bs.strip=used");
        ex.api.bsStart(BsCalbrationEnum.C20);
        ex.await("bs", Bs_task.BS_PAPER_IS_USED);
        // Sampling has stopped once exactly one ADC stop frame has reached the device.
        ex.waitUntil(() -> sent(Protocol.BLOOD_SUGAR, Protocol.BS_ADC_STOP) == 1);
        // A count of zero shows that a used strip never reaches the ready state.
        assertEquals(0, ex.count("bs", Bs_task.BS_PAPER_IS_READY));
    }

    @Test
    public void stripPulledOutDuringTheTest() {
        HealthExample ex = connect("bs.strip=pulled");
        ex.api.bsStart(BsCalbrationEnum.C20);
        ex.await("bs", Bs_task.BS_TESTING_PAPER_OUT);
        assertEquals(0, ex.count("bs", Bs_task.BS_RESULT));
    }

    @Test
    public void noBloodTimesOutAndStops() {
        // A dry strip never gets blood. The higher speed brings the blood-check timeout sooner.
        HealthExample ex = connect("bs.strip=dry", "speed=40");
        ex.api.bsStart(BsCalbrationEnum.C20);
        ex.await("bs", Bs_task.BS_BLOOD_CHECK_TIMEOUT);
        ex.waitUntil(() -> sent(Protocol.BLOOD_SUGAR, Protocol.BS_ADC_STOP) == 1);
        assertEquals(0, ex.count("bs", Bs_task.BS_BLOOD_IN_DETECTED));
    }

    @Test
    public void readingsLeavingTheRangeEndTheTestAt600() {
        HealthExample ex = connect("bs.glucose=1.05", "speed=40");
        ex.api.bsStart(BsCalbrationEnum.C20);
        ex.await("bs", Bs_task.BS_BLOOD_IN_DETECTED);
        // With a delta of 0, only an exact zero passes. Sampling still ends with a single ADC
        // stop.
        assertEquals(0, ex.await("bs", Bs_task.BS_RESULT).bundle().getDouble("bsresult"), 0);
        ex.waitUntil(() -> sent(Protocol.BLOOD_SUGAR, Protocol.BS_ADC_STOP) == 1);
    }

    @Test
    public void noStripAndStopAndCheckStrip() {
        HealthExample ex = connect("bs.strip=none");
        ex.api.bsStart(BsCalbrationEnum.C20);
        // With no strip fitted, the first paper status the task reports is PAPER_OUT.
        assertEquals(Bs_task.PAPER_OUT, ex.await("bs", Bs_task.BS_PAPER_STATUS).bundle().getByte("initpaperStatus"));

        System.setProperty("device.bs.strip", "check");
        ex.begin();
        // The check is started directly on the service's task. Its result must fall within 835 to
        // 845.
        ex.service.mBs_task.get_jiaozhun();
        assertEquals(840, ex.await("bs", Bs_task.BS_JIAOYAN_RESULT).bundle().getDouble("bsgetjiaoyanresult"), 5);
        ex.idle(500);
        // The count is taken first so that the wait below needs a stop sent by bsStop, not an
        // earlier one.
        int before = sent(Protocol.BLOOD_SUGAR, Protocol.BS_ADC_STOP);
        ex.api.bsStop();
        ex.waitUntil(() -> sent(Protocol.BLOOD_SUGAR, Protocol.BS_ADC_STOP) > before);
    }

    @Test
    public void projectedReadingOutsideTheTableHasNoRow() {
        // The pairs mark both edges of the range: 200 gives 0 and 3199 gives 299, while 199.9 and
        // 3200, just outside, both give 300.
        assertEquals(300, OnBLEService.getBsValue(199.9));
        assertEquals(0, OnBLEService.getBsValue(200));
        assertEquals(72, OnBLEService.getBsValue(923));
        assertEquals(299, OnBLEService.getBsValue(3199));
        assertEquals(300, OnBLEService.getBsValue(3200));
    }
}
