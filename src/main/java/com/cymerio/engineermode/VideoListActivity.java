/*
 * Lists the videos in the MediaStore external video collection, sorted by title. Tapping one opens
 * VideoPlayerAcitivity with that row's index and every file path. prepareList fills two parallel
 * lists from one cursor pass: mList holds the adapter rows and fileList holds the matching file
 * paths. Because both are filled in the same order, a row position indexes both. When no row was
 * read, a "no video" text is shown instead of the list.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListActivity extends Activity {
    public static final String TAG = "VideoListActivity";

    private ListView mListView;
    /**
     * Each map has keys "img", a drawable id, and "name", the title, which match the adapter's
     * from array.
     */
    private List<Map<String, Object>> mList = null;
    /**
     * File paths from the DATA column, kept in step with mList.
     */
    private List<String> fileList = null;
    private TextView noVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list_activity);

        mList = new ArrayList<Map<String, Object>>();
        fileList = new ArrayList<String>();

        mListView = (ListView) findViewById(R.id.listView);

        prepareList();

        // Also empty when the query failed before any row was added, since prepareList only logs
        // exceptions.
        if (mList.isEmpty()) { //if no video in local,show no video file
            noVideo = (TextView) findViewById(R.id.no_video);
            noVideo.setVisibility(View.VISIBLE);
            LogUtil.d(TAG, "no video");
        } else { //if video exist, list them
            // Binds "img" to item_img and "name" to item_name in each row layout.
            SimpleAdapter adapter = new SimpleAdapter(VideoListActivity.this,
                                    mList, R.layout.video_list_item,
                                    new String[] { "img", "name" },
                                    new int[] { R.id.item_img, R.id.item_name });

            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    Intent intent = new Intent(VideoListActivity.this,
                            VideoPlayerAcitivity.class);
                    // position is the tapped row. mList and fileList are filled in the same order,
                    // so it also indexes that row's path in fileList.
                    intent.putExtra("listPostion", position);
                    // Passes the whole path list so the player can step to the next and previous
                    // files; the cast works because fileList is an ArrayList.
                    intent.putExtra("fileList", (Serializable) fileList);
                    VideoListActivity.this.startActivity(intent);
                }
            });
        }
    }

    private void prepareList() {
        try {
            // A null projection returns all columns, and a null selection returns every video;
            // rows are ordered by TITLE.
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.VideoColumns.TITLE);
            // moveToFirst reads row 0 and the loop continues from there with moveToNext. For 3
            // rows, row 0 is read here and rows 1 and 2 in the loop; with no rows, both calls
            // return false and nothing is added.
            if (cursor.moveToFirst()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("img", R.drawable.video_player);
                map.put("name", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE)));
                mList.add(map);
                fileList.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)));
            }
            while(cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("img", R.drawable.video_player);
                map.put("name", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE)));
                mList.add(map);
                fileList.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
