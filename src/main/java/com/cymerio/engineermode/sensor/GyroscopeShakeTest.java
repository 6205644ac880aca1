/*
 * Runs a gyroscope noise test. Pressing Start launches a worker thread that registers a
 * fastest-rate gyroscope listener and waits until the listener has stored 2000 three-axis samples.
 * The worker then appends the raw samples and each axis's max, min, average, standard deviation
 * and range to a text file in the external storage root. It hands the standard deviations and
 * ranges to a main-thread handler as one comma-joined string, and the handler scales them to mdps
 * and colours each against a threshold. The sensor callback and the worker share the sample lists
 * and counter, and resetData must run after each run so Start can be pressed again.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GyroscopeShakeTest extends Activity{

    private static final String TAG = GyroscopeShakeTest.class.getSimpleName();
    /**
     * Message codes for MessageHandler: the worker posts the show, value and close messages, and
     * the sensor callback posts the count message.
     */
    private static final int MSG_SHOW_DIAG = 0;
    private static final int MSG_CLOSE_DIAG = 1;
    private static final int MSG_UPDATE_VALUE = 2;
    private static final int MSG_UPDATE_COUNT = 3;
    /**
     * This is appended directly to the external storage directory path, so the leading slash
     * supplies the separator.
     */
    private static final String FILE_NAME = "/GyroscopeShakeTest.txt";
    private ProgressDialog mProgressDialog;

    private SensorManager mSensorManager;
    private SensorEventListener gyoSensorListerner;

    /**
     * The sensor callback increments this once per stored sample and the worker polls it. All
     * three lists are appended together, so this also equals each list's size during a run.
     */
    private int gyocounts = 0;
    /**
     * This is the sample target. It ends storage in the listener and ends the worker's wait loop.
     * writeVectorToFile also reads exactly this many rows, so each list must hold at least this
     * many entries when that runs.
     */
    private static final int GYO_TOTAL_COUNTS = 2000;
    /**
     * Set by the Start click and cleared only in resetData, so a second click during a run starts
     * no extra thread.
     */
    private boolean startFlag = false;
    /**
     * Mirrors the checkbox, which initViews checks by default; onDestroy deletes the report file
     * when this is true.
     */
    private boolean isDeleteFile = false;
    private Handler mHandler = null;
    private Thread mShakeThread;
    private CheckBox mCkDeleteFile;
    private Button mBtStart;
    private TextView mTvGxStd;
    private TextView mTvGyStd;
    private TextView mTvGzStd;

    private TextView mTvGxSke;
    private TextView mTvGySke;
    private TextView mTvGzSke;

    /**
     * Raw per-axis readings in arrival order. The worker later replaces their contents with
     * distinct sorted values, and resetData clears them.
     */
    private ArrayList<Double> gyoDataX = new ArrayList<Double>();
    private ArrayList<Double> gyoDataY = new ArrayList<Double>();
    private ArrayList<Double> gyoDataZ = new ArrayList<Double>();

    /**
     * Pass limits in mdps for the displayed standard deviation and range. A value equal to a limit
     * is shown red, because the tests use strict less-than.
     */
    private static final Double STD_DEVIATION = 150.0;
    private static final Double MAX_MIN_VALUE = 1145.0;

    private void initViews(){
        mCkDeleteFile = (CheckBox)findViewById(R.id.ck_delete_file);
        mBtStart = (Button)findViewById(R.id.bt_start);
        mTvGxStd = (TextView)findViewById(R.id.tv_gx_std);
        mTvGyStd = (TextView)findViewById(R.id.tv_gy_std);
        mTvGzStd = (TextView)findViewById(R.id.tv_gz_std);
        mTvGxSke = (TextView)findViewById(R.id.tv_gx_shake);
        mTvGySke = (TextView)findViewById(R.id.tv_gy_shake);
        mTvGzSke = (TextView)findViewById(R.id.tv_gz_shake);

        mBtStart.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "startClick startFlag " + startFlag);
                if(!startFlag) {
                    startFlag = true;
                    mShakeThread = new DataShakeRunnable();
                    mShakeThread.start();
                }
            }
        });
        // The box is checked before its listener is attached, so no callback fires and
        // isDeleteFile is assigned directly to match it.
        mCkDeleteFile.setChecked(true);
        isDeleteFile = true;
        mCkDeleteFile.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isDeleteFile = isChecked;
            }
        });
    }

    private void display(double gxStd,double gyStd, double gzStd, double gxSke, double gySke, double gzSke){
        LogUtil.d(TAG, "display ");
        // The values are multiplied by this factor for the mdps labels. For example, a standard
        // deviation of 0.002 becomes 114.59 mdps, which is below 150 and so green. A range of 0.02
        // becomes 1145.95 mdps, which is not below 1145 and so red.
        double grd2mdps = 57297.47;
        double gxStd_mdps = gxStd * grd2mdps;
        double gyStd_mdps = gyStd * grd2mdps;
        double gzStd_mdps = gzStd * grd2mdps;
        double gxSke_mdps = gxSke * grd2mdps;
        double gySke_mdps = gySke * grd2mdps;
        double gzSke_mdps = gzSke * grd2mdps;
        mTvGxStd.setText("GX:"+String.format("%.2f", gxStd_mdps)+" mdps");
        mTvGyStd.setText("GY:"+String.format("%.2f", gyStd_mdps)+" mdps");
        mTvGzStd.setText("GZ:"+String.format("%.2f", gzStd_mdps)+" mdps");
        mTvGxSke.setText("GX:"+String.format("%.2f", gxSke_mdps)+" mdps");
        mTvGySke.setText("GY:"+String.format("%.2f", gySke_mdps)+" mdps");
        mTvGzSke.setText("GZ:"+String.format("%.2f", gzSke_mdps)+" mdps");
        mTvGxStd.setTextColor(getResources().getColor(gxStd_mdps < STD_DEVIATION ? R.color.green : R.color.red));
        mTvGyStd.setTextColor(getResources().getColor(gyStd_mdps < STD_DEVIATION ? R.color.green : R.color.red));
        mTvGzStd.setTextColor(getResources().getColor(gzStd_mdps < STD_DEVIATION ? R.color.green : R.color.red));
        mTvGxSke.setTextColor(getResources().getColor(gxSke_mdps < MAX_MIN_VALUE ? R.color.green : R.color.red));
        mTvGySke.setTextColor(getResources().getColor(gySke_mdps < MAX_MIN_VALUE ? R.color.green : R.color.red));
        mTvGzSke.setTextColor(getResources().getColor(gzSke_mdps < MAX_MIN_VALUE ? R.color.green : R.color.red));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gyroscope_shake_test_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Every event is stored until the target count is reached; after that events are only
        // logged. Values are widened from float to double. A count refresh is queued 150 ms ahead
        // only when none is pending, so the on-screen count and the sample log line update at most
        // about once per 150 ms, however fast events arrive.
        gyoSensorListerner = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if(gyocounts < GYO_TOTAL_COUNTS){
                    if(!mHandler.hasMessages(MSG_UPDATE_COUNT)) {
                        LogUtil.i(TAG, "TYPE_GYROSCOPE:" + sensorEvent.values[0] + "," + sensorEvent.values[1] + "," + sensorEvent.values[2]);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNT, 150);
                    }
                    gyocounts ++;
                    gyoDataX.add((double) sensorEvent.values[0]);
                    gyoDataY.add((double) sensorEvent.values[1]);
                    gyoDataZ.add((double) sensorEvent.values[2]);
                }else{
                    LogUtil.d(TAG, "gyo data collect end!!!");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };
        // Created after the listener but before any run can register it, since onSensorChanged
        // dereferences mHandler. It is constructed without a looper argument on the main thread,
        // so handleMessage runs there.
        mHandler = new MessageHandler();
    }

    /**
     * Worker for one run. It sleeps in one-second steps until the count target is met, so results
     * can appear up to a second after the last sample.
     */
    class DataShakeRunnable extends Thread{
        @Override
        public void run() {
            try{
                mHandler.obtainMessage(MSG_SHOW_DIAG).sendToTarget();
                // Registration happens here rather than in onCreate, so samples are taken only
                // during a run; resetData unregisters the listener.
                mSensorManager.registerListener(gyoSensorListerner, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
                // An interrupt from onDestroy makes sleep throw, which jumps to the catch and then
                // to the reset and dialog close below.
                while(gyocounts < GYO_TOTAL_COUNTS){
                    LogUtil.d(TAG, "in check thread, still collect");
                    Thread.sleep(1000);
                }
                LogUtil.d(TAG, "in check thread, collect finished");

                // The raw rows must be written before the de-duplication below shrinks the lists,
                // since writeVectorToFile reads exactly GYO_TOTAL_COUNTS entries per axis.
                writeToFile("GyrDataCollection:\n");
                writeVectorToFile(gyoDataX, gyoDataY, gyoDataZ);

                // Average and variance are taken over all samples, before duplicates are dropped.
                double gyoDataXAverage = getAverageDouble(gyoDataX);
                double gyoDataYAverage = getAverageDouble(gyoDataY);
                double gyoDataZAverage = getAverageDouble(gyoDataZ);
                double gyoDataXVariance = getVarianceDouble(gyoDataX);
                double gyoDataYVariance = getVarianceDouble(gyoDataY);
                double gyoDataZVariance = getVarianceDouble(gyoDataZ);
                // Passing each list through a HashSet keeps one copy of each distinct value. After
                // sorting, the first and last entries are the min and max, which is all the later
                // code reads from these lists.
                Set<Double> tempHashSet = new HashSet<Double>();
                tempHashSet.addAll(gyoDataX);
                gyoDataX.clear();
                gyoDataX.addAll(tempHashSet);
                tempHashSet.clear();
                tempHashSet.addAll(gyoDataY);
                gyoDataY.clear();
                gyoDataY.addAll(tempHashSet);
                tempHashSet.clear();
                tempHashSet.addAll(gyoDataZ);
                gyoDataZ.clear();
                gyoDataZ.addAll(tempHashSet);
                tempHashSet.clear();

                Collections.sort(gyoDataX);
                Collections.sort(gyoDataY);
                Collections.sort(gyoDataZ);
                // The figure under the Variance label is the square root of the variance, the same
                // standard deviation sent to the screen. Range is last minus first of the sorted
                // distinct values; for example, readings -0.01, 0.0 and 0.01 give a range of 0.02.
                String result = "GyrX\nMax: " + gyoDataX.get(gyoDataX.size() - 1) + "\nMin: " + gyoDataX.get(0)
                        + "\nAverage: " + gyoDataXAverage + "\nVariance: " + Math.sqrt(gyoDataXVariance)
                        + "\nRange: " + (gyoDataX.get(gyoDataX.size() - 1) - gyoDataX.get(0)) + "\n"
                        + "GyrY\nMax: " + gyoDataY.get(gyoDataY.size() - 1) + "\nMin: " + gyoDataY.get(0)
                        + "\nAverage: " + gyoDataYAverage + "\nVariance: " + Math.sqrt(gyoDataYVariance)
                        + "\nRange: " + (gyoDataY.get(gyoDataY.size() - 1) - gyoDataY.get(0)) + "\n"
                        + "GyrZ" + "\nMax: " + gyoDataZ.get(gyoDataZ.size() - 1) + "\nMin: " + gyoDataZ.get(0)
                        + "\nAverage: " + gyoDataZAverage + "\nVariance: " + Math.sqrt(gyoDataZVariance)
                        + "\nRange: " + (gyoDataZ.get(gyoDataZ.size() - 1) - gyoDataZ.get(0)) + "\n";
                writeToFile(result);
                // The end time is written as unpadded hour:minute:second:millisecond fields, for
                // example 9:5:3:42.
                Calendar c = Calendar.getInstance();
                String current_time = " " + c.get(java.util.Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE)
                        + ":" + c.get(Calendar.SECOND) + ":" + c.get(Calendar.MILLISECOND);
                writeToFile("end this collect at " + current_time + "\n");


                double gxStd = Math.sqrt(gyoDataXVariance);
                double gyStd = Math.sqrt(gyoDataYVariance);
                double gzStd = Math.sqrt(gyoDataZVariance);
                double gxShake =  gyoDataX.get(gyoDataX.size() - 1) - gyoDataX.get(0);
                double gyShake =  gyoDataY.get(gyoDataY.size() - 1) - gyoDataY.get(0);
                double gzShake =  gyoDataZ.get(gyoDataZ.size() - 1) - gyoDataZ.get(0);
                // The six results travel as one comma-joined string. A Double's text form contains
                // no comma, so MessageHandler's split gets exactly six fields.
                Message msg = mHandler.obtainMessage(MSG_UPDATE_VALUE);
                msg.obj = gxStd+","+gyStd+","+gzStd+","+gxShake+","+gyShake+","+gzShake;
                mHandler.sendMessage(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
            // This runs after success or after any caught Exception. That resets the counter,
            // lists, start flag and listener registration, and asks for the dialog to close.
            resetData();
            mHandler.obtainMessage(MSG_CLOSE_DIAG).sendToTarget();

        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "Destroy");
        // All steps share one try, so a failure in one skips the rest, while super.onDestroy still
        // runs.
        try {
            if(isDeleteFile)
                deleteShakeDataFile();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if(mShakeThread != null){
                mShakeThread.interrupt();
                mShakeThread = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Zeroing gyocounts lets the listener store samples again and makes the next worker loop wait
     * for a fresh 2000; clearing startFlag re-enables Start.
     */
    private void resetData() {
        gyocounts = 0;
        startFlag = false;
        gyoDataX.clear();
        gyoDataY.clear();
        gyoDataZ.clear();
        try{
            mSensorManager.unregisterListener(gyoSensorListerner);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Float counterpart of getVarianceDouble over an array, using the same E(X^2) minus E(X)^2
     * form; an empty array gives 0/0, which is NaN.
     */
    public static float variance(float[] x) {
        float sum = 0.0f;
        float square_sum = 0.0f;
        for (int i = 0; i < x.length; i++) {
            sum +=x[i];
            square_sum += x[i] * x[i];
        }
        float mean_of_square = square_sum/x.length;
        float mean = sum / x.length;
        float variance = mean_of_square - mean * mean;
        return variance;
    }

    /**
     * Arithmetic mean in float; an empty array gives NaN.
     */
    public static float average(float[] x) {
        float sum = 0.0f;

        for (int i = 0; i < x.length; i++) {
            sum += x[i];
        }
        float mean = sum / x.length;
        return mean;
    }

    /**
     * This sums into an int, so each compound add truncates toward zero, and the final division is
     * integer division. For 1.5 and 2.5 the sum goes to 1, then 3, and the result is 1. An empty
     * list throws ArithmeticException at the first division by zero.
     */
    private int getAverage(ArrayList<Float> dataList){
        int sum = 0;
        for (int i = 0; i < dataList.size(); i++){
            LogUtil.d(TAG, "the value is " + String.valueOf(dataList.get(i)));
            sum += dataList.get(i);
        }
        LogUtil.d(TAG, "the average is " + (sum/dataList.size()));
        return sum/dataList.size();
    }

    /**
     * Float mean of the list; an empty list gives NaN rather than throwing.
     */
    private float getAverageFloat(ArrayList<Float> dataList){
        float sum = 0;
        for (int i = 0; i < dataList.size(); i++){
            sum += dataList.get(i);
        }
        LogUtil.d(TAG, "the average is " + (sum/dataList.size()));
        return sum/dataList.size();
    }

    /**
     * Double mean used by the worker; an empty list yields NaN.
     */
    private double getAverageDouble(ArrayList<Double> dataList){
        double sum = 0;
        for (int i = 0; i < dataList.size(); i++){
            sum += dataList.get(i);
        }
        LogUtil.d(TAG, "the average is " + (sum/dataList.size()));
        return sum/dataList.size();
    }



    //return the variance, E(X^2) - E(X)^2
    private static double getVarianceDouble(ArrayList<Double> dataList){
        // For 1.0 and 3.0 the mean of squares is 5.0 and the squared mean is 4.0, giving a
        // variance of 1.0. The result is printed to standard output as well as returned.
        double sum = 0;
        double square_sum = 0;
        double temp_value;
        for (int i = 0; i < dataList.size(); i++){
            temp_value = dataList.get(i);
            sum += temp_value;
            square_sum += temp_value * temp_value;
        }
        double mean_of_square = square_sum/dataList.size();
        double mean = sum/dataList.size();
        double variance = mean_of_square - mean*mean;
        System.out.println("Double E(square) = "+ mean_of_square +", E's square = "+ mean * mean+ ", variance = "+ variance);
        return variance;
    }


    private float getVariance(ArrayList<Float> dataList){
        //Expection of variance = E(X^2) - E(X)^2
        float sum = 0;
        // Float version of the same formula over a list, logged through LogUtil; an empty list
        // gives NaN.
        float square_sum = 0;
        float temp_value;
        for (int i = 0; i < dataList.size(); i++){
            temp_value = dataList.get(i);
            sum += temp_value;
            square_sum += temp_value * temp_value;
        }
        float mean_of_square = square_sum/dataList.size();
        float mean = sum/dataList.size();
        float variance = mean_of_square - mean * mean;
        LogUtil.d(TAG, "the variance is " + variance);
        return variance;
    }

    /**
     * Removes the report file only while external storage is mounted; the result of delete is not
     * checked.
     */
    private void deleteShakeDataFile() {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            //get file path
            File myfile = new File(sdCardDir.getAbsolutePath() + FILE_NAME);

            if(myfile.exists())
                myfile.delete();
        }
    }

    /**
     * Each call opens the file, appends one string and closes it. The first branch creates a
     * missing file and the second appends to an existing one, so consecutive calls build one
     * report. When storage is not mounted nothing is written, and exceptions are printed and
     * swallowed.
     */
    private void writeToFile(String inputNewData){
        LogUtil.d(TAG, "new data is " + inputNewData);
        FileOutputStream fop = null;
        File myFile;
        OutputStreamWriter writer = null;
        StringBuffer reportBuf = new StringBuffer();

        try {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state))
            {
                File sdCardDir = Environment.getExternalStorageDirectory();
                //get file path
                myFile = new File(sdCardDir.getAbsolutePath() + FILE_NAME);
                if(!myFile.exists())
                {
                    fop = new FileOutputStream(myFile);
                    writer = new OutputStreamWriter(fop, "UTF-8");
                    reportBuf.append(inputNewData);
                    writer.append(reportBuf);
                    writer.close();
                }
                else
                {
                    fop = new FileOutputStream(myFile, true);
                    writer = new OutputStreamWriter(fop, "UTF-8");
                    reportBuf.append(inputNewData);
                    writer.append(reportBuf);
                    writer.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one CSV row of x,y,z per sample index. The buffer goes to the writer whenever i is a
     * multiple of 100: at i = 0 it holds one row, at i = 100 it holds rows 1 to 100, and rows 1901
     * to 1999 are left for the final append after the loop.
     */
    private void writeVectorToFile(ArrayList<Double> accedataX, ArrayList<Double> accedataY, ArrayList<Double> accedataZ){

        FileOutputStream fop = null;
        File myFile;
        OutputStreamWriter writer = null;
        String reportBuf = "";

        try {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state))
            {
                File sdCardDir = Environment.getExternalStorageDirectory();
                //get file path

                myFile = new File(sdCardDir.getAbsolutePath() + FILE_NAME);

                if(!myFile.exists())
                {
                    fop = new FileOutputStream(myFile);
                }
                else
                    fop = new FileOutputStream(myFile, true);

                writer = new OutputStreamWriter(fop, "UTF-8");

                for(int i = 0; i < GYO_TOTAL_COUNTS; i++) {
                    reportBuf =  reportBuf + String.valueOf(accedataX.get(i)) + "," + String.valueOf(accedataY.get(i)) + "," +
                            String.valueOf(accedataZ.get(i)) + "\n";
                    if(i % 100 == 0) {
                        writer.append(reportBuf);
                        reportBuf = "";
                    }
                }
                if (reportBuf != null && reportBuf.length() > 0) {
                    writer.append(reportBuf);
                }
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Both streams are closed here whether or not writing succeeded.
            AppFeature.closeQuietly(fop);
            AppFeature.closeQuietly(writer);
        }
    }

    /**
     * Runs on the main thread, so all view and dialog changes from the worker and the sensor
     * callback go through it.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_DIAG) {
                // The null check stops a second dialog from being stacked. The dialog cannot be
                // cancelled, so it stays until MSG_CLOSE_DIAG or onDestroy dismisses it.
                if(mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(GyroscopeShakeTest.this);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setTitle("Collecting data ...");
                    mProgressDialog.setMessage("Please waite");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                mBtStart.setText("stop");
            } else if (msg.what == MSG_CLOSE_DIAG){
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                mBtStart.setText("start");
            }else if(msg.what == MSG_UPDATE_VALUE){
                // Payloads that are null or do not split into six fields are ignored rather than
                // displayed.
                if(msg.obj == null)
                    return;
                String[] valueList = ((String)msg.obj).split(",");
                if(valueList == null || valueList.length != 6)
                    return;
                Double gxStd = Double.valueOf(valueList[0]);
                Double gyStd = Double.valueOf(valueList[1]);
                Double gzStd = Double.valueOf(valueList[2]);
                Double gxSke = Double.valueOf(valueList[3]);
                Double gySke = Double.valueOf(valueList[4]);
                Double gzSke = Double.valueOf(valueList[5]);
                display(gxStd, gyStd, gzStd, gxSke, gySke, gzSke);
            }else if(msg.what == MSG_UPDATE_COUNT){
                // Progress replaces all six result labels with the current sample count; display
                // overwrites them when the results arrive.
                mTvGxStd.setText("GX:collocted "+gyocounts);
                mTvGyStd.setText("GY:collocted "+gyocounts);
                mTvGzStd.setText("GZ:collocted "+gyocounts);
                mTvGxSke.setText("GX:collocted "+gyocounts);
                mTvGySke.setText("GY:collocted "+gyocounts);
                mTvGzSke.setText("GZ:collocted "+gyocounts);

            }
        }
    }
}
