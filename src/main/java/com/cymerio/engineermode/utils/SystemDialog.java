package com.cymerio.engineermode.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * Shows a message with an OK button in a system alert window, so that it also shows when the
 * caller holds a service context.
 */
public class SystemDialog {

    public static void show(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
}
