/*
 * Turns the assistant hardware key's functions off or back on, and checks whether the stored
 * per-gesture functions match what installed components advertise. For each of three gestures
 * (short press, long press, double click), a KeyHandler asks PackageManager for the services and
 * activities that answer that gesture's intent action. It filters them by enabled state, metadata,
 * region flag and platform signature or system uid, sorts them by an order read from metadata, and
 * takes the value string of the lowest-ordered one. restoreDefaultAIKey writes those values to
 * Global settings, and checkAIKeyDefault compares them with what is stored there; key versions
 * above 4 use one per-user flag instead.
 */
package com.cymerio.engineermode.keycode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Ai key util
 */
public class AIKeyUtil {

    private static final String TAG = "AIKeyUtil";
    /**
     * Immutable record of one accepted component: its package and class name, its metadata, the
     * order value read from that metadata, whether it is a service or activity, whether it runs
     * under the system uid, and the action it was resolved for.
     */
    public static class Target {
        public static final int TYPE_ACTIVITY = 1;
        public static final int TYPE_SERVICE = 2;
        final String pkgName;
        final String componentName;
        final Bundle metaData;
        final int order;
        final int type;
        final boolean isSharedSystemUID;// check system shared uid
        final String action;

        public Target(String pkgName, String componentName, int order, int type,
                      Bundle bundle, boolean isSharedSystemUID, String action) {
            this.pkgName = pkgName;
            this.componentName = componentName;
            this.order = order;
            this.type = type;
            this.metaData = bundle;
            this.isSharedSystemUID = isSharedSystemUID;
            this.action = action;
        }

        /**
         * A ResolveInfo carrying serviceInfo is classed as a service even if activityInfo is also
         * set; -1 marks null input or neither, and handleComponents drops such entries.
         */
        public static int getType(ResolveInfo resolveInfo) {
            if (resolveInfo == null) {
                return -1;
            }
            if (resolveInfo.serviceInfo != null) {
                return TYPE_SERVICE;
            } else if (resolveInfo.activityInfo != null) {
                return TYPE_ACTIVITY;
            }
            return -1;
        }
    }

