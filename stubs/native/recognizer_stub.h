// Shared part of the native recognizer stand-ins dmt_vocon and dmt_elvis: strings, word classes, phrase lists and the energy front end that cuts audio into bursts.
// Included by dmt_vocon.c and dmt_elvis.c after their own constants (CHAR_MS, SPEECH_DB, GAP_MS, MAX_PHRASES) and VLOG.

typedef struct { int b, e; } Burst;   /* ms */


/* ------------------------------------------------------------------ small helpers */

static char *xstrdup(const char *s) {
    if (!s) return NULL;
    size_t n = strlen(s);
    char *r = malloc(n + 1);
    if (r) memcpy(r, s, n + 1);
    return r;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = xstrdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

typedef struct { char *s; size_t n, cap; } SB;

static void sb_addn(SB *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2 + 64;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void sb_add(SB *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n >= (int) sizeof tmp) n = sizeof tmp - 1;
    sb_addn(b, tmp, n);
}

/* number of letters (UTF-8 characters that are not spaces or punctuation) */
static int letters(const char *s) {
    int n = 0;
    for (; s && *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c >= 0x80) { if ((c & 0xC0) != 0x80) n++; }
        else if (isalnum(c)) n++;
    }
    return n;
}

/* splits text into whitespace separated tokens; returns count, fills lens with letter counts */
static int token_letters(const char *s, int *out, int max) {
    int n = 0;
    while (s && *s) {
        while (*s && isspace((unsigned char) *s)) s++;
        if (!*s) break;
        const char *b = s;
        while (*s && !isspace((unsigned char) *s)) s++;
        char tmp[256];
        size_t l = (size_t) (s - b) < sizeof tmp - 1 ? (size_t) (s - b) : sizeof tmp - 1;
        memcpy(tmp, b, l);
        tmp[l] = 0;
        int le = letters(tmp);
        if (le > 0 && n < max) out[n++] = le;
    }
    return n;
}

/* ------------------------------------------------------------------ files through the FileManager */

static char *fm_call_path(JNIEnv *env, jobject fm, const char *method, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, fm);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (!m) { (*env)->ExceptionClear(env); return NULL; }
    jstring js = (*env)->NewStringUTF(env, name);
    jstring r = (jstring) (*env)->CallObjectMethod(env, fm, m, js);
    (*env)->DeleteLocalRef(env, js);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    char *p = jstr(env, r);
    if (r) (*env)->DeleteLocalRef(env, r);
    return p;
}

static int fm_exists(JNIEnv *env, jobject fm, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, fm);
    jmethodID m = (*env)->GetMethodID(env, cls, "exists", "(Ljava/lang/String;)Z");
    (*env)->DeleteLocalRef(env, cls);
    if (!m) { (*env)->ExceptionClear(env); return 0; }
    jstring js = (*env)->NewStringUTF(env, name);
    jboolean r = (*env)->CallBooleanMethod(env, fm, m, js);
    (*env)->DeleteLocalRef(env, js);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return r;
}

/* reads a whole file: a plain file first, else the stream the FileManager opens (assets) */
static char *fm_read(JNIEnv *env, jobject fm, const char *name) {
    char *path = fm_call_path(env, fm, "getAbsFilePathForReading", name);
    if (path) {
        FILE *f = fopen(path, "rb");
        free(path);
        if (!f) return NULL;
        SB b = {0};
        char buf[4096];
        size_t n;
        while ((n = fread(buf, 1, sizeof buf, f)) > 0) sb_addn(&b, buf, n);
        fclose(f);
        if (!b.s) sb_addn(&b, "", 0);
        return b.s;
    }
    jclass cls = (*env)->GetObjectClass(env, fm);
    jmethodID m = (*env)->GetMethodID(env, cls, "openFileForReading", "(Ljava/lang/String;)Ljava/io/FileInputStream;");
    (*env)->DeleteLocalRef(env, cls);
    if (!m) { (*env)->ExceptionClear(env); return NULL; }
    jstring js = (*env)->NewStringUTF(env, name);
    jobject in = (*env)->CallObjectMethod(env, fm, m, js);
    (*env)->DeleteLocalRef(env, js);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    if (!in) return NULL;
    jclass ic = (*env)->GetObjectClass(env, in);
    jmethodID rd = (*env)->GetMethodID(env, ic, "read", "([B)I");
    jmethodID cl = (*env)->GetMethodID(env, ic, "close", "()V");
    jbyteArray arr = (*env)->NewByteArray(env, 4096);
    SB b = {0};
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, rd, arr);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); break; }
        if (n <= 0) break;
        char buf[4096];
        (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) buf);
        sb_addn(&b, buf, n);
    }
    (*env)->CallVoidMethod(env, in, cl);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, ic);
    (*env)->DeleteLocalRef(env, in);
    if (!b.s) sb_addn(&b, "", 0);
    return b.s;
}

static FILE *fm_open_write(JNIEnv *env, jobject fm, const char *name) {
    char *path = fm_call_path(env, fm, "getAbsFilePathForReading", name);
    if (!path) path = fm_call_path(env, fm, "getAbsFilePathForWriting", name);
    if (!path) return NULL;
    FILE *f = fopen(path, "wb");
    free(path);
    return f;
}

/* ------------------------------------------------------------------ word classes */

