package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the AT log copy that TestRecordActivity made (extra "filePath"); TestRecordActivity
 * deletes the copy when this screen returns.
 */
public class ShowATLogTempActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_at_log_temp);
        TextView logText = (TextView) findViewById(R.id.at_log_text);
        String filePath = getIntent().getStringExtra("filePath");
        if (filePath != null) {
            logText.setText(AppFeature.readFileByMutilLine(filePath));
        }
    }
}
