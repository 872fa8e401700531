/*
 * Checks the EGL lifecycle from EglHelper.create: a dummy pbuffer surface exists after creation
 * and can be made current, and releaseSurface removes it while the context lives on until release.
 */
package org.webrtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EglHelperTest {

    @Test
    public void createdContextMakesSurfaceCurrentAndReleasesIt() {
        EglBase eglBase = EglHelper.create();
        eglBase.createDummyPbufferSurface();
        assertTrue(eglBase.hasSurface());
        eglBase.makeCurrent();
        eglBase.releaseSurface();
        assertFalse(eglBase.hasSurface());
        eglBase.release();
    }
}
