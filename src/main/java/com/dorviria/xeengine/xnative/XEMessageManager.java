package com.dorviria.xeengine.xnative;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 负责Native 层与Java之间的消息通信.
 */

public final class XEMessageManager {

    /**
     * 框架Java层消息监听接口定义.
     */
    public interface IMessageSendListener {
        void onMessage(String message);
    }

    private static XEMessageManager instance;
    /**
     * Copied on write, so listeners can be added or removed on any thread, or from a callback,
     * while onMessage goes through them.
     */
    private static List<IMessageSendListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * nativeRegister is called only on the first registration and is not undone by unregistering.
     */
    private static boolean                    isRegister;

    private XEMessageManager() {
    }

    public static XEMessageManager getInstace() {
        if (instance == null) {
            synchronized (XEMessageManager.class) {
                if (instance == null) {
                    instance = new XEMessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * 可在任意线程接收消息. 消息内容框架无关，字符串格式
     *
     * @param message 消息内容
     */
    public void dispatchMessage(String message) {
        // Goes straight to native code without queuing; XEDirector.dispatchMessage defers to the
        // render thread instead.
        nativeReceived(message);
    }

    /**
     * 注册消息发送监听接口.
     *
     * @param l 接口对象
     */
    public void registerMessageSendListener(IMessageSendListener l) {
        if (!isRegister) {
            nativeRegister();
            isRegister = true;
        }
        // The same listener is never added twice.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void unRegisterMessageSendListener(IMessageSendListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * 该接口用于接收native消息传递.
     *
     * @param message 消息内容.
     */
    public static void onMessage(String message) {
        if (listeners != null) {
            for (IMessageSendListener l : listeners) {
                l.onMessage(message);
            }
        }
    }

    private static native void nativeReceived(String message);
    private static native void nativeRegister();
}
