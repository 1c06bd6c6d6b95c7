/*
 * Pushes computer-vision results into their static setters and checks the log lines written on
 * render. These results are faces, hands, bodies, expressions, objects and segments. The face
 * setter also works out an open or closed mouth expression with hysteresis, from the mouth gap
 * relative to the face width, and writes it into each info. Null and empty inputs clear the data,
 * and repeated clears are logged only once.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.EngineTestBase;
import com.dorviria.xeengine.bean.CVBodyInfo;
import com.dorviria.xeengine.bean.CVExpressInfo;
import com.dorviria.xeengine.bean.CVObjectInfo;
import com.dorviria.xeengine.bean.CVSegmentInfo;
import com.dorviria.xeengine.bean.XEFaceInfo;
import com.dorviria.xeengine.bean.XEGestureInfo;
import com.dorviria.xeengine.bean.XEHandInfo;
import com.dorviria.xeengine.bean.XEJointInfo;
import com.dorviria.xeengine.cv.CVBody;
import com.dorviria.xeengine.cv.CVExpression;
import com.dorviria.xeengine.cv.CVObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class VisionTest extends EngineTestBase {

    /** A face 140 wide (points 0 and 16) whose mouth (points 62 and 66) is open by gap. */
    private static XEFaceInfo face(float gap) {
        XEFaceInfo info = new XEFaceInfo();
        // The 68 x values come first and the 68 y values follow, so index 16 is the x of point 16
        // and 66 + 68 is the y of point 66.
        info.landmarks68 = new float[136];
        info.landmarks68[16] = 140;
        info.landmarks68[66 + 68] = gap;
        return info;
    }

    /**
     * Returns the expression that the setter wrote back into the info.
     */
    private int expressionOf(XEFaceInfo info) {
        XEFace.setFaceInfo(Collections.singletonList(info));
        return info.expression;
    }

    @Test
    public void facesAndTheMouthHysteresis() {
        run(10, 10);
        XEFaceInfo info = face(0);
        info.meType = 1;
        info.trackId = 7;
        info.pitch = 1;
        info.faceBounds = new float[]{1, 2, 3, 4};
        info.landmarks96 = new float[192];
        info.rotationVector = new float[]{0.5f, 0, 0};
        info.projectionMatrix = new float[15];
        XEFace.setFaceInfo(List.of(info));
        engine.render();
        // A closed mouth (gap 0) is logged as expression 2, and pitch 1 appears as the first euler
        // value.
        assertLogged("faces 1 [type=1 track=7 euler=1.00,0.00,0.00 bounds=1.0,2.0,3.0,4.0 landmarks=192"
                + " expression=2 rotation=0.50,0.00,0.00]");

        // Closed opens above 140 / 10; open closes below 140 / 14.
        assertEquals(2, expressionOf(face(13)));
        assertEquals(1, expressionOf(face(15)));
        assertEquals(1, expressionOf(face(11)));
        assertEquals(1, expressionOf(face(10)));
        assertEquals(2, expressionOf(face(9)));
        assertEquals(2, expressionOf(new XEFaceInfo()));

        clearLog();
        // Null, then empty, then null again log "faces cleared" only once.
        XEFace.setFaceInfo(null);
        XEFace.setFaceInfo(new ArrayList<XEFaceInfo>());
        engine.render();
        XEFace.setFaceInfo(null);
        engine.render();
        assertEquals("the face is lost once", 1, log().split("faces cleared").length - 1);
    }

    @Test
    public void handsBodiesExpressionsObjectsAndSegments() {
        // A null list is accepted before the engine runs.
        XEHand.setHandInfos(null);
        run(10, 10);
        XEHandInfo hand = new XEHandInfo();
        XEGestureInfo gesture = new XEGestureInfo();
        gesture.type = "ok";
        hand.gestures = new ArrayList<>(List.of(gesture));
        hand.landmarks = new ArrayList<>(List.of(new XEJointInfo(), new XEJointInfo()));
        XEHand.setHandInfos(new ArrayList<>(List.of(hand)));
        engine.render();
        // Two empty lists in a row clear the hands only once.
        XEHand.setHandInfos(new ArrayList<XEHandInfo>());
        engine.render();
        XEHand.setHandInfos(new ArrayList<XEHandInfo>());
        engine.render();
        assertLogged("hands 1 [landmarks=2 gestures=ok]");
        assertEquals("an empty list clears once", 1, log().split("hands cleared").length - 1);

        CVBodyInfo body = new CVBodyInfo();
        CVBodyInfo.Joint joint = new CVBodyInfo.Joint();
        joint.x = 1;
        joint.y = 2;
        joint.score = 0.5f;
        // A null joint is logged as zeros, and a null body or an empty body as [].
        body.joints = Arrays.asList(joint, null);
        CVBodyInfo empty = new CVBodyInfo();
        empty.joints = new ArrayList<>();
        CVBody.setBodys(Arrays.asList(body, null, empty));

        CVExpressInfo expression = new CVExpressInfo();
        expression.mouth = 3;
        // A null entry is logged as [], and unset fields of the other entry as 0.
        CVExpression.setExpressionInfos(Arrays.asList(null, expression));

        CVObjectInfo object = new CVObjectInfo();
        object.type = "cup";
        object.bounds = new float[]{1, 2};
        object.score = 0.25f;
        CVObject.setObjectInfos(List.of(object));
        // The list and the following null are both logged on the next render.
        CVObject.setObjectInfos(null);

        CVSegmentInfo segment = new CVSegmentInfo();
        // Only the first four bytes count (length 4), and two of them, 0,1,1,0, are set.
        segment.datas = new byte[]{0, 1, 1, 0, 1};
        segment.length = 4;
        segment.width = 2;
        segment.height = 2;
        XESegment.setSegmentInfo(segment);
        engine.render();

        assertLogged("bodies 3 [joints=2 x=[1.00,0.00] y=[2.00,0.00] score=[0.50,0.00]] [] []");
        assertLogged("expressions 2 [] [leftEye=0 rightEye=0 head=0 neck=0 mouth=3]");
        assertLogged("objects 1 [type=cup score=0.25 bounds=[1.00,2.00]]");
        assertLogged("objects cleared");
        assertLogged("segment 4 2x2 set=2");
    }
}
