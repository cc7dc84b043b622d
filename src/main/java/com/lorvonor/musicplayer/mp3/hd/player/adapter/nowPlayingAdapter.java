/*
 * Fills list rows, inflated from row_dragdrop_item, from a cursor of audio entries carrying
 * MediaStore title, artist, duration, id and album id columns. Each row shows whether it is
 * selected, and marks the track whose id the playback service reports as current. Column indices
 * are found once per cursor in loadColumnIndices and reused by every bind; changeCursor reloads
 * them only when a different cursor arrives. Each row's menu button carries its cursor position as
 * a tag, which onClick copies to contextPosition before opening a popup. onMenuItemClick then
 * moves the cursor there and runs the chosen action on that row's audio id, while toggleSelection,
 * getSelectedPositions and getSelectedAudioIds maintain and read a set of selected positions.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.cur.NowPlayingCursor;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.randomVisual;

import com.nostra13.universalimageloader.core.ImageLoader;

public class nowPlayingAdapter extends SimpleCursorAdapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Caches a row's child views so bindView does not call findViewById on each recycle; newView
     * fills it and stores it as the row view's tag.
     */
    static final class ViewHolder {
        ImageView menuButton, thumb, thumbBackground;
        randomVisual playIndicator;

        TextView title, artist, duration;
    }
    /**
     * Column positions in the current cursor; they stay 0 until loadColumnIndices runs on a
     * non-null cursor.
     */
    private int titleIndex, artistIndex, durationIndex, idIndex, albumIdIndex;

    /**
     * Keys are cursor positions of selected rows, and only true values are ever stored because
     * toggleSelection deletes a key on unselect.
     */
    private final SparseBooleanArray selectedPositions;

    /**
     * Held apart from the superclass cursor so changeCursor can detect a repeated cursor, and so
     * the remove action can cast it to NowPlayingCursor.
     */
    private Cursor cursor;
    /**
     * Position of the row whose menu was opened last, written by onClick and read by
     * onMenuItemClick.
     */
    private int contextPosition = 0;
    /**
     * ARGB colour for the thumbnail background filter and the play indicator; setFolderColor
     * changes it and rows pick it up on their next bind.
     */
    private int highlightColor = 0xFFEA2700;

    public nowPlayingAdapter(final Context context, final Cursor cursor, final String[] from, final int[] to) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes content changes on the cursor reach onContentChanged.
        super(context, R.layout.row_dragdrop_item, cursor, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        loadColumnIndices(cursor);
        this.cursor = cursor;
        selectedPositions = new SparseBooleanArray();
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if any of the five columns is absent,
     * so the cursor's projection must include all of them; a null cursor keeps the previous
     * indices.
     */
    private void loadColumnIndices(Cursor cursor) {
        if (cursor != null) {
            titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            albumIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        }
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The position keys the selection lookup and becomes the menu button's tag.
        final int pos = cursor.getPosition();

        if (selectedPositions != null) {
            view.setBackgroundColor(selectedPositions.get(pos) ? abyutils.colorselected : 0);
        }

        holder.title.setText(cursor.getString(titleIndex));
        // Milliseconds become whole seconds by integer division, e.g. 2500 gives 2; any duration
        // below 1000 gives 0 and the duration text is left empty.
        final int secs = cursor.getInt(durationIndex) / 1000;
        if (secs == 0) {
            holder.duration.setText("");
        } else {
            holder.duration.setText(SangeethaSahayika.makeTimeString(context, secs));
        }

        final String artist = cursor.getString(artistIndex);
        holder.artist.setText(artist);

        // Stays -1 when no service is connected or getAudioId throws RemoteException, which is
        // ignored.
        long currentAudioId = -1;
        if (SangeethaSahayika.sService != null) {
            try {
                currentAudioId = SangeethaSahayika.sService.getAudioId();
            } catch (RemoteException e) {
            }
        }

        // Each bind rewrites the tag, so a recycled view always reports the position it currently
        // shows.
        holder.menuButton.setOnClickListener(this);
        holder.menuButton.setTag(pos);

        // The album id is appended to the album-art content URI, e.g. album id 42 gives
        // .../albumart/42, and ImageLoader loads that image into the thumbnail.
        final String artUri = "content://media/external/audio/albumart/"
                + cursor.getString(albumIdIndex);
        ImageLoader.getInstance().displayImage(artUri, holder.thumb);
        holder.thumbBackground.setColorFilter(highlightColor);

        // Only a row whose id equals the current audio id shows the indicator, animated while
        // playing and stopped otherwise; INVISIBLE keeps its layout space on all other rows.
        if (cursor.getLong(idIndex) == currentAudioId) {
            holder.playIndicator.setColor(highlightColor);
            holder.playIndicator.setVisibility(View.VISIBLE);
            if (SangeethaSahayika.isPlaying()) {
                holder.playIndicator.startVisual();
            } else {
                holder.playIndicator.stopVisual();
            }
        } else {
            holder.playIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Reference comparison: passing the same cursor again does nothing at all.
        if (cursor != this.cursor) {
            loadColumnIndices(cursor);
            this.cursor = cursor;
            super.changeCursor(cursor);
        }
    }

    public void clearSelections() {
        // notifyDataSetChanged rebinds the visible rows so their selection backgrounds are reset.
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public long[] getSelectedAudioIds() {
        // Null when there is no cursor; otherwise one id per selected position in ascending key
        // order, with 0 for a position the cursor cannot move to. The loop leaves the adapter's
        // cursor at a new position.
        long[] ids = null;
        Cursor c = getCursor();
        if (c != null && selectedPositions != null) {
            ids = new long[selectedPositions.size()];
            for (int i = 0; i < selectedPositions.size(); i++) {
                if (c.moveToPosition(selectedPositions.keyAt(i))) {
                    ids[i] = c.getLong(idIndex);
                } else {
                    ids[i] = 0;
                }
            }
        }
        return ids;
    }

    public int[] getSelectedPositions() {
        // SparseBooleanArray keeps keys sorted, so positions come back in ascending order.
        int[] positions = null;
        if (selectedPositions != null) {
            positions = new int[selectedPositions.size()];
            for (int i = 0; i < selectedPositions.size(); i++) {
                positions[i] = selectedPositions.keyAt(i);
            }
        }
        return positions;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.title = view.findViewById(R.id.line1);
        holder.artist = view.findViewById(R.id.line2);
        holder.duration = view.findViewById(R.id.duration);
        holder.playIndicator = view.findViewById(R.id.play_indicator);
        holder.menuButton = view.findViewById(R.id.img_menu);
        holder.thumb = view.findViewById(R.id.img_thumb);
        holder.thumbBackground = view.findViewById(R.id.img_thumb_bg);
        view.setTag(holder);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the menu button id is handled; other views fall through with no effect.
        switch (view.getId()) {
            case R.id.img_menu:
                // bindView stored the tag as an Integer, which is unboxed here.
                contextPosition = (int) view.getTag();

                PopupMenu menu = new PopupMenu(mContext, view);
                menu.setOnMenuItemClickListener(this);
                menu.inflate(R.menu.menu_more_queue);
                menu.show();
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false when there is no cursor or the saved position cannot be reached, leaving
        // the menu event unhandled.
        Cursor cursor = getCursor();
        if (cursor == null) {
            return false;
        }
        if (cursor.moveToPosition(contextPosition)) {

            long id = cursor.getLong(idIndex);
            switch (item.getItemId()) {
                case R.id.action_play:
                    // Helpers that take id lists get the single id wrapped in a one-element array.
                    long[] ids = new long[1];
                    ids[0] = id;
                    SangeethaSahayika.playAll(mContext, ids, 0);
                    return true;
                case R.id.action_addtoplaylist:
                    ids = new long[1];
                    ids[0] = id;
                    SangeethaSahayika.addToPlaylist(mContext, ids);
                    return true;
                case R.id.action_details:
                    SangeethaSahayika.getDetailsFromId(mContext, id, false);
                    return true;
                case R.id.action_delete:
                    ids = new long[1];
                    ids[0] = id;
                    // mContext must be an Activity here, otherwise the cast throws
                    // ClassCastException.
                    SangeethaSahayika.deleteByIds((Activity) mContext, ids, false);
                    return true;
                case R.id.action_search:
                    SangeethaSahayika.songThirayukaIntentil(mContext, id, 103);
                    return true;
                case R.id.action_send:
                    ids = new long[1];
                    ids[0] = id;
                    SangeethaSahayika.sendById(mContext, ids, false);
                    return true;
                case R.id.action_playnext:
                    ids = new long[1];
                    ids[0] = id;
                    SangeethaSahayika.addToCurrentPlaylist(mContext, ids, 2);
                    return true;
                case R.id.action_addtoqueue:
                    ids = new long[1];
                    ids[0] = id;
                    SangeethaSahayika.addToCurrentPlaylist(mContext, ids, 3);
                    return true;
                case R.id.action_cut:
                    SangeethaSahayika.cutSong(mContext, id);
                    return true;
                case R.id.action_remove:
                    int[] positions = new int[1];
                    positions[0] = contextPosition;
                    // Removal is by queue position through the cursor passed to the constructor
                    // or changeCursor.
                    if (this.cursor != null) {
                        NowPlayingCursor c = (NowPlayingCursor) this.cursor;
                        // The loop body runs exactly once, with i equal to 0, removing the queue
                        // item at contextPosition.
                        for (int i = 0; i <= 0; i++) {
                            c.removeItem(positions[0]);
                        }
                        // Refreshes the list so the removed row disappears.
                        notifyDataSetChanged();

                    }
                    return true;
                case R.id.action_ringtone:
                    SangeethaSahayika.setRingtone(mContext, id);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Only stores the colour; no refresh is triggered.
     */
    public void setFolderColor(int color) {
        if (highlightColor != color) {
            this.highlightColor = color;
        }
    }

    /**
     * Unselecting deletes the key instead of storing false, so size() always equals the number of
     * selected rows that the getters rely on.
     */
    public void toggleSelection(int pos) {
        if (selectedPositions.get(pos, false)) {
            selectedPositions.delete(pos);
        } else {
            selectedPositions.put(pos, true);
        }
        notifyDataSetChanged();
    }
}
