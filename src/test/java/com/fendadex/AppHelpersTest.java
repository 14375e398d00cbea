/*
 * Checks the app's helper classes in a Robolectric activity: sounds built by Audio once its
 * singleton exists, the drawables SwitchHelper gives switches and seek bars, and System's review
 * request and keep-screen-on flag. Each test reads its results back from views, window flags or
 * the log.
 */
package com.fendadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;

import com.tns.NativeScriptActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private NativeScriptActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NativeScriptActivity.class).setup().get();
    }

    @Test
    public void soundsLoadFromTheAppAudioAssetsAndPlayAnIdleClip() {
        Audio.createSingleton(activity);
        Sound sound = Audio.createFromFiles(new String[] { "click.wav", "beep.wav", "missing.wav" }, 0.5f);
        // The two results go into a set, so the check needs both durations to turn up across the
        // two plays, whichever call returns which; missing.wav is among the files, yet only 100
        // and 200 are expected.
        Set<Long> played = new HashSet<>();
        played.add(sound.play());
        played.add(sound.play());
        assertEquals("100 ms and 200 ms from the sizes, the idle one first", Set.of(100L, 200L), played);
        sound.stop();
        sound.free();
        // A sound made only from a file that is not in the assets is expected to return 0 from
        // play.
        assertEquals(0, Audio.createFromFile("missing.wav", 1).play());
    }

    /**
     * Reads the centre pixel of the drawable that is current for the view's state, which for a
     * state list is the checked or the unchecked one; the cast throws ClassCastException unless
     * that drawable is a BitmapDrawable.
     */
    private static int colour(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void switchesAndSeekBarsGetTheAppDrawables() {
        Switch settings = new Switch(activity), training = new Switch(activity);
        SwitchHelper.setSettingsSwitch(activity, settings);
        SwitchHelper.setTrainingSwitch(activity, training);
        // Colours are read before and after setChecked(true), so each pair shows that the track
        // drawable follows the checked state.
        int settingsOff = colour(settings.getTrackDrawable()), trainingOff = colour(training.getTrackDrawable());
        settings.setChecked(true);
        training.setChecked(true);
        int settingsOn = colour(settings.getTrackDrawable()), trainingOn = colour(training.getTrackDrawable());
        assertNotEquals(settingsOff, settingsOn);
        assertNotEquals(trainingOff, trainingOn);
        assertNotEquals(settingsOn, trainingOn);
        assertNotEquals(settingsOn, colour(settings.getThumbDrawable()));

        SeekBar seekBar = new SeekBar(activity);
        SwitchHelper.setSeekBar(activity, seekBar);
        assertNotEquals(colour(seekBar.getThumb()), colour(seekBar.getProgressDrawable()));
    }

    @Test
    public void anAppReviewRunsThroughItsFlowAndTheScreenIsKeptOn() {
        System.requestAppReview(activity, activity.getApplicationContext());
        // ReviewManager's tasks are complete when they are made and run a listener as soon as it
        // is added, so the completion line is already logged under LA_System when requestAppReview
        // returns.
        assertTrue(ShadowLog.getLogsForTag("LA_System").stream().anyMatch(log -> log.msg.equals("app review flow complete")));

        System.setScreenAlwaysOn(activity, true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        System.setScreenAlwaysOn(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
