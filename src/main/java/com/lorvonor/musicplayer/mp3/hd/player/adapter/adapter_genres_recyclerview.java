/*
 * Lists audio genres in the row_genres layout and fills in each genre's track count in the
 * background. onBindViewHolder shows the name and id from the cursor, blanks the count, cancels
 * the row's previous GenresCountTask and starts a new one. That task calls queryTrackCount off the
 * main thread and writes the count text back on it. queryTrackCount keeps results in genreCache
 * keyed by genre id, so a genre whose count is cached is not queried again. The menu icon performs
 * a long click on the row.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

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

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public class adapter_genres_recyclerview extends CursorRecyclerViewAdapter<adapter_genres_recyclerview.ViewHolder> {

    /**
     * Maps a genre id string to its member count as a string; entries are only ever added, never
     * removed, while the adapter lives.
     */
    private LinkedHashMap genreCache;
    private int folderColor = 0xea2700;
    private final Context context;

    public adapter_genres_recyclerview(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        this.genreCache = new LinkedHashMap();
    }

    /**
     * Returns the number of member rows as text, e.g. "12", or null when the genre has no members,
     * the id is not a number, or the query fails. Empty genres are not cached, so they are queried
     * again on each bind.
     */
    private String queryTrackCount(String genreId) {
        String count = null;
        try {
            if (this.genreCache != null) {
                if (this.genreCache.containsKey(genreId)) {
                    count = (String) this.genreCache.get(genreId);
                } else {
                    Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(genreId));
                    String[] projection = new String[]{MediaStore.Audio.Genres.Members.DISPLAY_NAME};
                    Cursor cursor = this.context.getContentResolver().query(membersUri, projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The count is taken only after moveToFirst succeeds, so a count of
                            // zero is never stored.
                            count = cursor.getCount() + "";
                            this.genreCache.put(genreId, count);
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

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor, int position) {
        if (cursor != null) {
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Sends the menu icon to the row's long-click handling, so both lead to the
                    // same action.
                    holder.itemView.performLongClick();
                }
            });
            holder.coverView.setColorFilter(this.folderColor);
            holder.genreNameView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)));
            String genreId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
            // Cleared first so a recycled row shows nothing, rather than the previous genre's
            // count, while the new query runs.
            holder.trackCountView.setText("");
            // A new task is started on every bind, and the cache is what keeps repeat binds from
            // querying again. The row's earlier task is cancelled, so it cannot write the count of
            // the genre the row showed before.
            if (holder.countTask != null) {
                holder.countTask.cancel(false);
            }
            holder.countTask = new GenresCountTask(holder.trackCountView);
            holder.countTask.execute(new String[]{genreId});
            holder.genreIdView.setText(genreId);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_genres, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView genreNameView;
        final TextView genreIdView;
        final TextView trackCountView;
        final ImageView coverView;
        final ImageView menuButton;
        /**
         * The last task started for this row, kept so the next bind can cancel it.
         */
        GenresCountTask countTask;

        public ViewHolder(View itemView) {
            super(itemView);
            this.genreNameView = itemView.findViewById(R.id.txt_genre);
            this.trackCountView = itemView.findViewById(R.id.txt_trackno);
            this.genreIdView = itemView.findViewById(R.id.txt_genre_id);
            this.coverView = itemView.findViewById(R.id.img_cover);
            this.menuButton = itemView.findViewById(R.id.img_menu);
        }
    }

    public void setFolderColor(int color) {
        if (this.folderColor != color) {
            this.folderColor = color;
        }
    }

    /**
     * The query runs on AsyncTask's background thread and onPostExecute on the main thread; the
     * TextView is held weakly so a pending task does not keep a detached row alive.
     */
    final class GenresCountTask extends AsyncTask {
        private final WeakReference viewRef;

        public GenresCountTask(TextView view) {
            this.viewRef = new WeakReference(view);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return adapter_genres_recyclerview.this.queryTrackCount(((String[]) params)[0]);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String text = (String) result;
            // A cancelled task or a null count writes nothing and leaves the text blank; for a
            // count of 12 the text becomes "12 " followed by the tracks string.
            if (!isCancelled() && text != null) {
                try {
                    if (this.viewRef != null) {
                        TextView view = (TextView) this.viewRef.get();
                        if (view != null) {
                            view.setText(text + " " + adapter_genres_recyclerview.this.context.getString(R.string.tracks));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
