/*
 * Groups one hand's gesture list, landmark joints and params3D array; the getters return the same
 * mutable objects as the public fields.
 */
package com.dorviria.xeengine.bean;

import java.util.ArrayList;

/**
 * @desc 手势识别的抽象模型
 */

public class XEHandInfo {

    public ArrayList<XEGestureInfo> gestures;
    public ArrayList<XEJointInfo> landmarks;
    public float[] params3D;

    public float[] getParams3D() {
        return params3D;
    }

    public ArrayList<XEJointInfo> getLandmarks() {
        return landmarks;
    }

    public ArrayList<XEGestureInfo> getGestures() {
        return gestures;
    }
}
