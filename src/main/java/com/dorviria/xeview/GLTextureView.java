/*
 * Runs a renderer on a GLThread bound to this view's SurfaceTexture. The setters only store
 * values, which are read when onSurfaceTextureAvailable builds the thread, so changes made after
 * that wait for the next surface. Pause state is kept in mPaused so that a pause arriving before
 * the surface exists is applied to the new thread before it starts. When the surface texture is
 * destroyed, the thread is asked to exit and waited for, then dropped; until a new surface
 * arrives, requestRender does nothing and onResume and onPause only update the flag.
 */
package com.dorviria.xeview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.dorviria.gl.GLThread;

/**
 * A TextureView that renders on its own GL thread, as GLSurfaceView does. Set the client
 * version, config, context factory and renderer before its surface texture becomes available.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface EGLContextFactory extends GLThread.EGLContextFactory {
    }

    /**
     * GLSurfaceView.Renderer's callbacks, and onDestroyed when the surface texture goes away.
     */
    public interface Renderer extends GLThread.Renderer {
    }

    private int mEGLContextClientVersion = 2;
    /**
     * The default config has 8 bits for each of red, green, blue and alpha, a 16-bit depth buffer
     * and no stencil, in the same argument order as setEGLConfigChooser.
     */
    private int[] mConfigSpec = GLThread.configSpec(8, 8, 8, 8, 16, 0);
    private EGLContextFactory mEGLContextFactory;
    private Renderer mRenderer;
    private GLThread mGLThread;
    /**
     * Kept on the view because onPause can come before any thread exists.
     */
    private boolean mPaused;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        mEGLContextClientVersion = version;
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
                                    int depthSize, int stencilSize) {
        mConfigSpec = GLThread.configSpec(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        mEGLContextFactory = factory;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void requestRender() {
        if (mGLThread != null) {
            mGLThread.requestRender();
        }
    }

    public void onResume() {
        mPaused = false;
        if (mGLThread != null) {
            mGLThread.onResume();
        }
    }

    public void onPause() {
        mPaused = true;
        if (mGLThread != null) {
            mGLThread.onPause();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each new surface gets a new thread, built from the settings as they stand at this
        // moment.
        mGLThread = new GLThread(surface, mRenderer, mEGLContextFactory, mEGLContextClientVersion, mConfigSpec);
        // Size and pause state reach the thread before start, so its first frame already sees
        // them.
        mGLThread.onSizeChanged(width, height);
        if (mPaused) {
            mGLThread.onPause();
        }
        mGLThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mGLThread != null) {
            mGLThread.onSizeChanged(width, height);
        }
    }

    /**
     * Waits for the thread to call the renderer's onDestroyed, then lets the view release the
     * surface texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mGLThread != null) {
            mGLThread.requestExitAndWait();
            // With the field null, requestRender and the lifecycle calls skip the thread until the
            // next surface arrives.
            mGLThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
