/*
 * Forwards to EglBase.create() and returns the EglBase it produces.
 */
package org.webrtc;

public class EglHelper {

    public static EglBase create() {
        return EglBase.create();
    }
}
