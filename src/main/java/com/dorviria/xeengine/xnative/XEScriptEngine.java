/*
 * Contract for a script engine whose native handle, from getNative, XEScriptEngineManager
 * registers with native code and later clears.
 */
package com.dorviria.xeengine.xnative;

public interface XEScriptEngine {

    long getNative();

    void clearNative();

    void setSecretKey(String secretKey);

    void executeScriptString(String script);

    void executeScriptFile(String scriptFile);

    void startGameScriptFile(String scriptFile);
}
