package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.support.v7.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of the activities that take EventBus messages. It is registered with the default EventBus
 * while it is started (onStart to onStop) and never twice; onResume of each subclass redraws
 * what changed while it was stopped. A subclass without any @Subscribe method is left
 * unregistered.
 */
public class Act_Eventbus_compat extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            try {
                bus.register(this);
            } catch (EventBusException e) {
                // Thrown when the class declares no @Subscribe method: nothing to deliver to it.
            }
        }
    }

    @Override
    protected void onStop() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        super.onStop();
    }
}
