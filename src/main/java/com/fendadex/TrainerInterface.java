/*
 * Connects a NativeScript activity to the native library loaded here, which does the camera and
 * image work: the Java side handles the start/stop lifecycle, camera permission, the choice
 * between Camera2 and a legacy camera, and passes data across. start() must run before anything
 * that reads the camera height, because it creates the SharedPreferences that getCameraHeight and
 * setCameraHeight use. Native code draws into the bitmap cached by createBitmap and then calls
 * SessionImageCB, which puts that bitmap on the registered ImageView from the UI thread. Frame
 * data and targets are filled by native calls into reused holders and returned as JSON strings. If
 * frames keep struggling, the camera resolution is lowered once, and that choice is saved in
 * preferences.
 */
package com.fendadex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.tns.NativeScriptActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LegacyCamera.Listener so that frames from the legacy camera reach gotLegacyFrame,
 * which forwards them to native code.
 */
public class TrainerInterface implements LegacyCamera.Listener{
	private static final String TAG = "LA_TrainerInterface.j";
	/**
	 * Set to null by stop; most methods check it and return early when it is missing.
	 */
	private NativeScriptActivity activity;
	/**
	 * Only assigned in start, so getCameraHeight, setCameraHeight and checkForStruggling need
	 * start to have run first.
	 */
	private SharedPreferences sp;

	private ImageView imageView;
	/**
	 * Holds degrees (0, 90, 180 or 270) as returned by getRotation, and is compared there to
	 * detect a 90/270 flip.
	 */
	private int last_rotation;
	private final int MAX_DEBUG_RECORD_FRAMES = 100;
    private final int PREF_CAMERA_HEIGHT = 720;

    /**
     * Static so that the native callback SessionImageCB can reach the running instance; start sets
     * it and stop clears it.
     */
    private static TrainerInterface sharedInstance;

	private static final int PERMISSION_REQUEST_CODE_CAMERA = 1;

    /**
     * Makes sure the permission dialog is requested at most once per start; start resets it.
     */
    private boolean askedForCamera = false;

	private FeedbackThread feedbackThread = null;
    private FrameRecorderThread frameRecorderThread = null;

    static {
        // Runs when the class loads, before any native method on this class can be called.
        java.lang.System.loadLibrary( "laser_academy" );
    }

    /**
     * Hands over the asset manager so native code can read the app's assets; without an activity
     * it is never set.
     */
    public TrainerInterface( NativeScriptActivity ctx ) {
        activity = ctx;

        if( activity != null )
            setAssetManager( activity.getAssets() );
    }

    public void start() {
	    sharedInstance = this;
	    askedForCamera = false;

		if( activity == null ) {
			Log.e( TAG, "Activity is required" );
			return ;
		}

		// The request also starts a once-per-second poll, which opens the camera after permission
		// is granted; that is why start itself does not open the camera in this case.
		if( !canUseCamera() ) {
		    askForCameraPermission();
        }

		System.setScreenAlwaysOn(activity, true);

	    // Has to come before getCameraHeight on the next call; the permission poll above first
	    // fires after one second, so sp is set by then.
	    sp = activity.getSharedPreferences( "laser_academy", Context.MODE_PRIVATE );

		String model = Build.MODEL;
		if (model == null)
			model = "";

		Start( getCameraHeight(), getRotation(), LegacyCamera.FORCE_USE, model);
        // Without Camera2 the legacy camera is used; if permission is still missing it does
        // nothing, and the permission poll calls it again later.
        if( !IsCamera2Supported() )
            useCameraLegacy();
    }

    public void stop() {
        // Drops the pending permission polls, delayed rotations and reader re-creations, so none
        // of them runs after stop.
        // A second stop finds no timer.
        if( mTimer != null )
            mTimer.removeCallbacksAndMessages( null );    // Remove all of them
        mTimer = null;

        System.setScreenAlwaysOn(activity, false);

        if( imageView != null )
            imageView.setImageBitmap( null );

        imageView = null;

        recycleTrain();

        activity = null;
        sharedInstance = null;

        // The native side is stopped before the legacy camera is released.
        Stop();

        if( legacyCamera != null )
            legacyCamera.releaseCamera();
    }

	/**
	 * Returns true only if every required permission is granted, and false when there is no
	 * activity.
	 */
	public boolean canUseCamera() {
	    if( activity == null )
	        return false;

		for (String permission : getRequiredPermission()) {
			if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}

		return true;
    }

