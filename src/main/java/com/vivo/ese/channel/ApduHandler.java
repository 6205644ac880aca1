/*
 * Runs a Content's commands in order over a secure-element channel and judges each response. The
 * shared instance from get() owns the channel, and initContext creates it only on API 28 or later;
 * without it, processAPDU throws UnsupportedOperationException. A SELECT-by-AID command becomes
 * openChannel and any other command is transmitted. executeApdu closes the channel after the run,
 * while executeApduKeep leaves it open so later calls continue on the same logical channel.
 */
package com.vivo.ese.channel;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.ese.bean.Command;
import com.vivo.ese.bean.Content;
import com.vivo.ese.bean.SeResult;
import com.vivo.ese.exception.SeCardException;
import com.vivo.ese.util.ApduUtil;
import com.vivo.ese.util.LogUtil;
import com.vivo.ese.util.ValueUtil;

import java.util.regex.Pattern;

public class ApduHandler implements IApduHandler {

    /**
     * Created lazily on the first get() call, then reused.
     */
    private static ApduHandler sInstance = null;
    private String TAG = "ApduHandler";
    private static final boolean sMultChnSupport = false;

    public static ApduHandler get() {
        if (sInstance == null) {
            sInstance = new ApduHandler();
        }
        return sInstance;
    }

    private IApduChannel mOMAChannel = null;
    private IApduChannel mI2CChannel = null;
    private IApduChannel mCurChannel = null;

    @Override
    public void executeApdu(Content content) throws SeCardException {
        processAPDU(content);
        LogUtil.log("executeApdu close Now");
        closeChannel();
        LogUtil.log("executeApdu close End");
    }

    /**
     * Returns the OMA channel whatever argument is passed, which is why closeChannel and release
     * can pass null.
     */
    private IApduChannel getApduChannel(Content content) {
        return mOMAChannel;
    }

    @Override
    public void executeApduKeep(Content content) throws SeCardException {
        processAPDU(content);
    }

    @Override
    public void initContext(Context context) {
        // Created only once, so later calls keep the first context; below API 28 it stays null.
        if (mOMAChannel == null)
            mOMAChannel = (Build.VERSION.SDK_INT >= 28) ? new OMAChannelAndrP(context) : null;
    }

    @Override
    public void closeChannel() {
        LogUtil.log("ApduHandler closeChannel Begin");
        IApduChannel channel = getApduChannel(null);
        if (channel == null) {
            LogUtil.loge(TAG, "closeChannel but channel is null");
            return;
        }
        channel.closeChannel();
    }

    @Override
    public void release() {
        LogUtil.log("ApduHandler release Begin");
        IApduChannel channel = getApduChannel(null);
        if (channel == null) {
            LogUtil.loge(TAG, "release but channel is null");
            return;
        }
        channel.release();
    }

    private String internalTransmit(IApduChannel channel, String hexCommand) throws SeCardException {

        // Empty commands raise code 410000, which processAPDU passes on to the caller.
        if (ValueUtil.isEmpty(hexCommand))
            throw new SeCardException(410000, "empty apdu");
        hexCommand = hexCommand.toUpperCase();
        // SELECT by AID opens a logical channel instead of being transmitted
        if (hexCommand.startsWith("00A40400")) {
            String aid = null;
            // The length is the byte at hex characters 8–9, and the AID takes twice that many hex
            // characters. For example, "00A40400021122" gives len 2 and aid "1122". When there is
            // no data, aid stays null and the channel uses its default AID.
            if (hexCommand.length() > 10) {
                int len = Integer.parseInt(hexCommand.substring(8, 10),16);
                aid = hexCommand.substring(10, len * 2 + 10);
            }
            return channel.openChannel(aid);
        } else {
            try {
                LogUtil.log("req:" +hexCommand);
                String strRsp = channel.transmit(hexCommand);
                LogUtil.log("rsp:" +strRsp);
                LogUtil.logd("mCurChannel transmit result:" + strRsp);
                // Any failure in transmit is logged and returned as "", which processAPDU treats
                // as a failed command; failures in openChannel propagate instead.
                return strRsp != null ? strRsp.toUpperCase() : "";
            } catch (Exception e) {
                LogUtil.log(TAG, "transimit IoException:" + e);
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Stops at the first command that fails, so the later commands are not sent.
     */
    private SeResult<Content> processAPDU(Content content) throws SeCardException {
        IApduChannel channel = getApduChannel(content);
        if (channel == null) {
            throw new UnsupportedOperationException("apduChannel is null");
        }
        SeResult<Content> result = new SeResult<Content>();
        // The channel check runs first, so a missing channel throws even when the content is
        // empty.
        if (content == null || content.isEmpty()) {
            return SeResult.err(499999);
        }
        result.setData(content);
        result.setResult_code(0);
        result.setResult_msg("success");
        // Each command's response is stored on it before being checked, so the failing command
        // keeps its response.
        for (Command cmd : content.getCommandList()) {
            try {
                String response = internalTransmit(channel, cmd.getCommand());
                cmd.setResult(response);
                // An empty response ends the run with code 400902.
                if (TextUtils.isEmpty(response)) {
                    result.setResult_code(400902);
                    result.setResult_msg("异常错误");
                    content.setSucceed(false);
                    break;
                }
                // The checker is a regex that must match the whole uppercased response. For
                // example, checker "9000" rejects "019000", whereas ".*9000" accepts it.
                String checkStr = cmd.getChecker();
                if (!ValueUtil.isEmpty(checkStr)) {
                    boolean isContent = Pattern.matches(checkStr, response);
                    if (!isContent) {
                        result.setResult_code(400902);
                        result.setResult_msg("异常错误");
                        content.setSucceed(false);
                        break;
                    }
                } else {
                    // With no checker, ApduUtil.execSuc decides success; the exact command
                    // "FFFFFFFFFF" is accepted whatever it returns.
                    if (!"FFFFFFFFFF".equalsIgnoreCase(cmd.getCommand()) && !ApduUtil.execSuc(response)) {
                        result.setResult_code(400902);
                        result.setResult_msg("异常错误");
                        content.setSucceed(false);
                        break;
                    }
                }
                // Reached only after a command passes, so after a break, progress keeps the value
                // of the last command that passed.
                content.setProgress(cmd.getProgress());
                content.setSucceed(true);
                LogUtil.log("finish????");
            } catch (SeCardException e) {
                result.setResult_code(e.getResult_code() != 0 ? e.getResult_code() : 400902);
                result.setResult_msg(e.getMessage());
                e.printStackTrace();
                throw e;
            }
        }
        // For these two codes, release() shuts down the whole service, so the next call reconnects
        // from scratch.
        if (result.getResult_code() == 400903) {
            release();
            LogUtil.loge(TAG, " because basic channel in use,shutdown seservice ");
        }
        if (result.getResult_code() == 400925) {
            release();
            LogUtil.loge(TAG, " because service not connected to system,shutdown seservice ");
        }
        LogUtil.log("return SeResult");
        return result;
    }

}
