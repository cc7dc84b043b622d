/*
 * Shows the now-playing screen by reading and driving the playback service held in
 * MainActivity.sService through buttons, a seek bar and a pager of album covers. String events
 * from the default EventBus refresh the track info, buttons, pager and progress when the service
 * reports changes in metadata, play state, queue, cast state or theme. A Handler loop posts
 * message 1 repeatedly and calls updateProgress, which returns the delay until its next tick; the
 * loop stops while the fragment is paused. Page swipes are debounced through message 43 before the
 * queue position is set, and a background AsyncTask loads lyrics into a panel with close, edit and
 * search buttons.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RepeatingImageButton;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.plypuse.PlayPauseView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own page change listener so that updatePagerPosition can detach it and
 * reattach it around page changes it makes itself.
 */
public class Fragment_player extends fragmentEventbus implements ViewPager.OnPageChangeListener {
    /**
     * Posted as a plain string on the default EventBus when back goes down in this view; the
     * string itself is the event.
     */
    public static final String HIDE_SLIDING_PANEL = "hide_sliding_panel";
    /**
     * Track length in milliseconds, copied from the service by updateTrackInfo. The seek bar scale
     * of 0 to 1000 maps onto it, and a value of 0 makes updateProgress show --:--.
     */
    private long songDuration;
    private TextView currentTime;
    private TextView totalTime;
    private TextView counterText;
    /**
     * Set in onPause and cleared in onResume; while it is true, scheduleProgressUpdate posts
     * nothing, which ends the progress loop.
     */
    private boolean paused;
    /**
     * True while the seek bar thumb is being dragged, so updateProgress does not move the bar
     * against the finger.
     */
    private boolean tracking = false;
    /**
     * Pending seek target in milliseconds, or -1 when there is none; while it is set,
     * updateProgress shows it in place of the service position.
     */
    private long seekPosition = -1;
    /**
     * Page most recently selected by the user; it is sent to the service when message 43 fires.
     */
    private int queuePosition = 0;
    /**
     * True from a swipe until message 43 is handled; while it is set, updatePagerPosition leaves
     * the pager where the user put it.
     */
    private boolean pageSelectPending = false;
    private TextView lyricsText;
    private PlayPauseView playPauseView;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    private Toast toast;
    private Fragment_player.LyricsLoadTask lyricsTask;
    private Fragment_player.PlayerPagerAdapter pagerAdapter;
    /**
     * Id of the track from the last lyrics load, written by loadLyrics and read by the edit and
     * search buttons of the lyrics panel.
     */
    private long audioId;
    private ViewPager pager;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    /**
     * Seeks backward while prev is held: a call with delta 0 takes a snapshot of the position, and
     * later calls step back from that snapshot by an amount that grows with repeatCount.
     */
    private final RepeatingImageButton.RepeatListener prevRepeatListener = new RepeatingImageButton.RepeatListener() {
        public final void onRepeat(View view, long repeatCount, int delta) {
            IMediaPlaybackService sService = MainActivity.sService;
            try {
                if (sService != null) {
                    // A delta of 0 resets the gesture, so the next held seek starts from the
                    // current service position with no throttle history.
                    if (delta == 0) {
                        playPosition = MainActivity.sService.position();
                        lastSeekTime = 0;
                        seeking = false;
                    } else {
                        seeking = true;
                        long amount;
                        // The step grows by 10 per unit up to 5000, then by 40 per unit, and both
                        // formulas give 50000 at 5000; for example, 1000 gives 10000 and 6000
                        // gives 90000.
                        if (repeatCount < 5000) {
                            amount = 10L * repeatCount;
                        } else {
                            amount = 50000 + (repeatCount - 5000) * 40;
                        }
                        long target = playPosition - amount;
                        // Going past the start moves to the previous track, and the duration read
                        // after prev is added to both values so the seek lands that far before the
                        // end. For example, playPosition 3000 and amount 5000 give a target of
                        // -2000, which becomes 198000 with a new duration of 200000.
                        if (target < 0L) {
                            MainActivity.sService.prev(MainActivity.sService.isPlaying());
                            long duration = MainActivity.sService.duration();
                            playPosition += duration;
                            target += duration;
                        }
                        // Here lastSeekTime holds the last amount sent, not a time, so a seek goes
                        // out only after the amount has grown by more than 250 (2300 then 2600
                        // sends) or when delta is negative.
                        if ((amount - lastSeekTime > 250L) || (delta < 0)) {
                            MainActivity.sService.seek(target);
                            lastSeekTime = amount;
                        }
                        // A non-negative delta keeps the target as seekPosition so the display
                        // follows it; a negative delta clears it so updateProgress goes back to
                        // the service position.
                        if (delta >= 0)
                            seekPosition = target;
                        else
                            seekPosition = -1L;
                        updateProgress();
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Mirror of prevRepeatListener that seeks forward while next is held, using the same growth of
     * the step and the same 250 throttle.
     */
    private final RepeatingImageButton.RepeatListener nextRepeatListener = new RepeatingImageButton.RepeatListener() {
        public final void onRepeat(View view, long repeatCount, int delta) {
            IMediaPlaybackService sService = MainActivity.sService;
            try {
                if (sService != null) {
                    if (delta == 0) {
                        playPosition = MainActivity.sService.position();
                        lastSeekTime = 0;
                        seeking = false;
                    } else {
                        seeking = true;
                        long amount;
                        if (repeatCount < 5000) {
                            amount = 10L * repeatCount;
                        } else {
                            amount = 50000 + (repeatCount - 5000) * 40;
                        }
                        long target = playPosition + amount;
                        long duration = MainActivity.sService.duration();
                        // Reaching the end moves to the next track and subtracts the old duration,
                        // which is read before next is called. For example, playPosition 190000,
                        // duration 200000 and amount 15000 give 205000, which becomes 5000 into
                        // the new track.
                        if (target >= duration) {
                            MainActivity.sService.next(MainActivity.sService.isPlaying());
                            playPosition -= duration;
                            target -= duration;
                        }
                        if ((amount - lastSeekTime > 250L) || (delta < 0)) {
                            MainActivity.sService.seek(target);
                            lastSeekTime = amount;
                        }
                        if (delta >= 0)
                            seekPosition = target;
                        else
                            seekPosition = -1L;
                        updateProgress();
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    private boolean seeking = false;
    /**
     * Position captured when a hold starts; each held seek target is this value plus or minus the
     * grown amount.
     */
    private long playPosition = 0;
    /**
     * Toggles playback from the current service state, then calls updateProgress so the time
     * display changes at once. The delay it returns is dropped, and the handler loop keeps its own
     * schedule.
     */
    private final View.OnClickListener playPauseListener = new View.OnClickListener() {
        public final void onClick(View view) {
            try {
                if (MainActivity.sService != null) {
                    if (MainActivity.sService.isPlaying()) {
                        MainActivity.sService.pause();
                    } else {
                        MainActivity.sService.play();
                    }
                    updateProgress();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Throttle value shared by two gestures: the seek bar stores elapsedRealtime in it, and the
     * repeat listeners store the last amount they sent. Each of them resets it to 0 when its own
     * gesture starts.
     */
    private long lastSeekTime;
    /**
     * A short tap moves to the previous track and passes the current playing state, so a paused
     * player stays paused.
     */
    private final View.OnClickListener prevClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            if (MainActivity.sService != null)
                try {
                    MainActivity.sService.prev(MainActivity.sService.isPlaying());
                } catch (Exception e) {
                }
        }
    };
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            if (MainActivity.sService != null)
                try {
                    MainActivity.sService.next(MainActivity.sService.isPlaying());
                } catch (Exception e) {
                }
        }
    };
    /**
     * Cycles shuffle mode: 0 becomes 1, and 1 or 2 becomes 0. Any other value changes nothing but
     * still refreshes the button.
     */
    private final View.OnClickListener shuffleListener = new View.OnClickListener() {
        public final void onClick(View view) {
            IMediaPlaybackService sService = MainActivity.sService;
            try {
                if (sService != null) {
                    int shuffleMode = sService.getShuffleMode();
                    switch (shuffleMode) {
                        case 0:
                            sService.setShuffleMode(1);
                            // Shuffle mode 1 and repeat mode 1 are kept apart: turning shuffle on
                            // moves repeat mode 1 to 2, and the repeat button turns shuffle off
                            // when it selects repeat mode 1.
                            if (MainActivity.sService.getRepeatMode() == 1) {
                                MainActivity.sService.setRepeatMode(2);
                                updateRepeatButton();
                            }
                            showToast(R.string.shuffle_on_notif);
                            break;
                        case 1:
                        case 2:
                            MainActivity.sService.setShuffleMode(0);
                            showToast(R.string.shuffle_off_notif);
                            break;
                    }
                    updateShuffleButton();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Cycles repeat mode 0 to 2, 2 to 1, and any other value to 0, showing a toast for each step.
     */
    private final View.OnClickListener repeatListener = new View.OnClickListener() {
        public final void onClick(View view) {
            IMediaPlaybackService sService = MainActivity.sService;
            try {
                if (sService != null) {
                    int repeatMode = MainActivity.sService.getRepeatMode();
                    switch (repeatMode) {
                        case 0:
                            sService.setRepeatMode(2);
                            showToast(R.string.repeat_all_notif);
                            break;
                        case 2:
                            MainActivity.sService.setRepeatMode(1);
                            if (MainActivity.sService.getShuffleMode() != 0) {
                                MainActivity.sService.setShuffleMode(0);
                                updateShuffleButton();
                            }
                            showToast(R.string.repeat_current_notif);
                            break;
                        default:
                            MainActivity.sService.setRepeatMode(0);
                            showToast(R.string.repeat_off_notif);
                    }
                    updateRepeatButton();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Maps the 0 to 1000 bar position onto the track, shows the new time at once, and throttles
     * the actual seeks during a drag.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            long now;
            if ((fromUser) && (MainActivity.sService != null)) {
                // The multiplication is done before the division so no precision is lost; for
                // example, songDuration 240000 and progress 250 give 60000 ms.
                seekPosition = (songDuration * progress / 1000);
                if ((seekPosition >= 0L) && (songDuration > 0L))
                    currentTime.setText(SangeethaSahayika.makeTimeString(getActivity(), seekPosition / 1000));
                now = SystemClock.elapsedRealtime();
                // During a drag, at most one seek goes to the service every 800 ms; the seek made
                // on release sends the final position.
                if (now - lastSeekTime > 800) {
                    lastSeekTime = now;
                    try {
                        MainActivity.sService.seek(seekPosition);
                    } catch (Exception e) {
                    }
                    // tracking is true throughout a touch drag, so this block runs only for
                    // changes made by the user outside a drag, such as key presses; in that case
                    // the position is shown from the service and the pending seek is cleared.
                    if (!tracking) {
                        updateProgress();
                        seekPosition = -1L;
                    }
                }
            }

        }

        public final void onStartTrackingTouch(SeekBar bar) {
            // Resetting to 0 lets the first move of a drag seek immediately, because
            // elapsedRealtime is far above 800.
            lastSeekTime = 0;
            tracking = true;
        }

        public final void onStopTrackingTouch(SeekBar bar) {
            long now = SystemClock.elapsedRealtime();
            // On release the last dragged position is always sent, even right after a throttled
            // seek; a touch that moved nothing leaves seekPosition at -1 and sends none. tracking
            // is still true here, so the inner block does not run, and seekPosition is cleared
            // below in either case.
            if (seekPosition >= 0L) {
                lastSeekTime = now;
                try {
                    MainActivity.sService.seek(seekPosition);
                } catch (Exception e) {
                }
                if (!tracking) {
                    updateProgress();
                    seekPosition = -1L;
                }
            }
            seekPosition = -1L;
            tracking = false;
        }
    };
    /**
     * Message 1 is the progress tick, which is rescheduled with the delay that updateProgress
     * returns; message 43 applies a debounced page selection.
     */
    private final Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    scheduleProgressUpdate(updateProgress());
                    break;
                case 43:
                    try {
                        // The flag is cleared before the service is told, so later metadata events
                        // can move the pager again.
                        pageSelectPending = false;
                        if (MainActivity.sService != null)
                            MainActivity.sService.setQueuePosition(queuePosition, MainActivity.sService.isPlaying());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removing message 1 before sending keeps at most one tick queued, so calls from events,
     * onResume and the loop itself do not multiply. The message from obtainMessage is not queued
     * yet, so the removal does not touch it.
     */
    private void scheduleProgressUpdate(long delay) {
        if (!paused) {
            Message message = this.handler.obtainMessage(1);
            this.handler.removeMessages(1);
            this.handler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * The null check covers calls made before onActivityCreated has looked up the bar, as well as
     * a layout without it.
     */
    private void setProgressVisible(boolean visible) {
        if (this.progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }

        }
    }

    private void showToast(int resId) {
        if (this.toast == null) {
            this.toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
            // One Toast is reused, so quick taps replace its text instead of queuing new toasts.
            this.toast.setGravity(Gravity.CENTER, 0, 0);
        }
        this.toast.setText(resId);
        this.toast.show();
    }

    /**
     * Only an unfinished task is cancelled and dropped; a finished task stays referenced.
     */
    private void cancelLyricsTask() {
        if ((this.lyricsTask != null) && (this.lyricsTask.getStatus() != AsyncTask.Status.FINISHED)) {
            this.lyricsTask.cancel(true);
            this.lyricsTask = null;
        }
    }

    /**
     * Does nothing until onActivityCreated has set playPauseView. The tint depends on the seek
     * bar's progress drawable being a LayerDrawable with a ClipDrawable under
     * android.R.id.progress; otherwise the cast fails, the exception is printed and the bar keeps
     * its colour.
     */
    private void applyTheme() {
        if (playPauseView != null) {
            playPauseView.setPlayPauseBackgroundColor(MyApplication.getPrimaryColor(), MyApplication.getPrimaryColor());

            int color = MyApplication.getSecondaryColor();

            try {
                ((ClipDrawable) ((LayerDrawable) seekBar.getProgressDrawable())
                        .findDrawableByLayerId(android.R.id.progress))
                        .setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Mode 1 shows the ic_repeat_once icon and mode 2 shows ic_repeat, both in the secondary
     * colour; every other mode shows ic_repeat in the shuffle_c colour.
     */
    private void updateRepeatButton() {
        if (MainActivity.sService != null)
            try {
                switch (MainActivity.sService.getRepeatMode()) {
                    default:
                        repeatButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.shuffle_c));
                        repeatButton.setImageResource(R.drawable.ic_repeat);
                        break;
                    case 1:
                        repeatButton.setColorFilter(MyApplication.getSecondaryColor());
                        repeatButton.setImageResource(R.drawable.ic_repeat_once);
                        break;
                    case 2:
                        repeatButton.setColorFilter(MyApplication.getSecondaryColor());
                        repeatButton.setImageResource(R.drawable.ic_repeat);
                        break;
                }
            } catch (Exception e) {
            }
    }

    /**
     * Only mode 0 uses the shuffle_c colour; every other mode uses the secondary colour.
     */
    private void updateShuffleButton() {
        if (MainActivity.sService != null)
            try {
                switch (MainActivity.sService.getShuffleMode()) {
                    default:
                        shuffleButton.setColorFilter(MyApplication.getSecondaryColor());
                        break;
                    case 2:
                        shuffleButton.setColorFilter(MyApplication.getSecondaryColor());
                        break;
                    case 0:
                        shuffleButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.shuffle_c));
                        break;
                }
            } catch (Exception e) {
            }
    }

    /**
     * The play icon is shown when there is no service, when it is not playing, and when the query
     * throws.
     */
    private void updatePlayPauseButton() {
        try {
            if ((MainActivity.sService != null) && (MainActivity.sService.isPlaying())) {
                playPauseView.setPause();
            } else {
                playPauseView.setPlay();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the pager to the service's queue position. Listeners are cleared first so
     * setCurrentItem does not reach onPageSelected and send the same position back through message
     * 43. This also removes any other page listeners, and this fragment is added back even after
     * an exception.
     */
    private void updatePagerPosition() {
        try {
            this.pager.clearOnPageChangeListeners();
            if (this.pager.getCurrentItem() != MainActivity.sService.getQueuePosition()) {
                if (!pageSelectPending) {
                    this.pager.setCurrentItem(MainActivity.sService.getQueuePosition());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pager.addOnPageChangeListener(this);
    }

    /**
     * Removes the fragment when the service has no path or when reading fails. Otherwise it stores
     * the duration and shows the total time and a counter; for example, queue position 0 of 12
     * shows "1/12", because the two ints are added before the string is joined.
     */
    private void updateTrackInfo() {
        if (MainActivity.sService != null)
            try {
                String path = MainActivity.sService.getPath();
                if (path == null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                } else {
                    boolean online = (MainActivity.sService.getAudioId() < 0L) && path.toLowerCase().startsWith("http://");
                    if (!online) {
                        // artist and album labels are resolved but not shown in this layout
                        if ("<unknown>".equals(MainActivity.sService.getArtistName())) {
                            getString(R.string.unknown);
                        }
                        String albumName = MainActivity.sService.getAlbumName();
                        MainActivity.sService.getAlbumId();
                        if ("<unknown>".equals(albumName)) {
                            getString(R.string.unknown);
                        }
                    }
                    this.songDuration = MainActivity.sService.duration();
                    this.totalTime.setText(SangeethaSahayika.makeTimeString(getActivity(), this.songDuration / 1000));
                    counterText.setText(MainActivity.sService.getQueuePosition() + 1 + "/" + MainActivity.sService.getQueueSize());
                }

            } catch (Exception e) {
                e.printStackTrace();
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
    }

    /**
     * Updates the time text and the bar, and returns how many milliseconds to wait before the next
     * tick; it returns 1000 when there is no service.
     */
    private long updateProgress() {
        long delay = 1000;
        if (MainActivity.sService != null) {
            try {
                long position;

                if (seekPosition < 0) {
                    position = MainActivity.sService.position();
                } else {
                    position = seekPosition;
                }
                if ((position >= 0) && (songDuration > 0)) {
                    currentTime.setText(SangeethaSahayika.makeTimeString(getActivity(), position / 1000));
                    // The product is computed in long before the cast; for example, position 60000
                    // of 240000 gives progress 250.
                    int progress = (int) (1000 * position / songDuration);
                    if (!tracking) {
                        seekBar.setProgress(progress);
                    }
                    if (MainActivity.sService.isPlaying()) {
                        currentTime.setVisibility(View.VISIBLE);
                    }
                    else {
                        // blink the counter
                        if (!tracking) {
                            int vis = currentTime.getVisibility();
                            currentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            currentTime.setVisibility(View.VISIBLE);
                        }
                        // While not playing, the time text toggles on each tick and the early
                        // return fixes the interval at 500 ms, so it blinks about once a second.
                        delay = 500;
                        return delay;
                    }
                } else {
                    currentTime.setText("--:--");
                    if (!tracking) {
                        // An unknown length or position shows a full bar.
                        seekBar.setProgress(1000);
                    }
                }
                // calculate the number of milliseconds until the next full second, so
                // the counter can be updated at just the right time
                delay = 1000 - position % 1000;

                // approximate how often we would need to refresh the slider to
                // move it smoothly
                int width = seekBar.getWidth();
                if (width == 0) {
                    width = 320; // fall back to a reasonable default value
                }
                // Milliseconds of track per pixel of bar width; for example, 240000 over 800
                // pixels is 300, which is shorter than a wait of 700 to the next second, so the
                // delay becomes 300.
                long smoothRefreshTime = songDuration / width;

                // refresh sooner than the next second boundary if the slider
                // needs it, but not more often than every 20 ms
                if (smoothRefreshTime <= delay) {
                    if (smoothRefreshTime < 20) {
                        smoothRefreshTime = 20;
                    }
                    delay = smoothRefreshTime;
                }

            } catch (Exception e) {
                // Any failure while reading the service retries after 500 ms.
                delay = 500;
            }
        }
        return delay;
    }

    /**
     * Finds the views, wires the listeners and sets up the pager. The bar maximum of 1000 matches
     * the scale used by updateProgress and seekBarListener. The pager jumps without animation to
     * the service queue position before this fragment starts listening, so the initial jump does
     * not post message 43.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.currentTime = getView().findViewById(R.id.currenttime);
        this.totalTime = getView().findViewById(R.id.totaltime);
        this.counterText = getView().findViewById(R.id.txt_counter);
        this.lyricsText = getView().findViewById(R.id.txt_lyrics);
        getView().findViewById(R.id.lyr_close).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Fragment_player.this.getView().findViewById(R.id.lyrics_holder).setVisibility(View.GONE);
            }
        });
        getView().findViewById(R.id.lyr_edit).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Fragment_player.this.getView().findViewById(R.id.lyrics_holder).setVisibility(View.GONE);
                // Opens Activity_EditTag with a one-element "items" array that holds the id stored
                // by the last lyrics load.
                long[] ids = {Fragment_player.this.audioId};
                Bundle bundle = new Bundle();
                bundle.putLongArray("items", ids);
                Intent intent = new Intent();
                intent.setClass(Fragment_player.this.getActivity(), Activity_EditTag.class);
                intent.putExtras(bundle);
                Fragment_player.this.startActivity(intent);
            }
        });
        getView().findViewById(R.id.lyr_srch).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SangeethaSahayika.songThirayukaIntentil(Fragment_player.this.getActivity(),
                        Fragment_player.this.audioId, 104);
            }
        });
        this.seekBar = getView().findViewById(android.R.id.progress);
        this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.seekBar.setMax(1000);
        progressBar = getView().findViewById(R.id.progressBarcast);
        this.playPauseView = getView().findViewById(R.id.btn_play);
        this.playPauseView.requestFocus();
        this.playPauseView.setOnClickListener(this.playPauseListener);
        RepeatingImageButton button = getView().findViewById(R.id.btn_prev);
        button.setOnClickListener(this.prevClickListener);
        button.setRepeatListener(this.prevRepeatListener, 260);
        button = getView().findViewById(R.id.btn_nxt);
        button.setOnClickListener(this.nextClickListener);
        button.setRepeatListener(this.nextRepeatListener, 260);
        this.shuffleButton = getView().findViewById(R.id.btn_shuffle);
        this.shuffleButton.setOnClickListener(this.shuffleListener);
        this.repeatButton = getView().findViewById(R.id.btn_repeat);
        this.repeatButton.setOnClickListener(this.repeatListener);
        this.pager = getView().findViewById(R.id.viewpager);
        this.pagerAdapter = new Fragment_player.PlayerPagerAdapter(getActivity());
        this.pager.setAdapter(this.pagerAdapter);
        try {
            int position = MainActivity.sService.getQueuePosition();
            this.pager.setCurrentItem(position, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pager.addOnPageChangeListener(this);
        applyTheme();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragm_player, container, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The view is made focusable in touch mode and takes focus so that its key listener
        // receives the back key.
        view.setOnKeyListener(new View.OnKeyListener() {
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        EventBus.getDefault().post(HIDE_SLIDING_PANEL);
                    }

                    // Both the down and up of back are consumed, so the activity never sees them.
                    // Only the down posts HIDE_SLIDING_PANEL.
                    consumed = true;
                }
                return consumed;
            }
        });
        return view;
    }

    /**
     * Also called from onDestroyView; the second call finds the reference null or finished and
     * does nothing.
     */
    public void onDestroy() {
        cancelLyricsTask();
        super.onDestroy();
    }

    public void onDestroyView() {
        cancelLyricsTask();
        super.onDestroyView();
    }

    /**
     * Runs on the main thread. On a metadata change, the adapter is refreshed before the pager
     * moves, because setCurrentItem clamps to the adapter's count and an old count could cut off a
     * new queue position. A tick 1 ms later shows the new progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String action) {
        if (action != null) {
            if (action.equals("com.android.music.metachanged_aby")) {
                refreshAdapter();
                updateTrackInfo();
                updatePlayPauseButton();
                scheduleProgressUpdate(1);
                updatePagerPosition();
            } else if (action.equals("com.android.music.playstatechanged_aby")) {
                updatePlayPauseButton();
            } else if (action.equals("com.android.music.queuechanged")) {
                refreshAdapter();
                updatePagerPosition();
            } else if (action.equals("com.android.music.castupdateconnected")) {
                setProgressVisible(false);
            } else if (action.equals("com.android.music.castupdatenotconnected")) {
                setProgressVisible(true);
            } else if (action.equals("thmclr")) {
                applyTheme();
            }

        }

    }


    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Debounces swipes: each selection replaces the pending message 43, so only the last page from
     * a burst within 400 ms reaches setQueuePosition.
     */
    public void onPageSelected(int position) {
        try {
            this.queuePosition = position;
            Message message = this.handler.obtainMessage(43);
            this.handler.removeMessages(43);
            this.pageSelectPending = true;
            this.handler.sendMessageDelayed(message, 400);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the progress loop; a pending message 43 is not removed and can still fire.
     */
    public void onPause() {
        super.onPause();
        this.paused = true;
        this.handler.removeMessages(1);
    }

    /**
     * updateTrackInfo runs first so songDuration is current before updateProgress computes the
     * first delay that restarts the loop. The cast progress bar is hidden one second later.
     */
    public void onResume() {
        super.onResume();
        this.paused = false;
        updateTrackInfo();
        scheduleProgressUpdate(updateProgress());
        updateRepeatButton();
        updateShuffleButton();
        refreshAdapter();
        updatePagerPosition();
        updatePlayPauseButton();
        handler.postDelayed(new Runnable() {
            public final void run() {
                Fragment_player.this.setProgressVisible(false);
            }
        }, 1000L);
    }

    /**
     * Unlike cancelLyricsTask, this always replaces the reference with a new task, so a late
     * result from the cancelled task is checked by isCancelled in its own onPostExecute.
     */
    public void readLyrics() {
        if ((this.lyricsTask != null) && (this.lyricsTask.getStatus() != AsyncTask.Status.FINISHED))
            this.lyricsTask.cancel(true);
        this.lyricsTask = new Fragment_player.LyricsLoadTask();
        this.lyricsTask.execute();
    }

    /**
     * A call made before onActivityCreated has created the adapter only prints the resulting
     * exception.
     */
    public void refreshAdapter() {
        try {
            this.pagerAdapter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute shows the placeholder on the UI thread, doInBackground reads the service and
     * the lyrics off it, and onPostExecute shows the panel or a not-found toast.
     */
    private final class LyricsLoadTask extends AsyncTask<Object, Object, Object> {
        protected final Object doInBackground(Object[] params) {
            return loadLyrics();
        }

        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if ((!isCancelled()) && (result != null) && (!getActivity().isFinishing())) {
                    String lyrics = String.valueOf(result);
                    // Text with one character or fewer keeps the placeholder, but the panel is
                    // still shown.
                    if ((lyrics != null) && (lyrics.length() > 1))
                        lyricsText.setText(String.valueOf(result));
                    getView().findViewById(R.id.lyrics_holder).setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            Fragment_player.this.lyricsText.setText(R.string.nolyric);
        }

        private String loadLyrics() {
            if (MainActivity.sService != null) {
                try {

                    // audioId is written here on the background thread and read later by the
                    // lyrics panel buttons.
                    audioId = MainActivity.sService.getAudioId();

                    return SangeethaSahayika.getLyrics(getActivity(), MainActivity.sService.getPath());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Provides one page per queue entry, each showing that entry's album cover. The count is
     * cached from the service and updated only by the constructor and by refresh.
     */
    private final class PlayerPagerAdapter extends PagerAdapter {
        private final Context context;
        int count = 0;

        public PlayerPagerAdapter(Context context) {
            this.context = context;
            try {
                this.count = MainActivity.sService.getQueueSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public final int getCount() {
            return this.count;
        }

        /**
         * With one page or none, POSITION_NONE makes notifyDataSetChanged destroy and rebuild the
         * pages; with more pages, the default result keeps the existing pages and their covers.
         */
        public final int getItemPosition(Object object) {
            if (this.count > 1)
                return super.getItemPosition(object);
            return POSITION_NONE;
        }

        /**
         * Resolves the song at this queue position to its album id; if the service is absent or
         * the lookup fails, the id stays -1, no image is requested, and the cover keeps its layout
         * default.
         */
        public final Object instantiateItem(ViewGroup container, final int position) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.row_vpager_item, null);
            ImageView albumArtView = view.findViewById(R.id.cover_pic);

            long albumId = -1;
            try {
                long songId = -1;
                if (MainActivity.sService != null)
                    songId = MainActivity.sService.getSongIdByPos(position);
                albumId = SangeethaSahayika.getAlbumIdFromSongId(getActivity(), songId
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (albumId != -1) {
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, albumArtView);
            }
            container.addView(view, 0);
            return view;
        }

        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The count is read again only when the service exists, but notifyDataSetChanged runs in
         * either case.
         */
        public void refresh() {
            try {
                if (MainActivity.sService != null) {
                    this.count = MainActivity.sService.getQueueSize();
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
