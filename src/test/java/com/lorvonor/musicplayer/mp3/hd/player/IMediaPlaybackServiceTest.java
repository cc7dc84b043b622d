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

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * A call and its answer carried through IMediaPlaybackService.Stub's Proxy and a Parcel to the
 * real service, as a client in another process makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class IMediaPlaybackServiceTest {
    private MediaPlaybackService service;
    private IMediaPlaybackService remote;
    private long a, b, c;

    @Before
    public void setUp() {
        File fa = MadeTracks.track("A").make();
        File fb = MadeTracks.track("B").make();
        File fc = MadeTracks.track("C").make();
        MediaHost.setUpAndScan();
        a = MediaHost.idOf(fa);
        b = MediaHost.idOf(fb);
        c = MediaHost.idOf(fc);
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
    public void aCallAndItsAnswerGoThroughTheProxyAndAParcel() throws Exception {
        // A binder without a local interface gets the Proxy; the service's own gets the Stub.
        assertFalse(remote instanceof IMediaPlaybackService.Stub);
        assertSame(service.onBind(new Intent()), IMediaPlaybackService.Stub.asInterface(service.onBind(new Intent())));

        remote.open(new long[]{a, b, c}, 1);
        assertArrayEquals(new long[]{a, b, c}, remote.getQueue());
        assertEquals(b, remote.getAudioId());
    }
}
