package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.cymerio.engineermode.audio.AudioRun;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The video screens: recording a clip with the camera, the video list and the players. */
public class VideoScreensTest extends AudioRun {

    /** The phone's display gives the screen's surface view its surface. */
    private static void surface(Activity screen, int id) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(id)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 320);
        }
        idle();
    }

    @Test
    public void filmStoresTheClipItRecordedAndPlaysIt() throws Exception {
        VideoRecorder.videoUri = null;
        Activity recorder = item(EngineerTest2.class, "Video recording test");
        String file = null;
        try {
            surface(recorder, R.id.video_preview);
            file = ReflectionHelpers.getField(recorder, "mVideoFilename");
            // No caller names a folder: the clip goes to the phone's storage.
            assertEquals("/sdcard", new File(file).getParent());
            // The 3 s clip does not hold the main thread: it is stored once the phone's clock moves.
            assertEquals(null, VideoRecorder.videoUri);
            later(3000);
            // The clip is in the media store under the path that it was recorded to.
            try (Cursor row = app.getContentResolver().query(VideoRecorder.videoUri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(file, row.getString(row.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
            }
            Activity player = follow();
            assertEquals(VideoFileView.class, player.getClass());
            surface(player, R.id.videoSurfaceView);
            assertTrue(ReflectionHelpers.<MediaPlayer>getField(player, "mPlayer").isPlaying());
        } finally {
            if (file != null) {
                new File(file).delete();
            }
        }
    }

    @Test
    public void filmLeftMidClipRecordsAWholeClipWhenTheSurfaceComesBack() throws Exception {
        VideoRecorder.videoUri = null;
        VideoRecorder recorder = (VideoRecorder) item(EngineerTest2.class, "Video recording test");
        String first = null;
        String second = null;
        try {
            surface(recorder, R.id.video_preview);
            first = ReflectionHelpers.getField(recorder, "mVideoFilename");
            later(1000);
            // The screen goes off and on mid-clip: that clip is dropped and a new one recorded.
            recorder.surfaceDestroyed(null);
            surface(recorder, R.id.video_preview);
            second = ReflectionHelpers.getField(recorder, "mVideoFilename");
            later(2000);
            assertEquals(null, VideoRecorder.videoUri);
            later(1000);
            assertEquals(VideoFileView.class, follow().getClass());
        } finally {
            for (String file : new String[] {first, second}) {
                if (file != null) {
                    new File(file).delete();
                }
            }
        }
    }

    /**
     * The phone's media recorder when the camera gives it no frame: the output file that prepare
     * creates stays empty, and stop fails.
     */
    @Implements(MediaRecorder.class)
    public static class NoFrameRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            super.prepare();
            try {
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = NoFrameRecorder.class)
    public void filmWithoutARecordedFrameStoresAndPlaysNothing() throws Exception {
        VideoRecorder.videoUri = null;
        Activity recorder = item(EngineerTest2.class, "Video recording test");
        surface(recorder, R.id.video_preview);
        later(3000);
        assertEquals(null, VideoRecorder.videoUri);
        assertEquals(recorder, follow());
    }

    @Test
    public void playVideoPlaysTheFileItNames() throws Exception {
        File video = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4");
        Activity player = open(new Intent("android.factorytest.PLAY_VIDEO").putExtra("video_file_path", video.getPath()));
        assertEquals(VideoFileView.class, player.getClass());
        surface(player, R.id.videoSurfaceView);
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(player, "mPlayer").isPlaying());
        later(1000);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playVideoOfAMissingFileEndsTheScreen() {
        assertEquals(null, open(new Intent("android.factorytest.PLAY_VIDEO")
                .putExtra("video_file_path", new File(app.getCacheDir(), "none.mp4").getPath())));
    }

    @Test
    public void videoListPlaysTheChosenVideoAndPausesWhenTheHeadsetIsPulled() throws Exception {
        File first = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "a.mp4");
        File second = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "b.mp4");
        open(new Intent(app, VideoListActivity.class));
        Activity player = tap("b");
        assertEquals(second.getPath(), player.getTitle().toString());
        surface(player, R.id.videoPlayer_surfaceView);
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(media.isPlaying());
        assertEquals("00:00/00:01", ((TextView) player.findViewById(R.id.time)).getText().toString());
        tap("Next");
        assertEquals(first.getName(), player.getTitle().toString());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals("Headset unplugged", ShadowToast.getTextOfLatestToast());
        assertFalse(media.isPlaying());
    }

    @Test
    public void videoListWithoutVideos() {
        Activity list = open(new Intent(app, VideoListActivity.class));
        assertTrue(texts(list.getWindow().getDecorView()).contains("No video found"));
    }
}
