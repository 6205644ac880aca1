/*
 * Runs a full-screen display test that fills the screen with solid colours, a vertical gray ramp
 * or pass/fail panels, stepping between them with the volume keys. Key presses update curColor and
 * post it as a message to MyHandler, which redraws the single root LinearLayout on the main
 * thread. Brightness is forced to maximum and the status bar is disabled while the screen is
 * shown, and both are reset in onDestroy. When the double-panel feature is on, a background thread
 * checks panel calibration data and can end the test through the same handler.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.socketcommand.BackLightTestDialog;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.lang.reflect.Method;

public class LcmTestScreen extends Activity {
    /**
     * Calibration file paths for the main and sub panel, passed to AppFeature.sendMessage as part
     * of read and write commands.
     */
    private static final String TP_MAIN_PATH = "sys/lcm/mainpanel_calidata";
    private static final String TP_SUB_PATH = "sys/lcm/subpanel_calidata";
    /**
     * Message codes for the colour screens, in volume-key order; MyHandler draws one screen per
     * code.
     */
    private final int RED_ID = 0;
    private final int BLACK_ID = 1;
    private final int WHITE_HALF_BRIGHTNESS_ID = 2;
    private final int WHITE_ID = 3;
    private final int BLACK64_ID = 4;
    private final int BLUE_ID = 5;
    private final int GREEN_ID = 6;
    private final int GRAY_ID = 7;
    /**
     * Result-screen codes kept far outside the colour range so stepping arithmetic never lands on
     * them by accident: the DEC pair is reached by stepping down past RED, the INC pair by
     * stepping up past COLOR_TOTAL.
     */
    private final int DEC_NG_ID = -100;
    private final int DEC_OK_ID = -101;
    private final int INC_NG_ID = 1000;
    private final int INC_OK_ID = 1001;
    /**
     * Highest colour code the volume keys reach; 6 stops at GREEN, and onCreate raises it to 7 on
     * one product model so GRAY is included.
     */
    private int COLOR_TOTAL = 6;

    /**
     * Posted by LcmCalibrationCheck when calibration data is missing and cannot be restored;
     * MyHandler then ends the activity with an error result.
     */
    private final int LCM_CALIBRATION_CHECK = 100;

    /**
     * Code of the screen currently shown; starts at RED_ID to match the first message sent in
     * onCreate.
     */
    private int curColor = 0;

    private LinearLayout layout;

    private TextView tv1, tv2;

    private MyHandler mHandler;

    /**
     * Cached gray-ramp bitmap built once by createBitmap and freed in onDestroy.
     */
    private Bitmap mbitmap = null;

    private String simpleTest = null;
    /**
     * Flag values passed to StatusBarManager.disable through disableStatusBar; DISABLE_NONE lifts
     * every restriction.
     */
    public final static int DISABLE_NONE = 0x00000000;

    public final static int DISABLE_EXPAND = 0x00010000;

    public final static int DISABLE_HOME = 0x00200000;

    public final static int DISABLE_RECENT = 0x01000000;

    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_NULL = -1;
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";

    private BackLightTestDialog mBackLightTestDialog = null;
    private int mDefaultGesture = NAVIGATION_GESTURE_NULL;
    private final String TAG = "LcmTestScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is the maximum window brightness override; onDestroy resets it to -1 so the system
        // brightness applies again.
        setWindowBrightness(this, 1);
        // OR-ing keeps any flags already set while hiding the status and navigation bars in sticky
        // immersive mode.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        int methodTag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        getWindow().addFlags(methodTag);
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        layout.setLayoutParams(layoutParams);

        // Mode 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, letting the colour fill reach into
        // the cutout area so it is tested too.
        int layoutInDisplayCutoutMode = 1;
        WindowManager.LayoutParams attrLp = getWindow().getAttributes();
        attrLp.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
        getWindow().setAttributes(attrLp);

        setContentView(layout);

        // Adds GRAY_ID to the stepping range on this model only.
        if ("PD1619".equals(AppFeature.getProductModel())) {
            COLOR_TOTAL = 7;
        }
        // The handler is built on the main thread, so messages from the calibration thread are
        // also handled there; message 0 paints the first RED screen.
        mHandler = new MyHandler();
        mHandler.sendEmptyMessage(0);

        // Runs off the main thread because it sends commands and reads system properties before
        // deciding.
        if (AppFeature.BBK_DOUBLE_LCM) {
            new LcmCalibrationCheck().start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the immersive flags each time the activity resumes, using the same OR as
        // onCreate.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-disables notification expansion, Home and Recents whenever focus changes, so the test
        // cannot be left through the system bars.
        int uiType = DISABLE_EXPAND | DISABLE_HOME | DISABLE_RECENT;
        disableStatusBar(uiType);
    }

    public void disableStatusBar(int uiType) {
        try {
            // StatusBarManager.disable is a hidden API, so it is looked up and called by
            // reflection; any failure is only logged and the bars stay as they were.
            Object service = getSystemService("statusbar");
            Class<?> statusBarManager = Class
                    .forName("android.app.StatusBarManager");
            Method disable = statusBarManager.getMethod("disable", int.class);
            disable.invoke(service, uiType);
        } catch (Exception ex) {
            LogUtil.e(TAG, "error:", ex);
        }
    }

    /**
     * Builds a result panel inside the already cleared layout: the top text shows the pass or fail
     * word in the given colour and the bottom text is a confirm button.
     */
    void createPic(final int color, final String string) {
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(Color.BLACK);
        tv1 = new TextView(this.getBaseContext());
        // Height 0 with weight 1 on both texts splits the screen into two equal halves.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        tv1.setText(string);
        tv1.setTextColor(color);
        tv1.setTextSize(75);
        tv1.setGravity(Gravity.CENTER);
        tv1.setLayoutParams(layoutParams);
        layout.addView(tv1);

        tv2 = new TextView(this.getBaseContext());
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        int ShadowCorlor = Color.parseColor("#2E3135");

        // Oval drawn with a top-to-bottom blue gradient and a thick dark stroke as the confirm
        // button background.
        int[] colors = new int[] { 0xFF255779, 0xFF3E7492, 0xFFA6C0CD };
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(100, 50);

        shape.setStroke(50, ShadowCorlor);

        tv2.setText(getString(R.string.confirm_result));
        tv2.setTextColor(Color.BLACK);
        tv2.setTextSize(75);
        tv2.setGravity(Gravity.CENTER);
        tv2.setLayoutParams(layoutParams2);
        tv2.setBackground(shape);
        layout.addView(tv2);
        // The fail panels use RED and report false as the last argument of returnResult; the green
        // pass panels report true.
        tv2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (color == Color.RED) {
                    EngineerTestBase.returnResult(LcmTestScreen.this, true,
                            false);
                } else {
                    EngineerTestBase.returnResult(LcmTestScreen.this, true,
                            true);
                }
            }
        });
    }

    /**
     * Builds an opaque ARGB pixel array of 255 horizontal bands, from white (gray 255) at the top
     * down to gray 1, each h rows tall.
     */
    private int[] getBlackWhiteColors(int width, int height) {
        int gray = 255;
        int total = 255;
        // Integer division drops the remainder; for example height 2400 gives h = 9, so the bands
        // cover 2295 rows and the last 105 rows are left for the black fill below.
        int h = height / total;
        int[] colors = new int[width * height];

        int alpha = 0xFF << 24;
        int endIndex = 0;
        LogUtil.d(TAG, "width:" + width + ", height:" + height);
        for (int i = 0; i < total; i++) {
            int pixels = (gray << 16) | (gray << 8) | gray;
            int index = i * h * width;
            endIndex = (i + 1) * h * width;
            if (endIndex > colors.length) {
                endIndex = colors.length;
            }
            for (int j = index; j < endIndex; j++) {
                colors[j] = alpha | pixels;
            }
            gray--;
        }
        // Rows left after the last band get alpha only, which is opaque black; if height is under
        // 255, h is 0 and the whole image is black.
        if (endIndex < colors.length) {
            for (int i = endIndex; i < colors.length; i++) {
                colors[i] = alpha;
            }
        }
        return colors;
    }

    private Bitmap createBitmap() {
        // Reuses the cached bitmap, so the ramp is computed once per activity even when GRAY is
        // revisited.
        if (mbitmap != null) {
            return mbitmap;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int[] colors = getBlackWhiteColors(width, height);

        mbitmap = Bitmap.createBitmap(colors, width, height,
                Bitmap.Config.ARGB_8888);

        return mbitmap;
    }

    private void recycleBitmap() {
        try {
            if (mbitmap != null) {
                // release the bitmap
                mbitmap.recycle();
                mbitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeGestrue() {
        try {
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(),
                    NAVIGATION_GESTURE, NAVIGATION_GESTURE_NULL);
            LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,
                    NAVIGATION_GESTURE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreGestrue() {
        try {
            if (mDefaultGesture != NAVIGATION_GESTURE_NULL) {
                LogUtil.d(TAG, "restoreGestrue()");
                Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,
                        mDefaultGesture);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate and onWindowFocusChanged set: brightness override, cached bitmap
        // and status bar restrictions.
        setWindowBrightness(this, -1);
        recycleBitmap();
        disableStatusBar(DISABLE_NONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "keyCode:" + keyCode);
        // Volume down steps back one code and wraps; for example RED (0) goes to -1 and wraps to
        // COLOR_TOTAL, BLACK (1) goes to 0 and is turned into DEC_NG_ID, and DEC_NG_ID (-100)
        // becomes -101, which is DEC_OK_ID.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                curColor--;
                // Further cases: from DEC_OK_ID -102 is below -101 and returns to RED, and from
                // INC_NG_ID 999 lies above COLOR_TOTAL and also returns to RED.
                if (curColor < 0 && curColor > DEC_NG_ID) {
                    curColor = COLOR_TOTAL;
                } else if (curColor == RED_ID) {
                    curColor = DEC_NG_ID;
                } else if (curColor < DEC_OK_ID) {
                    curColor = RED_ID;
                } else if (curColor > COLOR_TOTAL && curColor < INC_NG_ID) {
                    curColor = RED_ID;
                }

                // The half-brightness white is shown only on the two listed models at 0.5
                // brightness; elsewhere the code steps once more, from 2 down to BLACK. Every
                // other screen on those models resets the override to -1.
                if (curColor == WHITE_HALF_BRIGHTNESS_ID) {
                    if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")) {
                        setCurrentWindowBrightness(0.5f);
                    } else {
                        curColor--;
                    }
                } else {
                    if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")) {
                        setCurrentWindowBrightness(-1f);
                    }
                }

                mHandler.sendEmptyMessage(curColor);
                return true;
            }
            // Volume up mirrors the down key: stepping past COLOR_TOTAL (6 to 7 by default) jumps
            // to INC_NG_ID, INC_NG_ID becomes INC_OK_ID, and 1002 wraps to RED.
            case KeyEvent.KEYCODE_VOLUME_UP:
                curColor++;
                // From DEC_NG_ID, -99 falls between -100 and 0 and goes to RED; from DEC_OK_ID,
                // -100 is DEC_NG_ID and is kept.
                if (curColor > COLOR_TOTAL && curColor < INC_NG_ID) {
                    curColor = INC_NG_ID;
                } else if (curColor > INC_OK_ID) {
                    curColor = RED_ID;
                } else if (curColor > DEC_NG_ID && curColor < RED_ID) {
                    curColor = RED_ID;
                }

                if (curColor == WHITE_HALF_BRIGHTNESS_ID) {
                    if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")) {
                        setCurrentWindowBrightness(0.5f);
                    } else {
                        // On other models WHITE_HALF_BRIGHTNESS_ID is skipped upward, from BLACK
                        // straight to WHITE.
                        curColor++;
                    }
                } else {
                    if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")) {
                        setCurrentWindowBrightness(-1f);
                    }
                }

                mHandler.sendEmptyMessage(curColor);
                return true;
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void immersive_mode_confirmations(Context context, boolean confirmed) {
        try {
            String value = confirmed ? "3" : "0";
            Settings.Secure.putStringForUser(
                    context.getContentResolver(),
                    "immersive_mode_confirmations",
                    value, UserHandle.USER_CURRENT);

        } catch (Exception te) {
            te.printStackTrace();
        }
    }

    /**
     * Redraws the screen for each posted code; codes with no case leave only the cleared layout.
     */
    private class MyHandler extends Handler {
        public MyHandler() {

        }

        public void handleMessage(final Message msg) {
            // Removes any pass/fail panels first, so returning to a colour shows only the
            // background.
            layout.removeAllViews();
            switch (msg.what) {
                case RED_ID: {
                    layout.setBackgroundColor(Color.RED);
                    break;
                }
                case BLACK_ID: {
                    layout.setBackgroundColor(Color.BLACK);
                    break;
                }
                // Both white codes draw the same colour; they differ only in the brightness set in
                // onKeyDown.
                case WHITE_HALF_BRIGHTNESS_ID:
                case WHITE_ID: {
                    layout.setBackgroundColor(Color.WHITE);
                    break;
                }
                case BLACK64_ID: {
                    layout.setBackgroundColor(0xff404040);
                    break;
                }
                case BLUE_ID: {
                    layout.setBackgroundColor(Color.BLUE);
                    break;
                }
                case GREEN_ID: {
                    layout.setBackgroundColor(Color.GREEN);
                    break;
                }
                // Sets the cached ramp as the background; a later setBackgroundColor replaces it.
                case GRAY_ID: {
                    Bitmap bitmap = createBitmap();
                    BitmapDrawable bd = new BitmapDrawable(bitmap);
                    layout.setBackground(bd);
                    break;
                }
                case DEC_NG_ID: {
                    createPic(Color.RED, getString(R.string.fail_result));
                    break;
                }
                case DEC_OK_ID: {
                    createPic(Color.GREEN, getString(R.string.pass_result));
                    break;
                }
                case INC_NG_ID: {
                    createPic(Color.RED, getString(R.string.fail_result));
                    break;
                }
                case INC_OK_ID: {
                    createPic(Color.GREEN, getString(R.string.pass_result));
                    break;
                }

                // Ends the test with result code 0 and the hasError extra set to true.
                case LCM_CALIBRATION_CHECK: {
                    Toast.makeText(LcmTestScreen.this, R.string.lcm_color_temp_not_cali, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("hasError", true);
                    setResult(0, intent);
                    finish();
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * Decides whether panel calibration data is usable; it returns quietly when it is present or
     * can be restored, and otherwise posts LCM_CALIBRATION_CHECK.
     */
    private class LcmCalibrationCheck extends Thread {
        @Override
        public void run() {
            try {
                int displayId = SystemUtil.getFocusedDisplayId(LcmTestScreen.this);
                LogUtil.d(TAG, "displayId:" + displayId);
                int color;
                String str = null;
                String defaultCaliData = null;
                // 4096 is the display id of the sub panel
                if (4096 == displayId) {
                    str = AppFeature.sendMessage("read_policy_file " + TP_SUB_PATH);
                    defaultCaliData = SystemProperties.get("ro.sys.sublcm.cali", "0");
                } else {
                    str = AppFeature.sendMessage("read_policy_file " + TP_MAIN_PATH);
                    defaultCaliData = SystemProperties.get("ro.sys.mainlcm.cali", "0");
                }
                LogUtil.d(TAG, "caliData:" + str + ",caliBackup:" + defaultCaliData);
                // Data counts as present when the reply has at least three space-separated fields
                // and none of the first three is 0x00.
                if (str != null) {
                    String[] caliDatas = str.split(" ");
                    if (caliDatas != null && caliDatas.length >= 3
                            && !"0x00".equals(caliDatas[0]) && !"0x00".equals(caliDatas[1])
                            && !"0x00".equals(caliDatas[2])) {
                        return;
                    }
                }

                // The backup property is read as a decimal number; its default "0", or text that
                // fails to parse, leads to the failure message.
                color = Integer.parseInt(defaultCaliData);

                // Only values strictly between 0xd7d7d7 and 0xffffff are restored; for example
                // 14737632 (0xE0E0E0) becomes 0x58E0E0E0, written as 1491132640 to the panel's
                // calibration file.
                if (color > 0xd7d7d7 && color < 0xffffff) {
                    color = color | 0x58000000;
                    //设置
                    if (4096 == displayId) {
                        AppFeature.sendMessage("write_policy_file:" + color + ":" + TP_SUB_PATH);
                    } else {
                        AppFeature.sendMessage("write_policy_file:" + color + ":" + TP_MAIN_PATH);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the backup value is out of range or an exception was caught, and ends
            // the activity through the handler.
            mHandler.sendEmptyMessage(LCM_CALIBRATION_CHECK);
        }
    }

    private BackLightTestDialog.LcmKeyEventListener mLcmKeyEventListener =
            new BackLightTestDialog.LcmKeyEventListener() {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    return LcmTestScreen.this.onKeyDown(keyCode, event);
                }
            };

    private void showTopDialog() {
        try {
            LogUtil.d(TAG, "showTopDialog");
            mBackLightTestDialog = new BackLightTestDialog(this);
            mBackLightTestDialog.setLcmKeyEventListener(mLcmKeyEventListener);
            mBackLightTestDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mBackLightTestDialog.setCancelable(true);
            mBackLightTestDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeTopDialog() {
        try {
            if (mBackLightTestDialog != null) {
                LogUtil.d(TAG, "closeTopDialog");
                mBackLightTestDialog.dismiss();
                mBackLightTestDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the window brightness override: values from 0 to 1 fix the level, and a negative value
     * removes the override so the system setting applies.
     */
    private void setWindowBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);
    }

    /**
     * Same override as setWindowBrightness, applied to this activity's own window; onKeyDown uses
     * it for the half-brightness white screen.
     */
    private void setCurrentWindowBrightness(float brightness) {
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.screenBrightness = brightness;
        getWindow().setAttributes(localLayoutParams);
    }
}
