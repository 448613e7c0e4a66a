/*
 * Wraps an intro ViewPager and a row of page dots in one FrameLayout. The layout list passed in
 * gets an extra entry, 0, appended in place, so the caller's list grows by one. Selecting that
 * final empty page calls the callback's onComplete instead of redrawing the dots. The dots are
 * rebuilt on every other page change and on setCurrentItem, one per real page, with the current
 * page in green.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.List;

public class PagerWithIndicator extends FrameLayout {

	private IntroViewPager pager;
	private LinearLayout indicatorContainer;
	private LayoutPagerAdapter pagerAdapter;
	private Context context;
	List<Integer> pageLayouts = new ArrayList<Integer>();

	public PagerWithIndicator(Context context, AttributeSet attrs, int defStyle,
			List<Integer> layoutList, final Callback callback) {
		super(context, attrs, defStyle);
		// With no callback nothing is inflated and the pager is left unset.
		if (callback == null) {
			return;
		}
		this.context = context;
		inflate(context, R.layout.pager_with_indicator_layout, this);
		pageLayouts = layoutList;
		// extra empty page at the end; reaching it finishes the pager
		pageLayouts.add(0);
		pagerAdapter = new LayoutPagerAdapter(this.context, pageLayouts);
		pagerAdapter.setListener(callback);
		pager = (IntroViewPager) findViewById(R.id.intro_pager);
		if (pager == null) {
			callback.onComplete();
		}
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(0);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// The last index is the empty page added in the constructor.
				if (position == pageLayouts.size() - 1) {
					if (callback != null) {
						callback.onComplete();
					}
					return;
				}
				updateIndicators();
			}
		});
		indicatorContainer = (LinearLayout) findViewById(R.id.page_indicator_dot_container);
		updateIndicators();
	}

	public PagerWithIndicator(Context context, List<Integer> layoutList, final Callback callback) {
		this(context, null, 0, layoutList, callback);
	}

	public void setPageLayoutList(List<Integer> layoutList) {
	}

	private void updateIndicators() {
		if (indicatorContainer != null) {
			indicatorContainer.removeAllViews();
			// The loop stops before the empty page: three layouts give a list of four and three
			// dots.
			for (int i = 0; i < pageLayouts.size() - 1; i++) {
				ImageView imageView = new ImageView(context);
				imageView.setBackgroundResource((i == pager.getCurrentItem()) ? R.drawable.indicator_dot_green
						: R.drawable.indicator_dot_white);
				indicatorContainer.addView(imageView);
			}
		}
	}

	public int getCurrentItem() {
		return pager.getCurrentItem();
	}

	/**
	 * Tapping a page's layout moves to the next page, and on the last real page that reaches the
	 * empty page and completes.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.intro_page_layout && pager != null) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
	}

	public void setCurrentItem(int pageNumber) {
		pager.setCurrentItem(pageNumber);
		updateIndicators();
	}
}
