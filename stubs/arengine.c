/*
 * Stand-in for libarengine.so, the maker's AR module, which is not here and is not rebuilt. It
 * binds ARCore's native methods: one module instance whose handle the engine registers, and the
 * projection, camera view matrix and anchors that the AR session hands it, kept and reported
 * through the engine stand-in's log.
 */
#include <jni.h>
#include <stdint.h>

#include "xeengine.h"

#define ARCORE(name) JNICALL Java_com_dorviria_xeengine_ar_ARCore_##name
#define LINE 4096

typedef struct {
    float projection[16];
    float view_matrix[16];
    int anchor_count;
    int listening;
} ar_module;

static ar_module module;

static void keep_matrix(JNIEnv *env, const char *what, jfloatArray values, float *out) {
    char text[LINE];
    (*env)->GetFloatArrayRegion(env, values, 0, 16, out);
    xe_floats(env, values, text, sizeof text);
    xe_report(env, "ar %s %s", what, text);
}

JNIEXPORT jlong ARCORE(nGetInstance)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) &module;
}

JNIEXPORT void ARCORE(nProjection)(JNIEnv *env, jclass cls, jfloatArray projections) {
    keep_matrix(env, "projection", projections, module.projection);
}

JNIEXPORT void ARCORE(nCameraViewMatrix)(JNIEnv *env, jclass cls, jfloatArray matrix) {
    keep_matrix(env, "viewMatrix", matrix, module.view_matrix);
}

JNIEXPORT void ARCORE(nSetAnchorList)(JNIEnv *env, jclass cls, jfloatArray anchors, jdoubleArray anchorIds) {
    module.anchor_count = anchorIds == NULL ? 0 : (*env)->GetArrayLength(env, anchorIds);
    xe_report(env, "ar anchors %d ids, %d floats", module.anchor_count, (*env)->GetArrayLength(env, anchors));
}

JNIEXPORT void ARCORE(nSetListener)(JNIEnv *env, jclass cls) {
    module.listening = 1;
    xe_report(env, "ar listener set");
}
