/*
 * Robolectric tests of the video screens: the library's video tab listing folders, a folder's
 * video list (sakalam_vid_details) and the Act_vid_ply player. setUp makes two videos in
 * Movies/Trip of 3000 and 2000 ms and a 20-second song; each controller a test starts goes into
 * started so tearDown can destroy it and then release the video players. Tests cover playing from
 * a folder, with the music paused, an ad bar shown only while paused and auto-advance to the next
 * video; selection sharing, row details and deletion; two folders with the same name under
 * different parents; and opening file and content URIs sent to the player.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.vid.VideoListAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr.MediaManager;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr.VideoPlayer;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr.VideoPlayerExtnd;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppScreen;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * beach.mp4 runs 3000 ms and hills.mp4 2000 ms, both in Movies/Trip; song is a 20-second
     * track.
     */
    private File first, second, song;
    private MainActivity main;
    /**
     * Every activity controller a test started, for tearDown to destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        first = MadeTracks.makeVideo("Movies/Trip", "beach.mp4", 3000);
        second = MadeTracks.makeVideo("Movies/Trip", "hills.mp4", 2000);
        song = MadeTracks.track("Tune").seconds(20).make();
    }

    @After
    public void tearDown() {
        // Screens left running would still hear EventBus posts of later tests.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        // Released after the screens are destroyed so no video player carries into the next test.
        VideoPlayer.releaseAllVideos();
    }

    private static RecyclerView rows(Fragment f) {
        // The fragment must already have its view, or getView() gives null.
        return (RecyclerView) f.getView().findViewById(R.id.rv);
    }

    /** Library, video tab, the "Trip" folder: the folder's video list, both rows shown. */
    private sakalam_vid_details openFolder() {
        // The playback service is made bindable before the main screen starts.
        AppRun.bindableService();
        ActivityController<MainActivity> c = AppScreen.start();
        started.add(c);
        main = c.get();
        AppScreen.showTab(main, main.getString(R.string.videos));
        // Both videos sit in Movies/Trip, so the video tab shows exactly one folder row.
        AppRun.until("video folders", () -> AppScreen.shownList(main).getChildCount() == 1);
        AppScreen.shownList(main).getChildAt(0).performClick();
        // The wait holds until the folder fragment has replaced the list and both of its rows are
        // shown.
        AppRun.until("the folder's videos", () -> main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof sakalam_vid_details
                && AppScreen.shownList(main).getChildCount() == 2);
        return (sakalam_vid_details) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.line1)).getText().toString();
    }

    private static String shown(Act_vid_ply player) {
        return ((TextView) player.findViewById(R.id.vid_title)).getText().toString();
    }

    @Test
    public void folderVideoPlaysPausesWithAdBarAndGoesOnToTheNext() {
        sakalam_vid_details details = openFolder();
        // Music is playing before the video opens so the test can check the player pauses it.
        SangeethaSahayika.playAll(main, new long[]{MediaHost.idOf(song)}, 0);
        assertTrue(SangeethaSahayika.isPlaying());
        RecyclerView rv = rows(details);
        // The titles are read from the rows because the test does not rely on their order.
        String firstTitle = title(rv.getChildAt(0)), secondTitle = title(rv.getChildAt(1));

        rv.getChildAt(0).performClick();
        // The row click only records the started intent; the player is built from that intent
        // below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Act_vid_ply.class.getName(), intent.getComponent().getClassName());
        ArrayList<VideoItem> list = intent.getParcelableArrayListExtra("key_vid_list");
        assertEquals(2, list.size());
        assertEquals(0, intent.getIntExtra("key_vid_pos", -1));

        ActivityController<Act_vid_ply> shown = Robolectric.buildActivity(Act_vid_ply.class, intent).setup();
        started.add(shown);
        Act_vid_ply player = shown.get();
        VideoPlayerExtnd view = player.findViewById(R.id.videoplayer);
        View adBar = player.findViewById(R.id.linearlayout_ad);
        assertEquals(VideoPlayer.CURRENT_STATE_PLAYING, view.getCurrentState());
        assertTrue(MediaManager.instance().mediaPlayer.isPlaying());
        assertEquals(firstTitle, shown(player));
        assertFalse("music paused for the video", SangeethaSahayika.isPlaying());
        // While playing, the ad bar must be hidden or gone.
        assertNotEquals(View.VISIBLE, adBar.getVisibility());

        player.findViewById(R.id.vid_play_pause).performClick();
        assertEquals(VideoPlayer.CURRENT_STATE_PAUSE, view.getCurrentState());
        assertFalse(MediaManager.instance().mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, adBar.getVisibility());
        ShadowLooper.idleMainLooper();
        // Layout only runs after the idle, so the ad bar's bottom and the controls' top can be
        // compared only now.
        assertTrue("the ad bar is above the controls", adBar.getBottom() <= player.findViewById(R.id.vid_controls).getTop());
        player.findViewById(R.id.vid_play_pause).performClick();
        assertEquals(VideoPlayer.CURRENT_STATE_PLAYING, view.getCurrentState());
        assertNotEquals(View.VISIBLE, adBar.getVisibility());

        // 3500 ms passes the end of the 3000 ms first video, so the second one must be playing.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(secondTitle, shown(player));
        assertEquals(VideoPlayer.CURRENT_STATE_PLAYING, view.getCurrentState());
        assertFalse(player.isFinishing());
        // Another 2500 ms passes the end of the 2000 ms second video, and as the last in the list
        // its end closes the player.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue("the last video's end closes the player", player.isFinishing());
    }

    @Test
    public void selectionModeSharesDeletesAndShowsDetailsOfVideos() {
        sakalam_vid_details details = openFolder();
        RecyclerView rv = rows(details);
        // The long click starts selection with row 0 and the click adds row 1, so both videos are
        // selected.
        rv.getChildAt(0).performLongClick();
        rv.getChildAt(1).performClick();
        assertNotNull("selection menu", ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete));
        shadowOf(main).clickMenuItem(R.id.action_shareslctd);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("video/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The shared streams are content URIs built from each video's media id, not file paths.
        assertTrue(uris.contains(Uri.parse("content://media/external/video/media/" + MediaHost.idOf(first))));
        assertTrue(uris.contains(Uri.parse("content://media/external/video/media/" + MediaHost.idOf(second))));
        assertTrue("selection cleared", ((VideoListAdapter) rv.getAdapter()).getSelectedItems().isEmpty());

        // The row's menu: details, then delete.
        ShadowLooper.idleMainLooper();
        // Row order is not fixed, so the hills row is found by its title, which lacks the file
        // extension.
        int hillsRow = title(rv.getChildAt(0)).equals("hills") ? 0 : 1;
        rv.getChildAt(hillsRow).findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.action_details, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The details dialog must name the video's file path.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(second.getPath()));
        dialog.dismiss();

        rv.getChildAt(hillsRow).findViewById(R.id.img_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(second.exists());
        AppRun.until("list reloaded", () -> rv.getAdapter().getItemCount() == 1);
        assertTrue(first.exists());
        // After deletion the file is gone and the media id lookup gives -1.
        assertEquals(-1, MediaHost.idOf(second));

        // Deleting the last one leaves the list empty.
        rv.getChildAt(0).findViewById(R.id.img_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.exists());
        AppRun.until("last video gone from the list", () -> rv.getAdapter().getItemCount() == 0);
    }

    @Test
    public void folderSharingItsNameWithAnotherIsCountedAndDeletedAlone() {
        // A second Trip folder under DCIM holds one video, giving two folders with the same name
        // but counts 1 and 2.
        File lake = MadeTracks.makeVideo("DCIM/Trip", "lake.mp4", 1000);
        AppRun.bindableService();
        ActivityController<MainActivity> c = AppScreen.start();
        started.add(c);
        main = c.get();
        AppScreen.showTab(main, main.getString(R.string.videos));
        RecyclerView rv = AppScreen.shownList(main);
        AppRun.until("both Trip folders", () -> rv.getChildCount() == 2);
        String one = main.getString(R.string.vid_dir_count, 1), two = main.getString(R.string.vid_dir_count, 2);
        // The rows are told apart by their video count text, as their names are the same.
        int lakeRow = AppScreen.texts(rv.getChildAt(0)).contains(one) ? 0 : 1;
        assertTrue(AppScreen.rows(rv).toString(), AppScreen.texts(rv.getChildAt(lakeRow)).contains(one)
                && AppScreen.texts(rv.getChildAt(1 - lakeRow)).contains(two));

        rv.getChildAt(lakeRow).findViewById(R.id.img_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_delete, 0);
        // The idle lets the confirmation dialog show before its button is clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(lake.exists());
        // Only the DCIM Trip video is deleted; the Movies Trip videos stay.
        assertTrue("the other Trip folder keeps its videos", first.exists() && second.exists());
    }

    @Test
    public void opensFileAndContentUrisSentToIt() {
        // This test does not open the library, so it grants permissions and scans itself.
        MediaHost.grantPermissions();
        MediaHost.setUpAndScan();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "video/mp4");
        // The package manager must map ACTION_VIEW of video/mp4 to Act_vid_ply.
        assertEquals(Act_vid_ply.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        ActivityController<Act_vid_ply> c = Robolectric.buildActivity(Act_vid_ply.class, view).setup();
        started.add(c);
        VideoPlayerExtnd player = c.get().findViewById(R.id.videoplayer);
        assertEquals(VideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());
        // A file URI shows the file name with its extension.
        assertEquals("beach.mp4", shown(c.get()));

        Uri content = Uri.parse("content://media/external/video/media/" + MediaHost.idOf(second));
        // A new intent to the running player switches it to the content URI, which shows the media
        // title and the 2000 ms duration of hills.
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4"));
        assertEquals("hills", shown(c.get()));
        assertEquals(VideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());
        assertEquals(2000, MediaManager.instance().mediaPlayer.getDuration());
    }
}
