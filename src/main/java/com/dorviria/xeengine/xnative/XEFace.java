/*
 * Converts face-tracking results into native face records and gives them to the renderer on its
 * thread. For each XEFaceInfo, a native record is started with nativeSetType and built by chaining
 * setters; each setter takes the current handle and returns the one to use next. Optional fields
 * are sent only when they are present and long enough. Mouth open or closed is worked out from the
 * 68-point landmarks with hysteresis, and that state is kept in a static field shared by all faces
 * and calls. Records are built on the caller's thread; only nativeSetFaces is queued.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.XEFaceInfo;

import java.util.List;

/**
 * disc: 人脸
 */
public final class XEFace {
    /**
     * These two values are what updateMouthState writes into info.expression.
     */
    private final static int STATE_OPEN = 1;
    private final static int STATE_CLOSE= 2;

    /**
     * Indices into landmarks68, which holds all x values first and then all y values. Point i has
     * x at i and y at i + 68, so the array needs at least 136 floats. Points 0 and 16 give face
     * width; points 62 and 66 give the mouth gap.
     */
    private static int INDEX_FACE_LEFT      = 0;
    private static int INDEX_FACE_RIGHT     = 16;
    private static int INDEX_MOUTH_UP       = 62;
    private static int INDEX_MOUTH_DOWN     = 66;
    /**
     * One shared state for every face and every call. It persists across frames so the hysteresis
     * works, and with several faces each result depends on the face processed before it.
     */
    private static int mouthOpenState       = STATE_CLOSE;
    private final static int POINTS_LENGTH  = 68;
    /**
     * True once a null face set has been queued; it stops repeated empty lists from queueing more
     * nulls.
     */
    public  static boolean   hasFaceLost    = false;

