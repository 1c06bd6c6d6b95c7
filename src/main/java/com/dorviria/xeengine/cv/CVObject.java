/*
 * Same flow for detected objects. Each non-null entry's type, bounds and score become one long
 * from nativeSetObject, and null entries leave 0. The array, or null for a null or empty list, is
 * passed to nativeSetObjects through the engine's event queue, and only while the engine is
 * running.
 */
package com.dorviria.xeengine.cv;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.CVObjectInfo;

import java.util.List;

public class CVObject {
	
	public static void setObjectInfos(List<CVObjectInfo> objectInfos){

        if(!XE3DEngine.getInstance().isRunning())
            return;

        final long[] ptrs;

		if(objectInfos != null && !objectInfos.isEmpty()){
			final int len = objectInfos.size();
			ptrs = new long[len];

			for(int i = 0; i < len; i++){
                CVObjectInfo objectInfo = objectInfos.get(i);

				if(objectInfo != null){
					ptrs[i] = nativeSetObject(objectInfo.getType(),objectInfo.getBounds(),objectInfo.getScore());
				}
			}
        }else
            ptrs = null;

        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeSetObjects(ptrs);
            }
        });
	}

	private static native long nativeSetObject(String type, float[] bounds, float score);
	private static native void nativeSetObjects(long[] ptrs);
}
