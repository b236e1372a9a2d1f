/*
 * The example: Robolectric is the host, so this does the host's part (builds OnBLEService, hands
 * its binder to bindService, grants the Bluetooth permissions, turns Bluetooth on, powers up the
 * device stand-in) and then an app's part through HealthApi: init, scan, connect, the measurement
 * that example.job names (battery, bt, ox, bp, bs, ecg, or all [default]), disconnect, recover.
 * It prints every callback and handler message with its values, the waveform and raw sample
 * messages counted. The device's settings are listed in HealthDevice and its parts.
 */
package com.zendatro.whealthService.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendatro.whealthService.HealthApi;
import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;
import com.zendatro.whealthService.device.HealthDevice;
import com.zendatro.whealthService.task.BT_task;
import com.zendatro.whealthService.task.Bp_task;
import com.zendatro.whealthService.task.BsCalbrationEnum;
import com.zendatro.whealthService.task.Bs_task;
import com.zendatro.whealthService.task.Ox_task;
import com.zendatro.whealthService.task.handshakeTimetask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Keeps one session's state. Every callback and handler message is appended to events, and the
 * await methods poll that list from mark onward while pumping the main looper. Each step builds on
 * the one before, so host, bind, scan and connect must run in that order before any job.
 */
public class HealthExample {
    /**
     * Upper bound for each waitUntil. A condition still false after 60000 ms of wall time throws
     * an AssertionError, which JUnit reports as a failure.
     */
    public static final long WAIT_MS = 60000;

