/*
 * Drives an ECG measurement. ecgStart resets the TGLibECG analyser and then sends the start
 * command. dealEcgVal scans the incoming byte stream for framed packets, decodes each packet's
 * 16-bit samples and passes them to the analyser built in ecgBindInit. ecgStop sends the stop
 * command and resets the parser, while deal_Ecg broadcasts the module query reply. Samples reach
 * the analyser only after ecgBindInit has run.
 */
package com.zendatro.whealthService.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;
import com.neurosky.ecg.TGLibECG;
import com.neurosky.ecg.TGLibECGCallback;

public class ecg_task {
	private static final String TAG = "ecg_task";

	private OnBLEService mOnBLEService;

	public ecg_task(OnBLEService onBLEService) {
		mOnBLEService = onBLEService;
	}

	private int rawDataPowerGridNoiseFrequency = 60;// 默认60Hz

	/**
	 * Interval passed to the analyser's HRV, mood and stress output settings in ecgInit.
	 */
	private int outputInterval = 30;

	private boolean isEcgtest = false;

	/**
	 * Parser position within the current packet; 0 means it is still searching for the header.
	 */
	private int ecgStageFlag = 0;

	private int ecgStep = 0;

	private int ecgDataNum = 0;
	private int ecgDataNum2 = 0;
	private int dataEcg = 0;

	private TGLibECG libECG;
	private TGLibECGCallback ecgCallback;

	public int getEcgStep() {
		return ecgStep;
	}

	public void setEcgStep(int ecgStep) {
		this.ecgStep = ecgStep;
	}

	private Handler mAlgoHandler;

	public void setEcgHandler(Handler handler) {
		mAlgoHandler = handler;
	}

	// 设置是否开始或停止ECG测试的标志
	public void enableEcgTest() {
		isEcgtest = true;
	}

	// 设置是否开始或停止ECG测试的标志
	public void disableEcgTest() {
		isEcgtest = false;
	}

	// 判断是否开始或停止ECG测试的标志
	public boolean queryEcgTestEnable() {
		if (isEcgtest) {
			return true;
		}
		return false;
	}

	public void ecgBindInit(TGLibECGCallback ecgCallback) {
		Log.i(TAG, "new libECG");
		this.ecgCallback = ecgCallback;
		libECG = new TGLibECG(ecgCallback);
	}

	public void ecgUnBindInit() {
		// Dereferences libECG, so this needs an earlier ecgBindInit.
		ecgCallback = null;
		libECG.ecgCallback = null;
		libECG = null;
	}

	/**
	 * Clears the counters and parser state and resets the analyser; without ecgBindInit it only
	 * logs an error.
	 */
	private void ecgInit() {

		ecgDataNum = 0;
		ecgDataNum2 = 0;
		ecgStageFlag = 0;

		// 初始化移动端算法接口
		if (libECG != null) {
			libECG.resetECGAnalysis();
			libECG.enableLogCatMessages(false);
			libECG.setHRVOutputInterval(outputInterval);
			libECG.setMoodOutputPoint(outputInterval);
			libECG.setStressOutputInterval(outputInterval);

			libECG.setHeartAgeParameters("demo_user", 36, "");
		} else {
			Log.e(TAG, "ECG init error");
		}

	}

	public void ecgQuery() {
		mOnBLEService.mCommunicate.generatePack(Protocol.ELECTROCARDIOGRAM, new byte[1]);
	}

	public void ecgStart() {
		ecgInit();// 先初始化移动端的算法数据，再发送开始测量的指令
		ecgStep = 1;
		enableEcgTest();
		mOnBLEService.mCommunicate.generatePack(Protocol.ELECTROCARDIOGRAM, new byte[] { Protocol.ECG_START });
	}

	public void ecgStop() {
		mOnBLEService.mCommunicate.generatePack(Protocol.ELECTROCARDIOGRAM, new byte[] { Protocol.ECG_STOP });
		disableEcgTest();
		ecgStep = 0;
		ecgStageFlag = 0;
	}

	private void send_modual_exist(byte dataRec) {
		Intent intent = new Intent("INTENT_ECG_MOUDEL_QUERY");
		Bundle bun = new Bundle();
		bun.putByte("QUERY_ECG_MODULE_EXIT", dataRec);
		intent.putExtras(bun);
		mOnBLEService.sendBroadcast(intent);
	}

	/**
	 * Only a query reply is handled, and its byte 1 is broadcast under QUERY_ECG_MODULE_EXIT;
	 * other types are ignored.
	 */
	public void deal_Ecg(byte[] data) {
		switch (data[0]) {
		case Protocol.ECG_QUERY:
			send_modual_exist(data[1]);
			break;
		default:
			break;
		}
	}

	public void dealEcgVal(byte[] dataIn) {
		for (int i = 0; i < dataIn.length; i++) {
			int dataRec = dataIn[i] & 0xff;
			ecgDataNum++;

			// The header is the bytes 170, 170, 18 and 2 in order. Any mismatch returns the parser
			// to stage 0, and the mismatching byte is not tested again as a first header byte.
			if (ecgStageFlag == 0) {
				if (dataRec == 170) {
					ecgStageFlag++;
				} else {
					ecgStageFlag = 0;
				}
			} else if (ecgStageFlag == 1) {
				if (dataRec == 170) {
					ecgStageFlag++;
				} else {
					ecgStageFlag = 0;
				}
			} else if (ecgStageFlag == 2) {
				if (dataRec == 18) {
					ecgStageFlag++;
				} else {
					ecgStageFlag = 0;
				}
			} else if (ecgStageFlag == 3) {
				if (dataRec == 2) {
					ecgStageFlag++;
				} else {
					ecgStageFlag = 0;
				}
			} else if (ecgStageFlag == 4) {

				// Stage 4 accepts any byte; the values 0 and 200 are only logged.
				if (dataRec == 0) {
					ecgStageFlag++;
					Log.e("ECG", " \u8930\u64b3\u58a0\u93c1\u7248\u5d41\u93c3\u72b3\u6665");
				} else if (dataRec == 200) {
					Log.e("ECG", "\u93ba\u30e4\u7b05\u93c9\u30e7\u6b91\u93c1\u7248\u5d41\u93c8\u590b\u6665");
					ecgStageFlag++;
				} else {
					ecgStageFlag++;
				}
			} else if (ecgStageFlag >= 5 && ecgStageFlag <= 21) {
				ecgStageFlag++;
			} else if (ecgStageFlag >= 22 && ecgStageFlag <= 1045) {
				// 原始ECG数据，每两个字节组成一个采样点
				if (ecgStageFlag % 2 == 0) {
					// Stages 22 to 1045 carry 1024 bytes, which make 512 big-endian samples: even
					// stages give the high byte and odd stages the low byte.
					dataEcg = dataRec << 8;
				} else {
					dataEcg += dataRec;
					// Converts the value to signed 16-bit; for example, bytes 0xFF 0x38 give
					// 65336, and 65336 - 65536 = -200.
					if (dataEcg >= 32768) {
						dataEcg -= 65536;
					}

					if (libECG != null) {
						ecgDataNum2++;
						libECG.requestECGAnalysis(dataEcg, 200);
					} else {

						Log.e("dataEcg", dataEcg + "    " + "FALSE" + "   ecgDataNum2  " + ecgDataNum2);
					}
				}

				ecgStageFlag++;

				// After the last sample byte the parser returns to header search.
				if (ecgStageFlag > 1045) {
					ecgStageFlag = 0;
				}
			} else {
				ecgStageFlag = 0;
			}
		}
	}
}
