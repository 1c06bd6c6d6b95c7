/*
 * Forwards a search path to the native file layer, unchanged and unchecked.
 */
package com.dorviria.xeengine.xnative;

/**
 * disc 文件操作类
 */
public final class XEFileUtils {
    public static void        addSearchPath(String relationSearchPath) {
        nativeAddSearchPath(relationSearchPath);
    }

    private static native void nativeAddSearchPath(String path);
}
