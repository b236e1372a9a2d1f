/*
 * Native part of OnBLEService for blood oxygen: CalSPO2 turns the red and IR samples that Ox_task
 * collects into {pulse rate, SpO2}, and getAllParam fills the oximeter front end's parameter table
 * that Ox_task.set_ox_param_all() sends.
 *
 * CalSPO2 assumes the device samples each channel at OX_SAMPLE_RATE (100 samples a second). It
 * removes each channel's steady level with a one-second moving average, takes the beats from the
 * peaks of the smoothed pulsatile IR absorbance (the signal turned over, as more blood lets less
 * light through), and gives the pulse from the median beat interval.
 * SpO2 comes from R = (AC_red / DC_red) / (AC_ir / DC_ir), the AC being the RMS of the pulsatile
 * part, through the empirical calibration line SpO2 = 110 - 25 R. {0, 0} means no usable pulse:
 * a red level outside OnBLEService's OXYGEN_DATA_RED_MIN..OXYGEN_DATA_RED_MAX, a pulsatile part
 * under 0.05 % of the steady level, or fewer than three regular beats between 30 and 200 a minute.
 * The mode (0 for the 45 mA run, 1 for the 75 mA run) does not change the ratio, since the LED
 * current scales both channels alike.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define OX_SAMPLE_RATE 100
#define OX_MAX_BEATS 64

static int cmp_int(const void *a, const void *b) {
    return *(const int *) a - *(const int *) b;
}

/* Pulsatile part: the signal less its centred one-second moving average, then a 5-sample smooth. */
static double remove_level(const jint *in, int n, double *ac) {
    int half = OX_SAMPLE_RATE / 2, i, k;
    double level = 0, *raw = malloc(sizeof(double) * n);
    for (i = 0; i < n; i++) {
        int from = i - half < 0 ? 0 : i - half, to = i + half >= n ? n - 1 : i + half;
        double sum = 0;
        for (k = from; k <= to; k++) sum += in[k];
        raw[i] = in[i] - sum / (to - from + 1);
        level += in[i];
    }
    for (i = 0; i < n; i++) {
        int from = i - 2 < 0 ? 0 : i - 2, to = i + 2 >= n ? n - 1 : i + 2;
        double sum = 0;
        for (k = from; k <= to; k++) sum += raw[k];
        ac[i] = sum / (to - from + 1);
    }
    free(raw);
    return level / n;
}

static double rms(const double *ac, int from, int to) {
    double sum = 0;
    int i;
    for (i = from; i < to; i++) sum += ac[i] * ac[i];
    return sqrt(sum / (to - from));
}

/* Pulse in beats a minute from the troughs of the pulsatile light, the absorbance peaks, or 0 when
 * the beats are missing or irregular. */
static double pulse_rate(const double *light, int n) {
    int peaks[OX_MAX_BEATS], intervals[OX_MAX_BEATS], count = 0, i, k;
    int min_gap = OX_SAMPLE_RATE * 60 / 200, window = OX_SAMPLE_RATE * 60 / 200 / 2;
    double top = 0, threshold, *ac = malloc(sizeof(double) * n);
    for (i = 0; i < n; i++) ac[i] = -light[i];
    for (i = OX_SAMPLE_RATE; i < n - OX_SAMPLE_RATE; i++)
        if (ac[i] > top) top = ac[i];
    threshold = top * 0.4;
    for (i = OX_SAMPLE_RATE; i < n - OX_SAMPLE_RATE && count < OX_MAX_BEATS; i++) {
        int is_peak = ac[i] > threshold;
        for (k = i - window; is_peak && k <= i + window; k++)
            if (ac[k] > ac[i] || (ac[k] == ac[i] && k < i)) is_peak = 0;
        if (is_peak && (count == 0 || i - peaks[count - 1] >= min_gap)) peaks[count++] = i;
    }
    free(ac);
    if (count < 3) return 0;
    for (i = 1; i < count; i++) intervals[i - 1] = peaks[i] - peaks[i - 1];
    qsort(intervals, count - 1, sizeof(int), cmp_int);
    i = intervals[(count - 1) / 2];
    if (i < OX_SAMPLE_RATE * 60 / 200 || i > OX_SAMPLE_RATE * 60 / 30) return 0;
    for (k = 0; k < count - 1; k++)
        if (abs(intervals[k] - i) > i / 4) return 0;
    return 60.0 * OX_SAMPLE_RATE / i;
}

