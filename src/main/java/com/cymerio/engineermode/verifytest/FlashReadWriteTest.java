/*
 * Runs a repeated copy, verify and delete stress test on the data folder or on /sdcard, in rounds
 * whose file count comes from free space. On start it posts a message that makes a worker thread
 * remove earlier test_copy files and rebuild both source files; after that the user picks a
 * location, then a round count. Each step is a message handled by DeleteHandler on the main
 * thread, which updates the UI and starts one short worker thread per file; that worker posts the
 * next step when its copy verifies or its delete returns. The fields count, cnt_copy, cnt_delete
 * and copyFlag carry progress between messages, and stopFlag makes the handler ignore every
 * message, so a stop or onDestroy ends the chain.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.StorageManagerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Flash read/write test
 * 
 */
public class FlashReadWriteTest extends Activity {

    private final String TAG = "FlashReadWriteTest";
    /**
     * Both stay null until a location is checked, and getMaxDataSize reads SRC_PATH, so it must
     * only run after that. DES_PATH is a prefix: a number and ".doc" are appended, giving for
     * example /sdcard/test_copy3.doc.
     */
    private String SRC_PATH;
    private String DES_PATH;
    /**
     * Ends in a slash because file names are appended directly. getMaxDataSize also matches it as
     * a substring of SRC_PATH to tell the two locations apart.
     */
    private String DATA_PATH = "/sdcard/engcore/";
    // number of files copied and deleted per round, derived from free space
    private long maxSize = 0;
    /**
     * Message codes for DeleteHandler. Senders call removeMessages before obtainMessage, so at
     * most one message of that code is pending.
     */
    private final int START_COPY_DELETE = 1001;
    private final int START_COPY_DELETE_ERROR = 1002;
    private final int START_COPY = 1003;
    private final int START_DELETE = 1004;
    private final int INITALIZE_TEST_FILE_AND_START_DELETE_LAST_COPY_FILE = 1005;
    private final int DELETE_LAST_COPY_FILE_COMPLETE = 1006;
    /**
     * Number of rounds; it stays 0 until a count button is checked.
     */
    private int TEST_COUNT = 0;
    /**
     * 1-based current round. asyncStartTestThread ends the run once it exceeds TEST_COUNT.
     */
    private int count = 1;
    /**
     * Also the number in the name of the file being copied. It is incremented before use, so the
     * first copy of a round is test_copy1.doc.
     */
    private int cnt_copy = 0;// keep count of file which already copied
    private int cnt_delete = 0;// keep count of file which already deleted
    private DeleteHandler mDeleteHandler;
    /**
     * When true, handleMessage returns at once, which drops pending messages and any later ones
     * posted by workers still running.
     */
    private boolean stopFlag = false;
    /**
     * True means the next round begins with its copy phase. It is false during the delete phase
     * and set true after cleanup and at the end of each round.
     */
    private boolean copyFlag = false;

    private TextView mTextView;
    private TextView mTextView_path;
    private TextView mTextView_count;
    private Button bFlash_test;

