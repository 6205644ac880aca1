/*
 * Sends one newline-terminated text command to a service over a local socket and returns its
 * reply, or "error". sendMessageToCamera first makes sure the service is running: it starts it as
 * a foreground service if needed and polls isServiceWork for up to about five seconds. It then
 * tries to connect up to ten times, 500 ms apart. The whole call blocks the calling thread on
 * sleeps and socket I/O for up to several seconds.
 */
package com.cymerio.engineermode.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CameraSocketClient {
    private static final String TAG = "CameraModeTest:";

    /**
     * check a service is running or not
     *
     * @param service
     * @param context
     * @return true means it runs on background
     */
    private static boolean isServiceWork(String service, Context context) {
        // Scans at most 200 running services and matches the exact class name. A null list counts
        // as not running.
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> mList = myManager.getRunningServices(200);
        if (mList == null) {
            LogUtil.v(TAG, "service list null");
            return false;
        }
        LogUtil.v(TAG, "List.size():" + mList.size());
        for (int i = mList.size() - 1; i >= 0; i--) {
            if (service.equals(mList.get(i).service.getClassName())) {
                LogUtil.v(TAG, "position:" + i);
                return true;
            }
        }
        return false;
    }

    public static String sendMessageToCamera(String message, Context context) {
        if (!isServiceWork("com.vivo.engineercamera.service.CameraSocketService", context)) {
            Intent intent = new Intent();
            intent.setClassName("com.vivo.engineercamera", "com.vivo.engineercamera.service.CameraSocketService");
            LogUtil.v(TAG, "startService:" + intent.toString());
            // Starting a service does not wait for it, so the loop polls ten times at 500 ms. An
            // interrupt skips that poll but still counts toward the ten.
            context.startForegroundService(intent);
            int i = 0;
            while (i < 10) {
                try {
                    Thread.sleep(500);
                    if (isServiceWork("com.vivo.engineercamera.service.CameraSocketService", context)) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }

        OutputStream netOut = null;
        InputStream outNet = null;
        LocalSocket client = null;
        String rsp = "error";

        int retry;
        try {
            retry = 10;
            while (retry-- > 0) {
                try {
                    client = new LocalSocket();
                    // The single-argument address uses the Linux abstract namespace, so this name
                    // must match the one the service binds.
                    LocalSocketAddress address = new LocalSocketAddress(
                            "CameraSocketService");
                    LogUtil.d(TAG, "connect:" + address.getName());
                    client.connect(address);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed attempt closes and nulls the socket so the check below loops again.
                    // After ten failures client stays null and the reply is "error".
                    try {
                        if (client != null) {
                            client.close();
                            client = null;
                        }
                        Thread.sleep(500);
                    } catch (Exception ex2) {
                        LogUtil.d(TAG, "NullPointerException ex2");
                    }
                }
                if (client != null) {
                    break;
                }
            }
            if (client == null) {
                LogUtil.d(TAG, "the client is null");
                rsp = "error";
            } else {
                netOut = client.getOutputStream();
                LogUtil.d(TAG, "send:" + message);
                // The command is terminated with a newline, and a trailing newline is stripped
                // from the reply below, so both directions use line endings.
                message = message + "\n";
                netOut.write(message.getBytes());
                netOut.flush();

                LogUtil.d(TAG, "read...");
                outNet = client.getInputStream();
                int size = 1024;
                byte[] netBuf = new byte[size];
                // Takes whatever a single read returns, at most 1024 bytes, as the whole reply,
                // decoded with the platform default charset.
                size = outNet.read(netBuf, 0, size);
                byte[] rspArray = new byte[size];
                System.arraycopy(netBuf, 0, rspArray, 0, size);
                rsp = new String(rspArray);
                LogUtil.d(TAG, "receive:" + rsp);

                if (rsp.endsWith("\n")) {
                    rsp = rsp.substring(0, rsp.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            rsp = "error";
        }

        // Cleanup runs on both success and failure. Close errors are ignored so they cannot
        // replace the reply already chosen.
        try {
            if (netOut != null) {
                netOut.close();
            }
            if (outNet != null) {
                outNet.close();
            }
            if (client != null) {
                client.close();
            }
        } catch (Exception ex) {
        }
        return rsp;

    }

}
