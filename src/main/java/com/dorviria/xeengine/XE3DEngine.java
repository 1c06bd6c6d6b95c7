/*
 * Wraps the native 3D engine as a process-wide singleton. Loading the class loads the core, AR and
 * Lua native libraries. Most public methods forward to one XEDirector (window, rendering, events,
 * messages) or one XESceneFilterManager (scenes, camera, tracking). Many of these calls do nothing
 * while the director reports it is not running, so init and runEngine come before rendering or
 * scene calls, and endEngine tears everything down. Static flags record which optional libraries
 * loaded. The AR module is registered with the director, and the Lua script engine is attached on
 * start, only when its library loaded.
 */
package com.dorviria.xeengine;

import android.content.Context;
import android.os.Build;

import com.dorviria.test.Logger;
import com.dorviria.widget.XUIEditBoxHelper;
import com.dorviria.xeengine.ar.ARCore;
import com.dorviria.xeengine.audio.AudioEngine;
import com.dorviria.xeengine.event.XEvent;
import com.dorviria.xeengine.lua.XELuaEngine;
import com.dorviria.xeengine.sensor.XESensorHelper;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XEFace;
import com.dorviria.xeengine.xnative.XEMessageManager;
import com.dorviria.xeengine.xnative.XESceneFilterManager;
import com.dorviria.xeengine.xnative.XEScriptEngineManager;
import com.dorviria.xeengine.xnative.XESystemEventDispatcher;
import com.dorviria.xeengine.xnative.XEWindow;

public final class XE3DEngine {
    /**
     * Declared above the static block so these initialisers run before the block reads and sets
     * them. Each flag is set only after a successful load, so a failed load leaves it false and a
     * later call tries again.
     */
    private static boolean isAREngineLoaded = false;
    private static boolean isLuaEngineLoaded = false;
    static {
        // The core library loads first, and loadEngineSo also resets XELogger. When loadAREngineSo
        // succeeds it calls getInstance, which builds the singleton and its director during this
        // same class initialisation.
        loadEngineSo();
        loadAREngineSo();
        loadLuaEngineSo();
    }

    public static void loadEngineSo() {
        try {
            // The shared C++ runtime is loaded before xeengine so that library's dependency is
            // already in place.
            System.loadLibrary("c++_shared");
            System.loadLibrary("xeengine");
            // Re-sends the current log flag now that the native side exists, since a setLogEnable
            // call made before loading could not reach native code.
            XELogger.getInstance().reset();
        } catch (Exception ex) {
            Logger.e("load xeengine error:", ex);
        } catch (Error er) {
            Logger.e("load xeengine error:", er);
        }
    }

