/*
 * Drives a native renderer from a single game thread and moves work from other threads onto it.
 * run records the calling thread's id once the native start succeeds, and render must then be
 * called on that thread each frame. Each render call first runs the normal queue, then the newest
 * single task per category, then the low queue, which is dropped under load. It then forwards
 * pending listener registrations and messages to XEMessageManager, renders, and fires a one-shot
 * frame callback. configlibraryPath must come before run, and end clears every queue and forgets
 * the thread.
 */
package com.dorviria.xeengine.xnative;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.event.DataEvent;
import com.dorviria.xeengine.event.XEvent;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Director 类, 注意方法调用顺序
 */
public final class XEDirector {
    /**
     * Single-priority tasks are stored by category, so only the newest task for each category is
     * kept until the next frame.
     */
    public static final int PRIORITY_SINGLE = 0;
        /**
         * Invoked once, after the next frame is rendered, then removed.
         */
        public interface OnThisFrameRenderedCallback{
        void onThisFrameFinish();
    }

    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW    = 2;
    /**
     * Sentinel for gameThreadId. Java thread ids are positive, so no thread matches it and
     * isRenderThread stays false until run succeeds.
     */
    public static final int GAME_THREAD_NOT_START = -1;
    /**
     * category is the key in singleTaskRunnableMap; queueing another task with the same category
     * replaces the one still waiting.
     */
    public interface SingleTaskRunnable extends Runnable{
        String category();
    }


    public String getVersion() {
        return nativeGerVersion();
    }

