package com.cymerio.engineermode.keycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.TouchKeyRun;
import com.cymerio.engineermode.WakeupTest;
import com.cymerio.engineermode.socketcommand.SocketDispatcher;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The key tests, reached as the item lists, the verify and AQC menus and outside tools start them. */
public class KeyScreensTest extends TouchKeyRun {
    private static final String PACKAGE = "com.cymerio.engineermode";

    @After
    public void clearTables() {
        System.clearProperty("engineermode.hal.replies");
        System.clearProperty("engineermode.sensortest.values");
    }

    private Activity start(String cls, Object... extras) {
        Intent intent = new Intent().setComponent(new ComponentName(PACKAGE, PACKAGE + cls));
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return open(intent);
    }

    private static String table(String property, String... lines) throws IOException {
        File file = File.createTempFile("keys", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
        System.setProperty(property, file.getPath());
        return file.getPath();
    }

    @Test
    public void keyTestFromTheListPassesWhenEachShownKeyIsReleased() {
        open(new Intent(app, EngineerTest2.class));
        Activity keys = tap(app.getString(R.string.button));
        assertEquals(ButtonTestScreen.class, keys.getClass());
        assertEquals("[Volume up, Volume down, Power]",
                texts(keys.findViewById(R.id.btn_call).getRootView()).subList(0, 3).toString());
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.btn_volumn_up).getVisibility());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(keys.isFinishing());
        app.sendBroadcast(new Intent("vivo.intent.action.POWER_KEY_AUTO_TEST"));
        idle();
        assertTrue(keys.isFinishing());
        assertEquals(EngineerTestBase.RESULT_PASS, result("button"));
    }

    @Test
    public void aqcKeyTestTellsSingleFromDoublePresses() throws Exception {
        Activity aqc = start(".keycode.AqcButtonTest", "is_aqc_testing", true);
        doublePress(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(View.VISIBLE, aqc.findViewById(R.id.aqc_key_btn_vol_up_once).getVisibility());
        assertEquals(View.INVISIBLE, aqc.findViewById(R.id.aqc_key_btn_vol_up_twice).getVisibility());
        single(KeyEvent.KEYCODE_VOLUME_UP);
        single(KeyEvent.KEYCODE_VOLUME_DOWN);
        doublePress(KeyEvent.KEYCODE_VOLUME_DOWN);
        // The power key counts only through the broadcast the system sends for it.
        single(KeyEvent.KEYCODE_POWER);
        assertEquals(View.VISIBLE, aqc.findViewById(R.id.aqc_key_btn_power_once).getVisibility());
        Intent power = new Intent("vivo.intent.action.POWER_KEY_AUTO_TEST");
        app.sendBroadcast(power);
        pause(600);
        app.sendBroadcast(power);
        later(50);
        app.sendBroadcast(power);
        assertFalse(aqc.isFinishing());
        until(aqc::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(aqc).getResultCode());
        assertEquals("AqcButtonTest", shadowOf(aqc).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void autoKeyTestPublishesEachKeyForTheFactoryTool() {
        // As MMIKeyTest starts it for "key_test 1"; its dialog has the keys.
        start(".keycode.AutoKeyTest");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.mmi_key_test)));
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_HEADSETHOOK,
                308, KeyEvent.KEYCODE_MENU);
        app.sendBroadcast(new Intent("vivo.intent.action.POWER_KEY_AUTO_TEST"));
        idle();
        assertEquals("+-CAMP", SocketDispatcher.getMMICmdTestString(app, "key_test"));
        Activity test = top();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(test.isFinishing());
        assertEquals("+-CAMP", SocketDispatcher.getMMICmdTestString(app, "key_test"));
    }

    @Test
    public void autoKeyTestGivesTheRingerModeBackWhenItCloses() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        start(".keycode.AutoKeyTest");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        key(KeyEvent.KEYCODE_BACK);
        follow();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void keyHitTestCountsReleasesButNotCanceledOnes() {
        Activity hits = start(".keycode.KeyHitTest");
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 308);
        long now = SystemClock.uptimeMillis();
        deliver(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        deliver(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 0, -1, 0,
                KeyEvent.FLAG_CANCELED));
        app.sendBroadcast(new Intent("vivo.intent.action.POWER_KEY_AUTO_TEST"));
        idle();
        assertEquals("[Volume up: 2, Volume down: 1, AI key: 1, Power: 1]",
                texts(hits.findViewById(R.id.key_hit_vol_up).getRootView()).subList(0, 4).toString());
        tap(app.getString(R.string.reset));
        assertEquals("Volume up: 0", text(hits, R.id.key_hit_vol_up));
    }

    @Test
    public void aiKeyTestPassesOnTheAiKeyAndFailsOnBack() {
        EngineerTestBase.setmTestItemName("AI_test");
        Activity ai = start(".keycode.AITouchActivity");
        key(308);
        assertTrue(ai.isFinishing());
        assertEquals(EngineerTestBase.RESULT_PASS, result("AI_test"));
        ai = start(".keycode.AITouchActivity");
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ai.isFinishing());
        assertEquals(EngineerTestBase.RESULT_FAIL, result("AI_test"));
    }

    @Test
    public void wakeupTestFromTheListPassesOnTheWakeKey() {
        open(new Intent(app, EngineerTest2.class));
        Activity wakeup = tap(app.getString(R.string.wakeup));
        assertEquals(WakeupTest.class, wakeup.getClass());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(wakeup.isFinishing());
        key(KeyEvent.KEYCODE_WAKEUP);
        assertTrue(wakeup.isFinishing());
        assertEquals(EngineerTestBase.RESULT_PASS, result("wakeup"));
    }

    @Test
    public void wakeupTestForTheFactoryToolReportsOk() {
        Activity wakeup = start(".WakeupTest", "mmi_command", true);
        assertEquals("testing", SocketDispatcher.getMMICmdTestString(app, "double_click_to_light"));
        key(KeyEvent.KEYCODE_WAKEUP);
        assertTrue(wakeup.isFinishing());
        assertEquals("ok", SocketDispatcher.getMMICmdTestString(app, "double_click_to_light"));
    }

    @Test
    public void cameraModeRunsTheNextListedItemOnTheStartKey() throws Exception {
        table("engineermode.hal.replies", "ud_light_sensor dark_cali\tok");
        table("engineermode.sensortest.values", "17\t5");
        Activity mode = start(".keycode.CameraModeTest", "start",
                "UD_lightCal2,MG_light_LeakTest,MG_light_WhiteScreen_LeakTest");
        assertTrue(text(mode, R.id.camera_mode_state).startsWith("UD_lightCal2:2\nMG_light_LeakTest:2\n"));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(text(mode, R.id.camera_mode_state).startsWith("UD_lightCal2:2\n"));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        until(() -> text(mode, R.id.camera_mode_state).startsWith("UD_lightCal2:1\n"));
        assertEquals(0xff00ff00, ((ColorDrawable) mode.findViewById(R.id.camera_mode_bg).getBackground()).getColor());

        // The leak test screen reads the light sensor five times; a mean of 5 is within 0..20.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        until(() -> text(mode, R.id.camera_mode_state).contains("MG_light_LeakTest:1\n"));
        table("engineermode.sensortest.values", "17\t35");
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        until(() -> text(mode, R.id.camera_mode_state).contains("MG_light_WhiteScreen_LeakTest:0\n"));
        assertEquals(Color.RED, ((ColorDrawable) mode.findViewById(R.id.camera_mode_bg).getBackground()).getColor());
        // The station ends the run (the screen relaunches itself on any other exit).
        ((CameraModeTest) mode).onNewIntent(new Intent().putExtra("stop", "1"));
        follow();
    }
}
