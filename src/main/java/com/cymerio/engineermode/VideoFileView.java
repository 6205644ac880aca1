/*
 * Plays a single video in a SurfaceView and closes itself when playback ends or fails. onCreate
 * builds the MediaPlayer, registers the activity as every player listener and the surface
 * callback, and sets the data source. The source is a file path from the launching intent when its
 * action matches PLAY_VIDEO, and otherwise the URI held in VideoRecorder.videoUri. surfaceCreated
 * attaches the display and prepares the player once. onPrepared then sizes the view to the video,
 * picks the screen orientation and starts playback. Completion finishes the activity, and
 * onDestroy releases the player.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.IOException;

public class VideoFileView extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        android.view.SurfaceHolder.Callback {
    private static final String TAG = "VideoFileView";

    /**
     * The incoming intent's action is compared with this string to decide whether an explicit file
     * path from the extras is played.
     */
    private final String PLAY_VIDEO = "android.factorytest.PLAY_VIDEO";
    private final String VIDEO_FILE_PATH = "video_file_path";
    // Adding for play video
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHoler = null;
    private MediaPlayer mPlayer = null;
    /**
     * Set by the first surfaceCreated so prepare runs once; a later surface only reattaches the
     * display, because calling prepare on an already prepared player throws IllegalStateException.
     */
    private boolean mPrepareCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview);
        surfaceView = (SurfaceView) this.findViewById(R.id.videoSurfaceView);

        // Add for play video;
        surfaceHoler = surfaceView.getHolder();
        surfaceHoler.addCallback(this);

        // Needed by old platform versions for video surfaces; newer versions ignore this call.
        surfaceHoler.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        try {
            Intent intent = getIntent();

            // The action must match and extras must exist; a missing action, another action or no
            // extras all fall back to the recorder URI.
            if ((intent.getAction() != null) && (intent.getAction().equals(PLAY_VIDEO))
                    && (intent.getExtras() != null)) {
                String videoFilePath = intent.getExtras().getString(VIDEO_FILE_PATH);
                mPlayer.setDataSource(videoFilePath);
            } else {
                mPlayer.setDataSource(this, VideoRecorder.videoUri);
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent newintent) {
        LogUtil.d(TAG, "onNewIntent()");
        Bundle data = newintent.getExtras();
        if (data != null) {
            // A new intent carrying boolean "finish" set to true closes the screen; any other
            // extras are ignored and playback is left as it is.
            if (data.containsKey("finish") && data.getBoolean("finish")) {
                LogUtil.i(TAG, "onNewIntent().finish()");
                finish();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.v(TAG, "surfaceCreated method is called!!");
        // Each new surface must be handed to the player, so this runs before the once-only guard.
        mPlayer.setDisplay(holder);
        if (mPrepareCalled) {
            return;
        }
        mPrepareCalled = true;
        try {
            // Blocking prepare on the main thread; once it succeeds the player reports it through
            // onPrepared, which starts playback.
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The view is sized to the video's pixel size. For example, 1920x1080 has width greater
        // than height, so it is centred horizontally in landscape; 720x1280 and square videos take
        // the portrait branch.
        int width = mPlayer.getVideoWidth();
        int height = mPlayer.getVideoHeight();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        if (width > height) {
            // 横屏
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // 竖屏
            lp.gravity = Gravity.CENTER_VERTICAL;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        surfaceView.setLayoutParams(lp);
        mPlayer.start();
    }

    /**
     * called when an media info comes
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LogUtil.v(TAG, "onInfo method is called!!");

        if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
            LogUtil.v(TAG, "Media Info, Media Info Bad Interleaving " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            LogUtil.v(TAG, "Media Info, Media Info Not Seekable " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
            LogUtil.v(TAG, "Media Info, Media Info Unknown " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
            LogUtil.v(TAG, "MediaInfo, Media Info Video Track Lagging " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            LogUtil.v(TAG, "MediaInfo, Media Info Metadata Update " + extra);
        }
        // Every info code is only logged; false reports it as unhandled.
        return false;
    }

    /**
     * called when an error generates
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.v(TAG, "onError method is called!!");

        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            LogUtil.e(TAG, "Media Error,Server Died" + extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            LogUtil.e(TAG, "Media Error,Error Unknown" + extra);

        }
        // Returning false makes the player call onCompletion afterwards, so an error also ends in
        // finish().
        return false;

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.v(TAG, "onCompletion method is called!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released last because it was created in onCreate and is used by every
        // callback until then.
        mPlayer.release();
        mPlayer = null;
    }

}
