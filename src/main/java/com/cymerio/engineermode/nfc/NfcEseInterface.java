/*
 * The Java form of the AIDL interface NfcEseInterface (the .aidl file is absent), as the aidl tool
 * makes it: NfcEseRemoteService returns a Stub from onBind, and the wallet apps call it through
 * Stub.asInterface.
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

        /**
         * Cast an IBinder object into an NfcEseInterface interface, generating a proxy if needed.
         */
        public static NfcEseInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof NfcEseInterface) {
                return (NfcEseInterface) iin;
            }
            return new NfcEseInterface.Stub.Proxy(obj);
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

        private static class Proxy implements NfcEseInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int setDirty(int val) throws android.os.RemoteException {
                return transactInt(Stub.TRANSACTION_setDirty, val);
            }

            @Override
            public int getDirty() throws android.os.RemoteException {
                return transactInt(Stub.TRANSACTION_getDirty, null);
            }

            private int transactInt(int code, Integer arg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        _data.writeInt(arg);
                    }
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_setDirty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getDirty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public int setDirty(int val) throws android.os.RemoteException;

    public int getDirty() throws android.os.RemoteException;
}
