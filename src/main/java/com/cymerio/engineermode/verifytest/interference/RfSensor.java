/*
 * Accumulates per-axis minimum, maximum and running sum of x/y/z samples fed through
 * checkShakeValue, and on each setShakeBaseValue call freezes them into a 3x3 snapshot of max, min
 * and mean per axis before resetting. The first three snapshots are kept as bases and written to
 * sensor_shake_data.txt on external storage. Later snapshots are compared row by row against the
 * third base through the relative deviation of max and min, and each result line is appended to
 * the same file. The caller drives timing with setStartTime, setCurrentTime and checkTimeOut, and
 * currentTime also timestamps every file line.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.os.Environment;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RfSensor {
    private static final String TAG = "RfSensor";
    private static final String FILE_NAME = "/sensor_shake_data.txt";
    /**
     * Running statistics for the current sampling window, cleared by init after each snapshot.
     */
    private float xMax;
    private float xMin;
    private float xAll;
    private float yMax;
    private float yMin;
    private float yAll;
    private float zMax;
    private float zMin;
    private float zAll;
    /**
     * Base snapshots with rows x, y, z and columns max, min, mean; they stay all zero until the
     * matching setShakeBaseValue call fills them.
     */
    private float[][] SHAKEBASE_1 = new float[][] {
            {
                    0, 0, 0
            }, {
                    0, 0, 0
            }, {
                    0, 0, 0
            }
    };
    private float[][] SHAKEBASE_2 = new float[][] {
            {
                    0, 0, 0
            }, {
                    0, 0, 0
            }, {
                    0, 0, 0
            }
    };
    private float[][] SHAKEBASE_3 = new float[][] {
            {
                    0, 0, 0
            }, {
                    0, 0, 0
            }, {
                    0, 0, 0
            }
    };
    private float[][] SHAKEBASE_TEMP = new float[][] {
            {
                    0, 0, 0
            }, {
                    0, 0, 0
            }, {
                    0, 0, 0
            }
    };
    /**
     * Results of the last checkShakePercalib call, read back by setShakeBaseValue for its file
     * line; -1 before any comparison.
     */
    private float deviationMax = -1;
    private float deviationMin = -1;
    private float eventConut;
    private long enterTime;
    private long currentTime;
    private String mType;
    /**
     * times_in_ten counts samples since the last init and is the divisor for the mean;
     * times_per_ten counts snapshots, is left alone by init and selects which slot a snapshot
     * fills.
     */
    private int times_in_ten;
    private int times_per_ten;

    /**
     * mType labels every log and file line so several instances can share one output file.
     */
    public RfSensor(String type) {
        init();
        eventConut = 0;
        enterTime = 0;
        currentTime = 0;
        mType = type;
        times_per_ten = 0;
    }

    /**
     * Resets the window statistics and sample count but not times_per_ten, so snapshot numbering
     * carries on across windows.
     */
    public void init() {
        xMax = 0;
        xMin = 0;
        xAll = 0;
        yMax = 0;
        yMin = 0;
        yAll = 0;
        zMax = 0;
        zMin = 0;
        zAll = 0;
        times_in_ten = 0;
    }

    public void setStartTime(long time) {
        enterTime = time;
    }

    public void setCurrentTime(long time) {
        currentTime = time;
    }

    /**
     * True only when strictly more than timeout has passed since enterTime, and then re-arms by
     * moving enterTime forward; e.g. enter 0, current 10001, timeout 10000 returns true and sets
     * enterTime to 10001. setCurrentTime has to be called first for a fresh reading.
     */
    public boolean checkTimeOut(long timeout) {
        if ((currentTime - enterTime) > timeout) {
            enterTime = currentTime;
            return true;
        }
        return false;
    }

    public String getLongToDate(long time) {
        Date date = new Date(time);
        // A new formatter per call, using the device's default time zone and locale.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sd.format(date);
    }

    /**
     * Returns false only when the outer lengths or any row lengths differ; otherwise each row's
     * 1.5x max and 0.5x min bounds and relative differences go to the log, and the result is true.
     */
    public boolean checkShakeCoupleGroups(float[][] groupbase, float[][] grouptemp) {
        if (groupbase.length != grouptemp.length) {
            LogUtil.d(TAG, "groupbase and grouptemp not match length");
            return false;
        } else {
            for (int m = 0; m < groupbase.length; m++) {
                if (groupbase[m].length != grouptemp[m].length) {
                    LogUtil.d(TAG, "groupbase and grouptemp not match length");
                    return false;
                }
            }

        }
        for (int m = 0; m < groupbase.length; m++) {
            LogUtil.d(TAG, "mType:" + mType + "  two calib value is not match ,MAX:base*1.5("
                    + groupbase[m][0] * 1.5 + ")<temp(" + grouptemp[m][0] + "),xishu:"
                    + (groupbase[m][0] - grouptemp[m][0]) / groupbase[m][0]);
            LogUtil.d(TAG, "mType:" + mType + "  two calib value is not match ,MIN:base*0.5("
                    + groupbase[m][1] * 0.5 + ")>temp(" + grouptemp[m][1] + "),xishu:"
                    + (groupbase[m][1] - grouptemp[m][1]) / groupbase[m][1]);
        }

        return true;
    }

    /**
     * For column 0 (max) and column 1 (min), relative deviation is (larger - smaller) / larger;
     * e.g. base max 2.0 and sample max 1.5 give (2.0-1.5)/2.0 = 0.25, stored in deviationMax.
     */
    public boolean checkShakePercalib(float[] calibBase, float[] calibtemp) {
        deviationMax = -1;
        float coef_max = 0;
        float coef_min = 0;
        float coef_diff = 0;
        // These paired comparisons only pick which of the two values is larger and which is
        // smaller.
        if (calibBase[0] > calibtemp[0]) {
            coef_max = calibBase[0];
        } else {
            coef_max = calibtemp[0];
        }
        if (calibBase[0] > calibtemp[0]) {
            coef_min = calibtemp[0];
        } else {
            coef_min = calibBase[0];
        }
        coef_diff = coef_max - coef_min;

        deviationMax = coef_diff / coef_max;
        LogUtil.d(TAG, "mType:" + mType + " caliCoef_Max:" + deviationMax);

        deviationMin = -1;
        float coef_max_m = 0;
        float coef_min_m = 0;
        float coef_diff_m = 0;
        if (calibBase[1] > calibtemp[1]) {
            coef_max_m = calibBase[1];
        } else {
            coef_max_m = calibtemp[1];
        }
        if (calibBase[1] > calibtemp[1]) {
            coef_min_m = calibtemp[1];
        } else {
            coef_min_m = calibBase[1];
        }
        coef_diff_m = coef_max_m - coef_min_m;

        deviationMin = coef_diff_m / coef_max_m;
        LogUtil.d(TAG, "mType:" + mType + " caliCoef_Min:" + deviationMin);

        return true;
    }

    public int getTimes_per_ten() {
        return times_per_ten;
    }

    public boolean setShakeBaseValue() {
        // The pre-increment makes the first call count as 1, so calls one to three fill
        // SHAKEBASE_1 to SHAKEBASE_3.
        if (++times_per_ten == 1) {
            LogUtil.d(TAG, "mType:" + mType + ",setShakeBaseValue  times_per_ten:" + times_per_ten
                    + "  times_in_ten :" + times_in_ten);

            // Mean is sum over sample count, e.g. xAll 12.0 over 4 samples gives 3.0; with no
            // samples since init the float division yields NaN.
            SHAKEBASE_1 = new float[][] {
                    {
                            xMax, xMin, xAll / times_in_ten
                    }, {
                            yMax, yMin, yAll / times_in_ten
                    }, {
                            zMax, zMin, zAll / times_in_ten
                    }
            };
            // Reset only after the snapshot is built, since init zeroes the very fields it reads.
            init();
            for (int m = 0; m < SHAKEBASE_1.length; m++) {
                writeToFile(getLongToDate(currentTime) + " " + mType + " event[" + m + "]:"
                        + SHAKEBASE_1[m][0] + " " + SHAKEBASE_1[m][1] + " " + SHAKEBASE_1[m][2]);
            }
            // A blank line separates snapshot groups in the file.
            writeToFile("");
        } else if (times_per_ten == 2) {
            LogUtil.d(TAG, "mType:" + mType + ",setShakeBaseValue  times_per_ten:" + times_per_ten
                    + "  times_in_ten :" + times_in_ten);

            SHAKEBASE_2 = new float[][] {
                    {
                            xMax, xMin, xAll / times_in_ten
                    }, {
                            yMax, yMin, yAll / times_in_ten
                    }, {
                            zMax, zMin, zAll / times_in_ten
                    }
            };
            init();
            for (int m = 0; m < SHAKEBASE_2.length; m++) {
                writeToFile(getLongToDate(currentTime) + " " + mType + " event[" + m + "]:"
                        + SHAKEBASE_2[m][0] + " " + SHAKEBASE_2[m][1] + " " + SHAKEBASE_2[m][2]);
            }
            writeToFile("");
        } else if (times_per_ten == 3) {
            LogUtil.d(TAG, "mType:" + mType + ",setShakeBaseValue  times_per_ten:" + times_per_ten
                    + "  times_in_ten :" + times_in_ten);

            SHAKEBASE_3 = new float[][] {
                    {
                            xMax, xMin, xAll / times_in_ten
                    }, {
                            yMax, yMin, yAll / times_in_ten
                    }, {
                            zMax, zMin, zAll / times_in_ten
                    }
            };
            init();
            for (int m = 0; m < SHAKEBASE_3.length; m++) {
                writeToFile(getLongToDate(currentTime) + " " + mType + " event[" + m + "]:"
                        + SHAKEBASE_3[m][0] + " " + SHAKEBASE_3[m][1] + " " + SHAKEBASE_3[m][2]);
            }
            writeToFile("");
        } else {
            // Every call from the fourth on builds a temporary snapshot to compare rather than a
            // base.
            SHAKEBASE_TEMP = new float[][] {
                    {
                            xMax, xMin, xAll / times_in_ten
                    }, {
                            yMax, yMin, yAll / times_in_ten
                    }, {
                            zMax, zMin, zAll / times_in_ten
                    }
            };
            init();

            // compare each axis except the last against the third base sample
            int m = 0;
            for (m = 0; m < SHAKEBASE_TEMP.length; m++) {
                if (m == SHAKEBASE_TEMP.length - 1) {
                    // The last row is written as a raw snapshot without a PASS or NG verdict, then
                    // the loop ends.
                    writeToFile(getLongToDate(currentTime) + " " + mType + " event[" + m + "]:"
                            + SHAKEBASE_TEMP[m][0] + " " + SHAKEBASE_TEMP[m][1] + " "
                            + SHAKEBASE_TEMP[m][2]);
                    break;
                }
                LogUtil.d(TAG, "setShakeBaseValue " + mType + " event[" + m + "]:"
                        + SHAKEBASE_TEMP[m][0] + " " + SHAKEBASE_TEMP[m][1] + " "
                        + SHAKEBASE_TEMP[m][2]);
                // On NG the method returns false at once, so rows after the failing one are not
                // written.
                if (!checkShakePercalib(SHAKEBASE_3[m], SHAKEBASE_TEMP[m])) {
                    writeToFile(getLongToDate(currentTime) + " " + mType + " event[" + m
                            + "]: coefMax:" + deviationMax + " coefMin:" + deviationMin
                            + SHAKEBASE_TEMP[m][0] + " " + SHAKEBASE_TEMP[m][1] + " "
                            + SHAKEBASE_TEMP[m][2] + "  NG");
                    return false;
                }
                writeToFile(getLongToDate(currentTime) + " " + mType + " event[" + m
                        + "]: coefMax:" + deviationMax + " coefMin:" + deviationMin
                        + SHAKEBASE_TEMP[m][0] + " " + SHAKEBASE_TEMP[m][1] + " "
                        + SHAKEBASE_TEMP[m][2] + " PASS");
            }

        }

        return true;

    }

    /**
     * Writes only when external storage is mounted; the first call creates the file and later
     * calls append, each adding data plus a newline. Exceptions are printed and swallowed, so a
     * failed write does not interrupt sampling.
     */
    private void writeToFile(String data) {
        LogUtil.e(TAG, "new data is " + data);
        StringBuffer result = new StringBuffer();
        try {
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                File myFile = new File(sdcardDir.getAbsolutePath() + FILE_NAME);
                // open file to record temp result
                if (!myFile.exists()) {
                    FileOutputStream fop = new FileOutputStream(myFile);
                    OutputStreamWriter writer = new OutputStreamWriter(fop, "UTF-8");
                    result.append(data + "\n");
                    writer.append(result);
                    // Closing the OutputStreamWriter flushes it and also closes the underlying
                    // FileOutputStream.
                    writer.close();
                } else {
                    FileOutputStream fop = new FileOutputStream(myFile, true);
                    OutputStreamWriter writer = new OutputStreamWriter(fop, "UTF-8");
                    result.append(data + "\n");
                    writer.append(result);
                    writer.close();
                }

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Example: samples 0.3, -0.1, 0.5 on x give xMin 0.3 then -0.1, xMax 0.3 then 0.5, and xAll
     * 0.7; a minimum of exactly 0 counts as unset and is replaced by the next sample.
     */
    public void checkShakeValue(float x, float y, float z) {
        if (xMin == 0)
            xMin = x;
        if (xMin > x) {
            xMin = x;
        }
        // The first sample of a window always seeds the maximum, so a stale or negative maximum is
        // not carried over.
        if (times_in_ten == 0 || xMax < x) {
            xMax = x;
        }
        xAll += x;

        if (yMin == 0)
            yMin = y;
        if (yMin > y) {
            yMin = y;
        }
        if (times_in_ten == 0 || yMax < y) {
            yMax = y;
        }
        yAll += y;

        if (zMin == 0)
            zMin = z;
        if (zMin > z) {
            zMin = z;
        }
        if (times_in_ten == 0 || zMax < z) {
            zMax = z;
        }
        zAll += z;

        // eventConut is the lifetime total and is not reset by init, while times_in_ten is the
        // per-window count used for the mean.
        eventConut++;
        times_in_ten++;
    }
}
