package com.lorvonor.musicplayer.mp3.hd.player.adapter.vid;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The list and the selection shared by the video adapters: rows come from setData, and selected
 * positions are kept until the data or the selection is cleared.
 */
abstract class SelectableListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    ArrayList<T> items = new ArrayList<>();

    public void setData(ArrayList<T> data) {
        items = data != null ? data : new ArrayList<T>();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The row at position, or null outside the list.
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    /**
     * Selected positions, lowest first.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> selected = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            selected.add(selectedItems.keyAt(i));
        }
        return selected;
    }
}
