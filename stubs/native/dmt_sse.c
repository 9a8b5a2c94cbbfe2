// Stand-in for the native SSE (speech signal enhancement) library dmt_sse of sse.NativeSseImpl.
// Passes the microphone signal through and reports its configuration as the Vocon configuration bytes.
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define SSE_OK 0
#define SSE_ERROR -1
#define CONFIG_HEADER_SIZE 8

typedef struct {
    int initialized;
    int sample_rate;
    int channel_count;
    int flags; /* bit 0 echo cancel, 1 noise reduction, 2 beam forming, 3 PIC */
    unsigned char *bsd;
    int bsd_size;
} sse_t;

#define SSE_FN(name) Java_com_ixnotec_dragon_toolkit_sse_NativeSseImpl_##name

static sse_t *ready(jlong h) {
    sse_t *s = (sse_t *)(intptr_t)h;
    return (s && s->initialized) ? s : NULL;
}

/* copies len samples of src (or silence when src is NULL) into dst */
static int copy_samples(JNIEnv *env, jshortArray src, jshortArray dst, jsize len) {
    if (dst == NULL || (*env)->GetArrayLength(env, dst) < len) return SSE_ERROR;
    jshort *buf = calloc(len > 0 ? len : 1, sizeof(jshort));
    if (src != NULL) {
        if ((*env)->GetArrayLength(env, src) < len) { free(buf); return SSE_ERROR; }
        (*env)->GetShortArrayRegion(env, src, 0, len, buf);
    }
    (*env)->SetShortArrayRegion(env, dst, 0, len, buf);
    free(buf);
    return SSE_OK;
}

JNIEXPORT jlong JNICALL SSE_FN(sseCreate)(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(sse_t));
}

JNIEXPORT jint JNICALL SSE_FN(sseInitialize)(JNIEnv *env, jclass cls, jlong h, jint sampleRate, jint channelCount,
        jboolean echoCancelON, jboolean noiseReductionON, jboolean beamFormingON, jboolean useDeviceConfig, jbyteArray configBuffer) {
    sse_t *s = (sse_t *)(intptr_t)h;
    if (!s || sampleRate < 8000 || sampleRate > 48000 || channelCount < 1 || channelCount > 2) return SSE_ERROR;
    free(s->bsd);
    s->bsd = NULL;
    s->bsd_size = 0;
    if (configBuffer != NULL) {
        s->bsd_size = (*env)->GetArrayLength(env, configBuffer);
        s->bsd = malloc(s->bsd_size > 0 ? s->bsd_size : 1);
        (*env)->GetByteArrayRegion(env, configBuffer, 0, s->bsd_size, (jbyte *)s->bsd);
    }
    s->sample_rate = sampleRate;
    s->channel_count = channelCount;
    s->flags = (echoCancelON ? 1 : 0) | (noiseReductionON ? 2 : 0) | (beamFormingON ? 4 : 0) | (useDeviceConfig ? 8 : 0);
    s->initialized = 1;
    return SSE_OK;
}

JNIEXPORT jint JNICALL SSE_FN(sseProcessWithRef)(JNIEnv *env, jclass cls, jlong h, jshortArray mic, jshortArray ref, jshortArray out) {
    if (!ready(h) || mic == NULL) return SSE_ERROR;
    jsize len = (*env)->GetArrayLength(env, mic);
    if (ref != NULL && (*env)->GetArrayLength(env, ref) != len) return SSE_ERROR;
    return copy_samples(env, mic, out, len);
}

JNIEXPORT jint JNICALL SSE_FN(sseProcessWithoutRef)(JNIEnv *env, jclass cls, jlong h, jshortArray mic, jshortArray out) {
    if (!ready(h) || mic == NULL) return SSE_ERROR;
    return copy_samples(env, mic, out, (*env)->GetArrayLength(env, mic));
}

JNIEXPORT jint JNICALL SSE_FN(sseProcessPic)(JNIEnv *env, jclass cls, jlong h, jobjectArray in, jshortArray out) {
    if (!ready(h) || in == NULL || (*env)->GetArrayLength(env, in) < 1) return SSE_ERROR;
    jshortArray first = (jshortArray)(*env)->GetObjectArrayElement(env, in, 0);
    if (first == NULL) return SSE_ERROR;
    int rc = copy_samples(env, first, out, (*env)->GetArrayLength(env, first));
    (*env)->DeleteLocalRef(env, first);
    return rc;
}

JNIEXPORT jint JNICALL SSE_FN(sseProcessWithRecv)(JNIEnv *env, jclass cls, jlong h, jshortArray mic, jshortArray ref,
        jshortArray micOut, jshortArray refOut) {
    if (!ready(h) || mic == NULL) return SSE_ERROR;
    jsize len = (*env)->GetArrayLength(env, mic);
    if (copy_samples(env, mic, micOut, len) != SSE_OK) return SSE_ERROR;
    return copy_samples(env, ref, refOut, len);
}

JNIEXPORT void JNICALL SSE_FN(sseDestroy)(JNIEnv *env, jclass cls, jlong h) {
    sse_t *s = (sse_t *)(intptr_t)h;
    if (!s) return;
    free(s->bsd);
    free(s);
}

/* configuration: sample rate (4 bytes, little endian), channel count, flags, .bsd size (2 bytes, little endian), then the .bsd data */
JNIEXPORT jint JNICALL SSE_FN(sseGetVoconConfigurationSize)(JNIEnv *env, jclass cls, jlong h) {
    sse_t *s = ready(h);
    return s ? CONFIG_HEADER_SIZE + s->bsd_size : 0;
}

JNIEXPORT jint JNICALL SSE_FN(sseGetVoconConfiguration)(JNIEnv *env, jclass cls, jlong h, jbyteArray buffer) {
    sse_t *s = ready(h);
    if (!s || buffer == NULL) return SSE_ERROR;
    int size = CONFIG_HEADER_SIZE + s->bsd_size;
    if ((*env)->GetArrayLength(env, buffer) < size) return SSE_ERROR;
    unsigned char *conf = malloc(size);
    conf[0] = s->sample_rate & 0xFF;
    conf[1] = (s->sample_rate >> 8) & 0xFF;
    conf[2] = (s->sample_rate >> 16) & 0xFF;
    conf[3] = (s->sample_rate >> 24) & 0xFF;
    conf[4] = (unsigned char)s->channel_count;
    conf[5] = (unsigned char)s->flags;
    conf[6] = s->bsd_size & 0xFF;
    conf[7] = (s->bsd_size >> 8) & 0xFF;
    if (s->bsd_size > 0) memcpy(conf + CONFIG_HEADER_SIZE, s->bsd, s->bsd_size);
    (*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *)conf);
    free(conf);
    return SSE_OK;
}

JNIEXPORT jstring JNICALL SSE_FN(sseGetVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "dmt_sse stand-in 1.0");
}
