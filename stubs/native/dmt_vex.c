// Stand-in for the native Vocalizer Expressive TTS engine (libdmt_vex) behind NativeVocalizerExpressiveImpl.
/*
 * Voice models are the files the FileManager finds named
 * "vex_<language>_<voice>_<gender>_<model>_<kHz>khz.dat". speak turns each word of the text into a
 * tone whose length follows the number of characters (scaled by the speed), whose pitch follows
 * the voice's gender and the pitch setting and whose amplitude follows the volume, with a pause
 * between words. The PCM goes to the Java listener in 20 ms blocks, with one marker per word
 * (source position and length in the text). SSML tags are skipped. A loaded resource is a user
 * dictionary, lines "word=replacement", whose replacements are spoken in place of the word.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define FN(name) Java_com_ixnotec_dragon_toolkit_vocalizer_NativeVocalizerExpressiveImpl_##name
#define PREFIX "vex_"
#define LISTENER_SIG "([S[JZ)V"

enum { ST_OK = 0, ST_OOM, ST_INVALID_MODEL, ST_FILE_ERROR, ST_OTHER_ERROR };
enum { MRK_INFO = 0, MRK_TYPE, SRC_POS, SRC_TEXT_LEN, DEST_POS, DEST_LEN, PHONEME, MRK_ID, PARAM };
#include "vocalizer_stub.h"

typedef struct {
    int type;
    int srcPos;
    int srcLen;
    int destPos;
    int destLen;
    int id;
} marker;

typedef struct {
    JNIEnv *env;
    engine *e;
    jmethodID notify;
    short *block;
    int blockLen;
    int fill;
    long written;
    marker *pending;      /* marker to send with the next block */
} output;

static int flush_block(output *o, int end) {
    JNIEnv *env = o->env;
    jshortArray data = NULL;
    if (o->fill > 0) {
        data = (*env)->NewShortArray(env, o->fill);
        (*env)->SetShortArrayRegion(env, data, 0, o->fill, o->block);
    }
    jlongArray markers = NULL;
    if (o->pending) {
        markers = (*env)->NewLongArray(env, 1);
        jlong m = (jlong)(intptr_t)o->pending;
        (*env)->SetLongArrayRegion(env, markers, 0, 1, &m);
    }
    (*env)->CallVoidMethod(env, o->e->listener, o->notify, data, markers, end ? JNI_TRUE : JNI_FALSE);
    o->pending = NULL;
    o->written += o->fill;
    o->fill = 0;
    if (data) (*env)->DeleteLocalRef(env, data);
    if (markers) (*env)->DeleteLocalRef(env, markers);
    if ((*env)->ExceptionCheck(env)) return 0;
    return !o->e->canceled;
}

static int put_sample(output *o, short s) {
    o->block[o->fill++] = s;
    if (o->fill == o->blockLen) return flush_block(o, 0);
    return 1;
}

static int tone(output *o, int samples, double freq, double amplitude) {
    int fade = o->e->rate / 200;   /* 5 ms */
    double w = 2.0 * M_PI * freq / o->e->rate;
    for (int i = 0; i < samples; i++) {
        double env = 1.0;
        if (i < fade) env = (double)i / fade;
        if (samples - i < fade) env = (double)(samples - i) / fade;
        if (!put_sample(o, (short)lround(amplitude * env * sin(w * i)))) return 0;
    }
    return 1;
}

static int silence(output *o, int samples) {
    for (int i = 0; i < samples; i++) {
        if (!put_sample(o, 0)) return 0;
    }
    return 1;
}

static int is_space(jchar c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
}

static int speak(JNIEnv *env, engine *e, jstring text, int ssml, int speed, int pitch, int volume) {
    if (speed <= 0) speed = 100;
    if (pitch <= 0) pitch = 100;
    e->canceled = 0;
    jclass cls = (*env)->GetObjectClass(env, e->listener);
    output o;
    memset(&o, 0, sizeof(o));
    o.env = env;
    o.e = e;
    o.notify = (*env)->GetMethodID(env, cls, "notify", LISTENER_SIG);
    (*env)->DeleteLocalRef(env, cls);
    o.blockLen = e->rate / 50;   /* 20 ms */
    o.block = malloc(sizeof(short) * o.blockLen);

    jsize len = (*env)->GetStringLength(env, text);
    const jchar *t = (*env)->GetStringChars(env, text, NULL);
    double amplitude = 12000.0 * volume / 100.0;
    double base = e->basePitch * pitch / 100.0;
    int ok = 1, words = 0;
    marker *marks = calloc(len > 0 ? len : 1, sizeof(marker));
    int i = 0;
    while (ok && i < len) {
        if (ssml && t[i] == '<') {
            while (i < len && t[i] != '>') i++;
            i++;
            continue;
        }
        if (is_space(t[i])) {
            i++;
            continue;
        }
        int start = i;
        while (i < len && !is_space(t[i]) && !(ssml && t[i] == '<')) i++;
        int wlen = i - start;
        int chars = spoken_length(e, t + start, wlen);
        int ms = (80 + 60 * chars) * 100 / speed;
        int samples = (int)((long)ms * e->rate / 1000);
        marker *m = &marks[words];
        m->type = 1;
        m->srcPos = start;
        m->srcLen = wlen;
        m->destPos = (int)(o.written + o.fill);
        m->destLen = samples;
        m->id = words++;
        o.pending = m;
        /* each character of the word moves the tone a little around the voice's pitch */
        int per = chars > 0 ? samples / chars : samples;
        for (int c = 0; ok && c < chars; c++) {
            jchar ch = t[start + (c < wlen ? c : wlen - 1)];
            double f = base * (1.0 + 0.05 * ((int)(ch % 7) - 3));
            ok = tone(&o, c == chars - 1 ? samples - per * (chars - 1) : per, f, amplitude);
        }
        jchar last = t[i - 1];
        int pause = (last == '.' || last == '!' || last == '?' || last == ',' ? 250 : 60) * 100 / speed;
        if (ok) ok = silence(&o, (int)((long)pause * e->rate / 1000));
    }
    (*env)->ReleaseStringChars(env, text, t);
    if (ok) ok = flush_block(&o, 1);
    if (g_verbose) fprintf(stderr, "vex: %d words, %ld samples\n", words, o.written);
    free(marks);
    free(o.block);
    if ((*env)->ExceptionCheck(env)) return ST_OTHER_ERROR;
    return ST_OK;
}

/* Arguments by position: speed, pitch, volume and the chunk length in ms (not used here). */
JNIEXPORT jint JNICALL FN(vocalizerSpeak)(JNIEnv *env, jobject self, jlong h, jstring text, jboolean isSSML,
                                          jint speed, jint pitch, jint volume, jint msPerChunk) {
    engine *e = (engine *)(intptr_t)h;
    if (!e || !text) return ST_OTHER_ERROR;
    return speak(env, e, text, isSSML, speed, pitch, volume);
}

JNIEXPORT jint JNICALL FN(vocalizerGetMarkerValue)(JNIEnv *env, jobject self, jlong h, jint info) {
    marker *m = (marker *)(intptr_t)h;
    if (!m) return 0;
    switch (info) {
    case MRK_TYPE: return m->type;
    case SRC_POS: return m->srcPos;
    case SRC_TEXT_LEN: return m->srcLen;
    case DEST_POS: return m->destPos;
    case DEST_LEN: return m->destLen;
    case MRK_ID: return m->id;
    default: return 0;
    }
}
