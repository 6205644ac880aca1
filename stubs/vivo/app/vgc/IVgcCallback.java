/*
 * Stand-in for the vendor framework's operator-configuration callback interface (an AIDL
 * interface of the phone's framework, not in AOSP): the configuration service hands a Bundle to
 * the app's callback, a binder.
 */
package vivo.app.vgc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVgcCallback extends IInterface {
    void onCallback(Bundle param) throws RemoteException;

    abstract class Stub extends Binder implements IVgcCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
