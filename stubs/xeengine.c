/*
 * Stand-in for libxeengine.so, the maker's native 3D engine (a renderer with its scene runtime),
 * which is not here and is not rebuilt. It binds every native method of the engine's Java classes,
 * keeps the state that Java reads back, and while logging is enabled reports each call with its
 * values, one line each, on standard error (Java's System.err) and to XELogger's print hook. It draws nothing: frames
 * are counted, and calls that only a real scene could answer return null.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "xeengine.h"

#define XN(cls, name) JNICALL Java_com_dorviria_xeengine_xnative_##cls##_##name
#define LINE 4096

/* ---- logging ---------------------------------------------------------------------------- */

static int log_enabled;
static int print_hook;
static int error_hook;
static jclass logger_class;

/* Through Java's System.err, so that the lines keep their order among the app's own output. */
static void standard_error(JNIEnv *env, const char *prefix, const char *line) {
    char text[LINE + 32];
    snprintf(text, sizeof text, "%s%s", prefix, line);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, err);
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, err, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, err);
    (*env)->DeleteLocalRef(env, system);
}

static void emit(JNIEnv *env, int error, const char *fmt, va_list ap) {
    char line[LINE];
    if (!log_enabled) {
        return;
    }
    vsnprintf(line, sizeof line, fmt, ap);
    standard_error(env, error ? "xeengine: error: " : "xeengine: ", line);
    if (logger_class != NULL && (error ? error_hook : print_hook)) {
        jmethodID method = (*env)->GetStaticMethodID(env, logger_class,
                error ? "printErrorForCPP" : "printForCPP", "(Ljava/lang/String;)V");
        jstring text = (*env)->NewStringUTF(env, line);
        (*env)->CallStaticVoidMethod(env, logger_class, method, text);
        (*env)->DeleteLocalRef(env, text);
    }
}

void xe_report(JNIEnv *env, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    emit(env, 0, fmt, ap);
    va_end(ap);
}

void xe_error(JNIEnv *env, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    emit(env, 1, fmt, ap);
    va_end(ap);
}

