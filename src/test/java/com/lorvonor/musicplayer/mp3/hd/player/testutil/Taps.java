package com.lorvonor.musicplayer.mp3.hd.player.testutil;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** A finger's taps: on a point of a view, and on a row of MainActivity's drawer. */
public final class Taps {
    private Taps() {
    }

    /** Touches down and lifts at (x, y) of v, then runs the main looper 50 ms on. */
    public static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Taps the drawer's row at position (its listener is set 500 ms after MainActivity starts),
     * then lets the selection, which runs 300 ms later, happen.
     */
    public static void drawer(MainActivity main, int position) {
        RecyclerView rv = main.findViewById(R.id.drawerList);
        View row = rv.getLayoutManager().findViewByPosition(position);
        touch(rv, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    }
}
