// Stand-in for the native EDR embedded dictation engine (libdmt_edr) behind edrJNI.
/*
 * Plain dictation stand-in. The recognizer splits the pushed 16-bit audio into speech bursts
 * (10 ms frames louder than -40 dBFS, a burst ends after 200 ms of silence). Each burst becomes one
 * word: with built word sets, the item whose 1-based position is the burst length in tenths of a
 * second (wrapping over the vocabulary); without word sets, the burst length in milliseconds.
 * Further n-best choices shift every word by one more vocabulary item. Events reach the Java
 * listener as EventAudioSampleInfo (per pushed buffer), EventResults and an end-of-recognition
 * Event.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#define PKG "com/ixnotec/dragon/toolkit/edr/internal/jni/"
#define FN(name) Java_com_ixnotec_dragon_toolkit_edr_internal_jni_edrJNI_##name

enum {
    RC_SUCCESS = 0, RC_FAILED, RC_NOT_INITIALIZED, RC_INVALID_PARAMETER, RC_INVALID_IN_CURRENT_STATE,
    RC_AUDIO_DATA_DISCARDED, RC_NOT_IN_VALID_RANGE, RC_UNSUPPORTED_LANGUAGE, RC_INVALID_LANGUAGE_SETTINGS,
    RC_INVALID_KEY, RC_INVALID_VALUE, RC_INVALID_SETTING, RC_WORDSET_ALREADY_REGISTERED,
    RC_WORDSET_NOT_REGISTERED, RC_WORSETS_ALREADY_BUILT, RC_COULD_NOT_OPEN_FILE,
    RC_COULD_NOT_OPEN_FILE_WRITE, RC_INVALID_FILE_FORMAT
};

static const char *RC_NAMES[] = {
    "SUCCESS", "FAILED", "NOT_INITIALIZED", "INVALID_PARAMETER", "INVALID_IN_CURRENT_STATE",
    "AUDIO_DATA_DISCARDED", "NOT_IN_VALID_RANGE", "UNSUPPORTED_LANGUAGE", "INVALID_LANGUAGE_SETTINGS",
    "INVALID_KEY", "INVALID_VALUE", "INVALID_SETTING", "WORDSET_ALREADY_REGISTERED",
    "WORDSET_NOT_REGISTERED", "WORSETS_ALREADY_BUILT", "COULD_NOT_OPEN_FILE",
    "COULD_NOT_OPEN_FILE_WRITE", "INVALID_FILE_FORMAT"
};

enum { EV_RESULTS = 0, EV_END = 1, EV_SAMPLE_INFO = 2 };
enum { LOG_FATAL = 1, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_DEBUG, LOG_TRACE };

#define FRAME_SAMPLES 160          /* 10 ms at 16 kHz */
#define SPEECH_DBFS (-40.0)
#define BURST_END_FRAMES 20        /* 200 ms of silence ends a burst */

/* ---------- string list and map ---------- */

typedef struct {
    char **items;
    int n;
    int cap;
} strlist;

static void sl_push(strlist *l, const char *s) {
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 8;
        l->items = realloc(l->items, sizeof(char *) * l->cap);
    }
    l->items[l->n++] = strdup(s ? s : "");
}

static void sl_clear(strlist *l) {
    for (int i = 0; i < l->n; i++) free(l->items[i]);
    l->n = 0;
}

static void sl_free(strlist *l) {
    sl_clear(l);
    free(l->items);
    l->items = NULL;
    l->cap = 0;
}

static int sl_find(const strlist *l, const char *s) {
    for (int i = 0; i < l->n; i++) {
        if (strcmp(l->items[i], s) == 0) return i;
    }
    return -1;
}

static void sl_remove(strlist *l, int i) {
    free(l->items[i]);
    memmove(l->items + i, l->items + i + 1, sizeof(char *) * (l->n - i - 1));
    l->n--;
}

typedef struct {
    strlist keys;
    strlist values;
} strmap;

static const char *sm_get(const strmap *m, const char *key) {
    int i = sl_find(&m->keys, key);
    return i < 0 ? NULL : m->values.items[i];
}

static void sm_set(strmap *m, const char *key, const char *value) {
    int i = sl_find(&m->keys, key);
    if (i >= 0) {
        free(m->values.items[i]);
        m->values.items[i] = strdup(value ? value : "");
    } else {
        sl_push(&m->keys, key);
        sl_push(&m->values, value);
    }
}

static void sm_free(strmap *m) {
    sl_free(&m->keys);
    sl_free(&m->values);
}

/* ---------- word sets ---------- */

