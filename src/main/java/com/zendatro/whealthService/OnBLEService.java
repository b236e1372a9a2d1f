/*
 * Bound Android service that owns one BLE GATT connection. scan reports found devices to a
 * handler, and connect opens GATT. The GATT callback then starts discovery, enables notifications
 * on the measurement characteristic, reads the software and hardware revision strings and
 * broadcasts each state change. Incoming notification bytes go to mCommunicate for parsing, while
 * outgoing commands are written to the write characteristic by sender threads, either through a
 * FIFO queue (cmdToSend/clearCmdToSend) or one thread per command key (cmd_send/clearSendThread).
 * mBluetoothGatt, mHRMcharac and the command list are shared by the binder caller's thread, the
 * GATT callback thread, timer threads and sender threads, and initialize() must run before scan or
 * connect, since both use mBluetoothAdapter.
 */
package com.zendatro.whealthService;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zendatro.whealthService.task.Ack_task;
import com.zendatro.whealthService.task.BT_task;
import com.zendatro.whealthService.task.Bp_task;
import com.zendatro.whealthService.task.Bs_task;
import com.zendatro.whealthService.task.Ox_task;
import com.zendatro.whealthService.task.battery_task;
import com.zendatro.whealthService.task.ble_task;
import com.zendatro.whealthService.task.ecg_task;
import com.zendatro.whealthService.task.sysError_task;
import com.zendatro.whealthService.util.CmdMapKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Clients reach this instance through LocalBinder from onBind; onHandleIntent only logs, so
 * intents sent with startService do no Bluetooth work.
 */
@SuppressLint("NewApi")
public class OnBLEService extends IntentService {

