// Stand-in for the native NVSL speaker and language identification engine (libdmt_nvsl) behind NativeNVSLImpl.
/*
 * Every task runs synchronously on the calling thread and pulls its audio through the Java
 * InputDeviceListener (onGetAudio until it returns 0). The audio is measured in 20 ms frames:
 * frames above -45 dBFS count as speech. A voiceprint is a small text file holding the speech
 * features (zero-crossing rate and the energy of the first and second differences of the signal
 * relative to its energy, which grow with its frequency content); identification scores the
 * pulled audio against the stored voiceprints by the distance of these features.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

#define FN(name) Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_##name

enum { ST_OK = 0, ST_ARGUMENT_ERROR, ST_MEMORY_ERROR, ST_FILE_ERROR, ST_CALLFLOW_ERROR, ST_SYSTEMCALL_ERROR,
       ST_HANDLE_ERROR, ST_INTERNAL_ERROR, ST_AUDIO_ERROR, ST_CONF_ERROR, ST_NOISEADD_ERROR, ST_OTHER_ERROR };

#define SPEECH_DBFS (-45.0)
#define MAX_FRAME 960   /* 20 ms at 48 kHz */

static int g_verbose = 0;

typedef struct {
    jobject fileManager;
    jobject listener;
    char *languages;       /* comma separated, NULL without language identification */
    float falseMean;
    float falseStd;
    volatile int canceled;
    int busy;
} nvsl;

typedef struct {
    int rate;
    int frameLen;
    short frame[MAX_FRAME];
    int fill;
    long samples;
    long frames;
    long speechFrames;
    double speechPower;     /* sum of mean squares of speech frames */
    double silencePower;
    long silenceFrames;
    long crossings;         /* zero crossings within speech frames */
    long clipped;
    double diff1;           /* energy of the first difference within speech frames */
    double diff2;           /* energy of the second difference */
    double firstSpeech;
    double lastSpeech;
} analysis;

typedef struct {
    double zcr;
    double slope;           /* diff1 / signal energy */
    double curve;           /* diff2 / signal energy */
    double level;
    int count;
} features;

static void an_init(analysis *a, int rate) {
    memset(a, 0, sizeof(*a));
    a->rate = rate > 0 ? rate : 16000;
    a->frameLen = a->rate / 50;
    if (a->frameLen > MAX_FRAME) a->frameLen = MAX_FRAME;
    a->firstSpeech = -1;
}

static void an_frame(analysis *a) {
    int n = a->fill;
    if (n == 0) return;
    double power = 0;
    for (int i = 0; i < n; i++) power += (double)a->frame[i] * a->frame[i];
    power /= n;
    double db = power > 0 ? 10.0 * log10(power / (32768.0 * 32768.0)) : -120.0;
    double t = (double)a->frames * a->frameLen / a->rate;
    if (db > SPEECH_DBFS) {
        a->speechFrames++;
        a->speechPower += power;
        for (int i = 1; i < n; i++) {
            if ((a->frame[i - 1] < 0) != (a->frame[i] < 0)) a->crossings++;
            double d1 = (double)a->frame[i] - a->frame[i - 1];
            a->diff1 += d1 * d1;
            if (i > 1) {
                double d2 = (double)a->frame[i] - 2.0 * a->frame[i - 1] + a->frame[i - 2];
                a->diff2 += d2 * d2;
            }
        }
        if (a->firstSpeech < 0) a->firstSpeech = t;
        a->lastSpeech = t + (double)n / a->rate;
    } else {
        a->silenceFrames++;
        a->silencePower += power;
    }
    a->frames++;
    a->fill = 0;
}

static void an_add(analysis *a, const short *s, int n) {
    for (int i = 0; i < n; i++) {
        if (s[i] >= 32700 || s[i] <= -32700) a->clipped++;
        a->frame[a->fill++] = s[i];
        if (a->fill == a->frameLen) an_frame(a);
    }
    a->samples += n;
}

