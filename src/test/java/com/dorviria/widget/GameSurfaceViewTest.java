/*
 * Tests how GameSurfaceView's start, pause, resume, end and shot calls line up with the surface
 * lifecycle. The view's GLSurfaceView renderer is read through reflection and called on the test
 * thread in place of GL callbacks, while calls the view queues run on its GL thread and are
 * awaited with drain. The test checks that a start made before the surface exists waits for
 * onSurfaceCreated, and that a shot arrives as a bitmap of the surface size. It also checks that a
 * pause made while no game runs logs nothing, and that two starts queued back to back start the
 * game once.
 */
package com.dorviria.widget;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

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
import static org.junit.Assert.assertTrue;

public class GameSurfaceViewTest extends EngineTestBase {
    private final List<Object> events = new ArrayList<>();

    /** Waits until the view's GL thread has run what was queued before. */
    private static void drain(GLSurfaceView view) throws InterruptedException {
        // This latch is queued behind earlier events, so it opens only after the GL thread has run
        // them; the await gives up after 5 seconds.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void gameStartsOnceTheSurfaceExists() throws Exception {
        GameSurfaceView view = new GameSurfaceView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 100);
        view.setGameController(new IGameView.IGameController() {
            @Override
            public void onGameStart() {
                events.add("start");
            }

            @Override
            public String getGameResPath() {
                return root;
            }

            @Override
            public void onShot(Bitmap bitmap) {
                events.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        });
        // mRenderer is GLSurfaceView's private field holding the renderer the view installed on
        // itself.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);

        view.pauseGame();
        view.startGame();
        drain(view);
        assertTrue("deferred until the surface is created", events.isEmpty());
        assertFalse(log().contains("pause"));

        // This direct call on the test thread is what fires the start deferred above.
        renderer.onSurfaceCreated(null, null);
        assertEquals(List.of("start"), events);
        // The height is 100 from the 200 by 100 layout above, even before onSurfaceChanged is
        // called.
        assertEquals(100, engine.getWindow().getHeight());
        renderer.onSurfaceChanged(null, 200, 100);
        // The shot is taken on a following frame and reaches onShot as a 200x100 bitmap.
        view.shot();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertEquals(List.of("start", "200x100"), events);
        // After two onDrawFrame calls, the engine has rendered frame 2.
        assertLogged("render frame 2");

        view.pauseGame();
        view.resumeGame();
        view.endGame();
        drain(view);
        assertLogged("pause");
        assertLogged("resume");
        assertFalse(engine.isRunning());

        // A new surface does not start an ended game; the next start does, once.
        renderer.onSurfaceCreated(null, null);
        // Still two events, the first start and the bitmap: the new surface by itself started
        // nothing.
        assertEquals(2, events.size());
        clearLog();
        view.pauseGame();
        // The GL thread is held until both starts are queued.
        CountDownLatch held = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                held.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Both starts wait in the queue behind the held task, so the view sees them back to back,
        // yet only one more "start" appears.
        view.startGame();
        view.startGame();
        held.countDown();
        drain(view);
        assertEquals(List.of("start", "200x100", "start"), events);
        assertFalse(log().contains("pause"));
    }
}
