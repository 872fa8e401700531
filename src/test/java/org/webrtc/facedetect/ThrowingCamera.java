package org.webrtc.facedetect;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, whose autoFocus throws a set number of times and whose
 * stopFaceDetection throws after stopping; it counts autoFocus calls and tells whether
 * detection runs.
 */
@Implements(Camera.class)
public class ThrowingCamera extends ShadowCamera {

    private static int nextId = 100;

    int autoFocusThrows;
    int autoFocusCalls;
    boolean detecting;

    /** Opens a camera under its own id, as ShadowCamera keeps parameters per id. */
    static Camera open(int maxFaces, String focusModes) {
        Camera camera = Camera.open(nextId++);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("max-num-detected-faces-hw", maxFaces);
        parameters.set("focus-mode-values", focusModes);
        // Starting in fixed mode shows when focusing switches to auto or continuous-picture.
        parameters.set("focus-mode", "fixed");
        parameters.set("max-num-focus-areas", 1);
        parameters.set("max-num-metering-areas", 1);
        camera.setParameters(parameters);
        return camera;
    }

    static ThrowingCamera of(Camera camera) {
        return Shadow.extract(camera);
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        autoFocusCalls++;
        // Post-decrement: throws while the count is positive, then keeps falling below zero
        // harmlessly; every call, thrown or not, is counted.
        if (autoFocusThrows-- > 0) {
            throw new RuntimeException("autoFocus failed");
        }
        super.autoFocus(callback);
    }

    @Implementation
    protected void startFaceDetection() {
        detecting = true;
    }

    @Implementation
    protected void stopFaceDetection() {
        // Cleared before throwing, so tests see detection stopped even though the call fails.
        detecting = false;
        throw new RuntimeException("stopFaceDetection failed");
    }
}
