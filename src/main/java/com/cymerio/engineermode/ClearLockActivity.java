/*
 * Asks the user to confirm the current lock-screen credential through a Settings confirm activity,
 * then passes a ClearLockHandler to a system restore or update helper. startCheckLock picks the
 * confirm activity from the stored password quality. onActivityResult runs doIntent on RESULT_OK
 * with extras, then finishes. The handler keeps the returned intent. doClearLock replaces the
 * confirmed credential with none for the credential-owner user, then broadcasts enable=false to
 * the fingerprint and face-unlock packages.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.widget.Toast;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemRestore;
import com.cymerio.engineermode.utils.SystemUpdate;
import com.cymerio.engineermode.utils.SystemUtil;

public class ClearLockActivity extends Activity {

    /**
     * Lets onActivityResult recognise the answer from the confirm screen.
     */
    private static final int CODE_REQUEST = 10001;
    private static final String TAG = "ClearLockActivity";

    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_PASSWORD = 1;
    private static final int TYPE_PATTERN = 2;

    // Intent扩展字段
    public static final String EXTRA_KEY_INTENT_TYPE = "intent_type";
    /**
     * Values of the intent_type extra. Any other value, including the default 0, makes doIntent do
     * nothing after confirmation.
     */
    public static final int INTENT_SYSTEM_RESTORE = 1;
    public static final int INTENT_SYSTEM_UPDATE = 2;
    public static final String EXTRA_KEY_OEM_FLAG = "oem_flag";

    private int mIntentType = 0;

    private LockPatternUtils mLockPatternUtils = null;

    public static final String INTENT_SYSUI = "com.vivo.secure.keyguard.enable.or.disable";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntentType = getIntent().getIntExtra(EXTRA_KEY_INTENT_TYPE, 0);

        mLockPatternUtils = new LockPatternUtils(this);
        startCheckLock();
    }

    /**
     * Quality SOMETHING maps to pattern, and the numeric and alphabetic qualities map to password.
     * Any other quality, such as no lock set, gives UNKNOWN, and startCheckLock then finishes
     * without asking.
     */
    private int getLockType() {
        int type = TYPE_UNKNOWN;
		int userId = getCredentialOwnerUserId(this);
        int quality = mLockPatternUtils.getKeyguardStoredPasswordQuality(userId);

        switch (quality) {
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                type = TYPE_PATTERN;
                break;

            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                type = TYPE_PASSWORD;
                break;

            default:
                break;
        }

        return type;
    }

    /**
     * Returns null only for UNKNOWN, which startCheckLock filters out before calling this.
     */
    private String getClassName(int type) {
        if (type == TYPE_PASSWORD) {
            if (SystemUtil.isVos()) {
                return "com.android.settings.password.ConfirmLockPassword$InternalActivity";
            } else {
                return "com.vivo.settings.password.ConfirmVivoPin$InternalActivity";
            }
        } else if (type == TYPE_PATTERN) {
            return "com.android.settings.password.ConfirmLockPattern$InternalActivity";
        }

        return null;
    }

    /**
     * Resolves the user whose stored credential applies to the current user, so the quality lookup
     * and the clear both target that user.
     */
    private int getCredentialOwnerUserId(Context context) {
        UserManager um = UserManager.get(context);
        return um.getCredentialOwnerProfile(UserHandle.myUserId());
	}

    private void startCheckLock() {
        int type = getLockType();

        if (type == TYPE_UNKNOWN) {
            finish();
            return;
        }

        String className = getClassName(type);
        LogUtil.d(TAG, "className = " + className);

        Intent intent = new Intent();
        intent.setClassName("com.android.settings", className);
        // Asks the confirm screen to return the entered credential, which clearLock later reads
        // from the password extra.
        intent.putExtra("return_credentials", true);

        // If the target activity does not exist, a denial toast is shown and the activity finishes
        // without clearing anything.
        try {
            startActivityForResult(intent, CODE_REQUEST);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            LogUtil.d(TAG, "startCheckLock failed!");
            Toast.makeText(this, R.string.keyguard_secure_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult data = " + data
                + ", resultCode = " + resultCode);

        if (requestCode == CODE_REQUEST && resultCode == Activity.RESULT_OK) {
            // An OK result with no extras carries no credential, so nothing is done.
            if (data == null || data.getExtras() == null
                    || data.getExtras().size() <= 0) {
                return;
            }

            // The type extra is only logged; no branch uses it.
            int type = data.getIntExtra("type", -2);
            LogUtil.d(TAG, "onActivityResult type = " + type);
            // The restore helper gets this activity as its context, while the update helper gets
            // the application context.
            doIntent(data);
            finish();
        } else {
            finish();
        }
    }


    private void doIntent(Intent data) {
        ClearLockHandler clearLockHandler = new ClearLockHandler(this, data);

        if (mIntentType == INTENT_SYSTEM_RESTORE) {
            boolean oemFlag = getIntent().getBooleanExtra(EXTRA_KEY_OEM_FLAG, false);
            SystemRestore sr = new SystemRestore(this, oemFlag, clearLockHandler);
            sr.restore();
        } else if (mIntentType == INTENT_SYSTEM_UPDATE) {
            SystemUpdate sw = new SystemUpdate(getApplicationContext(), clearLockHandler);
            sw.update();
        }
    }

    public class ClearLockHandler {
        private Context mContext = null;
        private Intent mData = null;

        public ClearLockHandler(Context context, Intent intent) {
            mContext = context;
            mData = intent;
        }

        /**
         * The credential is cleared before the biometric disable broadcast; because clearLock
         * catches every exception, the broadcast is still sent when clearing fails.
         */
        public void doClearLock() {
            clearLock(mData, getCredentialOwnerUserId(mContext));
            sendClearLockBroadcast();
            LogUtil.d(TAG, "clearLock ok");
        }

        /**
         * One intent is reused: setPackage between the two sends retargets it, so each package
         * receives an explicit broadcast with enable=false.
         */
        private void sendClearLockBroadcast() {
            // 首先让指纹和人脸解锁失效
            Intent intentBroadcast = new Intent(INTENT_SYSUI);

            intentBroadcast.putExtra("enable", false);

            // 指纹
            intentBroadcast.setPackage("com.vivo.fingerprint");
            mContext.sendBroadcast(intentBroadcast);
            // 人脸
            intentBroadcast.setPackage("com.vivo.faceunlock");
            mContext.sendBroadcast(intentBroadcast);
        }

        /**
         * Setting a none credential, with the confirmed one passed as the saved credential,
         * removes the lock. A missing or empty credential skips the call, and any exception is
         * logged rather than thrown.
         */
        private void clearLock(Intent data, int userId) {
            try {
                LogUtil.d(TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                LockscreenCredential password = data.getParcelableExtra("password");
                if (password != null && !password.isNone()) {
                	mLockPatternUtils.setLockCredential(LockscreenCredential.createNone(), password, userId);
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "invoke clearLock exception", e);
            }
        }
    }
}
