package com.lorvonor.musicplayer.mp3.hd.player.extras;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Cuts an MP3 (MPEG-1, 2 or 2.5 audio, any layer) without decoding it: an ID3v2 tag at the start
 * is skipped, the MPEG audio frame headers are walked, and the whole frames whose start time lies
 * in [start, end) are copied. A Xing/Info/VBRI frame at the start is left out, since its frame
 * count would describe the whole song. Tags are not copied, so the media scanner names the new
 * file after the file name.
 */
public final class Mp3Cutter {

    /**
     * Bitrates in kbps by bitrate index: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I and
     * MPEG-2/2.5 layers II and III.
     */
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    /** Sample rates by sample rate index: MPEG-1, MPEG-2, MPEG-2.5. */
    private static final int[][] SAMPLE_RATES = {
            {44100, 48000, 32000},
            {22050, 24000, 16000},
            {11025, 12000, 8000}};

    /** Version, layer and sample rate bits, which stay the same within one stream. */
    private static final int STREAM_MASK = 0xFFFE0C00;

    private Mp3Cutter() {
    }

    /**
     * Writes the frames of in whose start time lies in [startMs, endMs) to out.
     *
     * @return the duration of the written frames in milliseconds (0 when none lie in the range)
     * @throws IOException when in cannot be read, out cannot be written or in holds no MPEG audio
     */
    public static long cut(File in, File out, long startMs, long endMs) throws IOException {
        FileInputStream input = new FileInputStream(in);
        try {
            ByteBuffer data = map(input);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(out), 64 * 1024);
            try {
                return walk(data, startMs, endMs, output);
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /**
     * The duration of the MPEG audio frames in the file, in milliseconds.
     *
     * @throws IOException when the file cannot be read or holds no MPEG audio
     */
    public static long durationMs(File in) throws IOException {
        FileInputStream input = new FileInputStream(in);
        try {
            return walk(map(input), 0, Long.MAX_VALUE, null);
        } finally {
            input.close();
        }
    }

    private static ByteBuffer map(FileInputStream input) throws IOException {
        FileChannel channel = input.getChannel();
        return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    }

    /**
     * Walks the frames, copying those in range to output when it is not null.
     *
     * @return the duration in milliseconds of the frames in range
     */
    private static long walk(ByteBuffer data, long startMs, long endMs, OutputStream output) throws IOException {
        int size = data.limit();
        int pos = skipId3v2(data);
        int[] frame = new int[3]; // length, samples, sample rate
        int streamBits = 0;
        boolean synced = false;
        boolean first = true;
        long elapsedSamples = 0;
        long copiedSamples = 0;
        int sampleRate = 0;
        int frames = 0;
        byte[] chunk = new byte[0];

        while (pos + 4 <= size) {
            int header = data.getInt(pos);
            boolean ok = parseHeader(header, frame) && pos + frame[0] <= size
                    && (!synced || (header & STREAM_MASK) == streamBits);
            if (ok && !synced) {
                // Out of sync (at the start or after junk) a header counts only when the next
                // frame's header agrees with it, unless this frame ends the file.
                int next = pos + frame[0];
                if (next + 4 <= size) {
                    int nextHeader = data.getInt(next);
                    int[] nextFrame = new int[3];
                    ok = parseHeader(nextHeader, nextFrame)
                            && (nextHeader & STREAM_MASK) == (header & STREAM_MASK);
                }
            }
            if (!ok) {
                synced = false;
                pos++;
                continue;
            }
            if (frames == 0) {
                streamBits = header & STREAM_MASK;
                sampleRate = frame[2];
            }
            synced = true;
            frames++;
            int length = frame[0];

            if (first) {
                first = false;
                if (isInfoFrame(data, pos, header, length)) {
                    pos += length;
                    continue;
                }
            }

            long frameStartMs = elapsedSamples * 1000L / sampleRate;
            if (frameStartMs >= endMs) {
                break;
            }
            if (frameStartMs >= startMs) {
                if (output != null) {
                    if (chunk.length < length) {
                        chunk = new byte[length];
                    }
                    ByteBuffer slice = data.duplicate();
                    slice.position(pos);
                    slice.get(chunk, 0, length);
                    output.write(chunk, 0, length);
                }
                copiedSamples += frame[1];
            }
            elapsedSamples += frame[1];
            pos += length;
        }
        if (frames == 0) {
            throw new IOException("no MPEG audio frames");
        }
        return copiedSamples * 1000L / sampleRate;
    }

    /**
     * The offset after an ID3v2 tag at the start (header, body and footer), or 0.
     */
    private static int skipId3v2(ByteBuffer data) {
        if (data.limit() < 10 || data.get(0) != 'I' || data.get(1) != 'D' || data.get(2) != '3') {
            return 0;
        }
        int flags = data.get(5) & 0xFF;
        int tagSize = 0;
        for (int i = 6; i < 10; i++) {
            int b = data.get(i) & 0xFF;
            if (b >= 0x80) {
                return 0; // not a synchsafe size, so not a tag
            }
            tagSize = (tagSize << 7) | b;
        }
        int end = 10 + tagSize + ((flags & 0x10) != 0 ? 10 : 0);
        return Math.min(end, data.limit());
    }

    /**
     * Reads a 4-byte MPEG audio frame header into frame: length in bytes, samples, sample rate.
     *
     * @return false when header is not a usable frame header (free format included)
     */
    static boolean parseHeader(int header, int[] frame) {
        if ((header & 0xFFE00000) != 0xFFE00000) {
            return false;
        }
        int version = (header >>> 19) & 3;      // 0 = 2.5, 1 = reserved, 2 = 2, 3 = 1
        int layerBits = (header >>> 17) & 3;    // 1 = III, 2 = II, 3 = I
        int bitrateIndex = (header >>> 12) & 15;
        int rateIndex = (header >>> 10) & 3;
        int padding = (header >>> 9) & 1;
        if (version == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15
                || rateIndex == 3 || (header & 3) == 2) {
            return false;
        }
        int layer = 4 - layerBits;
        boolean mpeg1 = version == 3;
        int row = mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4);
        int bitrate = BITRATES[row][bitrateIndex] * 1000;
        int sampleRate = SAMPLE_RATES[mpeg1 ? 0 : (version == 2 ? 1 : 2)][rateIndex];

        int length;
        int samples;
        if (layer == 1) {
            length = (12 * bitrate / sampleRate + padding) * 4;
            samples = 384;
        } else if (layer == 2 || mpeg1) {
            length = 144 * bitrate / sampleRate + padding;
            samples = 1152;
        } else {
            length = 72 * bitrate / sampleRate + padding;
            samples = 576;
        }
        frame[0] = length;
        frame[1] = samples;
        frame[2] = sampleRate;
        return length > 4;
    }

    /**
     * True when the layer III frame at pos carries a Xing, Info or VBRI header instead of audio.
     */
    private static boolean isInfoFrame(ByteBuffer data, int pos, int header, int length) {
        if (((header >>> 17) & 3) != 1) {
            return false;
        }
        boolean mpeg1 = ((header >>> 19) & 3) == 3;
        boolean mono = ((header >>> 6) & 3) == 3;
        int sideInfo = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        int crc = (header & 0x10000) == 0 ? 2 : 0;
        return hasTag(data, pos, length, 4 + sideInfo, "Xing")
                || hasTag(data, pos, length, 4 + sideInfo, "Info")
                || hasTag(data, pos, length, 4 + crc + sideInfo, "Xing")
                || hasTag(data, pos, length, 4 + crc + sideInfo, "Info")
                || hasTag(data, pos, length, 36, "VBRI");
    }

    private static boolean hasTag(ByteBuffer data, int pos, int length, int offset, String tag) {
        if (offset + 4 > length) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (data.get(pos + offset + i) != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
