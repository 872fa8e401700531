package org.webrtc.facedetect;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Executes a FaceDetection action on a camera, while making sure it is continuously focusing on a face once one is detected.
 */
public class FaceDetectAndFocus {

    private static final String TAG = FaceDetectAndFocus.class.getSimpleName();

    private Camera camera;
    private float displayOrientation;
    private boolean focusToFace;
    private int width;
    private int height;
    private Focus focus;
    private long lastDetectedFaceArea = -1;
    private Listener listener;
    private FaceDetectAndFocusState state = FaceDetectAndFocusState.NOT_FOCUSED_ON_FACE;

    private final Camera.CameraInfo cameraInfo;

    public FaceDetectAndFocus(Camera camera, float displayOrientation, boolean focusToFace, int width, int height,
                              Camera.CameraInfo cameraInfo, Focus focus, Listener listener) {
        Log.logd(TAG, "FaceDetectAndFocus() called with: camera = [" + camera + "], displayOrientation = [" +
                displayOrientation + "], focusToFace = [" + focusToFace + "], width = [" + width + "], height = [" +
                height + "], cameraInfo = [" + cameraInfo + "], listener = [" + listener + "]");

        this.camera = camera;
        this.displayOrientation = displayOrientation;
        this.focusToFace = focusToFace;
        this.focus = focus;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.cameraInfo = cameraInfo;
    }

    /**
     * This method starts a Face detection if camera HW supports it
     */
    public void start() {
        Log.logd(TAG, "start() called");

        // A maximum of 0 means the hardware cannot detect faces, so start does nothing.
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.setFaceDetectionListener(faceDetectionListener);
            camera.startFaceDetection();
        }
    }

    /**
     * This method stops the face detection
     */
    public void stop() {
        Log.logd(TAG, "stop() called");
        // cancelFocus in FocusImpl checks the thread, so stop must run on the camera thread.
        focus.cancelFocus();

        // stopFaceDetection can throw a RuntimeException. It is logged so stop still returns
        // normally.
        try {
            camera.stopFaceDetection();
        } catch (RuntimeException e) {
            Log.logd(TAG, "Stop face detection failed");
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isFocusedOnAFace() {
        // Only FOCUSED_ON_FACE counts; FOCUSING does not.
        boolean focusedOnFace = state.equals(FaceDetectAndFocusState.FOCUSED_ON_FACE);
        Log.logd(TAG, "isFocusedOnAFace: " + focusedOnFace);
        return focusedOnFace;
    }

    /**
     * Pauses focusing on detected faces while face detection keeps running.
     */
    public void pauseFocusing() {
        this.focusToFace = false;
    }

    public void resumeFocusing() {
        this.focusToFace = true;
    }

    public void resetFaceFocus() {
        state = FaceDetectAndFocusState.NOT_FOCUSED_ON_FACE;
    }

    private Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {

            // No Faces
            if (faces.length == 0) {
                Log.logd(TAG, "NO FACE resetting focus");
                listener.noFace();
                return;
            }

            if (focusToFace) {
                // Map every detected face to UI coordinates
                Face[] uiFaces = new Face[faces.length];
                for (int i = 0; i < faces.length; i++) {
                    Camera.Face face = faces[i];
                    uiFaces[i] = new Face(face.id, face.score, face.rect, sensorRectToUiRect(face.rect));
                }

                // sort by score using Arrays#sort() on uiFaces
                Arrays.sort(uiFaces);

                listener.gotFaces(faces.length, uiFaces);

                // With more than one face, focus only starts while not focused on a face. A single
                // face can trigger it again even when already focused.
                if (uiFaces.length == 1 || !state.equals(FaceDetectAndFocusState.FOCUSED_ON_FACE)) {
                    // Focus on the face with the highest score, the last one after the ascending sort
                    focusOnFace(uiFaces[uiFaces.length - 1]);
                }

            }
        }

        /**
         * In order to focus on a certain face, we require focus areas that let the camera know where
         * it has to focus.
         */
        private void focusOnFace(Face face) {
            // While an autofocus is running, new detections are ignored, so only one request is in
            // flight.
            if (state.equals(FaceDetectAndFocusState.FOCUSING)) {
                return;
            }

            // The product is taken in int before it widens to long. Sensor rects span at most 2000
            // by 2000, so it stays in range.
            long area = face.getRectOnSensor().width() * face.getRectOnSensor().height();
            // The first time through, lastDetectedFaceArea is -1, so the change is large and a
            // focus call always happens. An area of 0 gives a change of 100 percent against -1.
            float changePercent = Math.abs(((float) area - lastDetectedFaceArea) / lastDetectedFaceArea * 100F);
            lastDetectedFaceArea = area;

            // reduce unnecessary focus calls by comparing with the last detected face area
            if (changePercent <= 5F) {
                // face area barely changed since last time, skip focusing
                return;
            }

            Log.logd(TAG, "focusOnFace() called with: face = [" + face.getId() + "] state " + state.name());

            List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();

            if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // The weight of 1000 is the top of the range the camera area API accepts, from 1
                // to 1000.
                focusAreas.add(new Camera.Area(face.getRectOnSensor(), 1000));
                focus.focusOnAreas(focusAreas, focusListener);
            }
        }
    };

    private Focus.Listener focusListener = new Focus.Listener() {
        @Override
        public void focusing() {
            Log.logd(TAG, "focusing() called");
            state = FaceDetectAndFocusState.FOCUSING;
        }

        @Override
        public void focusingFailed() {
            Log.logd(TAG, "focusingFailed() called");
            state = FaceDetectAndFocusState.NOT_FOCUSED_ON_FACE;
        }

        @Override
        public void focused(@Nullable List<Camera.Area> focusList) {
            Log.logd(TAG, "focused() called with: focusList = [" + focusList + "]");

            if (focusList != null) {
                state = FaceDetectAndFocusState.FOCUSED_ON_FACE;
            } else {
                state = FaceDetectAndFocusState.NOT_FOCUSED_ON_FACE;
            }
        }
    };

    /**
     * This method maps the bounds of the detected face from sensor to UI coordinates
     *
     * @param rectOnSensor original bounds
     * @return the updated bounds
     */
    private RectF sensorRectToUiRect(Rect rectOnSensor) {
        Matrix matrix = new Matrix();
        // Front camera frames are mirrored horizontally, so x is flipped before rotating.
        matrix.setScale((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? -1 : 1, 1); // Mirror
        matrix.postRotate(displayOrientation); // Display orientation
        // Example: with width 1080, sensor x=1000 scales to 540, and the translate then moves it
        // to 1080.
        matrix.postScale(width / 2000f, height / 2000f); // Camera driver coordinates range from (-1000, -1000) to (1000, 1000)
        matrix.postTranslate(width / 2f, height / 2f); // UI coordinates range from (0, 0) to (width, height)

        RectF rectOnUi = new RectF(rectOnSensor);
        matrix.mapRect(rectOnUi);
        return rectOnUi;
    }

    public interface Listener {

        void gotFaces(int numberOfFaces, Face[] faces);

        void noFace();

    }

    private enum FaceDetectAndFocusState {
        FOCUSING,
        FOCUSED_ON_FACE,
        NOT_FOCUSED_ON_FACE
    }
}
