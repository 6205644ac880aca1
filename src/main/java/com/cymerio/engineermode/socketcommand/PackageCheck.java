/*
 * Answers text commands about update packages kept in external storage, returning colon-separated
 * reply strings. The command method routes each message to a lookup of a single vgc zip, a read of
 * a secure.ini entry, or a two-stage check. That check first matches the version line for the
 * project in apps.zip against the build version property, then matches oem_<code>.zip's oem.prop
 * against the same property. The instance fields mErrorReason, op_entry and net_lock carry results
 * from the check methods back to command, so one instance should not serve overlapping commands.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageCheck {
    private static final String TAG = PackageCheck.class.getSimpleName();
    private Context mContext;
    /**
     * Last failure text, overwritten by whichever check fails; command reads it only right after a
     * check returns false or an exception is caught.
     */
    private String mErrorReason = "error";
    /**
     * Defaults to its own name and is replaced only when oem.prop supplies the entry property, so
     * an earlier call's value can survive into a later reply.
     */
    private String op_entry = "op_entry";
    private String net_lock = "net_lock";
    public PackageCheck(Context context) {
        mContext = context;
    }

    /**
     * Dispatches on the message prefix; any other message must split on ':' into at least three
     * fields, index 1 being the oem code and index 2 the project name. For example "X:12:PD1" runs
     * both checks and, on success, answers "1:<op_entry>:<net_lock>". A failure answers
     * "0:<reason>".
     */
    public String command(String pkgName) {
        try {
            if (pkgName == null) {
                LogUtil.d(TAG, "msg is null");
                return "error";
            }

            if (pkgName.startsWith("PackageCheck:getVgcName")) {
                return getVgcPackageName(pkgName);
            } else if (pkgName.startsWith("PackageCheck:getSecureIni")) {
                return getSecureIni(pkgName);
            } else {
                // Only the first three fields are read; extra fields are ignored.
                String[] args = pkgName.split(":");
                if (args == null || args.length < 3) {
                    LogUtil.d(TAG, "params error");
                    return "error";
                }
                String oem_code = args[1];
                String OemProjectName = args[2];

                // The apps check runs first and returns early, so the oem zip is never opened when
                // apps.zip fails.
                if (!checkAppVersion(oem_code, OemProjectName)) {
                    return "0:" + mErrorReason;
                }

                if (!checkOemVersion(oem_code, OemProjectName)) {
                    return "0:" + mErrorReason;
                }

                // op_entry and net_lock hold whatever checkOemVersion just parsed, or older values
                // when the project name contains "EX" and the properties were absent.
                return "1" + ":" + op_entry + ":" + net_lock;
            }
        } catch (Exception e) {
            // getLocalizedMessage can be null, in which case the reply becomes "0:null".
            mErrorReason = e.getLocalizedMessage();
            LogUtil.d(TAG, "commandException", e);
            return "0:" + mErrorReason;
        }
    }

    /**
     * Looks for exactly one vgc zip directly under /sdcard/, matched against the hardware version
     * property, which becomes "xxx" when unset. A reply starting with "0:" carries the file name;
     * any other reply is a plain error text.
     */
    String getVgcPackageName(String pkgName) {
        try {
            String vgcPackageTag = null;
            List<String> vgcPackageList = new ArrayList<String>();
            String sub_version = null;
            sub_version = SystemProperties.get("ro.vivo.system.hardware.version",
                    "xxx");
            String NULL_VGC = "vgc_NULL_" + sub_version + ".zip";
            String[] strArray = pkgName.split(":");
            // With a third field, for example "...:AB", the tag is "vgc_AB_<hw>" and is used as a
            // file-name prefix; otherwise the looser filter below applies.
            if (strArray != null && strArray.length >= 3) {
                vgcPackageTag = "vgc_" + strArray[2] + "_" + sub_version;
            }

            File dir = new File("/sdcard/");
            if (!dir.exists()) {
                LogUtil.d(TAG, "/sdcard/ path not found!");
                return "/sdcard/ path not found!";
            }

            // listFiles also returns directories, and directory names go through the same name
            // filters.
            File[] filelist = dir.listFiles();
            if (filelist == null || filelist.length < 1) {
                LogUtil.d(TAG, "/sdcard/ path no file!");
                return "/sdcard/ path no file!";
            }
            LogUtil.i(TAG, "find vgcPackage:" + vgcPackageTag + "*.zip");

            for (File file : filelist) {
                String fileName = file.getName();
                if (vgcPackageTag == null) {
                    // Without a tag, any vgc_*.zip whose name holds the hardware version matches,
                    // except the vgc_NULL_<hw>.zip file and names containing "vgc_SYS".
                    if (fileName.startsWith("vgc_") && fileName.endsWith(".zip") && fileName.contains(sub_version)
                            && !fileName.equals(NULL_VGC) && !fileName.contains("vgc_SYS")) {
                        LogUtil.i(TAG, "vgc:" + fileName);
                        vgcPackageList.add(fileName);
                    }
                } else {
                    if (fileName.startsWith(vgcPackageTag) && fileName.endsWith(".zip")) {
                        LogUtil.i(TAG, "vgc:" + fileName);
                        vgcPackageList.add(fileName);
                    }
                }
            }

            // Zero or several matches both count as failure; only a single match is returned,
            // prefixed with "0:".
            if (vgcPackageList.size() == 0) {
                return "Not Found vgc package!";
            } else if (vgcPackageList.size() > 1) {
                return "multiple vgc package!";
            } else {
                return "0:" + vgcPackageList.get(0);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "checkVGCException", e);
            return "unknow exception!";
        }
    }

    /**
     * Returns the text after the first '_' starting at its first digit, or null. For example
     * "PD1234_A_1.5.2" gives "A_1.5.2" after the underscore and then "1.5.2". The scan stops
     * before the last character, so a result always has at least two characters and is never
     * empty. A leading '_' or a trailing one gives null.
     */
    private String getVersion(String data) {
        if (data == null) {
            return null;
        }

        int sprilt = data.indexOf("_");
        if (sprilt > 0 && sprilt < (data.length() - 1)) {
            String numStr = data.substring((sprilt + 1));
            for (int j = 0; j < (numStr.length() - 1); j++) {
                if (Character.isDigit(numStr.charAt(j))) {
                    return numStr.substring(j, numStr.length());
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Takes the first line starting at the project name and parses it with getVersion. For example
     * "PD1_A_2.0\nPD2_A_3.0" with "PD2" gives "PD2_A_3.0" and then "3.0". Callers must first
     * confirm the name occurs, since indexOf -1 makes substring throw.
     */
    String getAppVersion(String appVersionLong, String OemProjectName) {
        int OemPrjNameBegin = appVersionLong.indexOf(OemProjectName);
        String appsVersion = appVersionLong.substring(OemPrjNameBegin);
        String[] sversionelemts = appsVersion.split("\n");
        return getVersion(sversionelemts[0]);
    }

    boolean checkAppVersion(String oem_code, String OemProjectName) {
        // check APPS.V code
        InputStream in = null;
        ZipFile zipFile = null;
        // The entry inside apps.zip is chosen by oem code, for example apps_12.version for code
        // "12".
        String apps_version = "apps_" + oem_code + ".version";
        try {
            File iFile = new File("/sdcard/apps.zip");
            if (!iFile.exists()) {
                mErrorReason = "apps.zip Not exists!";
                LogUtil.d(TAG, "apps.zip Not exists!");
                return false;
            }

            zipFile = new ZipFile(iFile);
            ZipEntry zipEntry = zipFile.getEntry(apps_version);
            if (zipEntry == null) {
                mErrorReason = "Not Found: " + apps_version + " in apps.zip";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }

            in = zipFile.getInputStream(zipEntry);
            byte[] data = new byte[256];
            // Only one read of up to 256 bytes is made, so only the text returned by that read is
            // searched. A read of -1 for an empty entry also falls under the short-length test
            // below.
            int length = in.read(data, 0, data.length);
            if (length < 5) {
                mErrorReason = apps_version + " is NULL";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }
            String appVersionLong = new String(data, 0, length, "UTF8");
            LogUtil.i(TAG, apps_version + ":" + appVersionLong);
            String versionbbk = SystemProperties.get("ro.build.version.bbk",
                    "unknown");
            LogUtil.i(TAG, "ro.build.version.bbk:" + versionbbk);

            // This check must come before getAppVersion, which throws when the project name is
            // absent.
            if (!appVersionLong.contains(OemProjectName)) {
                mErrorReason = "Not Found: " + apps_version + " in apps.zip";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }
            String appVersion = getAppVersion(appVersionLong, OemProjectName);
            String currentVersion = getVersion(versionbbk);
            LogUtil.i(TAG, "appVersion:" + appVersion);
            LogUtil.i(TAG, "currentVersion:" + currentVersion);
            // Both sides go through getVersion, so only the part from the first digit after the
            // first '_' has to match exactly.
            if (appVersion == null || currentVersion == null || !appVersion.equals(currentVersion)) {
                mErrorReason = "apps.zip version ERROR";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }
        } catch (IOException ioe) {
            mErrorReason = "apps.zip was broken";
            LogUtil.d(TAG, mErrorReason, ioe);
            return false;
        } catch (Exception e) {
            mErrorReason = "open apps.zip fail";
            LogUtil.d(TAG, mErrorReason, e);
            return false;
        } finally {
            AppFeature.closeQuietly(in);
            AppFeature.closeQuietly(zipFile);
        }

        return true;
    }

    /**
     * Scans oem.prop inside oem_<code>.zip for three properties, namely the product version, the
     * netlock value and the entry value. It requires the parsed product version to equal the
     * parsed build version property, and stores the other two values in net_lock and op_entry for
     * command's reply.
     */
    boolean checkOemVersion(String oem_code, String OemProjectName) {
        InputStream in = null;
        ZipFile zipFile = null;
        BufferedReader br = null;
        boolean boolVersionFlag = false;
        boolean boolNetlockFlag = false;
        boolean boolOpentryFlag = false;
        String op_vivo = "ro.vivo.op.entry";
        String op_loop = "persist.vivo.netlock";

        String OemVersionName = "oem_" + oem_code + ".zip";
        try {
            File iFile = new File("/sdcard/" + OemVersionName);
            if (!iFile.exists()) {
                mErrorReason = OemVersionName + " Not exists!";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }

            zipFile = new ZipFile(iFile);
            ZipEntry zipEntry = zipFile.getEntry("oem.prop");
            if (zipEntry == null) {
                mErrorReason = "Not Found: oem.prop in " + OemVersionName;
                LogUtil.d(TAG, mErrorReason);
                return false;
            }

            in = zipFile.getInputStream(zipEntry);
            String line = null;
            // Project names containing "EX" do not need the netlock or entry property, so these
            // flags start true and only the version line is required.
            if (OemProjectName.contains("EX")) {
                boolNetlockFlag = true;
                boolOpentryFlag = true;
            }

            br = new BufferedReader(new InputStreamReader(in));
            while ((line = br.readLine()) != null) {
                // Every matching version line is checked, and the first mismatch fails at once,
                // even after netlock and entry were found.
                if (line.contains("ro.vivo.product.version") && line.contains("=")) {
                    boolVersionFlag = true;
                    LogUtil.i(TAG, line);
                    String versionbbk = SystemProperties.get("ro.build.version.bbk",
                            "unknown");
                    LogUtil.i(TAG, "ro.build.version.bbk:" + versionbbk);
                    String oemVersion = getVersion(line);
                    String currentVersion = getVersion(versionbbk);
                    LogUtil.i(TAG, "oemVersion:" + oemVersion);
                    LogUtil.i(TAG, "currentVersion:" + currentVersion);
                    if (oemVersion == null || currentVersion == null || !oemVersion.equals(currentVersion)) {
                        mErrorReason = OemVersionName + " version ERROR";
                        LogUtil.d(TAG, mErrorReason);
                        return false;
                    }
                }
                if (line.contains(op_loop) && line.contains("=")) {
                    boolNetlockFlag = true;
                    // The value is everything after the first '=', keeping any spaces or later '='
                    // characters.
                    net_lock = line.substring((line.indexOf("=") + 1));
                }
                if (line.contains(op_vivo) && line.contains("=")) {
                    boolOpentryFlag = true;
                    op_entry = line.substring((line.indexOf("=") + 1));
                }
                // Stops reading as soon as all three are satisfied; for "EX" projects that is the
                // first version line.
                if (boolVersionFlag && boolNetlockFlag && boolOpentryFlag) {
                    break;
                }
            }
            // the last missing property listed here is the one reported
            if (!boolVersionFlag) {
                mErrorReason = "Not Found property(ro.build.version.bbk) in " + OemVersionName;
            }
            if (!boolNetlockFlag) {
                mErrorReason = "Not Found property(persist.vivo.netlock) in " + OemVersionName;
            }
            if (!boolOpentryFlag) {
                mErrorReason = "Not Found property(ro.vivo.op.entry) in " + OemVersionName;
            }
            // When the version line is never seen, false is returned even if the other two were
            // found.
            return boolVersionFlag && boolNetlockFlag && boolOpentryFlag;
        } catch (IOException ioe) {
            mErrorReason = OemVersionName + "was broken";
            LogUtil.d(TAG, mErrorReason, ioe);
            return false;
        } catch (Exception e) {
            mErrorReason = "open " + OemVersionName + " fail";
            LogUtil.d(TAG, mErrorReason, e);
            return false;
        } finally {
            AppFeature.closeQuietly(in);
            AppFeature.closeQuietly(br);
            AppFeature.closeQuietly(zipFile);
        }
    }

    /**
     * Performs the same apps.zip read and oem.prop scan as the two checks above. Here the oem
     * product version is compared case-insensitively with the apps.zip project version rather than
     * with the build property.
     */
    private boolean checkAppOemVersion(String oem_code, String OemProjectName) {
        InputStream in = null;
        ZipFile zipFile = null;
        String apps_version = "apps_" + oem_code + ".version";
        // If the apps.zip stage fails through an exception, appVersion stays "". getVersion never
        // returns an empty string, so a version line in oem.prop then fails the comparison.
        String appVersion = "";
        try {
            File iFile = new File("/sdcard/apps.zip");
            if (!iFile.exists()) {
                mErrorReason = "apps.zip Not exists!";
                LogUtil.d(TAG, "apps.zip Not exists!");
                return false;
            }

            zipFile = new ZipFile(iFile);
            ZipEntry zipEntry = zipFile.getEntry(apps_version);
            if (zipEntry == null) {
                mErrorReason = "Not Found: " + apps_version + " in apps.zip";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }

            in = zipFile.getInputStream(zipEntry);
            byte[] data = new byte[256];
            // One read of up to 256 bytes, as in checkAppVersion.
            int length = in.read(data, 0, data.length);
            if (length < 5) {
                mErrorReason = apps_version + " is NULL";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }
            String appVersionLong = new String(data, 0, length, "UTF8");
            LogUtil.d(TAG, apps_version + ":" + appVersionLong);

            if (!appVersionLong.contains(OemProjectName)) {
                mErrorReason = "Not Found: " + apps_version + " in apps.zip";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }
            appVersion = getAppVersion(appVersionLong, OemProjectName);
            LogUtil.d(TAG, "appVersion:"+ appVersion);

        } catch (IOException ioe) {
            // the oem check below still runs
            mErrorReason = "apps.zip was broken";
            LogUtil.d(TAG, mErrorReason, ioe);
        } catch (Exception e) {
            mErrorReason = "open apps.zip fail";
            LogUtil.d(TAG, mErrorReason, e);
        } finally {
            AppFeature.closeQuietly(in);
            AppFeature.closeQuietly(zipFile);
        }

        // checkOemVersion
        boolean boolVersionFlag = false;
        boolean boolNetlockFlag = false;
        boolean boolOpentryFlag = false;
        String op_vivo = "ro.vivo.op.entry";
        String op_loop = "persist.vivo.netlock";

        String OemVersionName = "oem_" + oem_code + ".zip";
        BufferedReader br = null;
        try {
            String pathOem = "/sdcard/" + OemVersionName;
            File iOem = new File(pathOem);
            if (!iOem.exists()) {
                mErrorReason = OemVersionName + " Not exists!";
                LogUtil.d(TAG, mErrorReason);
                return false;
            }

            // zipFile and in are reused here after the first stage's finally closed them.
            zipFile = new ZipFile(iOem);
            ZipEntry zipEntry = zipFile.getEntry("oem.prop");
            if (zipEntry == null) {
                mErrorReason = "Not Found: oem.prop in " + OemVersionName;
                LogUtil.d(TAG, mErrorReason);
                return false;
            }

            in = zipFile.getInputStream(zipEntry);
            String line = null;
            // Project names containing "EX" again need only the version line.
            if (OemProjectName.contains("EX")) {
                boolNetlockFlag = true;
                boolOpentryFlag = true;
            }

            InputStreamReader isr = new InputStreamReader(in);
            br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                if (line.contains("ro.vivo.product.version") && line.contains("=")) {
                    boolVersionFlag = true;
                    LogUtil.d(TAG, "line: " + line);
                    String oemVersion = getVersion(line);
                    LogUtil.d(TAG, "oemVersion:" + oemVersion);
                    if (oemVersion == null ||appVersion == null
                            || !oemVersion.equalsIgnoreCase(appVersion)) {
                        // This mismatch sets the reason without logging it, unlike the other
                        // failures.
                        mErrorReason = " apps_version: " + appVersion +"; " + "oem_version: " + oemVersion;
                        return false;
                    }
                }
                if (line.contains(op_loop) && line.contains("=")) {
                    boolNetlockFlag = true;
                    net_lock = line.substring((line.indexOf("=") + 1));
                }
                if (line.contains(op_vivo) && line.contains("=")) {
                    boolOpentryFlag = true;
                    op_entry = line.substring((line.indexOf("=") + 1));
                }
                if (boolVersionFlag && boolNetlockFlag && boolOpentryFlag) {
                    break;
                }
            }
            // the last missing property listed here is the one reported
            if (!boolVersionFlag) {
                mErrorReason = "Not Found property(ro.build.version.bbk) in " + OemVersionName;
            }
            if (!boolNetlockFlag) {
                mErrorReason = "Not Found property(persist.vivo.netlock) in " + OemVersionName;
            }
            if (!boolOpentryFlag) {
                mErrorReason = "Not Found property(ro.vivo.op.entry) in " + OemVersionName;
            }
            return boolVersionFlag && boolNetlockFlag && boolOpentryFlag;
        } catch (IOException ioe) {
            mErrorReason = OemVersionName + "was broken";
            LogUtil.d(TAG, mErrorReason, ioe);
            return false;
        } catch (Exception e) {
            mErrorReason = "open " + OemVersionName + " fail";
            LogUtil.d(TAG, mErrorReason, e);
            return false;
        } finally {
            AppFeature.closeQuietly(in);
            AppFeature.closeQuietly(br);
            AppFeature.closeQuietly(zipFile);
        }
    }

    /**
     * Expects exactly four ':' fields, with the vgc zip path in the third and the oem zip path in
     * the fourth. A path that itself contains ':' changes the count and gives "error". Returns the
     * entry text, "not found" or "error".
     */
    private String getSecureIni(String pkgName) {
        String[] args = pkgName.split(":");
        if (args.length != 4) {
            LogUtil.e(TAG, "parse msg error!");
            return "error";
        }
        String vgc_path = args[2];
        String oem_path = args[3];
        String secureIni = null;
        ZipFile zipFile = null;
        InputStream in = null;
        try {
            // A missing or unreadable vgc zip throws here and answers "error"; the oem zip is
            // tried only when the vgc zip opens but lacks the entry.
            zipFile = new ZipFile(new File(vgc_path));
            ZipEntry zipEntry = zipFile.getEntry("info/secure.ini");
            if (zipEntry == null) {
                LogUtil.e(TAG, "Not Found secure.ini in " + vgc_path);
                // The first zip is closed before zipFile is reassigned, because finally closes
                // only the last one.
                zipFile.close();
                File iOem = new File(oem_path);
                if (!iOem.exists()) {
                    return "not found";
                }
                zipFile = new ZipFile(iOem);
                zipEntry = zipFile.getEntry("info/secure.ini");
                if (zipEntry == null) {
                    LogUtil.e(TAG, "Not Found secure.ini in " + oem_path);
                    return "not found";
                }
            }

            in = zipFile.getInputStream(zipEntry);
            byte[] data = new byte[1024];
            // A single read of up to 1024 bytes. An empty entry returns -1, the String constructor
            // then throws, and the reply is "error".
            int length = in.read(data, 0, data.length);
            secureIni = new String(data, 0, length, "UTF8");
        } catch (IOException ioe) {
            LogUtil.e(TAG, "IOException", ioe);
            return "error";
        } catch (Exception e) {
            LogUtil.e(TAG, "unknow Exception", e);
            return "error";
        } finally {
            AppFeature.closeQuietly(in);
            AppFeature.closeQuietly(zipFile);
        }
        return secureIni;
    }
}