static features an_features(const analysis *a) {
    features f;
    memset(&f, 0, sizeof(f));
    long speechSamples = a->speechFrames * a->frameLen;
    f.zcr = speechSamples > 0 ? (double)a->crossings / speechSamples : 0;
    double energy = a->speechPower * a->frameLen;
    f.slope = energy > 0 ? a->diff1 / energy : 0;
    f.curve = energy > 0 ? a->diff2 / energy : 0;
    f.level = a->speechFrames > 0 ? 10.0 * log10(a->speechPower / a->speechFrames / (32768.0 * 32768.0)) : -120.0;
    f.count = 1;
    return f;
}

/* Signal report: seconds of audio and speech, speech level in percent of full scale, clipped
 * samples as saturation and the speech to silence ratio in dB. */
static jobject new_audio_info(JNIEnv *env, const analysis *a, int ended) {
    jclass cls = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/nvsl/AudioInfoJni");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(FFFFFFZ)V");
    float audio = (float)a->samples / a->rate;
    float speech = (float)(a->speechFrames * a->frameLen) / a->rate;
    float level = a->speechFrames > 0 ? (float)(100.0 * sqrt(a->speechPower / a->speechFrames) / 32768.0) : 0;
    double sp = a->speechFrames > 0 ? a->speechPower / a->speechFrames : 0;
    double np = a->silenceFrames > 0 ? a->silencePower / a->silenceFrames : 0;
    if (np < 1.0) np = 1.0;   /* below one LSB of noise */
    float snr = sp > 0 ? (float)(10.0 * log10(sp / np)) : 0;
    jobject o = (*env)->NewObject(env, cls, ctor, audio, speech, audio, level, (float)a->clipped, snr,
                                  ended ? JNI_TRUE : JNI_FALSE);
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

/* ---------- calls to the Java listener and file manager ---------- */

static void call_void_str(JNIEnv *env, nvsl *n, const char *method, jstring arg) {
    jclass cls = (*env)->GetObjectClass(env, n->listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, n->listener, mid, arg);
    (*env)->DeleteLocalRef(env, cls);
}

static void send_signal(JNIEnv *env, nvsl *n, const analysis *a, int ended) {
    jobject info = new_audio_info(env, a, ended);
    if (info == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, n->listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onProcessedAudio", "(Lcom/ixnotec/dragon/toolkit/nvsl/AudioInfoJni;)V");
    (*env)->CallVoidMethod(env, n->listener, mid, info);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, info);
}