    /**
     * isSelected true switches the key's functions off and false switches them back on; how that
     * is done depends on the key version stored in Global settings.
     */
    public static void setJoviKeyFunction(final Context context, boolean isSelected) {
        LogUtil.d(TAG, "setJoviKeyFunction:" + isSelected);

        try {
            // getInt without a default throws SettingNotFoundException when the setting is
            // missing; the catch below then swallows it and no setting is changed.
            int key_version = Settings.Global.getInt(context.getContentResolver(), "aikey_version");
            LogUtil.d(TAG, "aikey_version = " + key_version);

            if (isSelected) {
                // Versions above 4 use one per-user flag, where this path writes 1 and the other
                // path writes 0; older versions instead write "none" to each gesture's Global
                // setting.
                if (key_version > 4) {
                    Settings.System.putIntForUser(context.getContentResolver(), "aikey_disable_setting", 1, UserHandle.USER_CURRENT);
                } else {
                    Settings.Global.putString(context.getContentResolver(),
                            "jovi_key_function", "none");
                    Settings.Global.putString(context.getContentResolver(),
                            "jovi_double_click_key_function", "none");
                    Settings.Global.putString(context.getContentResolver(),
                            "jovi_longpress_key_function", "none");
                }

                // Written only on the isSelected path, for both key versions; the other path
                // leaves this setting alone.
                Settings.Secure.putInt(context.getContentResolver(), "immersive_mode_confirmations", 3);

            } else {
                if (key_version > 4) {
                    Settings.System.putIntForUser(context.getContentResolver(), "aikey_disable_setting", 0, UserHandle.USER_CURRENT);
                } else {
                    // Older versions have no flag to clear, so each gesture's function is
                    // recomputed from the installed components rather than restored from a saved
                    // copy.
                    restoreDefaultAIKey(context);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes each gesture's function from the components that resolve right now and writes it
     * to the matching Global setting. A handler that accepts no component keeps a null choice, and
     * that null is what gets written for its gesture.
     */
    public static void restoreDefaultAIKey(final Context context) {//恢复到系统默认自带的AI功能开关状态
        KeyHandler keyHandlerShort = new KeyHandler(context, "shortPress", "vivo.settings.JOVI_KEY_SETTINGS_ACTION", "vivo.settings.order", "vivo.settings.values", "jovi_key_function");
        KeyHandler keyHandlerLong = new KeyHandler(context, "longPress", "vivo.intent.action.JOVI_KEY_LONG_PRESS", "vivo.settings.longpress_order", "vivo.settings.longpress_values", "jovi_longpress_key_function");
        KeyHandler keyHandlerDouble = new KeyHandler(context, "doubleClick", "vivo.intent.action.JOVI_KEY_DOUBLE_CLICK", "vivo.settings.double_click_order", "vivo.settings.double_click_values", "jovi_double_click_key_function");

        // Each updateData call fills its own handler's choice; the three handlers share no state,
        // so the call order does not change the result.
        int total = keyHandlerShort.updateData(context) + keyHandlerDouble.updateData(context) + keyHandlerLong.updateData(context);
        LogUtil.d(TAG, "default AI key choice : short press : " + keyHandlerShort.getDefaultChoose() + " , double click : " + keyHandlerDouble.getDefaultChoose() + ", long press = " + keyHandlerLong.getDefaultChoose());

        Settings.Global.putString(context.getContentResolver(), "jovi_key_function", keyHandlerShort.getDefaultChoose());
        Settings.Global.putString(context.getContentResolver(), "jovi_longpress_key_function", keyHandlerLong.getDefaultChoose());
        Settings.Global.putString(context.getContentResolver(), "jovi_double_click_key_function", keyHandlerDouble.getDefaultChoose());
    }

    /**
     * Returns true only when, for every gesture, the freshly computed choice equals the stored
     * Global setting or both are null. Example: short press computed "a" with stored "a", long
     * press null with stored null, and double click computed "b" with stored "c" gives false
     * because of the double click.
     */
    public static boolean checkAIKeyDefault(final Context context) {// 检查AI功能是否是系统默认
        //AI short press keyHandler
        KeyHandler keyHandlerShort = new KeyHandler(context
                , "shortPress"
                , "vivo.settings.JOVI_KEY_SETTINGS_ACTION"
                , "vivo.settings.order"
                , "vivo.settings.values"
                , "jovi_key_function"
        );

        //AI long press keyHandler longPress
        KeyHandler keyHandlerLong = new KeyHandler(context
                , "longPress"
                , "vivo.intent.action.JOVI_KEY_LONG_PRESS"
                , "vivo.settings.longpress_order"
                , "vivo.settings.longpress_values"
                , "jovi_longpress_key_function"
        );

        //AI double click keyHandler
        KeyHandler keyHandlerDouble = new KeyHandler(context
                , "doubleClick"
                , "vivo.intent.action.JOVI_KEY_DOUBLE_CLICK"
                , "vivo.settings.double_click_order"
                , "vivo.settings.double_click_values"
                , "jovi_double_click_key_function"
        );

        int total = keyHandlerShort.updateData(context) + keyHandlerDouble.updateData(context)
                + keyHandlerLong.updateData(context);

        LogUtil.d(TAG, "default AI key choice : short press : " + keyHandlerShort.getDefaultChoose()
                + " , double click : " + keyHandlerDouble.getDefaultChoose() + ", long press = "
                + keyHandlerLong.getDefaultChoose());
        //get current AI key setting
        boolean defaultSetShort = false;
        boolean defaultSetLong = false;
        boolean defaultSetDouble = false;

        String curSetShort = keyHandlerShort.getDefaultChoose();
        String curSetLong = keyHandlerLong.getDefaultChoose();
        String curSetDouble = keyHandlerDouble.getDefaultChoose();

        String defaultValueShort = null;
        String defaultValueLong = null;
        String defaultValueDouble = null;


        // If reading throws, the values not yet read stay null, so any gesture with a non-null
        // computed choice then fails the comparison.
        try {
            defaultValueShort = Settings.Global.getString(context.getContentResolver(), "jovi_key_function");
            defaultValueLong = Settings.Global.getString(context.getContentResolver(), "jovi_longpress_key_function");
            defaultValueDouble = Settings.Global.getString(context.getContentResolver(), "jovi_double_click_key_function");
        } catch (Exception e) {
            LogUtil.d(TAG, "not found exception!!");
            e.printStackTrace();
        }

        // This first test treats a null computed choice as matching anything, so the next test is
        // needed to reject a null choice against a stored non-null value.
        if ((curSetShort == null || curSetShort.equals(defaultValueShort))
                && (curSetLong == null || curSetLong.equals(defaultValueLong))
                && (curSetDouble == null || curSetDouble.equals(defaultValueDouble))) {
            defaultSetShort = true;
            defaultSetLong = true;
            defaultSetDouble = true;
        }

        // Together the two tests make each gesture match only when both values are equal strings
        // or both are null.
        if ((curSetShort == null && defaultValueShort != null)
                || (curSetLong == null && defaultValueLong != null)
                || (curSetDouble == null && defaultValueDouble != null)) {
            defaultSetShort = false;
            defaultSetLong = false;
            defaultSetDouble = false;
        }

        if (defaultSetShort && defaultSetLong && defaultSetDouble) {
            LogUtil.d(TAG, "AI key is default set");
            return true;
        } else {
            LogUtil.d(TAG, "AI key is not default set");
            return false;
        }
    }


    /**
     * Resolves the components for one gesture and picks its value. One instance is built per
     * gesture with the intent action to query and the metadata keys that hold a component's order
     * and value. updateData must run before getDefaultChoose returns anything but null.
     */
    public static class KeyHandler {
        /**
         * Rebuilt on each updateData call: cleared, then filled and sorted by handleComponents.
         */
        private final List<Target> targets = new ArrayList<>();
        /**
         * Read once per instance from a system property; Boolean.valueOf yields true only for
         * "true" ignoring case, so a missing or other value selects the non-overseas branch of the
         * region filter.
         */
        final boolean OverSea = Boolean.valueOf(SystemUtil.getSystemProperty("ro.vivo.product.overseas", "false"));
        private Context mContext;

        final String ACTION;
        final String ORDER;
        final String VALUES;
        final String USER_SELECT;
        final String TAG;
        /**
         * Null until updateData finds at least one accepted component; a later run that finds none
         * keeps the previous value.
         */
        private String mCurrentChoose;

        /**
         * Metadata key holding a region flag: 1 accepts the component on non-overseas builds, 2 on
         * overseas builds, and 3 (also the default when the key is absent) on both.
         */
        public final static String KEY_ACTIVE = "vivo.aikey.active";

        public KeyHandler(Context context, String tag, String action, String order, String values, String user_select) {
            this.mContext = context;
            ACTION = action;
            ORDER = order;
            VALUES = values;
            USER_SELECT = user_select;
            TAG = tag;

        }
        public String getDefaultChoose() {
            return mCurrentChoose;
        }

        /**
         * Queries services and then activities for ACTION with resolved filter and metadata,
         * combines them, filters and sorts them into targets, and stores the chosen value. Returns
         * how many components resolved before filtering, so it can exceed the number of accepted
         * targets; on an exception it returns the size of whatever list was in place and keeps the
         * previous choice.
         */
        int updateData(Context ctx) {
            long start = System.currentTimeMillis();
            List<ResolveInfo> infos = new ArrayList<>();
            try {
                //init infos
                HashMap<String, ResolveInfo> componentsInCheck = new HashMap<>();
                PackageManager pm = ctx.getPackageManager();
                Intent queryIntent = new Intent(ACTION);
                final List<ResolveInfo> services = pm.queryIntentServices(queryIntent
                        , PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_META_DATA);
                if (services != null) {
                    // Services go first, so when a service and an activity share a class name, the
                    // duplicate check in handleComponents keeps the service.
                    infos = services;//init with services result
                }
                final List<ResolveInfo> activities = pm.queryIntentActivities(queryIntent
                        , PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_META_DATA);
                //combine services and activities
                infos.addAll(activities);

                // Cleared before refilling so that repeated calls on one handler don't pile up
                // targets.
                targets.clear();

                handleComponents(TAG, targets, infos, componentsInCheck
                        , pm, ORDER, ACTION, "android");

                mCurrentChoose = checkChooseData(TAG, targets, VALUES, mCurrentChoose, USER_SELECT, ctx);

                LogUtil.d(TAG, "infos size = " + infos.size());
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtil.d(TAG, "updateData SPENT " + (System.currentTimeMillis() - start) + " ms");
            return infos.size();
        }

        /**
         * Appends each acceptable component from infos to targets, then sorts targets so higher
         * order values come first. A component is skipped when it has no component info, is
         * disabled, has no class name or no metadata, or its region flag doesn't fit this build.
         * It must also pass the signature test against candidate_pkg_name or have a uid below
         * Process.FIRST_APPLICATION_UID.
         */
        public void handleComponents(final String TAG, List<Target> targets, List<ResolveInfo> infos
                , HashMap<String, ResolveInfo> componentsInCheck, PackageManager pm, String order
                , String action, String candidate_pkg_name) {
            if (infos != null && targets != null && componentsInCheck != null) {
                for (ResolveInfo result : infos) { //iterator all the result to verify
                    String componentName = null;
                    String packageName = null;
                    Bundle bundle = null;
                    int uid = -1;
                    if (result.getComponentInfo() == null) {
                        continue;
                    }

                    //check enable
                    if (!result.getComponentInfo().isEnabled()) {
                        continue;
                    }
                    if (result.serviceInfo != null) {
                        packageName = result.serviceInfo.packageName;
                        componentName = result.serviceInfo.name;
                        bundle = result.serviceInfo.metaData;
                        uid = -1;
                        if (result.serviceInfo.applicationInfo != null) {
                            uid = result.serviceInfo.applicationInfo.uid;
                        }
                    } else if (result.activityInfo != null) {
                        packageName = result.activityInfo.packageName;
                        componentName = result.activityInfo.name;
                        bundle = result.activityInfo.metaData;
                        uid = -1;
                        if (result.activityInfo.applicationInfo != null) {
                            uid = result.activityInfo.applicationInfo.uid;
                        }
                    }
                    if (TextUtils.isEmpty(componentName)) {
                        continue;
                    }

                    //check configuration
                    if (bundle == null) {
                        continue;
                    }

                    // Example: a component with flag 2 is accepted when OverSea is true and
                    // skipped when it is false; a component without the key gets 3 and passes
                    // either way.
                    int isActiveConfig = bundle.getInt(KEY_ACTIVE, 3);
                    LogUtil.d(TAG, componentName + ", active  " + isActiveConfig);
                    LogUtil.d(TAG,"OverSea = " + OverSea);
                    //OverSea = true   代表ro.vivo.product.overseas返回true，即海外版本
                    //OverSea = false  代表ro.vivo.product.overseas返回false，即国内版本
                    if (OverSea && (isActiveConfig == 2 || isActiveConfig == 3)) {
                        //export，display===2，all===3，support
                        LogUtil.d(TAG,componentName + " oversea active");
                    } else if(!OverSea && (isActiveConfig == 1 || isActiveConfig == 3)) {
                        //cn，display===1，all===3，support
                        LogUtil.d(TAG,componentName + " cn active");

                    } else {
                        //not supported in this region
                        LogUtil.w(TAG, componentName + ", not support this"
                                + ", active = " + isActiveConfig + ", " + OverSea);
                        continue;
                    }
                    // SIGNATURE_MATCH is 0 and the mismatch and unknown-package results are
                    // negative; the test below accepts any value of 0 or more.
                    int checkResult = pm.checkSignatures(candidate_pkg_name, packageName);
                    LogUtil.d(TAG,packageName + ",checkSignatures = " + checkResult);
                    // A uid from 1 up to just below Process.FIRST_APPLICATION_UID forces
                    // acceptance even when signatures differ; uid 0 and the -1 default do not.
                    if (uid > 0 && uid < Process.FIRST_APPLICATION_UID) {
                        checkResult = 1;
                    }
                    // Keyed by class name only, so the first occurrence in infos wins and a later
                    // component with the same class name in another package is ignored. The entry
                    // is recorded before the type check, so a component rejected for its type
                    // still blocks later duplicates.
                    if (!componentsInCheck.containsKey(componentName) && checkResult >= 0) {
                        componentsInCheck.put(componentName, result);
                        int type = Target.getType(result);
                        if (type < 0) {
                            continue;
                        }
                        // Bundle.getInt returns 0 when the order key is absent, so such components
                        // sort together with others of order 0.
                        int targetOrder = bundle.getInt(order);
                        boolean isSharedSystemUID = uid == Process.SYSTEM_UID;
                        Target target = new Target(packageName, componentName, targetOrder, type, bundle, isSharedSystemUID, action);
                        targets.add(target);

                        LogUtil.d(TAG, "add component " + result + ", order = " + targetOrder);
                    }
                }
            }
            try {
                // Sorts in descending order; Collections.sort is stable, so equal orders keep
                // their query order. Example: orders 5, 1, 3 become 5, 3, 1.
                Collections.sort(targets, new Comparator<Target>() {
                    @Override
                    public int compare(Target target, Target t1) {
                        if (target.order > t1.order) {
                            return -1;
                        } else if (target.order == t1.order) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Takes the last target after the descending sort, which is the one with the lowest order,
         * and returns the string under VALUES in its metadata; that string is null if the key is
         * missing. With no targets, CHOOSE is returned unchanged. Example: orders 5, 3, 1 select
         * the value of the order-1 component.
         */
        public String checkChooseData(final String TAG, List<Target> targets, String VALUES, String CHOOSE, String USER_SELECT, Context context) {
            String choose = CHOOSE;
            int size = targets.size();
            if (size > 0) {
                int lastIndex = size - 1;
                Target ac = targets.get(lastIndex);
                choose = ac.metaData.getString(VALUES);
                LogUtil.d(TAG, "set mCurrentChoose " + choose);
            }

            return choose;
        }
    }
}
