/*
 * Builds an XERenderView, configures it from system properties and has an XERenderViewController
 * prepare the engine, then loads the scene once the controller reports it is prepared. The
 * controller is bound to the view before config and prepare. The activity's resume and pause are
 * forwarded to it, and the engine is ended in onDestroy. An engine message listener is registered
 * and a message is dispatched during create, and every message the listener receives is printed on
 * standard error.
 */
package com.dorviria.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEMessageManager;
import com.dorviria.xeview.XERenderView;
import com.dorviria.xeview.XERenderViewController;
import com.dorviria.xeview.XEViewConfig;

/**
 * The library as an app uses it: an XERenderView driven by an XERenderViewController. The root
 * path, scene, render and view come from the system properties that ExampleLauncher documents.
 */
public class ExampleActivity extends Activity {
    private XERenderViewController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XERenderView renderView = new XERenderView(this);
        setContentView(renderView);

        XEViewConfig config = XEViewConfig.obtain();
        // Without xe.root the config keeps the root path it was obtained with.
        config.mRootPath = System.getProperty("xe.root", config.mRootPath);
        // Any other value, including an unset property, keeps the config's default render
        // implementation; the xe.view check below works the same way.
        if ("unshared".equals(System.getProperty("xe.render"))) {
            config.mRenderImpl = XEViewConfig.RENDER_IMPL_UNSHARED;
        }
        if ("surface".equals(System.getProperty("xe.view"))) {
            config.mRenderViewImpl = XEViewConfig.RENDER_VIEW_IMPL_SURFACEVIEW;
        }

        mController = new XERenderViewController();
        mController.bindView(renderView);
        mController.config(config);
        // The scene path is read only inside onPrepared, so nothing is loaded before the engine is
        // ready; with xe.scene unset, null is passed to loadScene.
        mController.prepare(new XERenderViewController.OnPreparedCallback() {
            @Override
            public void onPrepared() {
                System.err.println("example: engine prepared, loading " + System.getProperty("xe.scene"));
                mController.loadScene(System.getProperty("xe.scene"));
            }

            @Override
            public void onDestroyed() {
                System.err.println("example: surface destroyed");
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                System.err.println("example: surface " + width + "x" + height);
            }
        });

        XE3DEngine.getInstance().registerMessageSendListener(new XEMessageManager.IMessageSendListener() {
            @Override
            public void onMessage(String message) {
                System.err.println("example: message from the engine: " + message);
            }
        });
        // Sent during onCreate. As XE3DEngineTest shows, a message dispatched before the engine
        // runs reaches listeners only on a later render.
        XE3DEngine.getInstance().dispatchMessage("hello from the example");
    }

    public XERenderViewController getController() {
        return mController;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    protected void onPause() {
        // The controller pauses before the activity does, which is the reverse of the order in
        // onResume.
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        XE3DEngine.getInstance().endEngine();
        super.onDestroy();
    }
}