static void send_canceled(JNIEnv *env, nvsl *n) {
    jclass cls = (*env)->GetObjectClass(env, n->listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onCanceled", "()V");
    (*env)->CallVoidMethod(env, n->listener, mid);
    (*env)->DeleteLocalRef(env, cls);
}

/* Pulls audio until the listener returns no more samples, feeding the analysis and an optional
 * file. Returns 0 when an exception or a cancel stopped the pull. */
static int pull_audio(JNIEnv *env, nvsl *n, analysis *a, FILE *out, int reportSignal) {
    int bufLen = a->rate / 10;   /* 100 ms */
    jshortArray buf = (*env)->NewShortArray(env, bufLen);
    jclass cls = (*env)->GetObjectClass(env, n->listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onGetAudio", "([S)I");
    (*env)->DeleteLocalRef(env, cls);
    short *tmp = malloc(sizeof(short) * bufLen);
    int ok = 1;
    for (;;) {
        jint got = (*env)->CallIntMethod(env, n->listener, mid, buf);
        if ((*env)->ExceptionCheck(env)) {
            ok = 0;
            break;
        }
        if (got <= 0) break;
        if (got > bufLen) got = bufLen;
        (*env)->GetShortArrayRegion(env, buf, 0, got, tmp);
        an_add(a, tmp, got);
        if (out) {
            for (int i = 0; i < got; i++) {
                unsigned char b[2] = { (unsigned char)(tmp[i] & 0xff), (unsigned char)((tmp[i] >> 8) & 0xff) };
                fwrite(b, 1, 2, out);
            }
        }
        if (reportSignal) send_signal(env, n, a, 0);
        if (n->canceled) break;
    }
    an_frame(a);
    free(tmp);
    (*env)->DeleteLocalRef(env, buf);
    return ok && !n->canceled;
}

static char *fm_path(JNIEnv *env, nvsl *n, const char *name, int forWriting) {
    jclass cls = (*env)->GetObjectClass(env, n->fileManager);
    jstring jname = (*env)->NewStringUTF(env, name);
    jmethodID rd = (*env)->GetMethodID(env, cls, "getAbsFilePathForReading", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring p = (jstring)(*env)->CallObjectMethod(env, n->fileManager, rd, jname);
    if (p == NULL && forWriting && !(*env)->ExceptionCheck(env)) {
        jmethodID wr = (*env)->GetMethodID(env, cls, "getAbsFilePathForWriting", "(Ljava/lang/String;)Ljava/lang/String;");
        p = (jstring)(*env)->CallObjectMethod(env, n->fileManager, wr, jname);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        p = NULL;
    }
    char *res = NULL;
    if (p != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, p, NULL);
        res = strdup(c);
        (*env)->ReleaseStringUTFChars(env, p, c);
        (*env)->DeleteLocalRef(env, p);
    }
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, cls);
    return res;
}

/* ---------- voiceprint files ---------- */

static int vp_read(const char *path, features *f) {
    FILE *fp = fopen(path, "r");
    if (!fp) return 0;
    memset(f, 0, sizeof(*f));
    int ok = fscanf(fp, "NVSLVP count=%d zcr=%lf slope=%lf curve=%lf level=%lf", &f->count, &f->zcr, &f->slope,
                    &f->curve, &f->level) == 5;
    fclose(fp);
    return ok;
}

static int vp_write(const char *path, const features *f) {
    FILE *fp = fopen(path, "w");
    if (!fp) return 0;
    fprintf(fp, "NVSLVP count=%d zcr=%.6f slope=%.6f curve=%.6f level=%.3f\n", f->count, f->zcr, f->slope, f->curve,
            f->level);
    fclose(fp);
    return 1;
}

/* Averages b into a, weighted by the number of recordings each holds. */
static void vp_merge(features *a, const features *b) {
    int total = a->count + b->count;
    a->zcr = (a->zcr * a->count + b->zcr * b->count) / total;
    a->level = (a->level * a->count + b->level * b->count) / total;
    a->slope = (a->slope * a->count + b->slope * b->count) / total;
    a->curve = (a->curve * a->count + b->curve * b->count) / total;
    a->count = total;
}

static double vp_distance(const features *a, const features *b) {
    return 4.0 * fabs(a->zcr - b->zcr) + fabs(a->slope - b->slope) + fabs(a->curve - b->curve) / 4.0;
}

static int vp_score(const features *a, const features *b) {
    return (int)lround(100.0 * exp(-3.0 * vp_distance(a, b)));
}

/* Pulls the audio of each named file through the Java side, which replays it from disk. */
static int pull_files(JNIEnv *env, nvsl *n, jobjectArray files, int rate, features *perFile, int maxFiles) {
    int count = files ? (*env)->GetArrayLength(env, files) : 0;
    if (count > maxFiles) count = maxFiles;
    for (int i = 0; i < count; i++) {
        jstring name = (jstring)(*env)->GetObjectArrayElement(env, files, i);
        analysis a;
        an_init(&a, rate);
        call_void_str(env, n, "onStartAudio", name);
        int ok = pull_audio(env, n, &a, NULL, 0);
        call_void_str(env, n, "onStopAudio", name);
        (*env)->DeleteLocalRef(env, name);
        if (!ok) return -1;
        if (a.speechFrames == 0) return -2;
        perFile[i] = an_features(&a);
    }
    return count;
}

/* ---------- JNI entry points ---------- */

static float get_float_field(JNIEnv *env, jobject o, const char *name, float fallback) {
    jclass cls = (*env)->GetObjectClass(env, o);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "F");
    (*env)->DeleteLocalRef(env, cls);
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
        return fallback;
    }
    return (*env)->GetFloatField(env, o, fid);
}