void xe_floats(JNIEnv *env, jfloatArray array, char *out, size_t size) {
    if (array == NULL) {
        snprintf(out, size, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, array);
    jfloat *values = (*env)->GetFloatArrayElements(env, array, NULL);
    size_t used = (size_t) snprintf(out, size, "[");
    for (jsize i = 0; i < n && used < size; i++) {
        used += (size_t) snprintf(out + used, size - used, i ? ",%.2f" : "%.2f", values[i]);
    }
    if (used < size) {
        snprintf(out + used, size - used, "]");
    }
    (*env)->ReleaseFloatArrayElements(env, array, values, JNI_ABORT);
}

/* Copies a Java string into buf ("null" for null). */
static const char *cstr(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

/* Copies up to max values of array into out; returns how many were copied. */
static int copy_floats(JNIEnv *env, jfloatArray array, float *out, int max) {
    if (array == NULL) {
        return 0;
    }
    int n = (*env)->GetArrayLength(env, array);
    if (n > max) {
        n = max;
    }
    (*env)->GetFloatArrayRegion(env, array, 0, n, out);
    return n;
}

static jclass keep_class(JNIEnv *env, jclass kept, jobject thiz) {
    if (kept != NULL) {
        return kept;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (jclass) (*env)->NewGlobalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_XELogger_nativeSetLogEnable(JNIEnv *env, jobject thiz, jboolean enable) {
    logger_class = keep_class(env, logger_class, thiz);
    log_enabled = enable;
    xe_report(env, "setLogEnable %d", enable);
}

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_XELogger_nativeSetPrintFunc(JNIEnv *env, jobject thiz) {
    logger_class = keep_class(env, logger_class, thiz);
    print_hook = 1;
    xe_report(env, "setPrintFunc");
}

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_XELogger_nativeSetPrintErrorFunc(JNIEnv *env, jobject thiz) {
    logger_class = keep_class(env, logger_class, thiz);
    error_hook = 1;
    xe_report(env, "setPrintErrorFunc");
}

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_XELogger_nativeCleanPrintFunc(JNIEnv *env, jobject thiz) {
    print_hook = 0;
    xe_report(env, "cleanPrintFunc");
}

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_XELogger_nativeCleanPrintErrorFunc(JNIEnv *env, jobject thiz) {
    error_hook = 0;
    xe_report(env, "cleanPrintErrorFunc");
}

/* ---- director and window ----------------------------------------------------------------- */

typedef struct scene {
    char *id;
    char *path;
    struct scene *next;
} scene;

static int running;
static int window_width;
static int window_height;
static long frames;
static float mouse_x;
static float mouse_y;
static int clear_color = 1;
static int ar_active;
static int ar_follow_face;
static jlong ar_module;
static scene *scenes;

static void forget_scenes(void) {
    while (scenes != NULL) {
        scene *next = scenes->next;
        free(scenes->id);
        free(scenes->path);
        free(scenes);
        scenes = next;
    }
}

JNIEXPORT jboolean XN(XEDirector, nativeIsRunning)(JNIEnv *env, jobject thiz) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean XN(XEDirector, nativeRun)(JNIEnv *env, jobject thiz, jobject assets, jstring libraryPath,
                                             jint width, jint height) {
    char path[LINE];
    struct stat st;
    cstr(env, libraryPath, path, sizeof path);
    if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) {
        xe_error(env, "run %s: not a directory", path);
        return JNI_FALSE;
    }
    running = 1;
    window_width = width;
    window_height = height;
    frames = 0;
    xe_report(env, "run %s %dx%d", path, width, height);
    return JNI_TRUE;
}

JNIEXPORT void XN(XEDirector, nativeEnd)(JNIEnv *env, jobject thiz) {
    running = 0;
    forget_scenes();
    xe_report(env, "end after %ld frames", frames);
}

JNIEXPORT void XN(XEDirector, nativeRender)(JNIEnv *env, jobject thiz) {
    frames++;
    xe_report(env, "render frame %ld", frames);
}

JNIEXPORT void XN(XEDirector, nativeRenderScene)(JNIEnv *env, jobject thiz, jstring sceneId) {
    char id[LINE];
    frames++;
    xe_report(env, "render %s frame %ld", cstr(env, sceneId, id, sizeof id), frames);
}

JNIEXPORT void XN(XEDirector, nativeResizeWindow)(JNIEnv *env, jobject thiz, jint width, jint height) {
    window_width = width;
    window_height = height;
    xe_report(env, "resizeWindow %dx%d", width, height);
}

JNIEXPORT jlong XN(XEDirector, nativeGetWindow)(JNIEnv *env, jobject thiz) {
    return running ? 1 : 0;
}

JNIEXPORT void XN(XEDirector, nativeClearBackground)(JNIEnv *env, jobject thiz) {
    xe_report(env, "clearBackground");
}

JNIEXPORT jboolean XN(XEDirector, nativeARIsActive)(JNIEnv *env, jobject thiz) {
    return ar_active ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void XN(XEDirector, nativeActiveARSupport)(JNIEnv *env, jobject thiz, jboolean active, jboolean internal) {
    ar_active = active;
    ar_follow_face = internal;
    xe_report(env, "activeARSupport %d %d", active, internal);
}

JNIEXPORT void XN(XEDirector, nativeRegisterARModule)(JNIEnv *env, jobject thiz, jlong module) {
    ar_module = module;
    xe_report(env, "registerARModule %lld", (long long) module);
}

JNIEXPORT void XN(XEDirector, nativeEnableClearColor)(JNIEnv *env, jobject thiz, jboolean clear) {
    clear_color = clear;
    xe_report(env, "enableClearColor %d", clear);
}

JNIEXPORT void XN(XEDirector, nativeSendDataEvent)(JNIEnv *env, jobject thiz, jstring name, jstring content) {
    char n[LINE], c[LINE];
    xe_report(env, "dataEvent %s %s", cstr(env, name, n, sizeof n), cstr(env, content, c, sizeof c));
}

JNIEXPORT jstring XN(XEDirector, nativeGerVersion)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "xeengine stand-in 1.0");
}

JNIEXPORT void XN(XEDirector, nativePutInfoEx)(JNIEnv *env, jobject thiz, jstring info) {
    char i[LINE];
    xe_report(env, "putInfoEx %s", cstr(env, info, i, sizeof i));
}

JNIEXPORT jint XN(XEWindow, nativeGetWidth)(JNIEnv *env, jobject thiz) {
    return window_width;
}

JNIEXPORT jint XN(XEWindow, nativeGetHeight)(JNIEnv *env, jobject thiz) {
    return window_height;
}

JNIEXPORT jboolean XN(XEWindow, nativeIsFullScreen)(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT jint XN(XEWindow, nativeGetMouseX)(JNIEnv *env, jobject thiz) {
    return (jint) mouse_x;
}

JNIEXPORT jint XN(XEWindow, nativeGetMouseY)(JNIEnv *env, jobject thiz) {
    return (jint) mouse_y;
}

JNIEXPORT jfloat XN(XEWindow, nativeGetScaleX)(JNIEnv *env, jobject thiz) {
    return 1.0f;
}

JNIEXPORT jfloat XN(XEWindow, nativeGetScaleY)(JNIEnv *env, jobject thiz) {
    return 1.0f;
}

/*
 * While AR support is active the AR side is asked first, as the real engine does: ARCore.setHitPose
 * packs the hits, then getHitTestLen and getHitTestIds hand over their length and ids.
 */
JNIEXPORT jboolean XN(XEWindow, nativeHandleToucheHitTest)(JNIEnv *env, jobject thiz, jfloat x, jfloat y) {
    if (ar_active) {
        jclass ar = (*env)->FindClass(env, "com/dorviria/xeengine/ar/ARCore");
        jmethodID setHitPose = (*env)->GetStaticMethodID(env, ar, "setHitPose", "(FF)[F");
        jobject poses = (*env)->CallStaticObjectMethod(env, ar, setHitPose, x, y);
        if ((*env)->ExceptionCheck(env)) {
            return JNI_FALSE;
        }
        jint length = (*env)->CallStaticIntMethod(env, ar,
                (*env)->GetStaticMethodID(env, ar, "getHitTestLen", "()I"));
        jdoubleArray ids = (jdoubleArray) (*env)->CallStaticObjectMethod(env, ar,
                (*env)->GetStaticMethodID(env, ar, "getHitTestIds", "()[D"));
        char text[LINE] = "";
        size_t used = 0;
        jsize count = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids);
        for (jsize i = 0; i < count && used < sizeof text; i++) {
            jdouble id;
            (*env)->GetDoubleArrayRegion(env, ids, i, 1, &id);
            used += (size_t) snprintf(text + used, sizeof text - used, " %g", id);
        }
        char values[LINE];
        xe_floats(env, (jfloatArray) poses, values, sizeof values);
        xe_report(env, "hitTest %.1f %.1f ar length %d ids%s poses %s", x, y, length, text, values);
        return poses != NULL && length > 0 ? JNI_TRUE : JNI_FALSE;
    }
    int inside = x >= 0 && y >= 0 && x < window_width && y < window_height;
    xe_report(env, "hitTest %.1f %.1f %s", x, y, inside ? "inside" : "outside");
    return inside ? JNI_TRUE : JNI_FALSE;
}

static void touches(JNIEnv *env, const char *name, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    char text[LINE];
    size_t used = (size_t) snprintf(text, sizeof text, "%s %d", name, num);
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    for (jint i = 0; i < num && used < sizeof text; i++) {
        used += (size_t) snprintf(text + used, sizeof text - used, " [%d:%.1f,%.1f]", id[i], x[i], y[i]);
        mouse_x = x[i];
        mouse_y = y[i];
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    xe_report(env, "%s", text);
}

JNIEXPORT void XN(XEWindow, nativeHandleTouchesBegin)(JNIEnv *env, jobject thiz, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "touchesBegin", num, ids, xs, ys);
}

JNIEXPORT void XN(XEWindow, nativeHandleTouchesMove)(JNIEnv *env, jobject thiz, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "touchesMove", num, ids, xs, ys);
}

JNIEXPORT void XN(XEWindow, nativeHandleTouchesEnd)(JNIEnv *env, jobject thiz, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "touchesEnd", num, ids, xs, ys);
}

