/*
 * Drives Android Camera autofocus on the thread of a given Handler. It checks auto-focus support,
 * writes the focus and metering areas or the focus mode into the camera parameters, then starts
 * Camera.autoFocus, trying up to three times one second apart. Each started attempt arms a
 * seven-second timeout on the same handler that cancels autofocus and reports failure, and the
 * isFocusing flag drops any camera callback after the first. Every public method except
 * enableFocusing throws IllegalStateException when called off the handler's thread. After stop()
 * clears the camera, parameter reads give null, so focus requests return without doing anything.
 */
package org.webrtc.facedetect;

import android.hardware.Camera;
import android.os.Handler;

import java.util.List;

import javax.annotation.Nullable;

public class FocusImpl implements Focus {

    private static final String TAG = FocusImpl.class.getSimpleName();

    /**
     * Cleared by stop(); every helper checks it, or the parameters read from it, before touching
     * the camera.
     */
    @Nullable
    private Camera camera;

    /**
     * Serves as both the thread that camera calls must run on and the queue for retry and timeout
     * runnables.
     */
    private final Handler cameraThreadHandler;

    /**
     * True from a started autoFocus call until its first camera callback is accepted.
     */
    private boolean isFocusing = false;
    /**
     * Cleared by disableFocusing; while false, focus requests return at once.
     */
    private boolean focusEnabled = true;

    public FocusImpl(Camera camera, Handler cameraThreadHandler) {
        this.camera = camera;
        this.cameraThreadHandler = cameraThreadHandler;
    }

