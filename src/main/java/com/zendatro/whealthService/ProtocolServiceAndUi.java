/*
 * Holds string constants for use as action names and extra keys. Each value equals its constant
 * name except the two QUERY_..._EXIST keys.
 */
package com.zendatro.whealthService;

public class ProtocolServiceAndUi {
	public static final String DEVICE_VERSION_REPORT_ACTION = "DEVICE_VERSION_REPORT_ACTION";
	/**
	 * The value spells EXIT, not EXIST, so a receiver matching on the string must use this value.
	 */
	public static final String QUERY_BS_MODULE_EXIST = "QUERY_BS_MODULE_EXIT";
	public static final String QUERY_ECG_MODULE_EXIST = "QUERY_ECG_MODULE_EXIT";
	public static final String UPDATA_CON_INTERVAL_FAIL_ACTION = "UPDATA_CON_INTERVAL_FAIL_ACTION";
	
	// Battery event
	public static final String BATTERY_VALUE = "BATTERY_VALUE";

	
	public static final String INTENT_DEVICE_VERSION = "INTENT_DEVICE_VERSION";
	public static final String INTENT_DEVICE_VERSION_SOFE = "INTENT_DEVICE_VERSION_SOFE";
	public static final String INTENT_DEVICE_VERSION_HARD= "INTENT_DEVICE_VERSION_HARD";
	public static final String INTENT_ECG_MOUDEL_QUERY= "INTENT_ECG_MOUDEL_QUERY";
	public static final String BS_MOUDEL_QUERY_ACTION = "BS_MOUDEL_QUERY_ACTION";

}
