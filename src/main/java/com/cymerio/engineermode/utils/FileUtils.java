/*
 * Locates and reads text assets under the com.cymerio.engineermode asset folder, choosing a locale
 * subfolder, and answers region and build-type questions from system properties. getAssetPath asks
 * getAssetFolderName for a folder; that method uses isFileExist to check the current locale's
 * folder before falling back to en_US. getStringFromFile then reads such a path. isGDPRProject
 * falls back to needGDPRStatement's region list when its reflective lookup fails.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.cymerio.engineermode.AppFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String CHARSET_NAME = "UTF-8";
    private static final String PATH = "com.cymerio.engineermode";

    public static String getAssetPath(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return "";
        }

        String assstPath = PATH + "/" + getAssetFolderName(context, fileName) + "/" + fileName;
        LogUtil.v(TAG, "assstPath: " + assstPath);
        return assstPath;
    }

    /**
     * The region property defaults to "N" when unset, which matches no case. Only the listed
     * codes, compared case-sensitively, return true.
     */
    public static boolean needGDPRStatement()  {
       String mRegion_code = SystemUtil.getSystemProperty("ro.product.country.region", "N");
       switch (mRegion_code) {
        case "DE": //Germany
        case "US": //United States
        case "ES": //Spain
        case "TR": //Turkey
        case "FR": //France
        case "IT": //Italy
        case "KZ": //Kazakhstan
        case "NL": //Netherlands
        case "PL": //Poland
        case "BR": //Brazil
        case "PT": //Portugal
        case "UK": //United Kingdom
        case "CL": //Chile
        case "AU": //Australia
        case "CO": //Colombia
        case "EEA": //European Economic Area
            return true;
       }
       return false;
    }

    public static boolean isGDPRProject() {
        String region = SystemUtil.getSystemProperty("ro.product.country.region", "N");
        // Unset ("N") and "IN" regions are ruled out before any reflection.
        if ("N".equals(region) || "IN".equals(region)) {
            return false;
        }
        int level;
        try {
            // Reads a static int field by reflection from a class that may be absent on the build.
            // A level of 0 means true, and any failure defers to the region list.
            Class<?> vivoBuildConfigClass = Class.forName("vivo.util.VivoBuildConfig");
            Field curModelField = vivoBuildConfigClass.getField("CUR_MODEL");
            level = curModelField.getInt(vivoBuildConfigClass);
            LogUtil.d(TAG, "level: " + level);
        } catch (Exception e) {
            LogUtil.e(TAG, "e: "+e.getMessage());
            return needGDPRStatement();
        }
        return level == 0;
    }

    /**
     * True only for one exact, case-sensitive brand value; when the property is unset, its default
     * does not match.
     */
    public static boolean isSupportvivoX() {
        String supportvivoX = SystemUtil.getSystemProperty("ro.product.brand", "vivo");
        if (supportvivoX.equals("vivoX")) {
            return true;
        }
        return false;
    }

    private static String getAssetFolderName(Context context, String fileName) {
        String assetFolderName = "en_US";
        // The first locale's string form, such as "zh_CN_#Hans", is reduced to "zh_CN" so
        // script-tagged variants share one folder.
        String countryName = context.getResources().getConfiguration().getLocales().get(0).toString();
        LogUtil.v(TAG, "assetFolderName: " + countryName);
        if (countryName.contains("zh_CN")) {
            countryName = "zh_CN";
        }
        // en_US is kept as the fallback without checking that the file exists there.
        if (isFileExist(context, countryName, fileName)) {
            assetFolderName = countryName;
        }
        return assetFolderName;
    }

    /**
     * Compares only the direct entries of PATH/path, by exact name; a listing failure gives false.
     */
    public static boolean isFileExist(Context context, String path, String fileName) {
        AssetManager mAssetMamager = context.getAssets();
        if (mAssetMamager == null || TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        try {
            String[] files = mAssetMamager.list(PATH + "/" + path);
            for (String file : files) {
                if (fileName.equals(file)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Lines are joined with no separator, so "a\nb" reads back as "ab". Any failure returns "",
     * because ret is only set after the whole read succeeds.
     */
    public static String getStringFromFile (Context context, String assetPath) {
        String ret = "";
        AssetManager manager = context.getResources().getAssets();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStream = manager.open(assetPath);
            inputStreamReader = new InputStreamReader(inputStream, CHARSET_NAME);
            reader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            ret = stringBuilder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            AppFeature.closeQuietly(inputStream);
            AppFeature.closeQuietly(inputStreamReader);
            AppFeature.closeQuietly(reader);
        }
        return ret;
    }
}
