/*
 * Shows a list of camera aging tests grouped under a rear heading and a front heading, and
 * launches an external camera activity for the chosen test. getData builds the two Category
 * objects, adding each lens entry only when CameraUtil reports it (first argument false for the
 * rear group, true for the front). CategoryAdapter flattens them so each heading takes one row
 * followed by its entries. A click maps the entry's key to an intent action and an eng_test_index
 * code, then a dialog lets the user pick a life or temperature run, stored as the
 * temperature_detect extra, before OK starts the activity. The same twelve string keys appear in
 * getData, the click handler and getItemName, so a new test must be added to all three.
 */
package com.cymerio.engineermode.verifytest.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class MultipleCameraLifeTest extends Activity {
    private static final String TAG = "MultipleCameraLifeTest";

    private ListView listView;
    private CategoryAdapter mCustomBaseAdapter;
    /**
     * Codes sent as eng_test_index: front lenses use 121 to 126 and rear lenses 131 to 136, in the
     * order main, wide, tele, periscope, macro, RTBOnly.
     */
    private static final int INDEX_FRONT_MAIN_AGING_TEST = 121;
    private static final int INDEX_FRONT_WIDE_AGING_TEST = 122;
    private static final int INDEX_FRONT_TELE_AGING_TEST = 123;
    private static final int INDEX_FRONT_PERI_AGING_TEST = 124;
    private static final int INDEX_FRONT_MACRO_AGING_TEST = 125;
    private static final int INDEX_FRONT_RTB_ONLY_AGING_TEST = 126;
    private static final int INDEX_BACK_MAIN_AGING_TEST = 131;
    private static final int INDEX_BACK_WIDE_AGING_TEST = 132;
    private static final int INDEX_BACK_TELE_AGING_TEST = 133;
    private static final int INDEX_BACK_PERI_AGING_TEST = 134;
    private static final int INDEX_BACK_MACRO_AGING_TEST = 135;
    private static final int INDEX_BACK_RTB_ONLY_AGING_TEST = 136;
    /**
     * Dialog labels filled from resources in onCreate; entry i must describe the same choice as
     * mChoiceItem[i], since the dialog's which index reads both arrays.
     */
    private String mChoiceTitle[] = new String[2];
    /**
     * Keys the dialog choice is matched against; only these two values set temperature_detect.
     */
    private String mChoiceItem[] = new String[] {"life", "temp"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_camera_life_test);

        mChoiceTitle[0] = getResources().getString(R.string.quality_camera_life_choice_life);
        mChoiceTitle[1] = getResources().getString(R.string.quality_camera_life_choice_temperature);
        listView = (ListView)this.findViewById(R.id.multiple_camera_life_list);

        // An empty footer added before setAdapter, which older platform versions require for
        // footers; it adds no adapter rows, and with no header views adapter positions match list
        // positions.
        listView.addFooterView(new View(this));
        ArrayList<Category> dataList = getData();
        mCustomBaseAdapter = new CategoryAdapter(this, dataList);
        listView.setAdapter(mCustomBaseAdapter);

        listView.setOnItemClickListener(new MultipleCameraLifeTest.ItemClickListener());
    }

    /**
     * The helper call and the launch share one try, so a failure in either, such as no activity
     * handling the action, is only logged and nothing starts.
     */
    private void startCameraActivity(Intent intent) {
        try {
            SystemUtil.enterEnginCamForAction(intent);
            startActivity(intent);
        } catch (Exception ex) {
            LogUtil.d(TAG, "Packages not found");
        }
    }

    /**
     * Each group always holds its main entry; the macro entry also appears when
     * CameraUtil.isMicroDistanceSupport is true, even if no Macro camera is reported for that
     * side.
     */
    private ArrayList<Category> getData() {
        ArrayList<Category> dataList = new ArrayList<Category>();

        // Rear of camera life aging test
        Category rearCategory = new Category(getResources().getString(R.string.quality_camera_life_rear));
        rearCategory.addItem("rear_main_aging_test");
        if (CameraUtil.isSupportCamera(false, "Wide")) {
            rearCategory.addItem("rear_wide_aging_test");
        }
        if (CameraUtil.isSupportCamera(false, "Tele")) {
            rearCategory.addItem("rear_tele_aging_test");
        }
        if (CameraUtil.isSupportCamera(false, "Periscope")) {
            rearCategory.addItem("rear_peri_aging_test");
        }
        if (CameraUtil.isSupportCamera(false, "Macro") || CameraUtil.isMicroDistanceSupport()) {
            rearCategory.addItem("rear_macro_aging_test");
        }
        if (CameraUtil.isSupportCamera(false, "RTBOnly")) {
            rearCategory.addItem("rear_rtb_aging_test");
        }

        // Front of camera life aging test
        Category frontCategory = new Category(getResources().getString(R.string.quality_camera_life_front));
        frontCategory.addItem("front_main_aging_test");
        if (CameraUtil.isSupportCamera(true, "Wide")) {
            frontCategory.addItem("front_wide_aging_test");
        }
        if (CameraUtil.isSupportCamera(true, "Tele")) {
            frontCategory.addItem("front_tele_aging_test");
        }
        if (CameraUtil.isSupportCamera(true, "Periscope")) {
            frontCategory.addItem("front_peri_aging_test");
        }
        if (CameraUtil.isSupportCamera(true, "Macro") || CameraUtil.isMicroDistanceSupport()) {
            frontCategory.addItem("front_macro_aging_test");
        }
        if (CameraUtil.isSupportCamera(true, "RTBOnly")) {
            frontCategory.addItem("front_rtb_aging_test");
        }

        // Add order sets row order: with rear main and wide plus front main only, rows are 0 rear
        // heading, 1 rear main, 2 rear wide, 3 front heading, 4 front main.
        dataList.add(rearCategory);
        dataList.add(frontCategory);

        return dataList;
    }

    /**
     * Heading rows are disabled by the adapter, so for adapter rows the key passed here is an
     * entry key rather than a category name.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            String itemString = (String)mCustomBaseAdapter.getItem(position);
            LogUtil.d(TAG, "OnItemClickListener itemString : " + itemString);

            // Final so the dialog listeners below can fill and launch this same intent after
            // onItemClick returns.
            final Intent intent = new Intent();

            // Every branch sets the same action and differs only in the index code; a key matching
            // none leaves the intent without action or index, and the dialog is still shown.
            if(itemString.equals("rear_main_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_BACK_MAIN_AGING_TEST);
            } else if (itemString.equals("rear_wide_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_BACK_WIDE_AGING_TEST);
            } else if (itemString.equals("rear_tele_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_BACK_TELE_AGING_TEST);
            } else if (itemString.equals("rear_peri_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_BACK_PERI_AGING_TEST);
            } else if (itemString.equals("rear_macro_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_BACK_MACRO_AGING_TEST);
            } else if (itemString.equals("rear_rtb_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_BACK_RTB_ONLY_AGING_TEST);
            } else if (itemString.equals("front_main_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_FRONT_MAIN_AGING_TEST);
            } else if (itemString.equals("front_wide_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_FRONT_WIDE_AGING_TEST);
            } else if (itemString.equals("front_tele_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_FRONT_TELE_AGING_TEST);
            } else if (itemString.equals("front_peri_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_FRONT_PERI_AGING_TEST);
            } else if (itemString.equals("front_macro_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_FRONT_MACRO_AGING_TEST);
            } else if (itemString.equals("front_rtb_aging_test")) {
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                intent.putExtra("eng_test_index", INDEX_FRONT_RTB_ONLY_AGING_TEST);
            } else {
                LogUtil.d(TAG, "unknow");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MultipleCameraLifeTest.this);
            builder.setTitle(MultipleCameraLifeTest.this.getResources()
                    .getString(R.string.quality_camera_life_choice_title));

            // Nothing is preselected (-1), so pressing OK without choosing leaves
            // temperature_detect unset; choosing again overwrites the extra on the same intent.
            builder.setSingleChoiceItems(mChoiceTitle, -1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mChoiceItem[which].equals("life")) {
                                LogUtil.d(TAG, "life");
                                intent.putExtra("temperature_detect", false);
                            } else if (mChoiceItem[which].equals("temp")) {
                                LogUtil.d(TAG, "temp");
                                intent.putExtra("temperature_detect", true);
                            }
                        }
                    });

            // The single-choice clicks only set extras; the launch happens here.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    startCameraActivity(intent);
                }
            });

            // Cancel just closes the dialog and the prepared intent is dropped.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create();
            builder.show();
        }
    }

    /**
     * Turns an entry key into its localized row label; an unmatched key yields the literal
     * "unknow".
     */
    private String getItemName(String itemString) {
        String itemName = "unknow";

        if(itemString.equals("rear_main_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_rear_main);
        } else if (itemString.equals("rear_wide_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_rear_wide);
        } else if (itemString.equals("rear_tele_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_rear_tele);
        } else if (itemString.equals("rear_peri_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_rear_periscope);
        } else if (itemString.equals("rear_macro_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_rear_macro);
        } else if (itemString.equals("rear_rtb_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_rear_rtb);
        } else if (itemString.equals("front_main_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_front_main);
        } else if (itemString.equals("front_wide_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_front_wide);
        } else if (itemString.equals("front_tele_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_front_tele);
        } else if (itemString.equals("front_peri_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_front_periscope);
        } else if (itemString.equals("front_macro_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_front_macro);
        } else if (itemString.equals("front_rtb_aging_test")) {
            itemName = getResources().getString(R.string.quality_camera_life_front_rtb);
        }
        return itemName;
    }

    /**
     * One heading plus its entries, addressed as one run of rows: position 0 is the heading name
     * and position k (k ≥ 1) is entry k − 1, so getItemCount is entries + 1. Example: rear with
     * main and wide gives count 3 and positions 0 heading, 1 main, 2 wide.
     */
    public class Category {
        private List<String> mCategoryItem;
        private String mCategoryName;

        public Category(String pCategroyName) {
            mCategoryItem = new ArrayList<String>();
            mCategoryName = pCategroyName;
        }

        public String getmCategoryName() {
            return mCategoryName;
        }

        public void addItem(String pItemName) {
            mCategoryItem.add(pItemName);
        }

        /**
         * Positions outside 0 to getItemCount() − 1 make the list lookup throw; the adapter only
         * passes in-range values.
         */
        public String getItem(int pPosition) {
            return pPosition == 0 ? mCategoryName : mCategoryItem.get(pPosition - 1);// pPosition只会是mCategoryItem取的位置上减一
        }

        public int getItemCount() {
            return mCategoryItem.size() + 1;
        }
    }

    /**
     * Flattens the category list into ListView rows of two types, headings and entries. Each
     * position lookup walks the categories from the start, subtracting each category's row count
     * until the position falls inside one.
     */
    public class CategoryAdapter extends BaseAdapter {

        private static final int TYPE_CATEGORY_ITEM = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * getCount sums rows from this list on every call, so no count is cached.
         */
        private ArrayList<Category> mListData;

        private LayoutInflater mInflater;

        public CategoryAdapter(Context pContext, ArrayList<Category> pData) {
            mListData = pData;//Adapter全局中也持有同一个对象
            mInflater = LayoutInflater.from(pContext);
        }

        @Override
        public int getCount() {
            // Heading plus entries per category, e.g. 3 for rear and 2 for front gives 5; null
            // data gives 0.
            int count = 0;
            if (mListData != null) {
                for (Category c : mListData) {
                    count += c.getItemCount();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int pPosition) {
            // Example with rear 3 rows and front 2: position 4 gives rear index 4, not below 3, so
            // the start becomes 3; front index 1 then returns front's first entry.
            int categroyFirstIndex = 0;
            // A position equal to getCount passes this check but fits no category, so it also ends
            // at the null return below.
            if ((mListData == null) || (pPosition < 0) || (pPosition > this.getCount())) {
                return null;
            }

            for (Category c : mListData) {// 某个类型的起始位置
                int size = c.getItemCount();//包括Item名称在内的总数
                int categoryIndex = pPosition - categroyFirstIndex;// pPosition减去起始位置，得到某个mCategoryItem的位置
                if (categoryIndex < size) {// pPosition在同个子类别中
                    return c.getItem(categoryIndex);// pPosition只会是mCategoryItem取的位置上减一
                }
                categroyFirstIndex += size;// 到了下一个分类类别，所以起始位置多加了size个位置
            }

            return null;
        }

        @Override
        public int getItemViewType(int pPosition) {
            // A row is a heading only when it is the exact start of a category; equality against
            // each start is enough since starts only grow. With rear 3 rows and front 2, starts
            // are 0 and 3, so positions 0 and 3 are headings and 1, 2, 4 entries.
            int categroyFirstIndex = 0;
            // Out-of-range positions and null data are reported as entry rows.
            if ((mListData == null) || (pPosition < 0) || (pPosition > this.getCount())) {
                return TYPE_ITEM;
            }

            for (Category c : mListData) {//循环递归，每次pPosition都是在减去起始的位置，当pPosition==0判断是类别，如果不等差一个值判断不是类别
                int size = c.getItemCount();
                int categoryIndex = pPosition - categroyFirstIndex;
                if (categoryIndex == 0) {
                    return TYPE_CATEGORY_ITEM;
                }
                categroyFirstIndex += size;
            }

            return TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns, all within 0 to 1,
            // for ListView to recycle views per type.
            return 2;
        }

        @Override
        public long getItemId(int pPosition) {
            return pPosition;
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            ViewHolder holder;
            // ListView only hands back a convertView of the same view type, which is why each
            // branch can reuse it without checking its layout.
            int type = getItemViewType(pPosition);
            switch (type) {
                case TYPE_CATEGORY_ITEM:
                    if (pConvertView == null) {
                        // Heading rows keep no holder and look up the title view on every bind.
                        pConvertView = mInflater.inflate(R.layout.item_multiple_camera_life_list, null);
                    }
                    TextView tv = (TextView) pConvertView
                            .findViewById(R.id.item_multiple_camera_life_list_title);
                    // For a heading, getItem returns the category name itself.
                    String item = (String) this.getItem(pPosition);
                    tv.setText(item);
                    break;
                case TYPE_ITEM:
                    if (pConvertView == null) {
                        pConvertView = mInflater.inflate(R.layout.list_item, null);//listitem中每个对象的ID均是相同的所以需要使用—convertView
                        // The holder keeps the label view in the row's tag so recycled entry rows
                        // skip findViewById.
                        holder = new ViewHolder();
                        holder.content = (TextView) pConvertView.findViewById(R.id.item_name);
                        pConvertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) pConvertView.getTag();
                    }

                    item = (String) this.getItem(pPosition);// pPosition的值已经在上面的循环中差1
                    // The row shows the localized label, while the click handler works from the
                    // raw key that getItem returns.
                    holder.content.setText(getItemName(item));
                    break;
            }
            return pConvertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes ListView ask isEnabled row by row, which is how heading rows are turned
            // off.
            return false;
        }

        @Override
        public boolean isEnabled(int pPosition) {
            // Disabled heading rows give no click feedback and never reach onItemClick.
            if (getItemViewType(pPosition) == TYPE_CATEGORY_ITEM) {
                return false;
            } else {
                return true;
            }
        }

        private class ViewHolder {
            TextView content;
        }
    }

}
