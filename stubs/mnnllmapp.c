/*
 * Stand-in for libmnnllmapp, MNN's LLM runtime, which can't be had here: the JNI natives of
 * com.alibaba.mnnllm.android.llm.LlmSession. Its model answers by echoing the content of the
 * last message, one character a piece, up to the session's limit of new pieces.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define F(type, name) JNIEXPORT type JNICALL Java_com_alibaba_mnnllm_android_llm_LlmSession_##name
#define P(handle) ((Session *)(intptr_t)(handle))

typedef struct { jint maxNewTokens; } Session;

/* 0 unless configJson's "llm_model" names a file in configPath's folder. */
F(jlong, initNative)(JNIEnv *env, jobject self, jstring configPath, jobject history,
                     jstring configJson, jstring extraConfigJson) {
    jclass json = (*env)->FindClass(env, "org/json/JSONObject");
    jobject config = (*env)->NewObject(env, json, (*env)->GetMethodID(env, json, "<init>", "(Ljava/lang/String;)V"), configJson);
    jstring model = (*env)->CallObjectMethod(env, config,
            (*env)->GetMethodID(env, json, "optString", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "llm_model"));
    jint maxNewTokens = (*env)->CallIntMethod(env, config,
            (*env)->GetMethodID(env, json, "optInt", "(Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "max_new_tokens"));
    const char *dir = (*env)->GetStringUTFChars(env, configPath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, model, NULL);
    const char *slash = strrchr(dir, '/');
    char path[4096];
    snprintf(path, sizeof path, "%.*s%s", slash ? (int) (slash - dir + 1) : 0, dir, name);
    struct stat st;
    int found = stat(path, &st) == 0 && S_ISREG(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, configPath, dir);
    (*env)->ReleaseStringUTFChars(env, model, name);
    if (!found) return 0;
    Session *s = malloc(sizeof *s);
    s->maxNewTokens = maxNewTokens;
    return (jlong) (intptr_t) s;
}

F(void, updateMaxNewTokensNative)(JNIEnv *env, jobject self, jlong ptr, jint maxNewTokens) {
    P(ptr)->maxNewTokens = maxNewTokens;
}

/* Hands each piece to listener.onProgress until the limit, the end, or a true from onProgress. */
F(jobject, submitFullHistoryNative)(JNIEnv *env, jobject self, jlong ptr, jobject history, jobject listener) {
    jclass list = (*env)->FindClass(env, "java/util/List");
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    jfieldID second = (*env)->GetFieldID(env, (*env)->FindClass(env, "android/util/Pair"), "second", "Ljava/lang/Object;");
    jint count = (*env)->CallIntMethod(env, history, (*env)->GetMethodID(env, list, "size", "()I"));
    jlong promptLen = 0;
    jstring last = NULL;
    for (jint i = 0; i < count; i++) {
        jobject pair = (*env)->CallObjectMethod(env, history, get, i);
        if (last) (*env)->DeleteLocalRef(env, last);
        last = (*env)->GetObjectField(env, pair, second);
        promptLen += (*env)->GetStringLength(env, last);
        (*env)->DeleteLocalRef(env, pair);
    }
    jmethodID onProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(Ljava/lang/String;)Z");
    jsize len = last ? (*env)->GetStringLength(env, last) : 0;
    const jchar *c = last ? (*env)->GetStringChars(env, last, NULL) : NULL;
    jlong decodeLen = 0;
    for (jsize i = 0, k; i < len && decodeLen < P(ptr)->maxNewTokens; i += k) {
        /* A surrogate pair stays one piece. */
        k = (c[i] & 0xFC00) == 0xD800 && i + 1 < len && (c[i + 1] & 0xFC00) == 0xDC00 ? 2 : 1;
        jstring piece = (*env)->NewString(env, c + i, k);
        decodeLen++;
        jboolean stop = (*env)->CallBooleanMethod(env, listener, onProgress, piece);
        (*env)->DeleteLocalRef(env, piece);
        if (stop || (*env)->ExceptionCheck(env)) break;
    }
    if (c) (*env)->ReleaseStringChars(env, last, c);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass hashMap = (*env)->FindClass(env, "java/util/HashMap");
    jclass longClass = (*env)->FindClass(env, "java/lang/Long");
    jmethodID put = (*env)->GetMethodID(env, hashMap, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    jobject result = (*env)->NewObject(env, hashMap, (*env)->GetMethodID(env, hashMap, "<init>", "()V"));
    (*env)->CallObjectMethod(env, result, put, (*env)->NewStringUTF(env, "prompt_len"),
                             (*env)->CallStaticObjectMethod(env, longClass, valueOf, promptLen));
    (*env)->CallObjectMethod(env, result, put, (*env)->NewStringUTF(env, "decode_len"),
                             (*env)->CallStaticObjectMethod(env, longClass, valueOf, decodeLen));
    return result;
}

F(void, releaseNative)(JNIEnv *env, jobject self, jlong ptr) {
    free(P(ptr));
}
