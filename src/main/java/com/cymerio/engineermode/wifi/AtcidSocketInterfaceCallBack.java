/*
 * The Java that the aidl tool makes from AtcidSocketInterfaceCallBack.aidl (an interface without
 * methods), whose source is absent from the tree.
 */
package com.cymerio.engineermode.wifi;

public interface AtcidSocketInterfaceCallBack extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder
            implements com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack {
        private static final java.lang.String DESCRIPTOR =
                "com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an AtcidSocketInterfaceCallBack interface, generating a
         * proxy if needed.
         */
        public static com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack))) {
                return ((com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack) iin);
            }
            return new com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack.Stub.Proxy(obj);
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
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.cymerio.engineermode.wifi.AtcidSocketInterfaceCallBack {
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
        }
    }
}
