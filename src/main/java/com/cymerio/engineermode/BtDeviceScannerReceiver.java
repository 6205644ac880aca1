/*
 * Runs a Bluetooth scan on command and records each discovered device as a "name--address" line in
 * a file. command("bluetooth on") registers one shared receiver and then either turns the adapter
 * on or starts discovery straight away. When the adapter reports STATE_ON or a scan-mode change,
 * the receiver starts discovery itself. Found devices are kept in a static list so each line is
 * appended once. "bluetooth off" unregisters the receiver, clears the list, deletes the file and
 * turns the adapter off. All state is static, so every caller shares it.
 */
package com.cymerio.engineermode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class BtDeviceScannerReceiver {
    private static final String TAG = "BtDeviceScannerReceiver";
    private static final String BT_DEVICE_FILE_PATH = "/data/vendor/engineermode/bt_device";
    /**
     * Holds each "name--address\n" line written since the last clear; the contains check keeps a
     * device from being appended to the file twice.
     */
    private static List<String> mAddress = new ArrayList<String>();
    /**
     * A non-null value means the receiver is registered, which guards against registering twice or
     * unregistering when nothing is registered.
     */
    private static Context mContext = null;

    /**
     * Lets repeated scan-mode broadcasts start discovery only once per "bluetooth on"; command()
     * resets it to false.
     */
    private static boolean startDiscovery = false;
    private static final BroadcastReceiver mDevicesFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            if (intent == null) {
                LogUtil.v(TAG, "intent is null");
           } else {
                action = intent.getAction();
                LogUtil.v(TAG, "action: " + action);
                FileWriter mWriter = null;

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    // Reached after command() had to turn the adapter on, since discovery can only
                    // start once the adapter is on; scan mode is set to SCAN_MODE_NONE before each
                    // discovery.
                    if (state == BluetoothAdapter.STATE_ON) {
                        LogUtil.v(TAG, "Receiver BluetoothAdapter.STATE_ON");
                        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mAdapter != null) {
                            if (!mAdapter.isDiscovering()) {
                                mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
                                mAdapter.startDiscovery();
                            }
                        }
                    }
                } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                    BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                    LogUtil.v(TAG, "mAdapter.isEnabled()=" + mAdapter.isEnabled());
                    if (mAdapter != null && mAdapter.isEnabled()) {
                        if (!mAdapter.isDiscovering() && !startDiscovery) {
                            startDiscovery = true;
                            mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
                            mAdapter.startDiscovery();
                        }
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LogUtil.v(TAG, "Found device: " + device.getAddress());
                    // Example: a device named "Phone" gives "Phone--" plus its address plus a
                    // newline; a null name is concatenated as "null".
                    String val = device.getName() + "--" + device.getAddress() + "\n";
                    if (!mAddress.contains(val)) {
                        mAddress.add(val);
                        try {
                            // The writer is opened in append mode, so earlier lines are kept.
                            mWriter = new FileWriter(BT_DEVICE_FILE_PATH, true);
                            mWriter.write(val);
                            mWriter.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            AppFeature.closeQuietly(mWriter);
                        }
                    }
                    // When the file is absent at this point, the list is reset to this one device
                    // and its line is written again, so the list and the file restart together.
                    if (!AppFeature.isFileExist(BT_DEVICE_FILE_PATH)) {
                        mAddress.clear();
                        mAddress.add(val);
                        try {
                            mWriter = new FileWriter(BT_DEVICE_FILE_PATH, true);
                            mWriter.write(val);
                            mWriter.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            AppFeature.closeQuietly(mWriter);
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    LogUtil.v(TAG, "mAddress: " + mAddress.toString());
                    if (mAddress.size() > 0) {
                        // When the file is missing but devices were seen, the whole list is
                        // written with List.toString, e.g. "[A--x\n, B--y\n]", which differs from
                        // the per-line format.
                        if (!AppFeature.isFileExist(BT_DEVICE_FILE_PATH)) {
                            try {
                                mWriter = new FileWriter(BT_DEVICE_FILE_PATH, true);
                                mWriter.write(mAddress.toString());
                                mWriter.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                AppFeature.closeQuietly(mWriter);
                            }
                        }
                    }
                }
            }
        }
    };

    private static void registerDevicesFound(Context context) {
        if (mContext == null) {
            mContext = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            mContext.registerReceiver(mDevicesFoundReceiver, filter);
            LogUtil.v(TAG, "registerDevicesFound()");
        }
    }

    /**
     * A failure from unregisterReceiver is only printed, so the list is still cleared and the file
     * still deleted.
     */
    private static void unRegisterDevicesFound() {
        try {
            LogUtil.v(TAG, "unRegisterDevicesFound()");
            if (mContext != null) {
                mContext.unregisterReceiver(mDevicesFoundReceiver);
                mContext = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mAddress.clear();
        File file = new File(BT_DEVICE_FILE_PATH);
        if (file.exists()) {
            LogUtil.v(TAG, "delete" + file.delete());
        }
    }

    /**
     * Accepts exactly "bluetooth on" or "bluetooth off" and returns "ok"; any other text returns
     * "error". msg must not be null because equals is called on it.
     */
    public static String command(String msg, Context context) {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (msg.equals("bluetooth on")) {
            // Re-arms the scan-mode branch so the next scan-mode change can start discovery again.
            startDiscovery = false;
            registerDevicesFound(context);
            // If the adapter is already on, no STATE_ON broadcast will come, so discovery is
            // started here instead.
            if (!mAdapter.isEnabled()) {
                mAdapter.enable();
                LogUtil.v(TAG, "enable bluetooth");
            } else {
                if (!mAdapter.isDiscovering()) {
                    mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
                    LogUtil.v(TAG, "isEnabled startDiscovery");
                    mAdapter.startDiscovery();
                }
            }
            return "ok";
        } else if (msg.equals("bluetooth off")) {
            unRegisterDevicesFound();
            if (mAdapter.isEnabled()) {
                LogUtil.v(TAG, "disable" + mAdapter.disable());
            }
            return "ok";
        } else {
            return "error";
        }
    }
}
