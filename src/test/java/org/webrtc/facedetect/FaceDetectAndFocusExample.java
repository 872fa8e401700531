/*
 * Walks an app's camera code from start to end. It first brings up an EGL context on a pbuffer
 * surface and tears it down. It then opens the camera, declares face and focus support in its
 * parameters, and wires FaceDetectAndFocus to a FocusImpl and a listener that prints. Faces go
 * straight into the face listener that start registers, an autofocus success is simulated, and an
 * empty detection followed by stop ends the run.
 */
package org.webrtc.facedetect;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase;
import org.webrtc.EglHelper;

import java.util.Arrays;

/**
 * The library's example: what an app's camera code does, on Robolectric's camera and EGL.
 * Run it with: mvn -q test -Dtest=FaceDetectAndFocusExample
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectAndFocusExample {

    @Test
    public void run() {
        EglBase eglBase = EglHelper.create();
        eglBase.createDummyPbufferSurface();
        eglBase.makeCurrent();
        System.out.println("EGL context: " + eglBase.getEglBaseContext());
        eglBase.release();

        // A zero max-num-detected-faces-hw leaves detection unstarted, as FaceDetectAndFocusTest
        // shows, so the face count is set before setParameters.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("max-num-detected-faces-hw", 3);
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("max-num-focus-areas", 1);
        camera.setParameters(parameters);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;

        Focus focus = new FocusImpl(camera, new Handler(Looper.getMainLooper()));
        // The arguments after the orientation of 90 and the flag are the width 1080 and height
        // 1920 of the view that face rects are mapped to; back facing means no mirroring.
        FaceDetectAndFocus faceDetectAndFocus = new FaceDetectAndFocus(camera, 90, true, 1080, 1920,
                cameraInfo, focus, new FaceDetectAndFocus.Listener() {
            @Override
            public void gotFaces(int numberOfFaces, Face[] faces) {
                System.out.println("gotFaces: " + numberOfFaces + " " + Arrays.toString(faces));
            }

            @Override
            public void noFace() {
                System.out.println("noFace");
            }
        });
        faceDetectAndFocus.start();

        // Robolectric's camera detects no faces, so the example hands some to the listener.
        Camera.FaceDetectionListener faceListener = ReflectionHelpers.getField(camera, "mFaceListener");
        // Scores 80, 40 and 60 make face 1 the highest scorer, so its sensor rect becomes the
        // focus area and an autofocus starts.
        faceListener.onFaceDetection(new Camera.Face[]{
                face(1, 80, new Rect(-500, -500, -100, -100)),
                face(2, 40, new Rect(100, 100, 600, 600)),
                face(3, 60, new Rect(-200, 300, 100, 700))}, camera);
        // Completes the autofocus that the detection started, so the following print reads the
        // face-focus state after a success.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        System.out.println("isFocusedOnAFace: " + faceDetectAndFocus.isFocusedOnAFace());

        // An empty array takes the noFace path.
        faceListener.onFaceDetection(new Camera.Face[0], camera);
        faceDetectAndFocus.stop();
    }

    private static Camera.Face face(int id, int score, Rect rect) {
        Camera.Face face = new Camera.Face();
        face.id = id;
        face.score = score;
        face.rect = rect;
        return face;
    }
}
