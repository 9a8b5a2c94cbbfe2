// Stand-in for the native Vocon recognizer library (dmt_vocon): BNF grammars, word classes and fuzzy-match tables, recognition computed from the audio's energy bursts.
// LIBS: -lpthread
/*
 * What it does:
 * - Grammars are BNF text ("!grammar g; !start <r>; <r>: words <slot> [opt] (a|b);"). Compiling
 *   checks the syntax and writes name.xlf and name.fcf; a context loads such a file (or a
 *   fuzzy-match table file) by name through the Java FileManager.
 * - Word classes keep the words added to them; attached to a context under "grammar#slot", they
 *   fill the slot's rule reference.
 * - Recognition pulls audio through the Java listener until none is left (or the utterance ends),
 *   cuts it into 10 ms frames, finds the bursts of speech and the end of the utterance, and ranks
 *   the phrases of each context's active rules by how well their words fit the bursts: one burst
 *   per word, a word lasting about CHAR_MS per letter. Each context gets one n-best JSON result.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <pthread.h>

#define ST_OK 0
#define ST_OOM 1
#define ST_STATE 2
#define ST_ARG 3
#define ST_INVALID 4
#define ST_VERSION 5
#define ST_CALLBACK 6
#define ST_UNSUPPORTED 7
#define ST_OTHER 8

/* parameter ids (ParamSpecs) */
#define FX_MINSPEECH 729611520
#define FX_TIMEOUT_LSILENCE 729632538
#define FX_TIMEOUT_SPEECH 729632772
#define FX_TSILENCE 729633073
#define FX_EVENT_TIMER 729633567
#define FX_ABSOLUTE_THRESHOLD 729611185
#define CTX_MAXNBEST 357389294
#define CTX_TSILENCE 384783382
#define CTX_MAX_COLLAPSED_LISTSIZE 1978222348

#define CHAR_MS 60          /* expected duration of one letter of a word */
#define SPEECH_DB 50.0      /* frame energy (dB re one sample unit) above which a frame is speech */
#define GAP_MS 80           /* silence that separates two words */
#define MAX_PHRASES 2000
#define OPEN_COST 0.5       /* cost of open speech "<...>", as a word's duration error */

static int g_verbose = 0;
#define VLOG(...) do { if (g_verbose) { fprintf(stderr, "dmt_vocon: " __VA_ARGS__); fputc('\n', stderr); } } while (0)
#include "recognizer_stub.h"

static char *jbytes(JNIEnv *env, jbyteArray a) {
    if (!a) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    char *r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) r);
    r[n] = 0;
    return r;
}

static void sb_jstr(SB *b, const char *s) {
    sb_addn(b, "\"", 1);
    for (; s && *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { sb_addn(b, "\\", 1); sb_addn(b, (char *) &c, 1); }
        else if (c < 0x20) sb_add(b, "\\u%04x", c);
        else sb_addn(b, (char *) &c, 1);
    }
    sb_addn(b, "\"", 1);
}

static void wc_free(WordClass *wc) {
    for (int i = 0; i < wc->n; i++) { free(wc->w[i].form); free(wc->w[i].spoken); }
    free(wc->w);
    free(wc);
}

/* ------------------------------------------------------------------ BNF grammars */

enum { N_WORD, N_REF, N_SEQ, N_ALT, N_OPT };
typedef struct Node { int type; char *text; struct Node **kids; int nk; } Node;
typedef struct { char *name; Node *expr; } Rule;
typedef struct { char *name; char *start[16]; int nstart; Rule *rules; int nrules; } Gram;

static Node *node_new(int type, const char *text) {
    Node *n = calloc(1, sizeof(Node));
    n->type = type;
    n->text = xstrdup(text);
    return n;
}

static void node_add(Node *p, Node *c) {
    p->kids = realloc(p->kids, (p->nk + 1) * sizeof(Node *));
    p->kids[p->nk++] = c;
}

static void node_free(Node *n) {
    if (!n) return;
    for (int i = 0; i < n->nk; i++) node_free(n->kids[i]);
    free(n->kids);
    free(n->text);
    free(n);
}

static void gram_free(Gram *g) {
    if (!g) return;
    for (int i = 0; i < g->nrules; i++) { free(g->rules[i].name); node_free(g->rules[i].expr); }
    for (int i = 0; i < g->nstart; i++) free(g->start[i]);
    free(g->rules);
    free(g->name);
    free(g);
}

typedef struct { const char *p; int err; } Lex;

static void lex_skip(Lex *l) {
    for (;;) {
        while (*l->p && isspace((unsigned char) *l->p)) l->p++;
        if (l->p[0] == '/' && l->p[1] == '/') { while (*l->p && *l->p != '\n') l->p++; continue; }
        if (l->p[0] == '/' && l->p[1] == '*') {
            const char *e = strstr(l->p + 2, "*/");
            l->p = e ? e + 2 : l->p + strlen(l->p);
            continue;
        }
        break;
    }
}

static int is_word_char(char c) {
    return c && !isspace((unsigned char) c) && !strchr("<>|;:[]()\"!", c);
}

/* reads "<name>" at l->p; returns malloc'd name or NULL */
static char *lex_ref(Lex *l) {
    if (*l->p != '<') return NULL;
    const char *e = strchr(l->p, '>');
    if (!e) { l->err = 1; return NULL; }
    size_t n = e - l->p - 1;
    char *r = malloc(n + 1);
    memcpy(r, l->p + 1, n);
    r[n] = 0;
    l->p = e + 1;
    return r;
}

/* skips a "!directive(args)" annotation inside an expansion */
static void lex_skip_annotation(Lex *l) {
    l->p++;
    while (*l->p && isalnum((unsigned char) *l->p)) l->p++;
    lex_skip(l);
    if (*l->p == '(') {
        int depth = 0;
        for (; *l->p; l->p++) {
            if (*l->p == '(') depth++;
            else if (*l->p == ')' && --depth == 0) { l->p++; break; }
        }
    }
}

static Node *parse_expr(Lex *l);

static Node *parse_seq(Lex *l) {
    Node *seq = node_new(N_SEQ, NULL);
    for (;;) {
        lex_skip(l);
        char c = *l->p;
        if (!c || c == '|' || c == ';' || c == ']' || c == ')') break;
        if (c == '<') {
            char *name = lex_ref(l);
            if (!name) break;
            node_add(seq, node_new(N_REF, name));
            free(name);
        } else if (c == '"') {
            const char *e = strchr(l->p + 1, '"');
            if (!e) { l->err = 1; break; }
            char *w = malloc(e - l->p);
            memcpy(w, l->p + 1, e - l->p - 1);
            w[e - l->p - 1] = 0;
            node_add(seq, node_new(N_WORD, w));
            free(w);
            l->p = e + 1;
        } else if (c == '[' || c == '(') {
            l->p++;
            Node *inner = parse_expr(l);
            lex_skip(l);
            if (*l->p != (c == '[' ? ']' : ')')) { l->err = 1; node_free(inner); break; }
            l->p++;
            if (c == '[') {
                Node *o = node_new(N_OPT, NULL);
                node_add(o, inner);
                node_add(seq, o);
            } else {
                node_add(seq, inner);
            }
        } else if (c == '!') {
            lex_skip_annotation(l);
        } else if (is_word_char(c)) {
            const char *b = l->p;
            while (is_word_char(*l->p)) l->p++;
            char *w = malloc(l->p - b + 1);
            memcpy(w, b, l->p - b);
            w[l->p - b] = 0;
            node_add(seq, node_new(N_WORD, w));
            free(w);
        } else {
            l->err = 1;
            break;
        }
    }
    return seq;
}

static Node *parse_expr(Lex *l) {
    Node *alt = node_new(N_ALT, NULL);
    for (;;) {
        node_add(alt, parse_seq(l));
        lex_skip(l);
        if (l->err || *l->p != '|') break;
        l->p++;
    }
    return alt;
}

