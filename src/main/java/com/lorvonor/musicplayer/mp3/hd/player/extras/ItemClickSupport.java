package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorvonor.musicplayer.mp3.hd.player.R;

/**
 * Item clicks and long clicks for a RecyclerView. Every row gets a real View.OnClickListener and
 * View.OnLongClickListener as it is attached, so performClick and performLongClick on a row (the
 * adapters call the latter from their menu buttons) reach the listeners here with the row's
 * adapter position. One instance is kept per RecyclerView, in a view tag.
 */
public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener == null) {
                return;
            }
            int position = positionOf(v);
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener == null) {
                return false;
            }
            int position = positionOf(v);
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            return onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            attachRow(view);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
        // Rows already on screen get the listeners too.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            attachRow(recyclerView.getChildAt(i));
        }
    }

    /**
     * Returns the instance already attached to this RecyclerView, or attaches a new one.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        Object tag = view.getTag(R.id.item_click_support);
        if (tag instanceof ItemClickSupport) {
            return (ItemClickSupport) tag;
        }
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
        return this;
    }

    private void attachRow(View row) {
        row.setOnClickListener(rowClickListener);
        row.setOnLongClickListener(rowLongClickListener);
    }

    private int positionOf(View row) {
        try {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(row);
            return holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
        } catch (RuntimeException e) {
            // The view is no longer a row of this list.
            return RecyclerView.NO_POSITION;
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
