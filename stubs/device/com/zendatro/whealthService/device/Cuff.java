/*
 * Part of the health device stand-in: the arm cuff on an arm. Settings: device.bp.systolic [120],
 * device.bp.diastolic [80], device.bp.pulse [75], device.bp.loose [false] (no oscillations reach
 * the cuff). Replies as Bp_task reads them: 01 gives the calibration parameter 10000 (100 counts a
 * mmHg), 03 the zero reading 1500, 05 inflates at 4.5 mmHg a second and streams the cuff pressure,
 * five readings to a reply, 5860 readings a minute; 07 stops inflating and streaming, and so does
 * the cuff itself at 320 mmHg. The pulse oscillations follow the usual oscillometric envelope: the
 * largest, 1.5 mmHg, at the mean pressure (diastolic plus a third of the difference), falling as a
 * Gaussian on each side to 0.72 of it at systolic and 0.68 of it at diastolic.
 */
package com.zendatro.whealthService.device;

import com.zendatro.whealthService.Protocol;

import java.util.concurrent.ScheduledFuture;

public class Cuff {
    static final double SAMPLE_RATE = 5860.0 / 60;
    static final int COUNTS_PER_MMHG_X100 = 10000;
    static final int ZERO = 1500;
    static final double INFLATE_MMHG_PER_S = 4.5;

    /** Cuff pressure now, mmHg, and whether the pump runs. */
    public volatile double pressure;
    public volatile boolean inflating;

    private final HealthDevice device;
    private ScheduledFuture<?> running;
    private long sample;

    Cuff(HealthDevice device) {
        this.device = device;
    }

    void command(byte[] payload) {
        switch (payload[0]) {
            case Protocol.BP_GET_CALIBRATION_PARAMETER:
                device.send(Protocol.RESPONSE_BLOOD_PRESSURE, payload[0], COUNTS_PER_MMHG_X100 >> 8, COUNTS_PER_MMHG_X100);
                break;
            case Protocol.BP_GET_ZERO_PRESSURE_VALUE:
                device.send(Protocol.RESPONSE_BLOOD_PRESSURE, payload[0], ZERO >> 8, ZERO);
                break;
            case Protocol.BP_START_PWM_CHARGING_GAS_ARM:
                stop();
                sample = 0;
                inflating = true;
                running = device.stream(this::readings, 5 / SAMPLE_RATE);
                break;
            case Protocol.BP_STOP_CHARGING_GAS:
                stop();
                break;
            default:
                break;
        }
    }

    void stop() {
        inflating = false;
        if (running != null) {
            running.cancel(false);
            running = null;
        }
    }

    private void readings() {
        double systolic = HealthDevice.number("bp.systolic", 120), diastolic = HealthDevice.number("bp.diastolic", 80);
        double mean = diastolic + (systolic - diastolic) / 3;
        double beats = HealthDevice.number("bp.pulse", 75) / 60;
        double top = Boolean.parseBoolean(HealthDevice.setting("bp.loose", "false")) ? 0 : 1.5;
        int[] reply = new int[11];
        reply[0] = Protocol.BP_START_PWM_CHARGING_GAS_ARM;
        for (int i = 0; i < 5; i++, sample++) {
            double t = sample / SAMPLE_RATE;
            pressure = INFLATE_MMHG_PER_S * t;
            double width = pressure > mean ? (systolic - mean) / Math.sqrt(-Math.log(0.72))
                    : (mean - diastolic) / Math.sqrt(-Math.log(0.68));
            double phase = (t * beats) % 1;
            double pulse = Math.exp(-Math.pow((phase - 0.12) / 0.06, 2)) + 0.3 * Math.exp(-Math.pow((phase - 0.4) / 0.1, 2));
            double reading = pressure + top * Math.exp(-Math.pow((pressure - mean) / width, 2)) * pulse;
            int counts = ZERO + (int) Math.round(reading * COUNTS_PER_MMHG_X100 / 100);
            reply[1 + 2 * i] = counts >> 8;
            reply[2 + 2 * i] = counts;
        }
        device.send(Protocol.RESPONSE_BLOOD_PRESSURE, reply);
        if (pressure > 320) {
            stop();
        }
    }
}