/* parses BNF text; header lines starting with '#' are skipped. NULL on a syntax error. */
static Gram *gram_parse(const char *text) {
    Gram *g = calloc(1, sizeof(Gram));
    Lex l = { text, 0 };
    for (;;) {
        lex_skip(&l);
        if (!*l.p) break;
        if (*l.p == '#') { while (*l.p && *l.p != '\n') l.p++; continue; }
        if (*l.p == '!') {
            l.p++;
            const char *b = l.p;
            while (isalnum((unsigned char) *l.p)) l.p++;
            char dir[32];
            size_t dn = (size_t) (l.p - b) < sizeof dir - 1 ? (size_t) (l.p - b) : sizeof dir - 1;
            memcpy(dir, b, dn);
            dir[dn] = 0;
            lex_skip(&l);
            if (strcmp(dir, "grammar") == 0) {
                const char *s = l.p;
                while (*l.p && *l.p != ';' && !isspace((unsigned char) *l.p)) l.p++;
                free(g->name);
                g->name = malloc(l.p - s + 1);
                memcpy(g->name, s, l.p - s);
                g->name[l.p - s] = 0;
            } else if (strcmp(dir, "start") == 0) {
                for (;;) {
                    lex_skip(&l);
                    char *r = lex_ref(&l);
                    if (!r) break;
                    if (g->nstart < 16) g->start[g->nstart++] = r; else free(r);
                }
            }
            while (*l.p && *l.p != ';') l.p++;
            if (*l.p != ';') { l.err = 1; break; }
            l.p++;
            continue;
        }
        char *name = lex_ref(&l);
        if (!name) { l.err = 1; break; }
        lex_skip(&l);
        if (*l.p != ':') { free(name); l.err = 1; break; }
        l.p++;
        Node *e = parse_expr(&l);
        lex_skip(&l);
        if (l.err || *l.p != ';') { free(name); node_free(e); l.err = 1; break; }
        l.p++;
        g->rules = realloc(g->rules, (g->nrules + 1) * sizeof(Rule));
        g->rules[g->nrules].name = name;
        g->rules[g->nrules].expr = e;
        g->nrules++;
    }
    if (l.err || g->nrules == 0) { gram_free(g); return NULL; }
    return g;
}

static void node_write(SB *b, Node *n) {
    switch (n->type) {
    case N_WORD: sb_jstr(b, n->text); break;
    case N_REF: sb_add(b, "<"); sb_addn(b, n->text, strlen(n->text)); sb_add(b, ">"); break;
    case N_OPT: sb_add(b, "["); node_write(b, n->kids[0]); sb_add(b, "]"); break;
    case N_SEQ:
        for (int i = 0; i < n->nk; i++) { if (i) sb_add(b, " "); node_write(b, n->kids[i]); }
        break;
    case N_ALT:   /* a group of one alternative needs no parentheses, so compiling twice adds no depth */
        if (n->nk > 1) sb_add(b, "(");
        for (int i = 0; i < n->nk; i++) { if (i) sb_add(b, " | "); node_write(b, n->kids[i]); }
        if (n->nk > 1) sb_add(b, ")");
        break;
    }
}

/* the normalized text a compile step writes */
static char *gram_write(Gram *g, const char *header) {
    SB b = {0};
    sb_add(&b, "%s\n", header);
    if (g->name) sb_add(&b, "!grammar %s;\n", g->name);
    for (int i = 0; i < g->nstart; i++) sb_add(&b, "!start <%s>;\n", g->start[i]);
    for (int i = 0; i < g->nrules; i++) {
        sb_add(&b, "<%s>: ", g->rules[i].name);
        Node *e = g->rules[i].expr;   /* the rule's alternatives, without parentheses */
        for (int k = 0; k < e->nk; k++) { if (k) sb_add(&b, " | "); node_write(&b, e->kids[k]); }
        sb_add(&b, ";\n");
    }
    return b.s;
}

/* ------------------------------------------------------------------ fuzzy-match tables */

typedef struct { int col; char kind; char *value; } Cell;   /* kind: i s p */
typedef struct { Cell *c; int n; } Row;
typedef struct {
    char *file;
    void *vocon;
    char **cols; int ncols;
    Row *rows; int nrows;
    Row cur;
} Table;

static void row_free(Row *r) {
    for (int i = 0; i < r->n; i++) free(r->c[i].value);
    free(r->c);
    r->c = NULL;
    r->n = 0;
}

static void table_free(Table *t) {
    if (!t) return;
    for (int i = 0; i < t->ncols; i++) free(t->cols[i]);
    free(t->cols);
    for (int i = 0; i < t->nrows; i++) row_free(&t->rows[i]);
    free(t->rows);
    row_free(&t->cur);
    free(t->file);
    free(t);
}

static void row_add(Row *r, int col, char kind, const char *v) {
    r->c = realloc(r->c, (r->n + 1) * sizeof(Cell));
    r->c[r->n].col = col;
    r->c[r->n].kind = kind;
    char *s = xstrdup(v ? v : "");
    for (char *p = s; *p; p++) if (*p == '\t' || *p == '\n' || *p == '\r') *p = ' ';
    r->c[r->n].value = s;
    r->n++;
}

static Table *table_parse(const char *text) {
    if (strncmp(text, "#FMT", 4) != 0) return NULL;
    Table *t = calloc(1, sizeof(Table));
    const char *p = text;
    while (*p) {
        const char *e = strchr(p, '\n');
        size_t n = e ? (size_t) (e - p) : strlen(p);
        char *line = malloc(n + 1);
        memcpy(line, p, n);
        line[n] = 0;
        if (line[0] == 'K') {
            t->cols = realloc(t->cols, (t->ncols + 1) * sizeof(char *));
            t->cols[t->ncols++] = xstrdup(line + 2);
        } else if (line[0] == 'R') {
            t->rows = realloc(t->rows, (t->nrows + 1) * sizeof(Row));
            memset(&t->rows[t->nrows], 0, sizeof(Row));
            t->nrows++;
        } else if (line[0] == 'C' && t->nrows > 0) {
            int col = 0;
            char kind = 's';
            char *v = NULL;
            char *f1 = strchr(line, '\t');
            if (f1) {
                col = atoi(f1 + 1);
                char *f2 = strchr(f1 + 1, '\t');
                if (f2) { kind = f2[1]; char *f3 = strchr(f2 + 1, '\t'); if (f3) v = f3 + 1; }
            }
            row_add(&t->rows[t->nrows - 1], col, kind, v);
        }
        free(line);
        p += n;
        if (*p) p++;
    }
    return t;
}

/* ------------------------------------------------------------------ contexts */

typedef struct { char *name; int iskw; void *ptr; } Attach;   /* iskw: 1 word class, 0 subcontext */
typedef struct { int id; int value; } Param;

typedef struct Ctx {
    char *name;
    Gram *gram;
    Table *table;
    char *wuw_phrase;
    int wuw_mode;
    Attach *att; int natt;
    char **active; int nactive; int rules_set;
    Param params[32]; int nparams;
} Ctx;

/* live contexts, so that a destroyed word class or context is dropped from every context that
 * still has it attached */
static Ctx **g_ctxs;
static int g_nctxs;
static pthread_mutex_t g_ctx_lock = PTHREAD_MUTEX_INITIALIZER;

static void ctx_register(Ctx *c) {
    pthread_mutex_lock(&g_ctx_lock);
    g_ctxs = realloc(g_ctxs, (g_nctxs + 1) * sizeof(Ctx *));
    g_ctxs[g_nctxs++] = c;
    pthread_mutex_unlock(&g_ctx_lock);
}

static void forget_attached(void *ptr) {
    pthread_mutex_lock(&g_ctx_lock);
    for (int i = 0; i < g_nctxs; i++) {
        Ctx *c = g_ctxs[i];
        if (c == ptr) { g_ctxs[i--] = g_ctxs[--g_nctxs]; continue; }
        for (int a = 0; a < c->natt; a++) {
            if (c->att[a].ptr == ptr) { free(c->att[a].name); c->att[a--] = c->att[--c->natt]; }
        }
    }
    pthread_mutex_unlock(&g_ctx_lock);
}

static void ctx_free(Ctx *c) {
    if (!c) return;
    forget_attached(c);
    free(c->name);
    gram_free(c->gram);
    table_free(c->table);
    free(c->wuw_phrase);
    for (int i = 0; i < c->natt; i++) free(c->att[i].name);
    free(c->att);
    for (int i = 0; i < c->nactive; i++) free(c->active[i]);
    free(c->active);
    free(c);
}

static void set_param(Param *ps, int *n, int id, int value) {
    for (int i = 0; i < *n; i++) if (ps[i].id == id) { ps[i].value = value; return; }
    if (*n < 32) { ps[*n].id = id; ps[*n].value = value; (*n)++; }
}

static int get_param(const Param *ps, int n, int id, int def) {
    for (int i = 0; i < n; i++) if (ps[i].id == id) return ps[i].value;
    return def;
}

/* ------------------------------------------------------------------ the engine */

