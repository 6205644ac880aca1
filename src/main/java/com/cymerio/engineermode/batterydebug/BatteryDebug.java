package com.cymerio.engineermode.batterydebug;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.CallbackBundle;
import com.cymerio.engineermode.utils.OpenFileDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The firmware chooser that BatteryDebugService's select button opens. The file picked becomes
 * the image that the manual burn sends (BatteryDebugService.chooseFireware). While this screen is
 * open, the service hands it further taps of the button as message 1, which shows the chooser
 * again.
 */
public class BatteryDebug extends Activity {
    private static final int OPEN_FILE_DIALOG_ID = 0;
    private static final int MSG_SELECT = 1;
    private static boolean sCreateState = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SELECT) {
                showDialog(OPEN_FILE_DIALOG_ID);
            }
        }
    };

    public static boolean getCreateState() {
        return sCreateState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.battery_debug_select);
        sCreateState = true;
        BatteryDebugService.setHandler(mHandler);
        showDialog(OPEN_FILE_DIALOG_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Map<String, Integer> images = new HashMap<String, Integer>();
        images.put("/", R.drawable.file_dialog_root);
        images.put("..", R.drawable.file_dialog_folder_up);
        images.put(".", R.drawable.file_dialog_folder);
        images.put("bin", R.drawable.file_dialog_file);
        images.put("", R.drawable.file_dialog_file);
        Dialog dialog = OpenFileDialog.createDialog(id, this, getString(R.string.battery_debug_select),
                new CallbackBundle() {
                    @Override
                    public void callback(Bundle bundle) {
                        BatteryDebugService.chooseFireware(bundle.getString("path"));
                        finish();
                    }
                }, ".bin;", images);
        // Backing out of the chooser leaves the firmware as it was and closes the screen.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        return dialog;
    }

    @Override
    protected void onDestroy() {
        sCreateState = false;
        BatteryDebugService.setHandler(null);
        super.onDestroy();
    }
}
