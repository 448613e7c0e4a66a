/*
 * ViewPager whose swiping can be switched off: while pagingEnabled is false it neither intercepts
 * nor handles touches. The flag is static, so every instance shares it, and each newly built pager
 * sets it back to true.
 */
package com.elbevia.artrage.playstore;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	private static boolean pagingEnabled;
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps three pages on each side of the current one alive.
		this.setOffscreenPageLimit(3);
		pagingEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		if(pagingEnabled) {
	        return super.onInterceptTouchEvent(event);
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(pagingEnabled) {
			return super.onTouchEvent(event);
		} else {
			return false;
		}
	}
	
	public static void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
		return;
	}
}
