/*
 * Feeds shadow sensor events into the sensor helper and checks what the engine logs. Accelerometer
 * values are adjusted for display rotation, and a compass orientation is combined from the
 * rotation vector and the gyroscope. The test also checks listener counts across enable, pause,
 * resume, interval changes and release. Each event is sent and then rendered, so the queued
 * reading reaches the log.
 */
package com.dorviria.xeengine.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.dorviria.EngineTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class XESensorHelperTest extends EngineTestBase {
    /**
     * Shadow of the system SensorManager; it is set at the start of the test and used by both
     * helpers below.
     */
    private ShadowSensorManager sensors;

    /**
     * Creates a shadow sensor of the given type and adds it to the manager, which the test does
     * before enabling the helper.
     */
    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, long timestamp, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
        engine.render();
    }

    @Test
    public void accelerometerAndCompassReachTheEngine() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = sensor(Sensor.TYPE_GYROSCOPE);
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        // Releasing first makes the enables below start from a new instance.
        XESensorHelper.release();
        XESensorHelper.enableAccelerometer(true);
        XESensorHelper.enebaleCompassEnabled(true);
        XESensorHelper.setAccelerometerInterval(0.02f);
        // Enabling the accelerometer and the compass registers two listeners.
        assertEquals(2, sensors.getListeners().size());

        // Nothing is logged for an event sent before the engine runs.
        send(accelerometer, 5, 1, 2, 3);
        assertFalse("nothing reaches a stopped engine", log().contains("accelerometer"));
        run(10, 10);
        send(accelerometer, 6, 1, 2, 3);
        // The log shows three values to three decimals, then the timestamp.
        assertLogged("accelerometer 1.000 2.000 3.000 6");
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With the display turned 180 degrees, x and y are negated and z is kept.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        send(accelerometer, 7, 1, 2, 3);
        assertLogged("accelerometer -1.000 -2.000 3.000 7");

        // 90 degrees about z, then the gyroscope turns 45 more in one second: 135 degrees in all.
        float half = (float) Math.sin(Math.PI / 4);
        send(rotation, 1, 0, 0, half, half);
        // For this 90-degree turn about z, the engine logs 0.7071 0 0 -0.7071.
        assertLogged("compass 0.7071 0.0000 0.0000 -0.7071");
        // The timestamps are one second apart at pi/4 rad/s, which adds 45 degrees. 135 degrees
        // gives cos 67.5 = 0.3827 and sin 67.5 = 0.9239.
        send(gyroscope, 1000000000L, 0, 0, (float) (Math.PI / 4));
        send(gyroscope, 2000000000L, 0, 0, (float) (Math.PI / 4));
        assertLogged("compass 0.3827 0.0000 0.0000 -0.9239");

        // Pausing removes every listener, and resuming restores both.
        XESensorHelper.onPause();
        assertTrue(sensors.getListeners().isEmpty());
        XESensorHelper.onResume();
        assertEquals(2, sensors.getListeners().size());
        // Turning the compass off leaves one listener; setting its interval registers it again,
        // back to two.
        XESensorHelper.enebaleCompassEnabled(false);
        assertEquals(1, sensors.getListeners().size());
        XESensorHelper.setCompassInterval(0.05f);
        assertEquals(2, sensors.getListeners().size());

        // release with the sensors on leaves no listener, and the next enable builds a fresh instance.
        XESensorHelper.release();
        assertTrue(sensors.getListeners().isEmpty());
        send(accelerometer, 8, 1, 2, 3);
        // The rotation goes back to 0, so the next reading is logged unflipped.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        XESensorHelper.enableAccelerometer(true);
        assertEquals(1, sensors.getListeners().size());
        send(accelerometer, 9, 1, 2, 3);
        assertLogged("accelerometer 1.000 2.000 3.000 9");
        assertTrue(XESensorHelper.getDeviceInfo().startsWith("[Platform] Android [BRAND] "));
    }
}
