package com.dorviria.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GLSurfaceView of RenderViewContainer: OpenGL ES 2 with RGBA8888 and a 16-bit depth buffer.
 * The container sets its renderer.
 */
public class RenderView extends GLSurfaceView {
    public RenderView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    }
}
