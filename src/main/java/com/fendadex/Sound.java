package com.fendadex;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Plays sound clips from the audio assets through a SoundPool
 */
public class Sound {
    private final String AUDIO_PATH = "app/assets/audio/";
    private final String TAG = "LA_audio";
    private AssetManager mAssetMgr = null;
    private SoundPool mSoundPool = null;
    private int mClipIndex;
    private ArrayList<ClipInfo> mClips = new ArrayList<>();

    public Sound(AssetManager assets, SoundPool pool) {
        mAssetMgr = assets;
        mSoundPool = pool;
    }

    public void addFile(String fileName, float volume) {
        if (mAssetMgr == null) {
            Log.e(TAG, "Missing AssetManager");
            return;
        }
        if (mSoundPool == null) {
            Log.e(TAG, "Missing SoundPool");
            return;
        }
        try {
            ClipInfo clip = new ClipInfo(AUDIO_PATH + fileName, volume);
            AssetFileDescriptor afd = mAssetMgr.openFd(clip.filename);
            // the duration is used to determine if a clip is still playing
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            retriever.release();
            clip.duration = duration != null ? Long.parseLong(duration) : 0;
            if (clip.duration == 0) {
                // Fallback duration, assuming a 44-byte WAV header and 16-bit mono samples at 44.1
                // kHz. For example, 88244 bytes gives 88200/2/44100 s = 1000 ms.
                clip.duration = (long) (((afd.getLength() - 44) / 2 / 44100.0) * 1000);
            }
            // Loading is asynchronous, so play() right after addFile may fail and return a stream
            // ID of 0.
            clip.ID = mSoundPool.load(afd, 1);
            Log.i(TAG,"add sound file: " + clip.filename + " duration=" + clip.duration + "ms (" + duration + ") volume=" + volume + " ID=" + clip.ID);
            afd.close();
            mClips.add(clip);
        } catch (Exception e) {
            Log.e(TAG,"Failed to load audio: " + fileName + ", " + e);
        }
    }

    public void free() {
        if (mSoundPool == null) {
            Log.e(TAG, "Missing SoundPool");
            return;
        }
        for (ClipInfo clip: mClips) {
            mSoundPool.unload(clip.ID);
        }
    }

    /**
     * Prefers a clip that is not playing and avoids repeating the last one. Returns the playback
     * length in ms, or 0 on failure.
     */
    public long play() {
        if (mSoundPool == null) {
            Log.e(TAG, "Missing SoundPool");
            return 0;
        }
        if (mClips.size() == 0) {
            Log.e(TAG,"No sound files to play");
            return 0;
        }
        if (mClipIndex > (mClips.size() - 1)) {
            Log.e(TAG,"Bad sound clip index: " + mClipIndex + " > " + (mClips.size() - 1));
            return 0;
        }
        ClipInfo clip = mClips.get(mClipIndex);
        // try to find a non-playing clip
        ArrayList<ClipInfo> matches = new ArrayList<>();
        long now = SystemClock.elapsedRealtime();
        for (int index = 0; index < mClips.size(); ++index) {
            ClipInfo info = mClips.get(index);
            // find non-playing clip
            if (!info.isPlaying(now))
                matches.add(info);
        }
        if (matches.size() == 1) {
            clip = matches.get(0);
            // make sure next time around if all are playing, the next one
            // will come from here
            mClipIndex = mClips.indexOf(clip);
        } else if (mClips.size() > 1){
            // none or several non-playing clips, pick a random clip that is
            // not the last clip to be played
            if (matches.size() <= 1) {
                // With no idle clips, picks from all clips.
                matches = mClips;
            }
            if (matches.size() > 1) {
                // Ends because at least two distinct clips exist, so a different one is eventually
                // drawn.
                do {
                    ClipInfo newClip = matches.get((int) (Math.random() * matches.size()));
                    if (newClip != clip) {
                        clip = newClip;
                        break;
                    }
                } while (true);
            }
            mClipIndex = mClips.indexOf(clip);
        }
        return play(clip);
    }

    /**
     * Play a given clip
     * @param clip to play
     * @return length of time for play back
     */
    private long play(ClipInfo clip) {
        // a streamID of 0 means the clip failed to play
        clip.streamID = mSoundPool.play(clip.ID, clip.volume, clip.volume, 1, 0, 1.0f);
        // On failure, playEndTime keeps its old value, so the clip is not marked as playing.
        if (clip.streamID == 0) {
            Log.e(TAG,"failed to play sound clip: " + clip.filename);
            return 0;
        }
        clip.playEndTime = SystemClock.elapsedRealtime() + clip.duration;
        return clip.duration;
    }

    /**
     * Stops only the clip at mClipIndex, which is the one last chosen by play().
     */
    public void stop() {
        if (mSoundPool == null) {
            Log.e(TAG, "Missing SoundPool");
            return;
        }
        if (mClips.size() == 0) {
            Log.e(TAG,"No sound files to stop");
            return;
        }
        if (mClipIndex > (mClips.size() - 1)) {
            Log.e(TAG,"Bad sound clip index: " + mClipIndex + " > " + (mClips.size() - 1));
            return;
        }
        ClipInfo clip = mClips.get(mClipIndex);
        // A stream ID of 0 means the last play failed; -1 marks a stream this method has already
        // stopped.
        if (clip.streamID > 0) {
            mSoundPool.stop(clip.streamID);
            clip.playEndTime = 0;
            clip.streamID = -1;
        } else if (clip.streamID == -1){
            Log.w(TAG,"Stream already stopped: " +  clip.streamID + " index=" + mClipIndex);
        } else {
            Log.w(TAG,"No stream at index: " + mClipIndex);
        }

    }


    /**
     * Playback state of a single sound clip
     */
    class ClipInfo {
        public int ID;
        public int streamID;
        public String filename;
        public float volume;
        public long duration;
        public long playEndTime;

        /**
         * Constructor
         * @param name of sound file
         * @param vol volume
         */
        public ClipInfo(String name, float vol) {
            filename = name;
            volume = vol;
        }

        /**
         * @param currentTime the current elapsed realtime
         * @return true if this clip is playing
         */
        public boolean isPlaying(long currentTime) {
            // Based only on the estimated end time, so a clip stopped outside stop() still counts
            // as playing until that time.
            return currentTime < playEndTime;
        }
    }
}
