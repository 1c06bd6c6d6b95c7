/*
 * Drives the XE3DEngine singleton through the IXEInnerRender lifecycle. init stores the library
 * root and initializes the engine; the first size change starts it and reports readiness; draw
 * calls render all or one scene; onDestroyed ends the engine and clears the prepared flag so the
 * next size change starts it again.
 */
package com.dorviria.render;

import android.content.Context;
import android.opengl.EGLContext;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeview.XERenderViewController;

public class XEEngineRender implements IXEInnerRender{

    private XERenderViewController.OnPreparedCallback mPreparedCallback;
    /**
     * Reset by onDestroyed.
     */
    private boolean isPrepared;
    private String mRootPath;

    public XEEngineRender(XERenderViewController.OnPreparedCallback callback) {
        mPreparedCallback = callback;
    }

    /**
     * The EGL context argument is not used here.
     */
    @Override
    public void init(Context context, EGLContext eglContext, String rootPath) {
        mRootPath = rootPath;
        XE3DEngine.getInstance().init(context);

    }

    @Override
    public void onSurfacePrepared() {

    }

    @Override
    public void onSurfaceChanged(int width, int height, int renderWidth, int renderHeight) {
        // The engine is started at the first size change after init or onDestroyed, using the
        // render size. The library path comes from init. onPrepared fires before the first
        // onSurfaceChanged callback.
        if (!isPrepared) {
            XE3DEngine.getInstance().setLibraryPath(mRootPath);
            XE3DEngine.getInstance().runEngine(renderWidth, renderHeight);
            XE3DEngine.getInstance().clearBackground();
            if (mPreparedCallback != null) {
                mPreparedCallback.onPrepared();
            }
            isPrepared = true;
        }
        // Runs on every size change, including the first, right after the engine starts.
        XE3DEngine.getInstance().resizeWindow(renderWidth, renderHeight);
        if (mPreparedCallback != null) {
            mPreparedCallback.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame() {
        XE3DEngine.getInstance().render();
    }

    @Override
    public void onDrawFrame(String sceneId) {
        // Renders only the scene with this id.
        XE3DEngine.getInstance().render(sceneId);
    }

    @Override
    public void onDestroyed() {
        // After this, the next onSurfaceChanged sets the library path and runs the engine again.
        XE3DEngine.getInstance().endEngine();
        isPrepared = false;
        if (mPreparedCallback != null) {
            mPreparedCallback.onDestroyed();
        }
    }

}
