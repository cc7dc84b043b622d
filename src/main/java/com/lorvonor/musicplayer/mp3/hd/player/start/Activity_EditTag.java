package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.MusicMetaData;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Edits the tags of the songs whose audio ids come in the long[] extra "items". Title, artist,
 * album, genre, year, track and lyrics are shown; with several songs a field is filled only when
 * all of them share its value. Only the fields the user changed are written, to every song.
 * Saving goes through abyutils.updateMusicMetadata, which also rescans each file so the media
 * store takes the new tags. It cannot write the genre or clear the year, track or lyrics, so
 * those changes are written to the tag first.
 */
public class Activity_EditTag extends AppCompatActivity {

    private static final int TITLE = 0;
    private static final int ARTIST = 1;
    private static final int ALBUM = 2;
    private static final int GENRE = 3;
    private static final int YEAR = 4;
    private static final int TRACK = 5;
    private static final int LYRICS = 6;
    private static final int FIELD_COUNT = 7;

    private static final FieldKey[] KEYS = {
            FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE,
            FieldKey.YEAR, FieldKey.TRACK, FieldKey.LYRICS
    };

    private static final int[] EDIT_IDS = {
            R.id.et_tag_title, R.id.et_tag_artist, R.id.et_tag_album, R.id.et_tag_genre,
            R.id.et_tag_year, R.id.et_tag_track, R.id.et_tag_lyrics
    };

    /**
     * One song: its id, its file and the value of each field as shown for it (never null).
     */
    private static final class SongTags {
        long id;
        String path;
        final String[] values = new String[FIELD_COUNT];
    }

    private final ArrayList<SongTags> songs = new ArrayList<>();
    /**
     * What each field showed when loaded: the shared value, or "" when the songs differ.
     */
    private final String[] shown = new String[FIELD_COUNT];
    private final EditText[] edits = new EditText[FIELD_COUNT];
    private SaveTask saveTask;

    /**
     * The store names missing artists and albums "<unknown>"; that is no value to edit.
     */
    private static String storeText(Cursor cursor, String column) {
        String s = cursor.getString(cursor.getColumnIndexOrThrow(column));
        if (s == null || "<unknown>".equals(s)) {
            return "";
        }
        return s;
    }

    /**
     * A date such as "2001-05-01" is shown as its year.
     */
    private static String normaliseYear(String year) {
        if (year.length() > 4 && year.substring(0, 4).matches("\\d{4}")) {
            return year.substring(0, 4);
        }
        return year;
    }

