/*
 * Full-screen immersive dialog whose whole content is one LinearLayout. Callers can set that
 * layout's background or colour and can intercept key presses through LcmKeyEventListener. The
 * window type defaults to system alert and can be chosen in the constructor; it is applied in
 * onCreate.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class BackLightTestDialog extends Dialog {
    /**
     * Returning true from onKeyDown consumes the key; returning false lets the dialog's default
     * handling run.
     */
    public interface LcmKeyEventListener {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    private static final String TAG = "BackLightTestDialog";
    private Context mContext = null;
    private LcmKeyEventListener mKeyListener = null;
    /**
     * Used by window.setType in onCreate; the two-argument constructor replaces it.
     */
    private int mWindowsType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    private LinearLayout layout;

    public BackLightTestDialog(Context context) {
        super(context, R.style.FullScreenDialog);
        mContext = context;
    }

    public BackLightTestDialog(Context context, int windowType) {
        super(context, R.style.FullScreenDialog);
        mContext = context;
        mWindowsType = windowType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        LcmTestScreen.immersive_mode_confirmations(mContext, true);
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        // Sticky immersive mode with the navigation bar hidden keeps the coloured layout across
        // the whole screen.
        visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
        // layout exists only after onCreate, so setBackground and setBackgroundColor must not be
        // called before the dialog is created.
        layout = new LinearLayout(mContext);
        WindowManager.LayoutParams mViewLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(mViewLayoutParams);

        setContentView(layout);
        Window window = this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        // MATCH_PARENT on both sides plus zero decor padding makes the window cover the screen
        // with no margin.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setType(mWindowsType);
        window.setWindowAnimations(R.style.dialog_null_animation);
        setCancelable(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        LogUtil.d(TAG, "dismiss()");
        // Clearing the listener stops any key event after dismissal from reaching the caller.
        mKeyListener = null;
    }

    public void setBackground(Drawable background) {
        layout.setBackground(background);
    }

    public void setBackgroundColor(int color) {
        layout.setBackgroundColor(color);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown:" + keyCode);
        // The listener gets each key first; only keys it does not consume reach Dialog's default
        // handling, such as cancelling on back.
        if (mKeyListener != null) {
            if (mKeyListener.onKeyDown(keyCode, event) == true) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void setLcmKeyEventListener(LcmKeyEventListener listener) {
        mKeyListener = listener;
    }

}
