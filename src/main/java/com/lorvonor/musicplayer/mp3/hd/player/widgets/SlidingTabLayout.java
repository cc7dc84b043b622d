/*
 * Shows one tab per page of a ViewPager in a horizontally scrolling row and keeps the row in step
 * with the pager. setViewPager clears the row, adds a PageListener to the pager and builds the
 * tabs from the adapter. Each tab is either inflated from the layout given to setCustomTabView or
 * made as a plain white TextView. While the pager moves, PageListener hands the position and
 * offset to the inner TabStrip, which redraws the bar, and scrolls the row to keep that tab in
 * view; onPageSelected marks the matching tab view as selected. setCustomTabView only affects tabs
 * built by a later setViewPager call, because the tabs are built only there.
 */
package com.lorvonor.musicplayer.mp3.hd.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs for a ViewPager. Each tab is titled from the adapter's getPageTitle;
 * tapping one selects its page, and a bar under the selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sizes are in dp and are multiplied by the screen density where they are used, so 3 dp is 6
     * pixels at density 2.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 16;

    /**
     * The only child of this scroll view. Tabs are added in page order, so child i is the tab for
     * page i; PageListener and scrollToTab rely on that when they index into it.
     */
    private final TabStrip tabStrip;
    /**
     * Zero means no custom layout was set, and populateTabStrip then makes default text tabs.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least this view's width, so a few short tabs
        // still fill the row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Colours of the bar under the selected tab, used in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setColors(colors);
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, so calling again rebuilds the row instead of appending a
        // second set; passing null leaves the row empty.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.WHITE);
        textView.setAllCaps(true);
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // One tab per adapter page. A custom layout whose textViewId is missing, or is not a
        // TextView, still becomes the tab but gets no title unless its root is itself a TextView.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView titleView = null;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                View found = tabView.findViewById(tabViewTextViewId);
                if (found instanceof TextView) {
                    titleView = (TextView) found;
                }
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            if (titleView == null && tabView instanceof TextView) {
                titleView = (TextView) tabView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            // The loop index is copied to a final local for the click listener. The click only
            // moves the pager, and the pager's callbacks to PageListener then move the bar and the
            // selection.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // No scroll event has arrived yet, so the bar is placed straight under the current page's
        // tab with no offset.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
        updateSelection(viewPager.getCurrentItem());
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current tab into view again whenever the row is attached to a window.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Keeps the selected tab in view, a little from the left edge when the row scrolls.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        // An index outside the built tabs, for example before the adapter is set, is ignored.
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        // positionOffset is in pixels here: the fraction of the way to the next page times the
        // tab's width.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // Apart from the first tab at rest, the target is pulled back 24 dp so part of the
        // previous tab stays visible. For example, tab 2 with its left edge at 300 px, at density
        // 2, scrolls to 252; scrollTo keeps the result within the scroll range.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= (int) (24 * getResources().getDisplayMetrics().density);
        }
        scrollTo(targetScrollX, 0);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * The last state the pager reported. onPageSelected uses it to tell a selection made at
         * rest, where it must place the bar itself, from one made during a drag or settle, where
         * onPageScrolled already moves the bar.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onPageScrolled(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // For example, an offset of 0.5 over a 200 px tab adds 100 px, so the row scrolls
            // halfway toward the next tab.
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            updateSelection(position);
        }
    }

    /**
     * The row of tab views. It draws the selection bar along its bottom edge, moving between two
     * tabs while the pager is between their pages.
     */
    private static final class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        /**
         * Used until setSelectedIndicatorColors supplies a non-empty array. That array is cloned,
         * so later changes the caller makes to it do not reach drawing.
         */
        private int[] colors = new int[]{0xFF33B5E5};
        /**
         * The page the bar is on, and how far (0..1) it has moved toward the next page; both are
         * set by onPageScrolled.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout, like any ViewGroup, skips onDraw by default; this turns drawing on
            // so the bar appears.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = (int) (INDICATOR_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        }

        void setColors(int[] newColors) {
            if (newColors != null && newColors.length > 0) {
                colors = newColors.clone();
                invalidate();
            }
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int colorAt(int position) {
            // Positions cycle through the colours; for example, with two colours page 3 gets
            // colors[1]. abs keeps a negative position from indexing below zero.
            return colors[Math.abs(position) % colors.length];
        }

        /**
         * Weights each channel of color1 by ratio and color2 by 1 - ratio. For example, ratio 0.25
         * mixing a red of 200 with a red of 100 gives 125.
         */
        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
            float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
            float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
            float a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverse;
            return Color.argb((int) a, (int) r, (int) g, (int) b);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // Nothing is drawn before tabs exist, or when the stored position lies past the last
            // tab.
            if (childCount == 0 || selectedPosition >= childCount) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorAt(selectedPosition);
            // Between pages, the bar's edges and colour move linearly toward the next tab. With
            // offset 0.5, a left edge of 0 and the next tab's left edge at 200, the bar starts at
            // 100. The last tab has no next tab, so its bar stays put.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View next = getChildAt(selectedPosition + 1);
                int nextColor = colorAt(selectedPosition + 1);
                if (color != nextColor) {
                    // At offset 0 this gives the current tab's colour, and at 1 the next tab's
                    // colour.
                    color = blend(nextColor, color, selectionOffset);
                }
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            int height = getHeight();
            // The bar lies along the strip's bottom edge and is indicatorHeight pixels tall.
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
    }
}
