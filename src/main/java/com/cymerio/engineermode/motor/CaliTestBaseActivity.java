/*
 * Abstract base for calibration and test screens: onCreate calls initOnCreate once, each onResume
 * keeps the screen on and calls initWidgets, and subclasses supply the calibration, test and
 * screen-update steps. A result is reported by sending MSG_SUCCESS or MSG_FAIL to mBaseHandler,
 * which sets both result flags and then queues MSG_UPDATE_SCREEN so that updateScreen(null) runs
 * afterwards. Helpers check calibration properties, test values against inclusive two-element
 * ranges, colour TextViews by range, format ranges as text and read Sensor type constants by
 * reflection.
 */
package com.cymerio.engineermode.motor;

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
 * 带有校准测试流程的activity基类，单个控件的交互代码(startXxx() or startXxxCalibration())
 * 需要在继承类中实现
 */
public abstract class CaliTestBaseActivity extends Activity {

	private static final String TAG = "CaliTestBaseActivity";

	protected Context mBaseContext = this;

	// 测试结果状态
	protected boolean mIsCaliSuccess = false;
	/**
	 * Both flags are set together by BaseHandler, so after a result message they are either both
	 * true or both false.
	 */
	protected boolean mIsTestSuccess = false;

	// 测试处理Handler
	protected static final int MSG_UPDATE_SCREEN = -1;
	/**
	 * BaseHandler handles only these three what values and ignores all others.
	 */
	protected static final int MSG_SUCCESS = -2;
	protected static final int MSG_FAIL = -3;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread building the activity,
	 * which for an activity is the main thread.
	 */
	protected BaseHandler mBaseHandler = new BaseHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initOnCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs on every resume, not once, so widgets are set up again when the user returns to the
		// screen.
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
	 * 初始化各种变量，及textview显示。
	 */
	protected abstract void initOnCreate();

	/**
	 * 1、获取校准值，显示校准数据。 2、重置按钮，测试按钮动作。 3、校准按钮动作。
	 * 注意模块是否要校准，需要调用isCalibrated()判断
	 */
	protected abstract void initWidgets();

	/**
	 * 更新界面
	 */
	protected abstract void updateScreen(String toastInfo);

	protected abstract void startCalibration(String testSeesion);

	protected abstract void startTest(String testSeesion);

	/**
	 * True only when the property is exactly "1"; an unset property falls back to "0" and yields
	 * false.
	 */
	protected boolean isCalibrated(String calibratedProperty) {
		String result = SystemUtil.getSystemProperty(calibratedProperty, "0");
		if (!"1".equals(result)) {
			LogUtil.d(TAG, "not calibrated, current CaliFlag: " + result);
			return false;
		}
		return true;
	}

    /**
     * Both bounds are inclusive, and subScope must hold at least two elements; for example 5 with
     * {3, 5} passes, 5.01 fails.
     */
    protected boolean isInScope(double value, double[] subScope, String title){
    	if(value < subScope[0] || value > subScope[1]){
    		LogUtil.d(TAG, title+" isInScope... value="+value+" : "+"array[0]="+subScope[0]+" array[1]="+subScope[1]);
    		return false;
    	}else{
    		return true;
    	}
    }
    
    protected boolean isInScope(int value, int[] subScope, String title){
    	if(value < subScope[0] || value > subScope[1]){
    		LogUtil.d(TAG, title+" isInScope... value="+value+" : "+"array[0]="+subScope[0]+" array[1]="+subScope[1]);
    		return false;
    	}else{
    		return true;
    	}
    }
	
    /**
     * Colours the TextView as well as returning the result, with failColor for values outside
     * [subScope[0], subScope[1]].
     */
    protected boolean isInScopeTextColor(String title,int value, int[] subScope, TextView textView, int passColor, int failColor) {
		if(value < subScope[0] || value > subScope[1]){
			LogUtil.d(TAG, title+" isInScopeTextColor... value="+value+" : "+"array[0]="+subScope[0]+" array[1]="+subScope[1]);
			textView.setTextColor(failColor);
			return false;
		}else{
			textView.setTextColor(passColor);
			return true;
		}
	}

    /**
     * Formats with two decimals in the default locale, so {1.5, 3} gives "[1.50, 3.00]"; the int
     * version gives "[1, 3]".
     */
    protected static String formatStrWithMB(double[] subScope){
		return "["+String.format("%.2f", subScope[0])+", "+String.format("%.2f", subScope[1])+"]";
	}
	protected static String formatStrWithMB(float[] subScope){
		return "["+String.format("%.2f", subScope[0])+", "+String.format("%.2f", subScope[1])+"]";
	}
	protected static String formatStrWithMB(int[] subScope){
		return "["+String.valueOf(subScope[0])+", "+String.valueOf(subScope[1])+"]";
	}
	
	protected class BaseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UPDATE_SCREEN:
				updateScreen(null);
				break;
			case MSG_SUCCESS:
				mIsCaliSuccess = true;
				mIsTestSuccess = true;
				// The flags are set before MSG_UPDATE_SCREEN is queued, so updateScreen sees the
				// new result when it runs later.
				mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
				break;
			case MSG_FAIL:
				mIsCaliSuccess = false;
				mIsTestSuccess = false;
				mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
				break;
			default:
				break;
			}
		}
	}

	// 获取非公开SensorType
	protected int getSensorType(String SensorName, int defaulType) {
		// Looks up the named field on android.hardware.Sensor and reads it as an int; any
		// exception, such as a missing or inaccessible field, leaves defaulType as the result.
		int tempType = defaulType;
		try {
			@SuppressWarnings("rawtypes")
			Class tempSensorClass = Class.forName("android.hardware.Sensor");
			Field field = tempSensorClass.getDeclaredField(SensorName);
			// For a static field the object argument is ignored, so passing the Class works.
			tempType = field.getInt(tempSensorClass);
		} catch (Exception ex) {
			LogUtil.e(TAG, "getSensorType: " + ex.getMessage());
		}
		return tempType;
	}

	/**
	 * 将double值与阈值比较，更新UI显示（TextView）
	 * 
	 * @param textview
	 * @param value
	 * @param scope
	 */
	protected void updateTextColofByScope(TextView textview, double value,
			double[] scope) {
		// Inclusive range, fixed green or red, with no logging; isInScopeTextColor is the variant
		// with caller-chosen colours.
		if (value >= scope[0] && value <= scope[1]) {
			textview.setTextColor(Color.GREEN);
		} else {
			textview.setTextColor(Color.RED);
		}
	}

    protected void updateTextColofByScope(TextView textview, float f,
            float[] scope) {
        if (f >= scope[0] && f <= scope[1]) {
            textview.setTextColor(Color.GREEN);
        } else {
            textview.setTextColor(Color.RED);
        }
    }

	protected void updateTextColofByScope(TextView textview, int integer,
			int[] standard) {
		if (integer >= standard[0] && integer <= standard[1]) {
			textview.setTextColor(Color.GREEN);
		} else {
			textview.setTextColor(Color.RED);
		}
	}
}
