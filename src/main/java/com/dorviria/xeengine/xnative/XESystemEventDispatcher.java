/*
 * Static pass-throughs tell native code that the app resumed or paused; they call it directly,
 * with no queuing.
 */
package com.dorviria.xeengine.xnative;

/**
 * 系统事件分发器
 *
 */
public final class XESystemEventDispatcher {
    public static void callResume() {
        nativeCallResume();
    }

    public static void callPause() {
        nativeCallPause();
    }

    private native static void nativeCallResume();
    private native static void nativeCallPause();
}
