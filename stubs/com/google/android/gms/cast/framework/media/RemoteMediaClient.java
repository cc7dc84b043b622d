// Stand-in for Google Play services' com.google.android.gms.cast.framework.media.RemoteMediaClient
// (not served by the registry): the media control of a cast session. The receiver here is a plain
// stand-in that keeps what it was told to load, play, pause or seek to, for reading back.
package com.google.android.gms.cast.framework.media;

public class RemoteMediaClient {

    private String loadedUrl;
    private String loadedContentType;
    private boolean playing;
    private long requestedPosition;

    public RemoteMediaClient() {
    }

    /** Loads the media at url and plays it from the start, as Play services' load with autoplay. */
    public synchronized void load(String url, String contentType) {
        loadedUrl = url;
        loadedContentType = contentType;
        requestedPosition = 0;
        playing = true;
    }

    public synchronized void play() {
        if (loadedUrl != null) playing = true;
    }

    public synchronized void pause() {
        playing = false;
    }

    public synchronized void seek(long position) {
        if (loadedUrl != null) requestedPosition = position;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /** The URL of the last load, or null before any load. */
    public synchronized String getLoadedUrl() {
        return loadedUrl;
    }

    public synchronized String getLoadedContentType() {
        return loadedContentType;
    }

    /** The position (ms) the last load (0) or seek asked for. */
    public synchronized long getRequestedPosition() {
        return requestedPosition;
    }
}