JNIEXPORT void XN(XEWindow, nativeHandleTouchesCancel)(JNIEnv *env, jobject thiz, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "touchesCancel", num, ids, xs, ys);
}

/* ---- scenes ------------------------------------------------------------------------------ */

static int front_camera;
static int recording;
static float relation_frame[16];
static int relation_track_id;
static float tick_time;
static int tick_frame;

JNIEXPORT void XN(XESceneFilterManager, nativeLoadSceneWithId)(JNIEnv *env, jobject thiz, jstring scenePath, jstring sceneId) {
    char path[LINE], id[LINE];
    scene *s = calloc(1, sizeof *s);
    s->path = strdup(cstr(env, scenePath, path, sizeof path));
    s->id = strdup(cstr(env, sceneId, id, sizeof id));
    s->next = scenes;
    scenes = s;
    xe_report(env, "loadScene %s %s", path, id);
}

JNIEXPORT void XN(XESceneFilterManager, nativeUnloadScene)(JNIEnv *env, jobject thiz, jstring sceneId) {
    char id[LINE];
    cstr(env, sceneId, id, sizeof id);
    for (scene **at = &scenes; *at != NULL; at = &(*at)->next) {
        if (strcmp((*at)->id, id) == 0) {
            scene *s = *at;
            *at = s->next;
            xe_report(env, "unloadScene %s %s", id, s->path);
            free(s->id);
            free(s->path);
            free(s);
            return;
        }
    }
    xe_error(env, "unloadScene %s: no such scene", id);
}

JNIEXPORT void XN(XESceneFilterManager, nativeRotateCamera)(JNIEnv *env, jobject thiz, jboolean front) {
    front_camera = front;
    xe_report(env, "rotateCamera front=%d", front);
}

JNIEXPORT void XN(XESceneFilterManager, nativeEnabledRecoreding)(JNIEnv *env, jobject thiz, jboolean enabled) {
    recording = enabled;
    xe_report(env, "recording %d", enabled);
}

JNIEXPORT void XN(XESceneFilterManager, nativeUpdateRelationLocationFrame)(JNIEnv *env, jobject thiz, jfloatArray frame, jstring sceneId) {
    char values[LINE], id[LINE];
    copy_floats(env, frame, relation_frame, 16);
    xe_floats(env, frame, values, sizeof values);
    xe_report(env, "relationLocation %s %s", cstr(env, sceneId, id, sizeof id), values);
}

JNIEXPORT void XN(XESceneFilterManager, nativeUpdateRelationLocationFrameWithTrackId)(JNIEnv *env, jobject thiz, jint trackId,
                                                                                     jfloatArray frame, jstring sceneId) {
    char values[LINE], id[LINE];
    relation_track_id = trackId;
    copy_floats(env, frame, relation_frame, 16);
    xe_floats(env, frame, values, sizeof values);
    xe_report(env, "relationLocation track %d %s %s", trackId, cstr(env, sceneId, id, sizeof id), values);
}

JNIEXPORT void XN(XESceneFilterManager, nativeTickTimeLineAndFrameSequence)(JNIEnv *env, jobject thiz, jfloat time, jint frame, jstring sceneId) {
    char id[LINE];
    tick_time = time;
    tick_frame = frame;
    xe_report(env, "tick %s %.3f %d", cstr(env, sceneId, id, sizeof id), time, frame);
}

