package com.cymerio.engineermode;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cymerio.engineermode.utils.CallbackBundle;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.OpenFileDialog;

import java.util.HashMap;
import java.util.Map;

public class KernelDebuggingActivity extends Activity {
    private final static String TAG = "KernelDebuggingActivity";
    private Button btnBrowse;
    private EditText fileName;
    /**
     * Dialog id shared by showDialog in the browse listener and the id check in onCreateDialog;
     * being static, every instance uses the same value.
     */
    private static int openFileDialogId = 0;
    private Button btnOpenOrCloseLog;
    /**
     * Remembers the last command this activity sent; it starts false, so the first press on an
     * existing file sends "1".
     */
    private boolean log_open = false;
    private RadioGroup radioGroup;
    private RadioButton btnDefault;
    private RadioButton btnCustom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kernel_debugging_activity);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        btnDefault = (RadioButton) findViewById(R.id.btnDefault);
        btnCustom = (RadioButton) findViewById(R.id.btnCustom);
        btnBrowse = (Button) findViewById(R.id.btnBrowse);
        btnOpenOrCloseLog = (Button) findViewById(R.id.btnOpenOrCloseLog);
        fileName = (EditText) findViewById(R.id.fileName);

        btnBrowse.setClickable(false);
        // The field cannot take focus or typing, so its text only changes through the file dialog
        // callback.
        fileName.setCursorVisible(false);
        fileName.setFocusable(false);
        fileName.setFocusableInTouchMode(false);

        btnBrowse.setOnClickListener(browse);
        btnOpenOrCloseLog.setOnClickListener(openOrCloseLog);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than btnDefault counts as the custom option and shows the
                // picker.
                if ( R.id.btnDefault == checkedId) {
                    btnBrowse.setVisibility(View.GONE);
                    fileName.setVisibility(View.GONE);
                } else {
                    btnBrowse.setVisibility(View.VISIBLE);
                    fileName.setVisibility(View.VISIBLE);
                }
            }
        });
        //default config file is chosen initially, so hide the browse button and the file name field
        btnBrowse.setVisibility(View.GONE);
        fileName.setVisibility(View.GONE);
        EngineerMode.socketConnect();
    }

    private android.view.View.OnClickListener browse = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(openFileDialogId);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == openFileDialogId) {
            // Icon map passed to OpenFileDialog with keys for the root, parent folder, folder and
            // conf entries; the empty key also maps to the file icon.
            Map<String, Integer> images = new HashMap<String, Integer>();
            images.put("/", R.drawable.file_dialog_root);
            images.put("..", R.drawable.file_dialog_folder_up);
            images.put(".", R.drawable.file_dialog_folder);
            images.put("conf", R.drawable.file_dialog_file);
            images.put("", R.drawable.file_dialog_file);
            // The ".conf;" filter and the icon map go to the dialog, and the callback takes the
            // picked path from the "path" entry of the returned bundle.
            dialog = OpenFileDialog.createDialog(id, this, getString(R.string.browse_file).toString(), new CallbackBundle() {
                @Override
                public void callback(Bundle bundle) {
                    String filePath = bundle.getString("path");
                    fileName.setText(filePath);
                }
            }, ".conf;", images);
        }
        return dialog;
    }

    private android.view.View.OnClickListener openOrCloseLog = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String file = null;
            if (btnDefault.isChecked()) {
                file = "/etc/kdbg.conf";
            } else {
                // If no file was picked this is an empty string, and the existence check below
                // decides what happens.
                file = fileName.getText().toString().trim();
            }
            // Example: default checked and log_open false sends "kernel_debug /etc/kdbg.conf 1"
            // and relabels the button to close_log. If the file is missing, only a toast is shown
            // and log_open stays unchanged.
            if (AppFeature.isFileExist(file)) {
                String msg;
                if (!log_open) {
                    log_open = true;
                    msg = "kernel_debug " + file + " 1";
                    AppFeature.sendMessage(msg);
                    btnOpenOrCloseLog.setText(R.string.close_log);
                    LogUtil.d(TAG, "open log : " + file);
                    Toast.makeText(KernelDebuggingActivity.this, "open log : " + file, Toast.LENGTH_LONG).show();
                } else {
                    log_open = false;
                    msg = "kernel_debug " + file + " 0";
                    AppFeature.sendMessage(msg);
                    btnOpenOrCloseLog.setText(R.string.open_log);
                    LogUtil.d(TAG, "close log : " + file);
                    Toast.makeText(KernelDebuggingActivity.this, "close log : " + file, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(KernelDebuggingActivity.this, "file : " + file + " not found!", Toast.LENGTH_LONG).show();
            }
        }
    };
}
