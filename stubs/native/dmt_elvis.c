// Stand-in for the native Elvis recognizer library (dmt_elvis): word classes, constraints and transitions, recognition computed from the audio's energy bursts.
/*
 * What it does:
 * - The grammar is a set of word classes (members with written and spoken forms) and constraints,
 *   each a graph of transitions between classes from _CONSTRAINT_CLASS_START to
 *   _CONSTRAINT_CLASS_END. elvisSave / elvisLoad write and read it as a text file.
 * - Audio arrives in blocks (elvisProcessAudio and friends); it is cut into 10 ms frames and the
 *   bursts of speech and the end of the utterance are found from the frame energy.
 * - Recognition walks the active constraints, taking one member of each word class on the way,
 *   and ranks these phrases by how well their words fit the bursts: one burst per word, a word
 *   lasting about CHAR_MS per letter of its spoken form. Lower scores are better.
 * - Wake-up spots a phrase the same way; in command mode it then reports the start and end of
 *   the command that follows.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define E_OK 0
#define E_NOSPEECH 0
#define E_SPEECH 1
#define E_DONE 2
#define E_ERROR 2
#define E_FILE 3
#define E_ARG 4
#define E_UNSUPPORTED 5
#define E_NOPRON 6
#define E_OTHER 8
#define E_NOT_ADDED 1      /* elvisAddWordClass: the class exists already */

#define CHAR_MS 60
#define SPEECH_DB 50.0
#define GAP_MS 80
#define MAX_PHRASES 2000
#define MAX_NBEST 5
#define RECOG_TSIL_MS 500
#define WUW_TSIL_MS 300
#define CMD_TSIL_MS 500

static int g_verbose = 0;
#define VLOG(...) do { if (g_verbose) { fprintf(stderr, "dmt_elvis: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

typedef struct { double adaptSpeechDb; long adaptSpeechFrames; } Adapt;

#include "recognizer_stub.h"

/* ------------------------------------------------------------------ the engine */

typedef struct { char *name; int type; WordClass wc; } EClass;
typedef struct { char *from, *to; int w; } Trans;
typedef struct { char *name; Trans *t; int nt; } Constr;
typedef struct { char *w, *s; } Pron;
typedef struct { char *slot, *orth, *spoken; int uid; int generic; } HWord;
typedef struct { char *constraint; int score; int conf; HWord *w; int n; } Hyp;

enum { M_IDLE, M_RECOG, M_WAKEUP, M_ENDPOINT, M_ADAPT };

typedef struct {
    jobject fm;
    char lang[16];
    int srate;
    EClass *cls; int ncls;
    Constr *con; int ncon;
    Pron *pr; int npr;
    int mode;
    char **active; int nactive;
    Front f; short *frame; int fpos; int done;
    long samples;           /* samples processed in this session */
    long bufStart;          /* first sample of the latest block */
    Hyp *hyp; int nhyp; int gate;
    int level;
    Adapt stats;
    /* adaptation */
    char *adaptPhrase; int adaptMatched; long adaptUtterances; long sessionUtterances;
    /* endpointing */
    long epIgnoreSamples;
    /* wake-up */
    char **wph; int nwph; int wmode; int penalty; int countDownMs; int autoAdapt;
    int wstatus; int spotted; int cmdStarted; long spotSample;
    long wStart, wEnd, cStart, cEnd;
    Hyp wuw;
    /* logging */
    char *logPattern; int logStatus;
    SB misc;
    /* blobs */
    int *blob; int nblob;
} Elvis;

#define EL(p) ((Elvis *) (intptr_t) (p))

static void hyp_free(Hyp *h) {
    for (int i = 0; i < h->n; i++) { free(h->w[i].slot); free(h->w[i].orth); free(h->w[i].spoken); }
    free(h->w);
    free(h->constraint);
    memset(h, 0, sizeof(Hyp));
}

static void hyps_clear(Elvis *e) {
    for (int i = 0; i < e->nhyp; i++) hyp_free(&e->hyp[i]);
    free(e->hyp);
    e->hyp = NULL;
    e->nhyp = 0;
    e->gate = 0;
}

static EClass *find_class(Elvis *e, const char *name) {
    for (int i = 0; i < e->ncls; i++) if (strcmp(e->cls[i].name, name) == 0) return &e->cls[i];
    return NULL;
}

static Constr *find_constr(Elvis *e, const char *name) {
    for (int i = 0; i < e->ncon; i++) if (strcmp(e->con[i].name, name) == 0) return &e->con[i];
    return NULL;
}

static const char *pron_of(Elvis *e, const char *written) {
    for (int i = 0; i < e->npr; i++) if (strcmp(e->pr[i].w, written) == 0) return e->pr[i].s;
    return NULL;
}

static void constr_free(Constr *c) {
    for (int i = 0; i < c->nt; i++) { free(c->t[i].from); free(c->t[i].to); }
    free(c->t);
    free(c->name);
}

static void grammar_clear(Elvis *e) {
    for (int i = 0; i < e->ncls; i++) {
        for (int k = 0; k < e->cls[i].wc.n; k++) { free(e->cls[i].wc.w[k].form); free(e->cls[i].wc.w[k].spoken); }
        free(e->cls[i].wc.w);
        free(e->cls[i].name);
    }
    free(e->cls); e->cls = NULL; e->ncls = 0;
    for (int i = 0; i < e->ncon; i++) constr_free(&e->con[i]);
    free(e->con); e->con = NULL; e->ncon = 0;
    for (int i = 0; i < e->npr; i++) { free(e->pr[i].w); free(e->pr[i].s); }
    free(e->pr); e->pr = NULL; e->npr = 0;
}

static EClass *add_class(Elvis *e, const char *name, int type) {
    EClass *c = find_class(e, name);
    if (c) return c;
    e->cls = realloc(e->cls, (e->ncls + 1) * sizeof(EClass));
    c = &e->cls[e->ncls++];
    memset(c, 0, sizeof(EClass));
    c->name = xstrdup(name);
    c->type = type;
    return c;
}

static Constr *add_constr(Elvis *e, const char *name) {
    e->con = realloc(e->con, (e->ncon + 1) * sizeof(Constr));
    Constr *c = &e->con[e->ncon++];
    memset(c, 0, sizeof(Constr));
    c->name = xstrdup(name);
    return c;
}

