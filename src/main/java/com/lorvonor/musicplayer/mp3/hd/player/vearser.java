/*
 * Runs as a started service that links the app's playback service to connected Wear devices
 * through Google Play services. On create it connects a GoogleApiClient, starts and binds
 * MediaPlaybackService, and registers on EventBus, so that track and play-state change events push
 * metadata, album art and play state out. Commands from the watch arrive as a "msg" extra in
 * onStartCommand and become AIDL calls, service intents, an activity launch or volume changes.
 * Text messages go through sendMessage to a background SendCommandTask, which sends the string as
 * the path of an empty message to every connected node, while album art travels as a data item.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class vearser extends Service {

    private GoogleApiClient apiClient;
    /**
     * Only the most recent send is held here. Earlier tasks keep running untracked.
     */
    private SendCommandTask sendTask;
    /**
     * Text of the last send, which sendMessage compares against to decide whether a pending task
     * is a duplicate.
     */
    private String sentMessage;
    private IMediaPlaybackService playbackService = null;
    /**
     * True from a successful bindService until unbindService, including while the playback service
     * is disconnected.
     */
    private boolean bound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
            bound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService, and the system connects it again when the
            // playback service restarts.
            playbackService = null;
        }
    };
    private AudioManager audioManager = null;
    /**
     * The default of 10 is replaced in onCreate.
     */
    private int volumeStep = 10;

    /**
     * Compresses the bitmap to PNG bytes and wraps them as a Wear Asset. PNG is lossless, so the
     * quality argument has no effect.
     */
    private static Asset bitmapToAsset(Bitmap bitmap) {
        ByteArrayOutputStream bitmapStream = null;
        try {
            bitmapStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
            return Asset.createFromBytes(bitmapStream.toByteArray());
        } finally {
            if (bitmapStream != null) {
                try {
                    bitmapStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    private void sendPlayState() {
        if (playbackService != null) {
            try {
                if (playbackService.isPlaying()) {
                    // A failed AIDL call throws before either string is sent, so nothing goes out.
                    sendMessage("/cmd-plyng");
                } else {
                    sendMessage("/cmd-pausd");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A newer copy of the same message cancels the pending one, so a burst of one event delivers
     * it once. A different message, such as "/cmd-noart" right after the metadata, is sent too.
     */
    private void sendMessage(String message) {
        if ((sendTask != null) && (sendTask.getStatus() != AsyncTask.Status.FINISHED) && message.equals(sentMessage))
            sendTask.cancel(true);
        sentMessage = message;
        sendTask = new SendCommandTask();
        sendTask.execute(message);
    }

    private void sendMetadata() {

        if (playbackService != null) {
            try {
                String album = playbackService.getAlbumName();
                // Track and album travel together in one message path after the "/cmd-met" prefix,
                // separated by the platform line separator.
                String msg = playbackService.getTrackName() + System.getProperty("line.separator") + album;
                sendMessage("/cmd-met" + msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendAlbumArt() {
        if (playbackService != null) {
            try {


                // Art is looked up through the MediaStore album-art content URI for the current
                // album id. It is loaded synchronously and scaled toward 250 by 250.
                String uri = "content://media/external/audio/albumart/" + playbackService.getAlbumId();
                ImageSize targetSize = new ImageSize(250, 250);
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri, targetSize);
                // With no bitmap, "/cmd-noart" is sent as text instead of a data item. With a
                // bitmap but a disconnected client, nothing is sent.
                if (bitmap == null) sendMessage("/cmd-noart");
                else {
                    if (apiClient.isConnected()) {

                        Asset asset = bitmapToAsset(bitmap);
                        PutDataMapRequest dataMap = PutDataMapRequest.create("/image");
                        dataMap.getDataMap().putAsset("photo", asset);
                        // The time changes on every put, so identical art still forms a changed
                        // data item and is delivered again.
                        dataMap.getDataMap().putLong("time", new Date().getTime());
                        PutDataRequest request = dataMap.asPutDataRequest();
                        // Asks for the item to sync right away instead of being batched.
                        request.setUrgent();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(apiClient, request);
                        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public final void onResult(DataApi.DataItemResult dataItemResult) {

                            }
                        });

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered: this service is driven only through startService with a "msg"
        // extra.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        apiClient.connect();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // One eighth of the music stream's maximum, by integer division. A maximum of 15 gives a
        // step of 1, and any maximum below 8 gives 0, so the volume commands then change nothing.
        volumeStep = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 8;
        // Starting the service before binding keeps MediaPlaybackService running on its own after
        // this service unbinds.
        if (!bound) {
            Intent intent = new Intent(this, MediaPlaybackService.class);
            startService(intent);
            bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // The latest send is cancelled, and an earlier one still waiting finds the client
        // disconnected below, so no send outlives the client and service it uses.
        if ((sendTask != null) && (sendTask.getStatus() != AsyncTask.Status.FINISHED))
            sendTask.cancel(true);
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        // Unregistering before disconnecting keeps a late event from starting a send on a client
        // that is going away.
        EventBus.getDefault().unregister(this);
        apiClient.disconnect();
        super.onDestroy();
    }

    /**
     * EventBus delivers any posted String here. Only the two listed actions are acted on, and a
     * metadata change also sends fresh art.
     */
    @Subscribe
    public void onMessageEvent(String event) {
        if (event != null) {
            if (event.equals("com.android.music.metachanged_aby")) {
                sendMetadata();
                sendAlbumArt();
            } else if (event.equals("com.android.music.playstatechanged_aby"))
                sendPlayState();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.getAction();
            String message = intent.getStringExtra("msg");
            // The position is reported in per-mille. For example, 30 000 ms into a 120 000 ms
            // track gives 30 000 000 / 120 000 = 250, sent as "/cmd-pos250". A zero duration
            // throws ArithmeticException, which is caught, so no reply is sent.
            if (message.equals("/cmd-getpos")) {
                if ((bound) && (playbackService != null)) {
                    try {
                        long pos = playbackService.position();
                        long duration = playbackService.duration();
                        pos *= 1000;
                        pos /= duration;
                        sendMessage("/cmd-pos" + (int) pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (message.contains("/cmd-phpos")) {
                try {
                    if (playbackService != null) {
                        // For example, "/cmd-phpos500" on a 200 000 ms track seeks to 100 000 ms.
                        // A non-numeric remainder throws NumberFormatException, which is caught,
                        // and no seek happens.
                        int perMille = Integer.parseInt(message.replace("/cmd-phpos", ""));
                        long msec = playbackService.duration();
                        msec *= perMille;
                        msec /= 1000;
                        playbackService.seek(msec);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (message.equals("/cmd-plypause")) {
                // Transport commands go to the playback service as intents with its command
                // actions, so they do not depend on playbackService being connected.
                Intent commandIntent = new Intent(this, MediaPlaybackService.class);
                commandIntent.setAction("com.android.music.musicservicecommand.togglepause");
                startService(commandIntent);
            } else if (message.equals("/cmd-nxt")) {
                Intent commandIntent = new Intent(this, MediaPlaybackService.class);
                commandIntent.setAction("com.android.music.musicservicecommand.next");
                startService(commandIntent);
            } else if (message.equals("/cmd-prev")) {
                Intent commandIntent = new Intent(this, MediaPlaybackService.class);
                commandIntent.setAction("com.android.music.musicservicecommand.previous");
                startService(commandIntent);
            } else if (message.equals("/cmd-opn")) {
                Intent openIntent = new Intent(this, MainActivity.class);
                // A Service has no task of its own to launch into, so the activity needs NEW_TASK.
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openIntent);
            } else if (message.equals("/cmd-vol_up")) {
                if (audioManager != null) {
                    int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Flags 0 change the volume without showing the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol + volumeStep, 0);
                }
            } else if (message.equals("/cmd-vol_down")) {
                if (audioManager != null) {
                    int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol - volumeStep, 0);
                }
            } else if (message.equals("/cmd-getmeta")) sendMetadata();
            else if (message.equals("/cmd-getstate")) sendPlayState();
            else if (message.equals("/cmd-getart")) sendAlbumArt();
        }
        // If the process is killed, the system does not recreate this service until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    private final class SendCommandTask extends AsyncTask<String, Void, Void> {
        @Override
        protected final Void doInBackground(String... message) {
            // A client that is not connected, as after onDestroy disconnects it, sends nothing:
            // more than one send can still be waiting then.
            if (!isCancelled() && apiClient.isConnected()) {
                final String path = String.valueOf(message[0]);
                // Node ids are collected into a set so each node is messaged once. The blocking
                // await is acceptable because this runs on the task's background thread.
                HashSet<String> nodeIds = new HashSet<String>();
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
                        .getConnectedNodes(apiClient).await();
                for (Node node : nodes.getNodes()) {
                    nodeIds.add(node.getId());
                }
                for (String nodeId : nodeIds) {
                    // Cancellation is checked again for each node, so a newer duplicate send stops
                    // the rest of this loop.
                    if (!isCancelled()) {
                        // The whole command, including any data such as metadata text, travels in
                        // the path; the payload is an empty byte array.
                        PendingResult<MessageApi.SendMessageResult> messageResult = Wearable.MessageApi.sendMessage(apiClient, nodeId, path, new byte[0]);
                        messageResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                            @Override
                            public final void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                if (!sendMessageResult.getStatus().isSuccess()) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("Failed to send message with status code: ");
                                    builder.append(sendMessageResult.getStatus().getStatusCode());
                                }
                            }
                        });
                    } else break;
                }
            }
            return null;
        }
    }



}
