/*
 * Starts the main screen with two made tracks and a bound playback service, then checks its first
 * screen, the search suggestions, the player's menu and seek bar, the theme colour picker and the
 * back key. The class-level Config installs SearchablesShadow so the toolbar's SearchView gets a
 * SearchableInfo built from the activity's meta-data. Playback is set up directly through
 * SangeethaSahayika.sService and then checked on the screen. Drawer and picker steps go through
 * helpers: openDrawer and slideDrawer step the drawer's animation by hand, and chooseColour finds
 * a swatch by its colour with find.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adsmob.colorpick.ColorPickerSwatch;
import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppScreen;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.Taps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its start, the search, the theme colour and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SearchablesShadow.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Kept for its store id; Stone Road is made only to fill the library.
     */
    private File morning;

    /** A phone's SearchManager reads the activity's searchable meta-data; Robolectric's answers null. */
    @Implements(SearchManager.class)
    public static class SearchablesShadow {
        /**
         * Reads the activity's info with its meta-data and passes it, with the application context
         * and 0 as the int argument, to SearchableInfo's hidden static getActivityMetaData through
         * reflection.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws PackageManager.NameNotFoundException {
            Context app = RuntimeEnvironment.getApplication();
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ReflectionHelpers.ClassParameter.from(Context.class, app),
                    ReflectionHelpers.ClassParameter.from(ActivityInfo.class, info),
                    ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
    }

    @Before
    public void setUp() {
        morning = MadeTracks.track("Morning Light").artist("Ann Avery").album("First Steps").make();
        MadeTracks.track("Stone Road").artist("Bob Brand").album("Highway").make();
        AppRun.bindableService();
        // On a first start the screen also shows the colour picker tagged some_tag, which the
        // theme colour test answers first.
        controller = AppScreen.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startsFromLauncherShowingTheTracksAndBindsThePlayer() {
        assertEquals("Library", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The screen opens on the library, whose first shown list holds the albums.
        assertEquals(Arrays.asList("First Steps", "Highway"), AppScreen.titles(AppScreen.shownList(activity)));
        assertNotNull(SangeethaSahayika.sService);
        // The drawer's list holds 12 items; Taps.drawer picks them by position.
        assertEquals(12, ((RecyclerView) activity.findViewById(R.id.drawerList)).getAdapter().getItemCount());
    }

    @Test
    public void searchSuggestionOfASongOpensItsNineItemDialog() throws Exception {
        AppScreen.showWindow(controller);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("Morn", false);
        ListPopupWindow popup = null;
        // Polls up to 500 times, 10 ms apart (about 5 s), and stops as soon as the latest popup
        // exists and is showing.
        for (int i = 0; i < 500 && (popup == null || !popup.isShowing()); i++) {
            Thread.sleep(10); // the suggestions are queried on the filter's own thread
            AppScreen.settle(0);
            popup = ShadowListPopupWindow.getLatestListPopupWindow();
        }
        // Only Morning Light matches Morn, so there is one suggestion.
        assertEquals(1, search.getSuggestionsAdapter().getCount());
        AppScreen.settle();
        popup.performItemClick(0);
        AppScreen.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Light", AppScreen.texts(dialog.getWindow().getDecorView()).get(0));
        // The dialog's first text is the song title, and its list holds nine items.
        assertEquals(9, ((android.support.v7.app.AlertDialog) dialog).getListView().getAdapter().getCount());
    }

    @Test
    public void playerMenuShowsMoreFromTheArtistUnderItsName() throws Exception {
        // Opens a queue of one track at index 0, so the player has a song whose artist its menu
        // can use.
        SangeethaSahayika.sService.open(new long[]{MediaHost.idOf(morning)}, 0);
        AppScreen.settle(0);
        // Tapping the now-playing bar opens the player, whose menu button is then tapped.
        activity.findViewById(R.id.nowplaying).performClick();
        AppScreen.settle(0);
        activity.findViewById(R.id.player_menu).performClick();
        // Item 11 of the player's menu opens the dialog found below by its fragment tag.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(11);
        AppScreen.settle();

        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("moreartialbm")).getDialog();
        TextView title = dialog.findViewById(android.R.id.title);
        assertTrue(title != null && title.isShown());
        assertEquals("Ann Avery", title.getText().toString());
        // Only Morning Light is by Ann Avery; Stone Road is by Bob Brand.
        assertEquals(Arrays.asList("Morning Light"), AppScreen.titles(AppScreen.find(dialog.getWindow().getDecorView(), RecyclerView.class)));
    }

    @Test
    public void seekBarLetGoRightAfterADragSeekSeeksWhereItWasLeft() throws Exception {
        SangeethaSahayika.sService.open(new long[]{MediaHost.idOf(morning)}, 0);
        // Paused so the position moves only by seeking.
        SangeethaSahayika.sService.pause();
        AppScreen.settle(0);
        activity.findViewById(R.id.nowplaying).performClick();
        AppScreen.settle(0);
        Fragment_player player = (Fragment_player) activity.getSupportFragmentManager().findFragmentById(R.id.player_holder);
        SeekBar bar = player.getView().findViewById(android.R.id.progress);
        // Down, two moves and the lift in one moment: the first seek goes at once, the next wait
        // out the throttle.
        float left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] at = {0.1f, 0.3f, 0.5f, 0.5f};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], left + width * at[i], bar.getHeight() / 2f, 0));
        }
        // The last move sits at half the track, so the progress must pass 450, showing that the
        // bar followed that move.
        assertTrue(bar.getProgress() > 450);
        // The seek target scales the duration by progress / 1000; for example a 60000 ms track at
        // progress 500 gives 30000 ms.
        long expected = SangeethaSahayika.sService.duration() * bar.getProgress() / 1000;
        // Running the main looper lets the throttled seek fire, and it must land on the bar's last
        // progress, not where the first seek went.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, SangeethaSahayika.sService.position());
    }

    @Test
    public void firstRunPickerAndDrawerItemChangeTheThemeColour() {
        // Swatches are matched against the app's colour array, so a colour is picked by its value.
        int[] colors = activity.getResources().getIntArray(R.array.colorsarray);
        // Answers the picker left open by the first start.
        chooseColour(colors[2]);
        assertThemeColour(colors[2]);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firsttime", true));

        openDrawer();
        ((RecyclerView) activity.findViewById(R.id.drawerList)).scrollToPosition(7);
        AppScreen.settle(100);
        // Drawer item 7 opens the same picker again.
        Taps.drawer(activity, 7);
        AppScreen.settle();
        chooseColour(colors[4]);
        assertThemeColour(colors[4]);
    }

    @Test
    public void backKeyClosesDrawerLeavesScreensAndExitsOnSecondPressWithin2s() {
        openDrawer();
        // Back with the drawer open closes the drawer and keeps the library.
        AppScreen.pressBack(activity);
        // The close animation runs only as frames are stepped.
        slideDrawer();
        assertFalse(drawer().isDrawerOpen());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof Fragment_library);

        // Drawer item 2 opens the playlists screen.
        Taps.drawer(activity, 2);
        AppScreen.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof Fragment_playlist);
        // Back from a drawer screen returns to the library instead of closing.
        AppScreen.pressBack(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof Fragment_library);
        assertFalse(activity.isFinishing());

        // The first back on the library only arms the exit.
        AppScreen.pressBack(activity);
        // 2100 ms is past the 2 s window, so the next press counts as a first press again.
        AppScreen.settle(2100);
        AppScreen.pressBack(activity);
        assertFalse(activity.isFinishing());
        // A second press within the window finishes the activity.
        AppScreen.pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private void assertThemeColour(int color) {
        // Checks the colour in four places: the application's value, the stored preference (0 if
        // missing), and the toolbar and tab strip backgrounds.
        assertEquals(color, MyApplication.getPrimaryColor());
        assertEquals(color, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.key_primarycolor), 0));
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.sliding_tabs).getBackground()).getColor());
    }

    private void chooseColour(int color) {
        // The picker is a DialogFragment found by its tag; it must be showing before a swatch is
        // tapped, and gone afterwards.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("some_tag");
        assertTrue(picker.getDialog().isShowing());
        View swatch = find(picker.getDialog().getWindow().getDecorView(), color);
        swatch.performClick();
        AppScreen.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("some_tag"));
    }

    private static View find(View root, int color) {
        // Depth-first search over the view tree: returns the first swatch of the colour in child
        // order, or null if none matches.
        if (root instanceof ColorPickerSwatch && ((ColorPickerSwatch) root).getColor() == color) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), color);
                if (found != null) return found;
            }
        }
        return null;
    }

    private FragmentDrawer drawer() {
        return (FragmentDrawer) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
    }

    /** Taps the toolbar's drawer button. */
    private void openDrawer() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, the drawer button among them, then steps
        // the animation and checks that the drawer opened.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        slideDrawer();
        assertTrue(drawer().isDrawerOpen());
    }

    /**
     * Robolectric draws no frame of this window, and the drawer slides only as frames are drawn
     * (DrawerLayout.computeScroll): its frames, 16 ms apart, are run here.
     */
    private void slideDrawer() {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms step the slide through 960 ms.
        for (int i = 0; i < 60; i++) {
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
    }
}