/* An actor's place is known only to a real scene. */
JNIEXPORT jfloatArray XN(XESceneFilterManager, nativeGetActorLocationFrame)(JNIEnv *env, jobject thiz, jstring actorName) {
    char name[LINE];
    xe_report(env, "actorLocation %s", cstr(env, actorName, name, sizeof name));
    return NULL;
}

/* ---- messages, files, system events, script engine --------------------------------------- */

static int messages_registered;

JNIEXPORT void XN(XEMessageManager, nativeRegister)(JNIEnv *env, jclass cls) {
    messages_registered = 1;
    xe_report(env, "registerMessages");
}

/* The stand-in has no scripts of its own, so a registered app gets its message back. */
JNIEXPORT void XN(XEMessageManager, nativeReceived)(JNIEnv *env, jclass cls, jstring message) {
    char text[LINE];
    xe_report(env, "message %s", cstr(env, message, text, sizeof text));
    if (messages_registered) {
        jmethodID onMessage = (*env)->GetStaticMethodID(env, cls, "onMessage", "(Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, cls, onMessage, message);
    }
}

static char **search_paths;
static int search_path_count;

JNIEXPORT void XN(XEFileUtils, nativeAddSearchPath)(JNIEnv *env, jclass cls, jstring path) {
    char p[LINE];
    search_paths = realloc(search_paths, (search_path_count + 1) * sizeof *search_paths);
    search_paths[search_path_count++] = strdup(cstr(env, path, p, sizeof p));
    xe_report(env, "addSearchPath %s (%d)", p, search_path_count);
}

static int paused;

JNIEXPORT void XN(XESystemEventDispatcher, nativeCallResume)(JNIEnv *env, jclass cls) {
    paused = 0;
    xe_report(env, "resume");
}

JNIEXPORT void XN(XESystemEventDispatcher, nativeCallPause)(JNIEnv *env, jclass cls) {
    paused = 1;
    xe_report(env, "pause");
}

static jlong script_engine;

JNIEXPORT void XN(XEScriptEngineManager, nativeSetScriptEngine)(JNIEnv *env, jobject thiz, jlong engine) {
    script_engine = engine;
    xe_report(env, "setScriptEngine %s", engine != 0 ? "set" : "none");
}

JNIEXPORT void XN(XEScriptEngineManager, nativeRemoveScriptEngine)(JNIEnv *env, jobject thiz) {
    script_engine = 0;
    xe_report(env, "removeScriptEngine");
}

/* ---- sensors ----------------------------------------------------------------------------- */

static jobject sensor_context;
static float acceleration[3];
static float compass[4];

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_sensor_XESensorHelper_nativeSetContext(JNIEnv *env, jclass cls, jobject context) {
    if (sensor_context != NULL) {
        (*env)->DeleteGlobalRef(env, sensor_context);
    }
    sensor_context = context == NULL ? NULL : (*env)->NewGlobalRef(env, context);
    xe_report(env, "setContext %s", context == NULL ? "null" : "set");
}

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_sensor_XEAccelerometer_nativeOnSensorChanged(JNIEnv *env, jclass cls, jfloat x, jfloat y,
                                                                                              jfloat z, jlong timestamp) {
    acceleration[0] = x;
    acceleration[1] = y;
    acceleration[2] = z;
    xe_report(env, "accelerometer %.3f %.3f %.3f %lld", x, y, z, (long long) timestamp);
}

JNIEXPORT void JNICALL Java_com_dorviria_xeengine_sensor_XEAccelerometer_nativeSensorQuatUpdate(JNIEnv *env, jclass cls, jfloat w, jfloat x,
                                                                                               jfloat y, jfloat z) {
    compass[0] = w;
    compass[1] = x;
    compass[2] = y;
    compass[3] = z;
    xe_report(env, "compass %.4f %.4f %.4f %.4f", w, x, y, z);
}

/* ---- vision records: faces, bodies, expressions, objects --------------------------------- */

/* What the builder calls were given, as text; its address is the handle. */
typedef struct {
    size_t used;
    char text[LINE];
} record;

static jlong record_add(jlong handle, const char *fmt, ...) {
    record *r = handle != 0 ? (record *) (intptr_t) handle : calloc(1, sizeof *r);
    va_list ap;
    if (r->used > 0 && r->used < sizeof r->text) {
        r->text[r->used++] = ' ';
    }
    va_start(ap, fmt);
    if (r->used < sizeof r->text) {
        r->used += (size_t) vsnprintf(r->text + r->used, sizeof r->text - r->used, fmt, ap);
    }
    va_end(ap);
    return (jlong) (intptr_t) r;
}

static jlong record_floats(JNIEnv *env, jlong handle, const char *name, jfloatArray values) {
    char text[LINE];
    xe_floats(env, values, text, sizeof text);
    return record_add(handle, "%s=%s", name, text);
}

static jlong record_count(JNIEnv *env, jlong handle, const char *name, jfloatArray values) {
    return record_add(handle, "%s=%d", name, values == NULL ? 0 : (*env)->GetArrayLength(env, values));
}

/* Takes the records, reports them and frees them; null clears. A 0 handle is an empty slot. */
static void records_take(JNIEnv *env, const char *what, jlongArray handles) {
    if (handles == NULL) {
        xe_report(env, "%s cleared", what);
        return;
    }
    char text[LINE * 2];
    jsize n = (*env)->GetArrayLength(env, handles);
    jlong *h = (*env)->GetLongArrayElements(env, handles, NULL);
    size_t used = (size_t) snprintf(text, sizeof text, "%s %d", what, n);
    for (jsize i = 0; i < n; i++) {
        record *r = (record *) (intptr_t) h[i];
        if (used < sizeof text) {
            used += (size_t) snprintf(text + used, sizeof text - used, " [%s]", r != NULL ? r->text : "");
        }
        free(r);
    }
    (*env)->ReleaseLongArrayElements(env, handles, h, JNI_ABORT);
    xe_report(env, "%s", text);
}

#define FACE(name) JNICALL Java_com_dorviria_xeengine_xnative_XEFace_##name

JNIEXPORT jlong FACE(nativeSetType)(JNIEnv *env, jclass cls, jint type) {
    return record_add(0, "type=%d", type);
}

JNIEXPORT jlong FACE(nativeSetTrackId)(JNIEnv *env, jclass cls, jlong ptr, jint trackId) {
    return record_add(ptr, "track=%d", trackId);
}

JNIEXPORT jlong FACE(nativeSetEuler)(JNIEnv *env, jclass cls, jlong ptr, jfloat pitch, jfloat yaw, jfloat roll) {
    return record_add(ptr, "euler=%.2f,%.2f,%.2f", pitch, yaw, roll);
}

JNIEXPORT jlong FACE(nativeBounds)(JNIEnv *env, jclass cls, jlong ptr, jfloat b0, jfloat b1, jfloat b2, jfloat b3) {
    return record_add(ptr, "bounds=%.1f,%.1f,%.1f,%.1f", b0, b1, b2, b3);
}

JNIEXPORT jlong FACE(nativeLandMarks)(JNIEnv *env, jclass cls, jlong ptr, jfloatArray landmarks) {
    return record_count(env, ptr, "landmarks", landmarks);
}

JNIEXPORT jlong FACE(nativEexpression)(JNIEnv *env, jclass cls, jlong ptr, jint expression) {
    return record_add(ptr, "expression=%d", expression);
}

JNIEXPORT jlong FACE(nativeCameraMatrix)(JNIEnv *env, jclass cls, jlong ptr, jfloatArray matrix) {
    return record_count(env, ptr, "cameraMatrix", matrix);
}

JNIEXPORT jlong FACE(nativeRotationMatrix)(JNIEnv *env, jclass cls, jlong ptr, jfloatArray matrix) {
    return record_count(env, ptr, "rotationMatrix", matrix);
}

JNIEXPORT jlong FACE(nativeRotationVector)(JNIEnv *env, jclass cls, jlong ptr, jfloat x, jfloat y, jfloat z) {
    return record_add(ptr, "rotation=%.2f,%.2f,%.2f", x, y, z);
}

JNIEXPORT jlong FACE(nativeTranslationVector)(JNIEnv *env, jclass cls, jlong ptr, jfloat x, jfloat y, jfloat z) {
    return record_add(ptr, "translation=%.2f,%.2f,%.2f", x, y, z);
}

JNIEXPORT jlong FACE(nativeProjectionMatrix)(JNIEnv *env, jclass cls, jlong ptr, jfloatArray matrix) {
    return record_count(env, ptr, "projectionMatrix", matrix);
}

JNIEXPORT jlong FACE(nativeModelViewMatrix)(JNIEnv *env, jclass cls, jlong ptr, jfloatArray matrix) {
    return record_count(env, ptr, "modelViewMatrix", matrix);
}

JNIEXPORT jlong FACE(nativeFacerigStates)(JNIEnv *env, jclass cls, jlong ptr, jfloatArray states) {
    return record_count(env, ptr, "facerigStates", states);
}

JNIEXPORT void FACE(nativeSetFaces)(JNIEnv *env, jclass cls, jlongArray faces) {
    records_take(env, "faces", faces);
}

#define CV(cls, name) JNICALL Java_com_dorviria_xeengine_cv_##cls##_##name

JNIEXPORT jlong CV(CVBody, nativeSetBody)(JNIEnv *env, jclass cls, jfloatArray px, jfloatArray py, jfloatArray score) {
    jlong body = record_count(env, 0, "joints", px);
    body = record_floats(env, body, "x", px);
    body = record_floats(env, body, "y", py);
    return record_floats(env, body, "score", score);
}

JNIEXPORT void CV(CVBody, nativeSetBodys)(JNIEnv *env, jclass cls, jlongArray bodies) {
    records_take(env, "bodies", bodies);
}

JNIEXPORT jlong CV(CVExpression, nativeSetExpression)(JNIEnv *env, jclass cls, jint leftEye, jint rightEye, jint head,
                                                       jint neck, jint mouth) {
    return record_add(0, "leftEye=%d rightEye=%d head=%d neck=%d mouth=%d", leftEye, rightEye, head, neck, mouth);
}

JNIEXPORT void CV(CVExpression, nativeSetExpressions)(JNIEnv *env, jclass cls, jlongArray expressions) {
    records_take(env, "expressions", expressions);
}

JNIEXPORT jlong CV(CVObject, nativeSetObject)(JNIEnv *env, jclass cls, jstring type, jfloatArray bounds, jfloat score) {
    char t[LINE];
    jlong object = record_add(0, "type=%s score=%.2f", cstr(env, type, t, sizeof t), score);
    return record_floats(env, object, "bounds", bounds);
}

JNIEXPORT void CV(CVObject, nativeSetObjects)(JNIEnv *env, jclass cls, jlongArray objects) {
    records_take(env, "objects", objects);
}

/* Hands come as the Java beans themselves: their gesture types and landmark counts are reported. */
JNIEXPORT void XN(XEHand, nativeSetHands)(JNIEnv *env, jclass cls, jobject hands) {
    if (hands == NULL) {
        xe_report(env, "hands cleared");
        return;
    }
    jclass list = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    jclass handClass = (*env)->FindClass(env, "com/dorviria/xeengine/bean/XEHandInfo");
    jfieldID gesturesField = (*env)->GetFieldID(env, handClass, "gestures", "Ljava/util/ArrayList;");
    jfieldID landmarksField = (*env)->GetFieldID(env, handClass, "landmarks", "Ljava/util/ArrayList;");
    jclass gestureClass = (*env)->FindClass(env, "com/dorviria/xeengine/bean/XEGestureInfo");
    jfieldID typeField = (*env)->GetFieldID(env, gestureClass, "type", "Ljava/lang/String;");

    char text[LINE];
    jint n = (*env)->CallIntMethod(env, hands, size);
    size_t used = (size_t) snprintf(text, sizeof text, "hands %d", n);
    for (jint i = 0; i < n && used < sizeof text; i++) {
        jobject hand = (*env)->CallObjectMethod(env, hands, get, i);
        jobject gestures = hand == NULL ? NULL : (*env)->GetObjectField(env, hand, gesturesField);
        jobject landmarks = hand == NULL ? NULL : (*env)->GetObjectField(env, hand, landmarksField);
        used += (size_t) snprintf(text + used, sizeof text - used, " [landmarks=%d gestures=",
                landmarks == NULL ? 0 : (*env)->CallIntMethod(env, landmarks, size));
        jint g = gestures == NULL ? 0 : (*env)->CallIntMethod(env, gestures, size);
        for (jint j = 0; j < g && used < sizeof text; j++) {
            char type[256];
            jobject gesture = (*env)->CallObjectMethod(env, gestures, get, j);
            jstring t = gesture == NULL ? NULL : (jstring) (*env)->GetObjectField(env, gesture, typeField);
            used += (size_t) snprintf(text + used, sizeof text - used, j ? ",%s" : "%s", cstr(env, t, type, sizeof type));
        }
        if (used < sizeof text) {
            used += (size_t) snprintf(text + used, sizeof text - used, "]");
        }
    }
    xe_report(env, "%s", text);
}

static void segment(JNIEnv *env, jbyteArray data, jint num, jint height, jint width) {
    int set = 0;
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (n > num) {
        n = num;
    }
    jbyte *bytes = n > 0 ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    for (jsize i = 0; i < n; i++) {
        set += bytes[i] != 0;
    }
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    xe_report(env, "segment %d %dx%d set=%d", num, width, height, set);
}

JNIEXPORT void XN(XESegment, nativeSetSegment)(JNIEnv *env, jclass cls, jbyteArray data, jint num, jint height, jint width) {
    segment(env, data, num, height, width);
}

JNIEXPORT void XN(XESegment, nativeSetSegment2)(JNIEnv *env, jclass cls, jbyteArray data, jint num, jint height, jint width) {
    segment(env, data, num, height, width);
}

/* ---- AR elements ------------------------------------------------------------------------- */

typedef struct element {
    char name[LINE];
    jboolean hidden;
    float location[3];
    float matrix[16];
    float scale[3];
    float screen[2];
    float rotation[3];
    float outline_width;
    float outline_color[4];
    int animations;
    int playing;
    struct element *next;
} element;

static element *elements;
static float camera_dir[3];
static int fxaa;
static int ssaa;

#define AR(name) JNICALL Java_com_dorviria_xeengine_xnative_XEArElement_##name

/* Only live handles are acted on: a deleted or unknown one is reported and ignored. */
static element *find_element(JNIEnv *env, jlong ptr, const char *call) {
    for (element *e = elements; e != NULL; e = e->next) {
        if ((jlong) (intptr_t) e == ptr) {
            return e;
        }
    }
    xe_error(env, "%s: no element %lld", call, (long long) ptr);
    return NULL;
}

/* The element's name is the file name of its path. */
static jlong create_element(JNIEnv *env, const char *kind, jstring path) {
    char p[LINE];
    cstr(env, path, p, sizeof p);
    const char *slash = strrchr(p, '/');
    element *e = calloc(1, sizeof *e);
    snprintf(e->name, sizeof e->name, "%s", slash != NULL ? slash + 1 : p);
    e->scale[0] = e->scale[1] = e->scale[2] = 1.0f;
    e->playing = -1;
    e->next = elements;
    elements = e;
    xe_report(env, "create%s %s -> %s", kind, p, e->name);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jstring AR(nativeInitScene)(JNIEnv *env, jclass cls, jboolean isPush) {
    xe_report(env, "initScene push=%d", isPush);
    return NULL;
}

JNIEXPORT void AR(natvieDestroyScene)(JNIEnv *env, jclass cls) {
    xe_report(env, "destroyScene");
}

JNIEXPORT void AR(nativeSetCameraDir)(JNIEnv *env, jclass cls, jfloatArray dir) {
    char values[LINE];
    copy_floats(env, dir, camera_dir, 3);
    xe_floats(env, dir, values, sizeof values);
    xe_report(env, "cameraDir %s", values);
}

JNIEXPORT jlong AR(nativeCreateModelElement)(JNIEnv *env, jclass cls, jstring path) {
    return create_element(env, "Model", path);
}

JNIEXPORT jlong AR(nativeCreateParticleElement)(JNIEnv *env, jclass cls, jstring path) {
    return create_element(env, "Particle", path);
}

/*
 * translate(pos) x rotate(rotate) x scale, column-major as GL takes it. rotate holds degrees about
 * x, y and z, applied in that order. dir, the camera direction, does not enter the matrix.
 */
JNIEXPORT jfloatArray AR(nativeGetMatrix)(JNIEnv *env, jclass cls, jfloatArray dir, jfloatArray rotate, jfloat scale,
                                          jfloatArray pos) {
    float r[3], p[3], m[16] = {0};
    copy_floats(env, rotate, r, 3);
    copy_floats(env, pos, p, 3);
    double ax = r[0] * M_PI / 180, ay = r[1] * M_PI / 180, az = r[2] * M_PI / 180;
    double cx = cos(ax), sx = sin(ax), cy = cos(ay), sy = sin(ay), cz = cos(az), sz = sin(az);
    /* R = Rz * Ry * Rx, stored by columns. */
    double rot[3][3] = {
            {cz * cy, sz * cy, -sy},
            {cz * sy * sx - sz * cx, sz * sy * sx + cz * cx, cy * sx},
            {cz * sy * cx + sz * sx, sz * sy * cx - cz * sx, cy * cx}};
    for (int col = 0; col < 3; col++) {
        for (int row = 0; row < 3; row++) {
            m[col * 4 + row] = (float) (rot[col][row] * scale);
        }
    }
    m[12] = p[0];
    m[13] = p[1];
    m[14] = p[2];
    m[15] = 1.0f;
    jfloatArray result = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, result, 0, 16, m);
    xe_report(env, "getMatrix scale %.2f", scale);
    return result;
}

JNIEXPORT void AR(nativeSetFXAAEnabled)(JNIEnv *env, jclass cls, jboolean enabled) {
    fxaa = enabled;
    xe_report(env, "fxaa %d", enabled);
}

JNIEXPORT void AR(nativeSetSSAAEnabled)(JNIEnv *env, jclass cls, jboolean enabled) {
    ssaa = enabled;
    xe_report(env, "ssaa %d", enabled);
}

JNIEXPORT void AR(nativeAddAnimation)(JNIEnv *env, jobject thiz, jlong ptr, jstring path, jboolean isLoop) {
    char p[LINE];
    element *e = find_element(env, ptr, "addAnimation");
    if (e != NULL) {
        e->animations++;
        xe_report(env, "addAnimation %s %s loop=%d (%d)", e->name, cstr(env, path, p, sizeof p), isLoop, e->animations);
    }
}

JNIEXPORT void AR(nativePlayAnimation)(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    element *e = find_element(env, ptr, "playAnimation");
    if (e != NULL) {
        e->playing = index;
        xe_report(env, "playAnimation %s %d", e->name, index);
    }
}

JNIEXPORT void AR(nativeRemoveAnimWrapper)(JNIEnv *env, jclass cls, jlong ptr, jstring path) {
    char p[LINE];
    element *e = find_element(env, ptr, "removeAnimation");
    if (e != NULL && e->animations > 0) {
        e->animations--;
        xe_report(env, "removeAnimation %s %s (%d)", e->name, cstr(env, path, p, sizeof p), e->animations);
    }
}

JNIEXPORT void AR(nativeRemoveAnimWrapperForAddIndex)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    element *e = find_element(env, ptr, "removeAnimationAt");
    if (e != NULL && index >= 0 && index < e->animations) {
        e->animations--;
        xe_report(env, "removeAnimationAt %s %d (%d)", e->name, index, e->animations);
    }
}

