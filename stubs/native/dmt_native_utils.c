// Stand-in for the native utility library dmt_native_utils (audio alignment of AlignedMergerPipe).
#include <jni.h>
#include <math.h>

/*
 * Returns the offset in ms, within [offset1Ms, offset2Ms], at which primary[x + offset] matches secondary[x] best,
 * by the normalized cross-correlation of the two signals over their overlap.
 */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_pipes_AlignedMergerPipe_guessAudioAlignment(JNIEnv *env, jclass cls,
        jshortArray shorts1, jshortArray shorts2, jint frequency, jint offset1Ms, jint offset2Ms) {
    if (frequency <= 0 || offset2Ms < offset1Ms) return offset1Ms - 1;
    jsize n1 = (*env)->GetArrayLength(env, shorts1);
    jsize n2 = (*env)->GetArrayLength(env, shorts2);
    jshort *p = (*env)->GetShortArrayElements(env, shorts1, NULL);
    jshort *s = (*env)->GetShortArrayElements(env, shorts2, NULL);

    long minLag = (long)ceil((double)offset1Ms * frequency / 1000.0);
    long maxLag = (long)floor((double)offset2Ms * frequency / 1000.0);
    double best = -2.0;
    long bestLag = minLag;
    for (long lag = minLag; lag <= maxLag; lag++) {
        long x0 = lag < 0 ? -lag : 0;
        long x1 = n2;
        if (n1 - lag < x1) x1 = n1 - lag;
        if (x1 - x0 <= 0) continue;
        double c = 0, e1 = 0, e2 = 0;
        for (long x = x0; x < x1; x++) {
            double a = p[x + lag], b = s[x];
            c += a * b;
            e1 += a * a;
            e2 += b * b;
        }
        double r = (e1 > 0 && e2 > 0) ? c / sqrt(e1 * e2) : 0.0;
        if (r > best) {
            best = r;
            bestLag = lag;
        }
    }
    (*env)->ReleaseShortArrayElements(env, shorts1, p, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, shorts2, s, JNI_ABORT);

    long ms = lround((double)bestLag * 1000.0 / frequency);
    if (ms < offset1Ms) ms = offset1Ms;
    if (ms > offset2Ms) ms = offset2Ms;
    return (jint)ms;
}
