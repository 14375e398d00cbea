/*
 * Opens the first back- or front-facing camera through the Android Camera API 1, sets up its
 * preview (size near a requested height, NV21 format, continuous-video focus, a frame-rate range
 * up to 30 fps) and hands each preview frame to a Listener as the native address of an OpenCV Mat.
 * The camera callback copies frames into two Mats used as a double buffer, under the object lock,
 * and notifies a worker thread that flips the buffer index and delivers the filled Mat. initialize
 * must run first and starts that worker; releaseCamera stops it and frees the camera, texture and
 * Mats. Zoom requests map a slider range onto the camera's zoom steps.
 */
package com.fendadex;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class LegacyCamera implements android.hardware.Camera.PreviewCallback  {
    private static final int MAGIC_TEXTURE_ID = 10;

    /**
     * Highest zoom step the slider can reach: the camera's getMaxZoom, capped at MAX_USEFUL_ZOOM
     * in initializeCamera, so a camera reporting 99 steps is limited to its first 30.
     */
    private float maxCameraZoom;
    private float MAX_USEFUL_ZOOM = 30;
    /**
     * Set by initialize; a value of 720 also turns on the 16:9 filter in calculateCameraFrameSize,
     * and reduceResolution searches below this height.
     */
    private int prefCameraHeight = 720;
    private float PREF_ASPECT_RATIO = 16.0f / 9.0f;

    private String TAG = "LA_LegacyCamera";
    private android.hardware.Camera mCamera = null;
    /**
     * The camera to use as its source of frames
     */
    private int useCamera = BACK_CAMERA;
    /**
     * Stays -1 when no camera has the wanted facing, and when useCamera is EXTERNAL_CAMERA, since
     * neither search runs then.
     */
    private int mCameraIndex = -1;
    /**
     * The preview callback writes into mFrameChain[mChainIdx] while the worker delivers the other
     * Mat.
     */
    private Mat[] mFrameChain;
    /**
     * Flipped only by the worker while it holds the object lock; after a flip, 1 - mChainIdx is
     * the Mat that was just filled.
     */
    private int mChainIdx = 0;
    private Thread mThread;
    private boolean mStopThread;
    /**
     * The one callback buffer; onPreviewFrame copies its bytes into a Mat and then queues it
     * again.
     */
    private byte[] mBuffer;
    protected JavaCameraFrame[] mCameraFrame;
    private SurfaceTexture mSurfaceTexture;
    private Listener listener;
    /**
     * While false, onPreviewFrame drops frames but still returns the buffer to the camera.
     */
    private boolean isRunning = false;
    private boolean validCamera = false;
    private int IMAGE_BUFFER_SIZE = 2;

    private int mFrameWidth;
    private int mFrameHeight;

    /**
     * Back camera, as in portrait orientation
     */
    public static final int BACK_CAMERA = 0;
    /**
     * Front camera, as in portrait orientation
     */
    public static final int FRONT_CAMERA = 1;
    /**
     * Undetermined what kind of camera
     */
    public static final int EXTERNAL_CAMERA = 2;

    /**
     * RGBA format for myFrames
     */
    public static final int RGBA = 1;


    private float mMaxZoom = 5.0f;
    private float mMinZoom = 1.0f;

    /**
     * Set by the callback and cleared by the worker, both under the object lock. Two frames
     * arriving before the worker wakes land in the same Mat, so only the newer one is delivered.
     */
    private boolean mCameraFrameReady = false;



    /**
     * When set, exposure info is logged periodically
     */
    public static boolean DEBUG = false;
    /**
     * Force using the API 1 cameras
     */
    public static boolean FORCE_USE = DEBUG;

    public int getFrameHeight() {
        return mFrameHeight;
    }
    public String getResolutionString() {
        return mFrameWidth + "x" + mFrameHeight;
    }

    /**
     * The worker thread is started only when the camera opened and its preview began; on failure
     * validCamera is false and no thread runs.
     */
    public void initialize(LegacyCamera.Listener listener, int desiredHeight) {
        this.listener = listener;
        prefCameraHeight = desiredHeight;
        if (initializeCamera()) {
            mCameraFrameReady = false;
            validCamera = true;
            Log.d(TAG,"Starting processing thread");
            mStopThread = false;
            mThread = new Thread(new CameraWorker());
            mThread.start();
        } else {
            validCamera = false;
            Log.e(TAG, "ERROR: could not connect to camera");
        }
    }

    public boolean isValidCamera() {
        return validCamera;
    }

    /**
     * @return the min camera zoom value
     */
    public float getMinCameraZoom() { return mMinZoom; }

    /**
     * @return the max camera zoom value
     */
    public float getMaxCameraZoom() { return mMaxZoom; }

    /**
     * Set the camera zoom value
     * @param zoom requested zoom in the slider range
     */
    public void setCameraZoom(float zoom) {
        if (mCamera != null) {
            // The cast truncates: with the range 1..5 and 30 steps, a zoom of 3.1 gives 2.1/4*30 =
            // 15.75, so step 15.
            int zoomValue = (int) normalizeZoom(zoom);
            try {
                android.hardware.Camera.Parameters params = mCamera.getParameters();
                params.setZoom(zoomValue);
                mCamera.setParameters(params);
            } catch (java.lang.RuntimeException ee) {
                Log.e(TAG, ""+ee,ee);
            } catch (Exception e2) {
                Log.e(TAG, ""+e2,e2);
            }
        }
    }

    /**
     * Normalize the zoom value, so that slider widget has a reasonable range
     * @param zoom original value
     * @return normalized value
     * nv = (v - min)/<range>*maxnv
     * where
     *  - max is the max value for v
     *  - min is the min value for v
     *  - maxnv is the max value for nv
     * <range> = (max - min)
     */
    private float normalizeZoom(float zoom) {
        if (zoom < mMinZoom) zoom = mMinZoom;
        // Maps [mMinZoom, mMaxZoom] linearly onto the steps [0, maxCameraZoom], so the minimum is
        // step 0, no zoom. With the range 1..5 and maxCameraZoom 30, a zoom of 3 gives 2/4*30 = 15.
        return (zoom - mMinZoom)/(mMaxZoom - mMinZoom)*maxCameraZoom;
    }

    private boolean initializeCamera() {
        Log.d(TAG, "Initialize java camera");
        boolean result = true;
        if (useCamera == BACK_CAMERA) {
            Log.i(TAG, "Trying to open back camera");
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            for (int camIdx = 0; camIdx < android.hardware.Camera.getNumberOfCameras(); ++camIdx) {
                android.hardware.Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraIndex = camIdx;
                    break;
                }
            }
        } else if (useCamera == FRONT_CAMERA) {
            Log.i(TAG, "Trying to open front camera");
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            for (int camIdx = 0; camIdx < android.hardware.Camera.getNumberOfCameras(); ++camIdx) {
                android.hardware.Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCameraIndex = camIdx;
                    break;
                }
            }
        }
        // When no camera matched or open failed, mCamera stays null and the branch below reports
        // failure.
        if (mCameraIndex < 0) {
            Log.e(TAG, "Could not find desired camera");
        } else {
            Log.d(TAG, "Trying to open camera with new open(" + mCameraIndex + ")");
            try {
                mCamera = Camera.open(mCameraIndex);
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera #" + mCameraIndex + "failed to open: " + e.getLocalizedMessage());
            }
        }
        if (mCamera != null) {
            Camera.Parameters params = null;
            try {
                params = mCamera.getParameters();
                List<android.hardware.Camera.Size> sizes = params.getSupportedPreviewSizes();

                // Null only for an empty size list; otherwise some supported size is always
                // returned.
                final Size frameSize = calculateCameraFrameSize(sizes, prefCameraHeight);
                if (frameSize != null) {
                    params.setPreviewSize((int) frameSize.width, (int) frameSize.height);

                    // NV21 stores 12 bits per pixel, the figure sizeBuffers uses for the buffer
                    // size.
                    params.setPreviewFormat(ImageFormat.NV21);
                    params.setRecordingHint(true);
                    List<String> focusModes = params.getSupportedFocusModes();
                    if (focusModes != null) {
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }
                    }
                    maxCameraZoom = params.getMaxZoom();
                    if (maxCameraZoom > MAX_USEFUL_ZOOM) maxCameraZoom = MAX_USEFUL_ZOOM;
                    // Ranges are in frames per second times 1000, so ranges above 30 fps are
                    // skipped. For [7000,30000] and [30000,30000], both reach 30000, and the
                    // second wins by its larger minimum.
                    List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
                    if (fpsRanges != null && fpsRanges.size() > 0) {
                        int[] fps = {0,0};
                        Log.i(TAG, "FPS ranges: " + fpsRanges.size());
                        for (int i = 0; i < fpsRanges.size(); ++i) {
                            int[] range = fpsRanges.get(i);
                            int low = range[0];
                            int high = range[1];
                            if (low > 30000 || high > 30000) continue;
                            Log.i(TAG, "FPS: " + low + ", " + high );

                            // Keeps the range with the highest maximum. On a tie of maxima, the
                            // one with the larger minimum is kept, so the pair is always one
                            // supported range.
                            if (high > fps[1] || (high == fps[1] && low > fps[0])) {
                                fps[0] = low;
                                fps[1] = high;
                            }
                        }
                        Log.i(TAG, "Preview at [" + fps[0] + ", " + fps[1] + "]");
                        params.setPreviewFpsRange(fps[0], fps[1]);
                    }
                    mCamera.setParameters(params);

                    // Buffers and the callback are registered before resume starts the preview, so
                    // the first frame already has a buffer to land in.
                    sizeBuffers(params);

                    // The camera needs a preview target before startPreview; this texture is never
                    // drawn, and frames arrive through onPreviewFrame instead.
                    mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
                    mCamera.setPreviewTexture(mSurfaceTexture);
                    mCamera.enableShutterSound(false);
                    resume();


                } else {
                    result = false;
                    Log.e(TAG, "Could not find a frame size");
                }

            } catch (Exception e) {
                result = false;
                Log.e(TAG, ""+e,e);
            }
        } else {
            result = false;
            Log.e(TAG, "ERROR: Could not find a camera");
        }
        return result;
    }

    /**
     * Returns true after switching to a smaller size. The bound is prefCameraHeight, not
     * mFrameHeight: with sizes 1920x1080, 1280x720 and 640x480 and a preferred height of 720,
     * 640x480 is chosen.
     */
    public boolean reduceResolution() {
        boolean result = false;
        if (mCamera == null) return false;
        try {
            Camera.Parameters params = mCamera.getParameters();
            List<android.hardware.Camera.Size> sizes = params.getSupportedPreviewSizes();

            final Size frameSize = getReducedResolution(sizes, prefCameraHeight);
            if (frameSize != null) {
                Log.i(TAG, "reduceResolution: " + frameSize.width + "x" + frameSize.height);
                // The preview is stopped before the size change, which the camera refuses while
                // it runs, and started again afterwards.
                pause();
                mCamera.stopPreview();
                params.setPreviewSize((int) frameSize.width, (int) frameSize.height);
                mCamera.setParameters(params);
                sizeBuffers(params);
                resume();
                result = true;
            }
        } catch (java.lang.RuntimeException rte) {
            Log.i(TAG, "" + rte, rte);
            // pause already cleared isRunning, so the preview and frame delivery are started again
            // after a failed switch.
            if (!isRunning) {
                resume();
            }
        }
        return result;
    }

    /**
     * For 1280x720 NV21, 921600 pixels * 12 / 8 = 1382400 bytes, matching Mats of 1080 rows by
     * 1280 one-byte columns: 720 rows of Y, then 360 rows of interleaved V and U.
     */
    private void sizeBuffers(Camera.Parameters params) {
        mFrameWidth = params.getPreviewSize().width;
        mFrameHeight = params.getPreviewSize().height;

        int size = mFrameWidth * mFrameHeight;
        size = size * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
        mBuffer = new byte[size];

        mCamera.addCallbackBuffer(mBuffer);
        // With this mode a frame is delivered only while a buffer is queued, which is why
        // onPreviewFrame queues mBuffer again each time.
        mCamera.setPreviewCallbackWithBuffer(this);

        mFrameChain = new Mat[IMAGE_BUFFER_SIZE];
        for (int i = 0; i < IMAGE_BUFFER_SIZE; i++) {
            mFrameChain[i] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
        }

        mCameraFrame = new JavaCameraFrame[IMAGE_BUFFER_SIZE];
        for (int i = 0; i < IMAGE_BUFFER_SIZE; i++) {
            mCameraFrame[i] = new JavaCameraFrame(mFrameChain[i]);
        }
    }

    /**
     * The camera callback will try to deliver frames to this thread
     */
    private class CameraWorker implements Runnable {
        @Override
        public void run() {
            do {
                boolean hasFrame = false;
                synchronized (LegacyCamera.this) {
                    try {
                        // The loop guards against spurious wakeups; releaseCamera sets mStopThread
                        // and notifies to end the wait.
                        while (!mCameraFrameReady && !mStopThread) {
                            LegacyCamera.this.wait();
                        }
                    } catch (InterruptedException exc) {
                        Log.e(TAG, ""+exc, exc);
                    }
                    if (mCameraFrameReady)
                    {
                        // Flipping under the lock sends later frames to the other Mat, so delivery
                        // can run outside the lock without blocking the callback.
                        mChainIdx = 1 - mChainIdx;
                        mCameraFrameReady = false;
                        hasFrame = true;
                    }
                }

                if (!mStopThread && hasFrame) {
                    // With mChainIdx 0, the callback filled Mat 0, the flip made it 1, and 1 - 1 =
                    // 0 delivers that frame.
                    final int frameIdx = 1 - mChainIdx;
                    if (!mFrameChain[frameIdx].empty()) {
                        deliverAndDrawFrame(mCameraFrame[frameIdx].getYUV());
                    }
                }
            } while (!mStopThread);
            Log.d(TAG,"Finish processing thread");
        }
    }

    public void resume() {
        if (mCamera == null) return;
        Log.d(TAG,"start camera");
        isRunning = true;
        try {
            mCamera.startPreview();
        } catch (java.lang.RuntimeException rte) {
            isRunning = false;
            Log.e(TAG, ""+rte, rte);
        }

    }

    public void pause() {
        Log.d(TAG,"stop camera");
        isRunning = false;
    }

    /**
     * Calculates the frame size
     *
     * @param supportedSizes is a list of supported camera sizes
     * @param defHeight is desired height (width included according to camera format)
     * @return the chosen size, or null if there are no supported sizes
     */
    protected Size calculateCameraFrameSize(List<android.hardware.Camera.Size> supportedSizes,
                                            final int defHeight) {
        int calculatedWidth = 0;
        int calculatedHeight = 0;

        if (supportedSizes == null || supportedSizes.size() == 0) return null;

        for (android.hardware.Camera.Size size: supportedSizes) {
            int width = size.width;
            int height = size.height;
            // The float division matches 16/9 exactly for sizes such as 1280x720 and 1920x1080;
            // 1440x1080 is skipped.
            if (defHeight == 720) {
                float ar = width/(float)height;
                // must check the aspect ratio if default height is 720
                if (ar != PREF_ASPECT_RATIO) continue;
            }
            // Only landscape sizes at least defHeight tall count. For a requested height of 480
            // and the list 1920x1080, 1280x720, 640x480, 320x240, the first two are kept in turn,
            // and then 640x480 is kept and ends the loop.
            if (height >= defHeight && width > height) {
                calculatedWidth = width;
                calculatedHeight = height;
                // keep the latest size that is big enough, but stop at the
                // first match below 720
                if (height < 720) break;
            }
        }
        // With no match, the first listed size is used, whatever its shape.
        if (calculatedHeight == 0 || calculatedWidth == 0) {
            if (supportedSizes.size() > 0) {
                Camera.Size size = supportedSizes.get(0);
                calculatedHeight = size.height;
                calculatedWidth = size.width;
            }
        }

        Log.i(TAG, "Using size: " + calculatedWidth + " x " + calculatedHeight);
        return new Size(calculatedWidth, calculatedHeight);
    }

    /**
     * Finds a lower frame size
     *
     * @param supportedSizes is a list of supported camera sizes
     * @param currentHeight is the current height
     * @return the first landscape size lower than the current height, or null
     */
    protected Size getReducedResolution(List<android.hardware.Camera.Size> supportedSizes, final int currentHeight) {
        if (supportedSizes == null || supportedSizes.size() == 0) return null;

        for (android.hardware.Camera.Size size: supportedSizes) {
            int width = size.width;
            int height = size.height;

            // The first match in the order the camera lists its sizes wins, so the result depends
            // on that order.
            if (height < currentHeight && width > height) {
                return new Size(width, height);
            }
        }

        return null;
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // Frames are dropped while paused or when empty.
        if (isRunning && frame != null && frame.length != 0) {
            if (DEBUG) {
                frame_count++;
                // log ISO info
                if (frame_count % 30 == 0) {
                    // Only in DEBUG: every 30th frame takes a picture to log its exposure time and
                    // ISO from EXIF.
                    mCamera.takePicture(null, null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // Taking a picture stops the preview, so it is started again here.
                            mCamera.startPreview();
                            try {
                                InputStream is = new ByteArrayInputStream(data);
                                ExifInterface exif = new ExifInterface(is);
                                String shutterSpeed = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);

                                String isospeed = exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
                                Log.i(TAG, "ISO: " + isospeed + " shutterSpeed: " + shutterSpeed);
                            } catch (IOException ioe) {
                                Log.e(TAG, "" + ioe, ioe);
                            }

                        }
                    });

                }
            }
            synchronized (this) {
                // The bytes are copied into the Mat, so the camera buffer can be queued again
                // right away.
                mFrameChain[mChainIdx].put(0, 0, frame);
                mCameraFrameReady = true;
                this.notify();
            }
        }
        // The buffer is returned even for dropped frames; without it the camera would stop calling
        // back.
        if (mCamera != null)
            mCamera.addCallbackBuffer(mBuffer);
    }
    private int frame_count = 0;

    protected void releaseCamera() {
        // Sets the stop flag under the lock so the waiting worker wakes and leaves its loop, and
        // waits for it, so no frame is being delivered from the buffers released below.
        synchronized (this) {
            mStopThread = true;
            this.notify();
        }
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, ""+e, e);
            }
        }
        // Pausing first makes any late callback drop its frame before the camera is released.
        if (mCamera != null) {
            pause();
            mCamera.release();
        }
        mCamera = null;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFrameChain != null) {
            for (int i = 0; i < mFrameChain.length; i++)
                mFrameChain[i].release();
        }

        if (mCameraFrame != null) {
            for (int i = 0; i < mFrameChain.length; i++) {
                mCameraFrame[i].release();
            }
        }
    }
    /**
     * While gotLegacyFrame runs, the callback writes only into the other Mat. An address kept
     * after the call returns sees later frames.
     */
    protected void deliverAndDrawFrame(Mat yuv) {
        if (listener != null) {
            listener.gotLegacyFrame(yuv.nativeObj);
        }
    }

    /**
     * Shares its Mat with mFrameChain rather than holding its own.
     */
    private class JavaCameraFrame {
        private Mat yuv;
        public JavaCameraFrame(Mat Yuv) {
            yuv = Yuv;
        }
        public Mat getYUV() {
            return yuv;
        }

        public void release() {
            if (yuv != null) {
                yuv.release();
            }
        }
    }

    public interface Listener {
        void gotLegacyFrame(long addrMat);
    }

}
