package com.cymerio.engineermode.verifytest.interference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cymerio.engineermode.R;

/**
 * A two-button dialog with a title and a message from resources (a message of 0: the title
 * alone, as the result screen asks). The positive button calls onPositiveClicked, the negative
 * one onNegativeClicked; both close the dialog.
 */
public class TwoButtonDialogUtils {

    public interface OnDialogClicked {
        void onPositiveClicked();

        void onNegativeClicked();
    }

    public static void showDialogCustom(Context context, int titleRes, int msgRes,
            final OnDialogClicked listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleRes);
        if (msgRes > 0) {
            builder.setMessage(msgRes);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClicked();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClicked();
                    }
                })
                .show();
    }
}
