/*
 * Keeps one list of rows that the adapter shares. loadPlaylists empties it, puts the synthetic
 * recent row first, appends what getAllPlaylist returns, then has the adapter drop its cache and
 * redraw. The adapter is made in onCreate, before any view exists; onCreateView attaches it and
 * triggers the first load. Later reloads arrive over the event bus: "playslschnged" and "filedel"
 * rebuild the list, and "thmclr" repaints colours. The create dialog posts "playslschnged" after
 * writing, which routes back to loadPlaylists.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaKurippSahayam;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_playlist_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.extras.playlistobj;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The playlists screen (drawer item 2). Row 0 is "recently added", which is no MediaStore
 * playlist: the adapter draws it without a menu and a count, and a tap opens the recent songs in
 * sak_det (type 105) as a playlist detail, so back returns here. The other rows are the playlists
 * of the store, newest first. The button at the bottom makes a new playlist.
 */
public class Fragment_playlist extends fragmentEventbus implements adapter_playlist_recyclerview.menuClick {

    /**
     * Id given to the "recently added" row; no playlist has it.
     */
    private static final long RECENT_ID = -1;

    /**
     * The adapter keeps this instance, so it is only changed in place.
     */
    private final ArrayList<playlistobj> playlists = new ArrayList<>();
    private adapter_playlist_recyclerview adapter;
    private FloatingActionButton newButton;

    /**
     * notify is false where a load follows right away or no rows are drawn yet. The theme event
     * passes true so rows already on screen redraw in the new colour. Each part is null-checked
     * because onCreate runs before the button exists.
     */
    private void applyTheme(boolean notify) {
        if (adapter != null) {
            adapter.setFolderColor(MyApplication.getSecondaryColor());
            if (notify) {
                adapter.notifyDataSetChanged();
            }
        }
        if (newButton != null) {
            newButton.setBackgroundTintList(ColorStateList.valueOf(MyApplication.getPrimaryColor()));
        }
    }

