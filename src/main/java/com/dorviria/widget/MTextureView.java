/*
 * TextureView base that sends touch events to the XE3DEngine window and, on every surface texture
 * callback, clears the colour and depth buffers of whatever GL context is current on the calling
 * thread. It registers itself as its own listener in init. Subclasses that override the callbacks
 * without calling super therefore replace the clearing. setTouchModeEnable can switch touch
 * forwarding off.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

public class MTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private boolean isMultipleTouchEnabled = true;
    private boolean isTouchModeEnable = true;

    public MTextureView(Context context) {
        this(context, null);
    }

    public MTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.setFocusableInTouchMode(true);
        this.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch mode is off, the event is not consumed and can reach other views.
        if (!isTouchModeEnable)
            return false;

        XEWindow window = XE3DEngine.getInstance().getWindow();

        if (null == window) {
            // With no engine window yet, the event is consumed but dropped.
            return true;
        }

        window.handleTouchEvent(event, this);
        return true;
    }

    /**
     * Sets whether multiple touch is enabled.
     *
     * @param isMultipleTouchEnabled whether multiple touch is enabled
     */
    public void setMultipleTouchEnabled(boolean isMultipleTouchEnabled) {
        this.isMultipleTouchEnabled = isMultipleTouchEnabled;
    }

    public void setTouchModeEnable(boolean isTouchModeEnable) {
        this.isTouchModeEnable = isTouchModeEnable;
    }
}
