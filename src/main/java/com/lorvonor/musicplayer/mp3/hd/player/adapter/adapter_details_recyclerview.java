/*
 * Binds track rows from a cursor into the row_item_track layout. onBindViewHolder reads title,
 * subtitle, a duration and an album-art URI suffix by column index, highlights rows whose position
 * is in a caller-owned list, and tints the thumbnail background. Menu-icon clicks go to the
 * listener set through setMenuClick, with the row's current adapter position. After the caller
 * edits the selection list, refreshPos rebinds just that row so its highlight follows.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

public class adapter_details_recyclerview extends CursorRecyclerViewAdapter<adapter_details_recyclerview.ViewHolder> {
    private int folderColor = 0xea2700;
    /**
     * Owned by the caller and only read here; a null list turns highlighting off and leaves
     * backgrounds as they are.
     */
    private final ArrayList<Integer> selectedPositions;
    private final Context context;
    private menuClick menuListener;

    public adapter_details_recyclerview(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);
        this.context = context;
        this.selectedPositions = selectedPositions;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor, final int position) {
        // Columns are read by index, so the cursor must already sit on the row for position and
        // hold at least five columns.
        if (cursor != null) {
            try {
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (adapter_details_recyclerview.this.menuListener != null) {
                            // The position is read at click time rather than bind time, so it
                            // stays right after items move; it is RecyclerView.NO_POSITION (-1)
                            // while the row is being removed.
                            adapter_details_recyclerview.this.menuListener.menuClicked(holder.itemView, holder.getAdapterPosition());
                        }
                    }
                });
                if (this.selectedPositions != null) {
                    // Set on every bind, including 0 (transparent), because a recycled row would
                    // otherwise keep the highlight of the position it showed before.
                    holder.itemView.setBackgroundColor(this.selectedPositions.contains( position )? abyutils.colorselected: 0);
                }
                holder.thumbBackground.setColorFilter(folderColor);
                // Column 3 is appended to the album-art content URI, and ImageLoader loads that
                // image into thumbView asynchronously.
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(3), holder.thumbView);
                holder.titleView.setText(cursor.getString(1));
                holder.subtitleView.setText(cursor.getString(2));
                holder.durationView.setText(SangeethaSahayika.makeTimeStringMillSec(context, cursor.getLong(4)));
            } catch (Exception e) {
                // A failure, such as a missing column, is only printed; fields set before it keep
                // their new values and the rest keep the recycled row's old ones.
                e.printStackTrace();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_track, parent, false);
        return new ViewHolder(view);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbBackground;
        private final ImageView thumbView;
        private final ImageView menuButton;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView durationView;

        public ViewHolder(View view) {
            super(view);
            this.thumbBackground = itemView.findViewById(R.id.img_thumb_bg);
            this.titleView = itemView.findViewById(R.id.txt_title);
            this.subtitleView = itemView.findViewById(R.id.txt_subtitle);
            this.durationView = itemView.findViewById(R.id.txt_dur);
            this.thumbView = itemView.findViewById(R.id.img_thumb);
            this.menuButton = itemView.findViewById(R.id.img_menu);
        }
    }
    public void refreshPos(int pos)
    {
        notifyItemChanged(pos);
    }
    public interface menuClick {
        void menuClicked(View view, int position);
    }
    /**
     * Only stores the color; rows already on screen keep their old tint until they are bound
     * again.
     */
    public void setFolderColor(int color) {
        if (this.folderColor != color) {
            this.folderColor = color;
        }
    }

    public void setMenuClick(menuClick listener) {
        this.menuListener = listener;
    }
}
