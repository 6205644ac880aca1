/*
 * Shows NVRAM parameter text read from a file, along with a backup file's text below it. For one
 * solution type, a background thread asks AppFeature for "flash_nvram" values and, on the UI
 * thread, replaces zero-valued LED ratio entries in the shown text with values computed from the
 * response. The screen finishes whenever it is paused.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

public class NVramScreen extends Activity {
    private static final String TAG = "NVramScreen";
    private TextView mTextView;

    private static final String NVRAMFILE = "/data/vendor/engineermode/nvram_item";
    private static final String NVRAMFILEBACK = "/data/vendor/engineermode/back_nv_item";
    /**
     * Primary file text; the background update uses it as the base for its replacements.
     */
    private String result = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv_parameters_screen);
        mTextView = (TextView)findViewById(R.id.nv_paramerters);

        result= AppFeature.readFileByMutilLine(NVRAMFILE);
        mTextView.setText(result);
        if ("MTK".equals(AppFeature.getSolution())) {
            new Thread(mRunnnable).start();
        }
        TextView tvbackTitle = (TextView)findViewById(R.id.nv_paramerters_back_title);
        TextView tvbackValue = (TextView)findViewById(R.id.nv_paramerters_back_value);
        tvbackTitle.setVisibility(View.VISIBLE);
        tvbackValue.setVisibility(View.VISIBLE);
        String resultBack= AppFeature.readFileByMutilLine(NVRAMFILEBACK);
        tvbackValue.setText(resultBack);
    }

    Runnable mRunnnable= new Runnable(){

        @Override
        public void run() {
            // Runs off the UI thread; a null or "error" reply leaves the text as first loaded.
            final String rsp = AppFeature.sendMessage("flash_nvram");
            if (rsp != null && !rsp.equals("error")) {
                NVramScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            String[] param = rsp.split(",");
                            // Expects at least four comma-separated integers; a parse failure or a
                            // short reply is caught and leaves the original text.
                            int rg = Integer.parseInt(param[0]);
                            int bg = Integer.parseInt(param[1]);
                            int rg2 = Integer.parseInt(param[2]);
                            int bg2 = Integer.parseInt(param[3]);
                            DecimalFormat fnum = new DecimalFormat("##0.0000");
                            if (result == null) {
                                return;
                            }
                            String value = result;
                            // Only the exact text "led1_rg=0.0000" is replaced. For example, rg =
                            // 256 gives 512/256 = 2 and shows "led1_rg=2.0000". A zero or negative
                            // value is skipped, which also avoids dividing by zero.
                            if (rg > 0) {
                                value = value.replace("led1_rg=0.0000", "led1_rg=" + fnum.format((512f/rg)));
                            }
                            if (bg > 0) {
                                value = value.replace("led1_bg=0.0000", "led1_bg=" + fnum.format((512f/bg)));
                            }
                            if (rg2 > 0) {
                                value = value.replace("led2_rg=0.0000", "led2_rg=" + fnum.format((512f/rg2)));
                            }
                            if (bg2 > 0) {
                                value = value.replace("led2_bg=0.0000", "led2_bg=" + fnum.format((512f/bg2)));
                            }
                            mTextView.setText(value);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onPause() {
        // Finishing on pause means leaving the screen closes it, and the files are read again the
        // next time it opens.
        this.finish();
        super.onPause();
    }
}
