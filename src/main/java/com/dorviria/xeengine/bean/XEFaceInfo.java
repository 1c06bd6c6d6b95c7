package com.dorviria.xeengine.bean;

/**
 * One detected face, read by XEFace.setFaceInfo. The arrays are null until assigned; XEFace skips
 * those that are null or too short, and writes expression itself.
 */
public class XEFaceInfo {
    public int meType;
    public int trackId;
    public int expression;
    public float pitch, yaw, roll;
    public float[] faceBounds;
    public float[] landmarks96;
    /**
     * 68 x values followed by 68 y values.
     */
    public float[] landmarks68;
    public float[] cameraMatrix;
    public float[] rotationMatrix;
    public float[] rotationVector;
    public float[] translationVector;
    public float[] projectionMatrix;
    public float[] modelViewMatrix;
    public float[] facerigStates;
}
