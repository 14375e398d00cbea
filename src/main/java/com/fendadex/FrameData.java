/*
 * Gathers one frame's tracker state and its hits as JSON. setTrainerData and setRunning overwrite
 * keys in a single object, while addHit appends to a separate array. toJSON attaches that array
 * under "hits" and returns the object itself, not a copy. clear starts both afresh, leaving
 * objects returned earlier untouched.
 */
package com.fendadex;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameData {
    private final String TAG = "LA_FrameData";

    private JSONObject data;
    private JSONArray hits;

    public FrameData() {
        data = new JSONObject();
        hits = new JSONArray();
    }

    public void clear() {
        data = new JSONObject();
        hits = new JSONArray();
    }

    public void setRunning(boolean isRunning) {
        try {
            data.put("isRunning", isRunning);
        } catch(JSONException e) {
            Log.e(TAG, "" + e, e);
        }
    }

    /**
     * optBoolean yields false when setTrainerData has not yet stored the key.
     */
    public boolean isCalibrating() {
        return data.optBoolean("isCalibrating");
    }

    /**
     * A missing key gives NaN, which fails both comparisons, so no data means not struggling; for
     * example 8.0 gives true while 0 or 12.5 gives false.
     */
    public boolean isCameraStruggling() {
        double processingFPS = data.optDouble("processingFPS");
        return (processingFPS > 0 && processingFPS <= 10);
    }

    public void setTrainerData(float cameraShutterSpeed, float cameraISO,
                               double currTime, int frameCount,
                               float cameraFPS, float inputImageFPS, float processingFPS,
                               boolean isCalibrating, boolean isRecordingFrames,
                               boolean isShotDetectionBrightnessDisabled,
                               boolean isShotDetectionFocusDisabled,
                               boolean isShotDetectionMovementDisabled) {
        // Puts run in order and org.json rejects NaN or infinite numbers, so one such value stops
        // the remaining keys, which keep their previous values.
        try {
            data.put("cameraShutterSpeed", cameraShutterSpeed);
            data.put("cameraISO", cameraISO);
            data.put("currTime", currTime);
            data.put("frameCount", frameCount);
            data.put("cameraFPS", cameraFPS);
            data.put("inputImageFPS", inputImageFPS);
            data.put("processingFPS", processingFPS);
            data.put("isCalibrating", isCalibrating);
            data.put("isRecordingFrames", isRecordingFrames);
            data.put("isShotDetectionBrightnessDisabled", isShotDetectionBrightnessDisabled);
            data.put("isShotDetectionFocusDisabled", isShotDetectionFocusDisabled);
            data.put("isShotDetectionMovementDisabled", isShotDetectionMovementDisabled);
        } catch(JSONException e) {
            Log.e(TAG, "" + e, e);
        }
    }

    /**
     * Repeated calls re-put the same array, so hits added between calls still appear in the
     * returned object.
     */
    public JSONObject toJSON() {
        try {
            data.put("hits", hits);
        } catch(JSONException e) {
            Log.e(TAG, "" + e, e);
        }

        return data;
    }

    public void addHit(float x, float y, int region, double score, double absTime, int drawNumber, int targetIndex, float targetPositionX, float targetPositionY) {
        JSONObject hit = new JSONObject();
        try {
            hit.put("positionX", x);
            hit.put("positionY", y);
            hit.put("region", region);
            hit.put("score", score);
            hit.put("absTime", absTime);
            hit.put("drawNumber", drawNumber);
            hit.put("targetIndex", targetIndex);
            hit.put("targetPositionX", targetPositionX);
            hit.put("targetPositionY", targetPositionY);
        } catch(JSONException e) {
            Log.e(TAG, "" + e, e);
        }
        // The hit is appended even if a put failed, so it may lack the later fields.
        hits.put(hit);
    }
}
