/*
 * Receives messages from paired wearables and passes each message's path on, as the "msg" extra of
 * an intent, to a start of the vearser service. Data-item changes and LOGD calls do nothing.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.content.Intent;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    public static void LOGD(final String tag, String message) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

    }

    @Override  // WearableListenerService
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // Only the path travels on, and any payload bytes in the message are dropped. The service
        // is started once for every message received.
        Intent intent=new Intent(this,vearser.class);
        intent.putExtra("msg",path);
        startService(intent);

    }
}
