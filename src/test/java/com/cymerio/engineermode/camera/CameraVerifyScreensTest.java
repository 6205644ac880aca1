package com.cymerio.engineermode.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.verifytest.AutoFocusTest;
import com.cymerio.engineermode.verifytest.EngineerVerifyTest;
import com.cymerio.engineermode.verifytest.ShowLastPhoto;
import com.cymerio.engineermode.verifytest.camera.CameraLifeTest;
import com.cymerio.engineermode.verifytest.camera.FlashlightTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The camera items of the verify tests: the framework's camera, and the engineer camera app. */
// A tall screen, so that every row of the verify list is laid out.
@Config(qualifiers = "w411dp-h3000dp")
public class CameraVerifyScreensTest extends CameraTestBase {
    private final List<Intent> mOtherApps = new ArrayList<>();

    @Override
    protected void otherApp(Intent intent) {
        mOtherApps.add(intent);
    }

    @After
    public void clearCameras() {
        ShadowCamera.clearCameraInfo();
        AutoFocusTest.filepath = null;
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private Activity cameraTest(int title) {
        open(new Intent(app, EngineerVerifyTest.class));
        top().findViewById(R.id.verify_view_2).performClick();
        idle();
        tap(app.getString(R.string.camera_tests));
        return tap(app.getString(title));
    }

    /** The display gives the preview its surface. */
    private static Camera surface(Activity screen) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) screen.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
        }
        idle();
        return ReflectionHelpers.getField(screen, "mCamera");
    }

    @Test
    public void flashlightTestTakesFlashPicturesOneAfterAnother() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity screen = cameraTest(R.string.flashlight_test);
        assertTrue(screen instanceof FlashlightTest);
        Camera camera = surface(screen);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subCameraLifeTestTurnsTheFrontPreviewUpright() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity screen = cameraTest(R.string.sub_cameralife_test);
        assertTrue(screen instanceof CameraLifeTest);
        Camera camera = surface(screen);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(app.getString(R.string.sub_cameralife_test), ShadowToast.getTextOfLatestToast());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void autoFocusTestNeedsABackCamera() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity screen = cameraTest(R.string.focus_test);
        assertTrue(screen == null || !(screen instanceof AutoFocusTest));
        assertEquals("Camera Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multipleCameraLifeTestStartsTheChosenAgingRun() {
        Activity screen = cameraTest(R.string.quality_camera_life_test);
        ListView list = screen.findViewById(R.id.multiple_camera_life_list);
        assertEquals(app.getString(R.string.quality_camera_life_rear), list.getAdapter().getItem(0));
        tap(app.getString(R.string.quality_camera_life_rear_main));
        tap(app.getString(R.string.quality_camera_life_choice_temperature));
        tap(app.getString(android.R.string.ok));
        Intent camera = mOtherApps.get(0);
        assertEquals("vivo.intent.action.camera.ENGINEER_MODE", camera.getAction());
        assertEquals(131, camera.getIntExtra("eng_test_index", 0));
        assertTrue(camera.getBooleanExtra("temperature_detect", false));
    }

    @Test
    public void cameraPollingTestStops() {
        Activity screen = cameraTest(R.string.quality_camera_polling_test);
        tap(app.getString(R.string.stop_test));
        Button stop = screen.findViewById(R.id.id_bt_stop);
        assertEquals(app.getString(R.string.text_stoped), stop.getText().toString());
        assertFalse(stop.isEnabled());
    }

    @Test
    public void autoFocusTestFocusesTakesThePictureAndShowsIt() throws Exception {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        File sdcard = Files.createTempDirectory("sdcard").toFile();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("emulated;0",
                sdcard, sdcard, "internal", true, false, true, false, false, 0, UserHandle.SYSTEM, null, null,
                Environment.MEDIA_MOUNTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = cameraTest(R.string.focus_test);
        assertEquals(app.getString(R.string.click_to_start_auto_focus_test), texts(dialog().getWindow().getDecorView()).get(1));
        Camera camera = surface(screen);
        screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
        File photos = new File(sdcard, "DCIM/CameraFactoryMode");
        assertEquals(0, photos.list().length);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The picture is stored, with its file path in the media store, and shown.
        waitFor(() -> photos.list().length == 1 && photos.list()[0].endsWith(".jpg"));
        waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        try (android.database.Cursor row = app.getContentResolver().query(AutoFocusTest.uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(new File(photos, photos.list()[0]).getPath(), row.getString(row.getColumnIndexOrThrow("_data")));
        }
        assertEquals(ShowLastPhoto.class.getName(),
                shadowOf(app).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void lastPhotoShowsThePictureAndOpensTheGalleryOnMenu() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AutoFocusTest.filepath = photo.getPath();
        Activity screen = open(new Intent().setClassName(app, ShowLastPhoto.class.getName()));
        assertEquals(4, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());
        screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        follow();
        assertEquals("com.vivo.engineercamera.action.REVIEW", mOtherApps.get(0).getAction());
        assertTrue(ShowLastPhoto.backEngineerMode);
        ShowLastPhoto.backEngineerMode = false;
        shadowOf(screen).receiveResult(mOtherApps.get(0), Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoFocusTestWantsTheStorage() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity screen = cameraTest(R.string.focus_test);
        surface(screen);
        screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(app.getString(R.string.sdcard_umounted), texts(dialog().getWindow().getDecorView()).get(0));
    }
}
