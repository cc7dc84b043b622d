/*
 * Adds controls to VideoPlayer and keeps them in step with it through its hooks. onProgress feeds
 * the times and the seek bar. onStateChanged swaps the play icon, shows the error text and brings
 * the bars back. onAutoCompletion tries the next video first. The seek bar works on a fixed 0 to
 * SEEK_MAX scale, so duration, stored by onProgress and reset by setUp, is needed to convert both
 * ways, and seeking stops onProgress from moving the thumb during a drag. Previous and next find
 * the current path in the intent's list and start the neighbour through setUp and startVideo.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.VideoItem;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.vidUtils;

import java.util.ArrayList;

/**
 * The video player with its controls, built in code: the title at the top; previous, play or
 * pause, the times, a seek bar and next at the bottom. A tap on the picture shows or hides them.
 * The videos before and after come from the key_vid_list extra of the activity's intent, in which
 * the playing video is looked up by its path; at the end of a video the next one plays, and after
 * the last one the Actionmore hears ACTION_AUTO_COMPLETE.
 */
public class VideoPlayerExtnd extends VideoPlayer {

    /**
     * Seek bar range that positions are scaled to: at a duration of 120000, a position of 30000
     * shows as progress 250, whatever the video's length.
     */
    private static final int SEEK_MAX = 1000;

    private final LinearLayout topBar;
    private final LinearLayout bottomBar;
    private final TextView titleView;
    private final TextView errorView;
    private final TextView currentTimeView;
    private final TextView totalTimeView;
    private final ImageButton playPauseButton;
    private final ImageButton prevButton;
    private final ImageButton nextButton;
    private final SeekBar seekBar;
    /**
     * Last duration given to onProgress; 0 after setUp until the next report, and every conversion
     * between seek bar and position is skipped while it is not positive.
     */
    private int duration;
    /**
     * True while a finger is on the seek bar, so progress reports leave the thumb and the current
     * time alone.
     */
    private boolean seeking;

    public VideoPlayerExtnd(Context context) {
        this(context, null);
    }

