/*
 * Runs the FM radio test from text commands: turning it on at a volume and frequency, turning it
 * off, and sampling signal strength. The FmRadio object and the saved music volume are static, so
 * all instances share them and they persist between commands; "fmradio_on" sets them,
 * "fmradio_rssi" needs the radio it created, and "fmradio_off" releases the radio and restores the
 * saved volume.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.media.AudioManager;

import com.cymerio.engineermode.fm.FmRadio;
import com.cymerio.engineermode.utils.LogUtil;

public class FmLauncher{
    private Context mContext;
    private static final String LOGTAG = "FmLauncher";
    private static FmRadio mFmRadio = null;
    /**
     * -1 means no volume is saved; otherwise it holds the music stream volume from before the
     * first fmradio_on since the last fmradio_off.
     */
    private static int mCurrMusicVoice = -1;

    public FmLauncher(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String resp;
        if (msg.contains("fmradio_on")) {
            resp = fmOn(msg,mContext);
        } else if (msg.contains("fmradio_off")) {
            resp = fmOff(msg,mContext);
        } else if (msg.contains("fmradio_rssi")) {
            resp = getRssi(msg,mContext);
        } else {
            resp = "error command!";
        }
        return resp;
    }

    private String fmOn(String msg, Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            return "get mAudioManager error!!";
        }
        boolean mFMOn = false;
        try {
            // mAudioManager.getParameters() tells whether FM is already open.
            mFMOn = mAudioManager.getParameters("fm_status").contains("1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the parameter query throws, for instance on a null result, mFMOn stays false and the
        // test goes on.
        LogUtil.d(LOGTAG, "mFMOn: " + mFMOn);

        if (mFMOn) {
            return "fm already on!!";
        }
        boolean headset_state = mAudioManager.isWiredHeadsetOn();

        LogUtil.d(LOGTAG, "headset_state = " + headset_state);
        if (!headset_state) {
            return "no headset Plug in";
        }

        // Expected form is "fmradio_on,<volume percent>,<frequency>", e.g. "fmradio_on,50,98500";
        // another field count replies "parameter error!", and a non-numeric field makes parseInt
        // throw out of command.
        String[] elements = msg.split(",");

        if (elements != null && elements.length == 3) {
            int musicVoice = Integer.parseInt(elements[1]);
            LogUtil.d(LOGTAG, "musicVoice:" + musicVoice);
            int frequency = Integer.parseInt(elements[2]);
            LogUtil.d(LOGTAG, "frequency:" + frequency);
            // Bounds are inclusive, so 87000 and 108000 are both accepted.
            if (frequency < 87000 || frequency > 108000) {
                return "frequency error!";
            }
            // Saved only once, so repeated fmradio_on calls keep the volume from before the first,
            // which fmradio_off restores.
            if (mCurrMusicVoice < 0) {
                mCurrMusicVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Integer math scales the percent to the stream maximum; with a maximum of 15 and 50
            // percent, 15*50/100 = 7.
            int transmitVoice = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * musicVoice / 100;
            LogUtil.d(LOGTAG, "transmitVoice:" + transmitVoice);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, transmitVoice, 0);

            // The radio is built with the first call's frequency; later calls reuse it and rely on
            // tune to change frequency.
            if (mFmRadio == null) {
                mFmRadio = new FmRadio(mContext, frequency);
            }

            // If fmOn fails, the volume and mode set above stay until fmradio_off.
            if (!mFmRadio.fmOn()) {
                return "error";
            }
            mFmRadio.tune(frequency);
        } else {
            return "parameter error!";
        }

        return "ok";
    }

    private String fmOff(String msg, Context context) {
        if (mFmRadio != null) {
            mFmRadio.fmOff();
            mFmRadio = null;
        }
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mCurrMusicVoice >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrMusicVoice, 0);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Clearing to -1 lets the next fmradio_on save the volume afresh.
            mCurrMusicVoice = -1;
        }
        return "ok";
    }

    /**
     * Replies with five readings joined by commas, e.g. "40,41,40,39,40"; an exception replaces
     * the whole reply with "error:" and its message.
     */
    private String getRssi(String msg, Context context) {
        // The radio exists only after an fmradio_on that passed the headset and parameter checks.
        if (mFmRadio == null) {
            return "error";
        }
        String rssi = "error";
        try {
            int value = mFmRadio.getRssi();
            rssi = String.valueOf(value);
            int index = 0;
            while (index < 4) {
                value = mFmRadio.getRssi();
                rssi = rssi + "," + value;
                index++;
            }
        } catch (Exception ex) {
            rssi = "error:" + ex.getMessage();
        }
        return rssi;
    }
}
