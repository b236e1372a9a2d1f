/*
 * Turns a sampled pressure signal read from Bp_task.s into crest positions, a heart rate and
 * pressure readings, using native filters and Java crest searches over fixed buffers held as
 * fields. ras() runs first: it takes the sample count from Bp_task.sCount and fills data_ave and
 * data_sam. fag() then band-passes and smooths that signal, finds crests with GetCrest_1 and,
 * through getArrays, builds temp_a (the averaged signal 214 samples before each crest), temp_b
 * (the smoothed band-passed value at each crest) and max, the index of the largest crest. getHR,
 * getPS, getPD, getPsLast and the wrist getters only read that shared state, so they need fag() to
 * have run. bpStoreData dumps the buffers to external storage on background threads.
 */
package com.zendatro.whealthService.task;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Buffers and length counters are instance fields shared by every method, so one instance follows
 * one measurement at a time, and initBpParam resets it for the next.
 */
public class MethodOfBloodPressure {

	private Bp_task mbp_task;
	
    public MethodOfBloodPressure(Bp_task bp_task) {
        mbp_task = bp_task;
    }

	/**
	 * Number of crests found by the last GetCrest or GetCrest_1 call; it bounds every per-crest
	 * loop below.
	 */
	public int heighNum = 0;
	/**
	 * Crest count from the previous GetCrest_1 pass, used to tell when the count stops changing.
	 */
	public int heighNumPre = 0;
	/**
	 * Number of consecutive GetCrest_1 passes whose crest count matched the previous one; reset to
	 * 0 when the count changes.
	 */
	public int heighNumFlag = 0;

	public static String[] s1;
	static String str;
	static String sa = "";
	static String wa = "";

	static {
		// The native methods below are bound from this library when the class loads; if it is
		// missing, class initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("HealthyMonitor");
	}
	
	/**
	 * Resets the incremental lengths and the crest state so the next ras() and fag() filter from
	 * the start of the buffers; buffer contents, including old crest positions in data, are not
	 * cleared.
	 */
	public void initBpParam() {
	    fir_len = 0;
	    iir_len = 0;
	    res_len = 0;
	    ave_len = 0;
	    ave_sec_len = 0;
        max = 0;
        heighNum = 0;
        heighNumPre = 0;
        heighNumFlag = 0;
        
        lengt = 0;
	}
	
	public native int nativeResAmplFilter(int data_res[], int s[], int num);

	/**
	 * Outlier limiter: a sample whose step from the last accepted sample exceeds ALMPL_MAX per
	 * sample of gap is skipped, and once a sample is back within range the skipped slots are
	 * filled by linear interpolation. Example: s = 100, 200, 120 sets tem to 2 at 200, then 120 is
	 * within 2 * 40 of 100, so data_res holds 100, 110, 120.
	 */
	public int ResAmplFilter(int data_res[], int s[], int num) {
		int i = 0, length = 0, tem = 1;
		int sam_dif = ALMPL_MAX;
		if (res_len == 0) {
			data_res[0] = s[0];
			i = 1;

		} else {
			// Later calls restart one sample before the previous end so new samples are compared
			// with the last processed one; tem restarts at 1, so a gap still open at the end of a
			// call is not carried over.
			i = res_len - 1;
		}
		res_len = num;
		for (; i < num; i++) {
			if ((s[i] - s[i - tem]) <= sam_dif * tem
					&& (s[i - tem] - s[i]) <= sam_dif * tem) {
				int tem2 = (s[i - tem] - s[i]);
				for (int k = 0; k < tem; k++) {
					data_res[i - k] = s[i] + tem2 * k / tem;
				}
				tem = 1;
			} else {
				tem++;
			}
			length++;
		}

		return length;
	}
	
	public native int nativeAverageFilter(int data_ave[], int s[], int start_len, 
            int num, int avg_num);
	
	/**
	 * Sums the first num entries of s; num must not exceed s.length.
	 */
	public int GetSum(int[] s, int num) {
		int sam = 0;
		int i = 0;
		for (i = 0; i < num; i++) {
			sam += s[i];
		}
		return sam;
	}

	@SuppressLint("NewApi")
	public int AverageFilter(int data_ave[], int s[], int num) {
		int sample = AVERAGE_NUM, sample2 = 2 * sample, k = 0;
		int[] s1;
		int i = 0;
		if (ave_len == 0) {
			for (i = 0; i < sample; i++) {
				data_ave[i] = s[i];
			}
			i = sample;
		} else {
			// The last AVERAGE_NUM outputs of the previous call were raw copies, so they are
			// recomputed now that later samples exist.
			i = ave_len - sample;
		}

		ave_len = num;
		for (; i < num - sample; i++) {
			s1 = Arrays.copyOfRange(s, i - sample, s.length);
			k = GetSum(s1, sample2) / sample2;
			data_ave[i] = k;
		}
		for (i = num - sample; i < num; i++) {
			data_ave[i] = s[i];
		}
		return num;

	}

