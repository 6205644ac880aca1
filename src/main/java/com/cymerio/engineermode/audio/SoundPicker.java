/*
 * Lists every entry of the system ringtone directory as a single-choice list with radio buttons,
 * and loops the chosen file through one shared MediaPlayer. The click listener and RadioAdapter
 * share clickPosition: the listener changes it and starts playback, and getView reads it to decide
 * which row is checked. Transient audio focus is requested in onCreate and abandoned in onPause.
 * onPause also releases the player and calls finish, so leaving the screen ends the activity. If
 * the directory yields no entries, a "no ringtone" text is shown instead of the list.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;

public class SoundPicker extends Activity {
    private static final String TAG = "SoundPicker";
    /**
     * Entries are not filtered by extension, so every file and subdirectory here becomes a row.
     */
    private static final String ringtonePath = "/system/media/audio/ringtones";
    private File directory = null;
    /**
     * Stays null when the directory is missing or unreadable, since File.listFiles returns null in
     * that case; RadioAdapter keeps this same array reference.
     */
    private File[] files = null;
    private RadioAdapter adapter;
    private ListView listView;
    /**
     * Reused for every selection and reset before each new source; set to null once onPause has
     * released it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Index of the row that is playing and checked. It starts at 0 to match the first file that
     * onCreate plays automatically.
     */
    private int clickPosition = 0;
    private AudioManager m_amAudioManager;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.sound_picker);
        mediaPlayer = new MediaPlayer();
        m_amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        LogUtil.d(TAG, "---requestAudioFocus--");
        m_amAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        try {
            directory = new File(ringtonePath);
            if (directory != null) {
                files = directory.listFiles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers both a null array and an empty directory, and the list is only set up when there
        // is at least one entry.
        if (null != files && files.length > 0) {
            listView = (ListView)findViewById(R.id.listview);
            adapter = new RadioAdapter();
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the row that is already selected does nothing, so the current
                    // ringtone keeps looping instead of restarting.
                    if (position != clickPosition) {
                        clickPosition = position;
                        PlayRingTone(files[clickPosition]);
                        // Forces getView to run again, so the radio buttons are re-checked against
                        // the new clickPosition.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // The first entry starts playing right away, which matches the initial clickPosition
            // of 0.
            PlayRingTone(files[0]);
        } else {
            TextView noRingtoe = (TextView)findViewById(R.id.no_ringtone);
            noRingtoe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Serves the activity's file array as captured at construction, giving one row per entry.
     */
    private class RadioAdapter extends BaseAdapter {
        private File[] files = null;
        private LayoutInflater inflater;
        private viewHolder holder;
        public RadioAdapter() {
            files = SoundPicker.this.files;
            inflater = LayoutInflater.from(SoundPicker.this);
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogUtil.d(TAG, "position : " + position);
            // A fresh holder is created on every call, but it is replaced by the stored tag
            // whenever a recycled view is reused.
            holder = new viewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sound_picker_list_item, null);
                holder.nameTxt = (TextView)convertView.findViewById(R.id.name);
                holder.selectBtn = (RadioButton)convertView.findViewById(R.id.radio);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder)convertView.getTag();
            }
            String file = files[position].getName();
            LogUtil.d(TAG, "file : " + file);
            // The name is cut at the first dot. For example, "Alarm.Beep.ogg" shows as "Alarm", a
            // name without a dot is shown whole, and a name starting with a dot gives p = 0 and an
            // empty label.
            int p = file.indexOf(".");
            if (p >= 0) {
                file = file.substring(0, p);
            }
            holder.nameTxt.setText(file);
            // Both branches are needed because recycled rows keep their old checked state; only
            // the row equal to clickPosition ends up checked.
            if (position == clickPosition) {
                holder.selectBtn.setChecked(true);
            } else {
                holder.selectBtn.setChecked(false);
            }
            return convertView;
        }

        private class viewHolder {
            public TextView nameTxt;
            public RadioButton selectBtn;
        }
    }

    /**
     * reset returns the player to idle, so a new data source can be set whatever state it was in.
     * prepare runs synchronously on the calling thread, and setLooping makes the file repeat until
     * the next selection or onPause. Any failure is only printed, which leaves the player silent.
     */
    public void PlayRingTone(File file) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
        if (m_amAudioManager != null) {
            m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
            // Nulling the manager makes onDestroy skip a second abandon.
            m_amAudioManager = null;
        }
        if(mediaPlayer!=null){
            try {
                // stop throws IllegalStateException when the player was never prepared, for
                // example after a failed data source. Catching it lets release still run.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            // Nulling the player makes onDestroy skip stopping an instance that is already
            // released.
            mediaPlayer=null;
        }
        // The activity ends as soon as it leaves the foreground, so returning to it means
        // relaunching it.
        finish();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestory()");
        if (m_amAudioManager != null) {
            m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        super.onDestroy();
        // After a normal onPause this is already null, so the block only acts if onPause did not
        // run its cleanup.
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
                    // Only hands focus back; playback itself is left untouched here.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
                    }
        }
    };
}
