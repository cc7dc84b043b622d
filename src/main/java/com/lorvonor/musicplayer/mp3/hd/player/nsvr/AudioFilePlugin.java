/*
 * Serves audio files over HTTP through a plugin-based web server. canServeUri accepts any readable
 * regular file under rootDir. serveFile answers with the whole file (200) or with one requested
 * byte span (206). A single Range header is parsed into inclusive start and end, and a bad range
 * is answered with 416. RangeStream delivers the bytes and stops at the end of the span. The
 * object is both plugin and plugin info and hands out itself for each MIME type it lists.
 */
package com.lorvonor.musicplayer.mp3.hd.player.nsvr;

import fi.iki.elonen.NanoHTTPD;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Serves audio files, whole or (for a single "Range: bytes=..." request header, as cast
 * receivers send when they seek) in part. It is its own {@link WebServerPluginInfo}.
 */
public class AudioFilePlugin implements WebServerPlugin, WebServerPluginInfo {

    /**
     * getMimeTypes hands out a copy, so callers cannot change this shared array.
     */
    static final String[] MIME_TYPES = {"audio/mpeg", "audio/mp4", "audio/aac", "audio/ogg",
            "audio/wav", "audio/flac", "audio/amr", "audio/3gpp", "audio/midi", "audio/x-ms-wma",
            "audio/x-matroska", "audio/webm"};

    @Override
    public String[] getMimeTypes() {
        return MIME_TYPES.clone();
    }

    /** Audio has no index files. */
    @Override
    public String[] getIndexFilesForMimeType(String mimeType) {
        return new String[0];
    }

    @Override
    public WebServerPlugin getWebServerPlugin(String mimeType) {
        // The same instance serves every type, since it keeps no per-type state.
        return this;
    }

    @Override
    public boolean canServeUri(String uri, File rootDir) {
        // The file's type is not checked here, and a directory is refused.
        File file = new File(rootDir, uri);
        return file.isFile() && file.canRead();
    }

    /** There is nothing to set. */
    @Override
    public void initialize(Map<String, String> options) {
    }

    @Override
    public NanoHTTPD.Response serveFile(String uri, Map<String, String> headers,
                                        NanoHTTPD.IHTTPSession session, File file, String mimeType) {
        // An empty file gives end -1, so the whole-file path sends zero bytes.
        long length = file.length();
        long start = 0;
        long end = length - 1;
        // Only the lower-case header name is looked up.
        String range = headers == null ? null : headers.get("range");
        // Range lists containing a comma, or other units, are served whole with 200.
        boolean partial = range != null && range.startsWith("bytes=") && range.indexOf(',') < 0;
        if (partial) {
            // "a-b", "a-" (to the end) or "-n" (the last n bytes).
            String spec = range.substring(6).trim();
            // Without a dash, dash is -1 and substring throws. That lands in the catch and gives a
            // 416.
            int dash = spec.indexOf('-');
            try {
                String first = spec.substring(0, dash).trim();
                String last = spec.substring(dash + 1).trim();
                if (first.length() == 0) {
                    // Suffix form: with length 1000, "-200" gives start 800 and end 999. "-5000"
                    // starts at 0.
                    start = Math.max(0, length - Long.parseLong(last));
                } else {
                    start = Long.parseLong(first);
                    if (last.length() > 0) {
                        // End is clamped to the last byte: "500-99999" on 1000 bytes gives
                        // 500-999.
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
            } catch (RuntimeException e) {
                // Any parse failure is turned into an invalid start and answered with 416.
                start = -1;
            }
            // With length 1000, "1000-" and "600-500" are both refused. On an empty file, every
            // range is refused.
            if (start < 0 || start >= length || start > end) {
                NanoHTTPD.Response response = new NanoHTTPD.Response(
                        NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                // Tells the client the full size of the file.
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
        }
        InputStream data;
        try {
            // The span is inclusive: 800 to 999 is 200 bytes.
            data = new RangeStream(file, start, end - start + 1);
        } catch (IOException e) {
            // A failure to open the file or to skip to start gives 500.
            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    NanoHTTPD.MIME_PLAINTEXT, "Cannot read " + uri);
        }
        NanoHTTPD.Response response = new NanoHTTPD.Response(partial ? NanoHTTPD.Response.Status.PARTIAL_CONTENT
                : NanoHTTPD.Response.Status.OK, mimeType, data);
        // Sent on whole responses too, so clients know they can seek.
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            // For example "bytes 800-999/1000".
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }

    /**
     * length bytes of a file from start. available() is what is left: NanoHTTPD sends that as
     * the Content-Length and then that many bytes.
     */
    private static final class RangeStream extends FilterInputStream {
        /**
         * Bytes still to deliver. No read goes past this count.
         */
        private long left;

        RangeStream(File file, long start, long length) throws IOException {
            super(new FileInputStream(file));
            try {
                long skipped = 0;
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    // A skip that makes no progress is treated as end of file. The stream is
                    // closed and the error rethrown.
                    if (n <= 0) {
                        throw new EOFException();
                    }
                    skipped += n;
                }
            } catch (IOException e) {
                in.close();
                throw e;
            }
            // A negative length becomes an empty span.
            left = Math.max(0, length);
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) {
                return -1;
            }
            int b = in.read();
            if (b >= 0) {
                left--;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            // The request is capped at what is left. The cast cannot overflow, because the minimum
            // is at most len.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipping is bounded by the span as well.
            long s = in.skip(Math.min(n, left));
            left -= s;
            return s;
        }

        @Override
        public int available() {
            // available returns an int, so the count is capped.
            return (int) Math.min(left, Integer.MAX_VALUE);
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
