/*
 * Stand-in for the Bluetooth LE health device (HC03), for the tests and the example: no device can
 * be had here. It lives on Robolectric's Bluetooth shadows and answers what ../shared/DEVICE.md
 * says the code expects: it advertises to every running LE scan, offers its services to the GATT
 * that the app's connectGatt creates and connects, checks and ACKs each frame the app writes, and
 * answers from its own thread through the app's GATT callback, a connection interval (20 ms)
 * after each write. Battery, temperature and the connection-interval report are answered here;
 * Finger, Cuff, Strip and Leads stand in for the oximeter, the blood pressure cuff, the blood sugar
 * strip and the ECG leads.
 *
 * Settings are system properties read when they are used (defaults in brackets):
 * device.name [HC03-Demo], device.address [C0:FF:EE:00:00:03], device.rssi [-60],
 * device.software [V1.0.3], device.hardware [H2.1], device.speed [10] (how many times faster than
 * real time the measurement streams run), device.battery [4110] (millivolts, or charging, or
 * full), device.body [33.5] and device.ambient [25] (°C that the thermometer reads of the skin and the air),
 * device.interval.fail [false] (report a failed connection-interval update after connecting),
 * device.ack [true] (ACK each frame).
 */
package com.zendatro.whealthService.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class HealthDevice {
    static final long CONNECTION_INTERVAL_MS = 20;

    /** Every frame the device accepted, whole, in arrival order. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    /** How many written frames failed their checks and were dropped. */
    public volatile int dropped = 0;

    public final Finger finger = new Finger(this);
    public final Cuff cuff = new Cuff(this);
    public final Strip strip = new Strip(this);
    public final Leads leads = new Leads(this);

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifier;

    public static String setting(String name, String fallback) {
        return System.getProperty("device." + name, fallback);
    }

    public static double number(String name, double fallback) {
        return Double.parseDouble(setting(name, String.valueOf(fallback)));
    }

    /** Starts advertising; Bluetooth must be on. */
    public HealthDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(setting("address", "C0:FF:EE:00:00:03"));
        shadowOf(device).setName(setting("name", "HC03-Demo"));
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        byte[] name = setting("name", "HC03-Demo").getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) (name.length + 1);
        record[4] = 9;
        System.arraycopy(name, 0, record, 5, name.length);
        radio.scheduleWithFixedDelay(() -> {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, (int) number("rssi", -60), record);
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    public String address() {
        return device.getAddress();
    }

    /** Powers the device off. */
    public void shutdown() {
        radio.shutdownNow();
    }

    private void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService hrp = new BluetoothGattService(OnBLEService.HRP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hrp.addCharacteristic(new BluetoothGattCharacteristic(OnBLEService.HEART_RATE_WRITE_CHARAC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(OnBLEService.HEART_RATE_MEASUREMENT_CHARAC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(OnBLEService.CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        hrp.addCharacteristic(measurement);
        BluetoothGattService info = new BluetoothGattService(OnBLEService.DEVINFO_SERV_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(revision(OnBLEService.DEVINFO_SOFTWARE_REV_UUID, setting("software", "V1.0.3")));
        info.addCharacteristic(revision(OnBLEService.DEVINFO_HARDWARE_PCB_UUID, setting("hardware", "H2.1")));
        shadow.addDiscoverableService(hrp);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(measurement);

        gatt = newGatt;
        notifier = measurement;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        radio.schedule(() -> {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
            if (Boolean.parseBoolean(setting("interval.fail", "false"))) {
                radio.schedule(() -> send(Protocol.SYS_ERROR, 0, 1), 300, TimeUnit.MILLISECONDS);
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** A revision string ends with a 0 byte, which OnBLEService drops. */
    private static BluetoothGattCharacteristic revision(java.util.UUID uuid, String text) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), text.length() + 1));
        return characteristic;
    }

    /** Sits between the shadow GATT and the app's callback, taking the app's writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stopAll();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            radio.schedule(() -> receive(frame), CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void stopAll() {
        finger.stop();
        cuff.stop();
        strip.stop();
        leads.stop();
    }

    /** Checks a frame as DEVICE.md gives it, ACKs it, then answers it. */
    private void receive(byte[] f) {
        int len = f.length < 9 ? -1 : (f[1] & 0xff) + ((f[2] & 0xff) << 8);
        if (len < 1 || f.length != len + 9 || f[0] != 0x01 || f[3] != 0x04
                || Protocol.CRC8(f, 5) != (f[5] & 0xff) || (f[len + 8] & 0xff) != 0xff
                || Protocol.CRC16(f, len + 6, 0) != ((f[len + 6] & 0xff) | (f[len + 7] & 0xff) << 8)) {
            dropped++;
            return;
        }
        frames.add(f);
        byte type = f[4];
        byte[] payload = Arrays.copyOfRange(f, 6, 6 + len);
        if (Boolean.parseBoolean(setting("ack", "true"))) {
            send(Protocol.CMD_ACK, type, payload[0]);
        }
        switch (type) {
            case Protocol.CHECK_BATTARY:
                battery();
                break;
            case Protocol.TEMPERATURE:
                for (int i = 0; i < 3; i++) {
                    int body = kelvin("body", 33.5), ambient = kelvin("ambient", 25);
                    send(Protocol.RESPONSE_TEMPERATURE, body, body >> 8, ambient, ambient >> 8,
                            body, body >> 8, ambient, ambient >> 8);
                }
                break;
            case Protocol.BLOOD_OXYGEN:
                finger.command(payload);
                break;
            case Protocol.BLOOD_PRESSURE:
                cuff.command(payload);
                break;
            case Protocol.BLOOD_SUGAR:
                strip.command(payload);
                break;
            case Protocol.ELECTROCARDIOGRAM:
                leads.command(payload);
                break;
            default:
                break;
        }
    }

    private void battery() {
        String battery = setting("battery", "4110");
        if (battery.equals("charging")) {
            send(Protocol.RESPONSE_CHECK_BATTARY, 1);
        } else if (battery.equals("full")) {
            send(Protocol.RESPONSE_CHECK_BATTARY, 2);
        } else {
            int raw = (int) (Double.parseDouble(battery) / (3.3 * 3 * 1000) * 8191);
            send(Protocol.RESPONSE_CHECK_BATTARY, 0, raw >> 8, raw);
        }
    }

    /** A thermometer reading in 0.02 K. */
    private static int kelvin(String name, double celsius) {
        return (int) Math.round((number(name, celsius) + 273.15) / 0.02);
    }

    /** Sends a common frame of the given type. */
    void send(byte type, int... payload) {
        notifyApp(frame(Protocol.START_BYTE_BLE, type, payload));
    }

    /** A frame as DEVICE.md gives it: start byte 01 from the app, 02 from the device. */
    public static byte[] frame(int start, int type, int... payload) {
        byte[] f = new byte[payload.length + 9];
        f[0] = (byte) start;
        f[1] = (byte) payload.length;
        f[3] = 0x04;
        f[4] = (byte) type;
        f[5] = (byte) Protocol.CRC8(f, 5);
        for (int i = 0; i < payload.length; i++) {
            f[6 + i] = (byte) payload[i];
        }
        int crc = Protocol.CRC16(f, payload.length + 6, 0);
        f[payload.length + 6] = (byte) crc;
        f[payload.length + 7] = (byte) (crc >> 8);
        f[payload.length + 8] = (byte) 0xff;
        return f;
    }

    /** One notification on the measurement characteristic. */
    synchronized void notifyApp(byte[] bytes) {
        if (app == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        notifier.setValue(bytes);
        app.onCharacteristicChanged(gatt, notifier);
    }

    /** Runs a stream step every period of signal time, sped up by device.speed. */
    ScheduledFuture<?> stream(Runnable step, double periodSeconds) {
        long micros = Math.max(1, (long) (periodSeconds * 1e6 / number("speed", 10)));
        return radio.scheduleAtFixedRate(() -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }, micros, micros, TimeUnit.MICROSECONDS);
    }
}
