package com.dorviria;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.XELogger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Runs a test against XE3DEngine over the engine stand-in, whose lines (one per call it receives)
 * are collected through XELogger's print hook.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected final XE3DEngine engine = XE3DEngine.getInstance();
    protected final List<String> lines = new ArrayList<>();
    protected final List<String> errors = new ArrayList<>();
    protected String root;

    @Before
    public void startLogging() {
        root = System.getProperty("java.io.tmpdir");
        engine.init(RuntimeEnvironment.getApplication());
        XELogger.getInstance().setLogEnable(true);
        XELogger.getInstance().setPrintPrinter(log -> {
            synchronized (lines) {
                lines.add(log);
            }
        });
        XELogger.getInstance().setErrorPrinter(log -> {
            synchronized (errors) {
                errors.add(log);
            }
        });
    }

    @After
    public void endEngine() {
        engine.endEngine();
        XELogger.getInstance().setPrintPrinter(null);
        XELogger.getInstance().setErrorPrinter(null);
        XELogger.getInstance().setLogEnable(false);
    }

    /** Starts the engine on this thread, which becomes its render thread. */
    protected void run(int width, int height) {
        engine.setLibraryPath(root);
        assertTrue(engine.runEngine(width, height));
    }

    /** The lines so far, each on its own line. */
    protected String log() {
        synchronized (lines) {
            return String.join("\n", lines) + "\n";
        }
    }

    protected void assertLogged(String line) {
        assertTrue("no line \"" + line + "\" in\n" + log(), log().contains(line + "\n"));
    }

    protected void clearLog() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
