/*
 * Plays audio files as a test screen. onCreate lists tracks from the media content provider, then
 * a background scan of storage roots appends more, and the first track found starts playing. Every
 * track change goes through playMusic, which starts a PlayThread that resets and prepares the
 * shared MediaPlayer under mPlayLock, then starts the 200 ms mPositionRefresh loop on mHandler
 * that drives the seek bar and time labels. The pause button, focus loss, headset keys and
 * noisy-audio broadcasts all go through doPauseResume. Launched with the hifi extra set to 1, it
 * announces HiFi state by broadcast and requires a headset key press within ten seconds; in every
 * mode onPause finishes the activity.
 */
package com.cymerio.engineermode.audio;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaFile;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.RepeatingImageButton;
import com.cymerio.engineermode.utils.StorageManagerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class AudioPlayerActivity extends ListActivity {

    private final static String TAG = "AudioPlayerActivity";
    /**
     * Action of the broadcast sent with state 1 in onCreate and state 0 in onPause when hifistate
     * is 1.
     */
    protected final String HIFI_APP_STATE_CHANGED = "com.vivo.action.HIFI_APP_STATE_CHANGED";
    protected AudioManager m_amAudioManager;
    protected TextView mCurrentPlay;
    protected TextView mCurrentTime;
    protected TextView mTotalTime;
    /**
     * Parallel lists: index i of filePaths is the file for title i of fileNames and for row i of
     * the list. Entries are only appended, by prepareList and by scan results posted to the main
     * thread.
     */
    protected List<String> filePaths = new ArrayList<String>();
    protected List<String> fileNames = new ArrayList<String>();
    /**
     * Shared by PlayThread and the UI and reset for each track. The error listener and
     * stopPlayback release it and set it to null, and PlayThread creates a new one when it finds
     * null.
     */
    protected MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Index of the most recently selected track; PlayThread compares its own index against this to
     * drop stale requests.
     */
    protected int currentIndex = 0;
    protected SeekBar seekBar;
    /**
     * True while the user drags the seek bar, so mPositionRefresh stops overwriting the thumb
     * position.
     */
    protected boolean mSeeking = false;
    /**
     * Track length in milliseconds from the prepared player; it is also the seek bar maximum, so
     * bar progress is a position in ms.
     */
    protected int mDuration;
    protected boolean paused;
    protected RepeatingImageButton mPrevButton;
    protected ImageButton mPauseButton;
    protected RepeatingImageButton mNextButton;
    Button mLeftHiFi;
    Button mRightHiFi;
    protected ImageView mHiFiView;
    /**
     * Equals 1 when the launching intent's hifi extra is 1; that value turns on the HiFi
     * broadcasts, the ten-second headset check and closing on unplug.
     */
    protected int hifistate;
    /**
     * Set by a headset hook or play/pause key release. In HiFi mode the test fails if it is still
     * false when the check fires or the activity pauses.
     */
    protected boolean mHeadsetState = false;
    protected Handler mHandler = new Handler();
    protected final BroadcastReceiver mReceiver = new MyBroadcastReceiver();
    protected final BroadcastReceiver mReceiver2 = new MyMediaBroadcastReceiver();
    protected Thread mThreadScanFile = null;
    /**
     * Serializes PlayThread bodies so only one stop/reset/prepare/start sequence runs on
     * mediaPlayer at a time.
     */
    private final Object mPlayLock = new Object();
    /**
     * Fires ten seconds after onResume in HiFi mode. If no headset key has been seen, it returns a
     * canceled result with a hasError extra and closes. Setting mHeadsetState to true stops
     * onPause from reporting the same failure a second time.
     */
    protected Handler mHeadsetCheckHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "mHeadsetState: " + mHeadsetState);
            if (!mHeadsetState) {
                mHeadsetState = true;
                Intent intent = new Intent();
                intent.putExtra("hasError", true);
                setResult(RESULT_CANCELED, intent);
                Toast.makeText(AudioPlayerActivity.this, R.string.no_key_media, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };
    /**
     * Shared formatter writing into sFormatBuilder; because a Formatter appends, makeTimeString
     * clears the builder before each use.
     */
    protected static StringBuilder sFormatBuilder = new StringBuilder();
    protected static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * Argument slots reused by every makeTimeString call.
     */
    protected static final Object[] sTimeArgs = new Object[5];

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.audio_player);
        // Lets the screen show above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LogUtil.d(TAG, "---requestAudioFocus--");

        mPrevButton = (RepeatingImageButton) findViewById(R.id.prev);
        mPrevButton.setOnClickListener(mPrevListener);
        // Holding prev or next calls the repeat listener every 260 ms.
        mPrevButton.setRepeatListener(mRewListener, 260);
        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(mPauseListener);
        mNextButton = (RepeatingImageButton) findViewById(R.id.next);
        mNextButton.setOnClickListener(mNextListener);
        mNextButton.setRepeatListener(mFfwdListener, 260);
        mLeftHiFi = (Button) findViewById(R.id.left_hifi);
        mLeftHiFi.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // sendMessage returns a reply string, and only the exact reply ok counts as a
                // successful channel switch.
                if (AppFeature.sendMessage("switch_hifi L").equals("ok"))
                    Toast.makeText(AudioPlayerActivity.this, R.string.switch_to_left_hifi, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(AudioPlayerActivity.this, R.string.switch_failed, Toast.LENGTH_SHORT).show();
            }

        });

        mRightHiFi = (Button) findViewById(R.id.right_hifi);
        mRightHiFi.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (AppFeature.sendMessage("switch_hifi R").equals("ok"))
                    Toast.makeText(AudioPlayerActivity.this, R.string.switch_to_right_hifi, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(AudioPlayerActivity.this, R.string.switch_failed, Toast.LENGTH_SHORT).show();
            }

        });

        mCurrentTime = (TextView) findViewById(R.id.currenttime);
        mTotalTime = (TextView) findViewById(R.id.totaltime);
        mCurrentPlay = (TextView) findViewById(R.id.current_play);
        mHiFiView = (ImageView) findViewById(R.id.hifi);

        // The HiFi indicator is hidden on builds without HiFi support.
        if (!AppFeature.BBK_HIFI_SUPPORT) {
            mHiFiView.setVisibility(View.GONE);
        }

        // A missing extra gives 0, which is the normal player mode.
        hifistate = getIntent().getIntExtra("hifi", 0);
        LogUtil.d(TAG, "hifistate: " + hifistate);

        // Tells the audio effects receiver that this package started HiFi playback; onPause sends
        // the matching state 0.
        if (hifistate == 1) {
            Intent intentHifi = new Intent(HIFI_APP_STATE_CHANGED);
            intentHifi.setComponent(new ComponentName("com.vivo.audiofx", "com.vivo.audiofx.AudioFxIntentReceiver"));
            intentHifi.putExtra("state", 1);
            intentHifi.putExtra("android.media.extra.PACKAGE_NAME", "com.cymerio.engineermode");
            sendBroadcast(intentHifi);
        }

        seekBar = (SeekBar) findViewById(R.id.progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            // Only drags by the user seek. setProgress calls from the refresh loop arrive with
            // fromuser false and are ignored, so the player is not sent back to where it already
            // is.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                if (!fromuser) {
                    return;
                }

                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }
        });

        // Provider tracks are listed first so playback can start at once; scanAudio then adds
        // files not already listed.
        prepareList();
        scanAudio();
    }

    /** Called when the activity is about to become visible. */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        // The indicator, and on double-HiFi builds the left/right channel buttons, reflect the
        // mode chosen at launch.
        if (hifistate == 1) {
            mHiFiView.setImageResource(R.drawable.hifi_select_normal);
            if (AppFeature.BBK_DOUBLE_HIFI_SUPPORT) {
                mLeftHiFi.setVisibility(View.VISIBLE);
                mRightHiFi.setVisibility(View.VISIBLE);
            }
        } else {
            mHiFiView.setImageResource(R.drawable.hifi_normal);
        }

        // Receivers are registered here and unregistered in onPause, which keeps the registrations
        // balanced across each resume.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mReceiver, mFilter);

        IntentFilter mFilter2 = new IntentFilter();
        mFilter2.addAction(Intent.ACTION_MEDIA_EJECT);
        mFilter2.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mFilter2.addAction(Intent.ACTION_MEDIA_SHARED);
        // Storage broadcasts carry a file: data URI, so the filter needs this scheme to match
        // them.
        mFilter2.addDataScheme("file");
        registerReceiver(mReceiver2, mFilter2);

        if (mThreadScanFile != null && mThreadScanFile.isAlive())
            mThreadScanFile.interrupt();

        // Starts the ten-second window in which a headset key must be pressed.
        if (hifistate == 1)
            mHeadsetCheckHandler.sendEmptyMessageDelayed(0, 10000);
    }

    /** Called when the activity is about to stop. */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        int mHifiStateDefault = Settings.System.getInt(getContentResolver(), "hifi_settings_music", 0);
        LogUtil.d(TAG, "mHifiStateDefault: " + mHifiStateDefault);
        if (mHifiStateDefault == 0) {
            Settings.System.putInt(getContentResolver(), "hifi_settings_music", 0);
        }
        // Stops the position refresh loop before the player is paused.
        mHandler.removeCallbacksAndMessages(null);
        Intent intentHifi = null;
        // Sends state 0 to close the HiFi session announced in onCreate.
        if (hifistate == 1) {
            Intent intentHifi1 = new Intent(HIFI_APP_STATE_CHANGED);
            intentHifi = intentHifi1;
            intentHifi.setComponent(new ComponentName("com.vivo.audiofx", "com.vivo.audiofx.AudioFxIntentReceiver"));
            intentHifi.putExtra("state", 0);
            intentHifi.putExtra("android.media.extra.PACKAGE_NAME", "com.cymerio.engineermode");
            sendBroadcast(intentHifi);
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mPauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
        unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiver2);
        if (m_amAudioManager != null) {
            m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
        }

        // Pausing before any headset key arrived counts as a failed HiFi test, so the pending
        // check is removed and the error result is set here instead.
        if (hifistate == 1 && !mHeadsetState) {
            mHeadsetCheckHandler.removeMessages(0);
            mHeadsetState = true;
            Intent intent = new Intent();
            intent.putExtra("hasError", true);
            setResult(RESULT_CANCELED, intent);
            Toast.makeText(this, R.string.no_key_media, Toast.LENGTH_SHORT).show();
        }
        // Every pause ends the activity, so the screen never survives leaving the foreground; the
        // player is then released in onDestroy.
        finish();

    }

    /**
     * Formats a duration in seconds with the short or long resource pattern, switching at one
     * hour. All five values are supplied so the pattern can pick any of them. For 3725 s the long
     * pattern is used with hours 1, total minutes 62, minutes 2, total seconds 3725 and seconds 5.
     */
    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Updates the title and time labels and returns the delay in ms until the next useful redraw.
     * mPositionRefresh and doPauseResume don't use the returned value; the loop reposts itself
     * every 200 ms.
     */
    protected long refreshNow() {
        long pos = mediaPlayer.getCurrentPosition();
        if (pos >= 0 && mDuration > 0) {
            mCurrentPlay.setText(getString(R.string.current_play_prefix) + fileNames.get(currentIndex));
            mCurrentTime.setText(makeTimeString(this, pos / 1000));
            mTotalTime.setText(makeTimeString(this, mDuration / 1000));

            // While paused, the current time blinks by toggling its visibility, and 500 ms is
            // returned as the blink period.
            if (!mediaPlayer.isPlaying()) {
                mCurrentTime.setVisibility(mCurrentTime.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                return 500;
            } else {
                mCurrentTime.setVisibility(View.VISIBLE);
            }
        } else {
            // With no position or duration yet, a placeholder time is shown and the bar is set to
            // 1000.
            mCurrentTime.setText("--:--");
            seekBar.setProgress(1000);
        }

        // calculate the number of milliseconds until the next full second,
        // so the counter can be updated at just the right time
        long remaining = 1000 - (pos % 1000);

        // approximate how often we would need to refresh the slider to
        // move it smoothly
        int width = seekBar.getWidth();

        // A bar that has not been laid out has width 0; 320 is used instead so the division below
        // never divides by zero.
        if (width == 0) width = 320;
        // Track time per pixel of bar. For position 12345 ms, remaining is 655. A 200000 ms track
        // on a 320 px bar gives 625, which is below 655, so 625 is returned. Results are at least
        // 20 ms and never exceed the wait to the next whole second.
        long smoothrefreshtime = mDuration / width;

        if (smoothrefreshtime > remaining) return remaining;
        if (smoothrefreshtime < 20) return 20;
        return smoothrefreshtime;
    }

    protected void setPauseButtonImage() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            mPauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    protected void doPauseResume() {
        // Does nothing without a player or with an empty track list.
        if (mediaPlayer == null || filePaths.size() <= 0) return;

        if (mediaPlayer.isPlaying()) {
            // Focus is given up while paused and requested again as a transient gain before
            // playback resumes.
            m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
            mediaPlayer.pause();
            LogUtil.d(TAG, "stop MediaPlay..");
        } else {
            m_amAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mediaPlayer.start();
            LogUtil.d(TAG, "start MediaPlay..");
        }

        // Redraws the labels at once rather than waiting for the next refresh tick.
        refreshNow();
        setPauseButtonImage();
    }

    protected View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };

    protected View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
            preMusic();
        }
    };

    protected View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            nextMusic();
        }
    };

    protected RepeatingImageButton.RepeatListener mRewListener = new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
        }
    };

    protected RepeatingImageButton.RepeatListener mFfwdListener = new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row position equals list index because the adapter is built on fileNames.
        currentIndex = position;
        playMusic(currentIndex);
        super.onListItemClick(l, v, position, id);
    }

    protected void prepareList() {
        LogUtil.d(TAG, "prepareList father");

        try {
            // The cursor is sorted by the provider's title key, and the title and data columns
            // give each row's name and file path. A null cursor or a missing column throws and is
            // caught, which keeps whatever rows were added before the failure.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, "title_key");
            if (cursor.moveToFirst()) {
                fileNames.add(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                filePaths
                        .add(cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
            }
            while (cursor.moveToNext()) {
                fileNames.add(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                filePaths
                        .add(cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (int i = 0; i <= fileNames.size() - 1; i++) {
            LogUtil.d(TAG, "fileNames = " + fileNames + "   filePaths = " + filePaths);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                AudioPlayerActivity.this, android.R.layout.simple_list_item_1,
                fileNames);
        setListAdapter(adapter);

        // Autoplays the first provider track when there is one.
        if (filePaths.size() >= 1) {
            currentIndex = 0;
            playMusic(currentIndex);
        }
    }

    /**
     * Loads and starts one track off the UI thread. A request whose index is no longer
     * currentIndex when it gets the lock returns without touching the player, so rapid prev/next
     * presses end on the last selection. From index 0, two quick next presses start threads for 1
     * and 2, and thread 1 returns if it locks after currentIndex has become 2.
     */
    protected class PlayThread extends Thread {
        int mIndex = 0;

        public PlayThread(int index) {
            mIndex = index;
        }

        public void run() {
            // Focus is requested before taking the lock, including for requests that turn out to
            // be stale.
            m_amAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            synchronized (mPlayLock) {
                if (mIndex != currentIndex) {
                    return;
                }
                try {
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }
                    // Stop and reset return the player to its idle state so a new data source can
                    // be set.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();

                    // The file is opened here and its descriptor is handed to the player; a
                    // missing file throws into the catch below.
                    FileInputStream fis = new FileInputStream(new File(filePaths.get(mIndex)));
                    mediaPlayer.setDataSource(fis.getFD());
                    // The synchronous prepare blocks this worker thread, not the UI, until the
                    // duration is known.
                    mediaPlayer.prepare();
                    mDuration = mediaPlayer.getDuration();
                    seekBar.setMax(mDuration);
                    seekBar.setProgress(0);

                    mediaPlayer.start();
                    // Button image changes must run on the UI thread.
                    runOnUiThread(new Runnable() {

                        public void run() {
                            mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                        }
                    });
                    // Restarts the position refresh loop that playMusic cleared.
                    mHandler.postDelayed(mPositionRefresh, 200);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            // At the end of a track, playback advances to the next one and wraps
                            // to the first.
                            nextMusic();
                        }
                    });

                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // On a player error, the instance is released and set to null and the
                            // refresh loop stops; the next PlayThread creates a new player.
                            mediaPlayer.release();
                            mediaPlayer = null;
                            mHandler.removeCallbacksAndMessages(null);
                            return false;
                        }
                    });

                    LogUtil.d(TAG, "Start to play...");
                } catch (Exception e) {
                    // Any failure while loading shows an error toast and placeholder labels for
                    // the selected title.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.post(new Runnable() {

                        public void run() {
                            Toast.makeText(AudioPlayerActivity.this, R.string.music_player_error, Toast.LENGTH_SHORT).show();
                            mCurrentPlay.setText(getString(R.string.current_play_prefix) +
                                    fileNames.get(currentIndex));
                            mCurrentTime.setText("--:--");
                            mTotalTime.setText("--:--");
                            seekBar.setProgress(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }
    }

    protected void playMusic(int i) {
        // Cancels pending refreshes from the previous track before the new thread restarts them.
        mHandler.removeCallbacksAndMessages(null);

        if (filePaths.size() <= 0) return;

        PlayThread playThread = new PlayThread(i);
        playThread.start();
    }

    protected void nextMusic() {
        // Wraps around: with 3 tracks, index 2 advances to 0.
        currentIndex++;
        if (currentIndex >= filePaths.size()) {
            currentIndex = 0;
        }
        playMusic(currentIndex);
    }

    public void preMusic() {
        // From index 0 the selection wraps to the last track. On an empty list this gives -1, and
        // playMusic returns without playing.
        currentIndex--;
        if (currentIndex <= -1) {
            currentIndex = filePaths.size() - 1;
        }
        playMusic(currentIndex);
    }

    //停止播音乐
    protected void stopPlayback() {
        // Callbacks are removed before release so no refresh touches a released player.
        mHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    protected Runnable mPositionRefresh = new Runnable() {

        public void run() {

            // Skips bar updates while the user drags, without a player, or before a duration is
            // known, but keeps rescheduling itself.
            if (mediaPlayer != null && !mSeeking && mDuration != 0) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                refreshNow();
            }
            // Clearing the queue before reposting leaves a single pending refresh even if run was
            // posted more than once.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(mPositionRefresh, 200);

        }
    };

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        stopPlayback();
        if (m_amAudioManager != null) {
            m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        super.onDestroy();
    }

    protected AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
            // Permanent and transient loss both give up focus and go through doPauseResume, which
            // pauses a playing track; other focus changes are ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
                    doPauseResume();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "Enter onKeyUp");
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // A key release marks the headset as working for the HiFi check and also toggles
                // playback.
                mHeadsetState = true;
                doPauseResume();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "MyBroadcastReceiver: " + action);

            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // A missing "state" extra defaults to 0 and is treated as unplugged. In HiFi mode
                // the test screen closes. Otherwise playing music is paused.
                int plugStat = intent.getIntExtra("state", 0);
                LogUtil.d(TAG, "headset plug state: " + plugStat);
                if (plugStat == 0) {
                    Toast.makeText(AudioPlayerActivity.this, getString(R.string.hifi_headset_unpluged), Toast.LENGTH_SHORT).show();
                    if (hifistate == 1)
                        finish();
                    else if (mediaPlayer != null && mediaPlayer.isPlaying())
                        doPauseResume();
                }
            }
        }
    }

    protected class MyMediaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "MyMediaBroadcastReceiver: " + action);
            // Listed files may sit on removed or shared storage, so the screen closes instead of
            // keeping paths that may no longer exist.
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_SHARED)) {
                LogUtil.d(TAG, "USB STATUS CHANGED");
                Toast.makeText(AudioPlayerActivity.this, getString(R.string.usb_status_changed), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Scanning runs on its own thread, and results reach the lists only through posts to mHandler.
     */
    protected void scanAudio() {
        LogUtil.d(TAG, "scanAudio father");
        Runnable scanFileRunnable = new scanRunnable();
        mThreadScanFile = new Thread(scanFileRunnable);
        mThreadScanFile.start();
        return;
    }

    protected class scanRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.d(TAG, "start Scan Audio File ");
            // The storage root reported by StorageManagerHandler is scanned first, then the
            // platform external storage directory, each when non-null.
            String internalSd = StorageManagerHandler.getExternalStorageDirectory(AudioPlayerActivity.this);
            if (internalSd != null) {
                startScanAudioFile(new File(internalSd));
            }

            File externalSd = Environment.getExternalStorageDirectory();
            if (externalSd != null) {
                startScanAudioFile(externalSd);
            }
            LogUtil.d(TAG, "Scan Audio File end");
        }
    }

    /**
     * Looks at files directly in SDCard and in its immediate subdirectories, not deeper. Matches
     * are gathered in local lists and appended in one post to the main thread. size is the list
     * length before the scan; if it was 0, the first added track starts playing, so autoplay
     * happens here only when nothing was listed yet.
     */
    public void startScanAudioFile(File SDCard) {
        List<String> tfilePaths = new ArrayList<String>();
        List<String> tfileNames = new ArrayList<String>();

        int size = fileNames.size();
        File files[] = SDCard.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (isAudioFile(file.getName(), file.getPath()))) {
                    tfilePaths.add(file.getPath());
                    tfileNames.add(file.getName());
                } else if (file.isDirectory()) {
                    File subFiles[] = file.listFiles();
                    if (subFiles == null) {
                        LogUtil.d(TAG, "subFiles is null:" + file.getName());
                    } else {
                        for (File subFile : subFiles) {
                            if (subFile.isFile() && (isAudioFile(subFile.getName(), file.getPath()))) {
                                tfilePaths.add(subFile.getPath());
                                tfileNames.add(subFile.getName());
                            }
                        }
                    }
                }
            }
        }
        if (tfileNames.size() > 0) {
            final List<String> tfileNames1 = tfileNames;
            final List<String> tfilePaths1 = tfilePaths;
            final int size1 = size;
            mHandler.post(new Runnable() {

                public void run() {
                    for (int i = 0; i < tfileNames1.size(); i++) {
                        filePaths.add(tfilePaths1.get(i));
                        fileNames.add(tfileNames1.get(i));
                        LogUtil.d(TAG, "tfilePaths = " + tfilePaths1.get(i) + "   tfileNames = " + tfileNames1.get(i));
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(AudioPlayerActivity.this, android.R.layout.simple_list_item_1,
                            fileNames);
                    setListAdapter(adapter);

                    if (size1 == 0) {
                        currentIndex = 0;
                        playMusic(currentIndex);
                    }

                }
            });
        }
    }

    /**
     * Accepts a file whose name has an extension, whose full path isn't already listed, and whose
     * name the platform MediaFile tables map to an audio file type. Any exception counts as not
     * audio.
     */
    protected boolean isAudioFile(String file, String path) {
        try {
            String temp;
            int pos = file.lastIndexOf(".");

            // A dot position below 1 rejects names without a dot and names whose only dot comes
            // first, such as .mp3.
            if (pos < 1)
                return false;

            temp = file.substring(pos);

            if (temp == null)
                return false;

            // Top-level files pass their own path, which already ends with the name. Subdirectory
            // entries pass the directory path, so the name is joined on: dir and song.mp3 become
            // dir/song.mp3.
            if (!path.endsWith(file))
                path = path + "/" + file;

            // Skips files already listed by the provider or by an earlier scan.
            if (filePaths.contains(path)) return false;

            String mimeType = MediaFile.getMimeTypeForFile(path);
            int nFileType = MediaFile.getFileTypeForMimeType(mimeType);

            if (MediaFile.isAudioFileType(nFileType)) {
                LogUtil.d(TAG, "path: " + path);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
