/*
 * Drives FocusImpl on a ThrowingCamera opened in fixed focus mode. Each Focus.Listener callback is
 * recorded as a string in events, so the callback order can be compared. Time is advanced on the
 * main looper, whose handler FocusImpl uses, to reach timeouts and retries. autoFocusCalls and
 * hasRequestedAutoFocus show what reached the camera.
 */
package org.webrtc.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThrowingCamera.class)
public class FocusImplTest {

    private final List<String> events = new ArrayList<>();

    private final Focus.Listener listener = new Focus.Listener() {
        @Override
        public void focusing() {
            events.add("focusing");
        }

        @Override
        public void focusingFailed() {
            events.add("failed");
        }

        @Override
        public void focused(List<Camera.Area> focusList) {
            // After doAutoFocus the list is null, which is recorded as "focused null".
            events.add("focused " + focusList);
        }
    };

    /**
     * withoutAutoModeNothingHappens reassigns this, while the focus field keeps the camera opened
     * here.
     */
    private Camera camera = ThrowingCamera.open(0, "auto,continuous-picture");
    private final FocusImpl focus = new FocusImpl(camera, new Handler(Looper.getMainLooper()));

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void doAutoFocusSwitchesToAutoAndReports() {
        assertTrue(focus.canAutoFocus());
        focus.doAutoFocus(listener);
        // The camera was opened in fixed mode, so doAutoFocus switches it to auto.
        assertEquals("auto", camera.getParameters().getFocusMode());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        focus.doAutoFocus(listener);
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(Arrays.asList("focusing", "focused null", "focusing", "failed"), events);
    }

    @Test
    public void withoutAutoModeNothingHappens() {
        camera = ThrowingCamera.open(0, "fixed,continuous-picture");
        FocusImpl focus = new FocusImpl(camera, new Handler(Looper.getMainLooper()));
        // With no auto among the supported modes, doAutoFocus reports nothing and leaves the mode
        // fixed.
        assertFalse(focus.canAutoFocus());
        focus.doAutoFocus(listener);
        assertEquals(0, ThrowingCamera.of(camera).autoFocusCalls);
        assertEquals("fixed", camera.getParameters().getFocusMode());
        assertTrue(events.isEmpty());
    }

    @Test
    public void noAnswerWithinSevenSecondsCancelsAndFailsOnce() {
        focus.doAutoFocus(listener);
        idle(6);
        assertEquals(Arrays.asList("focusing"), events);
        idle(10);
        // At 6 seconds only focusing has been reported; by 16 the autofocus has been cancelled and
        // has failed once.
        assertEquals(Arrays.asList("focusing", "failed"), events);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void throwingAutoFocusIsRetriedThreeTimes() {
        ThrowingCamera.of(camera).autoFocusThrows = 1;
        focus.doAutoFocus(listener);
        idle(1);
        // The first call throws, and within a second a retry makes a second call, which succeeds.
        assertEquals(2, ThrowingCamera.of(camera).autoFocusCalls);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle(10);
        assertEquals(Arrays.asList("focusing", "focused null"), events);

        events.clear();
        ThrowingCamera.of(camera).autoFocusThrows = 3;
        focus.doAutoFocus(listener);
        idle(10);
        // Three more calls (3 to 5) each throw as autoFocusThrows counts 3, 2, 1, and they end in
        // a single failed.
        assertEquals(5, ThrowingCamera.of(camera).autoFocusCalls);
        assertEquals(Arrays.asList("focusing", "failed"), events);
    }

    @Test
    public void focusControl() {
        focus.doAutoFocus(listener);
        focus.cancelFocus();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        ThrowingCamera.of(camera).autoFocusThrows = 1;
        focus.doAutoFocus(listener);
        focus.cancelFocus();
        idle(10);
        assertEquals(2, ThrowingCamera.of(camera).autoFocusCalls);
        // cancelFocus also stops the retry after a throwing call, so the count stays at 2 and no
        // failed appears.
        assertEquals(Arrays.asList("focusing", "focusing"), events);

        focus.disableFocusing();
        focus.doAutoFocus(listener);
        focus.focusOnAreas(new ArrayList<Camera.Area>(), listener);
        // While focusing is disabled, neither doAutoFocus nor focusOnAreas reaches the camera.
        assertEquals(2, ThrowingCamera.of(camera).autoFocusCalls);
        focus.enableFocusing();
        focus.doAutoFocus(listener);
        assertEquals(3, ThrowingCamera.of(camera).autoFocusCalls);

        focus.resetFocus();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // resetFocus cancels the request and returns the camera to continuous-picture.
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());

        focus.stop();
        focus.doAutoFocus(listener);
        assertFalse(focus.canAutoFocus());
        // After stop, canAutoFocus is false and doAutoFocus makes no call.
        assertEquals(3, ThrowingCamera.of(camera).autoFocusCalls);
    }

    @Test
    public void callOffCameraThreadThrows() throws InterruptedException {
        // The one-element array carries the exception out of the Runnable, and join makes it
        // visible before the asserts.
        final RuntimeException[] thrown = new RuntimeException[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Called from a thread other than the test's main-looper thread.
                    focus.canAutoFocus();
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
            }
        });
        thread.start();
        thread.join();
        assertTrue(thrown[0] instanceof IllegalStateException);
        assertEquals("Wrong thread", thrown[0].getMessage());
    }
}
