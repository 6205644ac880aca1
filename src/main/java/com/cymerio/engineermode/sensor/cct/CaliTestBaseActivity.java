package com.cymerio.engineermode.sensor.cct;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.lang.reflect.Field;

/**
 * 用于规范有校准结果和有测试结果的工程模式界面，方便扩展
 */
public abstract class CaliTestBaseActivity extends Activity {
    private static final String TAG = "CaliTestBaseActivity";

    /**
     * Negative codes leave non-negative values to subclasses. BaseHandler ignores codes other than
     * these three.
     */
    protected static final int MSG_UPDATE_SCREEN = -1;
    protected static final int MSG_SUCCESS = -2;
    protected static final int MSG_FAIL = -3;

    /**
     * 基类记录校准成功标志, 一开始初始为false, 认为未校准
     */
    protected boolean mIsCaliSuccess = false;

    /**
     * 基类记录测试成功标志, 一开始初始为false
     */
    protected boolean mIsTestSuccess = false;

    /**
     * 基类提供的Handler, 使用基类刷新屏幕 <p/> 使用方法: <br/>
     * 1. 如果只是修改mIsCaliSuccess, 那么需要调用mBaseHandler.sendEmptyMessage(CaliTestBaseActivity.MSG_UPDATE_SCREEN)
     * <br/>
     * 刷新界面 2. 如果子类还需要修改其他成员变量, 那么需要在调用的地方修改后再调用mBaseHandler.sendEmptyMessage()
     * <br/>
     */
    protected BaseHandler mBaseHandler = new BaseHandler();

    /**
     * 基类提供的context
     */
    protected Context mBaseContext = this;

    /**
     * 一些初始化的工作, 在onCreate中调用
     */
    protected abstract void initOnCreate();

    /**
     * 界面初始化工作, sensor的校准和测试等
     */
    protected abstract void initWidgets();

    /**
     * 开始校准的地方
     *
     * @param msg 保留
     */
    protected abstract void startCalibration(String msg);

    /**
     * 开始测试的地方
     *
     * @param msg 保留
     */
    protected abstract void startTest(String msg);

