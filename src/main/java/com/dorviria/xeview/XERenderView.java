/*
 * Hosts one GL render view, either a GLSurfaceView or a GLTextureView as the config chooses, and
 * routes its surface lifecycle and touches to the engine. Call order matters: config must run
 * before prepare. A shared EGL context setter must also run before prepare, because prepare reads
 * both when it builds the child view. Renderer and surface callbacks from the child view all
 * forward to the single XeSurfaceCallback given to prepare. Resume, pause and render requests go
 * to whichever child field is set, and touches pass through onTouchEvent to the engine's XEWindow,
 * gated by the touch-mode flag.
 */
package com.dorviria.xeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * XERenderView 控制 GL渲染view，即GLSurfaceView or GLTextureView的生命周期
 */
public class XERenderView extends FrameLayout {
    public static final String TAG = "XERenderViewTAG";
    GLSurfaceView mGLSurfaceView;
    GLTextureView mGLTextureView;
    XeSurfaceCallback mXeSurfaceCallback;
    XEViewConfig mConfig;
    /**
     * These factories are built by the shared-context setters; while they are null, prepare leaves
     * the GL views with their default context creation.
     */
    GLSurfaceView.EGLContextFactory mSurfaceFactory;
    GLTextureView.EGLContextFactory mTextureFactory;

    private boolean isMultipleTouchEnabled = true;
    /**
     * When false, both dispatchTouchEvent and onTouchEvent return false, so neither this view nor
     * its children handle touches.
     */
    private boolean isTouchModeEnable=true;

    public XERenderView(Context context) {
        this(context, null);
    }

    public XERenderView(Context context, AttributeSet attrs) {
        super(context,attrs);
        // The view is focusable in touch mode from the start; setTouchEnable can turn this off.
        setFocusableInTouchMode(true);
    }

    public void config(XEViewConfig config) {
        this.mConfig = config;
    }

