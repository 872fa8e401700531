/*
 * Package-private shorthands that forward debug and error messages to org.webrtc.Logging.
 */
package org.webrtc.facedetect;

import org.webrtc.Logging;

class Log {

    static void logd(String tag, String message) {
        Logging.d(tag, message);
    }

    static void loge(String tag, String message, Exception e) {
        Logging.e(tag, message, e);
    }

}
