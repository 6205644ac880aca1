package com.cymerio.engineermode.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The after-sale test screens that the server's ids and the after-sale item list start. */
public class AfterSaleScreensTest extends SystemAppTest {

    private Activity start(Class<? extends Activity> screen) {
        return open(new Intent().setClassName(app, screen.getName()));
    }

    private static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Activity wlanWith(int level) {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        ScanResult network = new ScanResult();
        network.SSID = "station";
        network.level = level;
        shadowOf(wifi).setScanResults(Collections.singletonList(network));
        Activity screen = start(WLANTestAfterSale.class);
        waitFor(2000);
        return screen;
    }

    @Test
    public void wlanPassesOnANetworkAtMinus80() {
        Activity screen = wlanWith(-80);
        assertEquals("PASS", text(screen, R.id.test));
        assertTrue(text(screen, R.id.testinfo).contains("1.SSID : station,  level : -80"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wlanDoesNotPassOnAWeakerNetwork() {
        Activity screen = wlanWith(-81);
        assertEquals("", text(screen, R.id.test));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wlanFailsWhenNoNetworkIsStrongEnough() {
        Activity screen = wlanWith(-81);
        waitFor(2000);
        assertEquals("", text(screen, R.id.test));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothPassesWhenADeviceIsFound() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity screen = start(BTTestAfterSale.class);
        assertEquals(app.getString(R.string.bt_test_enabled), text(screen, R.id.status_textview));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        waitFor(200);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothScanWithoutDevicesShowsZero() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity screen = start(BTTestAfterSale.class);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(200);
        assertEquals(app.getString(R.string.bt_scan_over) + app.getString(R.string.btdevicenum) + "0\n",
                text(screen, R.id.status_textview));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void headsetPlugToneHookKeyAndUnplugPass() {
        Activity screen = start(HeadSetTestAfterSale.class);
        assertEquals(app.getString(R.string.headset_insert_wait), text(screen, R.id.headset_message));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setWiredHeadsetOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor(0);
        assertEquals(app.getString(R.string.headset_sound), text(screen, R.id.headset_message));
        waitFor(3000);
        assertEquals(app.getString(R.string.headset_hook_waiting), text(screen, R.id.headset_message));
        screen.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(app.getString(R.string.headset_remove_wait), text(screen, R.id.headset_message));
        audio.setWiredHeadsetOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonTestPassesWhenEveryShownKeyIsPressed() {
        Activity screen = start(ButtonTestScreenAfterSale.class);
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            assertFalse(screen.isFinishing());
            screen.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // The power key is shown too; the phone reports its press by broadcast.
        assertFalse(screen.isFinishing());
        app.sendBroadcast(new Intent("vivo.intent.action.POWER_KEY_AUTO_TEST"));
        waitFor(0);
        assertTrue(screen.isFinishing());
    }

    /** Until the mic command's progress dialog is gone. */
    private static void awaitWorker() throws InterruptedException {
        for (int i = 0; i < 1200 && dialog() != null; i++) {
            Thread.sleep(50);
            waitFor(0);
        }
    }

    @Test
    public void multiMicSwitchesTheChosenMicOnAndReportsAFailedCommand() throws Exception {
        File replies = File.createTempFile("hal", ".txt");
        try (FileWriter out = new FileWriter(replies)) {
            out.write("AT+BK_AUD_MIC=2,1\tOK\n");
        }
        System.setProperty("engineermode.hal.replies", replies.getPath());
        try {
            Activity screen = start(MultiMicTestAfterSale.class);
            ((RadioButton) screen.findViewById(R.id.multi_mic2)).setChecked(true);
            awaitWorker();
            assertEquals(0, shadowOf(app).getShownToasts().size());
            ((RadioButton) screen.findViewById(R.id.multi_mic3)).setChecked(true);
            awaitWorker();
            assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("engineermode.hal.replies");
            replies.delete();
        }
    }

    @Test
    public void calibrationListLeavesOutWhatThePhoneLacks() {
        Activity screen = start(CalibrationsAfterSale.class);
        List<String> keys = Arrays.asList(CalibrationsAfterSale.mShowItemString);
        assertTrue(keys.contains("tof_rgbd_simple_cali_aftermarket"));
        assertFalse(keys.contains("tof_rgbd_cali"));
        assertFalse(keys.contains("top_light_sensor_cali"));
        assertFalse(keys.contains("camera_pop_calibration"));
        assertEquals(keys.size(), ((ListView) screen.findViewById(R.id.engineer_test_listview)).getAdapter().getCount());
    }

    @Test
    public void calibrationListShowsTheLightSensorCalibrationOnceOrTheDarkBrightPair() {
        start(CalibrationsAfterSale.class);
        assertEquals(1, Collections.frequency(Arrays.asList(CalibrationsAfterSale.mShowItemString), "light_sensor_cali"));
        AppFeature.BBK_LCM_LIGHT_SENSOR = true;
        try {
            CalibrationsAfterSale.initItemList(app);
            List<String> keys = Arrays.asList(CalibrationsAfterSale.mShowItemString);
            assertFalse(keys.contains("light_sensor_cali"));
            assertTrue(keys.contains("dark_light_sensor_cali") && keys.contains("bright_light_sensor_cali"));
        } finally {
            AppFeature.BBK_LCM_LIGHT_SENSOR = false;
            CalibrationsAfterSale.initItemList(app);
        }
    }

    @Test
    public void lightSensorTestShowsTheCalibratedValue() {
        SystemProperties.set("persist.sys.als_cali_flag", "1");
        SystemProperties.set("persist.sys.light_threshold", "400");
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setName("light");
        shadowOf(sensors).addSensor(light);
        Activity screen = start(LightSensorTestAfterSale.class);
        assertEquals(app.getString(R.string.light_calibration_range) + "[400, 600]", text(screen, R.id.id_light_range));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {480, 0}).build());
        assertEquals(app.getString(R.string.current_value) + "480.0\n" + app.getString(R.string.calibration_value)
                + "600\n" + app.getString(R.string.final_value) + "600", text(screen, R.id.id_light_value));
    }
}
