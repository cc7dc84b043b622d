/*
 * Binds album rows from a cursor into row_album_cardview cards, showing each album's title and
 * cover art. A visible checkbox marks an album whose title is in the caller's selectedAlbums list.
 * The caller can edit that list and then redraw one card with refreshPos. Taps on a card's menu
 * icon go to the menuClick listener set by setMenuClick.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

public class adapter_album_recyclerview extends CursorRecyclerViewAdapter<adapter_album_recyclerview.ViewHolder> {
    /**
     * The list is held by reference and matched by title, so two albums with the same title are
     * selected together.
     */
    private final ArrayList<String> selectedAlbums;
    private menuClick menuClickListener;

    public adapter_album_recyclerview(Context context, Cursor cursor, ArrayList<String> selectedAlbums) {
        super(cursor);
        this.selectedAlbums = selectedAlbums;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Cursor cursor, int position) {
        if (cursor != null) {
            final String albumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
            // A new listener is made on each bind. It reads getAdapterPosition at click time, so
            // it reports the current position, which can be NO_POSITION while the card is being
            // removed.
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (menuClickListener != null) {
                        menuClickListener.menuClicked(holder.itemView, holder.getAdapterPosition());
                    }
                }
            });

            // INVISIBLE keeps the checkbox's space, so a card does not change size when its
            // selection changes.
            if (selectedAlbums != null && selectedAlbums.contains(albumTitle)) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }

            holder.albumTitleView.setText(albumTitle);
            // The cover loads from the media store albumart URI built from this album's _id.
            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)), holder.coverView);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album_cardview, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Rebinds one card, for example after the caller adds or removes that album's title in
     * selectedAlbums.
     */
    public void refreshPos(int pos) {
        this.notifyItemChanged(pos);
    }

    public void setMenuClick(adapter_album_recyclerview.menuClick menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView albumTitleView;
        final ImageView coverView;
        final ImageView menuView;
        final CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cv);
            this.albumTitleView = itemView.findViewById(R.id.txt_album);
            this.coverView = itemView.findViewById(R.id.img_cover);
            this.menuView = itemView.findViewById(R.id.img_menu);
            this.checkBox = itemView.findViewById(R.id.check_box);
        }
    }

    public interface menuClick {
        void menuClicked(View v, int pos);
    }
}
