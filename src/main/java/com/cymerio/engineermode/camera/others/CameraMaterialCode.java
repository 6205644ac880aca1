/*
 * Queries each camera module for its serial code and its material code through
 * AppFeature.sendMessage, and shows the answers in two lists. onResume rebuilds two tables of nine
 * camera names with matching label resources. Each set method then sends one query per name, keeps
 * only usable replies packed at the front of a work array, and hands a trimmed copy to an
 * ArrayAdapter. The serial and material paths are the same code, differing only in command word,
 * labels and list view. All of it runs again on every resume, on the UI thread.
 */
package com.cymerio.engineermode.camera.others;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class CameraMaterialCode extends Activity{

    private static final String TAG = CameraMaterialCode.class.getSimpleName();

    private Context mContext = null;
    private ListView snListView = null;
    private int mSnCamCodeNum = 0;
    private String[] mSnCamArray = null;
    private String[] mSnArray = null;
    private String[] mSnMsgArray = null;
    private int[] mSnResId = null;

    private ListView materialListView = null;
    private int mMaterialCamCodeNum = 0;
    private String[] mMaterialCamArray = null;
    private String[] mMaterialArray = null;
    private String[] mMaterialMsgArray = null;
    private int[] mMaterialResId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_material_code);

        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The lookups and queries sit in onResume, not onCreate, so returning to this screen
        // re-sends every query and replaces both adapters.
        snListView = (ListView)findViewById(R.id.list_camera_sn_code);
        initSnData(); // init the data
        setCameraSnCode();

        materialListView = (ListView)findViewById(R.id.list_camera_material_code);
        initMaterialData(); // init the data
        setCameraMaterialCode();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setCameraSnCode(){
        // initSnData, called just before, fills both tables with nine entries each, so with the
        // shown calls this guard passes.
        if (mSnCamArray == null || mSnCamCodeNum == 0 || mSnCamArray.length != mSnResId.length) {
            LogUtil.d(TAG, "data init error, just return!!");
            return;
        }

        // validNum is the index of the last kept reply and starts at -1. Each command is written
        // into the next free slot, validNum + 1; a failed query leaves that slot to be overwritten
        // by the next command.
        int validNum = -1;
        for (int i = 0; i <= mSnCamCodeNum - 1; i++) {
            mSnMsgArray[validNum + 1] = "camera_info_code sn_code " + mSnCamArray[i];
            String tempResult = AppFeature.sendMessage(mSnMsgArray[validNum + 1]);
            // A reply counts only if it is non-null, not "error" and not empty. The label comes
            // from index i, the camera's own position, while the row is stored at the packed
            // index. Example: if only front_camera_main and rear_camera_main answer, with "A1" and
            // "B2", row 0 is the front-main label plus "A1", row 1 is the rear-main label plus
            // "B2", and validNum ends at 1.
            if (tempResult != null && !tempResult.equals("error") && !tempResult.equals("")) {
                // get valid data
                validNum = validNum + 1;
                mSnArray[validNum] = mContext.getResources().getString(mSnResId[i]) + tempResult;
            } else {
                LogUtil.d(TAG, "sn data: " + mSnMsgArray[validNum+1] + " get error!!");
            }
        }

        // final data
        if (validNum == -1) {
            LogUtil.d(TAG, "no valid sn data, just return!!");
            return;
        }
        // Copies only the validNum + 1 filled rows, so the list shows no null entries from the
        // unused tail.
        String[] snArrayFinal = new String[validNum + 1];
        for (int i = 0; i <= validNum; i++) {
            snArrayFinal[i] = mSnArray[i];
        }

        //list the result
        ArrayAdapter<String> snListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, snArrayFinal);
        snListView.setAdapter(snListAdapter);
    }

    private void setCameraMaterialCode(){
        if (mMaterialCamArray == null || mMaterialCamCodeNum == 0 || mMaterialCamArray.length != mMaterialResId.length) {
            LogUtil.d(TAG, "data init error, just return!!");
            return;
        }

        int validNum = -1;
        for (int i = 0; i <= mMaterialCamCodeNum - 1; i++) {
            // Same packing as the serial path, with the material_code command word and the
            // material labels.
            mMaterialMsgArray[validNum + 1] = "camera_info_code material_code " + mMaterialCamArray[i];
            String tempResult = AppFeature.sendMessage(mMaterialMsgArray[validNum + 1]);
            if (tempResult != null && !tempResult.equals("error") && !tempResult.equals("")) {
                // get valid data
                validNum = validNum + 1;
                mMaterialArray[validNum] = mContext.getResources().getString(mMaterialResId[i]) + tempResult;
            } else {
                LogUtil.d(TAG, "material data: " + mMaterialMsgArray[validNum+1] + " get error!!");
            }
        }

        // final data
        if (validNum == -1) {
            LogUtil.d(TAG, "no valid material data, just return!!");
            return;
        }
        String[] materialArrayFinal= new String[validNum + 1];
        for (int i = 0; i <= validNum; i++) {
            materialArrayFinal[i] = mMaterialArray[i];
        }

        //list the result
        ArrayAdapter<String> materialListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, materialArrayFinal);

        materialListView.setAdapter(materialListAdapter);
    }

    private void initSnData() {
        mSnCamArray = new String[]{"front_camera_main", "front_camera_wide", "rear_camera_main",
                "rear_camera_rtb", "rear_camera_wide", "rear_camera_tele",
                "rear_camera_macro", "rear_camera_peri", "rear_camera_port"};
        mSnResId = new int[] {R.string.camera_sn_code_front_main, R.string.camera_sn_code_front_wide,
                R.string.camera_sn_code_rear_main, R.string.camera_sn_code_rear_rtb,
                R.string.camera_sn_code_rear_wide, R.string.camera_sn_code_rear_tele,
                R.string.camera_sn_code_rear_macro, R.string.camera_sn_code_rear_peri,
                R.string.camera_sn_code_rear_port};
        // on PD2024 the tele slot is labelled as periscope
        if (AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
            // Only the label changes here; the query for index 5 still names rear_camera_tele.
            mSnResId[5] = R.string.camera_sn_code_rear_peri;
        }
        mSnCamCodeNum = mSnCamArray.length;
        // The message and result arrays are sized to the camera count, so the packed index stays
        // within them.
        mSnMsgArray = new String[mSnCamCodeNum];
        mSnArray = new String[mSnCamCodeNum];
    }

    private void initMaterialData() {
        mMaterialCamArray = new String[]{"front_camera_main", "front_camera_wide", "rear_camera_main",
                "rear_camera_rtb", "rear_camera_wide", "rear_camera_tele",
                "rear_camera_macro", "rear_camera_peri", "rear_camera_port"};
        mMaterialResId = new int[] {R.string.camera_material_code_front_main, R.string.camera_material_code_front_wide,
                R.string.camera_material_code_rear_main, R.string.camera_material_code_rear_rtb,
                R.string.camera_material_code_rear_wide, R.string.camera_material_code_rear_tele,
                R.string.camera_material_code_rear_macro, R.string.camera_material_code_rear_peri,
                R.string.camera_material_code_rear_port};
        // on PD2024 the tele slot is labelled as periscope
        if (AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
            // As in initSnData, only the label at index 5 changes; the query name stays
            // rear_camera_tele.
            mMaterialResId[5] = R.string.camera_material_code_rear_peri;
        }
        mMaterialCamCodeNum = mMaterialCamArray.length;
        mMaterialMsgArray = new String[mMaterialCamCodeNum];
        mMaterialArray = new String[mMaterialCamCodeNum];
    }

}
