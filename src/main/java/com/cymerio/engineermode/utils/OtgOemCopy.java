/*
 * Copies every oem*.zip that passes Sha.checkJarFile, plus any apps.zip, from the OTG root to the
 * internal storage root, then checks each copy with Sha.checkJarFile. confirmDialog shows a
 * progress dialog and starts copy() on a new thread. copy() reports each step by posting text to
 * mHandler, which updates the dialog or replaces it with a final one that has an OK button. Before
 * copying, every matching zip at the internal root is deleted.
 */
package com.cymerio.engineermode.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.OtgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * How to copy all oem<X>.zip apps.zip from OTG to main storage.
 *
 */
public class OtgOemCopy {
    private static final String TAG = "OtgOemCopy";
    private Context mContext = null;
    private AlertDialog mAlertDialog = null;
    private static final int TYPE_DIR = 1;
    private static final int TYPE_FILE = 2;

    private Runnable mRunnnable = new Runnable() {
        public void run() {
            copy();
        }
    };

    /**
     * For what 0, arg1 1 swaps in a final dialog with an OK button and arg1 0 only updates the
     * text of the current dialog. For what 1, obj is shown as a toast.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
                case 0:
                if (msg.arg1 == 1) {
                    mAlertDialog.cancel();
                    showDialog(""+msg.obj, true);
                }
                else {
                    mAlertDialog.setMessage(""+msg.obj);
                }
                break;
                case 1:
                Toast.makeText(mContext, ""+msg.obj, Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    private String mOtgPath;
    private String mScardpath;
    public OtgOemCopy(Context context) {
        mContext = context;
    }

    /**
     * The progress dialog exists before the worker starts, so the handler always has a dialog to
     * update or cancel.
     */
    public void confirmDialog() {
        new AlertDialog.Builder(mContext)
            .setTitle(R.string.otg_oem_copy)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(mContext.getString(R.string.otg_storage_check), false);
                        new Thread(mRunnnable).start();
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
            .show();
    }

    public void copy() {
        mOtgPath = getOtgPatch();
        if (mOtgPath == null) {
            setDialogMessgae(mContext.getString(R.string.otg_not_found), true);
            return;
        }
        setDialogMessgae(mContext.getString(R.string.otg_oem_copy_get), false);
        List<String> mOemFileList = getOemPackageList(mOtgPath);
        if (mOemFileList == null || mOemFileList.isEmpty()) {
            setDialogMessgae(mContext.getString(R.string.otg_oem_copy_none), true);
            return;
        }

        mScardpath = StorageManagerHandler.getInternalStorageDirectory(mContext);
        // Clears every oem*.zip and apps.zip at the internal root first, so older packages that
        // are not on the OTG do not remain next to the new ones.
        deleteOemPackage(mScardpath);
        for (String file: mOemFileList) {
            setDialogMessgae(mContext.getString(R.string.otg_oem_copy_ing)+file, false);
            // Each file keeps its name and lands at the internal root.
            copyFile(mOtgPath+"/"+file, mScardpath+"/"+file);
        }
        // Verification runs only after all copies are done. The first file that fails checkJarFile
        // or throws ends the run, and its name is added to the failure message.
        for (String file: mOemFileList) {
            setDialogMessgae(mContext.getString(R.string.otg_oem_copy_check)+file, false);
            boolean ok = false;
            try {
                 ok = Sha.checkJarFile(mScardpath+"/"+file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!ok) {
                setDialogMessgae(mContext.getString(R.string.otg_oem_copy_fail)+file, true);
                return;
            }
        }
        // Example: three zips copied and verified fill the format argument of otg_oem_copy_ok with
        // 3.
        String tip = String.format(mContext.getString(R.string.otg_oem_copy_ok), mOemFileList.size());
        setDialogMessgae(tip, true);
    }

    private List<String> getOemPackageList(String path) {
        // Returns names, not paths, of plain files at the given root. An oem*.zip name must also
        // pass Sha.checkJarFile, while apps.zip is taken without a check, and other names such as
        // readme.zip are ignored. A file whose check throws is logged and skipped. Returns null
        // when the root cannot be listed, which copy() treats like an empty list.
        List<String> mOemFileList = new ArrayList<String>();
        File dir = new File(path);
        File[] filelist = dir.listFiles();
        if (filelist == null) return null;
        mOemFileList.clear();
        for (File file: filelist) {
            try {
                if (file.isDirectory()) continue;
                String name = file.getName();
                boolean oemCheck = false;
                if (name.startsWith("oem") && name.endsWith(".zip")) {
                    oemCheck = Sha.checkJarFile(file.getPath());
                } else if (name.equals("apps.zip")) {
                    oemCheck = true;
                }
                if (oemCheck) {
                        mOemFileList.add(file.getName());
                }
            } catch (Exception ex) {
                LogUtil.d(TAG, "Exception:"+ex.getMessage());
            }
        }
        return mOemFileList;
    }

    private void deleteOemPackage(String path) {
        // Uses the same name rules as getOemPackageList but without the jar check, so every
        // oem*.zip and apps.zip at the root is removed. Subdirectories are left alone.
        File dir = new File(path);
        File[] filelist = dir.listFiles();
        if (filelist == null) return;
        for (File file: filelist) {
            if (file.isDirectory()) continue;
            String name = file.getName();
            if (name.startsWith("oem") && name.endsWith(".zip")) {
                file.delete();
            } else if (name.equals("apps.zip")) {
                file.delete();
            }
        }
    }

    public boolean copyFile(String src, String des) {
        // Plain 4096-byte stream copy that overwrites des and returns false on any exception. No
        // hash is computed here; verification depends on Sha.checkJarFile in copy().
        try {
            InputStream inStream = new FileInputStream(src);
            FileOutputStream fs = new FileOutputStream(des);
            int byteread = 0;
            byte[] buffer = new byte[4096];
            while ( (byteread = inStream.read(buffer)) != -1)  {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.flush();
            fs.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * judge if the otg is exist, if the otg already mount, return the otg dir, or return null.
    */
    private String getOtgPatch() {
        // Turns OTG on if OtgUtils reports it off, then polls for a USB storage path up to 20
        // times one second apart. It waits two seconds after a path appears and returns null if
        // none shows up.
        String file = null;
        LogUtil.i(TAG, "seach otg.");

        if (OtgUtils.getOtgState() == false) {
            LogUtil.i(TAG, "openOtg()");
            OtgUtils.setOtgState(true);
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
        }

        int timeout = 20; // up to 20 attempts.
        while (timeout > 0) {
            try {
                file = StorageManagerHandler.getUsbStorageDirectory(mContext);
                if (file != null) {
                    Thread.sleep(2000);
                    return file;
                }
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            timeout --;
        }

        return file;
    }

    void setDialogMessgae(String text, boolean withCancelButtion) {
        // Posts the text and the final-result flag as a what-0 message, so the dialog is only
        // changed on the handler's thread.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = withCancelButtion ? 1 : 0;
        msg.obj = text;
        mHandler.sendMessage(msg);
    }

    private void showDialog(String message, boolean withCancelButtion) {
        // A non-cancelable system alert dialog kept on screen, with an OK button for final results
        // or a ProgressBar while work continues. It replaces mAlertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
            AlertDialog.THEME_TRADITIONAL);
        builder.setCancelable(false);
        if (withCancelButtion) {
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        }
        else {
            builder.setView(new ProgressBar(mContext));
        }
        mAlertDialog = builder.create();
        mAlertDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAlertDialog.setMessage(message);
        mAlertDialog.show();
    }
}
