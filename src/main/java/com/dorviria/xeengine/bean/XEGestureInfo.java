/*
 * Data holder for one gesture: a type string, a score and a bounds array.
 */
package com.dorviria.xeengine.bean;

public class XEGestureInfo {
    public String type;
    public float score;
    public float[] bounds;

    public String getType() {
        return type;
    }

    public float getScore() {
        return score;
    }

    public float[] getBounds() {
        return bounds;
    }
}
