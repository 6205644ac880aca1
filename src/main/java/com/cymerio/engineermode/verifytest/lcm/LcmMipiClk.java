/*
 * Shows a 28-row table of MIPI display timing values and derived clock rates, lets the user edit
 * the sync pulse widths and porches, and writes those values to sysfs nodes under /sys/lcm.
 * initItemInfo fills the info array from screen metrics, fixed defaults and sysfs reads, and
 * computes bitclk and byteclk. list holds the same ItemInfo objects, so edits made through list
 * are seen through info. Editing needs the enable toggle, which writes the dynamic MIPI clock
 * enable node, and saving needs both enable and run. Every sysfs write goes through
 * AppFeature.sendMessage shell commands, and leaving the activity writes 0 to the enable node.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LcmMipiClk extends Activity implements View.OnClickListener {
    private static String TAG = "LcmMipiClk";
    private ListView listView;
    private BaseAdapter adapter;
    private Button runButton;
    private Button saveButton;
    private Button enableButton;
    private View headView;
    /**
     * Rows by index: 9, 10 and 12 hold the horizontal pulse width, back porch and front porch, 14,
     * 15 and 17 the vertical ones, 11 and 16 their pulse-plus-back sums, and 25 and 26 the clocks.
     */
    private ItemInfo[] info = new ItemInfo[28];
    private List<ItemInfo> list = new ArrayList<ItemInfo>();
    /**
     * ListView position of the last tapped row; because of the header view it is one more than the
     * info index.
     */
    int mTouchItemPosition;
    /**
     * Run and enable toggles, each 0 or 1; disabling also clears run, and saving needs both at 1.
     */
    int runFlag = 0;
    int enableFlag = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcm_mipi_clk);
        initItemInfo();
        listView = (ListView) findViewById(R.id.lcm_mipi_clk_list);
        headView = LayoutInflater.from(this).inflate(R.layout.lcm_mipi_clk_head, null);
        // The header takes ListView position 0, so click positions are one ahead of list and info
        // indexes, while getView positions are not shifted.
        listView.addHeaderView(headView);
        adapter = new MyAdapter(list, R.layout.lcm_mipi_clk_item, this);
        listView.setAdapter(adapter);

        runButton = (Button) findViewById(R.id.run_button);
        saveButton = (Button) findViewById(R.id.save_button);
        enableButton = (Button) findViewById(R.id.enable_button);

        runButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mTouchItemPosition = position;
                // Positions 10, 11, 13, 15, 16 and 18 are info rows 9, 10, 12, 14, 15 and 17, the
                // six timing values that save writes; the non-short-circuit | gives the same
                // result as || here.
                if ((mTouchItemPosition == 10 || mTouchItemPosition == 11
                                || mTouchItemPosition == 13 || mTouchItemPosition == 15)
                        |(mTouchItemPosition == 16 | mTouchItemPosition == 18)) {
                    if (enableFlag == 1) {
                        final EditText editText = new EditText(LcmMipiClk.this);
                        editText.setWidth(600);
                        // Numeric input type; the text is parsed with Float.parseFloat only when
                        // OK is pressed.
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        LinearLayout layout = new LinearLayout(LcmMipiClk.this);
                        layout.addView(editText);
                        AlertDialog.Builder builder = new AlertDialog.Builder(LcmMipiClk.this);
                        builder.setView(layout);
                        builder.setTitle(R.string.input_text);
                        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mTouchItemPosition is read when OK is pressed, not when the
                                // dialog was built.
                                LogUtil.d(TAG, "position: " + (mTouchItemPosition - 1) + " edit: " + editText.getText().toString());
                                String inputText = editText.getText().toString();
                                if (inputText != null && inputText.length() != 0) {
                                    // list and info share ItemInfo objects, so this edit is
                                    // visible through info before the derived rows are recomputed.
                                    list.get(mTouchItemPosition - 1).edit = Float.parseFloat(inputText);
                                    // After each edit, the pulse-plus-back sums and both clocks
                                    // are recomputed with the same formulas as initItemInfo, then
                                    // the list redraws.
                                    info[11].edit = info[9].edit + info[10].edit;
                                    info[16].edit = info[14].edit + info[15].edit;
                                    float dHsyncPeriod = info[4].edit + info[9].edit + info[10].edit + info[12].edit;
                                    float dVsyncPeriod = info[5].edit + info[14].edit + info[15].edit + info[17].edit;
                                    info[25].edit = dHsyncPeriod * dVsyncPeriod * info[0].edit * info[2].edit * 8 * 1e-6f / info[1].edit;
                                    info[26].edit = info[25].edit / 8;
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(LcmMipiClk.this, getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton("cancel", null);
                        builder.create().show();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(LcmMipiClk.this, getString(R.string.enable_first), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enable_button:
                // Enabling writes 1 to the enable node; disabling writes 0 and also drops run back
                // to 0, so a later save needs run pressed again.
                if (enableFlag == 0) {
                    enableButton.setBackgroundColor(getColor(R.color.green));
                    enableButton.setText(R.string.lcm_mipi_disabled);
                    enableFlag = 1;
                    enableAjustment(enableFlag);
                } else {
                    enableButton.setBackgroundColor(getColor(R.color.grgray));
                    enableButton.setText(R.string.lcm_mipi_enabled);
                    enableFlag = 0;
                    runButton.setBackgroundColor(getColor(R.color.grgray));
                    runFlag = enableFlag;
                    enableAjustment(enableFlag);
                }
                break;
            case R.id.run_button:
                if (enableFlag == 1) {
                    // Run only toggles a flag and the button color and writes nothing, but save is
                    // refused until it is on.
                    if (runFlag == 0) {
                        runButton.setBackgroundColor(getColor(R.color.green));
                        runFlag = 1;
                    } else {
                        runButton.setBackgroundColor(getColor(R.color.grgray));
                        runFlag = 0;
                    }
                } else {
                    Toast.makeText(this, getString(R.string.enable_first), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.save_button:
                if (enableFlag == 1) {
                    if (runFlag == 1) {
                        // Only the six timing values are written, as whole numbers through
                        // writeDataToFile's cast; the sums and clocks stay on screen only.
                        writeDataToFile("/sys/lcm/h_back_porch", info[10].edit);//H.back.
                        writeDataToFile("/sys/lcm/h_front_porch", info[12].edit);//H.front.
                        writeDataToFile("/sys/lcm/h_pulse_width", info[9].edit);//H.pulse_width.

                        writeDataToFile("/sys/lcm/v_back_porch", info[15].edit);//V.back.
                        writeDataToFile("/sys/lcm/v_front_porch", info[17].edit);//V.front.
                        writeDataToFile("/sys/lcm/v_pulse_width", info[14].edit);//V.pulse_width.
                        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.run_first), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.enable_first), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the dynamic MIPI clock disabled whenever the activity is destroyed, whatever the
        // toggle showed.
        enableAjustment(0);
    }

    private void enableAjustment(int isEnable) {
        // The enable node is made writable only around the write and then set back to mode 444.
        AppFeature.sendMessage("executeCmd chmod 777 /sys/lcm/dynamic_mipi_clk_enable");
        writeDataToFile("/sys/lcm/dynamic_mipi_clk_enable", isEnable);//dynamic_mipi_clk_enable Enable or not.
        AppFeature.sendMessage("executeCmd chmod 444 /sys/lcm/dynamic_mipi_clk_enable");
    }

    private float readDataFromFile(String path) {
        String value = AppFeature.readFileByLine(path);
        LogUtil.d(TAG, "value is:" + value);
        // A missing or empty node reads as 0; a non-numeric value makes Float.parseFloat throw
        // NumberFormatException.
        if (value == null || value.length() == 0) {
            value = "0";
        }
        return Float.parseFloat(value.trim());
    }

    private void writeDataToFile(String path, float value) {
        // The cast truncates toward zero, so 12.9 is written as 12; the number is echoed into the
        // path by a shell command sent through AppFeature.
        int dataInt = (int) value;
        String response = AppFeature.sendMessage("executeCmd echo " + dataInt + " > " + path);
        LogUtil.d(TAG, "writeDataToFile resp : " + response);
    }

    private void initItemInfo() {

        // Every slot gets an object first, so blank separator rows have empty text and value 0.
        for (int i = 0; i < info.length; i++) {
            info[i] = new ItemInfo();
        }

        info[0].text = "frame rate";
        info[0].unit = "frame per sec";
        info[0].edit = 60;

        info[1].text = "lane config";
        info[1].unit  = "lanes";
        // If the lane count reads 0, the bitclk division below yields Infinity or NaN, because
        // float division does not throw.
        info[1].edit = readDataFromFile("/sys/lcm/lcm_mipi_data_lane_number");

        info[2].text = "pixel format BPP";
        info[2].unit  = "bytes/pixel";
        info[2].edit = 3;

        info[3].text = "";
        info[3].unit  = "";

        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics give the full panel size, including system bar areas; they are used for
        // both the display size and the active size.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        info[4].text = "Display Width";
        info[4].unit  = "pixels";
        info[4].edit = screenWidth;

        info[5].text = "Display Height";
        info[5].unit  = "lines";
        info[5].edit = screenHeight;

        info[6].text = "Active Width";
        info[6].unit  = "pixels";
        info[6].edit = screenWidth;

        info[7].text = "Active Height";
        info[7].unit  = "lines";
        info[7].edit = screenHeight;

        info[8].text = "";
        info[8].unit  = "";

        //horizontal.
        info[10].edit = readDataFromFile("/sys/lcm/h_back_porch");//H.back.
        // Rows 11 and 16 below are computed from 9, 10, 14 and 15, so these reads must come before
        // them.
        info[12].edit = readDataFromFile("/sys/lcm/h_front_porch");//H.front.
        info[9].edit = readDataFromFile("/sys/lcm/h_pulse_width");//H.pulse_width.

        //vertical.
        info[15].edit = readDataFromFile("/sys/lcm/v_back_porch");//V.back.
        info[17].edit = readDataFromFile("/sys/lcm/v_front_porch");//V.front.
        info[14].edit = readDataFromFile("/sys/lcm/v_pulse_width");//V.pulse_width.

        info[9].text = "Hsync Pulse Width";
        info[9].unit  = "pclks";

        info[10].text = "Hori, Back Porch";
        info[10].unit  = "pclks";

        info[11].text = "Hori, Back Porch + Hsync Pulse Width";
        info[11].unit  = "pclks";
        info[11].edit = info[9].edit + info[10].edit;

        info[12].text = "Hori, Front Porch";
        info[12].unit  = "pclks";

        info[13].text = "";
        info[13].unit  = "";

        info[14].text = "Vsync Pulse Width";
        info[14].unit  = "lines";

        info[15].text = "Vert, Back Porch";
        info[15].unit  = "lines";

        info[16].text = "Vert, Back Porch + Vsync Pulse Width";
        info[16].unit  = "lines";
        info[16].edit = info[14].edit + info[15].edit;

        info[17].text = "Vert, Front Porch";
        info[17].unit  = "lines";

        info[18].text = "";
        info[18].unit  = "";

        info[19].text = "Escclk source (mxo = 27MHz, pxo = 24MHz, cxo = 19.2MHz)";
        info[19].unit  = "MHz";
        info[19].edit = 19.2f;

        info[20].text = "MMSS_CC ESCCLK PREDIV";
        info[20].unit  = "";
        info[20].edit = 1;

        info[21].text = "Chip";
        info[21].unit  = "";

        info[22].text = "PHY mode (0 = DPHY; 1 = CPHY)";
        info[22].unit  = "";
        info[22].edit = 0;

        info[23].text = "";
        info[23].unit  = "";

        //calculate clocks.
        float dHsyncPeriod = info[4].edit + info[9].edit + info[10].edit + info[12].edit;
        // Together with dHsyncPeriod, these are the frame totals: the active size plus pulse
        // width, back porch and front porch.
        float dVsyncPeriod = info[5].edit + info[14].edit + info[15].edit + info[17].edit;

        info[24].text = "Clocks";

        info[25].text = "bitclk (desired frequency)";
        info[25].unit  = "MHz";
        // bitclk in MHz per lane: total pixels per frame times frame rate times bytes per pixel
        // times 8 bits, scaled by 1e-6 and divided by lanes. With 1080 plus 4, 20 and 20 gives
        // 1124, and 2400 plus 2, 10 and 10 gives 2422; at 60 fps, 3 bytes and 4 lanes that is 1124
        // * 2422 * 60 * 3 * 8 * 1e-6 / 4, about 980.04.
        info[25].edit = dHsyncPeriod * dVsyncPeriod * info[0].edit * info[2].edit * 8 * 1e-6f / info[1].edit;

        info[26].text = "byteclk (actual frequency)";
        info[26].unit  = "MHz";
        // byteclk is bitclk divided by the 8 bits in a byte, about 122.5 MHz in the example above.
        info[26].edit = info[25].edit / 8;

        info[27].text = "pclk (actual frequency)";
        info[27].unit  = "MHz";

        // Adds the same objects, not copies, so list and info stay in step.
        Collections.addAll(list, info);

    }

    /**
     * One table row: label, unit, and the numeric value shown in the value column.
     */
    private class ItemInfo {
        String text;
        String unit;
        float edit;
    }

    class MyAdapter extends BaseAdapter {
        List<ItemInfo> mList;
        int mResourceId;
        Context mContext;

        public MyAdapter(List<ItemInfo> list, int resourceId, Context context) {
            super();
            mList = list;
            this.mResourceId = resourceId;
            this.mContext = context;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(mContext).inflate(
                    mResourceId, null);
            TextView tv =  (TextView) view
                    .findViewById(R.id.lcm_mipi_clk_text);
            TextView et =  (TextView) view
                    .findViewById(R.id.lcm_mipi_clk_edit);
            TextView units =  (TextView) view
                    .findViewById(R.id.lcm_mipi_clk_units);

            //Text.
            tv.setText(mList.get(position).text);
            tv.setTextColor(Color.BLACK);

            //Unit.
            units.setText(mList.get(position).unit);
            units.setTextColor(Color.GRAY);

            //Edit.
            et.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            et.setTextColor(Color.BLACK);
            // Values are shown truncated to int, except the frame rate, escclk source and clock
            // rows, which are replaced below by the full float.
            et.setText(Integer.toString((int)mList.get(position).edit));
            //float data
            if(position == 0 || position == 19 || position == 25 || position == 26|| position == 27){
                et.setText(Float.toString(mList.get(position).edit));
            }
            //empty row.
            if(position == 3 || position == 8 || position == 13 || position == 18 || position == 23 || position ==24){
                // Separator and heading rows hide the value cell.
                et.setVisibility(View.GONE);
            }
            //Chip platform.
            if(position == 21){
                et.setText(AppFeature.getPlatform());
            }

            //bitclk.byteclk.
            if(position == 25 || position == 26){
                et.setTextColor(Color.BLUE);
            }
            //mipi timing setting RED.
            if(position == 9 || position == 10||position == 12 || position == 14 | position == 15 | position == 17){
                // The six editable timing rows show in red; this check comes after the blue one,
                // but the two sets of rows do not overlap.
                et.setTextColor(Color.RED);
            }
            //Clocks.
            if(position == 24){
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                TextPaint tp = tv.getPaint();
                tp.setFakeBoldText(true);
            }

            //log all items.
            for (ItemInfo temp : mList) {
                // Logs every row each time any single row is drawn.
                LogUtil.d(TAG, temp.text + " " + temp.edit);
            }

            return view;
        }
    }
}