JNIEXPORT void AR(nativeRemoveAllAnimWrapper)(JNIEnv *env, jclass cls, jlong ptr) {
    element *e = find_element(env, ptr, "removeAllAnimations");
    if (e != NULL) {
        e->animations = 0;
        e->playing = -1;
        xe_report(env, "removeAllAnimations %s", e->name);
    }
}

JNIEXPORT void AR(nativeAutoSizeFit)(JNIEnv *env, jobject thiz, jlong ptr) {
    element *e = find_element(env, ptr, "autoSizeFit");
    if (e != NULL) {
        xe_report(env, "autoSizeFit %s", e->name);
    }
}

JNIEXPORT void AR(nativeAutoSizeFitWithScale)(JNIEnv *env, jobject thiz, jlong ptr, jfloat scale) {
    element *e = find_element(env, ptr, "autoSizeFit");
    if (e != NULL) {
        xe_report(env, "autoSizeFit %s %.2f", e->name, scale);
    }
}

/* Fitting to the screen needs the real scene's projection. */
JNIEXPORT jfloatArray AR(nativeFitToScreenRectangles)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray min, jfloatArray max,
                                                      jfloatArray loc) {
    element *e = find_element(env, ptr, "fitToScreen");
    if (e != NULL) {
        xe_report(env, "fitToScreen %s", e->name);
    }
    return NULL;
}

