/*
 * Implements IApduChannel over Android OMAPI (android.se.omapi). It builds the chain service →
 * session on the first reader whose name contains "eSE" → logical channel, reusing each link while
 * it is still connected or open. Binding the service is asynchronous, so getSeService blocks in
 * SrvControl until the connection callback arrives or the wait times out. openChannel must succeed
 * before transmit; closeChannel drops only channels, while release tears down channel, session and
 * service in that order.
 */
package com.vivo.ese.channel;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.text.TextUtils;

import com.vivo.ese.exception.SeCardException;
import com.vivo.ese.util.ApduUtil;
import com.vivo.ese.util.ByteUtil;
import com.vivo.ese.util.LogUtil;
import com.vivo.ese.util.ValueUtil;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class OMAChannelAndrP implements IApduChannel {

    private static final String TAG = "OMAChannel";
    /**
     * Maximum number of attempts openChannelwithRetry makes.
     */
    private final int RETRY_TIME_MAX = 3;
    private Context context;
    private SEService seService;
    private Channel curChannel = null;
    private Session seSession;
    private SrvControl mSrvControl = null;
    /**
     * Called on the executor thread once the service binds; it wakes the thread blocked in
     * getSeService.
     */
    private SEService.OnConnectedListener seCallback = new SEService.OnConnectedListener() {

        @Override
        public void onConnected() {
            LogUtil.log(TAG, " getSeService success.");
            mSrvControl.unLock();
        }
    };

    public OMAChannelAndrP(Context _ctx) {
        context = _ctx;
        mSrvControl = new SrvControl(false);
    }

    /**
     * Returns at once while the current service is still connected; otherwise it builds a new one.
     */
    private void getSeService() throws SeCardException {
        if (seService != null && seService.isConnected())
            return;
        LogUtil.log(TAG, " getSeService start.");
        long timer = System.currentTimeMillis();
        try {
            LogUtil.log(TAG, "start SeService Now");
            // Each new service gets its own single-thread executor for delivering the callback.
            Executor exe = Executors.newSingleThreadExecutor();
            seService = new SEService(context, exe, seCallback);
            LogUtil.log(TAG, "start SeService Now end");
        } catch (Exception e) {
            LogUtil.loge(TAG, "SmartCardService not exist!!");
            throw new SeCardException(400925, e.getMessage());
        }
        // Returns after onConnected or after SrvControl's 5000 ms wait. A timeout is not reported
        // here; getSeSession finds out through getReadersSafely returning null or nothing.
        mSrvControl.lock(); // wait for service connected.
        LogUtil.log(TAG, " getSeService end. " + "seService=" + seService + "costtime=" + (System.currentTimeMillis() - timer));
    }

    /**
     * Turns "no service" and a failing getReaders into null, so callers handle both the same way.
     */
    private Reader[] getReadersSafely() {
        if (seService == null)
            return null;
        try {
            return seService.getReaders();
        } catch (Exception e) {
            LogUtil.loge(TAG, "getReaders fail:" + e);
            return null;
        }
    }

    /**
     * Reuses an open session; otherwise it connects the service and opens a session on the chosen
     * reader.
     */
    private void getSeSession() throws SeCardException {
        if (seSession != null && !seSession.isClosed())
            return;
        getSeService();

        Reader[] readers = getReadersSafely();
        // One rebuild: release everything, reconnect, and query again; if there are still no
        // readers, it fails with 400950.
        if (readers == null || readers.length == 0) {
            LogUtil.log(TAG, " pullNFCChannel readers is null,need shutdown and getService ");
            releaseNfc();
            getSeService();
            readers = getReadersSafely();
        }
        if (readers == null || readers.length == 0) {
            releaseNfc();
            throw new SeCardException(400950, "readers is empty");
        }

        Reader tarReader = null;
        // Takes the first reader whose name contains "eSE" (case-sensitive); readers with empty
        // names are skipped.
        for (Reader reader : readers) {
            if (!ValueUtil.isEmpty(reader.getName())) {
                LogUtil.log(TAG, "pullNFCChannel readerName= " + reader.getName());
                if (reader.getName().contains("eSE")) {
                    tarReader = reader;
                    break;
                }
            }
        }
        if (tarReader == null)
            throw new SeCardException(400950, "reader is null ");
        // If opening fails, everything is released before throwing 400957, so the next call starts
        // again from the service.
        try {
            seSession = tarReader.openSession();
            LogUtil.log("session getATR:" + ByteUtil.toHexString(seSession.getATR()));
        } catch (Exception e) {
            e.printStackTrace();
            releaseNfc();
            throw new SeCardException(400957, e.getMessage());
        }
    }

    /**
     * Closes the channel, then the session, then the service, nulling each one so the getters
     * rebuild them.
     */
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            LogUtil.log(TAG, " releaseNfc success.");
            seService = null;
            // Resets the connected flag so the next lock() really waits for a new callback.
            mSrvControl.clear();
        }
    }

    /**
     * Returns the SELECT response as uppercase hex, or null when there is no session or no channel
     * was returned; null lets the retry loop try again.
     */
    private String openChannelInner(String aid) throws SeCardException {
        String aidOK = "";
        if (seSession != null) {
            try {
                byte[] aidBytes = ByteUtil.toByteArray(aid);
                LogUtil.loge(TAG, "openChannelInner aid size:" + aidBytes.length + ",aid:" + aid);
                Channel channel = seSession.openLogicalChannel(ByteUtil.toByteArray(aid));
                if(channel==null){
                    return null;
                }
                LogUtil.loge(TAG, "openChannelInner go on,getSelectResponse");
                byte[] byteRsp = channel.getSelectResponse();
                // curChannel is replaced only when the select response passes execSuc, but a
                // rejected response is still returned as hex.
                if (ApduUtil.execSuc(byteRsp)) {
                    curChannel = channel;
                }
                String strRsp = ByteUtil.toHexString(byteRsp);
                LogUtil.log("mCurChannel openChannelInner result:" + strRsp);
                return strRsp != null ? strRsp.toUpperCase() : aidOK;
            } catch (Exception ex) {
                LogUtil.log(TAG, "open channel failed:" + aid + ",exceptioni:" + ex);
                // map a status word found in the exception message to a response
                String errmsg = "";
                if (!TextUtils.isEmpty(ex.getMessage())) {
                    errmsg = ex.getMessage().toUpperCase();
                }
                // The checks run in the listed order and the first status word found in the
                // message is returned. A NoSuchElementException without one maps to "6A82", and
                // anything else becomes 400953.
                if (errmsg.contains("6A81")) {
                    return "6A81";
                } else if (errmsg.contains("6A82")) {
                    return "6A82";
                } else if (errmsg.contains("6985")) {
                    return "6985";
                } else if (errmsg.contains("6999")) {
                    return "6999";
                } else if (ex instanceof NoSuchElementException) {
                    return "6A82";
                } else {
                    throw new SeCardException(400953, ex.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Tries again while the result is null or empty, up to RETRY_TIME_MAX times, while an
     * exception ends it at once. For example, null, null, then "9000" returns "9000" on the third
     * attempt.
     */
    private String openChannelwithRetry(String aid) throws SeCardException {
        String rspaid = null;
        int retrytime = 0;
        while (TextUtils.isEmpty(rspaid) && retrytime < RETRY_TIME_MAX) {
            rspaid = openChannelInner(aid);
            retrytime++;
        }
        return rspaid;
    }

    @Override
    public String openChannel(String targetAID) throws SeCardException {

        // The old channel is closed, but the field keeps it until a successful select replaces it
        // or closeChannel clears it.
        if (curChannel != null) {
            LogUtil.loge(TAG, "openChannel, close pre channel first");
            curChannel.close();
        }

        getSeSession();

        if (seSession == null || seSession.isClosed()) {
            throw new SeCardException(400957, "Session is Closed");
        }

        // Closes every channel on the session before the new select, so only one logical channel
        // is open.
        seSession.closeChannels();
        final String CHECK_PHONECITY_AID = "A000000151000000";
        // A null or empty AID, such as one from a SELECT without data, selects the default AID.
        return openChannelwithRetry(TextUtils.isEmpty(targetAID) ? CHECK_PHONECITY_AID : targetAID);
    }

    @Override
    public String transmit(String apduCommand) throws SeCardException {
        // A channel from a successful openChannel is required; otherwise this fails with 400954.
        if (curChannel == null || !curChannel.isOpen()) {
            throw new SeCardException(400954, "Channel is not connected");
        }
        try {
            byte[] byteRsp = curChannel.transmit(ByteUtil.toByteArray(apduCommand));
            String strRsp = ByteUtil.toHexString(byteRsp);
            return strRsp != null ? strRsp.toUpperCase() : "";
        } catch (Exception e) {
            LogUtil.log(TAG, "transimit IoException:" + e);
            e.printStackTrace();
            // Failures are wrapped as 410001, but ApduHandler.internalTransmit turns them into "".
            throw new SeCardException(410001, e.getMessage());
        }
    }

    @Override
    public void closeChannel() {
        LogUtil.log(TAG, "closeChannel Now");
        // Keeps the session and service so the next openChannel avoids rebinding.
        if (curChannel != null) {
            if (curChannel.isOpen())
                curChannel.close();
            curChannel = null;
        }
        if (seSession != null) {
            seSession.closeChannels();
        }
    }

    @Override
    public void release() {
        LogUtil.log(TAG, "releaseNfc Now");
        releaseNfc();
    }

    /**
     * One-shot latch: unLock sets servcon and notifies, and lock waits only while servcon is
     * false, so a callback that arrives before lock() is not missed.
     */
    private static class SrvControl {

        private long wait_time = 5000L;
        private Object locker = new Object();
        /**
         * Volatile because it is written on the callback thread and read by the caller.
         */
        private volatile boolean servcon = false;

        SrvControl(boolean _servcon) {
            servcon = _servcon;
        }

        void clear() {
            servcon = false;
        }

        /**
         * Waits for at most wait_time milliseconds; an interrupt is logged and the method simply
         * returns.
         */
        void lock() {
            try {
                synchronized (locker) {
                    LogUtil.log(TAG, "locker.wait(),wait_time=" + wait_time);
                    if (!servcon)
                        locker.wait(wait_time);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.loge(TAG, "Lock exception: " + e.getMessage());
            }
        }

        /**
         * notify wakes a single waiter, which is enough for the one getSeService call that waits.
         */
        void unLock() {
            synchronized (locker) {
                LogUtil.log(TAG, "locker.notify()");
                servcon = true;
                locker.notify();
            }
        }
    }
}