    /**
     * Reads the playlists again. The counts are queried again too, since members may have
     * changed.
     */
    private void loadPlaylists() {
        // Skipped while detached, since getString and the content resolver need an attached
        // activity.
        if (getActivity() == null) {
            return;
        }
        playlists.clear();
        // Row 0 is re-added on every load, so adapter position p is index p of this list.
        // menuClicked and the item click listener rely on that match.
        playlistobj recent = new playlistobj();
        recent.setId(RECENT_ID);
        recent.setName(getString(R.string.recently_added));
        playlists.add(recent);
        ArrayList<playlistobj> all = SangeethaKurippSahayam.getAllPlaylist(getActivity().getContentResolver());
        // A null result leaves only the recent row.
        if (all != null) {
            playlists.addAll(all);
        }
        if (adapter != null) {
            adapter.clearCache();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The audio ids of the playlist in play order, or an empty array.
     */
    private long[] getPlaylistSongs(long playlistId) {
        // Starts empty, so a null cursor or a failure before the column is found returns a
        // zero-length array that callers can test.
        long[] ids = new long[0];
        Cursor cursor = null;
        try {
            cursor = SangeethaKurippSahayam.buildPlaylistQuery(getActivity().getContentResolver(), playlistId, null);
            if (cursor != null) {
                int col = cursor.getColumnIndexOrThrow("audio_id");
                // Sized from getCount before iterating, so i stays within bounds. A playlist with
                // three members yields an array of length 3, filled in cursor order.
                ids = new long[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    ids[i++] = cursor.getLong(col);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    private void playPlaylist(long playlistId) {
        final long[] ids = getPlaylistSongs(playlistId);
        // An empty or unreadable playlist shows a toast instead of starting playback.
        if (ids.length == 0) {
            Toast.makeText(getActivity(), R.string.scr_playlist_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Posted so playback starts after the popup click has been handled.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the fragment may detach before the
                // posted task runs.
                if (getActivity() != null) {
                    SangeethaSahayika.playAll(getActivity(), ids, 0);
                }
            }
        });
    }

    /**
     * Asks for a name and makes the playlist with it. A name that is taken turns the button into
     * "overwrite", as createPlaylist then empties that playlist.
     */
    private void showNewPlaylistDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.scr_new_playlist);
        dialog.setContentView(R.layout.nw_playlist);
        final EditText nameText = dialog.findViewById(R.id.playlist_name);
        final Button create = dialog.findViewById(R.id.btn_ok);
        // Captured once, so the listeners below keep using this resolver without asking the
        // fragment again.
        final ContentResolver resolver = getActivity().getContentResolver();
        create.setText(R.string.scr_create);
        // Stays disabled until the text watcher sees a non-blank name.
        create.setEnabled(false);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameText.getText().toString().trim();
                // Repeats the watcher's trim rule, so a name of only spaces creates nothing and
                // the click just closes the dialog.
                if (name.length() > 0) {
                    SangeethaKurippSahayam.createPlaylist(resolver, name);
                    EventBus.getDefault().post("playslschnged");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString().trim();
                if (name.length() == 0) {
                    create.setEnabled(false);
                    create.setText(R.string.scr_create);
                } else {
                    create.setEnabled(true);
                    // A result of -1 from getPlaylist is taken as no playlist with that name. The
                    // lookup runs on every text change, so typing "Mix" one letter at a time
                    // queries the store three times.
                    create.setText(SangeethaKurippSahayam.getPlaylist(resolver, name) == -1 ? R.string.scr_create : R.string.overwrite);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }

    @Override
    public void menuClicked(View view, int position) {
        // Row 0 has no menu; a stale position after a reload is ignored.
        if (position <= 0 || position >= playlists.size()) {
            return;
        }
        // The id is read now, so the popup acts on this playlist even if the list reloads before a
        // choice is made.
        final long playlistId = playlists.get(position).getId();
        // The order must match the cases below.
        String[] menu = new String[]{
                getString(R.string.play),
                getString(R.string.rename),
                getString(R.string.delete)
        };
        View anchor = view.findViewById(R.id.img_menu);
        // Falls back to the whole row as the anchor when the row has no img_menu view.
        animatedPopUp popUp = new animatedPopUp(getActivity(), anchor != null ? anchor : view, menu);
        popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
            @Override
            public void onPopUpClicked(View v, int index) {
                // The choice may arrive after the fragment has detached, and then it does nothing.
                if (getActivity() == null) {
                    return;
                }
                switch (index) {
                    case 0:
                        playPlaylist(playlistId);
                        break;
                    case 1:
                        // This form posts "playslschnged" itself when saved.
                        SangeethaKurippSahayam.renamePlaylist(getActivity(), playlistId);
                        break;
                    case 2:
                        SangeethaKurippSahayam.deletePlaylistDialog(getActivity(), playlistId);
                        break;
                    default:
                        break;
                }
            }
        });
        popUp.showPopUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so it outlives view re-creation. The list is still
        // empty here and is filled in onCreateView.
        adapter = new adapter_playlist_recyclerview(getActivity(), playlists);
        adapter.setMenuClick(this);
        applyTheme(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_playlists, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_playlists);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // instanceof is false for null, so this check also covers a detached fragment.
                if (!(getActivity() instanceof MainActivity) || position < 0 || position >= playlists.size()) {
                    return;
                }
                MainActivity activity = (MainActivity) getActivity();
                if (position == 0) {
                    // false: a playlist detail, so back comes back to this screen.
                    activity.fillDetaildata(playlists.get(0).getName(), 105, false);
                } else {
                    activity.setPlayListDetails(playlists.get(position).getId());
                }
            }
        });
        newButton = rootView.findViewById(R.id.fab_newplaylist);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPlaylistDialog();
            }
        });
        applyTheme(false);
        // Every new view reloads from the store, so changes made while the view was gone are
        // shown.
        loadPlaylists();
        return rootView;
    }

    /**
     * Delivered on the main thread because it changes the adapter's list and notifies it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message == null) {
            return;
        }
        // A playlist change and a file deletion both rebuild the list; any other string is
        // ignored.
        if (message.equals("playslschnged") || message.equals("filedel")) {
            loadPlaylists();
        } else if (message.equals("thmclr")) {
            applyTheme(true);
        }
    }
}
