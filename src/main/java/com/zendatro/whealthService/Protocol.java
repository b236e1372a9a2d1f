/*
 * Defines a frame's byte layout, the message-type and sub-command codes, and two checksums over
 * byte arrays. Each OFFSET_ constant sums the LEN_ constants before it, so the payload starts at
 * OFFSET_DATA, 6, and three trailer bytes follow it. Response types are request types with the top
 * bit set, so 0x01 becomes 0x81. CRC16 keeps a 16-bit running value that a caller may seed from an
 * earlier result, while CRC8 XORs bytes together.
 */
package com.zendatro.whealthService;

import com.zendatro.whealthService.util.Utils;

public class Protocol {
	public static final int MAX_DATA_SIZE = 20;
	public static final int OX_DATA_SIZE = 31;
	public static final int OX_FIRST_DATA_SIZE = 14;
	/**
	 * The two oxygen parts make up the whole: 14 + 17 = 31.
	 */
	public static final int OX_SECOND_DATA_SIZE = 17;

	// 帧头 1 起始字节 + 2 长度字节 + 1 版本 + 1 类型 + 1 CRC8 = 6
	public static final int LEN_START = 1;
	public static final int LEN_LENGTH = 2;
	public static final int LEN_BLUE_EDITION = 1;
	public static final int LEN_MSG_TYPE = 1;
	public static final int LEN_CRC8 = 1;

	public static final int LEN_CRC16 = 2;
	public static final int LEN_END_BYTE = 1;
	public static final int LEN_HEAD = LEN_START + LEN_LENGTH + LEN_BLUE_EDITION + LEN_MSG_TYPE + LEN_CRC8;
	public static final int LEN_END = LEN_END_BYTE + LEN_CRC16;
	public static final int BASE = 0;
	public static final int OFFSET_START = BASE;
	public static final int OFFSET_LENGTH = BASE + LEN_START;
	/**
	 * The length field takes two bytes, so the version sits at offset 3 and the type at offset 4.
	 */
	public static final int OFFSET_BLUE_EDITION = BASE + LEN_START + LEN_LENGTH;
	public static final int OFFSET_MSG_TYPE = BASE + LEN_START + LEN_LENGTH + LEN_BLUE_EDITION;
	public static final int OFFSET_CRC8 = BASE + LEN_START + LEN_LENGTH + LEN_BLUE_EDITION + LEN_MSG_TYPE;
	public static final int OFFSET_DATA = BASE + LEN_START + LEN_LENGTH + LEN_BLUE_EDITION + LEN_MSG_TYPE + LEN_CRC8;

	// 定义帧起始值
	public static final int VALUE_START = 1;
	public static final int VALUE_BLUE_EDITION = 4;
	public static final int VALUE_END = 0xFF;

	public static final int SIZE_PACKAGE = MAX_DATA_SIZE;

	// measure message msg_tpye
	public static final byte BLOOD_PRESSURE = 0x01;
	public static final byte TEMPERATURE = 0x02;
	public static final byte BLOOD_SUGAR = 0x03;
	public static final byte BLOOD_OXYGEN = 0x04;
	public static final byte ELECTROCARDIOGRAM = 0x05;

	public static final byte CHECK_BATTARY = 0x0f;

	// response message msg_tpye
	public static final byte RESPONSE_BLOOD_PRESSURE = (byte) 0x81;
	public static final byte RESPONSE_TEMPERATURE = (byte) 0x82;
	public static final byte RESPONSE_BLOOD_SUGAR = (byte) 0x83;
	public static final byte RESPONSE_BLOOD_OXYGEN = (byte) 0x84;
	public static final byte RESPONSE_ELECTROCARDIOGRAM = (byte) 0x85;
	public static final byte RESPONSE_CHECK_BATTARY = (byte) 0x8f;

	// sys error message msg_tpye
	public static final byte SYS_ERROR = 0x20;

	// response message msg_tpye
	public static final byte CMD_ACK = 0x10;
	public static final byte NONE_DATA_CMD = (byte) 0xff;

	// start byte type
	public static final byte START_BYTE_BLE = 0x02;
	public static final byte START_BYTE_ERR = 0x03;
	public static final byte START_BYTE_COUNTS = 0x04;

	// temperature and blood pressure commands
	public static final byte BT_START = 0x00;
	public static final byte BP_GET_CALIBRATION_PARAMETER = 0x01;
	public static final byte BP_GET_CALIBRATION_TEMPERATURE = 0x02;
	public static final byte BP_GET_ZERO_PRESSURE_VALUE = 0x03;
	public static final byte BP_START_QUICK_CHARGING_GAS = 0x04;
	public static final byte BP_START_PWM_CHARGING_GAS_ARM = 0x05;
	public static final byte BP_START_PWM_CHARGING_GAS_WRIST = 0x06;
	public static final byte BP_STOP_CHARGING_GAS = 0x07;
	public static final byte BP_CHANGE_CHARGING_SPEED = 0x08;

	// blood oxygen oxygen_data[0]=0x00,start;oxygen_data[0]=0x01,stop
	public static final byte OX_START = 0x00;
	public static final byte OX_STOP = 0x01;
	public static final byte OX_START_75mA = 0x02;
	public static final byte OX_SET_PARAM_75 = 0x3;

	// blood sugar
	public static final byte BS_QUERY = 0x00;
	public static final byte BS_GET_VER = 0x01;

	public static final byte BS_CHECK_PAPER = 0x02;
	public static final byte BS_ADC_START = 0x03;
	public static final byte BS_ADC_STOP = 0x04;
	public static final byte BS_SET_VER = (byte) 0xef;

	// ecg data[0]=0x00,query;
	public static final byte ECG_QUERY = 0x00;
	public static final byte ECG_START = 0x01;
	public static final byte ECG_STOP = 0x02;

	// battery data[0]=0x00,query;
	public static final byte BATTERY_QUERY = 0x00;

	public static final byte RESPONSE_ERROR = 0x7f;

	// CRC16 function
	public static int CRC16(byte[] pchMsg, int wDataLen, int w_crc) {
		int i = 0;
		int chChar;
		if (0 == w_crc) {
			w_crc = 0xffff;
		}
		while (wDataLen-- > 0) {
			chChar = Utils.getUnsignedByte(pchMsg[i++]);
			// Swaps the two bytes of the running value, since & binds tighter than |. Bits pushed
			// past 16 are dropped by the mask at the end of the loop.
			w_crc = 0xff & (w_crc >> 8) | (w_crc << 8);
			w_crc ^= chChar;
			w_crc ^= (w_crc & 0xff) >> 4;
			w_crc ^= (w_crc << 8) << 4;
			w_crc ^= ((w_crc & 0xff) << 4) << 1;
			w_crc = w_crc & 0xFFFF;
		}
		return w_crc;
	}

	// CRC8 function
	public static int CRC8(byte[] pchMsg, int wDataLen) {
		int i = 0;
		int w_crc = 0;
		while (wDataLen-- > 0) {
			w_crc = w_crc ^ (Utils.getUnsignedByte(pchMsg[i++]));
			w_crc = w_crc & 0x0000FFFF;
		}
		return w_crc;

	}

}