enum { WS_DEFAULT = 0, WS_CONTACT = 1 };

typedef struct {
    int kind;
    int inited;
    char *id;
    long options;
    strlist items;
} wordset;

static wordset *ws_new(int kind) {
    wordset *w = calloc(1, sizeof(wordset));
    w->kind = kind;
    return w;
}

static void ws_free(wordset *w) {
    if (!w) return;
    free(w->id);
    sl_free(&w->items);
    free(w);
}

static wordset *ws_copy(const wordset *w) {
    wordset *c = ws_new(w->kind);
    c->inited = w->inited;
    c->id = strdup(w->id ? w->id : "");
    c->options = w->options;
    for (int i = 0; i < w->items.n; i++) sl_push(&c->items, w->items.items[i]);
    return c;
}

/* ---------- events ---------- */

typedef struct {
    int type;
    strlist results;
    float power;
} event;

/* ---------- recognizer ---------- */

typedef struct {
    int initialized;
    int sleeping;
    int recognizing;
    strmap settings;
    wordset **sets;
    int nsets;
    int capsets;
    strlist built;
    jobject listener;
    int max_nbest;
    /* audio analysis of the current recognition */
    double frame_energy;
    int frame_fill;
    long frame_index;
    int in_burst;
    long burst_start;
    long last_speech;
    int silence_frames;
    int *bursts_ms;
    int nbursts;
    int capbursts;
    long total_samples;
    /* speaker profile */
    int profile_utterances;
    long profile_ms;
} recognizer;

static jobject g_log_listener = NULL;
static int g_log_level = LOG_INFO;

static void edr_log(JNIEnv *env, int level, const char *fmt, ...) __attribute__((format(printf, 3, 4)));

#include <stdarg.h>
static void edr_log(JNIEnv *env, int level, const char *fmt, ...) {
    if (g_log_listener == NULL || level > g_log_level) return;
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof(buf), fmt, ap);
    va_end(ap);
    jclass cls = (*env)->GetObjectClass(env, g_log_listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, "log", "(Ljava/lang/String;ILjava/lang/String;)V");
    if (mid == NULL) { (*env)->ExceptionClear(env); return; }
    jstring tag = (*env)->NewStringUTF(env, "EDR");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, g_log_listener, mid, tag, level, msg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---------- JNI helpers ---------- */

