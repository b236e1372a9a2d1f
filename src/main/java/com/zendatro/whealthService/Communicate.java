/*
 * Builds outgoing command frames and routes incoming BLE byte chunks to the service's task
 * objects. A frame is a start byte, a 16-bit little-endian data length, an edition byte, a message
 * type, a CRC8 over those five bytes, the data, a CRC16 sent low byte first, and an end byte. Each
 * incoming chunk goes to the common frame parser first, then to the ECG stream while an ECG test
 * is running, and otherwise to the two-chunk blood oxygen parser. The only shared state is the CRC
 * saved from the first oxygen chunk, so that chunk must arrive before its partner.
 */
package com.zendatro.whealthService;

public class Communicate {
    private static final String TAG = "Comunicate_task";
    private OnBLEService mBleService;
    private int ox_firstDataCrc = 0;

    public Communicate(OnBLEService onBLEService) {
        mBleService = onBLEService;
    }

    public void generatePack(byte msg_type, byte[] data) {
        int data_len = data.length;
        // Nine bytes of framing surround the data: start, two length bytes, edition, type, CRC8,
        // two CRC16 bytes and end. So 3 data bytes give a 12-byte pack.
        int pack_size = data_len + 1 + 1 + 2 + 1 + 1 + 1 + 2;
        byte[] pack = new byte[pack_size];

        byte dataLenLow = (byte) (data_len & 0xFF);
        byte datalenHigh = (byte) ((data_len & 0xFF00) >> 8);
        pack[0] = Protocol.VALUE_START;
        pack[1] = dataLenLow;
        pack[2] = datalenHigh;
        pack[3] = Protocol.VALUE_BLUE_EDITION;
        pack[4] = msg_type;
        byte crc8 = (byte) Protocol.CRC8(pack, 5);
        pack[5] = crc8;

        System.arraycopy(data, 0, pack, 6, data.length);

        // Covers every byte before the CRC16 slot, header and data together. For 3 data bytes,
        // pack_size 12 gives 9 bytes, the CRC lands at indexes 9 and 10, and the end byte at 11.
        int crc16 = Protocol.CRC16(pack, pack_size - 2 - 1, 0);
        byte crc16Low = (byte) ((crc16 & 0xFF));
        byte crc16High = (byte) ((crc16 & 0xFF00) >> 8);
        // CRC16 is sent low byte first
        pack[5 + data.length + 1] = crc16Low;
        pack[5 + data.length + 2] = crc16High;
        pack[5 + data.length + 3] = (byte) Protocol.VALUE_END;

        mBleService.cmdToSend(pack);
    }

    /**
     * Tries each parser in turn and stops at the first that claims the chunk. The order matters
     * because the ECG parser claims any chunk while a test runs, so valid frames must be checked
     * before it.
     */
    public void package_prase(byte[] bytes) {
        if (common_package_prase(bytes))
            return;

        if (package_prase_ecg(bytes))
            return;

        package_prase_ox(bytes);
    }

