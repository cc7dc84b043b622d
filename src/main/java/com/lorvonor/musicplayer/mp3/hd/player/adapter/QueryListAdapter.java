/*
 * Binds mixed search results from one cursor into row_search_item views, choosing the icon and
 * texts by each row's mime_type column. Artist rows show the artist name and a label built from
 * data1 and data2. Album rows show the album and its artist. Audio rows show the title and "artist
 * - album". A mime_type matching none of these binds nothing, so a recycled view keeps its earlier
 * contents. newView stores a holder in the view tag for bindView, and changeCursor ignores a
 * repeated call with the same cursor.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;

public class QueryListAdapter extends SimpleCursorAdapter {
    private Cursor currentCursor;
    private int folderColor = 15345408;

    public QueryListAdapter(Context context, Cursor cursor, String[] from, int[] to) {
        super(context, R.layout.row_search_item, cursor, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    public void bindView(View view, Context context, Cursor cursor) {
        QueryListViewHolder viewHolder = (QueryListViewHolder) view.getTag();
        // Column indices are looked up on every bind rather than cached, and any missing column
        // throws IllegalArgumentException.
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        if (mimeType == null) {
            // A null mime_type is treated as audio, so the row takes the audio branch.
            mimeType = "audio/";
        }

        viewHolder.thumbView.setColorFilter(this.folderColor);
        String text = null;
        if (mimeType.equals("artist")) {
            viewHolder.thumbView.setImageResource(R.drawable.artst);
            text = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            boolean isUnknown = false;
            // Both a null name and the stored "<unknown>" become the localized unknown string.
            // isUnknown tells the label builder about that case.
            if (text == null || text.equals("<unknown>")) {
                text = context.getString(R.string.unknown);
                isUnknown = true;
            }

            viewHolder.titleView.setText(text);
            text = SangeethaSahayika.makeAlbumsSongsLabel(context, cursor.getInt(cursor.getColumnIndexOrThrow("data1")), cursor.getInt(cursor.getColumnIndexOrThrow("data2")), isUnknown);
            viewHolder.subtitleView.setText(text);
        } else if (mimeType.equals("album")) {
            viewHolder.thumbView.setImageResource(R.drawable.albm);
            text = cursor.getString(cursor.getColumnIndexOrThrow("album"));
            if (text == null || text.equals("<unknown>")) {
                text = context.getString(R.string.unknown);
            }

            viewHolder.titleView.setText(text);
            text = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            if (text == null || text.equals("<unknown>")) {
                text = context.getString(R.string.unknown);
            }

            viewHolder.subtitleView.setText(text);
        } else if (mimeType.startsWith("audio/") || mimeType.equals("application/ogg") || mimeType.equals("application/x-ogg")) {
            viewHolder.thumbView.setImageResource(R.drawable.default_img_sm);
            text = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            viewHolder.titleView.setText(text);
            text = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            String artist = text;
            // Artist and album are replaced separately. For example, a null artist with album
            // "Live" gives the unknown string, then " - ", then "Live".
            if (text == null || text.equals("<unknown>")) {
                artist = context.getString(R.string.unknown);
            }

            text = cursor.getString(cursor.getColumnIndexOrThrow("album"));
            String album = text;
            if (text == null || text.equals("<unknown>")) {
                album = context.getString(R.string.unknown);
            }

            viewHolder.subtitleView.setText(artist + " - " + album);
        }

    }

    public void changeCursor(Cursor cursor) {
        if (cursor != this.currentCursor) {
            this.currentCursor = cursor;
            super.changeCursor(cursor);
        }

    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = super.newView(context, cursor, viewGroup);
        QueryListViewHolder viewHolder = new QueryListViewHolder();
        viewHolder.titleView = v.findViewById(R.id.line1);
        viewHolder.subtitleView = v.findViewById(R.id.line2);
        viewHolder.durationView = v.findViewById(R.id.duration);
        viewHolder.playIndicator = v.findViewById(R.id.play_indicator);
        viewHolder.menuView = v.findViewById(R.id.img_menu);
        viewHolder.thumbView = v.findViewById(R.id.img_thumb);
        v.setTag(viewHolder);
        return v;
    }

    /**
     * The color is only stored, and rows show the new tint when they are next bound.
     */
    public void setFolderColor(int folderColor) {
        if (this.folderColor != folderColor) {
            this.folderColor = folderColor;
        }

    }

    final static class QueryListViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView durationView;
        ImageView playIndicator;
        ImageView thumbView;
        ImageView menuView;
    }
}
