/*
 * Collects body and ambient temperature readings, takes a filtered median, corrects it and posts
 * one result per test through the service to the Handler set by setBtHandler. startBtTest empties
 * both lists and sends a TEMPERATURE frame with a one-byte zero payload. Each deal_bt call then
 * adds two samples to each list.
 */
package com.zendatro.whealthService.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendatro.whealthService.OnBLEService;
import com.zendatro.whealthService.Protocol;

import java.util.ArrayList;
import java.util.List;

public class BT_task {
	 static final String TAG = "BT_task";

	private OnBLEService monBLEService;
	
	public final static int BT_RESULT = 0x11;
	
	List<Integer> BTList = new ArrayList<Integer>();
	List<Integer> ETList = new ArrayList<Integer>();

	
	protected int tempratureEv_s, bloodsugarData, bloodoxygenData;

	protected int tempratureEv_f; 
	protected int tempratureBd_s, tempratureBd_f;
	
	protected int battary_value;
	private Handler mHandler;
	
	public BT_task(OnBLEService mBleService){
		monBLEService = mBleService;
	}
	
	//开发者预留与上层交互接口
	public void setBtHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	private void btInit(){
		ETList.clear();
		BTList.clear();
	}
	
	public void startBtTest(){
		
		btInit();
		this.monBLEService.mCommunicate.generatePack(Protocol.TEMPERATURE,
				new byte[1]);	
	}
	
	// BT data
	public void deal_bt(byte[] data) {
		
		// The payload holds four little-endian 16-bit raw values: body and ambient at bytes 0–3,
		// then a second pair at bytes 4–7, so at least 8 bytes are needed.
		tempratureBd_f = (data[1] & 0x000000FF) << 8;
		tempratureBd_f += (data[0] & 0x000000FF);
		tempratureEv_f = (data[3] & 0x000000FF) << 8;
		tempratureEv_f += (data[2] & 0x000000FF);
		tempratureBd_s = (data[5] & 0x000000FF) << 8;
		tempratureBd_s += (data[4] & 0x000000FF);
		tempratureEv_s = (data[7] & 0x000000FF) << 8;
		tempratureEv_s += (data[6] & 0x000000FF);
		
		double tempBT = 0;
		double tempET = 0;

		// List sizes go 0, 2, 4, 6, and the result is built at 6. A fourth call still passes the
		// check and grows the lists to 8 with no result, and later calls are ignored until
		// startBtTest clears the lists.
		if(ETList.size() <= 6){ //数据滤波

			ETList.add(tempratureEv_f);
			BTList.add(tempratureBd_f);
			ETList.add(tempratureEv_s);
			BTList.add(tempratureBd_s);
			if(ETList.size() == 6){

				int TBT = getTemp(BTList);
				int EBT = getTemp(ETList);
				tempBT = transferTemp(TBT);
				tempET = transferTemp(EBT);
				// In this band, a nonzero ambient reading within 15.5–35.5 first lowers the value,
				// and then a sixth-degree polynomial maps it. Other bands add piecewise offsets:
				// for example, 40.0 gives 40 + 0.5*1.4 + 1.314 = 42.014.
				if(tempBT > 29.5 && tempBT < 38.5){//keep the body core temperature
					if(tempET <25.5 && tempET >15.5 && EBT != 0){
						tempBT = (tempBT-(0.8*tempET*0.047))/0.953;
					}
					else if(tempET <35.5 && tempET >=25.5 && EBT != 0){
						tempBT = (tempBT-(0.8*tempET*0.047))/0.953;
					}
					tempBT = -0.000125*Math.pow(tempBT,6) + 0.0283429488*Math.pow(tempBT,5) - 2.67004808 * Math.pow(tempBT,4) +
							133.762569*Math.pow(tempBT,3) - 3758.41829*Math.pow(tempBT,2) + 56155.4892 * tempBT - 348548.755 + tempBT + 0.5;
				}
				else if(tempBT < 31.6){//cold compensation

					// Reached only for 29.5 and below, because higher values under 31.6 already
					// took the first branch.
					tempBT = tempBT+4.4;
				}
				else if(tempBT >= 38.5 && tempBT < 43.0){
					tempBT = tempBT + 0.5*(tempBT-38.6) +1.314;

				}
				else if(tempBT >= 43.0 && tempBT < 48.0){
					tempBT = tempBT + 0.3*(tempBT-43.158) +1.842;

				}
				else if(tempBT >= 48.0 && tempBT < 52.0){
					tempBT = tempBT + 1.0*(tempBT-47.854) +2.146;

				}
				else if(tempBT >= 52.0 && tempBT < 57.0){
					tempBT = tempBT + 0.4*(tempBT-51.87) +3.13;

				}
				else if(tempBT >= 57.0 && tempBT < 61.0){
					tempBT = tempBT + 0.4*(tempBT-56.486) +3.514;
				}
				else if(tempBT >= 61.0 && tempBT < 65.0){
					tempBT = tempBT + 1.2*(tempBT-61.258) +3.742;

				}
				else if(tempBT >= 65.0){
					tempBT = tempBT+5.0;

				}
				Log.e(TAG, "tempBT =" + tempBT);
				send_bt_result(tempBT);

			}
		}
	}
	
	//整理数据, 发送给Handler
	private void send_bt_result(double tempreture){
		// The result goes under the key BodyTempResult in a Message tagged BT_RESULT.
		Message oxresultMsg = new Message();
		oxresultMsg.what = BT_RESULT;
		Bundle bundle = new Bundle();
		bundle.putDouble("BodyTempResult", tempreture);
		oxresultMsg.setData(bundle);

		monBLEService.send_data_to_app(mHandler, oxresultMsg);
	}

	
	private float transferTemp(  int value){
		// Raw counts are steps of 0.02 K, so 15500 gives 310 − 273.15 = 36.85 °C.
		return (float) (value * 0.02 - 273.15);
	}
	
	// 去掉前两个样本，升序排序后取中间位置的值
	private static int getTemp(List<Integer> value) {
		  // Drops the first two samples and sorts the rest. With six samples, index (6-2)/2 = 2
		  // picks the upper middle of the four that remain. The array holds at most 100 kept
		  // samples.
		  int [] t = new int[100];
		  int i = 0;
		  
		  for(int i1 = 2; i1 < value.size(); i1++){
			  t[i1-2] = value.get(i1);
		  }
		  
		  int temp = 0;
		  for(i = 0;i<value.size()-2;i++)        //冒泡排序，每趟把较大的数移到后面

		  {
		    for(int j = 0;j<value.size()-2-1-i;j++)
		    {
		      if(t[j] > t[j+1])                      //前一个比后一个大则交换
		      {
		        temp = t[j];
		        t[j] = t[j+1];
		        t[j+1] = temp;
		      }
		    }
		  }
		  
		  return t[(value.size()-2)/2];
	}

	
}