static void add_trans(Constr *c, const char *from, const char *to, int w) {
    for (int i = 0; i < c->nt; i++) {
        if (strcmp(c->t[i].from, from) == 0 && strcmp(c->t[i].to, to) == 0) { c->t[i].w = w; return; }
    }
    c->t = realloc(c->t, (c->nt + 1) * sizeof(Trans));
    c->t[c->nt].from = xstrdup(from);
    c->t[c->nt].to = xstrdup(to);
    c->t[c->nt].w = w;
    c->nt++;
}

static void add_pron(Elvis *e, const char *w, const char *s) {
    for (int i = 0; i < e->npr; i++) if (strcmp(e->pr[i].w, w) == 0) { free(e->pr[i].s); e->pr[i].s = xstrdup(s); return; }
    e->pr = realloc(e->pr, (e->npr + 1) * sizeof(Pron));
    e->pr[e->npr].w = xstrdup(w);
    e->pr[e->npr].s = xstrdup(s);
    e->npr++;
}

#define START_CLASS "_CONSTRAINT_CLASS_START"
#define END_CLASS "_CONSTRAINT_CLASS_END"

/* ------------------------------------------------------------------ phrases of a constraint */

/* item.uid holds the member id; item.slot the class; generic classes give "<...>" with no spoken form */
static void walk(Elvis *e, Constr *c, const char *node, Item *path, int len, int pen, PList *out, int *pens) {
    if (out->n >= MAX_PHRASES || len > 8) return;
    for (int i = 0; i < c->nt; i++) {
        if (strcmp(c->t[i].from, node) != 0) continue;
        const char *to = c->t[i].to;
        if (strcmp(to, END_CLASS) == 0) {
            if (len > 0) { pens[out->n < MAX_PHRASES ? out->n : 0] = pen + c->t[i].w; pl_push(out, path, len); }
            continue;
        }
        EClass *cls = find_class(e, to);
        if (!cls) continue;
        if (cls->type == 4 || cls->type == 5) {
            path[len].orth = "<...>"; path[len].spoken = ""; path[len].slot = cls->name; path[len].uid = 0;
            walk(e, c, to, path, len + 1, pen + c->t[i].w, out, pens);
            continue;
        }
        for (int k = 0; k < cls->wc.n && out->n < MAX_PHRASES; k++) {
            WcWord *w = &cls->wc.w[k];
            const char *sp = pron_of(e, w->form);
            path[len].orth = w->form;
            path[len].spoken = sp ? sp : w->spoken;
            path[len].slot = cls->name;
            path[len].uid = w->id;
            walk(e, c, to, path, len + 1, pen + c->t[i].w, out, pens);
        }
    }
}



/* cost of a phrase against bursts: per word relative duration error, plus one per missing or extra
 * word; a generic item takes any number of bursts (at least one) */
static double phrase_cost(const Item *it, int n, const Burst *bs, int nb) {
    int lens[256];
    int nt = 0, gpos = -1;
    for (int i = 0; i < n && nt < 256; i++) {
        if (strcmp(it[i].orth, "<...>") == 0) { if (gpos < 0) { gpos = nt; lens[nt++] = 0; } continue; }
        nt += token_letters(it[i].spoken, lens + nt, 256 - nt);
    }
    if (nt == 0 || nb == 0) return nt == nb ? 0.0 : 10.0;
    if (nt == nb || (gpos >= 0 && nb > nt)) {
        double s = 0;
        int cnt = 0;
        for (int i = 0; i < nt; i++) {
            if (lens[i] == 0) continue;
            int bi = (gpos >= 0 && i > gpos) ? nb - (nt - i) : i;
            double ex = (double) lens[i] * CHAR_MS;
            double d = bs[bi].e - bs[bi].b;
            double r = fabs(d - ex) / ex;
            s += r > 1.0 ? 1.0 : r;
            cnt++;
        }
        return cnt ? s / cnt : 0.0;
    }
    double et = 0, dt = 0;
    for (int i = 0; i < nt; i++) et += (double) (lens[i] ? lens[i] : 3) * CHAR_MS;
    for (int i = 0; i < nb; i++) dt += bs[i].e - bs[i].b;
    double r = fabs(dt - et) / et;
    return abs(nt - nb) + (r > 1.0 ? 1.0 : r);
}

static int conf_of(double cost) {
    return (int) lround(100.0 * exp(-2.0 * cost));
}

typedef struct { int idx; double cost; int pen; } Scored;

static int cmp_scored(const void *a, const void *b) {
    const Scored *x = a, *y = b;
    double cx = x->cost + x->pen * 0.001, cy = y->cost + y->pen * 0.001;
    if (cx < cy) return -1;
    if (cx > cy) return 1;
    return x->idx - y->idx;
}

static void hyp_set(Hyp *h, const char *constraint, const Item *it, int n, double cost, int pen) {
    h->constraint = xstrdup(constraint);
    h->score = (int) lround(cost * 100.0) + pen;
    h->conf = conf_of(cost);
    h->n = n;
    h->w = calloc(n ? n : 1, sizeof(HWord));
    for (int i = 0; i < n; i++) {
        h->w[i].slot = xstrdup(it[i].slot);
        h->w[i].orth = xstrdup(it[i].orth);
        h->w[i].spoken = xstrdup(it[i].spoken);
        h->w[i].uid = it[i].uid;
        h->w[i].generic = strcmp(it[i].orth, "<...>") == 0;
    }
}

