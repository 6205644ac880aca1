/*
 * Implements IApduChannel on top of the Android OMAPI. It connects an SEService, opens a session
 * on the first reader whose name contains eSE, opens logical channels by AID and sends hex APDU
 * strings over the current channel. getSeService blocks on a shared lock until the onConnected
 * callback releases it. getSeSession builds the service and session lazily and retries once after
 * a full release when no readers are found. openChannel keeps a channel in curChannel only when
 * its select response succeeds, and transmit needs that channel. closeChannel drops channels but
 * keeps the session, while release tears down the channel, session and service, and failures are
 * thrown as SeCardException with numeric codes.
 */
package com.cymerio.engineermode.nfc;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.text.TextUtils;

import com.cymerio.engineermode.utils.LogUtil;
import com.vivo.ese.synclock.SynchronizedManager;
import com.vivo.ese.util.ApduUtil;
import com.vivo.ese.util.ByteUtil;
import com.vivo.ese.util.ValueUtil;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 表示一个OMA CHANNEL，基于OMA访问SE的方式
 * 实际操作调用方式，参考api文档
 */
class OMAChannelAndrP implements IApduChannel {
    private static final String TAG = "OMAChannel";
    /**
     * seService, seSession and curChannel form a chain in which each is usable only while the one
     * before it is open; releaseNfc clears them from channel back to service.
     */
    private SEService seService;
    private Channel curChannel = null;
    private Session seSession;
    private Context context;

    private static final String AID_ISD_650 = "A000000003000000";
    private static final String AID_ISD_65T = "A000000151000000";


    public OMAChannelAndrP(Context _ctx) {
        this.context = _ctx;
    }


    /**
     * Runs on the executor created in getSeService; the unlock here is what lets the thread
     * waiting in getSeService continue.
     */
    private SEService.OnConnectedListener seCallback = new SEService.OnConnectedListener() {
        @Override
        public void onConnected() {
            LogUtil.d(TAG, " getSeService success.");
            SynchronizedManager.getInstance().getSm().unLock();
        }
    };

    private void getSeService() throws SeCardException {
        if (seService != null && seService.isConnected()) {
            return;
        }
        LogUtil.d(TAG, " getSeService start.");
        long startime = System.currentTimeMillis();
        try {
            LogUtil.d(TAG, "start SeService Now");
            // Each new service gets its own single-thread executor, which delivers the connection
            // callback.
            Executor exec = Executors.newSingleThreadExecutor();
            seService = new SEService(context, exec, seCallback);
            LogUtil.d(TAG, "start SeService Now end");
        } catch (Exception ex) {
            LogUtil.d(TAG, "SmartCardService not exist!!");
            throw new SeCardException(400925, ex.getMessage());
        }
        // 等待 onConnected 回调解锁
        SynchronizedManager.getInstance().getSm().lock();

        LogUtil.d(TAG, " getSeService end. seService=" + seService + "costtime=" + (System
                .currentTimeMillis() - startime));
    }

    /**
     * Returns null instead of throwing when there is no service or getReaders fails, so
     * getSeSession can treat both cases like an empty reader list.
     */
    private Reader[] getReadersSafely() {
        if (seService == null) {
            return null;
        }
        try {
            return seService.getReaders();
        } catch (Exception e) {
            LogUtil.d(TAG, "getReaders fail:" + e);
        }
        return null;
    }

    private void getSeSession() throws SeCardException {
        if (seSession != null && !seSession.isClosed()) {
            return;
        }

        // 取成功后，才继续后面的动作
        getSeService();
        // An empty list triggers one full release and reconnect before the method gives up with an
        // exception.
        Reader[] readers = getReadersSafely();
        if (readers == null || readers.length == 0) { // 获取readers若失败，即getReaders为null
            LogUtil.d(TAG, " pullNFCChannel readers is null,need shutdown and getService ");
            releaseNfc();
            getSeService();
            readers = getReadersSafely();

        }
        if (readers == null || readers.length == 0) {
            // 获取readers若失败，即getReaders为null
            releaseNfc();
            throw new SeCardException(400950, "readers is empty");
        }
        Reader reader = null;
        // Takes the first reader whose non-empty name contains eSE, matched case-sensitively.
        for (Reader rd : readers) {
            if (!ValueUtil.isEmpty(rd.getName())) {
                LogUtil.d(TAG, "pullNFCChannel readerName= " + rd.getName());
                if (rd.getName().contains("eSE")) {
                    reader = rd;
                    break;
                }
            }
        }
        if (reader == null) {
            throw new SeCardException(400950, "reader is null ");
        }
        try {

            // If openSession fails, everything is released so the next call starts from a new
            // service.
            seSession = reader.openSession();
            LogUtil.d(TAG, "session getATR:" + ByteUtil.toHexString(seSession.getATR()));
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseNfc();
            throw new SeCardException(400957, ex.getMessage());
        }
    }

    private void releaseNfc() {
        if (curChannel != null) {
            curChannel.close();
            curChannel = null;
        }
        if (seSession != null) {
            seSession.closeChannels();
            seSession.close();
            seSession = null;
        }
        if (seService != null) {
            try {
                seService.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, " releaseNfc success.");
            seService = null;
        }

    }