typedef struct {
    jobject fm;
    jobject listener;
    jmethodID mStart, mStop, mProcessed, mAbnormal, mHas, mGet, mCanceled, mSos, mEos, mResult;
    char lang[4];
    volatile int cancel;
    volatile int stopResults;
    Param fx[32]; int nfx;
    /* adaptation data: what the engine learnt from the audio it heard */
    long adaptUtterances;
    double adaptSpeechDb;
    long adaptSpeechFrames;
} Vocon;

#define V(p) ((Vocon *) (intptr_t) (p))

static int cb_ok(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 0;
    }
    return 1;
}

/* ------------------------------------------------------------------ phrases of a context */

static const char *after_hash(const char *s) {
    const char *h = strchr(s, '#');
    return h ? h + 1 : s;
}

static Rule *find_rule(Gram *g, const char *name) {
    if (!g) return NULL;
    const char *n = after_hash(name);
    for (int i = 0; i < g->nrules; i++) if (strcmp(g->rules[i].name, n) == 0) return &g->rules[i];
    return NULL;
}

static void ctx_phrases(Ctx *c, PList *out, int depth);

/* moves the phrases of sub to out; items not yet in a slot go into the named one */
static void pl_move_into_slot(PList *out, PList *sub, const char *slot) {
    for (int i = 0; i < sub->n; i++) {
        for (int k = 0; k < sub->p[i].n; k++) if (!sub->p[i].it[k].slot) sub->p[i].it[k].slot = slot;
        pl_push(out, sub->p[i].it, sub->p[i].n);
    }
    pl_free(sub);
}

/* depth counts the references followed (rules and contexts), so a recursive rule ends */
static void expand(Ctx *c, Node *n, PList *out, int depth) {
    if (depth > 12) return;
    switch (n->type) {
    case N_WORD: {
        Item it = { n->text, n->text, NULL, 0 };
        pl_push(out, &it, 1);
        break;
    }
    case N_REF: {
        Rule *r = find_rule(c->gram, n->text);
        if (r) {   /* a referenced rule: its words come as a tag named after it */
            PList sub = {0};
            expand(c, r->expr, &sub, depth + 1);
            pl_move_into_slot(out, &sub, r->name);
            break;
        }
        if (strcmp(n->text, "...") == 0) {
            Item it = { "<...>", "", NULL, 0 };
            pl_push(out, &it, 1);
            break;
        }
        /* a slot: members of the word classes and contexts attached under its name */
        for (int a = 0; a < c->natt; a++) {
            if (strcmp(after_hash(c->att[a].name), n->text) != 0) continue;
            if (c->att[a].iskw) {
                WordClass *wc = c->att[a].ptr;
                for (int i = 0; i < wc->n; i++) {
                    Item it = { wc->w[i].form, wc->w[i].spoken, c->att[a].name, wc->w[i].id };
                    pl_push(out, &it, 1);
                }
            } else {
                PList sub = {0};
                ctx_phrases((Ctx *) c->att[a].ptr, &sub, depth + 1);
                pl_move_into_slot(out, &sub, c->att[a].name);
            }
        }
        break;
    }
    case N_OPT:
        pl_push(out, NULL, 0);
        expand(c, n->kids[0], out, depth);
        break;
    case N_ALT:
        for (int i = 0; i < n->nk; i++) expand(c, n->kids[i], out, depth);
        break;
    case N_SEQ: {
        PList acc = {0};
        pl_push(&acc, NULL, 0);
        for (int i = 0; i < n->nk && acc.n > 0; i++) {
            PList part = {0}, next = {0};
            expand(c, n->kids[i], &part, depth);
            for (int a = 0; a < acc.n; a++) {
                for (int b = 0; b < part.n; b++) {
                    int len = acc.p[a].n + part.p[b].n;
                    Item *tmp = malloc((len ? len : 1) * sizeof(Item));
                    if (acc.p[a].n) memcpy(tmp, acc.p[a].it, acc.p[a].n * sizeof(Item));
                    if (part.p[b].n) memcpy(tmp + acc.p[a].n, part.p[b].it, part.p[b].n * sizeof(Item));
                    pl_push(&next, tmp, len);
                    free(tmp);
                }
            }
            pl_free(&part);
            pl_free(&acc);
            acc = next;
        }
        for (int a = 0; a < acc.n; a++) pl_push(out, acc.p[a].it, acc.p[a].n);
        pl_free(&acc);
        break;
    }
    }
}

/* rule that a phrase list of a context starts from; fills the start rule name for results */
static Rule **ctx_rules(Ctx *c, int *n) {
    Rule **rs = calloc(c->gram ? c->gram->nrules + 16 : 1, sizeof(Rule *));
    *n = 0;
    if (!c->gram) return rs;
    if (c->rules_set) {
        for (int i = 0; i < c->nactive; i++) { Rule *r = find_rule(c->gram, c->active[i]); if (r) rs[(*n)++] = r; }
    } else if (c->gram->nstart > 0) {
        for (int i = 0; i < c->gram->nstart; i++) { Rule *r = find_rule(c->gram, c->gram->start[i]); if (r) rs[(*n)++] = r; }
    } else {
        rs[(*n)++] = &c->gram->rules[0];
    }
    return rs;
}

static void ctx_phrases(Ctx *c, PList *out, int depth) {
    int n;
    Rule **rs = ctx_rules(c, &n);
    for (int i = 0; i < n; i++) expand(c, rs[i]->expr, out, depth + 1);
    free(rs);
}

/* ------------------------------------------------------------------ matching phrases to bursts */


/* relative duration error of one word against its burst, at most 1 */
static double word_err(int letters, const Burst *x) {
    double e = (double) letters * CHAR_MS;
    double r = fabs((x->e - x->b) - e) / e;
    return r > 1.0 ? 1.0 : r;
}

/* cost of a phrase against bursts: per word relative duration error, plus one per missing or extra word.
 * Open speech "<...>" takes the bursts between the words before it and the words after it, costing
 * OPEN_COST like one more word; with no burst left for it, it is a missing word. */
static double phrase_cost(const Item *it, int n, const Burst *bs, int nb) {
    int lens[256];
    int nt = 0, open = -1;
    for (int i = 0; i < n && nt < 256; i++) {
        if (strcmp(it[i].orth, "<...>") == 0) { if (open < 0) open = nt; continue; }
        nt += token_letters(it[i].spoken, lens + nt, 256 - nt);
    }
    if (open >= 0 && nb > nt) {
        double s = OPEN_COST;
        for (int i = 0; i < nt; i++) s += word_err(lens[i], &bs[i < open ? i : nb - nt + i]);
        return s / (nt + 1);
    }
    int want = nt + (open >= 0);
    if (want == 0 || nb == 0) return want == nb ? 0.0 : 10.0;
    if (want == nb) {
        double s = 0;
        for (int i = 0; i < nt; i++) s += word_err(lens[i], &bs[i]);
        return s / nt;
    }
    double et = 0, dt = 0;
    for (int i = 0; i < nt; i++) et += (double) lens[i] * CHAR_MS;
    for (int i = 0; i < nb; i++) dt += bs[i].e - bs[i].b;
    double r = fabs(dt - et) / et;
    return abs(want - nb) + (r > 1.0 ? 1.0 : r);
}

static int conf_of(double cost) {
    return (int) lround(10000.0 * exp(-2.0 * cost));
}

/* number of bursts that the words of items [0, n) take */
static int phrase_tokens(const Item *it, int n) {
    int lens[256], nt = 0;
    for (int i = 0; i < n && nt < 256; i++) nt += token_letters(it[i].spoken, lens + nt, 256 - nt);
    return nt;
}

static void item_times(const Burst *bs, int nb, int tok0, int ntok, int *b, int *e) {
    if (nb == 0) { *b = *e = 0; return; }
    int i0 = tok0 < nb ? tok0 : nb - 1;
    int i1 = tok0 + (ntok > 0 ? ntok : 1) - 1;
    if (i1 >= nb) i1 = nb - 1;
    if (i1 < i0) i1 = i0;
    *b = bs[i0].b;
    *e = bs[i1].e;
}

