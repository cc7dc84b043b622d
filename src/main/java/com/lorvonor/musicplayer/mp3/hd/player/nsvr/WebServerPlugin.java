package com.lorvonor.musicplayer.mp3.hd.player.nsvr;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

/**
 * Serves files of the mime types announced by a {@link WebServerPluginInfo}.
 */
public interface WebServerPlugin {
    public boolean canServeUri(String uri, File rootDir);

    public void initialize(Map<String, String> options);

    /**
     * mimeType is one of the types this plugin's WebServerPluginInfo returns from getMimeTypes.
     */
    public NanoHTTPD.Response serveFile(String uri, Map<String, String> headers, NanoHTTPD.IHTTPSession session, File file, String mimeType);
}
