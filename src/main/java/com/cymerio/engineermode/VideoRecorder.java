/*
 * Records one video clip from the camera, stores it in the media store and opens a viewer, with
 * the surface callbacks driving every step. surfaceCreated opens the camera and attaches the
 * preview. surfaceChanged sets up preview and MediaRecorder, starts recording and posts a runnable
 * that stops it after recordTime. surfaceDestroyed cancels that runnable and releases recorder and
 * camera. createVideoPath fills mVideoFilename and mVideoValues, which the end-of-clip runnable
 * shares; a null filename after release means the empty clip was deleted. onCreate reads the clip
 * length in seconds and the output directory from intent extras.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.IOException;

public class VideoRecorder extends Activity implements SurfaceHolder.Callback {
	private Camera mCameraDevice;
    private final int INTENT_REQUEST = 1;
    private final String TAG = "VideoRecorder";
    private String mVideoFilename;
    
    private final String RECORD_TIME = "record_time";
    private final String VIDEO_FILE_PATH = "video_file_path";
	
	/**
	 * Recorder output size in pixels, 480 wide by 320 high, the same as the preview size fixed in
	 * surfaceChanged.
	 */
	private int mVideoWidth = 480;
	
	private int mVideoHeight = 320;
	
	private int mVideoFps = 30;
	
	/**
	 * Clip length in milliseconds, used as the postDelayed delay; it stays 3000 unless the intent
	 * carries extras.
	 */
	private int recordTime = 3 * 1000;
	
	/**
	 * Public and static, so it outlives this activity; it is set only when a non-empty clip is
	 * inserted into the media store.
	 */
	public static Uri videoUri;
	
	/**
	 * The file name is appended to this string directly, so a path given by extra needs a trailing
	 * separator.
	 */
	private String videoFilePath = "/sdcard/";
	


    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera.Parameters mCameraParam;
    private MediaRecorder recorder;
    private ContentValues mVideoValues;
    /**
     * Stops and stores the clip; kept in a field so surfaceDestroyed can remove it from the view's
     * queue.
     */
    private Runnable mClipEnd;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.video_camera);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        surfaceView = (SurfaceView) this.findViewById(R.id.video_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older Android releases require the push-buffer type for a camera preview surface; newer
        // ones set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
        
        Intent intent = getIntent();
        Bundle myExtras = intent.getExtras();
        if (myExtras != null) {
            // The extra is in seconds, defaulting to 3, so 3 becomes 3000 ms for the delay below.
            recordTime = myExtras.getInt(RECORD_TIME, 3) * 1000;
            // A missing path extra keeps the default directory.
            videoFilePath = myExtras.getString(VIDEO_FILE_PATH, videoFilePath);
        } else {
            LogUtil.d(TAG, "myExtras is null");
        }
    }
    
    /**
     * Called from the failure paths, the clip end and surfaceDestroyed; once recorder is null,
     * later calls do nothing.
     */
    private void releaseMediaRecorder() {
        LogUtil.d(TAG, "Releasing media recorder.");
        if (null != recorder) {
            // reset and release media recorder
            cleanupEmptyFile();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }
    
    /**
     * The name is cleared only when the file is zero bytes and the delete succeeds; a missing file
     * also reads as length 0, but its delete fails, so the name is kept.
     */
    private void cleanupEmptyFile() {
        if (mVideoFilename != null) {
            File f = new File(mVideoFilename);
            if (f.length() == 0 && f.delete()) {
                LogUtil.d(TAG, "Empty video file deleted: " + mVideoFilename);
                mVideoFilename = null;
            }
        }
    }
    
    private void createVideoPath() {
    	long dateTaken = System.currentTimeMillis();
        // kk is the hour of day from 1 to 24; two clips started in the same second get the same
        // name.
        String title = DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString();
        String filename = title + ".3gp";
        mVideoFilename = videoFilePath + filename;
        File cameraDir = new File(videoFilePath);
        // Creates any missing directories; the result is not checked.
        cameraDir.mkdirs();
        // Metadata for the insert in the clip-end runnable, which adds SIZE after stopping;
        // capacity 6 covers these five plus that one.
        mVideoValues = new ContentValues(6);
        mVideoValues.put(Video.Media.TITLE, title);
        mVideoValues.put(Video.Media.DISPLAY_NAME, filename);
        mVideoValues.put(Video.Media.DATE_TAKEN, dateTaken);
        mVideoValues.put(Video.Media.MIME_TYPE, "video/3gpp");
        mVideoValues.put(Video.Media.DATA, mVideoFilename);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	
    	// The capture starts on this callback's thread, and the post below ends it recordTime later
    	// without holding the thread meanwhile.
    	mCameraParam = mCameraDevice.getParameters();
        // The preview size ignores the width and height passed to this callback.
        mCameraParam.setPreviewSize(480, 320);
        // Raw string keys, set without checking whether the device supports them.
        mCameraParam.set("fps-mode", 0);
        mCameraParam.set("cam-mode", 0);
        mCameraDevice.setParameters(mCameraParam);
        mCameraDevice.startPreview();

    	
        
        recorder = new MediaRecorder();
        // Step 1: Unlock and set camera to MediaRecorder
        mCameraDevice.unlock();
        recorder.setCamera(mCameraDevice);
        // Step 2: Set the preview output
        recorder.setPreviewDisplay(surfaceHolder.getSurface());

        // Step 3: Set output file
        createVideoPath();
        // createVideoPath must run before this, since it sets mVideoFilename.
        recorder.setOutputFile(mVideoFilename);

        // Step 4: Set sources, format and encoders
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // MediaRecorder needs sources before the output format, and the format before size, frame
        // rate and encoders; another order throws IllegalStateException.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setVideoSize(mVideoWidth, mVideoHeight);
        recorder.setVideoFrameRate(mVideoFps);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // If the audio encoder can't be set, the recorder is released and nothing is recorded,
        // while the camera stays open with preview running.
        try {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} catch (RuntimeException exception) {
			releaseMediaRecorder();
	        return;
		}

        // Step 5: Prepare configured MediaRecorder
        try {
            recorder.prepare();
        } catch (IOException exception) {
			LogUtil.e(TAG, "prepare failed for " + mVideoFilename, exception);
	        releaseMediaRecorder();
	        // Unlike the other failures, a prepare failure is rethrown after the release, so it
	        // reaches the callback's caller.
	        throw new RuntimeException(exception);
        }
        try {
            recorder.start();
        } catch (RuntimeException exception) {
            LogUtil.e(TAG, "Could not start media recorder. ", exception);
            releaseMediaRecorder();
            return;
        }
        
        // Runs on the main thread after recordTime; MediaRecorder's stop throws when no valid data
        // was recorded, which is only logged, and the release then deletes a zero-length file.
        mClipEnd = () -> {
            try {
            	recorder.stop();
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "stop fail: " + e.getMessage());
            }
        
            releaseMediaRecorder(); 
            // The release deleted an empty clip and cleared its name: nothing is stored or played.
            if (mVideoFilename == null) {
                return;
            }

        
            // Read after stop and release, so SIZE is the final file length.
            mVideoValues.put(Video.Media.SIZE, new File(mVideoFilename).length());
            videoUri = getContentResolver().insert(
                    Video.Media.EXTERNAL_CONTENT_URI, mVideoValues);
        
            Intent resultIntent = new Intent(this, VideoFileView.class);
            // The viewer's result arrives in onActivityResult, which finishes this activity.
            startActivityForResult(resultIntent, INTENT_REQUEST);
        };
        // Posting on the view uses the main-thread queue; an extra of 5 gives a 5000 ms delay.
        surfaceView.postDelayed(mClipEnd, recordTime);
    }
    
    /**
     * 从VideoFileView跳转回来的结果方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Any result ends this activity, whatever requestCode or resultCode it has.
    	finish();
    }

    /**
     * The null check lets both the setPreviewDisplay failure and surfaceDestroyed call this.
     */
    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // An open camera is reused; Camera.open returns null when the device has no back-facing
        // camera, and that is only logged.
        if (mCameraDevice == null) {
            mCameraDevice = Camera.open();
            LogUtil.i(TAG, "Enter openCamera to init the mCamera.");
            if (mCameraDevice == null) {
                LogUtil.i(TAG, "init the mCamera is null.");
            }
        }

        // Any Throwable, checked or not, releases the camera before it is rethrown.
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // When the preview surface goes away, a clip still recording is dropped (its end is
        // cancelled, its recorder released), then the camera. A new surface records a new clip.
        surfaceView.removeCallbacks(mClipEnd);
        // The recorder is released first because it holds the camera that setCamera handed to it.
        releaseMediaRecorder();
        closeCamera();
        LogUtil.i(TAG, "surfaceDestroyed closeCamera ");
    }
}
