/*
 * Tests SharedExecutor, which renders named tasks on one thread called XENGINE_RENDER_THREAD. Each
 * test adds tasks, starts rendering and calls render until the task's onTextureCreated has run the
 * engine on that thread, signalled through a latch. The checks cover which task renders, when
 * queued work runs, texture availability, and whether a background texture turns the clear color
 * off. They also check that removing the last task ends the engine, and that an exception in a
 * callback neither blocks later renders nor prevents a fresh start.
 */
package com.dorviria.render;

import com.dorviria.EngineTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SharedExecutorTest extends EngineTestBase {
    private final SharedExecutor executor = SharedExecutor.getInstance();
    /**
     * Synchronized because the render thread adds entries while the test thread reads them.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Builds a callback that records each call with its task name. onTextureCreated also runs the
     * engine, so the engine's render thread is the executor's thread.
     */
    private SharedExecutor.OnRenderCallback callback(final String task, final int bgTexture, final CountDownLatch created) {
        return new SharedExecutor.OnRenderCallback() {
            @Override
            public void onRender(String name) {
                calls.add(task + " render on " + Thread.currentThread().getName());
                engine.render();
            }

            @Override
            public int getBgTexture() {
                return bgTexture;
            }

            @Override
            public void onTextureCreated(String name, int texture) {
                calls.add(task + " texture " + texture);
                // The engine runs on the executor's thread, as the shared render starts it.
                run(64, 64);
                created.countDown();
            }
        };
    }

    /** render() does nothing until the thread has started its loop. */
    private void renderUntil(String name, CountDownLatch created) throws InterruptedException {
        // Polls every 10 ms and has no overall limit: the loop ends only when the latch opens,
        // with each render call prodding the executor meanwhile.
        while (!created.await(10, TimeUnit.MILLISECONDS)) {
            executor.render(name);
        }
    }

    @Test
    public void rendersTasksOnItsThreadUntilTheLastIsRemoved() throws Exception {
        CountDownLatch created = new CountDownLatch(1);
        executor.init(null);
        executor.addRenderTask("a", 64, 64, callback("a", 0, created));
        executor.addRenderTask("b", 32, 32, callback("b", 0, new CountDownLatch(1)));
        // The second start must not create a second texture: the check below expects the entry
        // after "a texture" to be a render, not another texture.
        executor.startRender();
        executor.startRender();
        renderUntil("a", created);
        final List<String> queued = new ArrayList<>();
        // It runs after the next frame's result is handed back, so before the frame after it.
        executor.queue(() -> queued.add(Thread.currentThread().getName()));
        // Two frames, yet queued holds only one name afterwards, so a queued runnable runs exactly
        // once.
        executor.render("a");
        executor.render("a");

        assertTrue(calls.get(0).startsWith("a texture "));
        assertEquals("a render on XENGINE_RENDER_THREAD", calls.get(1));
        assertFalse("only the named task renders", calls.toString().contains("b "));
        assertEquals(List.of("XENGINE_RENDER_THREAD"), queued);
        // The texture id is parsed from the first entry; for example, "a texture 5" gives 5.
        int texture = Integer.parseInt(calls.get(0).substring("a texture ".length()));
        assertTrue(executor.isTextureAvailable(texture));
        assertNotEquals(0, texture);
        assertFalse(executor.isTextureAvailable(0));
        // An id 100 above the real one was never created, so it must not be reported as available.
        assertFalse(executor.isTextureAvailable(texture + 100));
        assertLogged("enableClearColor 1");

        // Removing an unknown name is ignored. Removing b still leaves a, so the engine keeps
        // running.
        executor.removeTask("missing");
        executor.removeTask("b");
        assertTrue("tasks are left", engine.isRunning());
        executor.queue(() -> queued.add("on exit"));
        // Removing the last task stops the thread. The runnable queued just before still runs on
        // the way out, as the second entry in queued.
        executor.removeTask("a");
        assertFalse("the thread ended the engine on its way out", engine.isRunning());
        assertEquals("on exit", queued.get(1));
        assertFalse(executor.isTextureAvailable(texture));

        int rendered = calls.size();
        // With no thread left, render is a no-op and no callback fires.
        executor.render("a");
        assertEquals(rendered, calls.size());
        SharedExecutor.shot(4, 4);
    }

    /** The task's exception ends the render thread (and is printed on standard error). */
    @Test
    public void aFailedTaskEndsTheThreadAndANewOneStarts() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        executor.addRenderTask("bad", 8, 8, new SharedExecutor.OnRenderCallback() {
            @Override
            public void onRender(String name) {
            }

            @Override
            public int getBgTexture() {
                return 0;
            }

            @Override
            public void onTextureCreated(String name, int texture) {
                // The latch is counted down before the throw; otherwise renderUntil would never
                // return.
                failed.countDown();
                throw new IllegalStateException("no texture for " + name);
            }
        });
        executor.startRender();
        renderUntil("bad", failed);
        long start = System.currentTimeMillis();
        executor.render("bad");
        // A one-second bound: render must return instead of waiting for a frame from the thread
        // that died.
        assertTrue("render waits on no dead thread", System.currentTimeMillis() - start < 1000);
        executor.removeTask("bad");

        CountDownLatch created = new CountDownLatch(1);
        executor.addRenderTask("good", 8, 8, callback("good", 0, created));
        // After the failure, a new startRender must bring up a thread that renders normally.
        executor.startRender();
        renderUntil("good", created);
        executor.removeTask("good");
        assertFalse(engine.isRunning());
    }

    @Test
    public void oneTaskWithABackgroundTextureDrawsIt() throws Exception {
        CountDownLatch created = new CountDownLatch(1);
        // A nonzero background texture, 9, makes the frame draw it, and the log shows
        // enableClearColor 0. In the first test the texture is 0 and the log shows 1.
        executor.addRenderTask("bg", 16, 16, callback("bg", 9, created));
        executor.startRender();
        renderUntil("bg", created);
        executor.render("bg");
        assertLogged("enableClearColor 0");
        executor.removeTask("bg");
        assertFalse(engine.isRunning());
    }
}