/* ranks the phrases of the active constraints against the bursts of the utterance */
static void recognize(Elvis *e, const Burst *bs, int nb) {
    hyps_clear(e);
    if (nb == 0) return;
    PList all = {0};
    int *pens = calloc(MAX_PHRASES + 1, sizeof(int));
    int *owner = calloc(MAX_PHRASES + 1, sizeof(int));
    Item path[16];
    for (int a = 0; a < e->nactive; a++) {
        Constr *c = find_constr(e, e->active[a]);
        if (!c) continue;
        PList pl = {0};
        int *pp = calloc(MAX_PHRASES + 1, sizeof(int));
        walk(e, c, START_CLASS, path, 0, 0, &pl, pp);
        for (int i = 0; i < pl.n && all.n < MAX_PHRASES; i++) {
            pens[all.n] = pp[i];
            owner[all.n] = a;
            pl_push(&all, pl.p[i].it, pl.p[i].n);
        }
        free(pp);
        pl_free(&pl);
    }
    Scored *sc = calloc(all.n + 1, sizeof(Scored));
    for (int i = 0; i < all.n; i++) {
        sc[i].idx = i;
        sc[i].cost = phrase_cost(all.p[i].it, all.p[i].n, bs, nb);
        sc[i].pen = pens[i];
    }
    qsort(sc, all.n, sizeof(Scored), cmp_scored);
    int n = all.n < MAX_NBEST ? all.n : MAX_NBEST;
    e->hyp = calloc(n + 1, sizeof(Hyp));
    for (int k = 0; k < n; k++) {
        Phrase *p = &all.p[sc[k].idx];
        hyp_set(&e->hyp[k], e->active[owner[sc[k].idx]], p->it, p->n, sc[k].cost, sc[k].pen);
    }
    e->nhyp = n;
    e->gate = n ? e->hyp[0].conf : 0;
    if (n) {
        sb_add(&e->misc, "utterance bursts=%d best=", nb);
        for (int i = 0; i < e->hyp[0].n; i++) { sb_add(&e->misc, i ? " " : ""); sb_addn(&e->misc, e->hyp[0].w[i].orth, strlen(e->hyp[0].w[i].orth)); }
        sb_add(&e->misc, " score=%d\n", e->hyp[0].score);
    }
    free(sc);
    free(pens);
    free(owner);
    pl_free(&all);
}

/* ------------------------------------------------------------------ audio */

static void session_start(Elvis *e, int mode, int tsilMs) {
    free(e->f.bursts);
    memset(&e->f, 0, sizeof(Front));
    e->f.frameLen = e->srate / 100 > 0 ? e->srate / 100 : 160;
    e->f.minSpeechFrames = 5;
    e->f.gapFrames = GAP_MS / 10;
    e->f.tsilFrames = tsilMs / 10 > e->f.gapFrames ? tsilMs / 10 : e->f.gapFrames + 1;
    e->f.eventFrames = 10;
    e->f.speechDb = SPEECH_DB;
    free(e->frame);
    e->frame = malloc(e->f.frameLen * sizeof(short));
    e->fpos = 0;
    e->done = 0;
    e->samples = 0;
    e->bufStart = 0;
    e->mode = mode;
}

/* feeds samples; for each frame calls on_frame, which may stop the feed by returning nonzero */
typedef int (*FrameFn)(Elvis *e, int ev, long frameEndSample);

static void feed(Elvis *e, const short *s, int n, FrameFn fn) {
    e->bufStart = e->samples;
    for (int i = 0; i < n; i++) {
        e->frame[e->fpos++] = s[i];
        e->samples++;
        if (e->fpos < e->f.frameLen) continue;
        e->fpos = 0;
        double ms = 0;
        for (int k = 0; k < e->f.frameLen; k++) ms += (double) e->frame[k] * e->frame[k];
        e->level = (int) lround(sqrt(ms / e->f.frameLen));
        int ev = front_frame(&e->f, e->frame, e->f.frameLen, &e->stats.adaptSpeechDb, &e->stats.adaptSpeechFrames);
        if (fn(e, ev, e->samples)) break;
    }
}

static int on_recog_frame(Elvis *e, int ev, long pos) {
    if (ev & EV_EOS) {
        e->done = 1;
        if (e->mode == M_RECOG) recognize(e, e->f.bursts, e->f.nb);
        else {
            Item it = { e->adaptPhrase, e->adaptPhrase, NULL, 0 };
            e->adaptMatched = conf_of(phrase_cost(&it, 1, e->f.bursts, e->f.nb)) >= 30;
        }
        return 1;
    }
    return 0;
}

static long ms_to_samples(Elvis *e, int ms) { return (long) ms * e->srate / 1000; }

static int on_ep_frame(Elvis *e, int ev, long pos) {
    if ((ev & EV_EOS) && pos >= e->epIgnoreSamples) { e->done = 1; return 1; }
    if (ev & EV_EOS) {
        /* end of speech inside the ignored lead: listen on */
        e->f.started = 0;
        e->f.nb = 0;
    }
    return 0;
}

static int best_wuw(Elvis *e, const Burst *bs, int nb, double *cost) {
    int best = -1;
    for (int i = 0; i < e->nwph; i++) {
        Item it = { e->wph[i], e->wph[i], NULL, 0 };
        double c = phrase_cost(&it, 1, bs, nb);
        if (best < 0 || c < *cost) { best = i; *cost = c; }
    }
    return best;
}

static int wuw_tokens(const char *p) {
    int lens[64];
    return token_letters(p, lens, 64);
}

static void wuw_spot(Elvis *e, int idx, double cost, const Burst *bs, int used) {
    hyp_free(&e->wuw);
    Item it = { e->wph[idx], e->wph[idx], "wakeup", idx };
    hyp_set(&e->wuw, "wakeup", &it, 1, cost, 0);
    e->spotted = 1;
    e->wStart = (long) bs[0].b * e->srate / 1000;
    e->wEnd = (long) bs[used - 1].e * e->srate / 1000;
    e->spotSample = e->samples;
    sb_add(&e->misc, "wakeup phrase=%s score=%d\n", e->wph[idx], e->wuw.score);
}

/* the acceptance a phrase needs: 50, lowered by the penalty given at start */
static int wuw_accept(Elvis *e) {
    int a = 50 - e->penalty;
    return a < 5 ? 5 : a;
}

