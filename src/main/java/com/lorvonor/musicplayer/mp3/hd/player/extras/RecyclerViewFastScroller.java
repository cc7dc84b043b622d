package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Fast scroller laid out beside a RecyclerView. setViewsToUse inflates the thumb layout into this
 * view. Dragging the handle scrolls the list in proportion, and scrolling the list moves the
 * handle. The bubble, when the layout has one, is kept hidden: there is no section text to show.
 * The handle is hidden while the whole list fits on screen.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    private View bubble;
    private View handle;
    private RecyclerView recyclerView;
    private boolean dragging;
    private int viewHeight;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (!dragging) {
                updateHandleFromList();
            }
        }
    };

    private final OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A new adapter or data set changes the range without a scroll.
            if (!dragging) {
                updateHandleFromList();
            }
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    /**
     * Connects the list. Calling it again moves the scroller to the new list.
     */
    public void setRecyclerView(RecyclerView view) {
        if (recyclerView == view) {
            return;
        }
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.removeOnLayoutChangeListener(layoutListener);
        }
        recyclerView = view;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.addOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Inflates layoutResId into this view and finds the handle and, if present, the bubble.
     */
    public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        bubble = findViewById(bubbleResId);
        handle = findViewById(handleResId);
        if (bubble != null) {
            bubble.setVisibility(INVISIBLE);
        }
        updateHandleFromList();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        updateHandleFromList();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch in the handle's column starts a drag; touches beside it go on to
                // the views below.
                if (handle.getVisibility() != VISIBLE || event.getX() < leftInThis(handle)) {
                    return super.onTouchEvent(event);
                }
                dragging = true;
                handle.setSelected(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveTo(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    handle.setSelected(false);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Puts the handle under y and scrolls the list to the same share of its rows.
     */
    private void moveTo(float y) {
        if (viewHeight <= 0) {
            return;
        }
        float proportion = clamp(y / viewHeight);
        setHandlePosition(proportion);
        scrollListTo(proportion);
    }

    private void scrollListTo(float proportion) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        // The same share of the scrollable rows as the handle shows, so the handle stays put
        // when the list reports its new offset: the bottom of the track shows the last row.
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        float scrollableRows = range > 0 && range > extent ? count * (range - extent) / (float) range : count - 1;
        int target = Math.max(0, Math.min(count - 1, Math.round(proportion * scrollableRows)));
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(target, 0);
        } else {
            recyclerView.scrollToPosition(target);
        }
    }

    private void updateHandleFromList() {
        if (handle == null || recyclerView == null) {
            return;
        }
        int offset = recyclerView.computeVerticalScrollOffset();
        int extent = recyclerView.computeVerticalScrollExtent();
        int range = recyclerView.computeVerticalScrollRange();
        int scrollable = range - extent;
        if (scrollable <= 0) {
            // Everything fits: nothing to scroll.
            handle.setVisibility(INVISIBLE);
            return;
        }
        handle.setVisibility(VISIBLE);
        setHandlePosition(clamp((float) offset / scrollable));
    }

    private void setHandlePosition(float proportion) {
        if (handle == null) {
            return;
        }
        int handleHeight = handle.getHeight();
        float top = proportion * (viewHeight - handleHeight);
        handle.setY(Math.max(0, top));
        if (bubble != null) {
            bubble.setY(Math.max(0, top + (handleHeight - bubble.getHeight()) / 2f));
        }
    }

    /**
     * The view's left edge in this view's coordinates; the handle sits inside the inflated layout.
     */
    private float leftInThis(View view) {
        float x = 0;
        View v = view;
        while (v != null && v != this) {
            x += v.getX();
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return x;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
