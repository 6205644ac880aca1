package com.cymerio.engineermode.socketcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The commands that set or read the phone's settings, its audio and its devices. */
public class SettingCommandsTest extends FactoryToolRun {

    private int system(String name) {
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void nailSwitchSetsTheSwitchAndStopsTheAppWhenOff() {
        assertEquals("ok", send("nail_switch 1"));
        assertEquals("ok 1", send("nail_switch 2"));
        assertEquals("ok", send("nail_switch 0"));
        assertEquals(0, system("nail_switch"));
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .isPackageForceStopped("com.vivo.nail"));
        assertEquals("error", send("nail_switch 3"));
    }

    @Test
    public void curvedScreenSwitchesAndReportsTheRunningApp() {
        assertEquals("ok", send("curved_screen open"));
        assertEquals(1, system("nail_switch"));
        assertEquals("0", send("curved_screen status"));
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.vivo.nail", 1234, null)));
        assertEquals("1", send("curved_screen status"));
        assertEquals("ok", send("curved_screen close"));
        assertEquals(0, system("nail_switch"));
        assertTrue(shadowOf(activities).isPackageForceStopped("com.vivo.nail"));
        assertEquals("0", send("curved_screen isInstalled"));
    }

    @Test
    public void curvedScreenAnswersOneWhenTheAppIsInstalled() {
        PackageInfo nail = new PackageInfo();
        nail.packageName = "com.vivo.nail";
        shadowOf(app.getPackageManager()).installPackage(nail);
        assertEquals("1", send("curved_screen isInstalled"));
    }

    @Test
    public void releaseDspForcesTheSettingsAndRestoresThem() {
        Settings.System.putInt(app.getContentResolver(), "screen_brightness_mode", 1);
        Settings.System.putInt(app.getContentResolver(), "bbk_keep_screen_enable_setting", 1);
        assertEquals("ok", send("release_dsp 1"));
        assertEquals(0, system("screen_brightness_mode"));
        assertEquals(0, system("bbk_keep_screen_enable_setting"));
        assertEquals("ok", send("release_dsp 0"));
        assertEquals(1, system("screen_brightness_mode"));
        assertEquals(1, system("bbk_keep_screen_enable_setting"));
        assertEquals("error", send("release_dsp 2"));
    }

    @Test
    public void batteryModeSwitchesBetweenPowerSavingAndEyeMode() {
        assertEquals("0", send("battery_mode get"));
        assertEquals("ok", send("battery_mode set 2"));
        assertEquals("2", send("battery_mode get"));
        // Power saving wins over the eye mode that is still on.
        assertEquals("ok", send("battery_mode set 1"));
        assertEquals("1", send("battery_mode get"));
        assertEquals("ok", send("battery_mode set 0"));
        assertEquals("0", send("battery_mode get"));
        assertEquals("error", send("battery_mode set 3"));
    }

