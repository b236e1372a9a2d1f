/*
 * Queries the device battery and turns each reply into a two-byte broadcast. batteryQuery sends
 * the request. dealBattry reads the reply type from byte 0, converts a query reply's raw reading
 * into a percentage with getLevel, and broadcasts BATTERY_ACTION through the service. The
 * broadcast carries the bytes [type, level] under the key BATTERY_VALUE.
 */
package com.zendatro.whealthService.task;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;

public class battery_task {
	private static final String TAG = "battery_task";

	/**
	 * Action of the broadcast from dealBattry; receivers read the BATTERY_VALUE byte array from
	 * its extras.
	 */
	public static final String BATTERY_ACTION = "BATTERY_ACTION";

	/**
	 * Reply types found in byte 0 of a battery packet; the same value is copied into byte 0 of the
	 * broadcast.
	 */
	public static final int BATTERY_QUERY = 0x00;
	public static final int BATTERY_CHARING = 0x01;
	public static final int BATTERY_FULL = 0x02;

	private OnBLEService mOnBLEService;

	public battery_task(OnBLEService onBLEService) {
		mOnBLEService = onBLEService;
	}

    public void batteryQuery() {
        // A single zero byte under CHECK_BATTARY forms the query.
        mOnBLEService.mCommunicate.generatePack(Protocol.CHECK_BATTARY, new byte[1]);
    }

    public void dealBattry(byte[] dataRec) {
        // Byte 1 keeps 0xff for charging and full replies, which carry no level.
        byte[] batteryValue = { (byte) 0xff, (byte) 0xff };
        Intent intent = new Intent(BATTERY_ACTION);
        Bundle bun = new Bundle();
        switch (dataRec[0]) {
            case BATTERY_QUERY: {
                double batTemp;
                byte level;
                // Bytes 1 and 2 form the raw reading, high byte first. Byte 1 is not masked, so a
                // high byte of 0x80 or more gives a negative value, which getLevel maps to 0.
                batTemp = (dataRec[1] << 8) + (dataRec[2] & 0xff);
                level = getLevel(batTemp);
                batteryValue[0] = BATTERY_QUERY;
                batteryValue[1] = level;
                break;
            }
            case BATTERY_CHARING: {
                batteryValue[0] = BATTERY_CHARING;
                Log.e(TAG ,"charging");
                break;
            }
            case BATTERY_FULL: {
                batteryValue[0] = BATTERY_FULL;
                break;
            }
            // Any other reply type returns without broadcasting.
            default:
                return;
        }
        bun.putByteArray("BATTERY_VALUE", batteryValue);
        intent.putExtras(bun);
        mOnBLEService.sendBroadcast(intent);
    }

    /**
     * Maps a raw reading to a percentage through fixed millivolt bands, checked from the highest
     * down.
     */
    private byte getLevel(double batTemp) {
        byte level = 0;
        // Scales the raw count to millivolts as raw / 8191 × 3.3 × 3 × 1000. For example, 3300
        // gives 3300 / 8191 = 0.40288, times 9.9 = 3.98852, which is 3988.5 mV; that falls between
        // 3972 and 4000 and yields 81.
        batTemp = batTemp / 8191.0 * 3.3 * 3.0 * 1000.0;

        // Any reading of 4196 mV or more counts as full at 100.
        if (batTemp >= 4196.0) {
            level = 100;
        } else {
            // From 4196 down to 3580 mV each band is 28 mV wide, and the level drops by uneven
            // steps, for example 99, 98, 96, 93, 90.
            if (batTemp < 4196.0 && batTemp > 4168.0) {
                level = 99;
            } else {
                if (batTemp < 4168.0 && batTemp > 4140.0) {
                    level = 98;
                } else {
                    if (batTemp < 4140.0 && batTemp > 4112.0) {
                        level = 96;
                    } else {
                        if (batTemp < 4112.0 && batTemp > 4084.0) {
                            level = 93;
                        } else {
                            if (batTemp < 4084.0 && batTemp > 4056.0) {
                                level = 90;
                            } else {
                                if (batTemp < 4056.0 && batTemp > 4028.0) {
                                    level = 87;
                                } else {
                                    if (batTemp < 4028.0 && batTemp > 4000.0) {
                                        level = 85;
                                    } else {
                                        if (batTemp < 4000.0 && batTemp > 3972.0) {
                                            level = 81;
                                        } else {
                                            if (batTemp < 3972.0 && batTemp > 3944.0) {
                                                level = 77;
                                            } else {
                                                if (batTemp < 3944.0 && batTemp > 3916.0) {
                                                    level = 73;
                                                } else {
                                                    if (batTemp < 3916.0 && batTemp > 3888.0) {
                                                        level = 69;
                                                    } else {
                                                        if (batTemp < 3888.0 && batTemp > 3860.0) {
                                                            level = 65;
                                                        } else {
                                                            if (batTemp < 3860.0 && batTemp > 3832.0) {
                                                                level = 61;
                                                            } else {
                                                                if (batTemp < 3832.0 && batTemp > 3804.0) {
                                                                    level = 56;
                                                                } else {
                                                                    if (batTemp < 3804.0 && batTemp > 3776.0) {
                                                                        level = 50;
                                                                    } else {
                                                                        if (batTemp < 3776.0 && batTemp > 3748.0) {
                                                                            level = 42;
                                                                        } else {
                                                                            if (batTemp < 3748.0 && batTemp > 3720.0) {
                                                                                level = 30;
                                                                            } else {
                                                                                if (batTemp < 3720.0 && batTemp > 3692.0) {
                                                                                    level = 19;
                                                                                } else {
                                                                                    if (batTemp < 3692.0 && batTemp > 3664.0) {
                                                                                        level = 15;
                                                                                    } else {
                                                                                        if (batTemp < 3664.0 && batTemp > 3636.0) {
                                                                                            level = 11;
                                                                                        } else {
                                                                                            if (batTemp < 3636.0 && batTemp > 3608.0) {
                                                                                                level = 7;
                                                                                            } else {
                                                                                                // The 3608 to 3580 mV band returns 7, the same as
                                                                                                // the band above it.
                                                                                                if (batTemp < 3608.0 && batTemp > 3580.0) {
                                                                                                    level = 7;
                                                                                                } else {
                                                                                                    // Below 3580 mV the bands widen to 56 mV and return
                                                                                                    // 6, then 5.
                                                                                                    if (batTemp < 3580.0 && batTemp > 3524.0) {
                                                                                                        level = 6;
                                                                                                    } else {
                                                                                                        if (batTemp < 3524.0 && batTemp > 3468.0) {
                                                                                                            level = 5;
                                                                                                        } else {
                                                                                                            // The last band runs from 3468 down to 3300 mV and
                                                                                                            // returns 4; a reading at or below 3300 mV matches
                                                                                                            // no band and keeps level 0.
                                                                                                            if (batTemp < 3468.0 && batTemp > 3300.0) {
                                                                                                                level = 4;
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return level;
    }
}
