/*
 * Reports whether a package is installed by asking PackageManager for its PackageInfo with no
 * flags.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtil {
	
    public static boolean isAppInstalled(Context context, String packageName) {  
        PackageManager packageManager = context.getPackageManager();  
        boolean installed = false;  
        if (packageManager != null) {  
        	PackageInfo packageInfo = null;  
            try {  
            	packageInfo = packageManager.getPackageInfo(packageName, 0);  
            } catch (PackageManager.NameNotFoundException e) {  
                e.printStackTrace();  
            }  
            // The result is false when the lookup throws NameNotFoundException, and also when the
            // context has no PackageManager.
            installed = packageInfo != null;  
        }  
        return installed;  
    } 

}
