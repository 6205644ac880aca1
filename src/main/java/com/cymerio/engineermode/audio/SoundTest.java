/*
 * Provides static start/exit pairs that switch the device into and out of several audio test
 * modes, plus two speakerld commands sent through SpeakerLeakTest. Each pair chooses between two
 * mechanisms based on AUDIO_FTM. When it is set, the echo, receive and send tests send AT command
 * strings through ATcommand, and their exits wait 100 ms. Otherwise every test writes a
 * SET_LOOPBACK_TYPE value through AudioSystem.setParameters, and every exit writes 0. The KTV
 * tests use AudioSystem in both branches, adding an AppFeature.sendMessage call when AUDIO_FTM is
 * set. Callers are expected to follow each start with its matching exit.
 */
package com.cymerio.engineermode.audio;

import android.content.Context;
import android.media.AudioSystem;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.socketcommand.SpeakerLeakTest;
import com.cymerio.engineermode.utils.ATcommand;

public class SoundTest {
    private static String TAG = "SoundTest";
    /**
     * Evaluated once at class load. It is true for any solution string other than the compared
     * literal, including null, because equals is called on the literal.
     */
    private static final boolean AUDIO_FTM = !"MTK".equals(AppFeature.getSolution());
    public static void startMainEchoTest() {
        if (AUDIO_FTM) {
            // The AT strings and loopback values are passed as written and are not built from any
            // input.
            new ATcommand().send("AT+EALT=1,1");
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=1");
        }
    }

    public static void exitMainEchoTest() {
        if (AUDIO_FTM) {
            new ATcommand().send("AT+EALT=0,1");
            // Only the AT branch pauses for 100 ms after exiting.
            AppFeature.sleep(100);
        } else {
            // Every non-AT exit writes the same value 0, so on this branch the exit methods have
            // identical effects.
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        }
    }

    public static void startSubEchoTest() {
        if (AUDIO_FTM) {
            new ATcommand().send("AT+EALT=1,2");
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=3");
        }
    }

    public static void exitSubEchoTest() {
        if (AUDIO_FTM) {
            new ATcommand().send("AT+EALT=0,2");
            AppFeature.sleep(100);
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        }
    }

    public static void startReceiveTest() {
        if (AUDIO_FTM) {
            new ATcommand().send("AT+BKMT=0,1");
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=2,1");
        }
    }

    public static void exitReceiveTest() {
        if (AUDIO_FTM) {
            new ATcommand().send("AT+BKMT=0,0");
            AppFeature.sleep(100);
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        }
    }

    public static void startSendTest() {
        if (AUDIO_FTM) {
            new ATcommand().send("AT+BKMT=1,1");
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=1,2");
        }
    }

    public static void exitSendTest() {
        if (AUDIO_FTM) {
            new ATcommand().send("AT+BKMT=1,0");
            AppFeature.sleep(100);
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        }
    }

    public static void startKTVElecTest() {
        if (AUDIO_FTM) {
            // The order differs between the two KTV tests. Here the parameter is set before the
            // message, while startKTVEchoTest sends the message first. Both exits send the message
            // before resetting to 0.
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=5");
            AppFeature.sendMessage("startKTVElecTest");
        } else {
            // The values 4 and 5 are swapped between branches: Elec uses 5 when AUDIO_FTM is set
            // and 4 otherwise, and Echo does the reverse.
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=4");
        }
    }

    public static void exitKTVElecTest() {
        if (AUDIO_FTM) {
            AppFeature.sendMessage("exitKTVElecTest");
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        }
    }

    public static void startKTVEchoTest() {
        if (AUDIO_FTM) {
            AppFeature.sendMessage("startKTVEchoTest");
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=4");
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=5");
        }
    }

    public static void exitKTVEchoTest() {
        if (AUDIO_FTM) {
            AppFeature.sendMessage("exitKTVEchoTest");
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        } else {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
        }
    }

    public static void setDefaultVoice(Context mContext){
        // A new SpeakerLeakTest is built for each call. restoreDefaultVoice sends the same command
        // with 0 in place of 3.
        new SpeakerLeakTest(mContext).command("speakerld 3");
    }

    public static void restoreDefaultVoice(Context mContext){
        new SpeakerLeakTest(mContext).command("speakerld 0");
    }
}
