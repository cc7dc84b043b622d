/*
 * Receives adapter positions of rows that a drag gesture moves or dismisses.
 */
package com.lorvonor.musicplayer.mp3.hd.player.drag_recycler;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
