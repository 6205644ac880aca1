/*
 * Runs a Bluetooth after-sale check: the activity turns the adapter on if it is off, starts a
 * device scan, and reports a pass soon after the first device is found. It reports a fail at once
 * when there is no adapter, and also when the adapter is still off after the enable timeout.
 * onCreate registers one receiver that drives the rest: a state change to on starts discovery, and
 * each found device reschedules timeout_exit. checkbtstate acts as a watchdog for enabling. Both
 * runnables share timeout_handler, mTestResult and mCount, and onDestroy cancels them and releases
 * the receiver.
 */
package com.cymerio.engineermode.aftersale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class BTTestAfterSale extends Activity
{
    private static final String TAG = "BTTestAfterSale";
    private TextView mStatus;
    /**
     * Mirrors the list adapter's entry count, refreshed after each found device.
     */
    private int mCount = 0;
    private BluetoothAdapter mBluetoothAdapter = null;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Read by timeout_exit to choose between a pass and a fail; set true by the first found
     * device.
     */
    private boolean mTestResult;
    /**
     * Main-thread handler that schedules both runnables, so removeCallbacks on it cancels a
     * pending timer.
     */
    private Handler timeout_handler = new Handler();
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ListView newDevicesListView;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets the test run over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.bt_after_sale);
        mTestResult = false;
        mStatus = (TextView) this.findViewById(R.id.status_textview);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null)
        {
            LogUtil.d(TAG,"mBluetoothAdapter is null");
            Toast.makeText(this, R.string.bt_not_avalible, Toast.LENGTH_LONG)
                    .show();
            // The receiver is never registered on this path
            mReceiver = null;
            // Without an adapter the test cannot pass, so the result is reported at once and the
            // return skips the list, receiver and enable setup.
            EngineerTestBase.returnResult(this, true, false);
            return;
        }

        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Find and set up the ListView for newly discovered devices
        newDevicesListView = (ListView) findViewById(R.id.bt_device_listview);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);

        // Register for broadcasts when a device is discovered
        LogUtil.d(TAG,"++ ON START ++");
        
        // The receiver is registered before enable() is called, so it is already listening when
        // the adapter reports STATE_ON.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        
        this.registerReceiver(mReceiver, filter);

        if(!mBluetoothAdapter.isEnabled())
        {
          // enable() is asynchronous: discovery starts from the receiver on STATE_ON, and
          // checkbtstate fails the test if the adapter is still off after 8 s.
          mBluetoothAdapter.enable();
          mStatus.setText(R.string.bt_enableing);
          timeout_handler.removeCallbacks(checkbtstate);
          timeout_handler.postDelayed(checkbtstate, 8000);
        }
        else
        {
          mStatus.setText(R.string.bt_test_enabled);
          timeout_handler.removeCallbacks(checkbtstate);

          //Do a Discovery
          doDiscovery();
        }
    }

	/**
	 * Cancels a scan that is already running so that startDiscovery begins a fresh one; results
	 * arrive later as ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts.
	 */
	private void doDiscovery() {
		LogUtil.d(TAG, "doDiscovery()");

		// If we're already discovering, stop it
		if (mBluetoothAdapter.isDiscovering()) {
		    mBluetoothAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBluetoothAdapter.startDiscovery();
	}

    // The BroadcastReceiver that listens for adapter state changes, discovered devices
    // and the end of discovery
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // ERROR is the default for a missing extra; it matches neither branch, so the
                // event is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON)
                {
                	mStatus.setText(R.string.bt_test_enabled);
                    timeout_handler.removeCallbacks(checkbtstate);
                    //Do a Discovery
                    doDiscovery();
                }
                else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF)
                {
                    // If the adapter turns off during the test, it is switched back on and the
                    // watchdog is rearmed with a shorter 3 s limit.
                    mBluetoothAdapter.enable();
                    mStatus.setText(R.string.bt_enableing);
                    timeout_handler.removeCallbacks(checkbtstate);
                    timeout_handler.postDelayed(checkbtstate, 3000);
                }
            }
            // When discovery finds a device
            else if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Every ACTION_FOUND adds a row, so a repeated broadcast for the same device adds
                // another; a null name appears as the text "null".
                mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                mCount = mNewDevicesArrayAdapter.getCount();
                LogUtil.d(TAG,"ACTION_FOUND" + " mCount = " + mCount);
                // After the add the count is at least 1, so the first device sets a pass. Each
                // later device removes and reposts the 100 ms exit: devices at 0, 50 and 120 ms
                // move the exit to 220 ms.
                if(mCount > 0)
                {
                	mTestResult = true;
                	timeout_handler.removeCallbacks(timeout_exit);
                    timeout_handler.postDelayed(timeout_exit, 100);
                }
             }
             // When discovery is finished, show the result
             else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
             {
                 LogUtil.d(TAG,"Scan finished" +  " mCount = " + mCount);

                 if (mNewDevicesArrayAdapter.getCount() == 0)
                 {
                   // With no devices, the status shows the scan summary in the failure colour and
                   // mTestResult is cleared, but no result is reported and the activity stays
                   // open.
                   if(mCount <= 0)
                   {
                	   mTestResult = false;
                       mStatus.setTextColor(0xFFFF0033);
                       mStatus.setText(new StringBuilder(getString(R.string.bt_scan_over)).append(getString(R.string.btdevicenum)).append(mCount).append("\n"));
                   }
                   else
                   {
                	   mTestResult = true;
                       mStatus.setText(new StringBuilder(getString(R.string.bt_scan_over)).append(getString(R.string.btdevicenum)).append(mCount));
                       timeout_handler.removeCallbacks(timeout_exit);
                       timeout_handler.postDelayed(timeout_exit, 100);
                   }
                 }
             }
        }
    };
    
    //如果100ms内没有再收到ACTION_FOUND找到新蓝牙，就判定蓝牙搜索结束并返回结果
    private Runnable timeout_exit = new Runnable()
    {
        @Override
        public void run()
        {
        	// Removes the watchdog so that it cannot report a second, failing result after this
        	// one.
        	timeout_handler.removeCallbacks(checkbtstate);
        	timeout_handler.removeCallbacks(timeout_exit);
 
        	LogUtil.d(TAG, "run--now switch to judge page");
            if(mTestResult)
            {
            	EngineerTestBase.returnResult(BTTestAfterSale.this, true, true);
            }
            else
            {
            	EngineerTestBase.returnResult(BTTestAfterSale.this, true, false);
            }
        }
    };

    private Runnable checkbtstate = new Runnable()
    {
        @Override
        public void run()
        {
        	timeout_handler.removeCallbacks(checkbtstate);
            // Acts only if the adapter is still off; once it is on, the receiver has already
            // started discovery and this run does nothing.
            if(!mBluetoothAdapter.isEnabled())
            {
              mStatus.setText(R.string.bt_enable_error);
              EngineerTestBase.returnResult(BTTestAfterSale.this, true, false);
            }
        }
    };

    @Override
    protected void onDestroy()
    {
    	// Cancels both timers so that neither runs against a destroyed activity.
    	timeout_handler.removeCallbacks(checkbtstate);
    	timeout_handler.removeCallbacks(timeout_exit);
        // Make sure we're not doing discovery anymore
        if (mReceiver != null)
        {
            // mReceiver is null only on the no-adapter path, where it was never registered;
            // nulling it here stops a second unregister.
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
        {
          // Stops a scan that would otherwise keep running after the activity has gone.
          mBluetoothAdapter.cancelDiscovery();
        }
        super.onDestroy();
    }
}
