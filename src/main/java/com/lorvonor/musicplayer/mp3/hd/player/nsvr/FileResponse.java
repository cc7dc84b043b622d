/*
 * Declares a package-private NanoHTTPD response carrying a request uri and its header map.
 */
package com.lorvonor.musicplayer.mp3.hd.player.nsvr;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

final class FileResponse extends NanoHTTPD.Response {
    String uri;
    Map<String, String> headers;

    /**
     * Every argument to the superclass constructor is null, so status, mime type and body are all
     * unset.
     */
    protected FileResponse() {
        super(null, null, (String) null);
    }
}