static int on_wuw_frame(Elvis *e, int ev, long pos) {
    Front *f = &e->f;
    if (!e->spotted) {
        if (e->wmode == 6 && f->started && !f->open && f->nb > 0) {
            /* command mode: the phrase may be followed at once by the command */
            for (int i = 0; i < e->nwph; i++) {
                int nt = wuw_tokens(e->wph[i]);
                if (nt == f->nb) {
                    Item it = { e->wph[i], e->wph[i], NULL, 0 };
                    double c = phrase_cost(&it, 1, f->bursts, nt);
                    if (conf_of(c) >= wuw_accept(e)) {
                        wuw_spot(e, i, c, f->bursts, nt);
                        e->wstatus = E_DONE;
                        front_next_utterance(f);
                        f->tsilFrames = CMD_TSIL_MS / 10;
                        return 0;
                    }
                }
            }
        }
        if (ev & EV_EOS) {
            double c = 0;
            int i = best_wuw(e, f->bursts, f->nb, &c);
            if (i >= 0 && conf_of(c) >= wuw_accept(e)) {
                wuw_spot(e, i, c, f->bursts, f->nb);
                e->wstatus = E_DONE;
                front_next_utterance(f);
                f->tsilFrames = CMD_TSIL_MS / 10;
            } else {
                front_next_utterance(f);
                e->wstatus = 0;
            }
            return 0;
        }
        e->wstatus = f->started ? 1 : 0;
        return 0;
    }
    if (e->wmode != 6 || e->wstatus == 4 || e->wstatus == 5) return 0;
    if (!e->cmdStarted) {
        if (ev & EV_SOS) {
            e->cmdStarted = 1;
            e->cStart = (long) f->uttStart * 10 * e->srate / 1000;
            e->wstatus = 3;
        } else if (e->countDownMs > 0 && e->samples - e->spotSample >= ms_to_samples(e, e->countDownMs)) {
            e->wstatus = 5;
        }
        return 0;
    }
    if (ev & EV_EOS) {
        e->cEnd = f->nb > 0 ? (long) f->bursts[f->nb - 1].e * e->srate / 1000 : e->samples;
        e->wstatus = 4;
    }
    return 0;
}

/* ------------------------------------------------------------------ JNI */

#define FN(name) Java_com_ixnotec_dragon_toolkit_elvis_NativeElvisImpl_##name

/* bin file names look like lvr_enus_high_16k.bin: the language and rate come from the name */
static int bin_params(JNIEnv *env, jobject fm, const char *bin, char *lang, int *rate) {
    if (!fm || !bin || !fm_exists(env, fm, bin)) return E_FILE;
    char type[32], l[16], q[32];
    int khz;
    if (sscanf(bin, "%31[a-z]_%15[a-z]_%31[a-z0-9]_%dk.bin", type, l, q, &khz) != 4 || khz <= 0) return E_FILE;
    strcpy(lang, l);
    *rate = khz * 1000;
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisGetParamsFromBinFile)(JNIEnv *env, jclass cls, jobject fm, jstring jbin, jobject params) {
    char *bin = jstr(env, jbin);
    char lang[16];
    int rate = 0;
    int st = bin_params(env, fm, bin, lang, &rate);
    free(bin);
    if (st != E_OK || !params) return st != E_OK ? st : E_ARG;
    jclass pc = (*env)->GetObjectClass(env, params);
    jfieldID fl = (*env)->GetFieldID(env, pc, "_languageCode", "Ljava/lang/String;");
    jfieldID fr = (*env)->GetFieldID(env, pc, "_sampleRate", "I");
    (*env)->DeleteLocalRef(env, pc);
    if (!fl || !fr) { (*env)->ExceptionClear(env); return E_ARG; }
    jstring js = (*env)->NewStringUTF(env, lang);
    (*env)->SetObjectField(env, params, fl, js);
    (*env)->SetIntField(env, params, fr, rate);
    (*env)->DeleteLocalRef(env, js);
    return E_OK;
}

JNIEXPORT jlong JNICALL FN(elvisCreate)(JNIEnv *env, jobject thiz, jobject fm, jstring jbin, jstring jlang, jint srate) {
    if (!fm) return 0;
    char lang[16] = "";
    int rate = srate;
    if (jbin) {
        char *bin = jstr(env, jbin);
        int st = bin_params(env, fm, bin, lang, &rate);
        free(bin);
        if (st != E_OK) return 0;
    } else {
        if (!jlang) return 0;
        char *l = jstr(env, jlang);
        int ok = strlen(l) == 4;
        for (char *p = l; *p; p++) if (!islower((unsigned char) *p)) ok = 0;
        if (ok) strcpy(lang, l);
        free(l);
        if (!ok) return 0;
    }
    if (rate != 8000 && rate != 11025 && rate != 16000 && rate != 22050) return 0;
    Elvis *e = calloc(1, sizeof(Elvis));
    e->fm = (*env)->NewGlobalRef(env, fm);
    strcpy(e->lang, lang);
    e->srate = rate;
    session_start(e, M_IDLE, RECOG_TSIL_MS);
    VLOG("created %s %d", e->lang, e->srate);
    return (jlong) (intptr_t) e;
}

static void strs_free(char **s, int n) {
    for (int i = 0; i < n; i++) free(s[i]);
    free(s);
}

JNIEXPORT void JNICALL FN(elvisDestroy)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    if (!e) return;
    grammar_clear(e);
    hyps_clear(e);
    hyp_free(&e->wuw);
    strs_free(e->active, e->nactive);
    strs_free(e->wph, e->nwph);
    free(e->adaptPhrase);
    free(e->logPattern);
    free(e->misc.s);
    free(e->blob);
    free(e->f.bursts);
    free(e->frame);
    (*env)->DeleteGlobalRef(env, e->fm);
    free(e);
}

JNIEXPORT void JNICALL FN(elvisEnableVerboseLogging)(JNIEnv *env, jobject thiz, jboolean on) {
    g_verbose = on ? 1 : 0;
}

/* --- grammar */

JNIEXPORT jint JNICALL FN(elvisAddWordClass)(JNIEnv *env, jobject thiz, jlong p, jstring name, jint type, jboolean freeze) {
    Elvis *e = EL(p);
    if (!e || !name || type < 0 || type > 6) return E_ERROR;
    char *n = jstr(env, name);
    EClass *c = find_class(e, n);
    int st = E_OK;
    if (c && c->type != type && type != 0) st = E_ERROR;
    else if (!c) add_class(e, n, type);
    else if (freeze) {       /* a full rebuild of a class that is there: it is built anew from all its words */
        for (int k = 0; k < c->wc.n; k++) { free(c->wc.w[k].form); free(c->wc.w[k].spoken); }
        c->wc.n = 0;
    } else st = E_NOT_ADDED; /* the class is there: the caller sends only the words that changed */
    free(n);
    return st;
}

