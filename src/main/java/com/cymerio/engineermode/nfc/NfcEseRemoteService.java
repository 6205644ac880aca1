/*
 * Exposes a bound AIDL service that reads and writes an eSE dirty flag by sending text commands
 * through AppFeature.sendMessage. Every incoming transaction is filtered by the caller's package
 * name before the generated stub dispatches it. onBind always returns the same stub instance.
 */
package com.cymerio.engineermode.nfc;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

public class NfcEseRemoteService extends Service {
    private final String TAG = "NfcEseRemoteService";

    private final NfcEseInterface.Stub mBinder = new NfcEseInterface.Stub() {
        @Override
        public int setDirty(int val) throws RemoteException {
            LogUtil.d(TAG, "setDrity" + val);
            // Only 0 and 1 are accepted; other values return -1 without sending anything.
            if (val != 0 && val != 1) {
                return -1;
            }

            String res = AppFeature.sendMessage("nfc_ese_nv set," + val);
            // The backend signals failure with the literal "error"; any other reply counts as
            // success.
            if ("error".equals(res)) {
                return -1;
            }

            return 0;
        }

        @Override
        public int getDirty() throws RemoteException {
            LogUtil.d(TAG, "getDrity");

            String res = AppFeature.sendMessage("nfc_ese_nv get");
            if ("error".equals(res)) {
                return -1;

            }

            // Returns the parsed reply, or -1 when the reply is "error" or not an integer.
            int val = -1;
            try {
                val = Integer.parseInt(res);
            } catch(Exception e) {
                LogUtil.d(TAG, e.getMessage());
            } finally {
                return val;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            PackageManager pm = NfcEseRemoteService.this.getPackageManager();
            // Only the first package that shares the caller's UID is checked.
            String[] packages = pm.getPackagesForUid(getCallingUid());
            String clientPackageName = null;

            if (packages != null && packages.length > 0) {
                clientPackageName = packages[0];
            }

            LogUtil.d(TAG, "clientPackageName:" + clientPackageName);

            // Callers whose package starts with one of two fixed prefixes reach the stub's
            // dispatch. Any other caller, or one with no package, gets false, and neither method
            // runs.
            if (clientPackageName != null && clientPackageName.startsWith("com.vivo.wallet")
                || (clientPackageName != null && clientPackageName.startsWith("com.vivo.aidl"))) {
                return super.onTransact(code, data, reply, flags);
            }

            return false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "bind");
        return mBinder;
    }
}
