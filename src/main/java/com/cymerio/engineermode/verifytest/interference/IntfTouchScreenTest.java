/*
 * Runs the touch-panel bad-screen test by launching an external test activity one or more times
 * and collecting its broadcast results. entryTouchScreenTest reads the panel's factory_key file
 * and picks the line for the requested item. It turns that line's six colon-separated fields into
 * a launch intent and a broadcast receiver. startTest arms a timeout and launches the activity;
 * each result broadcast cancels the timeout and either relaunches after 500 ms or, once the round
 * count reaches the configured number, unregisters and reports. Setup failures and timeouts also
 * end the run, and every ending goes through finishTest to the TestFinishedListener.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class IntfTouchScreenTest {
    private static final String TAG = "IntfTouchScreenTest";
    private static final String FACTORY_KEY = "/sys/touchscreen/factory_key";
    private static final String TP_DEVICES = "/sys/touchscreen/touchpanel_devices";
    private static final String RAW_DATA_TEST  = "/system/app/RawDataTest/RawDataTest.apk";
    public static final String LCM_NOISE = "lcm_noise";
    public static final String RAWDATA_TEST = "rawdata_test";
    public static final String DELTA_DIFF_TEST = "/system/app/VivoDeltaDiff/VivoDeltaDiff.apk";
    private static final String CONF_MULTIPLE = "/system/etc/Conf_MultipleTest.ini";
    private BroadcastReceiver mTpCheckReceiver = null;
    private Activity mContext;
    /**
     * Rounds started so far. startTest increments it before each launch, and the receiver compares
     * it with mTpTestNum.
     */
    private int mCount = 0;
    private int mTpTestNum = 0;
    private int mTpTestDuration = 0;
    /**
     * The threshold as a whole percentage, sent to the test activity as a numerator over a fixed
     * denominator of 100.
     */
    private int mTpTestThresholdPer = 66;
    /**
     * Filled once in newTouchScreenTest and reused for every round.
     */
    private Intent mIntent = new Intent();

    private String mItemString;
    private List<String> tpApkList = new ArrayList<String>();
    private String mCurrentBand;
    /**
     * Bound to the looper of the thread that constructs this object; relaunches between rounds are
     * posted here.
     */
    private Handler mHandler = new Handler();

    private TestFinishedListener mTestFinishedListener = null;
    /**
     * The reason stays unset unless a setup failure, a mismatched result or a timeout records one.
     */
    private TestResult mTestResult = new TestResult();

	/**
	 * Minimum timeout in seconds; startTimeoutCheck multiplies it by 1000 when scheduling.
	 */
	private static final long DEFAULT_TP_TEST_TIME_OUT = 3600L;
	/**
	 * One Timer is used for the object's lifetime. Its tasks run on the Timer's own thread, so a
	 * timeout reaches finishTest and the listener off the main thread.
	 */
	private Timer timeoutTimer = new Timer();
	private TimerTask timeoutTask = null;

  public interface TestFinishedListener {
      void onTestFinished(TestResult mTestResult);
  }
  /**
   * The threshold is stored as a fraction and scaled: "0.66" gives 66 and "0.5" gives 50. An
   * unparsable value falls back to 66 and overwrites the stored setting with "0.66", so later runs
   * read a valid number.
   */
  public IntfTouchScreenTest(Activity aty, String itemString, TestFinishedListener testFinishedListener) {
    mContext = aty;
    mItemString = itemString;
    mTestFinishedListener = testFinishedListener;
    mTpTestNum = AutoTestItemParameters.getIntParameter("intf_bad_screen_num", 0);
    mTpTestDuration = AutoTestItemParameters.getIntParameter("intf_bad_screen_duration", 0);
    String thresholdPer = AutoTestItemParameters.getStringParameter(
                    "intf_bad_screen_threshold_per", "0.66");
    try {
        mTpTestThresholdPer = (int) (Float.parseFloat(thresholdPer) * 100);
    } catch (NumberFormatException e) {
        e.printStackTrace();
        mTpTestThresholdPer = 66;
        AutoTestItemParameters.saveStringParameter("intf_bad_screen_threshold_per", "0.66");
    }

    LogUtil.d(TAG, "mTpTestNum: " + mTpTestNum + ", mTpTestDuration = "
                        +mTpTestDuration + ", mTpTestThresholdPer = " + mTpTestThresholdPer);
  }

  /**
   * Loads each line of the factory key file into tpApkList. A missing file, or fewer than two
   * lines, counts as invalid and is reported with a toast.
   */
  private boolean loadTPFactoryKey() {
      if (FileUtil.isFileExist(FACTORY_KEY)) {
          String factoryValue = FileUtil.readFileByMutilLine(FACTORY_KEY);
          LogUtil.d(TAG, "factoryValue: " + factoryValue);
          /**
           * One line per item:
           * Item:PackageName:ClassName:ActionName:SuccessFlag:ResultKey
           */
          String[] tempRow = factoryValue.split("\n");
          tpApkList = Arrays.asList(tempRow);

          if (tpApkList == null || tpApkList.size() < 2) {
              Toast.makeText(mContext, R.string.tp_factory_key_invalid,
                      Toast.LENGTH_LONG).show();
              return false;
          }
      } else {
          Toast.makeText(mContext, "no touchscreen factory key!",
                  Toast.LENGTH_LONG).show();
          return false;
      }
      return true;
  }

  /**
   * Uses the first line that begins with mItemString. A line whose five other fields are all
   * "null" marks the item as unsupported and returns false without searching further.
   */
  private boolean findTouchScreenTest() {
      for (int i = 0; i < tpApkList.size(); i++) {
          String tempItem = tpApkList.get(i);
          if (tempItem.startsWith(mItemString)) {
              if (tempItem.equals(mItemString + ":null:null:null:null:null")) {
                  return false;
              } else {
                  return newTouchScreenTest(tempItem);
              }
          }
      }

      return false;
  }
  /**
   * Entry point. Any setup failure records a reason and calls finishTest at once, so the listener
   * is told even when no activity was launched.
   */
  public void entryTouchScreenTest() {
              if (!loadTPFactoryKey()) {
                  Toast.makeText(mContext, "no touchscreen factory key!", Toast.LENGTH_LONG).show();
                  mTestResult.setReason("no touchscreen factory key");
                  finishTest();
                  return;
              }
              if (findTouchScreenTest()) {
                  startTest();
              } else {
                  mTestResult.setReason("tp_test_item_mismatch");
                  Toast.makeText(mContext, R.string.tp_test_item_mismatch,
                          Toast.LENGTH_LONG).show();
                  finishTest();
              }
  }

  /**
   * start timeout check
   */
  private void startTimeoutCheck() {
      // A new task is created for each round, because a cancelled TimerTask cannot be scheduled
      // again.
      timeoutTask = new TimeoutTask();
      int testGroup = 8;
      // these models run 14 groups
      if(SystemUtil.getProductModel().startsWith("PD1916")||
          SystemUtil.getProductModel().startsWith("PD1955")){
          testGroup = 14;
      }
      // The timeout in seconds is the per-round duration times the group count, raised to at least
      // 3600. With 8 groups, a 300 s duration gives 2400, which is lifted to 3600; a 600 s
      // duration gives 4800. Two model prefixes use 14 groups.
      long timeOut = mTpTestDuration * testGroup;
      if (timeOut < DEFAULT_TP_TEST_TIME_OUT) {
          timeOut = DEFAULT_TP_TEST_TIME_OUT;
      }
      timeoutTimer.schedule(timeoutTask, timeOut * 1000L);
  }

  private boolean newTouchScreenTest(String tempItem) {
      // The fields are Item:Package:Class:Action:SuccessFlag:ResultKey. Any line that does not
      // split into exactly six parts is rejected with a toast.
      String temp[] = tempItem.split(":");
      if (temp != null && temp.length == 6) {
          String itemString = temp[0];
          String packageName = temp[1];
          String className = temp[2];
          String actionName = temp[3];
          String successFlag = temp[4];
          String resultKey = temp[5];
          LogUtil.d(TAG, "itemString: " + itemString + ", packageName: "
                  + packageName + ", className: " + className + ", actionName: "
                  + actionName + ", successFlag: " + successFlag + ", " + resultKey);
          // If the action is the literal "null", no receiver is registered, so no result broadcast
          // can arrive and the run ends only by timeout.
          if (!"null".equals(actionName)) {
              registerTpCheck(itemString, resultKey, successFlag, actionName);
          }
          ComponentName componetName;
          // The class name is relative to the package: package p and class Main give p.Main.
          componetName = new ComponentName(packageName, packageName + "." + className);
          mIntent.setComponent(componetName);
          mIntent.putExtra("time", mTpTestDuration);
          // The activity receives the threshold as an integer ratio, e.g. 66 over 100, rather than
          // as a float.
          mIntent.putExtra("threshold_numerator", mTpTestThresholdPer);
          mIntent.putExtra("threshold_denominator", 100);
      } else {
          Toast.makeText(mContext, R.string.tp_factory_key_exception,
                  Toast.LENGTH_LONG).show();
          return false;
      }
      return true;
  }

  /**
   * The receiver is built once and keeps the item's result key and success flag. Each broadcast
   * logs all extras, checks the result, cancels the timeout and decides whether to run another
   * round. Example with mTpTestNum 3: rounds 1 and 2 end with mCount below 3 and relaunch after
   * 500 ms; round 3 gives 3 <= 3 and finishes. With mTpTestNum 0 or 1, the first result finishes
   * the run.
   */
  private void registerTpCheck(final String itemString, final String resultKey,
          final String successFlag, String... actions) {
      if (null == mTpCheckReceiver) {
          mTpCheckReceiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                  LogUtil.d(TAG, itemString + " action: " + intent.getAction());

                  Bundle extras = intent.getExtras();
                  Set<String> ks = extras.keySet();
                  Iterator<String> i = ks.iterator();
                  while (i.hasNext()) {
                      String e = i.next();
                      String value = intent.getStringExtra(e);
                      LogUtil.d(TAG, "onReceive :intent extras ::" + e + ",  value = " + value);
                  }
                  // A broadcast without the result key records no reason, so that round counts as
                  // a pass.
                  if (intent.hasExtra(resultKey)) {
                      String value = intent.getStringExtra(resultKey);
                      LogUtil.d(TAG, "value: " + value);
                      saveResult(value, successFlag);
                  } else {
                      Bundle bundle = intent.getExtras();
                      LogUtil.d(TAG, "value: " + bundle.toString());
                  }
                  stopTimeoutCheck();
                  if (mTpTestNum <= mCount) {
                      unregisterTpCheck();
                      finishTest();
                      LogUtil.d(TAG, "finishTest");
                  } else {
                      LogUtil.d(TAG, "test cycle : " + mCount);
                      // The next round is posted to mHandler with a 500 ms delay, and startTest
                      // arms a fresh timeout for it.
                      mHandler.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              startTest();
                          }
                      }, 500);
                  }
              }
          };
      }
      // Null entries in actions are skipped, so the receiver hears only the listed non-null
      // actions.
      IntentFilter intentFilter = new IntentFilter();
      if (actions != null) {
          for (String action : actions) {
              if (action != null) {
                  LogUtil.d(TAG, "registerTpCheck action:" + action);
                  intentFilter.addAction(action);
              }
          }
      }
      LogUtil.d(TAG, "registerTpCheck");
      mContext.registerReceiver(mTpCheckReceiver, intentFilter);
  }

  /**
   * stop timeout check
   */
  private void stopTimeoutCheck() {
      // Clearing the field makes a second call do nothing.
      if (null != timeoutTask) {
          timeoutTask.cancel();
          timeoutTask = null;
      }
  }

  private void unregisterTpCheck() {
      // Clearing the field makes repeated calls do nothing and lets registerTpCheck build a fresh
      // receiver next time.
      if (null != mTpCheckReceiver) {
          mContext.unregisterReceiver(mTpCheckReceiver);
          mTpCheckReceiver = null;
      }
  }

  private void startTest() {
      startTimeoutCheck();
      // The timeout is armed before the count rises and the activity starts, so a round that never
      // reports back still ends.
      mCount++;
      LogUtil.d(TAG, "startTest");
      mContext.startActivity(mIntent);
  }

  private void finishTest() {
      mTestResult.setPrefName("result_bad_screen");
      mTestResult.setItemName("intf_bad_screen");
      // The band comes from a properties store under /data/vendor/engineermode and is " " when the
      // bandinfo key is absent.
      mTestResult.setBand(PropertiesUtil.getCommonInstance(
              "/data/vendor/engineermode", "intf_test_band").readString("bandinfo", " "));
      if (mTestFinishedListener != null) {
          mTestFinishedListener.onTestFinished(mTestResult);
      }
  }

  void saveResult(String tpResult, String successFlag) {
      // Only a mismatch writes a reason: result "0" against flag "1" gives tp_fail_return:0. A
      // later passing round does not clear an earlier reason, but a later failure overwrites it.
      if (tpResult == null || successFlag == null || !tpResult.equals(successFlag)) {
          mTestResult.setReason("tp_fail_return:" + tpResult);
      }
  }

  private class TimeoutTask extends TimerTask {
      @Override
      public void run() {
          // Runs on the Timer thread. It drops the receiver so a late broadcast is ignored, then
          // reports the timeout.
          LogUtil.d(TAG, "time out");
          unregisterTpCheck();
          mTestResult.setReason("test_time_out");
          finishTest();
      }
  }
}
