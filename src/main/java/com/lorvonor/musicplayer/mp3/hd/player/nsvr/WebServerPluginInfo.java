package com.lorvonor.musicplayer.mp3.hd.player.nsvr;

/**
 * Describes the file types a plugin serves and provides the {@link WebServerPlugin} for each of them.
 */
public interface WebServerPluginInfo {
    /**
     * @return the mime types served by this plugin
     */
    String[] getMimeTypes();

    /**
     * Get index files to look for when uri is directory
     */
    public String[] getIndexFilesForMimeType(String mimeType);

    /**
     * @param mimeType one of returned mimestype from {@link #getMimeTypes()}
     * @return the plugin serving that mime type
     */
    WebServerPlugin getWebServerPlugin(String mimeType);

}