	/**
	 * Number of input samples already averaged; ras() passes it to the native filter as the start
	 * point of the next pass.
	 */
	public int ave_len = 0;
	/**
	 * Largest allowed change between neighbouring samples in ResAmplFilter, multiplied by the gap
	 * length.
	 */
	public static final int ALMPL_MAX = 40;
	public static final int AVERAGE_NUM = 5;
	/**
	 * Index into temp_a and temp_b of the largest crest; getArrays starts its search from whatever
	 * value is held here, and only initBpParam resets it to 0.
	 */
	int max = 0;
	int lengt = 0;
	/**
	 * Total sample count copied from Bp_task.sCount by ras(); the later stages use it as the
	 * signal length.
	 */
	public int filter_num = 0;
	/**
	 * Per-crest arrays built by getArrays; temp_c receives a copy of temp_b in getPsLast.
	 */
	int[] temp_a;
	int[] temp_b;
	int[] temp_c;
	
	@SuppressLint("NewApi")
	public int AverageFilterSec(int data_ave_sec[], int s[], int num) {
		int sample = AVERAGE_NUM_SEC, sample2 = 2 * sample, k = 0;
		int i = 0;
		int[] s1;

		if (ave_sec_len == 0) {
			for (i = 0; i < sample; i++) {
				data_ave_sec[i] = s[i];
			}
			i = sample;
		} else {
			i = ave_sec_len - sample;
		}

		ave_sec_len = num;
		for (; i < num - sample; i++) {
			s1 = Arrays.copyOfRange(s, i - sample, s.length);
			k = GetSum(s1, sample2) / (sample2);
			data_ave_sec[i] = k;
		}
		for (i = num - sample; i < num; i++) {
			data_ave_sec[i] = s[i];
		}

		return num;

	}

	public static final int AVERAGE_NUM_SEC = 5;

	/**
	 * A growing value means the last several crest searches returned the same count.
	 */
	public int GetHeighNumFlag() {
		return heighNumFlag;
	}

	/**
	 * Sample-rate buffers hold 8000 values and the decimated ones 800; with filter_num above 8000,
	 * Sample throws ArrayIndexOutOfBoundsException.
	 */
	public int data_res[] = new int[8000];
	public int data_ave[] = new int[8000];
	public int data_sam[] = new int[8000];
	public int data_sam_2[] = new int[800];
	public int data_sam_3[] = new int[800];
	public int data_fir[] = new int[8000];
	public int data_iir[] = new int[800];

	public int res_len = 0;

	public int fir_len = 0;
	public int iir_len = 0;

	/**
	 * With SAMPLE_N at 1, Sample copies data unchanged and filter_num / SAMPLE_N equals
	 * filter_num; SAMPLE_N_2 keeps one sample in ten.
	 */
	public static final int SAMPLE_N = 1;
	public static final int SAMPLE_N_2 = 10;

	public int Sample(int data_sam[], int s[], int num) {
		int i = 0;
		int sample = SAMPLE_N;
		int lengt = num / sample;
		for (i = 0; i < num; i++) {
			if (i % sample == 0) {
				data_sam[i / sample] = s[i];
			}
		}
		return lengt;
	}

	/**
	 * Keeps every tenth sample and returns the number of full groups. Example: num = 25 writes
	 * slots 0, 1 and 2 from inputs 0, 10 and 20 but returns 2, so the partial last group is
	 * written yet not counted.
	 */
	public int Sample_2(int data_sam[], int s[], int num) {
		int i = 0;
		int sample = SAMPLE_N_2;
		int lengt = num / sample;
		for (i = 0; i < num; i++) {
			if (i % sample == 0) {
				data_sam[i / sample] = s[i];
			}
		}
		return lengt;
	}

	/**
	 * Ratio for the systolic threshold, chosen by the crest level after truncating division by
	 * 100. Example: 11500 gives 115 and 0.7; 20000 gives 200 and 0.55, because the top band needs
	 * more than 200.
	 */
	double GetKs(int map) {
		double ks = 0;
		map /= 100;
		if (map > 200) {
			ks = 0.54;
		} else if (map > 150 && map <= 200) {
			ks = 0.55;
		} else if (map > 135 && map <= 150) {
			ks = 0.58;
		} else if (map > 120 && map <= 135) {
			ks = 0.60;
		}
		else if (map > 110 && map <= 120) {
			ks = 0.7;
		} else if (map > 90 && map <= 110) {
			ks = 0.74;
		} else if (map > 70 && map <= 90) {
			ks = 0.72;
		} else {
			ks = 0.65;
		}
		return ks;
	}

