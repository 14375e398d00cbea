package com.fendadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Test;

public class LegacyCameraTest extends TrainerRig {
    @Test
    public void picksA16By9SizeFocusAndFpsRangeAndPassesFramesZoomsAndPauses() throws Exception {
        Camera opened = Camera.open(0);
        Camera.Parameters wide = opened.getParameters();
        shadowOf(wide).addSupportedPreviewSize(1280, 720);
        shadowOf(wide).addSupportedPreviewSize(1280, 960);
        shadowOf(wide).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        wide.set("max-zoom", 40);
        opened.release();

        startGranted();
        Camera.Parameters params = camera.getParameters();
        assertEquals("1280x720", trainer.getCameraResolution());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params.getFocusMode());
        int[] fps = new int[2];
        params.getPreviewFpsRange(fps);
        assertArrayEquals(new int[] { 15000, 30000 }, fps);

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
        assertEquals("below the range is its minimum", 1, camera.getParameters().getZoom());
    }
}
