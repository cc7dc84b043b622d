package com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.vidUtils;

import java.lang.ref.WeakReference;

/**
 * Plays one video on a SurfaceView with MediaManager's MediaPlayer, prepared synchronously. It keeps
 * the playing state (getCurrentState), tells the Actionmore set through VideoPlayerExtnd what the
 * user did, and remembers where each video was left (saveProgress) to go on from there next time.
 * Only one player plays at a time.
 */
public class VideoPlayer extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    public static final int ACTION_PAUSE = 3;
    public static final int ACTION_RESUME = 4;
    public static final int ACTION_SEEK = 5;
    public static final int ACTION_AUTO_COMPLETE = 6;

    private static final String PROGRESS_PREFS = "video_progress";
    private static final long PROGRESS_INTERVAL_MS = 500;

    protected static Actionmore userAction;
    private static WeakReference<VideoPlayer> currentPlayer;

    public AudioManager mAudioManager;

    protected long videoId = -1;
    protected String videoPath;
    protected String videoTitle;
    protected int screen;
    protected int currentState = CURRENT_STATE_NORMAL;

    protected final FrameLayout surfaceContainer;
    private final SurfaceView surfaceView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean surfaceReady;
    private int videoWidth;
    private int videoHeight;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (currentState == CURRENT_STATE_PLAYING) {
                MediaPlayer mp = MediaManager.instance().mediaPlayer;
                try {
                    onProgress(mp.getCurrentPosition(), mp.getDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        surfaceContainer = new FrameLayout(context);
        addView(surfaceContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        surfaceContainer.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private static VideoPlayer current() {
        return currentPlayer == null ? null : currentPlayer.get();
    }

    /**
     * Saves where the playing video is. There is no separate full-screen window to leave, so
     * this never takes the back press and returns false.
     */
    public static boolean backPress() {
        VideoPlayer player = current();
        if (player != null) {
            player.saveProgress();
        }
        return false;
    }

    /**
     * Stops whatever plays, saving its place, and frees the MediaPlayer.
     */
    public static void releaseAllVideos() {
        VideoPlayer player = current();
        if (player != null) {
            player.saveProgress();
            player.releasePlayer();
        }
        currentPlayer = null;
        MediaManager.instance().releaseMediaPlayer();
    }

    /**
     * Sets the video to play. What this player was playing is stopped first, its place saved.
     */
    public void setUp(long id, String path, int screen, String title) {
        if (current() == this && currentState != CURRENT_STATE_NORMAL) {
            saveProgress();
            releasePlayer();
            MediaManager.instance().mediaPlayer.reset();
        }
        this.videoId = id;
        this.videoPath = path;
        this.videoTitle = title;
        this.screen = screen;
        setState(CURRENT_STATE_NORMAL);
    }

    /**
     * Prepares the video and starts it where it was last left. The music is paused first.
     */
    public void startVideo() {
        VideoPlayer previous = current();
        if (previous != null && previous != this) {
            previous.saveProgress();
            previous.releasePlayer();
        }
        currentPlayer = new WeakReference<>(this);
        try {
            SangeethaSahayika.pause();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        setState(CURRENT_STATE_PREPARING);
        MediaPlayer mp = MediaManager.instance().mediaPlayer;
        try {
            mp.reset();
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setOnVideoSizeChangedListener(this);
            if (videoPath == null) {
                throw new IllegalArgumentException("no video path");
            }
            mp.setDataSource(videoPath);
            if (surfaceReady) {
                mp.setDisplay(surfaceView.getHolder());
            }
            mp.prepare();
            int saved = getSavedProgress();
            int duration = mp.getDuration();
            if (saved > 0 && (duration <= 0 || saved < duration - vidUtils.MilliSeconds.ONE_SECOND)) {
                mp.seekTo(saved);
            }
            mp.start();
            setState(CURRENT_STATE_PLAYING);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mp.reset();
            } catch (Exception ignored) {
            }
            setState(CURRENT_STATE_ERROR);
        }
    }

    /**
     * Tells the Actionmore of a user action (ACTION_ values).
     */
    public void onEvent(int type) {
        if (userAction != null) {
            userAction.onEvent(type, videoPath, screen, videoTitle);
        }
    }

    /**
     * Sets the state (CURRENT_STATE_ values) and shows it. Progress is followed while playing.
     */
    public void setState(int state) {
        currentState = state;
        handler.removeCallbacks(progressTask);
        if (state == CURRENT_STATE_PLAYING) {
            handler.post(progressTask);
        }
        surfaceView.setKeepScreenOn(state == CURRENT_STATE_PLAYING);
        onStateChanged(state);
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Remembers the position of the video while it plays or is paused. A finished video is
     * forgotten, so it starts from the beginning next time.
     */
    public void saveProgress() {
        if (videoPath == null) {
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE);
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
            try {
                int position = MediaManager.instance().mediaPlayer.getCurrentPosition();
                prefs.edit().putInt(videoPath, position).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
            prefs.edit().remove(videoPath).apply();
        }
    }

    private int getSavedProgress() {
        if (videoPath == null) {
            return 0;
        }
        return getContext().getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).getInt(videoPath, 0);
    }

    /**
     * Pause when playing, resume when paused, start again otherwise; as a tap on the play
     * button does.
     */
    protected void togglePlayback() {
        if (currentState == CURRENT_STATE_PLAYING) {
            pauseByUser();
        } else if (currentState == CURRENT_STATE_PAUSE) {
            onEvent(ACTION_RESUME);
            try {
                SangeethaSahayika.pause();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            MediaManager.instance().mediaPlayer.start();
            setState(CURRENT_STATE_PLAYING);
        } else if (currentState != CURRENT_STATE_PREPARING) {
            startVideo();
        }
    }

    private void pauseByUser() {
        onEvent(ACTION_PAUSE);
        MediaManager.instance().mediaPlayer.pause();
        setState(CURRENT_STATE_PAUSE);
    }

    /**
     * Moves to a place in the video (ms), while it plays or is paused.
     */
    protected void seekTo(int positionMs) {
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
            onEvent(ACTION_SEEK);
            MediaManager.instance().mediaPlayer.seekTo(positionMs);
            onProgress(positionMs, MediaManager.instance().mediaPlayer.getDuration());
        }
    }

    /**
     * Stops following this video. The MediaPlayer itself is left to the caller.
     */
    private void releasePlayer() {
        handler.removeCallbacks(progressTask);
        if (currentState != CURRENT_STATE_NORMAL) {
            setState(CURRENT_STATE_NORMAL);
        }
    }

    /**
     * Called on each state change, for subclasses that show it.
     */
    protected void onStateChanged(int state) {
    }

    /**
     * Called while playing, and after a seek, with the position and the duration in ms.
     */
    protected void onProgress(int position, int duration) {
    }

    /**
     * The video came to its end. This player reports ACTION_AUTO_COMPLETE; subclasses may go on
     * to another video instead.
     */
    protected void onAutoCompletion() {
        onEvent(ACTION_AUTO_COMPLETE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (current() != this) {
            return;
        }
        setState(CURRENT_STATE_AUTO_COMPLETE);
        saveProgress();
        onAutoCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (current() == this) {
            setState(CURRENT_STATE_ERROR);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The picture keeps the video's shape, as large as fits, in the middle.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            if ((long) videoWidth * height > (long) width * videoHeight) {
                lp.width = width;
                lp.height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                lp.height = height;
                lp.width = (int) ((long) height * videoWidth / videoHeight);
            }
        } else {
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (current() == this && currentState != CURRENT_STATE_NORMAL && currentState != CURRENT_STATE_ERROR) {
            try {
                MediaManager.instance().mediaPlayer.setDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (current() == this) {
            try {
                MediaManager.instance().mediaPlayer.setDisplay(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(progressTask);
        if (currentState == CURRENT_STATE_PLAYING) {
            handler.post(progressTask);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(progressTask);
        super.onDetachedFromWindow();
    }
}
