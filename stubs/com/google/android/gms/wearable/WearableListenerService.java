// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService (not
// served by the registry). Play services would bind to it to deliver what a watch sends; here a
// caller (a test acting as the watch) calls onMessageReceived / onDataChanged itself.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    /** No Play services process binds here. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
