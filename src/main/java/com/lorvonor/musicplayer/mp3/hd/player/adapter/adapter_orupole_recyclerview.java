/*
 * Binds track rows into the row_item_track layout from a cursor, using column 1 as title, column 5
 * as a subtitle of up to four lines, and column 4 for the duration text. It highlights positions
 * found in a caller-owned list and loads album art through ImageLoader from a URI ending in column
 * 3. Menu-icon clicks go to the listener set with setMenuClick, and refreshPos rebinds a single
 * row after the caller edits the selection.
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

public class adapter_orupole_recyclerview extends CursorRecyclerViewAdapter<adapter_orupole_recyclerview.ViewHolder> {
    private menuClick menuListener;
    private int folderColor = 0xea2700;
    private final ArrayList<Integer> selectedPositions;
    private final Context context;

    public adapter_orupole_recyclerview(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);
        this.context = context;
        this.selectedPositions = selectedPositions;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor, final int position) {
        // There is no try/catch here, so a missing column or bad value throws out of the bind.
        if (cursor != null) {
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (adapter_orupole_recyclerview.this.menuListener != null) {
                        // The position is read at click time, so it follows moves; it is -1
                        // (NO_POSITION) while the row is being removed.
                        adapter_orupole_recyclerview.this.menuListener.menuClicked(holder.itemView, holder.getAdapterPosition());
                    }
                }
            });
            if (this.selectedPositions != null) {
                // Applied on every bind, with 0 as transparent, so a recycled row does not carry
                // another position's highlight.
                holder.itemView.setBackgroundColor(this.selectedPositions.contains(position)? abyutils.colorselected: 0);
            }
            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(3), holder.thumbView);
            holder.thumbBackground.setColorFilter(folderColor);
            holder.titleView.setText(cursor.getString(1));
            holder.subtitleView.setText(cursor.getString(5));
            // Lets the column 5 text wrap over up to four lines in the subtitle view.
            holder.subtitleView.setMaxLines(4);
            holder.durationView.setText(SangeethaSahayika.makeTimeStringMillSec(context, cursor.getLong(4)));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_track, parent, false));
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
     * Only stores the color; visible rows keep their tint until they are rebound.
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