static void write_items(SB *b, const Item *it, int n, const Burst *bs, int nb, int conf) {
    int tok = 0, words = phrase_tokens(it, n);
    sb_add(b, "[");
    for (int i = 0; i < n; i++) {
        /* open speech spans the bursts that the words leave */
        int nt = strcmp(it[i].orth, "<...>") == 0 ? (nb > words ? nb - words : 0) : phrase_tokens(&it[i], 1);
        int tb, te;
        item_times(bs, nb, tok, nt, &tb, &te);
        if (i) sb_add(b, ",");
        if (it[i].slot) {
            sb_add(b, "{\"_type\":\"tag\",\"_name\":");
            sb_jstr(b, it[i].slot);
            sb_add(b, ",\"_orthography\":");
            sb_jstr(b, it[i].orth);
            sb_add(b, ",\"_conf\":%d,\"_beginTimeMs\":%d,\"_endTimeMs\":%d,\"_items\":[", conf, tb, te);
            sb_add(b, "{\"_type\":\"terminal\",\"_orthography\":");
            sb_jstr(b, it[i].orth);
            sb_add(b, ",\"_conf\":%d,", conf);
            if (it[i].uid) sb_add(b, "\"_userID.lo32\":%d,", it[i].uid);   /* words of rules have none */
            sb_add(b, "\"_beginTimeMs\":%d,\"_endTimeMs\":%d}]}", tb, te);
        } else {
            sb_add(b, "{\"_type\":\"terminal\",\"_orthography\":");
            sb_jstr(b, it[i].orth);
            sb_add(b, ",\"_conf\":%d,\"_beginTimeMs\":%d,\"_endTimeMs\":%d}", conf, tb, te);
        }
        tok += nt;
    }
    sb_add(b, "]");
}

typedef struct { int idx; double cost; } Scored;

static int cmp_scored(const void *a, const void *b) {
    const Scored *x = a, *y = b;
    if (x->cost < y->cost) return -1;
    if (x->cost > y->cost) return 1;
    return x->idx - y->idx;
}

static const char *rule_of_phrase(Ctx *c, Rule **rs, int nr, int *bounds, int idx) {
    for (int i = 0; i < nr; i++) if (idx < bounds[i]) return rs[i]->name;
    return nr ? rs[nr - 1]->name : "";
}

/* n-best result of one grammar context */
static char *result_grammar(Ctx *c, const Burst *bs, int nb) {
    int nr;
    Rule **rs = ctx_rules(c, &nr);
    int *bounds = calloc(nr + 1, sizeof(int));
    PList pl = {0};
    for (int i = 0; i < nr; i++) {
        expand(c, rs[i]->expr, &pl, 1);
        bounds[i] = pl.n;
    }
    int maxnbest = get_param(c->params, c->nparams, CTX_MAXNBEST, 3);
    if (maxnbest < 1) maxnbest = 1;
    SB b = {0};
    Scored *sc = calloc(pl.n + 1, sizeof(Scored));
    int ns = 0;
    for (int i = 0; i < pl.n; i++) {
        if (pl.p[i].n == 0) continue;
        sc[ns].idx = i;
        sc[ns].cost = phrase_cost(pl.p[i].it, pl.p[i].n, bs, nb);
        ns++;
    }
    qsort(sc, ns, sizeof(Scored), cmp_scored);
    int nout = nb > 0 ? (ns < maxnbest ? ns : maxnbest) : 0;
    int inGrammar = nout > 0 && conf_of(sc[0].cost) >= 1000;
    const char *gname = c->gram && c->gram->name ? c->gram->name : c->name;
    sb_add(&b, "{\"_resultType\":\"NBest\",\"_isSpeech\":\"%s\",\"_isInGrammar\":\"%s\",\"_hypotheses\":[",
           nb > 0 ? "yes" : "no", inGrammar ? "yes" : "no");
    for (int k = 0; k < nout; k++) {
        Phrase *p = &pl.p[sc[k].idx];
        int conf = conf_of(sc[k].cost);
        char rule[512];
        snprintf(rule, sizeof rule, "%s#%s", gname, rule_of_phrase(c, rs, nr, bounds, sc[k].idx));
        if (k) sb_add(&b, ",");
        sb_add(&b, "{\"_conf\":%d,\"_score\":%d,\"_startRule\":", conf, (int) lround(sc[k].cost * 1000));
        sb_jstr(&b, rule);
        sb_add(&b, ",\"_beginTimeMs\":%d,\"_endTimeMs\":%d,\"_items\":", bs[0].b, bs[nb - 1].e);
        write_items(&b, p->it, p->n, bs, nb, conf);
        sb_add(&b, "}");
    }
    sb_add(&b, "]}");
    free(sc);
    pl_free(&pl);
    free(bounds);
    free(rs);
    return b.s;
}

/* interpretations of a fuzzy-match table: rows ranked by their speakable values */
static char *result_table(Ctx *c, const Burst *bs, int nb) {
    Table *t = c->table;
    int max = get_param(c->params, c->nparams, CTX_MAX_COLLAPSED_LISTSIZE, 5);
    Scored *sc = calloc(t->nrows + 1, sizeof(Scored));
    int ns = 0;
    for (int r = 0; r < t->nrows; r++) {
        double best = -1;
        for (int k = 0; k < t->rows[r].n; k++) {
            Cell *cell = &t->rows[r].c[k];
            if (cell->kind != 'p') continue;
            Item it = { cell->value, cell->value, NULL, 0 };
            double cst = phrase_cost(&it, 1, bs, nb);
            if (best < 0 || cst < best) best = cst;
        }
        if (best >= 0) { sc[ns].idx = r; sc[ns].cost = best; ns++; }
    }
    qsort(sc, ns, sizeof(Scored), cmp_scored);
    int nout = nb > 0 ? (ns < max ? ns : max) : 0;
    SB b = {0};
    sb_add(&b, "{\"_resultType\":\"Table\",\"_isSpeech\":\"%s\",\"_interpretations\":[", nb > 0 ? "yes" : "no");
    for (int k = 0; k < nout; k++) {
        Row *row = &t->rows[sc[k].idx];
        if (k) sb_add(&b, ",");
        sb_add(&b, "{\"_conf\":%d,\"_score\":%d,\"_row\":%d,\"_columns\":{", conf_of(sc[k].cost),
               (int) lround(sc[k].cost * 1000), sc[k].idx);
        for (int col = 0; col < t->ncols; col++) {
            if (col) sb_add(&b, ",");
            sb_jstr(&b, t->cols[col]);
            sb_add(&b, ":[");
            int first = 1;
            for (int i = 0; i < row->n; i++) {
                if (row->c[i].col != col) continue;
                if (!first) sb_add(&b, ",");
                first = 0;
                if (row->c[i].kind == 'i') sb_add(&b, "%d", atoi(row->c[i].value));
                else sb_jstr(&b, row->c[i].value);
            }
            sb_add(&b, "]");
        }
        sb_add(&b, "}}");
    }
    sb_add(&b, "]}");
    free(sc);
    return b.s;
}

/* wake-up result: mode 0 matches the whole utterance, mode 1 (seamless) the leading bursts with
 * the rest as open speech "<...>" */
static char *result_wuw(Ctx *c, const Burst *bs, int nb) {
    Item it = { c->wuw_phrase, c->wuw_phrase, NULL, 0 };
    int nt = phrase_tokens(&it, 1);
    int used = nb;
    if (c->wuw_mode == 1 && nb > nt) used = nt;
    double cost = phrase_cost(&it, 1, bs, used);
    int conf = conf_of(cost);
    SB b = {0};
    sb_add(&b, "{\"_resultType\":\"NBest\",\"_isSpeech\":\"%s\",\"_isInGrammar\":\"%s\",\"_hypotheses\":[",
           nb > 0 ? "yes" : "no", conf >= 1000 ? "yes" : "no");
    if (nb > 0) {
        int tb, te;
        item_times(bs, nb, 0, nt, &tb, &te);
        sb_add(&b, "{\"_conf\":%d,\"_score\":%d,\"_startRule\":", conf, (int) lround(cost * 1000));
        sb_jstr(&b, c->name);
        sb_add(&b, ",\"_beginTimeMs\":%d,\"_endTimeMs\":%d,\"_items\":[", bs[0].b, bs[nb - 1].e);
        sb_add(&b, "{\"_type\":\"tag\",\"_name\":\"wuw\",\"_orthography\":\"wuw_X\",\"_conf\":%d,"
                   "\"_beginTimeMs\":%d,\"_endTimeMs\":%d,\"_items\":[", conf, tb, te);
        sb_add(&b, "{\"_type\":\"terminal\",\"_orthography\":");
        sb_jstr(&b, c->wuw_phrase);
        sb_add(&b, ",\"_conf\":%d,\"_beginTimeMs\":%d,\"_endTimeMs\":%d}]}", conf, tb, te);
        if (c->wuw_mode == 1 && nb > used) {
            sb_add(&b, ",{\"_type\":\"terminal\",\"_orthography\":\"<...>\",\"_conf\":%d,"
                       "\"_beginTimeMs\":%d,\"_endTimeMs\":%d}", conf, te, bs[nb - 1].e);
        }
        sb_add(&b, "]}");
    }
    sb_add(&b, "]}");
    return b.s;
}

