package com.cymerio.engineermode.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SystemAppTest;
import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The factory Wi-Fi link (AtcidSocketService) as the station starts it: the QR pairing over the
 * station's Wi-Fi, the link window and the station's verdicts.
 */
public class FactoryWifiLinkTest extends SystemAppTest {
    /** The station network that the QR pairing looks for. */
    private static final String STATION_SSID = QrCodeParameters.mQrCodeSSID;
    /** The longest wait for the service's threads (a slow machine runs every test at once). */
    private static final long WAIT = 60000;
    private ServiceController<AtcidSocketService> link;

    @After
    public void stopLink() {
        if (link != null) {
            link.destroy();
        }
    }

    /** The station tool starts the service (am startservice), with or without a socketAction. */
    private void startLink(Intent intent) {
        if (link == null) {
            link = Robolectric.buildService(AtcidSocketService.class, intent).create();
        }
        link.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static List<View> windows() {
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static List<String> windowTexts() {
        List<String> out = new ArrayList<>();
        for (View window : windows()) {
            out.addAll(texts(window));
        }
        return out;
    }

    private static View window(int id) {
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                return window;
            }
        }
        return null;
    }

    /** The text of the QR code that the QR window shows to the station's scanner. */
    private static String qrText() throws Exception {
        ImageView code = window(R.id.qrcode_arrow_view).findViewById(R.id.qrcod_arrow_fg);
        assertEquals(View.VISIBLE, code.getVisibility());
        Bitmap image = ((BitmapDrawable) code.getBackground()).getBitmap();
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    /** Lets the service's threads run (the access point answering them) until done. */
    static void runUntil(BooleanSupplier done, StationWifi ap, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; windows show " + windowTexts());
            }
            if (ap != null) {
                ap.serve(RuntimeEnvironment.getApplication());
            }
            idle();
            Thread.sleep(50);
        }
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void thePhoneJoinsTheStationWifiAndShowsItsAddressAsQrCode() throws Exception {
        StationWifi ap = new StationWifi(STATION_SSID, "00:11:22:33:44:55", -40);
        startLink(new Intent());
        String connected = text(R.string.qrcod_ssid_state) + text(R.string.qrcod_ssid_state_connected) + ",2437,2.4G";
        runUntil(() -> windowTexts().contains(connected), ap, WAIT);
        List<String> shown = windowTexts();
        assertTrue(shown.toString(), shown.contains(text(R.string.qrcod_ssid_name) + STATION_SSID));
        assertTrue(shown.toString(), shown.contains(text(R.string.qrcod_ssid_mac) + "00:11:22:33:44:55"));
        assertEquals("127.0.0.1", SystemProperties.get("sys.qrcode.ip"));
        assertTrue(qrText().startsWith("127.0.0.1,"));

        // The station hides and shows the QR window through socketAction.
        startLink(new Intent().putExtra("socketAction", "hideQrcodeView"));
        assertNull(window(R.id.qrcode_arrow_view));
        startLink(new Intent().putExtra("socketAction", "showQrcodeView"));
        assertTrue(windowTexts().contains(connected));

        // Stopping the service drops the window, the Wi-Fi and the pairing.
        link.destroy();
        link = null;
        idle();
        assertNull(window(R.id.qrcode_arrow_view));
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertFalse(QrCodeParameters.mQrCodeConnected);
    }

    @Test
    public void aStationSignalOutsideTheQrRangeIsNotJoined() throws Exception {
        StationWifi weak = new StationWifi(STATION_SSID, "00:11:22:33:44:55", -90);
        startLink(new Intent());
        long end = System.currentTimeMillis() + 3000;
        runUntil(() -> System.currentTimeMillis() > end, weak, WAIT);
        assertFalse(weak.joined());
        assertNull(window(R.id.qrcode_arrow_view));
    }

    @Test
    public void startAtmShowsTheLinkWindowAndTheStationVerdictsReachIt() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        startLink(new Intent().putExtra("socketAction", "startATM"));
        // The window shows over a black background screen, and the service turns Wi-Fi on.
        assertTrue(follow() instanceof BackgroundScreen);
        runUntil(() -> windowTexts().contains(text(R.string.socket_wifi_match)), null, WAIT);
        assertTrue(wifi.isWifiEnabled());

        // The station's diag daemon reports its states in sys.diag.socket.
        SystemProperties.set("sys.diag.socket", "diag error");
        runUntil(() -> windowTexts().stream().anyMatch(t -> t.startsWith(text(R.string.atcid_socket_error))),
                null, WAIT);
        SystemProperties.set("sys.diag.socket", "test_ok");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        runUntil(() -> !shadowOf(power).getRebootReasons().isEmpty(), null, WAIT);
        assertEquals("engineermode-daig", shadowOf(power).getRebootReasons().get(0));
    }

    @Test
    public void slidingQuitOnTheLinkWindowStopsTheLink() throws Exception {
        startLink(new Intent().putExtra("socketAction", "startATM"));
        Activity background = follow();
        assertFalse(background.isFinishing());
        View window = window(R.id.daig_button1);
        View button = window.findViewById(R.id.daig_button1).findViewById(R.id.slide_button);
        int width = window.findViewById(R.id.daig_button1).getWidth();
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width, 10, 0));
        idle();
        assertNull(window(R.id.daig_button1));
        assertEquals(AtcidSocketService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The black background (singleTask) is closed by a start without "action".
        ((BackgroundScreen) background).onNewIntent(shadowOf(app).getNextStartedActivityForResult().intent);
        assertTrue(background.isFinishing());
    }
}
