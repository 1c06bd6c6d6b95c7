/*
 * Passes AR camera data and hit-test results between Java and the native AR module through static
 * state. The setters forward projection, view and anchor arrays to native code only while the
 * engine runs and the arrays are long enough. For hit tests, setHitPose asks the first registered
 * listener for poses and packs them into one float array. It keeps the matching ids and the total
 * length in static fields, which getHitTestLen and getHitTestIds each hand out once and then
 * clear.
 */
package com.dorviria.xeengine.ar;

import com.dorviria.xeengine.XE3DEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ARCore {
    private IARCoreListener arCoreListener;

    private static List<IARCoreListener> listeners = new ArrayList<>();
    private static int hitTestLen;
    private static double[] hitTestIds;

    public interface IARCoreListener {
        Map<Double, float[]> onHitPose(float x, float y);
    }

    public static void setProjections(float[] projections) {
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }

        // A 4x4 matrix needs 16 floats; null or shorter arrays are ignored.
        if (projections == null || projections.length < 16) {
            return;
        }
        nProjection(projections);
    }


    public static void setCameraViewMatrix(float[] matrix) {
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }

        if (matrix == null || matrix.length < 16) {
            return;
        }
        nCameraViewMatrix(matrix);
    }


    public static void updateAnchors(float[] anchors, double[] anchorIds) {
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }

        // Needs at least 24 floats. anchorIds is passed through without a check.
        if (anchors == null || anchors.length < 24) {
            return;
        }
        nSetAnchorList(anchors, anchorIds);
    }


    public static void addListener(IARCoreListener l) {
        // Duplicates are skipped, so each listener is stored once.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public static void setARHitTestListener() {
        nSetListener();
    }


    public static void removeListener(IARCoreListener l) {
        listeners.remove(l);
    }

    private static float[] setHitPose(float x, float y) {
        if (listeners == null || listeners.isEmpty()) {
            return null;
        }
        // Only the first registered listener answers; later ones are never asked.
        IARCoreListener l = listeners.get(0);
        Map<Double, float[]> hitPose = l.onHitPose(x, y);
        if (hitPose == null || hitPose.isEmpty()) {
            return null;
        }

        // 17 floats per hit result
        int size = hitPose.size();
        // Example: two hits give a 34-float array, with the second hit at indices 17 to 33 and its
        // id in hitTestIds[1]. Each value must hold at least 17 floats, or arraycopy throws.
        float[] result = new float[size * 17];
        hitTestIds = new double[size];
        int count = 0;

        Set<Double> objectIds = hitPose.keySet();
        Iterator<Double> iterator = objectIds.iterator();
        while (iterator.hasNext()) {
            double key = iterator.next();
            float[] f = hitPose.get(key);
            System.arraycopy(f, 0, result, count * 17, 17);
            hitTestIds[count] = key;
            count ++;
        }
        // Counts floats, not hits.
        hitTestLen = result.length;
        return result;
    }

    //region JNI Method

    /**
     * hit test result length
     */
    private static int getHitTestLen() {
        // Read-once: the stored length is cleared, so a second call returns 0 until setHitPose
        // runs again.
        int retLength = hitTestLen;
        hitTestLen = 0;
        return retLength;
    }

    /**
     * hit test id list
     */
    private static double[] getHitTestIds() {
        // Same read-once rule: a second call returns null.
        double[] returnIds = hitTestIds;
        hitTestIds = null;
        return returnIds;
    }

    /**
     * return XEARCore instance of the libarengine.so
     */
    public static long getInstance() {
        // XE3DEngine.loadAREngineSo registers this handle with the director.
        return nGetInstance();
    }

    /**
     * Set projections matrix
     *
     * @param projections matrix in array, with length >= 16
     */
    private native static void nProjection(float[] projections);


    /**
     * set camera's view matrix of the model
     *
     * @param matrix matrix in array
     */
    private native static void nCameraViewMatrix(float[] matrix);

    private native static void nSetListener();

    /**
     * return XEARCore instance of the libarengine.so
     */
    private native static long nGetInstance();


    /**
     * set anchors of the scene
     *
     * @param anchors anchor data
     * @param anchorIds anchor id list
     */
    private native static void nSetAnchorList(float[] anchors, double[] anchorIds);


    //endregion
}
