/*
 * Shows the fingerprint payment key state as list rows: whether a production or test key is bound,
 * whether ATTK is supported, and the secure key mode text. onCreate builds the rows and starts a
 * background thread that queries this state by reflection and AT commands and stores the results
 * in fields. At the end of its run the thread posts MSG_UPDATE_UI, so updateUi reads those fields
 * on the main thread and fills in the row summaries. onDestroy interrupts the thread and drops any
 * queued message.
 */
package com.cymerio.engineermode.fingerprint;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CommonAdapter;
import com.cymerio.engineermode.CommonItem;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class FingerprintPaymentTest extends Activity {
    private static final String TAG = "FingerprintPaymentTest";

    private static final int MSG_UPDATE_UI = 1;

    private ArrayList<CommonItem> mItems = new ArrayList<>();
    private CommonAdapter mAdapter;
    private RecyclerView recyclerView;

    /**
     * The flags below are written by this thread, and updateUi reads them only after the thread
     * posts MSG_UPDATE_UI at the end of run.
     */
    private Thread mBackThread = null;
    private boolean isTestKeyProvisioning = false;
    private boolean isRpmbProvisioning = false;
    private boolean isSupportATTK = false;
    /**
     * Holds the raw getAttkType text shown as the secure key mode summary. It stays empty when
     * that query fails or returns null.
     */
    private String secureKyeModeStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_payment_test);

        recyclerView = (RecyclerView) findViewById(R.id.fp_payment_recyclerview);
        // Clicks do nothing; the rows only display summaries.
        mAdapter = new CommonAdapter(this, mItems) {
            @Override
            public void onClickCallBack(CommonItem curItem) {
            }
        };
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));

        // The items must exist before the thread starts, because updateUi writes into their
        // summaries.
        initTestItems();

        mBackThread = new Thread(mRunnnable);
        mBackThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // interrupt only sets the thread's flag and run never checks it, so removing queued
        // messages below is what keeps a queued update from running.
        if (mBackThread != null && !mBackThread.isInterrupted()) {
            try {
                mBackThread.interrupt();
                mBackThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null token removes every pending message and callback of this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    private CommonItem attkSecretKeyCommonItem;
    private CommonItem rpmbStateCommonItem;
    private CommonItem secureKeyModeCommonItem;

    protected void initTestItems() {
        attkSecretKeyCommonItem = new CommonItem("CommonItem_attk_key", R.string.attk_secretkey);
        rpmbStateCommonItem = new CommonItem("CommonItem_rpmb_state_key", R.string.rpmb_bind_state);
        mItems.add(rpmbStateCommonItem);
        secureKeyModeCommonItem = new CommonItem("CommonItem_secure_mode_key", R.string.secure_key_mode);
        mItems.add(secureKeyModeCommonItem);
    }


    private Runnable mRunnnable = new Runnable() {
        @Override
        public void run() {
            // The test key check runs first and does not depend on the AT reply.
            isTestKeyProvisioning = checkTestKeyBind();
            //MTK 平台通过 AT+BKSEBOOT=2 查询绑定状态，其他平台使用 AT+BKSEBOOT=4
            if (AppFeature.getSolution().equals("MTK")) {
                ATcommand command = new ATcommand();
                String result = command.send("AT+BKSEBOOT=2");
                if (result != null && result.contains("1")) {
                    isRpmbProvisioning = true;
                }
            } else {
                isRpmbProvisioning = sendATcommand("AT+BKSEBOOT=4");
            }

            // ATTK info is fetched only when some key is bound, the same case in which updateUi
            // fills those summaries.
            if (isRpmbProvisioning || isTestKeyProvisioning) {
                checkAttkInfo();
            }
            // This is posted even when every query failed, so the binding row always gets a
            // summary.
            mHandler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    };

    /**
     * Calls hasBindRpmb on a new SoterModel instance, and a reply whose text parses to 0 means a
     * test key is bound. Any other number, a null reply, a missing class or method, or non-numeric
     * text gives false, because the parse error is caught along with the rest.
     */
    private boolean checkTestKeyBind() {
        boolean result = false;
        try {
            Class TestKeyCls = Class.forName("com.vivo.services.fingerprintpayment.SoterModel");
            Object object = TestKeyCls.newInstance();
            Method hasBindRpmbMethod = TestKeyCls.getMethod("hasBindRpmb");
            Object ret = hasBindRpmbMethod.invoke(object);
            LogUtil.d(TAG, "checkTestKeyBind resp = " + ret);
            if (ret != null) {
                int value = Integer.parseInt(ret.toString());
                if (value == 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Calls init and then getAttkType on a new SoterModel; the init result is only logged. A mode
     * text containing "ATTK: 1" sets isSupportATTK while "ATTK: 0" leaves it false, and the whole
     * text is kept for display either way.
     */
    private void checkAttkInfo() {
        try {
            Class AttkCls = Class.forName("com.vivo.services.fingerprintpayment.SoterModel");
            Object object = AttkCls.newInstance();
            Method initMethod = AttkCls.getMethod("init");
            Method getAttkTypeMethod = AttkCls.getMethod("getAttkType");
            Object initRet = initMethod.invoke(object);
            Object mode = getAttkTypeMethod.invoke(object);
            LogUtil.d(TAG, "initResult = " + initRet + ",  getAttkTypeResult = " + mode);
            if (mode != null) {
                String modeStr = mode.toString();
                if (modeStr.contains("ATTK: 1")) {
                    isSupportATTK = true;
                }
                secureKyeModeStr = modeStr;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage(), e);
        }
    }

    /**
     * Only the presence of "OK" is checked; the rest of the reply is only logged.
     */
    private boolean sendATcommand(String cmd) {
        ATcommand command = new ATcommand();
        String result = command.send(cmd);
        LogUtil.d(TAG, "ATcommand:" + cmd + ">" + result);
        if ((result != null) && result.contains("OK")) {
            return true;
        }
        return false;
    }

    /**
     * The production binding takes precedence, so if both flags are true the production text is
     * shown. The ATTK and mode summaries are set only when a key is bound; otherwise they keep
     * what they held before.
     */
    private void updateUi() {
        if (isRpmbProvisioning) {
            rpmbStateCommonItem.setSummary(getString(R.string.rpmb_production_key_binded));
        } else {
            if (isTestKeyProvisioning) {
                rpmbStateCommonItem.setSummary(getString(R.string.rpmb_test_key_binded));
            } else {
                rpmbStateCommonItem.setSummary(getString(R.string.rpmb_unbind));
            }
        }

        if (isRpmbProvisioning || isTestKeyProvisioning) {
            if (isSupportATTK) {
                attkSecretKeyCommonItem.setSummary(getString(R.string.attk_support));
            } else {
                attkSecretKeyCommonItem.setSummary(getString(R.string.attk_not_support));
            }
            secureKeyModeCommonItem.setSummary(secureKyeModeStr);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage and updateUi run
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    updateUi();
                    break;
                default:
                    break;
            }
        }
    };
}
