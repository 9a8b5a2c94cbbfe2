// Shared part of the native Vocalizer TTS stand-ins dmt_vex and dmt_vfa: model files, engine and resources, and the tone synthesis.
// Included by dmt_vex.c and dmt_vfa.c after their FN, PREFIX, LISTENER_SIG and status constants and g_verbose.


static int g_verbose = 0;

typedef struct {
    char *language;
    char *voice;
    char *gender;
    char *model;
    int khz;
} model;

typedef struct dict_entry {
    char *word;
    char *replacement;
    struct dict_entry *next;
} dict_entry;

typedef struct resource {
    char *id;
    dict_entry *entries;
    struct resource *next;
} resource;

typedef struct {
    int khz;
    int rate;
    double basePitch;
    jobject listener;
    resource *resources;
    volatile int canceled;
} engine;

/* ---------- model files ---------- */

static void free_model(model *m) {
    free(m->language);
    free(m->voice);
    free(m->gender);
    free(m->model);
}

/* Parses "<PREFIX>enu_ava_female_full_22khz.dat"; returns 0 when the name doesn't follow it. */
static int parse_model(const char *name, model *m) {
    size_t plen = strlen(PREFIX);
    if (strncmp(name, PREFIX, plen) != 0) return 0;
    char *copy = strdup(name + plen);
    char *dot = strstr(copy, ".dat");
    if (dot) *dot = '\0';
    char *parts[5];
    int n = 0;
    char *save = NULL;
    for (char *t = strtok_r(copy, "_", &save); t && n < 5; t = strtok_r(NULL, "_", &save)) parts[n++] = t;
    int khz = 0;
    if (n == 5) {
        char *end;
        khz = (int)strtol(parts[4], &end, 10);
        if (strcmp(end, "khz") != 0) khz = 0;
    }
    if (khz != 8 && khz != 11 && khz != 16 && khz != 22) {
        free(copy);
        return 0;
    }
    m->language = strdup(parts[0]);
    m->voice = strdup(parts[1]);
    m->gender = strdup(parts[2]);
    m->model = strdup(parts[3]);
    m->khz = khz;
    free(copy);
    return 1;
}

/* Returns the model file names found by the FileManager (a local ref, or NULL). */
static jobjectArray find_model_files(JNIEnv *env, jobject fileManager) {
    jclass cls = (*env)->GetObjectClass(env, fileManager);
    jmethodID mid = (*env)->GetMethodID(env, cls, "findFiles", "(Ljava/lang/String;)[Ljava/lang/String;");
    jstring pattern = (*env)->NewStringUTF(env, PREFIX);
    jobjectArray files = (jobjectArray)(*env)->CallObjectMethod(env, fileManager, mid, pattern);
    (*env)->DeleteLocalRef(env, pattern);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return files;
}

static int load_models(JNIEnv *env, jobject fileManager, model **out) {
    jobjectArray files = find_model_files(env, fileManager);
    int count = files ? (*env)->GetArrayLength(env, files) : 0;
    model *models = calloc(count > 0 ? count : 1, sizeof(model));
    int n = 0;
    for (int i = 0; i < count; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, files, i);
        const char *name = (*env)->GetStringUTFChars(env, js, NULL);
        if (parse_model(name, &models[n])) n++;
        (*env)->ReleaseStringUTFChars(env, js, name);
        (*env)->DeleteLocalRef(env, js);
    }
    if (files) (*env)->DeleteLocalRef(env, files);
    *out = models;
    return n;
}

static int matches(const char *want, const char *have) {
    return want == NULL || want[0] == '\0' || strcasecmp(want, have) == 0;
}

