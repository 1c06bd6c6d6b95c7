/*
 * Builds multi-pointer MotionEvents and passes them through the touch views. Touches are queued
 * until render and then logged with their pointer ids and their positions scaled from the view
 * size to the engine window size. The tests also check that turning touch mode off stops a view
 * handling events, and that hit tests follow the window bounds.
 */
package com.dorviria.xeengine.xnative;

import android.view.MotionEvent;

import com.dorviria.EngineTestBase;
import com.dorviria.widget.GameSurfaceView;
import com.dorviria.widget.MTextureView;
import com.dorviria.xeview.XERenderView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XEWindowTest extends EngineTestBase {

    /**
     * Takes x,y pairs; the pointer ids are 3, 5, 7 and so on, so the logs show ids rather than
     * indices.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = 3 + i * 2;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Puts the pointer index into the action bits, as Android does for pointer down and up.
     */
    private static int pointerAction(int action, int index) {
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void touchesScaleFromTheViewToTheWindow() {
        // The window is 720x1280 and the view 1080x1920, a factor of 2/3: 540,960 maps to 360,640
        // and 108,192 maps to 72,128.
        run(720, 1280);
        XERenderView view = new XERenderView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 1920);

        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 540, 960)));
        // Pointer down logs only the new pointer, at index 1 with id 5.
        view.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 540, 960, 108, 192));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 1080, 1920));
        view.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 0), 540, 960, 108, 192));
        // A one-pointer event gets id 3 from the helper, so this up is logged as 3:72,128.
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 108, 192));
        // Cancel at 1080,0 scales to 720,0, which also leaves the window's mouse x at 720.
        view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 1080, 0));
        assertFalse("queued until the next frame", log().contains("touches"));
        engine.render();

        assertLogged("touchesBegin 1 [3:360.0,640.0]");
        assertLogged("touchesBegin 1 [5:72.0,128.0]");
        assertLogged("touchesMove 2 [3:0.0,0.0] [5:720.0,1280.0]");
        assertLogged("touchesEnd 1 [3:360.0,640.0]");
        assertLogged("touchesEnd 1 [3:72.0,128.0]");
        assertLogged("touchesCancel 1 [3:720.0,0.0]");
        assertEquals(720, engine.getWindow().getMouseX());
    }

    @Test
    public void everyViewHandsItsTouchesOnUnlessTouchModeIsOff() {
        GameSurfaceView game = new GameSurfaceView(RuntimeEnvironment.getApplication());
        MTextureView texture = new MTextureView(RuntimeEnvironment.getApplication());
        XERenderView render = new XERenderView(RuntimeEnvironment.getApplication());
        game.layout(0, 0, 100, 100);
        texture.layout(0, 0, 100, 100);
        render.layout(0, 0, 100, 100);
        // The touch is consumed even before an engine window exists, and the hit test is false
        // with no window.
        assertTrue("consumed with no engine window", game.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1)));
        assertFalse(engine.touchHitTest(50, 50));

        run(100, 100);
        // The views and the window are both 100x100, so the coordinates pass through unchanged.
        game.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        texture.onTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20));
        render.onTouchEvent(event(MotionEvent.ACTION_DOWN, 30, 30));
        // Once touch mode is off these two views return false, and no 40.0 touch is logged; the
        // game view keeps its setting.
        texture.setTouchModeEnable(false);
        render.setTouchModeEnable(false);
        assertFalse(texture.onTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 40)));
        assertFalse(render.onTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 40)));
        assertFalse(render.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 40)));
        engine.render();

        assertLogged("touchesBegin 1 [3:10.0,10.0]");
        assertLogged("touchesBegin 1 [3:20.0,20.0]");
        assertLogged("touchesBegin 1 [3:30.0,30.0]");
        assertFalse(log().contains("40.0"));
        // 50,50 lies inside the 100x100 window and 150,50 does not.
        assertTrue(engine.touchHitTest(50, 50));
        assertFalse(engine.touchHitTest(150, 50));
    }
}