    /**
     * Tries to focus on a specific focus area.
     * Callback comes on Camera Thread
     */
    @Override
    public void focusOnAreas(final List<Camera.Area> focusList, final Listener listener) {

        // Without FOCUS_MODE_AUTO support, or while disabled, this returns without calling the
        // listener at all, so a caller waiting for a result gets none.
        if (!hasCameraAutoFocus() || !focusEnabled) {
            return;
        }

        Log.logd(TAG, "focusOnAreas() called");
        // Areas are written before autoFocus starts so this run uses them. A failure to write them
        // is only logged, and focusing still goes ahead.
        tryToSetFocusOnFace(focusList);

        safeAutoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    // Success hands back the same list that was requested; a timeout or three
                    // thrown tries end up in focusingFailed.
                    listener.focused(focusList);
                } else {
                    listener.focusingFailed();
                }
            }
        }, 3);

        // Runs after the first try. A throw with tries left only schedules a retry, so no failure
        // from that path comes before this call.
        listener.focusing();
    }

    @Override
    public void doAutoFocus(final Listener listener) {

        if (!hasCameraAutoFocus() || !focusEnabled) {
            return;
        }

        Log.logd(TAG, "doAutoFocus() called ");
        // Switches the mode to AUTO first; unlike focusOnAreas, this leaves any focus or metering
        // areas as they were.
        tryToSetAutoFocusMode();

        safeAutoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    // A null list marks a plain autofocus rather than an area focus;
                    // FaceDetectAndFocus treats it as not focused on a face.
                    listener.focused(null);
                } else {
                    listener.focusingFailed();
                }
            }
        }, 3);

        listener.focusing();
    }

    @Override
    public boolean canAutoFocus() {
        return hasCameraAutoFocus();
    }

    @Override
    public void cancelFocus() {
        checkIsOnCameraThread();
        // Passing null removes every pending runnable and message on this handler, including
        // queued retries and timeouts, not only those posted by this class.
        cameraThreadHandler.removeCallbacksAndMessages(null);
        tryToCancelAutoFocus();
    }

    @Override
    public void disableFocusing() {
        Log.logd(TAG, "disableFocusing() called");
        cancelFocus();

        // Cancel runs first, then later focus requests are ignored until enableFocusing.
        focusEnabled = false;
    }

    @Override
    public void enableFocusing() {
        Log.logd(TAG, "enableFocusing() called");

        focusEnabled = true;
    }

    @Override
    public void resetFocus() {
        // Cancels any running autofocus, then returns to continuous-picture mode where that mode
        // is supported; focus areas are not reset.
        tryToCancelAutoFocus();
        tryToSetPictureFocusMode();
    }

    @Override
    public void stop() {
        cancelFocus();
        // With the camera gone, hasCameraAutoFocus returns false, so later focus requests do
        // nothing.
        camera = null;
    }

    /**
     * Sets focus area to a selected face
     */
    private void tryToSetFocusOnFace(List<Camera.Area> focusList) {
        checkIsOnCameraThread();
        Camera.Parameters parameters = getCameraParameters();

        if (parameters != null) {
            // A maximum of 0 means the camera takes no areas of that kind, so the same list is
            // written only for the kinds it supports.
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(focusList);
            }

            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(focusList);
            }

            try {
                // setParameters throws when the driver rejects a value; here that is logged and
                // the area change is lost.
                camera.setParameters(parameters);
            } catch (Exception e) {
                Log.loge(TAG, "failed to set focus area", e);
            }
        } else {
            Log.logd(TAG, "camera parameters null, abort setting focus mode auto");
        }
    }

    /*
     * Checks if the camera needs to be set to FOCUS_MODE_AUTO
     */
    private void tryToSetAutoFocusMode() {
        checkIsOnCameraThread();
        Camera.Parameters parameters = getCameraParameters();

        if (parameters != null) {
            // Skips the setParameters call when the mode is already AUTO.
            if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                Log.logd(TAG, "camera focus mode already auto, abort setting focus mode auto");
                return;
            }

            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                Log.loge(TAG, "failed to set focus mode auto", e);
            }
        } else {
            Log.logd(TAG, "camera parameters null, abort setting focus mode auto");
        }
    }

    /**
     * A safer autofocus callback implementation which will prevent from application crashing when
     * the camera is not able to autofocus due to hardware exception.
     */
    private void safeAutoFocus(final Camera.AutoFocusCallback cb, final int triesLeft) {
        Log.logd(TAG, "executing safe AF...");
        // triesLeft counts this attempt. Starting from 3: a throw retries after 1 s with 2, then
        // with 1, and a third throw gets nextTriesLeft 0 and reports failure.
        final int nextTriesLeft = triesLeft - 1;

        try {
            Log.logd(TAG, "starting AF...");

            final Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.logd(TAG, "timeout of AF...");
                    tryToCancelAutoFocus();
                    // Passes the current camera field, which is null once stop() has run.
                    cb.onAutoFocus(false, camera);
                }
            };

            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Accepts only the first result after a started attempt; any later callback is
                    // logged and dropped.
                    if (!isFocusing) {
                        Log.logd(TAG, "AF finished, second time? ignoring");
                        return;
                    }
                    isFocusing = false;
                    // Removing the timeout keeps it from also reporting a failure for this
                    // attempt.
                    cameraThreadHandler.removeCallbacks(timeoutRunnable);
                    cb.onAutoFocus(success, camera);
                }
            });

            // If no result comes within 7 seconds, autofocus is cancelled and the caller gets a
            // failure. It is posted only after autoFocus returns, so an attempt that threw has no
            // timeout left behind.
            cameraThreadHandler.postDelayed(timeoutRunnable, 7000);

            // Set only once autoFocus returned without throwing and the timeout was armed.
            isFocusing = true;
        } catch (RuntimeException re) {
            // Prevent an unexpected crash when the camera is unable to focus automatically.
            Log.loge(TAG, "AF failed: ", re);
            // Retries go through the handler instead of recursing, so each new try runs one second
            // later on the camera thread.
            if (nextTriesLeft > 0) {
                Log.logd(TAG, "scheduling a new AF...");
                scheduleAutoFocus(cb, nextTriesLeft);
            } else {
                Log.logd(TAG, "max AF tries reached, calling callback...");
                cb.onAutoFocus(false, camera);
            }
        }
    }

    private void scheduleAutoFocus(final Camera.AutoFocusCallback cb, final int triesLeft) {
        // Delayed by 1000 ms on the camera handler; cancelFocus removes it while it is still
        // queued.
        cameraThreadHandler.postDelayed(getAutoFocusRunnable(cb, triesLeft), 1000);
    }

    private Runnable getAutoFocusRunnable(final Camera.AutoFocusCallback cb, final int triesLeft) {
        // If the camera is already gone when the retry is scheduled, the retry is replaced by a
        // runnable that reports failure.
        if (camera == null) {
            Log.logd(TAG, "AF failed, calling callback...");
            return new Runnable() {
                @Override
                public void run() {
                    cb.onAutoFocus(false, camera);
                }
            };
        }

        return new Runnable() {
            @Override
            public void run() {
                safeAutoFocus(cb, triesLeft);
            }
        };
    }

    /*
     * Cancels auto-focus function. If the auto-focus is still in progress, this call will abort
     * it. Whether the auto-focus is in progress or not, this call will reset the camera to initial
     * state.
     */
    private void tryToCancelAutoFocus() {
        // Safe to call after stop(): a null camera skips the cancel, and any exception from
        // cancelAutoFocus is logged rather than thrown.
        checkIsOnCameraThread();
        Log.logd(TAG, "cancelling AF...");
        try {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
            Log.logd(TAG, "AF canceled");
        } catch (Exception e) {
            Log.loge(TAG, "failed to cancel AF", e);
        }
    }

    @Nullable
    private Camera.Parameters getCameraParameters() {
        checkIsOnCameraThread();
        // Stays null when there is no camera or getParameters throws; callers read null as "change
        // nothing".
        Camera.Parameters originalParameters = null;
        if (camera != null) {
            try {
                originalParameters = camera.getParameters();
            } catch (Exception e) {
                Log.loge(TAG, "failed to get parameters...", e);
            }
        }
        return originalParameters;
    }

    /**
     * Switches the camera to continuous picture focus mode if it is supported and not already set.
     */
    private void tryToSetPictureFocusMode() {
        checkIsOnCameraThread();
        Camera.Parameters parameters = getCameraParameters();

        if (parameters != null) {
            // Writes parameters only when the mode differs and continuous-picture focus is
            // supported.
            if (!inPictureFocusMode(parameters) && supportsPictureFocusMode(parameters)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    Log.loge(TAG, "failed to set focus mode as FOCUS_MODE_CONTINUOUS_PICTURE", e);
                }
            } else {
                Log.logd(TAG, "camera already in FOCUS_MODE_CONTINUOUS_PICTURE");
            }
        }
    }

    private boolean inPictureFocusMode(Camera.Parameters parameters) {
        String currentFocusMode = parameters.getFocusMode();
        return currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    private boolean supportsPictureFocusMode(Camera.Parameters parameters) {
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        return supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    private boolean hasCameraAutoFocus() {
        checkIsOnCameraThread();
        Camera.Parameters parameters = getCameraParameters();
        if (parameters != null) {
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();

            // Plain autofocus support is the condition for every focus request and for
            // canAutoFocus.
            return supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        return false;
    }

    private void checkIsOnCameraThread() {
        // The allowed thread is the one running the handler's Looper.
        if (Thread.currentThread() != cameraThreadHandler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
