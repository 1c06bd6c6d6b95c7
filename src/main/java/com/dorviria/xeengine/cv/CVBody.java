/*
 * Turns a list of body detections into per-body native values and hands the whole set to the
 * engine in one queued call. Each body's joints are flattened into three parallel float arrays (x,
 * y, score), which go to nativeSetBody on the caller's thread. The returned longs are collected by
 * body index and delivered to nativeSetBodys through XE3DEngine.queueEvent. Nothing happens while
 * the engine is not running.
 */
package com.dorviria.xeengine.cv;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.CVBodyInfo;

import java.util.List;

public class CVBody {

    public static void setBodys(List<CVBodyInfo> bodys){

        if(!XE3DEngine.getInstance().isRunning())
            return;

        final long[] ptrs;

        if(bodys != null && !bodys.isEmpty()){
            ptrs = new long[bodys.size()];
            for(int i = 0; i < ptrs.length; i++){

                CVBodyInfo bodyInfo = bodys.get(i);

                // A null body, or one with no joints, leaves its slot in ptrs at 0, so the array
                // still has one entry per list element.
                if(bodyInfo == null || bodyInfo.joints.isEmpty())
                    continue;

                int len = bodyInfo.joints.size();

                float[] px = new float[len];
                float[] py = new float[len];
                float[] score = new float[len];

                for(int j = 0; j < len; j++){

                    CVBodyInfo.Joint joint = bodyInfo.joints.get(j);

                    // A null joint leaves 0 in all three arrays at index j, which keeps the
                    // indices aligned with the joint list.
                    if(joint == null)
                        continue;

                    px[j] = joint.x;
                    py[j] = joint.y;
                    score[j] = joint.score;
                }

                ptrs[i] = nativeSetBody(px, py, score);
            }
        }else
            ptrs = null;

        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeSetBodys(ptrs);
            }
        });

    }

    private static native long nativeSetBody(float[] px,float[] py,float[] score);
    private static native void nativeSetBodys(long[] ptrs);
}
