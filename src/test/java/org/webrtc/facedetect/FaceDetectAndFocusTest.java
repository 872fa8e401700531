/*
 * Exercises FaceDetectAndFocus on a ThrowingCamera shadow. Each test opens a camera through start
 * and hands faces straight to the registered face listener. It then checks what reaches the
 * Listener, which areas the camera receives and how many autoFocus calls follow. Unless a test
 * resizes it, the view is 2000 wide and 1000 high.
 */
package org.webrtc.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThrowingCamera.class)
public class FaceDetectAndFocusTest {

    /**
     * Holds each gotFaces array in call order; lastFace reads the newest one.
     */
    private final List<Face[]> reported = new ArrayList<>();
    private int noFaceCalls;

    private Camera camera;
    private ThrowingCamera shadow;
    private FaceDetectAndFocus faceDetectAndFocus;

    /**
     * Opens a camera under a fresh id on each call, so a test can call this twice without sharing
     * parameters or shadow state.
     */
    private void start(int maxFaces, int facing, float displayOrientation) {
        camera = ThrowingCamera.open(maxFaces, "auto,continuous-picture");
        shadow = ThrowingCamera.of(camera);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = facing;
        Focus focus = new FocusImpl(camera, new Handler(Looper.getMainLooper()));
        faceDetectAndFocus = new FaceDetectAndFocus(camera, displayOrientation, true, 2000, 1000,
                cameraInfo, focus, new FaceDetectAndFocus.Listener() {
            @Override
            public void gotFaces(int numberOfFaces, Face[] faces) {
                assertEquals(faces.length, numberOfFaces);
                reported.add(faces);
            }

            @Override
            public void noFace() {
                noFaceCalls++;
            }
        });
        faceDetectAndFocus.start();
    }

    private void detect(Camera.Face... faces) {
        // Robolectric's camera never detects faces, so the listener registered by
        // FaceDetectAndFocus is read from Camera's private field and called directly.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
        listener.onFaceDetection(faces, camera);
    }

    private static Camera.Face face(int id, int score, int left, int top, int right, int bottom) {
        Camera.Face face = new Camera.Face();
        face.id = id;
        face.score = score;
        face.rect = new Rect(left, top, right, bottom);
        return face;
    }

    private Face lastFace(int index) {
        return reported.get(reported.size() - 1)[index];
    }

    @Test
    public void startDetectsOnlyWithFaceSupportAndStopSurvivesThrowingCamera() {
        start(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        // A face count of zero means start registers no face listener and starts no detection.
        assertNull(ReflectionHelpers.getField(camera, "mFaceListener"));
        assertFalse(shadow.detecting);

        start(3, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        assertTrue(shadow.detecting);
        detect(face(1, 50, -100, -100, 100, 100));
        // stop must clear detection and the autofocus the face started, even though
        // stopFaceDetection throws after stopping.
        faceDetectAndFocus.stop();
        assertFalse(shadow.detecting);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void facesReportedInUiCoordinatesSortedByScore() {
        start(3, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Scores 90, 10 and 50 come back in ascending order as ids 2, 3, 1, so the highest-scoring
        // face is last.
        detect(face(1, 90, 0, 0, 500, 1000), face(2, 10, -1000, -1000, 0, 0), face(3, 50, 0, 0, 10, 10));
        Face[] faces = reported.get(0);
        assertEquals(3, faces.length);
        assertEquals(2, faces[0].getId());
        assertEquals(3, faces[1].getId());
        assertEquals(1, faces[2].getId());
        // Rotating the −1000..1000 sensor space by 90°, scaling it to 2000×1000 and centring it
        // gives this rect: corner (500,1000) → (−1000,500) → (−1000,250) → (0,750), and corner
        // (0,0) → (1000,500).
        assertEquals(new RectF(0, 500, 1000, 750), faces[2].getRectOnUi());
        assertEquals(new Rect(0, 0, 500, 1000), faces[2].getRectOnSensor());
    }

    @Test
    public void frontCameraIsMirroredAndNewSizeScales() {
        start(3, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        detect(face(1, 50, 0, 0, 500, 1000));
        // The front camera mirrors x, so 0..500 becomes −500..0. Height 1000 scales y by 0.5, and
        // centring at (1000,500) gives x 500..1000 and y 500..1000.
        assertEquals(new RectF(500, 500, 1000, 1000), lastFace(0).getRectOnUi());
        faceDetectAndFocus.setWidth(1000);
        faceDetectAndFocus.setHeight(2000);
        detect(face(1, 50, 0, 0, 500, 1000));
        // At 1000×2000, x scales by 0.5 and y by 1 about (500,1000), so x −250..0 becomes 250..500
        // and y 0..1000 becomes 1000..2000.
        assertEquals(new RectF(250, 1000, 500, 2000), lastFace(0).getRectOnUi());
        detect();
        assertEquals(1, noFaceCalls);
        // The empty detection calls noFace, so the report count stays at 2.
        assertEquals(2, reported.size());
    }

    @Test
    public void focusesOnHighestScoringFace() {
        start(3, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        detect(face(1, 90, 0, 0, 500, 500), face(2, 10, -500, -500, -100, -100));
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(new Rect(0, 0, 500, 500), parameters.getFocusAreas().get(0).rect);
        // Face 1 outscores face 2, and its sensor rect goes unchanged into the focus and metering
        // areas with weight 1000.
        assertEquals(1000, parameters.getFocusAreas().get(0).weight);
        assertEquals(new Rect(0, 0, 500, 500), parameters.getMeteringAreas().get(0).rect);
        assertEquals(1, shadow.autoFocusCalls);
        // This stays false until the autofocus callback reports success.
        assertFalse(faceDetectAndFocus.isFocusedOnAFace());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(faceDetectAndFocus.isFocusedOnAFace());
    }

    @Test
    public void noNewFocusWhileFocusingOnSameAreaWithSeveralFacesOrPaused() {
        start(3, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        detect(face(1, 50, 0, 0, 100, 100));
        detect(face(1, 50, 0, 0, 300, 300));
        // A new rect that arrives while the first autofocus is pending starts no new focus.
        assertEquals(1, shadow.autoFocusCalls);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        detect(face(1, 50, 0, 0, 100, 104));
        detect(face(1, 50, 0, 0, 300, 300), face(2, 60, 0, 0, 10, 10));
        // Neither a nearly unchanged rect (100×104 against the focused 100×100) nor a detection of
        // two faces starts a focus.
        assertEquals(1, shadow.autoFocusCalls);

        faceDetectAndFocus.pauseFocusing();
        detect(face(1, 50, 0, 0, 500, 500));
        // While paused, detections start no focus; after resumeFocusing, a changed single face
        // does.
        assertEquals(1, shadow.autoFocusCalls);
        faceDetectAndFocus.resumeFocusing();
        detect(face(1, 50, 0, 0, 500, 500));
        assertEquals(2, shadow.autoFocusCalls);
    }

    @Test
    public void failedFocusAndResetLeaveNoFaceFocus() {
        start(3, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        detect(face(1, 50, 0, 0, 100, 100));
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertFalse(faceDetectAndFocus.isFocusedOnAFace());

        detect(face(1, 50, 0, 0, 300, 300));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // After a failed focus, the next face's success marks it focused, and resetFaceFocus
        // clears that.
        assertTrue(faceDetectAndFocus.isFocusedOnAFace());
        faceDetectAndFocus.resetFaceFocus();
        assertFalse(faceDetectAndFocus.isFocusedOnAFace());
    }
}
