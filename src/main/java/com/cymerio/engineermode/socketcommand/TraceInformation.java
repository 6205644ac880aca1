/*
 * Handles the trace_information socket commands over a line-based record file in the recovery
 * cache, where each kept line is a record number starting with A or B. Mode 0 reports whether a
 * number is stored, or whether any is for "isExist". Mode 2 deletes one number or the whole file.
 * Mode 1 validates and appends a new number, then shows it through TraceInfoService, starting the
 * service if it has no instance or otherwise updating the live instance's position. Every mode
 * checks the number format first, and file writes are serialized on a per-instance lock.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.Intent;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.TraceInfoService;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceInformation {
    private static final String TAG = "TraceInformation";
    Context mContext;
    /**
     * Per-instance lock around file writes; it does not order writes made through separate
     * instances.
     */
    private final Object mObject;
    Intent intent;
    public static final String srcPath = "/cache/recovery/last_saveInfo";

    public TraceInformation(Context context) {
        mContext = context;
        mObject = new Object();
        // The intent is built once and reused, so extras put on it by earlier calls remain on it.
        intent = new Intent(mContext,
                com.cymerio.engineermode.TraceInfoService.class);
    }

    /**
     * Modes 0 and 2 answer "1" or "0", and mode 1 answers "ok" or "error"; a message matching none
     * of the three modes gets "0".
     */
    public String command(String msg) {
        String resp = "0";
        LogUtil.d(TAG, "msg: " + msg);
        if (msg.contains("trace_information 0")) {
            String[] strings = msg.split(" ");
            // The third space-separated token is the argument, e.g. "trace_information 0
            // A123456781234" yields "A123456781234".
            String action = strings.length > 2 ? strings[2] : null;
            if (action == null) {
                LogUtil.d(TAG, "action is null!");
                return resp;
            } else {
                if (!judgeCorrectionOfInfoNumber(action)) {
                    return resp;
                }
                if (isInfoNumberExist(action)) {
                    resp = "1";
                }
            }
        } else if (msg.contains("trace_information 2")) {
            String[] strings = msg.split(" ");
            String action = strings.length > 2 ? strings[2] : null;
            LogUtil.d(TAG, "action: " + action);
            if (action == null) {
                LogUtil.d(TAG, "action is null!");
                return resp;
            } else {
                if (!judgeCorrectionOfInfoNumber(action)) {
                    return resp;
                }
                if (deleteInfoNumber(action)) {
                    resp = "1";
                }
            }
        } else if (msg.contains("trace_information 1")) {
            String[] strings = msg.split(" ");
            String infoNumber = strings.length > 2 ? strings[2] : null;
            String showPosition = strings.length > 3 ? strings[3] : null;
            if (infoNumber == null || showPosition == null) {
                LogUtil.d(TAG, "Wrong parameters!");
                return "error";
            } else {
                if (!judgeCorrectionOfInfoNumber(infoNumber)) {
                    return "error";
                }
                // A number already on file returns "ok" without appending it again or showing it.
                if (isInfoNumberExist(infoNumber)) {
                    return "ok";
                }
                backupInfoNumber(infoNumber);
                // With no running service instance, the position travels as an intent extra;
                // otherwise it is written straight into the live instance's field.
                if (TraceInfoService.mInstance == null) {
                    intent.putExtra("from", "TraceInformation");
                    intent.putExtra("showPosition", showPosition);
                    mContext.startService(intent);
                } else {
                    TraceInfoService.mInstance.showPosition = showPosition;
                }
                resp = "ok";
            }
        }
        LogUtil.d(TAG, "resp: " + resp);
        return resp;
    }

    /**
     * Appends the number as a new line; the file contents read beforehand are only logged.
     */
    private void backupInfoNumber(String infoNumber) {
        BufferedWriter bw = null;
        String infoResult = AppFeature.readFileByMutilLine(srcPath);
        LogUtil.d(TAG, "infoResult: " + infoResult);

        try {
            synchronized (mObject) {
                bw = new BufferedWriter(new FileWriter(srcPath, true));
                bw.write(infoNumber + "\n");
                bw.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(bw);
        }
    }

    /**
     * Only lines starting with A or B count. "isExist" matches the first such line, so it is true
     * whenever any record is stored; any other action needs an exact line match.
     */
    public static boolean isInfoNumberExist(String action) {
        String infoResult = AppFeature.readFileByMutilLine(srcPath);
        LogUtil.d(TAG, "infoResult: " + infoResult);
        String[] infos = infoResult.split("\n");
        for (String infoString : infos) {
            if (infoString.startsWith("A") || infoString.startsWith("B")) {
                if ("isExist".equals(action)) {
                    return true;
                }
                if (infoString.equals(action)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * "deleteAll" sends a shell removal through AppFeature and returns true regardless of outcome.
     * A number not on file also counts as deleted. Otherwise the file is truncated and rewritten
     * with every A or B line except exact matches, so duplicates go too and lines with other
     * prefixes are dropped.
     */
    private boolean deleteInfoNumber(String action) {
        if ("deleteAll".equals(action)) {
            AppFeature
                    .sendMessage("executeCmd rm -f /cache/recovery/last_saveInfo");
            return true;
        }
        if (!isInfoNumberExist(action)) {
            return true;
        }
        synchronized (mObject) {
            BufferedWriter bw = null;
            String infoResult = AppFeature.readFileByMutilLine(srcPath);
            LogUtil.d(TAG, "infoResult: " + infoResult);
            String[] infos = infoResult.split("\n");
            try {
                bw = new BufferedWriter(new FileWriter(srcPath));
                for (String info : infos) {
                    LogUtil.d(TAG, "info: " + info);
                    if ((info.startsWith("A") || info.startsWith("B"))
                            && !info.equals(action)) {
                        bw.write(info + "\n");
                        bw.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                AppFeature.closeQuietly(bw);
            }
            return true;
        }
    }

    /**
     * Accepts the two keywords as they are. Any other value must be 13 characters, start with A or
     * B, and end in four digits, and the middle eight characters are not checked. For example,
     * "BXXXXXXXX1234" passes and "A12345678abcd" fails on its suffix.
     */
    private boolean judgeCorrectionOfInfoNumber(String action) {
        if ("deleteAll".equals(action) || "isExist".equals(action)) {
            return true;
        }
        if (!(action.startsWith("A") || action.startsWith("B"))) {
            return false;
        }
        if (action.length() != 13) {
            LogUtil.d(TAG, "the " + action + " length is wrong, length = "
                    + action.length() + ", not 13");
            return false;
        }
        String subInfoNumber = action.substring(action.length() - 4);
        Pattern pattern = Pattern.compile("\\d{4}");
        Matcher matcher = pattern.matcher(subInfoNumber);
        if (!matcher.matches()) {
            LogUtil.d(TAG, "the last 4 are not numbers");
            return false;
        }
        return true;
    }
}