    /**
     * Read by the delayed rotation runnable in updateUIOrientation, so a pause during those 250 ms
     * keeps the camera paused.
     */
    private boolean isPaused = false;

    public void pauseCamera() {
        // When a legacy camera exists it gets the call; otherwise the native camera does. The zoom
        // methods below are routed the same way.
        isPaused = true;
        if( legacyCamera != null )
            legacyCamera.pause();
        else
            PauseCamera();
    }

    public void resumeCamera() {
        isPaused = false;
        if( legacyCamera != null )
            legacyCamera.resume();
        else
            ResumeCamera();
    }

    public float getMinCameraZoom() {
        return (legacyCamera == null) ? GetMinCameraZoom() : legacyCamera.getMinCameraZoom();
    }

    public float getMaxCameraZoom() {
        return (legacyCamera == null) ? GetMaxCameraZoom() : legacyCamera.getMaxCameraZoom();
    }

    public void setCameraZoom( float zoom ) {
        if( legacyCamera == null )
            SetCameraZoom( zoom );
        else
            legacyCamera.setCameraZoom( zoom );
    }

    /**
     * Static and shared: native code draws into it after getting it from createBitmap, and
     * updateImageView shows it.
     */
    static private Bitmap trainBitmapCache = null;

    private static void recycleTrain() {
        if( trainBitmapCache != null ) {
            // Frees the pixel memory; clearing the field makes the next TRAIN_BITMAP request
            // allocate a new bitmap.
            trainBitmapCache.recycle();
            trainBitmapCache = null;
        }
    }

    // TRAIN_BITMAP reuses a cached bitmap, TARGET_BITMAP always gets a fresh one
    public static Bitmap createBitmap( int w, int h, int type ) {
	    // Types other than TRAIN_BITMAP and TARGET_BITMAP give null.
	    if( type == TRAIN_BITMAP ) {
            // Example: with a 1280x720 cache, asking for 1280x720 returns the same object, while
            // asking for 640x480 recycles it and creates a new one.
            if( trainBitmapCache != null ) {
                if( trainBitmapCache.getWidth() != w || trainBitmapCache.getHeight() != h )
                    recycleTrain();
            }

            if( trainBitmapCache == null ) {
                Log.i( TAG, "CREATE NEW TRAIN BITMAP " + w + " x " + h );
                trainBitmapCache = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
            }

            return trainBitmapCache;
        }
		else if( type == TARGET_BITMAP ) {
			// Not cached, so nothing here ever recycles it.
			return Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		}

		return null;
    }

	private static final int TRAIN_BITMAP = 0;
	private static final int TARGET_BITMAP = 1;

	/**
	 * The native methods below are implemented in the library loaded in the static block.
	 */
	public native void RegisterSessionImage();

	public native void SetCameraZoom( float z );
	public native float GetMaxCameraZoom();
	public native float GetMinCameraZoom();

    /**
     * Called from start with the stored height, the rotation in degrees, LegacyCamera.FORCE_USE
     * and the device model ("" when Build.MODEL is null).
     */
    public native void Start( int height, int rotation, boolean useLegacy, String androidModel );
	public native void UpdateUIOrientation();
	public native void rotateCamera( int rotation );
	public native void Stop();
	public native void ResumeCamera();
	public native void PauseCamera();
	public native void DebugButtonTapped( int action );
	public native void setAssetManager( AssetManager assetManager );

	// imageSession Drawing
	public native void refocusCamera( float x, float y );
	public native void setDrawSize( int w, int h );

	// Camera info
    public native void setAutoAdjustCameraExposure( boolean enable );
	public native void setCameraISO( float iso );
	public native void setCameraShutterSpeed( float sec );
	public native float getMinCameraShutterSpeed();
	public native float getMaxCameraShutterSpeed();
	public native float getMinCameraISO();
	public native float getMaxCameraISO();
	public native float getCameraZoom();
	public native float getCameraShutterSpeed();
	public native boolean isCameraSettingsSupported();

	// Session options
	public native void setHitOffset( float x, float y );
	public native void setDrawHitOffset( boolean drawHit );
	public native void setHorizontalShotSplit( boolean split );
	public native void setHighSensitivityDetection( boolean highSensitive );
	public native void setDrawTempHitOffset( boolean show );
	public native void setTempHitOffsetPosition( float x, float y );
	public native void setTempHitOffsetOrigin( float x, float y );
	public native void setHitNumberDrawingEnabled( boolean enabled );
	public native void setHitNumber( int hitIndex, int number );

