/*
 * Tests debug frame recording and feedback preparation. Frames sent through the rig are written by
 * the trainer's recorder thread as numbered JSON and PPM pairs, and the feedback thread turns them
 * into a JSON data file and an AVI video. Each test joins the worker thread by reflection before
 * it reads any file, because the writing happens off the test thread.
 */
package com.fendadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RecordingTest extends TrainerRig {
    private void join(String thread) throws Exception {
        Thread t = (Thread) field(trainer, thread);
        t.join(5000);
        assertFalse(t.isAlive());
    }

    private String[] recorded() {
        // File.list promises no order, so the names are sorted before they are compared with the
        // expected array.
        String[] names = new File(activity.getFilesDir(), DebugFileManager.RECORD_FRAMES_PATH_FORMAT).list();
        Arrays.sort(names);
        return names;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theDebugButtonRecordsEachFrameAsAnImageAndATextFile() throws Exception {
        startGranted();
        trainer.setSessionActive(true);
        trainer.debugButtonTapped(1000);
        assertTrue(trainer.isRecordingFrames());
        send(frame(-1, 0));
        send(frame(100, 50));
        trainer.debugButtonTapped(1000);
        assertFalse(trainer.isRecordingFrames());
        // The frame sent after the second tap is not recorded, so only frames 0001 and 0002 exist.
        send(frame(-1, 0));
        join("frameRecorderThread");

        assertArrayEquals(new String[] { "session_frame.0001.json", "session_frame.0001.ppm",
                "session_frame.0002.json", "session_frame.0002.ppm" }, recorded());
        File dir = DebugFileManager.getRecordFramesDir(activity);
        JSONObject second = new JSONObject(text(new File(dir, "session_frame.0002.json")));
        assertEquals(2, second.getInt("frame"));
        assertEquals("[100,50]", second.getJSONArray("hits").getJSONObject(0).getJSONArray("position").toString());
        byte[] ppm = Files.readAllBytes(new File(dir, "session_frame.0001.ppm").toPath());
        String header = "P6\n320 240\n255\n";
        assertEquals(header, new String(ppm, 0, header.length()));
        // The header is 15 bytes and the pixels take 320 * 240 * 3 = 230,400 bytes, 230,415 in
        // all.
        assertEquals(header.length() + W * H * 3, ppm.length);
        assertEquals(40, ppm[header.length()]);
    }

    @Test
    public void recordingEndsByItselfAfterTheCount() throws Exception {
        startGranted();
        trainer.startRecordingFrames(2);
        for (int i = 0; i < 3; i++) send(frame(-1, 0));
        join("frameRecorderThread");
        assertFalse(trainer.isRecordingFrames());
        // Recording stops after two of the three frames, and each recorded frame leaves a .json
        // and a .ppm file, so 2 * 2 = 4 files.
        assertEquals(4, recorded().length);
    }

    @Test
    public void feedbackMakesTheSessionDataAndVideoFromTheRecordedFrames() throws Exception {
        startGranted();
        assertEquals("", trainer.getFeedbackDataFilename());
        trainer.startRecordingFrames(3);
        for (int i = 0; i < 3; i++) send(frame(-1, 0));
        join("frameRecorderThread");

        assertTrue(trainer.prepareFeedbackDataAsync());
        join("feedbackThread");
        assertFalse(trainer.isPreparingFeedbackData());
        File data = new File(trainer.getFeedbackDataFilename());
        assertEquals(DebugFileManager.RECORD_DATA_FILENAME, data.getName());
        assertEquals(3, new JSONArray(text(data)).length());

        byte[] avi = Files.readAllBytes(new File(trainer.getFeedbackVideoFilename()).toPath());
        ByteBuffer le = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(avi, 0, 4));
        assertEquals("AVI ", new String(avi, 8, 4));
        // RIFF stores the size of everything after its 8-byte tag and size fields.
        assertEquals(avi.length - 8, le.getInt(4));
        // Offsets 48 and 64 fall in the main AVI header, at its total-frames and width fields.
        assertEquals("frames", 3, le.getInt(48));
        assertEquals(W, le.getInt(64));
        // The expected size is 224 header bytes, then three frame chunks of an 8-byte chunk header
        // plus 230,400 pixel bytes, then the index with 8 bytes of header and 16 per frame: 224 +
        // 691,224 + 8 + 48 = 691,504.
        assertEquals(224 + 3 * (8 + W * H * 3) + 8 + 3 * 16, avi.length);
    }

    @Test
    public void aFailedFeedbackRunDoesNotBlockTheNextRecording() throws Exception {
        startGranted();
        // With the frames directory gone, the feedback run has nothing to read, yet its thread
        // must end and clear the preparing flag so that a new recording can start.
        assertTrue(DebugFileManager.removeRecordFramesDir(activity));
        assertTrue(trainer.prepareFeedbackDataAsync());
        join("feedbackThread");
        assertFalse(trainer.isPreparingFeedbackData());
        trainer.startRecordingFrames(1);
        assertTrue(trainer.isRecordingFrames());
    }
}
