/*
 * Bridges the engine's native window to Android. It reports the native window's size, scale, mouse
 * position and full-screen state, and it turns MotionEvents into native touch calls.
 * handleTouchEvent chooses which pointers to send based on the action. It then converts their view
 * coordinates into native window coordinates using the ratio of the two sizes, and queues the
 * matching begin, move, end or cancel call on the engine. The public handleTouches methods instead
 * call native code directly with arrays the caller built.
 */
package com.dorviria.xeengine.xnative;

import android.view.MotionEvent;
import android.view.View;

import com.dorviria.xeengine.XE3DEngine;

/**
 * 3D引擎窗口
 */
public final class XEWindow {

    /**
     * Per-axis factor that maps view pixels to native window pixels; a fresh one is built for
     * every event.
     */
    private class ScaleCoefficient {
        private float x;
        private float y;

        public ScaleCoefficient(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public void handleTouchEvent(MotionEvent event, final View view) {
        XE3DEngine engine = XE3DEngine.getInstance();
        final int action = event.getActionMasked();
        // Pointer-down and pointer-up concern one finger only, the one at the action index, so
        // they get one-element arrays; every other action sends all pointers. With two fingers
        // held and a third landing, for example, ACTION_POINTER_DOWN sends only the third finger's
        // id and position, while the next ACTION_MOVE sends all three.
        final int pointerNumber = (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) ? 1 : event.getPointerCount();
        // The arrays are new for each event, so each queued Runnable keeps its own, and filling
        // arrays for a later event cannot change an earlier call still waiting in the queue.
        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];
        // Actions not listed here, such as hover events, match no case and send nothing.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                convertAllTouchPointToArray(view, event, pointerNumber, ids, xs, ys);
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesBegin(pointerNumber, ids, xs, ys);
                    }
                });
                break;
            case MotionEvent.ACTION_UP:
                convertAllTouchPointToArray(view, event, pointerNumber, ids, xs, ys);
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesEnd(pointerNumber, ids, xs, ys);
                    }
                });
                break;
            case MotionEvent.ACTION_CANCEL:
                convertAllTouchPointToArray(view, event, pointerNumber, ids, xs, ys);
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesCancel(pointerNumber, ids, xs, ys);
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                convertAllTouchPointToArray(view, event, pointerNumber, ids, xs, ys);
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesMove(pointerNumber, ids, xs, ys);
                    }
                });
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A secondary finger landing is reported as a begin for that finger alone, through
                // the same native begin call the first finger uses.
                convertOneTouchPointToArray(view, event, ids, xs, ys);
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesBegin(pointerNumber, ids, xs, ys);
                    }
                });
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A secondary finger lifting is reported as an end for that finger alone, while
                // the other fingers stay active on the native side.
                convertOneTouchPointToArray(view, event, ids, xs, ys);
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesEnd(pointerNumber, ids, xs, ys);
                    }
                });
                break;
        }
    }

    /**
     * Fills slot 0 with the pointer named by getActionIndex, which is why one-element arrays are
     * enough here.
     */
    private void convertOneTouchPointToArray(View view, MotionEvent event, int[] ids, float[] xs, float[] ys) {
        ScaleCoefficient scaleCoefficient = scaleWithTouchView(view);
        int actionIndex = event.getActionIndex();
        ids[0] = event.getPointerId(actionIndex);
        xs[0] = event.getX(actionIndex) * scaleCoefficient.x;
        ys[0] = event.getY(actionIndex) * scaleCoefficient.y;
    }

    private void convertAllTouchPointToArray(View view, MotionEvent event, int pointerNumber, int[] ids, float[] xs, float[] ys) {
        ScaleCoefficient scaleCoefficient = scaleWithTouchView(view);
        // Index i runs from 0 to the pointer count. The ids come from getPointerId, so native code
        // can match the same finger across events even when indices shift as fingers lift.
        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i) * scaleCoefficient.x;
            ys[i] = event.getY(i) * scaleCoefficient.y;
        }
    }

    /**
     * Reads the native window size and the view size on every call. Both factors stay 1 when the
     * sizes match exactly; otherwise each axis is the window size divided by the view size. A
     * 1080x1920 window shown in a 540x960 view gives 2.0 on both axes, so a touch at (100, 250)
     * becomes (200, 500).
     */
    private ScaleCoefficient scaleWithTouchView(View view) {
        int windowWidth = getWidth();
        int windowHeight = getHeight();
        int viewHeight = view.getHeight();
        int viewWidth = view.getWidth();

        //default value is 1
        ScaleCoefficient scaleCoefficient = new ScaleCoefficient(1.0f, 1.0f);
        // If only one dimension differs, both factors are still recomputed, and the axis whose
        // sizes match comes out as 1 anyway.
        if (windowHeight != viewHeight || windowWidth != viewWidth) {
            scaleCoefficient.x = (float) windowWidth / viewWidth;
            scaleCoefficient.y = (float) windowHeight / viewHeight;
        }

        return scaleCoefficient;
    }

    public int getWidth() {
        return nativeGetWidth();
    }

    public int getHeight() {
        return nativeGetHeight();
    }

    public boolean isFullScreen() {
        return nativeIsFullScreen();
    }

    public int getMouseX() {
        return nativeGetMouseX();
    }

    public int getMouseY() {
        return nativeGetMouseY();
    }

    public float getScaleX() {
        return nativeGetScaleX();
    }

    public float getScaleY() {
        return nativeGetScaleY();
    }

    public boolean handleTouchHitTest(float x, float y) {
        // Coordinates are passed as given; no view-to-window scaling is applied here, unlike in
        // handleTouchEvent.
        return nativeHandleToucheHitTest(x, y);
    }

    public void handleTouchesBegin(int num, int[] ids, float[] xs, float[] ys) {
        // These four touch methods call native code on the caller's thread, without the event
        // queue, and pass num and the arrays through unchecked.
        nativeHandleTouchesBegin(num, ids, xs, ys);
    }

    public void handleTouchesMove(int num, int[] ids, float[] xs, float[] ys) {
        nativeHandleTouchesMove(num, ids, xs, ys);
    }

    public void handleTouchesEnd(int num, int[] ids, float[] xs, float[] ys) {
        nativeHandleTouchesEnd(num, ids, xs, ys);
    }

    public void handleTouchesCancel(int num, int[] ids, float[] xs, float[] ys) {
        nativeHandleTouchesCancel(num, ids, xs, ys);
    }


    private native int nativeGetWidth();

    private native int nativeGetHeight();

    private native boolean nativeIsFullScreen();

    private native int nativeGetMouseX();

    private native int nativeGetMouseY();

    private native float nativeGetScaleX();

    private native float nativeGetScaleY();

    private native boolean nativeHandleToucheHitTest(float x, float y);

    private native void nativeHandleTouchesBegin(int num, int[] ids, float[] xs, float[] ys);

    private native void nativeHandleTouchesMove(int num, int[] ids, float[] xs, float[] ys);

    private native void nativeHandleTouchesEnd(int num, int[] ids, float[] xs, float[] ys);

    private native void nativeHandleTouchesCancel(int num, int[] ids, float[] xs, float[] ys);
}
