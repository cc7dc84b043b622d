package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. The count comes from the cursor, and each row is bound by
 * onBindViewHolder(VH, Cursor, int) with the cursor already moved to that row. A null or closed
 * cursor shows no rows.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    /**
     * The cursor may be null; the list stays empty until changeCursor gives one.
     */
    public CursorRecyclerViewAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Binds the row at position. The cursor is already moved there.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!isValid()) {
            return;
        }
        // A position the cursor cannot reach (the data shrank since the last layout) is skipped.
        if (cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor, position);
        }
    }

    @Override
    public int getItemCount() {
        return isValid() ? cursor.getCount() : 0;
    }

    /**
     * Shows the new cursor and closes the old one. Passing the cursor already shown does nothing.
     */
    public void changeCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null && !old.isClosed()) {
            old.close();
        }
    }

    private boolean isValid() {
        return cursor != null && !cursor.isClosed();
    }
}