    public static void loadAREngineSo() {
        if (isAREngineLoaded) {
            return;
        }

        try {
            // AR is only attempted on API 24 (Android 7.0) and above. On older devices the flag
            // stays false and nothing is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                System.loadLibrary("arcore_sdk_c");
                System.loadLibrary("arengine");
                isAREngineLoaded = true;
                // ARCore.getInstance returns the native AR handle as a long, which the director
                // registers as its AR module.
                getInstance().director.registerARModule(ARCore.getInstance());
            }
        } catch (Exception ex) {
            Logger.e("load arengine error:", ex);
        } catch (Error er) {
            Logger.e("load arengine error:", er);
        }
    }

    public static void loadLuaEngineSo() {
        if (isLuaEngineLoaded) {
            return;
        }

        try {
            System.loadLibrary("luaengine");
            isLuaEngineLoaded = true;
        } catch (Exception ex) {
            Logger.e("load luaengine error:", ex);
        } catch (Error er) {
            Logger.e("load luaengine error:", er);
        }
    }

    /**
     * Holder idiom: the JVM's class initialisation creates the single instance on the first
     * getInstance call, exactly once.
     */
    private static class HOLDER {
        private static final XE3DEngine sInstance = new XE3DEngine();
    }

    public static XE3DEngine getInstance() {
        return XE3DEngine.HOLDER.sInstance;
    }

    private XEDirector director;
    private XESceneFilterManager sceneFilterManager;
    private Context context;
    private XE3DEngine() {
        director = new XEDirector();
        sceneFilterManager = new XESceneFilterManager();
    }

    public XEDirector getDirector() {
        return director;
    }

    /**
     * 初始化资源
     * @param context activity
     */
    public void init(Context context) {
        // Keeps the application context rather than the passed one, so an activity is not
        // retained. The sensor helper still receives the original context.
        this.context = context.getApplicationContext();
        XESensorHelper.init(context);
    }

    /**
     * 设置资源库路径
     * @param libraryPath 资源库路径
     */
    public void setLibraryPath(String libraryPath) {
        director.configlibraryPath(libraryPath);
    }

    /**
     * @return 引擎版本号
     */
    public String getVersion() {
        return director.getVersion();
    }

    public synchronized boolean runEngine() {
        return runEngine(0, 0);
    }

    /**
     * Synchronized so two callers cannot start the director at the same time.
     */
    public synchronized boolean runEngine(int defaultWindowWidth, int defaultWindowHeight) {
        // A repeat call while running returns true without touching the director or the script
        // engine.
        if (isRunning()) {return true;}
        boolean result = director.run(defaultWindowWidth, defaultWindowHeight);
        // The Lua engine is attached only after a successful start and only when its library
        // loaded; endEngine removes it again under the same flag.
        if (result && isLuaEngineLoaded) {
            XEScriptEngineManager.getInstance().setScriptEngine(XELuaEngine.getInstance());
        }
        return result;
    }

    public boolean isRunning() {
        return director.isRunning();
    }

    /**
     * 将任务加入引擎事件队列
     * @param runnable 要执行的任务
     */
    public void queueEvent(final Runnable runnable) {
        queueEvent(runnable, XEDirector.PRIORITY_NORMAL);
    }

    public void queueEvent(final Runnable runnable, int priority) {
        // A null task is dropped rather than queued.
        if (runnable == null) return;
        director.queueEvent(runnable, priority);
    }

    public void setOnThisFrameFinishCallback(XEDirector.OnThisFrameRenderedCallback callback) {
            if (director != null) {
                director.setOnThisFrameFinishCallback(callback);
            }
    }

    public void sendEvent(XEvent event) {
        director.sendEvent(event);
    }

    /**
     * 清除事件队列
     */
    public void clearEvent() {
        if (director != null) {
            director.clearEvent();
        }
    }

    /**
     * 清除画布背景
     */
    public void clearBackground() {
        // Like the render, resize and scene calls below, this is silently ignored while the engine
        // is not running.
        if (isRunning()) director.clearBackground();
    }

    public void enableClearColor(boolean enable) {
        if (isRunning()) director.enableClearColor(enable);
    }

    /**
     * 同步渲染调用
     */
    public void render() {
        if (isRunning()) {
            director.render();
        }
    }

    public void render(String sceneId) {
        if (isRunning()) {
            director.render(sceneId);
        }
    }

    /**
     * 调整窗口大小
     * @param w 宽度
     * @param h 高度
     */
    public void resizeWindow(int w, int h) {
        if (isRunning()) {
            director.resizeWindow(w, h);
        }
    }

    /**
     * 释放engine
     */
    public void endEngine() {
        // Sensors, director and script engine are torn down only while running. The edit box
        // helper is released on every call, even one made before runEngine.
        if (isRunning()) {
            XESensorHelper.Release();
            director.end();
            if (isLuaEngineLoaded) {
                XEScriptEngineManager.getInstance().removeScriptEngine(XELuaEngine.getInstance());
            }
        }
        XUIEditBoxHelper.release();
    }

    /**
     * 加载主场景
     * @param sceneJsonFilePath 主场景文件路径
     * @param sceneName 主场景名称
     */
    public void loadSceneWithId(String sceneJsonFilePath, String sceneName) {
        if (isRunning()) sceneFilterManager.loadSceneWithId(sceneJsonFilePath, sceneName);
    }

    /**
     * 设置前后摄像头
     * @param isFront 是否为前置摄像头
     */
    public void rorateCamera(boolean isFront) {
        if (isRunning()) {
            // Clears the shared face-lost flag before switching, so the new camera starts without
            // a lost-face state.
            XEFace.hasFaceLost = false;
            sceneFilterManager.setFrontCamera(isFront);
        }
    }

    public void enableRecording(boolean isRecording) {
        if (isRunning()) {
            sceneFilterManager.setBeginRecord(isRecording);
        }
    }

    public void unloadScene(String sceneName) {
        if (isRunning())  sceneFilterManager.unloadScene(sceneName);
    }

    /**
     * 从android传入的位移矫正参数
     * @param modelview 传入的modelview
     * @param sceneName 主场景名称
     */
    public void updateRelationLocation(float modelview[], String sceneName) {
        // Forwarded without the isRunning check that loadSceneWithId uses.
        sceneFilterManager.updateRelationLocation(modelview, sceneName);
    }

    public void updateRelationLocationWithTrackId(int trackId, float[] frame, String sceneName) {
        sceneFilterManager.updateRelationLocationWithTrackId(trackId, frame, sceneName);
    }

    /**
     * 从android传入动画时间、动画序列数
     * @param delta 相对上一帧的时间间隔
     * @param frame 要渲染的动画序列，单位为帧
     * @param sceneName 主场景名称
     */
    public void tickTimeLineAndFrameSequence(float delta, int frame,String sceneName) {
        sceneFilterManager.tickTimeLineAndFrameSequence(delta, frame, sceneName);
    }

    public float[] getActorLocationFrame(String actorName) {
        return sceneFilterManager.getActorLocationFrame(actorName);
    }

    public XEWindow getWindow() {
        // Returns null while not running, so callers must null-check.
        if (isRunning()) {
            return director.getWindow();
        }
        return null;
    }

    public boolean touchHitTest(float x, float y) {
        if (!isRunning()) {
            return false;
        }
        // Returns false when not running or when there is no window; otherwise the window decides.
        XEWindow window = director.getWindow();
        if (window == null) {
            return false;
        }

        return window.handleTouchHitTest(x, y);
    }

    public void dispatchMessage(String message) {
        director.dispatchMessage(message);
    }

    public void registerMessageSendListener(XEMessageManager.IMessageSendListener l) {
        director.registerMessageSendListener(l);
    }

    public void unRegisterMessageSendListener(XEMessageManager.IMessageSendListener l) {
        director.unRegisterMessageSendListener(l);
    }

    public String getLibraryPath() {
        return director.getLibraryPath();
    }

    public boolean arIsActive() {
        return director.arIsActive();
    }

    public void activeARSupport(boolean active, boolean bFollowFace) {
        director.activeARSupport(active, bFollowFace);
    }

    public void putInfoEx(String key) {
        director.putInfoEx(key);
    }

    public Context getContext() {
        return context;
    }

    public void onResume() {
        // Mirrors onPause: both notify the audio engine first, then the system event dispatcher.
        AudioEngine.onEnterForeground();
        XESystemEventDispatcher.callResume();
    }

    public void onPause() {
        AudioEngine.onEnterBackground();
        XESystemEventDispatcher.callPause();
    }


    @Deprecated
    public static void configEsPath(String esPath) {}
    @Deprecated
    public void configResourcePath(String esPath, String libraryPath) {
        director.configlibraryPath(libraryPath);
    }
    @Deprecated
    public void configlibraryPath(String libraryPath) {
        setLibraryPath(libraryPath);
    }
    @Deprecated
    public void uploadRelationLocation(float modelview[], String sceneName) {
        updateRelationLocation(modelview, sceneName);
    }
    @Deprecated
    public static void loadLuaEngine() {
        loadLuaEngineSo();
    }
    @Deprecated
    public static void loadAREngine() {
        loadAREngineSo();
    }
}
