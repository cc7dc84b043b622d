/*
 * Manages MediaStore audio playlists on external storage: finding, creating, renaming and deleting
 * them, adding and removing member tracks, and the dialogs behind rename, delete and
 * default-playlist choice. Playlists are looked up by name through getPlaylist, and -1 means no
 * match; createPlaylist and both rename dialogs depend on that value. Member rows live under
 * Members.getContentUri("external", playlistId) and are ordered by play_order, so each add
 * computes new positions after the current members. Deleting, removing by member id and the first
 * rename dialog post abyutils.PLAYLIST_CHANGED on the default EventBus. The prefilled rename
 * dialog calls an OnPlaylistEventListener instead.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Audio.Playlists.Members;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.extras.playlistobj;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SangeethaKurippSahayam {

    /**
     * Single-method callback that lets a caller refresh its own state once a playlist dialog has
     * closed.
     */
    public interface OnPlaylistEventListener {
        void onEvent();
    }

    /**
     * Only Yes deletes the playlist. It then posts PLAYLIST_CHANGED so that subscribers reload. No
     * has a null listener, so it only closes the dialog.
     */
    public static void deletePlaylistDialog(final Context context, final long id) {
        new AlertDialog.Builder(context,R.style.MyAlertDialogStyle).setTitle(R.string.delete).setMessage(R.string.delconfirm).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int whichButton) {
                SangeethaKurippSahayam.deletePlaylistById(context.getContentResolver(), id);
                EventBus.getDefault().post(abyutils.PLAYLIST_CHANGED);
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Used only to build the toast of addToPlaylist(Context, long[], Long). It returns an empty
     * string when the cursor is null, has no row, or the query throws.
     */
    private static String getPlaylistName(Context context, Long playlistId) {
        String playlistName = "";
        Uri uri = Playlists.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{"name"};
        String selection = "_id = " + playlistId;
        try {
            Cursor playlistCursor = context.getContentResolver().query(uri, projection, selection, null, null);
            if (playlistCursor != null) {
                playlistName = "";
                // Only the first row is read, because _id identifies a single playlist.
                if (playlistCursor.moveToNext()) {
                    playlistName = playlistCursor.getString(0);
                }
                playlistCursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return playlistName;
    }

    /**
     * Appends every row of the task's query to the end of the playlist. Column 0 of the task's
     * projection must hold the audio id. Returns the number of rows inserted; it is 0 when
     * playlistId is -1 or the query yields no rows.
     */
    public static int addToPlaylist(ContentResolver resolver, long playlistId, QueryTaskutils task) {
        int len = 0;
        // The existing members' play_order values are read in the provider's default order. The
        // last row's value plus one is the start position, so new rows follow it. With no members,
        // base stays 0.
        String[] cols = new String[]{"play_order"};
        if (playlistId != -1) {
            Uri uri = Members.getContentUri("external", playlistId);
            Cursor cur = resolver.query(uri, cols, null, null, null);
            int base = 0;
            if (cur.moveToLast()) {
                base = cur.getInt(0) + 1;
            }
            cur.close();
            Cursor c = task.runQuery(resolver);
            if (c != null) {
                len = c.getCount();
                if (len > 0) {
                    ContentValues[] values = new ContentValues[len];
                    // Row i gets play_order base + i and keeps the query's order. For example, if
                    // the last member has play_order 7, base is 8, and three rows get 8, 9 and 10.
                    for (int i = 0; i != len; i++) {
                        c.moveToPosition(i);
                        ContentValues v = new ContentValues(2);
                        v.put("play_order", base + i);
                        v.put("audio_id", c.getLong(0));
                        values[i] = v;
                    }
                    // A single bulkInsert writes all rows in one provider call rather than one
                    // insert per row.
                    resolver.bulkInsert(uri, values);
                }
                c.close();
            }
        }
        return len;
    }

    /**
     * Adds the audio ids one at a time and skips any already in the playlist. It then shows a
     * toast with the count added, followed by the playlist name. No count toast appears when every
     * id was skipped. It shows Toasts directly, so it must run on a thread that can show them.
     */
    public static void addToPlaylist(Context context, long[] ids, Long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        // count(*) returns the current number of members, which is the base for new play_order
        // values.
        Cursor cur = resolver.query(Members.getContentUri("external", playlistId), new String[]{"count(*)"}, null, null, null);
        cur.moveToFirst();
        int offset = cur.getInt(0);
        cur.close();
        int added = 0;
        for (int i = 0; i < ids.length; i++) {
            if (checkSongOnPlaylist(context, ids[i], playlistId)) {
                // The already-available toast shows only when the first id is a duplicate. Later
                // duplicates are skipped without notice.
                if (i == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.already_avail), Toast.LENGTH_SHORT).show();
                }
            } else {
                ContentValues values = new ContentValues();
                // The position uses the array index, not the number added. With offset 5 and ids
                // [a, b, c] where b is already present, a gets 5 and c gets 7.
                values.put("play_order", offset + i);
                values.put("audio_id", ids[i]);
                resolver.insert(Members.getContentUri("external", playlistId), values);
                added++;
            }
        }
        if (added != 0) {
            // The localized format takes the added count. The playlist name is fetched by a
            // separate query and appended after a space.
            Toast.makeText(context, String.format(Locale.getDefault(), context.getResources().getString(R.string.songs_add_playlist), added) + " " + getPlaylistName(context, playlistId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the playlist row by appending its id to the playlists URI. It posts nothing itself;
     * each caller posts an event or notifies a listener afterwards.
     */
    private static void deletePlaylistById(ContentResolver resolver, long id) {
        resolver.delete(ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI, id), null, null);
    }

    /**
     * Runs the member query right away and returns a cursor sorted by play_order. Column order is
     * fixed, so callers can read by index: 0 is the member row _id and 3 is audio_id. A null
     * selection returns every member.
     */
    public static Cursor buildPlaylistQuery(ContentResolver resolver, Long playlistId, String selection) {
        String[] projection = new String[]{"_id", "title", "artist", "audio_id", "play_order"};
        return new QueryTaskutils(Members.getContentUri("external", playlistId), projection, selection, null, "play_order").runQuery(resolver);
    }

    /**
     * Builds the member query without running it, using the caller's projection, and tags it with
     * type 3. When the projection starts with audio_id, the task can be passed to
     * addToPlaylist(ContentResolver, long, QueryTaskutils), which reads column 0.
     */
    public static QueryTaskutils buildPlaylistQuery(long playlistId, String[] projection, String selection) {
        QueryTaskutils task = new QueryTaskutils(Members.getContentUri("external", playlistId), projection, selection, null, "play_order");
        task.type = 3;
        return task;
    }

    /**
     * Returns true when at least one member row holds this audio id. Any exception, including one
     * from a null cursor, is printed and the result is false.
     */
    public static boolean checkSongOnPlaylist(Context context, long id, Long playlistId) {
        boolean res = false;
        try {
            String[] projection = new String[]{"audio_id"};
            Cursor cursor = context.getContentResolver().query(Members.getContentUri("external", playlistId), projection, "audio_id=" + id, null, null);
            if (cursor.moveToFirst()) {
                res = true;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the id of the playlist with this name and creates it when it is absent. When the
     * name already exists, all of its members are deleted, so the returned playlist is left empty
     * either way. A new id is parsed from the last path segment of the URI that insert returns.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = getPlaylist(resolver, name);
        if (id == -1) {
            ContentValues values = new ContentValues(1);
            values.put("name", name);
            id = Long.parseLong(resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        } else {
            resolver.delete(Members.getContentUri("external", id), null, null);
        }
        return id;
    }

    /**
     * Lists every playlist as id and name, newest date_added first. It returns null when the query
     * gives no cursor, and an empty list when there are no playlists.
     */
    public static ArrayList<playlistobj> getAllPlaylist(ContentResolver resolver) {
        ArrayList<playlistobj> playlists = null;
        Cursor c = resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, null, null, "date_added DESC");
        if (c != null) {
            playlists = new ArrayList<>();
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                playlistobj playlist = new playlistobj();
                playlist.setId(id);
                playlist.setName(name);
                playlists.add(playlist);
            }
            c.close();
        }
        return playlists;
    }

    /**
     * Finds a playlist by exact name, passed as a bound argument rather than joined into the SQL.
     * It returns -1 for no match or no cursor. If several playlists share the name, the first
     * row's id is returned.
     */
    public static long getPlaylist(ContentResolver resolver, String name) {
        long id = -1;
        Cursor c = resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name=?", new String[]{name}, null);
        if (c != null) {
            if (c.moveToNext()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * Same query as getAllPlaylist, but it returns the raw cursor, which the caller must close.
     */
    public static Cursor queryPlaylists(ContentResolver resolver) {
        return resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, null, null, "date_added DESC");
    }

    /**
     * Deletes every member row whose audio_id equals id, so a song added twice is removed from
     * both places. No event is posted.
     */
    public static void removeFromPlaylist(ContentResolver resolver, int id, long playlistId) {
        Uri uri = Members.getContentUri("external", playlistId);
        Cursor cur = resolver.query(uri, new String[]{"count(*)"}, null, null, null);
        cur.moveToFirst();
        int offset = cur.getInt(0);
        cur.close();
        resolver.delete(uri, "audio_id = " + id, null);
    }

    /**
     * Unlike removeFromPlaylist, these ids are member row _ids, such as column 0 of
     * buildPlaylistQuery. Each is deleted by appending it to the members URI. A null or empty
     * array does nothing and posts no event.
     */
    public static void removeFromPlaylistWithMemberIds(ContentResolver resolver, long[] ids, long playlistId) {
        if (ids != null && ids.length > 0) {
            Uri uri = Members.getContentUri("external", playlistId);
            for (long delete : ids) {
                resolver.delete(ContentUris.withAppendedId(uri, delete), null, null);
            }
            EventBus.getDefault().post(abyutils.PLAYLIST_CHANGED);
        }
    }

    /**
     * Shows a rename dialog with an empty name field. Save stays disabled until text is entered.
     * While the user types, the label switches to overwrite when any playlist, this one included,
     * already has that name. Saving always posts PLAYLIST_CHANGED, even when nothing was written.
     */
    public static void renamePlaylist(Context context, long id) {
        // Boxed for the listener. Comparing it with getPlaylist's long unboxes it, so ids compare
        // by value.
        final Long playlistId = Long.valueOf(id);
        final Context context2 = context;
        ContentResolver resolver = context.getContentResolver();
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.rename);
        dialog.setContentView(R.layout.nw_playlist);
        final Button save = dialog.findViewById(R.id.btn_ok);
        save.setText(R.string.rename);
        save.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                String playlistName = ((EditText) dialog.findViewById(R.id.playlist_name)).getText().toString();
                ContentResolver resolver = context2.getContentResolver();
                long existingId = SangeethaKurippSahayam.getPlaylist(resolver, playlistName);
                // An other playlist already carrying the new name is removed before renaming
                if (existingId != playlistId) {
                    if (existingId != -1) {
                        SangeethaKurippSahayam.deletePlaylistById(resolver, existingId);
                    }
                    ContentValues values = new ContentValues(1);
                    values.put("name", playlistName);
                    resolver.update(Playlists.EXTERNAL_CONTENT_URI, values, "_id=" + playlistId, null);
                }
                EventBus.getDefault().post(abyutils.PLAYLIST_CHANGED);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                dialog.dismiss();
            }
        });
        final EditText text = dialog.findViewById(R.id.playlist_name);
        // Starts disabled because the field starts empty.
        save.setEnabled(false);
        final ContentResolver contentResolver = resolver;
        text.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();
                // A zero-length name disables save again, so an empty name cannot be submitted
                // from this dialog.
                if (name.equals(null) || name.equals("")) {
                    save.setEnabled(false);
                    return;
                }
                try {
                    save.setEnabled(true);
                    // Each change runs a provider query. A failure is printed and leaves the
                    // button enabled with its previous label.
                    save.setText(SangeethaKurippSahayam.getPlaylist(contentResolver, name) == -1 ? R.string.rename : R.string.overwrite);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public final void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }

    /**
     * The rename dialog is prefilled with currentName. The listener, if given, runs after both
     * save and cancel.
     */
    public static void renamePlaylist(final Context context, final long id, final String currentName, final OnPlaylistEventListener listener) {
        final ContentResolver resolver = context.getContentResolver();
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.rename);
        dialog.setContentView(R.layout.nw_playlist);
        EditText playlistName = dialog.findViewById(R.id.playlist_name);
        // The text is set before the watcher is attached, so prefilling does not trigger it. Save
        // stays disabled with an empty label until the user edits.
        playlistName.setText(currentName);
        final EditText finalInputName = playlistName;
        final Button save = dialog.findViewById(R.id.btn_ok);
        save.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                String newName = finalInputName.getText().toString();
                // For an unchanged name the dialog closes here. The lookup below then finds this
                // playlist's own id, so no update is written. Dismiss and the listener still run
                // afterwards.
                if (currentName.equals(newName)) {
                    dialog.dismiss();
                }
                ContentResolver resolver = context.getContentResolver();
                long existingId = SangeethaKurippSahayam.getPlaylist(resolver, newName);
                // An other playlist already carrying the new name is removed before renaming
                if (existingId != id) {
                    if (existingId != -1) {
                        SangeethaKurippSahayam.deletePlaylistById(resolver, existingId);
                    }
                    ContentValues values = new ContentValues(1);
                    values.put("name", newName);
                    resolver.update(Playlists.EXTERNAL_CONTENT_URI, values, "_id=" + id, null);
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.onEvent();
                }
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onEvent();
                }
            }
        });
        save.setEnabled(false);
        save.setText("");
        playlistName.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();
                if (name.equals(null) || name.equals("")) {
                    save.setEnabled(false);
                    return;
                }
                try {
                    save.setEnabled(true);
                    // A free name shows the rename label. A taken name, this playlist's own
                    // included, clears the label but leaves the button enabled.
                    save.setText(SangeethaKurippSahayam.getPlaylist(resolver, name) == -1 ? context.getResources().getString(R.string.rename) : "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public final void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }

    /**
     * Shows a single-choice list of all playlist names and checks the one saved under
     * abyutils.key_def_prefs, or the fav string when nothing is saved. On OK it stores the chosen
     * name. Nothing shows when there are no playlists or no cursor. The stored value is a name,
     * not an id, so after a rename it no longer matches any playlist.
     */
    public static void selectDefaultPlaylist(final MainActivity activity) {
        ArrayList<playlistobj> playlist = getAllPlaylist(activity.getContentResolver());
        if (playlist != null && playlist.size() > 0) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            String def = pref.getString(abyutils.key_def_prefs, activity.getResources().getString(R.string.fav));
            int checkedItem = -1;
            final CharSequence[] items = new CharSequence[playlist.size()];
            int i = 0;
            Iterator<playlistobj> it = playlist.iterator();
            while (it.hasNext()) {
                items[i] = it.next().getName();
                // If several playlists share the saved name, the last one checked wins.
                if (items[i].equals(def)) {
                    checkedItem = i;
                }
                i++;
            }
            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.def_playlst)).setSingleChoiceItems(items, checkedItem, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The choice is read from the dialog's list view on OK. The item click
                    // listener is null, so tapping a row only moves the check.
                    int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    // Nothing is selected when no playlist matched the saved default
                    if (checked >= 0) {
                        pref.edit().putString(abyutils.key_def_prefs, items[checked].toString()).apply();
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }
}
