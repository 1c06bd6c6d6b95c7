package com.dorviria.xeengine.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Keeps the device orientation as a quaternion. A rotation-vector event sets it absolutely;
 * gyroscope events between them turn it by the measured rates, which follows fast movement that
 * the rotation vector smooths out.
 */
public class ImprovedOrientationSensorProvider {
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Rates below this (rad/s) are treated as no rotation.
     */
    private static final float EPSILON = 0.000000001f;

    private final Quaternion mOrientation = new Quaternion();
    private final float[] mRotationQuaternion = new float[4];
    /**
     * Time of the last gyroscope event in nanoseconds, 0 before the first one.
     */
    private long mGyroTimestamp;

    /**
     * The caller registers this provider's sensors and feeds their events to onSensorChanged.
     */
    public ImprovedOrientationSensorProvider(SensorManager sensorManager) {
    }

    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            // Gives w, x, y, z.
            SensorManager.getQuaternionFromVector(mRotationQuaternion, event.values);
            mOrientation.set(mRotationQuaternion[0], mRotationQuaternion[1],
                    mRotationQuaternion[2], mRotationQuaternion[3]);
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            if (mGyroTimestamp != 0) {
                float dT = (event.timestamp - mGyroTimestamp) * NS2S;
                float axisX = event.values[0];
                float axisY = event.values[1];
                float axisZ = event.values[2];
                float omega = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
                if (omega > EPSILON) {
                    axisX /= omega;
                    axisY /= omega;
                    axisZ /= omega;
                    // Turning by omega * dT around the axis is the quaternion
                    // (cos(theta / 2), axis * sin(theta / 2)).
                    float halfTheta = omega * dT / 2.0f;
                    float sin = (float) Math.sin(halfTheta);
                    Quaternion delta = new Quaternion();
                    delta.set((float) Math.cos(halfTheta), axisX * sin, axisY * sin, axisZ * sin);
                    mOrientation.multiplyByQuat(delta);
                }
            }
            mGyroTimestamp = event.timestamp;
        }
    }

    /**
     * Copies the current orientation into out.
     */
    public void getQuaternion(Quaternion out) {
        out.set(mOrientation.getW(), mOrientation.getX(), mOrientation.getY(), mOrientation.getZ());
    }
}
