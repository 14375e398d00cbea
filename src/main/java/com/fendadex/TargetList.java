package com.fendadex;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects target descriptions as a JSON array
 */
public class TargetList {
    /**
     * Shape code for fiducial targets, which store a marker range instead of levels.
     */
    private static final int FIDUCIAL = 4;
    private final String TAG = "LA_TargetList";

    private JSONArray array;

    /**
     * Constructor
     */
    public TargetList() {
        array = new JSONArray();
    }

    public void clear() {
        array = new JSONArray();
    }
    /**
     * Add a new target to the list (current set)
     * @param ShapeType shape of target
     * @param targetID for identity
     * @param xcenter of target
     * @param ycenter of target
     * @param width of target
     * @param height of target
     * @param isControl whether the target is a control target
     * @param startMarker first marker, for fiducials
     * @param endMarker last marker, for fiducials
     * @param levels in frame, for non-fiducials
     */
    public void addTarget(int ShapeType /* circle is zero */,
                          String targetID,
                          float xcenter,
                          float ycenter,
                          float width,
                          float height,
                          boolean isControl,
                          int startMarker,
                          int endMarker,
                          int levels) {

        // A JSONException only skips the remaining fields. The partly filled object is still added
        // to the list.
        JSONObject target = new JSONObject();
        JSONObject center = new JSONObject();
        JSONObject size = new JSONObject();
        try {
            size.put("width", width);
            size.put("height", height);
            center.put("x",xcenter);
            center.put("y",ycenter);
            target.put("shape", getShape(ShapeType));
            target.put("ID", targetID);
            target.put("center", center);
            target.put("size", size);
            target.put("isControl", isControl);
            if (ShapeType == FIDUCIAL) {
                target.put("startMarker", startMarker);
                target.put("endMarker", endMarker);
            } else {
                target.put("levels", levels);
            }
        } catch (JSONException json_error) {
            Log.e(TAG, "" + json_error, json_error);
        }
        array.put(target);
    }

    /**
     * Get the json list
     * @return the target list as a JSONArray
     */
    public JSONArray toJSON() {
        // Returns the live array, not a copy; later addTarget calls change it, while clear()
        // replaces it.
        return array;
    }

    /**
     * Shape codes 0 to 4 map to names; any other code becomes "unknown" rather than an error.
     */
    private String getShape(int ShapeType) {
        String shape;
        switch (ShapeType) {
            case 0: {
                shape = "circle";
                break;
            }

            case 3:  {
                shape = "square";
                break;
            }

            case 2: {
                shape = "rectangle";
                break;
            }

            case 1: {
                shape = "oval";
                break;
            }

            case FIDUCIAL: {
                shape = "fiducial";
                break;
            }

            default: {
                shape = "unknown";
                break;
            }
        }
        return shape;
    }

}
