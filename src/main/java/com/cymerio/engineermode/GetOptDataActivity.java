/*
 * Shows a short toast saying this feature was removed for security compliance and GDPR reasons,
 * then finishes the activity at once.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class GetOptDataActivity extends Activity {
    private static final String TAG = "GetOptDataActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this,"由于违反安全合规和GDPR要求，该功能已去掉！",Toast.LENGTH_SHORT).show();
        finish();
    }
}
