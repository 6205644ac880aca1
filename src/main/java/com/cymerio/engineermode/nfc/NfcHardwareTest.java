/*
 * Factory test screen that shows the board serial number and lets the operator put the NFC chip
 * into read-only mode through AppFeature.sendMessage; the other two radio options are always
 * refused. Each resume checks whether NFC is on and, if so, asks the operator to turn it off in
 * system settings first. If a read-only command succeeded, the chip is reset by command when the
 * activity is destroyed.
 */
package com.cymerio.engineermode.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class NfcHardwareTest extends Activity {
	private final String TAG = "NfcHardwareTest";

	private TextView mTextView;
	private Button mButton;
	private RadioGroup mRadioGroup;
	/**
	 * Set only after a successful read-only command, so onDestroy sends the reset only when
	 * something was changed.
	 */
	private boolean need_to_reset = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_activity);

		mTextView = (TextView) findViewById(R.id.nfc_textview);

		String barcode = AppFeature.getSerailNumber();
		mTextView.setText("PCB: " + barcode);

		mRadioGroup = (RadioGroup) findViewById(R.id.group);

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int data) {
				// The refused options jump back to read-only. check() fires this listener again,
				// so choosing either of them also sends the read-only command.
				if (data == R.id.nfc_card_emulator) {
					showText(getString(R.string.nfc_set_fail));
					mRadioGroup.check(R.id.nfc_read_only);
				} else if (data == R.id.nfc_read_only) {
					setNfcReadOnly();
				} else if (data == R.id.nfc_read_tag) {
					showText(getString(R.string.nfc_set_fail));
					mRadioGroup.check(R.id.nfc_read_only);
				}
			}
		});
	}

	private void setNfcReadOnly() {
		String res = AppFeature.sendMessage("nfc_read_only");
		// Only the literal reply "error" counts as failure.
		if (res.equals("error")) {
			showText(getString(R.string.nfc_set_fail));
		} else {
			need_to_reset = true;
			showText(getString(R.string.nfc_set_ok));
		}

	}

	private void resetNfc() {
		String res = AppFeature.sendMessage("nfc_reset");
		if (res.equals("error")) {
			showText(getString(R.string.nfc_set_fail));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked in onResume so that returning from the NFC settings screen checks the adapter
		// again; with no adapter, the test goes on without the dialog.
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null) {
			LogUtil.d(TAG, "getDefaultAdapter null");
			return;
		} else if (mNfcAdapter.isEnabled()) {
			// The dialog cannot be cancelled, so the operator must either open NFC settings or
			// leave the test.
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(R.string.nfc_close_request)
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									startActivity(new Intent(
											Settings.ACTION_NFC_SETTINGS));
								}
							})
					.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									finish();
								}
							}).show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(need_to_reset) {
			// A failed reset is only shown as a toast.
			resetNfc();
		}
	}

	private void showText(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();

	}

}
