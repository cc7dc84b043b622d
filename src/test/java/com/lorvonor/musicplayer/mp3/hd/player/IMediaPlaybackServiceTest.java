package com.lorvonor.musicplayer.mp3.hd.player;

import android.content.Intent;
import android.os.IBinder;

import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Calls and their arguments carried through IMediaPlaybackService.Stub's Proxy and a Parcel to the
 * real service, as a client in another process makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class IMediaPlaybackServiceTest {
    private MediaPlaybackService service;
    private IMediaPlaybackService remote;
    private long a, b, c, d;

    @Before
    public void setUp() {
        File fa = MadeTracks.track("A").seconds(2).make();
        File fb = MadeTracks.track("B").make();
        File fc = MadeTracks.track("C").make();
        File fd = MadeTracks.track("D").make();
        MediaHost.setUpAndScan();
        a = MediaHost.idOf(fa);
        b = MediaHost.idOf(fb);
        c = MediaHost.idOf(fc);
        d = MediaHost.idOf(fd);
        service = AppRun.bindableService();
        remote = IMediaPlaybackService.Stub.asInterface(remoteOnly(service.onBind(new Intent())));
    }

    /** The service's binder as another process sees it: transact() works, no local interface. */
    private static IBinder remoteOnly(final IBinder binder) {
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("queryLocalInterface")) {
                        return null;
                    }
                    try {
                        return method.invoke(binder, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Test
    public void queueCallsArriveWithTheirArgumentsInOrder() throws Exception {
        // A binder without a local interface gets the Proxy; the service's own gets the Stub.
        assertFalse(remote instanceof IMediaPlaybackService.Stub);
        assertSame(service.onBind(new Intent()), IMediaPlaybackService.Stub.asInterface(service.onBind(new Intent())));
        assertEquals(0, remote.getQueue().length);

        remote.open(new long[]{a, b, c}, 1);
        assertArrayEquals(new long[]{a, b, c}, service.getQueue());
        assertEquals(1, service.getQueuePosition());
        assertEquals(b, remote.getAudioId());
        assertTrue(remote.isPlaying());

        remote.setQueuePosition(2, false);
        assertEquals(2, remote.getQueuePosition());
        assertFalse(remote.isPlaying());
        remote.setQueuePosition(0, true);
        assertEquals(a, remote.getAudioId());
        assertTrue(remote.isPlaying());

        remote.enqueue(new long[]{d}, 2);
        assertArrayEquals(new long[]{a, d, b, c}, remote.getQueue());

        remote.moveQueueItem(3, 1);
        assertArrayEquals(new long[]{a, c, d, b}, remote.getQueue());

        assertEquals(2, remote.removeTracks(2, 3));
        assertArrayEquals(new long[]{a, c}, remote.getQueue());
        assertEquals(c, remote.getSongIdByPos(1));
        assertEquals(1, remote.removeTrackss(new long[]{c, d}));
        assertEquals(1, remote.getQueueSize());
    }

    @Test
    public void seekSendsThePositionAndReturnsWhereThePlayerWent() throws Exception {
        assertEquals(-1, remote.seek(500));
        remote.open(new long[]{a}, 0);
        assertEquals(1234, remote.seek(1234));
        ShadowLooper.idleMainLooper();
        assertEquals(1234, remote.position());
        long duration = remote.duration();
        assertTrue(duration > 1900);
        assertEquals(duration, remote.seek(60000));
        assertEquals("A", remote.getTrackName());
        assertEquals(service.getPath(), remote.getPath());
    }
}
