/*
 * Runs a blood-oxygen measurement. Start, stop and parameter commands go out through the service's
 * communicator. deal_oxygen decodes incoming bytes into 22-bit red and infrared samples and fills
 * two 1500-entry arrays. While filling, it posts low-pass-filtered red points to the handler from
 * setOxHandler and appends every decoded sample to text files. Once the infrared array is full,
 * calspo2 computes the result on a new thread through OnBLEService.CalSPO2. A 45mA result with a
 * zero in either of its first two entries restarts as a 75mA run that discards its first 200
 * samples per channel; otherwise the test is stopped and the result is posted.
 */
package com.zendatro.whealthService.task;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ox_task {
	static final String TAG = "OX_task";

	public static final int TIMEOUT_COUNTS_MAX = 3;
	public static final int TIEMOUT_TRUE = 1;// cmd timeout
	public static final int TIEMOUT_FALSE = 0;
	public static final int TIEMOUT_DISCONNECT = 2;// ble_disconnect

	public static final byte OX_TIMER_TYPE_START = 0x00;
	public static final byte OX_TIMER_TYPE_STOP = 0x01;

	/**
	 * Byte buffer that deal_oxygen reads as 6-byte groups; an ACK packet replaces its contents and
	 * bloodOxygenInit empties it.
	 */
	private List<Byte> middle = new ArrayList<Byte>();

	private OnBLEService monBLEService;

	/**
	 * Samples per channel collected before calspo2 runs; it also caps both write indexes.
	 */
	private final int OX_DATA_SIZE = 1500;

	/**
	 * Number of filter taps filterPoint applies, matching the 50 entries of lowpass_coefficient;
	 * red plot points are sent only once the red index has reached it.
	 */
	private int LPF_CONSTANT = 50;

	/**
	 * Red and infrared sample buffers, filled at ox_red_index and ox_ir_index and passed whole to
	 * CalSPO2 on the calculation thread.
	 */
	private int[] Data_arry_RED = new int[OX_DATA_SIZE];
	private int[] Data_arry_IR = new int[OX_DATA_SIZE];

	/**
	 * Message.what codes posted to the handler: the final result, one filtered red point, and a
	 * command timeout.
	 */
	public static final int OXYGEN_TEST_FINISH = 17;
	public static final int AXIS_DATA = 18;
	public static final int OX_CMD_TIMEOUT = 19;
	/**
	 * Run label plus start time, used as the folder under /OX/ that holds that run's red and IR
	 * files.
	 */
	private String dateTime;

	public Ox_task(OnBLEService onBLEService) {
		monBLEService = onBLEService;
	}

	private Handler mHandler;

	public void setOxHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Resets parser state for a new run; the sample arrays are not cleared, only overwritten as
	 * the indexes advance from their start values.
	 */
	private void bloodOxygenInit() {
		middle.clear();
		ox_red_index = 0;
		ox_ir_index = 0;
		ox_msgsend_flag = 0;
	}

	public void startBloodOxygenTest() {
		Log.e(TAG, "start ox test is called");
		

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
		String date = formatter.format(new Date());
		dateTime="45mA" + date;
		bloodOxygenInit();
		ox_75mA_test = false;
		// A one-byte zero payload under BLOOD_OXYGEN starts the 45mA run; with ox_75mA_test false,
		// calspo2 later uses CalSPO2 mode 0.
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_OXYGEN, new byte[1]);
	}

	public synchronized void startBloodOxygenTest_ox_75mA() {
		Log.e(TAG, "start ox low temp test is called");
		
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
		String date = formatter.format(new Date());
		dateTime="75mA"+date;

		bloodOxygenInit();
		// Starting the counters at -200 drops the first 200 samples per channel in the 75mA run,
		// because only indexes of 0 or more are stored. It runs on the calculation thread, so it
		// holds the lock that deal_oxygen holds while it parses.
		ox_red_index = -200;
		ox_ir_index = -200;
		ox_75mA_test = true;
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_OXYGEN, new byte[] { Protocol.OX_START_75mA });
	}

	public void stopBloodOxygenTest() {
		Log.e(TAG, "stop ox test is called");
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_OXYGEN, new byte[] { Protocol.OX_STOP });
	}

	/**
	 * Reads 147 parameter bytes with OnBLEService.getAllParam and sends them as 49 numbered 3-byte
	 * groups: 24 packets of two groups, then one packet for group 0x30 (48). When the read fails
	 * it sends nothing and returns false.
	 */
	public boolean set_ox_param_all() {
		byte[] ox_param_array = new byte[147];
		
		
		String print_add= "  ";

		for (int k = 0; k < 147; k++) {
			print_add = print_add + " " + ox_param_array[k];
		}
		Log.e("qian", print_add);
		
		
		int ox_param_mod_index = 0;
		byte[] send_param = new byte[9];
		if (OnBLEService.getAllParam(ox_param_array)) {
			

			String print_add1 = "  ";

			for (int k = 0; k < 147; k++) {
				print_add1 = print_add1 + Integer.toHexString(ox_param_array[k] & 0xFF)+"  ";
			}
			Log.e("hou", print_add1);
			
			
			// Packet for loop index m is [OX_SET_PARAM_75, 2m, bytes 6m..6m+2, 2m+1, bytes
			// 6m+3..6m+5]; for example, m = 5 carries groups 10 and 11, which are bytes 30 to 35.
			for (ox_param_mod_index = 0; ox_param_mod_index < 24; ox_param_mod_index++) {
				send_param[0] = Protocol.OX_SET_PARAM_75;

				for (int k = 0; k < 2; k++) {
					send_param[1 + 4 * k] = (byte) (ox_param_mod_index * 2 + k);
					for (int i = 0; i < 3; i++) {
						send_param[2 + 4 * k + i] = ox_param_array[(ox_param_mod_index * 2 + k) * 3 + i];
					}
				}
				monBLEService.mCommunicate.generatePack(Protocol.BLOOD_OXYGEN, send_param);
			}
			// 最后一组参数，序号0x30
			monBLEService.mCommunicate.generatePack(Protocol.BLOOD_OXYGEN, new byte[] { Protocol.OX_SET_PARAM_75, 0x30, ox_param_array[144], ox_param_array[145], ox_param_array[146] });
			return true;
		} else {
			Log.e(TAG, "read ox param error");
			return false;
		}
	}

	/**
	 * Write positions in the sample arrays. They can start negative to drop leading samples and
	 * stop advancing at OX_DATA_SIZE, except that the IR index moves once more, to 1501, when
	 * calspo2 is started.
	 */
	private int ox_red_index = 0;
	private int ox_ir_index = 0;
	/**
	 * Counts red samples between plot points; see the red branch of deal_oxygen.
	 */
	private int ox_msgsend_flag = 0;
	/**
	 * Selects CalSPO2 mode 1 and the path in calspo2_result that never retries.
	 */
	private boolean ox_75mA_test = false;

	/**
	 * An ACK packet replaces the buffer with its bytes and returns without parsing. Any other
	 * packet is appended, and the buffer is then read from its first byte as 6-byte groups: a red
	 * sample in bytes 0 to 2 and an IR sample in bytes 3 to 5.
	 */
	public synchronized void deal_oxygen(byte[] data, boolean isACK) {
		String str_red;
		String str_ir;
		int int_red = 0;
		int int_ir = 0;

		if (isACK) {
			middle.clear();
			for (int i = 0; i < data.length; i++) {
				middle.add(Byte.valueOf(data[i]));
			}
			return;
		} else {
			for (int i = 0; i < data.length; i++) {
				middle.add(Byte.valueOf(data[i]));
			}

			// Every decoded sample, kept or dropped, is added to these strings as a decimal line
			// for the files.
			str_red = "";
			str_ir = "";
			for (int k = 0; k < middle.size(); k++) {
				// Byte k-2 is the top byte of a red sample. If its 0x20 bit is set, OR-ing in 0xC0
				// makes the byte negative, so the shift by 16 sign-extends a 22-bit
				// two's-complement value; for example, top byte 0x20 becomes 0xE0, which is -32,
				// and -32 << 16 = -2097152 before the low bytes are added.
				if ((k % 6) == 2) {
					if ((middle.get(k - 2) & 0x20) != 0) {
						middle.set(k - 2, (byte) (middle.get(k - 2) | 0xC0));
					}
					int_red = ((middle.get(k - 2) << 16) | ((middle.get(k - 1) & 0xff) << 8) | (middle.get(k) & 0xff));
					// Only indexes 0 to 1499 are stored. Negative indexes still advance, so a run
					// starting at -200 skips its first 200 samples, and once the index reaches
					// 1500 it stays there.
					if (ox_red_index < OX_DATA_SIZE) {
						if (ox_red_index >= 0) {
							Data_arry_RED[ox_red_index] = int_red;
						}
						ox_red_index++;
					}
					str_red = str_red + String.valueOf(int_red) + "\r\n";
					// Sends a point at the third red sample and then every second one: the flag
					// goes 1, 2, then sends, resets to 0 and is incremented back to 1. Points go
					// out only while ox_red_index is from LPF_CONSTANT to OX_DATA_SIZE - 1.
					if (ox_msgsend_flag == 2) {
						if ((ox_red_index >= (LPF_CONSTANT)) && ox_red_index < (OX_DATA_SIZE)) {
							int_red = (int) filterPoint(Data_arry_RED, ox_red_index - 1);
							send_axis(int_red);
						}
						ox_msgsend_flag = 0;
					}
					ox_msgsend_flag++;
				}
				if ((k % 6) == 5) {
					if ((middle.get(k - 2) & 0x20) != 0) {
						middle.set(k - 2, (byte) (middle.get(k - 2) | 0xC0));
					}
					int_ir = ((middle.get(k - 2) << 16) | ((middle.get(k - 1) & 0xff) << 8) | (middle.get(k) & 0xff));
					if (ox_ir_index < OX_DATA_SIZE) {
						if (ox_ir_index >= 0) {
							Data_arry_IR[ox_ir_index] = int_ir;
						}
						ox_ir_index++;
					}else if(ox_ir_index == OX_DATA_SIZE)
					{
						ox_ir_index++;
						calspo2(ox_75mA_test);
					}
					str_ir = str_ir + String.valueOf(int_ir) + "\r\n";
				}
			}
			// store sample data
			StoreThread storeThread1 = new StoreThread();
			// Two threads append this call's red and IR text to oxdata_RED.txt and oxdata_IR.txt
			// in the run's folder.
			storeThread1.setFileDir("/OX/" + dateTime);
			storeThread1.setFile("/oxdata_RED.txt");
			storeThread1.setData(str_red);
			storeThread1.start();

			StoreThread storeThread2 = new StoreThread();
			storeThread2.setFileDir("/OX/" + dateTime);
			storeThread2.setFile("/oxdata_IR.txt");
			storeThread2.setData(str_ir);
			storeThread2.start();
		}

	}

	/************************* StoreData to File ***********************************/
	class StoreThread extends Thread {
		private String fileR;
		private String str;
		private String fileDir;

		@Override
		@SuppressLint("SimpleDateFormat")
		public void run() {
			super.run();

			// sample data to file
			// get dir and absolute path
			String strDir = Environment.getExternalStorageDirectory().getAbsolutePath() + fileDir;
			Log.e("Thread running", strDir);
			File file = new File(strDir);
			if (!file.exists()) {
				file.mkdirs();
			}

			// get file path and create that file
			String strpath = strDir + this.fileR;
			file = new File(strpath);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// store data to file
			FileOutputStream out = null;
			try {
				// Append mode adds each call's text to the same run file; write and close errors
				// are only printed.
				out = new FileOutputStream(file, true);
				byte[] byteR = str.getBytes(); // 将字符串转换为byte数组
				out.write(byteR); // 将byte数组写入到文件当中
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close(); // 关闭输出流，避免资源泄露
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void setFile(String file) {
			this.fileR = file;
		}

		public void setFileDir(String fileDir) {
			this.fileDir = fileDir;
		}

		public void setData(String str) {
			this.str = str;
		}
	}

	/**
	 * Posts the CalSPO2 result array under OXYGEN_TEST_FINISH with the key oxyResult.
	 */
	private void send_ox_result(double[] mrg) {
		// send ox result
		Message oxresultMsg = new Message();
		oxresultMsg.what = OXYGEN_TEST_FINISH;
		Bundle bundle = new Bundle();
		bundle.putDoubleArray("oxyResult", mrg);
		oxresultMsg.setData(bundle);
		monBLEService.send_data_to_app(mHandler, oxresultMsg);
	}

	/**
	 * Posts one filtered red value under AXIS_DATA with the key oxDataRed.
	 */
	private void send_axis(int val) {
		Message oxData_msg = new Message();
		oxData_msg.what = AXIS_DATA;
		Bundle b = new Bundle();
		b.putInt("oxDataRed", val);
		oxData_msg.setData(b);
		monBLEService.send_data_to_app(mHandler, oxData_msg);
	}

	/**
	 * Reports a command byte that timed out; putInt widens the byte with its sign, so 0x80 arrives
	 * as -128.
	 */
	protected void oxcmd_timeout_deal(byte ox_cmd) {
		Message ox_msg = new Message();
		ox_msg.what = OX_CMD_TIMEOUT;
		Bundle b = new Bundle();
		b.putInt("ox_cmd_type", ox_cmd);
		ox_msg.setData(b);
		monBLEService.send_data_to_app(mHandler, ox_msg);
	}

	/**
	 * A 45mA result with 0 in entry 0 or 1 starts the 75mA run without first sending stop. Every
	 * other case sends stop and then posts the array.
	 */
	private void calspo2_result(double[] mrg, boolean test_75mA) {
		
		if (test_75mA == false) {
			if ((mrg[0] == 0) || (mrg[1] == 0)) {
				// 开启低温模式重新测算
				
				Log.e("prepare low temp test", "prepare low temp test");
				startBloodOxygenTest_ox_75mA();
			} else {
				// 关闭红外发射
				Log.e(TAG,"45mA is stop");
				stopBloodOxygenTest();
				// 发送到界面显示
				send_ox_result(mrg);
			}
		} else {
			//关闭红外发射
			Log.e(TAG,"75mA is stop");
			stopBloodOxygenTest();
			Log.e("second", "second");
			send_ox_result(mrg);
		}
	}

	/**
	 * Runs CalSPO2 on a new thread, with mode 1 for the 75mA run and 0 otherwise. If it throws,
	 * the exception is logged and no result is posted for that run.
	 */
	private void calspo2 (final boolean ox_75mA) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (ox_75mA) {
					try {
						double[] mrg = OnBLEService.CalSPO2(Data_arry_RED, Data_arry_IR, 1);
						calspo2_result(mrg, true);
					} catch (Exception e) {
						Log.e(TAG,e.toString());
					}
				} else {
					try {
						double[] mrg = OnBLEService.CalSPO2(Data_arry_RED, Data_arry_IR, 0);
						calspo2_result(mrg, false);
					} catch (Exception e) {
						Log.e(TAG,e.toString());
					}

				}
			}
		}).start();
	}

	// 低通滤波
	private static double[] lowpass_coefficient = { 1.024e-03, 1.008e-03, 9.480e-04, 7.620e-04, 3.370e-04, -4.360e-04, -1.633e-03, -3.248e-03, -5.169e-03, -7.157e-03, -8.847e-03, -9.776e-03,
			-9.433e-03, -7.321e-03, -3.038e-03, 3.653e-03, 1.2764e-02, 2.404e-02, 3.695700e-02, 5.075400e-02, 6.448900e-02, 7.713600e-02, 8.768800e-02, 9.526800e-02, 9.923000e-02, 9.923000e-02,
			9.526800e-02, 8.768800e-02, 7.713600e-02, 6.448900e-02, 5.075400e-02, 3.695700e-02, 2.404000e-02, 1.276400e-02, 3.653000e-03, -3.038000e-03, -7.321000e-03, -9.433000e-03, -9.776000e-03,
			-8.847000e-03, -7.157000e-03, -5.169000e-03, -3.248000e-03, -1.633000e-03, -4.360000e-04, 3.370000e-04, 7.620000e-04, 9.480000e-04, 1.008000e-03, 1.024000e-03 };

	// 对单个点做低通滤波
	private double filterPoint(int[] data, int index) {
		// Returns the dot product of lowpass_coefficient with the LPF_CONSTANT samples taken
		// before data[index], or 0 when index exceeds data.length.
		double sum = 0;
		if (data.length >= index) {
			for (int i = 0; i < LPF_CONSTANT; i++) {
				sum += lowpass_coefficient[i] * data[index + i - LPF_CONSTANT];
			}
		}
		return sum;
	}

	private double[] getFalseData(int id) {
		double[] result = { 0, 0 };
		if (id == 80) {
			result[0] = 60 * (1 + Math.random());
			result[1] = 80 + 3 * (-0.5 + Math.random());
		} else if (id == 90) {
			result[0] = 60 * (1 + Math.random());
			result[1] = 90 + 3 * (-0.5 + Math.random());
		} else if (id == 97) {
			result[0] = 60 * (1 + Math.random());
			result[1] = 97 + 3 * (-0.5 + Math.random());
		}

		return result;
	}

	private int getAuthResult() {
		int id = 0;
		int i = 0;
		int num_80 = 0;
		int num_90 = 0;
		int num_97 = 0;
		for (i = 0; i < Data_arry_RED.length; i++) {
			if (Data_arry_RED[i] >= 400000) {
				if (Data_arry_RED[i] < 750000) {
					num_80++;
				} else if (Data_arry_RED[i] < 950000) {
					num_90++;
				} else if (Data_arry_RED[i] < 1400000) {
					num_97++;
				}
			}
		}
		if (num_80 > 1000) {
			id = 80;
		}
		if (num_90 > 1000) {
			id = 90;
		}
		if (num_97 > 1000) {
			id = 97;
		}
		return id;
	}
}
