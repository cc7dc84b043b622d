package com.lorvonor.musicplayer.mp3.hd.player.testutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's main screen started as the launcher starts it, its library tabs, lists and popups,
 * and the texts it shows. Usage: make files with MadeTracks, then
 * {@code MainActivity a = AppScreen.start().get();}.
 */
public final class AppScreen {
    private AppScreen() {
    }

    /**
     * Grants the permissions, scans the storage, starts MainActivity from the launcher intent and
     * settles. Call AppRun.bindableService() first for a bound playback service.
     */
    public static ActivityController<MainActivity> start() {
        // On a phone the public folders (Music, Movies, ...) lie in the storage; Robolectric puts them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(MadeTracks.storage().toPath());
        MediaHost.grantPermissions();
        MediaHost.setUpAndScan();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle();
        return controller;
    }

    /**
     * Makes the window visible and focused, as the window manager does for the top activity
     * (Robolectric leaves it app-invisible and unfocused). SearchView suggestions and drop-downs
     * need it. Only where needed: in a drawn window a fading scroll bar (legacy graphics) redraws
     * without end.
     */
    public static void showWindow(ActivityController<?> controller) {
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        settle(100);
    }

    /** settle(2000). */
    public static void settle() {
        settle(2000);
    }

    /**
     * Runs the main looper through at least ms of clock in 50 ms steps, then on until the app's
     * AsyncTasks, waited for on their background threads (bounded), are done and nothing is due:
     * those in the pool, and those waiting in AsyncTask's serial executor or handed on by it.
     */
    public static void settle(long ms) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long elapsed = 0;
        for (int round = 0; round < 400; round++) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialBusy();
            if (!busy && elapsed >= ms && shadowOf(Looper.getMainLooper()).isIdle()) return;
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            elapsed += 50;
        }
    }

    /** True from a task's execute() on the serial executor until it has run on its thread. */
    private static boolean serialBusy() {
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        synchronized (serial) {
            return ReflectionHelpers.getField(serial, "mActive") != null
                    || !((ArrayDeque<?>) ReflectionHelpers.getField(serial, "mTasks")).isEmpty();
        }
    }

    /** Taps the library tab with this title (as written in the strings, any case) and settles. */
    public static void showTab(Activity activity, String title) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            if (tab instanceof TextView && ((TextView) tab).getText().toString().equalsIgnoreCase(title)) {
                tab.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The fragment of the library page now shown. */
    private static Fragment shownPage(FragmentActivity activity) {
        Fragment library = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return library.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
    }

    /** The list of the library page now shown, or of the screen in the main container. */
    public static RecyclerView shownList(FragmentActivity activity) {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        View root = activity.findViewById(R.id.pager) != null ? shownPage(activity).getView() : main.getView();
        return find(root, RecyclerView.class);
    }

    /** The first view of this class under root (root included), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One entry per row on screen: the row's shown texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" | ", texts(list.getChildAt(i))));
        return out;
    }

    /** The first text of each row on screen. */
    public static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = texts(list.getChildAt(i));
            out.add(t.isEmpty() ? "" : t.get(0));
        }
        return out;
    }

    /** The row on screen whose first text is text. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = texts(list.getChildAt(i));
            if (!t.isEmpty() && t.get(0).equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** Chooses item index of the row popup (extras.animatedPopUp) now shown, and settles. */
    public static void choosePopupItem(int index) {
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.performItemClick(index);
        } else {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, index, index);
        }
        settle();
    }

    /** Presses and lets go of the back key, then settles 500 ms. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(500);
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, false);
        return out;
    }

    /** The texts of the shown TextViews under root that lie within the window, in layout order. */
    public static List<String> textsOnScreen(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, true);
        return out;
    }

    private static void collect(View v, List<String> out, boolean onScreen) {
        if (!v.isShown() || onScreen && !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out, onScreen);
        }
    }
}
