/*
 * Stand-in for the effect engine's JNI library (libjni_wrapper.so: a Lua and image engine that
 * runs the effect scripts), which is not in the tree. It exports exactly the native methods of
 * io.zentevan.ipvm.Ipvm and does no image work: each script run (execLua) copies the registered
 * source image (the latest "<name>Src" or "input" slot) to every destination registered since the
 * previous run, then answers ready, progress 1 and no error. A run fails (hasError) when the script
 * loads a Lua file that can't be read, when no source is registered or readable, or when a
 * destination can't be written. Memory destinations get no pixels (width and height 0).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SLOTS 64
#define MAX_TASKS 1024

typedef struct { char name[128]; char path[1024]; long seq; } slot;

static slot srcs[MAX_SLOTS], dsts[MAX_SLOTS];
static int nsrc, ndst;
static long seq;
static long last_task;
static unsigned char task_error[MAX_TASKS];
static float progress;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void set_slot(slot *slots, int *n, JNIEnv *env, jstring jname, jstring jpath) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int i;
    for (i = 0; i < *n && strcmp(slots[i].name, name) != 0; i++) {
    }
    if (i < MAX_SLOTS) {
        snprintf(slots[i].name, sizeof slots[i].name, "%s", name);
        snprintf(slots[i].path, sizeof slots[i].path, "%s", path);
        slots[i].seq = ++seq;
        if (i == *n) {
            (*n)++;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out;
    char buf[65536];
    size_t n, total = 0;
    int ok = 1;
    if (in == NULL) {
        return 0;
    }
    if (strcmp(from, to) == 0) { /* in place (a watermark over its own file): the image stays */
        ok = fgetc(in) != EOF;
        fclose(in);
        return ok;
    }
    out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return 0;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        total += n;
        if (fwrite(buf, 1, n, out) != n) {
            ok = 0;
        }
    }
    fclose(in);
    return fclose(out) == 0 && ok && total > 0;
}

/* A script that loads a Lua file, "loadfile('<path>')", fails when that file can't be read. */
static int lua_file_readable(const char *code) {
    const char *start = strstr(code, "loadfile('");
    char path[1024];
    const char *end;
    FILE *f;
    if (start == NULL) {
        return 1;
    }
    start += strlen("loadfile('");
    end = strchr(start, '\'');
    if (end == NULL || end - start >= (long) sizeof path) {
        return 0;
    }
    memcpy(path, start, end - start);
    path[end - start] = 0;
    f = fopen(path, "rb");
    if (f == NULL) {
        return 0;
    }
    fclose(f);
    return 1;
}

static int run(const char *code) {
    const slot *src = NULL;
    int i, ok = lua_file_readable(code);
    for (i = 0; i < nsrc; i++) {
        size_t len = strlen(srcs[i].name);
        int is_src = strcmp(srcs[i].name, "input") == 0
                || (len > 3 && strcmp(srcs[i].name + len - 3, "Src") == 0);
        if (is_src && (src == NULL || srcs[i].seq > src->seq)) {
            src = &srcs[i];
        }
    }
    if (src == NULL && ndst > 0) {
        ok = 0;
    }
    for (i = 0; ok && i < ndst; i++) {
        ok = copy_file(src->path, dsts[i].path);
    }
    ndst = 0;
    return ok;
}

JNIEXPORT jlong JNICALL Java_io_zentevan_ipvm_Ipvm_execLua(JNIEnv *env, jclass cls, jstring code_lua,
        jobjectArray string_resources, jobjectArray string_varnames, jint string_count,
        jintArray int_resources, jobjectArray int_varnames, jint int_count,
        jfloatArray float_resources, jobjectArray float_varnames, jint float_count) {
    const char *code = (*env)->GetStringUTFChars(env, code_lua, NULL);
    long id;
    pthread_mutex_lock(&lock);
    id = ++last_task;
    progress = 0;
    task_error[id % MAX_TASKS] = !run(code);
    progress = 1;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, code_lua, code);
    return id;
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_clearSingleCache(JNIEnv *env, jclass cls, jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < nsrc; i++) {
        if (strcmp(srcs[i].name, name) == 0) {
            srcs[i] = srcs[--nsrc];
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_clearCache(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    nsrc = 0;
    ndst = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_setMemDst(JNIEnv *env, jclass cls, jstring name,
        jintArray width, jintArray height, jint flags) {
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_setDiskDst(JNIEnv *env, jclass cls, jstring name,
        jstring dest, jint flags) {
    pthread_mutex_lock(&lock);
    set_slot(dsts, &ndst, env, name, dest);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_setDiskSrc(JNIEnv *env, jclass cls, jstring name,
        jstring path, jint flags) {
    pthread_mutex_lock(&lock);
    set_slot(srcs, &nsrc, env, name, path);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_io_zentevan_ipvm_Ipvm_isReady(JNIEnv *env, jclass cls, jlong task_id) {
    return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL Java_io_zentevan_ipvm_Ipvm_getProgress(JNIEnv *env, jclass cls) {
    return progress;
}

JNIEXPORT jboolean JNICALL Java_io_zentevan_ipvm_Ipvm_hasError(JNIEnv *env, jclass cls, jlong task_id) {
    return task_id > 0 && task_id <= last_task && task_error[task_id % MAX_TASKS] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_getWHDst(JNIEnv *env, jclass cls, jstring name,
        jintArray width, jintArray height) {
    jint zero = 0;
    (*env)->SetIntArrayRegion(env, width, 0, 1, &zero);
    (*env)->SetIntArrayRegion(env, height, 0, 1, &zero);
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_getBufDst(JNIEnv *env, jclass cls, jstring name, jbyteArray arr) {
}

JNIEXPORT void JNICALL Java_io_zentevan_ipvm_Ipvm_terminate(JNIEnv *env, jclass cls, jlong task_id) {
}
