package com.cymerio.engineermode.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog that browses the file system and hands the chosen file's path to a CallbackBundle
 * (key "path"). It opens in external storage; "/" goes to the root, ".." one folder up, and a
 * folder opens in place. suffix lists the file endings shown, separated by ';' (e.g. ".conf;"); an
 * empty suffix shows every file. images maps an entry to its icon: "/" the root, ".." the parent,
 * "." a folder, an ending without its dot (e.g. "conf") its files, "" any other file.
 */
public class OpenFileDialog {
    private static final String TAG = "OpenFileDialog";
    private static final String ROOT = "/";
    private static final String PARENT = "..";
    private static final String FOLDER = ".";
    private static final String OTHER_FILE = "";

    public static Dialog createDialog(int id, Context context, String title,
            CallbackBundle callback, String suffix, Map<String, Integer> images) {
        FileSelectView view = new FileSelectView(context, callback, suffix, images);
        Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(view).create();
        view.mDialog = dialog;
        return dialog;
    }

    static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
        private final CallbackBundle mCallback;
        private final List<String> mSuffixes = new ArrayList<String>();
        private final Map<String, Integer> mImages;
        private String mPath = Environment.getExternalStorageDirectory().getPath();
        private List<Map<String, Object>> mEntries;
        Dialog mDialog;

        FileSelectView(Context context, CallbackBundle callback, String suffix,
                Map<String, Integer> images) {
            super(context);
            mCallback = callback;
            mImages = images;
            if (suffix != null) {
                for (String s : suffix.toLowerCase().split(";")) {
                    if (s.length() > 0) {
                        mSuffixes.add(s);
                    }
                }
            }
            setOnItemClickListener(this);
            refresh();
        }

        private Map<String, Object> entry(String name, String path, String imageKey) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", name);
            map.put("path", path);
            map.put("img", mImages.containsKey(imageKey) ? mImages.get(imageKey) : 0);
            return map;
        }

        private void refresh() {
            File[] files = new File(mPath).listFiles();
            mEntries = new ArrayList<Map<String, Object>>();
            if (!ROOT.equals(mPath)) {
                mEntries.add(entry(ROOT, ROOT, ROOT));
                mEntries.add(entry(PARENT, new File(mPath).getParent(), PARENT));
            }
            if (files == null) {
                LogUtil.d(TAG, "cannot list " + mPath);
                files = new File[0];
            }
            Arrays.sort(files);
            List<Map<String, Object>> fileEntries = new ArrayList<Map<String, Object>>();
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory()) {
                    mEntries.add(entry(name, file.getPath(), FOLDER));
                } else if (matches(name)) {
                    int dot = name.lastIndexOf('.');
                    String ending = dot >= 0 ? name.substring(dot + 1).toLowerCase() : OTHER_FILE;
                    fileEntries.add(entry(name, file.getPath(),
                            mImages.containsKey(ending) ? ending : OTHER_FILE));
                }
            }
            mEntries.addAll(fileEntries);
            setAdapter(new SimpleAdapter(getContext(), mEntries,
                    android.R.layout.activity_list_item, new String[] {"img", "name"},
                    new int[] {android.R.id.icon, android.R.id.text1}));
        }

        private boolean matches(String name) {
            if (mSuffixes.isEmpty()) {
                return true;
            }
            for (String s : mSuffixes) {
                if (name.toLowerCase().endsWith(s)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String path = (String) mEntries.get(position).get("path");
            if (new File(path).isDirectory()) {
                mPath = path;
                refresh();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("path", path);
            mCallback.callback(bundle);
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
}
