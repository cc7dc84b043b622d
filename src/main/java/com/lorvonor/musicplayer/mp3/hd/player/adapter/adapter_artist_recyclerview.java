/*
 * Binds artist rows from a cursor into row_artist views, showing the name, a line with track and
 * album counts, and a tinted thumbnail background. A row whose artist name is in the caller's
 * selectedArtists list gets the selected background color. The caller can edit that list and
 * redraw a row with refreshPos. Menu icon taps pass the row's current adapter position to the
 * listener set by setMenuClick. The stored context supplies the label strings.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;

import java.util.ArrayList;

public class adapter_artist_recyclerview extends CursorRecyclerViewAdapter<adapter_artist_recyclerview.ViewHolder> {

    /**
     * The list is held by reference and matched by artist name. When it is null, bindView never
     * touches row backgrounds.
     */
    private final ArrayList<String> selectedArtists;
    private final Context context;
    private menuClick menuClickListener;
    private int folderColor = 0xea2700;

    public adapter_artist_recyclerview(Context context, Cursor cursor, ArrayList<String> selectedArtists) {
        super(cursor);
        this.context = context;
        this.selectedArtists = selectedArtists;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Cursor cursor, int position) {
        if (cursor != null) {
            String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
            if (selectedArtists != null) {
                // The background is set in both cases, so a recycled row loses an old highlight.
                holder.itemView.setBackgroundColor(selectedArtists.contains(artistName) ? abyutils.colorselected : 0);
            }

            holder.thumbBgView.setColorFilter(folderColor);
            // A new listener is made on each bind. The position is read at click time and can be
            // NO_POSITION while the row is being removed.
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (menuClickListener != null) {
                        menuClickListener.menuClicked(holder.itemView, holder.getAdapterPosition());
                    }
                }
            });

            holder.artistView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
            // The counts are read as strings and joined with localized labels. For example, 12
            // tracks and 3 albums give "12", a space, the tracks string, three spaces, "3", a
            // space, then the album string.
            holder.trackCountView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)) + " "
                    + context.getString(R.string.tracks) + "   " + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS))
                    + " " + context.getString(R.string.album));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_artist, parent, false);
        return new ViewHolder(v);
    }

    public void refreshPos(int pos) {
        this.notifyItemChanged(pos);
    }

    /**
     * The color is only stored, and it reaches each thumbnail background on that row's next bind.
     */
    public void setFolderColor(int color) {
        if (this.folderColor != color) {
            this.folderColor = color;
        }

    }

    public void setMenuClick(adapter_artist_recyclerview.menuClick menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView artistView;
        final TextView trackCountView;
        final ImageView thumbBgView;
        final ImageView menuView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.artistView = itemView.findViewById(R.id.txt_artist);
            this.trackCountView = itemView.findViewById(R.id.txt_no_track);
            this.thumbBgView = itemView.findViewById(R.id.img_thumb_bg);
            this.menuView = itemView.findViewById(R.id.img_menu);
        }
    }

    public interface menuClick {
        void menuClicked(View v, int pos);
    }
}
