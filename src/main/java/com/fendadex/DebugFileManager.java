/*
 * Manages two recording directories under the app's internal files directory: one for per-frame
 * dumps and one for the finished session files. Each getter creates its directory on first use and
 * caches the File. The remove methods delete the tree recursively and drop the cache on success,
 * so the next getter call makes the directory again.
 */
package com.fendadex;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class DebugFileManager {
    private static final String TAG = "LA_DebugFileManager";
    public static final boolean INTERNAL_TESTING = false;
    public static final String RECORD_DEST_PATH_FORMAT = "LaserAcademyRecording";
    public static final String RECORD_DATA_FILENAME = "session.json";
    public static final String RECORD_VIDEO_FILENAME = "session.avi";
    public static final String RECORD_FRAMES_PATH_FORMAT = "LaserAcademyRecordedFrames";
    public static final String RECORD_FRAMES_TEXT_FILENAME_FORMAT = "session_frame.%04d.json";
    public static final String RECORD_FRAMES_IMAGE_FILENAME_FORMAT = "session_frame.%04d.ppm";

    private static File mRecordFramesDir = null;
    private static File mRecordVideoDir = null;

    private static File getSaveDirectory(Context context) {
        return context.getFilesDir();
    }

    /**
     * Uses mkdir rather than mkdirs, which is enough because the files directory is the parent. On
     * failure the cache is reset to null and null is returned, so a later call tries again instead
     * of handing back a missing directory.
     */
    public static File getRecordFramesDir(Context context) {
        if (mRecordFramesDir == null) {
            mRecordFramesDir = new File(getSaveDirectory(context), RECORD_FRAMES_PATH_FORMAT);
            if (!mRecordFramesDir.exists()) {
                if (!mRecordFramesDir.mkdir()) {
                    Log.e(TAG, "Error: failed to make directory: " + mRecordFramesDir.getAbsolutePath());
                    mRecordFramesDir = null;
                }
            }
        }
        return mRecordFramesDir;
    }

    public static File getRecordVideoDir(Context context) {
        if (mRecordVideoDir == null) {
            mRecordVideoDir = new File(getSaveDirectory(context), RECORD_DEST_PATH_FORMAT);
            if (!mRecordVideoDir.exists()) {
                if (!mRecordVideoDir.mkdir()) {
                    Log.e(TAG, "Error: failed to make directory: " + mRecordVideoDir.getAbsolutePath());
                    mRecordVideoDir = null;
                }
            }
        }
        return mRecordVideoDir;
    }

    /**
     * Builds the path afresh rather than using the cache, so it works even if the getter was never
     * called; the cache stays set when deletion fails.
     */
    public static boolean removeRecordVideoDir(Context context) {
        File dir = new File(getSaveDirectory(context), RECORD_DEST_PATH_FORMAT);
        boolean deleted = deleteDirectory(dir);
        if (deleted) {
            mRecordVideoDir = null;
        }
        return deleted;
    }

    public static boolean removeRecordFramesDir(Context context) {
        File dir = new File(getSaveDirectory(context), RECORD_FRAMES_PATH_FORMAT);
        boolean deleted = deleteDirectory(dir);
        if (deleted) {
            mRecordFramesDir = null;
        }
        return deleted;
    }

    /**
     * Files are deleted directly and subdirectories by recursion, and their results are ignored.
     * Only the final delete of path decides the return value, and File.delete fails on a directory
     * that still holds anything. A path that does not exist counts as deleted.
     */
    public static boolean deleteDirectory(File path) {
        boolean deleted = true;
        if (path != null && path.exists()) {
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                int count = files.length;
                for (int i = 0; i < count; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            deleted = path.delete();
        } else {
            deleted = true;
        }
        if (deleted) {
            Log.i(TAG, "Deleted: " + path.getAbsolutePath());
        } else {
            Log.e(TAG, "Failed to delete: " + path.getAbsolutePath());
        }
        return deleted;
    }
}