    public VideoPlayerExtnd(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 8 dp in pixels, used for the bar paddings.
        int pad = (int) (8 * density);

        topBar = new LinearLayout(context);
        topBar.setId(R.id.vid_top_bar);
        topBar.setBackgroundColor(0x88000000);
        topBar.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setId(R.id.vid_title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        // Zero width with weight 1 lets the title take all the width left in the bar.
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        errorView = new TextView(context);
        errorView.setId(R.id.vid_error);
        errorView.setTextColor(Color.WHITE);
        errorView.setText(R.string.vid_cannot_play);
        // Hidden until onStateChanged sees the error state.
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        bottomBar = new LinearLayout(context);
        bottomBar.setId(R.id.vid_controls);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(0x88000000);
        bottomBar.setPadding(pad, 0, pad, 0);
        prevButton = makeButton(context, R.id.vid_prev, android.R.drawable.ic_media_previous);
        playPauseButton = makeButton(context, R.id.vid_play_pause, android.R.drawable.ic_media_play);
        currentTimeView = makeTimeView(context, R.id.vid_time_current);
        seekBar = new SeekBar(context);
        seekBar.setId(R.id.vid_seek);
        seekBar.setMax(SEEK_MAX);
        totalTimeView = makeTimeView(context, R.id.vid_time_total);
        nextButton = makeButton(context, R.id.vid_next, android.R.drawable.ic_media_next);
        bottomBar.addView(prevButton);
        bottomBar.addView(playPauseButton);
        bottomBar.addView(currentTimeView);
        // Weight 1 lets the seek bar fill the space between the two time views while the buttons
        // keep their own size.
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bottomBar.addView(totalTimeView);
        bottomBar.addView(nextButton);
        addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playNeighbour(-1);
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playNeighbour(1);
            }
        });
        surfaceContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom bar's visibility decides for both bars; INVISIBLE keeps their space
                // in the layout.
                int visibility = bottomBar.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
                bottomBar.setVisibility(visibility);
                topBar.setVisibility(visibility);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only a drag updates the text here, because the setProgress calls in onProgress
                // also reach this method, with fromUser false. The long cast keeps progress times
                // duration from overflowing int: 1000 times 3000000 is past its maximum.
                if (fromUser && duration > 0) {
                    currentTimeView.setText(vidUtils.toFormattedTime((int) ((long) progress * duration / SEEK_MAX)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                if (duration > 0) {
                    // Dropping the thumb at 500 in a video of duration 120000 seeks to 60000.
                    seekTo((int) ((long) bar.getProgress() * duration / SEEK_MAX));
                }
            }
        });
        // Sets the play icon and the error text for the state the player is already in.
        onStateChanged(currentState);
    }

    public static void setUserAction(Actionmore action) {
        // The field is static, so one action serves every player instance.
        userAction = action;
    }

    private static ImageButton makeButton(Context context, int id, int icon) {
        ImageButton button = new ImageButton(context);
        button.setId(id);
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    private static TextView makeTimeView(Context context, int id) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setText(vidUtils.toFormattedTime(0));
        return view;
    }

    @Override
    public void setUp(long id, String path, int screen, String title) {
        super.setUp(id, path, screen, title);
        titleView.setText(title);
        // Cleared until the new video reports, so a drag before then does not seek with the old
        // length.
        duration = 0;
        seekBar.setProgress(0);
        currentTimeView.setText(vidUtils.toFormattedTime(0));
        totalTimeView.setText(vidUtils.toFormattedTime(0));
        // Runs after super.setUp because indexIn matches against videoPath.
        updateNeighbourButtons();
    }

    @Override
    protected void onStateChanged(int state) {
        playPauseButton.setImageResource(state == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        errorView.setVisibility(state == CURRENT_STATE_ERROR ? VISIBLE : GONE);
        if (state == CURRENT_STATE_PAUSE || state == CURRENT_STATE_ERROR || state == CURRENT_STATE_AUTO_COMPLETE) {
            // Controls come back whenever playback stops.
            bottomBar.setVisibility(VISIBLE);
            topBar.setVisibility(VISIBLE);
        }
        if (state == CURRENT_STATE_AUTO_COMPLETE && duration > 0) {
            // Reports a position equal to the duration, which fills the bar and shows the current
            // time as the total.
            onProgress(duration, duration);
        }
    }

    @Override
    protected void onProgress(int position, int duration) {
        this.duration = duration;
        totalTimeView.setText(vidUtils.toFormattedTime(Math.max(0, duration)));
        // During a drag only the total time is updated.
        if (!seeking) {
            currentTimeView.setText(vidUtils.toFormattedTime(Math.max(0, position)));
            // A duration of 0 or less gives progress 0 instead of a division by zero.
            seekBar.setProgress(duration > 0 ? (int) ((long) position * SEEK_MAX / duration) : 0);
        }
    }

    @Override
    protected void onAutoCompletion() {
        // The player's own completion handling runs only when there is no next video.
        if (!playNeighbour(1)) {
            super.onAutoCompletion();
        }
    }

    /**
     * Plays the video step places away in the list. Returns false when there is none.
     */
    private boolean playNeighbour(int step) {
        ArrayList<VideoItem> list = videoList();
        int index = indexIn(list);
        // -1 also covers a null list, so a video opened on a single URI has no neighbours.
        if (index < 0) {
            return false;
        }
        int target = index + step;
        // With 3 items and the last one playing, step 1 gives target 3, which is refused.
        if (target < 0 || target >= list.size()) {
            return false;
        }
        VideoItem item = list.get(target);
        // The current video's progress is saved before setUp replaces it.
        saveProgress();
        setUp(item.getId(), item.getPath(), screen, item.getTitle());
        startVideo();
        return true;
    }

    private void updateNeighbourButtons() {
        ArrayList<VideoItem> list = videoList();
        int index = indexIn(list);
        prevButton.setEnabled(index > 0);
        // When index is -1 the && stops before list.size(), which would fail on a null list. A
        // one-item list disables both buttons.
        nextButton.setEnabled(index >= 0 && index < list.size() - 1);
    }

    private int indexIn(ArrayList<VideoItem> list) {
        if (list == null || videoPath == null) {
            return -1;
        }
        // The first item with the same path wins, so a path listed twice always resolves to its
        // earlier place.
        for (int i = 0; i < list.size(); i++) {
            VideoItem item = list.get(i);
            if (item != null && videoPath.equals(item.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The list the activity was started with, or null when it was started on a single URI.
     */
    private ArrayList<VideoItem> videoList() {
        Context context = getContext();
        // The view's context may wrap the activity, so wrappers are unwrapped until an Activity or
        // a plain context is reached.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return null;
        }
        Intent intent = ((Activity) context).getIntent();
        // An intent with data was started on a single URI and carries no list.
        if (intent == null || intent.getData() != null) {
            return null;
        }
        try {
            return intent.getParcelableArrayListExtra("key_vid_list");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
