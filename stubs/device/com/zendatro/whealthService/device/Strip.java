/*
 * Part of the health device stand-in: the blood sugar module and its strip. Settings:
 * device.bs.module [1] (the module is fitted), device.bs.ver [619] (the version level, until the
 * app sets another with 03 [ef hi lo]), device.bs.glucose [6.5] (mmol/L in the blood),
 * device.bs.strip [fresh] (fresh, used, none, pulled: taken out during the test, dry: no blood comes,
 * or check: a check strip of device.bs.check [840] ohms). While sampling (03 [03] to 03 [04]) it sends ten ADC
 * readings a second. A reading is the version level plus ver * 110 / R for a strip resistance R: a
 * fresh strip reads the version level for two seconds, then blood arrives and R rises in a straight
 * line whose projection over the 100 readings that Bs_task keeps, first + 9.25 * (last - first),
 * is 6000 / glucose, the reading that BsVal.db maps to that glucose. A used strip reads 1000 ohms.
 */
package com.zendatro.whealthService.device;

import com.zendatro.whealthService.Protocol;


public class Strip extends Part {
    static final int BLANK_READINGS = 20;
    static final int PULLED_AT = 40;

    private int readings;
    private Integer ver;

    Strip(HealthDevice device) {
        super(device);
    }

    private int ver() {
        return ver != null ? ver : (int) HealthDevice.number("bs.ver", 619);
    }

    @Override
    void command(byte[] payload) {
        switch (payload[0]) {
            case Protocol.BS_QUERY:
                device.send(Protocol.RESPONSE_BLOOD_SUGAR, 0, (int) HealthDevice.number("bs.module", 1));
                break;
            case Protocol.BS_GET_VER:
                device.send(Protocol.RESPONSE_BLOOD_SUGAR, 1, ver() >> 8, ver());
                break;
            case Protocol.BS_CHECK_PAPER:
                device.send(Protocol.RESPONSE_BLOOD_SUGAR, 2, HealthDevice.setting("bs.strip", "fresh").equals("none") ? 0 : 1);
                break;
            case Protocol.BS_ADC_START:
                readings = 0;
                start(this::reading, 0.1);
                break;
            case Protocol.BS_ADC_STOP:
                stop();
                break;
            case Protocol.BS_SET_VER:
                ver = ((payload[1] & 0xff) << 8) | (payload[2] & 0xff);
                device.send(Protocol.RESPONSE_BLOOD_SUGAR, payload[0], 1);
                break;
            default:
                break;
        }
    }

    private void reading() {
        String strip = HealthDevice.setting("bs.strip", "fresh");
        if (strip.equals("pulled") && readings == PULLED_AT) {
            stop();
            device.send(Protocol.RESPONSE_BLOOD_SUGAR, 2, 0);
            return;
        }
        double resistance = 0;
        if (strip.equals("used")) {
            resistance = 1000;
        } else if (strip.equals("check")) {
            resistance = HealthDevice.number("bs.check", 840);
        } else if (readings >= BLANK_READINGS && !strip.equals("dry")) {
            double projected = 6000 / HealthDevice.number("bs.glucose", 6.5);
            double first = projected / 3, rise = (projected - first) / (9.25 * 99);
            resistance = first + rise * (readings - BLANK_READINGS - 1);
        }
        int value = ver() + (resistance > 0 ? (int) Math.round(ver() * 110 / resistance) : 0);
        readings++;
        device.send(Protocol.RESPONSE_BLOOD_SUGAR, 3, value >> 8, value);
    }
}
