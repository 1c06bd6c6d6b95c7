/*
 * Tests XE3DEngine through the log lines its engine library prints: start and end, the task queue
 * and its priorities, scene commands, messages, logging, and the timing marks of the test Logger.
 * Each test starts the engine on the test thread through run, which makes that thread the render
 * thread. It then calls render to run a frame, after which queued work and its log lines appear.
 * Calls made before the engine runs are checked too: a scene load is dropped, while a normal task
 * and a message wait for the first frame.
 */
package com.dorviria.xeengine;

import com.dorviria.EngineTestBase;
import com.dorviria.test.Logger;
import com.dorviria.xeengine.ar.ARCore;
import com.dorviria.xeengine.event.DataEvent;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XEFace;
import com.dorviria.xeengine.xnative.XEFileUtils;
import com.dorviria.xeengine.xnative.XEMessageManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XE3DEngineTest extends EngineTestBase {

    @Test
    public void lifecycle() {
        // The static block loaded the AR library, whose module the engine registered.
        assertTrue(ARCore.getInstance() > 0);
        // A null library path makes runEngine fail and leaves the engine stopped.
        engine.setLibraryPath(null);
        assertFalse(engine.runEngine(720, 1280));
        assertFalse(engine.isRunning());

        run(720, 1280);
        assertTrue(engine.isRunning());
        assertEquals(root, engine.getLibraryPath());
        assertEquals("xeengine stand-in 1.0", engine.getVersion());
        // A second runEngine on a running engine returns true but keeps the first window, 720
        // wide, instead of a 1 by 1 one.
        assertTrue(engine.runEngine(1, 1));
        assertEquals(720, engine.getWindow().getWidth());
        assertLogged("setScriptEngine set");

        engine.endEngine();
        assertFalse(engine.isRunning());
        // Ending the engine removes the window as well as the script engine.
        assertNull(engine.getWindow());
        assertLogged("removeScriptEngine");
    }

    @Test
    public void taskQueue() {
        run(10, 10);
        final List<String> ran = new ArrayList<>();
        // Queued out of order on purpose. The frame runs normal tasks in queue order, then the
        // surviving single task, then low tasks, then the frame-finish callback.
        engine.queueEvent(() -> ran.add("low"), XEDirector.PRIORITY_LOW);
        engine.queueEvent(() -> ran.add("normal1"));
        engine.queueEvent(single("sensor", ran, "single1"), XEDirector.PRIORITY_SINGLE);
        // Same category "sensor" as the task before, so this one replaces it and single1 never
        // runs.
        engine.queueEvent(single("sensor", ran, "single2"), XEDirector.PRIORITY_SINGLE);
        engine.queueEvent(() -> ran.add("normal2"), XEDirector.PRIORITY_NORMAL);
        engine.setOnThisFrameFinishCallback(() -> ran.add("frame"));
        engine.render();
        assertEquals(List.of("normal1", "normal2", "single2", "low", "frame"), ran);

        ran.clear();
        engine.render();
        assertTrue("the frame callback fires once", ran.isEmpty());

        engine.queueEvent(() -> ran.add("normal"));
        // clearEvent drops the queued normal task before any frame can run it.
        engine.clearEvent();
        engine.render();
        assertTrue(ran.isEmpty());
    }

    /**
     * A runnable that names its category; PRIORITY_SINGLE tasks of one category replace each
     * other.
     */
    private static XEDirector.SingleTaskRunnable single(final String category, final List<String> ran, final String name) {
        return new XEDirector.SingleTaskRunnable() {
            @Override
            public String category() {
                return category;
            }

            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    @Test
    public void lowTasksDropPastOneHundred() {
        run(10, 10);
        final int[] counts = new int[2];
        // 50 normal plus 50 low is 100 tasks, within the limit, so all 50 low tasks run.
        for (int i = 0; i < 50; i++) {
            engine.queueEvent(() -> counts[0]++);
            engine.queueEvent(() -> counts[1]++, XEDirector.PRIORITY_LOW);
        }
        engine.render();
        assertEquals(50, counts[1]);

        // 1 normal plus 100 low is 101 tasks, one past the limit. The normal task runs, taking
        // counts[0] to 51, and none of the 100 low tasks do.
        engine.queueEvent(() -> counts[0]++);
        for (int i = 0; i < 100; i++) {
            engine.queueEvent(() -> counts[1]++, XEDirector.PRIORITY_LOW);
        }
        engine.render();
        assertEquals(51, counts[0]);
        assertEquals("101 tasks: the low ones are dropped", 50, counts[1]);
    }

    @Test
    public void droppedAndHeldTasks() {
        final int[] ran = new int[1];
        // Queued before the engine runs: a null task, a plain Runnable at single priority, one
        // with the unknown priority 7, and a normal one that adds 10.
        engine.queueEvent(null);
        engine.queueEvent(() -> ran[0]++, XEDirector.PRIORITY_SINGLE);
        engine.queueEvent(() -> ran[0]++, 7);
        engine.queueEvent(() -> ran[0] += 10);
        engine.render();
        assertEquals("nothing runs before the engine", 0, ran[0]);
        run(10, 10);
        engine.render();
        // Exactly 10, not 11 or 12: only the normal task lasts until the first frame.
        assertEquals(10, ran[0]);
    }

    @Test
    public void scenes() throws Exception {
        // Loaded before run and dropped, since "before" never appears in the log.
        engine.loadSceneWithId("ignored.json", "before");
        run(720, 1280);
        engine.loadSceneWithId("scene.json", "main");
        engine.render();
        // Rendering by scene id logs the frame count, which is 2 after the plain render above.
        engine.render("main");
        assertLogged("loadScene scene.json main");
        assertLogged("render main frame 2");

        XEFace.hasFaceLost = true;
        // The flag is reset at once on the calling thread, while the rotation itself is logged
        // only after the next render.
        engine.rorateCamera(true);
        assertFalse(XEFace.hasFaceLost);
        engine.enableRecording(true);
        // Three values are one short of the four a location frame needs, so this call is dropped;
        // the four-value call below passes.
        engine.updateRelationLocation(new float[]{1, 2, 3}, "main");
        engine.updateRelationLocation(new float[]{1, 2, 3, 4}, "main");
        engine.updateRelationLocationWithTrackId(7, new float[]{5, 6, 7, 8}, "main");
        engine.updateRelationLocationWithTrackId(7, null, "main");
        engine.tickTimeLineAndFrameSequence(0.5f, 12, "main");
        engine.render();
        assertLogged("rotateCamera front=1");
        assertLogged("recording 1");
        assertLogged("relationLocation main [1.00,2.00,3.00,4.00]");
        assertLogged("relationLocation track 7 main [5.00,6.00,7.00,8.00]");
        assertFalse("short frames are dropped", log().contains("[1.00,2.00,3.00]"));
        assertLogged("tick main 0.500 12");

        // From another thread, sendEvent waits for the next frame; on the render thread, as the
        // call below shows, it is handled at once.
        Thread other = new Thread(() -> engine.sendEvent(new DataEvent("jump", "high")));
        other.start();
        other.join();
        assertFalse("off the render thread it waits for a frame", log().contains("dataEvent"));
        engine.render();
        assertLogged("dataEvent jump high");
        engine.sendEvent(new DataEvent("now", "x"));
        assertLogged("dataEvent now x");

        // Returns null here, although the query is still logged on the next frame.
        assertNull(engine.getActorLocationFrame("hero"));
        engine.putInfoEx("info");
        engine.clearBackground();
        engine.enableClearColor(false);
        engine.resizeWindow(360, 640);
        XEFileUtils.addSearchPath("res/");
        // Unloading logs the file the scene was loaded from, scene.json.
        engine.unloadScene("main");
        engine.render();
        assertLogged("actorLocation hero");
        assertLogged("putInfoEx info");
        assertLogged("clearBackground");
        assertLogged("enableClearColor 0");
        assertEquals(360, engine.getWindow().getWidth());
        assertLogged("addSearchPath res/ (1)");
        assertLogged("unloadScene main scene.json");
        assertFalse(log().contains("before"));
    }

    @Test
    public void messages() {
        final List<String> received = new ArrayList<>();
        // held stays registered for the whole test and is removed in finally, because the engine
        // instance is shared between tests.
        XEMessageManager.IMessageSendListener held = received::add;
        XEMessageManager.IMessageSendListener dropped = message -> received.add("dropped " + message);
        engine.registerMessageSendListener(held);
        engine.registerMessageSendListener(dropped);
        engine.unRegisterMessageSendListener(dropped);
        // The empty and null messages are dropped; only hello reaches held, and only once a frame
        // has run.
        engine.dispatchMessage("");
        engine.dispatchMessage(null);
        engine.dispatchMessage("hello");
        try {
            run(10, 10);
            assertTrue(received.isEmpty());
            engine.render();
            assertEquals(List.of("hello"), received);

            // A message from the engine side reaches listeners at once, without a frame, and the
            // next render delivers nothing more.
            XEMessageManager.onMessage("from engine");
            assertEquals("from engine", received.get(1));
            engine.render();
            assertEquals(2, received.size());

            // A listener may unregister itself and answer from its callback, during a render.
            engine.registerMessageSendListener(new XEMessageManager.IMessageSendListener() {
                @Override
                public void onMessage(String message) {
                    // Unregistering and dispatching from inside the callback keeps delivery
                    // intact: pong arrives in the same render, after ping.
                    engine.unRegisterMessageSendListener(this);
                    engine.dispatchMessage("pong");
                }
            });
            engine.dispatchMessage("ping");
            engine.render();
            assertEquals(List.of("hello", "from engine", "ping", "pong"), received);
        } finally {
            engine.unRegisterMessageSendListener(held);
        }
    }

    @Test
    public void logging() {
        // The flag set before the library loads is pushed again once it has loaded.
        clearLog();
        // Loading the library again pushes the current enabled flag, which is logged as
        // setLogEnable 1.
        XE3DEngine.loadEngineSo();
        assertLogged("setLogEnable 1");

        run(10, 10);
        engine.unloadScene("missing");
        // Two frames but one error: the failed unload is reported once, and only through the error
        // printer.
        engine.render();
        engine.render();
        assertEquals(List.of("unloadScene missing: no such scene"), errors);

        // Without a print printer, nothing more is collected, although logging stays enabled.
        XELogger.getInstance().setPrintPrinter(null);
        clearLog();
        engine.render();
        assertTrue(log().trim().isEmpty());
    }

    @Test
    public void loggerMarks() {
        // While disabled, mark records nothing and check returns 0.
        Logger.setEnable(false);
        Logger.mark("off");
        assertEquals(0, Logger.check("off"));
        Logger.setEnable(true);
        try {
            // Once enabled, check throws when nothing has been marked, and mark rejects an empty
            // name.
            Logger.check("first");
            fail("nothing marked yet");
        } catch (IllegalArgumentException expected) {
        }
        try {
            Logger.mark("");
            fail("an empty mark");
        } catch (IllegalArgumentException expected) {
        }
        Logger.mark("a");
        assertTrue(Logger.check("a") < 1000);
        // For a name that was never marked, check measures from time 0, so it returns the current
        // time in milliseconds, well past 10^12.
        assertTrue("an unknown mark counts from 1970", Logger.check("unknown") > 1000000000000L);
        // Null arguments to d and e must not throw.
        Logger.d("debug", null, 1);
        Logger.e((Object[]) null);
    }
}
