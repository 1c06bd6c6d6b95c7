/*
 * Plain int fields, filled by direct assignment. Each getter returns its field unchanged, with no
 * checking and no fixed range.
 */
package com.dorviria.xeengine.bean;

/**
 * One face's expression states, one value per part.
 */
public class CVExpressInfo {
    public int leftEye;
    public int rightEye;
    public int head;
    public int neck;
    public int mouth;

    public int getLeftEye() {
        return leftEye;
    }

    public int getRightEye() {
        return rightEye;
    }

    public int getHead() {
        return head;
    }

    public int getNeck() {
        return neck;
    }

    public int getMouth() {
        return mouth;
    }
}