JNIEXPORT jint JNICALL FN(getVocalizerModels)(JNIEnv *env, jobject self, jobject fileManager, jobject list) {
    if (fileManager == NULL || list == NULL) return ST_OTHER_ERROR;
    model *models;
    int n = load_models(env, fileManager, &models);
    jclass mcls = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/vocalizer/VocalizerModelJni");
    jmethodID ctor = (*env)->GetMethodID(env, mcls, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    jclass lcls = (*env)->GetObjectClass(env, list);
    jmethodID add = (*env)->GetMethodID(env, lcls, "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < n; i++) {
        jstring a = (*env)->NewStringUTF(env, models[i].language);
        jstring b = (*env)->NewStringUTF(env, models[i].voice);
        jstring c = (*env)->NewStringUTF(env, models[i].gender);
        jstring d = (*env)->NewStringUTF(env, models[i].model);
        jobject o = (*env)->NewObject(env, mcls, ctor, a, b, c, d, models[i].khz);
        (*env)->CallBooleanMethod(env, list, add, o);
        (*env)->DeleteLocalRef(env, o);
        (*env)->DeleteLocalRef(env, a);
        (*env)->DeleteLocalRef(env, b);
        (*env)->DeleteLocalRef(env, c);
        (*env)->DeleteLocalRef(env, d);
        free_model(&models[i]);
    }
    free(models);
    (*env)->DeleteLocalRef(env, mcls);
    (*env)->DeleteLocalRef(env, lcls);
    return n > 0 ? ST_OK : ST_FILE_ERROR;
}

JNIEXPORT jint JNICALL FN(vocalizerCreate)(JNIEnv *env, jobject self, jlongArray out, jobject fileManager,
                                           jstring language, jstring voice, jint khz, jobject listener) {
    if (out == NULL || fileManager == NULL || listener == NULL) return ST_OTHER_ERROR;
    const char *lang = language ? (*env)->GetStringUTFChars(env, language, NULL) : NULL;
    const char *vc = voice ? (*env)->GetStringUTFChars(env, voice, NULL) : NULL;
    model *models;
    int n = load_models(env, fileManager, &models);
    int found = -1;
    for (int i = 0; i < n && found < 0; i++) {
        if (matches(lang, models[i].language) && matches(vc, models[i].voice) && (khz == 0 || khz == models[i].khz)) {
            found = i;
        }
    }
    int status = ST_INVALID_MODEL;
    if (found >= 0) {
        engine *e = calloc(1, sizeof(engine));
        e->khz = models[found].khz;
        e->rate = e->khz == 11 ? 11025 : e->khz == 22 ? 22050 : e->khz * 1000;
        e->basePitch = strcasecmp(models[found].gender, "male") == 0 ? 110.0
                     : strcasecmp(models[found].gender, "female") == 0 ? 200.0 : 155.0;
        e->listener = (*env)->NewGlobalRef(env, listener);
        jlong h = (jlong)(intptr_t)e;
        (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
        status = ST_OK;
        if (g_verbose) fprintf(stderr, "%s: voice %s at %d kHz\n", PREFIX, models[found].voice, e->khz);
    }
    for (int i = 0; i < n; i++) free_model(&models[i]);
    free(models);
    if (lang) (*env)->ReleaseStringUTFChars(env, language, lang);
    if (vc) (*env)->ReleaseStringUTFChars(env, voice, vc);
    return status;
}

JNIEXPORT jint JNICALL FN(vocalizerGetAudioFrequency)(JNIEnv *env, jobject self, jlong h) {
    engine *e = (engine *)(intptr_t)h;
    return e ? e->khz : 0;
}

JNIEXPORT void JNICALL FN(vocalizerCancel)(JNIEnv *env, jobject self, jlong h) {
    engine *e = (engine *)(intptr_t)h;
    if (e) e->canceled = 1;
}

static void free_resource(resource *r) {
    dict_entry *d = r->entries;
    while (d) {
        dict_entry *next = d->next;
        free(d->word);
        free(d->replacement);
        free(d);
        d = next;
    }
    free(r->id);
    free(r);
}

JNIEXPORT void JNICALL FN(vocalizerDestroy)(JNIEnv *env, jobject self, jlong h) {
    engine *e = (engine *)(intptr_t)h;
    if (!e) return;
    while (e->resources) {
        resource *next = e->resources->next;
        free_resource(e->resources);
        e->resources = next;
    }
    (*env)->DeleteGlobalRef(env, e->listener);
    free(e);
}

JNIEXPORT void JNICALL FN(vocalizerEnableVerboseLogging)(JNIEnv *env, jobject self, jboolean enable) {
    g_verbose = enable ? 1 : 0;
}

/* ---------- resources (user dictionaries) ---------- */

static jobject get_file_manager(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "_fileManager", "Lcom/ixnotec/dragon/toolkit/oem/api/FileManager;");
    (*env)->DeleteLocalRef(env, cls);
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->GetObjectField(env, self, fid);
}

/* Reads a whole file through FileManager.openFileForReading; NULL if it can't be opened. */
static char *read_file(JNIEnv *env, jobject fileManager, jstring name) {
    jclass cls = (*env)->GetObjectClass(env, fileManager);
    jmethodID open = (*env)->GetMethodID(env, cls, "openFileForReading", "(Ljava/lang/String;)Ljava/io/FileInputStream;");
    (*env)->DeleteLocalRef(env, cls);
    jobject in = (*env)->CallObjectMethod(env, fileManager, open, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    if (in == NULL) return NULL;
    jclass icls = (*env)->GetObjectClass(env, in);
    jmethodID rd = (*env)->GetMethodID(env, icls, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, icls, "close", "()V");
    jbyteArray buf = (*env)->NewByteArray(env, 4096);
    size_t len = 0, cap = 4097;
    char *data = malloc(cap);
    for (;;) {
        jint got = (*env)->CallIntMethod(env, in, rd, buf);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            break;
        }
        if (got <= 0) break;
        if (len + got + 1 > cap) {
            cap = (len + got + 1) * 2;
            data = realloc(data, cap);
        }
        (*env)->GetByteArrayRegion(env, buf, 0, got, (jbyte *)data + len);
        len += got;
    }
    data[len] = '\0';
    (*env)->CallVoidMethod(env, in, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, icls);
    (*env)->DeleteLocalRef(env, in);
    return data;
}

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r')) *--e = '\0';
    return s;
}