JNIEXPORT void AR(nativePlay)(JNIEnv *env, jobject thiz, jlong ptr) {
    element *e = find_element(env, ptr, "play");
    if (e != NULL) {
        xe_report(env, "play %s", e->name);
    }
}

JNIEXPORT void AR(nativeSetHidden)(JNIEnv *env, jobject thiz, jlong ptr, jboolean hidden) {
    element *e = find_element(env, ptr, "setHidden");
    if (e != NULL) {
        e->hidden = hidden;
        xe_report(env, "setHidden %s %d", e->name, hidden);
    }
}

JNIEXPORT jboolean AR(nativeIsHidden)(JNIEnv *env, jobject thiz, jlong ptr) {
    element *e = find_element(env, ptr, "isHidden");
    return e != NULL && e->hidden ? JNI_TRUE : JNI_FALSE;
}

/* Copies a Java array into one of the element's fields and reports it. */
static void element_floats(JNIEnv *env, element *e, const char *call, jfloatArray values, float *field, int max) {
    char text[LINE];
    copy_floats(env, values, field, max);
    xe_floats(env, values, text, sizeof text);
    xe_report(env, "%s %s %s", call, e->name, text);
}

JNIEXPORT void AR(nativeSetElementLocation)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray loc) {
    element *e = find_element(env, ptr, "setLocation");
    if (e != NULL) {
        element_floats(env, e, "setLocation", loc, e->location, 3);
    }
}

