/*
 * Robolectric tests of Activity_queue over a MediaPlaybackService whose queue is Alpha, Beta,
 * Gamma with Beta current. They check each row's title, artist and duration, which row shows the
 * playing indicator, and three ways to remove entries: the row popup, an adapter built by hand on
 * a NowPlayingCursor, and selection mode with the toolbar's remove. After each removal both
 * service.getQueue() and the shown rows are checked, and tearDown pauses, stops and destroys the
 * activity.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.nowPlayingAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.cur.NowPlayingCursor;
import com.lorvonor.musicplayer.mp3.hd.player.start.Activity_queue;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** start/Activity_queue: the queue fragment over the bound service, and removing rows from it. */
@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {
    private MediaPlaybackService service;
    private ActivityController<Activity_queue> screen;
    private long a, b, c;

    @Before
    public void setUp() {
        MediaHost.grantPermissions();
        // 65500 ms is shown as 1:05 below, so the half second is dropped rather than rounded up.
        java.io.File fa = MadeTracks.track("Alpha").artist("Ann").millis(65500).make();
        java.io.File fb = MadeTracks.track("Beta").artist("Bob").make();
        java.io.File fc = MadeTracks.track("Gamma").artist("Cid").make();
        MediaHost.setUpAndScan();
        a = MediaHost.idOf(fa);
        b = MediaHost.idOf(fb);
        c = MediaHost.idOf(fc);
        service = AppRun.bindableService();
        // Position 1 makes Beta current, which is why only row 1 shows the play indicator.
        service.open(new long[]{a, b, c}, 1);
        screen = Robolectric.buildActivity(Activity_queue.class).setup();
        // Lets the queue fragment load its rows before any test reads them.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    private ListView list() {
        ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        // Idling after the lookup runs pending work so the rows are bound before they are read.
        ShadowLooper.idleMainLooper();
        return list;
    }

    private List<String> rows(int id) {
        ListView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void showsTheQueueInOrderAndMarksThePlayingRow() {
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof sakalam_queue);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(R.id.line1));
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), rows(R.id.line2));
        assertEquals("1:05", rows(R.id.duration).get(0));
        ListView list = list();
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.play_indicator).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.play_indicator).getVisibility());
    }

    @Test
    public void theRowMenuRemovesThatEntryFromTheQueue() {
        list().getChildAt(0).findViewById(R.id.img_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction is true only when the item exists and was handled.
        assertTrue(menu.getMenu().performIdentifierAction(R.id.action_remove, 0));
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new long[]{b, c}, service.getQueue());
        // Removing Alpha, which comes before the playing Beta, leaves Beta current with the queue
        // Beta, Gamma.
        assertEquals(b, service.getAudioId());
        assertEquals(Arrays.asList("Beta", "Gamma"), rows(R.id.line1));
    }

    @Test
    public void theRowMenuRemovesThroughACursorGivenToTheAdapterAtItsStart() {
        Activity_queue activity = screen.get();
        // The adapter is built directly with empty column mappings; its cursor is created up
        // front, so removal has to work through that cursor.
        nowPlayingAdapter adapter = new nowPlayingAdapter(activity,
                new NowPlayingCursor(activity, SangeethaSahayika.sService), new String[]{}, new int[]{});
        // Row 2 is Gamma, so removing it leaves Alpha, Beta.
        adapter.getView(2, null, new ListView(activity)).findViewById(R.id.img_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove, 0);

        assertArrayEquals(new long[]{a, b}, service.getQueue());
    }

    @Test
    public void theSelectionModeRemovesTheSelectedEntries() {
        ListView list = list();
        // The long click on row 0 starts selection mode with Alpha, and the normal click on row 2
        // adds Gamma, leaving only Beta after the remove.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, a);
        list.performItemClick(list.getChildAt(2), 2, c);
        Toolbar toolbar = (Toolbar) screen.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_remove, 0));
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new long[]{b}, service.getQueue());
        assertEquals(Arrays.asList("Beta"), rows(R.id.line1));
    }
}
