package com.samsung.android.gametuner.thin;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores swipes; its pages change only through setCurrentItem.
 */
public class NonScrollViewPager extends ViewPager {

    public NonScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the pages next to the current one alive, so what a page holds survives paging. */
    public void initialize() {
        setOffscreenPageLimit(2);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
