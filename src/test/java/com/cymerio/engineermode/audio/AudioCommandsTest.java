package com.cymerio.engineermode.audio;

import com.cymerio.engineermode.AudioHalShadow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.cymerio.engineermode.fm.FMService;
import com.cymerio.engineermode.socketcommand.FactoryToolRun;
import com.cymerio.engineermode.socketcommand.FmLauncher;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Future;

import qcom.fmradio.FmReceiver;

/**
 * The factory tool's audio commands. FM: FmLauncher drives FmRadio, which binds FMService and
 * calls it through FMInterface; the service drives the phone's FM receiver and routes its audio
 * (FMService loads the receiver's JNI library: Robolectric takes loadLibrary in the classes it
 * instruments, as it does for the framework's own libraries). Air tightness: TightnessUtil plays
 * the test sound, records it and reads the HAL's measurement.
 */
@Config(instrumentedPackages = "com.cymerio.engineermode.fm")
public class AudioCommandsTest extends FactoryToolRun {

    @After
    public void quiet() {
        System.clearProperty(FmReceiver.RSSI_PROPERTY);
        System.clearProperty(AudioHalShadow.REPLIES_PROPERTY);
        new File("/sdcard/record.pcm").delete();
        // The music level that FmLauncher keeps for fmradio_off (a static of the process).
        ReflectionHelpers.setStaticField(FmLauncher.class, "mCurrMusicVoice", -1);
    }

    @Test
    public void theToolTurnsTheRadioOnReadsTheSignalAndTurnsItOff() throws Exception {
        Intent bind = new Intent(app, FMService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, FMService.class),
                Robolectric.buildService(FMService.class, bind).create().get().onBind(bind));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("no headset Plug in", send("fmradio_on,50,98500"));
        audio.setWiredHeadsetOn(true);
        assertEquals("frequency error!", send("fmradio_on,50,120000"));
        assertEquals("ok", reply(sendLater("fmradio_on,50,98500")));
        assertEquals(String.valueOf((1 << 20) | (1 << 2)), AudioHalShadow.parameter("handle_fm"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("-1,-1,-1,-1,-1", reply(sendLater("fmradio_rssi")));
        System.setProperty(FmReceiver.RSSI_PROPERTY, "42");
        assertEquals("42,42,42,42,42", reply(sendLater("fmradio_rssi")));
        assertEquals("ok", reply(sendLater("fmradio_off")));
        assertEquals("4", AudioHalShadow.parameter("handle_fm"));
    }

    @Test
    public void tightnessGivesTheHalMeasurementOfTheMicrophone() throws Exception {
        File table = File.createTempFile("audio", ".txt");
        table.deleteOnExit();
        Files.writeString(table.toPath(), "factory_tightness_test\tfactory_tightness_test=38.5 0\n");
        System.setProperty(AudioHalShadow.REPLIES_PROPERTY, table.getPath());
        Future<String> reply = sendLater("tightness main");
        // The test sound starts once it is prepared; the recording lasts while it plays (1 s).
        AudioRun.until(() -> ShadowLog.getLogsForTag("TightnessUtil").stream()
                .anyMatch(log -> log.msg.equals("onStartRecord...")));
        assertEquals("main", AudioHalShadow.parameter("factory_tightness_test"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("38.5", reply(reply));
        AudioRun.until(() -> "none".equals(AudioHalShadow.parameter("factory_tightness_test")));
    }
}
