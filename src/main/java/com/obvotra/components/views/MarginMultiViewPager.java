/*
 * Lets a ViewPager show parts of its neighbouring pages. After the normal measure, it reads the
 * measured width of one view inside the first child and pads the pager at both sides so that
 * view's width is what a page gets. It then measures again.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager whose pages are as wide as one view inside them (setMatchChildWidth), so that the
 * neighbouring pages show at both sides of the current one.
 */
public class MarginMultiViewPager extends ViewPager {

    /**
     * 0 means off; onMeasure then leaves the padding alone.
     */
    private int matchChildWidthId;

    public MarginMultiViewPager(Context context) {
        super(context);
    }

    public MarginMultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The id of the view, inside each page, whose width the pages take. */
    public void setMatchChildWidth(int viewId) {
        // requestLayout only on a change, so repeating the same id costs no relayout.
        if (matchChildWidthId != viewId) {
            matchChildWidthId = viewId;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View child = (matchChildWidthId != 0 && getChildCount() > 0)
                ? getChildAt(0).findViewById(matchChildWidthId) : null;
        if (child != null && child.getMeasuredWidth() > 0) {
            // Example: pager 1080 wide, inner view 800 wide, padding (1080 - 800) / 2 = 140 each
            // side; a view wider than the pager gives 0.
            int padding = Math.max(0, (getMeasuredWidth() - child.getMeasuredWidth()) / 2);
            // Once the padding matches, the check stops re-measuring on later passes.
            if (padding != getPaddingLeft()) {
                // Without this, the neighbours drawn inside the padding would be clipped away.
                setClipToPadding(false);
                setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
                // New padding changes the width the pages get, so the pager is measured again.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
