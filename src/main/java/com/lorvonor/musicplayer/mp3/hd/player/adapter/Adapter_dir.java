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

/**
 * Shows a folder listing in which each row is a parent entry, a subfolder or a media file.
 * Selected rows are highlighted and excluded folders are grayed.
 */
public class Adapter_dir extends RecyclerView.Adapter<Adapter_dir.ViewHolder> {
    int highlightColor = Color.parseColor("#5087CEE6");
    private final int excludedColor = Color.parseColor("#919191");
    private String[] paths;
    private ArrayList<Integer> selectedPositions;
    private int folderColor = Color.parseColor("#ffd387");
    private stickyListener listener;
    private int stickyIcon = R.drawable.ic_unpinned;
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
            size = paths.length;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The file name decides the row kind; "..." marks the parent entry.
        String folderPath = paths[position];
        String name = null;
        try {
            name = new File(folderPath).getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            holder.text1.setText(name);
            holder.folder.setColorFilter(folderColor);
            // Only the parent row shows the pin and home buttons, with the pin icon given by
            // setStickyIcon.
            if (name.equals("...")) {
                holder.img_menu.setVisibility(View.INVISIBLE);
                holder.img_sticky.setVisibility(View.VISIBLE);
                holder.img_home.setVisibility(View.VISIBLE);
                holder.img_sticky.setImageResource(stickyIcon);
                holder.folder.setImageResource(R.drawable.default_dir_b);
            } else {
                // Names that checkFileExtension accepts are drawn as files; all others are drawn
                // as folders.
                if (!Fragment_lib_folder_list.checkFileExtension(name)) {
                    holder.folder.setImageResource(R.drawable.default_dir);
                    holder.img_sticky.setVisibility(View.INVISIBLE);
                    holder.img_home.setVisibility(View.INVISIBLE);
                    holder.img_menu.setVisibility(View.VISIBLE);

                    // Full paths are compared against the excluded list, so that list must hold
                    // paths in the same form as paths.
                    if (excludedDirs != null && excludedDirs.contains(folderPath))
                        holder.folder.setColorFilter(excludedColor);
                    else
                        holder.folder.setColorFilter(folderColor);

                } else {
                    holder.folder.setImageResource(R.drawable.default_img_sm);
                    holder.img_sticky.setVisibility(View.INVISIBLE);
                    holder.img_home.setVisibility(View.INVISIBLE);
                    holder.img_menu.setVisibility(View.VISIBLE);
                }
            }

            if (selectedPositions != null) {
                // A background of 0 (transparent) clears highlights left on recycled rows.
                holder.itemView.setBackgroundColor(selectedPositions.contains(position) ? abyutils.colorselected : 0);

            }


            holder.img_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (listener != null)
                        listener.rightMenuClicked(v, holder.getAdapterPosition());
                }
            });

            holder.img_sticky.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    if (listener != null)
                        listener.stickyClicked(v);

                }
            });
            holder.img_home.setOnClickListener(new View.OnClickListener() {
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
     * Replaces the data and redraws every row; selectedPositions may be null, which disables
     * highlighting.
     */
    public void refresh(String[] paths, ArrayList<Integer> selectedPositions) {
        this.paths = paths;
        this.selectedPositions = selectedPositions;
        notifyDataSetChanged();
    }

    /**
     * Rereads the excluded folders so that the gray tint follows changes made elsewhere.
     */
    public void refreshEXdirs(Context context) {
        this.excludedDirs = SangeethaSahayika.getExcludedDirs(context);
        notifyDataSetChanged();
    }

    public void refreshPos(int position) {
        notifyItemChanged(position);
    }

    /**
     * The new color applies only to rows bound afterwards; nothing is redrawn here.
     */
    public void setFolderColor(int folderColor) {
        if (this.folderColor != folderColor) {
            this.folderColor = folderColor;
        }
    }

    public void setListener(stickyListener slistener) {
        this.listener = slistener;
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

        public final TextView text1;
        public final ImageView folder;
        public final ImageView img_menu;
        public final ImageView img_sticky;
        public final ImageView img_home;


        public ViewHolder(View v) {
            super(v);
            text1 = v.findViewById(R.id.txt_title);
            img_menu = v.findViewById(R.id.img_menu);
            folder = v.findViewById(R.id.img_folder);
            img_sticky = v.findViewById(R.id.img_sticky);
            img_home = v.findViewById(R.id.img_home);
        }
    }

}
