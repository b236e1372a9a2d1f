package com.zendatro.whealthService.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;

/**
 * Drives one blood pressure measurement on the arm cuff: reads what converting the pressure
 * readings needs, inflates, and measures while inflating, stopping as soon as the systolic
 * pressure is found.
 *
 * Replies (type 0x81), first byte the sub-command:
 * - 01 kHi kLo: calibration parameter, ADC counts per mmHg times 100;
 * - 03 zHi zLo: ADC reading at zero pressure;
 * - 05 then up to five readings hi lo: cuff pressure ADC readings while inflating, oldest first.
 * A reading turns into 0.01 mmHg as (reading - zero) * 10000 / k.
 */
public class Bp_task {
	static final String TAG = "Bp_task";

	public static final int BP_RESULT = 0x21;
	public static final int BP_FAIL = 0x22;

	/**
	 * Cuff pressure samples in 0.01 mmHg, read by MethodOfBloodPressure.
	 */
	public static int[] s = new int[8000];
	public static int sCount = 0;

	/**
	 * Safe limit of the cuff, in 0.01 mmHg.
	 */
	private static final int BP_PRESSURE_MAX = 30000;
	private static final int BP_FIR_START = 428;
	private static final int BP_PRECISE_START = 100;

	private OnBLEService monBLEService;
	private Handler mHandler;
	private MethodOfBloodPressure mMethod;

	private int calibration = 0;
	private int zero = 0;
	private boolean measuring = false;

	public Bp_task(OnBLEService onBLEService) {
		monBLEService = onBLEService;
	}

	public void setBpHandler(Handler handler) {
		mHandler = handler;
	}

	public void readCalibration() {
		measuring = false;
		calibration = 0;
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_PRESSURE,
				new byte[] { Protocol.BP_GET_CALIBRATION_PARAMETER });
	}

	public void stopTestPressure() {
		measuring = false;
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_PRESSURE,
				new byte[] { Protocol.BP_STOP_CHARGING_GAS });
	}

	public void deal_bp_data(byte[] data) {
		switch (data[0]) {
		case Protocol.BP_GET_CALIBRATION_PARAMETER:
			calibration = word(data, 1);
			monBLEService.mCommunicate.generatePack(Protocol.BLOOD_PRESSURE,
					new byte[] { Protocol.BP_GET_ZERO_PRESSURE_VALUE });
			break;
		case Protocol.BP_GET_ZERO_PRESSURE_VALUE:
			zero = word(data, 1);
			startInflating();
			break;
		case Protocol.BP_START_PWM_CHARGING_GAS_ARM:
			if (measuring) {
				for (int i = 1; i + 1 < data.length && measuring; i += 2) {
					deal_pressure((word(data, i) - zero) * 10000 / calibration);
				}
			}
			break;
		default:
			break;
		}
	}

	private void startInflating() {
		if (calibration == 0) {
			Log.e(TAG, "no calibration parameter");
			return;
		}
		sCount = 0;
		mMethod = new MethodOfBloodPressure(this);
		mMethod.initBpParam();
		measuring = true;
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_PRESSURE,
				new byte[] { Protocol.BP_START_PWM_CHARGING_GAS_ARM });
	}

	/**
	 * One pressure sample: the filters run on the series so far, and the result goes out once
	 * getPS() finds the systolic pressure.
	 */
	private void deal_pressure(int pressure) {
		s[sCount++] = pressure;
		mMethod.ras();
		int now = sCount >= BP_PRECISE_START ? mMethod.preciseSumPressure() / MethodOfBloodPressure.SAMPLE_N_2 : pressure;
		if (now > BP_PRESSURE_MAX || sCount == s.length) {
			Log.e(TAG, "no result before " + now / 100 + " mmHg, " + sCount + " samples");
			stopTestPressure();
			send_bp_fail();
			return;
		}
		if (sCount > BP_FIR_START) {
			mMethod.fag();
			int ps = mMethod.getPS();
			if (ps != 0) {
				stopTestPressure();
				send_bp_result(ps / 100, mMethod.getPD() / 100, mMethod.getHR());
			}
		}
	}

	private static int word(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}

	private void send_bp_result(int systolic, int diastolic, int pulse) {
		Message bpMsg = new Message();
		bpMsg.what = BP_RESULT;
		Bundle bundle = new Bundle();
		bundle.putInt("systolic", systolic);
		bundle.putInt("diastolic", diastolic);
		bundle.putInt("pulse", pulse);
		bpMsg.setData(bundle);
		monBLEService.send_data_to_app(mHandler, bpMsg);
	}

	private void send_bp_fail() {
		Message bpMsg = new Message();
		bpMsg.what = BP_FAIL;
		monBLEService.send_data_to_app(mHandler, bpMsg);
	}
}
