package com.fendadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;

public class TrainerInterfaceTest extends TrainerRig {
    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startAsksForTheCameraThenOpensItOnceGrantedAndStopReleasesIt() throws Exception {
        trainer.start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(keepsScreenOn());
        assertNull(openedCamera());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(openedCamera());
        grant();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        camera = openedCamera();
        assertNotNull(camera);
        assertEquals(1, send(frame(-1, 0)).getInt("frameCount"));

        stop();
        assertFalse(keepsScreenOn());
        assertNull(openedCamera());
    }
}