    @Test
    public void wifiSwitchTurnsWifiOnAndOff() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("ok", send("wifi_switch 1"));
        assertTrue(wifi.isWifiEnabled());
        assertEquals("ok", send("wifi_switch 0"));
        assertFalse(wifi.isWifiEnabled());
        // The roam trigger is a vendor member of WifiManager; this framework lacks it.
        assertEquals("error", send("wifi_switch:setRoamTrigger:5"));
        assertEquals("error", send("wifi_switch:setRoamTrigger"));
    }

    @Test
    public void setupwizardSkipsTheWizardAndSetsTheLanguage() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        assertEquals("ok", send("setupwizard chinese"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName("com.vivo.setupwizard",
                        "com.vivo.setupwizard.LaunchActivity")));
        // The language goes to the activity manager's persistent configuration.
        assertEquals("ok", send("setupwizard english"));
        assertEquals("error", send("setupwizard french"));
    }

    @Test
    public void screenManagerKeepsTheScreenOnAndReadsAndSetsTheRate() {
        assertEquals("ok", send("keep_screen_on 1"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("ok", send("keep_screen_on 0"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("60.0 ", send("get_lcm_refreshrate all"));
        assertEquals("60.0", send("get_lcm_refreshrate max"));
        assertEquals("parameter error!", send("get_lcm_refreshrate min"));
        assertEquals("format error!", send("get_lcm_refreshrate"));
        assertEquals("ok", send("set_lcm_refreshrate 90"));
        assertEquals("90.0", Settings.System.getString(app.getContentResolver(), "peak_refresh_rate"));
    }

    @Test
    public void usbCommandSetsTheUsbFunctions() {
        List<Object> functions = new ArrayList<>();
        phoneService(Context.USB_SERVICE, IUsbManager.class, (method, args) -> {
            if (method.equals("setCurrentFunctions")) {
                functions.add(args[0]);
            }
            return null;
        });
        assertEquals("ok", send("UsbCommand:mtp,adb"));
        assertEquals(Collections.singletonList(UsbManager.FUNCTION_MTP | UsbManager.FUNCTION_ADB), functions);
        assertEquals("error", send("UsbCommand:floppy"));
        assertEquals("error", send("UsbCommand"));
    }

    @Test
    public void simStateHeadsetAndCamerasAreReported() {
        assertEquals("\"\",\"\"", send("sim_state"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("error", send("mbhc_status"));
        audio.setWiredHeadsetOn(true);
        assertEquals("ok", send("mbhc_status"));
        assertEquals("0", send("CameraConnect"));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        assertEquals("2", send("CameraConnect"));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        assertEquals("3", send("CameraConnect"));
    }

    @Test
    public void underInfraredListensToBothSensorsOnly() {
        assertEquals("error", send("under_infrared 1"));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(66552));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(66555));
        assertEquals("ok", send("under_infrared 1"));
        assertEquals(2, shadowOf(sensors).getListeners().size());
        assertEquals("ok", send("under_infrared 0"));
        assertEquals(0, shadowOf(sensors).getListeners().size());
        assertEquals("error", send("under_infrared 2"));
    }

    @Test
    public void speakerLeakPlaysAtFullVolumeAndPutsTheVolumeBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        assertEquals("ok", send("speakerld 1"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("ok", send("speakerld 0"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void speakerLeakPutsBackAVolumeOfZero() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertEquals("ok", send("speakerld 1"));
        assertEquals("ok", send("speakerld 0"));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void playAudioRoutesTheClipAndStops() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        File clip = file("clip", "");
        assertEquals("ok", send("play_audio 3" + clip));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("start", shadowOf(audio).getParameter("engineer_mode"));
        assertEquals("ok", send("play_audio 0"));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("stop", shadowOf(audio).getParameter("engineer_mode"));
        assertEquals("error", send("play_audio 9"));
    }

    @Test
    public void hifiPlaysOverTheHeadsetAtTheGivenVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        File music = file("music", "");
        assertEquals("no headset Plug in", send("hifi 1,50," + music));
        audio.setWiredHeadsetOn(true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals("file not found!", send("hifi 1,50," + music + "x"));
        assertEquals("parameter error!", send("hifi 1,50"));
        assertEquals("ok", send("hifi 1,50," + music));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Intent hifi = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.vivo.action.HIFI_APP_STATE_CHANGED".equals(intent.getAction())).findFirst().get();
        assertEquals(1, hifi.getIntExtra("state", -1));
        assertEquals("ok", send("hifi_stop"));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void ultraSoundCalibratesAndReadsTheAudioService() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("ok", send("ultra_sound_calibrate_start"));
        assertEquals("1", shadowOf(audio).getParameter("audio_ultrasound_calib"));
        // The audio service here answers no parameter.
        assertEquals("fail", send("ultra_sound_calibrate_stop"));
        assertEquals("0", shadowOf(audio).getParameter("audio_ultrasound_calib"));
        assertEquals("fail", send("ultra_sound_get_calibrate_result"));
        assertEquals("0,0", send("ultra_sound_get_state"));
        assertEquals("error command!", send("ultra_sound_reset"));
    }

    @Test
    public void systemCommandReadsPropertiesAndSizes() throws Exception {
        SystemProperties.set("ro.build.version.bbk", "PD2001_A_1.2.3");
        assertEquals("PD2001_A_1.2.3", send("SystemCommand:getprop:ro.build.version.bbk"));
        assertEquals("null", send("SystemCommand:getprop:ro.none"));
        File dir = Files.createTempDirectory("command").toFile();
        Files.write(new File(dir, "a").toPath(), new byte[100]);
        assertEquals("ok" + (dir.length() + 100), send("SystemCommand:fileSize:" + dir));
        assertEquals("error", send("SystemCommand:getprop"));
        assertEquals("null", send("SystemCommand:format:x"));
    }
}