    /**
     * Reads a song's row and its file's tag. A tag value wins over the store's; genre and lyrics
     * exist only in the tag. Returns null when the store has no such song.
     */
    private SongTags loadSong(long id) {
        SongTags song = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id", "_data", "title", "artist", "album", "year", "track"},
                    "_id=?", new String[]{String.valueOf(id)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                song = new SongTags();
                song.id = id;
                song.path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                song.values[TITLE] = storeText(cursor, "title");
                song.values[ARTIST] = storeText(cursor, "artist");
                song.values[ALBUM] = storeText(cursor, "album");
                song.values[GENRE] = "";
                int year = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
                song.values[YEAR] = year > 0 ? String.valueOf(year) : "";
                // The store keeps the disc in the thousands: 1003 is track 3 of disc 1.
                int track = cursor.getInt(cursor.getColumnIndexOrThrow("track")) % 1000;
                song.values[TRACK] = track > 0 ? String.valueOf(track) : "";
                song.values[LYRICS] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (song == null || song.path == null) {
            return null;
        }
        try {
            AudioFile audioFile = AudioFileIO.read(new File(song.path));
            Tag tag = audioFile.getTag();
            if (tag != null) {
                for (int i = 0; i < FIELD_COUNT; i++) {
                    try {
                        String value = tag.getFirst(KEYS[i]);
                        if (value != null && value.length() > 0) {
                            song.values[i] = value;
                        }
                    } catch (Exception e) {
                        // This format has no such field.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        song.values[YEAR] = normaliseYear(song.values[YEAR]);
        return song;
    }

    private void showFields() {
        for (int i = 0; i < FIELD_COUNT; i++) {
            String value = songs.get(0).values[i];
            boolean shared = true;
            for (SongTags song : songs) {
                if (!value.equals(song.values[i])) {
                    shared = false;
                    break;
                }
            }
            shown[i] = shared ? value : "";
            edits[i].setText(shown[i]);
            if (!shared) {
                edits[i].setHint(R.string.scr_tag_multiple);
            }
        }

        StringBuilder info = new StringBuilder();
        if (songs.size() > 1) {
            info.append(getString(R.string.scr_tag_songs, songs.size()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (SongTags song : songs) {
                if (!abyutils.canWrite(song.path)) {
                    if (info.length() > 0) {
                        info.append('\n');
                    }
                    info.append(getString(R.string.movefiletosd)).append("  (").append(song.path).append(")");
                    break;
                }
            }
        }
        TextView infoText = findViewById(R.id.txt_tag_info);
        if (info.length() > 0) {
            infoText.setText(info);
            infoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to this window.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(abyutils.key_black_theme, false)) {
            setTheme(R.style.BlackTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edittag);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.editag);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0f);
        int primarycolor = prefs.getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(this, R.color.colorPrimary));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primarycolor));

        for (int i = 0; i < FIELD_COUNT; i++) {
            edits[i] = findViewById(EDIT_IDS[i]);
        }

        long[] ids = getIntent().getLongArrayExtra(abyutils.items);
        if (ids != null) {
            for (long id : ids) {
                SongTags song = loadSong(id);
                if (song != null) {
                    songs.add(song);
                }
            }
        }
        if (songs.isEmpty()) {
            Toast.makeText(this, R.string.filenotfound, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Restored text (after rotation) is put back by the views after this, and still
        // compares against the loaded values.
        showFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edittag, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_savetag:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the edited fields and writes the changed ones. Nothing changed just closes.
     */
    private void save() {
        if (saveTask != null || songs.isEmpty()) {
            return;
        }
        final String[] now = new String[FIELD_COUNT];
        final boolean[] changed = new boolean[FIELD_COUNT];
        boolean any = false;
        for (int i = 0; i < FIELD_COUNT; i++) {
            String text = edits[i].getText().toString();
            now[i] = i == LYRICS ? text : text.trim();
            changed[i] = !now[i].equals(shown[i]);
            any |= changed[i];
        }
        if (changed[YEAR] && now[YEAR].length() > 0) {
            int year = parseInt(now[YEAR]);
            if (year < 1000 || year > 9999) {
                edits[YEAR].setError(getString(R.string.scr_tag_bad_year));
                edits[YEAR].requestFocus();
                return;
            }
        }
        if (changed[TRACK] && now[TRACK].length() > 0 && parseInt(now[TRACK]) <= 0) {
            edits[TRACK].setError(getString(R.string.scr_tag_bad_track));
            edits[TRACK].requestFocus();
            return;
        }
        if (!any) {
            finish();
            return;
        }
        saveTask = new SaveTask(now, changed);
        saveTask.execute();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Writes one song. Returns false when its file could not be written.
     */
    private boolean writeSong(SongTags song, String[] now, boolean[] changed) {
        boolean clearYear = changed[YEAR] && now[YEAR].length() == 0;
        boolean clearTrack = changed[TRACK] && now[TRACK].length() == 0;
        boolean clearLyrics = changed[LYRICS] && now[LYRICS].length() == 0;
        if (changed[GENRE] || clearYear || clearTrack || clearLyrics) {
            try {
                AudioFile audioFile = AudioFileIO.read(new File(song.path));
                Tag tag = audioFile.getTagOrCreateAndSetDefault();
                if (changed[GENRE]) {
                    if (now[GENRE].length() > 0) {
                        tag.setField(FieldKey.GENRE, now[GENRE]);
                    } else {
                        tag.deleteField(FieldKey.GENRE);
                    }
                }
                if (clearYear) {
                    tag.deleteField(FieldKey.YEAR);
                }
                if (clearTrack) {
                    tag.deleteField(FieldKey.TRACK);
                }
                if (clearLyrics) {
                    tag.deleteField(FieldKey.LYRICS);
                }
                audioFile.commit();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Title, artist and album are always written, so unchanged ones get the song's own value.
        String title = changed[TITLE] ? now[TITLE] : song.values[TITLE];
        String artist = changed[ARTIST] ? now[ARTIST] : song.values[ARTIST];
        String album = changed[ALBUM] ? now[ALBUM] : song.values[ALBUM];
        // 0 and null are not written.
        int year = changed[YEAR] && !clearYear ? parseInt(now[YEAR]) : 0;
        int track = changed[TRACK] && !clearTrack ? parseInt(now[TRACK]) : 0;
        String lyrics = changed[LYRICS] && !clearLyrics ? now[LYRICS] : null;
        MusicMetaData data = new MusicMetaData(artist, album, title, null, song.path, song.id, track, year, lyrics);
        return abyutils.updateMusicMetadata(this, data);
    }

    private final class SaveTask extends AsyncTask<Object, Object, Integer> {
        private final String[] now;
        private final boolean[] changed;
        private ProgressDialog progressDialog;

        SaveTask(String[] now, boolean[] changed) {
            this.now = now;
            this.changed = changed;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_EditTag.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            int written = 0;
            for (SongTags song : songs) {
                try {
                    if (writeSong(song, now, changed)) {
                        written++;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return written;
        }

        @Override
        protected void onPostExecute(Integer written) {
            saveTask = null;
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The playing song's details are read again when it was among those edited.
            try {
                if (MainActivity.sService != null) {
                    long playing = MainActivity.sService.getAudioId();
                    for (SongTags song : songs) {
                        if (song.id == playing) {
                            MainActivity.sService.refreshSongDetail();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (written == songs.size()) {
                Toast.makeText(Activity_EditTag.this, R.string.scr_tag_saved, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                Toast.makeText(Activity_EditTag.this, R.string.failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
