/*
 * Tests the AR bridge by reading the engine's captured log text, so each assertion depends on the
 * exact log wording. Projection, view-matrix and anchor updates are logged only after the engine
 * runs, and only when their arrays are long enough. A listener turns touch positions into hit-test
 * poses that the engine flattens and logs. The second test covers scene elements: creation,
 * animation bookkeeping, transforms, render switches, deletion, and a static helper that builds a
 * 4x4 matrix from translation, rotation and scale.
 */
package com.dorviria.xeengine.ar;

import com.dorviria.EngineTestBase;
import com.dorviria.xeengine.xnative.XEArElement;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ARCoreTest extends EngineTestBase {

    /**
     * Sets only the first and last of 17 slots, so the flattened hit-test output shows where each
     * pose starts and ends: pose(1) gives 1 and 17, and pose(100) gives 100 and 116.
     */
    private static float[] pose(float first) {
        float[] pose = new float[17];
        pose[0] = first;
        pose[16] = first + 16;
        return pose;
    }

    @Test
    public void sessionInputAndHitTests() {
        // This call comes before run and the 15-float call comes after it; neither is expected in
        // the log, since the count below finds exactly one projection.
        ARCore.setProjections(new float[16]);
        run(100, 100);
        ARCore.setProjections(new float[15]);
        ARCore.setProjections(new float[16]);
        // The one-float view matrix is dropped, and only the 16-float one is counted.
        ARCore.setCameraViewMatrix(new float[]{1});
        ARCore.setCameraViewMatrix(new float[16]);
        // With one id, 23 floats are not logged and 24 floats are, as the asserted "1 ids, 24
        // floats" line shows.
        ARCore.updateAnchors(new float[23], new double[]{1});
        ARCore.updateAnchors(new float[24], new double[]{1});
        ARCore.setARHitTestListener();
        // Splitting on the text and subtracting one counts how often it occurs.
        assertEquals(1, log().split("ar projection").length - 1);
        assertEquals(1, log().split("ar viewMatrix").length - 1);
        assertLogged("ar anchors 1 ids, 24 floats");
        assertLogged("ar listener set");

        final Map<Double, float[]> hits = new LinkedHashMap<>();
        hits.put(2.0, pose(1));
        hits.put(5.0, pose(100));
        // Returns the hits only when x is over 50 and null otherwise; adding the same listener
        // twice still logs each id once.
        ARCore.IARCoreListener listener = (x, y) -> x > 50 ? hits : null;
        ARCore.addListener(listener);
        ARCore.addListener(listener);
        try {
            engine.activeARSupport(true, false);
            assertTrue(engine.arIsActive());
            assertTrue(engine.touchHitTest(60, 10));
            assertFalse(engine.touchHitTest(10, 10));
            // Length 34 is two 17-float poses, and the ids 2 and 5 keep the LinkedHashMap
            // insertion order.
            assertLogged("hitTest 60.0 10.0 ar length 34 ids 2 5 poses [1.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,"
                    + "0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,17.00,100.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,"
                    + "0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,116.00]");
            // A null answer is logged as length 0, with no ids and null poses.
            assertLogged("hitTest 10.0 10.0 ar length 0 ids poses null");
        } finally {
            // The listener is removed and AR is turned off even on failure, so later tests start
            // without AR.
            ARCore.removeListener(listener);
            engine.activeARSupport(false, false);
        }
        assertFalse(engine.arIsActive());
        // With AR off this hit test still returns true, so the answer no longer comes from the
        // listener.
        assertTrue(engine.touchHitTest(60, 10));
    }

    @Test
    public void elements() {
        // Before the engine runs, both factory calls return null.
        assertNull(XEArElement.createModelElement("/models/robot.obj"));
        assertNull(XEArElement.initScene(true));
        run(100, 100);
        XEArElement.initScene(true);
        XEArElement.setCameraDir(new float[]{0, 0, 1});
        XEArElement model = XEArElement.createModelElement("/models/robot.obj");
        XEArElement particle = XEArElement.createParticleElement("fire.particle");
        // The element name is the last path segment: "/models/robot.obj" gives "robot.obj".
        assertEquals("robot.obj", model.getElementName());
        assertEquals("fire.particle", particle.getElementName());

        // The count in parentheses follows each change: adding run.lpa gives (2), removing
        // walk.lpa gives (1), and the looping flag false is logged as loop=0.
        model.addAnimation("walk.lpa", true);
        model.addAnimation("run.lpa", false);
        model.removeAnimWrapper("walk.lpa");
        model.playAnimation(0);
        model.removeAnimWrapperForAddIndex(0);
        model.removeAllAnimWrapper();
        model.autoSizeFit();
        model.autoSizeFitWithScale(0.5f);
        particle.play();
        model.setHidden(true);
        assertTrue(model.isHidden());
        assertFalse(particle.isHidden());
        model.setElementLoc(new float[]{1, 2, 3});
        assertArrayEquals(new float[]{1, 2, 3}, model.getElementLoc(), 0);
        // The 15-float matrix is dropped, and the count below expects a single setMatrix.
        model.setElementMatrix(new float[15]);
        model.setElementMatrix(new float[16]);
        model.setElementScale(new float[]{2, 2, 2});
        // The one-float screen location is dropped, and only the two-value call is logged.
        model.setScreenLocation(new float[]{1});
        model.setScreenLocation(new float[]{4, 5});
        model.roatteX(10);
        model.roatteY(20);
        // Two turns of 30 log "30.00 (60.00)", which is the last step and the running total.
        model.roatteZ(30);
        model.roatteZ(30);
        model.setOutLine(2, new float[]{1, 0, 0, 1});
        XEArElement.setFXAAEnabled(true);
        XEArElement.setSSAAEnabled(false);
        // With these short arrays the fit returns null.
        assertNull(model.fitToScreenRectangles(new float[]{0, 0}, new float[]{1}, new float[]{0, 0, 0}));

        assertLogged("addAnimation robot.obj run.lpa loop=0 (2)");
        assertLogged("removeAnimation robot.obj walk.lpa (1)");
        assertLogged("playAnimation robot.obj 0");
        assertLogged("removeAnimationAt robot.obj 0 (0)");
        assertLogged("removeAllAnimations robot.obj");
        assertLogged("autoSizeFit robot.obj 0.50");
        assertLogged("play fire.particle");
        assertEquals("short matrices are dropped", 1, log().split("setMatrix").length - 1);
        assertLogged("setScale robot.obj [2.00,2.00,2.00]");
        assertEquals(1, log().split("setScreenLocation").length - 1);
        assertLogged("rotateZ robot.obj 30.00 (60.00)");
        assertLogged("setOutline robot.obj 2.00 [1.00,0.00,0.00,1.00]");
        assertLogged("fxaa 1");
        assertLogged("ssaa 0");

        // Deleting null is tolerated; after deletion the element reports a null name.
        XEArElement.deleteElement(model);
        XEArElement.deleteElement(null);
        assertLogged("deleteElement robot.obj");
        assertNull(model.getElementName());

        // A rotation array of only two values yields null.
        assertNull(XEArElement.getMatrix(new float[3], new float[2], 1, new float[3]));
        // translate(1, 2, 3) x rotate(z by 90 degrees) x scale 2
        float[] matrix = XEArElement.getMatrix(new float[3], new float[]{0, 0, 90}, 2, new float[]{1, 2, 3});
        // The matrix is column-major, so the x axis turned 90 degrees about z and scaled by 2
        // becomes (0,2,0), the y axis becomes (-2,0,0), z stays (0,0,2), and the translation 1,2,3
        // fills the last column.
        assertArrayEquals(new float[]{0, 2, 0, 0, -2, 0, 0, 0, 0, 0, 2, 0, 1, 2, 3, 1}, matrix, 1e-5f);
    }
}