static jint red_limit(JNIEnv *env, jclass cls, const char *name) {
    return (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"));
}

JNIEXPORT jdoubleArray JNICALL Java_com_zendatro_whealthService_OnBLEService_CalSPO2(
        JNIEnv *env, jclass cls, jintArray red, jintArray ir, jint mode) {
    double result[2] = {0, 0};
    int n = (*env)->GetArrayLength(env, red);
    jint *r = (*env)->GetIntArrayElements(env, red, NULL);
    jint *x = (*env)->GetIntArrayElements(env, ir, NULL);
    double *ac_red = malloc(sizeof(double) * n), *ac_ir = malloc(sizeof(double) * n);
    double dc_red = remove_level(r, n, ac_red), dc_ir = remove_level(x, n, ac_ir);

    if (n > 3 * OX_SAMPLE_RATE && dc_red >= red_limit(env, cls, "OXYGEN_DATA_RED_MIN")
            && dc_red <= red_limit(env, cls, "OXYGEN_DATA_RED_MAX") && dc_ir > 0) {
        double pulse = pulse_rate(ac_ir, n);
        double pi_red = rms(ac_red, OX_SAMPLE_RATE, n - OX_SAMPLE_RATE) / dc_red;
        double pi_ir = rms(ac_ir, OX_SAMPLE_RATE, n - OX_SAMPLE_RATE) / dc_ir;
        if (pulse > 0 && pi_red > 0.0005 && pi_ir > 0.0005) {
            double spo2 = 110.0 - 25.0 * (pi_red / pi_ir);
            if (spo2 > 100) spo2 = 100;
            if (spo2 > 0) {
                result[0] = pulse;
                result[1] = spo2;
            }
        }
    }
    free(ac_red);
    free(ac_ir);
    (*env)->ReleaseIntArrayElements(env, red, r, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ir, x, JNI_ABORT);
    jdoubleArray out = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, out, 0, 2, result);
    return out;
}

/*
 * Front-end registers 0x00..0x30, 24 bits each, most significant byte first: the LED and
 * sampling timing of a 100 Hz pulse repetition at a 4 MHz clock (0x01..0x1c), the repetition
 * count (0x1d), the timer and averaging control (0x1e), the receiver gains (0x20, 0x21), the LED
 * currents (0x22) and the receiver control (0x23); the rest are zero.
 */
static const jint ox_registers[49] = {
    0x000000, 0x009c48, 0x009c3e, 0x009c40, 0x009c3e, 0x000000, 0x004e1e, 0x004e20,
    0x0075ee, 0x004e20, 0x0075ee, 0x0075f0, 0x009c3e, 0x000006, 0x00270f, 0x002716,
    0x004e1f, 0x004e26, 0x00752f, 0x007536, 0x009c3f, 0x000000, 0x000005, 0x002710,
    0x002715, 0x004e20, 0x004e25, 0x007530, 0x007535, 0x009c3f, 0x000102, 0x000000,
    0x000000, 0x000000, 0x011414, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
    0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
    0x000000
};

JNIEXPORT jboolean JNICALL Java_com_zendatro_whealthService_OnBLEService_getAllParam(
        JNIEnv *env, jclass cls, jbyteArray table) {
    jbyte bytes[49 * 3];
    int i;
    for (i = 0; i < 49; i++) {
        bytes[3 * i] = (jbyte) (ox_registers[i] >> 16);
        bytes[3 * i + 1] = (jbyte) (ox_registers[i] >> 8);
        bytes[3 * i + 2] = (jbyte) ox_registers[i];
    }
    (*env)->SetByteArrayRegion(env, table, 0, 49 * 3, bytes);
    return JNI_TRUE;
}