    //一般情况下，返回一个机构的结果值，由调用者判断，
    //但部分异常情况下，会有body为空的情况,这种情况下，固定返回6A82
    private String openChannelInner(String aidStr) throws SeCardException {
        // Returns null when there is no session or openLogicalChannel returns null; otherwise it
        // returns the select response as uppercase hex, or an empty string when the conversion
        // gives null.
        if (seSession != null) {
            try {
                byte[] aid = ByteUtil.toByteArray(aidStr);
                LogUtil.d(TAG, "openChannelInner aid size:" + aid.length + ",aid:" + aidStr);
                Channel channel = seSession.openLogicalChannel(ByteUtil.toByteArray(aidStr));
                if (channel == null) {
                    return null;
                }
                LogUtil.d(TAG, "openChannelInner go on,getSelectResponse");
                byte[] result = channel.getSelectResponse();
                // curChannel changes only on a successful select response, so a failed select
                // leaves the previous value in place, though the response is still returned.
                if (ApduUtil.execSuc(result)) {
                    curChannel = channel;//成功，才赋值
                }
                String strResult = ByteUtil.toHexString(result);
                LogUtil.d(TAG, "mCurChannel openChannelInner result:" + strResult);
                return strResult == null ? "" : strResult.toUpperCase();
            } catch (Exception ex) {
                LogUtil.d(TAG, "open channel failed:" + aidStr + ",exceptioni:" + ex);
                String msg = ex.getMessage();
                msg = TextUtils.isEmpty(msg) ? "" : msg.toUpperCase();
                // Status strings found in the exception message are returned instead of thrown,
                // checked in this order; a NoSuchElementException without one maps to 6A82, and
                // any other failure becomes a SeCardException.
                if (msg.contains("6A81")) {
                    return "6A81";
                }
                if (msg.contains("6A82")) {
                    return "6A82";
                }
                if (msg.contains("6985")) {
                    return "6985";
                }
                if (msg.contains("6999")) {
                    return "6999";
                }
                if (ex instanceof NoSuchElementException) {
                    return "6A82";
                }
                throw new SeCardException(400953, ex.getMessage());
            }
        } else {
            return null;
        }
    }

    /**
     *  返回：APDU文档里的指定错误码的实际高2个字节定义，有可能是空字串
     */
    @Override
    public String openChannel(String aid) throws SeCardException {

        // A CHN suffix means attach: the previous channel and the session's other channels stay
        // open. replaceAll strips every CHN in the string, so for example A0000001CHN opens
        // A0000001 alongside the channels already open.
        boolean attachChnEnable = false;
        if (!ValueUtil.isEmpty(aid)) {
            attachChnEnable = aid.endsWith("CHN");
        }
        aid = aid.replaceAll("CHN", "");

        // Without the suffix, the previous channel is closed before the session is checked.
        if (curChannel != null && !attachChnEnable) {
            LogUtil.d(TAG, "openChannel, close pre channel first");
            curChannel.close();
        }

        getSeSession();

        if (seSession == null || seSession.isClosed()) {
            throw new SeCardException(400957, "Session is Closed");
        }
        if (!attachChnEnable) {
            LogUtil.d(TAG, "openChannel, close all Channels");
            seSession.closeChannels();
        }

        // An empty aid, or cplc in any case, opens the issuer security domain by trying the 65T
        // AID first and then the 650 AID, returning the first successful response.
        if (ValueUtil.isEmpty(aid) || aid.equalsIgnoreCase("cplc")) {
            //65t 合规 oma的aid
            String rstStr = openChannelInner(AID_ISD_65T);
            if (ApduUtil.execSuc(rstStr)) {
                return rstStr;
            }
            rstStr = openChannelInner(AID_ISD_650);

            if (ApduUtil.execSuc(rstStr)) {
                return rstStr;
            }
            throw new SeCardException(400953, "can not open isd channel");
        }
        // Any other AID returns the inner result unchanged, which may be an error status string or
        // null.
        return openChannelInner(aid);
    }

    /**
     * 发送APDU指令
     */
    @Override
    public String transmit(String send) throws SeCardException {
        // Needs a channel kept by a successful openChannel; both the command and the response are
        // hex strings, and the response is uppercased.
        if (curChannel == null || !curChannel.isOpen()) {
            throw new SeCardException(400954, "Channel is not connected");
        }
        try {
            byte[] rstbyte = this.curChannel.transmit(ByteUtil.toByteArray(send));
            String resp = ByteUtil.toHexString(rstbyte);
            return resp == null ? "" : resp.toUpperCase();
        } catch (Exception e) {
            LogUtil.d(TAG, "transimit IoException:" + e);
            e.printStackTrace();
            throw new SeCardException(410001, e.getMessage());
        }
    }


    /**
     * Closes the current channel and all of the session's channels but keeps the session and
     * service for the next openChannel.
     */
    @Override
    public void closeChannel() {
        LogUtil.d(TAG, "closeChannel Now");
        if (curChannel != null) {
            if (curChannel.isOpen()) {
                curChannel.close();
            }
            curChannel = null;
        }
        if (seSession != null) {
            seSession.closeChannels();
        }
    }

    /**
     * Full teardown, after which the next openChannel reconnects the service and waits for
     * onConnected again.
     */
    @Override
    public void release() {
        LogUtil.d(TAG, "releaseNfc Now");
        releaseNfc();
    }

}