JNIEXPORT jint JNICALL FN(elvisAddClassMember)(JNIEnv *env, jobject thiz, jlong p, jstring cls, jstring written,
                                               jstring spoken, jint freq, jboolean immediate, jint maxPron) {
    Elvis *e = EL(p);
    if (!e || !cls || !written) return E_ARG;
    char *c = jstr(env, cls), *w = jstr(env, written), *s = jstr(env, spoken);
    EClass *k = find_class(e, c);
    int st;
    const char *say = (s && *s) ? s : w;
    if (!k) st = E_ARG;
    else if (letters(say) == 0 && !pron_of(e, w)) st = E_NOPRON;
    else { wc_add(&k->wc, freq, w, say); st = E_OK; }
    free(c); free(w); free(s);
    return st;
}

JNIEXPORT jboolean JNICALL FN(elvisRemoveClassMember)(JNIEnv *env, jobject thiz, jlong p, jstring cls, jstring written) {
    Elvis *e = EL(p);
    if (!e || !cls || !written) return JNI_FALSE;
    char *c = jstr(env, cls), *w = jstr(env, written);
    EClass *k = find_class(e, c);
    int removed = 0;
    if (k) {
        for (int i = 0; i < k->wc.n; i++) {
            if (strcmp(k->wc.w[i].form, w) == 0) { removed = wc_remove(&k->wc, k->wc.w[i].id, w); break; }
        }
    }
    free(c); free(w);
    return removed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(elvisAddExternalPronunciation)(JNIEnv *env, jobject thiz, jlong p, jstring written, jstring spoken) {
    Elvis *e = EL(p);
    if (!e || !written) return E_ARG;
    char *w = jstr(env, written), *s = jstr(env, spoken);
    int st = E_OK;
    if (!s || letters(s) == 0) st = E_NOPRON;
    else add_pron(e, w, s);
    free(w); free(s);
    return st;
}

JNIEXPORT jint JNICALL FN(elvisAddConstraint)(JNIEnv *env, jobject thiz, jlong p, jstring name, jint a, jint b,
                                              jboolean c1, jboolean c2) {
    Elvis *e = EL(p);
    if (!e || !name) return E_ERROR;
    char *n = jstr(env, name);
    int st = find_constr(e, n) ? 1 : E_OK;
    if (st == E_OK) add_constr(e, n);
    free(n);
    return st;
}

JNIEXPORT jint JNICALL FN(elvisAddTransition)(JNIEnv *env, jobject thiz, jlong p, jstring name, jstring from, jstring to, jint w) {
    Elvis *e = EL(p);
    if (!e || !name || !from || !to) return E_ARG;
    char *n = jstr(env, name), *f = jstr(env, from), *t = jstr(env, to);
    Constr *c = find_constr(e, n);
    int st = E_OK;
    if (!c) st = E_ARG;
    else if (strcmp(f, START_CLASS) != 0 && !find_class(e, f)) st = E_ARG;
    else if (strcmp(t, END_CLASS) != 0 && !find_class(e, t)) st = E_ARG;
    else add_trans(c, f, t, w);
    free(n); free(f); free(t);
    return st;
}

JNIEXPORT jint JNICALL FN(elvisDeleteConstraint)(JNIEnv *env, jobject thiz, jlong p, jstring name) {
    Elvis *e = EL(p);
    if (!e || !name) return E_ARG;
    char *n = jstr(env, name);
    int st = E_ARG;
    for (int i = 0; i < e->ncon; i++) {
        if (strcmp(e->con[i].name, n) == 0) {
            constr_free(&e->con[i]);
            e->con[i] = e->con[--e->ncon];
            st = E_OK;
            break;
        }
    }
    free(n);
    return st;
}

JNIEXPORT jboolean JNICALL FN(elvisConstraintExists)(JNIEnv *env, jobject thiz, jlong p, jstring name) {
    Elvis *e = EL(p);
    if (!e || !name) return JNI_FALSE;
    char *n = jstr(env, name);
    int r = find_constr(e, n) != NULL;
    free(n);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(elvisClearGrammar)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    if (!e) return E_ARG;
    grammar_clear(e);
    return E_OK;
}

static void clean_field(char *s) {
    for (; s && *s; s++) if (*s == '\t' || *s == '\n' || *s == '\r') *s = ' ';
}

/* grammar file: "#PSA1 <lang>", then C(lass), M(ember), K (constraint), T(ransition) and P(ronunciation) lines */
JNIEXPORT jint JNICALL FN(elvisSave)(JNIEnv *env, jobject thiz, jlong p, jstring file) {
    Elvis *e = EL(p);
    if (!e || !file) return E_ARG;
    char *n = jstr(env, file);
    FILE *f = fm_open_write(env, e->fm, n);
    free(n);
    if (!f) return E_FILE;
    fprintf(f, "#PSA1 %s\n", e->lang);
    for (int i = 0; i < e->ncls; i++) {
        fprintf(f, "C\t%s\t%d\n", e->cls[i].name, e->cls[i].type);
        for (int k = 0; k < e->cls[i].wc.n; k++)
            fprintf(f, "M\t%s\t%d\t%s\t%s\n", e->cls[i].name, e->cls[i].wc.w[k].id, e->cls[i].wc.w[k].form, e->cls[i].wc.w[k].spoken);
    }
    for (int i = 0; i < e->ncon; i++) {
        fprintf(f, "K\t%s\n", e->con[i].name);
        for (int k = 0; k < e->con[i].nt; k++)
            fprintf(f, "T\t%s\t%s\t%s\t%d\n", e->con[i].name, e->con[i].t[k].from, e->con[i].t[k].to, e->con[i].t[k].w);
    }
    for (int i = 0; i < e->npr; i++) fprintf(f, "P\t%s\t%s\n", e->pr[i].w, e->pr[i].s);
    return fclose(f) == 0 ? E_OK : E_FILE;
}

static int split_tabs(char *line, char **fld, int max) {
    int n = 0;
    char *s = line;
    while (n < max) {
        fld[n++] = s;
        char *t = strchr(s, '\t');
        if (!t) break;
        *t = 0;
        s = t + 1;
    }
    return n;
}

static int load_psa(JNIEnv *env, Elvis *e, const char *name) {
    char *text = fm_read(env, e->fm, name);
    if (!text) return E_FILE;
    char lang[16] = "";
    if (sscanf(text, "#PSA1 %15s", lang) != 1) { free(text); return E_FILE; }
    if (strcmp(lang, e->lang) != 0) { free(text); return E_ERROR; }
    grammar_clear(e);
    char *save = NULL;
    char *line = strtok_r(text, "\n", &save);
    while ((line = strtok_r(NULL, "\n", &save)) != NULL) {
        char *fl[6];
        int n = split_tabs(line, fl, 6);
        if (fl[0][0] == 'C' && n >= 3) add_class(e, fl[1], atoi(fl[2]));
        else if (fl[0][0] == 'M' && n >= 5) { EClass *c = find_class(e, fl[1]); if (c) wc_add(&c->wc, atoi(fl[2]), fl[3], fl[4]); }
        else if (fl[0][0] == 'K' && n >= 2) add_constr(e, fl[1]);
        else if (fl[0][0] == 'T' && n >= 5) { Constr *c = find_constr(e, fl[1]); if (c) add_trans(c, fl[2], fl[3], atoi(fl[4])); }
        else if (fl[0][0] == 'P' && n >= 3) add_pron(e, fl[1], fl[2]);
    }
    free(text);
    return E_OK;
}

/* adaptation files: "ADAPT <lang> <utterances> <speech frames> <mean speech dB>" */
static int save_adapt(JNIEnv *env, Elvis *e, const char *name) {
    FILE *f = fm_open_write(env, e->fm, name);
    if (!f) return E_FILE;
    double mean = e->stats.adaptSpeechFrames ? e->stats.adaptSpeechDb / e->stats.adaptSpeechFrames : 0.0;
    fprintf(f, "ADAPT %s %ld %ld %.3f\n", e->lang, e->adaptUtterances, e->stats.adaptSpeechFrames, mean);
    return fclose(f) == 0 ? E_OK : E_FILE;
}

static int load_adapt(JNIEnv *env, Elvis *e, const char *name) {
    char *text = fm_read(env, e->fm, name);
    if (!text) return E_FILE;
    char lang[16];
    long utt, frames;
    double mean;
    int st = E_OK;
    if (sscanf(text, "ADAPT %15s %ld %ld %lf", lang, &utt, &frames, &mean) != 4) st = E_FILE;
    else if (strcmp(lang, e->lang) != 0) st = E_ERROR;
    else { e->adaptUtterances = utt; e->stats.adaptSpeechFrames = frames; e->stats.adaptSpeechDb = mean * frames; }
    free(text);
    return st;
}

JNIEXPORT jint JNICALL FN(elvisLoad)(JNIEnv *env, jobject thiz, jlong p, jstring psa, jstring adapt, jboolean warn) {
    Elvis *e = EL(p);
    if (!e || (!psa && !adapt)) return E_ARG;
    int st = E_OK;
    if (psa) { char *n = jstr(env, psa); st = load_psa(env, e, n); free(n); }
    if (st == E_OK && adapt) { char *n = jstr(env, adapt); st = load_adapt(env, e, n); free(n); }
    return st;
}

/* --- recognition */

JNIEXPORT jint JNICALL FN(elvisStartRecognizing)(JNIEnv *env, jobject thiz, jlong p, jobjectArray names, jint n, jboolean enh) {
    Elvis *e = EL(p);
    if (!e || !names || n <= 0) return E_ARG;
    strs_free(e->active, e->nactive);
    e->active = calloc(n, sizeof(char *));
    e->nactive = 0;
    int st = E_OK;
    for (int i = 0; i < n && i < (*env)->GetArrayLength(env, names); i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, names, i);
        char *c = jstr(env, s);
        if (s) (*env)->DeleteLocalRef(env, s);
        if (!c || !find_constr(e, c)) { free(c); st = E_ARG; continue; }
        e->active[e->nactive++] = c;
    }
    if (st != E_OK || e->nactive == 0) return E_ARG;
    hyps_clear(e);
    e->misc.n = 0;
    session_start(e, M_RECOG, RECOG_TSIL_MS);
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisProcessAudio)(JNIEnv *env, jobject thiz, jlong p, jshortArray buf, jint size) {
    Elvis *e = EL(p);
    if (!e || (e->mode != M_RECOG && e->mode != M_ADAPT)) return E_FILE;
    if (e->done) return E_DONE;
    if (!buf) return E_OK;
    jsize n = (*env)->GetArrayLength(env, buf);
    if (size < n) n = size;
    jshort *s = (*env)->GetShortArrayElements(env, buf, NULL);
    feed(e, s, n, on_recog_frame);
    (*env)->ReleaseShortArrayElements(env, buf, s, JNI_ABORT);
    if (e->done) return E_DONE;
    return e->f.started ? E_SPEECH : E_NOSPEECH;
}

