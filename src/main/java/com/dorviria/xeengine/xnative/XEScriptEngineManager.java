/*
 * A lazily created shared instance registers a script engine's native handle with native code,
 * then removes it again and clears the engine's own handle.
 */
package com.dorviria.xeengine.xnative;

public final class XEScriptEngineManager {
    static XEScriptEngineManager scriptEngineManager;

    public static XEScriptEngineManager getInstance() {
        if (scriptEngineManager == null) {
            scriptEngineManager = new XEScriptEngineManager();
        }
        return scriptEngineManager;
    }


    public XEScriptEngineManager() {
    }

    public void setScriptEngine(XEScriptEngine scriptEngine) {
        nativeSetScriptEngine(scriptEngine.getNative());
    }

    public void removeScriptEngine(XEScriptEngine scriptEngine) {
        // Native removal runs first and takes no argument; the passed engine is used only to clear
        // its handle afterward.
        nativeRemoveScriptEngine();
        scriptEngine.clearNative();
    }

    private native void nativeSetScriptEngine(long scriptEngine);

    private native void nativeRemoveScriptEngine();
}