    void setSurfaceSharedContext(final EGLContext sharedContext) {
        // The anonymous factory captures sharedContext, and each context it creates shares GL
        // objects such as textures with that context, under EGL sharing rules.
        mSurfaceFactory = new GLSurfaceView.EGLContextFactory() {
            private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                // The attribute list asks for an OpenGL ES 2 client version and ends with
                // EGL_NONE, matching the setEGLContextClientVersion(2) call in prepare.
                int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                return egl.eglCreateContext(display, eglConfig, sharedContext, attrib_list);
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                // A failed destroy is only logged; nothing is thrown.
                if (!egl.eglDestroyContext(display, context)) {
                    Log.e("xeview...", "destroyContext: ");
                }
            }
        };
    }

    void setTextureSharedContext(EGLContext sharedContext) {
        // Plays the same role as setSurfaceSharedContext, but through a named class for the
        // texture view's factory interface.
        mTextureFactory = new TextureViewContextFactory(sharedContext);
    }

    private class TextureViewContextFactory implements GLTextureView.EGLContextFactory {
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        EGLContext mEGLContext;

        public TextureViewContextFactory(EGLContext eglContext) {
            this.mEGLContext = eglContext;
        }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            // The stored context is passed as the share context, so the new context can use GL
            // objects created in it.
            return egl.eglCreateContext(display, eglConfig, mEGLContext, attrib_list);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            if (!egl.eglDestroyContext(display, context)) {
                Log.e("xeview...", "destroyContext: ");
            }
        }
    }

    /**
     * Switches touch handling in several places at once: the enabled state, the flag read by the
     * touch overrides, and the focusability of this view and of any child GL view already created.
     */
    public void setTouchEnable(boolean enable){
        setEnabled(enable);
        setTouchModeEnable(enable);
        setFocusableInTouchMode(enable);
        if(mGLSurfaceView!=null){
            mGLSurfaceView.setFocusableInTouchMode(enable);
        }
        if(mGLTextureView!=null){
            mGLTextureView.setFocusableInTouchMode(enable);
        }
    }

    /**
     * Precondition: config must have been called, since mConfig is dereferenced below. The
     * callback is stored before the child view exists, so the first renderer event already finds
     * it.
     */
    public void prepare(XeSurfaceCallback xeSurfaceCallback) {
        this.mXeSurfaceCallback = xeSurfaceCallback;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Removes previously added children, so a repeated call replaces the attached GL view
        // instead of stacking another one.
        removeAllViews();
        // Any other value selects GLTextureView
        if (mConfig.mRenderViewImpl == XEViewConfig.RENDER_VIEW_IMPL_SURFACEVIEW) {
            mGLSurfaceView = new GLSurfaceView(getContext());
            mGLSurfaceView.setEGLContextClientVersion(2);
            // Configure the surface with RGBA format, 8-bits per color component and a 16-bit depth buffer
            mGLSurfaceView.setEGLConfigChooser(8,8,8,8,16,0);
            // We must set the format explicitly to TRANSLUCENT so we can see through views behind the SurfaceView.
            mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            mGLSurfaceView.setBackgroundColor(Color.TRANSPARENT);//设置背景透明
            // Places the surface layer above the window rather than behind it.
            mGLSurfaceView.setZOrderOnTop(true);//Android中SurfaceView的ZOrderOnTop属性
            // On this path surface teardown reaches the engine through this holder callback, not
            // through the renderer.
            mGLSurfaceView.getHolder().addCallback(new GLSurfaceCallback());
            //must set after setEGLContextClientVersion()
            if(mSurfaceFactory!=null) {
                mGLSurfaceView.setEGLContextFactory(mSurfaceFactory);
            }
            // GLSurfaceView requires the context factory and config chooser to be set before
            // setRenderer, so this call must stay last among the setters.
            mGLSurfaceView.setRenderer(new GLSurfaceRender());
            addView(mGLSurfaceView, params);
        } else {
            mGLTextureView = new GLTextureView(getContext());
            mGLTextureView.setEGLContextClientVersion(2);
            //must set after setEGLContextClientVersion()
            mGLTextureView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // Non-opaque, so transparent pixels of the texture view let whatever lies behind it
            // show through.
            mGLTextureView.setOpaque(false);
            if (mTextureFactory != null) {
                mGLTextureView.setEGLContextFactory(mTextureFactory);
            }
            mGLTextureView.setRenderer(new GLTextureRender());
            addView(mGLTextureView, params);
        }
    }

    /**
     * Requests a frame from whichever child exists; before prepare neither does, and the call does
     * nothing.
     */
    public void requestRender() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.requestRender();
        }
        if (mGLTextureView != null) {
            mGLTextureView.requestRender();
        }
    }

    /**
     * Forwarded to the child GL view; before prepare it only logs.
     */
    public void onResume() {
        Logger.d(TAG, "onResume");
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
        if (mGLTextureView != null) {
            mGLTextureView.onResume();
        }
    }

    public void onPause() {
        Logger.d(TAG, "onPause");
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }
        if (mGLTextureView != null) {
            mGLTextureView.onPause();
        }
    }

    /**
     * Forwards GLSurfaceView renderer events, which run on that view's render thread, to
     * mXeSurfaceCallback. Teardown is not part of this interface and arrives through
     * GLSurfaceCallback instead.
     */
    private class GLSurfaceRender implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfacePrepared();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDrawFrame();
            }
        }
    }

    /**
     * Only surfaceDestroyed reaches the engine callback; created and changed are just logged,
     * because the renderer already reports those.
     */
    private class GLSurfaceCallback implements SurfaceHolder.Callback{

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.d("surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.d("surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.d("surfaceDestroyed");
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDestroyed();
            }
        }
    }

    /**
     * Does the same forwarding for GLTextureView, whose renderer reports onDestroyed itself, so
     * this path needs no holder callback.
     */
    private class GLTextureRender implements GLTextureView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            Logger.d(TAG, "GLTextureRender#onSurfaceCreated");
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfacePrepared();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            Logger.d(TAG, "GLTextureRender#onSurfaceChanged (" + width + "," + height + ")");
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDrawFrame();
            }
        }

        @Override
        public void onDestroyed() {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDestroyed();
            }
        }
    }

    /**
     * Implemented by the owner of this view; each method is reached from whichever GL path prepare
     * built.
     */
    public interface XeSurfaceCallback {
        /**
         *
         * Called when the context is created, possibly after automatic destruction.
         */
        void onSurfacePrepared();

        /**
         * Called when the surface changed size.
         * @param width
         * @param height
         * Called after the surface is created and whenever
         * the OpenGL ES surface size changes.
         */
        void onSurfaceChanged(int width, int height);

        /**
         * Called to draw the current frame.
         */
        void onDrawFrame();

        /**
         * Called on teardown: from surfaceDestroyed on the SurfaceView path, and from the
         * renderer's onDestroyed on the TextureView path.
         */
        void onDestroyed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false here keeps the event from both the children and onTouchEvent.
        if(!isTouchModeEnable){
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.d(TAG, "XERenderView#onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isTouchModeEnable){
            return false;
        }
        // XEWindow scales coordinates using this view's size, so this view must be the one passed
        // along.
        XEWindow window = XE3DEngine.getInstance().getWindow();
        if(window == null){
            // Returns true even when there is no window, so Android keeps sending the rest of the
            // gesture here; those events are dropped while the window stays null.
            return true;
        } else {
            window.handleTouchEvent(event, this);
            return true;
        }
    }

    public void setMultipleTouchEnabled(boolean multipleTouchEnabled) {
        isMultipleTouchEnabled = multipleTouchEnabled;
    }

    /**
     * Sets only the flag, whereas setTouchEnable also changes the enabled and focus state.
     */
    public void setTouchModeEnable(boolean touchModeEnable) {
        isTouchModeEnable = touchModeEnable;
    }
}
