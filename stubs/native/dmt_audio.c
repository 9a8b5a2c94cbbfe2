// Stand-in for the native audio library dmt_audio (recorder and player of audio.nat.NativeAudioImpl).
// Recorder and player work over buffers in memory, paced by the clock; the recorder hears what the player played
// (silence when nothing is playing).
// LIBS: -lpthread
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <time.h>
#include <pthread.h>

#define FN(name) Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_##name
#define LOOP_SECONDS 10

typedef struct {
    pthread_mutex_t lock;
    /* played audio not yet heard by a recorder */
    short *loop;
    int loop_cap;
    int loop_len;
    int loop_rate;
} audio_t;

typedef struct {
    audio_t *audio;
    int frequency;
    int buffer_ms;
    int buffer_size;
    int started;
    int64_t start_ms;
    int64_t delivered;
} recorder_t;

typedef struct {
    audio_t *audio;
    int frequency;
    short *queue;       /* written samples not yet played */
    int capacity;
    int queued;
    int started;
    int has_start;
    int64_t start_ms;
    int64_t written;    /* samples accepted since the start time */
    int64_t played;     /* samples played since the start time */
} player_t;

static int64_t now_ms(void) {
    static int64_t base = -1;
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    int64_t ms = (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
    if (base < 0) base = ms;
    /* non-zero: 0 means "no audio" to the Java side */
    return ms - base + 1000;
}

/* appends played samples to the loop-back buffer, dropping the oldest ones when full */
static void loop_push(audio_t *a, int rate, const short *s, int n) {
    if (a->loop_rate != rate) {
        a->loop_len = 0;
        a->loop_rate = rate;
    }
    int cap = rate * LOOP_SECONDS;
    if (a->loop_cap < cap) {
        a->loop = realloc(a->loop, sizeof(short) * cap);
        a->loop_cap = cap;
    }
    if (n > cap) {
        s += n - cap;
        n = cap;
    }
    if (a->loop_len + n > cap) {
        int drop = a->loop_len + n - cap;
        memmove(a->loop, a->loop + drop, sizeof(short) * (a->loop_len - drop));
        a->loop_len -= drop;
    }
    memcpy(a->loop + a->loop_len, s, sizeof(short) * n);
    a->loop_len += n;
}

/* moves the samples whose play time has passed out of the player queue */
static void player_update(player_t *p) {
    if (!p->started || !p->has_start) return;
    int64_t due = (now_ms() - p->start_ms) * p->frequency / 1000;
    if (due > p->written) due = p->written;
    int n = (int)(due - p->played);
    if (n <= 0) return;
    loop_push(p->audio, p->frequency, p->queue, n);
    memmove(p->queue, p->queue + n, sizeof(short) * (p->queued - n));
    p->queued -= n;
    p->played += n;
}

JNIEXPORT jlong JNICALL FN(audioCreate)(JNIEnv *env, jclass cls) {
    audio_t *a = calloc(1, sizeof(audio_t));
    if (!a) return 0;
    pthread_mutex_init(&a->lock, NULL);
    return (jlong)(intptr_t)a;
}

JNIEXPORT void JNICALL FN(audioDestroy)(JNIEnv *env, jclass cls, jlong h) {
    audio_t *a = (audio_t *)(intptr_t)h;
    if (!a) return;
    pthread_mutex_destroy(&a->lock);
    free(a->loop);
    free(a);
}

JNIEXPORT jlong JNICALL FN(recorderCreate)(JNIEnv *env, jclass cls, jlong audio, jint frequency, jint bufferDurationMS) {
    if (!audio || frequency <= 0 || bufferDurationMS <= 0) return 0;
    recorder_t *r = calloc(1, sizeof(recorder_t));
    if (!r) return 0;
    r->audio = (audio_t *)(intptr_t)audio;
    r->frequency = frequency;
    r->buffer_ms = bufferDurationMS;
    r->buffer_size = (int)((int64_t)frequency * bufferDurationMS / 1000);
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL FN(recorderDestroy)(JNIEnv *env, jclass cls, jlong h) {
    free((recorder_t *)(intptr_t)h);
}

JNIEXPORT jint JNICALL FN(recorderStart)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *)(intptr_t)h;
    if (!r || r->started) return -1;
    pthread_mutex_lock(&r->audio->lock);
    r->started = 1;
    r->start_ms = now_ms();
    r->delivered = 0;
    pthread_mutex_unlock(&r->audio->lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(recorderStop)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *)(intptr_t)h;
    if (!r || !r->started) return -1;
    r->started = 0;
    return 0;
}

