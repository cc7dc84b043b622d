/*
 * Binds rows of the row_item_cutter layout from a cursor, showing cursor columns 1 and 2 as title
 * and subtitle and tinting the thumbnail background with folderColor. The menu icon performs a
 * long click on the row, so it triggers whatever long-press action the row has. setFolderColor
 * only affects rows bound after the change, since it just stores the color.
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

public class adapter_mp3cutter_recyclerview extends CursorRecyclerViewAdapter<adapter_mp3cutter_recyclerview.ViewHolder> {
    private int folderColor = 0xea2700;

    public adapter_mp3cutter_recyclerview(Context context, Cursor cursor) {
        super( cursor);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor, int position) {
        // Columns are read by index, so the cursor must already be on the row for position and
        // hold at least three columns.
        if (cursor != null) {
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Reuses the row's long-click handling instead of a separate menu listener.
                    holder.itemView.performLongClick();
                }
            });
            holder.titleView.setText(cursor.getString(1));
            holder.subtitleView.setText(cursor.getString(2));
            holder.thumbBackground.setColorFilter(this.folderColor);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_cutter, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbBackground;
        private final ImageView thumbView;
        private final ImageView menuButton;
        private final TextView titleView;
        private final TextView subtitleView;

        public ViewHolder(View view) {
            super(view);
            this.thumbBackground = itemView.findViewById(R.id.img_thumb_background);
            this.titleView = itemView.findViewById(R.id.txt_title);
            this.subtitleView = itemView.findViewById(R.id.txt_subtitle);
            this.thumbView = itemView.findViewById(R.id.img_thumb);
            this.menuButton = itemView.findViewById(R.id.img_menu);
        }
    }

    public void setFolderColor(int color) {
        if (this.folderColor != color) {
            this.folderColor = color;
        }
    }
}
