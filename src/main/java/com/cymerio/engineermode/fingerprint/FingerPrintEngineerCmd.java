package com.cymerio.engineermode.fingerprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.ref.WeakReference;

/**
 * fingerprint command utils, commands are sent to the fingerprint engineer service
 */

public final class FingerPrintEngineerCmd {
    private static final String TAG = "FingerprintEngineer";
    /** IPC message id - command request */
    private static final int MSG_SEND_COMMAND = 10000;
    /** IPC message id - command result */
    private static final int MSG_COMMAND_RESULT = 10001;
    /** IPC message id - command error */
    private static final int MSG_COMMAND_ERROR = 10002;
    /** IPC message key - command raw data, bundle */
    private static final String KEY_COMMAND_BUNDLE = "command_bundle";
    /** IPC message key - command raw data,arg0 */
    private static final String KEY_COMMAND_ARG0 = "command_arg0";
    /** IPC message key - command raw data,arg1 */
    private static final String KEY_COMMAND_ARG1 = "command_arg1";
    /** IPC message key - command raw data, token */
    private static final String KEY_TOKEN = "token";
    /** IPC message key - command response data,extra */
    private static final String KEY_QUERY_RESULT_EXTRA = "query_extra";
    /** IPC message key - command response data, bundle */
    private static final String KEY_QUERY_RESULT_BUNDLE = "query_bundle";
    /** IPC message key - command response error data */
    private static final String KEY_QUERY_ERROR_MESSAGE = "query_error_message";
    /** Command type - common fingerprint command */
    public static final int COMMAND_TYPE_COMMON = 0;
    /** Command type - engineer fingerprint command */
    public static final int COMMAND_TYPE_ENGINEER = 1;

    /**
     * Stays null until onServiceConnected runs, which happens asynchronously after bindService.
     * Sends made before then return false.
     */
    private Messenger mServiceMessenger;
    private Messenger mClientMessenger;
    private static FingerPrintEngineerCmd sInstance;
    private boolean mIsBound;
    private FPEngineerListener mListener;
    /**
     * Held weakly so the singleton does not keep the Activity alive. Once the context is
     * collected, sending and unbinding return early.
     */
    private WeakReference<Context> mContextRef;

