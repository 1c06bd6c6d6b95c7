/*
 * Static front end for sensor control. init stores the application context and passes it to native
 * code, and getAccelerometer lazily builds a single XEAccelerometer from that context. The enable
 * calls record the requested state in sAccelerometerEnabled and sCompassEnabled, so onResume can
 * restore it after onPause disables everything. init must run before any sensor call, or
 * getAccelerometer throws NullPointerException.
 */
package com.dorviria.xeengine.sensor;

import android.content.Context;
import android.os.Build;

public class XESensorHelper {

    private static Context sContext;
    private static boolean sAccelerometerEnabled;
    private static boolean sCompassEnabled;
    private static XEAccelerometer sAccelerometer;

    /**
     * Before enabling sensors, should call this function to init the helper.
     * @param context The context.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new NullPointerException("The Context is null");
        }
        sContext = context.getApplicationContext();
        nativeSetContext(sContext);
    }

    public static void onPause() {
        // Only unregisters listeners; the enabled flags keep their values for onResume.
        getAccelerometer().disable();
    }

    public static void onResume() {
        getAccelerometer().enableAccelerometer(sAccelerometerEnabled);
        getAccelerometer().enableCompass(sCompassEnabled);
    }

    public static void release() {
        XESensorHelper.getAccelerometer().disable();
        XESensorHelper.getAccelerometer().release();
        // Clearing the reference means the next sensor call builds a new XEAccelerometer from
        // sContext.
        sAccelerometer = null;
    }

    public static void enableAccelerometer(boolean enabled) {
        sAccelerometerEnabled = enabled;
        getAccelerometer().enableAccelerometer(enabled);
    }

    public static void enebaleCompassEnabled(boolean enabled) {
        sCompassEnabled = enabled;
        getAccelerometer().enableCompass(enabled);
    }

    public static void setAccelerometerInterval(float interval) {
        getAccelerometer().setAccelerometerInterval(interval);
    }

    public static void setCompassInterval(float interval) {
        getAccelerometer().setCompassInterval(interval);
    }

    /**
     * Produces e.g. "[Platform] Android [BRAND] b [Model] m [System Version] 30", using the SDK
     * level number, not a release name.
     */
    public static String getDeviceInfo(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("[Platform] Android");
    	sb.append(" [BRAND] ");
    	sb.append(Build.BRAND);
    	sb.append(" [Model] ");
    	sb.append(Build.MODEL);
		sb.append(" [System Version] ");
		sb.append(Build.VERSION.SDK_INT);
    	
    	return sb.toString();
    }
    private static native void nativeSetContext(Context context);

    // Helper function
    public static void setContext(Context context) {
        // Unlike init, this passes the context to native as given, without storing it or switching
        // to the application context.
        nativeSetContext(context);
    }
    
    public static void Release()
    {
    	// Drops the instance without calling disable or release on it, unlike release() above.
    	sAccelerometer = null;
    }

    // -------------------------------------------------------------------------
    // private methods goes here.
    // -------------------------------------------------------------------------

    private static XEAccelerometer getAccelerometer() {
        if (sAccelerometer == null) {
            if (sContext == null) {
                throw new NullPointerException("The Context is null");
            }

            sAccelerometer = new XEAccelerometer(sContext);
        }
        return sAccelerometer;
    }
}