static char *context_result(Ctx *c, const Burst *bs, int nb) {
    if (c->wuw_phrase) return result_wuw(c, bs, nb);
    if (c->table) return result_table(c, bs, nb);
    return result_grammar(c, bs, nb);
}
typedef struct {
    JNIEnv *env;
    jobject thiz;
    Vocon *v;
    Ctx **ctxs; int nctx;
    int mode;               /* 0 recognition, 1 endpointing, 2 wake-up */
    int srate;
} Run;

static void call_void(Run *r, jmethodID m) {
    (*r->env)->CallVoidMethod(r->env, r->v->listener, m);
    cb_ok(r->env);
}

static int deliver(Run *r, Ctx *c, const Burst *bs, int nb) {
    if (r->v->stopResults) return 0;
    char *json = context_result(c, bs, nb);
    VLOG("result %s: %s", c->name, json);
    jstring js = (*r->env)->NewStringUTF(r->env, json);
    free(json);
    (*r->env)->CallVoidMethod(r->env, r->v->listener, r->v->mResult, js);
    (*r->env)->DeleteLocalRef(r->env, js);
    return cb_ok(r->env);
}

static void deliver_all(Run *r, const Burst *bs, int nb) {
    /* wake-up: default contexts first, then seamless ones */
    for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < r->nctx; i++) {
            Ctx *c = r->ctxs[i];
            int seamless = c->wuw_phrase && c->wuw_mode == 1;
            if ((pass == 0) == seamless) continue;
            deliver(r, c, bs, nb);
        }
    }
}

static int run_audio(Run *r) {
    JNIEnv *env = r->env;
    Vocon *v = r->v;
    Front f;
    memset(&f, 0, sizeof f);
    f.frameLen = r->srate > 0 ? r->srate / 100 : 160;
    int minSpeech = get_param(v->fx, v->nfx, FX_MINSPEECH, 50);
    f.minSpeechFrames = minSpeech / 10 > 0 ? minSpeech / 10 : 1;
    f.gapFrames = GAP_MS / 10;
    int tsil = get_param(v->fx, v->nfx, FX_TSILENCE, 0);
    for (int i = 0; i < r->nctx; i++) {
        int t = get_param(r->ctxs[i]->params, r->ctxs[i]->nparams, CTX_TSILENCE, 0);
        if (t > tsil) tsil = t;
    }
    if (tsil <= 0) tsil = 500;
    f.tsilFrames = tsil / 10 > f.gapFrames ? tsil / 10 : f.gapFrames + 1;
    int evMs = get_param(v->fx, v->nfx, FX_EVENT_TIMER, 100);
    f.eventFrames = evMs / 10 > 0 ? evMs / 10 : 10;
    f.leadTimeoutFrames = get_param(v->fx, v->nfx, FX_TIMEOUT_LSILENCE, 0) / 10;
    f.speechTimeoutFrames = get_param(v->fx, v->nfx, FX_TIMEOUT_SPEECH, 0) / 10;
    int thr = get_param(v->fx, v->nfx, FX_ABSOLUTE_THRESHOLD, 0);
    f.speechDb = thr > 0 ? thr / 100.0 : SPEECH_DB;

    jshortArray jbuf = (*env)->NewShortArray(env, 1024);
    short *frame = malloc(f.frameLen * sizeof(short));
    short chunk[1024];
    int fpos = 0;
    int canceled = 0, done = 0, delivered = 0;

    call_void(r, v->mStart);
    while (!done) {
        if (v->cancel) { canceled = 1; break; }
        jint n = (*env)->CallIntMethod(env, v->listener, v->mGet, jbuf);
        if (!cb_ok(env) || n <= 0) break;
        if (n > 1024) n = 1024;
        (*env)->GetShortArrayRegion(env, jbuf, 0, n, chunk);
        for (int i = 0; i < n && !done; i++) {
            frame[fpos++] = chunk[i];
            if (fpos < f.frameLen) continue;
            fpos = 0;
            int ev = front_frame(&f, frame, f.frameLen, v ? &v->adaptSpeechDb : NULL, v ? &v->adaptSpeechFrames : NULL);
            if (f.evFrames >= f.eventFrames) {
                double mean = f.evDb / f.evFrames;
                int energy = (int) lround((mean - 90.309) * 100.0);   /* dBFS */
                int snr = (int) lround((mean - f.noiseDb) * 100.0);
                (*env)->CallVoidMethod(env, v->listener, v->mProcessed, energy, snr);
                cb_ok(env);
                if (f.evClip * 100 > f.evSamples) {
                    (*env)->CallVoidMethod(env, v->listener, v->mAbnormal, 1);
                    cb_ok(env);
                }
                f.evDb = 0; f.evFrames = 0; f.evClip = 0; f.evSamples = 0;
            }
            if (ev & EV_SOS) call_void(r, v->mSos);
            if (ev & EV_EOS) {
                call_void(r, v->mEos);
                v->adaptUtterances++;
                if (r->mode == 2) {
                    deliver_all(r, f.bursts, f.nb);
                    front_next_utterance(&f);
                } else {
                    done = 1;
                }
            } else if ((ev & EV_TIMEOUT) && r->mode != 2) {
                done = 1;
            }
        }
    }
    if (canceled) {
        call_void(r, v->mStop);
        call_void(r, v->mCanceled);
    } else {
        if (!done && f.started) {
            /* audio ran out in the middle of an utterance: it ends with the audio */
            front_close(&f);
            call_void(r, v->mEos);
            v->adaptUtterances++;
            if (r->mode == 2) { deliver_all(r, f.bursts, f.nb); delivered = 1; }
        }
        call_void(r, v->mStop);
        if (r->mode == 0 && !delivered) {
            for (int i = 0; i < r->nctx; i++) deliver(r, r->ctxs[i], f.bursts, f.nb);
        }
    }
    (*env)->DeleteLocalRef(env, jbuf);
    free(frame);
    free(f.bursts);
    return ST_OK;
}

/* ------------------------------------------------------------------ JNI: engine */

#define FN(name) Java_com_ixnotec_dragon_toolkit_vocon_NativeVoconImpl_##name

JNIEXPORT jint JNICALL FN(voconCreate)(JNIEnv *env, jobject thiz, jlongArray out, jobject fm, jstring acmod,
                                       jstring clc, jobject listener) {
    if (!out || !fm || !acmod || !clc || !listener) return ST_ARG;
    char *a = jstr(env, acmod), *c = jstr(env, clc);
    int st = ST_OK;
    char la[8] = "", lc[8] = "";
    int n1, n2;
    if (!fm_exists(env, fm, a) || !fm_exists(env, fm, c)) st = ST_INVALID;
    else if (sscanf(a, "acmod%d_%d_%3[a-z]", &n1, &n2, la) != 3 || sscanf(c, "clc_%3[a-z]", lc) != 1) st = ST_INVALID;
    else if (strcmp(la, lc) != 0) st = ST_VERSION;   /* model and clc of different languages */
    free(a);
    free(c);
    if (st != ST_OK) return st;
    Vocon *v = calloc(1, sizeof(Vocon));
    if (!v) return ST_OOM;
    strcpy(v->lang, la);
    v->fm = (*env)->NewGlobalRef(env, fm);
    v->listener = (*env)->NewGlobalRef(env, listener);
    jclass lc2 = (*env)->GetObjectClass(env, listener);
    v->mStart = (*env)->GetMethodID(env, lc2, "onStartAudio", "()V");
    v->mStop = (*env)->GetMethodID(env, lc2, "onStopAudio", "()V");
    v->mProcessed = (*env)->GetMethodID(env, lc2, "onProcessedAudio", "(II)V");
    v->mAbnormal = (*env)->GetMethodID(env, lc2, "onAbnormalAudio", "(I)V");
    v->mHas = (*env)->GetMethodID(env, lc2, "onHasAudio", "()Z");
    v->mGet = (*env)->GetMethodID(env, lc2, "onGetAudio", "([S)I");
    v->mCanceled = (*env)->GetMethodID(env, lc2, "onCanceled", "()V");
    v->mSos = (*env)->GetMethodID(env, lc2, "onStartOfSpeech", "()V");
    v->mEos = (*env)->GetMethodID(env, lc2, "onEndOfSpeech", "()V");
    v->mResult = (*env)->GetMethodID(env, lc2, "onRecognitionResult", "(Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, lc2);
    if (!v->mGet || !v->mResult) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, v->fm);
        (*env)->DeleteGlobalRef(env, v->listener);
        free(v);
        return ST_CALLBACK;
    }
    jlong h = (jlong) (intptr_t) v;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    VLOG("created for %s", v->lang);
    return ST_OK;
}

