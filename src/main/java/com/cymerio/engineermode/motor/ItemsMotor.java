/*
 * Lists the motor test item keys and trims them to those enabled by AppFeature flags. initItemList
 * must run before onCreate for the trimmed list to be used; otherwise onCreate passes the full
 * list.
 */
package com.cymerio.engineermode.motor;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemsMotor extends EngineerTestBase {

	public static final String TAG = "ItemsMotor";
	
	public static String[] mShowItemString;
	public static final String[] mTestItemString = {
			"linear_motor_test",
			"linear_motor_2_test",
			"motor",
			"motor_2",
	};

	static {
		// Until initItemList runs, this is the same unfiltered array as mTestItemString.
		mShowItemString = mTestItemString;
	}

	public static void initItemList(Context context) {
		// 根据功能配置筛选要显示的测试项
		mShowItemString = getShowItemString(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate");
		setDefaultItemString(mShowItemString);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestory");
	}

	private static String[] getShowItemString(Context context) {
		// Arrays.asList is fixed-size, so it is copied into an ArrayList to allow remove; with
		// linear support on and linear 2 off, only "linear_motor_test" remains.
		List<String> arrayListTemp = Arrays.asList(mTestItemString);
		List<String> arrayList = new ArrayList<String>(arrayListTemp);
		if (!AppFeature.BBK_LINEAR_MOTOR_SUPPORT) {
			arrayList.remove("linear_motor_test");
		}
		if (!AppFeature.BBK_LINEAR_MOTOR_2_SUPPORT) {
			arrayList.remove("linear_motor_2_test");
		}
		if (AppFeature.BBK_LINEAR_MOTOR_SUPPORT) {
			arrayList.remove("motor");
			arrayList.remove("motor_2");
		}
		// With no linear support and no normal motor 2 support, only "motor" is left.
		if(arrayList.contains("motor_2") && !AppFeature.BBK_NORMAL_MOTOR_2_SUPPORT){
			arrayList.remove("motor_2");
		}
		LogUtil.d(TAG, "arrayList: " + arrayList);
		String[] arrayShowItems = arrayList.toArray(new String[arrayList.size()]);
		return arrayShowItems;
	}
}
