/*
 * Connects a view's surface texture callbacks to a GLThread. Each time a surface becomes
 * available, a new thread starts, and any earlier one is stopped first. Size changes and render
 * requests go to the current thread if there is one. When the surface is destroyed or the view is
 * detached, the thread is stopped and waited for. init() must run before a surface arrives,
 * because it builds the renderer adapter that every thread uses.
 */
package com.dorviria.presenter.impl;

import android.graphics.SurfaceTexture;

import com.dorviria.gl.GLThread;
import com.dorviria.presenter.IGLPresenter;
import com.dorviria.widget.GLTextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs a GLThread on the view's surface texture and passes its callbacks to the IGLRender. The
 * render is read at each callback, so it may be set before or after the surface exists.
 */
public class GLPresenterImpl implements IGLPresenter {
    private GLTextureView.IGLRender mGLRender;
    private GLThread.EGLContextFactory mContextFactory;
    /**
     * Built once by init() and shared by every GLThread this presenter starts.
     */
    private GLThread.Renderer mThreadRenderer;
    /**
     * Null whenever no thread is running.
     */
    private GLThread mGLThread;

    /**
     * The view hands its surface texture callbacks to the presenter itself; the presenter needs
     * nothing else of it.
     */
    public GLPresenterImpl(GLTextureView view) {
    }

    @Override
    public void init() {
        // Each callback runs on the GL thread, reads mGLRender at that moment, and does nothing
        // when it is null.
        mThreadRenderer = new GLThread.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                if (mGLRender != null) {
                    mGLRender.onSurfaceCreated();
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (mGLRender != null) {
                    mGLRender.onSurfaceChanged(width, height);
                }
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (mGLRender != null) {
                    mGLRender.onDrawFrame();
                }
            }

            @Override
            public void onDestroyed() {
                if (mGLRender != null) {
                    mGLRender.onStopRender();
                }
            }
        };
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A thread left over from an earlier surface is stopped first, so at most one thread
        // renders at a time.
        stopRender();
        // The settings are GLES 2, RGBA with 8 bits per channel, a 16-bit depth buffer and no
        // stencil. The context factory is read here, so setGLContextFactory only affects threads
        // started after it is called.
        mGLThread = new GLThread(surface, mThreadRenderer, mContextFactory, 2,
                GLThread.configSpec(8, 8, 8, 8, 16, 0));
        // The size is set before start(), so the first pass calls onSurfaceChanged and then
        // onDrawFrame.
        mGLThread.onSizeChanged(width, height);
        mGLThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mGLThread != null) {
            mGLThread.onSizeChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopRender();
        // The thread has already exited at this point, so returning true lets the view release the
        // SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void setGLRender(GLTextureView.IGLRender render) {
        mGLRender = render;
    }

    @Override
    public void setGLContextFactory(GLThread.EGLContextFactory factory) {
        mContextFactory = factory;
    }

    @Override
    public void requestRender() {
        // A request made before a surface exists, or after it is gone, is dropped.
        if (mGLThread != null) {
            mGLThread.requestRender();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        stopRender();
    }

    /**
     * Waits until the thread has called onStopRender.
     */
    private void stopRender() {
        // A second call does nothing, because the field is already null.
        if (mGLThread != null) {
            mGLThread.requestExitAndWait();
            mGLThread = null;
        }
    }
}
