/*
 * Binds rows of a playlist-member cursor into row_dragdrop_item views: title, artist, duration,
 * album art and a playing indicator. It also keeps a set of selected cursor positions. Column
 * indices are looked up once per cursor, in the constructor and in changeCursor, and are then
 * reused by bindView, the ID getters and the row menu. Tapping a row's menu icon stores that row's
 * position and opens a popup. onMenuItemClick then moves the cursor back to that position and acts
 * on the row's audio_id, or on its _id when removing the row from playlistId.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaKurippSahayam;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.randomVisual;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaylistDetailsAdapter extends SimpleCursorAdapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Holds the last cursor given to changeCursor, so that a repeated call with the same cursor
     * does nothing.
     */
    private Cursor currentCursor;
    private int folderColor = 15345408;
    /**
     * Keys are cursor positions, not IDs, so after a requery that reorders or drops rows, a
     * selection points at whatever row now sits at that position.
     */
    private final SparseBooleanArray selectedItems;
    /**
     * Set in onClick and read in onMenuItemClick, linking the popup to the row whose menu icon was
     * tapped.
     */
    private int selectedPosition = 0;
    /**
     * All six indices stay 0 until a non-null cursor reaches initColumnIndices.
     */
    private int titleColumn;
    private int artistColumn;
    private int durationColumn;
    private int audioIdColumn;
    private int albumIdColumn;
    private int idColumn;
    private long playlistId;

    public PlaylistDetailsAdapter(Context context, Cursor cursor, String[] from, int[] to, long playlistId) {
        super(context, R.layout.row_dragdrop_item, cursor, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.playlistId = playlistId;
        initColumnIndices(cursor);
        this.selectedItems = new SparseBooleanArray();
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
     * cursor must carry all six names. A null cursor leaves the previous indices as they were.
     */
    private void initColumnIndices(Cursor cursor) {
        if (cursor != null) {
            this.titleColumn = cursor.getColumnIndexOrThrow("title");
            this.artistColumn = cursor.getColumnIndexOrThrow("artist");
            this.durationColumn = cursor.getColumnIndexOrThrow("duration");
            this.audioIdColumn = cursor.getColumnIndexOrThrow("audio_id");
            this.albumIdColumn = cursor.getColumnIndexOrThrow("album_id");
            this.idColumn = cursor.getColumnIndexOrThrow("_id");
        }

    }

    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        int pos = cursor.getPosition();
        viewHolder.titleView.setText(cursor.getString(this.titleColumn));
        if (this.selectedItems != null) {
            view.setBackgroundColor(this.selectedItems.get(pos) ? abyutils.colorselected : 0);
        }

        // Duration is read as milliseconds and cut to whole seconds. For example, 754321 becomes
        // 754, while any value under 1000 gives 0 and leaves the duration text empty.
        int seconds = cursor.getInt(this.durationColumn) / 1000;
        if (seconds == 0) {
            viewHolder.durationView.setText("");
        } else {
            viewHolder.durationView.setText(SangeethaSahayika.makeTimeString(context, seconds));
        }

        String artist = cursor.getString(this.artistColumn);
        viewHolder.artistView.setText(artist);
        // The -1 stays when the service reference is null or getAudioId throws RemoteException.
        long currentId = -1L;
        if (SangeethaSahayika.sService != null) {
            try {
                currentId = SangeethaSahayika.sService.getAudioId();
            } catch (RemoteException ignored) {

            }
        }

        // The adapter itself handles clicks on every menu icon, and the tag carries the position
        // that onClick needs.
        viewHolder.menuView.setOnClickListener(this);
        viewHolder.menuView.setTag(pos);
        // The album art URI is the media store albumart path plus this row's album_id, and the
        // image loads into the thumbnail asynchronously.
        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(this.albumIdColumn), viewHolder.thumbView);
        viewHolder.thumbBgView.setColorFilter(this.folderColor);

        // Both branches set visibility because recycled rows may still show the indicator of an
        // earlier row. The indicator animates only while playback is running.
        if (cursor.getLong(this.audioIdColumn) == currentId) {
            viewHolder.playIndicator.setColor(MyApplication.getSecondaryColor());
            viewHolder.playIndicator.setVisibility(View.VISIBLE);
            if (SangeethaSahayika.isPlaying()) {
                viewHolder.playIndicator.startVisual();
            } else {
                viewHolder.playIndicator.stopVisual();
            }

        } else {
            viewHolder.playIndicator.setVisibility(View.INVISIBLE);
        }

    }

    public void changeCursor(Cursor cursor) {
        // Indices are refreshed before the base class swaps cursors, so the next bindView reads
        // the new cursor's column layout. The base class also closes the old cursor.
        if (cursor != this.currentCursor) {
            this.initColumnIndices(cursor);
            this.currentCursor = cursor;
            super.changeCursor(cursor);
        }

    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no cursor. Otherwise it returns one entry per selected position,
     * in ascending position order, with 0 for a position the cursor can no longer reach. The walk
     * leaves the shared cursor moved.
     */
    public long[] getSelectedAudioIds() {
        long[] ids = null;
        Cursor cursor = this.getCursor();
        if (cursor != null && this.selectedItems != null) {
            ids = new long[this.selectedItems.size()];

            for (int i = 0; i < this.selectedItems.size(); ++i) {
                if (cursor.moveToPosition(selectedItems.keyAt(i))) {
                    ids[i] = cursor.getLong(this.audioIdColumn);
                } else {
                    ids[i] = 0L;
                }
            }
        }

        return ids;
    }

    /**
     * Walks the selection the same way as getSelectedAudioIds but returns each row's _id.
     * onMenuItemClick passes that _id, not audio_id, when removing from the playlist.
     */
    public long[] getSelectedMemberIds() {
        long[] ids = null;
        Cursor cursor = this.getCursor();
        if (cursor != null && this.selectedItems != null) {
            ids = new long[this.selectedItems.size()];

            for (int i = 0; i < this.selectedItems.size(); ++i) {
                if (cursor.moveToPosition(selectedItems.keyAt(i))) {
                    ids[i] = cursor.getLong(this.idColumn);
                } else {
                    ids[i] = 0L;
                }
            }
        }

        return ids;
    }

    /**
     * The base class inflates the row layout. The holder goes into the view tag so that bindView
     * can read it back without any lookups.
     */
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = super.newView(context, cursor, viewGroup);
        ViewHolder holder = new ViewHolder();
        holder.titleView = v.findViewById(R.id.line1);
        holder.artistView = v.findViewById(R.id.line2);
        holder.durationView = v.findViewById(R.id.duration);
        holder.playIndicator = v.findViewById(R.id.play_indicator);
        holder.thumbBgView = v.findViewById(R.id.img_thumb_bg);
        holder.menuView = v.findViewById(R.id.img_menu);
        holder.thumbView = v.findViewById(R.id.img_thumb);
        v.setTag(holder);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_menu:
                // The tag was set in bindView, so this is the position the row had when it was
                // last bound.
                selectedPosition = (Integer) v.getTag();
                PopupMenu popup = new PopupMenu(mContext, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.menu_context_playlst_det);
                popup.show();
                break;
        }
    }

    public boolean onMenuItemClick(MenuItem item) {
        Cursor cursor = this.getCursor();
        boolean handled;
        // When the cursor is null or cannot reach selectedPosition, no action runs and false is
        // returned.
        if (cursor == null) {
            handled = false;
        } else if (!cursor.moveToPosition(this.selectedPosition)) {
            handled = false;
        } else {
            long id = cursor.getLong(this.audioIdColumn);
            switch (item.getItemId()) {
                case R.id.action_addtoplaylist:
                    SangeethaSahayika.addToPlaylist(this.mContext, new long[]{id});
                    handled = true;
                    break;
                case R.id.action_cut:
                    SangeethaSahayika.cutSong(this.mContext, id);
                    handled = true;
                    break;
                case R.id.action_delete:
                    // This cast requires mContext to be an Activity, and any other Context throws
                    // ClassCastException here.
                    SangeethaSahayika.deleteByIds((Activity) this.mContext, new long[]{id}, false);
                    handled = true;
                    break;
                case R.id.action_details:
                    SangeethaSahayika.getDetailsFromId(this.mContext, id, false);
                    handled = true;
                    break;
                case R.id.action_addtoqueue:
                    SangeethaSahayika.addToCurrentPlaylist(this.mContext, new long[]{id}, 3);
                    handled = true;
                    break;
                case R.id.action_play:
                    SangeethaSahayika.playAll(this.mContext, new long[]{id}, 0);
                    handled = true;
                    break;
                case R.id.action_playnext:
                    SangeethaSahayika.addToCurrentPlaylist(this.mContext, new long[]{id}, 2);
                    handled = true;
                    break;
                case R.id.action_remove:
                    // Removal uses the row's _id together with playlistId, so playlistId must be
                    // the playlist this cursor lists.
                    long[] memberIds = new long[]{cursor.getLong(this.idColumn)};
                    SangeethaKurippSahayam.removeFromPlaylistWithMemberIds(this.mContext.getContentResolver(), memberIds, this.playlistId);
                    handled = true;
                    break;
                case R.id.action_ringtone:
                    SangeethaSahayika.setRingtone(this.mContext, id);
                    handled = true;
                    break;
                case R.id.action_search:
                    SangeethaSahayika.songThirayukaIntentil(this.mContext, id, 103);
                    handled = true;
                    break;
                case R.id.action_send:
                    SangeethaSahayika.sendById(this.mContext, new long[]{id}, false);
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * The playlist that the row menu's remove acts on.
     */
    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    /**
     * The color is only stored, because no refresh is triggered. Rows pick it up on their next
     * bindView.
     */
    public void setFolderColor(int folderColor) {
        if (this.folderColor != folderColor) {
            this.folderColor = folderColor;
        }

    }

    /**
     * A toggle deletes the key rather than storing false, so selectedItems.size() counts only
     * selected rows, which the ID getters rely on. Every toggle redraws the whole list.
     */
    public void toggleSelection(int pos) {
        if (this.selectedItems.get(pos, false)) {
            this.selectedItems.delete(pos);
        } else {
            this.selectedItems.put(pos, true);
        }

        this.notifyDataSetChanged();
    }

    final static class ViewHolder {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        randomVisual playIndicator;
        ImageView thumbBgView;
        ImageView thumbView;
        ImageView menuView;
    }
}
