package com.lorvonor.musicplayer.mp3.hd.player.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A drag is started by its touch listener
 * (DragSortController) through startDrag; the row then floats under the finger, a line shows where
 * it will land, and lifting the finger reports drop(from, to) in adapter positions. A drag flung
 * sideways past half the width reports remove(which) instead, when the drag allows it.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /**
     * Makes the picture of a row that follows the finger, and disposes of it after the drag.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private final Paint markerPaint = new Paint();
    private DropListener dropListener;
    private RemoveListener removeListener;
    private FloatViewManager floatViewManager;
    private OnTouchListener touchListener;
    private boolean dragEnabled = true;

    private boolean dragging;
    private boolean removeAllowed;
    private View floatView;
    // List positions, headers included.
    private int srcPos = INVALID_POSITION;
    private int targetPos = INVALID_POSITION;
    private float touchOffsetY;
    private float downX;
    private float floatTop;
    private float floatDx;

    public DragSortListView(Context context) {
        super(context);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        markerPaint.setColor(0xFF33B5E5);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled && dragging) {
            stopDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        touchListener = l;
    }

    /**
     * The touch listener also sees the events meant for a row's children, so a drag can start on
     * a handle that takes touches itself. Once a drag runs, the list keeps every event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        if (touchListener != null && dragEnabled) {
            touchListener.onTouch(this, ev);
            if (dragging) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Starts dragging the row at list position, held where the event touches it. removeAllowed
     * lets a sideways fling remove the row. Returns false when no drag can start.
     */
    public boolean startDrag(int position, MotionEvent ev, boolean removeAllowed) {
        if (!dragEnabled || dragging || floatViewManager == null) {
            return false;
        }
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        if (position < first || position > last) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View fv = floatViewManager.onCreateFloatView(position);
        if (fv == null) {
            return false;
        }
        fv.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        fv.layout(0, 0, row.getWidth(), row.getHeight());
        floatView = fv;
        this.removeAllowed = removeAllowed;
        srcPos = position;
        targetPos = position;
        touchOffsetY = ev.getY() - row.getTop();
        downX = ev.getX();
        dragging = true;

        // The list forgets the press it was tracking (its click and long press) and its parents
        // leave the gesture to it.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        dragTo(ev);
        return true;
    }

    /**
     * Moves the floating row with the finger, and scrolls when the finger nears the top or the
     * bottom of the list.
     */
    public void dragTo(MotionEvent ev) {
        if (!dragging) {
            return;
        }
        float y = ev.getY();
        floatTop = y - touchOffsetY;
        floatDx = removeAllowed ? ev.getX() - downX : 0f;
        targetPos = positionAt(y);
        int edge = getHeight() / 6;
        int step = (int) (8 * getResources().getDisplayMetrics().density);
        if (y < edge && canScrollList(-1)) {
            scrollListBy(-step);
            targetPos = positionAt(y);
        } else if (y > getHeight() - edge && canScrollList(1)) {
            scrollListBy(step);
            targetPos = positionAt(y);
        }
        invalidate();
    }

    /**
     * Ends the drag. With drop true the listener hears of the move (or of the removal, after a
     * sideways fling); with false the row stays where it was.
     */
    public void stopDrag(boolean drop) {
        if (!dragging) {
            return;
        }
        dragging = false;
        int headers = getHeaderViewsCount();
        int from = srcPos - headers;
        int to = targetPos - headers;
        boolean removed = drop && removeAllowed && Math.abs(floatDx) > getWidth() / 2f;
        View fv = floatView;
        floatView = null;
        srcPos = INVALID_POSITION;
        targetPos = INVALID_POSITION;
        floatDx = 0f;
        if (floatViewManager != null && fv != null) {
            floatViewManager.onDestroyFloatView(fv);
        }
        invalidate();
        if (removed) {
            if (removeListener != null) {
                removeListener.remove(from);
            }
        } else if (drop && dropListener != null && to >= 0) {
            dropListener.drop(from, to);
        }
    }

    /**
     * The list position under y, kept within the rows that are not headers or footers.
     */
    private int positionAt(float y) {
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        if (last < first) {
            return INVALID_POSITION;
        }
        int pos = pointToPosition(getWidth() / 2, (int) y);
        if (pos == INVALID_POSITION) {
            View firstChild = getChildAt(0);
            if (firstChild != null && y < firstChild.getTop()) {
                pos = getFirstVisiblePosition();
            } else {
                pos = getLastVisiblePosition();
            }
        }
        return Math.max(first, Math.min(last, pos));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!dragging || floatView == null) {
            return;
        }
        // The line goes under the target row when moving down, over it when moving up.
        View target = getChildAt(targetPos - getFirstVisiblePosition());
        if (target != null) {
            float lineY = targetPos > srcPos ? target.getBottom() : target.getTop();
            canvas.drawLine(0, lineY, getWidth(), lineY, markerPaint);
        }
        canvas.save();
        canvas.translate(floatDx, floatTop);
        floatView.draw(canvas);
        canvas.restore();
    }
}
