package com.cymerio.engineermode.audio;

import com.cymerio.engineermode.AudioHalShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.media.AudioFormat;
import android.hardware.SensorManager;
import android.view.KeyEvent;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.CalibrateTestRecovery;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** The screens that measure through the audio HAL or the engineer-mode HAL and give a verdict. */
public class MeasureScreensTest extends AudioRun {

    private int result(String key) {
        return app.getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    private List<String> shown() {
        return texts(top().getWindow().getDecorView());
    }

    /**
     * The air tightness sound plays (1 s) while the microphone records it to the phone's storage
     * (where there is one: else the recording fails and the measurement still comes from the HAL).
     */
    private static void playedAndRecorded(Activity screen) throws InterruptedException {
        if (new File("/sdcard").canWrite()) {
            until(() -> ReflectionHelpers.<Boolean>getField(screen, "isRecording"));
        }
        later(1000);
    }

    @Test
    public void airTightnessComparesTheBlockedMicrophoneWithTheThreshold() throws Exception {
        Activity screen = item(EngineerTest2.class, "Main microphone air tightness test");
        tap("Unblocked test");
        assertEquals("main", AudioHalShadow.parameter("factory_tightness_test"));
        assertTrue(audio.isSpeakerphoneOn());
        audioHal("factory_tightness_test\tfactory_tightness_test=40.0 41.2");
        playedAndRecorded(screen);
        tap("Blocked test");
        tap("OK");
        audioHal("factory_tightness_test\tfactory_tightness_test=26.5 27.0");
        playedAndRecorded(screen);
        assertTrue(shown().toString(), shown().containsAll(List.of("Unblocked: 40.0dB", "Blocked: 26.5dB",
                "Difference: 13.5dB", "Threshold: 12dB", "pass")));
        tap("Blocked test");
        tap("OK");
        audioHal("factory_tightness_test\tfactory_tightness_test=31.0 27.0");
        playedAndRecorded(screen);
        assertTrue(shown().toString(), shown().containsAll(List.of("Difference: 9.0dB", "fail")));
        screen.finish();
        follow();
        assertEquals(EngineerTestBase.RESULT_FAIL, result("main_air_tightness_test"));
        assertEquals("none", AudioHalShadow.parameter("factory_tightness_test"));
    }

    @Test
    public void ultrasoundPassesOnNearThenFar() throws Exception {
        features("BBK_ULTRA_SOUND_SUPPORT");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        Activity screen = item(EngineerTest2.class, "Ultrasound test");
        tap("Start test");
        hal("read_ultrasound_value\t2");
        later(3500);
        assertEquals("2", AudioHalShadow.parameter("audio_ultrasound_atmode"));
        assertEquals("Near/far state:", texts(screen.findViewById(R.id.ultrasound_message)).get(0));
        hal("read_ultrasound_value\t1");
        later(300);
        assertEquals("Near/far state: near", texts(screen.findViewById(R.id.ultrasound_message)).get(0));
        hal("read_ultrasound_value\t2");
        audioHal("audio_ultrasound_nearfar\t=12 4");
        later(300);
        assertEquals("Near/far state: far", texts(screen.findViewById(R.id.ultrasound_message)).get(0));
        assertEquals("NV power: null, null\nCurrent power: 12.0, 3.0000",
                texts(screen.findViewById(R.id.ultrasound_tips)).get(0));
        key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
        assertEquals(EngineerTestBase.RESULT_PASS, result("ultra_sound_test"));
    }

    @Test
    public void ultrasoundSubMicGivesTheRatioOfItsTwoReadings() throws Exception {
        features("BBK_ULTRA_SOUND_SUPPORT");
        item(EngineerTest2.class, "Ultrasound sub microphone test");
        audioHal("audio_ultrasound_state\t=0");
        tap("Start test");
        later(4500);
        assertTrue(shown().contains("The value read is 0"));
        audioHal("audio_ultrasound_state\t=1000");
        tap("Start test");
        later(3000);
        assertTrue(shown().contains("Cover the sub microphone, then continue"));
        audioHal("audio_ultrasound_state\t=100");
        tap("Continue");
        later(2000);
        assertTrue(shown().toString(), shown().contains("Before: 1000\nAfter: 100\nRatio: 20.00 dB"));
        assertEquals(EngineerTestBase.RESULT_PASS, result("ultra_sound_submic_test"));
        assertEquals("0", AudioHalShadow.parameter("audio_ultrasound_enable"));
    }

    @Test
    public void ultrasoundShakeShowsTheScaledValue() throws Exception {
        features("BBK_ULTRA_SOUND_SUPPORT");
        item(EngineerTest2.class, "Ultrasound shake test");
        audioHal("audio_ultrasound_state\t=12345");
        tap("Start test");
        later(2000);
        assertEquals("3", AudioHalShadow.parameter("audio_ultrasound_atmode"));
        later(5000);
        assertTrue(shown().containsAll(List.of("Test finished", "Shake value: 1.23")));
    }

    @Test
    public void ultrasoundCalibrationReportsTheHalVerdict() throws Exception {
        Activity screen = open(new android.content.Intent(app, UltraSoundCalibration.class));
        audioHal("audio_ultrasound_calib\tcalibration success");
        tap("Start calibration");
        later(3000);
        assertEquals("1", AudioHalShadow.parameter("audio_ultrasound_calib"));
        later(10000);
        assertTrue(shown().contains("Calibration result: calibration success"));
        assertEquals("0", AudioHalShadow.parameter("audio_ultrasound_calib"));
        assertTrue(screen.findViewById(R.id.ultrasound_start).isEnabled());
    }

    @Test
    public void amplifierCalibrationShowsTheReplyAndRecordsTheVerdict() throws Exception {
        features("BBK_SMART_SPEAKER_AMPLIFIER_CAL");
        hal("speakerld 2\tok", "AT+ZNGF=apk\tAT+ZNGF=apkimpedance ok", "speakerld 0\tok");
        Activity screen = item(CalibrationsTest.class, "Smart amplifier calibration");
        tap("Start calibration");
        until(() -> screen.findViewById(R.id.start_calibration).isEnabled());
        assertTrue(shown().contains("impedance ok"));
        assertEquals(EngineerTestBase.RESULT_PASS, new CalibrateTestRecovery().getValue("smart_speaker_amplifier_cali"));
    }

    @Test
    public void amplifierRestoreRebootsWhenTheToolSaysOk() throws Exception {
        model("PD1612");
        hal("executeCmd tfa9890_test c\trestore ok", "executeCmd reboot\tok");
        Activity screen = item(EngineerTest2.class, "Smart amplifier MTP restore");
        tap("Smart amplifier MTP restore");
        until(() -> screen.findViewById(R.id.speaker_fres_detect_button).isEnabled());
        assertTrue(shown().contains("restore ok"));
        // The tool's commands go straight to the HAL; the screen logs each.
        until(() -> ShadowLog.getLogsForTag("SmartAmplifierMTPRestor").stream()
                .anyMatch(log -> log.msg.equals("SendMsg:executeCmd reboot")));
    }

    @Test
    public void voiceWakeupPassesWhenTheWakeWordWakesThePhone() throws Exception {
        features("BBK_VOICE_WAKEUP");
        hal("voice_wakeup enter\terror");
        item(EngineerTest1.class, "Voice wake-up test");
        until(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(EngineerTestBase.RESULT_FAIL, result("voice_wakeup"));
        hal("voice_wakeup enter\tok", "voice_wakeup check\tok");
        Activity screen = item(EngineerTest1.class, "Voice wake-up test");
        until(() -> dialog() == null);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_WAKEUP));
        until(screen::isFinishing);
        assertEquals(EngineerTestBase.RESULT_PASS, result("voice_wakeup"));
    }

