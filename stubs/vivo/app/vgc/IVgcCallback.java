/*
 * Stand-in for the vendor framework's operator-configuration callback interface (an AIDL
 * interface of the phone's framework, not in AOSP): the configuration service hands a Bundle to
 * the app's callback. The Stub receives that call through its binder as an AIDL stub does.
 */
package vivo.app.vgc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVgcCallback extends IInterface {
    void onCallback(Bundle param) throws RemoteException;

    abstract class Stub extends Binder implements IVgcCallback {
        private static final String DESCRIPTOR = "vivo.app.vgc.IVgcCallback";
        static final int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVgcCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVgcCallback ? (IVgcCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onCallback) {
                data.enforceInterface(DESCRIPTOR);
                onCallback(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
