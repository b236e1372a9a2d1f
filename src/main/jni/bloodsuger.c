/*
 * Native part of OnBLEService for blood sugar: getBsValue maps the projected strip reading from
 * Bs_task.new_cal_bs to its row of table BsValueAll in the asset BsVal.db.
 *
 * The calibration, one for the bands and the table: row i (0..299) holds the projected readings
 * from BS_REG_MIN + i * BS_REG_STEP up to, not including, the next band, and each calibration
 * column holds for row i the glucose value 6000 / (band centre) in mmol/L, rounded to two
 * decimals, so the value falls from 29.27 (row 0) to 1.88 (row 299) as the reading rises.
 * A reading outside 200..3200 gives 300, which means no row.
 */
#include <jni.h>

#define BS_REG_MIN 200.0
#define BS_REG_STEP 10.0
#define BS_ROWS 300

JNIEXPORT jint JNICALL Java_com_zendatro_whealthService_OnBLEService_getBsValue(
        JNIEnv *env, jclass cls, jdouble reg) {
    if (reg < BS_REG_MIN || reg >= BS_REG_MIN + BS_ROWS * BS_REG_STEP) {
        return BS_ROWS;
    }
    return (jint) ((reg - BS_REG_MIN) / BS_REG_STEP);
}