	/**
	 * Ratio for the diastolic threshold by level in units of 100; the bands are tested out of
	 * numeric order, and between 90 and 100 the ratio falls linearly. Example: 9500 gives 95 and
	 * 0.77 * 95 / 100 = 0.7315.
	 */
	double GetKd(int map) {
		double kd = 0;
		map /= 100;
		if (map > 180) {
			kd = 0.6;
		} else if (map > 140 && map <= 180) {
			kd = 0.65;
		} else if (map > 120 && map <= 140) {
			kd = 0.65;
		} else if (map > 60 && map <= 90) {
			kd = 0.7;
		} else if (map > 90 && map <= 100) {
			kd = 0.77 * (100 - (map - 90)) / 100;
		} else if (map > 100 && map <= 120) {
			kd = 0.6160000000000001;
		} else if (map > 50 && map <= 60) {
			kd = 0.6;
		} else {
			kd = 0.5;
		}
		return kd;
	}
	
	public native int nativeGetCrest(int s[], int s_len, int data[]);

	/**
	 * Finds peaks by counting rising and falling steps: flat steps are added to whichever run
	 * follows, a change of direction resets the opposite counter, and a peak is recorded once its
	 * rise and fall both exceed 5 steps, or both exceed 3 with more than 10 in total. Example: six
	 * rises up to index p are recorded at the seventh falling step, where i - flagDown = p.
	 */
	void GetCrest(int s[], int s_len, int data[]) {

		int flagPostion = 0;
		int flag = 0;
		int flagUp = 0;
		int flagDown = 0;
		int flagEqual = 0;

		for (int i = 0; i < s_len - 1; i++) {
			if (s[i] < s[i + 1]) {
				if (flag == 1) {
					flagUp = 0;
				}
				if (flagEqual != 0) {
					flagUp += flagEqual;
					flagEqual = 0;
				}
				flagUp++;
				flag = 0;
			}
			if (s[i] == s[i + 1]) {
				flagEqual++;
			}
			if (s[i] > s[i + 1]) {
				if (flag == 0) {
					flagDown = 0;
				}
				if (flagEqual != 0) {
					flagDown += flagEqual;
					flagEqual = 0;
				}
				if ((flagUp > 5 && flagDown > 5)
						|| (flagUp > 3 && flagDown > 3 && flagUp + flagDown > 10)) {
					// i - flagDown points back to where the current descent began; data has 500
					// slots, so a 501st peak throws ArrayIndexOutOfBoundsException.
					data[flagPostion] = i - flagDown;
					flagPostion++;
					flagUp = 0;
					flagDown = 0;
				}
				flagDown++;
				flag = 1;

			}
		}
		heighNum = flagPostion;
	}

	/**
	 * Crest sample positions, written from slot 0 on each search and never cleared, so slots past
	 * heighNum may hold older positions.
	 */
	public int data[] = new int[500];
	public int ave_sec_len = 0;
	public int[] data_ave_sec = new int[8000];
	public int[] data_ave_thir = new int[8000];
	public static final int AVERAGE_NUM_THIR = 10;

	/**
	 * Same step-counting search as GetCrest with wider limits (both runs over 20, or both over 15
	 * totalling more than 40) and a positive peak value; it also updates heighNumPre and
	 * heighNumFlag.
	 */
	void GetCrest_1(int s[], int s_len, int data[]) {
		int flagPostion = 0;
		int flag = 0;
		int flagUp = 0;
		int flagDown = 0;
		int flagEqual = 0;
		for (int i = 0; i < s_len - 1; i++) {
			if (s[i] == s[i + 1]) {
				flagEqual++;
			}
			if (s[i] < s[i + 1]) {
				if (flag == 1) {
					flagUp = 0;
				}
				if (flagEqual != 0) {
					flagUp += flagEqual;
					flagEqual = 0;
				}
				flagUp++;
				flag = 0;
			}
			if (s[i] > s[i + 1]) {
				if (flag == 0) {
					flagDown = 0;
				}
				if (flagEqual != 0) {
					flagDown += flagEqual;
					flagEqual = 0;
				}
				if (((flagUp > 20 && flagDown > 20)
						|| (flagUp > 15 && flagDown > 15 && flagUp + flagDown > 40))
						&& (s[i - flagDown] > 0)) {
					data[flagPostion] = i - flagDown;
					flagPostion++;
					flagUp = 0;
					flagDown = 0;
				}
				flagDown++;
				flag = 1;
			}
		}
		heighNum = flagPostion;
		// Counts repeated passes with an unchanged crest count; any change restarts the count at
		// 0.
		if (heighNum != heighNumPre) {
			heighNumFlag = 0;
			heighNumPre = heighNum;
		} else {
			heighNumFlag++;
		}
	}

