/*
 * Runs the APDU commands held in a Content against a secure element through one IApduChannel,
 * shared across the process via get(). initContext must be called first, because it creates that
 * channel, and only on Android P or later. Without the channel, processAPDU throws
 * UnsupportedOperationException, and closeChannel and release do nothing. processAPDU sends each
 * command through internalTransmit, which turns "cplc" and SELECT-by-AID commands into openChannel
 * calls and sends every other command through transmit. It checks each response and stops at the
 * first failure. Results reach the caller through the Content and its commands, because neither
 * execute method returns the SeResult built along the way.
 */
package com.cymerio.engineermode.nfc;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cymerio.engineermode.utils.LogUtil;
import com.vivo.ese.util.ValueUtil;

import java.util.List;
import java.util.regex.Pattern;

//SE接口,提供SE外部访问接口
//可执行单条多条APDU,并支持保持通道状态(保持通道状态接口,不会立即关闭通道)
public class ApduHandler implements IApduHandler {
    private String TAG = "ApduHandler";

    private static ApduHandler sInstance = null;
    private IApduChannel mOMAChannel = null;
    private IApduChannel mI2CChannel = null;
    private IApduChannel mCurChannel = null;

    /**
     * When a command has no checker, a command with exactly this text, in any case, is exempt from
     * the default 9000 check.
     */
    private static final String COMMAND_UID = "FFFFFFFFFF";

    /**
     * Creates the single instance lazily on first call; its channel field is kept between calls.
     */
    public static ApduHandler get() {
        if (sInstance == null) {
            sInstance = new ApduHandler();
        }
        return sInstance;
    }

    private static final boolean sMultChnSupport = false;

    /*
      执行APDU动作,执行完成立即关闭通道
     */
    public void executeApdu(Content content) throws SeCardException {
        try {
            processAPDU(content);
        } finally {
            LogUtil.d(TAG, "executeApdu close Now");
            // Also runs if processAPDU throws, so the channel is always closed.
            closeChannel();
            LogUtil.d(TAG, "executeApdu close End");
        }
    }

    /*
      获取执行通道接口(返回OMA通道)
     */
    private IApduChannel getApduChannel(Content content) {
        // The argument is ignored, so closeChannel and release, which pass null, act on the same
        // channel that processAPDU uses.
        return mOMAChannel;
    }

    /*
     执行APDU动作,执行完成不会立即关闭通道
    */
    public void executeApduKeep(Content content) throws SeCardException {
        processAPDU(content);
    }

