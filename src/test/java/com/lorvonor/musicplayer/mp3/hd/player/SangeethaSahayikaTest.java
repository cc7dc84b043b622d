/*
 * Tests SangeethaSahayika's static queries and its binding, run against three scanned tracks.
 * setUp makes and scans the tracks and records their ids. It then clears the static binding state
 * through reflection, so each test starts unbound. The column helper drains each query result into
 * a list and closes it. The binding test cycles bindToService and unbindFromService and checks the
 * callbacks passed on and the value of sService.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;

import com.lorvonor.musicplayer.mp3.hd.player.extras.PairValsForAudioUnderDir;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SangeethaSahayika's queries on a scanned store, and its binding to the playback service. */
@RunWith(RobolectricTestRunner.class)
public class SangeethaSahayikaTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept as files because the folder query takes a file, not an id.
     */
    private File alpha, beta;
    /** Alpha (track 2, 2 s) and Beta (track 1, 3 s) are Ann's, on First, Rock; Gamma is Bob's, in Music/Other. */
    private long a, b, c;

    @Before
    public void setUp() throws Exception {
        // Alpha has track number 2 and Beta has 1. Album queries therefore order them Beta, Alpha,
        // and title queries order them Alpha, Beta.
        alpha = MadeTracks.track("Alpha").artist("Ann").album("First").genre("Rock").number(2).seconds(2).make();
        beta = MadeTracks.track("Beta").artist("Ann").album("First").genre("Rock").number(1).seconds(3).make();
        // Placed in another folder, so the folder query on beta leaves it out.
        File gamma = MadeTracks.track("Gamma").artist("Bob").album("Second").genre("Jazz").folder("Music/Other").seconds(1).make();
        MediaHost.setUpAndScan();
        a = MediaHost.idOf(alpha);
        b = MediaHost.idOf(beta);
        c = MediaHost.idOf(gamma);
        // The binding state is static: drop what earlier tests in this JVM left bound.
        Field map = SangeethaSahayika.class.getDeclaredField("sConnectionMap");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(null)).clear();
        SangeethaSahayika.sService = null;
    }

    /**
     * Reads from the cursor's current position to its end and closes it even when a read fails. A
     * cursor that was already moved must first be rewound to -1.
     */
    private static List<String> column(Cursor cursor, int column) {
        List<String> values = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(column));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    @Test
    public void songCursorsCarryTitleSubtitleAlbumIdAndDurationByPosition() {
        Cursor all = SangeethaSahayika.getAllSongCursor(ctx);
        assertEquals(3, all.getCount());
        assertTrue(all.moveToFirst());
        // By position: 1 is the title, 2 the artist, 3 the album id and 4 the duration in ms. The
        // check allows 50 ms either side of 2000.
        assertEquals("Alpha", all.getString(1));
        assertEquals("Ann", all.getString(2));
        long albumId = all.getLong(3);
        assertEquals(albumId, SangeethaSahayika.getAlbumIdFromSongId(ctx, a));
        assertTrue(Math.abs(all.getLong(4) - 2000) < 50);
        all.moveToNext();
        // Beta is on the same album as Alpha, so it has the same album id.
        assertEquals(albumId, all.getLong(3));
        all.moveToPosition(-1);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), column(all, 1));
        // An id not in the store gives -1.
        assertEquals(-1, SangeethaSahayika.getAlbumIdFromSongId(ctx, 99999));

        // An album's songs by track number, an artist's by title; none gives null.
        assertEquals(Arrays.asList("Beta", "Alpha"), column(SangeethaSahayika.getSongCursorForArtistAlbum(ctx, "First", 101), 1));
        assertEquals(Arrays.asList("Alpha", "Beta"), column(SangeethaSahayika.getSongCursorForArtistAlbum(ctx, "Ann", 100), 1));
        assertNull(SangeethaSahayika.getSongCursorForArtistAlbum(ctx, "Nobody", 100));
    }

    @Test
    public void artistAlbumAndGenreCursorsAndAGenresSongs() {
        Cursor artists = SangeethaSahayika.getCursorArtistAlbumGenre(ctx, 100);
        assertEquals(Arrays.asList("Ann", "Bob"), column(artists, 1));
        // Column 3 of the artist rows matches each artist's song count: Ann 2, Bob 1.
        assertEquals(Arrays.asList("2", "1"), column(SangeethaSahayika.getCursorArtistAlbumGenre(ctx, 100), 3));
        assertEquals(Arrays.asList("First", "Second"), column(SangeethaSahayika.getCursorArtistAlbumGenre(ctx, 101), 1));
        Cursor genres = SangeethaSahayika.getCursorArtistAlbumGenre(ctx, 102);
        // Stays -1 if no genre is named Rock.
        long rock = -1;
        while (genres.moveToNext()) {
            if ("Rock".equals(genres.getString(1))) {
                rock = genres.getLong(0);
            }
        }
        // Rewound because the search loop left the cursor at its end.
        genres.moveToPosition(-1);
        assertEquals(Arrays.asList("Jazz", "Rock"), column(genres, 1));

        Cursor members = SangeethaSahayika.getSongCursorForGenreId(ctx, rock);
        // Column 5 of these rows carries the song id as text.
        assertEquals(Arrays.asList(String.valueOf(a), String.valueOf(b)), column(members, 5));
        assertArrayEquals(new long[]{a, b}, SangeethaSahayika.getSongsIdsFromGenreId(ctx, rock));
        assertNull(SangeethaSahayika.getSongsIdsFromGenreId(ctx, 99999));
    }

    @Test
    public void idListsAreNullWhereThereAreNone() {
        // An album's ids follow track number, so Beta's (1) comes before Alpha's (2).
        assertArrayEquals(new long[]{b, a}, SangeethaSahayika.getSongsIdsFromAlbumName(ctx, "First"));
        assertArrayEquals(new long[]{c}, SangeethaSahayika.getSongsIdsFromArtistName(ctx, "Bob"));
        assertNull(SangeethaSahayika.getSongsIdsFromAlbumName(ctx, "None"));
        assertNull(SangeethaSahayika.getSongsIdsFromArtistName(ctx, "Nobody"));
        Cursor none = SangeethaSahayika.getSongCursorForGenreId(ctx, 99999);
        // An empty cursor gives null, not an empty array, and the test closes that cursor itself.
        assertNull(SangeethaSahayika.getSongsIdsFromCursor(ctx, none));
        none.close();

        // A file's folder, its subfolders left out, by file name.
        PairValsForAudioUnderDir inFolder = SangeethaSahayika.getAllSongsUnderSelectedFile(ctx, beta);
        assertArrayEquals(new long[]{a, b}, inFolder.getIds());
        // Alpha and Beta are listed by file name, so Beta is at index 1.
        assertEquals(1, inFolder.getPos());
        PairValsForAudioUnderDir notStored = SangeethaSahayika.getAllSongsUnderSelectedFile(ctx, new File(alpha.getParentFile(), "unscanned.mp3"));
        assertEquals(-1, notStored.getPos());
    }

    @Test
    public void makeTimeStringGivesMinutesAndHoursWhenThereAreAny() {
        // A negative time shows as 0:00. 3661 s is 1 h 1 min 1 s, so it gains an hours part.
        assertEquals("0:00", SangeethaSahayika.makeTimeString(ctx, -5));
        assertEquals("0:59", SangeethaSahayika.makeTimeString(ctx, 59));
        assertEquals("1:01", SangeethaSahayika.makeTimeString(ctx, 61));
        assertEquals("1:01:01", SangeethaSahayika.makeTimeString(ctx, 3661));
    }

    /** Counts the calls that bindToService passes on. */
    private static class Connection implements ServiceConnection {
        int connected, disconnected;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connected++;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnected++;
        }
    }

    @Test
    public void bindingSetsSServiceOnConnectAndClearsItOnUnbindAndDisconnect() throws Exception {
        MediaPlaybackService service = AppRun.bindableService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As on a phone, unbinding does not call onServiceDisconnected.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Unbinding with a null token while nothing is bound must go through without throwing.
        SangeethaSahayika.unbindFromService(null);

        Connection connection = new Connection();
        // Two cycles show that binding works again after an unbind, with one more connect call
        // each time.
        for (int cycle = 1; cycle <= 2; cycle++) {
            SangeethaSahayika.ServiceToken token = SangeethaSahayika.bindToService(activity, connection);
            ShadowLooper.idleMainLooper();
            assertEquals(cycle, connection.connected);
            assertNotNull(SangeethaSahayika.sService);
            service.open(new long[]{c}, 0);
            // The bound interface sees the track just opened, so it reaches this same service.
            assertEquals(c, SangeethaSahayika.sService.getAudioId());
            SangeethaSahayika.unbindFromService(token);
            assertNull(SangeethaSahayika.sService);
            // Unbinding the same token a second time must also go through without throwing.
            SangeethaSahayika.unbindFromService(token);
        }

        SangeethaSahayika.bindToService(activity, connection);
        ShadowLooper.idleMainLooper();
        List<ServiceConnection> bound = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // Acts as the system dropping the service: it calls the last connection that was bound,
        // which must pass the call on and clear sService.
        bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName(activity, MediaPlaybackService.class));
        assertEquals(1, connection.disconnected);
        assertNull(SangeethaSahayika.sService);
    }
}
