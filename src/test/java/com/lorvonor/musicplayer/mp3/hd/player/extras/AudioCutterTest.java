/*
 * Checks the audio cutters on small files built in memory and written to a temporary folder: MP3,
 * WAV, ADTS AAC, AMR and Ogg Vorbis. Each file mixes the audio frames with tags, headers or decoy
 * sync bytes that must be skipped or kept. A cut from 2000 to 5000 ms must return the length it
 * copied and write exactly the whole frames or sample blocks inside that span. The expected bytes
 * are rebuilt with the same generators, and the frame indices are worked out from each format's
 * frame duration.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The frame rules that Activity_cutter's cuts rest on: Mp3Cutter and AudioCutter's other formats. */
public class AudioCutterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** MPEG-1 layer III, 128 kbps, 44.1 kHz, mono: 417 bytes, 1152 samples; index stamped inside. */
    private static byte[] mp3Frame(int index) {
        // 144 * 128000 / 44100 = 417.96, so an unpadded frame is 417 bytes.
        byte[] f = new byte[417];
        f[0] = (byte) 0xFF; f[1] = (byte) 0xFB; f[2] = (byte) 0x90; f[3] = (byte) 0xC0;
        // The index is stamped at byte 40, so every frame's bytes differ and a copied range
        // matches only the right frames.
        ByteBuffer.wrap(f).putInt(40, index);
        return f;
    }

    private File write(String name, byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b.toByteArray());
        return f;
    }

    private static byte[] frames(int from, int to) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) b.write(mp3Frame(i), 0, 417);
        return b.toByteArray();
    }

    /**
     * An ID3v2 tag holding two whole frames, junk starting like a frame header, a Xing frame, 300
     * frames with junk after the 150th, an ID3v1 tag.
     */
    private File mp3() throws IOException {
        byte[] id3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 6, 66}; // synchsafe 834 = two frames
        byte[] xing = mp3Frame(-2);
        // "Xing" follows the 4-byte header and the 17 bytes of mono side information, which marks
        // the frame as information and not audio, so it is not counted among the 300.
        System.arraycopy("Xing".getBytes(), 0, xing, 4 + 17, 4);
        byte[] id3v1 = new byte[128];
        id3v1[0] = 'T'; id3v1[1] = 'A'; id3v1[2] = 'G';
        byte[] junk = Arrays.copyOf(mp3Frame(-3), 20); // no frame follows where its length ends
        // The two frames inside the ID3 tag, the 20-byte decoy, the Xing frame, the 7-byte
        // fragment that starts with sync bytes and the 128-byte ID3v1 tag must all be left out.
        return write("in.mp3", id3, frames(-1, 1), junk, xing, frames(0, 150),
                new byte[]{(byte) 0xFF, (byte) 0xFB, 1, 2, 3, 4, 5}, frames(150, 300), id3v1);
    }

    @Test
    public void mp3CopiesTheWholeAudioFramesThatStartBetweenTheTimes() throws Exception {
        File in = mp3(), out = new File(tmp.getRoot(), "out.mp3");
        // 300 frames of 1152 samples at 44.1 kHz is 7836 ms.
        assertEquals(300 * 1152 * 1000L / 44100, Mp3Cutter.durationMs(in));
        // Frames start every 26.12 ms: 77 is the first at or after 2 s, 191 the last before 5 s.
        assertEquals(115 * 1152 * 1000L / 44100, AudioCutter.cut(in, out, 2000, 5000));
        assertArrayEquals(frames(77, 192), Files.readAllBytes(out.toPath()));
        // An end of Long.MAX_VALUE reaches past the last frame, so all 300 frames are copied.
        assertEquals(300 * 1152 * 1000L / 44100, Mp3Cutter.cut(in, out, 0, Long.MAX_VALUE));
        assertArrayEquals(frames(0, 300), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void mp3BeyondTheSongIsEmptyAndNoAudioIsRefused() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp3");
        // 8000 ms lies past the 7836 ms the song lasts.
        assertEquals(0, Mp3Cutter.cut(mp3(), out, 8000, 9000));
        assertEquals(0, out.length());
        try {
            AudioCutter.cut(write("text.mp3", "no frames here".getBytes()), out, 0, 1000);
            fail();
        } catch (IOException expected) {
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void wavKeepsTheFormatAndWholeSampleBlocks() throws Exception {
        byte[] pcm = new byte[176400]; // 1 s of 16-bit stereo at 44.1 kHz
        // The pattern repeats every 251 bytes, which is not a multiple of 4, so a range shifted by
        // any amount would not match.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i % 251);
        // The fmt chunk: PCM, 2 channels, 44100 Hz, 176400 bytes a second, 4-byte blocks and 16
        // bits.
        ByteBuffer fmt = le(24).put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16);
        // The LIST chunk declares 3 bytes and is padded to 4; the output places data at byte 36,
        // so this chunk is not copied.
        ByteBuffer list = le(12).put("LIST".getBytes()).putInt(3).put(new byte[]{1, 2, 3, 0}); // odd, padded
        ByteBuffer head = le(12).put("RIFF".getBytes()).putInt(4 + 24 + 12 + 8 + pcm.length).put("WAVE".getBytes());
        ByteBuffer data = le(8).put("data".getBytes()).putInt(pcm.length);
        File in = write("in.wav", head.array(), fmt.array(), list.array(), data.array(), pcm);
        File out = new File(tmp.getRoot(), "out.wav");

        // 7 ms is 1234.8 bytes in, 107 ms 18874.8: both go back to a whole 4-byte block.
        assertEquals(100, AudioCutter.cut(in, out, 7, 107));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is rewritten as the file length less 8.
        assertEquals(b.limit() - 8, b.getInt(4));
        assertArrayEquals(fmt.array(), Arrays.copyOfRange(b.array(), 12, 36));
        assertEquals("data", new String(b.array(), 36, 4));
        assertEquals(17640, b.getInt(40));
        assertArrayEquals(Arrays.copyOfRange(pcm, 1232, 1232 + 17640), Arrays.copyOfRange(b.array(), 44, b.limit()));
    }

    @Test
    public void adtsSkipsItsId3TagAndCopiesWholeFrames() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < 430; i++) { // 100-byte frames of 1024 samples, 44.1 kHz, mono
            // The frame length, 100, is split across bytes 4 and 5: 100 >> 3 = 12, and (100 & 7)
            // << 5 = 128 joined with the low bits 0x1F.
            byte[] f = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x40, (byte) (100 >> 3), (byte) (((100 & 7) << 5) | 0x1F), (byte) 0xFC};
            frames.write(f);
            byte[] body = new byte[93];
            body[0] = (byte) i;
            // A frame's body starts with sync bytes, which must not be taken as a frame start.
            body[1] = (byte) 0xFF; // no sync inside a frame counts
            body[2] = (byte) 0xF1;
            frames.write(body);
        }
        // The tag's 7 bytes are themselves a well-formed 7-byte frame, so only the tag's size can
        // tell the cutter to skip them.
        byte[] id3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 7, (byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0, (byte) 0xFF, (byte) 0xFC}; // a 7-byte frame
        File in = write("in.aac", id3, frames.toByteArray()), out = new File(tmp.getRoot(), "out.aac");
        // 23.2 ms frames: 87 is the first at or after 2 s, 215 the last before 5 s.
        assertEquals(129 * 1024 * 1000L / 44100, AudioCutter.cut(in, out, 2000, 5000));
        // Frames of 100 bytes: 87 * 100 = 8700, and frame 215 ends at 21600.
        assertArrayEquals(Arrays.copyOfRange(frames.toByteArray(), 8700, 21600), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void amrKeepsItsMagicAndCopies20msFrames() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < 500; i++) { // mode 7: 32 bytes; every tenth a SID frame of 6 bytes
            byte[] f = new byte[i % 10 == 0 ? 6 : 32];
            // The mode sits in bits 3..6 of the first byte: 7 gives a 32-byte frame and 8, a SID
            // frame, gives 6 bytes.
            f[0] = (byte) (i % 10 == 0 ? 8 << 3 : 7 << 3);
            f[1] = (byte) i;
            frames.write(f);
        }
        byte[] all = frames.toByteArray();
        File in = write("in.amr", "#!AMR\n".getBytes(), all), out = new File(tmp.getRoot(), "out.amr");
        // Every frame lasts 20 ms, so 2000 to 5000 ms is frames 100..249: 150 frames, 3000 ms.
        assertEquals(3000, AudioCutter.cut(in, out, 2000, 5000));
        byte[] cut = Files.readAllBytes(out.toPath());
        // Frames 100..249: 15 SID frames and 135 of 32 bytes.
        int from = 10 * (6 + 9 * 32);
        // ISO-8859-1 maps each byte to one character and back, so the bytes survive the round trip
        // unchanged.
        assertArrayEquals(("#!AMR\n" + new String(all, from, 15 * 6 + 135 * 32, "ISO-8859-1")).getBytes("ISO-8859-1"), cut);
    }

    /** Ogg's CRC-32 (polynomial 0x04C11DB7, not reflected), bit by bit. */
    private static int crc(byte[] page) {
        // It starts from 0 and takes no final XOR.
        int crc = 0;
        for (byte b : page) {
            for (int k = 7; k >= 0; k--) {
                // The top bit of the register is XORed with the next message bit, most significant
                // bit first.
                int bit = ((crc >>> 31) ^ (b >>> k)) & 1;
                crc <<= 1;
                if (bit != 0) crc ^= 0x04C11DB7;
            }
        }
        return crc;
    }

    private static byte[] page(int flags, long granule, int seq, byte[]... packets) {
        ByteArrayOutputStream lacing = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            int n = p.length;
            // A packet's lacing is one 255 for each full 255-byte chunk, then the remainder; 600
            // bytes become 255, 255, 90.
            for (; n >= 255; n -= 255) lacing.write(255);
            lacing.write(n);
            body.write(p, 0, p.length);
        }
        // The page header: magic, version, flags at byte 5, granule at 6, serial at 14, sequence
        // at 18, CRC at 22 and segment count at 26.
        ByteBuffer b = le(27 + lacing.size() + body.size()).put("OggS".getBytes()).put((byte) 0).put((byte) flags)
                .putLong(granule).putInt(1234).putInt(seq).putInt(0).put((byte) lacing.size()).put(lacing.toByteArray()).put(body.toByteArray());
        // The CRC is computed with its own field still zero, then stored there.
        b.putInt(22, crc(b.array()));
        return b.array();
    }

    @Test
    public void oggKeepsTheHeadersAndRenumbersTheAudioPages() throws Exception {
        // The identification packet gives 1 channel at 44100 Hz, so each audio page's 4410
        // granules are 100 ms.
        ByteBuffer ident = le(30).put((byte) 1).put("vorbis".getBytes()).putInt(0).put((byte) 1).putInt(44100);
        byte[] comments = new byte[40], setup = new byte[600];
        comments[0] = 3;
        setup[0] = 5;
        ByteArrayOutputStream ogg = new ByteArrayOutputStream();
        // Flag 2 marks the first page of the stream.
        ogg.write(page(2, 0, 0, ident.array()));
        ogg.write(page(0, 0, 1, comments, setup));
        // Flag 4 marks the last page.
        for (int i = 0; i < 100; i++) ogg.write(page(i == 99 ? 4 : 0, (i + 1) * 4410L, 2 + i, new byte[100])); // 100 ms pages
        File in = write("in.ogg", ogg.toByteArray()), out = new File(tmp.getRoot(), "out.ogg");
        assertEquals(3000, AudioCutter.cut(in, out, 2000, 5000));

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 0, seq = 0;
        long granule = 0;
        int flags = 0;
        while (pos < b.limit()) {
            // A page is 27 header bytes, plus one lacing byte per segment, plus the sum of those
            // lacing values.
            int segments = b.get(pos + 26) & 0xFF, length = 27 + segments;
            for (int i = 0; i < segments; i++) length += b.get(pos + 27 + i) & 0xFF;
            byte[] p = Arrays.copyOfRange(b.array(), pos, pos + length);
            int stored = b.getInt(pos + 22);
            // The CRC field is zeroed, as it was when the CRC was computed.
            p[22] = p[23] = p[24] = p[25] = 0;
            assertEquals(stored, crc(p));
            assertEquals(seq++, b.getInt(pos + 18));
            granule = b.getLong(pos + 6);
            flags = b.get(pos + 5);
            pos += length;
        }
        assertEquals(2 + 30, seq);        // the two header pages, then 30 pages of 100 ms
        // The last page's granule is 30 pages of 4410, so granules restart from the cut's start.
        assertEquals(30 * 4410L, granule); // counted from the cut's start
        assertEquals(4, flags);            // the last page ends the stream
    }
}
