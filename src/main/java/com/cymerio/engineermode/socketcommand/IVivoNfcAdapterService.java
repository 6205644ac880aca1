/*
 * Runs NFC factory RF calibration and reads back its calibration value through a vendor NFC binder
 * interface. getVivoNfcAdapter looks up the system "nfc" service, turns NFC on if needed, obtains
 * the vendor binder through a reflected call on INfcAdapter, and caches the resulting
 * IVivoNfcAdapter in mVivoNfcAdapter. Both commands call it first and reply "error" when no
 * interface was obtained or the remote call throws.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.nfc.INfcAdapter;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.ServiceManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.vivo.nfc.IVivoNfcAdapter;

public class IVivoNfcAdapterService {
    private static final String TAG = "IVivoNfcAdapterService";
    private IVivoNfcAdapter mVivoNfcAdapter = null;
    private final Object mLock = new Object();
    private Context mContext = null;
    private boolean mState = false;

    public IVivoNfcAdapterService(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        // Messages must match exactly; anything else falls through to "error".
        if ("nfc_cali 1".equals(msg)) {
            this.getVivoNfcAdapter();
            if (mVivoNfcAdapter == null) {
                return "error";
            }
            try {
                LogUtil.d(TAG, "mVivoNfcAdapter.doFactoryRfCalibration()");
                mVivoNfcAdapter.doFactoryRfCalibration();
                return "ok";
            } catch (Exception e) {
                LogUtil.d(TAG, "doFactoryRfCalibration error: ", e);
                return "error";
            }
        } else if ("nfc_get_cali_val 1".equals(msg)) {
            this.getVivoNfcAdapter();
            if (mVivoNfcAdapter == null) {
                return "error";
            }
            try {
                LogUtil.d(TAG, "mVivoNfcAdapter.getFactoryApcCalValue()");
                String nfcCaliVal = mVivoNfcAdapter.getFactoryApcCalValue();
                LogUtil.d(TAG, "nfcCaliVal:" + nfcCaliVal);
                // A null value is sent as the text "null", distinct from "error" for a failed
                // call.
                return nfcCaliVal != null? nfcCaliVal : "null";
            } catch (Exception e) {
                LogUtil.d(TAG, "getFactoryApcCalValue error: ", e);
                return "error";
            }
        }
        return "error";
    }

    /**
     * Returns the cached interface when present, so lookup, enabling and reflection repeat on each
     * call until one succeeds. Any exception, such as a null default adapter or an absent
     * reflected method, is logged and the still-null field is returned.
     */
    public IVivoNfcAdapter getVivoNfcAdapter() {
        LogUtil.d(TAG, "get vivo nfc adapter");
        if (mVivoNfcAdapter != null) {
            return mVivoNfcAdapter;
        }
        INfcAdapter iNfcAdapter = null;
        IBinder nfcBinder = null;
        try {
            IBinder b = ServiceManager.getService("nfc");
            if (b == null) {
                LogUtil.i(TAG, "binder nfc is null return");
                return null;
            }
            LogUtil.d(TAG, "get nfc service ok");
            iNfcAdapter = INfcAdapter.Stub.asInterface(b);
            if (iNfcAdapter == null) {
                LogUtil.i(TAG, "nfc adapter is null return");
                return null;
            }

            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (!mNfcAdapter.isEnabled()) {
                LogUtil.d(TAG, "enable nfc");
                mNfcAdapter.enable();
                // Polls the adapter state every 100 ms, up to 18 times or about 1.8 s; if NFC is
                // still not on, the code requests the vendor interface anyway.
                int waiteTime = 18;
                while (waiteTime > 0) {
                    Thread.sleep(100);
                    int state = mNfcAdapter.getAdapterState();
                    LogUtil.d(TAG, "getAdapterState:" + state);
                    if (state == NfcAdapter.STATE_ON) {
                        break;
                    }
                    waiteTime --;
                }
            }

            LogUtil.d(TAG, "get iNfcAdapter ok");
            // A vendor member of INfcAdapter, reached by reflection: a framework without it throws.
            nfcBinder = (IBinder) INfcAdapter.class.getMethod("getNfcAdapterVendorInterface",
                    String.class).invoke(iNfcAdapter, "vivo");
            if (nfcBinder == null) {
                return null;
            }
            LogUtil.d(TAG, "get getNfcAdapterVendorInterface ok");
            mVivoNfcAdapter = IVivoNfcAdapter.Stub.asInterface(nfcBinder);
            if (mVivoNfcAdapter == null) {
                LogUtil.i(TAG, "mVivoNfcAdapter is null return");
                return null;
            }
            LogUtil.d(TAG, "get IVivoNfcAdapter ok");
        } catch (Exception e) {
            LogUtil.d(TAG, "getVivoAdapterInner error: ", e);
        }

        return mVivoNfcAdapter;
    }

}