    public void initContext(Context context) {

        if (mOMAChannel == null) {
            // Once a channel exists, later calls keep it; below Android P the field stays null, so
            // each call checks again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mOMAChannel = new OMAChannelAndrP(context);
            } else {
                //暂不支持低版本
                mOMAChannel = null;
            }
        }
    }

    public void closeChannel() {
        LogUtil.d(TAG, "ApduHandler closeChannel Begin");
        IApduChannel apduChannel = getApduChannel(null);
        if (apduChannel == null) {
            LogUtil.d(TAG, "closeChannel but channel is null");
            return;
        }
        apduChannel.closeChannel();

    }

    public void release() {

        LogUtil.d(TAG, "ApduHandler release Begin");
        IApduChannel apduChannel = getApduChannel(null);
        if (apduChannel == null) {
            LogUtil.d(TAG, "release but channel is null");
            return;
        }
        apduChannel.release();
    }

    private String internalTransmit(IApduChannel apduChannel, String commandApdu) throws SeCardException {
        // Empty commands fail with ERR_APDU_EMPTY, which processAPDU passes up to its caller.
        if (ValueUtil.isEmpty(commandApdu)) {
            throw new SeCardException(ErrCode.ERR_APDU_EMPTY, "empty apdu");
        }

        // Matched without regard to case and passed on unchanged, before the upper-casing below.
        if ("cplc".equalsIgnoreCase(commandApdu)) {
            //获取cplc信息
            return apduChannel.openChannel(commandApdu);
        }
        commandApdu = commandApdu.toUpperCase();
        // SELECT by AID: the two hex characters after the header are the Lc byte and give the AID
        // length; anything after the AID data, such as a trailing Le byte, is not passed on.
        // For example, "00A4040008A000000003000000" gives the AID "A000000003000000".
        if (commandApdu.startsWith("00A40400")) {
            //select
            int dataStart = "00A40400".length() + 2;
            // Lc is parsed as hex, so "08" means eight bytes, that is, sixteen hex characters of
            // AID.
            int lc = Integer.parseInt(commandApdu.substring("00A40400".length(), dataStart), 16);
            // With short data, for example "00A4040008A000", Lc is 8 but only four hex characters
            // follow, so Math.min clamps the end and the AID is "A000".
            String aid = commandApdu.substring(dataStart, Math.min(commandApdu.length(), dataStart + lc * 2));
            return apduChannel.openChannel(aid);
        } else {
            String strResult = "";
            try {
                // Any exception from transmit, SeCardException included, is caught below and
                // becomes an empty response, which processAPDU treats as a failure. Only the
                // empty-command and openChannel paths throw to the caller.
                strResult = apduChannel.transmit(commandApdu);
                LogUtil.d(TAG, "mCurChannel transmit result:" + strResult);
                if (strResult != null) {
                    // Upper-cased so that checkers and the 9000 test see one case.
                    strResult = strResult.toUpperCase();
                } else {
                    strResult = "";
                }
                return strResult;
            } catch (Exception ioException) {
                LogUtil.d(TAG, "transimit IoException:" + ioException);
                ioException.printStackTrace();
            }
        }
        return "";
    }

    public boolean execSuc(String rsp) {
        // True only when the response ends in status word 9000, for example "6F109000"; "6A82" and
        // "" give false.
        return !ValueUtil.isEmpty(rsp) && rsp.endsWith("9000");
    }

    private SeResult<Content> processAPDU(Content content) throws SeCardException {

        IApduChannel apduChannel = getApduChannel(content);
        if (apduChannel == null) {
            // The channel is checked before the content, so a missing channel throws even for
            // empty content.
            throw new UnsupportedOperationException("apduChannel is null");
        }
        SeResult<Content> seResult = new SeResult<Content>();
        if (content == null || content.isEmpty()) {
            // Null or empty content returns an error result and leaves the content untouched.
            return SeResult.err(ErrCode.EXCEPTION_ERROR);
        }
        // Starts as success; a failing command below overwrites the code and the message.
        seResult.setData(content);
        seResult.setResult_code(ErrCode.SUCCESS);
        seResult.setResult_msg("success");
        List<Command> commandList = content.getCommandList();
        //执行apdu
        for (Command command : commandList) {

            try {
                LogUtil.d(TAG, "apdu req:" + command.getCommand());
                String response = internalTransmit(apduChannel, command.getCommand());
                // Stored before the checks, so a failed command still keeps its raw response for
                // quickResult.
                command.setResult(response);
                LogUtil.d(TAG, "apdu rsp:" + response);

                // Empty means transmit failed or returned nothing; the loop stops here and later
                // commands are never sent.
                if (TextUtils.isEmpty(response)) {
                    seResult.setResult_code(ErrCode.NFC_APDU_EXECUTE_ERROR);
                    seResult.setResult_msg(ErrCode.EXCEPTION_ERROR_MSG);
                    content.setSucceed(false);
                    break;
                } else {
                    //check校验是否成功
                    String checker = command.getChecker();
                    if (!ValueUtil.isEmpty(command.getChecker())) {
                        // Pattern.matches needs the whole response to match, so the checker
                        // ".*9000" accepts "6F109000" but the checker "9000" alone would not.
                        // Responses are already upper case.
                        boolean ret = Pattern
                                .matches(checker, response);
                        if (!ret) {
                            seResult.setResult_code(ErrCode.NFC_APDU_EXECUTE_ERROR);
                            seResult.setResult_msg(ErrCode.EXCEPTION_ERROR_MSG);
                            content.setSucceed(false);
                            //异常信息，不再继续执行
                            break;
                        }
                    } else {
                        //无校验要求，默认要求为9000
                        if (!COMMAND_UID.equalsIgnoreCase(command.getCommand()) && !execSuc(response)) {
                            seResult.setResult_code(ErrCode.NFC_APDU_EXECUTE_ERROR);
                            seResult.setResult_msg(ErrCode.EXCEPTION_ERROR_MSG);
                            content.setSucceed(false);
                            //异常信息，不再继续执行
                            break;
                        }
                    }
                    // Progress and success are updated after each passing command, so after a
                    // break, progress still holds the value from the last passing command.
                    content.setProgress(command.getProgress());
                    content.setSucceed(true);

                    LogUtil.d(TAG, "finish????");
                }

            } catch (SeCardException e) {
                //将抛给异常重新定义为统一错误
                seResult.setResult_code(e.getResult_code() != ErrCode.SUCCESS ? e.getResult_code() : ErrCode.NFC_APDU_EXECUTE_ERROR);
                // The code and message are set just before the exception is rethrown, and the
                // rethrow leaves the loop at once; executeApdu still closes the channel in its
                // finally block.
                seResult.setResult_msg(e.getMessage());
                e.printStackTrace();
                throw e;
            }


        }
        // Either of these codes calls release() rather than closeChannel(), dropping the whole
        // channel object's resources.
        if (seResult.getResult_code() == ErrCode.NFC_BASIC_CHANNEL_IN_USE) {
            release();
            LogUtil.d(TAG, " because basic channel in use,shutdown seservice ");
        }
        if (seResult.getResult_code() == ErrCode.NFC_SERVICE_NOT_CONNECTED_TO_SYSTEM) {
            release();
            LogUtil.d(TAG, " because service not connected to system,shutdown seservice ");
        }
        LogUtil.d(TAG, "return SeResult");
        return seResult;
    }
}
