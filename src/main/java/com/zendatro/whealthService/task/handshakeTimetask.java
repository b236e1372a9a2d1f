/*
 * Resends one command packet through the BLE service's communicate object twice, one second apart,
 * when run as a TimerTask, and then starts timeout handling. The message type chooses the handler
 * in timeout_deal, and only the blood oxygen type passes the first command byte to the oxygen
 * task's timeout routine.
 */
package com.zendatro.whealthService.task;

import android.util.Log;

import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;

import java.util.TimerTask;

public class handshakeTimetask extends TimerTask {

	private OnBLEService mOnBLEService ; // 声明Ble服务类对象
	private byte message_type ;// 消息类型
	private byte[] cmd_type;// 命令数据
	private static String TAG = "handshakeTimetask";
	
	 
	public handshakeTimetask(byte messagetype,byte[] data,OnBLEService onBLEService)
	{
		message_type = messagetype;
		cmd_type = data;
		mOnBLEService = onBLEService;
	}
	
	public void run() {
		int i;
		for(i = 0; i < 2; i++){
			try {
				// cmd_type must hold at least one byte, because both this log and the timeout
				// handler read cmd_type[0].
				Log.e(TAG, "restart is called "+
						" message_type= "+message_type+"  "+"cmd_type= "+cmd_type[0]);
				mOnBLEService.mCommunicate.generatePack(message_type, cmd_type);
				// An interrupted sleep is only logged, so the loop still makes both sends.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				Log.e(TAG, "messagetype =" + message_type + "  "+"cmdtype = "+cmd_type);
			}
		}
		//2 reTranmission times
		if (i == 2)
		{
			// Once the loop finishes, i is 2, so timeout handling follows the two sends.
			timeout_deal(message_type,cmd_type);
			Log.e(TAG, "timeoutmessagetype =" + message_type + "  "+"cmdtype = "+cmd_type[0]);
		}
	}

	private void timeout_deal(byte messagetype,byte[] cmd)
	{
		switch(messagetype)
		{
			// Only blood oxygen commands have timeout handling; it passes the first command byte on.
			case Protocol.BLOOD_OXYGEN:
				mOnBLEService.mOx_task.oxcmd_timeout_deal(cmd[0]);
				break;
			default:
				break;
		}
	}
}
