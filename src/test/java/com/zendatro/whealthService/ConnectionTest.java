/*
 * Follows the connection life cycle through HealthExample with the device settings given to
 * connect. It checks what the found-device message carries, the version strings, the connection
 * state, what disconnect and recover release, and two edge cases.
 */
package com.zendatro.whealthService;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.zendatro.whealthService.example.HealthExample;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionTest extends DeviceSession {

    @Test
    public void bindScanConnectDisconnectRecover() {
        // The software version and the scan RSSI come from these settings and are checked below;
        // the hardware version keeps the device's default.
        HealthExample ex = connect("software=V2.0.1", "rssi=-42");
        assertEquals("Va0.0.5", HealthApi.getVersion());
        assertEquals(1, ex.count("health", HealthApi.BIND_FINISHED));
        Bundle found = ex.await("list", OnBLEService.GATT_DEVICE_FOUND_MSG).bundle();
        assertEquals(ex.device.address(), ((BluetoothDevice) found.getParcelable(BluetoothDevice.EXTRA_DEVICE)).getAddress());
        assertEquals(-42, found.getInt(OnBLEService.EXTRA_RSSI));
        assertEquals(OnBLEService.DEVICE_SOURCE_SCAN, found.getInt(OnBLEService.EXTRA_SOURCE));
        assertEquals("V2.0.1", ex.await("health", HealthApi.INTENT_DEVICE_VERSION_SOFE).value);
        assertEquals("H2.1", ex.await("health", HealthApi.INTENT_DEVICE_VERSION_HARD).value);
        assertTrue(ex.service.isConnected(ex.service.mBluetoothGatt.getDevice()));

        ex.disconnect();
        // Disconnecting clears mBluetoothGatt.
        assertEquals(null, ex.service.mBluetoothGatt);
        ex.recover();
        // After recover, no service connection and no broadcast receiver remains registered.
        assertTrue(shadowOf(ex.app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(ex.app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void statusAfterTheScanIsRecoveredIsDropped() {
        HealthExample ex = connect();
        // The disconnect status arrives after recoverBleScan. The test passes if delivering it
        // throws nothing.
        ex.api.recoverBleScan();
        ex.api.bleDisconnect();
        ex.waitUntil(() -> ex.service.mBluetoothGatt == null);
        ex.idle(100);
    }

    @Test
    public void connectionIntervalFailureIsReported() {
        HealthExample ex = connect("interval.fail=true");
        // With interval.fail set, the health callback gets UPDATA_CON_INTERVAL_FAIL_ACTION.
        ex.await("health", HealthApi.UPDATA_CON_INTERVAL_FAIL_ACTION);
    }
}
