/*
 * Stand-in for the maker's native engine: what libxeengine.so offers the other stand-ins
 * (libarengine, libluaengine) that link it.
 */
#ifndef XEENGINE_STANDIN_H
#define XEENGINE_STANDIN_H

#include <jni.h>
#include <stddef.h>

/* One line on standard error while logging is enabled, and to XELogger's print hook while it is set. */
void xe_report(JNIEnv *env, const char *fmt, ...);
/* Like xe_report, but to XELogger's error hook. */
void xe_error(JNIEnv *env, const char *fmt, ...);
/* Writes the values of a float array as "[a,b,c]" ("null" for null) into out. */
void xe_floats(JNIEnv *env, jfloatArray array, char *out, size_t size);

#endif
