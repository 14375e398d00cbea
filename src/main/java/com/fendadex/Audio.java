/*
 * Wraps one process-wide SoundPool of up to 20 streams, plus the app's AssetManager, so Sound
 * objects can be built from asset file names. createSingleton must run before either factory
 * method, because both read the shared instance.
 */
package com.fendadex;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.SoundPool;

public class Audio {
    private static final String TAG = "LA_Audio";

	private static Audio gSingleton = null;
	private AssetManager mAssetMgr;
	private SoundPool mSoundPool;
	private static final int MAX_STREAMS = 20;
	
	public static void createSingleton(Context context) 
	{
		gSingleton = new Audio();
		gSingleton.mAssetMgr = context.getAssets();
        gSingleton.mSoundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).build();
	}

	public static Sound createFromFile(String filename, float vol) 
	{
		Sound retSound = new Sound(gSingleton.mAssetMgr, gSingleton.mSoundPool);
		retSound.addFile(filename, vol);
		return retSound;
	}

	/**
	 * Each name goes to addFile in array order with the same volume; an empty array yields a Sound
	 * with no files added.
	 */
	public static Sound createFromFiles(String[] filenames, float vol)
	{
		Sound retSound = new Sound(gSingleton.mAssetMgr, gSingleton.mSoundPool);
		for (int i = 0; i < filenames.length; i++) 
		{
			retSound.addFile(filenames[i], vol);
		}
		return retSound;
	}
}
