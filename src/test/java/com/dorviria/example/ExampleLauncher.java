package com.dorviria.example;

import com.dorviria.xeengine.XELogger;
import com.dorviria.xeview.XERenderViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts ExampleActivity under Robolectric and plays the part of the GL host that Robolectric
 * lacks: on a thread of its own it calls the controller's surface callbacks as the view's GL thread
 * would. Not part of the test suite; run it with
 * mvn -q test -Dtest=ExampleLauncher -Dxe.root=DIR -Dxe.scene=FILE
 * and optionally -Dxe.render=unshared (XEEngineRender instead of the shared render) and
 * -Dxe.view=surface (GLSurfaceView instead of the GLTextureView).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    private static final int FRAMES = 5;

    @Test
    public void launch() throws Exception {
        XELogger.getInstance().setLogEnable(true);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        final XERenderViewController controller = activity.get().getController();

        Thread glThread = new Thread(new Runnable() {
            @Override
            public void run() {
                controller.onSurfacePrepared();
                controller.onSurfaceChanged(720, 1280);
                for (int i = 0; i < FRAMES; i++) {
                    controller.onDrawFrame();
                }
                controller.onDestroyed();
            }
        }, "GLThread");
        glThread.start();
        glThread.join();

        activity.pause().stop().destroy();
        System.err.println("example: done");
    }
}
