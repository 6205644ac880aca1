package com.cymerio.engineermode.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ListView;

import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.ItemsAfterSale;
import com.cymerio.engineermode.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Flash, torch and fill lights, and the camera screens that ask the HAL or the camera app. */
public class CameraScreensTest extends CameraTestBase {
    private final List<Intent> mOtherApps = new ArrayList<>();

    @Override
    protected void otherApp(Intent intent) {
        mOtherApps.add(intent);
    }

    private int toasts() {
        return shadowOf(app).getShownToasts().size();
    }

    private void tapAndWait(String text) throws Exception {
        tap(text);
        waitFor(() -> top().findViewById(R.id.Button_1) == null || top().findViewById(R.id.Button_1).isEnabled());
    }

    @Test
    public void doubleFlashLightsEachLedAndTellsAFailedCommand() throws Exception {
        replies("flashlight_test close", "ok", "flashlight_test only1", "ok");
        Activity screen = item(EngineerTest2.class, "double_flashlight");
        int shown = toasts();
        tapAndWait(app.getString(R.string.flash_light_1));
        assertEquals(shown, toasts());
        tapAndWait(app.getString(R.string.flash_light_2));
        waitFor(() -> toasts() == shown + 1);
        assertEquals(app.getString(R.string.save_nv_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.Button_d).isEnabled());
    }

    @Test
    public void onPd1806TheFlashButtonsDriveTheOtherLed() throws Exception {
        cached("mProductModel", "PD1806");
        replies("flashlight_test close", "ok", "flashlight_test only2", "ok");
        item(EngineerTest2.class, "double_flashlight");
        int shown = toasts();
        tapAndWait(app.getString(R.string.flash_light_1));
        assertEquals(shown, toasts());
    }

    @Test
    public void torchAsksTheHalAndTellsWhenItRefuses() throws Exception {
        cached("mSolution", "QCOM");
        item(EngineerTest2.class, "electric_torch_test");
        waitFor(() -> app.getString(R.string.save_nv_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void torchOnMtkUsesTheFirstCameraUntilBackOrAMinute() throws Exception {
        cached("mSolution", "MTK");
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Activity screen = item(EngineerTest2.class, "electric_torch_test");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(screen.isFinishing());
        follow();
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        screen = item(EngineerTest2.class, "electric_torch_test");
        tap(app.getString(R.string.torch_back));
        assertTrue(screen.isDestroyed());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void frontFillLightsToggleThroughAtCommands() throws Exception {
        prop("persist.sys.bbkem", "1");
        replies("AT+BKBGD=1", "OK", "AT+BKBGD=2,1", "OK");
        item(EngineerTest2.class, "front_double_fill_light");
        int shown = toasts();
        tap(app.getString(R.string.fill_light_2));
        tap(app.getString(R.string.fill_light_1));
        waitFor(() -> top().findViewById(R.id.Button_fill_light1).isEnabled());
        assertEquals(shown, toasts());
        // A second tap switches the light off: the HAL here has no answer for that.
        tap(app.getString(R.string.fill_light_1));
        waitFor(() -> toasts() == shown + 1);
        assertEquals(app.getString(R.string.save_nv_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void materialCodesListTheCamerasThatAnswer() throws Exception {
        replies("camera_info_code sn_code rear_camera_main", "SN0042",
                "camera_info_code sn_code rear_camera_wide", "",
                "camera_info_code material_code front_camera_main", "M-77");
        Activity screen = item(EngineerTest3.class, "camera_material_code");
        ListView sn = screen.findViewById(R.id.list_camera_sn_code);
        assertEquals(1, sn.getAdapter().getCount());
        assertEquals("Rear main SN: SN0042", sn.getAdapter().getItem(0));
        ListView material = screen.findViewById(R.id.list_camera_material_code);
        assertEquals("Front main material code: M-77", material.getAdapter().getItem(0));
    }

    @Test
    public void cameraOptimizeSetsThePropertyThroughTheHal() throws Exception {
        replies("prop_set:persist.camera.enable.shbn:1", "ok");
        item(ItemsAfterSale.class, "camera_optimize");
        tap(app.getString(R.string.camera_optimize_set));
        assertEquals("set finish", ShadowToast.getTextOfLatestToast());
        int shown = toasts();
        tap(app.getString(R.string.camera_optimize_reset));
        assertEquals(shown, toasts());
    }

    @Test
    public void temperatureTestRunsTheEngineerCameraForEachSensor() throws Exception {
        cached("mProductModel", "PD1836");
        Activity screen = item(EngineerTest1.class, "camera_temperature");
        assertEquals(1, mOtherApps.size());
        Intent camera = mOtherApps.get(0);
        assertEquals("vivo.intent.action.camera.ENGINEER_MODE", camera.getAction());
        assertEquals(12, camera.getIntExtra("eng_test_index", 0));
        assertEquals(6000, camera.getIntExtra("eng_test_index_delay", 0));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, mOtherApps.size());
        screen.finish();
        follow();
        assertEquals(1, result("camera_temperature"));
    }

    @Test
    public void frontLightLeakTestRunsTheEngineerCamera() {
        item(EngineerTest2.class, "front_camera_light_leak_test");
        assertEquals(82, mOtherApps.get(0).getIntExtra("eng_test_index", 0));
    }

    @Test
    public void frontLightLeakTestReportsTheValueTheCameraMeasured() {
        Activity screen = item(EngineerTest2.class, "front_camera_light_leak_test");
        // The engineer camera covers the screen, then gives back a value above the range.
        new Instrumentation().callActivityOnPause(screen);
        assertEquals(0, result("front_camera_light_leak_test"));
        shadowOf(screen).receiveResult(mOtherApps.get(0), Activity.RESULT_OK,
                new Intent().putExtra("eng_test_result", 100000f));
        new Instrumentation().callActivityOnResume(screen);
        follow();
        assertEquals(1, mOtherApps.size());
        assertEquals(2, result("front_camera_light_leak_test"));
    }
}