    public boolean common_package_prase(byte[] bytes)
    {
        // Nine bytes is the smallest frame, one with no data.
        if (bytes.length < 9) {
            return false;
        }

        int len = (bytes[1]&0xff) + ((bytes[2]&0xff) << 8);
        // Rejects data lengths above 11 and chunks too short for the declared data plus CRC16 and
        // end byte. For example, len 4 needs 13 bytes, with the end byte at index 12.
        if (len > 11 || bytes.length < 6 + len + 3) {
            return false;
        }

        if ((bytes[0] != Protocol.START_BYTE_BLE) || (bytes[3] != Protocol.VALUE_BLUE_EDITION) || ((bytes[6 + len + 2]&0xff) != Protocol.VALUE_END)) {
            return false;
        }

        int crc8 = Protocol.CRC8(bytes, 5);
        if (crc8 != (bytes[5]&0xFF)) {
            return false;
        }

        int crc16 = Protocol.CRC16(bytes, 6 + len, 0);
        // The CRC16 is stored low byte first, so the high byte sits at 6 + len + 1.
        if (crc16 != ((bytes[6 + len + 1]&0xFF) << 8) + (bytes[6 + len]&0xFF)) {
            return false;
        }

        byte data_prase[] = new byte[len];
        System.arraycopy(bytes, 6, data_prase, 0, len);

        switch (bytes[4]) {
            case Protocol.RESPONSE_BLOOD_PRESSURE:
                mBleService.mBp_task.deal_bp_data(data_prase);
                break;
            case Protocol.RESPONSE_BLOOD_SUGAR:
                mBleService.mBs_task.deal_bs(data_prase);
                break;
            case Protocol.CMD_ACK:
                mBleService.mAck_task.deal_ack(data_prase);
                break;
            case Protocol.RESPONSE_ELECTROCARDIOGRAM:
                mBleService.mEcg_task.deal_Ecg(data_prase);
                break;
            case Protocol.SYS_ERROR:
                mBleService.mSysError_task.dealSysError(data_prase);
                break;
            case Protocol.RESPONSE_CHECK_BATTARY:
                mBleService.mBattery_task.dealBattry(data_prase);
                break;
            case Protocol.RESPONSE_TEMPERATURE:
                mBleService.mBt_task.deal_bt(data_prase);
                break;
            default:
                break;
        }

        // Returns true for any frame that passes the checks, even one with an unknown type, so
        // such a frame never reaches the ECG or oxygen parsers.
        return true;
    }

    private void package_prase_ox(byte[] bytes) {
        if (bytes.length < 20) {
            return;
        }

        if ((bytes[0] == Protocol.START_BYTE_BLE) && (bytes[3] == Protocol.VALUE_BLUE_EDITION) && (bytes[4] == Protocol.RESPONSE_BLOOD_OXYGEN)) {
            int crc8 = Protocol.CRC8(bytes, 5);
            if (crc8 == (bytes[5]&0xFF)) {
                boolean ox_firstData = true;

                // Saved for the second chunk, whose CRC16 call passes it as the third argument
                // where other calls pass 0.
                ox_firstDataCrc = Protocol.CRC16(bytes, bytes.length, 0);
                byte data_prase[] = new byte[Protocol.OX_FIRST_DATA_SIZE];
                System.arraycopy(bytes, 6, data_prase, 0, Protocol.OX_FIRST_DATA_SIZE);

                mBleService.mOx_task.deal_oxygen(data_prase, ox_firstData);
            }
        }

        // Runs on every chunk of 20 bytes or more, even one the block above just handled. A second
        // chunk is recognised only by 0x00 at index 16 and 0xFF at index 19.
        if (((bytes[16]&0xff) == 0x00) && ((bytes[19]&0xff) == 0xFF)) {
            boolean ox_firstData = false;

            int crc16 = Protocol.CRC16(bytes, bytes.length - 3, ox_firstDataCrc);
            // Cleared before the comparison, so after a failed second chunk the next one is
            // checked with 0 unless a new first chunk arrives.
            ox_firstDataCrc = 0;
            if (crc16 == ((bytes[18]&0xFF) << 8) + (bytes[17]&0xFF)) {
                byte data_prase[] = new byte[Protocol.OX_SECOND_DATA_SIZE];
                System.arraycopy(bytes, 0, data_prase, 0, Protocol.OX_SECOND_DATA_SIZE);

                mBleService.mOx_task.deal_oxygen(data_prase, ox_firstData);
            }
        }
    }

    private boolean package_prase_ecg(byte[] bytes) {
        // Claims every chunk while an ECG test is enabled and its step is positive. The first such
        // chunk moves step 1 to 2, and the heart-rate handler in HealthApi advances it from there.
        if (mBleService.mEcg_task.queryEcgTestEnable() && (mBleService.mEcg_task.getEcgStep() > 0)) {

            if (mBleService.mEcg_task.getEcgStep() == 1) {
                mBleService.mEcg_task.setEcgStep(mBleService.mEcg_task.getEcgStep() + 1);
            }

            mBleService.mEcg_task.dealEcgVal(bytes);
            return true;
        }

        return false;
    }
}