JNIEXPORT void JNICALL FN(voconDestroy)(JNIEnv *env, jobject thiz, jlong p) {
    Vocon *v = V(p);
    if (!v) return;
    (*env)->DeleteGlobalRef(env, v->fm);
    (*env)->DeleteGlobalRef(env, v->listener);
    free(v);
}

JNIEXPORT jint JNICALL FN(voconSetFxParam)(JNIEnv *env, jobject thiz, jlong p, jint key, jint value, jstring name) {
    Vocon *v = V(p);
    if (!v) return ST_STATE;
    if (value < 0) return ST_ARG;
    set_param(v->fx, &v->nfx, key, value);
    return ST_OK;
}

static Ctx **ctx_array(JNIEnv *env, jlongArray arr, int *n) {
    *n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    Ctx **cs = calloc(*n + 1, sizeof(Ctx *));
    jlong *h = *n ? (*env)->GetLongArrayElements(env, arr, NULL) : NULL;
    for (int i = 0; i < *n; i++) cs[i] = (Ctx *) (intptr_t) h[i];
    if (h) (*env)->ReleaseLongArrayElements(env, arr, h, JNI_ABORT);
    return cs;
}

JNIEXPORT jint JNICALL FN(voconStartRecognizing)(JNIEnv *env, jobject thiz, jlong p, jlongArray ctxs, jint freq,
                                                 jbyteArray locale, jboolean gspec) {
    Vocon *v = V(p);
    if (!v) return ST_STATE;
    Run r = { env, thiz, v, NULL, 0, 0, freq };
    r.ctxs = ctx_array(env, ctxs, &r.nctx);
    if (r.nctx == 0) { free(r.ctxs); return ST_ARG; }
    for (int i = 0; i < r.nctx; i++) {
        if (!r.ctxs[i]) { free(r.ctxs); return ST_ARG; }
        if (r.ctxs[i]->wuw_phrase) r.mode = 2;
    }
    v->stopResults = 0;
    int st = run_audio(&r);
    free(r.ctxs);
    return st;
}

JNIEXPORT jint JNICALL FN(voconStartEndpointing)(JNIEnv *env, jobject thiz, jlong p, jint freq, jbyteArray locale,
                                                 jboolean gspec) {
    Vocon *v = V(p);
    if (!v) return ST_STATE;
    Run r = { env, thiz, v, NULL, 0, 1, freq };
    return run_audio(&r);
}

JNIEXPORT void JNICALL FN(voconCancelAsr)(JNIEnv *env, jobject thiz, jlong p) {
    if (V(p)) V(p)->cancel = 1;
}

JNIEXPORT void JNICALL FN(voconResetCancelAsr)(JNIEnv *env, jobject thiz, jlong p) {
    if (V(p)) V(p)->cancel = 0;
}

JNIEXPORT jint JNICALL FN(voconStopRecognitionResults)(JNIEnv *env, jobject thiz, jlong p) {
    if (!V(p)) return ST_STATE;
    V(p)->stopResults = 1;
    return ST_OK;
}

JNIEXPORT void JNICALL FN(voconEnableVerboseLogging)(JNIEnv *env, jobject thiz, jboolean enable) {
    g_verbose = enable ? 1 : 0;
}

/* ------------------------------------------------------------------ JNI: contexts */

JNIEXPORT jlong JNICALL FN(voconCreateAsrContext)(JNIEnv *env, jobject thiz, jlong p, jstring jname) {
    Vocon *v = V(p);
    if (!v || !jname) return 0;
    char *name = jstr(env, jname);
    char *text = fm_read(env, v->fm, name);
    if (!text) {
        char alt[1024];
        snprintf(alt, sizeof alt, "%s.fcf", name);
        text = fm_read(env, v->fm, alt);
    }
    if (!text) { VLOG("no context file %s", name); free(name); return 0; }
    Ctx *c = calloc(1, sizeof(Ctx));
    c->name = name;
    c->table = table_parse(text);
    if (!c->table) c->gram = gram_parse(text);
    free(text);
    if (!c->table && !c->gram) { VLOG("bad context file %s", name); ctx_free(c); return 0; }
    ctx_register(c);
    return (jlong) (intptr_t) c;
}

/* quality of a wake-up phrase: 1 when long enough to be told apart (six letters or more, two words or more) */
static int wuw_quality(const char *phrase) {
    int lens[64];
    int nt = token_letters(phrase, lens, 64);
    return (letters(phrase) >= 6 && nt >= 2) ? 1 : 0;
}

JNIEXPORT jlong JNICALL FN(voconCreateWuwContext)(JNIEnv *env, jobject thiz, jlong p, jint mode, jstring jname,
                                                  jstring jphrase, jlongArray statusOut) {
    Vocon *v = V(p);
    if (!v || !jphrase) return 0;
    char *phrase = jstr(env, jphrase);
    if (letters(phrase) == 0) { free(phrase); return 0; }
    Ctx *c = calloc(1, sizeof(Ctx));
    c->name = jname ? jstr(env, jname) : xstrdup(phrase);
    c->wuw_phrase = phrase;
    c->wuw_mode = mode;
    if (statusOut && (*env)->GetArrayLength(env, statusOut) > 0) {
        jlong q = wuw_quality(phrase);
        (*env)->SetLongArrayRegion(env, statusOut, 0, 1, &q);
    }
    ctx_register(c);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL FN(voconDestroyContext)(JNIEnv *env, jobject thiz, jlong p, jlong ctx) {
    if (!ctx) return ST_ARG;
    ctx_free((Ctx *) (intptr_t) ctx);
    return ST_OK;
}

static int ctx_attach(Ctx *c, const char *name, int iskw, void *ptr) {
    for (int i = 0; i < c->natt; i++) {
        if (c->att[i].iskw == iskw && strcmp(c->att[i].name, name) == 0) { c->att[i].ptr = ptr; return ST_OK; }
    }
    c->att = realloc(c->att, (c->natt + 1) * sizeof(Attach));
    c->att[c->natt].name = xstrdup(name);
    c->att[c->natt].iskw = iskw;
    c->att[c->natt].ptr = ptr;
    c->natt++;
    return ST_OK;
}

static int ctx_detach(Ctx *c, const char *name, int iskw, void *ptr) {
    for (int i = 0; i < c->natt; i++) {
        if (c->att[i].iskw != iskw) continue;
        if ((name && *name && strcmp(c->att[i].name, name) == 0) || (!iskw && (!name || !*name) && c->att[i].ptr == ptr)
            || (iskw && c->att[i].ptr == ptr && (!name || !*name))) {
            free(c->att[i].name);
            c->att[i] = c->att[--c->natt];
            return ST_OK;
        }
    }
    return ST_ARG;
}

JNIEXPORT jint JNICALL FN(voconAttachWordClass)(JNIEnv *env, jobject thiz, jlong ctx, jstring slot, jlong wc) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c || !wc || !slot) return ST_ARG;
    char *s = jstr(env, slot);
    int st = ST_OK;
    if (c->gram) {
        /* the slot must be referenced somewhere in the grammar */
        st = ST_ARG;
        char *text = gram_write(c->gram, "");
        char ref[512];
        snprintf(ref, sizeof ref, "<%s>", after_hash(s));
        if (strstr(text, ref)) st = ST_OK;
        free(text);
    }
    if (st == ST_OK) ctx_attach(c, s, 1, (void *) (intptr_t) wc);
    VLOG("attach word class %s (%d words) to %s: %d", s, ((WordClass *) (intptr_t) wc)->n, c->name, st);
    free(s);
    return st;
}

JNIEXPORT jint JNICALL FN(voconDetachWordClass)(JNIEnv *env, jobject thiz, jlong ctx, jstring slot, jlong wc) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c) return ST_ARG;
    char *s = jstr(env, slot);
    int st = ctx_detach(c, s, 1, (void *) (intptr_t) wc);
    free(s);
    return st;
}

JNIEXPORT jint JNICALL FN(voconAttachSubContext)(JNIEnv *env, jobject thiz, jlong ctx, jstring slot, jlong sub) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c || !sub || !slot || c == (Ctx *) (intptr_t) sub) return ST_ARG;
    char *s = jstr(env, slot);
    int st = ctx_attach(c, s, 0, (void *) (intptr_t) sub);
    free(s);
    return st;
}

