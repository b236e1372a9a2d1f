/*
 * Stand-in for the outside ECG analysis library (no registry serves it), written from its callers
 * in HealthApi and ecg_task: only the members they use, doing the analysis for real on the samples
 * it is given.
 *
 * Every sample is handed back (100). Beats are found on the rising slope of the QRS: after one
 * second of learning, a slope above half of the decaying slope peak starts a beat, with a 250 ms
 * refractory time. From the second beat on, each beat reports its RR interval in ms (102), the
 * heart rate 60000 / RR (101) and a robust heart rate from the median of the last five RR (108).
 * Times below are seconds of signal, counted from the sample rate given with each sample:
 * - HRV (103), every HRV output interval: the standard deviation of the RR intervals so far, ms;
 * - stress (106), every stress output interval: 100 * 30 / (30 + HRV);
 * - mood (105), once at the mood output point: 100 - stress; then heart age (107): the age given
 *   plus (50 - HRV) / 2, at least 1.
 * Values are Integer.
 */
package com.neurosky.ecg;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TGLibECG {
    private static final String TAG = "TGLibECG";

    private static final int MSG_RAW = 100;
    private static final int MSG_HEART_RATE = 101;
    private static final int MSG_RR_INTERVAL = 102;
    private static final int MSG_HRV = 103;
    private static final int MSG_MOOD = 105;
    private static final int MSG_STRESS = 106;
    private static final int MSG_HEART_AGE = 107;
    private static final int MSG_ROBUST_HEART_RATE = 108;

    public TGLibECGCallback ecgCallback;

    private boolean logging = false;
    private int hrvInterval = 30;
    private int moodPoint = 30;
    private int stressInterval = 30;
    private int age = 30;

    private long count;
    private int previous;
    private double slopePeak;
    private long lastBeat;
    private final List<Integer> rrIntervals = new ArrayList<Integer>();
    private boolean moodSent;

    public TGLibECG(TGLibECGCallback callback) {
        ecgCallback = callback;
        resetECGAnalysis();
    }

    public void resetECGAnalysis() {
        count = 0;
        previous = 0;
        slopePeak = 0;
        lastBeat = -1;
        rrIntervals.clear();
        moodSent = false;
    }

    public void enableLogCatMessages(boolean enable) {
        logging = enable;
    }

    public void setHRVOutputInterval(int seconds) {
        hrvInterval = seconds;
    }

    public void setMoodOutputPoint(int seconds) {
        moodPoint = seconds;
    }

    public void setStressOutputInterval(int seconds) {
        stressInterval = seconds;
    }

    public void setHeartAgeParameters(String name, int age, String path) {
        this.age = age;
    }

    public void requestECGAnalysis(int sample, int rate) {
        send(MSG_RAW, sample);
        int slope = count == 0 ? 0 : sample - previous;
        previous = sample;
        count++;

        if (count <= rate) {
            slopePeak = Math.max(slopePeak, slope);
        } else {
            slopePeak = Math.max(slope, slopePeak * Math.exp(-1.0 / (2 * rate)));
            if (slope > slopePeak / 2 && (lastBeat < 0 || (count - lastBeat) * 4 > rate)) {
                beat(rate);
            }
        }

        if (count % ((long) rate * hrvInterval) == 0 && rrIntervals.size() > 1) {
            send(MSG_HRV, hrv());
        }
        if (count % ((long) rate * stressInterval) == 0 && rrIntervals.size() > 1) {
            send(MSG_STRESS, stress());
        }
        if (!moodSent && count == (long) rate * moodPoint && rrIntervals.size() > 1) {
            moodSent = true;
            send(MSG_MOOD, 100 - stress());
            send(MSG_HEART_AGE, Math.max(1, age + (50 - hrv()) / 2));
        }
    }

    private void beat(int rate) {
        if (lastBeat >= 0) {
            int rr = (int) ((count - lastBeat) * 1000 / rate);
            rrIntervals.add(rr);
            send(MSG_RR_INTERVAL, rr);
            send(MSG_HEART_RATE, Math.round(60000f / rr));
            int[] last = new int[Math.min(5, rrIntervals.size())];
            for (int i = 0; i < last.length; i++) {
                last[i] = rrIntervals.get(rrIntervals.size() - 1 - i);
            }
            Arrays.sort(last);
            send(MSG_ROBUST_HEART_RATE, Math.round(60000f / last[last.length / 2]));
        }
        lastBeat = count;
    }

    private int hrv() {
        double mean = 0, sum = 0;
        for (int rr : rrIntervals) mean += rr;
        mean /= rrIntervals.size();
        for (int rr : rrIntervals) sum += (rr - mean) * (rr - mean);
        return (int) Math.round(Math.sqrt(sum / rrIntervals.size()));
    }

    private int stress() {
        return 100 * 30 / (30 + hrv());
    }

    private void send(int what, int value) {
        if (logging) {
            Log.d(TAG, what + " " + value);
        }
        TGLibECGCallback callback = ecgCallback;
        if (callback != null) {
            callback.dataReceived(what, value);
        }
    }
}
