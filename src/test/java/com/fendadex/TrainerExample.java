/*
 * Walks through the plug-in as the host app would. It builds the views, starts the trainer and
 * grants the camera, sends frames, edits targets, records frames and prepares feedback, plays a
 * sound, requests a review, and then saves the shown session image. Each step prints its call and
 * its result, and the threads the trainer starts are joined by reflection before their output is
 * read.
 */
package com.fendadex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;

/**
 * The start: does the NativeScript app's part under Robolectric and prints what each call returns.
 * It is an example, not a test; run it with: mvn -q test -Dtest=TrainerExample
 */
public class TrainerExample extends TrainerRig {
    private static void print(String what, Object result) {
        // java.lang.System is spelled out because this package has its own System class, which a
        // plain System would resolve to.
        java.lang.System.out.println(what + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        ImageView imageView = new ImageView(activity);
        Switch settingsSwitch = new Switch(activity), trainingSwitch = new Switch(activity);
        SeekBar seekBar = new SeekBar(activity);
        SwitchHelper.setSettingsSwitch(activity, settingsSwitch);
        SwitchHelper.setTrainingSwitch(activity, trainingSwitch);
        SwitchHelper.setSeekBar(activity, seekBar);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(imageView);
        layout.addView(settingsSwitch);
        layout.addView(trainingSwitch);
        layout.addView(seekBar);
        activity.setContentView(layout);

        trainer.start();
        print("canUseCamera before Allow", trainer.canUseCamera());
        grant();
        // Granting alone does not open the camera; a second of main-looper time lets the trainer's
        // permission poll run and open it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        camera = openedCamera();
        print("camera opened by the permission poll", camera != null);
        print("getCameraResolution()", trainer.getCameraResolution());
        print("registerSessionImage(imageView)", trainer.registerSessionImage(imageView));
        trainer.setSessionActive(true);

        send(frame(-1, 0));
        print("getFrameData after a flat frame", trainer.getFrameData(W, H));
        send(frame(200, 80));
        print("getFrameData after a frame with a bright spot", trainer.getFrameData(W, H));

        trainer.addTarget(0);
        // 0xFF00FF00 is opaque green as an Android ARGB colour int.
        trainer.addTargetExt(4, 40, 40, 30, 30, 0xFF00FF00);
        print("selectTarget(160, 120)", trainer.selectTarget(160, 120));
        trainer.dragSelectedTarget(200, 80);
        trainer.makeSelectedTargetSquare();
        print("getTargets()", trainer.getTargets());

        trainer.debugButtonTapped(1000);
        // Between the two taps that start and stop recording, the three frames put the spot at x =
        // 10, 70 and 130 on row 100.
        for (int i = 0; i < 3; i++) send(frame(10 + 60 * i, 100));
        trainer.debugButtonTapped(1000);
        ((Thread) field(trainer, "frameRecorderThread")).join(5000);
        String[] recorded = DebugFileManager.getRecordFramesDir(activity).list();
        java.util.Arrays.sort(recorded);
        print("recorded frames", java.util.Arrays.toString(recorded));
        print("prepareFeedbackDataAsync()", trainer.prepareFeedbackDataAsync());
        ((Thread) field(trainer, "feedbackThread")).join(5000);
        print("isPreparingFeedbackData()", trainer.isPreparingFeedbackData());
        for (String name : new String[] { trainer.getFeedbackDataFilename(), trainer.getFeedbackVideoFilename() })
            print("feedback file", name + " (" + new File(name).length() + " bytes)");

        Audio.createSingleton(activity);
        Sound sound = Audio.createFromFile("example.wav", 1.0f);
        print("Sound.play() of example.wav, ms", sound.play());
        System.requestAppReview(activity, activity.getApplicationContext());
        print("requestAppReview", "requested");

        // Runs the work the trainer posted to the main thread, so the image view holds the latest
        // session bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        File png = new File("target/example-session.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("session image saved", png.getPath());

        // The rig's stop() marks the trainer as stopped, so the @After method does not stop it a
        // second time.
        stop();
        print("stop()", "done");
    }
}