JNIEXPORT jint JNICALL FN(voconDetachSubContext)(JNIEnv *env, jobject thiz, jlong ctx, jstring slot) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c) return ST_ARG;
    char *s = jstr(env, slot);
    int st = ctx_detach(c, s, 0, NULL);
    free(s);
    return st;
}

JNIEXPORT jint JNICALL FN(voconDeactivateRules)(JNIEnv *env, jobject thiz, jlong ctx) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c) return ST_ARG;
    for (int i = 0; i < c->nactive; i++) free(c->active[i]);
    c->nactive = 0;
    c->rules_set = 1;
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconActivateRule)(JNIEnv *env, jobject thiz, jlong ctx, jstring rule) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c || !rule) return ST_ARG;
    char *r = jstr(env, rule);
    if (!find_rule(c->gram, r)) { free(r); return ST_ARG; }
    c->active = realloc(c->active, (c->nactive + 1) * sizeof(char *));
    c->active[c->nactive++] = r;
    c->rules_set = 1;
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconSetCtxParam)(JNIEnv *env, jobject thiz, jlong ctx, jint key, jint value, jstring name) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c) return ST_ARG;
    if (value < 0) return ST_ARG;
    set_param(c->params, &c->nparams, key, value);
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconSetTableQuery)(JNIEnv *env, jobject thiz, jlong ctx, jstring query, jint cmp) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c || !query) return ST_ARG;
    return ST_OK;
}

JNIEXPORT jstring JNICALL FN(voconGetGrammarName)(JNIEnv *env, jobject thiz, jlong ctx) {
    Ctx *c = (Ctx *) (intptr_t) ctx;
    if (!c || !c->gram || !c->gram->name) return NULL;
    return (*env)->NewStringUTF(env, c->gram->name);
}

JNIEXPORT jint JNICALL FN(voconUpdateComputedParam)(JNIEnv *env, jobject thiz, jlong ctx, jlong t) {
    return ctx ? ST_OK : ST_ARG;
}

/* ------------------------------------------------------------------ JNI: grammar compilation */

static int compile_step(JNIEnv *env, Vocon *v, const char *in, const char *in2, const char *out, const char *header) {
    char *text = fm_read(env, v->fm, in);
    if (!text && in2) text = fm_read(env, v->fm, in2);
    if (!text) return ST_INVALID;
    Gram *g = gram_parse(text);
    free(text);
    if (!g) return ST_INVALID;
    char *w = gram_write(g, header);
    gram_free(g);
    FILE *f = fm_open_write(env, v->fm, out);
    if (!f) { free(w); return ST_OTHER; }
    int ok = fputs(w, f) >= 0;
    ok = (fclose(f) == 0) && ok;
    free(w);
    return ok ? ST_OK : ST_OTHER;
}

JNIEXPORT jint JNICALL FN(voconGram2CompileToXlf)(JNIEnv *env, jobject thiz, jlong p, jstring jname) {
    Vocon *v = V(p);
    if (!v || !jname) return ST_ARG;
    char *n = jstr(env, jname);
    char in[1024], out[1024];
    snprintf(in, sizeof in, "%s.bnf", n);
    snprintf(out, sizeof out, "%s.xlf", n);
    int st = compile_step(env, v, in, n, out, "#XLF");
    free(n);
    return st;
}

JNIEXPORT jint JNICALL FN(voconGram2CompileXlfToCtx)(JNIEnv *env, jobject thiz, jlong p, jstring jname) {
    Vocon *v = V(p);
    if (!v || !jname) return ST_ARG;
    char *n = jstr(env, jname);
    char in[1024], out[1024];
    snprintf(in, sizeof in, "%s.xlf", n);
    snprintf(out, sizeof out, "%s.fcf", n);
    int st = compile_step(env, v, in, NULL, out, "#FCF");
    free(n);
    return st;
}

/* ------------------------------------------------------------------ JNI: word classes */

JNIEXPORT jlong JNICALL FN(voconCreateWordClass)(JNIEnv *env, jobject thiz, jlong p) {
    if (!V(p)) return 0;
    return (jlong) (intptr_t) calloc(1, sizeof(WordClass));
}

JNIEXPORT jint JNICALL FN(voconDestroyWordClass)(JNIEnv *env, jobject thiz, jlong w) {
    if (!w) return ST_ARG;
    forget_attached((void *) (intptr_t) w);
    wc_free((WordClass *) (intptr_t) w);
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconAddWord)(JNIEnv *env, jobject thiz, jlong p, jlong w, jint id, jstring form, jstring ui) {
    WordClass *wc = (WordClass *) (intptr_t) w;
    if (!V(p) || !wc || !form) return ST_ARG;
    char *f = jstr(env, form), *u = jstr(env, ui);
    int st = letters(f) > 0 ? ST_OK : ST_ARG;
    if (st == ST_OK) wc_add(wc, id, f, u);
    free(f);
    free(u);
    return st;
}

/* words whose delimiter characters separate spoken tokens */
static char *spoken_with_delims(const char *form, const char *delims) {
    char *s = xstrdup(form);
    if (delims) for (char *q = s; *q; q++) if (strchr(delims, *q)) *q = ' ';
    return s;
}

JNIEXPORT jint JNICALL FN(voconAddWords)(JNIEnv *env, jobject thiz, jlong p, jlong w, jintArray ids,
                                         jobjectArray forms, jstring domain, jstring delims) {
    WordClass *wc = (WordClass *) (intptr_t) w;
    if (!V(p) || !wc || !ids || !forms) return ST_ARG;
    jsize n = (*env)->GetArrayLength(env, forms);
    if ((*env)->GetArrayLength(env, ids) < n) return ST_ARG;
    jint *idv = (*env)->GetIntArrayElements(env, ids, NULL);
    char *d = jstr(env, delims);
    for (jsize i = 0; i < n; i++) {
        jbyteArray a = (jbyteArray) (*env)->GetObjectArrayElement(env, forms, i);
        char *f = jbytes(env, a);
        if (f && letters(f) > 0) {
            char *sp = spoken_with_delims(f, d);
            wc_add(wc, idv[i], f, sp);
            free(sp);
        }
        free(f);
        if (a) (*env)->DeleteLocalRef(env, a);
    }
    free(d);
    VLOG("add %d words, class now has %d", (int) n, wc->n);
    (*env)->ReleaseIntArrayElements(env, ids, idv, JNI_ABORT);
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconRemoveWord)(JNIEnv *env, jobject thiz, jlong w, jint flags, jstring word, jint n) {
    WordClass *wc = (WordClass *) (intptr_t) w;
    if (!wc || !word) return ST_ARG;
    char *f = jstr(env, word);
    wc_remove(wc, flags, f);
    free(f);
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconRemoveWordInUTF8)(JNIEnv *env, jobject thiz, jlong w, jint flags, jbyteArray word,
                                                 jint n, jstring extra) {
    WordClass *wc = (WordClass *) (intptr_t) w;
    if (!wc || !word) return ST_ARG;
    char *f = jbytes(env, word);
    wc_remove(wc, flags, f);
    free(f);
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconCommitWordClass)(JNIEnv *env, jobject thiz, jlong w) {
    WordClass *wc = (WordClass *) (intptr_t) w;
    if (!wc) return ST_ARG;
    wc->committed = 1;
    return ST_OK;
}

/* word class files: a header line, then "id<TAB>form<TAB>spoken" per word */
JNIEXPORT jint JNICALL FN(voconSaveWordClass)(JNIEnv *env, jobject thiz, jlong p, jlong w, jstring file) {
    Vocon *v = V(p);
    WordClass *wc = (WordClass *) (intptr_t) w;
    if (!v || !wc || !file) return ST_ARG;
    char *name = jstr(env, file);
    FILE *f = fm_open_write(env, v->fm, name);
    free(name);
    if (!f) return ST_OTHER;
    fprintf(f, "#WCL %d\n", wc->n);
    for (int i = 0; i < wc->n; i++) fprintf(f, "%d\t%s\t%s\n", wc->w[i].id, wc->w[i].form, wc->w[i].spoken);
    return fclose(f) == 0 ? ST_OK : ST_OTHER;
}

