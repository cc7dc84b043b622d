package com.lorvonor.musicplayer.mp3.hd.player.testutil;

import android.os.Environment;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small media files made by the tests in the device storage: MP3s of silence (MPEG-1 Layer III,
 * 128 kbps, 44.1 kHz, mono) tagged with jaudiotagger, and minimal MP4 videos.
 * Example: {@code File f = MadeTracks.track("Song A").artist("Ann").album("First").seconds(3).make();}
 */
public final class MadeTracks {
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0};
    private static final int FRAME_BYTES = 417; // 144 * 128000 / 44100, no padding
    /** Length of one frame: 1152 samples at 44.1 kHz. */
    public static final double FRAME_MS = 1152 * 1000.0 / 44100;

    private MadeTracks() {
    }

    /** The storage root, as the app sees it. */
    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** A builder for a tagged MP3 named after its title, by default in Music/, 3 s long. */
    public static Track track(String title) {
        return new Track(title);
    }

    public static final class Track {
        private final String title;
        private String artist, album, genre, lyrics, folder = Environment.DIRECTORY_MUSIC, fileName;
        private int number;
        private int durationMs = 3000;

        private Track(String title) {
            this.title = title;
        }

        public Track artist(String artist) { this.artist = artist; return this; }
        public Track album(String album) { this.album = album; return this; }
        public Track genre(String genre) { this.genre = genre; return this; }
        public Track number(int track) { this.number = track; return this; }
        public Track lyrics(String lyrics) { this.lyrics = lyrics; return this; }
        public Track seconds(int seconds) { this.durationMs = seconds * 1000; return this; }
        public Track millis(int durationMs) { this.durationMs = durationMs; return this; }
        /** Folder relative to the storage root, e.g. "Music/Rock". */
        public Track folder(String folder) { this.folder = folder; return this; }
        /** File name with its extension; the default is the title plus ".mp3". */
        public Track fileName(String fileName) { this.fileName = fileName; return this; }

        public File make() {
            File file = new File(new File(storage(), folder), fileName != null ? fileName : title.replaceAll("[/\\\\:*?\"<>|]", "_") + ".mp3");
            writeSilentMp3(file, durationMs);
            try {
                AudioFile af = AudioFileIO.read(file);
                Tag tag = af.getTagOrCreateAndSetDefault();
                tag.setField(FieldKey.TITLE, title);
                if (artist != null) tag.setField(FieldKey.ARTIST, artist);
                if (album != null) tag.setField(FieldKey.ALBUM, album);
                if (genre != null) tag.setField(FieldKey.GENRE, genre);
                if (number > 0) tag.setField(FieldKey.TRACK, String.valueOf(number));
                if (lyrics != null) tag.setField(FieldKey.LYRICS, lyrics);
                af.commit();
            } catch (Exception e) {
                throw new RuntimeException("tagging " + file, e);
            }
            return file;
        }
    }

    /** Untagged MP3 of silence: whole frames, as many as fit in durationMs (at least one). */
    public static File writeSilentMp3(File file, int durationMs) {
        int frames = Math.max(1, (int) Math.round(durationMs / FRAME_MS));
        byte[] frame = new byte[FRAME_BYTES];
        System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) out.write(frame);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /** A minimal MP4 (ftyp and a movie header giving durationMs, no tracks) in folder under storage. */
    public static File makeVideo(String folder, String fileName, int durationMs) {
        File file = new File(new File(storage(), folder), fileName);
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(mvhd);
            m.writeInt(0);          // version 0, flags
            m.writeInt(0);          // creation time
            m.writeInt(0);          // modification time
            m.writeInt(1000);       // timescale: ms
            m.writeInt(durationMs); // duration
            m.writeInt(0x00010000); // rate 1.0
            m.writeShort(0x0100);   // volume 1.0
            m.write(new byte[10]);
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int x : matrix) m.writeInt(x);
            m.write(new byte[24]);
            m.writeInt(1);          // next track id
            out.writeInt(8 + 8 + mvhd.size());
            out.writeBytes("moov");
            out.writeInt(8 + mvhd.size());
            out.writeBytes("mvhd");
            out.write(mvhd.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
