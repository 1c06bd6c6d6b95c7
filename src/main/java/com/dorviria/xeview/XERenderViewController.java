/*
 * Drives a 3D engine scene inside an XERenderView. bindView initializes the engine singleton, and
 * config stores the settings and passes them to the view. prepare then chooses a shared or
 * unshared inner renderer, optionally builds a shared EGL context, and hands this controller to
 * the view for surface callbacks. Surface events and frames are forwarded to that renderer, and
 * onDrawFrame throttles drawing to the configured frame rate. Calls must follow the order
 * bindView, config, prepare, because later steps read mXERenderView and mConfig without null
 * checks.
 */
package com.dorviria.xeview;

import android.text.TextUtils;

import com.dorviria.gl.EGL14Wrapper;
import com.dorviria.render.IXEInnerRender;
import com.dorviria.render.XEEngineRender;
import com.dorviria.render.XESharedEngineRender;
import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class XERenderViewController implements IXeRenderViewController, XERenderView.XeSurfaceCallback {

    private XERenderView mXERenderView;

    private IXEInnerRender mXeInnerRender;

    /**
     * Only created when a shared context is configured; it is released in onDestroyed.
     */
    private EGL14Wrapper mEGL14Wrapper;

    private XEViewConfig mConfig;

    /**
     * Null until loadScene is called; onDrawFrame chooses which renderer draw call to use based on
     * it.
     */
    private String mSceneId;


    /**
     * The callback is handed to the inner renderer's constructor in prepare, not kept by this
     * controller.
     */
    public interface OnPreparedCallback {
        void onPrepared();

        void onDestroyed();

        void onSurfaceChanged(int width, int height);

    }


    public XERenderViewController() {
    }

    @Override
    public void bindView(XERenderView xeRenderView) {
        mXERenderView = xeRenderView;
        XE3DEngine.getInstance().init(mXERenderView.getContext());
    }

    public void config(XEViewConfig config){
        this.mConfig = config;

        Logger.d(XERenderView.TAG, "config " + config) ;

        mXERenderView.config(config);
    }

    /*
     * 初始化XESharedEngine
     *
     * 1. 创建渲染类（共用Engine与非共用Engine）
     * 2. 创建SharedContext
     * 3. init
     * 4. mXERenderView.prepare
     *
     * */
    public void prepare(final OnPreparedCallback callback) {

        // Any value other than RENDER_IMPL_SHARED, including RENDER_IMPL_UNSHARED, falls through
        // to the plain XEEngineRender.
        if(mConfig.mRenderImpl == XEViewConfig.RENDER_IMPL_SHARED){
            mXeInnerRender = new XESharedEngineRender(callback);
            Logger.d(XERenderView.TAG, "prepared shared Render");
        }else{
            mXeInnerRender = new XEEngineRender(callback) ;
            Logger.d(XERenderView.TAG, "prepared normal Render");
        }

        /////// 以上是创建Render, 下面是创建Context

        if (mConfig.mSharedContext != null) {
            mEGL14Wrapper = new EGL14Wrapper();
            // A dummy EGL surface is made current on this thread so the resulting context can be
            // read back through the EGL10 API below and given to both view kinds.
            mEGL14Wrapper.createDummyScreenEgl(mConfig.mSharedContext);
            mEGL14Wrapper.makeCurrent();
            EGLContext sharedContext = ((EGL10)EGLContext.getEGL()).eglGetCurrentContext();
            mXERenderView.setSurfaceSharedContext(sharedContext);
            mXERenderView.setTextureSharedContext(sharedContext);
            Logger.d(XERenderView.TAG, "created a sharedEGLContext");
        }

        // The renderer has to be initialized before the view is prepared, because the view's
        // surface callbacks call into mXeInnerRender.
        mXeInnerRender.init(mXERenderView.getContext(), mConfig.mSharedContext, mConfig.mRootPath) ;
        Logger.d(XERenderView.TAG, "mXeInnerRender.init() ,root path is :" + mConfig.mRootPath);
        mXERenderView.prepare(this);
    }

    @Override
    public void loadScene(final String scenePath) {
        // Appending the current time gives a new id on each call, so loading the same path twice
        // still yields distinct scenes.
        mSceneId = scenePath + System.currentTimeMillis() ;

        // The load runs later on the engine's event queue rather than on the calling thread.
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                XE3DEngine.getInstance().loadSceneWithId(scenePath, mSceneId);
            }
        });
    }

    public void onResume() {
        Logger.d(XERenderView.TAG, "XERenderViewController#onResume");
        mXERenderView.onResume();
    }

    public void onPause() {
        Logger.d(XERenderView.TAG, "XERenderViewController#onPause");
        mXERenderView.onPause();
    }

    @Override
    public void enableTouchMode(boolean isEnable) {
        mXERenderView.setTouchModeEnable(isEnable);
    }

    @Override
    public void onSurfacePrepared() {
        Logger.d(XERenderView.TAG, "onSurfacePrepared");
        mXeInnerRender.onSurfacePrepared();
    }

    public void onSurfaceChanged(int width, int height) {
        Logger.d(XERenderView.TAG, "onSurfaceChanged " + width + ","+height);

        // The config is left as it was set, so each surface size is used while no size is set.
        if(mConfig.mRenderSize == null) {
            //未设置Size，用Surface的Size
            mXeInnerRender.onSurfaceChanged(width, height, width, height);
        }else{
            //已设置Size，用设置的Size
            mXeInnerRender.onSurfaceChanged(width, height, mConfig.mRenderSize.x, mConfig.mRenderSize.y);
        }
        Logger.d("onPrepared");
    }

    private long mLastRenderTime;

    public void onDrawFrame() {
        // 锁帧

        long currentTimeMillis = System.currentTimeMillis();
        // The frame rate becomes a per-frame budget through integer division, so 20 fps gives 50
        // ms and 30 fps gives 33 ms. If 20 ms have passed since the last render at 20 fps, the
        // thread sleeps 30 ms.
        int frameTime = 1000 / (mConfig == null ? 30 : mConfig.mFrameRate);
        long sleepTime = currentTimeMillis - mLastRenderTime;

        if (sleepTime > frameTime) {
            sleepTime = 0;
        } else {
            sleepTime = frameTime - sleepTime;
        }
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Logger.printStakeTrace(e);
            }
        }

        if (mXERenderView != null) {
            // The timestamp is taken after the sleep, so the next frame's wait is measured from
            // this request.
            mLastRenderTime = System.currentTimeMillis();
            mXERenderView.requestRender();
        }

        // Until a scene has been loaded, the renderer is told to draw without a scene id.
        if(TextUtils.isEmpty(mSceneId)){
            mXeInnerRender.onDrawFrame();
        }else {
            mXeInnerRender.onDrawFrame(mSceneId) ;
        }
    }


    public void onDestroyed() {
        // The EGL wrapper is released before the renderer is destroyed.
        if(mEGL14Wrapper != null){
            mEGL14Wrapper.releaseEgl();
        }
        mXeInnerRender.onDestroyed();
        Logger.d(XERenderView.TAG,"XERenderViewController#onDestroyed");
    }

}
