/*
 * GLSurfaceView that runs the XE3DEngine game on its GL thread and forwards touches to the engine
 * window. startGame, endGame, pauseGame and resumeGame post their engine calls with queueEvent so
 * that these calls run on the GL thread. A start that arrives before onSurfaceCreated is held in a
 * flag, and the renderer replays it. The game controller supplies the resource path, is told when
 * the game starts, and receives screenshots. shot sets a flag that the next onDrawFrame consumes
 * by reading the frame back into a Bitmap.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XESystemEventDispatcher;
import com.dorviria.xeengine.xnative.XEWindow;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameSurfaceView extends GLSurfaceView implements IGameView {
    public void setGameController(IGameController callback) {
        gameController = callback;
    }

    private IGameController gameController;

    private boolean mMultipleTouchEnabled = true;

    private boolean bgTransparent = false;
    private boolean shouldShotAfterRender = false;
    private boolean gameStarted = false;
    private boolean isSurfaceCreated = false;
    private boolean shouldStartAfterSurfaceCreated = false;

    public GameSurfaceView(Context context) {
        super(context);
        init();
    }

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Requests an ES 2.0 context with 8-bit RGBA, a 16-bit depth buffer and no stencil; these
     * calls must come before setRenderer, which GLSurfaceView requires.
     */
    private void init() {
        XE3DEngine.getInstance().init(getContext());
        setEGLContextClientVersion(2);
        setFocusableInTouchMode(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // Places the surface above the window, so the game is drawn over other content.
        setZOrderOnTop(true);
        setRenderer(new GameRender());
    }


    public void setBackgroundTransparent(boolean bgTransparent) {
        this.bgTransparent = bgTransparent;

        if (this.bgTransparent) {
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        } else {
            getHolder().setFormat(PixelFormat.OPAQUE);
        }
    }

    @Override
    public void startGame() {
        if (!gameStarted)
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    engineStartGame();
                }
            });
    }

    private void engineStartGame() {
        // Runs on the GL thread, from a queued event or from onSurfaceCreated; before the surface
        // exists it only records the request for later.
        if (!isSurfaceCreated) {
            shouldStartAfterSurfaceCreated = true;
            return;
        }
        // Without a controller nothing starts and gameStarted stays false. A second queued start
        // finds the game started and does nothing.
        if (gameController != null && !gameStarted) {
            Logger.d("startGame");
            XE3DEngine.getInstance().setLibraryPath(gameController.getGameResPath());
            // The engine is sized to the view's current width and height.
            XE3DEngine.getInstance().runEngine(getWidth(), getHeight());
            XE3DEngine.getInstance().clearBackground();
            gameController.onGameStart();
            gameStarted = true;
        }
    }

    @Override
    public void endGame() {
        // End, pause and resume are skipped until the game has started, and again once it has
        // ended, until the next start.
        if (gameStarted) {
            // Cleared on the calling thread before queueing. A startGame right after this can
            // queue a new start, which runs after endEngine because queued events run in order.
            gameStarted = false;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    XE3DEngine.getInstance().endEngine();
                }
            });
        }
    }

    @Override
    public void pauseGame() {
        if (gameStarted)
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    XESystemEventDispatcher.callPause();
                }
            });
    }

    @Override
    public void resumeGame() {
        if (gameStarted)
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    XESystemEventDispatcher.callResume();
                }
            });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even when the engine has no window yet; they are then dropped.
        XEWindow window = XE3DEngine.getInstance().getWindow();

        if (null == window) {
            return true;
        }

        window.handleTouchEvent(event, this);
        return true;
    }

    /**
     * Sets whether multiple touch is enabled.
     *
     * @param enabled 是否开启多点触摸
     */
    public void setMultipleTouchEnabled(boolean enabled) {
        mMultipleTouchEnabled = enabled;
    }

    /**
     * Get the multi-touch state.
     *
     * @return The multi-touch state.
     */
    public boolean isMultipleTouchEnabled() {
        return mMultipleTouchEnabled;
    }

    public void shot() {
        shouldShotAfterRender = true;
    }

    private class GameRender implements Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            isSurfaceCreated = true;
            if (shouldStartAfterSurfaceCreated) {
                shouldStartAfterSurfaceCreated = false;
                engineStartGame();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, final int width, final int height) {
            XE3DEngine.getInstance().resizeWindow(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The window is resized to the view size on every frame, as well as in
            // onSurfaceChanged.
            XE3DEngine.getInstance().resizeWindow(getWidth(), getHeight());
            XE3DEngine.getInstance().render();
            if (shouldShotAfterRender) {
                shouldShotAfterRender = false;
                int width = getWidth();
                int height = getHeight();
                // With a zero size the request is dropped, since the flag has already been
                // cleared.
                if (width == 0 || height == 0) {
                    return;
                }
                // Four bytes per RGBA pixel; for example, 1080x1920 needs 8,294,400 bytes.
                ByteBuffer pixelBuffer = ByteBuffer.allocate(width * height * 4);
                pixelBuffer.position(0);
                // glReadPixels returns rows starting at the bottom, so the bitmap is upside down
                // until it is flipped below.
                GLES20.glReadPixels(0, 0, width, height,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                        pixelBuffer);

                Bitmap bmp = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(pixelBuffer);

                // 上下翻转
                Matrix matrix = new Matrix();
                // The negative y scale mirrors the image vertically, and createBitmap with the
                // matrix places the result back at the origin; the zero rotation leaves it
                // unchanged.
                matrix.postScale(1, -1);   //垂直翻转
                matrix.postRotate(0);   //旋转角度
                // 创建新Bitmap，像素属性按照上诉matrix处理
                Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height,
                        matrix, true);
                // Called on the GL thread with the flipped copy.
                gameController.onShot(bitmap);
            }
        }
    }
}
