/*
 * Stand-in for the native SIPL VM (libsipl_android), which is not part of this project.
 * It runs an entry of plain lines and writes each event that reaches it to the running
 * session's log, so that the app's console shows what the VM was given.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t backs = PTHREAD_COND_INITIALIZER;
static unsigned long backCount;
/* The log of the session that started last and is still running, else of the last one. */
static char *current;

static char *text(JNIEnv *env, jbyteArray value) {
    if (!value) return NULL;
    jsize n = (*env)->GetArrayLength(env, value);
    char *result = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, value, 0, n, (jbyte *) result);
    result[n] = 0;
    return result;
}

static jbyteArray bytes(JNIEnv *env, const char *value) {
    jsize n = strlen(value);
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) value);
    return result;
}

static void say(const char *format, ...) {
    pthread_mutex_lock(&lock);
    FILE *log = current ? fopen(current, "a") : NULL;
    if (log) {
        va_list values;
        va_start(values, format);
        vfprintf(log, format, values);
        va_end(values);
        fclose(log);
    }
    pthread_mutex_unlock(&lock);
}

/* A Java exception thrown by a callback is printed and cleared, and the program goes on. */
static void settle(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call(JNIEnv *env, jobject self, const char *name, const char *signature, ...) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, signature);
    va_list values;
    va_start(values, signature);
    (*env)->CallVoidMethodV(env, self, method, values);
    va_end(values);
    settle(env);
}

JNIEXPORT jint JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeRun(JNIEnv *env, jobject self,
        jbyteArray path, jbyteArray runtimeLog, jboolean demo, jbyteArray workspace, jbyteArray command) {
    char *entry = text(env, path), *space = text(env, workspace), *operation = text(env, command);
    /* Never freed: a nested session's run may restore it after this one has returned. */
    char *mine = text(env, runtimeLog), *previous;
    pthread_mutex_lock(&lock);
    previous = current;
    current = mine;
    pthread_mutex_unlock(&lock);
    say("command %s entry %s workspace %s demo %d\n", operation ? operation : "-", entry ? entry : "-",
        space ? space : "-", demo ? 1 : 0);
    FILE *program = entry ? fopen(entry, "r") : NULL;
    char line[4096];
    int code = 0;
    while (program && fgets(line, sizeof line, program)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!strncmp(line, "mode ", 5)) {
            char *url = strchr(line + 5, ' ');
            call(env, self, "showNativeMode", "(I[B)V", atoi(line + 5), bytes(env, url ? url + 1 : ""));
        } else if (!strncmp(line, "copy ", 5)) {
            call(env, self, "writeClipboard", "([B)V", bytes(env, line + 5));
        } else if (!strcmp(line, "paste")) {
            jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "readClipboard", "()[B");
            char *clip = text(env, (*env)->CallObjectMethod(env, self, read));
            settle(env);
            say("%s\n", clip ? clip : "");
            free(clip);
        } else if (!strncmp(line, "worker ", 7)) {
            char *source = strchr(line + 7, ' ');
            if (source) *source++ = 0;
            call(env, self, "launchWorkerBytes", "([B[B)V", bytes(env, line + 7), bytes(env, source ? source : ""));
        } else if (!strcmp(line, "wait")) {
            pthread_mutex_lock(&lock);
            unsigned long seen = backCount;
            while (backCount == seen) pthread_cond_wait(&backs, &lock);
            pthread_mutex_unlock(&lock);
        } else if (!strncmp(line, "exit ", 5)) {
            code = atoi(line + 5);
            break;
        } else {
            say("%s\n", line);
        }
    }
    if (program) fclose(program);
    pthread_mutex_lock(&lock);
    if (current == mine) current = previous;
    pthread_mutex_unlock(&lock);
    free(entry);
    free(space);
    free(operation);
    return code;
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeSurface(JNIEnv *env, jclass type, jobject surface) {
    say("surface %s\n", surface ? "on" : "off");
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeResize(JNIEnv *env, jclass type, jint w, jint h) {
    say("resize %d %d\n", w, h);
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeTouch(JNIEnv *env, jclass type, jint a, jfloat x, jfloat y) {
    say("touch %d %g %g\n", a, x, y);
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeKey(JNIEnv *env, jclass type, jint k) {
    say("key %d\n", k);
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeText(JNIEnv *env, jclass type, jint c) {
    char u[5] = {0};
    if (c < 0x80) u[0] = c;
    else if (c < 0x800) { u[0] = 0xC0 | c >> 6; u[1] = 0x80 | (c & 0x3F); }
    else if (c < 0x10000) { u[0] = 0xE0 | c >> 12; u[1] = 0x80 | (c >> 6 & 0x3F); u[2] = 0x80 | (c & 0x3F); }
    else { u[0] = 0xF0 | c >> 18; u[1] = 0x80 | (c >> 12 & 0x3F); u[2] = 0x80 | (c >> 6 & 0x3F); u[3] = 0x80 | (c & 0x3F); }
    say("text %s\n", u);
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativePause(JNIEnv *env, jclass type, jboolean p) {
    say("pause %d\n", p ? 1 : 0);
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeBack(JNIEnv *env, jclass type) {
    say("back\n");
    pthread_mutex_lock(&lock);
    backCount++;
    pthread_cond_broadcast(&backs);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeMenu(JNIEnv *env, jclass type) {
    say("menu\n");
}

JNIEXPORT void JNICALL Java_org_fentevo_runtime_RuntimeActivity_nativeWorkerBytes(JNIEnv *env, jclass type, jint code, jbyteArray output) {
    char *value = text(env, output);
    say("worker %d %s\n", code, value ? value : "-");
    free(value);
}