	/**
	 * First stage of each pass: takes the current sample count, averages the new part of Bp_task.s
	 * into data_ave from where the last pass ended, then copies data_ave into data_sam.
	 */
	public void ras() {
		int start_len = 0;

		filter_num = Bp_task.sCount;
		int length = filter_num / SAMPLE_N;
		// Both branches make start_len the old ave_len, 0 on the first pass, and ave_len the new
		// length.
		if (ave_len == 0) {
			start_len = 0;
			ave_len = length;
		} else {
			start_len = ave_len;
			ave_len = length;
		}

		nativeAverageFilter(data_ave, Bp_task.s, start_len, filter_num, AVERAGE_NUM);
		Sample(data_sam, data_ave, filter_num);
	} 
	
	public native int nativeIIRBandPass(int ir_temp_filter[], int s[], int start_len, int sample_len);
	
	/**
	 * Decimates data_ave by ten, runs the native IIR band-pass from the previous end (5 on the
	 * first pass), subtracts its output from the decimated signal and returns the sum of the last
	 * ten differences. filter_num below 100 makes that index negative. Example: filter_num = 250
	 * gives iir_len = 25 and sums data_sam_3[15..24].
	 */
	public int preciseSumPressure() {
		int start_len = 0;
		Sample_2(data_sam_2, data_ave, filter_num);
		if (iir_len == 0) {
			start_len = 5;
			iir_len = filter_num / SAMPLE_N_2;
		} else {
			start_len = iir_len;
			iir_len = filter_num / SAMPLE_N_2;
		}
		//*** IIR数字滤波器 ***//
		nativeIIRBandPass(data_iir, data_sam_2, start_len, (filter_num / SAMPLE_N_2));
		for (int i = 0; i < iir_len; i++) {
			data_sam_3[i] = data_sam_2[i] - data_iir[i];
		}
		int sum = 0;
		for (int i = 0; i < SAMPLE_N_2; i++) {
			sum += data_sam_3[iir_len - SAMPLE_N_2 + i];
		}
		return sum;
	}
	
	public native int nativeFIRBandPass218(int data_fir[], int s[], int start_len, 
            int num);
	
	/**
	 * Second stage after ras(): band-passes data_ave into data_fir, smooths it with windows of 5
	 * and 10, finds crests on the wider one and builds the per-crest arrays.
	 */
	public void fag() {
		int start_len = 0;
		if (fir_len == 0) {
			// The first pass starts the native FIR at sample 428; later passes resume at the
			// previous end.
			start_len = 428;
			fir_len = filter_num / SAMPLE_N;
		} else {
			start_len = fir_len;
			fir_len = filter_num / SAMPLE_N;
		}
		nativeFIRBandPass218(data_fir, data_ave, start_len, filter_num/SAMPLE_N);
		
		start_len = 0;
		if (ave_sec_len == 0) {
			start_len = 0;
			ave_sec_len = filter_num / SAMPLE_N;
		} else {
			start_len = ave_sec_len;
			ave_sec_len = filter_num / SAMPLE_N;
		}
		// Both averages share one start_len and length, so data_ave_sec and data_ave_thir cover
		// the same range.
		nativeAverageFilter(data_ave_sec, data_fir, start_len, filter_num, AVERAGE_NUM_SEC);
		nativeAverageFilter(data_ave_thir, data_fir, start_len, filter_num, AVERAGE_NUM_THIR);
		// Crest positions come from data_ave_thir, while getArrays reads the amplitudes from
		// data_ave_sec at those positions.
		GetCrest_1(data_ave_thir, filter_num / SAMPLE_N, data);
		
		// count the crest positions that hold a value
		lengt = 0;
		// Scans all 500 slots, so positions left beyond heighNum by an earlier pass are counted
		// too.
		for (int i = 0; i < data.length; i++) {
			if (data[i] > 0) {
				lengt++;
			}
		}
		getArrays();
	}
	
	public native int nativeGaussianProcess(int temp[], int max, int heigh_num);

