/*
 * Handles system error reports from the BLE service. If the first byte is the connection-interval
 * code and the second byte is 0x01, the service sends the UPDATA_CON_INTERVAL_FAIL_ACTION
 * broadcast; any other second byte is logged as success.
 */
package com.zendatro.whealthService.task;

import android.content.Intent;
import android.util.Log;

import com.zendatro.whealthService.OnBLEService;

public class sysError_task {
	private OnBLEService mOnBLEService; // 声明Ble服务类对象
	private static final String TAG = "sysError_task";
	public static final int UPDATA_BLE_CON_INTERVAL = 0x00;
	
	
	public sysError_task(OnBLEService onBLEService){
		mOnBLEService = onBLEService;
	}
	
	/**
	 * 错误信息处理函数
	 */
	public void dealSysError(byte[] buffer) {

		// Both the code byte and the status byte are needed, so shorter buffers, empty ones
		// included, are ignored.
		if (buffer.length < 2)
			return;
		switch (buffer[0]) {
		case UPDATA_BLE_CON_INTERVAL:
			if (buffer[1] == 0x01) 
			{					 
				Log.e(TAG, "connect interval updata failed");
				Intent intent = new Intent("UPDATA_CON_INTERVAL_FAIL_ACTION");
				mOnBLEService.sendBroadcast(intent);
			}
			else
			{
				Log.e(TAG, "connect interval updata successed");
			}					
			break;
		default:			
			break;
		}
	}

}
