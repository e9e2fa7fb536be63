/*
 * Stand-in for libMNN, MNN's inference engine, which can't be had here: the JNI natives of
 * com.alibaba.mnnllm.android.MNNNetNative. It runs every model as the identity: each output is
 * an input copied as floats, with the same name and dims.
 * A fixed-shape net's model file is text, one line per input: its name, then its dims ("input 1 4").
 * A dynamic or LM model's file only has to be readable: its inputs come by name with their shape.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXT 16
#define MAXD 8
#define F(type, name) JNIEXPORT type JNICALL Java_com_alibaba_mnnllm_android_MNNNetNative_##name
#define P(handle) ((void *)(intptr_t)(handle))
#define H(pointer) ((jlong)(intptr_t)(pointer))

/* Values are kept as doubles, which hold every float and every int exactly. */
typedef struct { char name[64]; int nd, dims[MAXD]; jsize n; double *v; } Tensor;
/* A session, or a dynamic model: its inputs and the outputs of its last run. */
typedef struct Model { int nin, nout; Tensor in[MAXT], out[MAXT]; struct Model *next; } Model;
/* A fixed-shape net: the inputs its file declares, and its sessions. */
typedef struct { int nin; Tensor in[MAXT]; Model *sessions; } Net;

/* Gives the tensor a name and dims, and zeroed values. */
static void shape(Tensor *t, const char *name, int nd, const jint *dims) {
    snprintf(t->name, sizeof t->name, "%s", name);
    t->nd = nd < MAXD ? nd : MAXD;
    t->n = 1;
    for (int i = 0; i < t->nd; i++) t->n *= t->dims[i] = dims[i];
    t->v = realloc(t->v, (t->n > 0 ? t->n : 1) * sizeof(double));
    memset(t->v, 0, (t->n > 0 ? t->n : 0) * sizeof(double));
}

/* Copies a Java float[] or int[] into the tensor, as far as both reach. */
static void put(JNIEnv *env, Tensor *t, jarray data, int isInt) {
    jsize n = (*env)->GetArrayLength(env, data);
    void *d = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    for (jsize i = 0; i < n && i < t->n; i++) t->v[i] = isInt ? ((jint *) d)[i] : ((jfloat *) d)[i];
    (*env)->ReleasePrimitiveArrayCritical(env, data, d, JNI_ABORT);
}

/* Copies the tensor's values into a Java float[] or int[], as far as both reach. */
static void get(JNIEnv *env, const Tensor *t, jarray dest, int isInt) {
    jsize n = (*env)->GetArrayLength(env, dest);
    void *d = (*env)->GetPrimitiveArrayCritical(env, dest, NULL);
    for (jsize i = 0; i < n && i < t->n; i++) {
        if (isInt) ((jint *) d)[i] = (jint) t->v[i]; else ((jfloat *) d)[i] = (jfloat) t->v[i];
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dest, d, 0);
}

