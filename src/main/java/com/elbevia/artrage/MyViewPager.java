/*
 * A ViewPager whose swiping can be switched off: while paging is disabled, both touch interception
 * and touch handling return false, so drags reach the child views instead of turning pages.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
    /**
     * Static, so one switch is shared by every instance, and each constructor call sets it back to
     * true.
     */
    private static boolean pagingEnabled;

    public MyViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setOffscreenPageLimit(2);
        pagingEnabled = true;
    }

    public static void setPagingEnabled(boolean bPagingEnabled)
    {
        pagingEnabled = bPagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (this.pagingEnabled) {

            return super.onInterceptTouchEvent(ev);

        } else {

            return false;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(ev);

        } else {

            return false;
        }
    }
}
