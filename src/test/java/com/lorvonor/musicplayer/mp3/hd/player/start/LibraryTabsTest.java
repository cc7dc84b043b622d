/*
 * Builds a small library of made files, starts the main screen with a bindable playback service,
 * and drives the library's tabs through the AppScreen helpers. Each test checks what the lists
 * show and what reaches the player service. The files are made before AppScreen.start, and a file
 * made after it has no store id until a scan, which the last test relies on. Queues are compared
 * as store ids gathered through MediaHost.idOf, in the order the list shows them.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.sak.sak_det;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppScreen;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The library's tabs: their lists, a detail, playing, the selection mode and the folder browser. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Kept so their store ids can be looked up; the video made in setUp is not kept, as only its
     * folder name is checked.
     */
    private File morning, evening, stone, quick;

    @Before
    public void setUp() {
        // Morning and evening share artist, album and genre, so Pop counts two songs, and the
        // album's detail lists them by their numbers 1 and 2 rather than by title.
        morning = MadeTracks.track("Morning Light").artist("Ann Avery").album("First Steps").genre("Pop").number(1).seconds(70).make();
        evening = MadeTracks.track("Evening Rain").artist("Ann Avery").album("First Steps").genre("Pop").number(2).seconds(65).make();
        // Stone and quick sit in their own folders under Music, which the folder browser shows as
        // Rock and Jazz beside the two files stored in Music itself.
        stone = MadeTracks.track("Stone Road").artist("Bob Brand").album("Highway").genre("Rock").seconds(80).folder("Music/Rock").make();
        // At 20 s quick is the shortest track and the only one the Mini tracks tab lists; the
        // others run from 65 to 80 s.
        quick = MadeTracks.track("Quick Tune").artist("Cleo Chant").album("Shorts").genre("Jazz").seconds(20).folder("Music/Jazz").make();
        // A video, listed under Videos by its folder name Trips and absent from the audio tabs and
        // the folder browser.
        MadeTracks.makeVideo("Movies/Trips", "Holiday.mp4", 5000);
        AppRun.bindableService();
        controller = AppScreen.start();
        activity = controller.get();
    }

    /** Closes the screen: the folder tab's static cache of media folders goes with its view. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Switches to the named tab and reads the row titles of the list then shown, in list order.
     */
    private List<String> titlesOf(String tab) {
        AppScreen.showTab(activity, tab);
        return AppScreen.titles(AppScreen.shownList(activity));
    }

    /**
     * Maps each file to its store id in argument order, -1 for a file not in the store, so the
     * result compares directly with the service's queue.
     */
    private long[] ids(File... files) {
        long[] ids = new long[files.length];
        for (int i = 0; i < files.length; i++) ids[i] = MediaHost.idOf(files[i]);
        return ids;
    }

    @Test
    public void eachTabListsItsItems() {
        // Added a month ago: past the two weeks of "Recently added".
        ContentValues old = new ContentValues();
        // DATE_ADDED is in seconds, so the clock is divided by 1000; 30 * 24 * 3600 puts stone
        // 2,592,000 s back, which leaves three songs under Recently added.
        old.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 30 * 24 * 3600);
        activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, old, "_id=?",
                new String[]{String.valueOf(MediaHost.idOf(stone))});

        assertEquals(Arrays.asList("First Steps", "Highway", "Shorts"), titlesOf("Albums"));
        assertEquals(Arrays.asList("Ann Avery", "Bob Brand", "Cleo Chant"), titlesOf("Artists"));
        assertEquals(Arrays.asList("Evening Rain", "Morning Light", "Quick Tune", "Stone Road"), titlesOf("Songs"));
        // The folder tab opens with the parent row followed by Music; the video's Movies folder
        // does not appear.
        assertEquals(Arrays.asList("...", "Music"), titlesOf("Folders"));
        assertEquals(Collections.singletonList("Trips"), titlesOf("Videos"));
        // Compared as sets, so only which songs are listed is checked, not their order.
        assertEquals(new HashSet<>(Arrays.asList("Evening Rain", "Morning Light", "Quick Tune")), new HashSet<>(titlesOf("Recently added")));
        assertEquals(Arrays.asList("Jazz", "Pop", "Rock"), titlesOf("Genres"));
        TextView popCount = AppScreen.row(AppScreen.shownList(activity), "Pop").findViewById(R.id.txt_trackno);
        // Pop holds morning and evening, so its count text begins with 2 and a space.
        assertTrue(popCount.getText().toString().startsWith("2 "));
        assertEquals(Collections.singletonList("Quick Tune"), titlesOf("Mini tracks"));
    }

    @Test
    public void genreRowBoundAgainKeepsItsOwnCountWhenTheEarlierCountComesLast() {
        AppScreen.showTab(activity, "Genres");
        RecyclerView list = AppScreen.shownList(activity);
        RecyclerView.ViewHolder row = list.getChildViewHolder(AppScreen.row(list, "Pop"));
        List<Runnable> counts = new ArrayList<>();
        // Count tasks are collected instead of run, so the test decides the order in which they
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(counts::add);
        try {
            list.getAdapter().bindViewHolder(row, 1); // Pop
            list.getAdapter().bindViewHolder(row, 0); // Jazz, as on fast scrolling
            // counts holds Pop's task at 0 and Jazz's at 1; running Jazz's first and Pop's last
            // means a row that took the latest result would show Pop's count of 2 under the Jazz
            // name.
            counts.get(1).run();
            counts.get(0).run();
        } finally {
            // Cleared in finally so the collecting executor does not outlive this test, even when
            // a bind throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Lets the results posted by the tasks reach the row before it is read.
        AppScreen.settle(100);
        assertEquals("Jazz", ((TextView) row.itemView.findViewById(R.id.txt_genre)).getText().toString());
        // Jazz holds only quick, so the row must show 1, not Pop's 2.
        assertTrue(((TextView) row.itemView.findViewById(R.id.txt_trackno)).getText().toString().startsWith("1 "));
    }

    @Test
    public void albumAndArtistOpenTheirSongsAndBackReturnsToTheLibrary() {
        // The screen starts on the Albums tab, so the album row is clicked without choosing a tab.
        AppScreen.row(AppScreen.shownList(activity), "First Steps").performClick();
        AppScreen.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof sak_det);
        // Listed by track number, so Morning Light (1) comes before Evening Rain (2), though it
        // sorts after it by title.
        assertEquals(Arrays.asList("Morning Light", "Evening Rain"), AppScreen.titles(AppScreen.shownList(activity)));

        // Back from the detail returns to the library instead of closing the screen.
        AppScreen.pressBack(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof Fragment_library);
        assertFalse(activity.isFinishing());

        AppScreen.showTab(activity, "Artists");
        AppScreen.row(AppScreen.shownList(activity), "Bob Brand").performClick();
        AppScreen.settle();
        assertEquals(Collections.singletonList("Stone Road"), AppScreen.titles(AppScreen.shownList(activity)));
    }

    @Test
    public void tappingASongPlaysTheListFromIt() throws Exception {
        AppScreen.showTab(activity, "Songs");
        AppScreen.row(AppScreen.shownList(activity), "Quick Tune").performClick();
        AppScreen.settle();
        assertTrue(SangeethaSahayika.sService.isPlaying());
        assertEquals(MediaHost.idOf(quick), SangeethaSahayika.sService.getAudioId());
        // The queue is the whole Songs list in its shown title order, and play starts at its third
        // entry, quick.
        assertArrayEquals(ids(evening, morning, quick, stone), SangeethaSahayika.sService.getQueue());
    }

    @Test
    public void selectedSongsGoToTheQueueAndTheSelectionEnds() throws Exception {
        AppScreen.showTab(activity, "Songs");
        RecyclerView list = AppScreen.shownList(activity);
        // A long click starts the selection with Morning Light; the plain click that follows adds
        // Stone Road instead of playing it.
        AppScreen.row(list, "Morning Light").performLongClick();
        AppScreen.row(list, "Stone Road").performClick();
        AppScreen.settle(100);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_addtoqueue, 0);
        AppScreen.settle();

        // The queue gets the two selected songs in list order.
        assertArrayEquals(ids(morning, stone), SangeethaSahayika.sService.getQueue());
        // The queue action is gone and search is back, which shows the selection mode has ended.
        assertNull(toolbar.getMenu().findItem(R.id.action_addtoqueue));
        assertTrue(toolbar.getMenu().findItem(R.id.action_search) != null);
    }

    @Test
    public void recentSongDeletedWhileSelectingEndsTheSelection() {
        AppScreen.showTab(activity, "Recently added");
        RecyclerView list = AppScreen.shownList(activity);
        List<String> titles = AppScreen.titles(list);
        // Selects the last row and then deletes the first through its row menu, so every later
        // song moves up one position in the new list.
        AppScreen.row(list, titles.get(titles.size() - 1)).performLongClick();
        AppScreen.row(list, titles.get(0)).findViewById(R.id.img_menu).performClick();
        AppScreen.choosePopupItem(6); // delete
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreen.settle();
        // Only the deleted first song is gone; the rest keep their order.
        assertEquals(titles.subList(1, titles.size()), AppScreen.titles(AppScreen.shownList(activity)));
        // The selected row's position is not the same song in the new list.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_addtoqueue));
    }

    @Test
    public void folderExcludedFromItsMenuLeavesTheSongsUntilIncluded() {
        AppScreen.showTab(activity, "Folders");
        // Opening Music lists the parent row, then its subfolders, then its files, each group by
        // name.
        AppScreen.row(AppScreen.shownList(activity), "Music").performClick();
        AppScreen.settle(100);
        RecyclerView list = AppScreen.shownList(activity);
        assertEquals(Arrays.asList("...", "Jazz", "Rock", "Evening Rain.mp3", "Morning Light.mp3"), AppScreen.titles(list));

        AppScreen.row(list, "Rock").findViewById(R.id.img_menu).performClick();
        AppScreen.choosePopupItem(5); // exclude
        Set<String> excluded = PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("key_exclud_dir", null);
        // The stored set holds the absolute path of the Rock folder itself, the parent of stone's
        // file.
        assertEquals(Collections.singleton(stone.getParent()), excluded);
        // Excluding the folder drops its song from the Songs tab at once.
        assertFalse(titlesOf("Songs").contains("Stone Road"));

        // The Folders tab still shows Music's content, so Rock is found without opening Music
        // again.
        AppScreen.showTab(activity, "Folders");
        AppScreen.row(AppScreen.shownList(activity), "Rock").performClick(); // an excluded folder opens its menu
        AppScreen.choosePopupItem(0); // include
        // Including the folder leaves an empty set stored, not a missing key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("key_exclud_dir", null).isEmpty());
        assertTrue(titlesOf("Songs").contains("Stone Road"));
    }

    @Test
    public void backToAFolderThatListsAsNothingShowsItsOwnEmptyRows() throws Exception {
        AppScreen.showTab(activity, "Folders");
        AppScreen.row(AppScreen.shownList(activity), "Music").performClick();
        AppScreen.settle(100);
        AppScreen.row(AppScreen.shownList(activity), "Rock").performClick();
        AppScreen.settle(100);
        assertEquals(Arrays.asList("...", "Stone Road.mp3"), AppScreen.titles(AppScreen.shownList(activity)));
        // Music goes from the storage, as another app may take it away.
        try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(stone.getParentFile().getParentFile().toPath())) {
            // Files.walk yields each folder before its contents; sorting in reverse puts the
            // contents first, so each folder is already empty when it is deleted.
            all.sorted(Collections.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        AppScreen.row(AppScreen.shownList(activity), "...").performClick();
        AppScreen.settle(100);
        // With Music gone from the storage, going back lists only the parent row rather than
        // Music's earlier rows.
        assertEquals(Collections.singletonList("..."), AppScreen.titles(AppScreen.shownList(activity)));
    }

    @Test
    public void homeButtonScansTheMusicFolder() {
        File late = MadeTracks.track("Late Song").artist("Dan Dale").make();
        // Made after the screen started, the file has no store id yet.
        assertEquals(-1, MediaHost.idOf(late));
        AppScreen.showTab(activity, "Folders");
        // The home icon sits on the parent row of the Folders tab.
        AppScreen.row(AppScreen.shownList(activity), "...").findViewById(R.id.img_home).performClick();
        AppScreen.settle();
        assertNotEquals(-1, MediaHost.idOf(late));
    }
}
