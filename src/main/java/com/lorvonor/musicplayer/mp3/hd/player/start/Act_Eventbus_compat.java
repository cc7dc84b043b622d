package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.support.v7.app.AppCompatActivity;

import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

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
        fragmentEventbus.register(this);
    }

    @Override
    protected void onStop() {
        fragmentEventbus.unregister(this);
        super.onStop();
    }
}