/* fills the buffer with the next recorded buffer; returns its start time in ms, 0 when none is ready yet */
JNIEXPORT jint JNICALL FN(recorderRead)(JNIEnv *env, jclass cls, jlong h, jshortArray buffer) {
    recorder_t *r = (recorder_t *)(intptr_t)h;
    if (!r || !r->started || buffer == NULL || (*env)->GetArrayLength(env, buffer) < r->buffer_size) return 0;
    audio_t *a = r->audio;
    pthread_mutex_lock(&a->lock);
    int64_t ready = (now_ms() - r->start_ms) / r->buffer_ms;
    if (ready <= r->delivered) {
        pthread_mutex_unlock(&a->lock);
        return 0;
    }
    short *samples = calloc(r->buffer_size > 0 ? r->buffer_size : 1, sizeof(short));
    if (a->loop_rate == r->frequency && a->loop_len > 0) {
        int n = a->loop_len < r->buffer_size ? a->loop_len : r->buffer_size;
        memcpy(samples, a->loop, sizeof(short) * n);
        memmove(a->loop, a->loop + n, sizeof(short) * (a->loop_len - n));
        a->loop_len -= n;
    }
    int64_t ts = r->start_ms + r->delivered * r->buffer_ms;
    r->delivered++;
    pthread_mutex_unlock(&a->lock);
    (*env)->SetShortArrayRegion(env, buffer, 0, r->buffer_size, samples);
    free(samples);
    return (jint)ts;
}

JNIEXPORT jint JNICALL FN(getRecorderBufferSize)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *)(intptr_t)h;
    return r ? r->buffer_size : 0;
}

JNIEXPORT jint JNICALL FN(getRecorderBufferDuration)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *)(intptr_t)h;
    return r ? r->buffer_ms : 0;
}

JNIEXPORT jlong JNICALL FN(playerCreate)(JNIEnv *env, jclass cls, jlong audio, jint frequency, jint bufferDurationMS) {
    if (!audio || frequency <= 0 || bufferDurationMS <= 0) return 0;
    player_t *p = calloc(1, sizeof(player_t));
    if (!p) return 0;
    p->audio = (audio_t *)(intptr_t)audio;
    p->frequency = frequency;
    p->capacity = (int)((int64_t)frequency * bufferDurationMS / 1000);
    p->queue = malloc(sizeof(short) * (p->capacity > 0 ? p->capacity : 1));
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL FN(playerDestroy)(JNIEnv *env, jclass cls, jlong h) {
    player_t *p = (player_t *)(intptr_t)h;
    if (!p) return;
    free(p->queue);
    free(p);
}

JNIEXPORT jboolean JNICALL FN(playerStart)(JNIEnv *env, jclass cls, jlong h) {
    player_t *p = (player_t *)(intptr_t)h;
    if (!p || p->started) return JNI_FALSE;
    pthread_mutex_lock(&p->audio->lock);
    p->started = 1;
    p->has_start = 0;
    p->queued = 0;
    pthread_mutex_unlock(&p->audio->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(playerStop)(JNIEnv *env, jclass cls, jlong h) {
    player_t *p = (player_t *)(intptr_t)h;
    if (!p || !p->started) return JNI_FALSE;
    pthread_mutex_lock(&p->audio->lock);
    player_update(p);
    p->started = 0;
    p->has_start = 0;
    p->queued = 0;
    pthread_mutex_unlock(&p->audio->lock);
    return JNI_TRUE;
}

/* queues as many samples as there is room for; returns the number accepted */
JNIEXPORT jint JNICALL FN(playerWrite)(JNIEnv *env, jclass cls, jlong h, jshortArray buffer) {
    player_t *p = (player_t *)(intptr_t)h;
    if (!p || !p->started || buffer == NULL) return -1;
    jsize len = (*env)->GetArrayLength(env, buffer);
    pthread_mutex_lock(&p->audio->lock);
    player_update(p);
    int n = p->capacity - p->queued;
    if (n > len) n = len;
    if (n > 0) {
        (*env)->GetShortArrayRegion(env, buffer, 0, n, p->queue + p->queued);
        if (!p->has_start) {
            /* playback starts with the first audio written after it ran dry */
            p->has_start = 1;
            p->start_ms = now_ms();
            p->written = 0;
            p->played = 0;
        }
        p->queued += n;
        p->written += n;
    }
    pthread_mutex_unlock(&p->audio->lock);
    return n > 0 ? n : 0;
}

/* true when every written sample has been played */
JNIEXPORT jboolean JNICALL FN(playerStalled)(JNIEnv *env, jclass cls, jlong h) {
    player_t *p = (player_t *)(intptr_t)h;
    if (!p) return JNI_TRUE;
    pthread_mutex_lock(&p->audio->lock);
    player_update(p);
    jboolean stalled = p->queued == 0 ? JNI_TRUE : JNI_FALSE;
    if (stalled) p->has_start = 0;
    pthread_mutex_unlock(&p->audio->lock);
    return stalled;
}

JNIEXPORT jboolean JNICALL FN(playerHasStartTime)(JNIEnv *env, jclass cls, jlong h) {
    player_t *p = (player_t *)(intptr_t)h;
    return (p && p->started && p->has_start) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(getPlayerStartTime)(JNIEnv *env, jclass cls, jlong h) {
    player_t *p = (player_t *)(intptr_t)h;
    return (p && p->has_start) ? (jint)p->start_ms : 0;
}
