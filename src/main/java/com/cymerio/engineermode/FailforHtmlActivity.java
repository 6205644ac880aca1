/*
 * Opens a saved HTML test report in the com.android.htmlviewer app and closes itself when that
 * viewer returns. The report name arrives in the "file" extra, is expanded into a path under
 * /sdcard/testreport, is rejected if it resolves outside that directory, and is turned into a
 * content Uri by FileProvider before launching the viewer with request code 1.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class FailforHtmlActivity extends Activity {

    private static final String TAG = "FailforHtmlActivity";
    Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webviewfor_html);

        // get parameter from caller
        String htmlFile = getIntent().getStringExtra("file");
        if (htmlFile == null) {
            LogUtil.d(TAG, "htmlFile is null!");
            finish();
            return;
        }
        // The part before the first underscore names the subfolder, e.g. "abc_01.html" becomes
        // /sdcard/testreport/abc/abc_01.html; a name without an underscore makes substring throw.
        String srcFile = "/sdcard/testreport/" + htmlFile.substring(0, htmlFile.indexOf("_")) + "/" + htmlFile;
        if (!isInReportDir(new File(srcFile))) {
            LogUtil.d(TAG, "htmlFile is not in report dir: " + htmlFile);
            finish();
            return;
        }
        uri = getUri(srcFile);
        LogUtil.d(TAG, "uri: " + uri);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage("com.android.htmlviewer");
        // The grant flags let the viewer open the content Uri without its own storage permission.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.setDataAndType(uri, "text/html");
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled; the result code is ignored, so the activity finishes
        // whether the viewer succeeded or was cancelled.
        if (requestCode == 1) {
            LogUtil.d(TAG, "onActivityResult 1");
            finish();
        }
    }

    private static boolean isInReportDir(File file) {
        try {
            // The trailing separator stops a sibling like /sdcard/testreportX from passing the
            // prefix test; canonical paths resolve ".." and symlinks, and an IOException rejects
            // the file.
            String base = new File("/sdcard/testreport").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private Uri getUri(String htmlFile) {
        LogUtil.d(TAG, "uri from FileProvider ");
        // The authority must match a provider declared for the app whose paths cover the file,
        // otherwise FileProvider throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(FailforHtmlActivity.this, "com.cymerio.engineermode.provider", new File(htmlFile));
        return uri;
    }

    private boolean disableFileUriExposure(boolean sDKVersion_N) {
        if (!sDKVersion_N) {
            return false;
        }
        String className = "android.os.StrictMode";
        @SuppressWarnings("rawtypes")
        Class[] params = null;
        String methodName = "disableDeathOnFileUriExposure";

        try {
            Class<?> strictMode = Class.forName(className);
            Method strictModeMethod = strictMode.getMethod(methodName, params);
            strictModeMethod.invoke(null);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

}
