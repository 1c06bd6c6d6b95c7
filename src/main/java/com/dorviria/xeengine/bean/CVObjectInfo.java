/*
 * Holds a type, a float array of bounds and a score, public and read through getters.
 */
package com.dorviria.xeengine.bean;

public class CVObjectInfo {
    public String type;
    public float[] bounds;
    public float score;

    public String getType() {
        return type;
    }

    /**
     * Returns the array itself, so writes by the caller change this object.
     */
    public float[] getBounds() {
        return bounds;
    }

    public float getScore() {
        return score;
    }
}
