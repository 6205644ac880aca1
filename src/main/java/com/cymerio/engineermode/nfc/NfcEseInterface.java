/*
 * The Java form of the AIDL interface NfcEseInterface (the .aidl file is absent), as the aidl tool
 * makes it, less the proxy: NfcEseRemoteService returns a Stub from onBind, and the wallet apps
 * call it through their own proxy.
 */
package com.cymerio.engineermode.nfc;

public interface NfcEseInterface extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements NfcEseInterface {
        private static final java.lang.String DESCRIPTOR = "com.cymerio.engineermode.nfc.NfcEseInterface";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setDirty: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.setDirty(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDirty: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getDirty();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final int TRANSACTION_setDirty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getDirty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public int setDirty(int val) throws android.os.RemoteException;

    public int getDirty() throws android.os.RemoteException;
}