JNIEXPORT jfloatArray AR(nativeGetElementLocation)(JNIEnv *env, jobject thiz, jlong ptr) {
    element *e = find_element(env, ptr, "getLocation");
    if (e == NULL) {
        return NULL;
    }
    jfloatArray result = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, result, 0, 3, e->location);
    return result;
}

JNIEXPORT void AR(nativeSetElementMatrix)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray matrix) {
    element *e = find_element(env, ptr, "setMatrix");
    if (e != NULL) {
        element_floats(env, e, "setMatrix", matrix, e->matrix, 16);
    }
}

JNIEXPORT void AR(nativeSetElementScale)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray scale) {
    element *e = find_element(env, ptr, "setScale");
    if (e != NULL) {
        element_floats(env, e, "setScale", scale, e->scale, 3);
    }
}

JNIEXPORT void AR(nativeSetScreenLocation)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray location) {
    element *e = find_element(env, ptr, "setScreenLocation");
    if (e != NULL) {
        element_floats(env, e, "setScreenLocation", location, e->screen, 2);
    }
}

JNIEXPORT jstring AR(nativeGetElementName)(JNIEnv *env, jobject thiz, jlong ptr) {
    element *e = find_element(env, ptr, "getName");
    return e == NULL ? NULL : (*env)->NewStringUTF(env, e->name);
}

