/*
 * Static, class-synchronized front end that runs APDU commands on the secure element through the
 * ApduHandler singleton and wraps the outcomes in SeResult or in status strings. init hands the
 * handler the application context once. Each transmit or query then refuses the main thread and
 * executes a Content. On a SeCardException it copies the exception's code and message into the
 * result and closes the channel through apduClose. getCPLC and checkCardStatus reduce those
 * results to plain strings.
 */
package com.cymerio.engineermode.nfc;

import android.content.Context;
import android.os.Looper;

import com.vivo.ese.constant.AidConstants;
import com.vivo.ese.util.ApduUtil;
import com.vivo.ese.util.ValueUtil;

public class SeCardSdk {
    private static final String APDU_CPLC = "80CA9F7F00";

    /**
     * Set after the first init so later calls do not initialize the handler again; guarded by the
     * class lock that every public method holds.
     */
    private static boolean bHasInit = false;

    public static synchronized void init(Context context) {
        if (!bHasInit) {
            Context app = context.getApplicationContext();
            ApduHandler.get().initContext(app);
            bHasInit = true;
        }
    }

    /**
     * Each public call that talks to the card starts here, so a main-thread caller gets
     * IllegalThreadStateException before any command is sent.
     */
    private static synchronized void checkThreadStatus() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("call can not be on main thread");
        }
    }

    /**
     * 获取CPLC的值
     */
    public static synchronized SeResult<String> getCplc() {
        checkThreadStatus();
        SeResult<String> seResult = new SeResult<String>();
        Content content = new Content(SeConstants.CPLC, APDU_CPLC);
        try {
            ApduHandler.get().executeApdu(content);
        } catch (SeCardException e) {
            e.printStackTrace();
            seResult.setResult_code(e.getResult_code());
            seResult.setResult_msg(e.getMessage());
            apduClose();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return null;
        }
        // Responses longer than 90 characters are cut to characters 6 through 89, e.g. a
        // 100-character response keeps 84; shorter ones pass through whole.
        String valCplc = content.quickResult();
        if (!ValueUtil.isEmpty(valCplc) && valCplc.length() > 90) {
            valCplc = valCplc.substring(6, 90);
        }
        seResult.setData(valCplc);
        // Only a succeeded Content sets code 0; otherwise the default nonzero code, or the
        // exception's code, stays and isSuc is false.
        if (content.isSucceed()) {
            seResult.setResult_code(0);
        }
        return seResult;
    }

    /**
     * The CPLC data as getCplc gives it (84 hex characters), or "error" when it can not be read.
     */
    public static synchronized String getCPLC() {
        SeResult<String> seResult = getCplc();
        if (seResult == null || !seResult.isSuc() || ValueUtil.isEmpty(seResult.getData())) {
            return "error";
        }
        return seResult.getData();
    }

    /**
     * The card's state from the status word of the SELECT of its AMSD, in the codes of
     * NfcCPLC.getCardStatus: "5" unlocked (9000), "3" locked (6999), "4" not activated (6985),
     * "0" no such applet or another answer, "2" when the SE can not be reached.
     */
    public static synchronized String checkCardStatus() {
        checkThreadStatus();
        Content content = new Content(ApduUtil.selectAid(AidConstants.AMSD_SNB));
        try {
            ApduHandler.get().executeApdu(content);
        } catch (SeCardException e) {
            e.printStackTrace();
            apduClose();
            // A channel-open failure maps to "0" like a missing applet; every other
            // SeCardException maps to "2".
            return e.getResult_code() == ErrCode.NFC_CHANNEL_CHANNEL_OPEN_EXCEPTION ? "0" : "2";
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return "2";
        }
        String rsp = content.quickResult();
        // The status word is the last four characters, e.g. a response ending "6985" gives "6985"
        // and then "4"; a response under four characters gives an empty word.
        String sw = (rsp == null || rsp.length() < 4) ? "" : rsp.substring(rsp.length() - 4);
        if (ApduUtil.execSuc(sw)) {
            return "5";
        } else if (ErrCode.ERR_SW_6999.equals(sw)) {
            return "3";
        } else if (ErrCode.ERR_SW_6985.equals(sw)) {
            return "4";
        }
        return "0";
    }

    /**
     * 发送单条APDU返回该APDU结果，如果连续发送多条APDU则调用 {@link SeCardSdk#apduTransmitKeep(Content)}
     * 
     * @param content
     *            包含APDU列表的执行单元
     */
    public static synchronized SeResult<Content> apduTransmit(Content content) {
        checkThreadStatus();
        SeResult<Content> seResult = new SeResult<Content>();
        seResult.setData(content);
        try {
            // UnsupportedOperationException is not caught here and reaches the caller, unlike in
            // getCplc.
            ApduHandler.get().executeApdu(content);
            // With no exception, an unsuccessful Content still yields the failure code 499999; the
            // Content stays as data so callers can inspect its responses.
            seResult.setResult_code(content.isSucceed() ? 0 : 499999);
        } catch (SeCardException e) {
            e.printStackTrace();
            seResult.setResult_code(e.getResult_code());
            seResult.setResult_msg(e.getMessage());
            apduClose();
        }
        return seResult;
    }

    /**
     * Closes the current channel; the query and transmit methods also call it after each
     * SeCardException.
     */
    public static synchronized void apduClose() {
        ApduHandler.get().closeChannel();
    }

    public static synchronized void release() {
        ApduHandler.get().release();
    }

    /**
     * 连续发送多条APDU
     * 
     * @param content
     *            包含APDU列表的执行单元
     */
    public static synchronized SeResult<Content> apduTransmitKeep(Content content) {
        checkThreadStatus();
        SeResult<Content> seResult = new SeResult<Content>();
        seResult.setData(content);
        try {
            // Same flow as apduTransmit but through executeApduKeep; this method itself calls
            // apduClose only on a SeCardException.
            ApduHandler.get().executeApduKeep(content);
            seResult.setResult_code(content.isSucceed() ? 0 : 499999);
        } catch (SeCardException e) {
            e.printStackTrace();
            seResult.setResult_code(e.getResult_code());
            seResult.setResult_msg(e.getMessage());
            apduClose();
        }
        return seResult;
    }
}
