package com.fendadex;

import android.util.Log;

import java.io.File;

/**
 * Builds the session data file and video from the recorded frame sequence in native code, off the
 * calling thread.
 */
public class FeedbackThread extends Thread {
    private static final String TAG = "LA_FeedbackThread";
    private String srcTextFilenameFormat;
    private String srcImageFilenameFormat;
    private String mFeedbackDataFilename;
    private String mFeedbackVideoFilename;
    // Volatile and set from construction, since the thread is started at once, so a caller on
    // another thread sees it running right after start() and sees it end.
    private volatile boolean mIsPreparingFeedbackData = true;

    public FeedbackThread(File srcDir, File feedbackDir) {
        // The formats keep their %04d placeholder; native code expands it per frame.
        this.srcTextFilenameFormat = srcDir.getAbsolutePath() + "/" + DebugFileManager.RECORD_FRAMES_TEXT_FILENAME_FORMAT;
        this.srcImageFilenameFormat = srcDir.getAbsolutePath() + "/" + DebugFileManager.RECORD_FRAMES_IMAGE_FILENAME_FORMAT;
        this.mFeedbackDataFilename = feedbackDir.getAbsolutePath() + "/" + DebugFileManager.RECORD_DATA_FILENAME;
        this.mFeedbackVideoFilename = feedbackDir.getAbsolutePath() + "/" + DebugFileManager.RECORD_VIDEO_FILENAME;
    }

    public String getFeedbackDataFilename() {
        return this.mFeedbackDataFilename;
    }

    public String getFeedbackVideoFilename() {
        return this.mFeedbackVideoFilename;
    }

    @Override
    public void run() {
        // The flag, set from construction, is cleared when either native step fails, as after a
        // good run, so a failed run does not block the next recording.
        Log.i(TAG, "Start prepare feedback thread...");

        // The video is built only after the data file succeeds.
        if (!MakeDataFileFromSequence(srcTextFilenameFormat, mFeedbackDataFilename)) {
            mIsPreparingFeedbackData = false;
            return;
        }
        if (!MakeVideoFromImageSequence(srcImageFilenameFormat, mFeedbackVideoFilename)) {
            mIsPreparingFeedbackData = false;
            return;
        }

        Log.i(TAG, "End prepare feedback thread...");

        mIsPreparingFeedbackData = false;
    }

    public boolean isRunning() {
        return mIsPreparingFeedbackData;
    }

    native boolean MakeDataFileFromSequence(String srcFormat, String destFile);
    native boolean MakeVideoFromImageSequence(String srcFormat, String destFile);
}