	public native void setHotspotThreshold( float stdDeviations );

	// Training Mode
	public native void drawHit( int hitNumber, int px, int py, int size );
	public native void deleteSelectedTarget();
	public native void deselectTarget();
	public native void deleteNonFiducialTargets();
	public native void addTargetExt( int shape, float x, float y, float w, float h, int color );
	public native void addTarget( int shape );
	public native void duplicateTarget( float x, float y );
	public native void scaleSelectedTarget( float w, float h );
	public native void makeSelectedTargetSquare();
	public native void dragSelectedTarget( float x, float y );
	public native int selectTarget( float x, float y );
	public native int getSelectedTargetShape();

	public native int getHotspotThreshold();

	public native boolean isRecordingFrames();
	public native void stopRecordingFrames();
	public native void StartRecordingFrames( int count );
	public native void clearData();
	public native void setFullAccess(boolean enable);
	public native void createReader( int height );
	public native int reduceCameraResolution();
	public native boolean loadTargets( String filePath );
	public native boolean saveTargets( String filePath );

	public native void calibrate( float mmPerPx );

	public native void openCamera2( int height );
	public native boolean IsCamera2Supported();

	public native void setSessionActive( boolean active );
	public native void setShotDetectionEnabled( boolean enabled );

	public native void GetFrameData( int displayW, int displayH, FrameData frameData );
	public native void GetTargets( TargetList list );

	public native void applyTargetScoreMap( String targetName, String scoreMap );

	public native void configureTargetFinding( boolean enable, String scoreMapSize, int realWorldSize );

	public native double getTime();

    public native void passDownLegacyFrame( long addrMat, int rotation );

	public native Bitmap getColorCodedTargetImage( String targetName, int[] countsMap, int[] colour );
    public native Bitmap getHighlightedTargetImage( String targetName, float x, float y, int red, int green, int blue );

	// Called from native code when a new session image is ready
	public static void SessionImageCB() {
        // Is null once stop has run, so callbacks that arrive after stop are ignored.
        TrainerInterface self = getInstance();
        if( self != null ) self.updateImageView();
    }

