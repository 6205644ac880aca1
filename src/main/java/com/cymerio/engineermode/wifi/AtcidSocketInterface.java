/*
 * The Java that the aidl tool makes from AtcidSocketInterface.aidl, whose source is absent from
 * the tree:
 *   interface AtcidSocketInterface {
 *       void registerListener(AtcidSocketInterfaceCallBack callBack);
 *       void unregisterListener(AtcidSocketInterfaceCallBack callBack);
 *   }
 */
package com.cymerio.engineermode.wifi;

public interface AtcidSocketInterface extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder
            implements com.cymerio.engineermode.wifi.AtcidSocketInterface {
        private static final java.lang.String DESCRIPTOR =
                "com.cymerio.engineermode.wifi.AtcidSocketInterface";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an AtcidSocketInterface interface, generating a proxy if
         * needed.
         */
        public static com.cymerio.engineermode.wifi.AtcidSocketInterface asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.cymerio.engineermode.wifi.AtcidSocketInterface))) {
                return ((com.cymerio.engineermode.wifi.AtcidSocketInterface) iin);
            }
            return new com.cymerio.engineermode.wifi.AtcidSocketInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface(descriptor);
                    com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack _arg0;
                    _arg0 = com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack.Stub
                            .asInterface(data.readStrongBinder());
                    this.registerListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    data.enforceInterface(descriptor);
                    com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack _arg0;
                    _arg0 = com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack.Stub
                            .asInterface(data.readStrongBinder());
                    this.unregisterListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.cymerio.engineermode.wifi.AtcidSocketInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerListener(
                    com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack callBack)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterListener(
                    com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack callBack)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_registerListener =
                (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterListener =
                (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void registerListener(com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack callBack)
            throws android.os.RemoteException;

    public void unregisterListener(com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack callBack)
            throws android.os.RemoteException;
}
