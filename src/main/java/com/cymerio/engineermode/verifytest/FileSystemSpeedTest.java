/*
 * Runs storage speed benchmarks as shell commands on a worker thread and shows their parsed
 * results on screen. A button click picks a command set for /storage/sdcard0 or /storage/sdcard1,
 * disables every button and starts a thread. That thread runs each command with its output
 * redirected to one log file, reads the file back, parses it and posts MSG_TEXT messages to
 * mhandler, always ending with MSG_END, which re-enables the buttons. Disabling the buttons keeps
 * runs from overlapping on the shared log. A wake lock keeps the screen on while the activity is
 * in the foreground, and onDestroy stops the thread and deletes the test and log files.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSystemSpeedTest extends Activity {
    private final String TAG = "FileSystemSpeedTest";
    /**
     * Five lmdd copies, each reading one of dumb1 to dumb5; CommandThread averages over exactly
     * five outputs, and deleteTestFile uses this array's length to know how many dumb files to
     * remove.
     */
    final String[] readComamndsdcard0= {"lmdd if=/storage/sdcard0/dumb1 of=internal move=56m fsync=1",
                                         "lmdd if=/storage/sdcard0/dumb2 of=internal move=56m fsync=1",
                                         "lmdd if=/storage/sdcard0/dumb3 of=internal move=56m fsync=1",
                                         "lmdd if=/storage/sdcard0/dumb4 of=internal move=56m fsync=1",
                                         "lmdd if=/storage/sdcard0/dumb5 of=internal move=56m fsync=1"};
    final String[] readComamndsdcard1= {"lmdd if=/storage/sdcard1/dumb1 of=internal move=56m fsync=1",
                                                "lmdd if=/storage/sdcard1/dumb2 of=internal move=56m fsync=1",
                                                "lmdd if=/storage/sdcard1/dumb3 of=internal move=56m fsync=1",
                                                "lmdd if=/storage/sdcard1/dumb4 of=internal move=56m fsync=1",
                                                "lmdd if=/storage/sdcard1/dumb5 of=internal move=56m fsync=1"};
    final String[] writeComamndsdcard0= {"lmdd if=internal of=/storage/sdcard0/dumb1 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard0/dumb2 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard0/dumb3 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard0/dumb4 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard0/dumb5 move=56m fsync=1"};

    final String[] writeComamndsdcard1= {"lmdd if=internal of=/storage/sdcard1/dumb1 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard1/dumb2 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard1/dumb3 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard1/dumb4 move=56m fsync=1",
                                                "lmdd if=internal of=/storage/sdcard1/dumb5 move=56m fsync=1"};

    final String[] tiotestEMMC= {"tiotest -t 1 -d /storage/sdcard0 -f 1024 -b $((512*1024)) -k 1 -k 3",
                                 "tiotest -t 8 -d /storage/sdcard0 -f 256 -b 4096 -k 0 -k 2 -p -s 2012 -r 12500 -n 20"};

    final String[] tiotestSDcard= {"tiotest -t 1 -d /storage/sdcard1 -f 64 -b $((512*1024)) -k 1 -k 3 -i"};
    /**
     * Command sets run by the read buttons through CommandThreadIozone; each command's output is
     * parsed on its own.
     */
    final String[] iozoneEmmc = {"iozone -ecI -+n -L64 -S32 -r4k -s64m -i0 -i2 -O -o -f /storage/sdcard0/test_file",
            "iozone -ecI -+n -L64 -S32 -r512k -s64m -i0 -i1 -f /storage/sdcard0/data_file"};
    final String[] iozonesdcard = {"iozone -ecI -+n -L64 -S32 -r4k -s64m -i0 -i2 -O -o -f /storage/sdcard1/test_file",
            "iozone -ecI -+n -L64 -S32 -r512k -s64m -i0 -i1 -f /storage/sdcard1/data_file"};

    private Button mReadButton;
    private Button mWriteButton;
    private Button mReadButton1;
    private Button mWriteButton1;
    private TextView mTextView;
    /**
     * Every thread redirects output to this same path as a literal string, so changing it means
     * changing those commands too; deleteTestFile removes it.
     */
    final String RESULT_PATH = "/sdcard/lmdd_test_sdcard1_write_result.log";
    /**
     * what codes for mhandler: MSG_TEXT appends msg.obj to the result text, and MSG_END re-enables
     * the buttons.
     */
    final int MSG_TEXT = 0;
    final int MSG_END = 1;
    private PowerManager.WakeLock mCpuWakeLock;
    /**
     * The running benchmark thread, kept so onDestroy can interrupt it.
     */
    private Thread mThread = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdcard_test);
        mReadButton = (Button) findViewById(R.id.sdcard0_read);
        mWriteButton = (Button) findViewById(R.id.sdcard0_write);
        mReadButton1 = (Button) findViewById(R.id.sdcard1_read);
        mWriteButton1 = (Button) findViewById(R.id.sdcard1_write);
        mTextView = (TextView) findViewById(R.id.sdcard_result);
        LogUtil.d(TAG, "onCreate()");
        mReadButton.setOnClickListener(mButtonClick);
        mWriteButton.setOnClickListener(mButtonClick);
        mReadButton1.setOnClickListener(mButtonClick);
        mWriteButton1.setOnClickListener(mButtonClick);

        // Only the two read buttons are offered; the click handler has no case for the write
        // buttons.
        mWriteButton.setVisibility(View.GONE);
        mWriteButton1.setVisibility(View.GONE);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Paired with acquire in onResume and release in onPause, so the lock is held only while
        // the activity is in the foreground.
        mCpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"debug");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCpuWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCpuWakeLock.release();
    }

    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy()");
        // Interrupts a still-running benchmark before the test files and log are deleted.
        if (mThread!=null && mThread.isAlive()) {
            mThread.interrupt();
            mThread = null;
        }
        deleteTestFile();
        super.onDestroy();

    }

     /**
      * Takes the text after the only comma, trims it and parses the first space-separated word,
      * e.g. "x, 45.3 MB/sec" gives 45.3. It returns 0 for output with no comma, with more than one
      * comma or with no space after the comma, and for a number that fails to parse.
      */
     protected float parserSpeed(String source) {
        float speed = 0.0f;
        try {
            String[] entry = source.split(",");
            if (entry.length == 2) {
                if (entry[1].contains(" ")) {
                    LogUtil.d(TAG, "entry[1]:" + entry[1]);
                    String[] mb = entry[1].trim().split(" ");
                    LogUtil.d(TAG, "mb[0]:" + mb[0]);
                    speed = Float.parseFloat(mb[0]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return speed;
    }
     /**
      * Deletes dumb1 to dumb5 on both cards whether or not they exist, logging each delete()
      * result (false for a missing file), then deletes the log file if present.
      */
     protected void deleteTestFile() {
         File mFile = null;
         int ii = 1;
         for(;ii<=readComamndsdcard0.length;ii+=1) {
             mFile = new File("/storage/sdcard0/dumb" + (ii));
             LogUtil.d(TAG, "delete:" + mFile.getPath() + "=" + mFile.delete());
             mFile = new File("/storage/sdcard1/dumb" + (ii));
             LogUtil.d(TAG, "delete:" + mFile.getPath() + "=" + mFile.delete());
         }
         mFile = new File(RESULT_PATH);
         if (mFile.exists()) {
             LogUtil.d(TAG, "delete:" + mFile.getPath() + "=" + mFile.delete());
         }
     }
    protected String parserSpeedTiotest(String source) {
        String speed = "ERROR";
        try {
            // | is a regex metacharacter, so it is escaped to split on the literal bar.
            String[] entry = source.split("\\|");
                for (int en=0;en<entry.length;en++) {
                    LogUtil.d(TAG, "entry[" + en + "]:" + entry[en]);
                }
            // Needs at least 16 fields, and fields 9 and 15 must both mention MB; otherwise the
            // result stays "ERROR".
            if (entry.length > 15) {
                 if (entry[9].contains("MB")&&entry[15].contains("MB")) {
                    // Both fields are shown trimmed as they appear in the output, write first and
                    // read on the next line.
                    speed = "Write: ";
                    speed +=entry[9].trim()+"\n";
                    speed += "Read: ";
                    speed += entry[15].trim();
                 }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return speed;
    }
    protected String parserSpeedIozone(String source) {
        String speed = "ERROR";
        try {
            // Parses from the last occurrence of "freread" onward; if it is absent, lastIndexOf
            // gives -1, substring throws and the result stays "ERROR".
            int index =source.lastIndexOf("freread");
            source = source.substring(index);
            LogUtil.d(TAG, "source:" + source);
            // Splitting on single spaces leaves empty strings between runs of spaces; the loop
            // keeps only non-empty tokens, so "freread" is token 0 and the numbers are counted
            // from it.
            String[] entry = source.split(" ");
            List<String> list = new ArrayList<>();
            for (int en=0;en<entry.length;en++) {
                if(entry[en].length()>0&&!entry[en].equals(" ")) {
                    list.add(entry[en]);
                    LogUtil.d(TAG, "entry[" + en + "]:" + entry[en]);
                }
            }
            if (list.size() > 6) {
                // Token 6 equal to "0" selects the sequential ("order") labelling, with write at
                // token 3 and read at token 5; anything else is labelled random, with read at 5
                // and write at 6.
                if (list.get(6).equals("0")) {
                    speed = "order:\n";
                    // Dividing by 1024 gives the MB/s shown, e.g. "20480" becomes 20.0.
                    float write =Float.parseFloat(list.get(3))/1024;
                    float read =Float.parseFloat(list.get(5))/1024;
                    speed +="Read: "+read+" MB/s\n";
                    speed +="Write: "+write+" MB/s";
                }else {
                    float read = Float.parseFloat(list.get(5))/1024;
                    float write =Float.parseFloat(list.get(6))/1024;
                    speed = "Random:\n";
                    speed +="Read: "+read+" MB/s\n";
                    speed +="Write: "+write+" MB/s";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return speed;
    }
    /**
     * Runs each command in order and posts a parsed result per command, so one message appears
     * after each command finishes.
     */
    protected class CommandThreadIozone extends Thread {
        String[] mCommand;
        public CommandThreadIozone(String[] cmd) {
            mCommand = cmd;
        }
        public void run() {
            LogUtil.d(TAG, "CommandThread.run");
            try {
                String rsp = null;
                String respones = null;
                String speed = null;
                for(int cmd =0;cmd<mCommand.length;cmd+=1) {
                    // Below API 26 the command runs through execRootCmd; from 26 on it is sent as
                    // an "executeCmd" message through AppFeature.sendMessage.
                    if (Build.VERSION.SDK_INT < 26) {
                        // stdout and stderr both go into the log, which each command overwrites
                        // and which is read back right after.
                        rsp = AppFeature.execRootCmd(mCommand[cmd] + " > /sdcard/lmdd_test_sdcard1_write_result.log 2>&1");
                    } else {
                        rsp = AppFeature.sendMessage("executeCmd " + mCommand[cmd] + " > /sdcard/lmdd_test_sdcard1_write_result.log 2>&1");
                    }
                    LogUtil.d(TAG, "CommandThread.rsp:" + rsp);
                    respones = AppFeature.readFileByMutilLine("/sdcard/lmdd_test_sdcard1_write_result.log");
                    speed = parserSpeedIozone(respones);
                    // A new Message is built per send, since a Message handed to a Handler cannot
                    // be sent again.
                    Message msg = new Message();
                    msg.what = MSG_TEXT;
                    msg.obj = speed + "\n";
                    mhandler.sendMessage(msg);
                }
            } catch (Exception ex) {
                Message msg = new Message();
                msg.what = MSG_TEXT;
                msg.obj = "ERROR:" + ex.getMessage();
                mhandler.sendMessage(msg);
            }
            // Sent on success and on failure alike, so the buttons are always re-enabled.
            Message msg = new Message();
            msg.what = MSG_END;
            mhandler.sendMessage(msg);
        }
    }
    protected class CommandThreadTiotest extends Thread {
        String[] mCommand;
        public CommandThreadTiotest(String[] cmd) {
            mCommand = cmd;
        }
        public void run() {
            LogUtil.d(TAG, "CommandThread.run");
            try {
                String rsp = null;
                String respones = null;
                String speed = null;
                for(int cmd =0;cmd<mCommand.length;cmd+=1) {
                        // Always run through execRootCmd, whatever the API level.
                        rsp = AppFeature.execRootCmd(mCommand[cmd] + " > /sdcard/lmdd_test_sdcard1_write_result.log 2>&1");
                    LogUtil.d(TAG, "CommandThread.rsp:" + rsp);
                    respones = AppFeature.readFileByMutilLine("/sdcard/lmdd_test_sdcard1_write_result.log");
                    speed = parserSpeedTiotest(respones);
                    Message msg = new Message();
                    msg.what = MSG_TEXT;
                    // Each result is prefixed with the sdcard_test_average string; an unparsable
                    // output shows "ERROR".
                    msg.obj =  getString(R.string.sdcard_test_average)+"\n" + speed + "\n";
                    mhandler.sendMessage(msg);
                }
            } catch (Exception ex) {
                Message msg = new Message();
                msg.what = MSG_TEXT;
                msg.obj = "ERROR:" + ex.getMessage();
                mhandler.sendMessage(msg);
            }
            Message msg = new Message();
            msg.what = MSG_END;
            mhandler.sendMessage(msg);
        }
    }
    protected class CommandThread extends Thread {
        String[] mCommand;
        public CommandThread(String[] cmd) {
            mCommand = cmd;
        }
        public void run() {
            LogUtil.d(TAG, "CommandThread.run");
            try {
                String rsp = null;
                // Raw outputs are kept so they can be averaged after every command has run.
                String[] respones = new String[mCommand.length];
                for(int cmd =0;cmd<mCommand.length;cmd+=1) {
                        rsp = AppFeature.execRootCmd(mCommand[cmd] + " > /sdcard/lmdd_test_sdcard1_write_result.log 2>&1");
                    LogUtil.d(TAG, "CommandThread.rsp:" + rsp);
                    respones[cmd] = AppFeature.readFileByMutilLine("/sdcard/lmdd_test_sdcard1_write_result.log");
                    Message msg = new Message();
                    msg.what = MSG_TEXT;
                    // The unparsed output of each command is shown as it comes in.
                    msg.obj = respones[cmd];
                    mhandler.sendMessage(msg);
                }
                float speed = 0.0f;
                for(String name: respones) {
                    speed += parserSpeed(name);
                }
                // Divides by 5, matching the five-command lmdd arrays; e.g. speeds 40, 42, 38 and
                // 40 plus one unparsable 0 give 160 / 5 = 32.0. A parse failure counts as 0 rather
                // than being left out.
                speed = speed/5;
                Message msg = new Message();
                msg.what = MSG_TEXT;
                msg.obj = getString(R.string.sdcard_test_average)+speed+"MB/s";
                mhandler.sendMessage(msg);
            } catch (Exception ex) {
                Message msg = new Message();
                msg.what = MSG_TEXT;
                msg.obj = "ERROR:" + ex.getMessage();
                mhandler.sendMessage(msg);
            }
            Message msg = new Message();
            msg.what = MSG_END;
            mhandler.sendMessage(msg);
        }
    };

    public View.OnClickListener mButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Picks the iozone set for the clicked card; setText replaces any earlier results with
            // a heading for that card.
            switch (id) {
                case R.id.sdcard0_read:
                    mTextView.setText(R.string.sdcard0_test_read);
                    mThread= new CommandThreadIozone(iozoneEmmc);
                    break;
                case R.id.sdcard1_read:
                    mTextView.setText(R.string.sdcard1_test_read);
                    mThread= new CommandThreadIozone(iozonesdcard);
                    break;
            }
            // All buttons stay disabled until MSG_END, so only one thread writes the shared log at
            // a time.
            mReadButton.setEnabled(false);
            mWriteButton.setEnabled(false);
            mReadButton1.setEnabled(false);
            mWriteButton1.setEnabled(false);
            mThread.start();
        }
    };

    /**
     * Built when the activity is constructed on the main thread, so handleMessage runs there and
     * can update views for the worker threads.
     */
    protected Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TEXT:
                    // Each message starts on a new line after what is already shown.
                    mTextView.append("\n"+msg.obj);
                    break;
                case MSG_END:
                    mReadButton.setEnabled(true);
                    mWriteButton.setEnabled(true);
                    mReadButton1.setEnabled(true);
                    mWriteButton1.setEnabled(true);
                    break;
                default:
                    break;
            }
        }

    };
}
