/*
 * Opens an external GPS test tool when one of two known packages is installed. Otherwise it copies
 * a bundled APK to shared storage and asks the system installer to install it through a content
 * URI. isAppInstalled picks the branch, InstallAPK does the copy and the install request, and
 * onCreate always ends by finishing this activity.
 */
package com.tallelia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class YgpsActivity extends Activity {

	private final String TAG = "YgpsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The first package is checked first, so if both are installed only the first is launched.
		if (isAppInstalled("com.qualcomm.qct.dlt")) {
			LogUtil.d(TAG, "have installed, start");
			try {
				Intent i = new Intent();
				i.setClassName("com.qualcomm.qct.dlt", "com.qualcomm.qct.dlt.MainActivity");
				startActivity(i);
			} catch (Exception i) {
				// A failed launch, such as a missing activity class, shows a short toast instead
				// of crashing.
				Toast.makeText(this, "Error:" + i.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (isAppInstalled("cn.com.xxxx.gpstest")) {
			LogUtil.d(TAG, "have installed, start");
			try {
				Intent i = new Intent();
				i.setClassName("cn.com.xxxx.gpstest", "cn.com.xxxx.gps.MainActivity");
				startActivity(i);
			} catch (Exception i) {
				Toast.makeText(this, "Error:" + i.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else {
			InstallAPK("system/res/apk/ODLT.apk","/sdcard/ODLT.apk");
		}
		// finish runs right after the launch or install request, so this activity closes while the
		// other screen stays open.
		finish();
	}

	protected void InstallAPK(String binPath,String path) {
		try {
			InputStream inStream = new FileInputStream(binPath); // 读入原文件
			FileOutputStream fs = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int byteread = 0;
			// Only byteread bytes are written, so a final partial chunk of, say, 300 bytes is not
			// padded to 1024.
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
			LogUtil.d(TAG, "install:" + path);

			Uri fileUri = GenericFileProvider.getUriForFile(this, "com.cymerio.engineermode.gpsprovider", new File(path));
			LogUtil.e(TAG, "InstallAPK fileUri = " + fileUri);

			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
			// Without this grant the installer could not open the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.e(TAG, "InstallAPK Exception", e);
			Toast.makeText(this, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	protected boolean isAppInstalled(String uri) {
		PackageManager packageManager = getPackageManager();
		boolean appInstalled = false;
		try {
			// NameNotFoundException is the only signal of absence, and the returned info is
			// ignored.
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}
}
