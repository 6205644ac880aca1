/*
 * Runs a band-by-band transmission test: each band in a list is opened through a BasePaSend
 * sender, and a Handler polls the sender's open state until a band has closed before it moves to
 * the next band, restarts after an antenna switch, or leaves FTM. The singleton holds the band
 * list and the current index, and the index is saved to preferences each time it advances. On
 * construction it finds the sysfs subsystem whose name node reads modem and writes RELATED to its
 * restart_level through a shell command run by a daemon service reached by reflection. exitTest
 * and the close-wait path read and close FTM state through a reflective telephony misc-info call
 * only when isQcom is true.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ServiceManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PaTestManager {
    private static final String TAG = "PaTestManager";
    private Context mContext;
    private static PaTestManager mPaTestManager;
    /**
     * Bands in test order; mCurrentBandIndex points into this list, and every open and close call
     * uses the entry at that index, so the index must be valid before those calls.
     */
    public List<String> mBandList;
    public int mCurrentBandIndex = 0;
    /**
     * Set in init from the ro.hardware property; exitTest and the close-wait message check it
     * before touching FTM.
     */
    public boolean isQcom;
    private static final String MISC_INFO_DEFAULT_SEND_BUFFER = "empty";
    private static final int MISC_INFO_READ_NV_FTM_REQUEST = 8;
    private static final int MISC_INFO_WRITE_NV_FTM_REQUEST = 9;
    private static final String STR_NV_FTM_OPEN = "open";
    private static final String STR_NV_FTM_CLOSE = "close";
    /**
     * Set by stopBandAndExitFtm and notified by closeFtm or by the close-wait message. It stays
     * set afterwards, so a later closeFtm reached through exitTest reports to it too.
     */
    public OnFtmExitCallBack mExitFtmCallBack = null;
    public static final int UP_ANT = 0;
    public static final int DOWN_ANT = 1;
    public BasePaSend mPaSend = null;

    private static final String MSM_SUNSYS_DEVICES = "/sys/bus/msm_subsys/devices/";
    private static final String NODE_NAME = "name";
    private static final String NODE_NAME_VALUE = "modem";
    private static final String NODE_RESTART_LEVEL = "restart_level";
    private static final String NODE_RESTART_LEVEL_RELATED = "RELATED";
    private static final String NODE_RESTART_LEVEL_SYSTEM = "SYSTEM";
    /**
     * Restart level read from the modem node before init overwrites it with RELATED; mLevelPath
     * keeps that node's full path.
     */
    private String mDefaultRestartLevel;
    private String mLevelPath;

    public interface OnFtmExitCallBack {
        void onResult(boolean success);
    }

    /**
     * 处理延时等待消息：等待带关闭后退出FTM模式（仅QCOM平台）、启动下一个带或切换主分集后重新启动当前带
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case polls isBandOpened and re-posts itself until the band reads closed, then
            // continues. The wait is 1000 ms before the FTM exit and 1500 ms before the next band
            // or a restart after an antenna switch.
            switch (msg.what) {
                case MSG_CLOSE_BAND_WAITING:   // 关闭带消息
                    if (isBandOpened()) {
                        mHandler.sendEmptyMessageDelayed(MSG_CLOSE_BAND_WAITING, 1000);
                    } else {
                        // When FTM reads open on an isQcom device, closeFtm reports the outcome to
                        // the callback itself; in every other case the callback is told true here.
                        if (isQcom && checkFtmState()) {
                            closeFtm();
                        } else if (mExitFtmCallBack != null) {
                            mExitFtmCallBack.onResult(true);
                        }
                    }
                    break;
                case MSG_START_WAITING:   // 启动下一个带消息
                    if (!isBandOpened()) {
                        nextTestBand();
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_START_WAITING, 1500);
                    }
                    break;
                case MSG_SWITCH_DPDT:   // 主分集切换消息
                    if (isBandOpened()) {
                        mHandler.sendEmptyMessageDelayed(MSG_SWITCH_DPDT, 1500);
                    } else {
                        startTestCurBand();
                    }
                    break;
                default:
                    LogUtil.d(TAG, "default");
                    break;
            }
        }
    };
    private static final int MSG_START_WAITING = 2;
    private static final int MSG_CLOSE_BAND_WAITING = 1;
    private static final int MSG_SWITCH_DPDT = 3;

    private PaTestManager(Context mContext) {
        this.mContext = mContext;
        this.mBandList = new ArrayList<String>();
        // The sender from PaFactory performs every band open, close, state and antenna call; init
        // then runs the restart-level setup once for each instance.
        this.mPaSend = PaFactory.createPaSend(mContext);
        init();
    }

    /**
     * Lazily creates the single shared instance; the Context from the first call is kept, and
     * Contexts passed later are ignored.
     */
    public static PaTestManager getInstance(Context mContext) {
        if (mPaTestManager == null) {
            synchronized (PaTestManager.class) {
                if (mPaTestManager == null) {
                    mPaTestManager = new PaTestManager(mContext);
                }
            }
        }
        return mPaTestManager;
    }

    /**
     * 只是关闭流，关闭流异常而已，对调用函数不做任何影响
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans each entry under path for a name node reading exactly modem and returns that entry's
     * restart_level path. It returns null if path is missing, empty or unlistable, or if no entry
     * matches. path must end in a separator because entry names are appended directly, so an entry
     * subsys2 gives /sys/bus/msm_subsys/devices/subsys2/restart_level.
     */
    private String getDefaultLevel(String path) {
        File qmi = new File(path);
        if (!qmi.exists()) {
            return null;
        }

        File[] files = qmi.listFiles();
        if (files == null || files.length <= 0) {
            return null;
        }

        for (int i = 0; i < files.length; i++) {
            if (NODE_NAME_VALUE.equals(getNodeValue(path + files[i].getName() + File.separator + NODE_NAME))) {
                LogUtil.d(TAG, "get modem");
                return path + files[i].getName() + File.separator + NODE_RESTART_LEVEL;
            }
        }

        return null;
    }

    /**
     * Joins the file's lines with newlines and trims the result, so a node holding modem and a
     * newline returns modem. A missing file yields an empty string. A read error returns whatever
     * was gathered before it, untrimmed. The result is never null.
     */
    public static String getNodeValue(String source) {
        String ret = "";
        if (new File(source).exists()) {
            String tempstring = null;
            BufferedReader reader = null;
            FileReader fileReader = null;

            try {
                fileReader = new FileReader(source);
                reader = new BufferedReader(fileReader);
                while ((tempstring = reader.readLine()) != null) {
                    ret += tempstring + "\n";
                }
                ret = ret.trim();
            } catch (Exception e) {
                LogUtil.e(TAG, source + " getNodeValue Exception", e);
            } finally {
                closeQuietly(reader);
                closeQuietly(fileReader);
            }
        } else {
            LogUtil.d(TAG, "getNodeValue " + source + " not exists!");
            return ret;
        }

        LogUtil.d(TAG, "getNodeValue " + source + " result: " + ret);
        return ret;
    }

    private void init() {
        LogUtil.d(TAG, "init enter");
        String restartLevel = null;
        String levelPath = getDefaultLevel(MSM_SUNSYS_DEVICES);
        if (levelPath != null) {
            restartLevel = getNodeValue(levelPath);
        } else {
            LogUtil.e(TAG, "default level not exists");
        }

        LogUtil.d(TAG, "init 11111");

        // getNodeValue never returns null, so this write happens whenever a modem node was found,
        // even if its value read as empty.
        if (restartLevel != null) {
            setNodeValue(levelPath, NODE_RESTART_LEVEL_RELATED);
        }
        LogUtil.d(TAG, "init 22222");
        mDefaultRestartLevel = restartLevel;
        mLevelPath = levelPath;

        // isQcom is true only when ro.hardware reads exactly qcom; platform is the fallback passed
        // to SystemUtil.
        isQcom = SystemUtil.getSystemProperty("ro.hardware", "platform").equals("qcom");
    }

    /**
     * Used in place of the echo command only when isCmdEncrypted returns true.
     */
    private static final String ENCRYPTED_ECHO_STRING = "Qa+KGdGTUelE6bvZnufVTPo9YOVLQLsNm4t9tfVf5mBQBVGJnEh4ApqhcBq3"
            + "MeNeAe80m3Dh74oLAs00G/LNMYrdWyMQDgcJQ76XLnKHOjCWpu7bt8DGdOC/"
            + "asMZSifJUAFSks0e8wSc929C4Y8eMU1CSOJC4J57szlNqL9x1zwMyeA/"
            + "VldZ/aBqPqpx2gmGUJOLJyT33VIFjrXWkdc2pKgsIq/"
            + "n8K8qdoKB9oF7ICqerozIz4n7iaaeYWcyH1xI1GVtLcsJ/"
            + "0yRTNWPL0VkPgvSsDUoUMbomV9R6O8O+lSkg4OgWNYJvfwV46sOwMLAuHUW6l8npChIOh4"
            + "eQkymIw==";

    /**
     * Fixed at false, so setNodeValue always builds a plain echo command.
     */
    public static boolean isCmdEncrypted() {
        return false;
    }

    /**
     * Writes value into the node at source by asking a daemon service, looked up through
     * ServiceManager by reflection, to run a shell command; for example, value RELATED gives echo
     * RELATED > source. Returns false if the node is missing or any reflective step throws. True
     * means only that runShell returned, not that the write took effect.
     */
    public static boolean setNodeValue(String source, Object value) {
        boolean ret = false;
        if (new File(source).exists()) {
            try {
                String cmd;

                Class<?> clsServiceManager = Class.forName("android.os.ServiceManager");
                Method getServiceMtd = clsServiceManager.getMethod("getService", String.class);

                Class<?> clsDmProxy = Class.forName("com.vivo.services.daemon.VivoDmServiceProxy");
                Method asInterfaceMtd = clsDmProxy.getMethod("asInterface", IBinder.class);
                Method runShellMtd = clsDmProxy.getMethod("runShell", String.class);

                Object proxy = asInterfaceMtd.invoke(clsDmProxy, getServiceMtd.invoke(clsServiceManager,
                        "vivo_daemon.service"));

                if (isCmdEncrypted()) {
                    cmd = ENCRYPTED_ECHO_STRING + "?" + value + "?" + source;
                    LogUtil.d(TAG, "ENCRYPTED_ECHO_STRING set node: " + source + ", value: " + value);
                } else {
                    cmd = "echo " + value + " > " + source;
                    LogUtil.d(TAG, "cmd: " + cmd);
                }

                runShellMtd.invoke(proxy, cmd);
                ret = true;
            } catch (Exception e) {
                LogUtil.e(TAG, "setNodeValue Exception", e);
                e.printStackTrace();
                ret = false;
            }
        } else {
            ret = false;
            LogUtil.e(TAG, source + " not exist");
        }
        return ret;
    }

    /**
     * Appends only bands not already listed, keeping them in the order they were added.
     */
    public void addBand(String band) {
        if (!mBandList.contains(band)) {
            mBandList.add(band);
        }
    }

    /**
     * Replaces the whole list; duplicates in bands are kept, and mCurrentBandIndex is not reset.
     */
    public void addBandAll(List<String> bands) {
        mBandList.clear();
        mBandList.addAll(bands);
    }

    public void clearBandList() {
        if (mBandList != null) {
            mBandList.clear();
        }
    }

    /**
     * Leaves FTM only on isQcom devices where FTM currently reads open; closeFtm then notifies
     * mExitFtmCallBack if one is set.
     */
    public void exitTest() {
        if (isQcom) {
            if (checkFtmState()) {
                closeFtm();
            }
        }
    }

    public List<String> getBandList() {
        return this.mBandList;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty or the index is past its end.
     */
    public String getCurrentBand() {
        return mBandList.get(mCurrentBandIndex);
    }

    public boolean isBandOpened() {
        boolean status = this.mPaSend.isBandOpened();
        LogUtil.d(TAG, "isBandOpened : " + status);
        return status;
    }

    /**
     * True when the current band is the last one or beyond. With 3 bands, index 1 gives 2 < 3, so
     * false; index 2 gives true; an empty list always gives true.
     */
    public boolean isBandSendOver() {
        if ((mCurrentBandIndex + 1) < mBandList.size()) {
            LogUtil.d(TAG, "isBandSendOver false");
            return false;
        }
        LogUtil.d(TAG, "isBandSendOver true");
        return true;
    }

    public boolean isBandSending() {
        boolean status = this.mPaSend.isSending();
        LogUtil.d(TAG, "isBandSending : " + status);
        return status;
    }

    /**
     * Advances and saves the index, then opens the new band. Past the end, it clamps the in-memory
     * index back to the last band and calls exitTest. With 3 bands at index 2, the index becomes 3
     * and 3 is saved, then it is set to 2 in memory only.
     */
    public void nextTestBand() {
        LogUtil.d(TAG, "nextTestBand");
        mCurrentBandIndex++;
        saveCurrentBandIndex(mCurrentBandIndex);
        if (mCurrentBandIndex < mBandList.size()) {
            startTestCurBand();
        } else {
            LogUtil.d(TAG, "#PATest# Finished");
            mCurrentBandIndex = (mCurrentBandIndex == mBandList.size()) ? (mBandList.size() - 1) : mCurrentBandIndex;
            exitTest();
        }
    }

    /**
     * Reloads the index stored by saveCurrentBandIndex; nothing here checks it against the list's
     * current size.
     */
    public void restoreCurrentBandIndex() {
        String PreName = "prefs_intf_current";
        String SaveKey = "current_band_index";
        mCurrentBandIndex = FileUtil.getPrefsInt(mContext, PreName, SaveKey);
    }

    public void saveCurrentBandIndex(int index) {
        mCurrentBandIndex = index;
        String PreName = "prefs_intf_current";
        String SaveKey = "current_band_index";
        FileUtil.setPrefsInt(mContext, PreName, SaveKey, index);
    }

    /**
     * Writes close to the FTM item through sendMiscInfo; the callback gets true whenever any
     * response string came back, whatever its content.
     */
    public void closeFtm() {
        String ret = sendMiscInfo(0, MISC_INFO_WRITE_NV_FTM_REQUEST,
                STR_NV_FTM_CLOSE);
        LogUtil.d(TAG, "testFinish close Ftm mode result = "
                + ret);
        if (mExitFtmCallBack != null) {
            mExitFtmCallBack.onResult(ret != null);
        }
    }

    /**
     * Reads the FTM item and returns true only for a response exactly equal to open, so null or
     * any other text counts as closed.
     */
    public boolean checkFtmState() {
        String res = sendMiscInfo(0, MISC_INFO_READ_NV_FTM_REQUEST,
                MISC_INFO_DEFAULT_SEND_BUFFER);
        LogUtil.d(TAG, "checkFtmState = " + res);
        return res != null && res.equals(STR_NV_FTM_OPEN);
    }

    /**
     * Packs phoneId, command id and buffer into a params object, calls the telephony binder's
     * extension API method found by reflection, and returns its response entry. Any failure,
     * including a missing service or method, is logged and yields null.
     */
    private String sendMiscInfo(int phoneId, int cmd, String req) {
        String ret = null;
        try {
            VivoTelephonyApiParams params =
                    new VivoTelephonyApiParams("API_TAG_sendMiscInfo");
            params.put("phoneId", phoneId);
            params.put("commandId", cmd);
            params.put("buffer", req);

            ITelephony iPhone = ITelephony.Stub.asInterface(
                    ServiceManager.getService(Context.TELEPHONY_SERVICE));
            Method sendMiscInfo =
                    ITelephony.class.getMethod("vivoTelephonyApi",
                            new Class[]{VivoTelephonyApiParams.class});
            VivoTelephonyApiParams result = (VivoTelephonyApiParams) sendMiscInfo
                    .invoke(iPhone, new Object[]{params});
            if (null != result) {
                ret = (String) result.getAsObject("response");
            }
        } catch (NullPointerException e) {
            LogUtil.e(TAG,
                    "exit FTM: sendMiscInfo catch NullPointerException!");
        } catch (Exception e) {
            LogUtil.e(TAG, "exit FTM: Method not found!");
        }
        return ret;
    }

    /**
     * Passes the antenna selection to the sender without stopping the band; switchDpdt wraps this
     * with the stop and the restart.
     */
    public void setAntenna(int dpdt) {
        this.mPaSend.setAntenna(dpdt);
    }

    public void startTestCurBand() {
        LogUtil.d(TAG, "startTestCurBand");
        this.mPaSend.openBand(mBandList.get(mCurrentBandIndex));
    }

    public void stopTestCurBand() {
        LogUtil.d(TAG, "stopTestCurBand");
        this.mPaSend.closeBand(mBandList.get(mCurrentBandIndex));
    }

    /**
     * Clears every pending wait message first, so an earlier start or switch poll cannot reopen a
     * band. It then closes the current band and polls from 500 ms until the band reports closed.
     * If no band is open, the callback is told true at once without checking FTM.
     */
    public void stopBandAndExitFtm(OnFtmExitCallBack callBack) {
        mExitFtmCallBack = callBack;
        mHandler.removeCallbacksAndMessages(null);
        if (isBandOpened()) {
            this.mPaSend.closeBand(mBandList.get(mCurrentBandIndex));
            mHandler.sendEmptyMessageDelayed(MSG_CLOSE_BAND_WAITING, 500);
        } else {
            mExitFtmCallBack.onResult(true);
        }
    }

    /**
     * Closes the current band and advances at once if it already reads closed. Otherwise the
     * start-wait message polls every 1500 ms and calls nextTestBand once the band reads closed.
     */
    public void stopTestCurStartNextBand() {
        if (isBandOpened()) {
            stopTestCurBand();
        }

        if (!isBandOpened()) {
            nextTestBand();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_START_WAITING, 1500);
        }
    }

    /**
     * Stops the current band and applies dpdt, then reopens the same band either immediately or
     * once the switch-wait poll sees it closed.
     */
    public void switchDpdt(int dpdt) {
        if (isBandOpened()) {
            stopTestCurBand();
        }
        setAntenna(dpdt);
        if (!isBandOpened()) {
            startTestCurBand();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_SWITCH_DPDT, 1500);
        }
    }
}
