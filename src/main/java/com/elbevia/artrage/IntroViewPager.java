/*
 * A ViewPager whose swiping can be switched off. When paging is disabled, both touch interception
 * and touch handling return false, so swipes neither move the pager nor are consumed by it.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class IntroViewPager extends ViewPager {
    /**
     * Static, so one flag covers every instance at once, and creating a new instance turns paging
     * back on.
     */
    private static boolean pagingEnabled;

    public IntroViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        pagingEnabled = true;
    }

    public static void setPagingEnabled(boolean enabled) {
        // Affects all instances, including any already on screen.
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is enabled, touches get the standard ViewPager handling.
        if (pagingEnabled == true) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while paging is disabled leaves the touch unconsumed by the pager.
        if (pagingEnabled == true) {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
