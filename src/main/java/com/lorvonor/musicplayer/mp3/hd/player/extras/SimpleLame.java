package com.lorvonor.musicplayer.mp3.hd.player.extras;

/**
 * This <code>SimpleLame</code> provides a quick and simple interface to the
 * wrapped lame library <code>libmp3lame.so</code>. It is easier to use
 * this class than the library directly.
 * <p>The library <code>libsimplelame.so</code> must be loaded before using this class.</p>
 *
 */
class SimpleLame {
    /**
     * Initializes the encoder.
     *
     * @param inSampleRate The sample rate of tha audio that is to be encoder.
     * @param outChannel   The number of channels the output file should contain.
     * @param outSampleRate The sample rate of the encoded file / output file.
     * @param outBitrate   The bitrate of the encoded file / output file.
     * @param quality      The quality of the service.
     */
    public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate,
                                   int quality);

    /**
     * Sets up mono output at 32 kbps and quality 7, the fastest of the levels listed below. Only
     * the two sample rates come from the caller.
     */
    public static void initDefaults(int inSampleRate, int outSampleRate) {
        // init is native, so libsimplelame.so must already be loaded or this call throws
        // UnsatisfiedLinkError.
        init(
                /* inSampleRate */  inSampleRate,
                /* outChannel */	1,
                /* outSampleRate */	outSampleRate,
                /* outBitrate */	32,	// 32 kbps
                /* quality */		7	// recommended:
        );						// 	2     near-best quality, not too slow
        // 5     good quality, fast
        // 7     ok quality, really fast
    }

    /**
     * Encodes the given values.
     *
     * @param buffer_l The samples of the left channel.
     * @param buffer_r The samples of the right channel.
     * @param samples  The number of samples to encode.
     * @param mp3buf   The buffer where the resulting data is written to.
     * @return The number of bytes that have been written to mp3buf.
     */
    public static native int encode(short[] buffer_l, short[] buffer_r,
                                    int samples, byte[] mp3buf);

    /**
     * Closes the encoder and disposes of all allocated resources.
     */
    public static native void close();

    /**
     * Call this function when the user released the hit the stop button.
     *
     * @param mp3buf The buffer where the resulting data is written to.
     * @return The number of bytes that have been written to mp3buf.
     */
    public static native int flush(byte[] mp3buf);
}
