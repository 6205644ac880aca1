package com.vivo.ese.gp.card;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.text.TextUtils;

import com.vivo.ese.synclock.SynchronizedManager;
import com.vivo.ese.util.ByteUtil;
import com.vivo.ese.util.LogUtil;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OMAPChannel implements ICardChannel
{
    private static final String TAG = "OMAPChannel";
    /**
     * Status word 6F00 (no precise diagnosis), given for a channel that could not be opened or an
     * APDU that did not reach the card, so that Card reports the failure as a GPError.
     */
    private static final String SW_NO_DIAGNOSIS = "6F00";
    private Channel mCurChannel = null;
    private SEService mSEService;
    private Session mSeSession;
    private Context mContext = null;

    public OMAPChannel(Context context) {
        mContext = context;
    }

    @Override
    public boolean poweron() {
        return true;
    }

    @Override
    public void close() {
        LogUtil.log(TAG ,  "closeChannel Now");
        if (mCurChannel != null) {
            if (mCurChannel.isOpen()) {
                mCurChannel.close();
            }
            mCurChannel = null;
        }
        if(mSeSession != null){
            mSeSession.closeChannels();
        }
    }

    @Override
    public String transmit(String apdu) {
        // SELECT by AID opens a new logical channel instead of being sent as is
        if(apdu.startsWith("00A40400")) {
            // Skips the 8-digit header and the 2-digit Lc and takes Lc bytes, so a trailing Le is
            // left out, e.g. 00A4040008A000000151000000 gives A000000151000000.
            String aid = apdu.substring(10, Math.min(apdu.length(), 10 + Integer.parseInt(apdu.substring(8, 10), 16) * 2));
            // An empty SELECT falls back to the same default AID as Card.select.
            if("00A4040000".equalsIgnoreCase(apdu)){
                aid = "A000000151000000";
            }
            return openChannel(aid);
        }
        String resp = SW_NO_DIAGNOSIS;
        // Without an open logical channel, or on IOException, SW_NO_DIAGNOSIS is returned.
        if(mCurChannel != null) {
            try {
                resp = ByteUtil.toHexString(mCurChannel.transmit(ByteUtil.toByteArray(apdu)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resp;
    }

    /**
     * Returns the SELECT response as hex, or SW_NO_DIAGNOSIS when no session or channel could be
     * opened, the applet missing included. Any earlier channel is closed first.
     */
    public String openChannel(String aid) {
        if (mCurChannel != null) {
            LogUtil.loge(TAG, "openChannel, close pre channel first");
            mCurChannel.close();
        }
        if(!getSeSession()){
            return SW_NO_DIAGNOSIS;
        }

        if(mSeSession == null || mSeSession.isClosed()){
            return SW_NO_DIAGNOSIS;
        }

        // Only one logical channel is kept open on the session at a time.
        mSeSession.closeChannels();
        Channel mChannel = null;

        try {
            mChannel = mSeSession.openLogicalChannel(ByteUtil.toByteArray(aid));
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
        }
            /*查询通道是否选择成功,获取select返回值*/
        if (mChannel != null) {
            mCurChannel = mChannel;
            return ByteUtil.toHexString(mCurChannel.getSelectResponse());
        }

        return SW_NO_DIAGNOSIS;
    }
    
    /**
     * Reuses a connected service; otherwise starts a new one, each with its own single-thread
     * executor for the callback.
     */
    private void getSeService() {
		if (mSEService != null && mSEService.isConnected()) {
			return;
		}
		LogUtil.log(TAG ,  " getSeService start.");
		long startSeServiceTime = System.currentTimeMillis();
		boolean needWait = true;
		try {
             LogUtil.log(TAG ,  "start SeService Now");
			Executor exec = Executors.newSingleThreadExecutor();
			mSEService =
					new SEService(mContext, exec, mSeCallback);
             LogUtil.log(TAG ,  "start SeService Now end");

		} catch (Exception e) {
			LogUtil.loge(TAG ,  "SmartCardService not exist!!");
			// No wait when construction fails, since onConnected would never release the lock.
			needWait = false;
		}
		// wait until the service connects; the callback releases the lock
		if (needWait) {
			SynchronizedManager.getInstance().getSm().lock();
			long costtime = System.currentTimeMillis() - startSeServiceTime;
			LogUtil.log(TAG ,  " getSeService end. mSEService=" + mSEService + "costtime="+costtime);
		}
	}
    
	private Reader[] getReadersSafely() {
		if (mSEService == null) {
			return null;
		}
		try {
			return mSEService.getReaders();
		} catch (Exception e) {
			LogUtil.loge(TAG ,  "getReaders fail:" + e);
			return null;
		}
	}
    
	/**
	 * Reuses an open session. With no readers, everything is released and the service reconnected
	 * once before giving up. The first reader whose name contains eSE is used.
	 */
	private boolean getSeSession() {

		boolean hasSuccess = false;
		if (mSeSession != null && !mSeSession.isClosed()) {
			return true;
		}
		getSeService();
		Reader[] readers = getReadersSafely();
		if (readers == null || readers.length == 0) {
			LogUtil.log(TAG ,  " pullNFCChannel readers is null,need shutdown and getService ");
			// Drops the stale service so the retry starts from a fresh bind.
			releaseNfc();
			getSeService(); // retry
			readers = getReadersSafely();
		}
        
		if (readers == null || readers.length == 0) {
			releaseNfc();
			return false;
		}
        
		Reader reader = null;
		for (Reader r : readers) {
			if (!TextUtils.isEmpty(r.getName())) {
				LogUtil.log(TAG ,  "pullNFCChannel readerName= " + r.getName());
				if (r.getName().contains("eSE")) {
					reader = r;
					break;
				}
			}
		}
		if (reader != null) {
			try {
				mSeSession = reader.openSession();
				String atr = ByteUtil.toHexString(mSeSession.getATR());
				LogUtil.log("session getATR:" + atr);
			} catch (Exception e) {
				e.printStackTrace();
				releaseNfc();
			}
		}
        
		// Can be true for a closed session left from before when no eSE reader is found;
		// openChannel checks isClosed again for that reason.
		hasSuccess = mSeSession != null;
		return hasSuccess;
	}
	
	private SEService.OnConnectedListener mSeCallback = new SEService.OnConnectedListener() {

		@Override
		public void onConnected() {
			LogUtil.log(TAG, " getSeService success.");
			// Releases the lock that getSeService waits on.
			SynchronizedManager.getInstance().getSm().unLock();
		}
	};
    
	/**
	 * Tears down channel, session and service in that order and nulls each, so the next
	 * getSeSession rebuilds all three.
	 */
	private void releaseNfc() {
		if (mCurChannel != null) {
			mCurChannel.close();
			mCurChannel = null;
		}
		if (mSeSession != null) {
			mSeSession.closeChannels();
			mSeSession.close();
			mSeSession = null;
		}
		if (mSEService != null) {
			try {
				mSEService.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtil.log(TAG ,  " releaseNfc success.");
			mSEService = null;
		}
	}
}
