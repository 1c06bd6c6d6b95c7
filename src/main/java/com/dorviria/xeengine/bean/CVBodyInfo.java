/*
 * Holds a body's list of joints, each with x, y and score.
 */
package com.dorviria.xeengine.bean;

import java.util.List;

public class CVBodyInfo {
    public List<CVBodyInfo.Joint> joints;

    public static class Joint {
        public float x, y, score;
    }
}
