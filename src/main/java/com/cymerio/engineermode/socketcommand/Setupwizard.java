package com.cymerio.engineermode.socketcommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.IWindowManager;

import com.android.internal.app.LocalePicker;
import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.Locale;

public class Setupwizard {
    private final static String LOGTAG = Setupwizard.class.getSimpleName();
    private Context mContext;

    public Setupwizard(Context context) {
        mContext = context;
    }

    /**
     * Only these two exact strings are accepted. The wizard is skipped first, then the locale is
     * set, and any exception returns "error".
     */
    public String command(String cmd) {
        try {
            LogUtil.d(LOGTAG, "Setupwizard()");
            if ("setupwizard chinese".equals(cmd)) {
                if (!skipWellcom(false)) {
                    return "error";
                }
                return setLanguage("zh CN");
            } else if ("setupwizard english".equals(cmd)) {
                if (!skipWellcom(false)) {
                    return "error";
                }
                return setLanguage("en US");
            } else {
                LogUtil.d(LOGTAG, "error command");
                return "error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * 检查生产代码是否已跳过设置向导,手机开机后或者回复出厂设置,设置向导会自动弹出
     * @return true：还在设置向导中     false：已跳过设置向导
     */
    public boolean isWellcom() {
        try {
            int value = Settings.Global.getInt(mContext.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED);
            LogUtil.d(LOGTAG, "isWellcom:" + value);
            // A DEVICE_PROVISIONED of 0 means the wizard is still pending. A missing setting is
            // treated as already skipped.
            return (0 == value) ? true : false;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
 
    /**
     * 设置跳过设置向导
     * @param enable true：重新启用并打开设置向导     false：跳过设置向导
     */
    private boolean skipWellcom(boolean enable) {
        // Returns false only if an exception escapes; the overseas steps below catch their own.
        PackageManager mIpm = null;
        try {
            mIpm = mContext.getPackageManager();
            ComponentName comName = new ComponentName("com.vivo.setupwizard",
                    "com.vivo.setupwizard.LaunchActivity");
            if (enable) {
                // Clears both provisioning flags and re-enables LaunchActivity before starting it,
                // so the wizard can run again.
                Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
                Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);
                mIpm.setComponentEnabledSetting(comName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent wellcomIntent = new Intent();
                wellcomIntent.setComponent(comName);
                wellcomIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(wellcomIntent);
                return true;
            } else {
                // Restores the navigation bar before marking the device as provisioned.
                hideNavigationBar(false);
                Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
                Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
                Settings.System.putInt(mContext.getContentResolver(), "setup_wizard_has_run", 1);
                // Disabling LaunchActivity keeps the wizard from reappearing after the flags are
                // set.
                mIpm.setComponentEnabledSetting(comName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                SystemProperties.set("persist.sys.wizard.setup", "-1");

                // Overseas builds, where the model contains "F_EX" or the property contains "yes",
                // also disable the Google wizard and grant permissions. A failure there is only
                // logged and the result is still true.
                String isExVersion = SystemProperties.get("ro.vivo.product.overseas", "no");
                String productModel = AppFeature.getProductModel();
                LogUtil.d(LOGTAG, "isExVersion:" + isExVersion);
                LogUtil.d(LOGTAG, "AppFeature.getProductModel():" + productModel);
                if (productModel.contains("F_EX") || isExVersion.contains("yes")) {
                    try {
                        dispalySetupWizard();
                        // The grant runs on its own thread so the command returns without waiting
                        // for it.
                        Thread mPermissionThread = new PermissionThread();
                        mPermissionThread.start();
                    } catch (Exception e) {
                        LogUtil.d(LOGTAG, "exception: " + e.getMessage(), e);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭google设置向导
     */
    private void dispalySetupWizard() {
        PackageManager mIpm;
        mIpm = mContext.getPackageManager();

        try {
            mIpm.setApplicationEnabledSetting("com.google.android.setupwizard",
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    0);
        } catch (IllegalArgumentException e) {
            LogUtil.i(LOGTAG, "disableSetupApp not installed");
        }
        
        try {
            // The read-back is only logged. IllegalArgumentException means the package is not
            // installed.
            int back= mIpm.getApplicationEnabledSetting("com.google.android.setupwizard");
            LogUtil.i(LOGTAG, "disableSetupApp state:"+ back);
        } catch (IllegalArgumentException e){
            LogUtil.i(LOGTAG, "disableSetupApp state:null");
        }

        // Besides the whole Google app, single wizard activities of both packages are disabled.
        ComponentName comNameEx = new ComponentName(
                "com.vivo.setupwizard",
                "com.vivo.setupwizard.wrapper.VivoWelcomeWrapper");
       mIpm.setComponentEnabledSetting(comNameEx,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        LogUtil.d(LOGTAG, "disable com.google.android.setupwizard.SetupWizardActivity:");

        ComponentName comGoogleEx = new ComponentName(
                "com.google.android.setupwizard",
                "com.google.android.setupwizard.SetupWizardActivity");
        try {
        mIpm.setComponentEnabledSetting(comGoogleEx,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        LogUtil.d(LOGTAG, "disable com.google.android.setupwizard.user.WelcomeActivity");
        ComponentName comGoogleWelEx = new ComponentName(
                "com.google.android.setupwizard",
                "com.google.android.setupwizard.user.WelcomeActivity");
        mIpm.setComponentEnabledSetting(comGoogleWelEx,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        } catch (IllegalArgumentException e) {
            LogUtil.i(LOGTAG, "disableSetupApp not installed");
        }
                 
        // Sends the user to the home screen in place of any wizard screen.
        goToLauncher();
    }

    /**
     * go to launcher
     */
	private void goToLauncher () {
	    Intent i = new Intent(Intent.ACTION_MAIN);
	    i.addCategory(Intent.CATEGORY_HOME);
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mContext.startActivity(i);
	    LogUtil.i(LOGTAG, "goToLauncher end");
	}

	/**
     * set language
     */
    private String setLanguage(String cmd) {
        try {
            /*设置成外语模式\大陆中文模式*/
            String[] str = cmd.split(" ");
            // Expects "language region", e.g. "en US". A missing region throws and is caught,
            // returning "error".
            String language = str[0];
            String region = str[1];
            LogUtil.d(LOGTAG, "language: " + language + ", region: " + region);
            LocalePicker.updateLocale(new Locale(language, region));

            return "ok";
        } catch (Exception e) {
            LogUtil.d(LOGTAG, "error: " + e.getMessage(), e);
        }
        return "error";
    }

    /**
     * Hide NavigationBar
     * <p>forceNavBarHide</p>
     */
    private void hideNavigationBar(boolean state) {
        try {
            IWindowManager wms = IWindowManager.Stub.asInterface(ServiceManager
                .getService(Context.WINDOW_SERVICE));
            // Resolved by reflection; if it is absent, the exception is only logged and the bar
            // stays as it is.
            Method method = IWindowManager.class.getDeclaredMethod("forceNavBarHide", boolean.class);
            method.setAccessible(true);
            method.invoke(wms, state);
        } catch (Exception e) {
            LogUtil.d(LOGTAG, "error is :", e);
        }
    }

    private class PermissionThread extends Thread {
		@Override
        public void run() {
            try {
                grantPermission();
            } catch (Exception e) {
                LogUtil.d(LOGTAG, "error:" + e.getMessage());
            }
        }

        private void grantPermission() {
            PackageManager pm;
            try {
                pm = mContext.getPackageManager();
                Method grantPermission = null;
                // Looked up by reflection; any failure is only logged and the skip still counts as
                // done.
                grantPermission = Class.forName("android.content.pm.PackageManager").getMethod("grantTheRestPermissions", Boolean.class);
                grantPermission.invoke(pm, true);
                LogUtil.d(LOGTAG, "DefaultPermGrantPolicy grantRestPermissions");
            } catch (Exception e) {
                LogUtil.d(LOGTAG, "reflect error");
            }
        }
    }
}
