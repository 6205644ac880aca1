/*
 * Process-wide singleton that first checks a server with ping, then opens a socket connection on a
 * separate thread and relays socket events to one SdaConnectCallback. Worker threads report
 * through messages to mHandler, which maps each MSG_ code to the matching callback state. An
 * available server triggers connectServer from the handler. The current socket thread is kept so
 * exit and sendMessage can reach it; both do nothing before a connection attempt.
 */
package com.cymerio.engineermode.aftersale.sda;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cymerio.engineermode.utils.LogUtil;

public class SdaServerConnect {

    private final String TAG = "SdaServerConnect";
    private Context mContext = null;
    /**
     * Created by the first getInstance call and kept for the process with that call's context;
     * contexts passed later are ignored.
     */
    private static SdaServerConnect mInstance = null;

    /**
     * Set by requestServerConnect and read by the ping thread and by connectServer.
     */
    private String mIp;
    private int mPort;

    /**
     * What-codes for mHandler; mHandler is handed to SdaSocketConnectThread, which can post the
     * public ones.
     */
    private static final int MSG_SERVER_AVAILABLE = 1;
    private static final int MSG_SERVER_UNAVAILABLE = 2;
    public static final int MSG_SOCKET_FAIL = 3;
    public static final int MSG_SOCKET_SUCCESS = 4;
    public static final int MSG_SOCKET_CMD = 5;
    public static final int MSG_SOCKET_DISCONNECTED = 6;
    public static final int MSG_TEST_FINISHED = 7;

    private SdaSocketConnectThread mSocketThread;

    private SdaServerConnect(Context context) {
        mContext = context;
    }

    public static synchronized SdaServerConnect getInstance(Context context) {

        if (mInstance  == null) {
            mInstance = new SdaServerConnect(context);
        }

        return mInstance;
    }

    /**
     * A null or empty ip starts no thread and produces no callback at all.
     */
    public void requestServerConnect(String ip, int port) {
        LogUtil.d(TAG, "requestServerConnect ip = " + ip + ", port = " + port);

        mIp = ip;
        mPort = port;

        checkServiceAvailable();
    }

    private void checkServiceAvailable() {

        if (!TextUtils.isEmpty(mIp)) {
            CheckServerAvailableThread serverCheckThread = new CheckServerAvailableThread();
            serverCheckThread.start();
        }
    }

    private void connectServer() {
        // Each call replaces mSocketThread with a new thread; a previous thread is not closed
        // here.
        mSocketThread = new SdaSocketConnectThread(mHandler, mIp, mPort);
        mSocketThread.start();
    }

    /**
     * Built without a looper argument, so it binds to the looper of the thread that first
     * constructs the singleton.
     */
    private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SERVER_AVAILABLE:
                        connectServer();
                        break;
                    case MSG_SERVER_UNAVAILABLE:
                        if (mCallBack != null) {
                            // The ping thread sends empty messages, so msg.obj is null here and
                            // the message becomes the text "null".
                            mCallBack.updateState(SdaConnectCallback.STATE_SERVER_UNAVAILABLE, "" + msg.obj);
                        }
                        break;
                    case MSG_SOCKET_FAIL:
                        if (mCallBack != null) {
                            mCallBack.updateState(SdaConnectCallback.STATE_SOCKET_FAIL, "" + msg.obj);
                        }
                        break;
                    case MSG_SOCKET_SUCCESS:
                        if (mCallBack != null) {
                            mCallBack.updateState(SdaConnectCallback.STATE_SOCKET_SUCCESS, "" + msg.obj);
                        }
                        break;
                    case MSG_SOCKET_CMD:
                        if (mCallBack != null) {
                            mCallBack.updateState(SdaConnectCallback.STATE_SOCKET_CMD, "" + msg.obj);
                        }
                        break;
                    case MSG_SOCKET_DISCONNECTED:
                        if (mCallBack != null) {
                            mCallBack.updateState(SdaConnectCallback.STATE_SOCKET_DISCONNECTED, "" + msg.obj);
                        }
                        break;
                    case MSG_TEST_FINISHED:
                        // Expects msg.obj to be an SdaTestResult. State 0 maps to "Pass" and -1 to
                        // "Fail"; any other state, e.g. 1, maps to "Not support", and only that
                        // label reaches the callback.
                        SdaTestResult result = (SdaTestResult) msg.obj;
                        if (mCallBack != null) {
                            String state;
                            int testResult = result.getState();
                            switch (testResult) {
                                case 0:
                                    state = "Pass";
                                    break;
                                case -1:
                                    state = "Fail";
                                    break;
                                default:
                                    state = "Not support";
                                    break;
                            }
                            mCallBack.updateState(SdaConnectCallback.STATE_TEST_ON_RESULT, state);
                        }
                        break;
                    default:
                        LogUtil.d(TAG, "unkown handler");
                        break;
                }
            }
    };

    private class CheckServerAvailableThread extends Thread {

        @Override
        public void run() {

            // ret stays -1 when ip is null, starts with "-", or exec throws. Refusing a leading
            // "-" keeps the address from being parsed as a ping option.
            int ret = -1;
            Runtime run = Runtime.getRuntime();
            try {
                LogUtil.d(TAG, "CheckServerAvailableThread run");
                String ip = mIp;
                if (ip != null && !ip.startsWith("-")) {
                    // Sends three echo requests; waitFor blocks this worker thread until ping
                    // exits.
                    String[] ping = {"ping", "-c", "3", ip};

                    java.lang.Process p = run.exec(ping);
                    ret = p.waitFor();
                }
                LogUtil.d(TAG, "CheckServerAvailableThread done");

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                LogUtil.d(TAG, "CheckServerAvailableThread ret : " + ret);

                // Only exit codes 1 and -1 count as unavailable; any other code, e.g. 0 when
                // replies arrive, leads the handler to connectServer.
                if (ret == 1 || ret == -1) {
                    mHandler.sendEmptyMessage(MSG_SERVER_UNAVAILABLE);
                } else {
                    mHandler.sendEmptyMessage(MSG_SERVER_AVAILABLE);
                }
            }
        }
    }

    /**
     * Holds a single callback that each setConnectCallBack replaces; while it is null, state
     * reports are dropped without notice.
     */
    private SdaConnectCallback mCallBack;

    public void setConnectCallBack(SdaConnectCallback callBack) {
        mCallBack = callBack;
    }

    /**
     * Closes the current socket but keeps mSocketThread, so a later sendMessage still targets that
     * thread.
     */
    public void exit() {
        if (mSocketThread != null) {
            mSocketThread.closeSocket();
        }
    }

    /**
     * The message is dropped when no connection has been attempted yet.
     */
    public void sendMessage(String message) {
        if (mSocketThread != null) {
            mSocketThread.sendMsgToServer(message);
        }
    }

}
