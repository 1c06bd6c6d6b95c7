/*
 * Sends per-face expression values to the native engine. For each non-null entry, its five ints
 * (left eye, right eye, head, neck, mouth) go to nativeSetExpression on the caller's thread. The
 * returned longs are indexed like the input list and passed together to nativeSetExpressions via
 * XE3DEngine.queueEvent. Does nothing when the engine is not running.
 */
package com.dorviria.xeengine.cv;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.CVExpressInfo;

import java.util.List;

public class CVExpression {

	public static void setExpressionInfos(List<CVExpressInfo> expressInfos){

		if(!XE3DEngine.getInstance().isRunning())
			return;

        final long[] ptrs;
        if(expressInfos != null && !expressInfos.isEmpty()){
            final int len = expressInfos.size();
            ptrs = new long[len];

            for(int i = 0; i < len;i++){
                CVExpressInfo expressInfo = expressInfos.get(i);

                // A null entry leaves 0 at its index.
                if(expressInfo != null){
                    ptrs[i] = nativeSetExpression(expressInfo.getLeftEye(),
                            expressInfo.getRightEye(),
                            expressInfo.getHead(),
                            expressInfo.getNeck(),
                            expressInfo.getMouth());
                }
            }
        }else
            ptrs = null;

        // ptrs is final so the queued Runnable can capture it; a null or empty input still queues
        // the call, with a null array.
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeSetExpressions(ptrs);
            }
        });
	}

	private static native long nativeSetExpression(int leftEye,
                                                    int rightEye,
                                                    int head,
                                                    int neck,
                                                    int mouth);

	private static native void nativeSetExpressions(long[] expressions);
}