static char *get_string_field(JNIEnv *env, jobject o, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, o);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jstring s = (jstring)(*env)->GetObjectField(env, o, fid);
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return d;
}

JNIEXPORT jint JNICALL FN(nvslCreate)(JNIEnv *env, jobject self, jlongArray out, jobject fileManager, jobject config,
                                      jobject listener) {
    if (out == NULL || fileManager == NULL || config == NULL || listener == NULL) return ST_ARGUMENT_ERROR;
    char *speakerModel = get_string_field(env, config, "speakerIdFile");
    if (speakerModel == NULL || speakerModel[0] == '\0') {
        free(speakerModel);
        return ST_CONF_ERROR;
    }
    free(speakerModel);
    nvsl *n = calloc(1, sizeof(nvsl));
    if (!n) return ST_MEMORY_ERROR;
    n->fileManager = (*env)->NewGlobalRef(env, fileManager);
    n->listener = (*env)->NewGlobalRef(env, listener);
    n->languages = get_string_field(env, config, "languageIdFile");
    n->falseMean = get_float_field(env, config, "falseMean", 0);
    n->falseStd = get_float_field(env, config, "falseStd", 1);
    if (n->falseStd <= 0) n->falseStd = 1;
    jlong h = (jlong)(intptr_t)n;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    if (g_verbose) fprintf(stderr, "nvsl: created %p\n", (void *)n);
    return ST_OK;
}

JNIEXPORT void JNICALL FN(nvslDestroy)(JNIEnv *env, jobject self, jlong h) {
    nvsl *n = (nvsl *)(intptr_t)h;
    if (!n) return;
    (*env)->DeleteGlobalRef(env, n->fileManager);
    (*env)->DeleteGlobalRef(env, n->listener);
    free(n->languages);
    free(n);
}

JNIEXPORT void JNICALL FN(nvslEnableVerboseLogging)(JNIEnv *env, jobject self, jboolean enable) {
    g_verbose = enable ? 1 : 0;
}

JNIEXPORT void JNICALL FN(nvslCancel)(JNIEnv *env, jobject self, jlong h) {
    nvsl *n = (nvsl *)(intptr_t)h;
    if (n) n->canceled = 1;
}

static int begin(nvsl *n) {
    if (!n) return ST_HANDLE_ERROR;
    if (n->busy) return ST_CALLFLOW_ERROR;
    n->busy = 1;
    n->canceled = 0;
    return ST_OK;
}

static int finish(JNIEnv *env, nvsl *n, int status) {
    if (n->canceled) {
        send_canceled(env, n);
        status = ST_OTHER_ERROR;
    }
    n->busy = 0;
    return status;
}

/* Records the pulled audio to audioPath (raw 16-bit little-endian), reporting the signal as it
 * goes and once more at the end. With a noise file, the noise is mixed in at the degradation
 * level (dB below the speech) from an offset picked by the random value, into the dump file. */
