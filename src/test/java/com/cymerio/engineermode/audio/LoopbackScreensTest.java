package com.cymerio.engineermode.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The loopback screens: the HAL switches the audio path, the phone's sounds stay silent meanwhile. */
public class LoopbackScreensTest extends AudioRun {

    @Test
    public void electricSoundSilencesThePhoneAndNeedsAHeadsetToReceive() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        Activity screen = item(EngineerTest2.class, "Electric sound test");
        until(() -> dialog() == null);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, -1));
        tap("Receive");
        assertEquals("Plug in the headset", ShadowToast.getTextOfLatestToast());
        assertTrue(((Button) screen.findViewById(R.id.electric_sound_receive_button)).isEnabled());
        audio.setWiredHeadsetOn(true);
        tap("Receive");
        until(() -> dialog() == null);
        assertFalse(((Button) screen.findViewById(R.id.electric_sound_receive_button)).isEnabled());
        key(screen, KeyEvent.KEYCODE_BACK);
        until(screen::isFinishing);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, -1));
        assertFalse(AppFeature.LOOPBACK_IS_OPENED);
    }

    @Test
    public void oneLoopbackAtATime() throws Exception {
        Activity main = item(EngineerTest2.class, "Main microphone echo");
        until(() -> dialog() == null);
        assertTrue(AppFeature.LOOPBACK_IS_OPENED);
        // The main echo still holds the loopback when the sub echo is opened.
        item(EngineerTest2.class, "Sub microphone echo test");
        assertEquals("Another loopback test is running", ShadowToast.getTextOfLatestToast());
        assertFalse(screens.stream().anyMatch(screen -> screen instanceof SubEchoTest));
        assertTrue(AppFeature.LOOPBACK_IS_OPENED);
        main.finish();
        follow();
        until(() -> !AppFeature.LOOPBACK_IS_OPENED);
        assertEquals(SubEchoTest.class, item(EngineerTest2.class, "Sub microphone echo test").getClass());
        until(() -> dialog() == null);
        assertTrue(AppFeature.LOOPBACK_IS_OPENED);
    }

    @Test
    public void multiMicSelectsTheMicrophoneAndShowsAnError() throws Exception {
        features("BBK_MULTI_MIC_ECHO_SUPPORT");
        hal("multi_mic 0\tok", "multi_mic 2\tok");
        item(EngineerTest2.class, "Multi-microphone echo test");
        tap("Microphone 2");
        until(() -> dialog() == null);
        assertEquals(List.of("multi_mic 0", "multi_mic 2"), sent());
        assertEquals(0, shadowOf(app).getShownToasts().size());
        tap("Microphone 3");
        until(() -> dialog() == null);
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ktvSwitchesBetweenElectricAndEcho() throws Exception {
        features("BBK_KTV_SOUND_SUPPORT");
        Activity screen = item(EngineerTest2.class, "KTV sound test");
        until(() -> dialog() == null);
        tap("KTV echo test");
        until(() -> dialog() == null);
        key(screen, KeyEvent.KEYCODE_BACK);
        until(screen::isFinishing);
        assertEquals(List.of("startKTVElecTest", "exitKTVElecTest", "startKTVEchoTest", "exitKTVEchoTest"), sent());
    }

    @Test
    public void doubleSpeakerStopsTheSpeakerThatPlays() throws Exception {
        model("PD1619");
        Activity screen = item(EngineerTest2.class, "Dual speaker test");
        until(() -> dialog() == null);
        tap("Lower speaker");
        until(() -> dialog() == null);
        key(screen, KeyEvent.KEYCODE_BACK);
        until(screen::isFinishing);
        String wav = " 100 /system/res/sound/double-speaker.wav";
        assertEquals(List.of("double_speaker left" + wav, "double_speaker left_stop",
                "double_speaker right" + wav, "double_speaker right_stop"), sent());
    }
}
