/*
 * Refreshes every test page's shown item list and records a combined list of item keys to
 * /cache/recovery/last_EngTestList, and reads a comma-separated number list from a companion file.
 * Init must call AllEngTestListInit before getTotalList, because getTotalList reads the static
 * mShowItemString arrays those initializers fill. The record file holds each key followed by a
 * semicolon, such as "a;b;".
 */
package com.cymerio.engineermode;

import android.content.Context;

import com.cymerio.engineermode.aftersale.CalibrationsAfterSale;
import com.cymerio.engineermode.motor.ItemsMotor;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineerTestList {

    final static String TAG = "FloatingServiceNotify";
    final static String NumItemFile = "/cache/recovery/last_EngTestListNum";
    final static String TestItemFile = "/cache/recovery/last_EngTestList";

    /**
     * Any exception while creating or writing the file is printed and swallowed, so callers get no
     * failure signal. createNewFile returns false when the file already exists; the
     * FileOutputStream then truncates and overwrites it.
     */
    public static void Init(Context c){
        AllEngTestListInit(c);
        List<String> mTotalItemList = getTotalList(c);
        try {
            File mFile = new File(TestItemFile);
            LogUtil.d(TAG,"create file "+TestItemFile+":"+mFile.createNewFile());
            FileOutputStream fs = new FileOutputStream(mFile);
            for(String item: mTotalItemList){
                fs.write(item.getBytes());
                fs.write(";".getBytes());
            }
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call replaces that class's static shown-item array, so a changed feature state only
     * shows up after this runs again.
     */
    public static void AllEngTestListInit(Context context) {
        CalibrationsTest.initItemList(context);
        CalibrationsTest2.initItemList(context);
        ItemsCameraCalibration.initItemList(context);
        EngineerTest1.initItemList(context);
        EngineerTest2.initItemList(context);
        EngineerTest3.initItemList(context);
        EngineerTest4.initItemList(context);
        EngineerTest5.initItemList(context);
        CalibrationsAfterSale.initItemList(context);
        ItemsAfterSale.initItemList(context);
        ItemsAnalyze.initItemList(context);
        ItemsEngineerDebug.initItemList(context);
        ItemsMotor.initItemList(context);
    }
    
    /**
     * Only tabs one to three plus the after-sale and analyze lists are merged, in that order;
     * items from tabs four and five are not recorded.
     */
    public static List<String> getTotalList(Context c){
        List<String> mTotalItemList = new ArrayList<>();

        for(String key:EngineerTest1.mShowItemString){
            mTotalItemList.add(key);
        }
        for(String key:EngineerTest2.mShowItemString){
            mTotalItemList.add(key);
        }
        for(String key:EngineerTest3.mShowItemString){
            mTotalItemList.add(key);
        }
        for(String key:ItemsAfterSale.mShowItemString){
            mTotalItemList.add(key);
        }
        for(String key:ItemsAnalyze.mShowItemString){
            mTotalItemList.add(key);
        }

        // Each remove drops only the first occurrence, so a key present in two source lists would
        // stay once; the removed items are excluded from the recorded list.
        mTotalItemList.remove("updatesw");
        mTotalItemList.remove("otg_update_sw");
        mTotalItemList.remove("otg_data_copy");
        mTotalItemList.remove("otg_oem_copy");
        mTotalItemList.remove("restore");
        mTotalItemList.remove("imei");

        mTotalItemList.remove("virtual_sim1");
        mTotalItemList.remove("virtual_sim2");
        mTotalItemList.remove("engineer_debug");
        mTotalItemList.remove("set_language");
        return mTotalItemList;
    }

    /**
     * A single read of at most 1024 bytes; fewer than 2 bytes, including -1 for an empty file,
     * returns null. Otherwise the text is decoded with the default charset and split on commas,
     * e.g. "1,3,5" gives ["1","3","5"] as a fixed-size list.
     */
    public static List<String> getNumList(){
        try {
            InputStream inStream = new FileInputStream(NumItemFile);
            byte[] buffer = new byte[1024];
            int avilable = inStream.read(buffer,0,buffer.length);
            inStream.close();
            if(avilable<2){
                return null;
            }else{
                String listNum = new String(buffer,0,avilable);
                String[] listNums=listNum.split(",");
                List<String> arrayList = Arrays.asList(listNums);
                return arrayList;
            }
        }catch (FileNotFoundException e) {
            // A missing file is the normal case and is logged at info level, returning null.
            LogUtil.i(TAG,"no cmd: AT+BK_TSR_NUM=1");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