    private FingerPrintEngineerCmd(Context context) {
        mContextRef = new WeakReference<>(context);
        // The no-arg Handler binds to the creating thread's Looper, so the first getInstance call
        // must run on a thread that has one. Replies are handled there.
        Handler mHandler = new ClientHandler();
        mClientMessenger = new Messenger(mHandler);
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance, whatever
     * context they pass. Returns null when the bind request is refused.
     */
    public static FingerPrintEngineerCmd getInstance(Context context){
        if (sInstance == null) {
            sInstance = new FingerPrintEngineerCmd(context);

            if (!sInstance.doBindService()) {
                sInstance = null;
                return null;
            }
        }

        return sInstance;
    }

    public void setListener(FPEngineerListener listener){
        mListener = listener;
    }

    /**
     * After destroy, the next getInstance builds and binds a new instance. The nulled fields make
     * any further send on this object return false.
     */
    public void destroy() {
        if (sInstance != null) {
            // Unbinding comes before clearing the reference because doUnbindService needs the
            // context.
            doUnbindService();
            mContextRef.clear();
        }

        sInstance = null;

        mListener = null;
        mClientMessenger = null;
        mServiceMessenger = null;
    }

    /**
     * send common fingerprint command
     *
     * @param cmd       command value
     * @param arg0      command arg0
     * @param bundle    command extended data
     * @return send result, true for success
     */
    public boolean sendCommonCommand(final int cmd, final long arg0, String bundle) {
        return sendFingerprintCommand(cmd, arg0, COMMAND_TYPE_COMMON, bundle);
    }

    /**
     * send engineer fingerprint command
     *
     * @param cmd       command value
     * @param arg0      command arg0
     * @param bundle    command extended data
     * @return send result, true for success
     */
    public boolean sendEngineerCommand(final int cmd, final long arg0, String bundle){
        return sendFingerprintCommand(cmd, arg0, COMMAND_TYPE_ENGINEER, bundle);
    }

    /**
     * send fingerprint command, inner method
     *
     * @param cmd           command value
     * @param arg0          command arg0
     * @param type          command type
     * @param bundleData    command extended data
     * @return send result, true for success
     */
    private boolean sendFingerprintCommand(final int cmd, final long arg0, final long type, final String bundleData) {
        // True only means the message was handed to the service. The outcome arrives later as
        // MSG_COMMAND_RESULT or MSG_COMMAND_ERROR.
        boolean result = false;
        if (mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, MSG_SEND_COMMAND);
                // cmd fits in arg1. arg0 and type travel as longs in the bundle, because Message's
                // int fields cannot hold a long.
                msg.arg1 = cmd;
                Context mContext = mContextRef.get();
                if (mContext == null) {
                    LogUtil.d(TAG, "sendFingerprintCmd... context is null!!");
                    return false;
                }

                Bundle data = new Bundle();
                data.putLong(KEY_COMMAND_ARG0, arg0);
                data.putLong(KEY_COMMAND_ARG1, type);
                data.putString(KEY_COMMAND_BUNDLE, bundleData);
                // The caller's package name is sent as the token.
                data.putString(KEY_TOKEN, mContext.getPackageName());
                msg.setData(data);
                // replyTo gives the service the messenger to answer on, which routes replies to
                // ClientHandler.
                msg.replyTo = mClientMessenger;

                mServiceMessenger.send(msg);

                result = true;
            } catch (RemoteException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "sendFingerprintCmd... RemoteException");
            }
        } else {
            LogUtil.d(TAG, "sendFingerprintCmd... mServiceMessenger is null!!");
        }

        return result;
    }

    /**
     * service bind connection, inner method
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mServiceMessenger = new Messenger(service);
            LogUtil.d(TAG, "serviceConnected...");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away. Sends fail until the binding reconnects
            // and onServiceConnected runs again.
            mServiceMessenger = null;
            LogUtil.d(TAG, "serviceDisconnected...");
        }
    };

    /**
     * bind engineer service, inner method
     */
    private boolean doBindService() {
        Context mContext = mContextRef.get();
        if (mContext == null) {
            LogUtil.d(TAG, "bindService... context is null!!");
            return false;
        }

        Intent intent = new Intent();
        intent.setClassName("com.vivo.fingerprintengineer", "com.vivo.fingerprintengineer.export.FingerprintCommandService");
        // mIsBound records whether there is a binding that doUnbindService must release.
        mIsBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        LogUtil.d(TAG, "bindService result: mIsBound = " + mIsBound);
        return mIsBound;
    }

    /**
     * unbind engineer service, inner method
     */
    private void doUnbindService() {
        if (!mIsBound) {
            LogUtil.d(TAG, "unBindService... mIsBound is " + mIsBound);
            return;
        }
        // The flag is cleared before the context check, so a second call never unbinds again, even
        // when the context is gone.
        mIsBound = false;
        Context mContext = mContextRef.get();
        if (mContext == null) {
            LogUtil.d(TAG, "unBindService... context is null!!");
            return;
        }
        mContext.unbindService(mConnection);
    }

    /**
     * engineer listener iface
     */
    public interface FPEngineerListener{
        /**
         * command execute result
         * @param cmd   command value
         * @param arg0  arg0 value
         * @param extra extra value
         * @param data  result data
         */
        void onCommandResult(int cmd, int arg0, int extra, String data);

        /**
         * command error
         * @param cmd command value
         * @param error error value
         * @param errorMessage error message
         */
        void onCommandError(int cmd, int error, String errorMessage);
    }

    /**
     * engineer listener handler
     */
    private static class ClientHandler extends Handler {

        public ClientHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after destroy() find no instance and are dropped.
            if (sInstance == null) {
                LogUtil.d(TAG, "handleMsg... sInstance is null error");
                super.handleMessage(msg);
                return;
            }

            int cmd = msg.arg1;
            // arg2 carries the result code. For an error reply it is passed on as the error code.
            int arg0 = msg.arg2;
            Bundle data = msg.getData();

            LogUtil.d(TAG, "handleMsg... msg.what = " + msg.what + "; command = " + cmd + "; result = " + arg0);

            switch (msg.what) {
                case MSG_COMMAND_RESULT:
                    // getInt yields 0 when the service sent no extra.
                    int extra = data.getInt(FingerPrintEngineerCmd.KEY_QUERY_RESULT_EXTRA);
                    // The result string may be null when the reply carries no bundle data.
                    String result = data.getString(FingerPrintEngineerCmd.KEY_QUERY_RESULT_BUNDLE, null);
                    LogUtil.d(TAG, "handleMsg... cmd_result: extra=" + extra + "; bundle=" + result);
                    sInstance.handleResult(cmd, arg0, extra, result);
                    break;
                case MSG_COMMAND_ERROR:
                    String errorMessage = data.getString(FingerPrintEngineerCmd.KEY_QUERY_ERROR_MESSAGE, null);
                    LogUtil.d(TAG, "handleMsg... cmd_error: errorMessage=" + errorMessage);
                    sInstance.handlerError(cmd, arg0, errorMessage);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }


    }

    /**
     * handle command result data, inner method
     * @param cmd       command value
     * @param arg0      arg0 value
     * @param extra     extra value
     * @param result    result data
     */
    private void handleResult(int cmd, int arg0, int extra, String result){
        if (mListener != null) {
            mListener.onCommandResult(cmd, arg0, extra, result);
        } else {
            LogUtil.d(TAG, "onEngResult... mListener is null!!");
        }
    }

    /**
     * handle command result error, inner method
     * @param cmd          command value
     * @param errorCode    error code
     * @param errorMessage error message
     */
    private void handlerError(int cmd, int errorCode, String errorMessage){
        if (mListener != null) {
            mListener.onCommandError(cmd, errorCode, errorMessage);
        } else {
            LogUtil.d(TAG, "onCmdError... mListener is null!!");
        }
    }


}