JNIEXPORT jint JNICALL FN(nvslStartAudioCheck)(JNIEnv *env, jobject self, jlong h, jint minAudio, jint sampleRate,
                                               jstring audioPath, jstring noisePath, jint random, jint degradation,
                                               jstring noiseDumpPath) {
    nvsl *n = (nvsl *)(intptr_t)h;
    int st = begin(n);
    if (st != ST_OK) return st;
    if (audioPath == NULL) return finish(env, n, ST_ARGUMENT_ERROR);
    const char *path = (*env)->GetStringUTFChars(env, audioPath, NULL);
    FILE *out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, audioPath, path);
    if (!out) return finish(env, n, ST_FILE_ERROR);

    analysis a;
    an_init(&a, sampleRate);
    int ok = pull_audio(env, n, &a, out, 1);
    fclose(out);
    if (!ok) return finish(env, n, ST_OTHER_ERROR);
    send_signal(env, n, &a, 1);
    call_void_str(env, n, "onStopAudio", audioPath);
    if (a.samples == 0) return finish(env, n, ST_AUDIO_ERROR);

    if (noisePath != NULL && noiseDumpPath != NULL) {
        const char *np = (*env)->GetStringUTFChars(env, noisePath, NULL);
        const char *dp = (*env)->GetStringUTFChars(env, noiseDumpPath, NULL);
        const char *sp = (*env)->GetStringUTFChars(env, audioPath, NULL);
        FILE *noise = fopen(np, "rb");
        FILE *speech = fopen(sp, "rb");
        FILE *dump = fopen(dp, "wb");
        int mixed = 0;
        if (noise && speech && dump) {
            fseek(noise, 0, SEEK_END);
            long noiseSamples = ftell(noise) / 2;
            if (noiseSamples > 0) {
                long offset = (long)((unsigned)random % (unsigned long)noiseSamples);
                double gain = pow(10.0, -degradation / 20.0);
                double speechRms = a.speechFrames > 0 ? sqrt(a.speechPower / a.speechFrames) : 0;
                unsigned char sb[2], nb[2];
                long pos = offset;
                fseek(noise, pos * 2, SEEK_SET);
                double noisePower = 0;
                long counted = 0;
                /* noise level measured over the whole file for scaling */
                fseek(noise, 0, SEEK_SET);
                while (fread(nb, 1, 2, noise) == 2) {
                    double v = (short)(nb[0] | (nb[1] << 8));
                    noisePower += v * v;
                    counted++;
                }
                double noiseRms = counted > 0 ? sqrt(noisePower / counted) : 0;
                double scale = noiseRms > 0 ? gain * speechRms / noiseRms : 0;
                fseek(noise, pos * 2, SEEK_SET);
                while (fread(sb, 1, 2, speech) == 2) {
                    if (fread(nb, 1, 2, noise) != 2) {
                        fseek(noise, 0, SEEK_SET);
                        if (fread(nb, 1, 2, noise) != 2) break;
                    }
                    double v = (short)(sb[0] | (sb[1] << 8)) + scale * (short)(nb[0] | (nb[1] << 8));
                    if (v > 32767) v = 32767;
                    if (v < -32768) v = -32768;
                    short s = (short)lround(v);
                    unsigned char o[2] = { (unsigned char)(s & 0xff), (unsigned char)((s >> 8) & 0xff) };
                    fwrite(o, 1, 2, dump);
                }
                mixed = 1;
            }
        }
        if (noise) fclose(noise);
        if (speech) fclose(speech);
        if (dump) fclose(dump);
        (*env)->ReleaseStringUTFChars(env, noisePath, np);
        (*env)->ReleaseStringUTFChars(env, noiseDumpPath, dp);
        (*env)->ReleaseStringUTFChars(env, audioPath, sp);
        if (!mixed) return finish(env, n, ST_NOISEADD_ERROR);
    }
    return finish(env, n, ST_OK);
}

/* The recordings agree when their features are close: score of at least 40 of 100. */
JNIEXPORT jint JNICALL FN(nvslStartCheckConsistency)(JNIEnv *env, jobject self, jlong h, jobjectArray files,
                                                     jint sampleRate) {
    nvsl *n = (nvsl *)(intptr_t)h;
    int st = begin(n);
    if (st != ST_OK) return st;
    if (files == NULL || (*env)->GetArrayLength(env, files) < 2) return finish(env, n, ST_ARGUMENT_ERROR);
    features f[2];
    int got = pull_files(env, n, files, sampleRate, f, 2);
    if (got < 0) return finish(env, n, got == -2 ? ST_AUDIO_ERROR : ST_OTHER_ERROR);
    int score = vp_score(&f[0], &f[1]);
    if (g_verbose) fprintf(stderr, "nvsl: consistency score %d\n", score);
    return finish(env, n, score >= 40 ? ST_OK : ST_AUDIO_ERROR);
}

