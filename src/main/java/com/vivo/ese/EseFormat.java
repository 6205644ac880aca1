package com.vivo.ese;

import android.content.Context;

import com.cymerio.engineermode.nfc.Content;
import com.cymerio.engineermode.nfc.ErrCode;
import com.cymerio.engineermode.nfc.SeCardSdk;
import com.cymerio.engineermode.nfc.SeResult;
import com.vivo.ese.constant.SeConstants;
import com.vivo.ese.gp.XMLApduExcutor;
import com.vivo.ese.gp.common.SeCache;
import com.vivo.ese.util.ApduScriptParser;
import com.vivo.ese.util.LogUtil;

import java.util.List;

/**
 * Formats the eSE with a script file: a list of APDUs per chip (ApduScriptParser), or actions
 * that open an SCP03 secure channel (XMLApduExcutor).
 */
public class EseFormat {
    private static final String TAG = "EseFormat";

    /**
     * The mode of executeByScript whose script is run by XMLApduExcutor; any other mode runs the
     * chip's APDU list.
     */
    private static final int MODE_SECURE_CHANNEL = 2;

    /**
     * Must run before the other calls: the SE channels keep the application context.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        SeCardSdk.init(app);
        SeCache.get().initAppCtx(app);
    }

    /**
     * Reads the CPLC, which chooses the chip's commands, then runs the script. Returns 0 when it
     * succeeded; otherwise the code of the failed CPLC read or APDU run, ERR_APDU_EMPTY when the
     * file is missing or holds no command for this chip, and -1 when a secure-channel script
     * fails. Not on the main thread.
     */
    public static int executeByScript(Context context, String scriptPath, int mode) {
        SeResult<String> cplc = SeCardSdk.getCplc();
        if (cplc == null) {
            return ErrCode.EXCEPTION_ERROR;
        }
        if (!cplc.isSuc()) {
            LogUtil.loge(TAG, "read cplc fail:" + cplc.getResult_code());
            return cplc.getResult_code();
        }
        SeCache.get().setCplc(cplc.getData());
        if (mode == MODE_SECURE_CHANNEL) {
            return new XMLApduExcutor(context, scriptPath, SeConstants.ESE_FACTOR).exec();
        }
        List<String> apdus = ApduScriptParser.parseFromAsset(context, scriptPath, cplc.getData());
        if (apdus == null || apdus.isEmpty()) {
            LogUtil.loge(TAG, "no apdu for this chip in " + scriptPath);
            return ErrCode.ERR_APDU_EMPTY;
        }
        return SeCardSdk.apduTransmit(new Content(apdus)).getResult_code();
    }
}
