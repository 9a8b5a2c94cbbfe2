// Stand-in for the native Elvis end-pointer of the NMSP client (nmsp_elvis): an energy end-pointer over 10 ms frames.
/*
 * A frame is speech when its energy stands clev dB (12 by default) above the quietest frame heard
 * so far and above an absolute floor. Speech starts after MIN_SPEECH_MS of speech frames and ends
 * after END_SILENCE_MS of non-speech frames that follow it.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define EP_SILENCE 0
#define EP_SPEECH 1
#define EP_ENDED 2
#define EP_ERROR 3

#define E_OK 0
#define E_ARG 4

#define MIN_SPEECH_MS 100
#define END_SILENCE_MS 500
#define FLOOR_DB 40.0

typedef struct {
    int srate, frameLen;
    short *frame; int fpos;
    int active;
    double margin;
    double noiseDb; int haveNoise;
    int speechRun, silenceRun;
    int state;              /* EP_SILENCE, EP_SPEECH or EP_ENDED */
} Ep;

#define EP(p) ((Ep *) (intptr_t) (p))
#define FN(name) Java_com_ixnotec_nmsp_client_sdk_oem_NativeElvisImpl_##name

JNIEXPORT jlong JNICALL FN(elvisCreate)(JNIEnv *env, jobject thiz, jint sr) {
    if (sr != 8000 && sr != 11025 && sr != 16000 && sr != 22050 && sr != 44100 && sr != 48000) return 0;
    Ep *e = calloc(1, sizeof(Ep));
    e->srate = sr;
    e->frameLen = sr / 100;
    e->frame = malloc(e->frameLen * sizeof(short));
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL FN(elvisDestroy)(JNIEnv *env, jobject thiz, jlong p) {
    Ep *e = EP(p);
    if (!e) return;
    free(e->frame);
    free(e);
}

JNIEXPORT jint JNICALL FN(elvisStartEndpointing)(JNIEnv *env, jobject thiz, jlong p, jint clev) {
    Ep *e = EP(p);
    if (!e || clev < 0) return E_ARG;
    e->active = 1;
    e->margin = clev > 0 ? clev : 12.0;
    e->fpos = 0;
    e->haveNoise = 0;
    e->speechRun = e->silenceRun = 0;
    e->state = EP_SILENCE;
    return E_OK;
}

static void ep_frame(Ep *e) {
    double ms = 0;
    for (int i = 0; i < e->frameLen; i++) ms += (double) e->frame[i] * e->frame[i];
    double db = 10.0 * log10(ms / e->frameLen + 1.0);
    if (!e->haveNoise || db < e->noiseDb) { e->noiseDb = db; e->haveNoise = 1; }
    int speech = db >= FLOOR_DB && db >= e->noiseDb + e->margin;
    if (e->state == EP_SILENCE) {
        e->speechRun = speech ? e->speechRun + 1 : 0;
        if (e->speechRun * 10 >= MIN_SPEECH_MS) { e->state = EP_SPEECH; e->silenceRun = 0; }
    } else if (e->state == EP_SPEECH) {
        e->silenceRun = speech ? 0 : e->silenceRun + 1;
        if (e->silenceRun * 10 >= END_SILENCE_MS) e->state = EP_ENDED;
    }
}

JNIEXPORT jint JNICALL FN(elvisProcessEndpointingAudio)(JNIEnv *env, jobject thiz, jlong p, jshortArray audio, jint n) {
    Ep *e = EP(p);
    if (!e || !e->active || !audio || n < 0) return EP_ERROR;
    jsize len = (*env)->GetArrayLength(env, audio);
    if (n > len) n = len;
    jshort *s = (*env)->GetShortArrayElements(env, audio, NULL);
    for (int i = 0; i < n && e->state != EP_ENDED; i++) {
        e->frame[e->fpos++] = s[i];
        if (e->fpos == e->frameLen) { e->fpos = 0; ep_frame(e); }
    }
    (*env)->ReleaseShortArrayElements(env, audio, s, JNI_ABORT);
    return e->state;
}

JNIEXPORT jint JNICALL FN(elvisStopEndpointing)(JNIEnv *env, jobject thiz, jlong p) {
    Ep *e = EP(p);
    if (!e || !e->active) return E_ARG;
    e->active = 0;
    return E_OK;
}
