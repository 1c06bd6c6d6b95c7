/*
 * Tests two container views. GLTextureViewContainer is checked to pass GL callbacks from its
 * presenter's thread renderer to the IGLRender it was given, and to tell its ISurfaceListener when
 * the surface texture appears and goes. It is also checked to replace its single child on a second
 * add. RenderViewContainer is checked to give each view only the first renderer set after that
 * view was added, and to keep one child. Private fields are read through reflection to reach the
 * renderers.
 */
package com.dorviria.widget;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.dorviria.gl.GLThread;
import com.dorviria.listener.ISurfaceListener;
import com.dorviria.presenter.impl.GLPresenterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {
    /**
     * Filled by callbacks on the test thread, and cleared between the two halves of the first
     * test.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void textureViewContainerTellsItsListener() throws Exception {
        GLTextureViewContainer container = new GLTextureViewContainer(RuntimeEnvironment.getApplication());
        container.setSurfaceListener(new ISurfaceListener() {
            @Override
            public void onSurfaceTextureAvailable() {
                events.add("available");
            }

            @Override
            public void onSurfaceTextureDestroyed() {
                events.add("destroyed");
            }
        });
        // Called before there is a child or a render; the test only needs it not to throw.
        container.requestRender();
        container.add();
        GLTextureView view = (GLTextureView) container.getChildAt(0);
        container.setGLRender(new GLTextureView.IGLRender() {
            @Override
            public void onSurfaceCreated() {
                events.add("created");
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                events.add("changed " + width + "x" + height);
            }

            @Override
            public void onDrawFrame() {
                events.add("draw");
            }

            @Override
            public void onStopRender() {
                events.add("stop");
            }
        });
        container.requestRender();

        // What the presenter's GL thread calls, as that thread would call it.
        GLThread.Renderer renderer = (GLThread.Renderer) field(field(view, GLTextureView.class, "presenter"),
                GLPresenterImpl.class, "mThreadRenderer");
        // The renderer is reached in two reflective steps, the view's presenter field and then
        // that presenter's mThreadRenderer. Its four calls map in order to created, changed with
        // the size, draw and stop, so onDestroyed reaches the IGLRender as onStopRender.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 100, 100);
        renderer.onDrawFrame(null);
        renderer.onDestroyed();
        assertEquals(List.of("created", "changed 100x100", "draw", "stop"), events);
        events.clear();

        // The presenter's GL thread starts here and stops at EGL10, which Robolectric lacks.
        SurfaceTexture surface = new SurfaceTexture(0);
        // From here only the listener's events are expected: events ends up holding just available
        // and destroyed.
        view.onSurfaceTextureAvailable(surface, 100, 100);
        view.onSurfaceTextureSizeChanged(surface, 50, 50);
        container.requestRender();
        // Returning true lets the TextureView release the surface texture.
        assertTrue(view.onSurfaceTextureDestroyed(surface));
        assertEquals(List.of("available", "destroyed"), events);

        // A second add replaces the child instead of adding another, leaving a new view as the
        // only child.
        container.add();
        assertEquals(1, container.getChildCount());
        assertNotSame(view, container.getChildAt(0));
    }

    @Test
    public void renderViewContainerTakesOneRendererPerView() throws Exception {
        RenderViewContainer container = new RenderViewContainer(RuntimeEnvironment.getApplication());
        // Called before any view exists; the test only needs it not to throw.
        container.onPause();
        // This renderer is set before addGLSurfaceView and never reaches the view: the one set
        // right after the add is the one the view holds.
        container.setRender(new Renderer());
        container.addGLSurfaceView();
        RenderView first = (RenderView) container.getChildAt(0);
        Renderer renderer = new Renderer();
        container.setRender(renderer);
        // Not taken, because the first view already has a renderer; the view keeps the one set
        // just before.
        container.setRender(new Renderer());
        assertSame(renderer, rendererOf(first));

        container.setGLSurfaceViewVisiable(View.GONE);
        assertEquals(View.GONE, first.getVisibility());
        container.onPause();
        container.onResume();

        // A new add replaces the old view, and the new view again takes the next renderer.
        container.addGLSurfaceView();
        RenderView second = (RenderView) container.getChildAt(0);
        Renderer next = new Renderer();
        container.setRender(next);
        assertSame(next, rendererOf(second));
        assertEquals(1, container.getChildCount());
    }

    /**
     * Reads a private field declared on cls, which may be a superclass of owner's class.
     */
    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object rendererOf(GLSurfaceView view) throws Exception {
        return field(view, GLSurfaceView.class, "mRenderer");
    }

    /**
     * Does nothing; only its identity is compared.
     */
    private static class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onDrawFrame(GL10 gl) {
        }
    }
}
