package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.equalizer.EqualizerActivity;
import com.lorvonor.musicplayer.mp3.hd.player.extras.aobhelper;
import com.lorvonor.musicplayer.mp3.hd.player.extras.colorUtils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.wizlr;
import com.lorvonor.musicplayer.mp3.hd.player.sak.sakalam_queue_lite;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.plypuse.PlayPauseView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Act_vandi extends Act_Eventbus_compat implements View.OnTouchListener, SangeethaSahayika.Defs {


    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private PlayPauseView playPauseView;
    private ImageView albumArt;

    private TextView artistText;
    private TextView albumText;
    private TextView trackText;

    private ImageButton prevButton;
    private ImageButton nextButton;
    private long timeOffset = 0;

    private wizlr visualizer;

    private AudioManager audioManager;
    private Dialog volumeDialog;
    private ProgressBar volumeProgressBar;
    private TextView volumeText;
    private int screenHeight;
    private boolean adjustingVolume;
    private int initialVolume;
    private float touchStartX;
    private float touchStartY;
    private VelocityTracker velocityTracker = null;

    private TextView counterText;

    private static void tintButton(ImageButton button, int color) {

        try {
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, and the theme before
        // super.onCreate. The flags let the player show over the lock screen and keep the screen
        // on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.BlackTheme);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // If this check fails, no layout is set and every view field stays null.
        if (abyutils.checkPermissionMarshmallow(this)) {

            // Hardware volume keys adjust the music stream on this screen.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            setContentView(R.layout.act_vandi);

            currentTimeText = findViewById(R.id.currenttime);
            totalTimeText = findViewById(R.id.totaltime);
            seekBar = findViewById(R.id.progress);

            albumArt = findViewById(R.id.album);

            counterText = findViewById(R.id.txt_counter);


            screenHeight = getResources().getDisplayMetrics().heightPixels;

            albumArt.setOnTouchListener(this);

            nextButton = findViewById(R.id.btn_nxt);
            nextButton.setOnClickListener(nextListener);
            prevButton = findViewById(R.id.btn_prev);
            prevButton.setOnClickListener(prevListener);

            ImageButton queueButton = findViewById(R.id.btn_queue);

            queueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_holder, new sakalam_queue_lite());
                    fragmentTransaction.addToBackStack("playlistfrag");
                    fragmentTransaction.commit();
                }
            });


            ImageButton eqButton = findViewById(R.id.btn_eq);

            eqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Audio effects are only available from Android 2.3
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Act_vandi.this);
                        boolean isSystemEqualizer = prefs.getBoolean(getString(R.string.key_systemeq), false);
                        if (isSystemEqualizer) {

                            // Android's system equalizer panel
                            try {
                                Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                // The system panel is used only if some activity handles it.
                                // Otherwise the built-in equalizer opens.
                                if (getPackageManager().resolveActivity(eqIntent, 0) != null) {
                                    eqIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                                    // Passing the session id binds the system effects to this
                                    // player's audio.
                                    eqIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, playbackService.getAudioSessionId());
                                    startActivity(eqIntent);
                                } else {
                                    // If system Eq is absent or disabled, boot our Equalizer instead
                                    startActivity(new Intent(Act_vandi.this, EqualizerActivity.class));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                startActivity(new Intent(Act_vandi.this, EqualizerActivity.class));
                            }

                        } else {
                            startActivity(new Intent(Act_vandi.this, EqualizerActivity.class));
                        }
                    }

                }
            });


            artistText = findViewById(R.id.artistname);
            albumText = findViewById(R.id.albumname);
            trackText = findViewById(R.id.trackname);

            playPauseView = findViewById(R.id.btn_play);
            playPauseView.requestFocus();
            playPauseView.setOnClickListener(playPauseListener);

            if (seekBar instanceof SeekBar) {
                seekBar.setOnSeekBarChangeListener(seekListener);
            }
            // A max of 1000 makes bar progress per-mille of the track duration.
            seekBar.setMax(1000);

            if (playPauseView != null) {

                playPauseView.setPlayPauseBackgroundColor(MyApplication.getPrimaryColor(), MyApplication.getPrimaryColor());
                // The next and previous icons use the secondary color lightened by 0.5.
                tintButton(nextButton, colorUtils.lighten(MyApplication.getSecondaryColor(), 0.5));
                tintButton(prevButton, colorUtils.lighten(MyApplication.getSecondaryColor(), 0.5));
            }


            if (!abyutils.isLandscape(this))
                aobhelper.parasyamKanikkuka(this);
        }

    }


    @Override
    protected void onDestroy() {

        if (visualizer != null) {
            // The visualizer is released only while record permission is still granted.
            if (abyutils.isRecordPermissionAvailMarshmallow(this)) {
                visualizer.setVisibility(View.INVISIBLE);
                visualizer.releaseVisualizerFx();
                visualizer = null;
            }
        }
        playbackService = null;
        super.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {

        if (event != null) {
            if (event.equals("com.android.music.metachanged_aby")) {

                refreshTrackInfo();
                updatePlayPause();
                // Refreshes progress almost immediately for the new track instead of waiting for
                // the pending delay.
                scheduleRefresh(1);

            } else if (event.equals("com.android.music.playstatechanged_aby")) {
                updatePlayPause();
            }
        }

    }


    @Override
    public void onNewIntent(Intent intent) {
        // Makes getIntent return the latest intent.
        setIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                onSearchRequested();
                break;
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {

        // The visualizer is turned off while paused and turned back on in onResume.
        setControlsEnabled(false);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshTrackInfo();
        updatePlayPause();

        setControlsEnabled(true);

    }

    /**
     * (non-Javadoc)
     *
     * @see Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // Must be cleared before scheduleRefresh below, or the refresh would be dropped.
        stopped = false;

        serviceToken = SangeethaSahayika.bindToService(this, serviceConnection);


        refreshTrackInfo();
        scheduleRefresh(updateProgress());
    }


    private boolean stopped;

    @Override
    public void onStop() {
        stopped = true;

        // Stops the refresh loop before the service binding goes away.
        progressHandler.removeMessages(REFRESH);
        SangeethaSahayika.unbindFromService(serviceToken);
        playbackService = null;
        super.onStop();
    }


    private void seekPlayback(boolean done) {

        long now = SystemClock.elapsedRealtime();
        // Seeks are throttled to one per 800 ms while dragging. Without this, every progress
        // change would call into the service. The final seek on release always goes, unless the
        // touch moved nothing and seekPos is still -1.
        if (done ? seekPos >= 0 : (now - lastSeekTime) > 800) {
            lastSeekTime = now;
            try {
                playbackService.seek(seekPos);
            } catch (Exception ignored) {

            }


            // When no drag is active, seekPos is cleared so updateProgress reads the real position
            // again.
            if (!trackingTouch) {
                updateProgress();
                seekPos = -1;
            }
        }
    }

    private void setupVisualizer() {
        try {
            // The visualizer is created once and needs record permission plus a connected service
            // for the audio session id.
            if (abyutils.isRecordPermissionAvailMarshmallow(this) && visualizer == null && playbackService != null) {
                try {
                    visualizer = findViewById(R.id.visualizer);
                    if (visualizer != null) {
                        visualizer.setVisibility(View.VISIBLE);
                        visualizer.setupVisualizerFx(playbackService.getAudioSessionId());
                        visualizer.setColor(MyApplication.getSecondaryColor());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binding is set first because the calls below all read it.
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
            refreshTrackInfo();
            // The first refresh delay comes from the current position.
            scheduleRefresh(updateProgress());

            setupVisualizer();

            try {

                // The play/pause icon is updated only when the service has something loaded.
                if (playbackService.getAudioId() >= 0 || playbackService.isPlaying() ||
                        playbackService.getPath() != null) {
                    updatePlayPause();
                }
            } catch (Exception e) {

            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackService = null;

            // Losing the playback service closes this screen.
            finish();
        }
    };


    private long lastAlbumId = -1;

    private void updatePlayPause() {


        try {
            // Play state is read from this activity's binding. When that is null, the play icon
            // shows.
            if (playbackService != null && playbackService.isPlaying())
                playPauseView.setPause();
            else playPauseView.setPlay();


        } catch (Exception e) {

        }
    }


    private static final int REFRESH = 1;

    private final Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    scheduleRefresh(updateProgress());
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only one REFRESH is ever queued, because any pending one is removed first. After onStop
     * nothing is scheduled, so the handler loop ends.
     */
    private void scheduleRefresh(long delay) {
        if (!stopped) {
            Message msg = progressHandler.obtainMessage(REFRESH);
            progressHandler.removeMessages(REFRESH);
            progressHandler.sendMessageDelayed(msg, delay);
        }
    }

    private void setControlsEnabled(boolean enabled) {
        if (visualizer != null) {
            synchronized (visualizer) {
                if (abyutils.isRecordPermissionAvailMarshmallow(this)) {
                    visualizer.setEnabled(enabled);
                    visualizer.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    private void refreshTrackInfo() {
        if (playbackService != null) {
            try {
                String path = playbackService.getPath();
                if (path == null) {
                    // With nothing loaded in the service, there is nothing to show.
                    finish();
                    return;
                }
                // A stream without a media id hides the artist and album rows and shows the URL as
                // the title.
                if (playbackService.getAudioId() < 0
                        && path.toLowerCase().startsWith("http://")) {
                    ((View) artistText.getParent()).setVisibility(View.INVISIBLE);
                    ((View) albumText.getParent()).setVisibility(View.INVISIBLE);
                    albumArt.setVisibility(View.GONE);

                    trackText.setText(path);
                } else {
                    ((View) artistText.getParent()).setVisibility(View.VISIBLE);
                    ((View) albumText.getParent()).setVisibility(View.VISIBLE);
                    String artistName = playbackService.getArtistName();
                    if (MediaStore.UNKNOWN_STRING.equals(artistName))
                        artistName = getString(R.string.unknown);
                    artistText.setText(artistName);
                    String albumName = playbackService.getAlbumName();
                    long albumId = playbackService.getAlbumId();
                    if (MediaStore.UNKNOWN_STRING.equals(albumName)) {
                        albumName = getString(R.string.unknown);
                        // With lastAlbumId starting at -1, an unknown album loads no art on the
                        // first refresh.
                        albumId = -1;
                    }

                    if (albumName != null) {
                        albumName = albumName.trim();
                    }

                    albumText.setText(albumName);

                    // The queue position is zero-based. Position 0 of 12 shows "1/12".
                    counterText.setText((playbackService.getQueuePosition() + 1) + "/" + playbackService.getQueueSize());

                    String trackName = playbackService.getTrackName();
                    if (trackName != null) {
                        trackName = trackName.trim();
                    }

                    trackText.setText(trackName);


                    // Album art is requested again only when the album changes.
                    if (lastAlbumId != albumId) {
                        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, albumArt);
                        lastAlbumId = albumId;

                    }
                }
                // Duration is in milliseconds, and makeTimeString is given seconds.
                duration = playbackService.duration();
                totalTimeText.setText(SangeethaSahayika.makeTimeString(this, duration / 1000));
            } catch (RemoteException ex) {
                finish();
            }
        }
    }


    private long lastSeekTime;
    private final PlayPauseView.OnClickListener playPauseListener = new PlayPauseView.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (playbackService != null) {
                    if (playbackService.isPlaying()) {
                        playbackService.pause();
                    } else {
                        playbackService.play();
                    }
                    updateProgress();
                    updatePlayPause();
                }
            } catch (RemoteException ex) {
            }
        }
    };
    private final ImageButton.OnClickListener nextListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playbackService != null) {
                try {
                    playbackService.next(true);
                } catch (RemoteException ex) {
                }
            }
        }
    };
    private final ImageButton.OnClickListener prevListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playbackService != null) {
                try {
                    playbackService.prev(true);
                } catch (RemoteException ex) {
                }
            }
        }
    };


    private long duration;


    private SangeethaSahayika.ServiceToken serviceToken;

    private IMediaPlaybackService playbackService = null;


    private long seekPos = -1;

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Resetting the timestamp lets the first move of a drag seek at once.
            lastSeekTime = 0;
            trackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            seekPlayback(true);
            // After release, the progress display goes back to the service position.
            seekPos = -1;
            trackingTouch = false;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user changes seek. The setProgress calls from updateProgress also arrive here
            // but are ignored.
            if (!fromUser || (playbackService == null)) return;
            // The bar runs 0..1000, so this converts per-mille to milliseconds. For example,
            // duration 240000 at progress 250 gives seekPos 60000. Multiplying before dividing
            // keeps precision.
            seekPos = duration * progress / 1000;
            if (seekPos >= 0 && duration > 0) {
                currentTimeText.setText(SangeethaSahayika.makeTimeString(Act_vandi.this, seekPos / 1000));
            }

            seekPlayback(false);

        }

    };

    private boolean trackingTouch = false;

    private final long updateProgress() {

        long pos = 0;
        if (playbackService != null) {
            try {

                // While a seek is pending, its target is shown instead of the playing position.
                if (seekPos < 0) {
                    pos = playbackService.position();
                } else {
                    pos = seekPos;
                }

                if ((pos >= 0) && (duration > 0)) {


                    currentTimeText.setText(SangeethaSahayika.makeTimeString(this, pos / 1000));
                    // For example, pos 60000 of duration 240000 gives 250.
                    int progress = (int) (1000 * pos / duration);
                    // Leaves the thumb where the user's finger has it.
                    if (!trackingTouch) seekBar.setProgress(progress);
                    if (!playbackService.isPlaying()) {
                        // blink the current time while paused

                        if (!trackingTouch) {
                            int vis = currentTimeText.getVisibility() == View.INVISIBLE ? View.VISIBLE
                                    : View.INVISIBLE;
                            currentTimeText.setVisibility(vis);
                            // While paused, the time toggles every 500 ms, which is what makes it
                            // blink.
                            return 500;
                        } else {
                            currentTimeText.setVisibility(View.VISIBLE);
                            return 500;
                        }

                    } else {
                        currentTimeText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An unknown position or zero duration shows a placeholder with the bar full.
                    currentTimeText.setText("--:--");
                    seekBar.setProgress(1000);
                }

                // return the number of milliseconds until the next full second, so
                // the counter can be updated at just the right time
                long remaining = 1000 - (pos % 1000);

                // approximate how often we would need to refresh the slider to
                // move it smoothly
                int width = seekBar.getWidth();
                // The width is 0 before layout, so 320 px stands in.
                if (width == 0) {
                    width = 320;
                }
                // Milliseconds of playback per bar pixel, e.g. 240000 / 800 = 300. The result is
                // the smaller of this and the time to the next whole second, but never below 20
                // ms. For example, 10000 / 800 = 12 becomes 20.
                long smoothRefreshTime = duration / width;

                if (smoothRefreshTime > remaining) {
                    return remaining;
                }
                if (smoothRefreshTime < 20) {
                    return 20;
                }
                return smoothRefreshTime;
            } catch (RemoteException ex) {
            }
        }
        // With no service or a failed call, polling retries after 500 ms.
        return 500;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A release that ends a volume drag only hides the dialog and never changes track.
                if (adjustingVolume) {

                    if (volumeDialog != null)
                        volumeDialog.dismiss();

                } else {
                    // horizontal fling changes track
                    velocityTracker.computeCurrentVelocity(1000);
                    // computeCurrentVelocity(1000) above makes this horizontal velocity pixels
                    // per second.
                    float velocity = velocityTracker.getXVelocity();
                    // The release counts as a fling only above 130 px/s and with more than 90 px
                    // of horizontal travel. Right-to-left skips to the next track, and
                    // left-to-right goes to the previous one.
                    if (Math.abs(velocity) > 130) {
                        if (touchStartX - x > 90) {
                            if (nextListener != null) nextListener.onClick(null);

                            // Leaves the switch so one fling never triggers both next and
                            // previous.
                            break;
                        }
                        if (x - touchStartX > 90) {
                            if (prevListener != null) prevListener.onClick(null);
                        }
                    }

                }

                break;

            case MotionEvent.ACTION_DOWN:
                touchStartX = x;
                touchStartY = y;
                // Each new touch starts as a possible fling. A volume drag must re-earn the 60 px
                // threshold.
                adjustingVolume = false;
                // One tracker is obtained on the first touch and cleared for every later gesture.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = x - touchStartX;
                float dy = y - touchStartY;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);

                velocityTracker.addMovement(event);
                // start adjusting volume, if traveled enough Y amount and haven't gone far along X.
                if (!adjustingVolume && (absDy > 60 && absDx < 60)) {
                    adjustingVolume = true;
                    initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }

                if (adjustingVolume) {

                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    // Dragging a third of the screen height covers the whole volume range. With
                    // maxVolume 15 and screenHeight 1920, a 640 px upward drag gives 15 * 640 * 3 /
                    // 1920 = 15 steps; dragging down gives a negative step count.
                    int volume = (int) (maxVolume * (touchStartY - y) * 3.0f / screenHeight);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume + volume, 0);


                    // Percentage for the dialog, in the same scale as the volume change. With
                    // initialVolume 5 of 15 (5 * 100 / 15 = 33 in integer division) and a 320 px
                    // upward drag on 1920 px (+50), this shows 83%.
                    int volumePercent = (int) ((touchStartY - y) * 3.0f * 100.0f / screenHeight + initialVolume * 100 / maxVolume);

                    // The dialog is built on the first volume drag and reused for later ones.
                    if (volumeDialog == null) {
                        View view = getLayoutInflater().inflate(R.layout.dia_vol, null);

                        volumeText = view.findViewById(R.id.tv_volume);

                        volumeProgressBar = view.findViewById(R.id.volume_progressbar);


                        volumeDialog = new Dialog(this, R.style.jc_style_dialog_progress);
                        volumeDialog.setContentView(view);


                        // Because the dialog window takes neither focus nor touches, the drag
                        // continues to reach the album art while the dialog is showing.
                        volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        volumeDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        WindowManager.LayoutParams layoutParams = volumeDialog.getWindow().getAttributes();
                        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        volumeDialog.getWindow().setAttributes(layoutParams);


                    }
                    if (!volumeDialog.isShowing()) {
                        volumeDialog.show();
                    }

                    // Only the displayed percentage is clamped to 0..100. The value passed to
                    // setStreamVolume above is not.
                    if (volumePercent > 100) {

                        volumePercent = 100;
                    } else if (volumePercent < 0) {
                        volumePercent = 0;
                    }
                    volumeText.setText(volumePercent + "%");
                    volumeProgressBar.setProgress(volumePercent);

                }
                break;
        }

        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;

    }


}
