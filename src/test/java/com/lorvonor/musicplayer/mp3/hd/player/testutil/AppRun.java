package com.lorvonor.musicplayer.mp3.hd.player.testutil;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Running the app in a test: the playback service that bindService reaches, MainActivity started
 * from the launcher and bound to it, and bounded waits for work the app does on background
 * threads (AsyncTasks).
 */
public final class AppRun {
    private AppRun() {
    }

    /** Creates the playback service and hands its binder to whoever binds to it, as the system would. */
    public static MediaPlaybackService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        return service;
    }

    /**
     * Starts MainActivity (grant permissions and scan first) bound to a new playback service;
     * SangeethaSahayika.sService then reaches it.
     */
    public static ActivityController<MainActivity> startMain() {
        final IBinder binder = bindableService().onBind(null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // sService is static, so one from an earlier test may still be set.
        until("service bound", () -> SangeethaSahayika.sService != null && SangeethaSahayika.sService.asBinder() == binder);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return c;
    }

    /** Runs the main looper until done holds, for at most 10 s of real time. */
    public static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
