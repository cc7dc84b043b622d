package com.lorvonor.musicplayer.mp3.hd.player.sak;

import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of the app's fragments. It is registered with the default EventBus while it is started
 * (onStart to onStop), so its @Subscribe methods only run while its views exist. Registration is
 * checked first, so it never happens twice. A subclass without any @Subscribe method is simply
 * left unregistered.
 */
public class fragmentEventbus extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        register(this);
    }

    @Override
    public void onStop() {
        unregister(this);
        super.onStop();
    }

    /** Registers a subscriber with the default EventBus once; one without @Subscribe is left out. */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            try {
                bus.register(subscriber);
            } catch (EventBusException e) {
                // Thrown when the class declares no @Subscribe method: nothing to deliver to it.
            }
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