	public void updateImageView() {
        int rot = getRotation();
        // A change between 90 and 270 can happen without an intermediate rotation; it gets a full
        // orientation update instead of a redraw. Other changes, such as 0 to 90, fall through and
        // display normally.
        if( (rot == 90 && last_rotation == 270) || (last_rotation == 90 && rot == 270) ) {
            updateUIOrientation();      // 90 <-> 270 flip needs a full orientation update
            last_rotation = rot;
            return;
        }

        last_rotation = rot;

        if( activity != null )
		activity.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					if( imageView != null )
						imageView.setImageBitmap( skip_ui_update_count == 0 ? trainBitmapCache : null );

					if( skip_ui_update_count > 0 ) skip_ui_update_count--;
				}
			}
		);
    }

    private int skip_ui_update_count = 0;

	/**
	 * A null view leaves the current one registered, skips native registration and returns false.
	 */
	public boolean registerSessionImage( ImageView img ) {
        if( img != null ) {
            imageView = img;
            RegisterSessionImage();
        }

	    return (img != null);
    }

    public String getTargets() {
        // The holder is reused, so it is cleared first; otherwise targets from the previous call
        // would stay in it.
        mList.clear();
        GetTargets( mList );
        return mList.toJSON().toString();
    }

    public void debugButtonTapped( int action ) {
	    // BUTTON_ID toggles frame recording in Java; every other action goes to the native side.
	    if( action == FrameRecorder.BUTTON_ID ) {
            if( isRecordingFrames() )
                stopRecordingFrames();
            else
                startRecordingFrames( MAX_DEBUG_RECORD_FRAMES );
        }
        else
            DebugButtonTapped( action );
	}

	public void updateUIOrientation() {
	    // Without camera permission nothing is rotated.
	    if( !canUseCamera() ) return ;

        // The legacy camera stops delivering frames while native code changes orientation; the
        // delayed runnable below resumes it.
        if( legacyCamera != null )
            legacyCamera.pause();

        UpdateUIOrientation();

		if( activity != null )
			activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
                        if( imageView != null )
                            imageView.setImageBitmap( null );

                        // Raises the count to at least 2 but never lowers a higher count that is
                        // still pending.
                        if( skip_ui_update_count < 2 ) skip_ui_update_count = 2;
					}
				}
			);

        // After 250 ms the rotation is read again and passed to the native camera. The camera is
        // resumed only if the caller has not paused it. A flip that arrives during stop, after
        // the timer is gone, is not scheduled.
        if( mTimer == null ) return ;
        mTimer.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The rotation is read when the delayed runnable runs, not when it was
                        // scheduled, so the value used is the one after the 250 ms delay.
                        last_rotation = getRotation();
                        rotateCamera( last_rotation );
                        if( isPaused )
                            return ;

                        if( legacyCamera != null )
                            legacyCamera.resume();
                        else
                            resumeCamera();
                    }
                }, 250
        );

    }

    /**
     * Both holders are reused on every call instead of being allocated each frame.
     */
    private FrameData mFrameData = new FrameData();
    private TargetList mList = new TargetList();

    public String getFrameData( int w, int h ) {
        mFrameData.clear();
        GetFrameData( w, h, mFrameData );
        // Has to run after GetFrameData, because it reads the struggling flag from the freshly
        // filled mFrameData.
        checkForStruggling();
        return mFrameData.toJSON().toString();
    }

    public void startRecordingFrames( int overrideMaxFrames ) {
        if( activity == null ) {
            Log.i( TAG, "Error: startRecordingFrames: invalid context" );
            return ;
        }

        // Refused while a FeedbackThread is still working on the previous recording.
        if( isPreparingFeedbackData() ) {
            Log.i( TAG, "Error: cannot start recording frames while processing previous batch (bad state)" );
            return ;
        }

        // Old recordings are removed first so a new run does not mix with earlier frames; if
        // either removal fails, nothing starts.
        if( !DebugFileManager.removeRecordFramesDir(activity) ) return ;
        if( !DebugFileManager.removeRecordVideoDir(activity) ) return ;

        File dir = DebugFileManager.getRecordFramesDir( activity );
        if( dir == null ) {
            Log.e( TAG, "Missing frames directory" );
            return ;
        }

        if( DebugFileManager.getRecordVideoDir(activity) == null ) {
            Log.e( TAG, "Missing video directory" );
            return ;
        }

        // Native recording starts before the recorder thread, which is given the frames directory.
        StartRecordingFrames( overrideMaxFrames );

        frameRecorderThread = new FrameRecorderThread( dir );
        frameRecorderThread.start();
    }

    /**
     * Returns true once a FeedbackThread is started with both directories. The filename getters
     * below read from that thread and return empty strings before any thread exists.
     */
    public boolean prepareFeedbackDataAsync() {
	    if( activity == null ) {
            Log.i( TAG, "Error: prepareFeedbackDataAsync: invalid context" );
	        return false;
        }

        File framesDir = DebugFileManager.getRecordFramesDir( activity );
	    if( framesDir == null ) {
            Log.e( TAG, "Error: missing recorded frames directory" );
	        return false;
        }

        File videoDir = DebugFileManager.getRecordVideoDir( activity );
        if( videoDir == null ) {
            Log.e( TAG, "Error: missing recorded frames directory" );
            return false;
        }

        feedbackThread = new FeedbackThread( framesDir, videoDir );
	    feedbackThread.start();
	    return true;
    }

    public boolean isPreparingFeedbackData() {
	    // False when no thread was ever started, and false after the thread reports it is no
	    // longer running.
	    return (feedbackThread != null && feedbackThread.isRunning());
    }

    public String getFeedbackDataFilename() {
	    return (feedbackThread != null ) ? feedbackThread.getFeedbackDataFilename() : "";
    }

    public String getFeedbackVideoFilename() {
        return (feedbackThread != null) ? feedbackThread.getFeedbackVideoFilename() : "";
    }

    public static TrainerInterface getInstance() {
        return sharedInstance;
    }

    public void askForCameraPermission() {
        if( askedForCamera )
            return ;

        if( activity != null ) {
            askedForCamera = true;
            ActivityCompat.requestPermissions( activity, getRequiredPermission(), PERMISSION_REQUEST_CODE_CAMERA );
        }

        // The poll starts even when the dialog is not shown, but it returns at once if there is no
        // activity.
        checkCameraPermissionStatus();
    }

    /**
     * Handler() binds to the looper of the thread that constructs this object. stop removes its
     * callbacks and sets it to null.
     */
    private Handler mTimer = new Handler();

    // Polls every second until the camera permission is granted, then opens the camera
    private void checkCameraPermissionStatus() {
        if( activity == null )
            return ;

        // Schedules itself again every second until permission is granted. Pending polls are
        // dropped when stop removes the timer's callbacks.
        mTimer.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    if( canUseCamera() ) {
                        // Camera2 opens through native code at the stored height; otherwise the
                        // legacy camera is created.
                        if( IsCamera2Supported() )
                            openCamera2( getCameraHeight() );
                        else
                            useCameraLegacy();
                    }
                    else
                        checkCameraPermissionStatus();
                }
            }, 1000
        );
    }

    private int getRotation() {
        // The display rotation constant (0 to 3) times 90 gives degrees; for example, ROTATION_270
        // (3) gives 270. Without an activity it returns 90.
        return (activity != null) ? ((WindowManager)activity.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getRotation() * 90 : 90;
    }

	/**
	 * Returns the JSON text {"test":"fromJava!"}.
	 */
	public String test() {
    	JSONObject js = new JSONObject();
    	try {
			js.put( "test", "fromJava!" );
		}
		catch( JSONException e ) {
            Log.e( TAG, "" + e, e );
        }

		return js.toString();
    }

	public String[] getRequiredPermission() {
        return new String[] { Manifest.permission.CAMERA };
    }

    /**
     * Cleared when the legacy camera reports an invalid camera, so isCameraSupported then depends
     * only on Camera2.
     */
    private boolean canUseLegacy = true;

    public boolean isCameraSupported() {
        return (IsCamera2Supported() || canUseLegacy);
    }

    private LegacyCamera legacyCamera = null;

    private void useCameraLegacy() {
	    // Without permission this is a no-op; the permission poll calls it again once access is
	    // granted.
	    if( !canUseCamera() ) return ;

        legacyCamera = new LegacyCamera();
        legacyCamera.initialize( this, getCameraHeight() );

        if( !legacyCamera.isValidCamera() )
            canUseLegacy = false;
    }

    @Override
    public void gotLegacyFrame( long addrMat ) {
        // Passes the frame's address through together with the current rotation, so the native
        // side can orient that frame.
        passDownLegacyFrame( addrMat, getRotation() );
    }

    public boolean isLegacy() {
        // True with a legacy camera, and also when the native camera reports no support for camera
        // settings.
        return (legacyCamera != null) || !isCameraSettingsSupported();
    }

    private boolean hasStruggled = false;
    private int struggle_count = 0;

    // After 300 consecutive struggling frames, lower the camera resolution once and remember it
    private void checkForStruggling() {
        // hasStruggled is loaded from preferences in getCameraHeight, so after one reduction no
        // further reduction happens, even after a restart.
        if( hasStruggled ) return ;

        // One non-struggling frame resets the count to 0. Only an unbroken run counts, and the
        // 301st struggling frame in a row triggers the reduction.
        if( mFrameData.isCameraStruggling() )
            struggle_count++;
        else
            struggle_count = 0;

        if( struggle_count > 300 ) {
            hasStruggled = true;
            // commit writes synchronously, so the flag is already stored before the resolution
            // changes.
            sp.edit().putBoolean( "HAS_STRUGGLED", true ).commit();

            if( legacyCamera != null ) {
                if( legacyCamera.reduceResolution() )
                    setCameraHeight( legacyCamera.getFrameHeight() );
            }
            else {
                // A value of 0 or less means native code could not go lower, and the camera is
                // left as it is. Otherwise the camera is paused, the height is saved, and the
                // reader is recreated after 250 ms at the new height.
                final int new_height = reduceCameraResolution();
                if( new_height > 0 ) {
                    PauseCamera();
                    setCameraHeight( new_height );
                    mTimer.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    createReader( new_height );
                                }
                            }, 250
                    );
                }
            }
        }
    }

    private void setCameraHeight( int h ) {
        sp.edit().putInt( "CAMERA_HEIGHT", h ).commit();
    }

    private int getCameraHeight() {
        // Defaults to 720 when no height has been stored.
        int height = sp.getInt( "CAMERA_HEIGHT", PREF_CAMERA_HEIGHT );
        // With no stored flag, a saved height below 720 already counts as struggled; for example,
        // a stored 480 gives true.
        hasStruggled = sp.getBoolean( "HAS_STRUGGLED", (height < PREF_CAMERA_HEIGHT) );
        return height;
    }

    public String getCameraResolution() {
        // Without a legacy camera a fixed string is reported, whatever the stored height is.
        return (legacyCamera == null ) ? "1280x720" : legacyCamera.getResolutionString();
    }
}