	 /**
	  * Allocates fresh arrays on each call, dropping the previous ones including temp_c. Every
	  * crest position must be at least 214, or the data_sam index goes negative.
	  */
	 public void getArrays() {
		 temp_a = new int[500];
		 temp_b = new int[500];
		 temp_c = new int[500]; 

		 for (int i = 0; i < heighNum; i++) {
		     temp_a[i] = data_sam[data[i] - 214];
		     temp_b[i] = data_ave_sec[data[i]];
		     System.out.println("----temp_a--" + temp_a[i] + "----temp_b----" + temp_b[i]);
		     for (int j = 0; j < heighNum; j++) {
		         // The inner scan repeats the same search on every outer pass; it leaves max at
		         // the crest with the largest data_ave_sec value and keeps the current max on
		         // ties.
		         if (data_ave_sec[data[max]] < data_ave_sec[data[j]])   // 寻找最大值对应编号
		             max = j;
		     }
		 }
	 }
	
	/**
	 * Number of intervals between two crests, skipping crests at both ends when enough exist,
	 * times 5860, divided by their distance in samples. Example: 12 crests use data[4] to
	 * data[10], 6 intervals; a span of 600 gives 35160 / 600 = 58 after truncation. Fewer than 4
	 * crests return 60.
	 */
	public int getHR() {
		int Hr;

		if (heighNum >= 30) {
			Hr = 5860 * (heighNum - 15) / (data[heighNum - 5] - data[10]);
		} else if (heighNum >= 20 && heighNum < 30) {
			Hr = 5860 * (heighNum - 13) / (data[heighNum - 3] - data[10]);
		} else if (heighNum >= 10 && heighNum < 20) {
			Hr = 5860 * (heighNum - 6) / (data[heighNum - 2] - data[4]);
		} else if (heighNum >= 4 && heighNum < 10) {
			Hr = 5860 * (heighNum - 3) / (data[heighNum - 1] - data[2]);
		} else {
			Hr = 60;
		}

		return Hr;
	}
	

	/**
	 * Truncating division, so 8050 becomes 80.
	 */
	public int getpdResult() {
		int pd;
		pd = getPD()/100;
		return pd;
	}

	/***********************************************************************
	 * 舒张压
	 ***********************************************************************/
	public int getPD() {
		// The threshold is temp_b[max] times kd; the search walks left from max to the first crest
		// below it and reports temp_a of the crest just before. Example: temp_b[max] = 200 with kd
		// 0.65 gives temp 130.
		double kd = 0.0;
		int j;
		int pd, temp;
		kd = GetKd(temp_a[max]);
		temp = (int) (temp_b[max] * kd);
		j = max;

		System.out.println("---t舒张压tenmp---" + temp);

		while (temp_b[j] >= temp && j > 0)
			j--;
		// If the crest before the stop is back at or above temp, that single dip is skipped and
		// the walk continues.
		if (j > 0 && temp_b[j - 1] >= temp) {
			j--;
			while (temp_b[j] >= temp && j > 0)
				j--;
		}

		// Only reachable at crest 0 with all crests passed still above temp: the distance from max
		// to the first crest at or below temp on its right is mirrored to the left of max.
		// Example: crests at 3000 and 3400 give 2600, read as data_sam[2386].
		if (temp_b[j] > temp) {
			int i = 1;
			while ((temp_b[max + i] > temp) && (max + i + 1 < heighNum))
				i++;
			j = data[max] - (data[max + i] - data[max]);
			if (j > 214)
				pd = data_sam[j - 214];
			else
				pd = temp_a[max] - temp_a[max] / 10;
		} else if (j == 0) {
			// Crest 0 is at or below temp, so its level is reduced by a tenth, e.g. 9000 becomes
			// 8100.
			pd = temp_a[j];
			pd = pd - pd / 10;
		} else if (j == 1) {
			// This branch and the next both take the crest just before the first one below temp.
			pd = temp_a[j - 1];
		} else {
			pd = temp_a[j - 1];
		}

		return pd;
	}

