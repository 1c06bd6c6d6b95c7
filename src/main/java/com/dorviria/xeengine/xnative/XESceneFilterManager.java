/*
 * Forwards scene commands from Java to the native engine: load and unload a scene, pick the
 * camera, toggle recording, move anchor frames and advance a scene's timeline. Each setter wraps
 * its native call in a Runnable and hands it to XE3DEngine.queueEvent. The native call therefore
 * happens when the engine runs that Runnable, not inside the setter, and it uses the final
 * arguments captured at call time. Only getActorLocationFrame calls native code directly and
 * returns its result to the caller.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;

/**
 * 场景所有的接口
 */
public final class XESceneFilterManager {

    public XESceneFilterManager() {}

    /**
     * Path and id are captured by the Runnable as they are at call time, and nothing here checks
     * them.
     */
    public void loadSceneWithId(final String scenePath, final String sceneID){
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeLoadSceneWithId(scenePath, sceneID);
            }
        });
    }

    public void setFrontCamera(final boolean frontCamera) {
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeRotateCamera(frontCamera);
            }
        });
    }

    public void setBeginRecord(final boolean beginRecord) {
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeEnabledRecoreding(beginRecord);
            }
        });
    }

    public void unloadScene(final String sceneId) {
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeUnloadScene(sceneId);
            }
        });
    }

    /**
     * 更新相对偏移接口
     * @param sceneId 当前场景的id
     * @param rFrame 增加锚点辅助信息，人脸检测跟随，手势锚点
     */
    public void updateRelationLocation(final float[] rFrame, final String sceneId) {
        // A null array, or one shorter than four floats, is dropped here and nothing is queued, so
        // native code always gets at least four values. A three-element array, for example, is
        // ignored silently.
        if(rFrame == null || rFrame.length < 4) {
            return;
        }

        // The array reference is captured, not copied, so any write the caller makes to rFrame
        // before the queued Runnable runs is what native code reads.
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeUpdateRelationLocationFrame(rFrame, sceneId);
            }
        });
    }

    public void updateRelationLocationWithTrackId(final int trackid, final float[] rFrame, final String sceneId) {
        // This is the same length guard as updateRelationLocation, and trackid is passed through
        // unchecked.
        if(rFrame == null || rFrame.length < 4) {
            return;
        }

        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeUpdateRelationLocationFrameWithTrackId(trackid, rFrame, sceneId);
            }
        });
    }

    /**
     * 设置时间，帧序列
     * @param time  时间序列
     * @param frame 帧序列
     * @param sceneId 当前场景的id
     */
    public void tickTimeLineAndFrameSequence(final float time, final int frame,
                                             final String sceneId) {
        // Time and frame go to native code as given, with no range check on either.
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeTickTimeLineAndFrameSequence(time, frame, sceneId);
            }
        });
    }

    /**
     * Unlike the setters, this runs the native lookup on the caller's thread and returns whatever
     * array native code gives back.
     */
    public float[] getActorLocationFrame(final String actorName){
        return nativeGetActorLocationFrame(actorName);
    }

    private native void nativeLoadSceneWithId(String scenePath,String sceneID);

    private native void nativeUnloadScene(String sceneId);

    private native void nativeRotateCamera(boolean front);

    private native void nativeEnabledRecoreding(boolean enabled);

    private native void nativeUpdateRelationLocationFrame(float[] rFrame, String sceneID);

    private native void nativeUpdateRelationLocationFrameWithTrackId(int trackid, float[] rFrame, String sceneID);

    private native void nativeTickTimeLineAndFrameSequence(float percent, int frame, String sceneID);

    private native float[] nativeGetActorLocationFrame(final String actorName);
}
