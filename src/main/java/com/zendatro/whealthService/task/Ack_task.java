/*
 * Passes the first two bytes of an acknowledgement payload to the service's clearCmdToSend and
 * drops payloads shorter than two bytes.
 */
package com.zendatro.whealthService.task;

import com.zendatro.whealthService.OnBLEService;

public class Ack_task {

	private OnBLEService mBleService;

	public Ack_task(OnBLEService mBleService) {
		this.mBleService = mBleService;
	}

	// ack
	public void deal_ack(byte[] data) {
		if (data.length < 2) {
			return;
		}

		mBleService.clearCmdToSend(data[0], data[1]);

		return;
	}

}