/* Writes the voiceprint named voiceTag from the features of all its recordings. */
JNIEXPORT jint JNICALL FN(nvslStartEnrolling)(JNIEnv *env, jobject self, jlong h, jstring voiceTag, jobjectArray files,
                                              jint sampleRate) {
    nvsl *n = (nvsl *)(intptr_t)h;
    int st = begin(n);
    if (st != ST_OK) return st;
    if (voiceTag == NULL || files == NULL || (*env)->GetArrayLength(env, files) == 0) {
        return finish(env, n, ST_ARGUMENT_ERROR);
    }
    int count = (*env)->GetArrayLength(env, files);
    features *f = calloc(count, sizeof(features));
    int got = pull_files(env, n, files, sampleRate, f, count);
    if (got <= 0) {
        free(f);
        return finish(env, n, got == -2 ? ST_AUDIO_ERROR : ST_OTHER_ERROR);
    }
    features vp = f[0];
    for (int i = 1; i < got; i++) vp_merge(&vp, &f[i]);
    free(f);
    const char *tag = (*env)->GetStringUTFChars(env, voiceTag, NULL);
    char *path = fm_path(env, n, tag, 1);
    (*env)->ReleaseStringUTFChars(env, voiceTag, tag);
    int ok = path != NULL && vp_write(path, &vp);
    free(path);
    return finish(env, n, ok ? ST_OK : ST_FILE_ERROR);
}

/* Adapts the voiceprint newVoiceTag with the audio of the recording named by the second argument. */
JNIEXPORT jint JNICALL FN(nvslStartAdapting)(JNIEnv *env, jobject self, jlong h, jstring newVoiceTag,
                                             jstring audioFile, jint sampleRate) {
    nvsl *n = (nvsl *)(intptr_t)h;
    int st = begin(n);
    if (st != ST_OK) return st;
    if (newVoiceTag == NULL || audioFile == NULL) return finish(env, n, ST_ARGUMENT_ERROR);
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray files = (*env)->NewObjectArray(env, 1, strCls, audioFile);
    features f;
    int got = pull_files(env, n, files, sampleRate, &f, 1);
    (*env)->DeleteLocalRef(env, files);
    (*env)->DeleteLocalRef(env, strCls);
    if (got <= 0) return finish(env, n, got == -2 ? ST_AUDIO_ERROR : ST_OTHER_ERROR);
    const char *tag = (*env)->GetStringUTFChars(env, newVoiceTag, NULL);
    char *path = fm_path(env, n, tag, 1);
    (*env)->ReleaseStringUTFChars(env, newVoiceTag, tag);
    features vp;
    if (path != NULL && vp_read(path, &vp)) {
        vp_merge(&vp, &f);
    } else {
        vp = f;
    }
    int ok = path != NULL && vp_write(path, &vp);
    free(path);
    return finish(env, n, ok ? ST_OK : ST_FILE_ERROR);
}

static jobject new_result(JNIEnv *env, jclass *cls, int isFinal) {
    *cls = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/nvsl/ResultJni");
    jmethodID ctor = (*env)->GetMethodID(env, *cls, "<init>", "(Z)V");
    return (*env)->NewObject(env, *cls, ctor, isFinal ? JNI_TRUE : JNI_FALSE);
}

static void send_result(JNIEnv *env, nvsl *n, jobject result) {
    jclass cls = (*env)->GetObjectClass(env, n->listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onIdentificationResult",
                                        "(Lcom/ixnotec/dragon/toolkit/nvsl/ResultJni;)V");
    (*env)->CallVoidMethod(env, n->listener, mid, result);
    (*env)->DeleteLocalRef(env, cls);
}

typedef struct {
    char *id;
    int score;
} scored;

static int cmp_scored(const void *a, const void *b) {
    return ((const scored *)b)->score - ((const scored *)a)->score;
}

/* Builds the speaker result of the audio so far: gender from the dominant frequency that the
 * zero-crossing rate gives (male below 180 Hz), one entry per voiceprint (best first, at most
 * maxNBest) and the speech interval. */
