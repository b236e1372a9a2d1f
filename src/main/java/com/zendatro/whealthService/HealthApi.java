/*
 * Gives apps one entry point to the bound BLE health service: it binds to OnBLEService, forwards
 * commands to that service's task objects, and returns results through handlers and callbacks.
 * There are two binding paths, a scan path used with an activity and handler and the main path,
 * and both set the same service reference on connection. Handlers and callbacks passed in are held
 * here until the service connects, then pushed into its tasks, while service broadcasts become
 * numbered callback events. It also drives the ECG test's step counter from library events and
 * tracks the lowest and highest RR interval.
 */
package com.zendatro.whealthService;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zendatro.whealthService.task.BsCalbrationEnum;
import com.neurosky.ecg.TGLibECGCallback;

public class HealthApi {
    private static final String TAG = "HealthApi";
    private static final String Version = "Va0.0.5";

    /**
     * These codes go in the first slot of the int[2] passed to EcgCallBack.onReceive. The second
     * slot holds the value, and ECG_END carries 0.
     */
    public static final int ECG_END = 1000;
    public static final int ECG_RRMAX = 1001;
    public static final int ECG_RRMIN = 1002;
    public static final int ECG_MOOD = 1003;
    public static final int ECG_HEARTRATE = 1004;
    public static final int ECG_HRV = 1005;
    public static final int ECG_BR = 1006;
    public static final int ECG_DATA = 1007;
    
    /**
     * Event codes for HealthApiCallBack.healthCallBack, except BLE_STATUS, which goes to
     * BleCallBack.
     */
    public static final int BIND_FINISHED           = 100;
    public static final int BLE_STATUS              = 101;
    public static final int BATTERY                 = 102;
    public static final int UPDATA_CON_INTERVAL_FAIL_ACTION = 103;
    public static final int QUERY_ECG_MODULE_EXIST = 104;
    public static final int INTENT_DEVICE_VERSION_SOFE = 105;
    public static final int INTENT_DEVICE_VERSION_HARD = 106;
    public static final int QUERY_BS_MODULE_EXIST = 107;
    
    public static final int BLE_BIND_FINISHED = 200;

    private Context mContext;
    private Intent serviceIntent;
    /**
     * Null until a service connection arrives. Every public command method dereferences it, so
     * calling one before BIND_FINISHED or BLE_BIND_FINISHED throws NullPointerException.
     */
    private OnBLEService mOnBleService;

    private HealthApiCallBack healthApiCallBack;
    private BleCallBack mbleCallBack;

    private Handler deviceListHandler;
    private Handler bpHandler;
    private Handler btHandler;
    private Handler oxHandler;
    private Handler bsHandler;
    private Activity mBleScanActivity;

    /**
     * The app's listener, distinct from ecgCallback below, which is the library listener that
     * feeds it.
     */
    private EcgCallBack ecgCallBack;
    /**
     * Running RR interval extremes; 0 means none has been seen since ecgStart.
     */
    private int rrmax = 0;
    private int rrmin = 0;
    
    public interface BleCallBack {
        void bleCallBack(final int what, final Object obj);
    }
    
    public void setBleCallBack(BleCallBack blecallback) {
        mbleCallBack = blecallback;
    }
    
    /**
     * Call setBleCallBack first, because the connection callback calls mbleCallBack without a null
     * check.
     */
    public void initBleScan(Activity activity, Handler handler) {
        mBleScanActivity = activity;
    	serviceIntent = new Intent(mBleScanActivity, OnBLEService.class);
		mBleScanActivity.bindService(serviceIntent, onServiceconBleScan, Context.BIND_AUTO_CREATE);
		deviceListHandler = handler;
    }
    
    /**
     * Must follow initBleScan, since it unbinds through the stored activity. Scanning afterwards
     * needs a new initBleScan.
     */
    public void recoverBleScan() {
    	mBleScanActivity.unbindService(onServiceconBleScan);
    	deviceListHandler = null;
    	mbleCallBack = null;
    	mBleScanActivity = null;
    }
    