    /**
     * 更新屏幕
     *
     * @param msg 保留
     */
    protected abstract void updateScreen(String msg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOnCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // initWidgets runs on every resume, so subclasses must cope with re-initialising views and
        // restarting tests. The screen stays on while the window shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initWidgets();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 检查sensor是否校准过
     *
     * @param propertyVal 检查校准结果对应的system property名
     * @return 如果校准过返回true, 否则返回false
     */
    protected boolean isCalibrated(String propertyVal) {
        // An unset property defaults to "0". Anything but exactly "1" means not calibrated.
        String propertyCaliFlag = SystemUtil.getSystemProperty(propertyVal, "0");
        if (!"1".equals(propertyCaliFlag)) {
            LogUtil.d(TAG, "not calibrated, current CaliFlag: " + propertyCaliFlag);
            return false;
        }
        return true;
    }

    /**
     * 判断校准得到的值是否在性能指标范围内
     *
     * @param value 校准得到的值
     * @param array 校准值的性能指标
     * @return 如果在性能指标范围内返回true, 否则返回false
     */
    protected boolean isInScope(double value, double[] array, String name) {
        // Both ends are inclusive. array[0] is the lower bound, and array needs two entries or the
        // index access throws.
        if (value >= array[0] && value <= array[1]) {
            return true;
        }
        LogUtil.d(TAG, name + " isInScope... value=" + value + " : array[0]=" + array[0] + " array[1]=" + array[1]);
        return false;
    }

    /**
     * 判断校准得到的值是否在性能指标范围内
     *
     * @param value 校准得到的值
     * @param array 校准值的性能指标
     * @return 如果在性能指标范围内返回true, 否则返回false
     */
    protected boolean isInScope(int value, int[] array, String name) {
        if (value >= array[0] && value <= array[1]) {
            return true;
        }
        LogUtil.d(TAG, name + " isInScope... value=" + value + " : array[0]=" + array[0] + " array[1]=" + array[1]);
        return false;
    }

    /**
     * 判断校准得到的值是否在敏感度指标范围内 判断正确显示颜色是否合理。
     *
     * @param sensorinfo  校准的sensor名
     * @param value       校准得到的值
     * @param judgevalues 校准值的性能指标
     * @param textView    显示值
     * @param rightColor  指标合理的颜色
     * @param errorColor  指标错误的颜色
     * @return 如果在敏感度指标范围内返回true, 否则返回false
     */
    protected boolean isInScopeTextColor(final String sensorinfo, int value, final int[] judgevalues, TextView textView, int rightColor, int errorColor) {

        // The colour is applied on both branches.
        if (value >= judgevalues[0] && value <= judgevalues[1]) {
            textView.setTextColor(rightColor);
            return true;
        }
        LogUtil.d(TAG, sensorinfo + " isInScopeTextColor... value=" + value + " : array[0]=" + judgevalues[0] + " array[1]=" + judgevalues[1]);

        textView.setTextColor(errorColor);
        return false;
    }

    /**
     * 格式化指标值,将double类型指标值保留两位小,并用“,”分开
     *
     * @param array 传进来的两个指标值数组
     * @return 返回指标值字符串
     */
    protected static String formatStrWithMB(double[] array) {
        // Formatting uses the default locale with two decimals. Where the decimal mark is a dot,
        // {0.0, 99999} gives "[0.00, 99999.00]".
        return "[" + String.format("%.2f", array[0]) + ", " + String.format("%.2f", array[1]) + "]";
    }

    /**
     * 格式化指标值,将int类型指标值用“,”分开
     *
     * @param array 传进来的两个指标值数组
     * @return 返回指标值字符串
     */
    protected static String formatStrWithMB(int[] array) {
        return "[" + String.valueOf(array[0]) + ", " + String.valueOf(array[1]) + "]";
    }

    /**
     * 获得sensor的type(android.hardware.Sensor)
     *
     * @param stype      String类型的sensor type 名称
     * @param defaultVal 默认sensor type 值
     * @return 得到的sensor type值
     */
    protected int getSensorType(String stype, int defaultVal) {
        int sensorType = defaultVal;
        Class<?> clazz;
        try {
            // Reads a static int field of android.hardware.Sensor by name. Any failure is logged
            // at debug level and defaultVal is returned.
            clazz = Class.forName("android.hardware.Sensor");
            Field field = clazz.getDeclaredField(stype);
            sensorType = field.getInt(clazz);
        } catch (Exception e) {
            LogUtil.d(TAG, "getSensorType: " + e.getMessage());
        }
        return sensorType;
    }


    /**
     * 更新TextView字体颜色，根据是否在给定的范围内
     *
     * @param tvView TextView
     * @param data   需要更新的数据
     * @param scope  范围[]
     */
    protected void updateTextColofByScope(TextView tvView, double data, double[] scope) {
        // Bounds are inclusive. A value out of range, including NaN, turns red.
        if (data >= scope[0] && data <= scope[1]) {
            tvView.setTextColor(Color.GREEN);
        } else {
            tvView.setTextColor(Color.RED);
        }
    }

    /**
     * 基类提供的handler, 发消息进行通用信息处理
     */
    protected class BaseHandler extends Handler {

        /**
         * The handler is created at field initialisation, so messages are handled on the looper of
         * the thread constructing the activity.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FAIL:
                    mIsCaliSuccess = false; // 测试失败
                    mIsTestSuccess = false; // 测试失败
                    // Both flags move together, and the redraw is queued behind pending messages
                    // instead of called inline.
                    mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN); // 发送失败更新界面
                    break;
                case MSG_SUCCESS:
                    mIsCaliSuccess = true; // 校准成功
                    mIsTestSuccess = true; // 测试成功
                    mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN); // 发送通过更新界面
                    break;
                case MSG_UPDATE_SCREEN:
                    // Always passes null.
                    updateScreen(null); // 调用子类的updateScreen进行屏幕绘制
                    break;
                default:
                    break;
            }
        }
    }
}