    public static void setFaceInfo(List<XEFaceInfo> infos) {
        // When the engine is not running, nothing is built or queued and hasFaceLost is left
        // unchanged.
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }
        // The first null or empty list after faces were seen queues a single nativeSetFaces(null).
        // Later empty lists return at once until a non-empty list resets the flag below.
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
        final int size = infos.size();
        // The runnable captures this array, which is filled here on the caller's thread and read
        // later on the render thread.
        final long[] ptrs = new long[size];
        for (int i = 0; i < size; i++) {
            XEFaceInfo info = infos.get(i);
            // Each native setter receives the previous handle and its result is kept, so the calls
            // below must stay chained through ptr.
            long ptr = nativeSetType(info.meType);
            ptr = nativeSetTrackId(ptr, info.trackId);
            ptr = nativeSetEuler(ptr, info.pitch, info.yaw, info.roll);
            float[] faceBounds = info.faceBounds;
            // Only the first four bound values are sent; a shorter array skips bounds entirely.
            if (faceBounds != null && faceBounds.length >= 4) {
                ptr = nativeBounds(ptr, faceBounds[0], faceBounds[1], faceBounds[2], faceBounds[3]);
            }
            if (info.landmarks96 != null && info.landmarks96.length > 0) {
                ptr = nativeLandMarks(ptr, info.landmarks96);
            }
            // Runs for every face. With null landmarks68 it returns the previous shared state, so
            // the expression carries over unchanged.
            info.expression = updateMouthState(info.landmarks68);
            ptr = nativEexpression(ptr, info.expression);
            // Minimum lengths: camera and rotation matrices need 9 values, projection and
            // model-view need 16, facerig states need 36. Shorter arrays are skipped.
            if (info.cameraMatrix != null && info.cameraMatrix.length >= 9) {
                ptr = nativeCameraMatrix(ptr, info.cameraMatrix);
            }
            if (info.rotationMatrix != null && info.rotationMatrix.length >= 9) {
                ptr = nativeRotationMatrix(ptr, info.rotationMatrix);
            }
            float[] rotationVector = info.rotationVector;
            // Only a null check guards this and the translation vector, so each must hold at least
            // three values when present.
            if (rotationVector != null) {
                ptr = nativeRotationVector(ptr,rotationVector[0], rotationVector[1], rotationVector[2]);
            }
            float[] translationVector = info.translationVector;
            if (translationVector != null) {
                ptr = nativeTranslationVector(ptr, translationVector[0], translationVector[1], translationVector[2]);
            }
            if (info.projectionMatrix != null && info.projectionMatrix.length >= 16) {
                ptr = nativeProjectionMatrix(ptr, info.projectionMatrix);
            }
            if (info.modelViewMatrix != null && info.modelViewMatrix.length >= 16) {
                ptr = nativeModelViewMatrix(ptr, info.modelViewMatrix);
            }
            if (info.facerigStates != null && info.facerigStates.length >= 36) {
                ptr = nativeFacerigStates(ptr, info.facerigStates);
            }

            ptrs[i] = ptr;
        }
        // Cleared so that the next empty list queues a null again.
        hasFaceLost = false;

        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeSetFaces(ptrs);
            }
        });
    }

    /**
     * Hysteresis: closed turns open when the gap exceeds faceWidth/10, and open turns closed when
     * the gap drops below faceWidth/14. With faceWidth 140, closed opens above 14, open closes
     * below 10, and a gap of 12 keeps whichever state is current.
     */
    private static int updateMouthState(float[] points){
        if(points == null){
            return mouthOpenState;
        }
        float xFaceLeft = points[INDEX_FACE_LEFT];
        float yFaceLeft = points[INDEX_FACE_LEFT + POINTS_LENGTH];
        float xFaceRight = points[INDEX_FACE_RIGHT];
        float yFaceRight = points[INDEX_FACE_RIGHT + POINTS_LENGTH];

        float xMouthDown = points[INDEX_MOUTH_DOWN];
        float yMouthDown = points[INDEX_MOUTH_DOWN + POINTS_LENGTH];
        float xMouthUp = points[INDEX_MOUTH_UP];
        float yMouthUp = points[INDEX_MOUTH_UP + POINTS_LENGTH];

        // Comparing the gap with the face width makes the thresholds independent of how large the
        // face appears.
        float faceWidth = (float)Math.hypot(xFaceLeft - xFaceRight, yFaceLeft - yFaceRight);
        float mouthGap = (float)Math.hypot(xMouthUp-xMouthDown, yMouthUp- yMouthDown);
        if (mouthOpenState == STATE_OPEN){
            if(mouthGap < faceWidth / 14.0){
                mouthOpenState = STATE_CLOSE;
            }
        } else {
            if (mouthGap > faceWidth / 10 ) {
                mouthOpenState= STATE_OPEN;
            }else{
                mouthOpenState = STATE_CLOSE;
            }
        }
        return mouthOpenState;
    }

    /**
     * Every setter returns the handle for the next call in the chain; nativeSetFaces takes the
     * finished array, or null when no face is present.
     */
    private static native long nativeSetType                (int type);
    private static native long nativeSetTrackId             (long ptr, int trackId);
    private static native long nativeSetEuler               (long ptr, float pitch, float yaw, float roll);
    private static native long nativeBounds                 (long ptr, float bound0, float bound1, float bound2, float bound3);
    private static native long nativeLandMarks              (long ptr, float[] landmarks);
    private static native long nativEexpression             (long ptr, int expression);
    private static native long nativeCameraMatrix           (long ptr, float[] matrix);
    private static native long nativeRotationMatrix         (long ptr, float[] matrix);
    private static native long nativeRotationVector         (long ptr, float x, float y, float z);
    private static native long nativeTranslationVector      (long ptr, float x, float y, float z);
    private static native long nativeProjectionMatrix       (long ptr, float[] matrix);
    private static native long nativeModelViewMatrix        (long ptr, float[] matrix);
    private static native long nativeFacerigStates          (long ptr, float[] matrix);
    private static native void nativeSetFaces(long[] ptrs);
}
