/*
 * Static helpers for a music player: preference and intent key names, image-loader display
 * options, storage-path and permission checks, unit conversions, layout helpers and audio tag
 * writing. Most methods stand alone and share no mutable state. The storage and record permission
 * checks start a permission activity and finish the caller when access is missing, so a false
 * result means the caller is ending. updateMusicMetadata reads a file with jaudiotagger, writes
 * either artwork or text fields, commits, then clears cached artwork and triggers a rescan. Many
 * methods catch exceptions and return false or null instead of throwing.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ArtworkUtils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.MusicMetaData;
import com.lorvonor.musicplayer.mp3.hd.player.start.Activity_permission;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;

import java.io.File;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;

public class abyutils {

    /**
     * Read once when the class loads; canWrite treats any path starting with this prefix as
     * writable.
     */
    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    public static final String bucketname = "bucketname";
    public static final String isvideo = "isvideo";
    public static final String wearmsg = "msg";

    //for album and artist sort
    public static final String albumsort = "key_albumsort";
    public static final String songsort = "key_songsort";
    public static final String sortdetails = "sortpref";
    public static final String artistsort = "key_artistsort";
    public static final String Scrobble = "key_scrobble";
    public static final String Broadcast = "key_broadcast";
    public static final String playlistId = "playlistId";
    public static final String COLORPICK = "key_primarycolor";

    public static final String time_out = "time_oute";
    public static final String timeout_basedOnTrack = "timeout_based_track";
    public static final String timeout_enabled = "timeout_enabled";
    public static final String showadinopenwith = "showadinopenwith";
    public static final String searchString = "srchstrng";
    public static final String key_vid_list = "key_vid_list";
    public static final String key_black_theme = "key_blk_thme";
    public static final String key_systemeq = "key_systemeq";

    /**
     * Preference key read by getDefaultPlayList; changing the value orphans a playlist name
     * already saved under the old key.
     */
    public static final String key_def_prefs = "key_def_prefs";
    public static final String visualcolor = "viscolor";//this represents the color for visualization
    public static final String recordfile = "key_recordfile";
    public static final String key_excluded_dirs = "key_exclud_dir";
    public static final String key_ispurchased = "key_ip";
    /**
     * Preference key holding the comma-separated library order parsed by getLibOrderVals; renaming
     * it makes saved orders fall back to the default.
     */
    public static final String key_drag_order = "key_dragordr3";
    public static final String items = "items";
    public static final String type = "type";
    public static final String PLAYLIST_CHANGED = "playslschnged";
    public static final String FILE_DELETED = "filedel";
    public static final String savedpos = "savedpos";
    final public static String preset_selected = "preset_selected";
    public static final String pref_preset_names = "preset_names";//this has the set of names of preset
    public static final String desc = "description";
    /**
     * Eight hex digits are read as AARRGGBB, so alpha 0x50 (80 of 255) makes this a translucent
     * highlight.
     */
    public static final int colorselected = Color.parseColor("#5000AEFF");

    public static final String THEME_COLOR_CHANGED = "thmclr";
    public static final String key_vid_pos = "key_vid_pos";

    public static final String SHAKE_TOGGLE = "key_shake_toggle";
    public static final String shake = "key_shake";
    public static final String SHAKE_THRESHOLD = "shake_force";

    /**
     * Memory-only caching with power-of-two subsampling and RGB_565, which uses 2 bytes per pixel
     * instead of 4. new Handler() binds to the loading thread's Looper, so this class must first
     * be touched on a thread that has one, normally the main thread, or class initialization
     * fails.
     */
    public static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .handler(new Handler())
            .build();

    /**
     * Same as options, but with no loading delay and IN_SAMPLE_INT scaling, which may pick any
     * integer sample factor rather than only powers of two.
     */
    public static final DisplayImageOptions optionsquickload = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .handler(new Handler())
            .build();


    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor, no rows or
     * throws. The finally block closes the cursor on every path, including the early returns.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (!cursor.moveToFirst())
                    return null;
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            System.out.println("getRealPathFromURI error");
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Case-insensitive suffix test against the listed formats, for example "Song.MP3" becomes
     * "song.mp3" and matches ".mp3". A null name throws inside the try and yields false.
     */
    public static boolean isAudioSupportForCut(String name) {
        boolean isSupported = true;
        String[] extensions = new String[]{".mp3", ".ogg", ".wav", ".aac", ".amr", ".m4a"};
        try {
            name = name.toLowerCase(Locale.getDefault());
            isSupported = false;
            for (int i = 0; i < extensions.length; i++) {
                if (name.endsWith(extensions[i])) {
                    isSupported = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSupported = false;
        }
        return isSupported;
    }

    // check whether the path provided may be written or not
    public static boolean canWrite(String path) {
        if (path == null)
            return false;

        // take care of URIs
        if (path.startsWith("file://"))
            path = path.substring(7);

        boolean internal = path.startsWith("/");
        if (internal) {
            if (path.startsWith(externalStoragePath)) {
                return true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                File file = new File(path);
                return file.exists() && file.canWrite();
            }
        }
        return false;
    }

    /**
     * Used only by checkRecPermissionMarshmallow; the other two permission checks read
     * MediaPlaybackService's flag instead.
     */
    private static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Uses system display density, not a Context's, and truncates toward zero: 3 dp at density 1.5
     * gives 4.5, returned as 4.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Also truncates, so round trips can shrink: 4 px at density 1.5 gives 2.67, returned as 2.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Unlike isAudioSupportForCut, a null argument throws here.
     */
    public static Boolean isMp3(String songFile) {
        songFile = songFile.toLowerCase(Locale.getDefault());
        return songFile.endsWith(".mp3");
    }

    /**
     * Fills eight slots from the comma-separated saved value. Missing tokens leave slots at 0, so
     * "5,11" gives {5,11,0,0,0,0,0,0}. Tokens past the eighth are ignored, and any non-numeric
     * token returns the full default.
     */
    public static int[] getLibOrderVals(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int[] libraryOrder;
        try {
            String defaultOrder = "1,11,21,31,41,51,61,71";
            String savedOrder = prefs.getString(key_drag_order, defaultOrder);
            StringTokenizer tokenizer = new StringTokenizer(savedOrder, ",");
            libraryOrder = new int[8];
            for (int i = 0; i <= 7; i++) {

                if (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    libraryOrder[i] = Integer.parseInt(token);
                }
            }
        } catch (Exception exception) {
            // Must stay equal to defaultOrder so parse failures and unset preferences give the
            // same order.
            return new int[]{1, 11, 21, 31, 41, 51, 61, 71};
        }

        return libraryOrder;
    }

    /**
     * On Android M and later, a missing READ_EXTERNAL_STORAGE grant opens Activity_permission with
     * EXTRA_WHAT set to STORAGE and finishes the calling activity. Callers should stop work on
     * false. Earlier releases grant at install, so the result is true.
     */
    public static boolean checkPermissionMarshmallow(final Activity context) {
        if (MediaPlaybackService.isMarshmallowOrLater) {

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, Activity_permission.class);
                Bundle bundle = new Bundle();
                bundle.putInt(Activity_permission.EXTRA_WHAT, Activity_permission.STORAGE);
                intent.putExtras(bundle);
                context.startActivity(intent);
                context.finish();

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * True only for a non-null task whose status is FINISHED; pending or running tasks give false.
     */
    public static boolean isOktoEventCall(AsyncTask asyncTask) {

        return asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.FINISHED;


    }

    /**
     * Same flow as checkPermissionMarshmallow for RECORD_AUDIO, passing RECORD as EXTRA_WHAT.
     */
    public static boolean checkRecPermissionMarshmallow(final Activity context) {
        if (isMarshmallowOrLater) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, Activity_permission.class);
                Bundle bundle = new Bundle();
                bundle.putInt(Activity_permission.EXTRA_WHAT, Activity_permission.RECORD);
                intent.putExtras(bundle);
                context.startActivity(intent);
                context.finish();

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Only reports the RECORD_AUDIO grant. It starts and finishes nothing, so any Context works.
     */
    public static boolean isRecordPermissionAvailMarshmallow(final Context context) {
        if (MediaPlaybackService.isMarshmallowOrLater) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return false;

            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Falls back to the R.string.fav text when no default playlist name has been saved.
     */
    public static String getDefaultPlayList(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key_def_prefs, context.getResources().getString(R.string.fav));
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns a uniform value in [0, max), for example 0 to 4 for max 5. max of 0 or less returns
     * 0, because nextInt would throw on a non-positive bound. A new Random is made on each call.
     */
    public static int randInt(final int max) {
        final int min = 0;
        if (max <= 0) {
            return 0;

        }
        Random rand = new Random();

        // nextInt is exclusive of the top value
        return rand.nextInt(max - min) + min;
    }

    /**
     * Uses the given context's metrics and keeps the fractional result, unlike the truncating
     * dpToPx.
     */
    public static float dptopx(Context context, int dps) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dps, r.getDisplayMetrics());
    }

    /**
     * Reads a boolean resource rather than asking for the current orientation.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getBoolean(R.bool.islandscape);
    }

    //this method handles taken care of changing theme color.
    public static void changeThemeColor(Activity context, SharedPreferences sharedPreferences, boolean black) {
        // Switching to black copies the current primary and secondary colors into the _bfr keys,
        // then writes fixed colors. Switching back restores from those keys, with defaults BLACK
        // and RED. Two black calls in a row copy the black colors into the backup. commit() writes
        // synchronously.
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (black) {
                editor.putInt("key_secondary_bfr", sharedPreferences.getInt("key_secondary", Color.BLACK));
                editor.putInt("key_primary_bfr", sharedPreferences.getInt("key_primary", Color.RED));
                editor.putInt("key_secondary", Color.parseColor("#c0ffffff"));
                editor.putInt("key_primary", Color.parseColor("#2196F3"));
                editor.commit();
            } else {
                editor.putInt("key_secondary", sharedPreferences.getInt("key_secondary_bfr", Color.BLACK));
                editor.putInt("key_primary", sharedPreferences.getInt("key_primary_bfr", Color.RED));
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Landscape tablets get 6 columns, landscape phones 4, and portrait 2.
     */
    public static int getColumnCount(Context context) {
        return isLandscape(context) ? (context.getResources().getBoolean(R.bool.isTablet) ? 6 : 4) : 2;
    }

    /**
     * Nothing happens if either view is missing or has no behavior. A ClassCastException from
     * layout params that aren't CoordinatorLayout params is caught.
     */
    public static void expandAppbar(Activity activity, int appBarLayoutId, int coordinatorLayoutId) {

        try {
            CoordinatorLayout coordinatorLayout = activity.findViewById(coordinatorLayoutId);
            if (coordinatorLayout != null) {

                AppBarLayout appBarLayout = activity.findViewById(appBarLayoutId);

                if (appBarLayout != null) {
                    CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                    AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) lp.getBehavior();
                    if (behavior != null) {
                        // Offset 0 is the fully expanded position; the one-pixel nested pre-scroll
                        // that follows is passed to the behavior after the reset.
                        behavior.setTopAndBottomOffset(0);
                        behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[2]);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only for SUCCESS. Otherwise a resolution dialog is shown when showDialog is set and the
     * error is user-resolvable; its result reaches the activity with request code 2404. Any
     * exception also gives false.
     */
    public static boolean isGooglePlayServicesAvailable(final Activity activity, final boolean showDialog) {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
            if (status != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(status) && showDialog) {
                    googleApiAvailability.getErrorDialog(activity, status, 2404).show();
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs a non-empty SongPath. With Album_Art set, only the artwork is replaced and text fields
     * stay unchanged. Otherwise title, artist and album are always written, lyrics only if
     * non-empty, year only with four digits, and track only if positive. Returns true only if
     * every step through the rescan completes.
     */
    public static boolean updateMusicMetadata(final Activity activity, MusicMetaData musicMetaData) {

        // Create a File object for the song path
        if (musicMetaData != null && musicMetaData.SongPath != null && !"".equals(musicMetaData.SongPath)) {
            File musicFile = new File(musicMetaData.SongPath);
            try {
                AudioFile audioFile = null; // Creating an Instance of AudioFile
                try {
                    // A read failure leaves audioFile null. The later tag and commit calls then
                    // throw, and the outer catch returns false.
                    audioFile = AudioFileIO.read(musicFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Tag tag = null;
                if (audioFile != null) {
                    // Ensures a tag exists, so files without one still get one before getTag.
                    audioFile.getTagOrCreateAndSetDefault();
                    // Creating A Tag
                    tag = audioFile.getTag();

                    TagOptionSingleton.getInstance()
                            .setAndroid(true);
                }

                if (musicMetaData.Album_Art != null) {
                    Artwork artwork = new AndroidArtwork();
                    artwork.setFromFile(musicMetaData.Album_Art);
                    try {
                        // Removing existing artwork first makes the new image replace the old one
                        // instead of being added beside it.
                        if (tag.getArtworkList() != null)
                            tag.deleteArtworkField();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tag.setField(artwork);

                } else {

                    tag.setField(FieldKey.TITLE, musicMetaData.New_Title); //Changes the title
                    tag.setField(FieldKey.ARTIST,musicMetaData.New_Artist_Name); //Changes the artist
                    tag.setField(FieldKey.ALBUM,musicMetaData.New_Album_Name);
                    // A lyrics failure doesn't abort the update: the remaining fields are still
                    // set. The toast goes through runOnUiThread, so it also works when this runs
                    // on a background thread.
                    if (musicMetaData.Lyrics != null && musicMetaData.Lyrics.length() > 0) try {
                        tag.setField(FieldKey.LYRICS, musicMetaData.Lyrics); //Changes the lyrics
                    } catch (Exception e) {
                       e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.lyricfail), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Only four-digit years are written, so 2019 is stored while 99 or 0 is
                    // skipped.
                    if (musicMetaData.year > 999 && musicMetaData.year < 10000) tag.setField(FieldKey.YEAR, String.valueOf(musicMetaData.year));
                    if (musicMetaData.track > 0) tag.setField(FieldKey.TRACK, String.valueOf(musicMetaData.track));
                }

                // Writes the changed tag to the file; a failure here goes to the outer catch and
                // returns false.
                audioFile.commit();


                // Runs only when artwork changed and the song has a valid ID of 0 or more.
                if (musicMetaData.Album_Art != null && musicMetaData.SongID > -1) ArtworkUtils.deleteArtwork(activity, musicMetaData.SongID);

                // Called after commit, so the scan sees the updated file.
                SangeethaSahayika.scanMedia(activity, musicMetaData.SongPath);

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }
}
