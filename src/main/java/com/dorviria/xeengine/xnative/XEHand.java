/*
 * Passes hand-tracking lists to native code through the engine's event queue, sending null when no
 * hands are present.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.XEHandInfo;

import java.util.ArrayList;

public final class XEHand {
    static boolean handSetNullInfo = false;

    public static void setHandInfos(final ArrayList<XEHandInfo> infos) {

        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }
        // A null list always queues null. An empty list queues null only while the flag is clear,
        // and the flag is set only when that task runs. An empty list arriving after the null has
        // been sent is queued as is and clears the flag.
        if (infos == null || (infos.isEmpty() && !handSetNullInfo)) {
            XE3DEngine.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeSetHands(null);
                    handSetNullInfo = true;
                }
            });
            return;
        }

        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                handSetNullInfo = false;
                nativeSetHands(infos);
            }
        });
    }

    private static native void nativeSetHands(ArrayList<XEHandInfo> hands);
}
