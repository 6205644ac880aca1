/*
 * Shows a full-screen dialog with one text message, or, when asked to hide, a 1x1 fully
 * transparent window, and passes key events to an optional listener before the default handling.
 * The caller builds it with a string resource id and a hide flag. Once onCreate has built the
 * layout, the caller may set a background color and a listener. dismiss drops the listener, so key
 * events after that take only the default path.
 */
package com.cymerio.engineermode.keycode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class AutoKeyTestDialog extends Dialog {

    private static final String TAG = "AutoKeyTestDialog";

    private Context mContext = null;
    private LinearLayout layout;
    private keyEventListener mKeyListener = null;
    private int mResid = 0;
    /**
     * When true, onCreate shrinks the window to one transparent pixel instead of filling the
     * screen.
     */
    private boolean needHide = false;

    /**
     * Returning true from either method consumes the event, and the dialog's own handling is
     * skipped.
     */
    public interface keyEventListener {
        boolean dispatchKeyEvent(KeyEvent event);

        boolean onKeyUp(int keyCode, KeyEvent event);
    }

    public AutoKeyTestDialog(Context context, int messageid, boolean hide) {
        super(context, R.style.FullScreenDialog);
        mContext = context;
        mResid = messageid;
        needHide = hide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "onCreate");

        LcmTestScreen.immersive_mode_confirmations(mContext, true);
        // The existing flags are kept and the immersive ones are added, so the navigation bar
        // stays hidden and only comes back briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        TextView mTextView = new TextView(mContext);
        // This uses setText(int), so mResid must be a valid string resource id; any other value
        // makes this call throw.
        mTextView.setText(mResid);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(20);

        layout = new LinearLayout(mContext);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        WindowManager.LayoutParams lpTextView = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        lpTextView.gravity = Gravity.BOTTOM;
        layout.addView(mTextView, lpTextView);
        this.setContentView(layout);

        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;

        // In hidden mode the window is one transparent pixel with no dim or blur behind it, so the
        // dialog can take key input without showing anything.
        if (needHide) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            lp.width = 1;
            lp.height = 1;
            lp.alpha = 0.0f;
        }

        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialog_null_animation);
        // A system-error window type stacks above normal app windows, and the app must hold the
        // system window permission for it.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    }

    /**
     * layout is only set in onCreate, so calling this before the dialog has been created throws a
     * NullPointerException.
     */
    public void setBackgroundColor(int color) {
        layout.setBackgroundColor(color);
    }

    public void setKeyEventListener(keyEventListener keyListener) {
        this.mKeyListener = keyListener;
    }

    /**
     * The listener sees each event first. If it does not consume the event, Dialog's dispatch
     * runs, which leads to the onKeyDown and onKeyUp overrides below.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        LogUtil.d(TAG, "dispatchKeyEvent:" + keyCode);
        
        if(null != mKeyListener){
            if(mKeyListener.dispatchKeyEvent(event)){
                return true;
            }
        }
        
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every key-down is consumed here, so the default down-handling never runs; presses are acted
     * on at key-up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown:" + keyCode);
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyLongPress:" + keyCode);
        return true;
    }

    /**
     * Key-ups go to the listener first and fall back to Dialog's handling only when the listener
     * returns false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyUp:" + keyCode);
        
        if(null != mKeyListener){
            if(mKeyListener.onKeyUp(keyCode, event)){
                return true;
            }
        }
        
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void dismiss()  {
        super.dismiss();
        LogUtil.d(TAG, "dismiss()");
        mKeyListener = null;
    }
}
