/*
 * Part of the health device stand-in: the arm cuff on an arm. Settings: device.bp.systolic [120],
 * device.bp.diastolic [80], device.bp.pulse [75], device.bp.loose [false] (no oscillations reach
 * the cuff). Replies as Bp_task reads them: 01 gives the calibration parameter 10000 (100 counts a
 * mmHg), 03 the zero reading 1500, 05 inflates at 3 mmHg a second and streams the cuff pressure,
 * five readings to a reply, 5860 readings a minute; 07 stops inflating and streaming, and so does
 * the cuff itself at 320 mmHg. Each beat's oscillation rises over a quarter of the beat and falls
 * over the rest. Their size follows the usual oscillometric envelope: the largest, 1.5 mmHg, at
 * the mean pressure (diastolic plus a third of the difference), falling as a Gaussian on each side
 * to the characteristic ratios at systolic and at diastolic that the fixed-ratio method takes for
 * that mean pressure (those of MethodOfBloodPressure's GetKs and GetKd).
 */
package com.zendatro.whealthService.device;

import com.zendatro.whealthService.Protocol;


public class Cuff extends Part {
    static final double SAMPLE_RATE = 5860.0 / 60;
    static final int COUNTS_PER_MMHG_X100 = 10000;
    static final int ZERO = 1500;
    static final double INFLATE_MMHG_PER_S = 3;

    /** Cuff pressure now, mmHg, and whether the pump runs. */
    public volatile double pressure;
    public volatile boolean inflating;

    private long sample;

    Cuff(HealthDevice device) {
        super(device);
    }

    @Override
    void command(byte[] payload) {
        switch (payload[0]) {
            case Protocol.BP_GET_CALIBRATION_PARAMETER:
                device.send(Protocol.RESPONSE_BLOOD_PRESSURE, payload[0], COUNTS_PER_MMHG_X100 >> 8, COUNTS_PER_MMHG_X100);
                break;
            case Protocol.BP_GET_ZERO_PRESSURE_VALUE:
                device.send(Protocol.RESPONSE_BLOOD_PRESSURE, payload[0], ZERO >> 8, ZERO);
                break;
            case Protocol.BP_START_PWM_CHARGING_GAS_ARM:
                sample = 0;
                start(this::readings, 5 / SAMPLE_RATE);
                inflating = true;
                break;
            case Protocol.BP_STOP_CHARGING_GAS:
                stop();
                break;
            default:
                break;
        }
    }

    @Override
    void stop() {
        inflating = false;
        super.stop();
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
            double width = pressure > mean ? (systolic - mean) / Math.sqrt(-Math.log(systolicRatio(mean)))
                    : (mean - diastolic) / Math.sqrt(-Math.log(diastolicRatio(mean)));
            double phase = (t * beats) % 1;
            double pulse = phase < 0.25 ? Math.pow(Math.sin(2 * Math.PI * phase), 2)
                    : Math.pow(Math.cos(Math.PI * (phase - 0.25) / 1.5), 2);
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

    static double systolicRatio(double mean) {
        return mean > 200 ? 0.54 : mean > 150 ? 0.55 : mean > 135 ? 0.58 : mean > 120 ? 0.60
                : mean > 110 ? 0.7 : mean > 90 ? 0.74 : mean > 70 ? 0.72 : 0.65;
    }

    static double diastolicRatio(double mean) {
        return mean > 180 ? 0.6 : mean > 120 ? 0.65 : mean > 100 ? 0.616
                : mean > 90 ? 0.77 * (100 - (mean - 90)) / 100 : mean > 60 ? 0.7 : mean > 50 ? 0.6 : 0.5;
    }
}