JNIEXPORT jint JNICALL FN(elvisStopRecognizing)(JNIEnv *env, jobject thiz, jlong p, jboolean immediate) {
    Elvis *e = EL(p);
    if (!e || (e->mode != M_RECOG && e->mode != M_ADAPT)) return E_ARG;
    if (!e->done) {
        if (immediate) {
            hyps_clear(e);
        } else {
            /* the utterance ends with the audio heard so far */
            front_close(&e->f);
            on_recog_frame(e, EV_EOS, e->samples);
        }
        e->done = 1;
    }
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisGetChoiceCount)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    return e ? e->nhyp : -1;
}

JNIEXPORT jint JNICALL FN(elvisGetGateConfidence)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    return e ? e->gate : -1;
}

static int add_entry(JNIEnv *env, Hyp *h, jobject list) {
    jclass ec = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/elvis/NbestEntryJni");
    if (!ec) { (*env)->ExceptionClear(env); return E_OTHER; }
    jmethodID ctor = (*env)->GetMethodID(env, ec, "<init>", "(Ljava/lang/String;I)V");
    jmethodID addWord = (*env)->GetMethodID(env, ec, "addWord",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[II)V");
    jclass lc = (*env)->FindClass(env, "java/util/List");
    jmethodID add = lc ? (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z") : NULL;
    if (!ctor || !addWord || !add) { (*env)->ExceptionClear(env); return E_OTHER; }
    jstring jc = (*env)->NewStringUTF(env, h->constraint);
    jobject entry = (*env)->NewObject(env, ec, ctor, jc, h->score);
    for (int i = 0; i < h->n; i++) {
        jstring slot = h->w[i].slot ? (*env)->NewStringUTF(env, h->w[i].slot) : NULL;
        jstring orth = (*env)->NewStringUTF(env, h->w[i].orth);
        jstring sp = (*env)->NewStringUTF(env, h->w[i].spoken ? h->w[i].spoken : "");
        jintArray ids = (*env)->NewIntArray(env, 1);
        jint id = h->w[i].uid;
        (*env)->SetIntArrayRegion(env, ids, 0, 1, &id);
        (*env)->CallVoidMethod(env, entry, addWord, slot, orth, sp, orth, ids, h->conf);
        if (slot) (*env)->DeleteLocalRef(env, slot);
        (*env)->DeleteLocalRef(env, orth);
        (*env)->DeleteLocalRef(env, sp);
        (*env)->DeleteLocalRef(env, ids);
    }
    (*env)->CallBooleanMethod(env, list, add, entry);
    (*env)->DeleteLocalRef(env, entry);
    (*env)->DeleteLocalRef(env, jc);
    (*env)->DeleteLocalRef(env, ec);
    (*env)->DeleteLocalRef(env, lc);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); return E_OTHER; }
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisGetChoiceListEntry)(JNIEnv *env, jobject thiz, jlong p, jint idx, jobject list) {
    Elvis *e = EL(p);
    if (!e || !list || idx < 0 || idx >= e->nhyp) return E_ARG;
    return add_entry(env, &e->hyp[idx], list);
}

