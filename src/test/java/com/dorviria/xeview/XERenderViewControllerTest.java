/*
 * Tests XERenderViewController and XERenderView under Robolectric by pulling each GL view's
 * renderer out through reflection and calling it the way the view's GL thread would. The prepare
 * helper builds a view, binds and configures a controller, and records every lifecycle callback
 * into a shared list. Its onPrepared callback loads a scene and counts down a latch. Each test
 * then checks the order of those events, the engine window's size, the engine log, and that the
 * render starts again after it is destroyed.
 */
package com.dorviria.xeview;

import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.dorviria.EngineTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric has no EGL10, so the views' GL threads do not run: the tests call the renderers that
 * the views hand to their GL threads, as those threads would.
 */
public class XERenderViewControllerTest extends EngineTestBase {
    /**
     * Holds the callbacks in the order they fire; the assertions read it by index, so each new
     * event shifts the later indexes.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Starts at two because the texture-view test prepares twice; drawUntilPrepared waits for the
     * count to drop to 1 and then to 0.
     */
    private final CountDownLatch prepared = new CountDownLatch(2);
    private XERenderViewController controller;

    private XERenderView prepare(XEViewConfig config) {
        XERenderView view = new XERenderView(RuntimeEnvironment.getApplication());
        config.mRootPath = root;
        controller = new XERenderViewController();
        controller.bindView(view);
        controller.config(config);
        // onPrepared loads the scene at once, so the frames drawn afterwards write render lines
        // for scene.json to the log.
        controller.prepare(new XERenderViewController.OnPreparedCallback() {
            @Override
            public void onPrepared() {
                events.add("prepared");
                controller.loadScene("scene.json");
                prepared.countDown();
            }

            @Override
            public void onDestroyed() {
                events.add("destroyed");
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                events.add("changed " + width + "x" + height);
            }
        });
        return view;
    }

    /**
     * getDeclaredField does not look in superclasses, so cls must be the class that declares the
     * field, for example GLSurfaceView for mRenderer.
     */
    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void unsharedRenderOnTheSurfaceView() throws Exception {
        XEViewConfig config = XEViewConfig.obtain();
        config.mRenderImpl = XEViewConfig.RENDER_IMPL_UNSHARED;
        config.mRenderViewImpl = XEViewConfig.RENDER_VIEW_IMPL_SURFACEVIEW;
        XERenderView view = prepare(config);
        assertSame(view.mGLSurfaceView, view.getChildAt(0));
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(view.mGLSurfaceView, GLSurfaceView.class, "mRenderer");

        // In the unshared mode, prepared is reported before the surface-size change, because
        // preparation finishes inside these calls.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        assertEquals(List.of("prepared", "changed 720x1280"), events);
        assertEquals(720, engine.getWindow().getWidth());

        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        // At 20 frames a second, the two gaps between three frames add up to about 100 ms; 95
        // leaves room for clock granularity.
        assertTrue("20 frames a second", System.currentTimeMillis() - start >= 95);
        // (?s) lets .* cross newlines, and \d+ matches the number that follows the scene name.
        assertTrue(log().matches("(?s).*\nrender scene\\.json\\d+ frame 3\n.*"));
        // mSceneId is private, so it is read through reflection to build the expected log line.
        assertLogged("loadScene scene.json " + field(controller, XERenderViewController.class, "mSceneId"));

        // With no render size set, the render size follows the surface.
        renderer.onSurfaceChanged(null, 360, 640);
        assertEquals(360, engine.getWindow().getWidth());
        assertEquals("changed 360x640", events.get(2));

        controller.onPause();
        controller.onResume();
        controller.enableTouchMode(false);
        // With touch mode off, the view does not consume the touch event.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        controller.onDestroyed();
        assertFalse(engine.isRunning());
        assertEquals("destroyed", events.get(3));

        // A new surface starts the engine again.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 360, 640);
        assertTrue(engine.isRunning());
        assertEquals("prepared", events.get(4));
    }

    @Test
    public void sharedRenderOnTheTextureView() throws Exception {
        XEViewConfig config = XEViewConfig.obtain();
        // A fixed render size makes the engine run at 320x480 instead of the 720x1280 surface, as
        // the logged run line shows.
        config.mRenderSize = new Point(320, 480);
        XERenderView view = prepare(config);
        assertSame(view.mGLTextureView, view.getChildAt(0));
        GLTextureView.Renderer renderer = (GLTextureView.Renderer) field(view.mGLTextureView, GLTextureView.class, "mRenderer");

        drawUntilPrepared(renderer, 1);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        // In the shared mode, the size change comes first, because preparation completes later on
        // another thread.
        assertEquals(List.of("changed 720x1280", "prepared"), events);
        assertLogged("run " + root + " 320x480");
        assertTrue(log().matches("(?s).*\nrender scene\\.json\\d+ frame \\d+\n.*"));

        renderer.onDestroyed();
        assertFalse(engine.isRunning());
        assertEquals("destroyed", events.get(2));

        // The same surface again: the render starts over.
        drawUntilPrepared(renderer, 0);
        assertTrue(engine.isRunning());
        renderer.onDestroyed();
    }

    /** The engine starts on SharedExecutor's thread once it is up and has made the texture. */
    private void drawUntilPrepared(GLTextureView.Renderer renderer, int left) throws Exception {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        // Each pass draws a frame and waits up to 50 ms, so the loop gives up after about 5
        // seconds; it stops as soon as the count reaches left.
        for (int i = 0; i < 100 && prepared.getCount() > left; i++) {
            renderer.onDrawFrame(null);
            prepared.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(left, prepared.getCount());
    }

    /**
     * The factories' EGL10 calls cannot run here (no EGL10, not even its interface's constants):
     * what is checked is that prepare hands each view the factory made for the shared context.
     */
    @Test
    public void sharedContextFactoriesReachTheViews() throws Exception {
        // Here the view is driven directly, with no controller and no callback.
        XERenderView view = new XERenderView(RuntimeEnvironment.getApplication());
        XEViewConfig config = XEViewConfig.obtain();
        config.mRenderViewImpl = XEViewConfig.RENDER_VIEW_IMPL_SURFACEVIEW;
        view.config(config);
        // A null context is enough, because only the identity of the factory is compared.
        view.setSurfaceSharedContext(null);
        view.prepare(null);
        assertSame(view.mSurfaceFactory, field(view.mGLSurfaceView, GLSurfaceView.class, "mEGLContextFactory"));

        config.mRenderViewImpl = XEViewConfig.RENDER_VIEW_IMPL_TEXTUREVIEW;
        view.setTextureSharedContext(null);
        view.prepare(null);
        assertSame(view.mTextureFactory, field(view.mGLTextureView, GLTextureView.class, "mEGLContextFactory"));
        // Preparing again as a texture view leaves one child, so the earlier surface view is not
        // kept alongside it.
        assertEquals(1, view.getChildCount());
    }
}
