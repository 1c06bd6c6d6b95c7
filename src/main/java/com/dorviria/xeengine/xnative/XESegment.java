/*
 * Passes segmentation data from a CVSegmentInfo to native code through the engine's event queue.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.CVSegmentInfo;

/**
 * 分割的数据
 */

public class XESegment {

    public static void setSegmentInfo(final CVSegmentInfo segmentInfo) {
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // The getters run when the queued Runnable runs, not when setSegmentInfo is
                // called, so native code sees segmentInfo as it is at that later moment.
                nativeSetSegment(segmentInfo.getDatas(),segmentInfo.getLength(),segmentInfo.getHeight(),segmentInfo.getWidth());
            }
        });
    }

    private native static void nativeSetSegment(byte[] segments,int num,int height,int width);

    private native static void nativeSetSegment2(byte[] segments,int num,int height,int width);

}
