/*
 * Writes recorded frames to disk as numbered pairs of image and JSON files. For each frame,
 * setFrameText starts a new JSON record and an empty hit list, addHit appends hits, and
 * setFrameImage closes the frame by writing the image bytes and the record under the same number.
 * setFrameText must come first, since the record and hit list stay null until it runs. The running
 * flag starts true and is the loop condition of the recording thread.
 */
package com.fendadex;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameRecorder {
    private static final String TAG = "LA_FrameRecorder";

    /**
     * Read by the recording thread's loop; clearing it ends the loop after the current pass.
     */
    private boolean isRunning = true;
    private File mRecordFramesDir;
    private JSONObject textData;
    private JSONArray hits;
    private int mRecordFramesCountOut;

    public FrameRecorder(File recordFramesDir) {
        this.mRecordFramesDir = recordFramesDir;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public int getFrameCount() {
        return mRecordFramesCountOut;
    }

    public void setFrameText (
            int frameCount,
            float brightnessHint,
            int frame,
            float hitMaskThreshold, float hotSpotMaskThreshold,
            float imageBrightness, float cameraISO,
            float cameraShutterSpeed, float cameraZoom) {
        // The file number is one past the given count, so frameCount 6 writes
        // session_frame.0007.ppm and session_frame.0007.json, and getFrameCount then reports 7.
        this.mRecordFramesCountOut = frameCount + 1;
        textData = new JSONObject();
        hits = new JSONArray();
        try {
            textData.put("brightnessHint", brightnessHint);
            textData.put("frame", frame);
            textData.put("hitMaskThreshold", hitMaskThreshold);
            textData.put("hotSpotMaskThreshold", hotSpotMaskThreshold);
            textData.put("imageBrightness", imageBrightness);
            textData.put("cameraISO", cameraISO);
            textData.put("cameraShutterSpeed", cameraShutterSpeed);
            textData.put("cameraZoom", cameraZoom);
        } catch (JSONException e) {
            Log.e(TAG, "" + e, e);
        }
    }

    public static final int BUTTON_ID = 1000;

    public void addHit(float x, float y, int region, double score, double absTime) {
        try {
            // Position is stored as a two-element [x, y] array, unlike FrameData, which keeps
            // separate positionX and positionY keys.
            JSONArray position = new JSONArray();
            position.put(x);
            position.put(y);
            JSONObject hit = new JSONObject();
            hit.put("position", position);
            hit.put("region", region);
            hit.put("score", score);
            hit.put("absTime", absTime);
            hits.put(hit);
        } catch(JSONException e) {
            Log.e(TAG, "" + e, e);
        }
    }

    public void setFrameImage(byte[] imageData) {
        try {
            textData.put("hits", hits);
        } catch(JSONException e) {
            Log.e(TAG, "" + e, e);
        }
        String output;
        // Indents output by four spaces, falling back to compact text if that formatting throws.
        try {
            output = textData.toString(4);
        } catch(JSONException e) {
            output = textData.toString();
        }
        writeFile(new File(mRecordFramesDir, String.format(DebugFileManager.RECORD_FRAMES_IMAGE_FILENAME_FORMAT, mRecordFramesCountOut)), null, imageData);
        writeFile(new File(mRecordFramesDir, String.format(DebugFileManager.RECORD_FRAMES_TEXT_FILENAME_FORMAT, mRecordFramesCountOut)), output, null);
    }

    /**
     * Takes either bytes or text: non-null data is written raw, otherwise the text goes through a
     * default-charset writer. Errors are logged, not thrown, so a failed frame may leave a missing
     * or partial file while recording goes on.
     */
    private void writeFile(File file, String text, byte[] data) {
        FileOutputStream outStream = null;
        OutputStreamWriter outWriter = null;
        try {
            outStream = new FileOutputStream(file);
            file.createNewFile();
            if (data != null) {
                outStream.write(data);
            } else {
                outWriter = new OutputStreamWriter(outStream);
                outWriter.append(text);
            }
        } catch (IOException e) {
            Log.e(TAG, "" + e, e);
        }
        // Closing the writer also closes the stream beneath it, so only one of the two is closed.
        if (outWriter != null) {
            try {
                outWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "" + e, e);
            }
        } else if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                Log.e(TAG, "" + e, e);
            }
        }
    }
}
