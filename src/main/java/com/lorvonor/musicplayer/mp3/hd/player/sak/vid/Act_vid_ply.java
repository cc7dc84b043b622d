/*
 * Plays one video full screen in a VideoPlayerExtnd view and keeps that playback in step with the
 * activity lifecycle and headset events. loadVideoFromIntent takes the video from the intent's
 * data URI, or from a parcelled VideoItem list and a start position, then sets up and starts the
 * player; onNewIntent swaps in the new intent and repeats this. onPause pauses through the
 * MediaManager instance's player and records in resumePlayback whether it did, and onResume
 * restarts playback only in that case, after a 100 ms delay. The headset receiver is registered in
 * onResume and unregistered in onPause, and it pauses on a wired unplug. Player events come in
 * through onEvent, and an EventBus "filedel" message closes the activity.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.aobhelper;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr.Actionmore;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr.MediaManager;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr.VideoPlayer;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr.VideoPlayerExtnd;
import com.lorvonor.musicplayer.mp3.hd.player.start.Act_Eventbus_compat;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Act_vid_ply extends Act_Eventbus_compat implements Actionmore {
    /**
     * Created with the activity, so it posts to the main thread; onResume uses it only for the
     * delayed restart.
     */
    private final Handler handler = new Handler();
    private View adLayout;
    /**
     * Set in onCreate from the current audio routing, set true on plug state 1, and cleared on
     * unplug; an unplug pauses only while this is true.
     */
    private boolean headsetConnected = false;
    private HeadsetPlugReceiver headsetReceiver;
    /**
     * Starts true and stays true until the first onResume, so onEvent keeps the ad layout hidden
     * for pause events that arrive before the activity is resumed.
     */
    private boolean isPaused = true;
    /**
     * Set only by onPause when it paused a playing video. onResume and loadVideoFromIntent clear
     * it.
     */
    private boolean resumePlayback = false;
    private VideoPlayerExtnd videoPlayer;

    /**
     * Receives ACTION_HEADSET_PLUG only from onResume to onPause. On an unplug while connected, it
     * pauses the video with the same three steps that onPause uses.
     */
    private final class HeadsetPlugReceiver extends BroadcastReceiver {
        private HeadsetPlugReceiver() {

        }

        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // In the "state" extra, 0 means unplugged and 1 means plugged; a missing extra
                // gives -1, which falls to default and is ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // The transition check matters because the headset broadcast is sticky and
                        // is delivered again on each registerReceiver. If the app already knew the
                        // headset was unplugged, that repeat does not pause anything.
                        if (Act_vid_ply.this.headsetConnected) {
                            Act_vid_ply.this.headsetConnected = false;
                            try {
                                if (MediaManager.instance().mediaPlayer.isPlaying()) {
                                    // The order is: tell the player view ACTION_PAUSE, pause the
                                    // MediaPlayer, then set the view state to CURRENT_STATE_PAUSE
                                    // so the view matches the real player. An exception only
                                    // prints its trace.
                                    Act_vid_ply.this.videoPlayer.onEvent(VideoPlayer.ACTION_PAUSE);
                                    MediaManager.instance().mediaPlayer.pause();
                                    Act_vid_ply.this.videoPlayer.setState(VideoPlayer.CURRENT_STATE_PAUSE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        return;
                    case 1:
                        Act_vid_ply.this.headsetConnected = true;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * On a file URI, path and title come from the URI and id stays -1. On a content URI, they come
     * from the first row of a query. With no URI, they come from the "key_vid_list" extra at index
     * "key_vid_pos": for a 3-item list with position 1, the second item's path, id and title are
     * used. A null or empty list finishes the activity. Any other URI scheme leaves path and title
     * null.
     */
    private void loadVideoFromIntent() {
        long id = -1;
        String path = null;
        String title = null;
        Intent startIntent = getIntent();
        if (startIntent == null) {
            finish();
        } else {
            Uri uri = startIntent.getData();
            if (uri != null) {
                if (uri.getScheme().equalsIgnoreCase("file")) {
                    path = uri.getPath();
                    title = uri.getLastPathSegment();
                } else if (uri.getScheme().equalsIgnoreCase("content")) {
                    String[] projection = {"_id", "_data", "title"};
                    Cursor cursor = null;
                    // A failed content query is swallowed, its cursor closed, and the player is set up
                    // with null path and title.
                    try {
                        cursor = getContentResolver().query(uri, projection, null, null, null);
                        int pathIndex = cursor.getColumnIndexOrThrow("_data");
                        int titleIndex = cursor.getColumnIndexOrThrow("title");
                        int idIndex = cursor.getColumnIndexOrThrow("_id");
                        // Only the first row is read; an empty cursor leaves path and title null
                        // and id at -1.
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(pathIndex);
                            title = cursor.getString(titleIndex);
                            id = cursor.getLong(idIndex);
                        }
                        cursor.close();
                    } catch (Exception e) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else {
                ArrayList<VideoItem> videoList = startIntent.getParcelableArrayListExtra("key_vid_list");
                if (videoList == null) {
                    finish();
                    return;
                } else if (videoList.size() <= 0) {
                    finish();
                    return;
                } else {
                    int startIndex = getIntent().getExtras().getInt("key_vid_pos");
                    path = videoList.get(startIndex).getPath();
                    id = videoList.get(startIndex).getId();
                    title = videoList.get(startIndex).getTitle();
                }
            }
            // Cleared so that a resume recorded by an earlier onPause does not restart the newly
            // loaded video in the onResume that follows.
            this.resumePlayback = false;
            if (this.videoPlayer != null) {
                // The listener is set through a static call on the player class, before setUp and
                // startVideo. When the player view is null, nothing is set up.
                VideoPlayerExtnd.setUserAction(this);
                this.videoPlayer.setUp(id, path, 2, title);
                this.videoPlayer.startVideo();
            }
        }
    }

    /**
     * Returns true when the player's AudioManager reports Bluetooth A2DP or a wired headset as on.
     * Returns false when the player or its manager is null, or when any error or throwable occurs.
     * Its only use is to seed headsetConnected.
     */
    private boolean hasHeadsetOrBluetooth() {
        boolean hasHeadphonesOrBt = false;
        try {
            if (!(this.videoPlayer == null || this.videoPlayer.mAudioManager == null)) {
                hasHeadphonesOrBt = this.videoPlayer.mAudioManager.isBluetoothA2dpOn() || this.videoPlayer.mAudioManager.isWiredHeadsetOn();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return hasHeadphonesOrBt;
    }

    public void onBackPressed() {
        if (VideoPlayer.backPress()) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Repeats the aobhelper call from the end of onCreate after each configuration change.
        aobhelper.parasyamKanikkuka(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the permission check fails, no layout is set, and videoPlayer, adLayout and
        // headsetReceiver stay null.
        if (abyutils.checkPermissionMarshmallow(this)) {
            setContentView(R.layout.activity_vid_play);
            this.adLayout = findViewById(R.id.linearlayout_ad);
            this.videoPlayer = findViewById(R.id.videoplayer);
            // Must follow the findViewById calls, because loadVideoFromIntent sets up the player
            // only when videoPlayer is non-null.
            loadVideoFromIntent();
            this.headsetReceiver = new HeadsetPlugReceiver();
            // Bluetooth A2DP counts as connected here too, so a wired unplug pauses the video only
            // if some headset or Bluetooth output was already on, or a plug broadcast came in
            // since.
            this.headsetConnected = hasHeadsetOrBluetooth();
            aobhelper.parasyamKanikkuka(this);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the player's videos when the activity is destroyed; a failure only prints
            // its trace.
            VideoPlayer.releaseAllVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_PAUSE shows the ad layout, not clickable, only while the activity is resumed.
     * ACTION_RESUME hides it and makes it clickable. ACTION_AUTO_COMPLETE closes the activity.
     */
    public void onEvent(int type, String path, int screen, Object... params) {
        switch (type) {
            case VideoPlayer.ACTION_PAUSE:
                // onPause sets isPaused before it tells the player ACTION_PAUSE, so any pause
                // reported during onPause leaves the ad layout hidden.
                if (!this.isPaused) {
                    this.adLayout.setVisibility(View.VISIBLE);
                    this.adLayout.setClickable(false);
                    return;
                }
                return;
            case VideoPlayer.ACTION_RESUME:
                this.adLayout.setVisibility(View.INVISIBLE);
                this.adLayout.setClickable(true);
                return;
            case VideoPlayer.ACTION_AUTO_COMPLETE:
                finish();
                return;
            default:
                return;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On KEYCODE_BACK, progress is saved before the default back handling can
        // finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                this.videoPlayer.saveProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        // The video list fragment reacts to the same "filedel" string by reloading its folders.
        if (message != null && message.equals("filedel")) {
            finish();
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before loadVideoFromIntent, which reads getIntent() and
        // getIntent().getExtras(); without it the previous intent's video would load again.
        setIntent(intent);
        if (abyutils.checkPermissionMarshmallow(this)) {
            loadVideoFromIntent();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the activity, but super still runs and its result is returned.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records whether the video was playing, so onResume restarts only a video this
     * method paused.
     */
    protected void onPause() {
        super.onPause();
        // Set first, so that the ad layout stays hidden for any pause events the steps below
        // cause.
        this.isPaused = true;
        // The null check covers an onCreate that skipped setup because the permission check
        // failed.
        if (this.headsetReceiver != null) {
            unregisterReceiver(this.headsetReceiver);
        }
        try {
            // If getCurrentState or the pause throws, resumePlayback keeps its earlier value.
            if (this.videoPlayer.getCurrentState() == VideoPlayer.CURRENT_STATE_PLAYING) {
                this.resumePlayback = true;
                this.videoPlayer.onEvent(VideoPlayer.ACTION_PAUSE);
                MediaManager.instance().mediaPlayer.pause();
                this.videoPlayer.setState(VideoPlayer.CURRENT_STATE_PAUSE);
                return;
            }
            this.resumePlayback = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();
        this.isPaused = false;
        // Registration delivers the sticky headset broadcast straight away; HeadsetPlugReceiver
        // ignores a repeated unplug through its headsetConnected check.
        registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        try {
            if (this.resumePlayback) {
                SangeethaSahayika.pause();
                // After 100 ms the restart reverses the pause steps: ACTION_RESUME, MediaPlayer
                // start, then CURRENT_STATE_PLAYING. It is skipped if the activity is finishing by
                // then.
                this.handler.postDelayed(new Runnable() {
                    public final void run() {
                        if (!Act_vid_ply.this.isFinishing()) {
                            try {
                                Act_vid_ply.this.videoPlayer.onEvent(VideoPlayer.ACTION_RESUME);
                                MediaManager.instance().mediaPlayer.start();
                                Act_vid_ply.this.videoPlayer.setState(VideoPlayer.CURRENT_STATE_PLAYING);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 100);
                // Cleared at once rather than inside the runnable, so a second onResume before the
                // post runs does not queue another restart.
                this.resumePlayback = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
