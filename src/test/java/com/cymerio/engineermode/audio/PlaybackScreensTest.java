package com.cymerio.engineermode.audio;

import com.cymerio.engineermode.AudioHalShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.MediaPlayerReceiver;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.camera.others.PopCameraNoiseTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

/** The screens that play sound files on the speaker, the receiver or the headset. */
public class PlaybackScreensTest extends AudioRun {

    private File song(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (InputStream in = app.getResources().openRawResource(R.raw.speaker);
                FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    @Test
    public void musicPlaysTheSongsOfThePhone() throws Exception {
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/", "tone.wav");
        AudioPlayerActivity player = (AudioPlayerActivity) item(EngineerTest2.class, "Music playback test");
        until(() -> player.mediaPlayer != null && player.mediaPlayer.isPlaying());
        later(300);
        assertEquals("Playing: tone", ((TextView) player.findViewById(R.id.current_play)).getText().toString());
        player.findViewById(R.id.pause).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        // Unplugging the headset keeps paused music paused.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.next).performClick();
        until(() -> player.mediaPlayer.isPlaying());
    }

    @Test
    public void hifiFailsWithoutAHeadsetKey() {
        Activity player = item(EngineerTest2.class, "Hi-Fi playback test");
        Intent hifi = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.vivo.action.HIFI_APP_STATE_CHANGED".equals(intent.getAction()))
                .findFirst().get();
        assertEquals(1, hifi.getIntExtra("state", -1));
        later(10000);
        assertEquals("No headset key was pressed", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("hasError", false));
    }

    @Test
    public void popCameraNoiseListsOnlyItsFolder() throws Exception {
        features("BBK_CAMERA_POP_CLIB");
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/", "tone.wav");
        PopCameraNoiseTest player = (PopCameraNoiseTest) item(EngineerTest1.class, "Pop-up camera noise test 2");
        player.mThreadScanFile.join();
        idle();
        assertTrue(ReflectionHelpers.<java.util.List<String>>getField(player, "fileNames").isEmpty());
    }

    @Test
    public void leftSpeakerLoopsAtFullVolumeUntilBack() {
        features("BBK_LEFT_SPEAKER_SUPPORT");
        Activity screen = item(EngineerTest2.class, "Left speaker test");
        MediaPlayer player = ReflectionHelpers.getField(screen, "m_mpSpeakerPlayer");
        assertTrue(player.isPlaying() && player.isLooping());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(screen, KeyEvent.KEYCODE_BACK);
        assertFalse(player.isPlaying());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callScreensNeedTheirSoundFiles() {
        model("PD2001");
        item(EngineerTest1.class, "Screen receiver simulated call");
        assertEquals("Not found source music!", ShadowToast.getTextOfLatestToast());
        assertEquals(EngineerTest1.class, top().getClass());
        item(EngineerTest3.class, "Speaker THD test");
        assertEquals(EngineerTest3.class, top().getClass());
        assertEquals(2, shadowOf(app).getShownToasts().size());
    }

    @Test
    public void soundRecorderRecordsFiveSecondsAndPlaysThemBack() throws Exception {
        Activity screen = item(EngineerTest2.class, "Sound recording test");
        File recording = new File("/sdcard/factory_test.amr");
        if (recording.getParentFile().canWrite()) {
            until(() -> ReflectionHelpers.getField(screen, "mMediaRecorder") != null && recording.exists());
            later(5000);
            assertEquals("Playing the recording", ShadowToast.getTextOfLatestToast());
            later(5000);
            follow();
            assertTrue(screen.isDestroyed());
            assertFalse(recording.exists());
        } else {
            // A phone without its storage: the recorder cannot start.
            until(() -> "error!".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void fmOpensTheRadioAppOnTheChosenChannel() {
        item(EngineerTest2.class, "FM radio test");
        tap("101.0 MHz");
        Intent radio = otherApps.get(otherApps.size() - 1);
        assertEquals("com.quicinc.fmradio.FMRADIO_FACTORY_ACTIVITY", radio.getAction());
        assertEquals(101000, radio.getIntExtra("EM_FREQUENCY", 0));
    }

    @Test
    public void soundPickerWithoutRingtones() {
        Activity picker = open(new Intent(app, SoundPicker.class));
        assertTrue(texts(picker.getWindow().getDecorView()).contains("No ringtone found"));
    }

    @Test
    public void diffDbPlaysTheChosenFileOnTheChosenOutput() throws Exception {
        // The phone's sound files, in the folder the screen names (relative: the phone's root).
        File folder = new File("system/res/rs");
        song(folder, "qcom-rcv.wav");
        song(folder, "qcom-hf-9.5dB.wav");
        new File(folder, "notes.txt").createNewFile();
        try {
            Activity screen = item(EngineerTest3.class, "Sound level difference test");
            Spinner files = screen.findViewById(R.id.db_file_choose);
            assertEquals(2, files.getCount());
            assertEquals("qcom-hf-9.5dB.wav", files.getSelectedItem());
            int volume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            tap("Receiver");
            assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
            assertFalse(audio.isSpeakerphoneOn());
            MediaPlayer player = ReflectionHelpers.getField(screen, "mMediaPlayer");
            assertTrue(player.isPlaying());
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            later(1000);
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            assertEquals("normal", AudioHalShadow.parameter("engineer_mode"));
        } finally {
            for (File file : folder.listFiles()) {
                file.delete();
            }
            folder.delete();
            folder.getParentFile().delete();
            folder.getParentFile().getParentFile().delete();
        }
    }

    @Test
    public void handsFreeEchoRecordsTheCallAndPlaysItBack() throws Exception {
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.engineer_verify_test));
        tap(app.getString(R.string.verify_tab_2));
        Activity screen = tap("Hands-free echo");
        Intent call = otherApps.get(otherApps.size() - 1);
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:112", call.getDataString());
        assertTrue(call.getBooleanExtra("android.telecom.extra.START_CALL_WITH_SPEAKERPHONE", false));
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "OFFHOOK"));
        until(() -> ReflectionHelpers.getField(screen, "mMediaRecorder") != null);
        later(8000);
        assertEquals(null, ReflectionHelpers.getField(screen, "mMediaRecorder"));
        tap("Play the recording");
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(screen, "m_mpSpeakerPlayer").isPlaying());
        new File("/sdcard/factory_test_handfreeecho.amr").delete();
    }

    @Test
    public void mediaPlayerReceiverPlaysOnTheAskedOutputUntilStopped() throws Exception {
        File tone = song(Environment.getExternalStorageDirectory(), "tone.wav");
        SystemProperties.set("ro.config.hifi_config_state", "2");
        ComponentName receiver = new ComponentName(app, MediaPlayerReceiver.class);
        int level = ReflectionHelpers.getStaticField(MediaPlayerReceiver.class, "mCurrentVol");
        try {
            broadcast(new Intent().setComponent(receiver).putExtra("action", "start")
                    .putExtra("path", tone.getPath()).putExtra("output", "speaker"));
            until(() -> {
                MediaPlayer player = ReflectionHelpers.getStaticField(MediaPlayerReceiver.class, "mMediaPlayer");
                return player != null && player.isPlaying();
            });
            assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
            assertTrue(audio.isSpeakerphoneOn());
            broadcast(new Intent().setComponent(receiver).putExtra("action", "stop"));
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertFalse(audio.isSpeakerphoneOn());
            List<Intent> hifi = shadowOf(app).getBroadcastIntents().stream()
                    .filter(intent -> "com.vivo.action.HIFI_APP_STATE_CHANGED".equals(intent.getAction()))
                    .collect(Collectors.toList());
            assertEquals(List.of(1, 0), hifi.stream().map(intent -> intent.getIntExtra("state", -1))
                    .collect(Collectors.toList()));
        } finally {
            // The receiver's statics live for the process: put them back.
            ReflectionHelpers.setStaticField(MediaPlayerReceiver.class, "mAudioManager", null);
            ReflectionHelpers.setStaticField(MediaPlayerReceiver.class, "mCurrentVol", level);
        }
    }
}
