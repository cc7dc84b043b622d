/*
 * Records the microphone to an MP3 file while a dialog that cannot be cancelled shows the elapsed
 * time. show picks a free file name and the first sample rate the device accepts, then stores the
 * path before calling showDialog and start. start launches the recording thread and a main-thread
 * ticker. Both stop when the volatile running flag goes false. stop clears running, joins the
 * thread, then closes the dialog and either deletes the file or hands it to the media scanner; a
 * recording error reaches stop through a post to the main thread.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The recorder (SangeethaSahayika.startRecord): a dialog with the elapsed time and a stop button,
 * while a background thread reads the microphone (mono, 16-bit PCM) and encodes it with SimpleLame
 * into Recordings/rec_&lt;time&gt;.mp3 on the external storage. The file's path is kept under
 * abyutils.recordfile; on stop the file is handed to the media scanner.
 * <p>SimpleLame's encoder is one per process, so only one recording runs at a time.</p>
 */
public class RecorderDialog {

    /** The JNI library built from src/main/jni/simplelame.c (libsimplelame.so). */
    public static final String LIBRARY = "simplelame";

    /**
     * Tried in this order; the first rate that AudioRecord accepts is also passed to the encoder
     * as both its input and its output rate.
     */
    private static final int[] SAMPLE_RATES = {44100, 22050, 16000, 11025, 8000};

    /**
     * Set only after a successful load; a failed load is not remembered, so the next show tries
     * again.
     */
    private static boolean libraryLoaded;
    /**
     * The latest recorder; show hands it back instead of starting a second one until its stop has
     * run.
     */
    private static RecorderDialog current;

    private final Context context;
    private final File file;
    private final AudioRecord record;
    private final int sampleRate;
    private final int bufferShorts;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread thread;
    /**
     * running and failed are written on one thread and read on the other, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean failed;
    private boolean stopped;
    private long startedAt;
    private AlertDialog dialog;
    private TextView timeView;

    /**
     * Reschedules itself every 500 ms while running, so the seconds shown lag by at most half a
     * second.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (running) {
                showTime();
                handler.postDelayed(this, 500);
            }
        }
    };

    private RecorderDialog(Context context, File file, AudioRecord record, int sampleRate, int bufferShorts) {
        this.context = context;
        this.file = file;
        this.record = record;
        this.sampleRate = sampleRate;
        this.bufferShorts = bufferShorts;
    }

    /**
     * Starts a recording and shows its dialog; while one is running, that one is returned. Null,
     * after a toast, when the encoder library or the microphone cannot be had.
     */
    public static RecorderDialog show(Activity activity) {
        if (current != null && !current.stopped) {
            return current;
        }
        if (!libraryLoaded) {
            try {
                System.loadLibrary(LIBRARY);
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.tools_rec_failed, Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        File dir = new File(Environment.getExternalStorageDirectory(), "Recordings");
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "rec_" + stamp + ".mp3");
        // Two recordings within the same second get _2, _3 and so on appended to the stamped name.
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, "rec_" + stamp + "_" + i + ".mp3");
        }

