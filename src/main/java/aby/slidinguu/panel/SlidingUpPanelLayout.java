/*
 * Moves a panel over a content view by keeping one offset, slideOffset, which onLayout turns into
 * the panel's top through panelTopFor. onInterceptTouchEvent and onTouchEvent decide whether a
 * vertical move that began on the panel's visible strip becomes a drag. While dragging, the offset
 * follows the finger, and each change asks for a layout and reports onPanelSlide. On release, the
 * fling speed or the halfway point picks EXPANDED or COLLAPSED, and settle applies that state and
 * tells the listener. setPanelState uses the same settle path without any touch.
 */
package aby.slidinguu.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Holds two children: the main content first, then the sliding panel. Collapsed, only the top
 * strip of the panel (PANEL_HEIGHT_DP high) shows at the bottom and the content fills the rest.
 * Expanded, the panel covers the whole layout. Dragging the strip up or down moves the panel.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Only beginDrag sets DRAGGING during a touch, and settle leaves it for the state it is given;
     * ANCHORED uses the same offset as EXPANDED.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    /**
     * onPanelSlide always gets an offset from 0 to 1, even when hidden; only settle calls the
     * other four, once per state change.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * Height of the strip that stays visible when collapsed and where a drag may start; it is also
     * how far below collapsed a hidden panel sits.
     */
    private static final int PANEL_HEIGHT_DP = 68;
    // Fling speed (dp per second) that settles the panel in the fling's direction.
    private static final int MIN_FLING_DP = 400;

    /**
     * panelHeight rounds to the nearest pixel: 68 dp at density 2.625 gives 178.5 + 0.5, so 179
     * px.
     */
    private final int panelHeight;
    private final int touchSlop;
    /**
     * Truncated rather than rounded: 400 dp at density 2.625 gives 1050 px per second.
     */
    private final int minFlingVelocity;

    private PanelState panelState = PanelState.COLLAPSED;
    // 0 is collapsed, 1 is expanded. Hidden is below 0.
    private float slideOffset = 0f;
    private PanelSlideListener panelSlideListener;

    /**
     * Whichever touch method sees ACTION_DOWN first sets these. Moves are measured against downY
     * and downOffset, so the panel follows the finger's whole travel rather than a sum of
     * per-event steps.
     */
    private float downX;
    private float downY;
    /**
     * Taken with negatives clamped to 0, so a drag from a hidden panel would start from the
     * collapsed position.
     */
    private float downOffset;
    private boolean downInStrip;
    private boolean dragging;
    /**
     * Obtained on down, recycled and set to null on up or cancel; trackMovement does nothing while
     * it is null.
     */
    private VelocityTracker velocityTracker;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        panelHeight = (int) (PANEL_HEIGHT_DP * density + 0.5f);
        minFlingVelocity = (int) (MIN_FLING_DP * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.panelSlideListener = listener;
    }

    /**
     * Moves the panel at once and tells the listener. DRAGGING is not a state to ask for and is
     * ignored, as is the state the panel already has.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING || state == panelState) {
            return;
        }
        settle(state);
    }

    /**
     * Child 1 is the panel. With fewer than two children, inStrip is false and slideRange is 0,
     * but settle still calls the listener, with a null panel.
     */
    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * COLLAPSED and DRAGGING both fall to the default of 0.
     */
    private static float offsetFor(PanelState state) {
        switch (state) {
            case EXPANDED:
            case ANCHORED:
                return 1f;
            case HIDDEN:
                return -1f;
            default:
                return 0f;
        }
    }

    /**
     * The offset and state change at once and a layout is requested, so the panel jumps without
     * animation. The listener first gets onPanelSlide, which reports 0 for hidden, then the
     * callback for the state.
     */
    private void settle(PanelState state) {
        slideOffset = offsetFor(state);
        panelState = state;
        requestLayout();
        View panel = getPanel();
        if (panel != null) {
            // inStrip requires VISIBLE, so a hidden panel cannot start a drag.
            panel.setVisibility(state == PanelState.HIDDEN ? INVISIBLE : VISIBLE);
        }
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel, Math.max(slideOffset, 0f));
            switch (state) {
                case EXPANDED:
                    panelSlideListener.onPanelExpanded(panel);
                    break;
                case COLLAPSED:
                    panelSlideListener.onPanelCollapsed(panel);
                    break;
                case ANCHORED:
                    panelSlideListener.onPanelAnchored(panel);
                    break;
                case HIDDEN:
                    panelSlideListener.onPanelHidden(panel);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View panel = getPanel();
        if (panel != null) {
            // Touches on the panel must not reach the content under it.
            panel.setClickable(true);
        }
    }

    /**
     * Takes the full size of both specs whatever their mode, and gives each child the inner width
     * exactly. With an inner height of 1000 px and a panelHeight of 179, the content may use 821
     * px and the panel all 1000.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE && i == 0) {
                continue;
            }
            // The content leaves room for the collapsed strip; the panel can cover everything.
            int childHeight = (i == 0) ? Math.max(0, innerHeight - panelHeight) : innerHeight;
            LayoutParams lp = child.getLayoutParams();
            int hSpec;
            // WRAP_CONTENT may come out shorter, a fixed height is kept but capped at the room
            // available, and MATCH_PARENT, 0 or missing params take all of it.
            if (lp != null && lp.height == LayoutParams.WRAP_CONTENT) {
                hSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
            } else if (lp != null && lp.height > 0) {
                hSpec = MeasureSpec.makeMeasureSpec(Math.min(lp.height, childHeight), MeasureSpec.EXACTLY);
            } else {
                hSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            }
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), hSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i == 0) {
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else {
                int childTop = panelTopFor(slideOffset, child.getMeasuredHeight());
                child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
    }

    /**
     * The panel's top for an offset: collapsed leaves panelHeight showing at the bottom, expanded
     * puts its bottom at the layout's bottom, hidden puts it just below the layout.
     */
    private int panelTopFor(float offset, int childHeight) {
        int bottom = getMeasuredHeight() - getPaddingBottom();
        int collapsedTop = bottom - panelHeight;
        int expandedTop = bottom - childHeight;
        if (offset < 0) {
            return collapsedTop + (int) (-offset * panelHeight);
        }
        // With bottom 1000, panelHeight 179 and child height 1000: collapsedTop is 821 and
        // expandedTop is 0, so offset 0.5 gives 821 - 410 = 411. Offset -1 takes the first branch:
        // 821 + 179 = 1000.
        return collapsedTop - (int) (offset * (collapsedTop - expandedTop));
    }

    /**
     * This equals collapsedTop minus expandedTop in panelTopFor, so a finger moving range pixels
     * moves the offset by exactly 1. It is 0 when the panel is no taller than the strip, which
     * stops onTouchEvent from moving it.
     */
    private int slideRange() {
        View panel = getPanel();
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - panelHeight);
    }

    /**
     * Uses the panel's current laid-out top, so the strip is the top panelHeight pixels wherever
     * the panel now is, collapsed or expanded.
     */
    private boolean inStrip(float x, float y) {
        View panel = getPanel();
        if (panel == null || panel.getVisibility() != VISIBLE) {
            return false;
        }
        return x >= panel.getLeft() && x < panel.getRight()
                && y >= panel.getTop() && y < panel.getTop() + panelHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns false on down so children still get the press. Only a move that starts in the
        // strip, passes the touch slop and is more vertical than horizontal takes the gesture away
        // from them.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = Math.max(slideOffset, 0f);
                downInStrip = inStrip(downX, downY);
                dragging = false;
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackMovement(ev);
                if (downInStrip && !dragging) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        beginDrag();
                        return true;
                    }
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                // This reset also covers gestures that the layout never took over.
                dragging = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = Math.max(slideOffset, 0f);
                downInStrip = inStrip(downX, downY);
                dragging = false;
                startTracking(ev);
                // Returning true only for a down in the strip keeps the rest of that gesture
                // coming here; a down anywhere else is declined.
                return downInStrip;
            case MotionEvent.ACTION_MOVE:
                trackMovement(ev);
                // Only vertical distance is checked here, with no horizontal test as in
                // onInterceptTouchEvent.
                if (!dragging && downInStrip && Math.abs(ev.getY() - downY) > touchSlop) {
                    beginDrag();
                }
                if (dragging) {
                    int range = slideRange();
                    if (range > 0) {
                        // From downOffset 0 with a range of 821, a finger 410.5 px above downY
                        // gives 0 + 0.5. The clamp below keeps a drag from hiding the panel or
                        // pushing it past expanded.
                        float offset = downOffset - (ev.getY() - downY) / range;
                        slideOffset = Math.max(0f, Math.min(1f, offset));
                        requestLayout();
                        if (panelSlideListener != null) {
                            panelSlideListener.onPanelSlide(getPanel(), slideOffset);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point is added before velocity is computed, so the final motion
                // counts.
                trackMovement(ev);
                if (dragging) {
                    float velocity = 0f;
                    if (velocityTracker != null) {
                        // The 1000 gives pixels per second, the unit of minFlingVelocity; a
                        // negative Y velocity is upward.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getYVelocity();
                    }
                    PanelState target;
                    // A fast fling wins over position: a release at 0.2 moving at -1200 px/s
                    // expands when the threshold is 1050. Otherwise the nearer end wins, and
                    // exactly 0.5 goes to EXPANDED.
                    if (velocity < -minFlingVelocity) {
                        target = PanelState.EXPANDED;
                    } else if (velocity > minFlingVelocity) {
                        target = PanelState.COLLAPSED;
                    } else {
                        target = slideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED;
                    }
                    dragging = false;
                    // The listener hears of the end state even when the drag comes back to where
                    // it started, since the panel was DRAGGING meanwhile.
                    settle(target);
                }
                stopTracking();
                return true;
            default:
                return dragging;
        }
    }

    /**
     * Keeps parent views from intercepting the rest of this gesture once the panel has claimed it.
     */
    private void beginDrag() {
        dragging = true;
        panelState = PanelState.DRAGGING;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Reuses the existing tracker after clearing it, so each gesture's velocity starts from its
     * own down event.
     */
    private void startTracking(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    private void trackMovement(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    /**
     * After recycling, the field is set to null so the tracker is never used again; the next down
     * obtains a new one.
     */
    private void stopTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
