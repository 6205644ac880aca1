/*
 * Reports whether a wired headset is present: "ok" when AudioManager says one is connected,
 * otherwise "error"; the message text is ignored.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.media.AudioManager;

import com.cymerio.engineermode.utils.LogUtil;

public class WiredHeadsetStatus {
    private final static String TAG = "WiredHeadsetStatus";

    private Context mContext;
    public WiredHeadsetStatus(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        // The audio service is fetched on each call, so the answer reflects the headset state at
        // the time of the command.
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager.isWiredHeadsetOn()) {
            LogUtil.d(TAG, "headset_state on");
            return "ok";
        } else {
            LogUtil.d(TAG, "headset_state exception");
            return "error";
        }
    }
}