	/***********************************************************************
	 * 收缩压
	 ***********************************************************************/
	public int getPS() {
		// Returns temp_a of the first crest right of max at or below temp_b[max] times ks, or 0
		// when there are fewer than 3 crests, the shape checks fail, or the walk reaches the last
		// crest.
		double ks = 0.0;
		int ps = 0, temp;
		int j = 1;

		if (heighNum < 3) {
			return 0;
		}

		ks = GetKs(temp_a[max]);
		temp = (int) (temp_b[max] * ks);

		System.out.println("--max------" + max);
		System.out.println("--temp------" + temp);
		System.out.println("--heighNum------" + heighNum);
		// Accepts only a largest crest of at least 10, a last crest below temp, at least one crest
		// after max, and a tail that does not rise on both of its last two steps.
		if (!(temp_b[max] >= 10 && temp_b[heighNum - 1] < temp
		        && max != (heighNum - 1) && max + 2 <= heighNum 
		        && ((temp_b[heighNum - 1] <= temp_b[heighNum - 2]) || (temp_b[heighNum - 2] <= temp_b[heighNum - 3])))) {
		    // add trace data
		    for (int i = 0 ; i < heighNum ; i++) {
		        System.out.println(temp_b[i]+ "----------i-----------" + i);
		    }
		    // These checks only print which condition failed; the ones against 40 and 15 are not
		    // part of the acceptance test.
		    if (temp_b[heighNum - 1] >= temp) {
		        System.out.println("temp_b[heighNum-1] >= temp");
		    }
		    if (max == (heighNum - 1)) {
                System.out.println("max == (heighNum - 1)");
            }
		    if (max + 2 > heighNum) {
                System.out.println("max + 2 >heighNum ");
            }
		    if ((temp_b[heighNum - 1] > temp_b[heighNum - 2]) && (temp_b[heighNum - 2] > temp_b[heighNum - 3])) {
                System.out.println("(temp_b[heighNum-1] > temp_b[heighNum-2] && temp_b[heighNum-2] > temp_b[heighNum-3])");
            }
		    if(temp_b[heighNum - 1] > 40){
		        System.out.println("temp_b[heighNum - 1] > 40");
		    }
		    if (temp_b[max ] < 15) {
		        System.out.println("temp_b[max ] < 15");
		    }
			return 0;
		}

		while (temp_b[max + j] > temp && max + j + 1 < heighNum)
			j++;

		// Reaching the last crest is a failure even when that crest is the first one at or below
		// temp.
		if (max + j + 1 == heighNum) {
			System.out.println("max+j+1 == heighNum" + j);
			return 0;
		}

		ps = temp_a[max + j];

		return ps;
	}
	
	/**
	 * temp_c keeps temp_b as it was before the native Gaussian call. The right walk then tolerates
	 * one crest that rises back above temp, and steps one crest further when the stop crest is at
	 * temp or temp+1 and is less than 2 above the integer mean of its neighbours. Unlike getPS it
	 * has no minimum crest count.
	 */
	public int getPsLast() {
        int ps = 0;
        int j = 1;
        int temp;

        for (int i = 0; i < heighNum; ++i) {
            temp_c[i] = temp_b[i];
        }
      
        // temp_a[] 未经过高斯平滑处理
        nativeGaussianProcess(temp_b, max, heighNum);

        double ks = GetKs(temp_a[max]);     

        temp = (int) (temp_b[max] * ks);

        Log.e("Max", max+"");
        while(temp_b[max + j] > temp && (max + j + 1 < heighNum)) {
            Log.e("temp_b[max+j]", temp_b[max+j]+"");
            j++;
        }

        Log.e("Max1", max+""); 
        // check for a second peak above the threshold
        if (max + j + 1 < heighNum) { 
            if ((temp_b[max + j + 1] > temp)) {
                ++j;
                Log.e("Max2", max+"");
                while (temp_b[max + j] > temp && (max + j + 1 < heighNum)) {
                    j++;
                }
            }
        }
        
        // Example: temp 60 and a stop crest of 61 between 70 and 58: 59 < 64, so the result moves
        // one crest right.
        if ((temp_b[max + j] == temp || temp_b[max + j] == temp + 1)
                && (max + j + 1 < heighNum)
                && (temp_b[max + j] - 2 < (temp_b[max + j - 1] + temp_b[max + j + 1]) / 2)) {
            j++;
        }

        ps = temp_a[max + j];
      
        return ps;
    }