JNIEXPORT jint JNICALL FN(elvisGetSoundLevel)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    return e ? e->level : -1;
}

JNIEXPORT jint JNICALL FN(elvisReleaseUnusedMemory)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    if (!e) return E_ARG;
    if (e->mode == M_IDLE || e->done) hyps_clear(e);
    return E_OK;
}

/* --- endpointing */

JNIEXPORT jint JNICALL FN(elvisStartEndpointing)(JNIEnv *env, jobject thiz, jlong p, jint silence, jint ignore,
                                                 jboolean enh, jstring tag) {
    Elvis *e = EL(p);
    if (!e || silence < 0 || ignore < 0) return E_ARG;
    int ms = silence > 0 ? (int) ((long) silence * 1000 / e->srate) : RECOG_TSIL_MS;
    session_start(e, M_ENDPOINT, ms);
    e->epIgnoreSamples = ignore;
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisProcessEndpointingAudio)(JNIEnv *env, jobject thiz, jlong p, jshortArray buf, jint size) {
    Elvis *e = EL(p);
    if (!e || e->mode != M_ENDPOINT) return E_FILE;
    if (e->done) return E_DONE;
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    if (size < n) n = size;
    if (n > 0) {
        jshort *s = (*env)->GetShortArrayElements(env, buf, NULL);
        feed(e, s, n, on_ep_frame);
        (*env)->ReleaseShortArrayElements(env, buf, s, JNI_ABORT);
    }
    if (e->done) return E_DONE;
    return e->f.started ? E_SPEECH : E_NOSPEECH;
}

JNIEXPORT jint JNICALL FN(elvisStopEndpointing)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    if (!e || e->mode != M_ENDPOINT) return E_ARG;
    e->done = 1;
    e->mode = M_IDLE;
    return E_OK;
}

/* --- wake-up */

static int phrase_ok(const char *phrase) {
    int lens[64];
    return phrase && letters(phrase) >= 6 && token_letters(phrase, lens, 64) >= 2;
}

JNIEXPORT jboolean JNICALL FN(elvisCheckWakeupPhrase)(JNIEnv *env, jobject thiz, jlong p, jstring phrase) {
    if (!EL(p) || !phrase) return JNI_FALSE;
    char *s = jstr(env, phrase);
    int ok = phrase_ok(s);
    free(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* 0..100: how distinct a phrase is, from its letters and words */
JNIEXPORT jint JNICALL FN(elvisEvaluateWakeupPhrase)(JNIEnv *env, jobject thiz, jlong p, jstring phrase) {
    if (!EL(p) || !phrase) return -1;
    char *s = jstr(env, phrase);
    int lens[64];
    int q = letters(s) * 6 + token_letters(s, lens, 64) * 10;
    free(s);
    return q > 100 ? 100 : q;
}

JNIEXPORT jint JNICALL FN(elvisStartWakeupMode)(JNIEnv *env, jobject thiz, jlong p, jobjectArray phrases, jint penalty,
                                                jint mode, jint countDown, jint maxEp, jint latency, jboolean all) {
    Elvis *e = EL(p);
    if (!e || !phrases) return E_ARG;
    jsize n = (*env)->GetArrayLength(env, phrases);
    if (n == 0) return E_ARG;
    strs_free(e->wph, e->nwph);
    e->wph = calloc(n, sizeof(char *));
    e->nwph = 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, phrases, i);
        char *c = jstr(env, s);
        if (s) (*env)->DeleteLocalRef(env, s);
        if (c && letters(c) > 0) e->wph[e->nwph++] = c; else free(c);
    }
    if (e->nwph == 0) return E_ARG;
    e->penalty = penalty;
    e->wmode = mode;
    e->countDownMs = countDown;
    e->autoAdapt = all;
    e->wstatus = 0;
    e->spotted = 0;
    e->cmdStarted = 0;
    e->wStart = e->wEnd = e->cStart = e->cEnd = -1;
    hyp_free(&e->wuw);
    e->misc.n = 0;
    session_start(e, M_WAKEUP, WUW_TSIL_MS);
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisProcessWakeupAudio)(JNIEnv *env, jobject thiz, jlong p, jshortArray buf, jint size) {
    Elvis *e = EL(p);
    if (!e || e->mode != M_WAKEUP) return E_FILE;
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    if (size < n) n = size;
    if (n > 0 && !(e->spotted && e->wmode != 6)) {
        jshort *s = (*env)->GetShortArrayElements(env, buf, NULL);
        feed(e, s, n, on_wuw_frame);
        (*env)->ReleaseShortArrayElements(env, buf, s, JNI_ABORT);
    }
    return e->wstatus;
}

JNIEXPORT jint JNICALL FN(elvisGetWakeupEntry)(JNIEnv *env, jobject thiz, jlong p, jobject list) {
    Elvis *e = EL(p);
    if (!e || !list || !e->spotted) return E_ARG;
    return add_entry(env, &e->wuw, list);
}

/* samples from the event back to the start of the latest block */
static jint back_from_block(Elvis *e, long pos) {
    return pos < 0 ? -1 : (jint) (e->bufStart - pos);
}

