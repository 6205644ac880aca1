/*
 * Builds software version strings from system properties. get() reads
 * /data/vivo-apps/apps_<ro.vivo.oem.name>.version, or apps.version if that file is absent. It
 * takes the first line containing the product model and may splice in an operator tag.
 * getIqooSoftwareVersion() starts from ro.build.version.bbk and inserts operator and custom tags
 * before its first underscore. get() returns the text "null" when no file or matching line exists,
 * or when anything throws.
 */
package com.cymerio.engineermode.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class AppVersion {
    private final static String TAG = "AppVersion";
    public static String get() {
        BufferedReader bReader = null;
        try {
            // The order matters because the check uses contains: "YD-A", "YD-B" and "YD-C" come
            // before "YD", so a customize value of "YD-B" gets the "YD-B" tag rather than "YD".
            String optrs[] = { "YD-A", "YD-B", "YD-C","YD", "DX","LT"};
            String omeName = SystemUtil.getSystemProperty("ro.vivo.oem.name", "no");
            String fileName = "apps_"+omeName+".version";
            String path = "/data/vivo-apps/" + fileName;
            String defaultPath = "/data/vivo-apps/apps.version";
            File file = new File(path);
            if (!file.exists()) { // compat
                LogUtil.d(TAG, path + " doesn't exist!");
                file = new File(defaultPath);
            }
            if (!file.exists()) {
                LogUtil.d(TAG, defaultPath + " doesn't exist!");
                return "null";
            }
            LogUtil.d(TAG, "find:" + file.getPath());
            // 设备属性为"N"则再从ro.vivo.product.model获取
            String project = SystemUtil.getSystemProperty("ro.vivo.oem.model", "N");
            if (project == null || "N".equals(project)) {
                project = SystemUtil.getSystemProperty("ro.vivo.product.model", "N");
            }
            bReader = new BufferedReader(new FileReader(file));
            String version = null;
            for (String line = bReader.readLine(); line != null; line = bReader
                    .readLine()) {
                if (line.contains(project)) {
                    // The prefix before the model is dropped; for example, with project "PD1" the
                    // line "v=PD1_2.0" gives "PD1_2.0".
                    version = line.substring(line.indexOf(project));
                    break;
                }
            }
            LogUtil.d(TAG, "version:" + version);
            if (version == null) {
                return "null";
            }
            String customize_bbk = SystemUtil.getSystemProperty("ro.product.customize.bbk", "N");
            for (String optr : optrs) {
                // The tag is added only when the version lacks it; for example, "PD1_2.0" with
                // "DX" becomes "PD1-DX_2.0". A version with no "_" makes substring(-1) throw,
                // which ends in "null".
                if (customize_bbk.contains(optr) && !version.contains(optr)) {
                    String number = version.substring(version.indexOf("_"));
                    return project+"-"+optr+number;
                }
            }
            return version;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the reader on every path after opening, including the early
            // return when no line matched.
            FileUtil.closeQuietly(bReader);
        }
        // This line is reached only after an exception.
        return "null";
    }

    public static String getIqooSoftwareVersion(){
        // The default "PDxxxx" has no "_", so every replaceFirst below leaves it unchanged.
        String IqooSoftwareVersion = SystemUtil.getSystemProperty("ro.build.version.bbk", "PDxxxx");
        String customize_bbk = SystemUtil.getSystemProperty("ro.product.customize.bbk", "N");
        // Only the first matching operator tag in this else-if chain is inserted; for example,
        // "PD1_A" with "DX" becomes "PD1-DX_A".
        if (customize_bbk.indexOf("YD-A") != -1) {
            IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-YD-A_");
        }
        else if (customize_bbk.indexOf("YD-B") != -1) {
            IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-YD-B_");
        }
        else if (customize_bbk.indexOf("YD-C") != -1) {
            IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-YD-C_");
        }
        else if (customize_bbk.indexOf("YD") != -1) {
            IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-YD_");
        }
        else if(customize_bbk.indexOf("DX") != -1) {
            IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-DX_");
        }
        String gnCustom = SystemUtil.getSystemProperty("ro.build.gn.custom", "null");
        String gnCustomCp = SystemUtil.getSystemProperty("persist.sys.gn.custom", "null");

        // Each replaceFirst targets the first "_", which after an operator tag is the one that
        // follows that tag. For example, "PD1-DX_A" with custom "G" and cp "C" becomes
        // "PD1-DX-C-CUSTOM-G_A".
        if (!"null".equals(gnCustom)) {
            if (!"null".equals(gnCustomCp)){
                IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-"+gnCustomCp+"-CUSTOM-"+gnCustom+"_");
            }
            else{
                IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-"+gnCustom+"_");
            }
        }
        else if(!"null".equals(gnCustomCp)) {
            IqooSoftwareVersion = IqooSoftwareVersion.replaceFirst("_", "-"+gnCustomCp+"-CUSTOM_");
        }

        String gn_codeTestFlag = SystemUtil.getSystemProperty("ro.build.gn.testflag", "N");
        // "_test" is appended only when the test flag is exactly "1".
        IqooSoftwareVersion = "1".equals(gn_codeTestFlag)?(IqooSoftwareVersion+"_test"):IqooSoftwareVersion;
        return IqooSoftwareVersion;
    }

}
