/*
 * Robolectric tests of casting, watch commands, the remove-ads purchase and the rating prompt on
 * back. Casting sends the playing track through a local HTTP server that stops once the session
 * ends. Watch commands go through DataLayerListenerService and vearser, and the answers are read
 * from Wearable's sent messages. The ads tests check the drawer row, the banner and the key_ip
 * preference with and without a recorded purchase. State that lasts beyond a test is undone in
 * tearDown: started screens, the vearser controller, the EventBus registration, the cast session,
 * the Wearable record and the test purchases.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.wearable.Wearable;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.start.acti_rmv_ads;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppScreen;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.Taps;
import com.lorvonor.musicplayer.mp3.hd.player.utils.IabHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastWearAdsTest {
    /**
     * The application is used for preferences, system services and the queue of started services
     * that watchSends reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only after a test registers this object on the default EventBus.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every screen started through startMain or openRemoveAds is kept here so that tearDown can
     * destroy it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Stays null unless a test creates vearser, either directly or through its first watch
     * command.
     */
    private ServiceController<vearser> relay;

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        // Screens left running would still hear EventBus posts of later tests.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        // Only destroyed when some test actually created it.
        if (relay != null) relay.destroy();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // Ends any cast session so that the next test starts unconnected.
        CastContext.getSharedInstance(app).disconnectDevice();
        Wearable.reset();
        IabHelper.clearPurchasesForTest();
    }

    /**
     * Fails the test on any status but 200 and returns the whole body. An IOException from
     * connecting reaches the caller, and the cast test expects one after the session ends.
     */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads 8 KB at a time until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void castDeviceGetsThePlayingTrackFromTheLocalServer() throws Exception {
        File track = MadeTracks.track("On Air").seconds(20).make();
        // Set before MainActivity starts. The URL the device loads is later expected to use this
        // host.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MediaPlaybackService.KEY_CAST_HOST, "127.0.0.1").commit();
        MainActivity main = startMain();
        SangeethaSahayika.playAll(main, new long[]{MediaHost.idOf(track)}, 0);
        // Registered only after playback starts, so the events list holds posts made from here on.
        EventBus.getDefault().register(this);

        CastContext cast = CastContext.getSharedInstance(main);
        cast.connectDevice("Living room TV");
        assertTrue(SangeethaSahayika.sService.isCastConnected());
        assertTrue(events.contains(MediaPlaybackService.CAST_CONNECTED));
        RemoteMediaClient device = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        String url = device.getLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertTrue(device.isPlaying());
        // The server must give back the track's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(track.toPath()), fetch(url));

        SangeethaSahayika.pause();
        assertFalse(device.isPlaying());

        cast.disconnectDevice();
        assertTrue(events.contains(MediaPlaybackService.CAST_NOT_CONNECTED));
        assertFalse(SangeethaSahayika.sService.isCastConnected());
        // Once the session has ended, connecting must fail. Any answer at all reaches fail().
        try {
            fetch(url);
            fail("the server still serves after the session ended");
        } catch (IOException expected) {
        }
    }

    /** Watch commands: the listener hands each path to vearser, which acts and answers. */
    @Test
    public void watchCommandsActOnPlaybackAndAreAnswered() throws Exception {
        File first = MadeTracks.track("First").album("Live").seconds(20).make();
        File second = MadeTracks.track("Second").album("Live").seconds(20).make();
        MediaHost.setUpAndScan();
        MediaPlaybackService playback = AppRun.bindableService();
        playback.open(new long[]{MediaHost.idOf(first), MediaHost.idOf(second)}, 0);
        playback.play();
        // Sent messages need a node to go to, and the last assertion checks that they went to this
        // one.
        Wearable.addNode("watch-1");
        DataLayerListenerService listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
        // A metadata answer puts the title and album on two lines. On a system whose separator is
        // "\n" this is "/cmd-metFirst\nLive".
        String sep = System.getProperty("line.separator");

        watchSends(listener, "/cmd-getmeta", playback);
        waitForAnswer("/cmd-metFirst" + sep + "Live");

        watchSends(listener, "/cmd-nxt", playback);
        assertEquals("Second", playback.getTrackName());
        assertTrue(playback.isPlaying());

        watchSends(listener, "/cmd-plypause", playback);
        assertFalse(playback.isPlaying());
        waitForAnswer("/cmd-pausd");

        watchSends(listener, "/cmd-getmeta", playback);
        waitForAnswer("/cmd-metSecond" + sep + "Live");
        // Index 0 is the first message sent, which answered the first getmeta.
        assertEquals("watch-1", Wearable.getSentMessages().get(0).getNodeId());
    }

    /** A new track without art: the watch gets its name and album, then "/cmd-noart". */
    @Test
    public void trackWithoutArtStillSendsItsNameToTheWatch() throws Exception {
        File bare = MadeTracks.track("Bare").album("Plain").make();
        MediaHost.setUpAndScan();
        AppRun.bindableService().open(new long[]{MediaHost.idOf(bare)}, 0);
        Wearable.addNode("watch-1");
        // Created here because no watch command starts it in this test. The idle then runs the
        // work it posted while being created.
        relay = Robolectric.buildService(vearser.class).create();
        ShadowLooper.idleMainLooper();
        // An earlier send still in flight holds the next ones back.
        CountDownLatch inFlight = new CountDownLatch(1);
        // This task holds AsyncTask's serial executor until countDown, so the metadata send posted
        // next queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                inFlight.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        EventBus.getDefault().post("com.android.music.metachanged_aby");
        inFlight.countDown();
        waitForAnswer("/cmd-noart");
        List<String> paths = new ArrayList<>();
        for (Wearable.SentMessage m : Wearable.getSentMessages()) paths.add(m.getPath());
        // Exactly two messages: the name and album first, then the answer that there is no art.
        assertEquals(Arrays.asList("/cmd-metBare" + System.getProperty("line.separator") + "Plain", "/cmd-noart"), paths);
    }

    /**
     * The watch sends path; the system, played here, starts the services asked for: vearser
     * (created on its first command) and the playback service.
     */
    private void watchSends(DataLayerListenerService listener, final String path, MediaPlaybackService playback) {
        // The message is given as a lambda that supplies only its path.
        listener.onMessageReceived(() -> path);
        // Drains every service start the shadow application recorded and sends each one by its
        // target class. Starts for any other class are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String target = i.getComponent().getClassName();
            if (target.equals(vearser.class.getName())) {
                // The first start of vearser creates it, and the idle runs the work it posted
                // while being created. Later commands reuse the same instance.
                if (relay == null) {
                    relay = Robolectric.buildService(vearser.class, i).create();
                    ShadowLooper.idleMainLooper();
                }
                relay.withIntent(i).startCommand(0, 1);
            } else if (target.equals(MediaPlaybackService.class.getName())) {
                playback.onStartCommand(i, 0, 1);
            }
        }
        // Runs the work that the commands posted, so callers can check the results straight away.
        ShadowLooper.idleMainLooper();
    }

    private static void waitForAnswer(String path) {
        // Passes once the most recent message sent has this path. Earlier messages do not count.
        AppRun.until("answer " + path, () -> {
            List<Wearable.SentMessage> sent = Wearable.getSentMessages();
            return !sent.isEmpty() && sent.get(sent.size() - 1).getPath().equals(path);
        });
    }

    /** MainActivity as launched, bound to a new playback service. */
    private MainActivity startMain() {
        AppRun.bindableService();
        ActivityController<MainActivity> c = AppScreen.start();
        started.add(c);
        return c.get();
    }

    /** Drawer item 11 (Remove ads) opens acti_rmv_ads; returns it once its billing set-up ran. */
    private acti_rmv_ads openRemoveAds(MainActivity main) {
        ((RecyclerView) main.findViewById(R.id.drawerList)).scrollToPosition(11);
        // Scrolling and idling lay out row 11 before Taps.drawer taps it.
        ShadowLooper.idleMainLooper();
        Taps.drawer(main, 11);
        // The tap only records the start. The screen is built here from that recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(acti_rmv_ads.class.getName(), intent.getComponent().getClassName());
        ActivityController<acti_rmv_ads> screen = Robolectric.buildActivity(acti_rmv_ads.class, intent).setup();
        started.add(screen);
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    private static boolean removeAdsRowShown(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.drawerList);
        list.scrollToPosition(11);
        ShadowLooper.idleMainLooper();
        // The scroll and idle beforehand give position 11 a bound view holder to look at.
        return list.findViewHolderForAdapterPosition(11).itemView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void removeAdsPurchaseEndsUnpaid() {
        MainActivity main = startMain();
        assertNotNull("the ad placeholder", main.findViewById(R.id.shared_ad_banner));
        assertTrue("the content stays below the status bar", main.findViewById(android.R.id.content).getPaddingTop() > 0);
        acti_rmv_ads screen = openRemoveAds(main);
        View buy = screen.findViewById(R.id.btn_rmv_ad);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // After the click the purchase ends unpaid: key_ip stays false and the buy button stays
        // visible.
        buy.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_ip", false));
        assertEquals(View.VISIBLE, buy.getVisibility());

        // A new launch after the unpaid attempt still shows both the banner and the drawer row.
        MainActivity again = startMain();
        assertNotNull(again.findViewById(R.id.shared_ad_banner));
        assertTrue(removeAdsRowShown(again));
    }

    @Test
    public void recordedPurchaseHidesTheDrawerRowAndTheAd() {
        // Recorded before launch, so the remove-ads screen's set-up finds it and sets key_ip.
        IabHelper.recordPurchaseForTest("premiumuser", "");
        MainActivity main = startMain();
        acti_rmv_ads screen = openRemoveAds(main);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_ip", false));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_rmv_ad).getVisibility());

        MainActivity again = startMain();
        // With the purchase recorded, the banner view is absent from the layout, not merely
        // hidden.
        assertNull(again.findViewById(R.id.shared_ad_banner));
        assertFalse(removeAdsRowShown(again));
    }

    /**
     * Searches the view tree depth first and compares characters, so a styled text with the same
     * characters also matches.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void backFromTheLibraryAsksForARatingOnlyWhenOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity main = startMain();
        Dialog before = ShadowDialog.getLatestDialog();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The same latest dialog means the offline back press showed no dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        // Lets 2.5 s of posted work run before the second press.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog rating = ShadowDialog.getLatestDialog();
        assertNotSame(before, rating);
        assertTrue(rating.isShowing());
        assertTrue(hasText(rating.getWindow().getDecorView(), main.getString(R.string.res_rate_title)));
        // The back press asked for a rating and did not close the screen.
        assertFalse(main.isFinishing());
    }
}
