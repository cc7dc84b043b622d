/*
 * Decides from the touch stream when a DragSortListView drag begins, then passes that drag's
 * moves, lift and cancel to the list. On ACTION_DOWN it records the touch point and the row whose
 * handle was hit, if any. In ON_DOWN mode the drag starts right there; in ON_DRAG mode it starts
 * only once the finger passes the touch slop along an axis whose action is enabled. As the
 * FloatViewManager it supplies a bitmap snapshot of the dragged row and recycles that bitmap when
 * the list is done with it.
 */
package com.lorvonor.musicplayer.mp3.hd.player.drag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Starts and runs the drags of a DragSortListView, as its touch listener. A drag starts on a row's
 * handle (the view with the drag handle id, or the whole row without one): at once with
 * ON_DOWN, or once the finger moves with ON_DRAG. The floating row is a picture of the row.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;

    private final DragSortListView listView;
    /**
     * Distance in pixels a finger must travel before an ON_DRAG gesture counts as a drag.
     */
    private final int touchSlop;
    /**
     * 0 makes the whole row act as the handle.
     */
    private int dragHandleId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    /**
     * Position whose handle was pressed by the current ACTION_DOWN; it is reset on lift, on cancel
     * and when a drag starts, so a stale press cannot start a second drag.
     */
    private int hitPos = AdapterView.INVALID_POSITION;
    private float downX;
    private float downY;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /**
     * Lets a drag flung sideways remove its row.
     */
    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    /**
     * Lets a drag move its row to another place.
     */
    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /**
     * ON_DOWN (0) starts a drag when the handle is touched, ON_DRAG (1) when it is dragged.
     */
    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // While the list is dragging, every event is consumed here: moves update the float, a lift
        // does a last dragTo and then drops, and a cancel ends without a drop.
        if (listView.isDragging()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    listView.dragTo(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    listView.dragTo(ev);
                    listView.stopDrag(true);
                    hitPos = AdapterView.INVALID_POSITION;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    listView.stopDrag(false);
                    hitPos = AdapterView.INVALID_POSITION;
                    break;
                default:
                    break;
            }
            return true;
        }
        // With both sorting and removal off a drag could do nothing, so touches are left to the
        // list.
        if (!listView.isDragEnabled() || !(sortEnabled || removeEnabled)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                hitPos = handleHitPosition(ev);
                if (hitPos != AdapterView.INVALID_POSITION && dragInitMode == ON_DOWN) {
                    return listView.startDrag(hitPos, ev, removeEnabled);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (hitPos != AdapterView.INVALID_POSITION) {
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    // Only the axis of an enabled action counts: with sorting off, removal on and
                    // a slop of 24, a 40px vertical move starts nothing, but a 30px sideways move
                    // does.
                    boolean moved = (sortEnabled && dy > touchSlop) || (removeEnabled && dx > touchSlop);
                    if (moved) {
                        // hitPos is cleared before startDrag, so a start that fails is not retried
                        // on every later move.
                        int pos = hitPos;
                        hitPos = AdapterView.INVALID_POSITION;
                        return listView.startDrag(pos, ev, removeEnabled);
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hitPos = AdapterView.INVALID_POSITION;
                return false;
            default:
                return false;
        }
    }

    /**
     * The list position of the row whose drag handle is under the touch, or INVALID_POSITION.
     */
    private int handleHitPosition(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int pos = listView.pointToPosition(x, y);
        if (pos == AdapterView.INVALID_POSITION) {
            return pos;
        }
        // Header and footer rows are never draggable.
        if (pos < listView.getHeaderViewsCount() || pos >= listView.getCount() - listView.getFooterViewsCount()) {
            return AdapterView.INVALID_POSITION;
        }
        // Children are indexed from the first visible position, so list position 12 with first
        // visible 10 is child 2.
        View row = listView.getChildAt(pos - listView.getFirstVisiblePosition());
        if (row == null) {
            return AdapterView.INVALID_POSITION;
        }
        View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        // The handle's bounds in the list's coordinates.
        int left = 0;
        int top = 0;
        View walk = handle;
        // Adds the offset of each view from the handle up to the list; a handle at left 8 in a row
        // at top 120 starts at (8, 120).
        while (walk != null && walk != listView) {
            left += walk.getLeft();
            top += walk.getTop();
            Object parent = walk.getParent();
            walk = parent instanceof View ? (View) parent : null;
        }
        // The right and bottom edges are exclusive.
        if (x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight()) {
            return pos;
        }
        return AdapterView.INVALID_POSITION;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // A row that is off screen or not laid out cannot be drawn, and returning null makes
        // startDrag refuse the drag.
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Rows are usually see-through: the picture gets the list's background, or a grey.
        Drawable background = listView.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(0xE0808080);
        }
        row.draw(canvas);
        // The float is a fixed picture, so later changes to the row's views do not show in it.
        ImageView floatView = new ImageView(listView.getContext());
        floatView.setImageBitmap(bitmap);
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            ImageView image = (ImageView) floatView;
            Drawable drawable = image.getDrawable();
            // The drawable is detached before its bitmap is recycled, so the view never draws a
            // recycled bitmap.
            image.setImageDrawable(null);
            if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
                Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }
}
