/*
 * Contract for camera focus control. Each focus request reports through Listener: focusing when
 * the attempt starts, then either focused with the areas used or focusingFailed.
 */
package org.webrtc.facedetect;

import android.hardware.Camera;

import java.util.List;

import javax.annotation.Nullable;

public interface Focus {
    void focusOnAreas(List<Camera.Area> focusList, Listener listener);

    void doAutoFocus(Listener listener);

    boolean canAutoFocus();

    void cancelFocus();

    void enableFocusing();

    void disableFocusing();

    void resetFocus();

    void stop();

    interface Listener {

        void focusing();

        void focusingFailed();

        void focused(@Nullable final List<Camera.Area> focusList);
    }

}
