/*
 * Binds an array of file-system paths to folder rows in a RecyclerView, showing each path's last
 * name segment with an icon and tint chosen per row. Each bind picks one of three layouts: the row
 * named "..." gets the sticky and home buttons, and every other row gets the menu button, with
 * folder rows greyed when their path is in the excluded list. Button clicks go to a single
 * stickyListener that the host sets. The refresh methods replace the path array, the selection
 * list or the excluded list and redraw the whole list.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.start.Fragment_lib_folder_list;

import java.io.File;
import java.util.ArrayList;

public class Adapter_dir extends RecyclerView.Adapter<Adapter_dir.ViewHolder> {
    int highlightColor = Color.parseColor("#5087CEE6");
    private final int excludedColor = Color.parseColor("#919191");
    private String[] paths;
    /**
     * Positions drawn with the selected background. They are checked with contains, so their order
     * and any duplicates have no effect.
     */
    private ArrayList<Integer> selectedPositions;
    private int folderColor = Color.parseColor("#ffd387");
    private stickyListener listener;
    private int stickyIcon = R.drawable.ic_unpinned;
    /**
     * Full paths, matched exactly against paths[position]. They are loaded at construction and
     * reloaded only through refreshExcludedDirs.
     */
    private ArrayList<String> excludedDirs;

    public Adapter_dir(Context context, String[] paths, ArrayList<Integer> selectedPositions) {
        this.paths = paths;
        this.selectedPositions = selectedPositions;
        excludedDirs = SangeethaSahayika.getExcludedDirs(context);
    }

    @Override
    public int getItemCount() {
        int size = 0;
        try {
            // A null path array throws here and the count falls back to 0, so the list shows no
            // rows.
            size = paths.length;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String folderPath = paths[position];
        String name = null;
        try {
            name = new File(folderPath).getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception in the rest of binding, including the one from a null name, is swallowed.
        // The views not yet set keep whatever the recycled holder showed before.
        try {
            holder.titleView.setText(name);
            // Holders are recycled, so the tint is reset before branching. Without this, a holder
            // that last showed an excluded folder would stay grey on the "..." row or a non-folder
            // row.
            holder.folderIcon.setColorFilter(folderColor);
            if (name.equals("...")) {
                holder.menuButton.setVisibility(View.INVISIBLE);
                holder.stickyButton.setVisibility(View.VISIBLE);
                holder.homeButton.setVisibility(View.VISIBLE);
                // stickyIcon is set from outside through setStickyIcon, and only this row displays
                // it.
                holder.stickyButton.setImageResource(stickyIcon);
                holder.folderIcon.setImageResource(R.drawable.default_dir_b);
            } else {
                // When checkFileExtension returns false, the entry is drawn as a folder and may be
                // greyed. Otherwise it gets the small image icon and the normal tint.
                if (!Fragment_lib_folder_list.checkFileExtension(name)) {
                    holder.folderIcon.setImageResource(R.drawable.default_dir);
                    holder.stickyButton.setVisibility(View.INVISIBLE);
                    holder.homeButton.setVisibility(View.INVISIBLE);
                    holder.menuButton.setVisibility(View.VISIBLE);

                    // A null excluded list counts as nothing excluded.
                    if (excludedDirs != null && excludedDirs.contains(folderPath))
                        holder.folderIcon.setColorFilter(excludedColor);
                    else
                        holder.folderIcon.setColorFilter(folderColor);

                } else {
                    holder.folderIcon.setImageResource(R.drawable.default_img_sm);
                    holder.stickyButton.setVisibility(View.INVISIBLE);
                    holder.homeButton.setVisibility(View.INVISIBLE);
                    holder.menuButton.setVisibility(View.VISIBLE);
                }
            }

            if (selectedPositions != null) {
                // Colour 0 is fully transparent, so this clears a highlight left on a recycled
                // holder. When selectedPositions is null, the background is not touched.
                holder.itemView.setBackgroundColor(selectedPositions.contains(position) ? abyutils.colorselected : 0);

            }


            // The menu click reads getAdapterPosition when it fires, not the bound position. It
            // therefore reports the row's current place even after moves that caused no rebind,
            // and -1 for a row being removed.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (listener != null)
                        listener.rightMenuClicked(v, holder.getAdapterPosition());
                }
            });

            holder.stickyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    if (listener != null)
                        listener.stickyClicked(v);

                }
            });
            holder.homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    if (listener != null)
                        listener.homeClicked(v);

                }
            });
        } catch (Exception ignored) {

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_folder, null);
        return new ViewHolder(view);
    }

    /**
     * The selection list is kept by reference, so later edits to it show once the affected rows
     * are bound again, for example through refreshPos.
     */
    public void refresh(String[] paths, ArrayList<Integer> selectedPositions) {
        this.paths = paths;
        this.selectedPositions = selectedPositions;
        notifyDataSetChanged();
    }

    public void refreshExcludedDirs(Context context) {
        this.excludedDirs = SangeethaSahayika.getExcludedDirs(context);
        notifyDataSetChanged();
    }

    /**
     * Redraws a single row, for example after its entry in the shared selection list changed.
     */
    public void refreshPos(int position) {
        notifyItemChanged(position);
    }

    /**
     * No redraw is requested here. The new colour appears as rows are next bound, or after one of
     * the refresh calls.
     */
    public void setFolderColor(int folderColor) {
        if (this.folderColor != folderColor) {
            this.folderColor = folderColor;
        }
    }

    public void setListener(stickyListener listener) {
        this.listener = listener;
    }

    public void setStickyIcon(int stickyIcon) {
        this.stickyIcon = stickyIcon;
    }

    public interface stickyListener {
        void rightMenuClicked(View view, int position);

        void stickyClicked(View view);

        void homeClicked(View view);


    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final ImageView folderIcon;
        public final ImageView menuButton;
        public final ImageView stickyButton;
        public final ImageView homeButton;


        public ViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txt_title);
            menuButton = v.findViewById(R.id.img_menu);
            folderIcon = v.findViewById(R.id.img_folder);
            stickyButton = v.findViewById(R.id.img_sticky);
            homeButton = v.findViewById(R.id.img_home);
        }
    }

}