	/**
	 * Writes the per-crest arrays (heighNum lines) and the sample buffers (ave_sec_len lines, a
	 * tenth of that for the decimated ones) as text with CRLF line ends, one new thread per file.
	 * Each string is built before its thread starts, so later buffer changes do not alter the
	 * output; the method returns without waiting for the writes.
	 */
	public void bpStoreData() {
	    // Second-resolution names: two calls in the same second add to the same files, since
	    // StoreThread opens in append mode.
	    String dateTime = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
	    StringBuffer tempa=new StringBuffer();
        StringBuffer tempb=new StringBuffer();
        StringBuffer tempc=new StringBuffer();
        
        // temp_a, temp_b and temp_c are null until getArrays runs, so calling this earlier throws
        // NullPointerException.
        for (int i = 0; i < heighNum; i++) {
            tempa.append(temp_a[i] + "\r\n");
            tempb.append(temp_b[i] + "\r\n");
            tempc.append(temp_c[i] + "\r\n");
        }
        
        StoreThread storeThread = new StoreThread();
        storeThread.setFileDir("/BP_A");
        storeThread.setFile("/bp_a" + dateTime + ".txt");
        storeThread.setData(tempa.toString());
        storeThread.start();
        
        StoreThread storeThread2 = new StoreThread();
        storeThread2.setFileDir("/BP_B");
        storeThread2.setFile("/bp_b" + dateTime + ".txt");
        storeThread2.setData(tempb.toString());
        storeThread2.start();
        
        StoreThread storeThread7 = new StoreThread();
        // The temp_c dump shares /BP_B with temp_b and differs only by the bp_c file prefix.
        storeThread7.setFileDir("/BP_B");
        storeThread7.setFile("/bp_c" + dateTime + ".txt");
        storeThread7.setData(tempc.toString());
        storeThread7.start();
        
        StringBuffer tempsa=new StringBuffer();
        StringBuffer tempsb=new StringBuffer();
        StringBuffer tempres=new StringBuffer();
        StringBuffer tempave=new StringBuffer();
        StringBuffer tempfir=new StringBuffer();
        
        for (int i = 0; i < ave_sec_len; i++) {
            tempsa.append(data_sam[i] + "\r\n");
            tempsb.append(data_ave_sec[i] + "\r\n");

            tempres.append(data_res[i] + "\r\n");
            tempave.append(data_ave[i] + "\r\n");
            tempfir.append(data_fir[i] + "\r\n");
        }
        
        StoreThread storeThread3 = new StoreThread();
        storeThread3.setFileDir("/BP_SA");
        storeThread3.setFile("/bp_sa" + dateTime + ".txt");
        storeThread3.setData(tempsa.toString());
        storeThread3.start();
        
        StoreThread storeThread4 = new StoreThread();
        storeThread4.setFileDir("/BP_SB");
        storeThread4.setFile("/bp_sb" + dateTime + ".txt");
        storeThread4.setData(tempsb.toString());
        storeThread4.start();
        
        StoreThread storeThread5 = new StoreThread();
        storeThread5.setFileDir("/BP_RES");
        storeThread5.setFile("/bp_res" + dateTime + ".txt");
        storeThread5.setData(tempres.toString());
        storeThread5.start();
        
        StoreThread storeThread6 = new StoreThread();
        storeThread6.setFileDir("/BP_ave");
        storeThread6.setFile("/bp_ave" + dateTime + ".txt");
        storeThread6.setData(tempave.toString());
        storeThread6.start();
        
        StoreThread storeThread60 = new StoreThread();
        storeThread60.setFileDir("/BP_fir");
        storeThread60.setFile("/bp_fir" + dateTime + ".txt");
        storeThread60.setData(tempfir.toString());
        storeThread60.start();
        
        StringBuffer tempsa2=new StringBuffer();
        StringBuffer tempsa3=new StringBuffer();
        StringBuffer tempiir=new StringBuffer();
        
        for (int i = 0; i < ave_sec_len/SAMPLE_N_2; i++) {
            tempsa2.append(data_sam_2[i] + "\r\n");
            tempsa3.append(data_sam_3[i] + "\r\n");
            tempiir.append(data_iir[i] + "\r\n");
        }
        
        StoreThread storeThread31 = new StoreThread();
        storeThread31.setFileDir("/BP_IIR_SA2");
        storeThread31.setFile("/bp_sa2" + dateTime + ".txt");
        storeThread31.setData(tempsa2.toString());
        storeThread31.start();
        
        StoreThread storeThread32 = new StoreThread();
        storeThread32.setFileDir("/BP_IIR_SA3");
        storeThread32.setFile("/bp_sa3" + dateTime + ".txt");
        storeThread32.setData(tempsa3.toString());
        storeThread32.start();

        StoreThread storeThread33 = new StoreThread();
        storeThread33.setFileDir("/BP_IIR");
        storeThread33.setFile("/bp_iir" + dateTime + ".txt");
        storeThread33.setData(tempiir.toString());
        storeThread33.start();
	}
	