JNIEXPORT jlong JNICALL FN(voconLoadWordClass)(JNIEnv *env, jobject thiz, jlong p, jstring file) {
    Vocon *v = V(p);
    if (!v || !file) return 0;
    char *name = jstr(env, file);
    char *text = fm_read(env, v->fm, name);
    free(name);
    if (!text) return 0;
    if (strncmp(text, "#WCL", 4) != 0) { free(text); return 0; }
    WordClass *wc = calloc(1, sizeof(WordClass));
    char *save = NULL;
    char *line = strtok_r(text, "\n", &save);
    while ((line = strtok_r(NULL, "\n", &save)) != NULL) {
        char *t1 = strchr(line, '\t');
        if (!t1) continue;
        *t1 = 0;
        char *t2 = strchr(t1 + 1, '\t');
        if (t2) *t2 = 0;
        wc_add(wc, atoi(line), t1 + 1, t2 ? t2 + 1 : t1 + 1);
    }
    wc->committed = 1;
    free(text);
    return (jlong) (intptr_t) wc;
}

/* ------------------------------------------------------------------ JNI: fuzzy-match tables */

JNIEXPORT jlong JNICALL FN(voconCreateFuzzyMatchTable)(JNIEnv *env, jobject thiz, jlong p, jstring file) {
    if (!V(p) || !file) return 0;
    Table *t = calloc(1, sizeof(Table));
    t->file = jstr(env, file);
    t->vocon = V(p);
    return (jlong) (intptr_t) t;
}

JNIEXPORT jint JNICALL FN(voconCreateFuzzyMatchColumn)(JNIEnv *env, jobject thiz, jlong tp, jstring col, jint type) {
    Table *t = (Table *) (intptr_t) tp;
    if (!t || !col || t->nrows > 0) return -1;
    char *c = jstr(env, col);
    for (int i = 0; i < t->ncols; i++) if (strcmp(t->cols[i], c) == 0) { free(c); return -1; }
    t->cols = realloc(t->cols, (t->ncols + 1) * sizeof(char *));
    t->cols[t->ncols] = c;
    return t->ncols++;
}

JNIEXPORT jint JNICALL FN(voconAddIntegerToColumn)(JNIEnv *env, jobject thiz, jlong tp, jint col, jint value) {
    Table *t = (Table *) (intptr_t) tp;
    if (!t || col < 0 || col >= t->ncols) return ST_ARG;
    char buf[32];
    snprintf(buf, sizeof buf, "%d", value);
    row_add(&t->cur, col, 'i', buf);
    return ST_OK;
}

static int add_strings(JNIEnv *env, Table *t, int col, jobjectArray values, char kind) {
    if (!t || col < 0 || col >= t->ncols || !values) return ST_ARG;
    jsize n = (*env)->GetArrayLength(env, values);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        char *c = jstr(env, s);
        if (c && *c) row_add(&t->cur, col, kind, c);
        free(c);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    return ST_OK;
}

JNIEXPORT jint JNICALL FN(voconAddStringsToColumn)(JNIEnv *env, jobject thiz, jlong tp, jint col, jobjectArray values) {
    return add_strings(env, (Table *) (intptr_t) tp, col, values, 's');
}

JNIEXPORT jint JNICALL FN(voconAddSpeakablesToColumn)(JNIEnv *env, jobject thiz, jlong p, jlong tp, jint col,
                                                      jobjectArray values) {
    if (!V(p)) return ST_STATE;
    return add_strings(env, (Table *) (intptr_t) tp, col, values, 'p');
}

JNIEXPORT jint JNICALL FN(voconCommitFuzzyMatchRow)(JNIEnv *env, jobject thiz, jlong tp) {
    Table *t = (Table *) (intptr_t) tp;
    if (!t) return ST_ARG;
    if (t->cur.n > 0) {
        t->rows = realloc(t->rows, (t->nrows + 1) * sizeof(Row));
        t->rows[t->nrows++] = t->cur;
        memset(&t->cur, 0, sizeof(Row));
    }
    return ST_OK;
}

/* the table is written to its file when it is destroyed; a table without rows is an error */
JNIEXPORT jint JNICALL FN(voconDestroyFuzzyMatchTable)(JNIEnv *env, jobject thiz, jlong tp) {
    Table *t = (Table *) (intptr_t) tp;
    if (!t) return ST_ARG;
    int st = ST_OK;
    if (t->nrows == 0) {
        st = ST_INVALID;
    } else {
        jobject fm = ((Vocon *) t->vocon)->fm;
        FILE *f = fm_open_write(env, fm, t->file);
        if (!f) {
            st = ST_OTHER;
        } else {
            fprintf(f, "#FMT1\n");
            for (int i = 0; i < t->ncols; i++) fprintf(f, "K\t%s\n", t->cols[i]);
            for (int r = 0; r < t->nrows; r++) {
                fprintf(f, "R\n");
                for (int k = 0; k < t->rows[r].n; k++)
                    fprintf(f, "C\t%d\t%c\t%s\n", t->rows[r].c[k].col, t->rows[r].c[k].kind, t->rows[r].c[k].value);
            }
            if (fclose(f) != 0) st = ST_OTHER;
        }
    }
    table_free(t);
    return st;
}

/* ------------------------------------------------------------------ JNI: resources and adaptation */

typedef struct { char *name; } Resource;

JNIEXPORT jint JNICALL FN(voconLoadResource)(JNIEnv *env, jobject thiz, jlong p, jstring name, jlongArray out) {
    Vocon *v = V(p);
    if (!v || !name || !out) return ST_ARG;
    char *n = jstr(env, name);
    if (!fm_exists(env, v->fm, n)) { free(n); return ST_INVALID; }
    Resource *r = calloc(1, sizeof(Resource));
    r->name = n;
    jlong h = (jlong) (intptr_t) r;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    return ST_OK;
}

JNIEXPORT void JNICALL FN(voconReleaseResource)(JNIEnv *env, jobject thiz, jlong p, jlong res) {
    Resource *r = (Resource *) (intptr_t) res;
    if (!r) return;
    free(r->name);
    free(r);
}

/* adaptation files hold what the engine measured: "<kind> <lang> <utterances> <speech frames> <mean speech dB>" */
static int save_adapt(JNIEnv *env, Vocon *v, jstring file, const char *kind) {
    if (!v || !file) return ST_ARG;
    char *name = jstr(env, file);
    FILE *f = fm_open_write(env, v->fm, name);
    free(name);
    if (!f) return ST_OTHER;
    double mean = v->adaptSpeechFrames ? v->adaptSpeechDb / v->adaptSpeechFrames : 0.0;
    fprintf(f, "%s %s %ld %ld %.3f\n", kind, v->lang, v->adaptUtterances, v->adaptSpeechFrames, mean);
    return fclose(f) == 0 ? ST_OK : ST_OTHER;
}

static int load_adapt(JNIEnv *env, Vocon *v, jstring file, const char *kind) {
    if (!v || !file) return ST_ARG;
    char *name = jstr(env, file);
    char *text = fm_read(env, v->fm, name);
    free(name);
    if (!text) return ST_INVALID;
    char k[16], lang[8];
    long utt, frames;
    double mean;
    int st = ST_OK;
    if (sscanf(text, "%15s %7s %ld %ld %lf", k, lang, &utt, &frames, &mean) != 5 || strcmp(k, kind) != 0) st = ST_INVALID;
    else if (strcmp(lang, v->lang) != 0) st = ST_VERSION;
    else {
        v->adaptUtterances = utt;
        v->adaptSpeechFrames = frames;
        v->adaptSpeechDb = mean * frames;
    }
    free(text);
    return st;
}

JNIEXPORT jint JNICALL FN(voconLoadAcModAdaptData)(JNIEnv *env, jobject thiz, jlong p, jstring f) { return load_adapt(env, V(p), f, "ACMOD"); }
JNIEXPORT jint JNICALL FN(voconSaveAcModAdaptData)(JNIEnv *env, jobject thiz, jlong p, jstring f) { return save_adapt(env, V(p), f, "ACMOD"); }
JNIEXPORT jint JNICALL FN(voconLoadFxAdaptData)(JNIEnv *env, jobject thiz, jlong p, jstring f) { return load_adapt(env, V(p), f, "FX"); }
JNIEXPORT jint JNICALL FN(voconSaveFxAdaptData)(JNIEnv *env, jobject thiz, jlong p, jstring f) { return save_adapt(env, V(p), f, "FX"); }
JNIEXPORT jint JNICALL FN(voconLoadSpeakerProfile)(JNIEnv *env, jobject thiz, jlong p, jstring f) { return load_adapt(env, V(p), f, "SPEAKER"); }
JNIEXPORT jint JNICALL FN(voconSaveSpeakerProfile)(JNIEnv *env, jobject thiz, jlong p, jstring f) { return save_adapt(env, V(p), f, "SPEAKER"); }
