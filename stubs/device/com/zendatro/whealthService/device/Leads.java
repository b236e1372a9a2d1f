/*
 * Part of the health device stand-in: the ECG module with the leads on a chest. Settings:
 * device.ecg.module [1] (the module is fitted), device.ecg.hr [75] (beats a minute; the beat
 * interval swings 2 % with breathing). 05 [01] streams raw frames, aa aa 12 02 00, 17 bytes, then
 * 512 samples at 200 a second (16-bit, most significant byte first) of a P-QRS-T waveform with a
 * 1000-count R wave, cut into notifications of 20 bytes; 05 [02] stops.
 */
package com.zendatro.whealthService.device;

import com.zendatro.whealthService.Protocol;


public class Leads extends Part {
    static final int SAMPLE_RATE = 200;
    static final int FRAME_SAMPLES = 512;
    static final int HEADER = 22;

    private byte[] frame;
    private int sent;
    private long sample;
    private double beatStart;
    private int beat;

    Leads(HealthDevice device) {
        super(device);
    }

    @Override
    void command(byte[] payload) {
        switch (payload[0]) {
            case Protocol.ECG_QUERY:
                device.send(Protocol.RESPONSE_ELECTROCARDIOGRAM, 0, (int) HealthDevice.number("ecg.module", 1));
                break;
            case Protocol.ECG_START:
                sample = 0;
                beatStart = 0;
                beat = 0;
                frame = null;
                start(this::notification, 10.0 / SAMPLE_RATE);
                break;
            case Protocol.ECG_STOP:
                stop();
                break;
            default:
                break;
        }
    }

    /** Twenty bytes of the current frame: ten samples' worth of time. */
    private void notification() {
        if (frame == null || sent == frame.length) {
            frame = frame();
            sent = 0;
        }
        int size = Math.min(20, frame.length - sent);
        byte[] bytes = new byte[size];
        System.arraycopy(frame, sent, bytes, 0, size);
        sent += size;
        device.notifyApp(bytes);
    }

    private byte[] frame() {
        byte[] f = new byte[HEADER + 2 * FRAME_SAMPLES];
        f[0] = (byte) 0xaa;
        f[1] = (byte) 0xaa;
        f[2] = 0x12;
        f[3] = 0x02;
        double interval = 60 / HealthDevice.number("ecg.hr", 75);
        for (int i = 0; i < FRAME_SAMPLES; i++, sample++) {
            double t = (double) sample / SAMPLE_RATE;
            double rr = interval * (1 + 0.02 * Math.sin(Math.PI * beat / 2));
            if (t - beatStart >= rr) {
                beatStart += rr;
                beat++;
            }
            double x = t - beatStart;
            double value = 0.1 * wave(x, 0.1, 0.025) - 0.1 * wave(x, 0.2, 0.01) + wave(x, 0.22, 0.012)
                    - 0.25 * wave(x, 0.245, 0.01) + 0.3 * wave(x, 0.45, 0.05);
            int v = (int) Math.round(1000 * value);
            f[HEADER + 2 * i] = (byte) (v >> 8);
            f[HEADER + 2 * i + 1] = (byte) v;
        }
        return f;
    }

    private static double wave(double x, double centre, double width) {
        return Math.exp(-Math.pow((x - centre) / width, 2));
    }
}