static void set_cptr(JNIEnv *env, jobject obj, void *ptr) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, "setCPtr", "(J)V");
    if (mid != NULL) {
        (*env)->CallVoidMethod(env, obj, mid, (jlong)(intptr_t)ptr);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* Reads the private javaCPtr field of a wrapper object (0 for null). */
static void *get_cptr(JNIEnv *env, jobject obj) {
    if (obj == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, "javaCPtr", "J");
    (*env)->DeleteLocalRef(env, cls);
    if (fid == NULL) { (*env)->ExceptionClear(env); return NULL; }
    return (void *)(intptr_t)(*env)->GetLongField(env, obj, fid);
}

static void append_to_buffer(JNIEnv *env, jobject sb, const char *s) {
    if (sb == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, sb);
    jmethodID mid = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    jstring js = (*env)->NewStringUTF(env, s);
    jobject r = (*env)->CallObjectMethod(env, sb, mid, js);
    if (r) (*env)->DeleteLocalRef(env, r);
    (*env)->DeleteLocalRef(env, js);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_mutable_int(JNIEnv *env, jobject holder, int value) {
    if (holder == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, holder);
    jmethodID mid = (*env)->GetMethodID(env, cls, "setValue", "(I)V");
    (*env)->CallVoidMethod(env, holder, mid, value);
    (*env)->DeleteLocalRef(env, cls);
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* ---------- log callback ---------- */

JNIEXPORT void JNICALL FN(EDRRegisterLogCallback)(JNIEnv *env, jclass c, jobject listener) {
    if (g_log_listener != NULL) {
        (*env)->DeleteGlobalRef(env, g_log_listener);
        g_log_listener = NULL;
    }
    if (listener != NULL) {
        g_log_listener = (*env)->NewGlobalRef(env, listener);
    }
}

/* ---------- StringArray ---------- */

JNIEXPORT jint JNICALL FN(createStringArray)(JNIEnv *env, jclass c, jobject obj) {
    if (obj == NULL) return RC_INVALID_PARAMETER;
    set_cptr(env, obj, calloc(1, sizeof(strlist)));
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringArray_1destroy)(JNIEnv *env, jclass c, jlong p, jobject o) {
    strlist *l = (strlist *)(intptr_t)p;
    if (!l) return RC_INVALID_PARAMETER;
    sl_free(l);
    free(l);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringArray_1push)(JNIEnv *env, jclass c, jlong p, jobject o, jstring s) {
    strlist *l = (strlist *)(intptr_t)p;
    if (!l || !s) return RC_INVALID_PARAMETER;
    char *d = dup_jstring(env, s);
    sl_push(l, d);
    free(d);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringArray_1clear)(JNIEnv *env, jclass c, jlong p, jobject o) {
    strlist *l = (strlist *)(intptr_t)p;
    if (!l) return RC_INVALID_PARAMETER;
    sl_clear(l);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringArray_1getStringAtIndex)(JNIEnv *env, jclass c, jlong p, jobject o, jint index,
                                                         jobject out) {
    strlist *l = (strlist *)(intptr_t)p;
    if (!l || !out) return RC_INVALID_PARAMETER;
    if (index < 0 || index >= l->n) return RC_NOT_IN_VALID_RANGE;
    append_to_buffer(env, out, l->items[index]);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringArray_1getSize)(JNIEnv *env, jclass c, jlong p, jobject o, jobject out) {
    strlist *l = (strlist *)(intptr_t)p;
    if (!l || !out) return RC_INVALID_PARAMETER;
    set_mutable_int(env, out, l->n);
    return RC_SUCCESS;
}

/* ---------- StringMap ---------- */

JNIEXPORT jint JNICALL FN(createStringMap)(JNIEnv *env, jclass c, jobject obj) {
    if (obj == NULL) return RC_INVALID_PARAMETER;
    set_cptr(env, obj, calloc(1, sizeof(strmap)));
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringMap_1destroy)(JNIEnv *env, jclass c, jlong p, jobject o) {
    strmap *m = (strmap *)(intptr_t)p;
    if (!m) return RC_INVALID_PARAMETER;
    sm_free(m);
    free(m);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringMap_1setValueForKey)(JNIEnv *env, jclass c, jlong p, jobject o, jstring k, jstring v) {
    strmap *m = (strmap *)(intptr_t)p;
    if (!m || !k) return RC_INVALID_PARAMETER;
    char *key = dup_jstring(env, k);
    char *value = dup_jstring(env, v);
    if (key[0] == '\0') {
        free(key);
        free(value);
        return RC_INVALID_KEY;
    }
    sm_set(m, key, value);
    free(key);
    free(value);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringMap_1getValueForKey)(JNIEnv *env, jclass c, jlong p, jobject o, jstring k, jobject out) {
    strmap *m = (strmap *)(intptr_t)p;
    if (!m || !k) return RC_INVALID_PARAMETER;
    char *key = dup_jstring(env, k);
    const char *value = sm_get(m, key);
    free(key);
    if (value == NULL) return RC_INVALID_KEY;
    append_to_buffer(env, out, value);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(StringMap_1removeKeyValue)(JNIEnv *env, jclass c, jlong p, jobject o, jstring k) {
    strmap *m = (strmap *)(intptr_t)p;
    if (!m || !k) return RC_INVALID_PARAMETER;
    char *key = dup_jstring(env, k);
    int i = sl_find(&m->keys, key);
    free(key);
    if (i < 0) return RC_INVALID_KEY;
    sl_remove(&m->keys, i);
    sl_remove(&m->values, i);
    return RC_SUCCESS;
}

/* ---------- events to the Java listener ---------- */

static jobject new_event_object(JNIEnv *env, const char *clsName, event *ev) {
    jclass cls = (*env)->FindClass(env, clsName);
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JZ)V");
    jobject obj = (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)ev, JNI_FALSE);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

/* Hands the event to the listener; the event is freed once the callback returns. */
static void send_event(JNIEnv *env, recognizer *r, event *ev) {
    const char *clsName = ev->type == EV_RESULTS ? PKG "EventResults"
                        : ev->type == EV_SAMPLE_INFO ? PKG "EventAudioSampleInfo" : PKG "Event";
    if (r->listener != NULL) {
        jobject obj = new_event_object(env, clsName, ev);
        if (obj != NULL) {
            jclass lcls = (*env)->GetObjectClass(env, r->listener);
            jmethodID mid = (*env)->GetMethodID(env, lcls, "eventCallback", "(L" PKG "Event;)V");
            if (mid != NULL) {
                (*env)->CallVoidMethod(env, r->listener, mid, obj);
            }
            (*env)->DeleteLocalRef(env, lcls);
            (*env)->DeleteLocalRef(env, obj);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    sl_free(&ev->results);
    free(ev);
}

JNIEXPORT jint JNICALL FN(Event_1getType)(JNIEnv *env, jclass c, jlong p, jobject o, jobject out) {
    event *ev = (event *)(intptr_t)p;
    if (!ev || !out) return RC_INVALID_PARAMETER;
    jclass cls = (*env)->GetObjectClass(env, out);
    jfieldID fid = (*env)->GetFieldID(env, cls, "javaValue", "I");
    (*env)->SetIntField(env, out, fid, ev->type);
    (*env)->DeleteLocalRef(env, cls);
    return RC_SUCCESS;
}

JNIEXPORT jlong JNICALL FN(EventAudioSampleInfo_1JNIUpcast)(JNIEnv *env, jclass c, jlong p) {
    return p;
}

JNIEXPORT jint JNICALL FN(EventAudioSampleInfo_1getPowerdBFS)(JNIEnv *env, jclass c, jlong p, jobject o, jobject out) {
    event *ev = (event *)(intptr_t)p;
    if (!ev || !out || ev->type != EV_SAMPLE_INFO) return RC_INVALID_PARAMETER;
    jclass cls = (*env)->GetObjectClass(env, out);
    jmethodID mid = (*env)->GetMethodID(env, cls, "setValue", "(F)V");
    (*env)->CallVoidMethod(env, out, mid, ev->power);
    (*env)->DeleteLocalRef(env, cls);
    return RC_SUCCESS;
}

JNIEXPORT jlong JNICALL FN(EventResults_1JNIUpcast)(JNIEnv *env, jclass c, jlong p) {
    return p;
}

JNIEXPORT jint JNICALL FN(EventResults_1getResults)(JNIEnv *env, jclass c, jlong p, jobject o, jobject out) {
    event *ev = (event *)(intptr_t)p;
    strlist *l = (strlist *)get_cptr(env, out);
    if (!ev || !l || ev->type != EV_RESULTS) return RC_INVALID_PARAMETER;
    sl_clear(l);
    for (int i = 0; i < ev->results.n; i++) sl_push(l, ev->results.items[i]);
    return RC_SUCCESS;
}

/* ---------- word set wrappers ---------- */

JNIEXPORT jint JNICALL FN(WordSet_1destroy)(JNIEnv *env, jclass c, jlong p, jobject o) {
    wordset *w = (wordset *)(intptr_t)p;
    if (!w) return RC_INVALID_PARAMETER;
    ws_free(w);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(WordSet_1init)(JNIEnv *env, jclass c, jlong p, jobject o, jstring id, jlong options) {
    wordset *w = (wordset *)(intptr_t)p;
    if (!w || !id) return RC_INVALID_PARAMETER;
    char *d = dup_jstring(env, id);
    if (d[0] == '\0') {
        free(d);
        return RC_INVALID_PARAMETER;
    }
    free(w->id);
    w->id = d;
    w->options = options;
    sl_clear(&w->items);
    w->inited = 1;
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(WordSet_1getId)(JNIEnv *env, jclass c, jlong p, jobject o, jobject out) {
    wordset *w = (wordset *)(intptr_t)p;
    if (!w || !out) return RC_INVALID_PARAMETER;
    if (!w->inited) return RC_NOT_INITIALIZED;
    append_to_buffer(env, out, w->id);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(WordSet_1getOptions)(JNIEnv *env, jclass c, jlong p, jobject o, jobject out) {
    wordset *w = (wordset *)(intptr_t)p;
    if (!w || !out) return RC_INVALID_PARAMETER;
    if (!w->inited) return RC_NOT_INITIALIZED;
    set_mutable_int(env, out, (int)w->options);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(WordSet_1clear)(JNIEnv *env, jclass c, jlong p, jobject o) {
    wordset *w = (wordset *)(intptr_t)p;
    if (!w) return RC_INVALID_PARAMETER;
    sl_clear(&w->items);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(createWordSetContact)(JNIEnv *env, jclass c, jobject obj) {
    if (obj == NULL) return RC_INVALID_PARAMETER;
    set_cptr(env, obj, ws_new(WS_CONTACT));
    return RC_SUCCESS;
}

JNIEXPORT void JNICALL FN(delete_1WordSetContact)(JNIEnv *env, jclass c, jlong p) {
    ws_free((wordset *)(intptr_t)p);
}

JNIEXPORT jlong JNICALL FN(WordSetContact_1JNIUpcast)(JNIEnv *env, jclass c, jlong p) {
    return p;
}

/* A contact is recognized by its full spoken form (first argument), with runs of spaces folded. */
JNIEXPORT jint JNICALL FN(WordSetContact_1addContact)(JNIEnv *env, jclass c, jlong p, jobject o, jstring spoken,
                                                      jstring a2, jstring a3, jstring a4, jstring a5) {
    wordset *w = (wordset *)(intptr_t)p;
    if (!w || !spoken) return RC_INVALID_PARAMETER;
    if (!w->inited) return RC_NOT_INITIALIZED;
    char *s = dup_jstring(env, spoken);
    char *out = malloc(strlen(s) + 1);
    int n = 0;
    for (char *q = s; *q; q++) {
        if (*q == ' ' && (n == 0 || out[n - 1] == ' ')) continue;
        out[n++] = *q;
    }
    while (n > 0 && out[n - 1] == ' ') n--;
    out[n] = '\0';
    if (n > 0) sl_push(&w->items, out);
    free(out);
    free(s);
    return n > 0 ? RC_SUCCESS : RC_INVALID_VALUE;
}

JNIEXPORT jint JNICALL FN(createWordSetDefault)(JNIEnv *env, jclass c, jobject obj) {
    if (obj == NULL) return RC_INVALID_PARAMETER;
    set_cptr(env, obj, ws_new(WS_DEFAULT));
    return RC_SUCCESS;
}

JNIEXPORT void JNICALL FN(delete_1WordSetDefault)(JNIEnv *env, jclass c, jlong p) {
    ws_free((wordset *)(intptr_t)p);
}

JNIEXPORT jlong JNICALL FN(WordSetDefault_1JNIUpcast)(JNIEnv *env, jclass c, jlong p) {
    return p;
}

JNIEXPORT jint JNICALL FN(WordSetDefault_1addItem)(JNIEnv *env, jclass c, jlong p, jobject o, jstring item) {
    wordset *w = (wordset *)(intptr_t)p;
    if (!w || !item) return RC_INVALID_PARAMETER;
    if (!w->inited) return RC_NOT_INITIALIZED;
    char *s = dup_jstring(env, item);
    int ok = s[0] != '\0';
    if (ok) sl_push(&w->items, s);
    free(s);
    return ok ? RC_SUCCESS : RC_INVALID_VALUE;
}

/* ---------- recognizer ---------- */

JNIEXPORT jint JNICALL FN(createDictationRecognizer)(JNIEnv *env, jclass c, jobject obj) {
    if (obj == NULL) return RC_INVALID_PARAMETER;
    set_cptr(env, obj, calloc(1, sizeof(recognizer)));
    return RC_SUCCESS;
}

static void clear_word_sets(recognizer *r) {
    for (int i = 0; i < r->nsets; i++) ws_free(r->sets[i]);
    r->nsets = 0;
    sl_clear(&r->built);
}

static void drop_listener(JNIEnv *env, recognizer *r) {
    if (r->listener != NULL) {
        (*env)->DeleteGlobalRef(env, r->listener);
        r->listener = NULL;
    }
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1destroy)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    drop_listener(env, r);
    clear_word_sets(r);
    free(r->sets);
    sl_free(&r->built);
    sm_free(&r->settings);
    free(r->bursts_ms);
    free(r);
    return RC_SUCCESS;
}

static int parse_int(const char *s, int fallback) {
    if (s == NULL || *s == '\0') return fallback;
    char *end;
    long v = strtol(s, &end, 10);
    return *end == '\0' ? (int)v : fallback;
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static void profile_path(recognizer *r, char *buf, size_t size) {
    const char *dir = sm_get(&r->settings, "recognizer.profilesPath");
    const char *lang = sm_get(&r->settings, "recognizer.languageCode");
    buf[0] = '\0';
    if (dir && *dir && is_dir(dir)) {
        snprintf(buf, size, "%s/%s.profile", dir, lang);
    }
}

/* The profile file holds the number of utterances and the milliseconds of audio adapted on. */
static void load_profile(recognizer *r) {
    char path[1024];
    profile_path(r, path, sizeof(path));
    r->profile_utterances = 0;
    r->profile_ms = 0;
    if (!path[0]) return;
    FILE *f = fopen(path, "r");
    if (f) {
        if (fscanf(f, "utterances=%d\nms=%ld", &r->profile_utterances, &r->profile_ms) != 2) {
            r->profile_utterances = 0;
            r->profile_ms = 0;
        }
        fclose(f);
    }
}

static int save_profile(recognizer *r) {
    char path[1024];
    profile_path(r, path, sizeof(path));
    if (!path[0]) return RC_SUCCESS;
    FILE *f = fopen(path, "w");
    if (!f) return RC_COULD_NOT_OPEN_FILE_WRITE;
    fprintf(f, "utterances=%d\nms=%ld\n", r->profile_utterances, r->profile_ms);
    fclose(f);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1init)(JNIEnv *env, jclass c, jlong p, jobject o, jlong mp, jobject mo) {
    recognizer *r = (recognizer *)(intptr_t)p;
    strmap *m = (strmap *)(intptr_t)mp;
    if (!r || !m) return RC_INVALID_PARAMETER;
    if (r->initialized) return RC_INVALID_IN_CURRENT_STATE;

    g_log_level = parse_int(sm_get(m, "log.level"), LOG_INFO);
    const char *lang = sm_get(m, "recognizer.languageCode");
    if (lang == NULL || strlen(lang) < 2) {
        edr_log(env, LOG_ERROR, "init: no language code in '%s'", "recognizer.languageCode");
        return RC_INVALID_LANGUAGE_SETTINGS;
    }
    const char *dp = sm_get(m, "recognizer.datapackPath");
    if (dp != NULL && *dp && !is_dir(dp)) {
        edr_log(env, LOG_ERROR, "init: datapack folder '%s' not found", dp);
        return RC_COULD_NOT_OPEN_FILE;
    }
    int nbest = parse_int(sm_get(m, "recognizer.maxNBestChoices"), 3);
    if (nbest < 1) return RC_INVALID_VALUE;

    sm_free(&r->settings);
    for (int i = 0; i < m->keys.n; i++) sm_set(&r->settings, m->keys.items[i], m->values.items[i]);
    r->max_nbest = nbest;
    r->initialized = 1;
    r->sleeping = 0;
    load_profile(r);
    edr_log(env, LOG_INFO, "init: language %s, %d choices, profile of %d utterances", lang, nbest,
            r->profile_utterances);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1finish)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    r->recognizing = 0;
    drop_listener(env, r);
    clear_word_sets(r);
    r->initialized = 0;
    edr_log(env, LOG_INFO, "finish");
    return RC_SUCCESS;
}

static wordset *find_set(recognizer *r, const char *id, int *index) {
    for (int i = 0; i < r->nsets; i++) {
        if (strcmp(r->sets[i]->id, id) == 0) {
            if (index) *index = i;
            return r->sets[i];
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1registerWordSet)(JNIEnv *env, jclass c, jlong p, jobject o, jlong wp,
                                                                jobject wo) {
    recognizer *r = (recognizer *)(intptr_t)p;
    wordset *w = (wordset *)(intptr_t)wp;
    if (!r || !w || !w->inited) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (find_set(r, w->id, NULL)) return RC_WORDSET_ALREADY_REGISTERED;
    if (r->nsets == r->capsets) {
        r->capsets = r->capsets ? r->capsets * 2 : 4;
        r->sets = realloc(r->sets, sizeof(wordset *) * r->capsets);
    }
    r->sets[r->nsets++] = ws_copy(w);
    edr_log(env, LOG_DEBUG, "registered word set %s with %d items", w->id, w->items.n);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1unregisterWordSet)(JNIEnv *env, jclass c, jlong p, jobject o,
                                                                  jstring id) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r || !id) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    char *s = dup_jstring(env, id);
    int index;
    wordset *w = find_set(r, s, &index);
    int rc = RC_WORDSET_NOT_REGISTERED;
    if (w) {
        ws_free(w);
        memmove(r->sets + index, r->sets + index + 1, sizeof(wordset *) * (r->nsets - index - 1));
        r->nsets--;
        int b = sl_find(&r->built, s);
        if (b >= 0) sl_remove(&r->built, b);
        rc = RC_SUCCESS;
    }
    free(s);
    return rc;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1getRegisteredWordSets)(JNIEnv *env, jclass c, jlong p, jobject o,
                                                                      jlong ap, jobject ao) {
    recognizer *r = (recognizer *)(intptr_t)p;
    strlist *l = (strlist *)(intptr_t)ap;
    if (!r || !l) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    sl_clear(l);
    for (int i = 0; i < r->nsets; i++) sl_push(l, r->sets[i]->id);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1buildWordSets)(JNIEnv *env, jclass c, jlong p, jobject o, jlong ap,
                                                              jobject ao) {
    recognizer *r = (recognizer *)(intptr_t)p;
    strlist *l = (strlist *)(intptr_t)ap;
    if (!r || !l) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (r->recognizing) return RC_INVALID_IN_CURRENT_STATE;
    for (int i = 0; i < l->n; i++) {
        if (!find_set(r, l->items[i], NULL)) return RC_WORDSET_NOT_REGISTERED;
    }
    sl_clear(&r->built);
    int words = 0;
    for (int i = 0; i < l->n; i++) {
        if (sl_find(&r->built, l->items[i]) < 0) {
            sl_push(&r->built, l->items[i]);
            words += find_set(r, l->items[i], NULL)->items.n;
        }
    }
    edr_log(env, LOG_INFO, "built %d word sets, %d words", r->built.n, words);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1unbuildWordSets)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (r->recognizing) return RC_INVALID_IN_CURRENT_STATE;
    sl_clear(&r->built);
    return RC_SUCCESS;
}

static int start_recognition(JNIEnv *env, recognizer *r, strmap *params, jobject listener) {
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (r->recognizing) return RC_INVALID_IN_CURRENT_STATE;
    if (listener == NULL) return RC_INVALID_PARAMETER;
    int nbest = parse_int(sm_get(&r->settings, "recognizer.maxNBestChoices"), 3);
    if (params != NULL) {
        nbest = parse_int(sm_get(params, "recognizer.maxNBestChoices"), nbest);
    }
    if (nbest < 1) return RC_INVALID_VALUE;
    r->max_nbest = nbest;
    r->sleeping = 0;
    r->frame_energy = 0;
    r->frame_fill = 0;
    r->frame_index = 0;
    r->in_burst = 0;
    r->silence_frames = 0;
    r->nbursts = 0;
    r->total_samples = 0;
    r->listener = (*env)->NewGlobalRef(env, listener);
    r->recognizing = 1;
    edr_log(env, LOG_DEBUG, "recognition started");
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1startRecognition_1_1JNI_10)(JNIEnv *env, jclass c, jlong p, jobject o,
                                                                          jobject listener) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    return start_recognition(env, r, NULL, listener);
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1startRecognition_1_1JNI_11)(JNIEnv *env, jclass c, jlong p, jobject o,
                                                                          jlong mp, jobject mo, jobject listener) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    return start_recognition(env, r, (strmap *)(intptr_t)mp, listener);
}

static void close_burst(recognizer *r) {
    if (!r->in_burst) return;
    if (r->nbursts == r->capbursts) {
        r->capbursts = r->capbursts ? r->capbursts * 2 : 16;
        r->bursts_ms = realloc(r->bursts_ms, sizeof(int) * r->capbursts);
    }
    r->bursts_ms[r->nbursts++] = (int)((r->last_speech - r->burst_start + 1) * 10);
    r->in_burst = 0;
}

static void end_frame(recognizer *r) {
    if (r->frame_fill == 0) return;
    double rms = sqrt(r->frame_energy / r->frame_fill);
    double db = rms > 0 ? 20.0 * log10(rms / 32768.0) : -120.0;
    if (db > SPEECH_DBFS) {
        if (!r->in_burst) {
            r->in_burst = 1;
            r->burst_start = r->frame_index;
        }
        r->last_speech = r->frame_index;
        r->silence_frames = 0;
    } else if (r->in_burst && ++r->silence_frames >= BURST_END_FRAMES) {
        close_burst(r);
    }
    r->frame_index++;
    r->frame_energy = 0;
    r->frame_fill = 0;
}

static int push_samples(JNIEnv *env, recognizer *r, const short *s, int n) {
    if (!r->recognizing) return RC_AUDIO_DATA_DISCARDED;
    double energy = 0;
    for (int i = 0; i < n; i++) {
        double v = s[i];
        energy += v * v;
        r->frame_energy += v * v;
        if (++r->frame_fill == FRAME_SAMPLES) end_frame(r);
    }
    r->total_samples += n;
    event *ev = calloc(1, sizeof(event));
    ev->type = EV_SAMPLE_INFO;
    double rms = n > 0 ? sqrt(energy / n) : 0;
    ev->power = (float)(rms > 0 ? 20.0 * log10(rms / 32768.0) : -120.0);
    send_event(env, r, ev);
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1pushAudio)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray audio) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r || !audio) return RC_INVALID_PARAMETER;
    jsize len = (*env)->GetArrayLength(env, audio);
    jbyte *b = (*env)->GetByteArrayElements(env, audio, NULL);
    int n = len / 2;
    short *s = malloc(sizeof(short) * (n > 0 ? n : 1));
    for (int i = 0; i < n; i++) {
        s[i] = (short)((unsigned char)b[2 * i] | ((unsigned char)b[2 * i + 1] << 8));
    }
    (*env)->ReleaseByteArrayElements(env, audio, b, JNI_ABORT);
    int rc = push_samples(env, r, s, n);
    free(s);
    return rc;
}

JNIEXPORT jint JNICALL FN(JNIPushShortAudio)(JNIEnv *env, jclass c, jlong p, jobject o, jshortArray audio) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r || !audio) return RC_INVALID_PARAMETER;
    jsize n = (*env)->GetArrayLength(env, audio);
    jshort *s = (*env)->GetShortArrayElements(env, audio, NULL);
    int rc = push_samples(env, r, s, n);
    (*env)->ReleaseShortArrayElements(env, audio, s, JNI_ABORT);
    return rc;
}

/* Builds the n-best list from the bursts and the vocabulary of the built word sets. */
static void build_results(recognizer *r, strlist *out) {
    strlist vocab = {0};
    for (int b = 0; b < r->built.n; b++) {
        wordset *w = find_set(r, r->built.items[b], NULL);
        if (w) {
            for (int i = 0; i < w->items.n; i++) sl_push(&vocab, w->items.items[i]);
        }
    }
    if (r->nbursts == 0) {
        sl_free(&vocab);
        return;
    }
    if (vocab.n == 0) {
        size_t size = 16 * r->nbursts + 1;
        char *text = calloc(1, size);
        for (int i = 0; i < r->nbursts; i++) {
            char word[16];
            snprintf(word, sizeof(word), i ? " %d" : "%d", r->bursts_ms[i]);
            strcat(text, word);
        }
        sl_push(out, text);
        free(text);
        sl_free(&vocab);
        return;
    }
    int choices = r->max_nbest < vocab.n ? r->max_nbest : vocab.n;
    for (int k = 0; k < choices; k++) {
        size_t size = 1;
        int *idx = malloc(sizeof(int) * r->nbursts);
        for (int i = 0; i < r->nbursts; i++) {
            int tenths = (r->bursts_ms[i] + 50) / 100;
            if (tenths < 1) tenths = 1;
            idx[i] = (tenths - 1 + k) % vocab.n;
            size += strlen(vocab.items[idx[i]]) + 1;
        }
        char *text = calloc(1, size);
        for (int i = 0; i < r->nbursts; i++) {
            if (i) strcat(text, " ");
            strcat(text, vocab.items[idx[i]]);
        }
        sl_push(out, text);
        free(text);
        free(idx);
    }
    sl_free(&vocab);
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1stopRecognition)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (!r->recognizing) return RC_INVALID_IN_CURRENT_STATE;
    end_frame(r);
    close_burst(r);
    r->recognizing = 0;

    event *ev = calloc(1, sizeof(event));
    ev->type = EV_RESULTS;
    build_results(r, &ev->results);
    edr_log(env, LOG_DEBUG, "recognized %d bursts in %ld samples, %d choices", r->nbursts, r->total_samples,
            ev->results.n);
    send_event(env, r, ev);

    event *end = calloc(1, sizeof(event));
    end->type = EV_END;
    send_event(env, r, end);
    drop_listener(env, r);

    r->profile_utterances++;
    r->profile_ms += r->total_samples / 16;
    return save_profile(r);
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1cancelRecognition)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (!r->recognizing) return RC_INVALID_IN_CURRENT_STATE;
    r->recognizing = 0;
    r->nbursts = 0;
    drop_listener(env, r);
    edr_log(env, LOG_DEBUG, "recognition canceled");
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1wake)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    r->sleeping = 0;
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1sleep)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (r->recognizing) return RC_INVALID_IN_CURRENT_STATE;
    r->sleeping = 1;
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(DictationRecognizer_1resetSpeakerProfile)(JNIEnv *env, jclass c, jlong p, jobject o) {
    recognizer *r = (recognizer *)(intptr_t)p;
    if (!r) return RC_INVALID_PARAMETER;
    if (!r->initialized) return RC_NOT_INITIALIZED;
    if (r->recognizing) return RC_INVALID_IN_CURRENT_STATE;
    r->profile_utterances = 0;
    r->profile_ms = 0;
    char path[1024];
    profile_path(r, path, sizeof(path));
    if (path[0]) unlink(path);
    edr_log(env, LOG_INFO, "speaker profile reset");
    return RC_SUCCESS;
}

JNIEXPORT jint JNICALL FN(JNIEDRReturnCodeToString)(JNIEnv *env, jclass c, jint code, jobject out) {
    if (!out) return RC_INVALID_PARAMETER;
    if (code < 0 || code >= (int)(sizeof(RC_NAMES) / sizeof(RC_NAMES[0]))) return RC_NOT_IN_VALID_RANGE;
    append_to_buffer(env, out, RC_NAMES[code]);
    return RC_SUCCESS;
}
