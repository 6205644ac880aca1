/*
 * Stand-in for the vendor's NFC adapter interface (an AIDL interface that the phone's NFC service
 * hands out as its vendor interface; not in AOSP): the factory RF calibration and its value.
 * asInterface gives the interface only for a binder of this process that implements it; the
 * phone's NFC service, which answers it from another process, is a device this machine lacks.
 */
package com.vivo.nfc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVivoNfcAdapter extends IInterface {
    void doFactoryRfCalibration() throws RemoteException;

    String getFactoryApcCalValue() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IVivoNfcAdapter {
        private static final String DESCRIPTOR = "com.vivo.nfc.IVivoNfcAdapter";

        public static IVivoNfcAdapter asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVivoNfcAdapter ? (IVivoNfcAdapter) local : null;
        }
    }
}
