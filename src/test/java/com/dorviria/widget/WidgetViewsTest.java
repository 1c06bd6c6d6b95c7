package com.dorviria.widget;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.dorviria.listener.ISurfaceListener;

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
    private final List<String> events = new ArrayList<>();

    @Test
    public void textureViewContainerTellsItsListener() {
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
        container.requestRender();
        container.add();
        GLTextureView view = (GLTextureView) container.getChildAt(0);
        container.setGLRender(null);
        container.requestRender();

        // The presenter's GL thread starts here and stops at EGL10, which Robolectric lacks.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(surface, 100, 100);
        view.onSurfaceTextureSizeChanged(surface, 50, 50);
        container.requestRender();
        assertTrue(view.onSurfaceTextureDestroyed(surface));
        assertEquals(List.of("available", "destroyed"), events);

        container.add();
        assertEquals(1, container.getChildCount());
        assertNotSame(view, container.getChildAt(0));
    }

    @Test
    public void renderViewContainerTakesOneRendererPerView() throws Exception {
        RenderViewContainer container = new RenderViewContainer(RuntimeEnvironment.getApplication());
        container.onPause();
        container.setRender(new Renderer());
        container.addGLSurfaceView();
        RenderView first = (RenderView) container.getChildAt(0);
        Renderer renderer = new Renderer();
        container.setRender(renderer);
        container.setRender(new Renderer());
        assertSame(renderer, rendererOf(first));

        container.setGLSurfaceViewVisiable(View.GONE);
        assertEquals(View.GONE, first.getVisibility());
        container.onPause();
        container.onResume();

        container.addGLSurfaceView();
        RenderView second = (RenderView) container.getChildAt(0);
        Renderer next = new Renderer();
        container.setRender(next);
        assertSame(next, rendererOf(second));
        assertEquals(1, container.getChildCount());
    }

    private static Object rendererOf(GLSurfaceView view) throws Exception {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return field.get(view);
    }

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
