/*
 * The Java form of the AIDL interface FMInterface (the .aidl file is absent), as the aidl tool
 * makes it: FMService returns a Stub from onBind, and FmRadio calls through Stub.asInterface.
 */
package com.cymerio.engineermode.fm;

public interface FMInterface extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements FMInterface {
        private static final java.lang.String DESCRIPTOR = "com.cymerio.engineermode.fm.FMInterface";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an FMInterface interface, generating a proxy if needed.
         */
        public static FMInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof FMInterface) {
                return (FMInterface) iin;
            }
            return new FMInterface.Stub.Proxy(obj);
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
                case TRANSACTION_sFmOn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.sFmOn();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_sFmOff: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.sFmOff();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_sTune: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = this.sTune(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_sGetRssi: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.sGetRssi();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements FMInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean sFmOn() throws android.os.RemoteException {
                return transactBoolean(Stub.TRANSACTION_sFmOn, null);
            }

            @Override
            public boolean sFmOff() throws android.os.RemoteException {
                return transactBoolean(Stub.TRANSACTION_sFmOff, null);
            }

            @Override
            public boolean sTune(int frequency) throws android.os.RemoteException {
                return transactBoolean(Stub.TRANSACTION_sTune, frequency);
            }

            @Override
            public int sGetRssi() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_sGetRssi, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private boolean transactBoolean(int code, Integer arg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        _data.writeInt(arg);
                    }
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_sFmOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_sFmOff = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sTune = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sGetRssi = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    public boolean sFmOn() throws android.os.RemoteException;

    public boolean sFmOff() throws android.os.RemoteException;

    public boolean sTune(int frequency) throws android.os.RemoteException;

    public int sGetRssi() throws android.os.RemoteException;
}
