package com.dorviria.render;

import android.content.Context;
import android.opengl.EGLContext;

/**
 * The engine side of an XERenderView, called by XERenderViewController from the view's GL
 * callbacks.
 */
public interface IXEInnerRender {
    void init(Context context, EGLContext eglContext, String rootPath);

    void onSurfacePrepared();

    void onSurfaceChanged(int viewWidth, int viewHeight, int renderWidth, int renderHeight);

    void onDrawFrame();

    void onDrawFrame(String sceneId);

    void onDestroyed();
}