/* A java.util.HashMap from each tensor's name to its handle. */
static jobject map(JNIEnv *env, Tensor *t, int n) {
    jclass hashMap = (*env)->FindClass(env, "java/util/HashMap");
    jclass longClass = (*env)->FindClass(env, "java/lang/Long");
    jmethodID putMethod = (*env)->GetMethodID(env, hashMap, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    jobject m = (*env)->NewObject(env, hashMap, (*env)->GetMethodID(env, hashMap, "<init>", "()V"));
    for (int i = 0; i < n; i++) {
        (*env)->CallObjectMethod(env, m, putMethod, (*env)->NewStringUTF(env, t[i].name),
                                 (*env)->CallStaticObjectMethod(env, longClass, valueOf, H(&t[i])));
    }
    return m;
}

static FILE *openFile(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}

/* The identity: each input becomes an output of the same name and dims, its values as floats. */
static void run(Model *m) {
    for (int i = 0; i < m->nin; i++) {
        Tensor *in = &m->in[i], *out = &m->out[i];
        shape(out, in->name, in->nd, in->dims);
        for (jsize k = 0; k < in->n; k++) out->v[k] = (float) in->v[k];
    }
    m->nout = m->nin;
}

static void release(Model *m) {
    for (int i = 0; i < MAXT; i++) {
        free(m->in[i].v);
        free(m->out[i].v);
    }
    free(m);
}

/* ---- fixed-shape nets ---- */

F(jlong, nativeCreateNetFromFile)(JNIEnv *env, jobject self, jstring path) {
    FILE *f = openFile(env, path);
    if (!f) return 0;
    Net *net = calloc(1, sizeof *net);
    char line[512];
    while (net->nin < MAXT && fgets(line, sizeof line, f)) {
        char *word = strtok(line, " \t\r\n");
        if (!word) continue;
        Tensor *t = &net->in[net->nin++];
        snprintf(t->name, sizeof t->name, "%s", word);
        while (t->nd < MAXD && (word = strtok(NULL, " \t\r\n"))) t->dims[t->nd++] = atoi(word);
    }
    fclose(f);
    return H(net);
}

F(jlong, nativeCreateSession)(JNIEnv *env, jobject self, jlong netPtr, jint backend, jint threads,
                              jobjectArray saveTensors, jobjectArray outputTensors) {
    Net *net = P(netPtr);
    Model *s = calloc(1, sizeof *s);
    for (; s->nin < net->nin; s->nin++) {
        shape(&s->in[s->nin], net->in[s->nin].name, net->in[s->nin].nd, net->in[s->nin].dims);
    }
    s->next = net->sessions;
    net->sessions = s;
    return H(s);
}

F(jobject, nativeGetSessionInputAll)(JNIEnv *env, jobject self, jlong netPtr, jlong sessionPtr) {
    Model *s = P(sessionPtr);
    return map(env, s->in, s->nin);
}

F(void, nativeSetInputFloatData)(JNIEnv *env, jobject self, jlong tensor, jfloatArray data, jboolean isCPU) {
    put(env, P(tensor), data, 0);
}

F(void, nativeSetInputIntData)(JNIEnv *env, jobject self, jlong tensor, jintArray data, jboolean isCPU) {
    put(env, P(tensor), data, 1);
}

F(void, nativeRunSession)(JNIEnv *env, jobject self, jlong netPtr, jlong sessionPtr) {
    run(P(sessionPtr));
}

/* The output of that name, or the first for null; 0 when there is none. */
F(jlong, nativeGetSessionOutput)(JNIEnv *env, jobject self, jlong netPtr, jlong sessionPtr, jstring name) {
    Model *s = P(sessionPtr);
    if (!name) return s->nout ? H(&s->out[0]) : 0;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    jlong found = 0;
    for (int i = 0; i < s->nout && !found; i++) {
        if (!strcmp(s->out[i].name, n)) found = H(&s->out[i]);
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    return found;
}

F(jobject, nativeGetSessionOutputAll)(JNIEnv *env, jobject self, jlong netPtr, jlong sessionPtr) {
    Model *s = P(sessionPtr);
    return map(env, s->out, s->nout);
}

F(jintArray, nativeTensorGetDimensions)(JNIEnv *env, jobject self, jlong tensor) {
    Tensor *t = P(tensor);
    jintArray dims = (*env)->NewIntArray(env, t->nd);
    (*env)->SetIntArrayRegion(env, dims, 0, t->nd, t->dims);
    return dims;
}

F(void, nativeTensorGetData)(JNIEnv *env, jobject self, jlong tensor, jfloatArray dest) {
    get(env, P(tensor), dest, 0);
}

F(void, nativeReleaseSession)(JNIEnv *env, jobject self, jlong netPtr, jlong sessionPtr) {
    Net *net = P(netPtr);
    for (Model **s = &net->sessions; *s; s = &(*s)->next) {
        if (*s == P(sessionPtr)) {
            Model *gone = *s;
            *s = gone->next;
            release(gone);
            break;
        }
    }
}

F(void, nativeReleaseNet)(JNIEnv *env, jobject self, jlong netPtr) {
    Net *net = P(netPtr);
    while (net->sessions) {
        Model *next = net->sessions->next;
        release(net->sessions);
        net->sessions = next;
    }
    free(net);
}

/* ---- dynamic-shape and LM models ---- */

static jlong create(JNIEnv *env, jstring path) {
    FILE *f = openFile(env, path);
    if (!f) return 0;
    fclose(f);
    return H(calloc(1, sizeof(Model)));
}

/* Sets the input of that name, replacing one set before. */
static void setInput(JNIEnv *env, jlong modelPtr, jstring name, jarray data, jintArray dims, int isInt) {
    Model *m = P(modelPtr);
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int i = 0;
    while (i < m->nin && strcmp(m->in[i].name, n)) i++;
    if (i < MAXT) {
        if (i == m->nin) m->nin++;
        jint d[MAXD];
        jsize nd = (*env)->GetArrayLength(env, dims);
        if (nd > MAXD) nd = MAXD;
        (*env)->GetIntArrayRegion(env, dims, 0, nd, d);
        shape(&m->in[i], n, nd, d);
        put(env, &m->in[i], data, isInt);
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
}

/* The first input's values as a float[] or int[]. */
static jarray values(JNIEnv *env, jlong modelPtr, int isInt) {
    static const Tensor none;
    Model *m = P(modelPtr);
    const Tensor *t = m->nin ? &m->in[0] : &none;
    jarray a = isInt ? (jarray) (*env)->NewIntArray(env, t->n) : (jarray) (*env)->NewFloatArray(env, t->n);
    get(env, t, a, isInt);
    return a;
}

F(jlong, nativeCreateModel)(JNIEnv *env, jobject self, jstring path, jint backend, jint threads, jint precision) {
    return create(env, path);
}

F(jlong, nativeCreateLMModel)(JNIEnv *env, jobject self, jstring path, jint backend, jint threads, jint precision) {
    return create(env, path);
}

F(void, nativeSetModelInputFloatData)(JNIEnv *env, jobject self, jlong m, jstring name, jfloatArray data, jintArray dims) {
    setInput(env, m, name, data, dims, 0);
}

F(void, nativeSetModelInputIntData)(JNIEnv *env, jobject self, jlong m, jstring name, jintArray data, jintArray dims) {
    setInput(env, m, name, data, dims, 1);
}

F(void, nativeSetLModelInputFloatData)(JNIEnv *env, jobject self, jlong m, jstring name, jfloatArray data, jintArray dims) {
    setInput(env, m, name, data, dims, 0);
}

F(void, nativeSetLModelInputIntData)(JNIEnv *env, jobject self, jlong m, jstring name, jintArray data, jintArray dims) {
    setInput(env, m, name, data, dims, 1);
}

F(jlong, nativeRunModel)(JNIEnv *env, jobject self, jlong modelPtr) {
    Model *m = P(modelPtr);
    run(m);
    return m->nout ? H(&m->out[0]) : 0;
}

F(jobject, nativeRunModelAll)(JNIEnv *env, jobject self, jlong modelPtr) {
    Model *m = P(modelPtr);
    run(m);
    return map(env, m->out, m->nout);
}

F(jfloatArray, nativeRunLLMModel)(JNIEnv *env, jobject self, jlong m) {
    return values(env, m, 0);
}

F(jintArray, nativeRunTLMModel)(JNIEnv *env, jobject self, jlong m) {
    return values(env, m, 1);
}

F(void, nativeReleaseModel)(JNIEnv *env, jobject self, jlong m) {
    release(P(m));
}