JNIEXPORT void AR(nativeDeleteElement)(JNIEnv *env, jclass cls, jlong ptr) {
    for (element **at = &elements; *at != NULL; at = &(*at)->next) {
        if ((jlong) (intptr_t) *at == ptr) {
            element *e = *at;
            *at = e->next;
            xe_report(env, "deleteElement %s", e->name);
            free(e);
            return;
        }
    }
    xe_error(env, "deleteElement: no element %lld", (long long) ptr);
}

static void rotate_element(JNIEnv *env, jlong ptr, int axis, jfloat degrees) {
    static const char *calls[] = {"rotateX", "rotateY", "rotateZ"};
    element *e = find_element(env, ptr, calls[axis]);
    if (e != NULL) {
        e->rotation[axis] += degrees;
        xe_report(env, "%s %s %.2f (%.2f)", calls[axis], e->name, degrees, e->rotation[axis]);
    }
}

JNIEXPORT void AR(nativeRotateX)(JNIEnv *env, jclass cls, jlong ptr, jfloat value) {
    rotate_element(env, ptr, 0, value);
}

JNIEXPORT void AR(nativeRotateY)(JNIEnv *env, jclass cls, jlong ptr, jfloat value) {
    rotate_element(env, ptr, 1, value);
}

JNIEXPORT void AR(nativeRotateZ)(JNIEnv *env, jclass cls, jlong ptr, jfloat value) {
    rotate_element(env, ptr, 2, value);
}

JNIEXPORT void AR(nativeSetOutLine)(JNIEnv *env, jclass cls, jlong ptr, jfloat width, jfloatArray color) {
    char text[LINE];
    element *e = find_element(env, ptr, "setOutline");
    if (e != NULL) {
        e->outline_width = width;
        copy_floats(env, color, e->outline_color, 4);
        xe_floats(env, color, text, sizeof text);
        xe_report(env, "setOutline %s %.2f %s", e->name, width, text);
    }
}
