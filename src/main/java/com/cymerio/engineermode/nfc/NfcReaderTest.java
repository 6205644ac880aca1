/*
 * Reader-only version of the NFC test. It reuses the two-mode layout with the card section hidden
 * and passes as soon as one tag or NDEF intent arrives. onCreate enables the adapter if needed and
 * processes the launch intent, and foreground dispatch set up in onResume routes later tags to
 * onNewIntent. process sets mReader before calling returnResult, which finishes with a RESULT_OK
 * intent carrying the result and eng_test_result flags. There is no RF-field receiver, so onResume
 * and onPause only manage foreground dispatch.
 */
package com.cymerio.engineermode.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class NfcReaderTest extends Activity {

    private final String TAG = "NfcReaderTest";

    private TextView mTextViewReader = null;
    private ProgressBar mProgressBarReader = null;

    NfcAdapter mNfcAdapter = null;

    private boolean mReader = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_normal_test);

        mTextViewReader = (TextView) findViewById(R.id.tv_reader_mode);
        mProgressBarReader = (ProgressBar) findViewById(R.id.pb_read_mode);
        LinearLayout mPbCardLayout = (LinearLayout) findViewById(R.id.pb_card_layout);

        // Hiding the card-mode block leaves only the reader status visible in the shared layout.
        mPbCardLayout.setVisibility(View.GONE);
        
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                mNfcAdapter.enable();
            }

            // A tag that launched the activity passes at once; other launches fall through to
            // returnResult, which does nothing while mReader is false.
            onNewIntent(getIntent());
        } else {
            Toast.makeText(this, "NfcAdapter getDefaultAdapter is null", Toast.LENGTH_SHORT).show();
            LogUtil.d(TAG, "NfcAdapter getDefaultAdapter is null");
            // No result is set when there is no adapter.
            finish();
        }
    }

    public void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // With null filters and tech lists, every tag comes to this activity while it is in
            // front, and the PendingIntent delivers each one through onNewIntent.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()), 0);
            LogUtil.d(TAG, "enableForegroundDispatch()");
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    public void onPause() {
        super.onPause();
        // Dispatch is turned off before the activity leaves the foreground, matching the call in
        // onResume.
        if (mNfcAdapter != null) {
            LogUtil.d(TAG, "disableForegroundDispatch()");
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        process(intent);
    }

    protected void process(Intent intent) {
        String action = intent.getAction();
        LogUtil.d(TAG, "action: " + action);

        // Payloads are appended as text in the default charset, message by message and record by
        // record, with nothing between them.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            mTextViewReader.setText(" Pass.\n");
            if (rawMsgs != null) {
                LogUtil.d(TAG, "NDEF messsage:\n");
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    NdefRecord[] records = msgs[i].getRecords();
                    for (NdefRecord rerd : records) {
                        mTextViewReader.append(new String(rerd.getPayload()));
                    }
                }
            }

            mProgressBarReader.setVisibility(View.GONE);
            mReader = true;
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            // The tag ID is both logged and shown as lowercase hex.
            Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            mTextViewReader.setText(" Pass.");
            String id = bytes2String(tag.getId());
            LogUtil.d(TAG, "tag.getId():" + id);
            mTextViewReader.append("Id:" + id);
            mProgressBarReader.setVisibility(View.GONE);
            mReader = true;
        }

        returnResult();
    }

    private void returnResult() {
        // Here a single successful read is enough to finish.
        if (mReader) {
            Intent intent = new Intent(this, EngineerTestBase.class);
            intent.putExtra("result", true);
            intent.putExtra("eng_test_result", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Two lowercase hex digits per byte with no separator, so a byte of -1 gives ff; null or empty
     * input gives an empty string.
     */
    private String bytes2String(byte[] bytes) {
        String str = "";
        if (bytes != null) {
            for (byte value : bytes) {
                str += String.format("%02x", value);
            }
        }
        return str;
    }

}
