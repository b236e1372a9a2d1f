/*
 * Part of the health device stand-in: the oximeter with a finger in it. Settings: device.ox.spo2
 * [97], device.ox.pulse [72], device.ox.level [300000] (the steady level of both channels at
 * 45 mA; 75 mA gives 75/45 of it), device.ox.finger [true] (without a finger the channels read a
 * flat 1000). 04 [00] streams at 45 mA, 04 [02] at 75 mA, 04 [01] stops, 04 [03 ...] sets front-end
 * parameters (kept in params). Samples run at 100 a second, five red and IR pairs to a pair of
 * notifications. The pulse takes 2 % of the IR level, and red the share R that SpO2 = 110 - 25 R
 * gives.
 */
package com.zendatro.whealthService.device;

import com.zendatro.whealthService.Protocol;

import java.util.Map;
import java.util.TreeMap;

public class Finger extends Part {
    static final int SAMPLE_RATE = 100;

    /** Front-end parameters received: entry number to its three bytes. */
    public final Map<Integer, byte[]> params = new TreeMap<>();

    private long sample;
    private double level;

    Finger(HealthDevice device) {
        super(device);
    }

    @Override
    void command(byte[] payload) {
        switch (payload[0]) {
            case Protocol.OX_START:
            case Protocol.OX_START_75mA:
                level = HealthDevice.number("ox.level", 300000) * (payload[0] == Protocol.OX_START ? 1 : 75.0 / 45);
                start(this::packets, 5.0 / SAMPLE_RATE);
                break;
            case Protocol.OX_STOP:
                stop();
                break;
            case Protocol.OX_SET_PARAM_75:
                for (int i = 1; i + 3 < payload.length; i += 4) {
                    params.put(payload[i] & 0xff, new byte[] {payload[i + 1], payload[i + 2], payload[i + 3]});
                }
                break;
            default:
                break;
        }
    }

    private void packets() {
        boolean finger = Boolean.parseBoolean(HealthDevice.setting("ox.finger", "true"));
        double ratio = (110 - HealthDevice.number("ox.spo2", 97)) / 25;
        double beats = HealthDevice.number("ox.pulse", 72) / 60;
        byte[] data = new byte[31];
        for (int i = 0; i < 5; i++, sample++) {
            double phase = (sample * beats / SAMPLE_RATE) % 1;
            double pulse = Math.exp(-Math.pow((phase - 0.15) / 0.07, 2)) + 0.4 * Math.exp(-Math.pow((phase - 0.45) / 0.1, 2));
            int ir = finger ? (int) (level * (1 - 0.02 * pulse)) : 1000;
            int red = finger ? (int) (level * (1 - 0.02 * ratio * pulse)) : 1000;
            put(data, 6 * i, red);
            put(data, 6 * i + 3, ir);
        }
        byte[] first = new byte[20];
        first[0] = Protocol.START_BYTE_BLE;
        first[1] = (byte) Protocol.OX_DATA_SIZE;
        first[3] = 0x04;
        first[4] = Protocol.RESPONSE_BLOOD_OXYGEN;
        first[5] = (byte) Protocol.CRC8(first, 5);
        System.arraycopy(data, 0, first, 6, 14);
        byte[] second = new byte[20];
        System.arraycopy(data, 14, second, 0, 17);
        int crc = Protocol.CRC16(second, 17, Protocol.CRC16(first, 20, 0));
        second[17] = (byte) crc;
        second[18] = (byte) (crc >> 8);
        second[19] = (byte) 0xff;
        device.notifyApp(first);
        device.notifyApp(second);
    }

    /** A 22-bit sample, most significant byte first. */
    private static void put(byte[] data, int at, int value) {
        data[at] = (byte) ((value >> 16) & 0x3f);
        data[at + 1] = (byte) (value >> 8);
        data[at + 2] = (byte) value;
    }
}
