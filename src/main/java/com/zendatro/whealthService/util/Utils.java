/*
 * Static helpers for parsing strings to ints, turning hex strings into byte arrays, debug logging
 * gated by DEBUG, and narrowing ints to bytes. hexStringToBytes turns each pair of hex characters
 * into an int through charToInt, then converts the ints to bytes with getBytes and getByte.
 */
package com.zendatro.whealthService.util;

import android.util.Log;

import java.util.Locale;

public class Utils {
	
	public static final boolean DEBUG = true;
	
	public static final String TAG = "SmartWatch";
	/**
	 * String转int
	 * @param s 字符串参数
	 * @param defalult 默认值
	 */
	public static int strToInt(String s, int defalult)
	{
		int result = 0;
		try {
			result = Integer.valueOf(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Any string Integer cannot parse, null included, returns defalult.
			result = defalult;
		}
		return result; 
	}
	
	public static byte[] hexStringToBytes(String s) {
		// Null, empty or odd-length input returns null instead of an array.
		if (s==null||s.equals("")) {
			return null;
		}
		int length = s.length();
		if (length%2!=0) {
			return null;
		}
		// Upper-casing lets lowercase digits match the upper-case table in charToInt.
		s = s.toUpperCase(Locale.ENGLISH);
		length = length/2;
		char[] hex = s.toCharArray();
		int[] array = new int[length];
		for (int i = 0; i < length; i++) {
			// For example, "a5" gives 10<<4 | 5 = 165, which getByte turns into -91.
			array[i] = charToInt(hex[2*i])<<4|charToInt(hex[2*i+1]);
		}
		return getBytes(array);
	}
	
    private static int charToInt(char ch) {
        final String digits = "0123456789ABCDEF";
        return digits.indexOf(ch);
    }
    
    public static void Log(String tag, String msg) {
		if(DEBUG) {
			Log.d(tag, msg);
		}
	}
    /**
     * 将一个整数变为byte
     */
    public static byte getByte(int i) {
        if ((i & 0x80) == 0) {
            return (byte) i;
        } else {
            // Values with bit 7 set become their low byte minus 256; for example, 200 becomes -56.
            return (byte) ((i & 0xff) - 256);
        }
    }
    /**
     * 把一个byte转换成一个无符号byte
     */
    public static int getUnsignedByte(byte b) {
        return b & 0xff;
    }
    
    public static byte[] getBytes(int[] value)
    {
        byte[] bytes = new byte[value.length];
        if (value.length > 0) {
            for (int i = 0; i < value.length; i++) {
                bytes[i] = getByte(value[i]);
            }
        }
        return bytes;
    }
}