JNIEXPORT jint JNICALL FN(vocalizerLoadResource)(JNIEnv *env, jobject self, jlong h, jstring id, jstring mimeType,
                                                 jlongArray out) {
    engine *e = (engine *)(intptr_t)h;
    if (!e || !id || !out) return ST_OTHER_ERROR;
    jobject fm = get_file_manager(env, self);
    if (fm == NULL) return ST_OTHER_ERROR;
    char *data = read_file(env, fm, id);
    (*env)->DeleteLocalRef(env, fm);
    if (data == NULL) return ST_FILE_ERROR;
    resource *r = calloc(1, sizeof(resource));
    const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
    r->id = strdup(cid);
    (*env)->ReleaseStringUTFChars(env, id, cid);
    char *save = NULL;
    int entries = 0;
    for (char *line = strtok_r(data, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *eq = strchr(line, '=');
        if (!eq) continue;
        *eq = '\0';
        char *w = trim(line), *rep = trim(eq + 1);
        if (!*w) continue;
        dict_entry *d = calloc(1, sizeof(dict_entry));
        d->word = strdup(w);
        d->replacement = strdup(rep);
        d->next = r->entries;
        r->entries = d;
        entries++;
    }
    free(data);
    if (entries == 0) {
        free_resource(r);
        return ST_FILE_ERROR;
    }
    r->next = e->resources;
    e->resources = r;
    jlong handle = (jlong)(intptr_t)r;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &handle);
    return ST_OK;
}

JNIEXPORT void JNICALL FN(vocalizerReleaseResource)(JNIEnv *env, jobject self, jlong h, jlong res) {
    engine *e = (engine *)(intptr_t)h;
    resource *r = (resource *)(intptr_t)res;
    if (!e || !r) return;
    for (resource **p = &e->resources; *p; p = &(*p)->next) {
        if (*p == r) {
            *p = r->next;
            free_resource(r);
            return;
        }
    }
}

/* Spoken length of a word in characters, after the user dictionaries. */
static int spoken_length(engine *e, const jchar *w, int len) {
    char ascii[256];
    int n = len < 255 ? len : 255;
    for (int i = 0; i < n; i++) ascii[i] = w[i] < 128 ? (char)w[i] : '?';
    ascii[n] = '\0';
    for (resource *r = e->resources; r; r = r->next) {
        for (dict_entry *d = r->entries; d; d = d->next) {
            if (strcasecmp(d->word, ascii) == 0) return (int)strlen(d->replacement);
        }
    }
    return len;
}

/* ---------- speaking ---------- */
