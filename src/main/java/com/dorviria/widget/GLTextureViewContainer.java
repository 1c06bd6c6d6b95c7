/*
 * FrameLayout that holds the GLTextureView made by add, sized to fill the container, with a
 * non-opaque surface. The surface listener must be set before add, because add hands it to the new
 * view. setGLRender and requestRender forward to the most recently created view and do nothing
 * before the first add.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorviria.listener.ISurfaceListener;

public class GLTextureViewContainer extends FrameLayout {
    private GLTextureView glTextureView;
    private ISurfaceListener surfaceListener;

    public GLTextureViewContainer(Context context) {
        super(context);
        init();
    }

    public GLTextureViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLTextureViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void add() {
        // Clears any previous child so the container keeps a single texture view.
        remove();
        glTextureView = new GLTextureView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        glTextureView.setLayoutParams(params);
        // The non-opaque texture, together with the transparent container background, lets
        // whatever lies behind show through transparent pixels.
        glTextureView.setOpaque(false);
        glTextureView.setSurfaceListener(surfaceListener);
        addView(glTextureView);
    }

    public void remove() {
        removeAllViews();
    }

    public void setGLRender(GLTextureView.IGLRender render) {
        if (glTextureView != null) {
            glTextureView.setGLRender(render);
        }
    }

    public void requestRender() {
        if (glTextureView != null) {
            glTextureView.requestRender();
        }
    }

    public void setSurfaceListener(ISurfaceListener l) {
        surfaceListener = l;
    }
}
