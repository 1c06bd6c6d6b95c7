/*
 * Holds plain public settings that the render view controller and the view read: which view and
 * renderer implementation to use, the asset root path, the frame-rate cap, an optional fixed
 * render size and an optional EGL context to share.
 */
package com.dorviria.xeview;

import android.graphics.Point;
import android.opengl.EGLContext;

public class XEViewConfig {

    public static final int RENDER_VIEW_IMPL_SURFACEVIEW = 0x0 ;
    public static final int RENDER_VIEW_IMPL_TEXTUREVIEW = 0x1 ;

    public static final int RENDER_IMPL_SHARED = 0x0 ;
    public static final int RENDER_IMPL_UNSHARED = 0x1 ;


    public int mRenderViewImpl ;
    public int mRenderImpl ;
    public String mRootPath ;
    public int mFrameRate = 30;
    /**
     * When this is null, the controller uses each surface size as the render size.
     */
    public Point mRenderSize;
    public EGLContext mSharedContext ;

    /**
     * obtain sets a shared renderer, TextureView mode, a fixed root path and 20 fps. A plain
     * constructor instead leaves both implementation fields at 0 and the frame rate at 30.
     */
    public static XEViewConfig obtain(){
        XEViewConfig xeViewConfig = new XEViewConfig() ;
        xeViewConfig.mRenderImpl = RENDER_IMPL_SHARED ;
        xeViewConfig.mRenderViewImpl = RENDER_VIEW_IMPL_TEXTUREVIEW ;
        xeViewConfig.mRootPath = "/sdcard/3dface" ;
        xeViewConfig.mFrameRate = 20 ;
        return xeViewConfig ;
    }

    @Override
    public String toString() {
        return "XEViewConfig{" +
                "mRenderViewImpl=" + mRenderViewImpl +
                ", mRenderImpl=" + mRenderImpl +
                ", mRootPath='" + mRootPath + '\'' +
                ", mFrameRate=" + mFrameRate +
                ", mRenderSize=" + mRenderSize +
                ", mSharedContext=" + mSharedContext +
                '}';
    }
}
