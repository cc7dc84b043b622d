/*
 * Runs the main screen of a music player, with three parts. A navigation drawer swaps tab
 * fragments into container_body. A sliding panel holds the full player only while it is expanded.
 * A toolbar carries search and, when Google Play Services are present, a cast button. onCreate
 * binds to the playback service, whose interface then sits in the static sService; most actions
 * read the current audio id from it and swallow any exception. currentTab is written by drawer
 * selections and the detail-fragment methods and read by the back key, which steps from details to
 * their parent tab, from other tabs to the library, and from the library exits only on a second
 * press within two seconds. Theme colours live in shared preferences and are reapplied when
 * EventBus posts "thmclr"; other EventBus strings refresh the now-playing view and the favourite
 * heart.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import aby.slidinguu.panel.SlidingUpPanelLayout;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.adsmob.colorpick.ColorPickerDialog;
import com.adsmob.colorpick.ColorPickerSwatch;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaKurippSahayam;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.equalizer.EqualizerActivity;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.extras.aobhelper;
import com.lorvonor.musicplayer.mp3.hd.player.extras.colorUtils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.connectionDetector;
import com.lorvonor.musicplayer.mp3.hd.player.sak.sak_det;
import com.lorvonor.musicplayer.mp3.hd.player.sak.sak_plst_det;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.sakalam_vid_details;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.shnebtn.ShineButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Act_Eventbus_compat implements SlidingUpPanelLayout.PanelSlideListener,
        ServiceConnection, View.OnClickListener, View.OnLongClickListener, SangeethaSahayika.Defs, FragmentDrawer.FragmentDrawerListener {
    /**
     * Used only by the slide-offset log in onPanelSlide.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so every instance and any class holding MainActivity.sService sees the same binder.
     * It is set in onServiceConnected and cleared in onServiceDisconnected. Code here either
     * checks it for null or calls it inside a try whose catch absorbs the failure.
     */
    public static IMediaPlaybackService sService = null;
    /**
     * Decides whether openSettings embeds the preferences fragment in container_body or starts
     * PreferencesActivity as a separate screen.
     */
    public static final boolean isApi11 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    /**
     * Not assigned in onCreate; updatePlayerButtons looks it up on first use.
     */
    private ImageView playPauseButton;
    private ImageView queueButton;
    private ImageView playerMenuButton;
    /**
     * Heart that shows whether the playing song is in the default playlist. onClick toggles
     * membership and updateFavButton redraws it.
     */
    private ShineButton favButton;
    private View nowPlayingView;

    private CastContext castContext;

    /**
     * Assigned only in onCreate, from the fragment restored under mainFragmentTag. Fragments added
     * later by replaceMainFragment do not update it, so onPause removes only that restored one
     * when finishing.
     */
    private Fragment mainFragment;
    private FragmentDrawer drawer;
    private SlidingUpPanelLayout slidingPanel;

    /**
     * Stays null when the permission check in onCreate fails, and onDestroy then skips unbinding.
     */
    private SangeethaSahayika.ServiceToken serviceToken;

    private SystemBarTintManager tintManager;

    /**
     * Read inside the runnable that replaceMainFragment posts, so callers must set it before
     * calling that method.
     */
    private String title;

    private SharedPreferences prefs;

    /**
     * Tab ids stored in currentTab. They differ from drawer positions: position 2 gives tab 4,
     * position 6 gives tab 5, and position 9 uses the literal 6. Settings uses the literal 3. A
     * currentTab of -1 matches no tab, so the first selectDrawerItem(0) always builds the library.
     */
    private final int LIBRARY_TAB = 0;
    private final int PLAYLIST_TAB = 4;
    private final int MP3_CUTTER_TAB = 5;
    private final int DETAIL_TAB = 7;
    private final int PLAYLIST_DETAIL_TAB = 8;
    private int currentTab = -1;
    /**
     * Set only in onCreate, and only read to decide whether onCreateOptionsMenu adds the media
     * route button.
     */
    private boolean castAvailable = false; // Google Play Services are needed

    /**
     * Registered in onResume and removed in onPause, so it only hears cast changes while the
     * activity is in front. Only CONNECTED is handled: it asks the service to start casting, and
     * all other states are ignored.
     */
    private final CastStateListener castStateListener = new CastStateListener() {
        @Override
        public final void onCastStateChanged(final int castState) {
            if (castState == CastState.CONNECTED) {
                if (sService != null) {
                    try {
                        sService.initCast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Opens the same queue screen as drawer position 3.
     */
    private final View.OnClickListener queueClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            startActivity(new Intent(MainActivity.this, Activity_queue.class));
        }
    };

    /**
     * Tapping the mini now-playing bar expands the panel, and onPanelExpanded then adds the player
     * fragment. When the panel is already expanded, anchored or hidden, the tap does nothing.
     */
    private final View.OnClickListener nowPlayingClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            if (slidingPanel != null && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }
    };

    /**
     * Shows the overflow menu of the expanded player. Each chosen row acts on whatever song the
     * service reports as current at the moment of the tap.
     */
    private final View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            // Row order is the contract with the switch below. Position 0 is cut and 12 is more
            // from album, so adding or moving a label means renumbering the cases.
            String[] entries = new String[]{
                    getResources().getString(R.string.cut),
                    getResources().getString(R.string.addtoplaylist),
                    getResources().getString(R.string.clearplaylist),
                    getResources().getString(R.string.delete),
                    getResources().getString(R.string.editag),
                    getResources().getString(R.string.albumart),
                    getResources().getString(R.string.send),
                    getResources().getString(R.string.setasringtone),
                    getResources().getString(R.string.details),
                    getResources().getString(R.string.search_hint),
                    getResources().getString(R.string.lyrics),
                    getResources().getString(R.string.morearti),
                    getResources().getString(R.string.morealbu),
            };


            animatedPopUp popup = new animatedPopUp(MainActivity.this, v, entries);
            popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public final void onPopUpClicked(final View view, final int position) {
                    // With no service bound, every row is ignored, including lyrics (case 10),
                    // which does not call the service.
                    if (sService != null) {
                        switch (position) {
                            case 0:
                                try {
                                    SangeethaSahayika.cutSong(MainActivity.this, sService.getAudioId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 1:
                                try {
                                    // The id is read before posting, so the song added is the one
                                    // playing at tap time, even if the track changes before the
                                    // posted runnable runs.
                                    final long[] arraySong = {sService.getAudioId()};
                                    // Posted to the main looper so the playlist chooser starts
                                    // after the popup's click callback has returned.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            SangeethaSahayika.addToPlaylist(MainActivity.this, arraySong);
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                try {
                                    // Clearing the queue is likewise deferred until after the
                                    // popup callback returns.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            SangeethaSahayika.clearQueue();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 3:
                                try {
                                    // A one-element array, so only the current song is passed for
                                    // deletion.
                                    final long[] songIdtoDelete = {sService.getAudioId()};
                                    SangeethaSahayika.deleteByIds(MainActivity.this, songIdtoDelete, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 4:
                                try {
                                    long[] ids = {sService.getAudioId()};
                                    Bundle bundle = new Bundle();
                                    // Both editors read the ids from the "items" long array, here
                                    // holding just the current song.
                                    bundle.putLongArray("items", ids);
                                    Intent intent = new Intent();
                                    intent.setClass(MainActivity.this, Activity_EditTag.class);
                                    intent.putExtras(bundle);
                                    MainActivity.this.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 5:
                                try {
                                    long[] ids = {sService.getAudioId()};
                                    Bundle bundle = new Bundle();
                                    bundle.putLongArray("items", ids);
                                    Intent intent = new Intent();
                                    intent.setClass(MainActivity.this, Activity_edit_albumart.class);
                                    intent.putExtras(bundle);
                                    // Request code 112 is matched in onActivityResult, which
                                    // refreshes the player's adapter when the editor returns
                                    // RESULT_OK.
                                    startActivityForResult(intent, 112);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 6:
                                try {
                                    String currentPath = sService.getPath();
                                    String filePath = SangeethaSahayika.getExactPath(MainActivity.this, currentPath);
                                    if (filePath != "") {
                                        // The resolved path is checked on disk. Only an existing
                                        // file is offered to ACTION_SEND as a file Uri; a missing
                                        // one produces the file-not-found toast instead.
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            i.setType("audio/*");
                                            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                            MainActivity.this.startActivity(Intent.createChooser(i, getResources().getString(R.string.send)));
                                        } else {
                                            Toast.makeText(MainActivity.this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 7:
                                try {
                                    SangeethaSahayika.setRingtone(MainActivity.this, sService.getAudioId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 8:
                                try {
                                    SangeethaSahayika.getDetailsFromId(MainActivity.this, sService.getAudioId(), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 9:
                                try {
                                    SangeethaSahayika.songThirayukaIntentil(MainActivity.this, sService.getAudioId(), 103);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 10:
                                try {
                                    // onPanelExpanded adds the fragment in player_holder and
                                    // onPanelCollapsed removes it, so lyrics are read only while
                                    // the full player is showing. The cast sits in its own try, so
                                    // a fragment of another type only logs.
                                    Fragment playerFrag = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.player_holder);
                                    if (playerFrag != null) {
                                        try {
                                            ((Fragment_player) playerFrag).readLyrics();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 11:
                                try {
                                    // Codes 100 and 101 go with the "more from artist" and "more
                                    // from album" labels at positions 11 and 12.
                                    SangeethaSahayika.showMoreFromArtistAlbum(MainActivity.this, sService.getAudioId(), 100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 12:
                                try {
                                    SangeethaSahayika.showMoreFromArtistAlbum(MainActivity.this, sService.getAudioId(), 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            });
            popup.showPopUp();
        }
    };

    /**
     * Main tab fragments are tagged frMain so onCreate can identify them after recreation. Detail
     * fragments use frSub and always go on the back stack.
     */
    private final String mainFragmentTag = "frMain";
    private final String subFragmentTag = "frSub";
    /**
     * Becomes true only after the first delayed now-playing refresh that follows the service
     * connecting. From then on onResume repeats that refresh.
     */
    private boolean nowPlayingPending = false;
    /**
     * Limits the rating dialog to one attempt per activity instance, however many times back is
     * pressed on the library.
     */
    private boolean ratingShown = false;
    /**
     * True for 2000 ms after a back press on the library tab. A second press inside that window
     * finishes the activity.
     */
    boolean exitPending = false;

    /**
     * Marks a first RESULT_CANCELED from the system equalizer. It is cleared 1200 ms later unless
     * the activity is finishing.
     */
    boolean systemEqRetried = false;


    /**
     * Does nothing below Gingerbread. With the system-equalizer preference on, it opens the
     * platform effect panel when one resolves and otherwise the in-app EqualizerActivity. Any
     * exception on that path, such as a null sService, also falls back to the in-app screen.
     */
    private void openEqualizer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // try opening the system equalizer instead of our own one
            if (prefs.getBoolean(getString(R.string.key_systemeq), false)) {
                try {
                    Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    if (getPackageManager().resolveActivity(i, 0) != null) {
                        i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                        // The service's audio session id binds the system panel to the audio
                        // actually playing.
                        i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sService.getAudioSessionId());
                        // Request code 234 is checked in onActivityResult to detect repeated
                        // cancels.
                        startActivityForResult(i, 234);
                    } else {
                        startActivity(new Intent(this, EqualizerActivity.class));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(new Intent(this, EqualizerActivity.class));
                }

            } else {
                startActivity(new Intent(this, EqualizerActivity.class));
            }
        }
    }

    /**
     * Collapses the player first. On API 11 and up it puts the preferences fragment into
     * container_body through the framework FragmentManager and records tab 3, so a second call
     * does not replace it again. Older devices get a separate activity instead. The drawer is
     * closed in either case.
     */
    private void openSettings() {
        collapsePanelIfExpanded();
        if (isApi11) {
            if (currentTab != 3) {
                // The framework manager is used here, not the support one. replaceMainFragment
                // later looks this fragment up there and removes it when another tab is chosen.
                getFragmentManager().beginTransaction().replace(R.id.container_body, new PreferencesActivity.PrefsFragment()).commit();
                getSupportActionBar().setTitle(getResources().getString(R.string.settings));
                currentTab = 3;
            }
        } else {
            startActivity(new Intent(this, PreferencesActivity.class));
        }
        drawer.closeDrawer();
    }

    /**
     * Maps a drawer position to an action. Positions 0, 2, 6 and 9 build a fragment only when that
     * tab is not already showing. Every other position launches an activity, dialog or recording
     * and leaves frag null, so the call at the end only collapses the panel. Example: picking
     * position 2 while currentTab is 4 leaves frag null and nothing is reloaded.
     */
    private void selectDrawerItem(int position) {
        Fragment frag = null;
        switch (position) {
            case 0:
                if (currentTab != LIBRARY_TAB) {
                    frag = new Fragment_library();
                    title = getString(R.string.library);
                    currentTab = LIBRARY_TAB;
                }
                break;

            case 1:
                openEqualizer();
                break;

            case 2:
                if (currentTab != PLAYLIST_TAB) {
                    frag = new Fragment_playlist();
                    title = getString(R.string.playlist);
                    currentTab = PLAYLIST_TAB;
                }
                break;

            case 3:
                startActivity(new Intent(MainActivity.this, Activity_queue.class));
                break;

            case 4:
                try {
                    // Act_vandi opens only when a service is bound and reports a non-empty queue.
                    // Otherwise the empty-queue toast shows. A RemoteException from the binder
                    // call is logged.
                    if (sService != null && sService.getQueueSize() > 0) {
                        Intent intent = new Intent(MainActivity.this, Act_vandi.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.emptyqu), Toast.LENGTH_SHORT).show();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;

            case 5:
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment_timer timerDialog = new Fragment_timer();
                timerDialog.show(fragmentManager, "");
                // Returns early, so opening the timer dialog skips replaceMainFragment and leaves
                // the panel as it is.
                return;

            case 6:
                if (currentTab != MP3_CUTTER_TAB) {
                    frag = new Fragment_mp3cutter();
                    title = getString(R.string.mp3cutter);
                    currentTab = MP3_CUTTER_TAB;
                }
                break;

            case 7:
                showColorPicker();
                break;

            case 8:
                // Recording starts only when the recording-permission check returns true.
                if (abyutils.checkRecPermissionMarshmallow(MainActivity.this)) {
                    SangeethaSahayika.startRecord(this);
                }
                break;

            case 9:
                if (currentTab != 6) {
                    frag = new Fragment_orupole();
                    title = getString(R.string.duplicate);
                    currentTab = 6;
                }
                break;

            case 10:
                openSettings();
                break;

            case 11:
                startActivity(new Intent(MainActivity.this, acti_rmv_ads.class));
                break;

            default:
                break;
        }
        // Runs for every position except 5. With a null frag it only collapses the panel.
        replaceMainFragment(frag);
    }

    /**
     * Collapses the player, then posts the swap to the main looper, and skips it if the activity
     * is finishing. A null fragment means only the collapse happens.
     */
    private void replaceMainFragment(final Fragment frag) {
        collapsePanelIfExpanded();
        if (frag != null) {
            // Because of the post, the swap and the title change happen after the caller returns.
            // currentTab has already been updated by then.
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    if (!isFinishing()) {
                        try {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            // No back-stack entry is added. Back navigation between tabs comes
                            // from currentTab in onKeyDown, not from the fragment manager.
                            transaction.replace(R.id.container_body, frag, mainFragmentTag);
                            transaction.commit();
                            // The settings (openSettings) sit in the same container under the
                            // framework FragmentManager, which the replace above does not reach.
                            android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.container_body);
                            if (settings != null) {
                                getFragmentManager().beginTransaction().remove(settings).commit();
                            }
                            // Uses the title field as it stands when this runnable runs.
                            getSupportActionBar().setTitle(title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    /**
     * Only does work while the panel is expanded and a service is bound. The default playlist is
     * looked up by name. A result of -1 (no such playlist) leaves the heart unchanged, whatever
     * song is playing. The image and the checked state are always set together.
     */
    private void updateFavButton() {
        if (slidingPanel != null && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            if (sService != null) {
                try {
                    ContentResolver resolver = getContentResolver();
                    long favPlaylistId = SangeethaKurippSahayam.getPlaylist(resolver, abyutils.getDefaultPlayList(MainActivity.this));

                    if (favPlaylistId != -1) {
                        if (SangeethaKurippSahayam.checkSongOnPlaylist(MainActivity.this, sService.getAudioId(), favPlaylistId)) {
                            favButton.setImageResource(R.drawable.heart_on);
                            favButton.setChecked(true);
                        } else {
                            favButton.setImageResource(R.drawable.heart);
                            favButton.setChecked(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the colour picker with the saved primary colour, falling back to colorPrimary,
     * preselected. It is skipped if the activity is finishing.
     */
    private void showColorPicker() {
        if (!isFinishing()) {
            try {
                int themeColor = prefs.getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.theme, getResources().getIntArray(R.array.colorsarray), themeColor, 5, 2);
                dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                    @Override
                    public final void onColorSelected(final int color) {
                        // Saves the primary colour and derives a secondary one. Black combined
                        // with the black theme gives white; any other combination gives the
                        // primary lightened by 0.2.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(getString(R.string.key_primarycolor), color);
                        MyApplication.setPrimaryColor(color);
                        if (color == Color.BLACK && prefs.getBoolean(abyutils.key_black_theme, false)) {
                            editor.putInt(getString(R.string.key_secondarycolor), Color.WHITE);
                            MyApplication.setSecondaryColor(Color.WHITE);
                        } else {
                            editor.putInt(getString(R.string.key_secondarycolor), colorUtils.lighten(color, 0.2));
                            MyApplication.setSecondaryColor(colorUtils.lighten(color, 0.2));
                        }
                        // Preferences are written before the event is posted, because
                        // applyThemeColors reads both colours back from prefs rather than from
                        // MyApplication.
                        editor.commit();
                        // onMessageEvent routes "thmclr" to applyThemeColors, so the new colours
                        // reach this activity and any other subscriber to that string.
                        EventBus.getDefault().post("thmclr");
                    }
                });
                dialog.show(getSupportFragmentManager(), "some_tag");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only when it actually moved the panel from EXPANDED to COLLAPSED. Callers here
     * ignore the result.
     */
    private boolean collapsePanelIfExpanded() {
        boolean collapsed = false;
        if (slidingPanel != null && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            collapsed = true;
        }
        return collapsed;

    }

    /**
     * The expanded state shows heart, queue and menu and hides play/pause. Every other panel
     * state, including anchored or hidden, counts as collapsed and shows the reverse. With no
     * slidingPanel, because onCreate stopped at the permission check, nothing happens.
     */
    private void updatePlayerButtons() {
        if (slidingPanel != null) {
            boolean expanded = (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
            // Fetched lazily here because onCreate never assigns it.
            if (playPauseButton == null) {
                playPauseButton = findViewById(R.id.menu_playpause);
            }
            if (expanded) {
                favButton.setVisibility(View.VISIBLE);
                queueButton.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.GONE);
                playerMenuButton.setVisibility(View.VISIBLE);
            } else {
                favButton.setVisibility(View.GONE);
                queueButton.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                playerMenuButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rereads both theme colours from preferences and pushes them to MyApplication, the action
     * bar, the status-bar tint (primary darkened by 0.2), the player buttons and the drawer icon
     * background. Called from onCreate and again on each "thmclr" event.
     */
    private void applyThemeColors() {
        Log.d("ABC_Log:", "MainActivity_G");
        int themeColor = prefs.getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
        // The secondary colour also falls back to colorPrimary when no value has been saved.
        int secThemeColor = prefs.getInt(getString(R.string.key_secondarycolor), ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
        MyApplication.setPrimaryColor(themeColor);
        MyApplication.setSecondaryColor(secThemeColor);
        ColorDrawable colorDrawable = new ColorDrawable(themeColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        if (tintManager != null) {
            tintManager.setTintColor(colorUtils.darken(themeColor, 0.2));
        }

        // playerMenuButton stands guard for all three buttons, since onCreate assigns them
        // together before this runs.
        if (playerMenuButton != null) {
            favButton.setColorFilter(secThemeColor);
            queueButton.setColorFilter(secThemeColor);
            playerMenuButton.setColorFilter(secThemeColor);
        }

        if (drawer != null) {
            drawer.setIconBg(themeColor);

        }

        // The null check makes the now-playing click listener register only once, on the first
        // call.
        if (nowPlayingView == null) {
            nowPlayingView = findViewById(R.id.nowplaying);
            nowPlayingView.setOnClickListener(nowPlayingClickListener);
        }

    }

    /**
     * Ignores a null bucket. If a video-detail fragment is already in container_body, no new one
     * is pushed and the new bucket is not passed to it. Either way the tab becomes DETAIL_TAB, so
     * back returns to the library.
     */
    public void fillDetailVideodata(String bucketname) {
        if (bucketname != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.container_body);
            // Any other fragment is replaced by a fresh detail fragment carrying the bucket name
            // as "bucketname".
            if (fragment == null || !(fragment instanceof sakalam_vid_details)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Bundle args = new Bundle();
                args.putString("bucketname", bucketname);
                sakalam_vid_details frag = new sakalam_vid_details();
                frag.setArguments(args);
                transaction.replace(R.id.container_body, frag, subFragmentTag);
                // The back-stack entry lets super.onKeyDown pop this detail off again, after
                // onKeyDown has reset currentTab.
                transaction.addToBackStack("detailfrag");
                transaction.commit();
            }
            currentTab = DETAIL_TAB;
        }
    }

    /**
     * Reuses a showing sak_det by calling loadData, or else pushes a new one with the bucket and
     * type as arguments. isVideo decides where back leads: DETAIL_TAB returns to the library,
     * PLAYLIST_DETAIL_TAB to playlists. Any exception is logged and currentTab is left unchanged.
     */
    public void fillDetaildata(String bucketname, int type, boolean isVideo) {
        try {
            if (bucketname != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.container_body);
                if (fragment != null && fragment instanceof sak_det) {
                    ((sak_det) fragment).loadData(bucketname, type);
                } else {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Bundle args = new Bundle();
                    args.putString("bucketname", bucketname);
                    args.putInt("type", type);
                    sak_det frag = new sak_det();
                    frag.setArguments(args);
                    transaction.replace(R.id.container_body, frag, subFragmentTag);
                    transaction.addToBackStack("detailfrag");
                    transaction.commit();
                }
                // Example: a call with isVideo false sets PLAYLIST_DETAIL_TAB. The next back press
                // then sets PLAYLIST_TAB and lets the back stack pop the detail.
                if (isVideo) {
                    currentTab = DETAIL_TAB;
                } else {
                    currentTab = PLAYLIST_DETAIL_TAB;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the shared static binder, which is null until the service connects.
     */
    public IMediaPlaybackService getService() {
        return sService;
    }

    /**
     * Handles two request codes. 112 refreshes the player fragment after a successful album-art
     * edit. 234 tracks cancels from the system equalizer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 112) {  // edit albumart
            if (resultCode == RESULT_OK) {
                Fragment playerFrag = this.getSupportFragmentManager().findFragmentById(R.id.player_holder);
                if (playerFrag != null) {
                    try {
                        ((Fragment_player) playerFrag).refreshAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 234) { // system equalizer
            // Example: a cancel at 0 ms sets systemEqRetried; a second cancel at 800 ms shows
            // eq_error and turns the system equalizer off; a cancel at 1500 ms counts as a first
            // one again.
            if (resultCode == RESULT_CANCELED) {
                // A second cancel within the window writes false to the system-equalizer
                // preference key.
                if (systemEqRetried) {
                    Toast.makeText(this, R.string.eq_error, Toast.LENGTH_LONG).show();
                    if (prefs != null) {
                        prefs.edit().putBoolean(abyutils.key_systemeq, false).apply();
                    }
                } else {
                    // The first cancel only arms the flag. The 1200 ms reset is skipped if the
                    // activity is finishing by then.
                    systemEqRetried = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (!isFinishing()) {
                                systemEqRetried = false;
                            }
                        }
                    }, 1200);
                }
            }
        }

    }

    /**
     * Only the heart is wired to this listener. A click adds the playing song to the default
     * playlist or removes it, creating the playlist first if the name lookup returns -1. The heart
     * is then redrawn from the playlist's new contents.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_fav:
                if (sService != null) {
                    try {
                        ContentResolver resolver = getContentResolver();
                        long favPlaylistId = SangeethaKurippSahayam.getPlaylist(resolver, abyutils.getDefaultPlayList(MainActivity.this));
                        // A missing default playlist is created here, so the first heart tap on a
                        // fresh install adds the song and does not fail the lookup.
                        if (favPlaylistId == -1) {
                            favPlaylistId = SangeethaKurippSahayam.createPlaylist(resolver, abyutils.getDefaultPlayList(MainActivity.this));
                        }
                        // Membership decides the direction: a song already in the playlist is
                        // removed, any other song is added.
                        if (SangeethaKurippSahayam.checkSongOnPlaylist(MainActivity.this, sService.getAudioId(), favPlaylistId)) {
                            SangeethaKurippSahayam.removeFromPlaylist(resolver, (int) sService.getAudioId(), favPlaylistId);
                        } else {
                            SangeethaKurippSahayam.addToPlaylist(this, new long[]{sService.getAudioId()}, favPlaylistId);
                        }
                        updateFavButton();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

        }
    }

    /**
     * On configuration changes it repeats the same aobhelper call that onCreate makes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        aobhelper.parasyamKanikkuka(MainActivity.this);
    }

    /**
     * If the permission check fails, this stops after super.onCreate. There is then no layout and
     * no service binding, and the view fields stay null, which the null checks elsewhere allow
     * for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        Log.d("ABC_Log:", "MainActivity");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The black theme is applied before super.onCreate and setContentView, because a theme set
        // after the views are inflated does not style them.
        if (prefs.getBoolean(abyutils.key_black_theme, false)) {
            Log.d("ABC_Log:", "MainActivity_2");
            setTheme(R.style.BlackTheme);
        }

        super.onCreate(savedInstanceState);
        // All setup below depends on this returning true.
        if (abyutils.checkPermissionMarshmallow(MainActivity.this)) {
            Log.d("ABC_Log:", "MainActivity_3");
            // Binding is asynchronous. sService stays null for the rest of onCreate and is filled
            // in later by onServiceConnected.
            serviceToken = SangeethaSahayika.bindToService(this, this);
            setContentView(R.layout.activity_main);
            playerMenuButton = findViewById(R.id.player_menu);
            favButton = findViewById(R.id.img_fav);
            title = getResources().getString(R.string.app_name);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // The drawer fragment comes from the layout. setUp links it to the DrawerLayout and
            // the toolbar's toggle.
            drawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            drawer.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar);
            slidingPanel = findViewById(R.id.sliding_layout);
            queueButton = findViewById(R.id.img_queue);
            queueButton.setOnClickListener(queueClickListener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // On KitKat and up the status bar is made translucent and tinted. The content
                    // root is then padded by the bar insets, keeping the left inset at 0, so the
                    // views do not sit under the system bars.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    tintManager = new SystemBarTintManager(this);
                    tintManager.setStatusBarTintEnabled(true);
                    tintManager.setNavigationBarTintEnabled(true);

                    SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

                    this.findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after the action bar, tint manager, buttons and drawer are assigned, because it
            // colours each of them.
            applyThemeColors();

            // Restored state with a detail on the back stack forces DETAIL_TAB below, overriding
            // the tab worked out from the restored main fragment. The first back press after
            // recreation then pops that detail.
            boolean fillDetail = savedInstanceState != null && getSupportFragmentManager().getBackStackEntryCount() > 0;

            // After recreation, the fragment tagged frMain tells which tab was showing. A library,
            // playlist or cutter fragment keeps its tab. Anything else, such as the duplicates
            // fragment, or no fragment at all, is replaced by the library. With currentTab still
            // -1, selectDrawerItem(0) always builds it.
            mainFragment = getSupportFragmentManager().findFragmentByTag(mainFragmentTag);
            if (mainFragment != null) {
                if (mainFragment instanceof Fragment_library) {
                    currentTab = LIBRARY_TAB;
                } else if (mainFragment instanceof Fragment_playlist) {
                    currentTab = PLAYLIST_TAB;
                } else if (mainFragment instanceof Fragment_mp3cutter) {
                    currentTab = MP3_CUTTER_TAB;
                } else {
                    selectDrawerItem(0);
                }
            } else {
                selectDrawerItem(0);
            }

            // restored from saved state: treat as detail tab
            if (fillDetail) {
                currentTab = DETAIL_TAB;
            }
            aobhelper.parasyamKanikkuka(MainActivity.this);
            // castAvailable is set before getSharedInstance, so it stays true even if that call
            // throws. castContext then stays null, and onResume and onPause skip the listener.
            if (abyutils.isGooglePlayServicesAvailable(this, false)) {
                try {
                    castAvailable = true;
                    castContext = CastContext.getSharedInstance(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The listeners, rating setup and first-run work run 500 ms later. Until then, taps on
            // the heart and the player menu have no effect.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Skipped when the activity is finishing. The playerMenuButton check also
                    // skips it when the layout has no menu button.
                    if (!isFinishing()) {
                        if (playerMenuButton != null) {
                            playerMenuButton.setOnClickListener(popupClickListener);
                            favButton.setOnClickListener(MainActivity.this);
                            favButton.setOnLongClickListener(MainActivity.this);
                            slidingPanel.setPanelSlideListener(MainActivity.this);
                            drawer.setDrawerListener(MainActivity.this);
                            // Configures the rating library with zero install days and zero
                            // launches; monitor() records this launch. The dialog itself is only
                            // requested from the back-key path.
                            AppRate.with(MainActivity.this).setInstallDays(0).setLaunchTimes(0).setRemindInterval(2).
                                    setShowLaterButton(false).setDebug(false)
                                    .setOnClickButtonListener(new OnClickButtonListener() {    // callback listener.

                                        @Override
                                        public final void onClickButton(int which) {
                                        }
                                    }).monitor();
                            if (!SangeethaSahayika.applicationSathyamano(MainActivity.this)) {
                            }
                            // The "firsttime" flag defaults to true, so the colour picker and the
                            // launcher shortcut appear only on the first run that reaches this
                            // point. The flag is then written false.
                            if (prefs.getBoolean("firsttime", true)) {
                                showColorPicker();
                                try {
                                    Intent shortcutIntent = new Intent(
                                            "com.android.launcher.action.INSTALL_SHORTCUT");
                                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
                                    Parcelable icon = Intent.ShortcutIconResource.fromContext(
                                            getApplicationContext(), R.drawable.ic_launcher);
                                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), MainActivity.class));
                                    // The "duplicate" extra set to false asks the launcher not to
                                    // add a second shortcut if one already exists.
                                    shortcutIntent.putExtra("duplicate", false);
                                    sendBroadcast(shortcutIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                prefs.edit().putBoolean("firsttime", false).apply();
                            }
                        }
                    }

                }
            }, 500);
        }
    }

    /**
     * Adds the cast button only when castAvailable is true. It then connects the search view to
     * this activity's searchable configuration. Failures in either part are logged and the menu is
     * still shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        try {
            if (castAvailable) {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prepare Search MenuItem (Searchable)
        try {
            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            final MenuItem menuItem = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            // A tapped suggestion is routed through handleSearchClick using its intent-data
            // column. Returning true stops the default suggestion launch, and clearFocus drops the
            // input focus. Selecting a suggestion without tapping keeps the default behaviour.
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public final boolean onSuggestionClick(int position) {
                    CursorAdapter selectedView = searchView.getSuggestionsAdapter();
                    Cursor cursor = (Cursor) selectedView.getItem(position);
                    String uriString = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
                    SangeethaSahayika.handleSearchClick(uriString, MainActivity.this);
                    searchView.clearFocus();

                    return true;
                }

                @Override
                public final boolean onSuggestionSelect(int position) {
                    return false;
                }
            });
            // Links the search view to the searchable settings declared for this activity's
            // component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Unbinds only when onCreate actually bound, which is when serviceToken is non-null.
     */
    @Override
    public void onDestroy() {
        if (serviceToken != null) {
            SangeethaSahayika.unbindFromService(serviceToken);
        }
        super.onDestroy();
    }

    /**
     * Runs the selection 300 ms after the drawer callback instead of inside it.
     */
    @Override
    public void onDrawerItemSelected(View view, final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                selectDrawerItem(position);
            }
        }, 300);

    }

    @Override
    public void onDrawerMenuOpened() {

    }

    /**
     * Back is handled in this order. An open drawer is closed. A detail tab resets currentTab and
     * lets super pop the back stack. Any other non-library tab, settings included, is swapped for
     * the library. On the library itself, two presses within 2000 ms finish the activity. Other
     * keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                boolean handled = false;
                if (drawer != null && drawer.isDrawerOpen()) {
                    drawer.closeDrawer();
                    handled = true;
                }
                if (handled) {
                    return true;
                } else if (currentTab == DETAIL_TAB) {
                    currentTab = LIBRARY_TAB;
                    return super.onKeyDown(keyCode, event);
                } else if (currentTab == PLAYLIST_DETAIL_TAB) {
                    currentTab = PLAYLIST_TAB;
                    return super.onKeyDown(keyCode, event);
                } else if (currentTab != LIBRARY_TAB) {
                    title = getString(R.string.library);
                    replaceMainFragment(new Fragment_library());
                    currentTab = LIBRARY_TAB;
                    return true;
                } else {
                    // Example: a press at 0 ms arms exitPending, a press at 1500 ms finishes, and
                    // a press at 2500 ms would only arm it again.
                    if (exitPending) {
                        finish();
                    } else {
                        connectionDetector connection = new connectionDetector(MainActivity.this);
                        // The rating dialog is tried only when a connection is present and not yet
                        // tried by this instance. The rating view takes the current primary colour
                        // as its background.
                        if (connection.isConnectingToInternet()) {
                            if (!ratingShown) {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View dialogView = inflater.inflate(R.layout.ask_rating, null);
                                dialogView.setBackgroundColor(MyApplication.getPrimaryColor());
                                AppRate.with(MainActivity.this).setView(dialogView).monitor();
                                AppRate.showRateDialogIfMeetsConditions(MainActivity.this);
                                ratingShown = true;
                            }
                        }
                        // Arming always returns true, so the first press never leaves the screen.
                        exitPending = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                exitPending = false;
                            }
                        }, 2000);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the back handling falls through to the default back behaviour.
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * A long press on the heart hands the choice of default playlist to SangeethaKurippSahayam.
     * Any other view returns false.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.img_fav:
                SangeethaKurippSahayam.selectDefaultPlaylist(MainActivity.this);
                // Consumed, so the press does not also toggle the song in favourites as a click.
                return true;
        }
        return false;
    }

    /**
     * Receives plain string events on the main thread. Metadata and play-state changes refresh
     * now-playing and the heart. A queue change refreshes only the heart. Fragment_player's hide
     * action collapses the panel. "thmclr" reapplies theme colours. Other strings and null are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String action) {
        if (action != null) {
            if (action.equals("com.android.music.metachanged_aby") || action.equals("com.android.music.playstatechanged_aby")) {
                SangeethaSahayika.updateNowPlaying(MainActivity.this);
                updateFavButton();
            } else if (action.equals("com.android.music.queuechanged")) {
                updateFavButton();
            } else if (action.equals(Fragment_player.HIDE_SLIDING_PANEL)) {
                collapsePanelIfExpanded();
            } else if (action.equals("thmclr")) {
                applyThemeColors();
            }

        }
    }

    /**
     * Home finishes the activity. Search returns true so its expandable view handles itself.
     * Settings and equalizer reuse the drawer's helpers. Items not listed here go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_search:
                return true;
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.action_equalizer:
                openEqualizer();
                return true;
            case R.id.action_shuffle:
                // Shuffle fetches every song, starts playback at a random index, and refreshes the
                // player fragment if one is showing. A null song list does nothing.
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        long list[] = SangeethaSahayika.getAllSongs(MainActivity.this);
                        if (list != null) {
                            // abyutils.randInt picks the starting position from the full list
                            // length.
                            SangeethaSahayika.playAll(MainActivity.this, list, abyutils.randInt(list.length));
                            Fragment playerFrag = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.player_holder);
                            if (playerFrag != null) {
                                ((Fragment_player) playerFrag).refreshAdapter();
                            }
                        }
                    }
                });

                return true;
            case R.id.action_shareapp:
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // The package name is appended so the shared text points at this app's own
                    // store page. Errors from the chooser are ignored.
                    share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());

                    startActivity(Intent.createChooser(share, getString(R.string.shareapp)));
                } catch (Exception e) {

                }
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelAnchored(View panel) {

    }

    /**
     * Removing the player fragment on collapse means it exists only while the panel is expanded,
     * which the lyrics and album-art paths rely on. The buttons and the mini now-playing view are
     * updated as well.
     */
    @Override
    public void onPanelCollapsed(View panel) {
        try {
            updatePlayerButtons();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.player_holder);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // This removal pairs with the add in onPanelExpanded, so repeated expand and
                // collapse cycles never stack players.
                transaction.remove(fragment);
                transaction.commit();
            }
            SangeethaSahayika.updateNowPlaying(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a new player fragment only when player_holder is empty or holds another type, then
     * refreshes the buttons, the heart and now-playing.
     */
    @Override
    public void onPanelExpanded(View panel) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.player_holder);
            // The type check keeps an existing player instead of adding a second one.
            if (fragment == null || !(fragment instanceof Fragment_player)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                fragment = new Fragment_player();
                transaction.add(R.id.player_holder, fragment); // using add instead of replace
                transaction.commit();
            }
            updatePlayerButtons();
            updateFavButton();
            SangeethaSahayika.updateNowPlaying(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPanelHidden(View panel) {

    }

    /**
     * Called for every slide step, so this logs once per movement frame.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        Log.i(TAG, "onPanelSlide, offset " + slideOffset);
    }

    /**
     * Removes the cast listener that onResume added, so one is registered only while resumed.
     */
    @Override
    public void onPause() {
        try {
            if (castContext != null) {
                castContext.removeCastStateListener(castStateListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On finish, only the restored main fragment is removed; a fragment added later through
        // replaceMainFragment is not touched here.
        if (isFinishing()) {
            if (mainFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(mainFragment).commit();
            }
        }
        super.onPause();
    }

    /**
     * Refreshes the player buttons and heart on each return, and re-registers the cast listener
     * removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refreshes now-playing only after the first delayed refresh from onServiceConnected has
        // run.
        if (sService != null && nowPlayingPending) {
            SangeethaSahayika.updateNowPlaying(MainActivity.this);
        }
        updatePlayerButtons();
        updateFavButton();
        try {
            if (castContext != null) {
                castContext.addCastStateListener(castStateListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the binder in the shared static. The heart refreshes at once, but the now-playing
     * refresh waits 700 ms and is skipped if the activity is finishing.
     */
    @Override
    public void onServiceConnected(ComponentName classname, IBinder obj) {
        sService = IMediaPlaybackService.Stub.asInterface(obj);
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (!isFinishing()) {
                    SangeethaSahayika.updateNowPlaying(MainActivity.this);
                    // Setting this after the first refresh lets onResume repeat it on later
                    // returns.
                    nowPlayingPending = true;
                }
            }
        }, 700);

        // Does nothing unless the panel is already expanded, because of the check in
        // updateFavButton.
        updateFavButton();
    }

    /**
     * Losing the service clears the static binder and closes the activity, since most actions here
     * need it.
     */
    @Override
    public void onServiceDisconnected(ComponentName classname) {
        sService = null;
        finish();
    }

    /**
     * Reuses a showing playlist-detail fragment by changing its id, or otherwise pushes a new one
     * on the back stack. Either way currentTab becomes PLAYLIST_DETAIL_TAB, so back returns to
     * playlists.
     */
    public void setPlayListDetails(long playlistId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container_body);
        if (fragment != null && fragment instanceof sak_plst_det) {
            ((sak_plst_det) fragment).changePlayListId(playlistId);
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = new sak_plst_det();
            Bundle bundle = new Bundle();
            bundle.putLong("playlistId", playlistId);
            fragment.setArguments(bundle);
            transaction.replace(R.id.container_body, fragment, subFragmentTag);
            transaction.addToBackStack("playlistfrag");
            transaction.commit();
            // Runs the commit at once, so the new fragment is attached before this method returns,
            // unlike the other detail methods.
            fragmentManager.executePendingTransactions();
        }
        currentTab = PLAYLIST_DETAIL_TAB;
    }
}
