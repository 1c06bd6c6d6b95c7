/*
 * Wraps one native Lua script state behind a lazily created singleton. getNative creates the state
 * on its first call and caches the pointer. Every script and key method goes through getNative, so
 * calling one after clearNative creates a fresh state. clearNative destroys the state and resets
 * the pointer to 0, the value that means no state exists.
 */
package com.dorviria.xeengine.lua;

import com.dorviria.xeengine.xnative.XEScriptEngine;

/**
 * The Lua script engine of libluaengine. The native state is made by the first getNative and
 * closed by clearNative; scripts run in the state that getNative gives.
 */
public final class XELuaEngine implements XEScriptEngine {
    /**
     * Initialization-on-demand holder: the instance is built when getInstance first touches this
     * class, and class initialization runs only once.
     */
    private static class Holder {
        private static final XELuaEngine sInstance = new XELuaEngine();
    }

    public static XELuaEngine getInstance() {
        return Holder.sInstance;
    }

    /**
     * 0 means no native state; getNative and clearNative are the only places that write it.
     */
    private long mNativePtr;

    private XELuaEngine() {
    }

    @Override
    public long getNative() {
        if (mNativePtr == 0) {
            mNativePtr = nativeCreate();
        }
        return mNativePtr;
    }

    @Override
    public void clearNative() {
        // The guard makes a second clearNative a no-op instead of passing pointer 0 to
        // nativeDestroy.
        if (mNativePtr != 0) {
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
    }

    @Override
    public void setSecretKey(String secretKey) {
        nativeSetSecretKey(getNative(), secretKey);
    }

    @Override
    public void executeScriptString(String script) {
        nativeExecuteScriptString(getNative(), script);
    }

    @Override
    public void executeScriptFile(String scriptFile) {
        nativeExecuteScriptFile(getNative(), scriptFile);
    }

    @Override
    public void startGameScriptFile(String scriptFile) {
        nativeStartGameScriptFile(getNative(), scriptFile);
    }

    private native long nativeCreate();
    private native void nativeDestroy(long ptr);
    private native void nativeSetSecretKey(long ptr, String secretKey);
    private native void nativeExecuteScriptString(long ptr, String script);
    private native void nativeExecuteScriptFile(long ptr, String scriptFile);
    private native void nativeStartGameScriptFile(long ptr, String scriptFile);
}
