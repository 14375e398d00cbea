/*
 * Tests TrainerInterface through the rig's activity and camera: the permission and camera
 * lifecycle, the session image, hit reporting in getFrameData, the move to a lower resolution,
 * target editing and storage, camera settings and the createBitmap cache. The trainer posts its
 * image updates to the main looper, so any check of the image view idles that looper first. Tests
 * that count targets clear them first, and tests that change the hotspot threshold set it back to
 * 5 before they end.
 */
package com.fendadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

public class TrainerInterfaceTest extends TrainerRig {
    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap shown(ImageView view) {
        // Idles first because the bitmap reaches the view through work posted to the main looper;
        // null means the view has no drawable at all.
        idle();
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void startAsksForTheCameraThenOpensItOnceGrantedAndStopReleasesIt() throws Exception {
        trainer.start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(keepsScreenOn());
        assertNull(openedCamera());

        // A second of main-looper time without the permission opens nothing; the same second after
        // grant() lets the poll open the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(openedCamera());
        grant();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        camera = openedCamera();
        assertNotNull(camera);
        send(frame(-1, 0));
        assertEquals(1, frameData().getInt("frameCount"));

        ImageView view = new ImageView(activity);
        trainer.registerSessionImage(view);
        send(frame(-1, 0));
        assertNotNull(shown(view));
        stop();
        assertFalse(keepsScreenOn());
        // After stop() the view keeps a drawable whose bitmap is gone, and openedCamera finds no
        // camera.
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        assertNull(openedCamera());
    }

    @Test
    public void theSessionImageShowsTheFrameAndItsHitsAndHidesStaleImagesAfterATurn() throws Exception {
        startGranted();
        ImageView view = new ImageView(activity);
        assertFalse(trainer.registerSessionImage(null));
        assertTrue(trainer.registerSessionImage(view));
        trainer.setSessionActive(true);
        send(frame(100, 50));
        Bitmap image = shown(view);
        assertEquals(W, image.getWidth());
        // Away from the spot, the pixel keeps the frame's grey 40; the spot's corner at (100, 50)
        // is drawn red as a hit.
        assertEquals(Color.rgb(40, 40, 40), image.getPixel(10, 10));
        assertEquals(Color.RED, image.getPixel(100, 50));

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // After a turn to 90 degrees the next frame is still shown, while a turn to 270 hides the
        // image.
        display.setRotation(Surface.ROTATION_90);
        send(frame(-1, 0));
        assertNotNull(shown(view));
        display.setRotation(Surface.ROTATION_270);
        send(frame(-1, 0));
        assertNull(shown(view));
        send(frame(-1, 0));
        // Frames sent so far: one before the turns, one at 90, one at 270, and then one more that
        // is not counted, so the count stays at 3.
        assertEquals("the camera waits for the turn", 3, frameData().getInt("frameCount"));
        // After 250 ms the camera takes frames again, but the image stays hidden for two more
        // frames and comes back on the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        send(frame(-1, 0));
        assertNull(shown(view));
        send(frame(-1, 0));
        assertNull(shown(view));
        send(frame(-1, 0));
        assertNotNull(shown(view));
    }

    @Test
    public void frameDataReportsHitsOfBrightSpotsOnly() throws Exception {
        startGranted();
        trainer.setSessionActive(true);
        trainer.setHitOffset(5, -5);
        send(frame(-1, 0));
        JSONObject data = frameData();
        assertEquals(0, data.getJSONArray("hits").length());
        assertEquals(1, data.getInt("frameCount"));
        assertFalse(data.getBoolean("isRecordingFrames"));

        send(frame(100, 50));
        data = new JSONObject(trainer.getFrameData(2 * W, 2 * H));
        assertTrue(data.getDouble("processingFPS") > 0);
        JSONArray hits = data.getJSONArray("hits");
        assertEquals(1, hits.length());
        // Read at twice the frame size with the offset (5, -5): 100 * 2 + 5 = 205 and 50 * 2 - 5 =
        // 95.
        assertEquals(205, hits.getJSONObject(0).getDouble("positionX"), 0);
        assertEquals(95, hits.getJSONObject(0).getDouble("positionY"), 0);
        assertEquals(-1, hits.getJSONObject(0).getInt("targetIndex"));
        assertEquals("each hit is reported once", 0, frameData().getJSONArray("hits").length());

        // Session off, detection off, or a threshold above the spot: no shot.
        trainer.setSessionActive(false);
        send(frame(100, 50));
        trainer.setSessionActive(true);
        trainer.setShotDetectionEnabled(false);
        send(frame(100, 50));
        trainer.setShotDetectionEnabled(true);
        trainer.setHotspotThreshold(100);
        send(frame(100, 50));
        assertEquals(0, frameData().getJSONArray("hits").length());
        trainer.setHotspotThreshold(5);
    }

    @Test
    public void aHitInsideATargetCarriesItsIndexAndOffset() throws Exception {
        startGranted();
        clearTargets();
        trainer.setSessionActive(true);
        trainer.addTargetExt(2, 10, 10, 8, 8, 0);
        trainer.addTargetExt(0, 90, 40, 40, 40, 0);
        send(frame(100, 50));
        JSONObject hit = frameData().getJSONArray("hits").getJSONObject(0);
        // The spot at (100, 50) falls in the second target, placed at (90, 40) and 40 by 40, so
        // the hit gets index 1 and the offset 100 - 90 = 10 and 50 - 40 = 10.
        assertEquals(1, hit.getInt("targetIndex"));
        assertEquals(10, hit.getDouble("targetPositionX"), 0);
        assertEquals(10, hit.getDouble("targetPositionY"), 0);
    }

    @Test
    public void the301stStrugglingFrameLowersTheResolutionOnce() throws Exception {
        startGranted();
        send(frame(-1, 0));
        // 120 ms between two frames gives about 1000 / 120 = 8.3 frames per second, under the 10
        // that the loop below expects.
        Thread.sleep(120);
        send(frame(-1, 0));
        SharedPreferences sp = activity.getSharedPreferences("laser_academy", Context.MODE_PRIVATE);
        // Three hundred slow reports leave the stored camera height unset; the 301st stores
        // HAS_STRUGGLED and a height of 240.
        for (int i = 0; i < 300; i++) assertTrue(frameData().getDouble("processingFPS") <= 10);
        assertFalse(sp.contains("CAMERA_HEIGHT"));
        frameData();
        assertTrue(sp.getBoolean("HAS_STRUGGLED", false));
        assertEquals(240, sp.getInt("CAMERA_HEIGHT", 0));
    }

    @Test
    public void targetsAreEditedSavedAndLoaded() throws Exception {
        startGranted();
        clearTargets();
        send(frame(-1, 0));

        trainer.addTarget(0);
        trainer.addTargetExt(4, 50, 50, 40, 40, Color.BLUE);
        // addTarget(0) places a target that covers the frame centre (160, 120) and is later
        // reported as a circle; shape 4 is reported as a fiducial.
        assertEquals(0, trainer.selectTarget(160, 120));
        assertEquals(0, trainer.getSelectedTargetShape());
        trainer.dragSelectedTarget(200, 100);
        trainer.scaleSelectedTarget(80, 40);
        // After the scale to 80 by 40, squaring leaves 40 by 40, as the saved circle shows.
        trainer.makeSelectedTargetSquare();
        trainer.duplicateTarget(100, 150);
        // The duplicate is appended, so it takes index 2, and deleting it clears the selection.
        assertEquals(2, trainer.selectTarget(100, 150));
        trainer.deleteSelectedTarget();
        assertEquals(-1, trainer.getSelectedTargetShape());
        assertEquals(1, trainer.selectTarget(55, 55));
        trainer.deselectTarget();
        assertEquals(-1, trainer.getSelectedTargetShape());
        assertEquals(-1, trainer.selectTarget(5, 5));

        JSONArray targets = new JSONArray(trainer.getTargets());
        assertEquals(2, targets.length());
        JSONObject circle = targets.getJSONObject(0), fiducial = targets.getJSONObject(1);
        assertEquals("circle", circle.getString("shape"));
        assertEquals(200, circle.getJSONObject("center").getDouble("x"), 0);
        assertEquals(40, circle.getJSONObject("size").getDouble("width"), 0);
        assertEquals(40, circle.getJSONObject("size").getDouble("height"), 0);
        assertEquals(10, circle.getInt("levels"));
        assertEquals("fiducial", fiducial.getString("shape"));
        assertEquals(3, fiducial.getInt("endMarker"));

        String saved = new File(activity.getFilesDir(), "targets.txt").getPath();
        // Saving, then deleting the non-fiducial target, then loading again must give back the
        // same JSON text.
        assertTrue(trainer.saveTargets(saved));
        trainer.deleteNonFiducialTargets();
        assertEquals(1, new JSONArray(trainer.getTargets()).length());
        assertTrue(trainer.loadTargets(saved));
        assertEquals(targets.toString(), trainer.getTargets());
        // A missing file to load and a directory that cannot be written both return false.
        assertFalse(trainer.loadTargets(saved + ".missing"));
        assertFalse(trainer.saveTargets("/no/such/dir/targets.txt"));

        String id = circle.getString("ID");
        Bitmap coded = trainer.getColorCodedTargetImage(id, new int[] { 1, 5, 2 }, new int[] { Color.RED, Color.GREEN, Color.BLUE });
        assertEquals(40, coded.getWidth());
        assertEquals(Color.GREEN, coded.getPixel(20, 20));
        // Pixel (0, 0) of the highlighted image takes its colour from the last three arguments, 1,
        // 2 and 3; an unknown ID gives null.
        assertEquals(Color.rgb(1, 2, 3), trainer.getHighlightedTargetImage(id, 0, 0, 1, 2, 3).getPixel(0, 0));
        assertNull(trainer.getHighlightedTargetImage("no such target", 0, 0, 1, 2, 3));
    }

    @Test
    public void cameraSettingsAndReportsReachTheEngine() throws Exception {
        startGranted();
        trainer.setCameraISO(100000);
        trainer.setCameraShutterSpeed(0.01f);
        trainer.setHotspotThreshold(7.5f);
        trainer.calibrate(0.5f);
        JSONObject data = frameData();
        // An ISO of 100000 comes back as the camera's maximum, and a threshold of 7.5 is read back
        // as 7.
        assertEquals(trainer.getMaxCameraISO(), data.getDouble("cameraISO"), 0);
        assertEquals(0.01f, trainer.getCameraShutterSpeed(), 0);
        assertEquals(7, trainer.getHotspotThreshold());
        assertTrue(data.getBoolean("isCalibrating"));
        // Calibration is reported until the next frame has been processed.
        send(frame(-1, 0));
        assertFalse(frameData().getBoolean("isCalibrating"));
        trainer.setHotspotThreshold(5);

        assertTrue(trainer.isCameraSupported());
        assertTrue(trainer.isLegacy());
        assertEquals("320x240", trainer.getCameraResolution());
        assertEquals("{\"test\":\"fromJava!\"}", trainer.test());
    }

    @Test
    public void createBitmapCachesTheSessionBitmapOfOneSize() {
        Bitmap train = TrainerInterface.createBitmap(4, 3, 0);
        // The same size and type give back the same bitmap, and a new size recycles the old one;
        // type 1 gives a separate bitmap and type 2 gives null.
        assertSame(train, TrainerInterface.createBitmap(4, 3, 0));
        Bitmap resized = TrainerInterface.createBitmap(5, 3, 0);
        assertTrue(train.isRecycled());
        assertEquals(5, resized.getWidth());
        assertNotSame(resized, TrainerInterface.createBitmap(5, 3, 1));
        assertNull(TrainerInterface.createBitmap(5, 3, 2));
    }
}
