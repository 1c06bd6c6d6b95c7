/*
 * TextureView that hands its surface lifecycle and render requests to a GLPresenterImpl, and
 * reports surface availability and destruction to an optional ISurfaceListener. init creates and
 * initialises the presenter, then registers this view as its own SurfaceTextureListener. The
 * overrides here do not call super, so MTextureView's glClear handlers never run for this class.
 * setGLRender, setGLContextFactory and requestRender go straight to the presenter.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.dorviria.gl.GLThread;
import com.dorviria.listener.ISurfaceListener;
import com.dorviria.presenter.IGLPresenter;
import com.dorviria.presenter.impl.GLPresenterImpl;

@Deprecated
public class GLTextureView extends MTextureView implements TextureView.SurfaceTextureListener {
    private IGLPresenter presenter;
    private ISurfaceListener surfaceListener;

    public GLTextureView(Context context) {
        super(context);
        init();
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        presenter = new GLPresenterImpl(this);
        presenter.init();
        this.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The presenter receives the surface before the listener is told it is available.
        presenter.onSurfaceTextureAvailable(surface, width, height);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        presenter.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The presenter's answer goes back to TextureView, which releases the SurfaceTexture
        // itself only when it is true.
        boolean isDestroyed = presenter.onSurfaceTextureDestroyed(surface);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureDestroyed();
        }
        return isDestroyed;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        presenter.onSurfaceTextureUpdated(surface);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setGLRender(IGLRender render) {
        presenter.setGLRender(render);
    }

    public void setGLContextFactory(GLThread.EGLContextFactory factory) {
        presenter.setGLContextFactory(factory);
    }

    public void requestRender() {
        presenter.requestRender();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The presenter is notified after the superclass has finished detaching.
        presenter.onDetachedFromWindow();
    }

    public void setSurfaceListener(ISurfaceListener l) {
        surfaceListener = l;
    }

    /**
     * Callbacks a renderer implements to be driven by the presenter.
     */
    public interface IGLRender {
        public void onSurfaceCreated();

        public void onSurfaceChanged(int width, int height);

        public void onDrawFrame();

        public void onStopRender();
    }
}