    private RadioGroup mRadioGroup;
    private RadioGroup mRadioGroup1;
    private RadioButton mRadioButton_data;
    private RadioButton mRadioButton_sdcard;
    private RadioButton mRadioButton_10;
    private RadioButton mRadioButton_100;
    private RadioButton mRadioButton_1000;
    private RadioButton mRadioButton_10000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.flash_read_and_write);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bFlash_test = (Button) findViewById(R.id.button_test);

        mDeleteHandler = new DeleteHandler();
        mTextView = (TextView) findViewById(R.id.text_test);
        mTextView_path = (TextView) findViewById(R.id.text_filepath);
        mTextView_count = (TextView) findViewById(R.id.text_count);
        
        mRadioGroup = (RadioGroup) findViewById(R.id.filepath);
        mRadioButton_data = (RadioButton) findViewById(R.id.data);
        mRadioButton_sdcard = (RadioButton) findViewById(R.id.sdcard);
        // The listener reads mRadioGroup1 and the count buttons, which are assigned further down.
        // It only runs on later checks, by which time they are set.
        mRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == mRadioButton_data.getId()) {
                    SRC_PATH = DATA_PATH + "test.doc";
                    DES_PATH = DATA_PATH + "test_copy";
                    mRadioGroup1.setEnabled(true);
                    mRadioButton_10.setEnabled(true);
                    mRadioButton_100.setEnabled(true);
                    mRadioButton_1000.setEnabled(true);
                    mRadioButton_10000.setEnabled(true);
                    // Progress is reset so a new location starts at round 1. maxSize is computed
                    // only after SRC_PATH is set, because getMaxDataSize branches on it.
                    count = 1;
                    cnt_copy = 0;
                    cnt_delete = 0;
                    mTextView_path.setText(getString(R.string.text_besetdata));
                    maxSize = getMaxDataSize();
                    mTextView.setText("");
                } else if (checkedId == mRadioButton_sdcard.getId()) {
                    SRC_PATH = "/sdcard/test.doc";
                    DES_PATH = "/sdcard/test_copy";
                    mRadioGroup1.setEnabled(true);
                    mRadioButton_10.setEnabled(true);
                    mRadioButton_100.setEnabled(true);
                    mRadioButton_1000.setEnabled(true);
                    mRadioButton_10000.setEnabled(true);
                    count = 1;
                    cnt_copy = 0;
                    cnt_delete = 0;
                    mTextView_path.setText(getString(R.string.text_besetsdcard));
                    maxSize = getMaxDataSize();
                    mTextView.setText("");
                } 
            }
        });
        
        mRadioGroup1 = (RadioGroup) findViewById(R.id.thecount);
        mRadioButton_10 = (RadioButton) findViewById(R.id.count10);
        mRadioButton_100 = (RadioButton) findViewById(R.id.count100);
        mRadioButton_1000 = (RadioButton) findViewById(R.id.count1000);
        mRadioButton_10000 = (RadioButton) findViewById(R.id.count10000);
        // Checking a count is the only place that enables the start button.
        mRadioGroup1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == mRadioButton_10.getId()) {
                    TEST_COUNT = 10;
                    mTextView_count.setText(getString(R.string.text_count10));
                    bFlash_test.setEnabled(true);
                } else if (checkedId == mRadioButton_100.getId()) {
                    TEST_COUNT = 100;
                    mTextView_count.setText(getString(R.string.text_count100));
                    bFlash_test.setEnabled(true);
                } else if (checkedId == mRadioButton_1000.getId()) {
                    TEST_COUNT = 1000;
                    mTextView_count.setText(getString(R.string.text_count1000));
                    bFlash_test.setEnabled(true);
                } else if (checkedId == mRadioButton_10000.getId()) {
                    TEST_COUNT = 10000;
                    mTextView_count.setText(getString(R.string.text_count10000));
                    bFlash_test.setEnabled(true);
                } 
            }
        });
        // Everything starts disabled. Only the DELETE_LAST_COPY_FILE_COMPLETE message re-enables
        // the location buttons, after cleanup.
        bFlash_test.setEnabled(false);
        mRadioGroup.setEnabled(false);
        mRadioButton_data.setEnabled(false);
        mRadioButton_sdcard.setEnabled(false);
        mRadioGroup1.setEnabled(false);
        mRadioButton_10.setEnabled(false);
        mRadioButton_100.setEnabled(false);
        mRadioButton_1000.setEnabled(false);
        mRadioButton_10000.setEnabled(false);

        if (SRC_PATH == null || DES_PATH == null || TEST_COUNT == 0) {
            bFlash_test.setEnabled(false);
        }
        bFlash_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label serves as the run state: start_test means idle, anything else
                // means running.
                String curText = bFlash_test.getText().toString();

                if (curText.equals(FlashReadWriteTest.this
                        .getString(R.string.start_test))) {
                    bFlash_test.setText(getString(R.string.stop_test));
                    stopFlag = false;
                    // Counters and copyFlag are not reset here, so starting again after a stop
                    // resumes the interrupted round and phase.
                    asyncStartTestThread();
                    mRadioGroup.setEnabled(false);
                    mRadioButton_data.setEnabled(false);
                    mRadioButton_sdcard.setEnabled(false);
                    mRadioGroup1.setEnabled(false);
                    mRadioButton_10.setEnabled(false);
                    mRadioButton_100.setEnabled(false);
                    mRadioButton_1000.setEnabled(false);
                    mRadioButton_10000.setEnabled(false);
                } else {
                    // The counters are kept, and the messages that workers are still posting get
                    // ignored by the handler.
                    stopFlag = true;
                    bFlash_test.setText(getString(R.string.start_test));
                    mTextView.setText(getString(R.string.text_stoped));
                }
            }
        });
        // Posted rather than called, so cleanup starts from the main looper after onCreate
        // returns.
        mDeleteHandler
                .obtainMessage(INITALIZE_TEST_FILE_AND_START_DELETE_LAST_COPY_FILE)
                .sendToTarget();
    }
    
    /**
     * Deletes, recreates and fills the file with bytes of value 1. Called only from the cleanup
     * worker.
     */
    private void initialTestFile(String testFile) throws Exception{
        File file = new File(testFile);
        if (file.exists())
            file.delete();
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        int size = 1024;
        // == compares references. The literal passed for the /sdcard file is the same interned
        // constant, so it matches and gets 4096. DATA_PATH + "test.doc" is built at run time from
        // a non-final field, so it keeps 1024.
        if (testFile == "/sdcard/test.doc")
            size = 4096;
        byte[] buffer = new byte[size];
        for (int i = 0; i < size; i++)
            buffer[i] = 1;

        // Writes size chunks of size bytes: 1024×1024 = 1 MiB for the data file, 4096×4096 = 16
        // MiB for the /sdcard file.
        for (int i = 0; i < size; i++)
            fos.write(buffer, 0, size);

        fos.close();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopFlag = true;
    }
    
    /**
     * Runs on a worker thread and reports back only through the handler.
     */
    private void deleteCopyNameFileAndInitalizeTestFile(){
        // delete test_copy files if it is in DATA_PATH
        File file = new File(DATA_PATH);
        if (!file.exists()) {
            LogUtil.d(TAG, "create " + DATA_PATH + ": " + file.mkdir());
        }
        // File.list returns null when the folder can't be listed. The resulting exception is
        // caught by the worker, the completion message is never sent, and the location buttons
        // stay disabled.
        String[] fileName = file.list();

        for (int i = 0; i < fileName.length; i++) {
            // A substring match, so any name containing test_copy is removed, not just this
            // activity's numbered copies.
            if (fileName[i].contains("test_copy")) {
                LogUtil.d(TAG, "deleteCopyNameFile = " + fileName[i]);
                File del = new File(DATA_PATH + fileName[i]);
                del.delete();
            }
        }

        // delete test_copy files if it is in SDCARD_PATH
        File fileSdcard = new File("/sdcard");
        String[] sdcardFileName = fileSdcard.list();
        for (int i = 0; i < sdcardFileName.length; i++) {
            if (sdcardFileName[i].contains("test_copy")) {
                LogUtil.d(TAG, "deleteCopyNameFile = " + sdcardFileName[i]);
                File del = new File("/sdcard/" + sdcardFileName[i]);
                del.delete();
            }
        }
        
        // If the first file fails, the second is not rebuilt. The exception is printed and the
        // completion message is still sent.
        try {
            initialTestFile(DATA_PATH + "test.doc");
            initialTestFile("/sdcard/test.doc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops any pending cleanup request, then hands control back to the main thread to enable
        // the location buttons.
        mDeleteHandler
        .removeMessages(INITALIZE_TEST_FILE_AND_START_DELETE_LAST_COPY_FILE);
        mDeleteHandler.obtainMessage(DELETE_LAST_COPY_FILE_COMPLETE).sendToTarget();
    }
    
    /**
     * If the source does not exist, nothing is written; testCopyFile has already created an empty
     * target. Exceptions are printed, not thrown, so the Comp call that follows decides whether
     * the step passes.
     */
    public void Copy(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[4096];

                /* read to end of file */
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logE(String str) {
        LogUtil.e(TAG, "========  " + str + "  ========");
    }
    
    /**
     * Returns false for a differing chunk length, a differing byte, extra bytes in the copy, or an
     * exception (logged), such as a missing source.
     */
    public boolean Comp(String oldPath, String newPath) {
        try {
            InputStream inStreamSrc = new FileInputStream(oldPath);
            InputStream inStreamtar = new FileInputStream(newPath);
            byte[] bufSrc = new byte[4096];
            int lenSrc;
            
            byte[] bufTar = new byte[4096];
            int lenTar;
            
            /* read to end of file */
            while((lenSrc = inStreamSrc.read(bufSrc)) != -1) {
                // Takes one chunk of the target for each chunk of the source, so lengths are
                // compared read by read before the bytes.
                lenTar = inStreamtar.read(bufTar);
                if (lenSrc != lenTar) {
                    logE("copy size != source size");
                    inStreamSrc.close();
                    inStreamtar.close();
                    return false;
                }
                
                for (int i = 0; i < lenSrc; i++) {
                    if (bufSrc[i] != bufTar[i]) {
                        logE("copy file != source file");
                        inStreamSrc.close();
                        inStreamtar.close();
                        return false;
                    }
                }
            }
            
            lenTar = inStreamtar.read(bufTar);
            if (lenTar != -1) {
                logE("copy process doesn't complete");
                inStreamSrc.close();
                inStreamtar.close();
                return false;
            }
            
            inStreamSrc.close();
            inStreamtar.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    /**
     * Runs on a worker thread. Only a verified copy posts START_COPY. A mismatch posts nothing, so
     * the chain halts there without showing the failure text. Only an exception from createNewFile
     * reaches the caller's catch, which posts START_COPY_DELETE_ERROR.
     */
    public void testCopyFile() throws Exception {
        String desPath = DES_PATH + cnt_copy + ".doc";
        LogUtil.d(TAG, " testCopyFile():the value of cnt" + cnt_copy);
        File file = new File(desPath);
        if (!file.exists()) {
            file.createNewFile();
        }

        Copy(SRC_PATH, desPath);
        if (Comp(SRC_PATH, desPath)) {
            mDeleteHandler.removeMessages(START_COPY);
            mDeleteHandler.obtainMessage(START_COPY).sendToTarget();
        }
    }

    /**
     * A successful delete always posts START_DELETE. A failed one also does while cnt_delete is
     * below maxSize, so a missing file does not stop the phase.
     */
    public void testDeleteFile() throws Exception {
        String delPath = DES_PATH + cnt_delete + ".doc";
        LogUtil.d(TAG, "testDeleteFile():the value of cnt = " + cnt_delete);
        File del = new File(delPath);
        if (del.delete()) {
            mDeleteHandler.removeMessages(START_DELETE);
            mDeleteHandler.obtainMessage(START_DELETE).sendToTarget();
        } else {
           if(cnt_delete < maxSize){
                mDeleteHandler.removeMessages(START_DELETE);
                mDeleteHandler.obtainMessage(START_DELETE).sendToTarget();
           }
        }
    }

    /**
     * The shift matches the test file size, so the result is how many copies fit in free space.
     * Returns 0 when external storage isn't mounted or StatFs rejects the path.
     */
    public long getMaxDataSize() {
        if (SRC_PATH.contains(DATA_PATH)) {
            File path = new File(DATA_PATH);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Example: 2 GiB free is 2147483648 bytes, and >> 20 gives 2048 copies of the 1 MiB
            // file.
            long maxsize = (availableBlocks * blockSize) >> 20;
            LogUtil.d(TAG, " getMaxDataSize---data = +, maxsize= " + maxsize);
            return (availableBlocks * blockSize) >> 20;
        } else {
            long sdStore = 0;
            String status = Environment.getExternalStorageState();
            // Judge if sDcard exist please.
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                try {
                    File path = new File(StorageManagerHandler.getInternalStorageDirectory(this));
                    StatFs stat = new StatFs(path.getPath());
                    long blockSize = stat.getBlockSize();
                    long availableBlocks = stat.getAvailableBlocks();
                    // Example: 2 GiB free, >> 24, gives 128 copies of the 16 MiB file.
                    sdStore = (availableBlocks * blockSize) >> 24;
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
            LogUtil.d(TAG, " getMaxDataSize---sdcard = +, sdStore = " + sdStore);            
            return sdStore;
        }
    }

    /**
     * Runs on the main thread, from the handler. Because cnt_copy is incremented before the check,
     * files 1 to maxSize−1 are copied: with maxSize 3 it copies test_copy1 and test_copy2, then
     * cnt_copy 3 switches to deleting. With maxSize 0 the phase ends at once.
     */
    private void asyncCopyThread() {
        LogUtil.d(TAG, " asyncCopyThread = " + cnt_copy + ", maxsize = "
                + maxSize);
        cnt_copy = cnt_copy + 1;
        if (cnt_copy < maxSize) {
            mTextView.setText(getString(R.string.text_testing) + count + "/"
                    + TEST_COUNT + "( copying " + cnt_copy + "/" + maxSize
                    + ")");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        testCopyFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mDeleteHandler.removeMessages(START_COPY);
                        mDeleteHandler.obtainMessage(START_COPY_DELETE_ERROR)
                                .sendToTarget();
                    }
                }
            }).start();
        } else {
            // cnt_delete restarts at 0 so that, after its own increment, deletion walks the same
            // numbers 1 to maxSize−1 that were copied.
            copyFlag = false;
            cnt_delete = 0;
            mDeleteHandler.removeMessages(START_COPY);
            mDeleteHandler.obtainMessage(START_DELETE).sendToTarget();
        }
    }

    /**
     * Mirrors asyncCopyThread: each call deletes one numbered file, and reaching maxSize ends the
     * round.
     */
    private void asyncDeleteThread() {
        LogUtil.d(TAG, " asyncDeleteThread = " + cnt_delete + ", maxsize = "
                + maxSize);
        cnt_delete = cnt_delete + 1;
        if (cnt_delete < maxSize) {
            mTextView.setText(getString(R.string.text_testing) + count + "/"
                    + TEST_COUNT + "( deleting " + cnt_delete + "/" + maxSize
                    + ")");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        testDeleteFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mDeleteHandler.removeMessages(START_DELETE);
                        mDeleteHandler.obtainMessage(START_COPY_DELETE_ERROR)
                                .sendToTarget();
                    }
                }
            }).start();
        } else {
            // The round is done: the copy counter is reset, count advances, and the next round
            // starts with copying.
            cnt_copy = 0;
            count = count + 1;
            copyFlag = true;
            // Recomputed after the round's copies are gone, so each round sizes itself to the free
            // space at that moment.
            maxSize = getMaxDataSize();
            mDeleteHandler.removeMessages(START_DELETE);
            mDeleteHandler.obtainMessage(START_COPY_DELETE).sendToTarget();
        }
    }

    /**
     * Called from onClick and from START_COPY_DELETE at the end of each round. It either starts
     * the phase named by copyFlag or finishes the run.
     */
    private void asyncStartTestThread() {
        LogUtil.d(TAG, "asyncStartTestThread = " + count);
        if (count <= TEST_COUNT) {
            if (copyFlag == true) {
                LogUtil.d(TAG, "asynccopyThread = " + count);
                mDeleteHandler.removeMessages(START_COPY_DELETE);
                mDeleteHandler.obtainMessage(START_COPY).sendToTarget();
            } else {
                LogUtil.d(TAG, "asyncdeltteThread = " + count);
                mDeleteHandler.removeMessages(START_COPY_DELETE);
                mDeleteHandler.obtainMessage(START_DELETE).sendToTarget();
            }
        } else {
            // The run is finished; state is reset for a fresh run. Only the location buttons are
            // re-enabled; the count buttons come back when a location is checked.
            mTextView.setText(FlashReadWriteTest.this
                    .getString(R.string.text_complete));
            bFlash_test.setText(getString(R.string.start_test));
            copyFlag = true;
            cnt_copy = 0;
            cnt_delete = 0;
            count = 1;
            mRadioGroup.setEnabled(true);
            mRadioButton_data.setEnabled(true);
            mRadioButton_sdcard.setEnabled(true);
        }
    }
    
    /**
     * Cleanup touches the file system, so it runs on a worker thread. An exception is only
     * printed, which leaves the controls disabled.
     */
    private void asyncInitalizeTestFileAndDeleteLastFileThread(){
        mTextView.setText("cleaning last copy file,wait please....");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteCopyNameFileAndInitalizeTestFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created in onCreate with no Looper argument, so it runs on the main thread. All text and
     * button updates happen here, while worker threads only post messages.
     */
    public class DeleteHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage = what = " + msg.what
                    + ", stopflag = " + stopFlag);
            if (stopFlag) {
                return;
            }
            switch (msg.what) {
            case START_COPY_DELETE:
                asyncStartTestThread();
                break;
            case START_DELETE:
                asyncDeleteThread();
                break;
            case START_COPY:
                asyncCopyThread();
                break;
            // Shows the failure text. Nothing further is posted, so the run stops until the button
            // is pressed again.
            case START_COPY_DELETE_ERROR:
                mTextView.setText(getString(R.string.text_fail));
                break;
            case INITALIZE_TEST_FILE_AND_START_DELETE_LAST_COPY_FILE:
                asyncInitalizeTestFileAndDeleteLastFileThread();
                break;
            case DELETE_LAST_COPY_FILE_COMPLETE:
                LogUtil.d(TAG, "DELETE_LAST_COPY_FILE_COMPLETE = = = = = ");
                mTextView.setText("cleanning complete....");
                mRadioGroup.setEnabled(true);
                mRadioButton_data.setEnabled(true);
                mRadioButton_sdcard.setEnabled(true);
                // Makes the first round of a run begin with the copy phase.
                copyFlag = true;
                break;
            default:
                break;
            }
        }
    }

}
