package com.dorviria.gl.utils;

import android.opengl.Matrix;

/**
 * Vertex matrices that place an image of one size in a view of another.
 */
public class MatrixUtils {
    /**
     * The image keeps its aspect ratio and covers the whole view; what overflows is cut off.
     */
    public static final int TYPE_CENTERCROP = 1;

    /**
     * Example: a 200x100 image in a 100x100 view is twice as wide as the view, so x is scaled by
     * 2 and half of the image falls outside. Other types leave the matrix as it is.
     */
    public static void getMatrix(float[] matrix, int type, int imgWidth, int imgHeight,
                                 int viewWidth, int viewHeight) {
        if (type != TYPE_CENTERCROP) {
            return;
        }
        float imgRatio = (float) imgWidth / imgHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        Matrix.setIdentityM(matrix, 0);
        if (imgRatio > viewRatio) {
            Matrix.scaleM(matrix, 0, imgRatio / viewRatio, 1f, 1f);
        } else {
            Matrix.scaleM(matrix, 0, 1f, viewRatio / imgRatio, 1f);
        }
    }
}
