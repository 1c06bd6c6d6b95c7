/*
 * Drives a Renderer on a SurfaceTexture's window surface from a dedicated thread using EGL10.
 * Other threads only set flags under this object's monitor and call notifyAll. run() waits on that
 * monitor, copies and clears the flags, then calls the renderer and swaps buffers outside the
 * lock, so drawing never blocks callers. EGL setup happens once when the thread starts and is
 * undone in reverse order after exit. The surface texture, renderer and config must all be passed
 * in before start().
 */
package com.dorviria.gl;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders on a SurfaceTexture from a thread of its own, as GLSurfaceView's thread does for its
 * surface. A frame is drawn after the surface is created, after each size change and on each
 * requestRender; nothing is drawn while paused.
 */
public class GLThread extends Thread {
    /**
     * EGL10 has no constants for these two names, so they are declared here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Makes the thread's context, for example one that shares textures with another context.
     */
    public interface EGLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    /**
     * Called on the thread. onDestroyed comes last, once the surface is gone, while the context is
     * still current.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onDestroyed();
    }

    private final SurfaceTexture mSurfaceTexture;
    private final Renderer mRenderer;
    private final EGLContextFactory mContextFactory;
    private final int mClientVersion;
    private final int[] mConfigSpec;

    /**
     * Fields from here down are shared with caller threads and are read or written only while
     * holding this object's monitor.
     */
    private int mWidth;
    private int mHeight;
    private boolean mSizeChanged;
    /**
     * Starts true, so the first loop pass draws a frame without any requestRender call.
     */
    private boolean mRequestRender = true;
    private boolean mPaused;
    private boolean mExit;

    /**
     * contextFactory may be null: the thread then makes a context of clientVersion that shares
     * nothing.
     */
    public GLThread(SurfaceTexture surfaceTexture, Renderer renderer, EGLContextFactory contextFactory,
                    int clientVersion, int[] configSpec) {
        super("GLThread");
        mSurfaceTexture = surfaceTexture;
        mRenderer = renderer;
        mContextFactory = contextFactory;
        mClientVersion = clientVersion;
        mConfigSpec = configSpec;
    }

    /**
     * The attribute list for eglChooseConfig, with a GLES 2 renderable type.
     */
    public static int[] configSpec(int redSize, int greenSize, int blueSize, int alphaSize,
                                   int depthSize, int stencilSize) {
        return new int[]{
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
    }

    /**
     * This may be called before start(); the size is held and used on the first pass. Several
     * calls between two frames collapse into one onSurfaceChanged call with the latest size.
     */
    public synchronized void onSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        mSizeChanged = true;
        notifyAll();
    }

    public synchronized void requestRender() {
        mRequestRender = true;
        notifyAll();
    }

    /**
     * No notifyAll is needed because pausing only makes the wait condition stricter. A frame that
     * is already being drawn still finishes.
     */
    public synchronized void onPause() {
        mPaused = true;
    }

    public synchronized void onResume() {
        mPaused = false;
        // Forces one frame after resuming, even if no request came in while paused.
        mRequestRender = true;
        notifyAll();
    }

    /**
     * Returns once the thread has called onDestroyed and released its EGL objects.
     */
    public void requestExitAndWait() {
        synchronized (this) {
            mExit = true;
            notifyAll();
        }
        try {
            // This must not be called from the GL thread itself, because a thread that joins
            // itself waits forever.
            join();
        } catch (InterruptedException e) {
            // If interrupted, the interrupt flag is restored and the method returns without
            // waiting for the thread to finish.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        // Only one matching config is asked for, and configs[0] is the only one used.
        egl.eglChooseConfig(display, mConfigSpec, configs, configs.length, new int[1]);
        EGLConfig config = configs[0];
        EGLContext context;
        if (mContextFactory != null) {
            context = mContextFactory.createContext(egl, display, config);
        } else {
            int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL10.EGL_NONE};
            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
        }
        // The window surface wraps the SurfaceTexture. Once it is made current, every renderer
        // callback runs with this context on this thread.
        EGLSurface surface = egl.eglCreateWindowSurface(display, config, mSurfaceTexture, null);
        egl.eglMakeCurrent(display, surface, surface, context);
        GL10 gl = (GL10) context.getGL();

        mRenderer.onSurfaceCreated(gl, config);
        while (true) {
            int width;
            int height;
            boolean sizeChanged;
            synchronized (this) {
                // Exit overrides everything else. Pause blocks even pending requests. Otherwise
                // the thread waits for a render request or a size change. For example, with paused
                // true and a request pending, it keeps waiting.
                while (!mExit && (mPaused || (!mRequestRender && !mSizeChanged))) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt is treated the same as an exit request.
                        mExit = true;
                    }
                }
                if (mExit) {
                    break;
                }
                // The state is copied and cleared under the lock. A requestRender that arrives
                // during drawing sets the flag again and causes one more pass, and several
                // requests made during one frame merge into that single pass.
                width = mWidth;
                height = mHeight;
                sizeChanged = mSizeChanged;
                mSizeChanged = false;
                mRequestRender = false;
            }
            // A size change is reported before the draw of the same pass, so the frame uses the
            // new size.
            if (sizeChanged) {
                mRenderer.onSurfaceChanged(gl, width, height);
            }
            mRenderer.onDrawFrame(gl);
            egl.eglSwapBuffers(display, surface);
        }
        mRenderer.onDestroyed();

        // The context is unbound before the surface and context are destroyed. A context made by
        // the factory is handed back to that same factory.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        if (mContextFactory != null) {
            mContextFactory.destroyContext(egl, display, context);
        } else {
            egl.eglDestroyContext(display, context);
        }
        egl.eglTerminate(display);
    }
}
