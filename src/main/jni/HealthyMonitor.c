/*
 * Native filters of MethodOfBloodPressure, for the cuff pressure series in 0.01 mmHg that
 * Bp_task collects at BP_SAMPLE_RATE (5860 / 60, about 97.7 samples a second, as getHR() takes it).
 * Each filter works on the part from start_len to the end, so a growing series is filtered once.
 */
#include <jni.h>
#include <math.h>

#define BP_SAMPLE_RATE (5860.0 / 60.0)
#define FIR_TAPS 429             /* linear phase, so the output lags the input by 214 samples */
#define FIR_LOW_HZ 0.5           /* pulse band: 30 to 300 beats a minute */
#define FIR_HIGH_HZ 5.0
#define IIR_RATE (BP_SAMPLE_RATE / 10.0)  /* preciseSumPressure decimates by 10 */
#define IIR_LOW_HZ 0.5
#define IIR_HIGH_HZ 3.0

static double fir[FIR_TAPS];
static int fir_ready = 0;

/* Windowed-sinc band-pass (Hamming), with the steady level removed so that a constant or
 * steadily rising cuff pressure gives exactly 0. */
static void fir_design(void) {
    double window[FIR_TAPS], dc = 0, wsum = 0;
    double f1 = FIR_LOW_HZ / BP_SAMPLE_RATE, f2 = FIR_HIGH_HZ / BP_SAMPLE_RATE;
    int n, mid = FIR_TAPS / 2;
    for (n = 0; n < FIR_TAPS; n++) {
        int m = n - mid;
        double h = m == 0 ? 2 * (f2 - f1) : (sin(2 * M_PI * f2 * m) - sin(2 * M_PI * f1 * m)) / (M_PI * m);
        window[n] = 0.54 - 0.46 * cos(2 * M_PI * n / (FIR_TAPS - 1));
        fir[n] = h * window[n];
        dc += fir[n];
        wsum += window[n];
    }
    for (n = 0; n < FIR_TAPS; n++) fir[n] -= window[n] * dc / wsum;
    fir_ready = 1;
}

/* The centred moving average of MethodOfBloodPressure.AverageFilter: out[i] is the mean of
 * in[i - avg_num .. i + avg_num - 1]; the first and the last avg_num samples are copied. */
JNIEXPORT jint JNICALL Java_com_zendatro_whealthService_task_MethodOfBloodPressure_nativeAverageFilter(
        JNIEnv *env, jobject self, jintArray data_ave, jintArray s, jint start_len, jint num, jint avg_num) {
    jint *out = (*env)->GetIntArrayElements(env, data_ave, NULL);
    jint *in = (*env)->GetIntArrayElements(env, s, NULL);
    int i, k;
    if (start_len == 0) {
        for (i = 0; i < avg_num && i < num; i++) out[i] = in[i];
        i = avg_num;
    } else {
        i = start_len - avg_num < avg_num ? avg_num : start_len - avg_num;
    }
    for (; i < num - avg_num; i++) {
        int sum = 0;
        for (k = i - avg_num; k < i + avg_num; k++) sum += in[k];
        out[i] = sum / (2 * avg_num);
    }
    for (i = num - avg_num < 0 ? 0 : num - avg_num; i < num; i++) out[i] = in[i];
    (*env)->ReleaseIntArrayElements(env, s, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, data_ave, out, 0);
    return num;
}

/* The pulse oscillations: band-pass FIR of FIR_TAPS taps, from start_len (at least 428) on. */
JNIEXPORT jint JNICALL Java_com_zendatro_whealthService_task_MethodOfBloodPressure_nativeFIRBandPass218(
        JNIEnv *env, jobject self, jintArray data_fir, jintArray s, jint start_len, jint num) {
    jint *out = (*env)->GetIntArrayElements(env, data_fir, NULL);
    jint *in = (*env)->GetIntArrayElements(env, s, NULL);
    int i, k;
    if (!fir_ready) fir_design();
    for (i = start_len < FIR_TAPS - 1 ? FIR_TAPS - 1 : start_len; i < num; i++) {
        double y = 0;
        for (k = 0; k < FIR_TAPS; k++) y += fir[k] * in[i - k];
        out[i] = (jint) lround(y);
    }
    (*env)->ReleaseIntArrayElements(env, s, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, data_fir, out, 0);
    return num;
}

/* Second-order band-pass IIR (0 dB at its centre, zero gain at 0 Hz) over the decimated series,
 * from start_len on; the outputs before start_len are its state, so preciseSumPressure's residual,
 * input less output, keeps the cuff pressure without the pulse. */
JNIEXPORT jint JNICALL Java_com_zendatro_whealthService_task_MethodOfBloodPressure_nativeIIRBandPass(
        JNIEnv *env, jobject self, jintArray ir_temp_filter, jintArray s, jint start_len, jint sample_len) {
    jint *out = (*env)->GetIntArrayElements(env, ir_temp_filter, NULL);
    jint *in = (*env)->GetIntArrayElements(env, s, NULL);
    double f0 = sqrt(IIR_LOW_HZ * IIR_HIGH_HZ), w0 = 2 * M_PI * f0 / IIR_RATE;
    double alpha = sin(w0) / (2 * f0 / (IIR_HIGH_HZ - IIR_LOW_HZ)), a0 = 1 + alpha;
    double b0 = alpha / a0, a1 = -2 * cos(w0) / a0, a2 = (1 - alpha) / a0;
    int i;
    for (i = start_len < 2 ? 2 : start_len; i < sample_len; i++) {
        double y = b0 * (in[i] - in[i - 2]) - a1 * out[i - 1] - a2 * out[i - 2];
        out[i] = (jint) lround(y);
    }
    (*env)->ReleaseIntArrayElements(env, s, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ir_temp_filter, out, 0);
    return sample_len;
}