    /**
     * Must be set before run, which returns false while it is null or empty.
     */
    private String              libraryPath;
    /**
     * These collections are concurrent, so any thread can add work while the render thread drains
     * them.
     */
    private Queue<Runnable>     mEventQueue     = new ConcurrentLinkedQueue<>();
    private Queue<Runnable>     mLowEventQueue  = new ConcurrentLinkedQueue<>();
    private Queue<XEMessageManager.IMessageSendListener> mRegisterQueue = new ConcurrentLinkedQueue<>();
    private Queue<String>                mMessageQueue = new ConcurrentLinkedQueue<>();
    private Map<String, SingleTaskRunnable> singleTaskRunnableMap = new ConcurrentHashMap<>();
    private OnThisFrameRenderedCallback  mThisFrameRenderedCallback;
    /**
     * Id of the thread whose run call succeeded; isRenderThread compares the current thread
     * against it.
     */
    private long                         gameThreadId   = GAME_THREAD_NOT_START;
    /**
     * 配置必须的路径信息
     */
    public void        configlibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }


    public boolean isRunning() {
        return nativeIsRunning();
    }

    // 此方法可能会失败，需要根据返回值处理
    public boolean                            run() {
        // Passes a size of 0 by 0 to the native start; what that size means is decided in native
        // code.
        return run(0, 0);
    }

    public boolean                            run(int width, int height) {
        // Fails before any file or native work when no library path has been configured.
        if (TextUtils.isEmpty(libraryPath)) {
            return false;
        }

        // Removes any leftover "internal" directory under the library path before the native
        // start.
        deleteInternal();
        AssetManager assets = XE3DEngine.getInstance().getContext().getAssets();
        boolean runSuccess = nativeRun(assets, libraryPath, width, height);
        if (runSuccess) {
            // Recorded only on success, so a failed run leaves gameThreadId as it was.
            gameThreadId = Thread.currentThread().getId();
        }
        return runSuccess;
    }

    private void deleteInternal() {
        String internalPath = libraryPath + "/internal";
        File internalDir = new File(internalPath);
        if (internalDir.isDirectory()) {
            Logger.e("发现资源路径下有残留的internal将会删除");
            deleteDir(internalDir);
        }
    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete fails on a
     * non-empty directory. It stops at the first failure and returns false, which can leave the
     * tree partly deleted; deleteInternal ignores the result.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public void                            end() {
        // Queues are cleared before the native end, so pending tasks, registrations and messages
        // are discarded rather than run. Resetting the id afterwards makes isRenderThread false
        // for every thread.
        clearEvent();
        nativeEnd();
        gameThreadId = GAME_THREAD_NOT_START;
    }

    public void                             clearEvent() {
        mEventQueue.clear();
        mLowEventQueue.clear();
        mRegisterQueue.clear();
        mMessageQueue.clear();
        singleTaskRunnableMap.clear();
    }

    public void                            queueEvent(Runnable r){
        queueEvent(r, PRIORITY_NORMAL);
    }

    /**
     * Only DataEvent is handled; any other XEvent is ignored. On the render thread the event is
     * sent at once; otherwise it is queued at normal priority and sent during the next render.
     */
    public void                             sendEvent(final XEvent event) {
        if (event instanceof DataEvent) {
            final DataEvent dataEvent = (DataEvent) event;
            if (isRenderThread()) {
                nativeSendDataEvent(dataEvent.getName(), dataEvent.getContent());
            } else {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeSendDataEvent(dataEvent.getName(), dataEvent.getContent());
                    }
                });
            }
        }
    }

    public void                            queueEvent(Runnable runnable, int priority){
        // With PRIORITY_SINGLE, a Runnable that is not a SingleTaskRunnable is dropped. Any
        // priority other than the three constants is dropped as well.
        switch (priority){
            case PRIORITY_SINGLE:
                if(runnable instanceof SingleTaskRunnable){
                    SingleTaskRunnable singleTaskRunnable= (SingleTaskRunnable) runnable;
                    singleTaskRunnableMap.put(singleTaskRunnable.category(), singleTaskRunnable);
                }
                break;
            case PRIORITY_NORMAL:
                mEventQueue.add(runnable);
                break;
            case PRIORITY_LOW:
                mLowEventQueue.add(runnable);
                break;

            default:break;
        }
    }

    private void                           runQueueEvent() {
        // Size is taken before draining, for the overload check further down.
        int              eventQueueSize = mEventQueue.size();
        Runnable         event;
        // Drains until empty, including tasks added by other threads or by the tasks themselves
        // during the loop, so a steady stream of work keeps this frame in the loop.
        while (!mEventQueue.isEmpty()) {
            event = mEventQueue.poll();
            if (event != null){
                event.run();
            }
        }
        // Only the copied tasks are removed, so a single task put after the copy waits for the
        // next frame.
        Queue<SingleTaskRunnable> singleTasks = new ArrayDeque<>(singleTaskRunnableMap.values());
        singleTaskRunnableMap.values().removeIf(singleTasks::contains);
        while (!singleTasks.isEmpty()){
            event = singleTasks.poll();
            if(event != null){
                event.run();
            }
        }

        // The low-queue size is read after normal and single tasks have run, so low tasks they
        // queued are counted too.
        int              lowEventQueueSize = mLowEventQueue.size();
        // 两个队列的消息总数超过100时丢弃低优先级消息
        if (eventQueueSize + lowEventQueueSize > 100 ) {
            mLowEventQueue.clear();
        }
        while (!mLowEventQueue.isEmpty()) {
            event = mLowEventQueue.poll();
            if (event != null){
                event.run();
            }
        }

    }

    /**
     * Registrations are applied before messages, so a listener queued before start is registered
     * before any message sent in the same frame is dispatched.
     */
    private void transEvent(){
        if(mRegisterQueue != null && !mRegisterQueue.isEmpty()){
            XEMessageManager.IMessageSendListener l;
            while ((l = mRegisterQueue.poll()) != null) {
                XEMessageManager.getInstace().registerMessageSendListener(l);
            }
        }
        if(mMessageQueue != null && !mMessageQueue.isEmpty()){
            String message;
            while ((message = mMessageQueue.poll()) != null) {
                XEMessageManager.getInstace().dispatchMessage(message);
            }
        }

    }

    public void      setOnThisFrameFinishCallback(OnThisFrameRenderedCallback onThisFrameFinishCallback) {
        mThisFrameRenderedCallback = onThisFrameFinishCallback;
    }

    public void                            render() {
        render(null);
    }

    public void                            render(String sceneId) {
        // While the engine is not running, nothing is drained or rendered and the queues keep
        // their contents.
        if (!isRunning())
            return;

        // Only logs; the frame still proceeds on the wrong thread.
        if (!isRenderThread()) {
            Logger.e("Director::render 多线程调用rennder 程序就快崩了");
        }
        // Queued tasks and messages are handled before drawing, so their effects show up in this
        // frame.
        runQueueEvent();
        transEvent();

        // A null sceneId renders the default scene; any other value renders the named scene.
        if (sceneId == null) {
            nativeRender();
        } else {
            nativeRenderScene(sceneId);
        }
        if (mThisFrameRenderedCallback != null) {
            // The field is cleared before the callback runs, so a callback that sets a new
            // callback keeps it for the next frame instead of having it wiped.
            OnThisFrameRenderedCallback callback = mThisFrameRenderedCallback;
            mThisFrameRenderedCallback = null;
            callback.onThisFrameFinish();
        }
    }

    public boolean                            isRenderThread() {
        return gameThreadId == Thread.currentThread().getId();
    }

    public void                            resizeWindow(int width, int height) {
        nativeResizeWindow(width, height);
    }

    /**
     * The native handle is only tested for being greater than zero; the returned XEWindow does not
     * receive it.
     */
    public XEWindow                        getWindow() {
        long ptr = nativeGetWindow();
        if (ptr > 0) {
            return new XEWindow();
        }
        return null;
    }

    /**
     * 可在任意线程接收消息 消息内容框架无关，字符串格式
     */
    public void dispatchMessage(String message) {
        // Null or empty messages are dropped. Others wait in mMessageQueue until the next render,
        // where transEvent hands them to XEMessageManager on the render thread.
        if(TextUtils.isEmpty(message)){
            return;
        }
        mMessageQueue.add(message);
    }

    /**
     * 注册消息发送监听接口.
     *
     * @param l 接口对象
     */
    public void registerMessageSendListener(XEMessageManager.IMessageSendListener l) {
        // While running, registration happens at once on the calling thread. Otherwise the
        // listener waits for the next render, and an end call before then discards it.
        if(isRunning()){
            XEMessageManager.getInstace().registerMessageSendListener(l);
        }else{
            mRegisterQueue.add(l);
        }
    }
    /**
     * Removing from both the manager and the pending queue stops a listener queued before start
     * from being registered later.
     */
    public void unRegisterMessageSendListener(XEMessageManager.IMessageSendListener l){
        XEMessageManager.getInstace().unRegisterMessageSendListener(l);
        if(mRegisterQueue != null){
            mRegisterQueue.remove(l);
        }
    }

    public boolean arIsActive(){
        return nativeARIsActive();
    }

    public void activeARSupport(boolean active,boolean internal) {
        nativeActiveARSupport(active,internal);
    }

    /**
     * 为渲染层注册传感器Module
     * @param armodule Module接口
     */
    public void registerARModule(long armodule) {
        nativeRegisterARModule(armodule);
    }
    public void clearBackground(){
        nativeClearBackground();
    }

    public void enableClearColor(boolean clear) {
        nativeEnableClearColor(clear);
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    /**
     * Returns -1 before a successful run and after end.
     */
    public long getGameThreadId() {
        return gameThreadId;
    }


    public void putInfoEx(String infoEx) {
        nativePutInfoEx(infoEx);
    }

    private native boolean      nativeIsRunning();
    private native boolean      nativeRun(AssetManager assets, String libraryPath, int width, int height);
    private native void         nativeEnd();
    private native void         nativeRender();
    private native void         nativeRenderScene(String sceneId);
    private native void         nativeResizeWindow(int width, int height);
    private native long         nativeGetWindow();
    private native void         nativeClearBackground();
    private native boolean      nativeARIsActive();
    private native void         nativeActiveARSupport(boolean active,boolean internal);
    private native void         nativeRegisterARModule(long armodule);
    private native void         nativeEnableClearColor(boolean clear);
    private native void         nativeSendDataEvent(String name, String content);
    private native String       nativeGerVersion();

    private native void nativePutInfoEx(String infoEx);
}
