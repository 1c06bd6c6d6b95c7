/*
 * Static logging helper that prefixes each message with "[JAVA]" and writes it at error level
 * under the "[XENGINE]" tag. The enable flag gates d, stack trace printing and the mark/check
 * timing pair, while e always logs. mark stores a timestamp per name, and check logs and returns
 * the milliseconds elapsed since then.
 */
package com.dorviria.test;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger {
    private final static String JAVA_TAG = "[JAVA]";
    private static final String ENGINE_TAG = "[XENGINE]";
    private static boolean enable = false;
    private static Map<String, Long> sPointMap;

    public static void setEnable(boolean enable) {
        Logger.enable = enable;
    }

    /**
     * Logs only when enabled, and writes through Log.e just like e.
     */
    public static void d(Object... params) {
        if (enable) {
            Log.e(ENGINE_TAG, appendStr(params));
        }
    }

    public static void e(Object... params) {
        Log.e(ENGINE_TAG, appendStr(params));
    }

    public static void printStakeTrace(Throwable pThrowable) {
        if (enable && pThrowable != null) {
            pThrowable.printStackTrace();
        }
    }

    /**
     * Appends a space after every parameter, so ("a", null, 3) gives "[JAVA]a null 3 "; a null
     * array gives "[JAVA]null ".
     */
    private static String appendStr(Object... params) {
        StringBuilder sb = new StringBuilder();
        sb.append(JAVA_TAG);

        if (params == null) {
            sb.append("null ");
            return sb.toString();
        }

        for (Object param : params) {
            sb.append(param == null ? "null" : param.toString()).append(" ");
        }
        return sb.toString();
    }

    public static void mark(String pMark) {
        if (!enable) {
            return;
        }
        // The map is created on the first enabled mark, before the name is checked.
        if (null == sPointMap) {
            sPointMap = new HashMap<>();
        }

        if (TextUtils.isEmpty(pMark)) {
            throw new IllegalArgumentException("mark should not be null");
        }

        sPointMap.put(pMark, System.currentTimeMillis());
    }

    public static long check(String pMark) {
        if (!enable) {
            return 0;
        }
        if (null == sPointMap) {
            throw new IllegalArgumentException("please mark point first");
        }

        if (TextUtils.isEmpty(pMark)) {
            throw new IllegalArgumentException("mark should not be null");
        }

        Long markTime = sPointMap.get(pMark);
        // A name that was never marked counts from 0, so the result is the current epoch time in
        // milliseconds.
        long timeConsumed = System.currentTimeMillis() - (markTime == null ? 0 : markTime);
        e("time consume with mark_" + pMark + "===> " + timeConsumed + " mm");
        return timeConsumed;
    }
}
