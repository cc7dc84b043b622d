/*
 * Lets the user reorder a fixed set of library categories and switch each on or off. Each category
 * is one int in values: the tens and above pick the title, and a ones digit of 1 means enabled.
 * Touching a row's handle asks the OnStartDragListener to start a drag, and the drag then arrives
 * through onItemMove, which shifts the int array and rebuilds the position-keyed checkedItems.
 * Switch changes flip the ones digit through toggleSelection, and getValues hands back the edited
 * array.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.drag_recycler.ItemTouchHelperAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.drag_recycler.OnStartDragListener;

public class LibraryOrderAdapter extends RecyclerView.Adapter<LibraryOrderAdapter.ViewHolder> implements
        ItemTouchHelperAdapter {

    private final OnStartDragListener dragListener;
    private final String[] titles;
    private final int[] values;
    private final SparseBooleanArray checkedItems;

    public LibraryOrderAdapter(Context context, int[] values, OnStartDragListener dragListener) {
        this.values = values;
        this.dragListener = dragListener;
        // Order matters: titles[i] labels category index i, so a value's tens part must lie
        // between 0 and 7 for binding to find a title.
        titles = new String[]{context.getResources().getString(R.string.album), context.getResources().getString(R.string.artist), context.getResources().getString(R.string.songs), context
                .getResources().getString(R.string.directory), context.getResources().getString(R.string.videos), context.getResources().getString(R.string.recently_added), context.getResources()
                .getString(R.string.genres), context.getResources().getString(R.string.mini_tracks)};
        checkedItems = new SparseBooleanArray();
        initCheckedItems(this.values);
    }

    /**
     * Drops the enabled digit, then divides by ten. For example, 31 becomes 30 and then 3, the
     * directory title, while 40 gives 4, the videos title.
     */
    private static int getCategoryIndex(int cat) {
        int type = 0;
        try {
            type = cat % 10;
            if (type == 1) {
                cat -= 1;
            }
            type = cat / 10;
        } catch (Exception e) {
            e.printStackTrace();
            type = 0;
        }
        return type;
    }

    /**
     * checkedItems is keyed by list position and mirrors the ones digit of values, at construction
     * and again after each move.
     */
    private void initCheckedItems(int[] values) {
        for (int i = 0; i < values.length; i++) {
            int type = values[i] % 10;
            if (type == 1) {
                checkedItems.put(i, true);
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        try {
            // A null values array throws here and the count falls back to 0.
            size = values.length;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public int[] getValues() {
        // This is the same array passed to the constructor, edited in place by moves and toggles,
        // so the caller's reference already holds the current order and states.
        return values;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.title.setText(titles[getCategoryIndex(values[position])]);
        if (checkedItems != null) {
            // The listener of the row this holder showed before is taken off first, so setting
            // the state does not toggle that row.
            holder.switchOnOff.setOnCheckedChangeListener(null);
            // Positions absent from checkedItems read as false, so the switch shows off.
            holder.switchOnOff.setChecked(checkedItems.get(position));
        }
        holder.img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // A drag starts on the first touch of the handle image. Returning false leaves the
                // event to the view's normal handling.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                return false;
            }
        });

        holder.switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Unchecking is refused while one or no categories are enabled, and the switch is
                // turned back on, so the last enabled category cannot be switched off here.
                if (checkedItems.size() <= 1 && !isChecked) {
                    buttonView.setChecked(true);
                } else {
                    // The row's position now, which a drag may have changed since it was bound.
                    toggleSelection(holder.getAdapterPosition());
                }

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_lib_ordr, null);
        return new ViewHolder(view);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps carry the moved value one step at a time. Moving from 0 to 2 in [10, 21,
        // 30] gives [21, 10, 30] and then [21, 30, 10], so the rows in between shift by one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                int tmp = values[i];
                values[i] = values[i + 1];
                values[i + 1] = tmp;
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                int tmp = values[i];
                values[i] = values[i - 1];
                values[i - 1] = tmp;
            }
        }
        // The rebuild happens before notifyItemMoved, so rows bound after the move read the switch
        // state of their new positions.
        checkedItems.clear();
        initCheckedItems(values);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void toggleSelection(int position) {
        // Flips only the ones digit: 30 becomes 31 and 31 becomes 30, leaving the category
        // unchanged.
        values[position] += (values[position] % 10 == 1 ? -1 : 1);
        // Keeping this map in step with the digit lets the switch listener's size check count
        // enabled rows.
        if (checkedItems.get(position, false)) {
            checkedItems.delete(position);
        } else {
            checkedItems.put(position, true);
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final ImageView img;
        final SwitchCompat switchOnOff;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            img = v.findViewById(R.id.img);
            switchOnOff = v.findViewById(R.id.switch_on_off);
        }
    }
}
