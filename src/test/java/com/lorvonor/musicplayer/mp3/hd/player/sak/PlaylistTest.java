package com.lorvonor.musicplayer.mp3.hd.player.sak;

import aby.slidinguu.panel.SlidingUpPanelLayout;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaKurippSahayam;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.shnebtn.ShineButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 5: the playlists screen, a playlist's songs (sak_plst_det), add to playlist and the heart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private long alpha, beta, gamma;
    private IMediaPlaybackService service;
    private MainActivity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        java.io.File a = MadeTracks.track("Alpha").make();
        java.io.File b = MadeTracks.track("Beta").make();
        java.io.File g = MadeTracks.track("Gamma").make();
        MediaHost.grantPermissions();
        MediaHost.setUpAndScan();
        alpha = MediaHost.idOf(a);
        beta = MediaHost.idOf(b);
        gamma = MediaHost.idOf(g);
        activity = AppRun.startMain().get();
        service = SangeethaSahayika.sService;
        resolver = activity.getContentResolver();
    }

    @Test
    public void madePlaylistShowsSongsInTheOrderAdded() {
        makePlaylist("Road");
        assertTrue(playlistRowNames().contains("Road"));
        addThroughChooser("Road", gamma);
        addThroughChooser("Road", beta, alpha);
        openPlaylist("Road", 3);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), shownTitles());
    }

    @Test
    public void tappedRowPlaysThePlaylistFromThatRow() throws Exception {
        long id = makePlaylist("Road");
        SangeethaKurippSahayam.addToPlaylist(activity, new long[]{gamma, beta, alpha}, id);
        openPlaylist("Road", 3);
        ListView list = songList();
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        idle(100);
        assertTrue(Arrays.equals(new long[]{gamma, beta, alpha}, service.getQueue()));
        assertEquals(beta, service.getAudioId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingARowByItsHandleMovesItInThePlaylist() {
        long id = makePlaylist("Road");
        SangeethaKurippSahayam.addToPlaylist(activity, new long[]{gamma, beta, alpha}, id);
        openPlaylist("Road", 3);
        ListView list = songList();
        View handle = list.getChildAt(0).findViewById(R.id.icon);
        int[] from = centreInList(list, handle);
        int toY = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= 5; i++) {
            touch(list, t + 20 * i, MotionEvent.ACTION_MOVE, from[0], from[1] + (toY - from[1]) * i / 5f);
        }
        touch(list, t + 120, MotionEvent.ACTION_UP, from[0], toY);
        idle(100);
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), shownTitles());
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), storedTitles(id));
    }

    @Test
    public void rowMenuRemoveTakesTheSongOut() {
        long id = makePlaylist("Road");
        SangeethaKurippSahayam.addToPlaylist(activity, new long[]{gamma, beta, alpha}, id);
        openPlaylist("Road", 3);
        chooseRowMenu(1, R.id.action_remove);
        assertEquals(Arrays.asList("Gamma", "Alpha"), storedTitles(id));
        AppRun.until("the shorter list", () -> songList().getAdapter().getCount() == 2);
        idle(100);
        assertEquals(Arrays.asList("Gamma", "Alpha"), shownTitles());
    }

    @Test
    public void rowMenuRemoveActsOnThePlaylistSwitchedTo() {
        long first = makePlaylist("First");
        long second = makePlaylist("Second");
        SangeethaKurippSahayam.addToPlaylist(activity, new long[]{gamma, beta}, first);
        SangeethaKurippSahayam.addToPlaylist(activity, new long[]{alpha, beta}, second);
        openPlaylist("First", 2);
        // With sak_plst_det shown, setPlayListDetails switches it in place (changePlayListId).
        activity.setPlayListDetails(second);
        AppRun.until("the second playlist", () -> shownTitles().equals(Arrays.asList("Alpha", "Beta")));
        chooseRowMenu(0, R.id.action_remove);
        assertEquals(Arrays.asList("Beta"), storedTitles(second));
        assertEquals(Arrays.asList("Gamma", "Beta"), storedTitles(first));
    }

    @Test
    public void rowMenuRenamesAndDeletesAPlaylist() {
        long id = makePlaylist("Road");
        choosePlaylistMenu("Road", 1);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("Trip");
        rename.findViewById(R.id.btn_ok).performClick();
        idle(100);
        assertEquals(id, SangeethaKurippSahayam.getPlaylist(resolver, "Trip"));
        assertTrue(playlistRowNames().contains("Trip"));
        assertFalse(playlistRowNames().contains("Road"));

        choosePlaylistMenu("Trip", 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(-1, SangeethaKurippSahayam.getPlaylist(resolver, "Trip"));
        assertFalse(playlistRowNames().contains("Trip"));
    }

    @Test
    public void heartPutsThePlayingSongInFavouritesAndTakesItOut() throws Exception {
        SangeethaSahayika.playAll(activity, new long[]{alpha, beta}, 1);
        ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        idle(1000);
        String fav = activity.getString(R.string.fav);
        assertEquals(-1, SangeethaKurippSahayam.getPlaylist(resolver, fav));
        ShineButton heart = activity.findViewById(R.id.img_fav);
        assertTrue(heart.isShown());
        heart.performClick();
        idle(100);
        long favId = SangeethaKurippSahayam.getPlaylist(resolver, fav);
        assertEquals(Arrays.asList("Beta"), storedTitles(favId));
        assertTrue(heart.isChecked());
        heart.performClick();
        idle(100);
        assertEquals(new ArrayList<String>(), storedTitles(favId));
        assertFalse(heart.isChecked());
    }

    @Test
    public void longPressOnTheHeartOnlyAsksForTheDefaultPlaylist() {
        makePlaylist("Road");
        SangeethaSahayika.playAll(activity, new long[]{alpha, beta}, 1);
        ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        idle(1000);
        ShineButton heart = activity.findViewById(R.id.img_fav);
        long t = SystemClock.uptimeMillis();
        touch(heart, t, MotionEvent.ACTION_DOWN, heart.getWidth() / 2f, heart.getHeight() / 2f);
        idle(1000);
        touch(heart, t + 1000, MotionEvent.ACTION_UP, heart.getWidth() / 2f, heart.getHeight() / 2f);
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(-1, SangeethaKurippSahayam.getPlaylist(resolver, activity.getString(R.string.fav)));
    }

    @Test
    public void leavingAPlaylistClosesTheCursorOfItsSongs() {
        long id = makePlaylist("Road");
        SangeethaKurippSahayam.addToPlaylist(activity, new long[]{gamma, beta}, id);
        openPlaylist("Road", 2);
        Cursor songs = ((CursorAdapter) songList().getAdapter()).getCursor();
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle(100);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof sak_plst_det);
        assertTrue(songs.isClosed());
    }

    // ---------------------------------------------------------------------------------------

    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private RecyclerView playlistsScreen() {
        RecyclerView rv = activity.findViewById(R.id.rv_playlists);
        if (rv == null || !rv.isShown()) {
            activity.onDrawerItemSelected(null, 2);
            idle(500);
            rv = activity.findViewById(R.id.rv_playlists);
        }
        return rv;
    }

    private List<String> playlistRowNames() {
        RecyclerView rv = playlistsScreen();
        idle(50);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.txt_playlist)).getText().toString());
        }
        return names;
    }

    private View playlistRow(String name) {
        RecyclerView rv = playlistsScreen();
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(R.id.txt_playlist)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + playlistRowNames());
    }

    /** The new-playlist button of the playlists screen and its dialog. */
    private long makePlaylist(String name) {
        playlistsScreen();
        activity.findViewById(R.id.fab_newplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle(50);
        return SangeethaKurippSahayam.getPlaylist(resolver, name);
    }

    /** The add-to-playlist chooser, choosing the playlist by name. */
    private void addThroughChooser(String name, long... ids) {
        SangeethaSahayika.addToPlaylist(activity, ids);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = chooser.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                idle(50);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the chooser");
    }

    private void openPlaylist(String name, int songs) {
        playlistRow(name).performClick();
        AppRun.until("the playlist", () -> songList() != null && songList().getAdapter().getCount() == songs);
        idle(100);
    }

    private void choosePlaylistMenu(String name, int index) {
        playlistRow(name).findViewById(R.id.img_menu).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(index);
        idle(50);
    }

    private void chooseRowMenu(int row, int itemId) {
        songList().getChildAt(row).findViewById(R.id.img_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle(50);
    }

    private ListView songList() {
        return activity.findViewById(android.R.id.list);
    }

    private List<String> shownTitles() {
        ListView list = songList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString());
        }
        return titles;
    }

    private List<String> storedTitles(long playlistId) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = SangeethaKurippSahayam.buildPlaylistQuery(resolver, playlistId, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    private static int[] centreInList(View list, View v) {
        int x = v.getWidth() / 2, y = v.getHeight() / 2;
        for (View w = v; w != list; w = (View) w.getParent()) {
            x += w.getLeft();
            y += w.getTop();
        }
        return new int[]{x, y};
    }

    private static void touch(View v, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
