/*
 * Exercises the legacy camera path. Camera 0's parameters are prepared on the shadow before the
 * trainer opens it, and the test then checks the chosen preview size, focus mode and FPS range,
 * frame counting across pause and resume, and zoom. A second test drives LegacyCamera directly to
 * check that releaseCamera leaves the frame buffers alone while a frame is being delivered.
 */
package com.fendadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Test;
import org.opencv.core.Mat;

public class LegacyCameraTest extends TrainerRig {
    @Test
    public void picksA16By9SizeFocusAndFpsRangeAndPassesFramesZoomsAndPauses() throws Exception {
        // The camera is opened and released here only to edit its parameters, which the trainer is
        // expected to see when startGranted opens camera 0.
        Camera opened = Camera.open(0);
        Camera.Parameters wide = opened.getParameters();
        shadowOf(wide).addSupportedPreviewSize(1280, 720);
        shadowOf(wide).addSupportedPreviewSize(1280, 960);
        shadowOf(wide).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        wide.set("max-zoom", 40);
        opened.release();

        startGranted();
        Camera.Parameters params = camera.getParameters();
        // Of the two sizes, only 1280x720 has a 16:9 ratio: 1280 / 720 = 1.78, against 1.33 for
        // 1280x960.
        assertEquals("1280x720", trainer.getCameraResolution());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params.getFocusMode());
        int[] fps = new int[2];
        params.getPreviewFpsRange(fps);
        assertArrayEquals("of [15000, 15000] and [10000, 30000]", new int[] { 10000, 30000 }, fps);

        // An NV21 frame of 1280x720 holds 921,600 luma bytes plus half as many chroma bytes,
        // 1,382,400 in all.
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(frame, (byte) 40);
        send(frame);
        assertEquals(1, frameData().getInt("frameCount"));
        trainer.pauseCamera();
        send(frame);
        assertEquals(1, frameData().getInt("frameCount"));
        trainer.resumeCamera();
        send(frame);
        assertEquals(2, frameData().getInt("frameCount"));

        assertEquals(1, trainer.getMinCameraZoom(), 0);
        assertEquals(5, trainer.getMaxCameraZoom(), 0);
        trainer.setCameraZoom(3);
        assertEquals("3 of 1..5 is step 15 of the 30 kept", 15, camera.getParameters().getZoom());
        trainer.setCameraZoom(0);
        assertEquals("below the range is its minimum, no zoom", 0, camera.getParameters().getZoom());
    }

    @Test
    public void releaseWaitsForTheFrameBeingDelivered() throws Exception {
        LegacyCamera legacy = new LegacyCamera();
        Thread releaser = new Thread(legacy::releaseCamera);
        Mat[][] chain = new Mat[1][];
        boolean[] releasedWhileDelivering = new boolean[1];
        legacy.initialize(addrMat -> {
            releaser.start();
            while (releaser.isAlive() && releaser.getState() != Thread.State.WAITING) Thread.yield();
            releasedWhileDelivering[0] = chain[0][0].empty() || chain[0][1].empty();
        }, H);
        chain[0] = (Mat[]) field(legacy, "mFrameChain");
        shadowOf((Camera) field(legacy, "mCamera")).invokePreviewCallback(frame(-1, 0));
        ((Thread) field(legacy, "mThread")).join(5000);
        releaser.join(5000);
        assertFalse(releaser.isAlive());
        // The buffers were still filled while the callback ran, and they are empty once the
        // release went through after it.
        assertFalse(releasedWhileDelivering[0]);
        assertTrue(chain[0][0].empty());
    }
}
