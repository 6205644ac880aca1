/*
 * Answers NFC socket commands, and returns "not support" for all of them when NFC is unsupported.
 * "nfc_test cplc" requires secure-element support; it and "nfc_test card" initialise EseFormat
 * with the application context and return the SeCardSdk answer directly. The other commands need
 * the default NfcAdapter: "1" or "2" turn it on, "0" turns it off, and "c" reports "0" if it is
 * off or "1" otherwise. Any exception gives "error".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.cymerio.engineermode.nfc.NfcUtil;
import com.cymerio.engineermode.nfc.SeCardSdk;
import com.cymerio.engineermode.utils.LogUtil;
import com.vivo.ese.EseFormat;

public class MMINfcTest {
    private static final String TAG = "MMINfcTest";
    private Context mContext;
    private final static int cplc_length = 84;
    private final static String cplcHead = "9F7F2A";
    private final static String cplcEnd = "9000";

    public MMINfcTest(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String resp = "ok";
        try {
            if (!NfcUtil.isNfcSupport()) {
                LogUtil.d(TAG, "nfc not support");
                return "not support";
            }

            if (msg.equals("nfc_test cplc")) {
                // Only the CPLC query checks for secure-element support; the card status query
                // goes ahead without this check.
                if (!NfcUtil.isEseSupport()) {
                    LogUtil.d(TAG, "ese not support");
                    return "not support";
                }
                EseFormat.init(mContext.getApplicationContext());
                resp = SeCardSdk.getCPLC();
                LogUtil.d(TAG, "getCPLC resp: " + resp);
                return resp;
            } else if (msg.equals("nfc_test card")) {
                EseFormat.init(mContext.getApplicationContext());
                resp = SeCardSdk.checkCardStatus();
                LogUtil.d(TAG, "checkCardStatus resp: " + resp);
                return resp;
            }

            // The adapter is null when the device has none, and that case is reported as "error".
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            LogUtil.d(TAG, msg);
            if (nfcAdapter == null) {
                return "error";
            }

            if (msg.equals("nfc_test 1") || msg.equals("nfc_test 2")) {
                // Enabling is only requested, not awaited, so "ok" can be returned before the
                // adapter is actually on.
                if (!nfcAdapter.isEnabled()) {
                    nfcAdapter.enable();
                }
            } else if (msg.equals("nfc_test 0")) {
                if (nfcAdapter.isEnabled()) {
                    nfcAdapter.disable();

                    // Polls the adapter state every 100 ms for at most 18 rounds, about 1.8 s, and
                    // stops early on STATE_OFF. On timeout it still returns "ok".
                    int waiteTime = 18;
                    while (waiteTime > 0) {
                        Thread.sleep(100);
                        waiteTime--;
                        int state = nfcAdapter
                                .getAdapterState();
                        LogUtil.d(TAG, "getAdapterState:"+ state);
                        if (NfcAdapter.STATE_OFF == state) {
                            break;
                        }
                    }
                }
            } else if (msg.equals("nfc_test c")) {
                int state = nfcAdapter.getAdapterState();
                LogUtil.d(TAG, "getAdapterState:"+ state);
                // Any state other than STATE_OFF, including the turning-on and turning-off states,
                // is reported as "1".
                resp = (NfcAdapter.STATE_OFF == state) ? "0" : "1";
            } else {
                resp = "error command!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = "error";
        }

        return resp;
    }

    public static boolean isSupportCplc()
    {
        boolean isSupport = false;
        isSupport = NfcUtil.isCplcSupport();
        return isSupport;
    }

    private String getCplcRealValue(String cplc) {
        String realCplc = null;
        if (null == cplc)
        {
            LogUtil.d(TAG, "cplc is null");
            return "error";
        }
        if (cplc.length() != cplcHead.length() + cplc_length + cplcEnd.length())
        {
            LogUtil.d(TAG, "cplc length:" + cplc.length());
            return "error";
        }
        if (!cplc.startsWith(cplcHead))
        {
            LogUtil.d(TAG, "cplc head is not " + cplcHead);
            return "error";
        }
        if (!cplc.endsWith(cplcEnd))
        {
            LogUtil.d(TAG, "cplc end is not " + cplcEnd);
            return "error";
        }
        realCplc = cplc.substring(cplcHead.length(), (cplcHead.length() + cplc_length));

        return realCplc;
    }
}
