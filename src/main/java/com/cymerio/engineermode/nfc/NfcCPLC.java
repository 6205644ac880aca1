/*
 * Reads data from the embedded secure element through the OMAPI SEService. getCPLC and
 * getCardStatus are blocking entry points that bind the shared service once and then delegate to
 * the onBasicChannel methods. Those methods find a reader whose name contains "ese", open a
 * session and a basic channel to a fixed applet, and exchange data. The service, lock and executor
 * are static, so all instances share one connection. On first use the caller waits up to 2.5 s for
 * the connect callback to run the query; later calls query directly on the caller's thread.
 */
package com.cymerio.engineermode.nfc;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NfcCPLC {

    private static final String LOGTAG = NfcCPLC.class.getSimpleName();
    private static final Object mLock = new Object();
    /**
     * Created by the first getCPLC or getCardStatus call and never reset, so the connect path runs
     * only once per process.
     */
    private static SEService _service = null;
    /**
     * Connect callbacks run on this single background thread, not on the caller's thread.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    private Context mContext;

    /**
     * Last results, which stay at their defaults if a query fails or a wait times out; otherwise
     * each holds the value of the previous call.
     */
    private String mCplc = "error";
    private String mCardStatus = "2";
    boolean skipWait = false;

    public NfcCPLC(Context ct) {
        mContext = ct;
    }

    /**
     * Blocks the caller for up to 2.5 s on first use while the service connects.
     */
    public String getCPLC() {
        try {
            LogUtil.d(LOGTAG, "SEService...getCPLC");
            if (_service == null) {
                _service = new SEService(mContext, executor, new SEService.OnConnectedListener() {

                    @Override
                    public void onConnected() {
                        // The query runs while holding the lock, so the waiting caller cannot
                        // resume before mCplc is set by this path.
                        synchronized(mLock){
                            LogUtil.d(LOGTAG, "ese service, onConnected");
                            mCplc = onBasicChannelGetCPLC();
                            LogUtil.d(LOGTAG, "notifyAll getCPLC...");
                            mLock.notifyAll();
                        }
                    }
                });

                synchronized(mLock){
                    LogUtil.d(LOGTAG, "wait...");
                    // The timeout bounds the wait: if onConnected has not finished within 2.5 s,
                    // the method returns whatever mCplc holds, which is "error" on a first call.
                    mLock.wait(2500);
                }
            }else {
                // Once the service exists, the query runs synchronously on the calling thread.
                mCplc = onBasicChannelGetCPLC();
            }

            LogUtil.d(LOGTAG, "finish");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LogUtil.d(LOGTAG, "getCPLC:" + mCplc);
        return mCplc;
    }

    // 0: no card
    // 2: error
    // 3: locked
    // 4: not activated
    // 5. unlocked
    public String getCardStatus() {
        // Follows the same connect-once-then-query flow as getCPLC; the status codes are those
        // listed above.
        try {
            LogUtil.d(LOGTAG, "SEService...getCardStatus");
            if (_service == null) {
                _service = new SEService(mContext, executor, new SEService.OnConnectedListener() {

                    @Override
                    public void onConnected() {
                        // The status is stored before notifyAll, so a caller woken by it sees the
                        // new value.
                        mCardStatus = onBasicChannelGetCardStatus();
                        synchronized(mLock){
                            mLock.notifyAll();
                            LogUtil.d(LOGTAG, "notifyAll getCardStatus...");
                        }
                    }
                });
                synchronized(mLock){
                    LogUtil.d(LOGTAG, "wait...");
                    mLock.wait(2500);
                }
            }else {
                mCardStatus = onBasicChannelGetCardStatus();
            }

            LogUtil.d(LOGTAG, "finish");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LogUtil.d(LOGTAG, "getCardStatus:" + mCardStatus);
        return mCardStatus;
    }

    public String onBasicChannelGetCPLC() {
        Channel _channel = null;
        Session	_session = null;
        // Returns "error" unless the whole exchange succeeds; on success it returns the upper-case
        // hex of the full reply from transmit.
        String str_CPLC="error";

        try {
            // When this runs from onConnected, the static field may not be assigned yet because
            // the constructor has not returned. The loop polls every 200 ms for six tries, about
            // 1.2 s; if the field is still null, getReaders throws and the default is kept.
            if(_service == null) {
                int count = 5;
                while(count >= 0) {
                    Thread.sleep(200);
                    if (_service != null) {
                        break;
                    }
                    count--;
                }
            }
            Reader[] service_reader = _service.getReaders();
            if (service_reader == null || service_reader.length<1) {
                LogUtil.d(LOGTAG, "service.getReaders() ==null");
                return str_CPLC;
            }

            // ese_reader counts the readers visited, so after a break, ese_reader-1 indexes the
            // first reader that has an element present and a name containing "ese".
            int ese_reader = 0;
            for( Reader r : service_reader ) { //search for ese
                String str_reader = r.getName().toLowerCase();
                ese_reader ++;
                LogUtil.i(LOGTAG, "reader.getName():" + str_reader);
                if( r.isSecureElementPresent() && str_reader.contains("ese")) {
                    break;
                }
            }

            if (ese_reader > service_reader.length) {
                LogUtil.d(LOGTAG, "no ese");
                return str_CPLC;
            }

            _session = service_reader[ese_reader-1].openSession();
            // Applet identifier used when opening the basic channel; the command below is sent to
            // that applet.
            byte[] aid = new byte[] { (byte)0xA0,0x00,0x00,0x01,0x51,0x00,0x00,0x00 };

            LogUtil.d(LOGTAG, "aid -> " + bytesToString(aid));
            _channel = _session.openBasicChannel(aid);

            byte[] cmd_CPLC = new byte[] {(byte)0x80,(byte)0xCA,(byte)0x9F,(byte)0x7F,(byte)0x00};

            LogUtil.d(LOGTAG, " -> " + bytesToString(cmd_CPLC));

            byte[] cplc = _channel.transmit(cmd_CPLC);
            str_CPLC = bytesToString(cplc).toUpperCase();
            LogUtil.d(LOGTAG, " CPLC:" + str_CPLC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Channel and session are closed after the catch, so cleanup runs on both the success path
        // and the exception path.
        if (_channel != null) {
            _channel.close();
        }
        if (_session != null) {
            _session.close();
        }

        return str_CPLC;
    }

    public String onBasicChannelGetCardStatus() {
        Channel _channel = null;
        Session	_session = null;
        // Defaults to "0". Reader lookup failures return "2", and the select response or an
        // exception message is mapped to "3", "4" or "5".
        String str_CPLC="0";

        try {
            if(_service == null) {
                int count = 5;
                while(count >= 0) {
                    Thread.sleep(200);
                    if (_service != null) {
                        break;
                    }
                    count--;
                }
            }
            Reader[] service_reader = _service.getReaders();
            if (service_reader == null || service_reader.length<1) {
                LogUtil.d(LOGTAG, "service.getReaders() ==null");
                return "2";
            }

            int ese_reader = 0;
            for( Reader r : service_reader ) { //search for ese
                String str_reader = r.getName().toLowerCase();
                ese_reader ++;
                LogUtil.i(LOGTAG, "reader.getName():" + str_reader);
                if( r.isSecureElementPresent() && str_reader.contains("ese")) {
                    break;
                }
            }

            if (ese_reader > service_reader.length) {
                LogUtil.d(LOGTAG, "no ese");
                return "2";
            }

            //查询eSE的基本通道状态
            _session = service_reader[ese_reader-1].openSession();
            byte[] aid = new byte[] { (byte)0xA0,0x00,0x00,0x03, (byte)0xB0, (byte)0x41, (byte)0x4D, (byte)0x53, (byte)0x44, (byte)0x20, (byte)0x53, (byte)0x42, (byte)0x54,0x00 };

            LogUtil.d(LOGTAG, "aid -> " + bytesToString(aid));
            _channel = _session.openBasicChannel(aid);
            // A channel that could not be opened is reported as "0", after closing the session.
            if (_channel == null){
                LogUtil.d(LOGTAG, "_channel is null");
                if (_session != null) {
                    _session.close();
                }

                return "0";
            }

            // The status comes from the response to selecting the applet, not from a separate
            // command.
            byte[] cplc = _channel.getSelectResponse();
            if (cplc==null || cplc.length==0 ){
                LogUtil.d(LOGTAG, "_channel getSelectResponse null");
                if (_channel != null) {
                    _channel.close();
                    _channel=null;
                }
                if (_session != null) {
                    _session.close();
                }
                return "0";
            }

            String str_card = bytesToString(cplc).toUpperCase();

            LogUtil.d(LOGTAG, " CARD:" + str_card);
            // Keeps the last four hex digits, which are the final two bytes: a response ending in
            // "6985" gives "6985", which maps to "4".
            if (str_card.length() <4) {
                str_CPLC = "0";
            }else{
                str_CPLC = str_card.substring(str_card.length()-4, str_card.length());
            }
            if (str_CPLC.equals("6999")) {//6999
                //处于锁定状态
                str_CPLC= "3";
            }else if (str_CPLC.equals("6985")){ //6985
                //处于未激活状态
                str_CPLC= "4";
            }else if (str_CPLC.equals("9000")){
                //处于解锁状态
                str_CPLC= "5";
            }else{
                str_CPLC= "0";
            }
        } catch (Exception e) {
            // Some outcomes arrive only as an exception; its message, with null turned into
            // "null", is searched for the same three codes, and any other message leaves "0".
            String msg = String.valueOf(e.getMessage());
            if (msg.contains("6999")) {//6999
                //处于锁定状态
                str_CPLC= "3";
            }else if (msg.contains("6985")){ //6985
                //处于未激活状态
                str_CPLC= "4";
            }else if (msg.contains("9000")){
                //处于解锁状态
                str_CPLC= "5";
            }

            e.printStackTrace();
        }

        if (_channel != null) {
            _channel.close();
        }
        if (_session != null) {
            _session.close();
        }

        return str_CPLC;
    }

    /**
     * Emits lower-case hex with two digits per byte; masking with 0xFF makes a negative byte print
     * as, for example, "9f" rather than a sign-extended value.
     */
    private static String bytesToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