    @Test
    public void speakerLeakDetectionTurnsTheSpeakerEffectOffWhileItMeasures() throws Exception {
        features("BBK_SPEAKER_RESDETECT_SUPPORT");
        hal("AT+BKSPKLK=apk\tAT+BKSPKLK=apk:leak 0.05 ok");
        audioHal("VAFX_SP_Enable\tVAFX_SP_Enable=1");
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.engineer_verify_test));
        tap(app.getString(R.string.verify_tab_2));
        Activity screen = tap("Speaker leak detection");
        tap("Start detection");
        assertTrue(shown().contains("Detecting…"));
        until(() -> screen.findViewById(R.id.speaker_fres_detect_button).isEnabled());
        assertTrue(shown().contains("leak 0.05 ok"));
        assertEquals("1", AudioHalShadow.parameter("VAFX_SP_Enable"));
    }

    @Test
    public void recordingsAreWrittenAsWav() throws Exception {
        File pcm = File.createTempFile("audio", ".pcm");
        File wav = new File(pcm.getPath() + ".wav");
        pcm.deleteOnExit();
        wav.deleteOnExit();
        java.nio.file.Files.write(pcm.toPath(), new byte[400]);
        assertTrue(AudioConvert.pcm2wav(pcm.getPath(), wav.getPath(), AudioFormat.CHANNEL_IN_STEREO, 48000, (short) 16));
        ByteBuffer header = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(444, header.capacity());
        assertEquals(436, header.getInt(4));
        assertEquals(2, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        assertEquals(192000, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(400, header.getInt(40));
        AudioConvert.pcm2wav(pcm.getPath(), wav.getPath(), AudioFormat.CHANNEL_IN_MONO, 48000, (short) 16);
        header = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, header.getShort(22));
        assertEquals(96000, header.getInt(28));
        assertFalse(AudioConvert.pcm2wav(pcm.getPath() + ".none", wav.getPath(), AudioFormat.CHANNEL_IN_MONO, 48000, (short) 16));
    }
}
