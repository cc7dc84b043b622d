/*
 * Binds viddir_item folder rows from the list kept in SelectableListAdapter into row_vid_dir
 * views. The folder icon is tinted with folderColor, the count line is formatted from the
 * vid_dir_count string with the item's total, and the new mark is shown or hidden for each item.
 * Selected positions get abyutils.colorselected, and menu taps reach the dirmenuClick listener
 * with the row's current position.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter.vid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.viddir_item;


/**
 * Video folder rows: the folder icon in the folder colour, the folder's name, its video count, a
 * "new" mark for folders with recent videos, and a menu button. Selected rows are highlighted.
 */
public class adapter_dir_list extends SelectableListAdapter<viddir_item, adapter_dir_list.ViewHolder> {

    public interface dirmenuClick {
        void dirmenuClicked(View view, int position);
    }

    /**
     * Used while binding to format the count string.
     */
    private final Context context;
    private dirmenuClick menuClick;
    /**
     * Default ARGB tint; setFolderColor does not redraw, so rows already on screen keep the old
     * tint until they are bound again.
     */
    private int folderColor = 0xffffd387;

    public adapter_dir_list(Context context) {
        this.context = context;
    }

    public void setDirmenuClick(dirmenuClick click) {
        menuClick = click;
    }

    public void setFolderColor(int color) {
        folderColor = color;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vid_dir, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        viddir_item item = items.get(position);
        // Set on every bind, 0 included, so a reused holder loses any highlight left from an
        // earlier row.
        holder.itemView.setBackgroundColor(isSelected(position) ? abyutils.colorselected : 0);
        holder.folderView.setColorFilter(folderColor);
        holder.nameView.setText(item.getBucketName());
        holder.countView.setText(context.getString(R.string.vid_dir_count, item.getTotalCount()));
        // GONE rather than INVISIBLE, so the mark takes no room in rows where isNewTag is false.
        holder.newView.setVisibility(item.isNewTag() ? View.VISIBLE : View.GONE);
        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time; NO_POSITION means the row has left the adapter, so the tap is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (menuClick != null && pos != RecyclerView.NO_POSITION) {
                    menuClick.dirmenuClicked(v, pos);
                }
            }
        });
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView folderView;
        final TextView nameView;
        final TextView countView;
        final TextView newView;
        final ImageView menuView;

        ViewHolder(View itemView) {
            super(itemView);
            folderView = itemView.findViewById(R.id.img_folder);
            nameView = itemView.findViewById(R.id.line1);
            countView = itemView.findViewById(R.id.line2);
            newView = itemView.findViewById(R.id.txt_new);
            menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
