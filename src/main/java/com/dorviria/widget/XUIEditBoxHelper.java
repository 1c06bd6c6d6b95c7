package com.dorviria.widget;

/**
 * XE3DEngine.endEngine releases the edit boxes through this helper. Nothing in this library opens
 * one, so there is nothing to release yet.
 */
public class XUIEditBoxHelper {
    public static void release() {
    }
}