	/******************************************************
     * 获取手腕收缩压，舒张压
     ******************************************************/
	public int getPsWrist() {
        // Same threshold walk as getPS without its shape checks and needing only 2 crests; the
        // crest reached, even the last one, goes through PsWristOffset.
        double ks = 0.0;
        int ps = 0, temp;
        int j = 1;

        if (heighNum < 2) {
            return 0;
        }

        
        ks = GetKs(temp_a[max]);
        temp = (int) (temp_b[max] * ks);
        
        while(temp_b[max + j] > temp && (max + j + 1 < heighNum)) {
            j++;
        }
        ps = PsWristOffset(temp_a[max + j]);
       
        return ps;
    }

	/**
	 * Like getPD, except the first left walk also stops at a crest equal to temp and the crest
	 * found is corrected by PdWristOffset; the mirrored fallback value is not corrected.
	 */
	public int getPdWrist() {
        double kd = 0.0;
        int j;
        int pd, temp;
        
        kd = GetKd(temp_a[max]);
        temp = (int) (temp_b[max] * kd );
        j = max;

        while (temp_b[j] > temp && j > 0) {
            j--;
        }
        
        if (j > 0 && temp_b[j - 1] >= temp) {
            j--;
            while (temp_b[j] >= temp && j > 0) {
                j--;
            }
        }
        
        if (temp_b[j] > temp) {
            int i = 1;
            while (temp_b[max + i] > temp && max + i + 1 < heighNum) {
                i++;
            }
            j = data[max] - (data[max + i] - data[max]);
            if (j > 214) {
                pd = data_sam[j - 214];
            } else {
                pd = temp_a[max] - temp_a[max] / 10;
            }
        } else if (j == 0) {
            pd = PdWristOffset(temp_a[j]);
        } else {
            pd = PdWristOffset(temp_a[j - 1]);
        }
        return pd;
    }
	
	/******************************************************
     * 手腕收缩压，舒张压偏移修正
     ******************************************************/
	public int PdWristOffset(int Pd) {
        // Piecewise reduction by input band; the first three bands meet at 8000 and 10000.
        // Example: 9000 becomes 9000 - 1000 - 1000 / 7 = 7858.
        if (Pd <= 8000) {
            return Pd - Pd / 8;
        } else if (Pd > 8000 && Pd <= 10000) {
            return (Pd - 1000 - (Pd - 8000) / 7);
        } else if (Pd > 10000 && Pd <= 12000) {
            return (Pd - 1000 - 285 - (Pd - 10000) / 6);
        } else {
            return (Pd - 1600 - 1000 - (Pd - 12000) / 3);
        }       
    }
	
	public int PsWristOffset(int Ps) {
        
            // Example: 9000 becomes 9000 - 888 - 1000 / 8 = 7987; the first band gives 7112 at
            // 8000, matching where the second starts.
            if (Ps <= 8000) {
                return Ps - Ps / 9;
            } else if (Ps > 8000 && Ps <= 10000) {
                return (Ps - 888 - (Ps - 8000) / 8);
            } else if (Ps > 10000 && Ps <= 12000) {
                return (Ps - 888 - 250 - (Ps - 10000) / 7);
            } else if (Ps > 12000 && Ps <= 16000) {
                return (Ps - 1333 - 400 - (Ps - 12000) / 4);
            }  else {
                return (Ps - 1142 - 333 - 800 - (Ps - 16000) / 4);
            }       

    }
	
	/**
	 * Writes one string to one file on external storage; setFileDir, setFile and setData must be
	 * called before start(), since run() reads the fields and a null data string throws
	 * NullPointerException there.
	 */
	class StoreThread extends Thread {
        private String str;
        private String fileR;
	    private String fileDir;
       
        @Override
        @SuppressLint("SimpleDateFormat")
        public void run() {
            // With no Runnable target, Thread.run does nothing.
            super.run();
            
            // The file name is appended to this path as given, so both it and fileDir carry a
            // leading slash.
            String absPath = Environment.getExternalStorageDirectory().getAbsolutePath() + fileDir;
            Log.e("Thread running", absPath);
            
            File path = new File(absPath);
            // The result of mkdirs is not checked, so a failure surfaces later as
            // FileNotFoundException from the stream.
            if (!path.exists())
                path.mkdirs();

            File file = new File(absPath + fileR);
            
            if (!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // append to the file if it already exists
            FileOutputStream fio = null;
            try {
                fio = new FileOutputStream(file, true);
                fio.write(str.getBytes());
            } catch (FileNotFoundException e) {
                // Failures are only printed; the starting thread is not told the write failed.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fio != null) {
                        fio.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
      
        public void setFile(String file) {
            fileR = file;
        }

        public void setFileDir(String dir) {
            fileDir = dir;
        }
        
        public void setData(String string) {
            str = string;
        }
    }
}
