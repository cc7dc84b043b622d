/*
 * Robolectric tests of the song tools, each reached as the user reaches it: the cutter list and
 * cutter, setting a ringtone, the recorder, the tag editor, the album art picker, lyrics in the
 * player and the duplicates scan. Each test makes its own tracks, scans them into the media store
 * and starts MainActivity or the tool's own activity. Results are checked in the files, read back
 * with jaudiotagger, and in the media store's columns. The helpers wait on the main looper until
 * the screen reaches the wanted state, or advance it by a fixed time.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.CursorRecyclerViewAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ArtworkUtils;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.Taps;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.WaveLoadingView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The song tools, each reached as the user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SongToolsTest {
    /**
     * Set only by startMain; tests that build just another activity leave it null, hence the check
     * in tearDown.
     */
    private ActivityController<MainActivity> mainController;

    @After
    public void tearDown() {
        // Unbinds, so SangeethaSahayika.sService does not outlive the test.
        if (mainController != null) mainController.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier done) {
        // Runs the main looper until done holds, through AppRun.until under the label "the
        // screen".
        AppRun.until("the screen", done);
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private MainActivity startMain() {
        MediaHost.grantPermissions();
        mainController = AppRun.startMain(); // the drawer gets its listener 500 ms after start
        return mainController.get();
    }

    /** Taps the drawer's row, scrolled into view first. */
    private static void tapDrawer(MainActivity main, int position) {
        ((RecyclerView) main.findViewById(R.id.drawerList)).scrollToPosition(position);
        // 50 ms lets the scroll lay out the row before it is tapped.
        later(50);
        Taps.drawer(main, position);
    }

    /** The list of the screen opened from the drawer, once it holds count rows. */
    private static RecyclerView mainList(MainActivity main, int count) {
        RecyclerView list = main.findViewById(R.id.container_body).findViewById(R.id.rv);
        // Waits until the adapter holds count rows and all of them are laid out, so getChildAt(i)
        // can stand for position i.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    private static long rowId(RecyclerView list, int position) {
        // Moves the adapter's own cursor to the row and reads its _id.
        Cursor c = ((CursorRecyclerViewAdapter<?>) list.getAdapter()).getCursor();
        assertTrue(c.moveToPosition(position));
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    private static String storeText(long id, String column) {
        // Reads one column of the song's store row as text, or null when no row matches; the
        // cursor is closed on return.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static Tag tag(File f) throws Exception {
        return AudioFileIO.read(f).getTag();
    }

    @Test
    public void cutterListTapCutsTheChosenPartIntoANewSongBesideIt() throws Exception {
        File song = MadeTracks.track("Long song").artist("Ann").seconds(10).folder("Music/Cut").make();
        MediaHost.setUpAndScan();
        MainActivity main = startMain();
        // Drawer item 6 opens the cutter list; a tap on its only row starts the cutter for that
        // song.
        tapDrawer(main, 6);
        mainList(main, 1).getChildAt(0).performClick();
        later(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_cutter.class.getName(), intent.getComponent().getClassName());

        Activity_cutter cutter = Robolectric.buildActivity(Activity_cutter.class, intent).setup().get();
        SeekBar start = cutter.findViewById(R.id.cutter_seek_start), end = cutter.findViewById(R.id.cutter_seek_end);
        // Progress is in milliseconds, as the 0:02.0 and 0:06.5 labels below show.
        end.setProgress(6500);
        start.setProgress(8000); // the start never passes the end: the end is pushed along
        assertEquals(8000, end.getProgress());
        // Cuts from 2 s to 6.5 s, a length of 4.5 s.
        start.setProgress(2000);
        end.setProgress(6500);
        assertEquals("0:02.0", ((TextView) cutter.findViewById(R.id.cutter_txt_start)).getText().toString());
        assertEquals("0:06.5", ((TextView) cutter.findViewById(R.id.cutter_txt_end)).getText().toString());
        assertTrue(((TextView) cutter.findViewById(R.id.cutter_txt_length)).getText().toString().endsWith("0:04.5"));
        cutter.findViewById(R.id.cutter_btn_save).performClick();
        waitFor(cutter::isFinishing);

        // The cut is written beside the song, named after it with _cut.mp3 added.
        File out = new File(song.getParentFile(), "Long song_cut.mp3");
        // Whole frames from 2 s to 6.5 s; read back by another MP3 reader than the cutter's.
        AudioFile cut = AudioFileIO.read(out);
        assertEquals(4.5, cut.getAudioHeader().getPreciseTrackLength(), 0.03);
        assertEquals(0, out.length() % 417);
        long id = MediaHost.idOf(out);
        assertTrue(id >= 0);
        // The store's duration of the new file is 4500 ms, give or take 30.
        assertEquals(4500, Long.parseLong(storeText(id, MediaStore.Audio.Media.DURATION)), 30);
        // The song that was cut keeps its full 10 s.
        assertEquals(10, AudioFileIO.read(song).getAudioHeader().getTrackLength());
    }

    @Test
    public void cutterListLongPressPlaysTheSong() throws Exception {
        MadeTracks.track("Alpha").make();
        MadeTracks.track("Beta").make();
        MediaHost.setUpAndScan();
        MainActivity main = startMain();
        // Alpha plays first, so a switch to the long-pressed row can be seen.
        SangeethaSahayika.sService.open(new long[]{MediaHost.idOf(new File(MadeTracks.storage(), "Music/Alpha.mp3"))}, 0);
        SangeethaSahayika.sService.play();
        tapDrawer(main, 6);
        RecyclerView list = mainList(main, 2);
        list.getChildAt(1).performLongClick();
        later(0);
        // The list's order is not fixed here, so the id is read from row 1 itself.
        assertEquals(rowId(list, 1), SangeethaSahayika.sService.getAudioId());
        assertTrue(SangeethaSahayika.sService.isPlaying());
    }

    @Test
    public void cutterListTapOnARowThatAReloadTookAwayDoesNothing() throws Exception {
        File alpha = MadeTracks.track("Alpha").make();
        MadeTracks.track("Beta").make();
        MediaHost.setUpAndScan();
        MainActivity main = startMain();
        tapDrawer(main, 6);
        RecyclerView list = mainList(main, 2);
        // Both gestures only post their work; nothing runs until later(0).
        list.getChildAt(1).performLongClick();
        list.getChildAt(1).performClick();
        // A reload with only Alpha lands before the taps' work runs.
        ((CursorRecyclerViewAdapter<?>) list.getAdapter()).changeCursor(main.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_id=?", new String[]{"" + MediaHost.idOf(alpha)}, null));
        later(0);
        assertNull(shadowOf(main).getNextStartedActivity());
        // -1 as the audio id means no song was opened.
        assertEquals(-1, SangeethaSahayika.sService.getAudioId());
    }

    @Test
    public void ringtoneIsSetOnceWritingSettingsIsAllowed() throws Exception {
        File song = MadeTracks.track("Ring").make();
        MediaHost.setUpAndScan();
        Application app = RuntimeEnvironment.getApplication();
        long id = MediaHost.idOf(song);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With writing settings refused, setRingtone opens the system screen for that permission
        // and leaves the ringtone as it was.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SangeethaSahayika.setRingtone(app, id);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNotEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Once allowed, the song becomes the ringtone, is flagged in the store and a toast names
        // it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        SangeethaSahayika.setRingtone(app, id);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("1", storeText(id, MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals("Ring is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recorderFromTheDrawerEncodesTheMicrophoneIntoAStoredMp3() throws Exception {
        MediaHost.setUp();
        AtomicLong fed = new AtomicLong();
        // The microphone is fed a 440 Hz sine at amplitude 8000; fed counts samples, so each read
        // carries on the wave where the last one ended.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                long at = fed.get();
                for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (at + i) / 44100.0));
                fed.addAndGet(n);
                LockSupport.parkNanos(5000000); // about as fast as a microphone
                return n;
            }
        });
        MainActivity main = startMain();
        // Drawer item 8 opens the recorder's dialog, which starts recording.
        tapDrawer(main, 8);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Waits for two seconds of samples at 44100 a second.
        waitFor(() -> fed.get() >= 44100 * 2);
        // The positive button stops the recording and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(0);
        assertFalse(dialog.isShowing());

        // The recorder stores the path of its file under key_recordfile.
        File rec = new File(PreferenceManager.getDefaultSharedPreferences(main).getString("key_recordfile", ""));
        AudioFile mp3 = AudioFileIO.read(rec);
        assertEquals(44100, mp3.getAudioHeader().getSampleRateAsNumber());
        assertEquals(32, mp3.getAudioHeader().getBitRateAsNumber());
        // The file's length matches the samples fed, within 0.1 s.
        assertEquals(fed.get() / 44100.0, mp3.getAudioHeader().getPreciseTrackLength(), 0.1);
        assertTrue(MediaHost.idOf(rec) >= 0);
    }

    @Test
    public void tagEditorWritesOneSongsFields() throws Exception {
        File song = MadeTracks.track("Old").artist("Ann").album("First").lyrics("la la").make();
        MediaHost.setUpAndScan();
        long id = MediaHost.idOf(song);
        Activity_EditTag editor = startEditor(id);
        assertEquals("Old", field(editor, R.id.et_tag_title).getText().toString());
        assertEquals("la la", field(editor, R.id.et_tag_lyrics).getText().toString());
        field(editor, R.id.et_tag_title).setText("New");
        field(editor, R.id.et_tag_genre).setText("Jazz");
        field(editor, R.id.et_tag_year).setText("1999");
        field(editor, R.id.et_tag_track).setText("4");
        // A cleared field is written as an empty lyrics value.
        field(editor, R.id.et_tag_lyrics).setText("");
        save(editor);

        Tag tag = tag(song);
        assertEquals(asList("New", "Ann", "First", "Jazz", "1999", "4", ""), asList(tag.getFirst(FieldKey.TITLE),
                tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.GENRE),
                tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK), tag.getFirst(FieldKey.LYRICS)));
        // The store shows the new values after save's rescan.
        assertEquals("New", storeText(id, "title"));
        assertEquals("1999", storeText(id, "year"));
    }

    @Test
    public void tagEditorWritesOnlyTheChangedFieldToEverySong() throws Exception {
        File a = MadeTracks.track("One").artist("Ann").album("Shared").make();
        File b = MadeTracks.track("Two").artist("Bob").album("Shared").make();
        MediaHost.setUpAndScan();
        Activity_EditTag editor = startEditor(MediaHost.idOf(a), MediaHost.idOf(b));
        assertEquals("Shared", field(editor, R.id.et_tag_album).getText().toString());
        // Fields whose values differ between the songs start empty, with a hint saying so.
        assertEquals("", field(editor, R.id.et_tag_title).getText().toString());
        assertEquals(editor.getString(R.string.scr_tag_multiple), field(editor, R.id.et_tag_artist).getHint().toString());
        // Only the album is changed, so titles and artists stay as each file had them.
        field(editor, R.id.et_tag_album).setText("Renamed");
        save(editor);

        assertEquals(asList("One", "Ann", "Renamed"), asList(tag(a).getFirst(FieldKey.TITLE), tag(a).getFirst(FieldKey.ARTIST), tag(a).getFirst(FieldKey.ALBUM)));
        assertEquals(asList("Two", "Bob", "Renamed"), asList(tag(b).getFirst(FieldKey.TITLE), tag(b).getFirst(FieldKey.ARTIST), tag(b).getFirst(FieldKey.ALBUM)));
        assertEquals("Renamed", storeText(MediaHost.idOf(b), "album"));
    }

    private static Activity_EditTag startEditor(long... ids) {
        // The songs to edit are passed as a long array under "items".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_EditTag.class).putExtra("items", ids);
        return Robolectric.buildActivity(Activity_EditTag.class, intent).setup().get();
    }

    private static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void save(Activity_EditTag editor) {
        // The save menu item writes the tags; the editor finishes when done.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_savetag));
        waitFor(editor::isFinishing);
        later(0); // the rescan broadcasts
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a phone does
    public void pickedImageIsWrittenIntoTheSongAndBecomesTheAlbumArt() throws Exception {
        File song = MadeTracks.track("Art").album("Pictured").make();
        File image = new File(MadeTracks.storage(), "Pictures/cover.png");
        image.getParentFile().mkdirs();
        // A 40 by 30 PNG with one red pixel, saved into the pictures folder so the scan stores it.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 4, 0xFF0000);
        javax.imageio.ImageIO.write(img, "png", image);
        MediaHost.setUpAndScan();
        long id = MediaHost.idOf(song);
        // The album's id is read as text from the song's store row.
        long albumId = Long.parseLong(storeText(id, "album_id"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_edit_albumart.class).putExtra("items", new long[]{id});
        Activity_edit_albumart screen = Robolectric.buildActivity(Activity_edit_albumart.class, intent).setup().get();
        screen.findViewById(R.id.btn_editart).performClick();
        // The edit button starts an ACTION_PICK for a result; the test answers it with the image's
        // store URI.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaHost.idOf(image))));
        // Waits until a dialog has been shown and then dismissed, as the work runs behind one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        // The embedded picture is byte for byte the PNG file.
        assertArrayEquals(Files.readAllBytes(image.toPath()), tag(song).getFirstArtwork().getBinaryData());
        // The album art entry points at a file in a folder named .art_works.
        try (Cursor c = screen.getContentResolver().query(Uri.parse("content://media/external/audio/albumart/" + albumId),
                new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File art = new File(c.getString(0));
            assertEquals(".art_works", art.getParentFile().getName());
            assertTrue(art.isFile());
        }
        assertNull(ShadowToast.getTextOfLatestToast());

        // An image that cannot be read leaves the song and album art as they were, and says it failed.
        File broken = new File(image.getParentFile(), "broken.png");
        // Text saved under a PNG name, so the picture cannot be decoded.
        Files.write(broken.toPath(), "not a picture".getBytes());
        MediaHost.scan();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaHost.idOf(broken))));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        // The failed pick leaves the embedded picture and the album's art as they were.
        assertArrayEquals(Files.readAllBytes(image.toPath()), tag(song).getFirstArtwork().getBinaryData());
        assertTrue(ArtworkUtils.isArtAvail(screen, albumId));
    }

    @Test
    public void lyricsMenuShowsTheLyricsOfThePlayingSong() throws Exception {
        File song = MadeTracks.track("Sung").lyrics("First line\nSecond line").make();
        MediaHost.setUpAndScan();
        MainActivity main = startMain();
        // Opening the song shows it in the now-playing bar.
        SangeethaSahayika.sService.open(new long[]{MediaHost.idOf(song)}, 0);
        later(0);
        // Tapping the bar opens the player; its menu's item 10 shows the lyrics.
        main.findViewById(R.id.nowplaying).performClick();
        later(0);
        main.findViewById(R.id.player_menu).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(10);
        Fragment_player player = (Fragment_player) main.getSupportFragmentManager().findFragmentById(R.id.player_holder);
        assertNotNull(player);
        TextView lyrics = player.getView().findViewById(R.id.txt_lyrics);
        // Waits for the lyrics holder to show before the text is read.
        waitFor(() -> player.getView().findViewById(R.id.lyrics_holder).getVisibility() == View.VISIBLE);
        assertEquals("First line\nSecond line", lyrics.getText().toString());
    }

    @Test
    public void duplicatesScanOfAnEmptyLibraryLeavesNoCursorOpen() {
        MediaHost.setUp();
        MainActivity main = startMain();
        // Drawer item 9 opens the duplicates screen; its wave hides once the scan ends.
        tapDrawer(main, 9);
        View wave = main.findViewById(R.id.waveLoadingView);
        waitFor(() -> wave.getVisibility() == View.INVISIBLE);
        Uri store = Uri.parse("content://media/external");
        // Observers on the store are counted once the first scan ends; the scan started by the
        // sort change must not leave more of them.
        int watching = shadowOf(main.getContentResolver()).getContentObservers(store).size();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_title)); // a sort change scans again
        waitFor(() -> wave.getVisibility() == View.INVISIBLE);
        assertEquals(watching, shadowOf(main.getContentResolver()).getContentObservers(store).size());
    }

    @Test
    public void duplicatesListsTheTwoEqualFilesOnly() throws Exception {
        File a = MadeTracks.track("Twin").make();
        // A byte-for-byte copy of the first file in another folder.
        File b = new File(MadeTracks.storage(), "Download/Twin copy.mp3");
        b.getParentFile().mkdirs();
        Files.copy(a.toPath(), b.toPath());
        // Same title, but four seconds long and in its own folder, so not equal to the other two.
        File c = MadeTracks.track("Twin").folder("Music/Other").seconds(4).make();
        MediaHost.setUpAndScan();
        MainActivity main = startMain();
        tapDrawer(main, 9);
        RecyclerView list = mainList(main, 2);
        // The two rows may come in either order, so ids are compared as sets.
        assertEquals(new HashSet<>(asList(MediaHost.idOf(a), MediaHost.idOf(b))), new HashSet<>(asList(rowId(list, 0), rowId(list, 1))));
        // The third file is in the store, so it was left out by the comparison and not by the
        // scan.
        assertTrue(MediaHost.idOf(c) >= 0);
        // The wave showed the share of files started: the third of three is 66 %.
        WaveLoadingView wave = main.findViewById(R.id.waveLoadingView);
        assertEquals(View.INVISIBLE, wave.getVisibility());
        // The level is read from the view's private field, as it has no getter here.
        Field level = WaveLoadingView.class.getDeclaredField("progressValue");
        level.setAccessible(true);
        assertEquals(66, level.getInt(wave));
    }
}
