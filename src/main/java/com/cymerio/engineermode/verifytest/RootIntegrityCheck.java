/*
 * Activity that runs a root-integrity check in the background when its button is pressed and shows
 * the check's text output. The worker deletes any old result file, sends a request through
 * AppFeature.sendMessage, then polls the result file every 500 ms and copies its contents to the
 * screen. Polling stops when a final marker appears or the wait runs out. UI changes go through
 * mHandler: message 0 sets the text and message 1 re-enables the button.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class RootIntegrityCheck extends Activity {
	private TextView mTextView;

	private Button mButton;

	private final String TAG = "RootIntegrityCheck";

	private Thread mThread = null;

	/**
	 * Created on the main thread, so both message kinds are handled there even though the worker
	 * sends them.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0)
				mTextView.setText(msg.obj.toString());
			if (msg.what == 1)
				mButton.setEnabled(true);
		};
	};
	
	Runnable checkRunable = new Runnable() {
		
		@Override
		public void run() {
			try{
			    // Every poll that does not find a final marker decrements i and sleeps.
			    // That gives 60 × 500 ms, about 30 s of waiting.
			    int i = 60;
		        
			    // The file is looked for first under data/, then under data/engineermode/; an
			    // existing one is deleted so stale output is not read as the new result.
			    File mFile = new File("data/rooIntegityCheck.txt");
			    
				if (!mFile.exists())
				    mFile = new File("data/engineermode/rooIntegityCheck.txt");
				
				if (mFile.exists())
				    mFile.delete();
				
				LogUtil.d(TAG, "run()");
	            // Polling starts only if the reply equals "ok" ignoring case; any other reply
	            // shows "start error!".
	            if (AppFeature.sendMessage("RootIntegrityCheck").equalsIgnoreCase("ok")) {
	                String tempTxt = "checking...";
	                while(i >0) {
	                    mFile = new File("data/rooIntegityCheck.txt");
	                    if (!mFile.exists())
	                        mFile = new File("data/engineermode/rooIntegityCheck.txt");
	                    
	                    // Files of 10 bytes or fewer are treated as not ready, and a dot is
	                    // appended to the progress text instead, e.g. "checking..." then
	                    // "checking....".
	                    if(mFile.exists()&&mFile.length()>10) {
	                        BufferedReader in1 = new BufferedReader(new FileReader(
	                                mFile));
	                        String str = "";
	                        String newStr = "";
	                        while ((str = in1.readLine()) != null) {
	                            newStr = newStr + str + "\n";
	                        }
	                        in1.close();

	                        showMessage(newStr);	                        

	                        if (newStr.contains("SUCCESS!!")||newStr.contains("FAIL!!")) {
	                            LogUtil.d(TAG, "end");
	                            return;
	                        }
	                        i--;
	                        Thread.sleep(500);
	                    } else {
	                        i--;
	                        tempTxt += ".";
	                        showMessage(tempTxt);
	                        Thread.sleep(500);
	                    }
	                }
	                LogUtil.d(TAG, "end");
	            } else {
	                showMessage("start error!");
	            }

			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs on every exit, including the early return, the timeout and exceptions, so
				// the button is always re-enabled.
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_integrity_check);

		mTextView =(TextView) findViewById(R.id.root_integrity_check_text);
		mButton = (Button) findViewById(R.id.root_integrity_check_button);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling the button first keeps a second worker from starting while one is
				// running.
				mButton.setEnabled(false);
				mThread = new Thread(checkRunable);
				mThread.start();
			}
		});
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy()");
		if (mThread != null && mThread.isAlive()) {
			// Interrupting a sleeping worker throws InterruptedException, which the catch absorbs;
			// the finally block still sends the enable message.
			mThread.interrupt();
		}
	}
	
	private void showMessage(String s){
		Message msg = new Message();
		msg.obj = s;
		msg.what = 0;
		mHandler.sendMessage(msg);
	}
}
