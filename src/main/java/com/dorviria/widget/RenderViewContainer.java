/*
 * FrameLayout that owns a single RenderView, created by addGLSurfaceView, and forwards pause,
 * resume and visibility to it. addGLSurfaceView replaces any child with a fresh view and clears
 * isSetRender. Together with the check in setRender, this passes at most one renderer to each
 * view. Every forwarding method does nothing before the first addGLSurfaceView.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RenderViewContainer extends FrameLayout {
    private RenderView renderView;
    private boolean isSetRender = false;

    public RenderViewContainer(Context context) {
        super(context);
        init();
    }

    public RenderViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RenderViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void onPause() {
        if (renderView != null) {
            renderView.onPause();
        }
    }

    public void onResume() {
        if (renderView != null) {
            renderView.onResume();
        }
    }

    public void setGLSurfaceViewVisiable(int visibility) {
        if (renderView != null) {
            renderView.setVisibility(visibility);
        }
    }

    public void addGLSurfaceView() {
        removeAllViews();
        renderView = new RenderView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        renderView.setLayoutParams(params);
        addView(renderView);
        // Reset so that the newly created view accepts a renderer.
        isSetRender = false;
    }

    public void setRender(GLSurfaceView.Renderer renderer) {
        // Later calls for the same view are ignored, so the first renderer stays.
        if (renderView != null && !isSetRender) {
            renderView.setRenderer(renderer);//将gl回调权交给renderview
            isSetRender = true;
        }
    }
}