        AudioRecord record = null;
        int rate = 0;
        int bufferBytes = 0;
        for (int r : SAMPLE_RATES) {
            int min = AudioRecord.getMinBufferSize(r, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Unsupported rates make getMinBufferSize return 0 or a negative error code; such
            // rates are skipped.
            if (min <= 0) {
                continue;
            }
            // At least half a second of audio, so a slow encoder does not lose samples.
            bufferBytes = Math.max(min, r);
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, r, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            } catch (Exception e) {
                e.printStackTrace();
                record = null;
                continue;
            }
            // A constructed AudioRecord can still be uninitialized, for example when the
            // microphone is busy; it is released and the next rate is tried.
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                rate = r;
                break;
            }
            record.release();
            record = null;
        }
        if (record == null) {
            Toast.makeText(activity, R.string.tools_rec_failed, Toast.LENGTH_SHORT).show();
            return null;
        }

        // The path is saved before recording begins and stays saved if stop later deletes the
        // file.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(abyutils.recordfile, file.getPath()).apply();

        // A read fills a quarter of the buffer's bytes, with a floor of 1024 samples: at 44100 Hz,
        // 44100 / 4 = 11025 samples, a quarter of a second.
        RecorderDialog recorder = new RecorderDialog(activity.getApplicationContext(), file, record, rate,
                Math.max(1024, bufferBytes / 4));
        // Set before the dialog and the thread start, so a second show during this recording
        // returns this one.
        current = recorder;
        recorder.showDialog(activity);
        recorder.start();
        return recorder;
    }

    /**
     * Ends the recording: the thread finishes the file and is waited for, the dialog closes and
     * the file goes to the media scanner. Called by the stop button; later calls do nothing.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // The recording loop ends once its current read returns, and the ticker stops at its next
        // run.
        running = false;
        boolean interrupted = false;
        // The main thread waits until the thread has flushed and closed everything; an interrupt
        // does not end the wait and is restored afterwards. After the join, a failed flag set
        // while closing the stream is visible.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Drops a ticker run that may still be pending.
        handler.removeCallbacks(ticker);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (failed || file.length() == 0) {
            file.delete();
            Toast.makeText(context, R.string.tools_rec_error, Toast.LENGTH_SHORT).show();
        } else {
            SangeethaSahayika.scanMedia(context, file);
            Toast.makeText(context, context.getString(R.string.tools_rec_saved, file.getPath()),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showDialog(Activity activity) {
        timeView = new TextView(activity);
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        timeView.setPadding(pad, pad, pad, pad);
        timeView.setGravity(Gravity.CENTER);
        timeView.setTextSize(28);
        // With setCancelable(false), the back key and outside touches cannot close the dialog, so
        // the stop button or a recording error ends it.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.tools_rec_title)
                .setView(timeView)
                .setCancelable(false)
                .setPositiveButton(R.string.tools_rec_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        stop();
                    }
                })
                .create();
        dialog.show();
    }

    private void showTime() {
        // 125 seconds is shown as 2:05.
        long secs = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        timeView.setText(context.getString(R.string.tools_rec_recording,
                String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60)));
    }

    private void start() {
        // Set before the ticker is posted, because the ticker stops as soon as running is false.
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        showTime();
        handler.postDelayed(ticker, 500);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "RecorderDialog");
        thread.start();
    }

    /** The recording thread: microphone to SimpleLame to the file, until stop. */
    private void record() {
        short[] pcm = new short[bufferShorts];
        // LAME's worst case: 1.25 bytes per sample plus 7200.
        byte[] mp3 = new byte[(int) (7200 + bufferShorts * 1.25)];
        OutputStream out = null;
        boolean encoderOpen = false;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 32 * 1024);
            SimpleLame.initDefaults(sampleRate, sampleRate);
            // Set only after initDefaults returns, so a failed init is not followed by close.
            encoderOpen = true;
            record.startRecording();
            while (running) {
                int n = record.read(pcm, 0, pcm.length);
                // A negative result is an AudioRecord error code and goes to the catch; zero
                // samples gets a short sleep instead of a busy loop.
                if (n < 0) {
                    throw new IOException("AudioRecord.read returned " + n);
                }
                if (n == 0) {
                    SystemClock.sleep(10);
                    continue;
                }
                // The same buffer is passed for both channels because the input is mono.
                int bytes = SimpleLame.encode(pcm, pcm, n, mp3);
                if (bytes < 0) {
                    throw new IOException("lame_encode_buffer returned " + bytes);
                }
                out.write(mp3, 0, bytes);
            }
            // Reached only after a normal stop; it writes the frames still held by the encoder.
            int bytes = SimpleLame.flush(mp3);
            if (bytes > 0) {
                out.write(mp3, 0, bytes);
            }
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            failed = true;
            // Also stops the ticker before the posted stop arrives.
            running = false;
            // The dialog closes and says so, as if the stop button had been pressed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        } finally {
            // Runs on both paths. The posted stop joins this thread, so it waits until all of this
            // is done.
            if (encoderOpen) {
                SimpleLame.close();
            }
            try {
                record.stop();
            } catch (IllegalStateException e) {
                // Logged only, so that release and the stream close still run.
                e.printStackTrace();
            }
            record.release();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }
    }
}
