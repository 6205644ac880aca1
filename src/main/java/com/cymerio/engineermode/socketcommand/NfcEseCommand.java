/*
 * Formats the embedded secure element on a background thread when it receives "nfc_ese". The
 * thread runs EseFormat with a script file and, only if that returns 0, writes a marker file and
 * deletes the script. A second path parses the cmd attributes of apdu elements from an XML file
 * and sends them all in one batch through SeCardSdk, returning 0 or a negative error code. The
 * constructor initialises SeCardSdk, so it must run before execute.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.text.TextUtils;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.nfc.Content;
import com.cymerio.engineermode.nfc.SeCardSdk;
import com.cymerio.engineermode.utils.LogUtil;
import com.vivo.ese.EseFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NfcEseCommand {

    private final static String TAG = "NfcEseCommand";

    /**
     * These negative codes are returned by execute and executeByLocalScript; 0 means success.
     */
    public static final int ERR_EXECUTE_FAIL = -102;
    public static final int ERR_NO_APDU = -105;
    /**
     * This script file is handed to EseFormat and deleted by createEseRecovery after a successful
     * run.
     */
    private static final String ESE_FORMAT_PATH = "/cache/recovery/last_eseformat";

    private Context mContext;
    private Thread mThread = null;
    private Runnable mTestRunnable = new Runnable() {

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            int ret = 0;
            // The mode passed to EseFormat is 1 by default and 2 when the product model string
            // contains any of the listed model codes.
            int isNormal = 1;
            if (AppFeature.getProductModel().contains("PD1938")
                    || AppFeature.getProductModel().contains("PD1962")
                    || AppFeature.getProductModel().contains("TD2006")
                    || AppFeature.getProductModel().contains("PD2046")
                    || AppFeature.getProductModel().contains("PD2047")) {
                isNormal = 2;
            }
            EseFormat.init(mContext.getApplicationContext());
            // Only a return value of 0 counts as success; any other value leaves the script file
            // and marker unchanged.
            ret = EseFormat.executeByScript(mContext, NfcEseCommand.ESE_FORMAT_PATH, isNormal);
            long endTime = System.currentTimeMillis();
            long runTime = endTime - startTime;
            LogUtil.d(TAG, String.format("eseformat time %d ms,ret %d", runTime, ret));
            if (ret == 0) {
                createEseRecovery();
            }
        }
    };

    public NfcEseCommand(Context context) {
        mContext = context;
        SeCardSdk.init(mContext);
    }

    public String command(String msg) {
        LogUtil.i(TAG, "msg = " + msg);
        if ("nfc_ese".equals(msg)) {
            // Each call starts a new thread and returns "ok" at once, before formatting finishes;
            // the outcome appears only in the log.
            mThread = new Thread(mTestRunnable);
            mThread.start();
            return "ok";
        }
        return "error";
    }

    /**
     * Ensures /cache/recovery exists, creates the empty marker file last_nfc_ese if it is absent,
     * then removes the format script. Any exception is printed and swallowed, so callers get no
     * failure signal.
     */
    public static void createEseRecovery() {
        LogUtil.d(TAG, "createEseRecovery()");
        try {
            File mFile = new File("/cache/recovery");
            if (!mFile.exists()) {
                boolean isok = mFile.mkdirs();
                LogUtil.d(TAG, "create dir /cache/recovery:" + isok);
            }
            mFile = new File("/cache/recovery/last_nfc_ese");
            if (!mFile.exists()) {
                boolean isok = mFile.createNewFile();
                LogUtil.d(TAG, "create file /cache/recovery/last_nfc_ese:" + isok);
            }
            mFile = new File(ESE_FORMAT_PATH);
            if (mFile.exists()) {
                mFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns ERR_NO_APDU when the file is missing, cannot be opened, or yields no commands. A
     * parse error that yields an empty list ends here too.
     */
    public int executeByLocalScript(String scriptPath) {
        int ret = 0;
        List<String> lsApdu = parseFromLocal(scriptPath);
        if (lsApdu != null && lsApdu.size() > 0) {
            ret = execute(lsApdu);
        } else {
            ret = ERR_NO_APDU;
        }

        return ret;
    }

    /**
     * All commands are added to one Content and sent in a single apduTransmit; content.isSucceed()
     * decides between 0 and ERR_EXECUTE_FAIL.
     */
    public int execute(List<String> lsApdu) {
        int ret = 0;

        Content content = new Content();
        for (String apdu : lsApdu) {
            content.addCommand(apdu);
        }
        SeCardSdk.apduTransmit(content);
        if (content.isSucceed()) {
            ret = 0;
        } else {
            ret = ERR_EXECUTE_FAIL;
        }

        return ret;
    }

    /**
     * Returns null if the file does not exist or cannot be opened; otherwise the reader is passed
     * on, and the parser closes it.
     */
    public List<String> parseFromLocal(String filePath) {
        InputStreamReader inStreamReader = null;
        File file = new File(filePath);

        if (file.exists()) {
            try {
                inStreamReader = new FileReader(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

        return parseFromInputStream(inStreamReader);
    }

    /**
     * Collects the cmd attribute of each apdu element when its end tag is reached. Duplicates are
     * dropped and first-seen order is kept, so apdu elements with cmd values "A", "A", "B" give
     * [A, B].
     */
    private List<String> parseFromInputStream(InputStreamReader inStreamReader) {
        if (inStreamReader == null) {
            return null;
        }
        List<String> lsApdu = new ArrayList<String>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(inStreamReader);
            // With namespace processing off, tag names are compared exactly as written in the
            // file.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            int eventType = XmlPullParser.START_DOCUMENT;
            String apduName = null;
            String tmpApdu = null;
            // getName returns null for text events; the "apdu".equals(...) comparisons handle that
            // case.
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                apduName = parser.getName();
                if (eventType == XmlPullParser.START_TAG && "apdu".equals(apduName)) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("cmd".equals(parser.getAttributeName(i))) {
                            tmpApdu = parser.getAttributeValue(i);
                            if (!TextUtils.isEmpty(tmpApdu)) {
                            }
                            break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && "apdu".equals(apduName)) {
                    if (!TextUtils.isEmpty(tmpApdu)) {
                        if (!lsApdu.contains(tmpApdu)) {
                            lsApdu.add(tmpApdu);
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inStreamReader != null) {
                try {
                    inStreamReader.close();
                } catch (IOException e) {
                }
            }
        }

        return lsApdu;
    }
}