    /**
     * Commands are written to HEART_RATE_WRITE_CHARAC and replies arrive as notifications from
     * HEART_RATE_MEASUREMENT_CHARAC, both inside HRP_SERVICE.
     */
    public static final UUID HRP_SERVICE = UUID.fromString("0000ff27-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_WRITE_CHARAC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_MEASUREMENT_CHARAC =
            UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    /**
     * CCC is the standard Client Characteristic Configuration descriptor, written to switch
     * notifications on or off; the device information service and its two revision characteristics
     * are read once after discovery.
     */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVINFO_SERV_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVINFO_HARDWARE_PCB_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    // 读取设备软件版本的UUID
    public static final UUID DEVINFO_SOFTWARE_REV_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    static final String TAG = "OnBLEService";
    /**
     * Every state change is sent as a broadcast with this action, carrying one of the BLE_* codes
     * below as an int under the BLE_STATUS extra.
     */
    public static final String BLE_STATUS_BROADCAST = "BLE_STATUS_BROADCAST";
    public static final String BLE_STATUS = "BLE_STATUS";
    // BLE连接的状态
    public final static int BLE_IDLE = 0;
    public final static int BLE_SCANING = 1;
    public final static int BLE_CONNECTING = 2;
    public final static int BLE_CONNECTED = 3;
    public final static int BLE_DISCONNECTED = 4;
    public final static int BLE_NOTIFICATION_NOTENABLED = 5;
    public final static int BLE_NOTIFICATION_ENABLED = 6;

    /**
     * Message what value for scan results sent to mDeviceListHandler or mAutoScanHandler.
     */
    public final static int GATT_DEVICE_FOUND_MSG = 7;

    public static final int OXYGEN_DATA_RED_MAX = 2000000;
    public static final int OXYGEN_DATA_RED_MIN = 50000;

    /**
     * Only DEVICE_SOURCE_SCAN is set in this class, as the EXTRA_SOURCE value of scan messages.
     */
    public static final int DEVICE_SOURCE_SCAN = 0;
    public static final int DEVICE_SOURCE_BONDED = 1;
    public static final int DEVICE_SOURCE_CONNECTED = 2;

    // RESET_ENERGY_CMD
    public static final int RESET_ENERGY_EXPANDED = 0x01;

    /**
     * Scan bundles store the device under BluetoothDevice.EXTRA_DEVICE, not under this key; RSSI
     * and SOURCE do use the keys below.
     */
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_RSSI = "RSSI";
    public static final String EXTRA_SOURCE = "SOURCE";

    /**
     * Used by checkIfBroadcastMode: the flags AD type and a mask over the limited and general
     * discoverable bits of its flags byte.
     */
    public static final int ADV_DATA_FLAG = 0x01;
    public static final int LIMITED_AND_GENERAL_DISC_MASK = 0x03;

    /**
     * Null whenever no connection is open; set by connect(String), cleared by the disconnect
     * callback and by close(), and checked by most methods before use.
     */
    public BluetoothGatt mBluetoothGatt = null;


    /**
     * Targets for scan results; onLeScan sends through whichever one matches autoscan, so it must
     * be set before a scan starts.
     */
    protected Handler mDeviceListHandler = null;
    protected Handler mAutoScanHandler = null;

    /**
     * Set true at the start of enableHRNotification, even when the service or characteristic
     * lookup then fails.
     */
    public boolean isNoti = false;

    /**
     * Last connection or notification state; ble_status_broadcast sends it.
     */
    private int mState;
    private boolean autoscan = false;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;


    /**
     * Address from the latest connection state callback; static, so it is shared by every
     * instance.
     */
    private static String currentDevice;


    /**
     * Each task object and mCommunicate is built with a reference back to this service when the
     * service object is constructed.
     */
    public Ox_task mOx_task = new Ox_task(this);
    public Communicate mCommunicate = new Communicate(this);
    public Ack_task mAck_task = new Ack_task(this);
    public ble_task mBle_task = new ble_task(this);
    public Bp_task mBp_task = new Bp_task(this);
    public Bs_task mBs_task = new Bs_task(this);
    public BT_task mBt_task = new BT_task(this);
    public ecg_task mEcg_task = new ecg_task(this);
    public battery_task mBattery_task = new battery_task(this);
    public sysError_task mSysError_task = new sysError_task(this);

    /**
     * 按命令类型保存的发送线程
     */
    private HashMap<CmdMapKey, Thread> cmdSendHashMap = new HashMap<>();

    // for send cmd
    ArrayList<byte[]> cmdToSendList = new ArrayList<>();

    /**
     * Returned from onBind so in-process clients can call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public OnBLEService getService() {
            return OnBLEService.this;
        }
    }


    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Bluetooth is not touched here; initialize() must be called separately.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(OnBLEService.TAG, "onCreate() called");
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        //如果蓝牙Manager 为空或他的adapter 为空，说明没有蓝牙服务
        if (mBluetoothManager == null) {
            // Fetched once and kept, so repeated initialize() calls reuse the manager but re-read
            // the adapter; false means the device offers no Bluetooth service.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        //拿到蓝牙设配器
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }


    /**
     * Releases the GATT connection through close() when the service is destroyed, without waiting
     * for a disconnect callback.
     */
    public void onDestroy() {
        super.onDestroy();
        close();
        Log.d(OnBLEService.TAG, "onDestroy() called");
    }


    private Handler mHandler = new Handler();

    /**
     * The device being connected; set by both connect overloads and read by
     * onConnectionStateChange for its address.
     */
    protected BluetoothDevice device;

    /**
     * Notify characteristic found by enableHRNotification; on disconnect it is passed to
     * checkCharacteristic.
     */
    protected BluetoothGattCharacteristic mHRMEnabledcharac;

    @SuppressLint("NewApi")
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // GATT callbacks run on a Bluetooth binder thread, not the main thread.
            Log.d(TAG, "onConnectionStateChange (" + device.getAddress() + ")");
            currentDevice = device.getAddress();
            // substring(15, 17) takes the last two characters of the 17-character colon-separated
            // address, e.g. AA:BB:CC:DD:EE:FF gives FF.
            System.out.println("-------------------------------------------device--------------"
                    + currentDevice.substring(15, 17));

            Log.e(TAG, "======== status =" + status);
            Log.e(TAG, "======== newSate = " + newState);


            // Connected: discovery is requested at once, and its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null) {
                Log.e(TAG, "========connected");
                mState = BLE_CONNECTED;
                Log.e(TAG,
                        "Attempting to start service discovery:"
                                + mBluetoothGatt.discoverServices());
            }
            // Disconnected: notification is switched off, the GATT object is closed and dropped so
            // a later connect starts fresh, and queued commands are discarded.
            if (newState == BluetoothProfile.STATE_DISCONNECTED  && (mBluetoothGatt != null)) {
                Log.e(TAG,"========disconnected");
                if (mHRMEnabledcharac != null)
                    checkCharacteristic(mHRMEnabledcharac);
                mState = BLE_DISCONNECTED;
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                synchronized (OnBLEService.this) {
                    cmdToSendList.clear();
                }
            }
            // Broadcast on every callback; for a newState that is neither connected nor
            // disconnected, the previous mState is sent again.
            ble_status_broadcast(mState); // 连接状态广播
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Notifications are enabled first; the two reads are delayed 500 ms and 1000 ms on
            // separate timers so each request goes out after the previous GATT operation has had
            // time to finish, since a client handles one outstanding operation at a time. Each
            // timer is cancelled once its read ran, which ends its thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableHRNotification();
                final Timer softTimer = new Timer();
                softTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        readDeviceSoftVersion();
                        softTimer.cancel();
                    }
                }, 500);
                final Timer hardTimer = new Timer();
                hardTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        readDeviceHardVersion();
                        hardTimer.cancel();
                    }
                }, 1000);
            } else {
                Log.e(TAG, "ononServicesDiscovered fail");
                Log.e(TAG, "onServicesDiscovered received: " + status);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification is hex-logged and passed whole to mCommunicate.package_prase.
            byte[] bytes = characteristic.getValue();
            String string1 = "";
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff makes negative bytes print as two hex digits, e.g. -1 gives ff
                // rather than ffffffff; small values are not padded, so 5 prints as 5.
                string1 = string1 + Integer.toHexString(bytes[i] & 0xff) + "  ";
            }
            Log.e("", "bytes:   " + string1);

            mCommunicate.package_prase(bytes);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Only successful reads are handled; the UUID decides which broadcast action carries
            // the text.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //软件版本号
                if (characteristic.getUuid().toString().equals(DEVINFO_SOFTWARE_REV_UUID.toString())) {
                    final byte[] softwareversion = characteristic.getValue();
                    String temp = "";
                    // Each byte is cast to a char and the last byte is always dropped, so V 1 0
                    // followed by a zero byte gives V10; a one-byte or empty value gives an empty
                    // string.
                    for (int i = 0; i < softwareversion.length - 1; i++) {
                        temp += String.valueOf((char) softwareversion[i]);
                    }
                    Log.i(TAG, "software" + temp);
                    // The action and the extra key are the same string.
                    Intent intent = new Intent("INTENT_DEVICE_VERSION_SOFE");
                    intent.putExtra("INTENT_DEVICE_VERSION_SOFE", temp);
                    sendBroadcast(intent);

                }
                //硬件版本号
                else if (characteristic.getUuid().toString().equals(DEVINFO_HARDWARE_PCB_UUID.toString())) {
                    final byte[] hardwareversion = characteristic.getValue();
                    String temp = "";
                    for (int i = 0; i < hardwareversion.length - 1; i++) {
                        temp += String.valueOf((char) hardwareversion[i]);
                    }
                    Log.i(TAG, "hardware" + temp);
                    Intent intent = new Intent("INTENT_DEVICE_VERSION_HARD");
                    intent.putExtra("INTENT_DEVICE_VERSION_HARD", temp);
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            // Only logs.
            Log.i(TAG, "onDescriptorRead");
        }

    };

    /**
     * Write characteristic used by every sender thread; set by enableHRNotification and cleared by
     * checkCharacteristic, after which sender attempts only log errors.
     */
    private BluetoothGattCharacteristic mHRMcharac;
    private boolean airBleed = false;

    /**
     * check if advertisement type = 0x01
     *
     * @param ad: advertisement data
     * @return
     */
    public boolean checkIfBroadcastMode(byte[] ad) {
        // Walks the advertisement as length-type-data records: len counts the type byte plus the
        // data, so after reading len and type the skip to the next record is len - 1.
        int offset = 0;
        while (offset < (ad.length - 2)) {
            int len = ad[offset++];

            if (len == 0)
                break;

            // The type is read as a signed byte, so types above 0x7f are negative and fall to
            // default.
            int type = ad[offset++];
            switch (type) {
                case ADV_DATA_FLAG:
                    // Example: the record 02 01 06 gives flags 6, and 6 & 3 = 2, so the device is
                    // discoverable and false is returned; flags 04 gives 0 and true.
                    if (len >= 2) {
                        byte flags = ad[offset++];
                        if ((flags & LIMITED_AND_GENERAL_DISC_MASK) > 0)
                            return false;
                        else
                            return true;
                    } else {
                        // A flags record with no data byte leaves the switch, and the skip of len
                        // - 1 = 0 moves straight to the next record.
                        if (1 == len)
                            break;
                    }
                default:
                    break;
            }
            // Example: in 03 ff aa bb 02 01 04 the first record skips offset from 2 to 4, then the
            // flags record is read and true is returned.
            offset += (len - 1);
        }
        // Reached when no flags record is found, a zero length ends the data, or fewer than three
        // bytes remain from the offset.
        return false;
    }

    /**
     * read device software version
     */
    private void readDeviceSoftVersion() {
        // Issued by a timer 500 ms after discovery and returns quietly if the connection dropped
        // meanwhile; the value comes back in onCharacteristicRead. mBluetoothGatt is read once,
        // since a disconnect clears it on the callback thread.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return;
        BluetoothGattService deviceInfoService =
                gatt.getService(DEVINFO_SERV_UUID);
        if (deviceInfoService == null) {
            Log.e(TAG, "deviceInfoService service not found!");
            return;
        }

        // 读取软件版本请求
        BluetoothGattCharacteristic softwareCharacteristic =
                deviceInfoService.getCharacteristic(DEVINFO_SOFTWARE_REV_UUID);
        if (softwareCharacteristic == null) {
            Log.e(TAG, "softwareCharacteristic not found!");
            return;
        }
        gatt.readCharacteristic(softwareCharacteristic);
        Log.i(TAG, "readSoftDevVersion");
    }

    //硬件读取
    private void readDeviceHardVersion() {
        // Same steps as readDeviceSoftVersion, for the hardware revision characteristic, issued at
        // 1000 ms.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return;
        BluetoothGattService deviceInfoService =
                gatt.getService(DEVINFO_SERV_UUID);
        if (deviceInfoService == null) {
            Log.e(TAG, "deviceInfoService service not found!");
            return;
        }

        // 读取硬件版本请求
        BluetoothGattCharacteristic hardwareCharacteristic =
                deviceInfoService.getCharacteristic(DEVINFO_HARDWARE_PCB_UUID);
        if (hardwareCharacteristic == null) {
            Log.e(TAG, "hardwareCharacteristic not found!");
            return;
        }
        gatt.readCharacteristic(hardwareCharacteristic);
        Log.i(TAG, "readhardDevVersion");
    }

    /**
     * Enable notification for the measurement characteristic
     *
     * @return
     */
    public boolean enableHRNotification() {
        // Looks up the service, the write characteristic (kept in mHRMcharac for senders) and the
        // notify characteristic, enables notification and broadcasts NOTIFICATION_ENABLED or
        // NOTENABLED; returns true only when every lookup succeeds and the descriptor write was
        // accepted.
        boolean result = false;
        isNoti = true;
        // Precondition: mBluetoothGatt must be non-null, as it is dereferenced here without a
        // check.
        BluetoothGattService mHRP = mBluetoothGatt.getService(HRP_SERVICE);

        if (mHRP == null) {
            Log.e(TAG, "===========HRP service not found!");
            return false;
        }

        //向该蓝牙特征写入(write)的UUID
        mHRMcharac = mHRP.getCharacteristic(HEART_RATE_WRITE_CHARAC);

        if (mHRMcharac == null) {
            Log.e(TAG, "===========charateristic1 not found!");
            return false;
        }

        //该蓝牙接收数据(notify)的UUID
        mHRMEnabledcharac = mHRP.getCharacteristic(HEART_RATE_MEASUREMENT_CHARAC);

        if (mHRMEnabledcharac == null) {
            Log.e(TAG, "===========charateristic4 not found!");
            return false;
        } else {
            //使能查找到对应的蓝牙特征的通知功能
            result = setCharacteristicNotification(mHRMEnabledcharac, true);
            if (result)
                mState = BLE_NOTIFICATION_ENABLED;
            else
                mState = BLE_NOTIFICATION_NOTENABLED;

            ble_status_broadcast(mState); // 连接状态广播
        }

        //enable notification
        BluetoothGattDescriptor mHRMccc = mHRMEnabledcharac.getDescriptor(CCC);
        // The descriptor was already written inside setCharacteristicNotification, so this check
        // only affects the return value.
        if (mHRMccc == null) {
            Log.e(TAG,
                    "CCC for HEART RATE MEASUREMENT charateristic not found!");
            return false;
        }
        if (!result) {
            Log.e(TAG, "readDescriptor() is failed");
            return false;
        }
        return true;
    }

    /**
     * Turns local notification delivery on or off and writes the matching CCC value; false if not
     * connected, the local call fails or there is no CCC descriptor, and the write itself
     * completes asynchronously.
     */
    public boolean enableNotification(boolean enable, BluetoothGattCharacteristic gattCharacteristic) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return false;

        if (!gatt.setCharacteristicNotification(gattCharacteristic, enable))
            return false;

        BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(CCC);
        if (clientConfig == null)
            return false;

        if (enable) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * 设定扫描的方式，默认是长时间扫描
     */

    private boolean mScanning;

    /**
     * LE scan with no timeout; results keep arriving in mLeScanCallback until scan(false) stops
     * the same callback.
     */
    public void scan(boolean enable) {
        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // reports scan results to the matching handler
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord) {
                    // Unnamed devices have a null name, which the concatenation prints as null.
                    Log.i("device.getName()", device.getName() + "");

                    // if in background find service, don't show on ui.
                    if (autoscan) {
                        // The background path reports only devices whose name contains one of the
                        // two listed substrings; the UI path below reports every device.
                        if (device.getName() != null)
                            if (device.getName().contains("HC02") || device.getName().contains("HC03")) {
                                Log.i(TAG, "serviec auto scan result" + device.getAddress());
                                //send scan result to ehealth activity
                                Bundle mBundle = new Bundle();
                                // Each result becomes a new Message whose bundle holds the device,
                                // RSSI and DEVICE_SOURCE_SCAN; one device can be reported many
                                // times during a scan.
                                Message msg = Message.obtain(mAutoScanHandler, GATT_DEVICE_FOUND_MSG);
                                mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                                mBundle.putInt(EXTRA_RSSI, rssi);
                                mBundle.putInt(EXTRA_SOURCE, DEVICE_SOURCE_SCAN);
                                msg.setData(mBundle);
                                msg.sendToTarget();
                            }

                    }
                    // scan on ui
                    else {
                        Log.i(TAG, "serviec scan result" + device.getAddress());
                        //send scan result to ehealth activity
                        Bundle mBundle = new Bundle();
                        Message msg = Message.obtain(mDeviceListHandler, GATT_DEVICE_FOUND_MSG);
                        mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                        mBundle.putInt(EXTRA_RSSI, rssi);
                        mBundle.putInt(EXTRA_SOURCE, DEVICE_SOURCE_SCAN);
                        msg.setData(mBundle);
                        msg.sendToTarget();
                    }

                }
            };

    private String mBluetoothDeviceAddress;
    /**
     * Formatted once, when the service object is created.
     */
    public String dateTime = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss").format(new Date());

    /**
     * Delegates to connect(String), which always uses autoConnect false, and then records the
     * passed device.
     */
    public boolean connect(BluetoothDevice device, boolean autoconnect) {
        if (!connect(device.getAddress()))
            return false;
        System.out.println("-*******************************************************" + device.getAddress());
        this.device = device;
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @return Return true if the connection is initiated successfully. The connection result is
     * reported asynchronously through the {@code
     * BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        // Requires initialize() to have set mBluetoothAdapter; true only means the attempt
        // started, and the outcome arrives in onConnectionStateChange.
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        /**
         * Get remote device to connect gatt server.
         */
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        this.device = device;
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect parameter to false. A previous connection object is closed first.
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.e(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;

        return true;
    }

    /**
     * Asynchronous: the GATT object is closed later, in onConnectionStateChange, once the
     * disconnected state arrives.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are released properly.
     */
    private void close() {
        // Closes at once and drops the reference, without relying on a disconnect callback;
        // onDestroy and connect use it.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Disable notification for given characteristic.
     *
     * @param c characteristic which need disable notification or indicate.
     */
    private void checkCharacteristic(final BluetoothGattCharacteristic c) {
        // Runs on disconnect: clears the notification setting, drops mHRMcharac so sender threads
        // stop writing, and, if the characteristic is readable, issues a read on the GATT object
        // before the callback closes it.
        int charaProp = c.getProperties();

        setCharacteristicNotification(c, false);
        mHRMcharac = null;
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            if (c != null) {
                setCharacteristicNotification(c, false);
                mHRMcharac = null;
            }
            mBluetoothGatt.readCharacteristic(c);
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    public boolean setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Requires both adapter and GATT; sets local delivery, then writes the CCC value. Only the
        // measurement characteristic with enabled true gets ENABLE_NOTIFICATION_VALUE, and any
        // other characteristic is written DISABLE whatever enabled says.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
            return false;

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
        if (HEART_RATE_MEASUREMENT_CHARAC.equals(characteristic.getUuid())
                && enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // True means the write was queued, not that the device accepted it.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }



    /**
     * Asks BluetoothManager rather than mState; the starting value 5 is not STATE_CONNECTED, so
     * with no GATT object the answer is false.
     */
    public boolean isConnected(BluetoothDevice device) {
        int profileState = 5;
        if (mBluetoothGatt != null)
            profileState = mBluetoothManager.getConnectionState(device,
                    BluetoothGatt.GATT);

        return (profileState == BluetoothGatt.STATE_CONNECTED);
    }

    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    private void deviceVersionReport() {
        Intent intent = new Intent("DEVICE_VERSION_REPORT_ACTION");
        sendBroadcast(intent);
    }

    /**
     * Receivers compare the int extra with the BLE_* constants.
     */
    private void ble_status_broadcast(int ble_status) {
        Intent intent = new Intent(BLE_STATUS_BROADCAST);
        intent.putExtra(BLE_STATUS, ble_status);
        sendBroadcast(intent);
    }

    /**
     * Lets task objects hand results to a client handler; with a null handler the message is only
     * logged and dropped.
     */
    public void send_data_to_app(final Handler handler, final Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
        else
            Log.e(TAG, "handler is null");

    }

    /**
     * Sender body shared by both send paths: up to three writes of the same bytes, one second
     * apart, without waiting for a response.
     */
    private class cmdSendRunable implements Runnable {
        byte[] cmd;

        public cmdSendRunable(byte[] cmd) {
            this.cmd = cmd;
        }

        @Override
        public void run() {
            // An interrupt during the sleep ends the thread at once and skips the clear at the
            // end; this is how clearCmdToSend and clearSendThread stop a sender.
            int i = 0;
            for (i = 0; i < 3; i++) {
                String string1 = "";
                for (int j = 0; j < cmd.length; j++) {
                    string1 = string1 + Integer.toHexString(cmd[j] & 0xff)
                            + "  ";
                }
                Log.e("CMD SEND", "bytes:   " + string1);
                // If the write characteristic, GATT or adapter is missing, the attempt only logs
                // and does not sleep, so three failed attempts pass almost at once. The fields are
                // read once, since a disconnect clears them on the callback thread.
                BluetoothGattCharacteristic charac = mHRMcharac;
                BluetoothGatt gatt = mBluetoothGatt;
                if (charac != null
                        && gatt != null
                        && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // No-response writes, so the one-second sleep is the only pacing between
                    // attempts.
                    charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    charac.setValue(cmd);
                    gatt.writeCharacteristic(charac);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    Log.e(TAG, "send error");
                    if (charac == null)
                        Log.e(TAG, "mHRMcharac==null");
                    if (gatt == null)
                        Log.e(TAG, "mBluetoothGatt==null");
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        Log.e(TAG, "BluetoothAdapter not enable");
                    }
                }

            }
            // After three uninterrupted attempts the command is removed from the queue if it is
            // still the head; cmd[4] and cmd[6] are used as app and packet ids, so every command
            // needs at least seven bytes.
            if (i == 3)
                clearCmdToSend(cmd[4], cmd[6]);
        }
    }

    ;

    /**
     * 发送命令方法，命令依次由一个线程发送
     */

    Thread cmdSendThread = null;

    static {
        // Libraries for the native methods below load when the class is first used; if one is
        // missing, an UnsatisfiedLinkError stops the class from loading.
        System.loadLibrary("oxygen");
        System.loadLibrary("bloodsuger");
    }

    /**
     * FIFO send: a sender starts only when the queue goes from empty to one entry, and later
     * commands wait. Example: queue A, then B; only A is sent until clearCmdToSend removes A,
     * which starts B.
     */
    public synchronized void cmdToSend(byte[] cmd) {
        cmdToSendList.add(cmd);
        if (cmdToSendList.size() == 1) {
            cmdSendThread = new Thread(new cmdSendRunable(cmd));
            cmdSendThread.start();
        }
    }

    /**
     * Only the head is matched, so ids belonging to a later queued command are ignored; on a match
     * the head is removed, its sender interrupted, and the next command, if any, started.
     */
    public synchronized void clearCmdToSend(byte app_id, byte packet_id) {
        if (cmdToSendList.size() == 0)
            return;
        byte[] currentCmd = cmdToSendList.get(0);
        byte currentAppId = currentCmd[4];
        byte currenPacketId = currentCmd[6];
        if (currentAppId == app_id && currenPacketId == packet_id) {
            cmdToSendList.remove(0);
            cmdSendThread.interrupt();

            if (cmdToSendList.size() > 0) {
                cmdSendThread = new Thread(new cmdSendRunable(cmdToSendList.get(0)));
                cmdSendThread.start();
            }
        }
    }


    /**
     * 发送命令的方法
     */
    public void cmd_send(byte[] cmd) {
        // Unqueued path: every call starts its own sender at once, tracked under a CmdMapKey built
        // from cmd[4] and cmd[6]; a second command with the same key replaces the map entry, so
        // clearSendThread then interrupts only the newest.
        String string1 = "";
        for (int j = 0; j < cmd.length; j++) {
            string1 = string1 + Integer.toHexString(cmd[j] & 0xff) + "  ";
        }
        Log.e("cmd send", "bytes:   " + string1);
        Thread t1 = new Thread(new cmdSendRunable(cmd));
        CmdMapKey key = new CmdMapKey(cmd[4], cmd[6]);
        // When this sender finishes its three attempts it also calls clearCmdToSend, which removes
        // the queued head if that head has the same ids.
        cmdSendHashMap.put(key, t1);
        t1.start();
    }

    /**
     * 清除发送线程的方法
     */
    public void clearSendThread(CmdMapKey key) {
        // Interrupts and forgets the sender for this key; an unknown key does nothing, and lookup
        // relies on CmdMapKey equality.
        Thread t1 = cmdSendHashMap.get(key);
        if (t1 != null) {
            t1.interrupt();
            cmdSendHashMap.remove(key);
        }
    }



    /**
     * native 方法
     */
    public static native boolean getAllParam(byte[] table);

    public static native boolean getOneParam(byte[] table, int entry);

    public static native int getBsValue(double reg);

    public static native double[] CalSPO2(int[] red,
                                          int[] ir, int mode);

    /**
     * 存储log的方法
     *
     * @param log
     */
    private void storlog(String log) {
        // Each call starts a new StoreLogThread that writes one timestamped line ending in CRLF,
        // with /health/ as directory and /cmd.txt as file.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);
        StoreLogThread storeLogThread = new StoreLogThread();
        storeLogThread.setFileDir("/health/");
        storeLogThread.setFile("/cmd.txt");
        storeLogThread.setData(str + "  " + log + "\r\n");
        storeLogThread.start();
    }

    /**
     * IntentService requires a name for its worker thread.
     */
    public OnBLEService() {
        super("BLESERVICE");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started intents are only logged; the real work comes through the binder.
        Log.e("intent", intent + "");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
