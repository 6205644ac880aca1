/*
 * Stand-in for the after-sale station, which commands the phone in after-sale mode (code 5588):
 * its Wi-Fi network, the QR code the phone scans and its server, which listens on this machine's
 * loopback (the address the QR code gives). The server takes the phone's device information,
 * sends the test ids it is given one by one (check, then check_state until the result is saved,
 * then check_result) and checkend, prints what the phone answers and keeps the link until the
 * phone closes it. Under Robolectric step() plays the platform's part of the Wi-Fi: the network
 * is in the scan results and the phone is associated once it has enabled a network.
 */
package com.cymerio.engineermode.aftersale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdaStation {
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;
    /** A pause before each command, as a station gives the phone time to show each step. */
    private static final long GAP_MS = 200;

    private final Context mContext;
    private final String mSsid;
    private final List<String> mIds;
    private final PrintStream mOut;
    private final ServerSocket mServer;
    private final List<String> mAnswers = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean mDone = false;
    private boolean mAssociated = false;

    public SdaStation(Context context, String ssid, List<String> ids, PrintStream out)
            throws IOException {
        mContext = context;
        mSsid = ssid;
        mIds = ids;
        mOut = out;
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.level = -50;
        wifi().setScanResults(Collections.singletonList(network));
        Thread server = new Thread(this::serve, "sda-server");
        server.setDaemon(true);
        server.start();
    }

    /** What the station's QR code holds. */
    public String qrCode() {
        return "{\"SSID\":\"" + mSsid + "\",\"PASSWORD\":\"12345678\",\"IP\":\""
                + mServer.getInetAddress().getHostAddress() + "\",\"PORT\":" + mServer.getLocalPort() + "}";
    }

    /** Holds the QR code in front of the scanner's camera: one preview frame once its surface is there. */
    public void showQrCode(Activity scanner) throws WriterException {
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ((Camera.PreviewCallback) scanner).onPreviewFrame(frame(qrCode()), null);
    }

    /** An NV21 preview frame showing the text as a QR code on white. */
    static byte[] frame(String text) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        java.util.Arrays.fill(frame, FRAME_WIDTH * FRAME_HEIGHT, frame.length, (byte) 0x80);
        int left = (FRAME_WIDTH - code.getWidth()) / 2;
        int top = (FRAME_HEIGHT - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * FRAME_WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Plays the Wi-Fi side once; false when the server has sent all it had to. */
    public boolean step() {
        if (!mAssociated && wifi().getLastEnabledNetwork() != null) {
            mAssociated = true;
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(mSsid);
            wifi().setConnectionInfo(info);
            mContext.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                            true, NetworkInfo.State.CONNECTED)));
        }
        return !mDone;
    }

    /**
     * Lets the phone work until the server is done (at most 90 s): plays the Wi-Fi side and runs
     * the pump (the test's main looper and screens) every 50 ms.
     */
    public void run(Runnable pump) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (step() && System.currentTimeMillis() < end) {
            pump.run();
            Thread.sleep(50);
        }
        pump.run();
    }

    /** The phone's answers, in order: its device information first. */
    public List<String> answers() {
        return new ArrayList<>(mAnswers);
    }

    private ShadowWifiManager wifi() {
        return shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE));
    }

    private void serve() {
        try (Socket phone = mServer.accept()) {
            phone.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(),
                    StandardCharsets.UTF_8));
            OutputStream out = phone.getOutputStream();
            String device = in.readLine();
            mAnswers.add(device);
            mOut.println("  server < " + device);
            int message = 0;
            ask(in, out, "checkbegin?itemcount=" + mIds.size() + "&messageid=" + (++message));
            for (String id : mIds) {
                ask(in, out, "check?id=" + id + "&messageid=" + (++message));
                int state = -1;
                for (int poll = 0; poll < 60 && state != 5 && state != 6; poll++) {
                    if (poll > 0) {
                        Thread.sleep(500);
                    }
                    int last = state;
                    String answer = ask(in, out, "check_state?id=" + id + "&messageid=" + (++message),
                            poll == 0);
                    state = new JSONObject(answer).optInt("status", -1);
                    if (state != last && poll > 0) {
                        mOut.println("  server < " + answer);
                    }
                }
                if (state == 5) {
                    ask(in, out, "check_result?id=" + id + "&messageid=" + (++message));
                }
            }
            ask(in, out, "checkend?messageid=" + (++message));
            mDone = true;
            phone.setSoTimeout(0);
            in.readLine();
        } catch (Exception e) {
            mOut.println("  server: " + e);
        } finally {
            mDone = true;
            try {
                mServer.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private String ask(BufferedReader in, OutputStream out, String command)
            throws IOException, InterruptedException {
        return ask(in, out, command, true);
    }

    /** Sends a command and takes the answer; a repeated poll is printed only when it changes. */
    private String ask(BufferedReader in, OutputStream out, String command, boolean print)
            throws IOException, InterruptedException {
        Thread.sleep(GAP_MS);
        if (print) {
            mOut.println("  server > " + command);
        }
        out.write(command.getBytes(StandardCharsets.UTF_8));
        out.flush();
        String answer = in.readLine();
        mAnswers.add(answer);
        if (print) {
            mOut.println("  server < " + answer);
        }
        return answer;
    }
}