    public static void main(String[] args) {
        // JUnitCore runs the nested Run class so that RobolectricTestRunner sets up the Android
        // environment before any framework call. Each failure's stack trace is printed, and the
        // process exits with 0 on success and 1 otherwise.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's runner hosts the example; this is not a test. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            HealthExample example = new HealthExample();
            example.host();
            example.bind();
            example.scan();
            example.connect();
            String job = System.getProperty("example.job", "all");
            // "all" expands to the six jobs in this order. Any other value runs as the only job,
            // and a name that job() does not know throws IllegalArgumentException.
            for (String name : job.equals("all") ? new String[] {"battery", "bt", "ox", "bp", "bs", "ecg"} : new String[] {job}) {
                example.job(name);
            }
            example.disconnect();
            example.recover();
        }
    }

    /** One callback or handler message: where it came from, its code and its value. */
    public static class Event {
        /**
         * The label passed to record: "health", "ble" or "ecg" for callbacks, otherwise the name
         * given to handler().
         */
        public final String source;
        public final int what;
        public final Object value;

        Event(String source, int what, Object value) {
            this.source = source;
            this.what = what;
            this.value = value;
        }

        /**
         * Events from handler() carry the message's Bundle. Callback events may carry another
         * type, and for those this cast throws ClassCastException.
         */
        public Bundle bundle() {
            return (Bundle) value;
        }
    }

    /**
     * Callbacks can add events from other threads while awaits read them, so the list is
     * synchronized. count and awaitFirst also lock it while iterating, as
     * Collections.synchronizedList requires.
     */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    public final HealthApi api = new HealthApi();
    public Application app;
    public OnBLEService service;
    public HealthDevice device;
    private Activity activity;
    /**
     * Index into events where awaits start searching. It stays 0 until the first job, so the
     * awaits in bind, scan and connect search the whole list.
     */
    private int mark;

    /** The host's part. */
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter enabled before the service is created, so its
        // setup already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(OnBLEService.class);
        // Makes bindService for OnBLEService's component hand back this service's binder, so
        // HealthApi binds to the same object that the jobs reach through the service field.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnBLEService.class), service.onBind(null));
        device = new HealthDevice();
    }

    public void bind() {
        print("HealthApi " + HealthApi.getVersion());
        // Callback results are recorded as "health" and the four handlers under their measurement
        // names. The ECG callback's array is recorded with arr[0] as the code and arr[1] as the
        // value.
        api.init(app, (what, obj) -> record("health", what, obj), handler("bp"), handler("bt"), handler("ox"),
                handler("bs"), arr -> record("ecg", arr[0], arr[1]));
        await("health", HealthApi.BIND_FINISHED);
    }

    public void scan() {
        // initBleScan gets an Activity that Robolectric has taken through its setup.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.setBleCallBack((what, obj) -> record("ble", what, obj));
        api.initBleScan(activity, handler("list"));
        await("ble", HealthApi.BLE_BIND_FINISHED);
        api.bleScan(true);
        // Scanning stops once the first device-found message reaches the "list" handler; connect
        // then uses the device's own address.
        await("list", OnBLEService.GATT_DEVICE_FOUND_MSG);
        api.bleScan(false);
    }

    public void connect() {
        api.bleConnect(device.address());
        // Connected means a BLE_STATUS event whose value equals BLE_NOTIFICATION_ENABLED, and both
        // version strings must arrive after it. The check uses equals, so the boxed types must
        // match as well.
        awaitValue("ble", HealthApi.BLE_STATUS, OnBLEService.BLE_NOTIFICATION_ENABLED);
        await("health", HealthApi.INTENT_DEVICE_VERSION_SOFE);
        await("health", HealthApi.INTENT_DEVICE_VERSION_HARD);
    }

    public void disconnect() {
        api.bleDisconnect();
        awaitValue("ble", HealthApi.BLE_STATUS, OnBLEService.BLE_DISCONNECTED);
    }

    public void recover() {
        // The scan side is released first, then the API, and only then is the device shut down.
        api.recoverBleScan();
        api.recover();
        device.shutdown();
    }

    /** Runs one measurement and waits for its outcome. */
    public void job(String name) {
        print("job " + name);
        // Resetting mark keeps an earlier run of the same job from satisfying this run's awaits.
        begin();
        switch (name) {
            case "battery":
                api.batteryQuery();
                await("health", HealthApi.BATTERY);
                break;
            case "bt":
                api.startBT();
                await("bt", BT_task.BT_RESULT);
                break;
            case "ox":
                api.startOX();
                await("ox", Ox_task.OXYGEN_TEST_FINISH);
                // AXIS_DATA events are counted rather than printed. count covers the whole list,
                // so a second ox job would include the first one's points.
                print("ox AXIS_DATA points: " + count("ox", Ox_task.AXIS_DATA));
                // After the parameters are set, the job waits until the device holds 49 of them.
                // It then runs the OX_STOP handshake task on a Timer thread at once and waits for
                // OX_CMD_TIMEOUT on the ox handler.
                service.mOx_task.set_ox_param_all();
                waitUntil(() -> device.finger.params.size() == 49);
                print("device took " + device.finger.params.size() + " front-end parameters");
                new Timer().schedule(new handshakeTimetask(Protocol.BLOOD_OXYGEN, new byte[] {Protocol.OX_STOP}, service), 0);
                await("ox", Ox_task.OX_CMD_TIMEOUT);
                break;
            case "bp":
                api.startBP();
                // Either code ends the wait, and the first one recorded is returned.
                await("bp", Bp_task.BP_RESULT, Bp_task.BP_FAIL);
                break;
            case "bs":
                api.bsQuery();
                await("health", HealthApi.QUERY_BS_MODULE_EXIST);
                api.bsStart(BsCalbrationEnum.C20);
                // The first paper status decides the path. Only with PAPER_IN does the job wait
                // for a result, a used strip or a removed strip; any other status goes straight on
                // to the version and calibration reads.
                if (await("bs", Bs_task.BS_PAPER_STATUS).bundle().getByte("initpaperStatus") == Bs_task.PAPER_IN) {
                    await("bs", Bs_task.BS_RESULT, Bs_task.BS_PAPER_IS_USED, Bs_task.BS_TESTING_PAPER_OUT);
                }
                idle(500);  // the strip's last readings come in before the calibration's
                // Version value, version result and calibration read run one at a time, each
                // awaited before the next call is made.
                service.mBs_task.set_bs_ver();
                await("bs", Bs_task.BS_SET_VER_VAL);
                service.mBs_task.bs_setver(0);
                await("bs", Bs_task.BS_SET_VER_RESULT);
                service.mBs_task.get_jiaozhun();
                await("bs", Bs_task.BS_JIAOYAN_RESULT);
                api.bsStop();
                break;
            case "ecg":
                api.ecgQuery();
                await("health", HealthApi.QUERY_ECG_MODULE_EXIST);
                api.ecgStart();
                await("ecg", HealthApi.ECG_END);
                // ECG_DATA samples are counted rather than printed, over the whole list as for ox.
                print("ecg ECG_DATA samples: " + count("ecg", HealthApi.ECG_DATA));
                break;
            default:
                throw new IllegalArgumentException("unknown job " + name);
        }
        // The pause lets trailing messages arrive before the next job calls begin(), so that job
        // does not take them for its own.
        idle(300);
    }

    /** Later awaits look only at events from here on. */
    public void begin() {
        mark = events.size();
    }

    private Handler handler(String source) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // getData never returns null, so every handler event carries a Bundle, which is
                // empty when the message had none.
                record(source, msg.what, msg.getData());
            }
        };
    }

    private void record(String source, int what, Object value) {
        events.add(new Event(source, what, value));
        // Waveform points (ox AXIS_DATA) and ECG samples are still stored, only not printed; the
        // jobs report how many arrived.
        if (!(source.equals("ox") && what == Ox_task.AXIS_DATA) && !(source.equals("ecg") && what == HealthApi.ECG_DATA)) {
            print(source + " " + what + " " + text(value));
        }
    }

    /**
     * For example, a Bundle with a=1 and b holding {1.0, 2.0} prints as {a=1, b=[1.0, 2.0]}. Keys
     * follow keySet order.
     */
    private static String text(Object value) {
        if (value instanceof Bundle) {
            StringBuilder text = new StringBuilder("{");
            for (String key : ((Bundle) value).keySet()) {
                Object item = ((Bundle) value).get(key);
                // A length above 1 means something already follows "{", so ", " goes before every
                // key but the first.
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(
                        item instanceof double[] ? Arrays.toString((double[]) item) : String.valueOf(item));
            }
            return text.append('}').toString();
        }
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value);
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Counts over the whole list and ignores mark, so events from connecting and from earlier jobs
     * are included.
     */
    public int count(String source, int what) {
        int n = 0;
        synchronized (events) {
            for (Event event : events) {
                n += event.source.equals(source) && event.what == what ? 1 : 0;
            }
        }
        return n;
    }

    /** The first event since the job began from source with one of the codes. */
    public Event await(String source, int... whats) {
        // Returns the earliest match in arrival order among any of the given codes. With no codes
        // nothing matches, and the wait ends in an AssertionError.
        return awaitFirst(event -> event.source.equals(source) && Arrays.stream(whats).anyMatch(what -> what == event.what));
    }

    private void awaitValue(String source, int what, Object value) {
        // value must not be null, since equals is called on it.
        awaitFirst(event -> event.source.equals(source) && event.what == what && value.equals(event.value));
    }

    private Event awaitFirst(java.util.function.Predicate<Event> wanted) {
        // A one-element array lets the lambda hand the event it found back out.
        Event[] found = new Event[1];
        waitUntil(() -> {
            synchronized (events) {
                // The subList view is read only while the lock is held; it spans from mark to the
                // current end.
                found[0] = events.subList(mark, events.size()).stream().filter(wanted).findFirst().orElse(null);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper, where broadcasts and handler messages arrive, until done. */
    public void waitUntil(java.util.function.BooleanSupplier done) {
        // The limit is measured on the wall clock, so it includes time spent delivering messages.
        // The condition is checked after every idle(5).
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing came in " + WAIT_MS + " ms");
            }
            idle(5);
        }
    }

    public void idle(long millis) {
        // Pending main-looper messages run before the sleep, and whatever other threads posted
        // during the sleep runs after it, so a reply sent in that window is delivered before idle
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
