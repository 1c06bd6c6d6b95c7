package com.dorviria.xeengine.bean;

/**
 * A segmentation mask of width x height, held in the first length bytes of datas.
 */
public class CVSegmentInfo {
    public byte[] datas;
    public int length;
    public int height;
    public int width;

    public byte[] getDatas() {
        return datas;
    }

    public int getLength() {
        return length;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