typedef struct { char *form; char *spoken; int id; } WcWord;
typedef struct { WcWord *w; int n, cap; int committed; } WordClass;

static void wc_add(WordClass *wc, int id, const char *form, const char *spoken) {
    if (!form || !*form) return;
    for (int i = 0; i < wc->n; i++) {
        if (wc->w[i].id == id && strcmp(wc->w[i].form, form) == 0) return;
    }
    if (wc->n == wc->cap) {
        wc->cap = wc->cap ? wc->cap * 2 : 16;
        wc->w = realloc(wc->w, wc->cap * sizeof(WcWord));
    }
    wc->w[wc->n].form = xstrdup(form);
    wc->w[wc->n].spoken = xstrdup(spoken && *spoken ? spoken : form);
    wc->w[wc->n].id = id;
    wc->n++;
    wc->committed = 0;
}

static int wc_remove(WordClass *wc, int id, const char *form) {
    int removed = 0;
    for (int pass = 0; pass < 2 && !removed; pass++) {
        for (int i = 0; i < wc->n; i++) {
            if (strcmp(wc->w[i].form, form) == 0 && (pass == 1 || wc->w[i].id == id)) {
                free(wc->w[i].form);
                free(wc->w[i].spoken);
                wc->w[i] = wc->w[--wc->n];
                removed = 1;
                break;
            }
        }
    }
    wc->committed = 0;
    return removed;
}

typedef struct { const char *orth; const char *spoken; const char *slot; int uid; } Item;
typedef struct { Item *it; int n; } Phrase;
typedef struct { Phrase *p; int n, cap; } PList;

static void pl_push(PList *l, const Item *it, int n) {
    if (l->n >= MAX_PHRASES) return;
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 8;
        l->p = realloc(l->p, l->cap * sizeof(Phrase));
    }
    l->p[l->n].it = n ? malloc(n * sizeof(Item)) : NULL;
    if (n) memcpy(l->p[l->n].it, it, n * sizeof(Item));
    l->p[l->n].n = n;
    l->n++;
}

static void pl_free(PList *l) {
    for (int i = 0; i < l->n; i++) free(l->p[i].it);
    free(l->p);
    l->p = NULL;
    l->n = l->cap = 0;
}


/* ------------------------------------------------------------------ audio front end */

typedef struct {
    int frameLen;           /* samples per 10 ms */
    int minSpeechFrames, gapFrames, tsilFrames, eventFrames;
    int leadTimeoutFrames, speechTimeoutFrames;
    double speechDb;
    long frame;             /* frames processed */
    int started, open;
    long curStart, lastSpeech, uttStart;
    Burst *bursts; int nb, cap;
    double noiseDb; int haveNoise;
    double evDb; int evFrames; long evClip; long evSamples;
} Front;

static void front_push_burst(Front *f, long s, long e) {
    if (f->nb == f->cap) { f->cap = f->cap ? f->cap * 2 : 16; f->bursts = realloc(f->bursts, f->cap * sizeof(Burst)); }
    f->bursts[f->nb].b = (int) (s * 10);
    f->bursts[f->nb].e = (int) (e * 10);
    f->nb++;
}

enum { EV_NONE = 0, EV_SOS = 1, EV_EOS = 2, EV_TIMEOUT = 4 };

static void front_close(Front *f) {
    if (f->open) {
        if (f->lastSpeech - f->curStart + 1 >= f->minSpeechFrames) front_push_burst(f, f->curStart, f->lastSpeech + 1);
        f->open = 0;
    }
}

/* processes one frame; returns EV_* flags */
static int front_frame(Front *f, const short *s, int n, double *speechDb, long *speechFrames) {
    double ms = 0;
    long clip = 0;
    for (int i = 0; i < n; i++) { ms += (double) s[i] * s[i]; if (s[i] >= 32767 || s[i] <= -32768) clip++; }
    ms /= n;
    double db = 10.0 * log10(ms + 1.0);
    int speech = db >= f->speechDb;
    int ev = EV_NONE;
    long fr = f->frame;
    if (!f->haveNoise || db < f->noiseDb) { f->noiseDb = db; f->haveNoise = 1; }
    f->evDb += db;
    f->evFrames++;
    f->evClip += clip;
    f->evSamples += n;
    if (speech) {
        if (!f->open) {
            f->curStart = fr;
            f->open = 1;
        }
        f->lastSpeech = fr;
        if (!f->started && fr - f->curStart + 1 >= f->minSpeechFrames) {
            f->started = 1;
            f->uttStart = f->curStart;
            ev |= EV_SOS;
        }
        if (speechDb) { *speechDb += db; (*speechFrames)++; }
    } else if (f->open && fr - f->lastSpeech >= f->gapFrames) {
        front_close(f);
    }
    if (f->started) {
        if (fr - f->lastSpeech >= f->tsilFrames) { front_close(f); ev |= EV_EOS; }
        else if (f->speechTimeoutFrames > 0 && fr - f->uttStart >= f->speechTimeoutFrames) { front_close(f); ev |= EV_EOS; }
    } else if (f->leadTimeoutFrames > 0 && fr >= f->leadTimeoutFrames) {
        ev |= EV_TIMEOUT;
    }
    f->frame++;
    return ev;
}

static void front_next_utterance(Front *f) {
    f->nb = 0;
    f->started = 0;
    f->open = 0;
}