JNIEXPORT jint JNICALL FN(elvisGetWakeupStartTime)(JNIEnv *env, jobject thiz, jlong p, jboolean cmd) {
    Elvis *e = EL(p);
    if (!e) return -1;
    return back_from_block(e, cmd ? e->cStart : e->wStart);
}

JNIEXPORT jint JNICALL FN(elvisGetWakeupEndTime)(JNIEnv *env, jobject thiz, jlong p, jboolean cmd) {
    Elvis *e = EL(p);
    if (!e) return -1;
    return back_from_block(e, cmd ? e->cEnd : e->wEnd);
}

JNIEXPORT jint JNICALL FN(elvisStopWakeupMode)(JNIEnv *env, jobject thiz, jlong p, jstring accPath) {
    Elvis *e = EL(p);
    if (!e || e->mode != M_WAKEUP) return E_ARG;
    int st = E_OK;
    if (e->autoAdapt && e->spotted && accPath) {
        /* a spotted phrase adapts the engine to the speaker */
        e->adaptUtterances++;
        char *n = jstr(env, accPath);
        st = save_adapt(env, e, n);
        free(n);
    }
    e->mode = M_IDLE;
    return st;
}

/* --- adaptation */

JNIEXPORT jint JNICALL FN(elvisStartAdaptation)(JNIEnv *env, jobject thiz, jlong p, jstring phrase) {
    Elvis *e = EL(p);
    if (!e || !phrase) return E_ARG;
    char *s = jstr(env, phrase);
    if (letters(s) == 0) { free(s); return E_NOPRON; }
    free(e->adaptPhrase);
    e->adaptPhrase = s;
    e->adaptMatched = 0;
    session_start(e, M_ADAPT, RECOG_TSIL_MS);
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisProcessAdaptation)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    if (!e || e->mode != M_ADAPT || !e->done) return E_ARG;
    if (!e->adaptMatched) {
        sb_add(&e->misc, "adaptation rejected: %s\n", e->adaptPhrase);
        return E_OTHER;
    }
    e->sessionUtterances++;
    sb_add(&e->misc, "adaptation accepted: %s\n", e->adaptPhrase);
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisEndAdaptationSession)(JNIEnv *env, jobject thiz, jlong p, jstring file, jboolean update) {
    Elvis *e = EL(p);
    if (!e || !file) return E_ARG;
    if (e->sessionUtterances == 0) return E_OTHER;
    e->adaptUtterances += e->sessionUtterances;
    e->sessionUtterances = 0;
    char *n = jstr(env, file);
    int st = save_adapt(env, e, n);
    free(n);
    return st;
}

JNIEXPORT jboolean JNICALL FN(elvisCheckAdaptationStatus)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    return (e && e->adaptUtterances > 0) ? JNI_TRUE : JNI_FALSE;
}

/* --- logging */

JNIEXPORT jint JNICALL FN(elvisEnableRecognitionLogging)(JNIEnv *env, jobject thiz, jlong p, jstring pattern, jint max, jstring id) {
    Elvis *e = EL(p);
    if (!e) return E_ARG;
    free(e->logPattern);
    e->logPattern = jstr(env, pattern);
    e->logStatus = e->logPattern ? 1 : 0;
    return E_OK;
}

JNIEXPORT jint JNICALL FN(elvisGetRecognitionLoggingStatus)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    return e ? e->logStatus : E_ARG;
}

JNIEXPORT jboolean JNICALL FN(elvisLogMiscInfo)(JNIEnv *env, jobject thiz, jlong p, jstring tag, jstring data) {
    Elvis *e = EL(p);
    if (!e || !tag || !data) return JNI_FALSE;
    char *t = jstr(env, tag), *d = jstr(env, data);
    clean_field(t);
    clean_field(d);
    sb_add(&e->misc, "%s=", t);
    sb_addn(&e->misc, d, strlen(d));
    sb_add(&e->misc, "\n");
    free(t); free(d);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(elvisGetMiscLoggingSize)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    return (e && e->misc.n > 0) ? (jint) e->misc.n + 1 : 0;
}

JNIEXPORT jint JNICALL FN(elvisGetMiscLogging)(JNIEnv *env, jobject thiz, jlong p, jbyteArray buf) {
    Elvis *e = EL(p);
    if (!e || !buf) return E_ARG;
    jsize n = (*env)->GetArrayLength(env, buf);
    jsize k = (jsize) e->misc.n < n ? (jsize) e->misc.n : n;
    if (k > 0) (*env)->SetByteArrayRegion(env, buf, 0, k, (const jbyte *) e->misc.s);
    return E_OK;
}

/* --- blobs */

static jint phrase_hash(const char *s) {
    uint32_t h = 2166136261u;
    for (; *s; s++) { h ^= (unsigned char) tolower((unsigned char) *s); h *= 16777619u; }
    return (jint) (h & 0x7fffffff);
}

JNIEXPORT jintArray JNICALL FN(elvisCreateBlob)(JNIEnv *env, jobject thiz, jlong p, jobjectArray phrases, jint levels,
                                                jint confusability, jint mem, jint analysis) {
    Elvis *e = EL(p);
    if (!e || !phrases) return NULL;
    jsize n = (*env)->GetArrayLength(env, phrases);
    jint *ids = calloc(n + 1, sizeof(jint));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, phrases, i);
        char *c = jstr(env, s);
        ids[i] = c ? phrase_hash(c) : 0;
        free(c);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    e->blob = realloc(e->blob, (e->nblob + n + 1) * sizeof(int));
    for (jsize i = 0; i < n; i++) e->blob[e->nblob++] = ids[i];
    jintArray r = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, r, 0, n, ids);
    free(ids);
    return r;
}

JNIEXPORT jint JNICALL FN(elvisForgetBlob)(JNIEnv *env, jobject thiz, jlong p) {
    Elvis *e = EL(p);
    if (!e) return -1;
    int had = e->nblob;
    e->nblob = 0;
    return had ? E_OK : E_ARG;
}

JNIEXPORT jint JNICALL FN(elvisSetTargetCPU)(JNIEnv *env, jobject thiz, jlong p, jstring cpu) {
    Elvis *e = EL(p);
    if (!e || !cpu) return E_ARG;
    return E_OK;
}
