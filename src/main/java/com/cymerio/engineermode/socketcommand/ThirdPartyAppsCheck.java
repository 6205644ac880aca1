/*
 * Answers socket commands that compare installed packages with a factory app list file. command
 * parses the request, prepareAppList reloads both the listed apk entries and a whitelist from a
 * framework-provided file, and then check_app_list verifies that the two sets agree or
 * get_app_list reports which listed apks are installed. Matching is by substring: an entry's apk
 * name must appear in the package's sourceDir. Both lists are instance state rebuilt on every
 * command.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ThirdPartyAppsCheck {

    private final static String TAG = "ThirdPartyAppsCheck";
    private Context mContext = null;

    private List<AppItem> mAppList = new ArrayList<AppItem>();
    private List<String> mVgcAppList = new ArrayList<String>();

    /**
     * Listed apks whose name contains any of these package names are not reported as missing by
     * check_app_list.
     */
    private static final String[] IGNORE_LIST_APP = {
            "com.starhub.itv",
            "com.singtel.mysingtel",
            "com.starhub.csselfhelp",
            "com.m1.mym1",
            "com.LogiaGroup.LogiaDeck",
            "com.app.m1remit",
            "com.google.android.apps.photos",
    };

    public ThirdPartyAppsCheck(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        // Possible responses: "ok" or "error" from the check, the report text from mode 2, "error"
        // when the list file cannot be read, or "error command!" for anything else.
        String resp = "error";
        if (msg.contains("app_check 1")) {
            // Assumes the message begins with the command and one space: "app_check 1 " is 12
            // characters, so "app_check 1 list.txt" yields "list.txt".
            String path = msg.substring(12);
            if (prepareAppList(path, false) == 0) {
                resp = check_app_list();
            }
        } else if (msg.contains("app_check 2")) {
            String path = msg.substring(12);
            if (prepareAppList(path, true) == 0) {
                resp = get_app_list();
            }
        } else {
            resp = "error command!";
        }

        return resp;
    }

    private int prepareAppList(String path, boolean getList) {
        FileReader iFileReader = null;
        BufferedReader iBufferedReader = null;

        prepareVgcAppList();
        // The whitelist is reloaded and mAppList cleared on every command, so entries from earlier
        // list files never carry over.
        mAppList.clear();
        try {
            String thirdPath = path;

            //3rd config: /data/vivo-apps/factory_apps_<oem name>.list
            String omeName = SystemProperties.get("ro.vivo.oem.name", "null");
            String TypePath = "/data/vivo-apps/factory_apps_" + omeName + ".list";

            // In mode 2 only, an OEM-specific factory list file, when present, replaces the path
            // given in the command.
            if (getList && AppFeature.isFileExist(TypePath)) {
                thirdPath = TypePath;
            }

            LogUtil.d(TAG, "prepareAppList: " + thirdPath + ", getList:" + getList);
            File file = new File(thirdPath);
            iFileReader = new FileReader(file);
            iBufferedReader = new BufferedReader(iFileReader);

            while (true) {
                String line = iBufferedReader.readLine();
                if (line == null)
                    break;

                int apkflag = line.indexOf(".apk");
                // Keeps only lines containing ".apk" after the first character; the entry name is
                // the text up to and including ".apk", e.g. "Foo.apk /system/app x" gives
                // "Foo.apk".
                if ((apkflag < line.length()) && (apkflag > 0)) {

                    String type = getAppType(line);

                    AppItem iAppItem = new AppItem(line.substring(0, apkflag + 4), type);
                    mAppList.add(iAppItem);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing list file, returns -1 and the command answers
            // "error"; entries read before the failure remain in mAppList.
            LogUtil.d(TAG, "prepareAppList Exception ", e);
            return -1;
        } finally {
            AppFeature.closeQuietly(iFileReader);
            AppFeature.closeQuietly(iBufferedReader);
        }

        return 0;
    }

    // get white list
    private void prepareVgcAppList() {
        if (mVgcAppList != null) {
            mVgcAppList.clear();
        } else {
            mVgcAppList = new ArrayList<String>();
        }
        FileReader fr = null;
        BufferedReader br = null;
        try {
            // The whitelist path comes from a framework class loaded by reflection through its
            // non-public constructor; on builds without it the exception is printed and the
            // whitelist stays empty, so no package is exempted.
            Class<?> clz = Class.forName("com.vivo.framework.vgc.VivoVgcManager");
            Constructor<?> constructor = clz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object obj = constructor.newInstance();

            Method getFile =
                    clz.getMethod("getFile", String.class, String.class);
            String vgcPath = (String) getFile.invoke(obj, "app_install_white_path", null);
            LogUtil.d(TAG, "getVgcAppList vgcPath = " + vgcPath);
            // An empty or null path also leaves the whitelist empty.
            if (!TextUtils.isEmpty(vgcPath)) {
                File file = new File(vgcPath);
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    mVgcAppList.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(fr);
            AppFeature.closeQuietly(br);
        }
    }

    private String getAppType(String line) {
        String type = null;
        // Fields are split on single spaces, so repeated spaces produce empty fields that count
        // toward the length check but not toward index.
        String[] paramters = line.split(" ");
        if (paramters == null || paramters.length < 3)
            return type;
        int index = 0;
        for (String param : paramters) {
            if (param.length() > 1) {
                index++;
            }
        }

        // with at least three fields, the last field is the type
        if (index >= 3) {
            // Example: "Foo.apk /system/app typeA" has three fields longer than one character, so
            // the type is "typeA"; "Foo.apk dir" yields null.
            type = paramters[paramters.length - 1];
        }

        return type;
    }

    private String get_app_list() {

        String result = "";
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> pkgs = pm
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        ThirdPartyAppContainer iThirdPartyAppContainer = new ThirdPartyAppContainer();
        iThirdPartyAppContainer.loadLauncherApp();

        // Each listed apk is matched to the first installed package whose sourceDir contains its
        // name and produces a line such as "com.a.b(f)(typeA)(1.2)\r\n", where "(f)" marks a
        // launcher container entry and "(t)" anything else; unmatched entries are omitted.
        for (AppItem iAppItem : mAppList) {
            for (PackageInfo info : pkgs) {
                if (info.applicationInfo.sourceDir.contains(iAppItem.PackageNmae)) {
                    String container = "(t)";
                    if (iThirdPartyAppContainer.isAppContainer(info.packageName)) {
                        container = "(f)";
                    }
                    result += info.packageName + container + iAppItem.Type + "(" + info.versionName + ")\r\n";
                    break;
                }
            }
        }

        // Packages from InternalThirdPartyAppList are appended without a type, and only when
        // installed as system apps; a package that is not installed throws and is only logged.
        InternalThirdPartyAppList thirdPartyApp = new InternalThirdPartyAppList();
        List<String> packageNameList = thirdPartyApp.getList(mContext);
        if (packageNameList != null) {
            PackageInfo pInfo;
            for (String packageName : packageNameList) {
                try {
                    pInfo = pm.getPackageInfo(packageName,
                            PackageManager.GET_CONFIGURATIONS);
                    if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        String container = "(t)";
                        if (iThirdPartyAppContainer.isAppContainer(packageName)) {
                            container = "(f)";
                        }
                        result += packageName + container + "(" + pInfo.versionName + ")\r\n";
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "thirdPartyAppException", e);
                }
            }
        }

        // An empty report becomes "error", so a caller never receives an empty string.
        if (result == null || result.length() < 2)
            result = "error";
        return result;
    }

    private boolean isVgcThirdPartyApp(String packageName) {
        if ((mVgcAppList != null) && (mVgcAppList.size() != 0)) {
            for (String vgcAppInfo : mVgcAppList) {
                if (vgcAppInfo == null) {
                    continue;
                }
                // Only whitelist lines containing "/data/vgc/data" count, and the package must
                // equal one of that line's space-separated tokens exactly.
                String[] infos = vgcAppInfo.split(" ");
                //check if vgc white list downloadPath contains /data/vgc/data
                if (vgcAppInfo.contains("/data/vgc/data")) {
                    for (String appInfo : infos) {
                        if (appInfo.equals(packageName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private String check_app_list() {
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> pkgs = pm
                .getInstalledPackages(PackageManager.GET_SIGNATURES);

        //check if user installed apk not in xml
        InternalThirdPartyAppList thirdPartyApp = new InternalThirdPartyAppList();
        List<String> packageNameList = thirdPartyApp.getList(mContext);
        // First pass: every non-system package must be covered by a listed apk, by
        // InternalThirdPartyAppList, or by the whitelist; the first one that is not makes the
        // check fail.
        for (PackageInfo info : pkgs) {
            boolean found = true;
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                for (AppItem iAppItem : mAppList) {
                    String apkfile = iAppItem.PackageNmae;
                    if (info.applicationInfo.sourceDir.contains(apkfile)) {
                        found = false;
                        break;
                    }
                }
                if (packageNameList != null
                        && packageNameList.contains(info.applicationInfo.packageName)) {
                    found = false;
                }
                if (found) {
                    // check if this app is from Vgc white list
                    if (isVgcThirdPartyApp(info.applicationInfo.packageName)) {
                        LogUtil.d(TAG, info.applicationInfo.packageName + " is in vgc whitelist, skipped");
                        continue;
                    }
                    LogUtil.d(TAG, "UserInstall:" + info.applicationInfo.sourceDir + ","
                            + info.applicationInfo.packageName);
                    return "error";
                }
            }
        }

        //check if an apk in the list is not installed
        for (AppItem iAppItem : mAppList) {
            // Second pass: every listed apk must appear in some installed sourceDir unless it
            // matches IGNORE_LIST_APP; an empty list file passes this pass trivially.
            String apkfile = iAppItem.PackageNmae;

            boolean found = false;
            for (PackageInfo info : pkgs) {
                if (info.applicationInfo.sourceDir.contains(apkfile)) {
                    found = true;
                    break;
                }
            }

            if (!found && apkfile != null) {
                boolean ignore = false;
                for (String temp : IGNORE_LIST_APP) {
                    if (apkfile.contains(temp)) {
                        ignore = true;
                        break;
                    }
                }
                if (ignore) {
                    LogUtil.d(TAG, "ignore:" + apkfile);
                } else {
                    LogUtil.d(TAG, apkfile + " not installed");
                    return "error";
                }
            }
        }

        return "ok";
    }

    /**
     * Holds one list entry: the apk file name and its type already wrapped in parentheses, or an
     * empty string when the line had no type, so reports can append Type directly.
     */
    class AppItem {
        String PackageNmae = null;
        String Type = null;

        public AppItem(String packageNmae, String type) {
            PackageNmae = packageNmae;
            if (type != null) {
                Type = "(" + type + ")";
            } else {
                Type = "";
            }
        }

        @Override
        public String toString() {

            if (Type == null) {
                return PackageNmae;
            } else {
                return PackageNmae + " " + Type;
            }
        }
    }
}
