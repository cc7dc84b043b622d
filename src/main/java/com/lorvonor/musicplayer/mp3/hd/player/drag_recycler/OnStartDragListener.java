package com.lorvonor.musicplayer.mp3.hd.player.drag_recycler;

import android.support.v7.widget.RecyclerView;

/**
 * Lets an item view start a drag itself, instead of waiting for a long press.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