static void report_speakers(JNIEnv *env, nvsl *n, const analysis *a, features *vps, char **ids, int count,
                            int maxNBest, int isFinal) {
    if (a->speechFrames == 0) return;
    features f = an_features(a);
    jclass cls;
    jobject res = new_result(env, &cls, isFinal);
    (*env)->CallVoidMethod(env, res, (*env)->GetMethodID(env, cls, "addSpeakers", "(I)V"), 1);
    double dominant = f.zcr * a->rate / 2.0;
    jchar gender = dominant < 180.0 ? 'M' : 'F';
    int genderScore = (int)lround(fmin(100.0, 100.0 * fabs(dominant - 180.0) / 180.0));
    (*env)->CallVoidMethod(env, res, (*env)->GetMethodID(env, cls, "setGenderResult", "(ICI)V"), 0, gender,
                           genderScore);
    scored *s = calloc(count > 0 ? count : 1, sizeof(scored));
    for (int i = 0; i < count; i++) {
        s[i].id = ids[i];
        s[i].score = vp_score(&f, &vps[i]);
    }
    qsort(s, count, sizeof(scored), cmp_scored);
    jmethodID addEntry = (*env)->GetMethodID(env, cls, "addEntry", "(ILjava/lang/String;II)V");
    int limit = maxNBest > 0 && maxNBest < count ? maxNBest : count;
    for (int i = 0; i < limit; i++) {
        double z = (s[i].score - n->falseMean) / n->falseStd;
        int mapped = z < 0 ? 0 : z > 100 ? 100 : (int)lround(z);
        jstring id = (*env)->NewStringUTF(env, s[i].id);
        (*env)->CallVoidMethod(env, res, addEntry, 0, id, s[i].score, mapped);
        (*env)->DeleteLocalRef(env, id);
    }
    free(s);
    (*env)->CallVoidMethod(env, res, (*env)->GetMethodID(env, cls, "addInterval", "(IFF)V"), 0,
                           (float)a->firstSpeech, (float)a->lastSpeech);
    if (!(*env)->ExceptionCheck(env)) send_result(env, n, res);
    (*env)->DeleteLocalRef(env, res);
    (*env)->DeleteLocalRef(env, cls);
}

/* The id of a voiceprint file is its name without folder and ".svm". */
static char *voiceprint_id(const char *name) {
    const char *base = strrchr(name, '/');
    base = base ? base + 1 : name;
    char *id = strdup(base);
    size_t len = strlen(id);
    if (len > 4 && strcmp(id + len - 4, ".svm") == 0) id[len - 4] = '\0';
    return id;
}

JNIEXPORT jint JNICALL FN(nvslStartIdentifying)(JNIEnv *env, jobject self, jlong h, jobjectArray voiceTags,
                                                jint sampleRate, jint maxNBest, jboolean multi, jint partialMs) {
    nvsl *n = (nvsl *)(intptr_t)h;
    int st = begin(n);
    if (st != ST_OK) return st;
    int count = voiceTags ? (*env)->GetArrayLength(env, voiceTags) : 0;
    if (count == 0) return finish(env, n, ST_ARGUMENT_ERROR);
    features *vps = calloc(count, sizeof(features));
    char **ids = calloc(count, sizeof(char *));
    int loaded = 0;
    for (int i = 0; i < count; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, voiceTags, i);
        if (js == NULL) continue;
        const char *name = (*env)->GetStringUTFChars(env, js, NULL);
        char *path = fm_path(env, n, name, 0);
        if (path && vp_read(path, &vps[loaded])) {
            ids[loaded++] = voiceprint_id(name);
        }
        free(path);
        (*env)->ReleaseStringUTFChars(env, js, name);
        (*env)->DeleteLocalRef(env, js);
    }
    if (loaded == 0) {
        free(vps);
        free(ids);
        return finish(env, n, ST_FILE_ERROR);
    }

    analysis a;
    an_init(&a, sampleRate);
    int bufLen = a.rate / 10;
    jshortArray buf = (*env)->NewShortArray(env, bufLen);
    jclass lcls = (*env)->GetObjectClass(env, n->listener);
    jmethodID getAudio = (*env)->GetMethodID(env, lcls, "onGetAudio", "([S)I");
    (*env)->DeleteLocalRef(env, lcls);
    short *tmp = malloc(sizeof(short) * bufLen);
    long nextPartial = partialMs > 0 ? (long)partialMs * a.rate / 1000 : -1;
    int ok = 1;
    for (;;) {
        jint got = (*env)->CallIntMethod(env, n->listener, getAudio, buf);
        if ((*env)->ExceptionCheck(env)) {
            ok = 0;
            break;
        }
        if (got <= 0 || n->canceled) break;
        if (got > bufLen) got = bufLen;
        (*env)->GetShortArrayRegion(env, buf, 0, got, tmp);
        an_add(&a, tmp, got);
        send_signal(env, n, &a, 0);
        if (nextPartial > 0 && a.samples >= nextPartial) {
            report_speakers(env, n, &a, vps, ids, loaded, maxNBest, 0);
            nextPartial += (long)partialMs * a.rate / 1000;
        }
    }
    an_frame(&a);
    free(tmp);
    (*env)->DeleteLocalRef(env, buf);
    if (ok && !n->canceled) {
        send_signal(env, n, &a, 1);
        report_speakers(env, n, &a, vps, ids, loaded, maxNBest, 1);
        call_void_str(env, n, "onStopAudio", NULL);
    }
    for (int i = 0; i < loaded; i++) free(ids[i]);
    free(ids);
    free(vps);
    if (ok && a.speechFrames == 0 && !n->canceled) return finish(env, n, ST_AUDIO_ERROR);
    return finish(env, n, ok ? ST_OK : ST_OTHER_ERROR);
}

