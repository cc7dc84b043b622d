/*
 * Lets the user pick a stretch of one song and saves it as a new file. onCreate runs loadSong
 * first and finishes if it fails. Otherwise both seek bars get the duration in milliseconds as
 * their maximum, so progress, startMs and endMs are all milliseconds. The two listeners keep
 * startMs no later than endMs by moving the other bar. save names the output and starts CutTask,
 * whose onPostExecute scans the file or reports a failure, then calls onCutDone. That closes the
 * screen on success or gives the save button back. Since task stays set meanwhile, only one cut
 * runs at a time.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.AudioCutter;
import com.lorvonor.musicplayer.mp3.hd.player.extras.Mp3Cutter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Cutting screen, opened by SangeethaSahayika.cutSong with the long extra "songid". The user
 * chooses a start and an end on two seek bars over the song's duration; the save button writes the
 * part between them as a new file ("<title>_cut.<ext>") next to the song and hands it to the media
 * scanner. The kinds of file are those abyutils.isAudioSupportForCut takes (see AudioCutter).
 */
public class Activity_cutter extends AppCompatActivity {

    /**
     * Full path of the song's file, as returned by getExactPath.
     */
    private String path;
    private String title;
    /**
     * Length in milliseconds, from the store or counted from MP3 frames; positive once loadSong
     * succeeds.
     */
    private long durationMs;
    /**
     * Chosen bounds in milliseconds, mirrored from the seek bars; the listeners keep startMs at
     * most endMs.
     */
    private long startMs;
    private long endMs;
    private SeekBar seekStart;
    private SeekBar seekEnd;
    private TextView txtStart;
    private TextView txtEnd;
    private TextView txtLength;
    private Button btnSave;
    /**
     * Running cut, or null; set in save and cleared in onCutDone.
     */
    private CutTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(abyutils.key_black_theme, false))
            setTheme(R.style.BlackTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.tools_cut_title));

        seekStart = findViewById(R.id.cutter_seek_start);
        seekEnd = findViewById(R.id.cutter_seek_end);
        txtStart = findViewById(R.id.cutter_txt_start);
        txtEnd = findViewById(R.id.cutter_txt_end);
        txtLength = findViewById(R.id.cutter_txt_length);
        btnSave = findViewById(R.id.cutter_btn_save);

        if (!loadSong(getIntent().getLongExtra("songid", -1))) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.cutter_title)).setText(title);
        ((TextView) findViewById(R.id.cutter_duration)).setText(
                getString(R.string.tools_cut_duration, formatTime(durationMs)));

        // SeekBar takes an int, so a duration beyond Integer.MAX_VALUE milliseconds, about 24.8
        // days, is clamped.
        int max = (int) Math.min(Integer.MAX_VALUE, durationMs);
        seekStart.setMax(max);
        seekEnd.setMax(max);
        startMs = 0;
        endMs = max;
        // These calls come before the listeners are attached, so showTimes is called by hand.
        seekStart.setProgress(0);
        seekEnd.setProgress(max);
        showTimes();

        seekStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                startMs = progress;
                // The start never passes the end: the end is pushed along.
                if (startMs > endMs) {
                    // setProgress runs the end bar's listener, which sets endMs equal to startMs,
                    // finds it not smaller and stops. Dragging the start to 5000 with the end at
                    // 4000 leaves both at 5000.
                    seekEnd.setProgress(progress);
                }
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                endMs = progress;
                if (endMs < startMs) {
                    // Mirror of the start bar: lowering the end below the start moves the start
                    // with it.
                    seekStart.setProgress(progress);
                }
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Reads the song's path, title and duration from the store. False, after saying why, when the
     * song cannot be cut.
     */
    private boolean loadSong(long songId) {
        // Stays null when the store has no row for the id.
        String data = null;
        Cursor cursor = null;
        try {
            cursor = SangeethaSahayika.getSongDetailsCursorFromId(this, songId);
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                durationMs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        path = SangeethaSahayika.getExactPath(this, data);
        // An empty path, or one that is not a regular file, ends the load.
        if (path.length() == 0 || !new File(path).isFile()) {
            Toast.makeText(this, R.string.tools_cut_notfound, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!abyutils.isAudioSupportForCut(path)) {
            Toast.makeText(this, R.string.tools_cut_unsupported, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (title == null || title.trim().length() == 0) {
            // An untitled song is named after its file without the extension.
            title = baseName(new File(path).getName());
        }
        if (durationMs <= 0 && path.toLowerCase(Locale.US).endsWith(".mp3")) {
            // The store has no duration yet: count the frames.
            try {
                durationMs = Mp3Cutter.durationMs(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A duration still 0 or less, for a file that is not MP3 or when counting failed, stops
        // here, since the bars would have no range.
        if (durationMs <= 0) {
            Toast.makeText(this, R.string.tools_cut_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showTimes() {
        txtStart.setText(formatTime(startMs));
        txtEnd.setText(formatTime(endMs));
        // Math.max keeps the shown length from going negative.
        txtLength.setText(getString(R.string.tools_cut_length, formatTime(Math.max(0, endMs - startMs))));
    }

    private void save() {
        if (task != null) {
            return;
        }
        // Equal bounds leave nothing to cut.
        if (endMs <= startMs) {
            Toast.makeText(this, R.string.tools_cut_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        File in = new File(path);
        String name = in.getName();
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot, and a name without one gets none. For title "A: B" and
        // song.mp3 this gives A_ B_cut.mp3, or A_ B_cut_2.mp3 when that file exists.
        File out = uniqueFile(in.getParentFile(), safeName(title) + "_cut", dot >= 0 ? name.substring(dot) : "");
        // The button stays disabled until onCutDone.
        btnSave.setEnabled(false);
        btnSave.setText(R.string.tools_cut_saving);
        // The application context outlives this screen, so the task can still scan and show toasts
        // after the activity is gone.
        task = new CutTask(getApplicationContext(), in, out, startMs, endMs);
        task.execute();
    }

    private void onCutDone(File out) {
        task = null;
        // A closing screen's button is left alone.
        if (isFinishing()) {
            return;
        }
        if (out != null) {
            finish();
        } else {
            btnSave.setEnabled(true);
            btnSave.setText(R.string.tools_cut_save);
        }
    }

    /**
     * Cuts in the background; the new file is scanned and announced even when the screen has gone.
     */
    private final class CutTask extends AsyncTask<Void, Void, File> {
        private final Context context;
        private final File in;
        private final File out;
        private final long from;
        private final long to;

        CutTask(Context context, File in, File out, long from, long to) {
            this.context = context;
            this.in = in;
            this.out = out;
            this.from = from;
            this.to = to;
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                // A result above 0 counts as success. Otherwise, or on an IOException, the output
                // file is deleted.
                if (AudioCutter.cut(in, out, from, to) > 0) {
                    return out;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            out.delete();
            return null;
        }

        @Override
        protected void onPostExecute(File result) {
            if (result != null) {
                SangeethaSahayika.scanMedia(context, result);
                Toast.makeText(context, context.getString(R.string.tools_cut_saved, result.getName()),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.tools_cut_failed, Toast.LENGTH_SHORT).show();
            }
            onCutDone(result);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** m:ss.t, or h:mm:ss.t from an hour on. */
    private static String formatTime(long ms) {
        long tenths = (ms / 100) % 10;
        long secs = ms / 1000;
        // 3723456 ms gives tenths 4 and 3723 seconds, shown as 1:02:03.4; 65432 ms gives 1:05.4.
        if (secs >= 3600) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d.%d", secs / 3600, (secs / 60) % 60, secs % 60, tenths);
        }
        return String.format(Locale.getDefault(), "%d:%02d.%d", secs / 60, secs % 60, tenths);
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot, such as .mp3, whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The title with the characters file systems refuse replaced. */
    private static String safeName(String name) {
        // Backslash, slash, colon, star, question mark, quote, angle brackets, bar and control
        // characters become underscores; a title that is empty after trimming becomes song.
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.length() == 0 ? "song" : safe;
    }

    /** dir/base + ext, or dir/base_2 + ext, dir/base_3 + ext ... whichever does not exist yet. */
    private static File uniqueFile(File dir, String base, String ext) {
        File file = new File(dir, base + ext);
        // Numbering starts at 2, since the unnumbered name is the first try.
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ext);
        }
        return file;
    }
}