    private ServiceConnection onServiceconBleScan = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			Log.e(TAG, "onServiceConnected");
			mOnBleService = ((OnBLEService.LocalBinder) rawBinder).getService();
			// The handler can only be pushed once the service exists, so deviceListHandler holds
			// it until this point.
			setDeviceListHandler(deviceListHandler);
	       	mbleCallBack.bleCallBack(BLE_BIND_FINISHED, null);
		}

		public void onServiceDisconnected(ComponentName classname) {
			setDeviceListHandler(null);
			mOnBleService = null;
		}
    };

    public interface HealthApiCallBack {
        void healthCallBack(final int what, final Object obj);
    }

    /**
     * Binds the service and registers for its broadcasts. The handlers are only stored here and
     * reach the service tasks in onServiceConnected.
     */
    public void init(Context context, HealthApiCallBack callback, Handler hndlr_bp, Handler hndlr_bt, Handler hndlr_ox, Handler hndlr_bs, EcgCallBack cb_ecg) {
        this.mContext=context;
        serviceIntent = new Intent(mContext, OnBLEService.class);
        mContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("BLE_STATUS_BROADCAST");
        filter.addAction("BATTERY_ACTION");
        filter.addAction("BS_MOUDEL_QUERY_ACTION");
        filter.addAction("INTENT_DEVICE_VERSION_HARD");
        filter.addAction("INTENT_DEVICE_VERSION_SOFE");
        filter.addAction("INTENT_ECG_MOUDEL_QUERY");
        filter.addAction("UPDATA_CON_INTERVAL_FAIL_ACTION");
        mContext.registerReceiver(BleServiceBroadcastReceiver, filter);

        healthApiCallBack = callback;
        bpHandler = hndlr_bp;
        btHandler = hndlr_bt;
        oxHandler = hndlr_ox;
        bsHandler = hndlr_bs;
        ecgCallBack = cb_ecg;
    }

    /**
     * Reverses init. The setter calls still go through mOnBleService, clearing the service-side
     * handlers and unbinding the ECG library listener.
     */
    public void recover() {
        mContext.unregisterReceiver(BleServiceBroadcastReceiver);
        mContext.unbindService(serviceConnection);

        setBpHandler(null);
        setBtHandler(null);
        setOxHandler(null);
        setBsHandler(null);
        setEcgCallBack(null);

        healthApiCallBack = null;
        bpHandler = null;
        btHandler = null;
        oxHandler = null;
        bsHandler = null;
        ecgCallBack = null;
        mContext=null;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.e(TAG, "onServiceConnected");
            mOnBleService = ((OnBLEService.LocalBinder) rawBinder).getService();
            // A failed BLE initialise is only logged: the handlers are still set and BIND_FINISHED
            // is still sent.
            if (!bleInitialize()) {
                Log.e(TAG, "bleService inital error");
            }

            setBpHandler(bpHandler);
            setBtHandler(btHandler);
            setOxHandler(oxHandler);
            setBsHandler(bsHandler);
            setEcgCallBack(ecgCallBack);

            healthApiCallBack.healthCallBack(BIND_FINISHED, null);
        }

        // Leaves mOnBleService and the stored handlers as they were when the service drops.
        public void onServiceDisconnected(ComponentName classname) {
        }
    };


    private BroadcastReceiver BleServiceBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // BLE status goes to mbleCallBack while one is set (recoverBleScan clears it), and
            // everything else to healthApiCallBack, which must be set before its broadcasts arrive.
            Log.e(TAG, intent.getAction());

            if (intent.getAction().equals("BLE_STATUS_BROADCAST")) {
            	int ble_status = intent.getIntExtra("BLE_STATUS", 0);
                if (mbleCallBack != null)
                    mbleCallBack.bleCallBack(BLE_STATUS, ble_status);
            }else if (intent.getAction().equals("BATTERY_ACTION")) {
                Bundle bundle = intent.getExtras();
                byte[] battery = bundle.getByteArray("BATTERY_VALUE");
                // Uses the bundle without a null check, so this broadcast must carry extras.
                healthApiCallBack.healthCallBack(BATTERY, battery);
            } else if (intent.getAction().equals("UPDATA_CON_INTERVAL_FAIL_ACTION")) {
                healthApiCallBack.healthCallBack(UPDATA_CON_INTERVAL_FAIL_ACTION, null);
            } else if (intent.getAction().equals("INTENT_ECG_MOUDEL_QUERY")) {
                Bundle bundle = intent.getExtras();
                byte modual = bundle.getByte("QUERY_ECG_MODULE_EXIT");
                Log.e("ecg", "modual = " + modual);
                healthApiCallBack.healthCallBack(QUERY_ECG_MODULE_EXIST, modual);
            } else if (intent.getAction().equals("INTENT_DEVICE_VERSION_SOFE")) {
                String sofeware = intent.getStringExtra("INTENT_DEVICE_VERSION_SOFE");
                healthApiCallBack.healthCallBack(INTENT_DEVICE_VERSION_SOFE, sofeware);
            } else if (intent.getAction().equals("INTENT_DEVICE_VERSION_HARD")) {
                String hardware = intent.getStringExtra("INTENT_DEVICE_VERSION_HARD");
                healthApiCallBack.healthCallBack(INTENT_DEVICE_VERSION_HARD, hardware);
            } else if (intent.getAction().equals("BS_MOUDEL_QUERY_ACTION")) {
                Bundle bundle = intent.getExtras();
                byte modual = bundle.getByte("QUERY_BS_MODULE_EXIT");
                Log.e("BS", "modual = " + modual);
                healthApiCallBack.healthCallBack(QUERY_BS_MODULE_EXIST, modual);
            }
        }
    };

    public static String getVersion() {
        return Version;
    }

    /**
     * Writes the service's field directly, which needs a connected service.
     */
    public void setDeviceListHandler(Handler mHandler) {
        Log.d(TAG, "Device List Handler set");
        mOnBleService.mDeviceListHandler = mHandler;
    }

    private boolean bleInitialize() {
    	return mOnBleService.mBle_task.ble_initialize();
    }

    public void bleScan(boolean enable) {
        mOnBleService.mBle_task.ble_scan(enable);
    }

    public boolean bleConnect(final String address) {
    	return mOnBleService.mBle_task.ble_connect(address);
    }

    public void bleDisconnect() {
    	mOnBleService.mBle_task.ble_disconnect();
    }

    private void setOxHandler(Handler mHandler) {
        Log.d(TAG, "OX Handler set");
        mOnBleService.mOx_task.setOxHandler(mHandler);
    }

    public void startOX() {
    	mOnBleService.mOx_task.startBloodOxygenTest();
    }

    public void stopOX() {
    	mOnBleService.mOx_task.stopBloodOxygenTest();
    }

    private void setBpHandler(Handler mHandler) {
        Log.d(TAG, "BP Handler set");
        mOnBleService.mBp_task.setBpHandler(mHandler);
    }

    public void startBP() {
    	mOnBleService.mBp_task.readCalibration();
    }

    public void stopBP() {
    	mOnBleService.mBp_task.stopTestPressure();
    }

    private void setBsHandler(Handler mHandler) {
        Log.d(TAG, "BP Handler set");
        mOnBleService.mBs_task.setBsHandler(mHandler);
    }

    /**
     * Runs the four blood sugar setup steps in this order: database, calibration, init, version
     * request.
     */
    public void bsStart(BsCalbrationEnum calbrationEnum) {
    	mOnBleService.mBs_task.init_bs_db();
    	mOnBleService.mBs_task.set_bs_calibration(calbrationEnum);
    	mOnBleService.mBs_task.bs_init();
    	mOnBleService.mBs_task.get_ver();
    }

    public void bsStop() {
    	mOnBleService.mBs_task.bs_stop();
    }

    public void bsQuery() {
    	mOnBleService.mBs_task.bs_query();
    }

    private void setBtHandler(Handler mHandler) {
        Log.d(TAG, "BP Handler set");
        mOnBleService.mBt_task.setBtHandler(mHandler);
    }

    public void startBT() {
    	mOnBleService.mBt_task.startBtTest();
    }

    private void ecgBindInit() {
    	mOnBleService.mEcg_task.ecgBindInit(ecgCallback);
    }

    private void ecgUnBindInit() {
    	mOnBleService.mEcg_task.ecgUnBindInit();
    }

    public void ecgQuery() {
    	mOnBleService.mEcg_task.ecgQuery();
    }

    /**
     * Resets the RR extremes so the first RR interval of the new test seeds both.
     */
    public void ecgStart() {
    	rrmin = 0;
    	rrmax = 0;

    	mOnBleService.mEcg_task.ecgStart();
    }

    public void ecgStop() {
    	mOnBleService.mEcg_task.ecgStop();
    }

    public int getEcgStep() {
        return mOnBleService.mEcg_task.getEcgStep();
    }

    private void setEcgStep(int ecgStep) {
    	mOnBleService.mEcg_task.setEcgStep(ecgStep);
    }

    public interface EcgCallBack {
        void onReceive(int[] arr);
    }

    /**
     * A null callback unbinds the library listener. Any other value binds ecgCallback, the library
     * listener, and the app's callback is kept only for forwarding from it.
     */
    private void setEcgCallBack(EcgCallBack callBack) {
        if (callBack == null) {
            ecgUnBindInit();
        }else{
            ecgBindInit();
        }
        ecgCallBack = callBack;
    }
    
    /**
     * Maps library event codes to ECG_* events and drives the test step. Heart rate moves step 2
     * to 3; heart age or mood moves 3 to 4 and 4 to 5. Heart rate at step 5 moves it to 6, stops
     * the test, and sends ECG_END before its heart-rate value.
     */
    private TGLibECGCallback ecgCallback = new TGLibECGCallback() {

        @Override
        public void dataReceived(int what, Object object) {
            // One array is reused for every event sent in a call, so a receiver that keeps it must
            // copy it before the next onReceive.
            int[] temp = new int[2];

            switch (what) {
                case 101: // heart rate
                    Log.i("HeartRate: ", object + "\n");

                    if (getEcgStep() == 2) {
                        setEcgStep(getEcgStep() + 1);
                    }else if (getEcgStep() == 5) {
                        setEcgStep(getEcgStep() + 1);

                        ecgStop();
                        temp[0] = ECG_END;
                        ecgCallBack.onReceive(temp);
                    }

                    temp[0] = ECG_HEARTRATE;
                    // The cast expects an Integer payload; any other type throws
                    // ClassCastException.
                    temp[1] = (Integer) object;
                    ecgCallBack.onReceive(temp);
                    break;
                case 103: // HRV
                    temp[0] = ECG_HRV;
                    temp[1] = (Integer) object;
                    ecgCallBack.onReceive(temp);
                    break;
                case 100: // raw ECG sample
                    Log.i(TAG, "ecg value = " + object);
                    temp[0] = ECG_DATA;
                    temp[1] = (Integer) object;
                    ecgCallBack.onReceive(temp);
                    break;

                case 107: // heart age
                    Log.i("HeartAge: ", object + "\n");

                    if (getEcgStep() == 3) {
                        setEcgStep(getEcgStep() + 1);
                    }else if (getEcgStep() == 4) {
                        setEcgStep(getEcgStep() + 1);
                    }
                    break;

                case 108: // robust heart rate
                    Log.i("Robust HR ", object + "\n");

                    temp[0] = ECG_BR;
                    temp[1] = (Integer) object;
                    ecgCallBack.onReceive(temp);
                    break;

                case 105: // mood
                    if (getEcgStep() == 3) {
                        setEcgStep(getEcgStep() + 1);
                    }else if (getEcgStep() == 4) {
                        setEcgStep(getEcgStep() + 1);
                    }

                    temp[0] = ECG_MOOD;
                    temp[1] = (Integer) object;
                    ecgCallBack.onReceive(temp);
                    break;

                case 106: // stress
                    Log.i("MSG_ECG_STRESS: ", object + "\n");
                    break;

                case 102: // RR interval
                    int rrint = (Integer) object;
                    // The first interval after ecgStart seeds both extremes and reports both;
                    // after that only a new extreme is reported. For example, intervals 800, 760,
                    // 850 give MAX 800 and MIN 800, then MIN 760, then MAX 850.
                    if ((rrmin == 0) || (rrmax == 0)) {
                        rrmax = rrmin = rrint;

                        temp[0] = ECG_RRMAX;
                        temp[1] = rrmax;
                        ecgCallBack.onReceive(temp);
                        temp[0] = ECG_RRMIN;
                        temp[1] = rrmin;
                        ecgCallBack.onReceive(temp);
                    }else{
                        if (rrmax < rrint) {
                            rrmax = rrint;
                            temp[0] = ECG_RRMAX;
                            temp[1] = rrmax;
                            ecgCallBack.onReceive(temp);
                        }

                        if (rrmin > rrint) {
                            rrmin = rrint;
                            temp[0] = ECG_RRMIN;
                            temp[1] = rrmin;
                            ecgCallBack.onReceive(temp);
                        }
                    }
                    break;

                case 99: // library error
                	Log.e(TAG, "lib mesg error");
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Returns nothing. Battery values reach the app as BATTERY events from the BATTERY_ACTION
     * broadcast.
     */
    public void batteryQuery() {
        mOnBleService.mBattery_task.batteryQuery();
    }
}
