package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.XEFaceInfo;

import java.util.List;

/**
 * disc: 人脸
 */
public final class XEFace {
    private final static int STATE_OPEN = 1;
    private final static int STATE_CLOSE= 2;

    /**
     * Indices into landmarks68, laid out as 68 x values followed by 68 y values: point i is at [i]
     * and [i + 68].
     */
    private static int INDEX_FACE_LEFT      = 0;
    private static int INDEX_FACE_RIGHT     = 16;
    private static int INDEX_MOUSE_UP       = 62;
    private static int INDEX_MOUSE_DOWN     = 66;
    private static int mouseOpenState       = STATE_CLOSE;
    private final static int POINTS_LENGTH  = 68;
    /**
     * True once an empty update has been queued, so repeated empty input queues only one null
     * update.
     */
    public  static boolean   hasFaceLost    = false;

    public static void setFaceInfo(List<XEFaceInfo> infos) {
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }
        if (infos == null || infos.isEmpty()) {
            if (!hasFaceLost) {
                hasFaceLost = true;
                XE3DEngine.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeSetFaces(null);
                    }
                });
            }
            return;
        }
        // Each face is built as one native object by chaining calls; each call returns the handle
        // that the next one extends. Optional fields are skipped when null or too short.
        final int size = infos.size();
        final long[] pres = new long[size];
        for (int i = 0; i < size; i++) {
            XEFaceInfo info = infos.get(i);
            long pre = nativeSetType(info.meType);
            pre = nativeSetTrackId(pre, info.trackId);
            pre = nativeSetEuler(pre, info.pitch, info.yaw, info.roll);
            float[] faceBounds = info.faceBounds;
            if (faceBounds != null && faceBounds.length >= 4) {
                pre = nativeBounds(pre, faceBounds[0], faceBounds[1], faceBounds[2], faceBounds[3]);
            }
            if (info.landmarks96 != null && info.landmarks96.length > 0) {
                pre = nativeLandMarks(pre, info.landmarks96);
            }
            // The computed state is written back into info before it is sent.
            info.expression = updateMouseState(info.landmarks68);
            pre = nativEexpression(pre, info.expression);
            if (info.cameraMatrix != null && info.cameraMatrix.length >= 9) {
                pre = nativeCameraMatrix(pre, info.cameraMatrix);
            }
            if (info.rotationMatrix != null && info.rotationMatrix.length >= 9) {
                pre = nativeRotationMatrix(pre, info.rotationMatrix);
            }
            float[] rotationVector = info.rotationVector;
            if (rotationVector != null) {
                pre = nativeRotationVector(pre,rotationVector[0], rotationVector[1], rotationVector[2]);
            }
            float[] translationVector = info.translationVector;
            if (translationVector != null) {
                pre = nativeTranslationVector(pre, translationVector[0], translationVector[1], translationVector[2]);
            }
            if (info.projectionMatrix != null && info.projectionMatrix.length >= 16) {
                pre = nativeProjectionMatrix(pre, info.projectionMatrix);
            }
            if (info.modelViewMatrix != null && info.modelViewMatrix.length >= 16) {
                pre = nativeModelViewMatrix(pre, info.modelViewMatrix);
            }
            if (info.facerigStates != null && info.facerigStates.length >= 36) {
                pre = nativeFacerigStates(pre, info.facerigStates);
            }

            pres[i] = pre;
        }
        hasFaceLost = false;

        // The handles are handed to native code on the engine thread through queueEvent.
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeSetFaces(pres);
            }
        });
    }

    /**
     * Hysteresis on the ratio of the gap between points 62 and 66 to the distance between points 0
     * and 16. Example: with a distance of 140, a closed state opens above 14 and an open state
     * closes below 10; between 10 and 14 the state stays as it is. Null points keep the previous
     * state.
     */
    private static int updateMouseState(float[] points){
        if(points == null){
            return mouseOpenState;
        }
        float xUP = points[INDEX_FACE_LEFT];
        float yUP = points[INDEX_FACE_LEFT + POINTS_LENGTH];
        float xDown = points[INDEX_FACE_RIGHT];
        float yDown = points[INDEX_FACE_RIGHT + POINTS_LENGTH];

        float xLeft = points[INDEX_MOUSE_DOWN];
        float yLeft = points[INDEX_MOUSE_DOWN + POINTS_LENGTH];
        float xRight = points[INDEX_MOUSE_UP];
        float yRight = points[INDEX_MOUSE_UP + POINTS_LENGTH];

        float distance = (float)Math.hypot(xUP - xDown, yUP - yDown);
        float hDistance = (float)Math.hypot(xRight-xLeft, yRight- yLeft);
        if (mouseOpenState == STATE_OPEN){
            if(hDistance < distance * 1.0f / 14.0){
                mouseOpenState = STATE_CLOSE;
            }
        } else {
            if (hDistance > distance * 1.0f / 10 ) {
                mouseOpenState= STATE_OPEN;
            }else{
                mouseOpenState = STATE_CLOSE;
            }
        }
        return mouseOpenState;
    }

    private static native long nativeSetType                (int type);
    private static native long nativeSetTrackId             (long pre, int trackId);
    private static native long nativeSetEuler               (long pre, float pitch, float yaw, float roll);
    private static native long nativeBounds                 (long pre, float bound0, float bound1, float bound2, float bound3);
    private static native long nativeLandMarks              (long pre, float[] landmarks);
    private static native long nativEexpression             (long pre, int expression);
    private static native long nativeCameraMatrix           (long pre, float[] matrix);
    private static native long nativeRotationMatrix         (long pre, float[] matrix);
    private static native long nativeRotationVector         (long pre, float x, float y, float z);
    private static native long nativeTranslationVector      (long pre, float x, float y, float z);
    private static native long nativeProjectionMatrix       (long pre, float[] matrix);
    private static native long nativeModelViewMatrix        (long pre, float[] matrix);
    private static native long nativeFacerigStates          (long pre, float[] matrix);
    private static native void nativeSetFaces(long[] pres);
}
