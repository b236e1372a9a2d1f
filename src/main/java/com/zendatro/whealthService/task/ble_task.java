/*
 * Passes Bluetooth LE initialize, scan, connect and disconnect calls straight to the OnBLEService
 * it was built with and returns that service's results unchanged.
 */
package com.zendatro.whealthService.task;

import com.zendatro.whealthService.OnBLEService;

public class ble_task {
	private OnBLEService monBLEService;

	public ble_task(OnBLEService onBLEService) {
		monBLEService = onBLEService;
	}

	public boolean ble_initialize() {
		return monBLEService.initialize();
	}

	public void ble_scan(boolean enable) {
		monBLEService.scan(enable);
	}

	public boolean ble_connect(String address) {
		return monBLEService.connect(address);
	}

	public void ble_disconnect() {
		monBLEService.disconnect();
	}
}
