package com.dorviria.xeengine.sensor;

/**
 * A rotation as the quaternion w + xi + yj + zk. A new one is the identity.
 */
public class Quaternion {
    private float w = 1.0f;
    private float x;
    private float y;
    private float z;

    public void set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * this = this * q, i.e. the rotation q applied in this rotation's frame.
     */
    public void multiplyByQuat(Quaternion q) {
        set(w * q.w - x * q.x - y * q.y - z * q.z,
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w);
    }

    public float getW() {
        return w;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
