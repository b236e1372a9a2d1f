/*
 * Runs a blood-sugar test as a stage machine driven by device replies passed to deal_bs. A get_ver
 * reply triggers checkBsPaper, a paper-in reply starts ADC sampling, and samples flow through
 * deal_bs_val until blood is detected and a result is computed. The first ten samples of a run are
 * averaged against bs_ver to tell a fresh paper from a used one; later samples become resistance
 * values, and 100 kept readings are mapped by NewCalBsThread through a row of the BsVal.db cursor.
 * Two calibration flows, set_bs_ver and get_jiaozhun, reuse the same ADC stream, chosen by
 * bs_data_type. Outcomes reach the app as Handler messages, one as a broadcast, and counters
 * persist across stops, so bs_init should run before each new measurement.
 */
package com.zendatro.whealthService.task;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Bs_task {
	
	static final String TAG = "BS_task";
	
	/**
	 * Message.what codes sent to the app's Handler by the send_* methods below; BS_PAPER_STATUS,
	 * BS_RESULT, BS_SET_VER_VAL, BS_SET_VER_RESULT and BS_JIAOYAN_RESULT carry a Bundle value, and
	 * the other codes that are sent carry none.
	 */
	public static final int BS_PAPER_STATUS = 1;
	public static final int BS_PAPER_CHECK_TIMEOUT = 2; //检测试纸超时 30s
	public static final int BS_PAPER_IS_READY = 3;      //空白试纸检测完成
	public static final int BS_BLOOD_CHECK_TIMEOUT = 4; //检测血样超时 60s
	public static final int BS_RESULT = 5;              //血样检测结果
	public static final int BS_TESTING_PAPER_OUT = 6; 
	public static final int BS_SET_VER_RESULT = 7; 
	public static final int BS_JIAOYAN_RESULT = 8;
	public static final int BS_PAPER_IS_USED = 9; 
	public static final int BS_GET_VER_FAIL = 10; 
	public static final int BS_MODUAL_EXIST = 11; 
	public static final int BS_SET_VER_VAL = 12; 
	public static final int BS_BLOOD_IN_DETECTED = 13; 
	
	/**
	 * Values of BsStage, which gates reply handling: a version reply moves on to the paper check
	 * only in GET_VER, paper events act only in CHECK_PAPER, CHECK_BLOOD or CAL, and normal ADC
	 * samples are used only in CHECK_BLOOD or CAL.
	 */
	private static final int BS_STAGE_IDLE = 0;
	private static final int BS_STAGE_GET_VER = 1;
	private static final int BS_STAGE_CHECK_PAPER = 2;
	private static final int BS_STAGE_CHECK_BLOOD = 3; //检测是否进血
	private static final int BS_STAGE_CAL = 4; //得到结果
	/**
	 * Sub-state used only while BsStage is CHECK_PAPER: IDLE reports the first paper event to the
	 * app, while HAS and NO wait for a paper-in event to start sampling.
	 */
	private static final int BS_STAGE_CHECK_PAPER_SUBIDLE = 0;
	private static final int BS_STAGE_CHECK_PAPER_SUBHAS = 1;
	private static final int BS_STAGE_CHECK_PAPER_SUBNO = 2;
	/**
	 * Paper byte as it arrives in a BS_CHECK_PAPER reply and is echoed back in the ack.
	 */
	public static final byte PAPER_OUT = 0;
	public static final byte PAPER_IN = 1;
	
	//set ver result
	public static final byte SETVER_FAIL = 0;
	public static final byte SETVER_SUCCESS = 1;
	
	
	/**
	 * Values of bs_data_type, which decides which handler in deal_bs gets ADC samples; bs_init
	 * resets it to normal.
	 */
	private static final int BS_DATA_TYPE_NORMAL = 0;
	private static final int BS_DATA_TYPE_SET_VER = 1;
	private static final int BS_DATA_TYPE_JIAOYAN = 2;
	private int bs_data_type = BS_DATA_TYPE_NORMAL;
	
	/**
	 * Holds the running sum of the first ten samples of a run, then their rounded average, which
	 * deal_bs_val compares with bs_ver.
	 */
	private int bs_paper_ok = 0;        //check paper less than some values when paper in
	/**
	 * Baseline every resistance is computed against: read from the device by get_ver, or rebuilt
	 * as an average by set_bs_ver.
	 */
	private int bs_ver = 0;
	/**
	 * Counts ADC samples since the last reset; bs_stop leaves it alone, only bs_init, set_bs_ver
	 * and get_jiaozhun clear it.
	 */
	private int bs_val_counts = 0;
	/**
	 * Counts samples handled in the CAL stage; reaching 600 ends the run with a zero result.
	 */
	private int bs_val_cal_counts = 0;
	private double bs_min_val  = 2000;
	private int bs_min_val_cmp  = 0;
	private int BsStage = BS_STAGE_IDLE;
	private int BsStageCheckPaperSub = 0;
	private Timer check_paper_in_timer;
	private Timer bloodInTimer;
	private Timer getverTimer;
	private OnBLEService monBLEService;
	private Handler mHandler;	
	/**
	 * Version requests sent in the current retry sequence; the retry timer stops requesting once
	 * it exceeds 3.
	 */
	private int getvercounts = 0;
	
	ArrayList<Double> bs_data = new ArrayList<Double>();
	
	/**
	 * Opened by init_bs_db; the cursor spans every row of BsValueAll and is repositioned by
	 * get_bs_value_result on the calculation thread.
	 */
	SQLiteDatabase database ;
	Cursor cursor ;
	AssetsDatabaseManager databaseManager ;
	
	/**
	 * Set by startBsAdc and used as the log folder name, so all samples of one run go to one file.
	 */
	private String dateTime;
	
	public Bs_task(OnBLEService onBLEService){
		monBLEService = onBLEService;
	}
	/**
	 * Must run before a result is calculated, since get_bs_value_result reads through the cursor
	 * opened here.
	 */
	public void init_bs_db(){
		AssetsDatabaseManager.initManager(monBLEService.getApplication());
		databaseManager = AssetsDatabaseManager.getManager();
		database = databaseManager.getDatabase("BsVal.db");
		cursor = database.query("BsValueAll", null, null, null, null, null, null);
	}
	
	public void setBsHandler(Handler handler){
		mHandler = handler;
	}
	
	/**
	 * Resets run state but not the timers, the calibration or the handler; without it the sample
	 * counters continue from the last run and the first-ten-sample paper check is skipped.
	 */
	public void bs_init(){
		BsStage              = BS_STAGE_IDLE;
		BsStageCheckPaperSub = BS_STAGE_CHECK_PAPER_SUBIDLE;
		bs_ver               = 0;
		bs_val_counts        = 0;
		bs_val_cal_counts    = 0;
		bs_min_val           = 2000;
		bs_min_val_cmp       = 0;
		getvercounts         = 0;
		bs_paper_ok          = 0;
		set_bsDataType(BS_DATA_TYPE_NORMAL);
		bs_data.clear();
	}
	


	/**
	 * Timers are cancelled only when BsStage still matches them, so callers that change the stage
	 * first must cancel bloodInTimer themselves. The ADC stop command is sent in every case, even
	 * when idle.
	 */
	public void bs_stop(){
		if((BsStage == BS_STAGE_CHECK_BLOOD) && (bloodInTimer != null)){
			bloodInTimer.cancel();
			bloodInTimer = null;
		}
		
		if((BsStage == BS_STAGE_CHECK_PAPER) && (check_paper_in_timer != null)){
			check_paper_in_timer.cancel();
			check_paper_in_timer = null;
		}
		
		BsStage = BS_STAGE_IDLE;
		BsStageCheckPaperSub = BS_STAGE_CHECK_PAPER_SUBIDLE;
		Log.e(TAG,"button stop");
		Log.e(TAG,"stopBsAdc() called  7");
		stopBsAdc();
	}
		/**
		 * The index from OnBLEService.getBsValue is applied as a relative move from the first row,
		 * so index 5 lands on the sixth row, and the column read is the one named by
		 * calibration.toString(). Returns 0 for a null calibration or no matching row.
		 */
		private double get_bs_value_result(BsCalbrationEnum calibration,double reg_value) {
			if (calibration == null) {
				Log.e(TAG, "calibration is null");
				return 0;
			}
			double result = 0;
			int index = 0;
			
				Log.e(TAG, "query reg val  = " + reg_value);
				index = OnBLEService.getBsValue(reg_value);
				Log.e(TAG,"bs index = " + index);
				cursor.moveToFirst();
				// 300 means no matching row in the table
				if(index != 300){
					cursor.move(index);
					result = cursor.getDouble(cursor.getColumnIndex(calibration.toString()));
					Log.e("","get data from table bs value  is " + result);
				}
			
			return result;
		}
		
	/**
	 * 
	 * @param type 设置标定传回的数据类型
	 */
	private void set_bsDataType(int type){
		// Takes effect on the next ADC sample that deal_bs handles.
		bs_data_type = type;
	}
	
	/**
	 * 电生理活性精度标定
	 */
	public void get_jiaozhun(){
		// Asks for a fresh bs_ver and routes samples to deal_bs_val_jianyan. getvercounts is
		// zeroed after get_ver has already counted the first request, so this sequence can send
		// five version requests before the failure message, not four. A version reply still in
		// GET_VER also starts checkBsPaper.
		get_ver();
		bs_val_counts = 0;
		getvercounts  = 0;
		set_bsDataType(BS_DATA_TYPE_JIAOYAN);
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_ADC_START});
	}
	/**
	   * 设置血糖的标定值
	   */
	public void set_bs_ver(){
		// Zeroed so deal_bs_val_setVer can sum the next ten samples into it; the average is only
		// reported, and bs_setver is what sends a value back.
		bs_ver = 0;
		bs_val_counts = 0;
		set_bsDataType(BS_DATA_TYPE_SET_VER);
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_ADC_START});
	}

	private void timeout_deal(){
		// Resets only the stage fields; timers and the ADC are left as they are.
		BsStage = BS_STAGE_IDLE;
		BsStageCheckPaperSub = BS_STAGE_CHECK_PAPER_SUBIDLE;
	}
	
	public void bs_query(){
		Log.e(TAG,"bs_query is called");
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_QUERY});
	}
	
	/**
	 * Each call sends one BS_GET_VER request and arms a 500 ms retry. From getvercounts 0,
	 * requests go out at counts 1 to 4, the retry after count 4 sends nothing, and the failure
	 * message goes out with the fourth request rather than after its wait. A reply in deal_bs
	 * cancels the pending retry.
	 */
	public void get_ver(){
		BsStage = BS_STAGE_GET_VER;
		getvercounts++;
		if(getverTimer == null){
			getverTimer = new Timer();
		}
		final Timer retryTimer = getverTimer;
		getverTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Cancelled, which ends its thread, and cleared before the retry so that get_ver
				// creates a new Timer. A cancelled Timer cannot schedule again.
				retryTimer.cancel();
				getverTimer = null;
				if(getvercounts <= 3)
				    get_ver();
			}
		}, 500);
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_GET_VER});
		
		if(getvercounts == 4){
			send_getverFail();
		}
	}
	
	public void checkBsPaper(){
		BsStage = BS_STAGE_CHECK_PAPER;
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_CHECK_PAPER});
	}
	/**
	 * 开启血糖扫描
	 */
	public void startBsAdc(){
		 // Enters CHECK_BLOOD and starts sampling; if no blood is detected within 60 s the timer
		 // resets the stage and reports BS_BLOOD_CHECK_TIMEOUT.
		 dateTime = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss").format(new Date());  
		BsStage = BS_STAGE_CHECK_BLOOD;
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_ADC_START});
		if(bloodInTimer == null)
			bloodInTimer = new Timer();
		bloodInTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				timeout_deal();
				send_check_blood_timeout();
							
			}
		}, 60000);
	}
	public void stopBsAdc(){
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_ADC_STOP});
	}
	/**
	 * Sent for every BS_CHECK_PAPER reply, whatever the stage.
	 */
	private void bsPaper_ack(byte in_out){
		monBLEService.mCommunicate.generatePack(Protocol.CMD_ACK, new byte[]{Protocol.RESPONSE_BLOOD_SUGAR, in_out});
	}
	
	/**
	 * Sends bs_ver+add as two big-endian bytes, keeping only the low 16 bits; bs_ver 600 and add 5
	 * give 605 = 0x025D, sent as 0x02 then 0x5D.
	 */
	public void bs_setver(int add){
		byte [] ver = new byte[2];
		ver[0] = (byte)((bs_ver+add) >> 8 & 0xff);
		ver[1] = (byte)((bs_ver+add) & 0xff);
		monBLEService.mCommunicate.generatePack(Protocol.BLOOD_SUGAR, new byte[]{Protocol.BS_SET_VER,ver[0],ver[1]});
	}
	
	
	
	
	
	/**
	 * Like the other senders, this goes through OnBLEService.send_data_to_app to the handler set
	 * by setBsHandler.
	 */
	private void send_initpaper_status(byte status){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_PAPER_STATUS;
		Bundle bundle = new Bundle();
		bundle.putByte("initpaperStatus", status);
		bsData_msg.setData(bundle);
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_check_paper_timeout(){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_PAPER_CHECK_TIMEOUT;		
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_check_blood_timeout(){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_BLOOD_CHECK_TIMEOUT;		
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_testint_paper_out(){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_TESTING_PAPER_OUT;		
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_bs_result(double data){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_RESULT;		
		Bundle bundle = new Bundle();
		bundle.putDouble("bsresult", data);
		bsData_msg.setData(bundle);
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_paperIsReady(){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_PAPER_IS_READY;
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_paperIsUsed(){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_PAPER_IS_USED;
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_boodInDetected(){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_BLOOD_IN_DETECTED;
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_getverFail(){
		Message bsData_msg = new Message();
		bsData_msg.what = BS_GET_VER_FAIL;
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	/**
	 * Unlike the other senders, this goes out as a broadcast with action BS_MOUDEL_QUERY_ACTION,
	 * so a receiver must register for that action rather than rely on mHandler.
	 */
	private void send_modual_exist(byte data){
		Intent intent = new Intent("BS_MOUDEL_QUERY_ACTION");
		Bundle bundle = new Bundle();
		bundle.putByte("QUERY_BS_MODULE_EXIT", data);
		intent.putExtras(bundle);
		monBLEService.sendBroadcast(intent);
	}

	private void send_setver_val(int result){
		Log.e(TAG,"get ver result is "+result);
		Message bsData_msg = new Message();
		bsData_msg.what = BS_SET_VER_VAL;
		Bundle bundle = new Bundle();
		bundle.putInt("bsetverval", result);
		bsData_msg.setData(bundle);
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	private void send_setver_result(byte result){
		Log.e(TAG,"set ver result is "+result);
		Message bsData_msg = new Message();
		bsData_msg.what = BS_SET_VER_RESULT;
		Bundle bundle = new Bundle();
		bundle.putByte("bsetverresult", result);
		bsData_msg.setData(bundle);
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
    private void send_jiaoyan_result(double result){
        Log.e(TAG,"set ver result is "+result);
    	Message bsData_msg = new Message();
		bsData_msg.what = BS_JIAOYAN_RESULT;
		Bundle bundle = new Bundle();
		bundle.putDouble("bsgetjiaoyanresult", result);
		bsData_msg.setData(bundle);
		monBLEService.send_data_to_app(mHandler, bsData_msg);
	}
	
	/**
	 * data[0] is the command code and the payload follows, two big-endian bytes for version and
	 * ADC replies. Synchronized on this object, so replies and the end of NewCalBsThread never
	 * interleave on the stage and timers.
	 */
	public synchronized void deal_bs(byte [] data){
		byte [] data_prase = new byte[2];
		switch(data[0]){
		case Protocol.BS_QUERY:		
			Log.e(TAG,"query answer "+data[1]);
			send_modual_exist(data[1]);
			break;
		case Protocol.BS_GET_VER:
			// The reply arrived, so the pending retry is dropped; otherwise get_ver would send
			// another request 500 ms later.
			if(getverTimer != null){
				getverTimer.cancel();
				getverTimer = null;
			}
			bs_ver = (((data[1] & ~0) << 8) + (data[2] & 0xff));
			Log.e(TAG,"read bs_ver = "+bs_ver);
			if(BsStage == BS_STAGE_GET_VER){
				checkBsPaper();
			}
			break;
		case Protocol.BS_CHECK_PAPER:
			bsPaper_ack(data[1]);
			deal_paper_status_change(data[1]);
			break;
		case Protocol.BS_ADC_START:
			// Normal samples are used only during CHECK_BLOOD or CAL, while calibration samples
			// are used in any stage.
			if(bs_data_type == BS_DATA_TYPE_NORMAL){
				if((BsStage == BS_STAGE_CHECK_BLOOD) || (BsStage == BS_STAGE_CAL)){
					data_prase = new byte[2];
					System.arraycopy(data, 1, data_prase, 0, 2);
					// With bs_ver 0 every resistance below would be 0 and never pass the (0, 2000)
					// test, so a fixed 619 is used instead.
					if(bs_ver == 0){
						bs_ver = 619;
						Log.e(TAG,"bs_ver is not readed");
					}deal_bs_val(data_prase);
				}
			}else if(bs_data_type == BS_DATA_TYPE_SET_VER){
				data_prase = new byte[2];
				System.arraycopy(data, 1, data_prase, 0, 2);
				deal_bs_val_setVer(data_prase);
				
			}else if(bs_data_type == BS_DATA_TYPE_JIAOYAN){
			    data_prase = new byte[2];
				System.arraycopy(data, 1, data_prase, 0, 2);
				deal_bs_val_jianyan(data_prase);
			    
			}
			break;
		case Protocol.BS_SET_VER:
			send_setver_result(data[1]);
			break;
		}
	}
	/**
	 * Starting from the zero set by set_bs_ver, samples 1 to 10 are summed into bs_ver; the 11th
	 * is not added but triggers (sum+4)/10, the ADC stop and the report, and later samples are
	 * ignored. Sum 6005 gives 6009/10 = 600.
	 */
	private void deal_bs_val_setVer(byte [] data){
		int bs_val = (((data[0] & ~0) << 8) + (data[1] & 0xff));
		bs_val_counts++;
		if(bs_val_counts < 11){
			bs_ver += bs_val;
		}else if(bs_val_counts == 11){
			byte [] ver = new byte[2];
			bs_ver = (bs_ver+4)/10;
			Log.e(TAG,"get bs_ver=" + bs_ver);
			
			Log.e(TAG,"stopBsAdc() called  8");
			stopBsAdc();
			send_setver_val(bs_ver);
		}
	}
		
	/**
	 * Only the first sample after get_jiaozhun counts: it stops the ADC and reports
	 * bs_ver*110.0/(bs_val-bs_ver), or 0 when the two are equal. bs_ver 600 and bs_val 650 give
	 * 66000/50 = 1320.
	 */
	private void deal_bs_val_jianyan(byte [] data){
	    double bs_resistance = 0;
	    
        bs_val_counts++;
        if(bs_val_counts == 1){
            Log.e(TAG,"stopBsAdc() called  2");
            stopBsAdc();
            int bs_val = (((data[0] & ~0) << 8) + (data[1] & 0xff));
            Log.e(TAG,"bs_ver = "+bs_ver);
            Log.e(TAG,"bs_val = "+bs_val);
            if((bs_val - bs_ver )!= 0){
                bs_resistance = bs_ver * 110.0 / (bs_val - bs_ver);
            }
            Log.e(TAG,"bs_resistance="+bs_resistance);
           
            send_jiaoyan_result(bs_resistance);
        }
	}
	/**
	 * Handles normal samples in phases by bs_val_counts: samples 1 to 10 are summed, the 11th
	 * decides whether the paper is fresh, samples 12 to 599 in CHECK_BLOOD look for blood, and
	 * later CAL samples are collected for the result.
	 */
	private void deal_bs_val(byte [] data){
		double bs_resistance = 0;
		int bs_val = (((data[0] & ~0) << 8) + (data[1] & 0xff));
		Log.e(TAG,"bs_val = "+bs_val);
		bs_val_counts++;		
		if(bs_val_counts < 11){
			bs_paper_ok+=bs_val;
		}else if(bs_val_counts == 11){
			// Rounded average of samples 1 to 10, without the 11th sample's value; sum 6195 gives
			// 6199/10 = 619 and sum 6196 gives 620.
			bs_paper_ok = (bs_paper_ok+4)/10;
			Log.e(TAG,"bs_paper_ok="+bs_paper_ok);
			if(bs_paper_ok == bs_ver){
				send_paperIsReady();
			}else{
				// Int arithmetic, truncated before it becomes a double. bs_ver 619 with average
				// 700 gives 68090/81 = 840, under 2000, so the paper is reported used; average 629
				// gives 68090/10 = 6809, so it is reported ready. Math.abs treats an average below
				// bs_ver the same way.
				bs_resistance = bs_ver *110 /(bs_paper_ok - bs_ver);
				if(Math.abs(bs_resistance) < 2000){
					send_paperIsUsed();
					Log.e(TAG,"stopBsAdc() called  3");
					bs_stop();
					if(bloodInTimer != null){
						bloodInTimer.cancel();
						bloodInTimer = null;
					}
				}else{
					send_paperIsReady();
				}
			}
		}else if((bs_val_counts > 11) && (bs_val_counts < 600) && (BsStage == BS_STAGE_CHECK_BLOOD)){
			// Blood counts as present once a resistance falls strictly between 0 and 2000,
			// computed here with int division unlike the CAL branch's 110.0. bs_ver 619 and bs_val
			// 700 give 840, so the stage becomes CAL and the 60 s timer is cancelled.
			if((bs_val  - bs_ver) != 0){
				bs_resistance = (bs_ver *110)/(bs_val - bs_ver);
			}
			
			Log.e(TAG,"bs_resistance="+bs_resistance);
			if((bs_resistance < 2000) && (bs_resistance > 0)){
				BsStage = BS_STAGE_CAL;
				send_boodInDetected();
				if(bloodInTimer != null){
					bloodInTimer.cancel();
					bloodInTimer = null;
				}
			}
			// Sample 599 handled in this branch ends the run with a blood timeout, even when that
			// same sample has just detected blood.
			if(bs_val_counts == 599){
				Log.e(TAG,"dixue timeout stop");
				Log.e(TAG,"stopBsAdc() called  4");
				bs_stop();
				send_check_blood_timeout();
			}
		}else if(BsStage == BS_STAGE_CAL)
		{
			bs_val_cal_counts++;
			// Floating-point here, so 68090/81 keeps its fraction as 840.6 instead of 840.
			if((bs_val - bs_ver )!= 0){
				bs_resistance = bs_ver * 110.0 / (bs_val - bs_ver);
			}
			
			Log.e(TAG,"cal bs_resistance="+bs_resistance);
			if( (bs_resistance < 2000) && (bs_resistance > 0)){
				Log.e("yy", "bs_data 1="+bs_data.toString());
				// A reading below every kept value restarts the list with it alone, so the list
				// holds readings since the latest new minimum; kept [900, 950] and reading 880
				// leave [880], and a following 920 gives [880, 920].
				if((bs_data.size() > 0) && (bs_resistance < Collections.min(bs_data))){
					bs_data.clear();
				}
				bs_data.add(bs_resistance);
				Log.e("yy", "bs_data 2 size="+bs_data.size());
				// The result is computed once, when exactly 100 readings have been kept. The
				// thread gets a copy, since readings keep arriving while it runs.
				if(bs_data.size() == 100)
				{
					new NewCalBsThread(new ArrayList<Double>(bs_data)).start();     //start caculate patameter
				}
			}
			
			// The count covers every CAL sample, including those out of range, and is checked
			// on each of them.
			if(bs_val_cal_counts == 600){
				Log.e(TAG,"bs_val_cal_counts = " +bs_val_cal_counts);
				send_result(0);
				Log.e(TAG,"stopBsAdc() called  5");
				bs_stop();
				Log.e(TAG,"normal stop");
			}
		}	
		
	    // Runs for every normal sample, whichever branch ran, starting one StoreThread per line;
	    // the resistance is 0 when none was computed.
	    saveResistance(bs_resistance,bs_val);
	}
	
	private void saveResistance(double bs_resistance,int bs_val){
	    StoreThread storeThread1 = new StoreThread();
        // Path is external storage plus /BS/<dateTime>/BS.txt, so one run's lines share a file.
        storeThread1.setFileDir("/BS/"+dateTime);
        storeThread1.setFile("/BS.txt");
        storeThread1.setData(getTime()+"    " + bs_resistance+"     " + bs_val +"\n");
        storeThread1.start();
	}
	
	/**
	 * Appends str to fileDir+fileR under external storage, creating folders and file first;
	 * setFileDir, setFile and setData must all be called before start. On an I/O error the trace
	 * is printed and the line is lost.
	 */
	class StoreThread extends Thread {
		private String fileDir;
		private String fileR;
		private String str;

		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			super.run();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+fileDir;
			
			File file = new File(path);
			if(!file.exists()){
				file.mkdirs();
			}
			file = new File(path + fileR);
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			FileOutputStream outputStream = null;
			try {
				// Opened in append mode, so each thread adds its line after the earlier ones in
				// the file.
				outputStream = new FileOutputStream(file, true);
				outputStream.write(str.getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(outputStream != null){
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
		public void setFile(String file){
			fileR = file;
		}
		
		public void setFileDir(String dir){
			fileDir = dir;
		}
		
		public void setData(String data){
			str = data;
		}
	}
	/**
	 * Shared by the sampling and result threads; SimpleDateFormat is not thread-safe, so getTime
	 * is synchronized.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss"); 
    private synchronized String getTime(){
    	return sdf.format(new Date());
    }
	private void send_result(double result){			
		send_bs_result(result);
	}
	
	/**
	 * Names the table column read by get_bs_value_result; C20 unless set_bs_calibration changes
	 * it.
	 */
	private BsCalbrationEnum Bs_calibration = BsCalbrationEnum.C20;   
    public void set_bs_calibration(BsCalbrationEnum calibration) {
		Bs_calibration = calibration;
	}
	
	
	
	/**
	 * In IDLE or GET_VER a paper event is only acknowledged by deal_bs and otherwise ignored.
	 */
	private void deal_paper_status_change(byte data){

		Log.e(TAG,"BsStage = "+BsStage);
		Log.e(TAG,"BsStageCheckPaperSub =" +BsStageCheckPaperSub);
		switch(BsStage){
		case BS_STAGE_CHECK_PAPER:
			deal_checkPaperStage(data);
			break;
		case BS_STAGE_CHECK_BLOOD:
		case BS_STAGE_CAL:
			if(data == PAPER_OUT){
				BsStage = BS_STAGE_IDLE;
				BsStageCheckPaperSub = BS_STAGE_CHECK_PAPER_SUBIDLE;
				Log.e(TAG,"stopBsAdc() called  6");
				bs_stop();
				Log.e(TAG,"testing paper out stop");
				send_testint_paper_out();
				// BsStage was set to idle above, so bs_stop skipped bloodInTimer; it is cancelled
				// here instead.
				if(bloodInTimer != null){
					bloodInTimer.cancel();
					bloodInTimer = null;
				}
					
			}
			break;
		}
	}
	
		
	/**
	 * With sub-state IDLE the first paper event decides the run: paper in starts sampling, paper
	 * out stops, and the app gets the byte either way. After paper_repeat_in(false), only paper in
	 * matters; it cancels the 30 s wait and starts sampling.
	 */
	private void deal_checkPaperStage(byte data){
		Log.e(TAG,"data is "+data);
		Log.e(TAG,""+BsStageCheckPaperSub);
		switch(BsStageCheckPaperSub){
		case BS_STAGE_CHECK_PAPER_SUBIDLE:
			if(data == PAPER_OUT){
				bs_stop();
			}else{
				
				startBsAdc();
			}
			Log.e(TAG,"send_initpaper_status + " + data);
			send_initpaper_status(data);
			break;
		case BS_STAGE_CHECK_PAPER_SUBHAS:
		case BS_STAGE_CHECK_PAPER_SUBNO:
			if(data == PAPER_IN){
				if(check_paper_in_timer != null){
					check_paper_in_timer.cancel();
					check_paper_in_timer = null;
				}
				startBsAdc();
			}
			break;
		}
	}
	
	/**
	 * true starts sampling at once; false waits up to 30 s for a paper-in event, after which the
	 * stage resets and BS_PAPER_CHECK_TIMEOUT is sent.
	 */
	public void paper_repeat_in(boolean repeat){
		if(repeat){
			
			startBsAdc();
		}else{
			BsStageCheckPaperSub = BS_STAGE_CHECK_PAPER_SUBHAS;
			if(check_paper_in_timer == null){
				check_paper_in_timer = new Timer();
			}
			check_paper_in_timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					timeout_deal();
					send_check_paper_timeout();
								
				}
			}, 30000);
		}
	}
	
	/**
	 * Extrapolates from the first and last kept readings as first + 9.25*(last - first); first 500
	 * and last 520 give 500 + 185 = 685, which is then looked up in the table.
	 */
	private double new_cal_bs(ArrayList<Double> data){
		double reg=0,result =0;	
		
		reg = (data.get(data.size()-1) - data.get(0)) * 9.25 + data.get(0);
		Log.e("yy", "new_cal_bs reg="+reg);
		result = get_bs_value_result(Bs_calibration, reg);
		
		return result;
	}
	
	/**
	 * Computes and reports the result off the reply thread, then stops the run; its log line has 0
	 * in the ADC column.
	 */
	class NewCalBsThread extends Thread {
		
		private ArrayList<Double> data;		
		
		public NewCalBsThread(ArrayList<Double> data) {
			this.data = data;
		}
		
		@Override
		public void run() {
			super.run();
			double result =  0;
			
			// Runs on its own thread while samples keep arriving, on a copy of the kept readings.
			result = new_cal_bs(data);
			
			saveResistance(result, 0);
			// The stage and timers are changed under the same lock as deal_bs.
			synchronized (Bs_task.this) {
				send_result(result);
				
				Log.e(TAG,"stopBsAdc() called  9");
				bs_stop();
			}
		}
	}
}
