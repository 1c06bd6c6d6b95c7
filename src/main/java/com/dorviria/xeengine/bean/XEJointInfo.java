/*
 * Holds one joint's score and three coordinate arrays; the getters return the live arrays, so
 * editing a returned array changes this object.
 */
package com.dorviria.xeengine.bean;

public class XEJointInfo {
    public float score;
    public float[] location;
    public float[] location3D;
    public float[] location3DTo2D;

    public float getScore() {
        return score;
    }

    public float[] getLocation() {
        return location;
    }

    public float[] getLocation3D() {
        return location3D;
    }

    public float[] getLocation3DTo2D() {
        return location3DTo2D;
    }
}
