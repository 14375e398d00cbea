/*
 * Runs a loop that, every 10 ms, hands its FrameRecorder to the native recordFramesAsync until the
 * recorder's running flag turns false.
 */
package com.fendadex;

import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class FrameRecorderThread extends Thread {
    private static final String TAG = "LA_FrameRecorderThread";

    private static final long DEBUG_DUMP_DELAY_MS = 10;

    private FrameRecorder frameRecorder;

    public FrameRecorderThread(File recordFramesDir) {
        this.frameRecorder = new FrameRecorder(recordFramesDir);
    }

    @Override
    public void run() {
        Log.i(TAG, "Start frame record thread...");

        while (frameRecorder.isRunning()) {
            try {
                TimeUnit.MILLISECONDS.sleep(DEBUG_DUMP_DELAY_MS);
                recordFramesAsync(frameRecorder);
            } catch(InterruptedException e) {
                Log.i(TAG, "" + e, e);
                frameRecorder.setRunning(false);
            }
        }

        Log.i(TAG, "End frame record thread... saved: " + frameRecorder.getFrameCount() + " frames");
    }

    public native void recordFramesAsync(FrameRecorder frameRecorder);
}