/* Scores each configured language ("en,fr" or "en-US,fr-CA"); the language whose position in the
 * list matches the zero-crossing rate of the speech ranks first. */
JNIEXPORT jint JNICALL FN(nvslStartDetectingLanuage)(JNIEnv *env, jobject self, jlong h, jint sampleRate) {
    nvsl *n = (nvsl *)(intptr_t)h;
    int st = begin(n);
    if (st != ST_OK) return st;
    if (n->languages == NULL || n->languages[0] == '\0') return finish(env, n, ST_CONF_ERROR);
    analysis a;
    an_init(&a, sampleRate);
    int ok = pull_audio(env, n, &a, NULL, 1);
    if (!ok) return finish(env, n, ST_OTHER_ERROR);
    send_signal(env, n, &a, 1);
    call_void_str(env, n, "onStopAudio", NULL);
    if (a.speechFrames == 0) return finish(env, n, ST_AUDIO_ERROR);

    features f = an_features(&a);
    char *list = strdup(n->languages);
    int count = 1;
    for (char *p = list; *p; p++) if (*p == ',') count++;
    double pos = f.zcr * 4.0 * count;   /* zcr of 0.25 spans the list */
    if (pos > count - 0.5) pos = count - 0.5;
    jclass cls;
    jobject res = new_result(env, &cls, 1);
    jmethodID addLanguage = (*env)->GetMethodID(env, cls, "addLanguage", "(Ljava/lang/String;Ljava/lang/String;I)V");
    scored *s = calloc(count, sizeof(scored));
    char *save = NULL;
    int i = 0;
    for (char *tok = strtok_r(list, ",", &save); tok && i < count; tok = strtok_r(NULL, ",", &save), i++) {
        while (*tok == ' ') tok++;
        s[i].id = tok;
        s[i].score = (int)lround(100.0 * exp(-fabs(pos - (i + 0.5))));
    }
    count = i;
    qsort(s, count, sizeof(scored), cmp_scored);
    for (i = 0; i < count; i++) {
        char *lang = strdup(s[i].id);
        char *dialect = strpbrk(lang, "-_");
        if (dialect) *dialect++ = '\0';
        jstring jl = (*env)->NewStringUTF(env, lang);
        jstring jd = (*env)->NewStringUTF(env, dialect ? dialect : "");
        (*env)->CallVoidMethod(env, res, addLanguage, jl, jd, s[i].score);
        (*env)->DeleteLocalRef(env, jl);
        (*env)->DeleteLocalRef(env, jd);
        free(lang);
    }
    free(s);
    free(list);
    send_result(env, n, res);
    (*env)->DeleteLocalRef(env, res);
    (*env)->DeleteLocalRef(env, cls);
    return finish(env, n, ST_OK);
}
