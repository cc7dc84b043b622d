/*
 * Shows a list of playlistobj in the row_playlist layout, with each playlist's track count filled
 * in by a background PlaylistCountTask. Row 0 is handled differently: it gets no count and its
 * menu icon is hidden. Counts come from queryTrackCount, which queries MediaStore playlist members
 * and keeps each result in countCache until clearCache is called. Each row's latest task is stored
 * as the count TextView's tag, and only that task may write the count. Menu-icon clicks go to the
 * listener set with setMenuClick.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.extras.playlistobj;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class adapter_playlist_recyclerview extends RecyclerView.Adapter<adapter_playlist_recyclerview.ViewHolder> {
    private final Context context;
    /**
     * Created only when a list is given; while it is null, queryTrackCount returns null and no
     * counts are shown.
     */
    private LinkedHashMap countCache;
    private final ArrayList<playlistobj> playlists;
    private int folderColor = 0xffea2700;
    private menuClick menuListener;

    public adapter_playlist_recyclerview(Activity context, ArrayList<playlistobj> toShow) {
        this.context = context;
        this.playlists = toShow;
        if (toShow != null) {
            this.countCache = new LinkedHashMap();
        }
    }

    /**
     * Returns the member count as text, e.g. "7", or null for an empty playlist, a non-numeric id,
     * a null cache or a failed query. Only non-empty results are cached, so empty playlists are
     * queried again on every bind.
     */
    private String queryTrackCount(String playlistId) {
        String count = null;
        try {
            if (this.countCache != null) {
                if (this.countCache.containsKey(playlistId)) {
                    count = (String) this.countCache.get(playlistId);
                } else {
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId));
                    String[] cols = new String[]{"audio_id"};
                    Cursor cursor = this.context.getContentResolver().query(uri, cols, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            count = cursor.getCount() + "";
                            this.countCache.put(playlistId, count);
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Call after playlists change so the next bind queries fresh counts; rows already shown keep
     * their text until they are rebound.
     */
    public void clearCache() {
        if (this.countCache != null) {
            this.countCache.clear();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so it must be non-null, and caller edits show only
        // after a notify call.
        return this.playlists.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.txt_playlist.setText(this.playlists.get(position).getName());
        holder.img_thumb_bg.setColorFilter(folderColor);
        holder.txt_trackno.setText("");
        // The row's latest count task is kept as the view's tag, so an earlier task for a recycled
        // row writes nothing.
        holder.txt_trackno.setTag(null);
        // INVISIBLE keeps the icon's space, so row 0 lines up with the others.
        holder.img_menu.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        // Row 0 gets no task and keeps the null tag, so any task still running for the row's
        // earlier playlist finds a different tag and writes nothing.
        if (position > 0) {
            PlaylistCountTask task = new PlaylistCountTask(holder.txt_trackno);
            // The tag is set before execute, so the task is already the row's latest by the time
            // onPostExecute compares it.
            holder.txt_trackno.setTag(task);
            // The id goes in as a string and is parsed back to a long in queryTrackCount.
            task.execute(new String[]{String.valueOf(this.playlists.get(position).getId())});
        }
        holder.img_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (adapter_playlist_recyclerview.this.menuListener != null) {
                    // The position is read at click time and is -1 (NO_POSITION) while the row is
                    // being removed; row 0's icon is invisible, so it takes no clicks there.
                    adapter_playlist_recyclerview.this.menuListener.menuClicked(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, null));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView txt_playlist;
        public final TextView txt_trackno;
        public final ImageView img_menu;
        public final ImageView img_thumb_bg;

        public ViewHolder(View view) {
            super(view);
            this.txt_playlist = view.findViewById(R.id.txt_playlist);
            this.txt_trackno = itemView.findViewById(R.id.txt_trackno);
            this.img_menu = view.findViewById(R.id.img_menu);
            this.img_thumb_bg = view.findViewById(R.id.img_thumb_bg);
        }
    }

    public interface menuClick {
        void menuClicked(View view, int position);
    }

    public void setFolderColor(int color) {
        if (this.folderColor != color) {
            this.folderColor = color;
        }
    }

    public void setMenuClick(menuClick listener) {
        this.menuListener = listener;
    }

    /**
     * Runs the count query on AsyncTask's background thread and the view update on the main
     * thread; the TextView is held weakly so a pending task does not keep a detached row alive.
     */
    final class PlaylistCountTask extends AsyncTask {
        private final WeakReference viewRef;

        public PlaylistCountTask(TextView view) {
            this.viewRef = new WeakReference(view);
        }

        @Override
        protected final Object doInBackground(Object[] arrayOfParams) {
            return adapter_playlist_recyclerview.this.queryTrackCount(((String[]) arrayOfParams)[0]);
        }

        @Override
        protected final void onPostExecute(Object aText) {
            String text = (String) aText;
            try {
                // A cancelled task or a null count leaves the text blank, and a task that is no
                // longer its row's latest writes nothing. Otherwise the text becomes e.g. "7 "
                // plus the tracks string.
                if (!isCancelled() && text != null && this.viewRef != null) {
                    TextView view = (TextView) this.viewRef.get();
                    if (view != null && view.getTag() == this) {
                        view.setText(text + " " + adapter_playlist_recyclerview.this.context.getString(R.string.tracks));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
