package com.lorvonor.musicplayer.mp3.hd.player.nsvr;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP server a cast receiver fetches the playing track from. It serves one file at a time,
 * the one last given to {@link #publish}, at that call's uri; every other uri is not found. The
 * file goes to the {@link WebServerPlugin} registered for its mime type.
 */
public class CastServer extends NanoHTTPD {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] pairs = {"mp3", "audio/mpeg", "m4a", "audio/mp4", "mp4", "audio/mp4",
                "aac", "audio/aac", "ogg", "audio/ogg", "oga", "audio/ogg", "opus", "audio/ogg",
                "wav", "audio/wav", "flac", "audio/flac", "amr", "audio/amr", "3gp", "audio/3gpp",
                "mid", "audio/midi", "midi", "audio/midi", "wma", "audio/x-ms-wma",
                "mka", "audio/x-matroska", "webm", "audio/webm"};
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private final String host;
    private final Map<String, WebServerPlugin> plugins = new HashMap<>();
    private File file;
    private String fileUri;
    private String fileMimeType;

    /** @param port 0 for any free port; {@link #getListeningPort()} tells which after start() */
    public CastServer(String host, int port) {
        super(host, port);
        this.host = host;
        register(new AudioFilePlugin());
    }

    private void register(WebServerPluginInfo info) {
        for (String mimeType : info.getMimeTypes()) {
            WebServerPlugin plugin = info.getWebServerPlugin(mimeType);
            plugin.initialize(Collections.<String, String>emptyMap());
            plugins.put(mimeType, plugin);
        }
    }

    /** The mime type for a file name's extension; audio/mpeg when the extension is not known. */
    public static String mimeTypeOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String type = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
        return type == null ? "audio/mpeg" : type;
    }

    /**
     * Serves file from now on (and stops serving the one before) at /track/&lt;id&gt;.&lt;extension&gt;.
     *
     * @param id the track's MediaStore id (-1 for a file outside the MediaStore)
     * @return the file's URL on this server
     */
    public synchronized String publish(long id, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        this.file = file;
        this.fileUri = "/track/" + id + (dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.US));
        this.fileMimeType = mimeTypeOf(name);
        String urlHost = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        return "http://" + urlHost + ":" + getListeningPort() + fileUri;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD 2.1.1 keeps one header map per connection and only adds to it, so on a
        // kept-alive connection a header of an earlier request (a Range, say) would still be
        // there. This request's headers are taken and the map is emptied for the next one.
        Map<String, String> headers = new HashMap<>(session.getHeaders());
        session.getHeaders().clear();
        File f;
        String mimeType;
        synchronized (this) {
            if (file == null || !fileUri.equals(session.getUri())) {
                return notFound();
            }
            f = file;
            mimeType = fileMimeType;
        }
        WebServerPlugin plugin = plugins.get(mimeType);
        if (plugin == null || !plugin.canServeUri(f.getName(), f.getParentFile())) {
            return notFound();
        }
        return plugin.serveFile(session.getUri(), headers, session, f, mimeType);
    }

    private static Response notFound() {
        return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
