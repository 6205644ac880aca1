/*
 * Full-screen player for a list of video file paths received in the launching intent. It starts at
 * the given index, steps to the next or previous file with wrap-around, and moves on by itself
 * when a file completes. onCreate sets up the window, registers a headset receiver and calls init,
 * which builds the files array, the MediaPlayer and the surface callback. Playback begins only
 * when the surface is created, through play, which resets the player, sets the source and prepares
 * asynchronously. onPrepared starts playback and progress, which runs a 500 ms handler loop
 * updating the seek bar and time label. listPostion and fileNum are shared by the buttons, the
 * headset key and the completion listener. Audio focus is requested in onResume and given up in
 * onPause; unplugging a headset or audio becoming noisy pauses playback.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.util.List;

public class VideoPlayerAcitivity extends Activity {
    public static final String TAG = "VideoPlayerAcitivity";

    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private Button playbtn;
    /**
     * Index of the current file in files. Next, previous and completion keep it within 0 to
     * fileNum-1 by wrapping.
     */
    private int listPostion;
    private SeekBar seekBar;
    private List<String> fileList;
    /**
     * Holds at most 1000 files; init skips any path beyond that.
     */
    private File files[] = new File[1000];
    /**
     * Number of filled entries in files, used as the wrap limit.
     */
    private int fileNum = 0;
    private boolean flag = true;
    private String fileName;
    private AudioManager m_amAudioManager;

    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * 1 after a plug broadcast with state 1, otherwise 0. Used to ignore an unplug report when no
     * headset was recorded.
     */
    private int mIsHeadsetPlugged = 0;
    private Handler mHandler = new Handler();

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Runs on every surface creation, so a recreated surface restarts the current file
            // from its beginning.
            play(0);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtil.i(TAG, "surface destoryed");
            // Only a playing player is stopped; the next surfaceCreated resets it through play
            // anyway.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtil.i(TAG, "begin to drag the seek bar");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek happens only when the drag ends. Progress is in milliseconds because
            // progress() sets the bar's max to the duration.
            mediaPlayer.seekTo(VideoPlayerAcitivity.this.seekBar.getProgress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate()");
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 隐藏虚拟按键bar
        int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        // The flags are ORed into the current value so existing bits stay; immersive sticky keeps
        // the navigation bar hidden until the user swipes it in.
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        setContentView(R.layout.video_player_activity);
        registerHeadsetPlugReceiver();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        // Defaults to 0 when the extra is absent.
        listPostion = super.getIntent().getIntExtra("listPostion", 0);
        fileList = (List<String>) super.getIntent().getSerializableExtra(
                "fileList");
        for (String fileName : fileList) {
            if (fileNum >= files.length) {
                break;
            }
            files[fileNum++] = new File(fileName);
        }
        // If the index does not fit the array, init returns early: no player is created and no
        // surface callback is registered.
        if (listPostion >= files.length) {
            return;
        }
        fileName = files[listPostion].toString();
        setTitle(fileName);
        LogUtil.d(TAG, "fileName = " + fileName);
        mediaPlayer = new MediaPlayer();
        surfaceView = (SurfaceView) this
                .findViewById(R.id.videoPlayer_surfaceView);
        surfaceView.getHolder().addCallback(callback);
        seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        playbtn = (Button) this.findViewById(R.id.playbutton);
    }


    // 点击控制按钮的显示效果
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.nextbutton:
                // Pre-increment and wrap: with 3 files, index 2 becomes 3, which equals fileNum,
                // so it wraps to 0.
                if (++listPostion == fileNum) {
                    listPostion = 0;
                }
                play(0);
                break;
            case R.id.playbutton:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playbtn.setBackgroundResource(R.drawable.btn_play_video);
                } else {
                    // progress() is called again so the bar's max and the update loop follow the
                    // resumed playback.
                    mediaPlayer.start();
                    progress();
                    playbtn.setBackgroundResource(R.drawable.btn_pause_video);
                }
                break;
            case R.id.lastbutton:
                // Pre-decrement and wrap: with 3 files, index 0 becomes -1 and wraps to 2.
                if (--listPostion == -1) {
                    listPostion = fileNum - 1;
                }
                play(0);
                break;
            case R.id.fastForward:
                // Jumps 3000 ms from the current position, for example from 10000 to 13000.
                // start() then resumes playback even if it was paused.
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 3000);
                mediaPlayer.start();
                break;
            case R.id.fastBackward:
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 3000);
                mediaPlayer.start();
                break;
        }
    }

    // 播放视频文件
    private void play(final int msec) {
        LogUtil.d(TAG, "=======play==========");
        String path = files[listPostion].getAbsolutePath();
        fileName = files[listPostion].getName();
        LogUtil.d(TAG, "path:" + path + ", fileName:" + fileName);
        try {
            // Returns before resetting the player when no holder is available.
            if (surfaceView.getHolder() == null) {
                LogUtil.d(TAG, "The surface has been released");
                return;
            }
            setTitle(fileName); // 顶部显示视频文件名
            // reset returns the player to the idle state, so a new data source can be set when
            // switching files.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.setDataSource(path);
            // The listeners below are set after prepareAsync. The prepared, error and completion
            // events are delivered through the player's event handler on the main looper, and play
            // runs on that thread, so they are registered before any of these events is handled.
            mediaPlayer.prepareAsync();
            mediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer.start();
                            progress();
                        }
                    });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.d(TAG, "onError: mp = " + mp + ",  what = " + what
                            + ", extra = " + extra);
                    // Returning false makes the player also call the completion listener, which
                    // advances to the next file.
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            LogUtil.d(TAG, "onCompletion()");
                            // Same wrap as the next button: with 3 files, finishing index 2 plays
                            // index 0.
                            listPostion++;
                            if (listPostion == fileNum) {
                                listPostion = 0;
                            }
                            play(0);
                        }
                    });
            // The pause icon is shown at once, before asynchronous preparation completes.
            playbtn.setBackgroundResource(R.drawable.btn_pause_video);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void progress() {
        LogUtil.d(TAG, "=======progress==========");
        // The bar's max is the duration in ms, so the bar's progress and seekTo share one unit.
        seekBar.setMax(mediaPlayer.getDuration());

        // Posted to the main thread's handler, so the runnable can touch views.
        mHandler.post(runnable);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                // Resets the bar to 0 when the position equals the max exactly, as at the end of a
                // file.
                if (seekBar.getMax() == mediaPlayer.getCurrentPosition()) {
                    seekBar.setProgress(0);
                }
                TextView tv = (TextView) VideoPlayerAcitivity.this.findViewById(R.id.time);
                // Milliseconds are turned into whole seconds; for example 125000 ms over a 600000
                // ms file shows "02:05/10:00".
                String time = format(mediaPlayer.getCurrentPosition() / 1000) + "/" +
                              format(mediaPlayer.getDuration() / 1000);
                tv.setText(time);
                // Reschedules itself every 500 ms for as long as mediaPlayer is non-null;
                // onDestroy sets it to null, which ends the loop.
                mHandler.postDelayed(runnable, 500);
            }
        }
    };

    /**
     * Turns whole seconds into mm:ss, padding each part to two digits. For example 65 gives
     * "01:05"; 3725 gives "62:05", and minutes above 99 print with more digits.
     */
    public String format(int time) {
        String t = "";
        int minute = time / 60;
        int second = time % 60;
        if (minute < 10) {
            t += "0";
        }
        t += minute + ":";
        if (second < 10) {
            t += "0";
        }
        t += second;
        return t;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // onPause sets the manager back to null, so focus is requested again on each resume.
        if (m_amAudioManager == null) {
            m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            LogUtil.d(TAG, "---requestAudioFocus--");
            // Transient focus is requested for the music stream, which play also uses.
            m_amAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
            // On loss, focus is only abandoned; playback is not paused here.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
            }
        }
    };

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause()");
        super.onPause();

        // Playback pauses whenever the screen leaves the foreground, and the button shows the play
        // icon again.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbtn.setBackgroundResource(R.drawable.btn_play_video);
        }

        if (m_amAudioManager != null) {
            m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
            m_amAudioManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestory()");
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(headsetPlugReceiver);
        if (mediaPlayer != null) {
            // stop comes before release, and the field is set to null so the progress runnable
            // ends its loop.
            mediaPlayer.stop();
            flag = false;
            mediaPlayer.release();
            mediaPlayer = null;
        }
        System.gc();
    }

    private void registerHeadsetPlugReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headsetPlugReceiver, filter);
    }

    public class HeadsetPlugReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio about to switch to the speaker pauses playback and marks the headset as
            // unplugged.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                LogUtil.d(TAG, "ACTION_AUDIO_BECOMING_NOISY");
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playbtn.setBackgroundResource(R.drawable.btn_play_video);
                }
                mIsHeadsetPlugged = 0;
            } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                LogUtil.d(TAG, "android.intent.action.HEADSET_PLUG");
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);
                    // Headset plug broadcasts are sticky, so one arrives right after registration.
                    // With no headset, state 0 equals the initial 0 and returns here without a
                    // toast.
                    if (state == 0) {
                        if (state == mIsHeadsetPlugged) {
                            return;
                        }
                        LogUtil.d(TAG, "headset not connected");
                        Toast.makeText(context,
                                getString(R.string.hifi_headset_unpluged),
                                Toast.LENGTH_SHORT).show();
                        if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                playbtn.setBackgroundResource(R.drawable.btn_play_video);
                        }
                        mIsHeadsetPlugged = 0;
                    } else if (state == 1) {
                        LogUtil.d(TAG, "headset connected");
                        mIsHeadsetPlugged = 1;
                    }
                }
            }

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "Enter onKeyUp");
        switch (keyCode) {
            // The headset button toggles play and pause, the same as the play button.
            case KeyEvent.KEYCODE_HEADSETHOOK :
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playbtn.setBackgroundResource(R.drawable.btn_play_video);
                } else {
                    mediaPlayer.start();
                    progress();
                    playbtn.setBackgroundResource(R.drawable.btn_pause_video);
                }
                // true marks the key as handled, so it is not passed on.
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
