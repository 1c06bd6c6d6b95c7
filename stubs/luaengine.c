/*
 * Stand-in for libluaengine.so, the maker's Lua script engine, which is not here and is not
 * rebuilt. It hands the work on to Debian's Lua 5.4: XELuaEngine's handle is a lua_State with the
 * standard libraries, Lua's print goes to XELogger.printForCPP and Lua errors to
 * XELogger.printErrorForCPP, and ScriptBridge's calls cross between Java and Lua both ways. The
 * secret key is kept; the stand-in runs plain scripts and decodes nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <lauxlib.h>
#include <lua.h>
#include <lualib.h>

#define LUA_ENGINE(name) JNICALL Java_com_dorviria_xeengine_lua_XELuaEngine_##name
#define BRIDGE(name) JNICALL Java_com_dorviria_xeengine_script_ScriptBridge_##name

/* The state of the last getNative: ScriptBridge's calls, which name no state, run in it. */
static lua_State *current;
/* The JNIEnv of the native call that is running Lua now. */
static JNIEnv *current_env;
static char *secret_key;

static jstring jstr(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static void logger(const char *method, const char *text) {
    JNIEnv *env = current_env;
    jclass cls = (*env)->FindClass(env, "com/dorviria/xeengine/XELogger");
    jmethodID print = (*env)->GetStaticMethodID(env, cls, method, "(Ljava/lang/String;)V");
    jstring s = jstr(env, text);
    (*env)->CallStaticVoidMethod(env, cls, print, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

/* Reports a failed load or call with Lua's message, which it pops. */
static int checked(lua_State *L, int status) {
    if (status != LUA_OK) {
        logger("printErrorForCPP", lua_tostring(L, -1));
        lua_pop(L, 1);
    }
    return status;
}

/* Lua's print: the values, tab-separated, as one line. */
static int print(lua_State *L) {
    int n = lua_gettop(L);
    luaL_Buffer b;
    luaL_buffinit(L, &b);
    for (int i = 1; i <= n; i++) {
        if (i > 1) {
            luaL_addchar(&b, '\t');
        }
        luaL_tolstring(L, i, NULL);
        luaL_addvalue(&b);
    }
    luaL_pushresult(&b);
    logger("printForCPP", lua_tostring(L, -1));
    return 0;
}

static jclass bridge_class(JNIEnv *env) {
    return (*env)->FindClass(env, "com/dorviria/xeengine/script/ScriptBridge");
}

/* ScriptBridge.call(handler, action, message) from Lua: the Java handler's String, or nil. */
static int bridge_call(lua_State *L) {
    JNIEnv *env = current_env;
    jclass cls = bridge_class(env);
    jmethodID call = (*env)->GetStaticMethodID(env, cls, "luaCallJava",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring result = (jstring) (*env)->CallStaticObjectMethod(env, cls, call,
            jstr(env, luaL_checkstring(L, 1)), jstr(env, luaL_checkstring(L, 2)), jstr(env, luaL_optstring(L, 3, NULL)));
    if ((*env)->ExceptionCheck(env) || result == NULL) {
        lua_pushnil(L);
        return 1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
    lua_pushstring(L, chars);
    (*env)->ReleaseStringUTFChars(env, result, chars);
    return 1;
}

/*
 * ScriptBridge.callAsync(handler, action, message, function) from Lua: the function is kept in the
 * registry, and its reference is the callback pointer that Java hands back to nativeCallback.
 */
static int bridge_call_async(lua_State *L) {
    JNIEnv *env = current_env;
    luaL_checktype(L, 4, LUA_TFUNCTION);
    lua_pushvalue(L, 4);
    int ref = luaL_ref(L, LUA_REGISTRYINDEX);
    jclass cls = bridge_class(env);
    jmethodID call = (*env)->GetStaticMethodID(env, cls, "luaCallJavaAsync",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V");
    (*env)->CallStaticVoidMethod(env, cls, call, jstr(env, luaL_checkstring(L, 1)),
            jstr(env, luaL_checkstring(L, 2)), jstr(env, luaL_optstring(L, 3, NULL)), (jlong) ref);
    return 0;
}

static const luaL_Reg bridge_functions[] = {
        {"call", bridge_call},
        {"callAsync", bridge_call_async},
        {NULL, NULL}};

JNIEXPORT jlong LUA_ENGINE(nativeCreate)(JNIEnv *env, jobject thiz) {
    lua_State *L = luaL_newstate();
    luaL_openlibs(L);
    lua_register(L, "print", print);
    luaL_newlib(L, bridge_functions);
    lua_setglobal(L, "ScriptBridge");
    current = L;
    return (jlong) (intptr_t) L;
}

JNIEXPORT void LUA_ENGINE(nativeDestroy)(JNIEnv *env, jobject thiz, jlong ptr) {
    lua_State *L = (lua_State *) (intptr_t) ptr;
    if (L == current) {
        current = NULL;
    }
    lua_close(L);
}

JNIEXPORT void LUA_ENGINE(nativeSetSecretKey)(JNIEnv *env, jobject thiz, jlong ptr, jstring key) {
    free(secret_key);
    secret_key = NULL;
    if (key != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
        secret_key = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, key, chars);
    }
}

/* Loads a chunk from a string (fromFile 0) or a file, and runs it. */
static void run(JNIEnv *env, jlong ptr, jstring source, int fromFile) {
    lua_State *L = (lua_State *) (intptr_t) ptr;
    const char *chars = (*env)->GetStringUTFChars(env, source, NULL);
    current_env = env;
    if (checked(L, fromFile ? luaL_loadfile(L, chars) : luaL_loadstring(L, chars)) == LUA_OK) {
        checked(L, lua_pcall(L, 0, 0, 0));
    }
    (*env)->ReleaseStringUTFChars(env, source, chars);
}

JNIEXPORT void LUA_ENGINE(nativeExecuteScriptString)(JNIEnv *env, jobject thiz, jlong ptr, jstring script) {
    run(env, ptr, script, 0);
}

JNIEXPORT void LUA_ENGINE(nativeExecuteScriptFile)(JNIEnv *env, jobject thiz, jlong ptr, jstring file) {
    run(env, ptr, file, 1);
}

JNIEXPORT void LUA_ENGINE(nativeStartGameScriptFile)(JNIEnv *env, jobject thiz, jlong ptr, jstring file) {
    run(env, ptr, file, 1);
}

/* Pushes the Lua function handler.action of the current state (nil if there is none); 0 when there is no state. */
static int push_action(JNIEnv *env, jstring handler, jstring action) {
    if (current == NULL) {
        return 0;
    }
    const char *h = (*env)->GetStringUTFChars(env, handler, NULL);
    const char *a = (*env)->GetStringUTFChars(env, action, NULL);
    current_env = env;
    // Indexing a missing handler here, outside a protected call, would abort: nil is pushed
    // instead, and calling it fails inside lua_pcall.
    if (lua_getglobal(current, h) == LUA_TTABLE) {
        lua_getfield(current, -1, a);
    } else {
        lua_pushnil(current);
    }
    lua_remove(current, -2);
    (*env)->ReleaseStringUTFChars(env, handler, h);
    (*env)->ReleaseStringUTFChars(env, action, a);
    return 1;
}

static void push_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) {
        lua_pushnil(current);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    lua_pushstring(current, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* handler.action(message) in Lua; its result as a string, or null. */
JNIEXPORT jstring BRIDGE(nativeJavaCallLua)(JNIEnv *env, jclass cls, jstring handler, jstring action, jstring message) {
    if (!push_action(env, handler, action)) {
        return NULL;
    }
    push_jstring(env, message);
    if (checked(current, lua_pcall(current, 1, 1, 0)) != LUA_OK) {
        return NULL;
    }
    jstring result = jstr(env, lua_tostring(current, -1));
    lua_pop(current, 1);
    return result;
}

/* The reply function given to an async call: its message goes to luaCallbackForNative with the call id. */
static int reply(lua_State *L) {
    JNIEnv *env = current_env;
    jclass cls = bridge_class(env);
    jmethodID callback = (*env)->GetStaticMethodID(env, cls, "luaCallbackForNative",
            "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, callback, jstr(env, luaL_optstring(L, 1, NULL)),
            jstr(env, lua_tostring(L, lua_upvalueindex(1))));
    return 0;
}

/* handler.action(message, reply) in Lua, where reply(answer) answers the call with this id. */
JNIEXPORT void BRIDGE(nativeJavaAsyncCallLua)(JNIEnv *env, jclass cls, jstring handler, jstring action, jstring message,
                                              jstring callId) {
    if (!push_action(env, handler, action)) {
        return;
    }
    push_jstring(env, message);
    push_jstring(env, callId);
    lua_pushcclosure(current, reply, 1);
    checked(current, lua_pcall(current, 2, 0, 0));
}

/* Calls the Lua function that a callAsync from Lua left in the registry. */
JNIEXPORT void BRIDGE(nativeCallback)(JNIEnv *env, jclass cls, jlong callback, jstring message) {
    if (current == NULL) {
        return;
    }
    current_env = env;
    lua_rawgeti(current, LUA_REGISTRYINDEX, (lua_Integer) callback);
    push_jstring(env, message);
    checked(current, lua_pcall(current, 1, 0, 0));
}

JNIEXPORT void BRIDGE(nativeDeleteCallbackFunc)(JNIEnv *env, jclass cls, jlong callback) {
    if (current != NULL) {
        luaL_unref(current, LUA_REGISTRYINDEX, (int) callback);
    }
}
