package com.dorviria.presenter;

import android.graphics.SurfaceTexture;

import com.dorviria.gl.GLThread;
import com.dorviria.widget.GLTextureView;

/**
 * Runs the GL side of a widget GLTextureView: the view hands it its surface texture callbacks.
 */
public interface IGLPresenter {
    void init();

    void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

    void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height);

    boolean onSurfaceTextureDestroyed(SurfaceTexture surface);

    void onSurfaceTextureUpdated(SurfaceTexture surface);

    void setGLRender(GLTextureView.IGLRender render);

    void setGLContextFactory(GLThread.EGLContextFactory factory);

    void requestRender();

    void onDetachedFromWindow();
}
