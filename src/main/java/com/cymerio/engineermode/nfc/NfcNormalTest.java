/*
 * Activity that passes only after it has seen both a tag read and an RF field broadcast. onCreate
 * turns on the NFC adapter if needed and feeds its launch intent through process. While the
 * activity is resumed, foreground dispatch routes tag intents back into onNewIntent, and a
 * receiver registered at runtime listens for RF field events. process sets mReader, the receiver
 * sets mCard, and each then calls returnResult, which finishes with RESULT_OK once both flags are
 * true. The reply goes to the AQC caller when the launch intent carries is_aqc_testing, and to the
 * engineer test base otherwise.
 */
package com.cymerio.engineermode.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;

public class NfcNormalTest extends Activity {

    private final String TAG = "NfcNormalTest";
    /**
     * Created lazily in registerNfcRF and set back to null by unregisterNfcRF, so null means no
     * receiver is currently registered.
     */
    private BroadcastReceiver mRFReceiver = null;

    private TextView mTextViewReader = null;
    private ProgressBar mProgressBarReader = null;
    private TextView mTextViewCard = null;
    private ProgressBar mProgressBarCard = null;

    NfcAdapter mNfcAdapter = null;

    /**
     * Set by the reader path and by the RF-field receiver; both must be true before returnResult
     * finishes the activity.
     */
    private boolean mReader = false;
    private boolean mCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_normal_test);

        mTextViewReader = (TextView) findViewById(R.id.tv_reader_mode);
        mTextViewCard = (TextView) findViewById(R.id.tv_card_mode);
        mProgressBarReader = (ProgressBar) findViewById(R.id.pb_read_mode);
        mProgressBarCard = (ProgressBar) findViewById(R.id.pb_card_mode);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                mNfcAdapter.enable();
            }

            // The launch intent is processed too, so a tag that started this activity counts as a
            // read; an ordinary launch matches no NFC branch and only reaches returnResult.
            onNewIntent(getIntent());
        } else {

            Toast.makeText(this, "NfcAdapter getDefaultAdapter is null", Toast.LENGTH_SHORT).show();
            LogUtil.d(TAG, "NfcAdapter getDefaultAdapter is null");
            // On this path the activity ends without setting any result.
            finish();
        }
    }

    public void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // The PendingIntent reopens this same class, so dispatched tags arrive through
            // onNewIntent; null filters and tech lists let every tag through while the activity is
            // in front.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()), 0);
            LogUtil.d(TAG, "enableForegroundDispatch()");
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }

        // Registration happens on every resume and removal on every pause, so RF broadcasts are
        // only counted while the activity is visible.
        registerNfcRF();

    }

    public void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            LogUtil.d(TAG, "disableForegroundDispatch()");
            mNfcAdapter.disableForegroundDispatch(this);
        }

        unregisterNfcRF();
    }


    @Override
    public void onNewIntent(Intent intent) {
        process(intent);
    }

    protected void process(Intent intent) {
        String action = intent.getAction();
        LogUtil.d(TAG, "action: " + action);

        // For NDEF intents, every record payload of every message is turned into text with the
        // default charset and appended after the Pass label, with no separator between records.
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
            // Tech and tag intents show the tag ID as hex; for example, ID bytes {0x04, 0xA1}
            // display as Id:04a1.
            Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            mTextViewReader.setText(" Pass.");
            mTextViewReader.append("Id:" + bytes2String(tag.getId()));
            mProgressBarReader.setVisibility(View.GONE);
            mReader = true;
        }

        // Runs for every intent, including ones that matched no branch; it does nothing until both
        // flags are set.
        returnResult();
    }

    private void returnResult() {
        // A read alone, or an RF event alone, leaves the activity open.
        if (mReader && mCard) {
            // The AQC caller receives only the test name as its result extra, while the other
            // caller receives the boolean result flags.
            if(getIntent().getBooleanExtra("is_aqc_testing", false)) {
                Intent aqcIntent = new Intent(this, AqcVerifyTest.class);
                aqcIntent.putExtra("aqc_result", "NfcNormalTest");
                setResult(Activity.RESULT_OK, aqcIntent);
                finish();
            } else {
                Intent intent = new Intent(this, EngineerTestBase.class);
                intent.putExtra("result", true);
                intent.putExtra("eng_test_result", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Actions for the RF field switching on or off; the receiver treats either one as a card-mode
     * pass.
     */
    public static final String ACTION_RF_FIELD_ON_DETECTED
            = "com.android.nfc_extras.action.RF_FIELD_ON_DETECTED";

    public static final String ACTION_RF_FIELD_OFF_DETECTED
            = "com.android.nfc_extras.action.RF_FIELD_OFF_DETECTED";
    private void registerNfcRF() {
        // An existing receiver object is reused, but registerReceiver still runs on each call.
        if (mRFReceiver == null) {
            mRFReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    LogUtil.d(TAG, "action: " + action);

                    mTextViewCard.append(" Pass.");
                    mProgressBarCard.setVisibility(View.GONE);

                    // The receiver removes itself after its first broadcast, so later RF events
                    // are not counted again.
                    unregisterNfcRF();

                    mCard = true;
                    returnResult();
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RF_FIELD_OFF_DETECTED);
        filter.addAction(ACTION_RF_FIELD_ON_DETECTED);
        registerReceiver(mRFReceiver, filter);
        LogUtil.d(TAG, "registerNfcRF");
    }

    private void unregisterNfcRF() {
        LogUtil.d(TAG, "unregisterNfcRF");
        if (mRFReceiver != null) {
            unregisterReceiver(mRFReceiver);
            mRFReceiver = null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits with no separator, so a byte of -1 becomes ff;
     * null or empty input gives an empty string.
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
