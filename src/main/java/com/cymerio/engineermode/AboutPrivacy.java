/*
 * Shows the privacy terms from an HTML asset, adjusting its text for one feature check and for one
 * region and language. A button opens a bottom dialog that withdraws consent: it clears the stored
 * flag, writes a record to a content provider and relaunches EngineerMode with a "finish" extra.
 * putIntoDatabase and readResultFromDataBase are public static helpers: the first inserts a
 * consent row, then calls the second to log every row the provider returns.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.utils.FileUtils;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class AboutPrivacy extends Activity {
    private static final String TAG = "AboutPrivacy";

    public static final int PRIVACY_DISAGREE = 0;
    public static final int PRIVACY_AGREE = 1;

    private static final String COLUMN_TIME = "timestamp";
    private static final String COLUMN_TIMEZONE = "timezone";
    private static final String COLUMN_PACKAGE_NAME = "package_name";
    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_AGREE = "agree";
    /**
     * Consent records go to this content provider; if it is missing, the insert and the query
     * throw inside try blocks and are only logged.
     */
    private static final Uri URI =
            Uri.parse("content://com.vivo.abe.user.conset.record.provider");
    TextView privacyText;
    private Button cancelButton;
    SharedPreferences preferences = null;
    SharedPreferences.Editor editor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_privacy_about);

        privacyText = (TextView) findViewById(R.id.privacy_content_tv);
        cancelButton = (Button) findViewById(R.id.cancel_privacy_statement);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                private_statement_dialog();
            }
        });

        setTextNew(privacyText, this);
    }

    /**
     * Loads the asset as a string and swaps one host name when FileUtils reports the feature. When
     * the region property is "CL", it replaces the stated storage location, using the Chinese
     * phrase if the first locale contains "zh_CN" and the English one otherwise, then renders the
     * result as HTML at size 15.
     */
    public static void setTextNew(TextView textView, Context context) {
        String name = "privacy_terms_version.html";
        String filePath = FileUtils.getAssetPath(context, name);
        String htmlText = FileUtils.getStringFromFile(context, filePath);
        if(FileUtils.isSupportvivoX()) {
            htmlText = htmlText.replace("www.brand.example", "www.brandglobal.example");
        }

        String languages = context.getResources().getConfiguration().getLocales().get(0).toString();
        // If the property is unset it reads as "unknow", which matches no region, so the text
        // stays as it is.
        final String regin = SystemUtil.getSystemProperty("ro.product.country.region", "unknow");
        LogUtil.v(TAG, "assetFolderName: " + languages
                + ", country: " + regin);
        if (regin.equals("CL")) {
            if(languages.contains("zh_CN")) {
                htmlText = htmlText.replace("存储在德国", "存储在新加坡");
            } else {
                htmlText = htmlText.replace("stored in Germany","stored in Singapore");
            }
        }

        textView.setText(Html.fromHtml(htmlText, 0));
        textView.setTextSize(15);
    }

    /**
     * The dialog cannot be cancelled, so the user must press a button; the negative button has no
     * listener and only closes the dialog.
     */
    private void private_statement_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setPositiveButton(R.string.agree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent mIntent = null;
                        // Confirming removes the "agree" key from the "private_state" preferences,
                        // records PRIVACY_DISAGREE and then starts EngineerMode with finish=true.
                        preferences = getSharedPreferences("private_state", 0);
                        preferences.edit().remove("agree").apply();
                        putIntoDatabase(AboutPrivacy.this, PRIVACY_DISAGREE);
                        mIntent= new Intent(AboutPrivacy.this, EngineerMode.class);
                        mIntent.putExtra("finish", true);
                        startActivity(mIntent);
                    }
                });
        builder.setNegativeButton(R.string.disagree, null);
        builder.setMessage(R.string.private_sidagree_txt);
        builder.setCancelable(false);
        AlertDialog mDialog = builder.create();
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.show();
    }

    /**
     * Each call inserts a new row with the current time in milliseconds, the short display name of
     * the default time zone, the package name, version "1", a fixed type code and the given state,
     * then logs all rows back.
     */
    public static void putIntoDatabase(Context context, int privacyState) {
        ContentValues values = new ContentValues();
        final long currentTime = System.currentTimeMillis();
        final String currentTimeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        values.put(COLUMN_TIME, currentTime);
        values.put(COLUMN_TIMEZONE, currentTimeZone);
        values.put(COLUMN_PACKAGE_NAME, "com.cymerio.engineermode");
        values.put(COLUMN_VERSION, "1");
        values.put(COLUMN_TYPE, 10700);
        values.put(COLUMN_AGREE, privacyState);
        try {
            context.getContentResolver().insert(URI, values);
            readResultFromDataBase(context, URI);
        } catch (Exception e) {
            LogUtil.d(TAG, "putIntoDatabase exception");
            e.printStackTrace();
        }
    }

    public static void readResultFromDataBase(Context context, Uri uri) {
        String packageName;
        String columnTime;
        String columnAgree;
        Cursor mCursor = null;
        try {
            // Queries with no projection, selection or sort, so every row the provider exposes is
            // read and logged.
            mCursor = context.getContentResolver().query(uri, null, null, null, null,
                    null);
            if (mCursor != null && mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    packageName = mCursor
                            .getString(mCursor
                                    .getColumnIndex(COLUMN_PACKAGE_NAME));
                    // Reads every column as a string, so the numeric timestamp and agree values
                    // appear as text in the log.
                    columnTime = mCursor.getString(mCursor
                            .getColumnIndex(COLUMN_TIME));
                    columnAgree = mCursor.getString(mCursor
                            .getColumnIndex(COLUMN_AGREE));

                    LogUtil.i(TAG, "packageName = " + packageName + "  columnTime = " + columnTime +
                            "  columnAgree = " + columnAgree);
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "query uri exception");
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
}
