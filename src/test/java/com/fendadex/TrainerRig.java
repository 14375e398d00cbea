package com.fendadex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.tns.NativeScriptActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Sets up what the app gives the plug-in: an activity, a back camera and the trainer. Frames are
 * given to Robolectric's camera and waited for until the engine has taken them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrainerRig {
    static final int W = 320, H = 240;

    NativeScriptActivity activity;
    TrainerInterface trainer;
    Camera camera;
    private boolean stopped;

    @Before
    public void setUpTrainer() {
        // A back camera 0 is registered before the trainer is made, so the trainer has a camera to
        // open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        activity = Robolectric.buildActivity(NativeScriptActivity.class).setup().get();
        trainer = new TrainerInterface(activity);
    }

    @After
    public void stopTrainer() {
        // Skipped when the test already stopped the trainer, so stop never runs twice.
        if (!stopped) stop();
    }

    void stop() {
        stopped = true;
        trainer.stop();
    }

    void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    void startGranted() throws Exception {
        grant();
        trainer.start();
        camera = openedCamera();
    }

    Camera openedCamera() throws Exception {
        Object legacy = field(trainer, "legacyCamera");
        // null when either the LegacyCamera or its Camera is absent, as before the grant and after
        // stop.
        return legacy == null ? null : (Camera) field(legacy, "mCamera");
    }

    /** The engine keeps its targets for the process: a test that counts them starts with none. */
    void clearTargets() throws Exception {
        // Loading an empty file leaves the engine with no targets.
        java.io.File none = new java.io.File(activity.getFilesDir(), "no-targets.txt");
        none.createNewFile();
        trainer.loadTargets(none.getPath());
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields of the object's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** An NV21 frame of grey 40, with a 3x3 spot of 250 from (x, y) on unless x is negative. */
    static byte[] frame(int x, int y) {
        // 320*240*3/2 = 115,200 bytes; the spot is written in the luma plane only, so x must stay
        // within 0..317 and y within 0..237.
        byte[] nv21 = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 40);
        for (int dy = 0; x >= 0 && dy < 3; dy++)
            for (int dx = 0; dx < 3; dx++)
                nv21[(y + dy) * W + x + dx] = (byte) 250;
        return nv21;
    }

    /**
     * Gives a frame to the camera and waits until the camera's worker has passed it down and is
     * waiting again, so that all it posted is queued.
     */
    void send(byte[] frame) throws Exception {
        // Done once the ready flag is clear and the worker waits again; after 5 s it returns
        // without failing.
        shadowOf(camera).invokePreviewCallback(frame);
        Object legacy = field(trainer, "legacyCamera");
        Thread worker = (Thread) field(legacy, "mThread");
        long end = java.lang.System.currentTimeMillis() + 5000;
        while (java.lang.System.currentTimeMillis() < end) {
            boolean ready;
            // Read under the LegacyCamera's lock, the one its worker holds while it sets the flag.
            synchronized (legacy) {
                ready = (boolean) field(legacy, "mCameraFrameReady");
            }
            if (!ready && worker.getState() == Thread.State.WAITING) return;
            Thread.sleep(1);
        }
    }

    JSONObject frameData() throws Exception {
        // Asked at the frame's own size, so positions come back in frame pixels.
        return new JSONObject(trainer.getFrameData(W, H));
    }
}
