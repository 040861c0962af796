/*
 * Shows one text tab per page of a ViewPager, with an indicator bar that follows the pager as it
 * is dragged. setViewPager registers a PageListener and builds the tabs. The listener then writes
 * currentPosition and currentOffset, scrolls the strip, and triggers a redraw. onDraw reads those
 * two fields to place the indicator between the current tab and the next one. It also draws a
 * full-width underline and dividers between tabs. Each pager callback is passed on to the optional
 * delegate after the strip has updated itself.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** Row of text tabs, one per page of a ViewPager, with an indicator under the current tab. */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Sole child of the scroll view; it holds the tab TextViews in page order.
     */
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;

    /**
     * Index of the page the pager reports as current or scrolling from; onDraw clamps it to the
     * last tab.
     */
    private int currentPosition;
    /**
     * Fraction, from 0 to 1, of the way from the current tab to the next one.
     */
    private float currentOffset;

    private int indicatorColor = 0xFF666666;
    private int indicatorHeight;
    private int underlineColor = 0x1A000000;
    private int underlineHeight;
    private int dividerColor = 0x1A000000;
    private int dividerPadding;
    private int dividerWidth;
    private int tabPadding;
    private int textColor = Color.BLACK;
    private int textSizePx;
    private boolean allCaps = true;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Sizes are given in dp and stored in pixels, so the public setters take pixels.
        indicatorHeight = dp(3);
        underlineHeight = dp(2);
        dividerPadding = dp(12);
        dividerWidth = dp(1);
        tabPadding = dp(24);
        textSizePx = dp(12);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /** Builds one tab per page title of the pager's adapter and follows the pager's page changes. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The tabs are built from the adapter's page titles, so the pager must have an adapter
        // before this call.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager has no adapter");
        }
        pager.addOnPageChangeListener(new PageListener());
        // Must be set before notifyDataSetChanged, which marks the tab at this index as selected.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegate = listener;
    }

    private void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // Rebuilds every tab from scratch. A null page title shows as an empty tab.
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title != null ? title : "");
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setFocusable(true);
            final int position = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            // Width is WRAP_CONTENT with a weight of 1, so tabs share any spare width when the
            // fill viewport stretches the container.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            tab.setTextColor(textColor);
            tab.setAllCaps(allCaps);
            tab.setSelected(i == currentPosition);
        }
        // Redraws the indicator for the new currentPosition.
        invalidate();
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Left edge moved part of the way across the tab. For example, a tab at left 300 with
        // width 100 and offset 0.5 gives 350.
        int left = tab.getLeft() + Math.round(offset * tab.getWidth());
        // Keep the current tab roughly centred.
        scrollTo(Math.max(0, left - (getWidth() - tab.getWidth()) / 2), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (isInEditMode() || count == 0) {
            return;
        }
        int height = getHeight();
        // Container offset inside the scroll view. It is added to the tab edges because tab
        // coordinates are relative to the container.
        int base = tabsContainer.getLeft();

        // Indicator under the current tab, sliding toward the next one while the pager scrolls.
        View current = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        float left = current.getLeft();
        float right = current.getRight();
        // Interpolates both edges toward the next tab. For example, current 0..100, next 100..250
        // and offset 0.5 give an indicator from 50 to 175.
        if (currentOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left = left + currentOffset * (next.getLeft() - left);
            right = right + currentOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(base + left, height - indicatorHeight, base + right, height, paint);

        // Underline across the whole strip.
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        // Dividers between tabs.
        paint.setColor(dividerColor);
        // Drawn after every tab but the last. Each divider is inset vertically by dividerPadding.
        for (int i = 0; i < count - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawRect(base + tab.getRight(), dividerPadding, base + tab.getRight() + dividerWidth, height - dividerPadding, paint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Fires on every frame of a drag. It only moves the indicator; selected styles change
            // in onPageSelected.
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (delegate != null) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            currentOffset = 0f;
            // Moves the selected state to the new tab.
            updateTabStyles();
            scrollToTab(position, 0f);
            if (delegate != null) {
                delegate.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, the state is read back from the pager and the offset reset.
            // This leaves the indicator resting on one tab.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = pager.getCurrentItem();
                currentOffset = 0f;
                scrollToTab(currentPosition, 0f);
                invalidate();
            }
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Indicator, underline and divider settings are used only in onDraw, so these setters just
     * invalidate.
     */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setDividerPadding(int px) {
        dividerPadding = px;
        invalidate();
    }

    /**
     * Text settings live on each TextView, so these setters restyle every tab.
     */
    public void setTextColor(int color) {
        textColor = color;
        updateTabStyles();
    }

    /** Tab text size in pixels. */
    public void setTextSize(int px) {
        textSizePx = px;
        updateTabStyles();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        updateTabStyles();
    }
}
