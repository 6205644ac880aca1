/*
 * Plays a looping video from a fixed system path full screen on a SurfaceView and keeps the screen
 * on. Playback follows the surface lifecycle: the SurfaceHolder callback starts the player when
 * the surface is created, and stops and releases it when the surface is destroyed, so the
 * MediaPlayer field is null whenever no surface exists. Delivering another intent with the extra
 * stop set to "1" closes the activity.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class TypecDisplayPortAcitivity extends Activity {
    public static final String TAG = "TypecDisplayPortAcitivity";
    /**
     * Created lazily in startPlayVideo and set back to null by stopPlayVideo, so a later surface
     * gets a fresh player.
     */
    private MediaPlayer mMediaPlayer = null;
    private SurfaceView mSurfaceView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.typec_display_port_video);
        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogUtil.v(TAG, "onCreate");

        mSurfaceView = (SurfaceView )findViewById(R.id.dp_test_surfaceView);
        // Playback does not start here; it waits for surfaceCreated, because the player needs a
        // valid display surface.
        mSurfaceView.getHolder().addCallback(callback);
    }

    /**
     * Finishes this Activity when the intent carries stop = "1".
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent()");

        if (null == intent) {
            return;
        }

        // Any other value, or a missing extra, leaves the activity running.
        String extral = intent.getStringExtra("stop");
        if ("1".equals(extral)) {
            LogUtil.v(TAG, "stop");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.v(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");

    }

    private void startPlayVideo() {
        try {
            LogUtil.d(TAG, "startPlayVideo");
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            // reset returns a reused player to the idle state, which setDataSource requires.
            mMediaPlayer.reset();
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            mMediaPlayer.setDataSource("/system/res/sound/display_port.mp4");
            mMediaPlayer.setVideoScalingMode(
                    MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            // prepareAsync returns at once; start is called only in onPrepared below, after
            // preparation finishes.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setLooping(true);

            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtil.d(TAG, "onPrepared()");
                    mMediaPlayer.start();
                }
            });

            mMediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.d(TAG, "onError: " + "mp = " + mp + ", " + " what = " + what
                            + ", extra = " + extra);
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // here only logs.
                    return false;
                }
            });

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtil.d(TAG, "onCompletion()");
                }
            });
        } catch (Exception e) {
            // Any failure, such as a missing file, is only printed, leaving the activity open with
            // no video.
            e.printStackTrace();
        }
    }

    private void stopPlayVideo() {
        try {
            if (mMediaPlayer != null) {
                // release frees the player's resources; clearing the field lets startPlayVideo
                // build a new player next time.
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtil.i(TAG, "surface destoryed");
            // Stopping here, as the surface goes away, detaches playback from a surface that will
            // no longer be valid.
            stopPlayVideo();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startPlayVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

    };

}
