/*
 * Shows the artworks in PenUpListActivity.artworks in a full-screen swipeable pager. It opens at
 * the index passed in the "position" extra and titles the action bar "name by description" for the
 * page on screen. A page transformer lets the current page slide off normally while the next page
 * stays in place behind it, fading and growing in. The static fullScreenLaunched flag shared with
 * PenUpListActivity is cleared two seconds after creation, or on pause if that comes first.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import androidx.viewpager.widget.ViewPager;

public class FullScreenPenupActivity extends Activity {

	private PenUpImagePagerAdapter pagerAdapter;
	private MyViewPager viewPager;

	ArrayList<String> names = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.penup_gallery);

		setContentView(R.layout.full_screen_penup_gallery);

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);

			View homeIcon = findViewById(android.R.id.home);
			if (homeIcon != null)
				homeIcon.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
		}

		viewPager = (MyViewPager) findViewById(R.id.penup_pager);
		
		// Defaults to the first artwork when no extra is given.
		int position = getIntent().getIntExtra("position", 0);

		viewPager.removeAllViews();

		// The pager and both title updates index into the static list shared with
		// PenUpListActivity.
		pagerAdapter = new PenUpImagePagerAdapter(this, PenUpListActivity.artworks);

		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(position);
		
		viewPager.setPageMargin((int) (20*MainActivity.uiScale));

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int pos, float pos2, int pos3) {
			}

			@Override
			public void onPageScrollStateChanged(int pos) {
			}

			@Override
			public void onPageSelected(int pos) {
				// The bounds check keeps an index past the list's end from throwing.
				if (pos >= 0 && pos < PenUpListActivity.artworks.size())
					getActionBar().setTitle(PenUpListActivity.artworks.get(pos).getName()
							+ " by " + PenUpListActivity.artworks.get(pos).getDescription());
			}

		});
		
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {

			float minScale = 0.75f;
			
			@Override
			public void transformPage(View page, float position) {
				if (position < -1)
					page.setAlpha(0);
				else if (position <= 0) {
					page.setAlpha(1);
					page.setTranslationX(0);
					page.setScaleX(1);
					page.setScaleY(1);
				} else if (position <= 1) {
					// Worked example for a page halfway in from the right (position 0.5): alpha is
					// 0.5, it is shifted back by half its width so it stays put, and its scale is
					// 0.75 + 0.25 × 0.5 = 0.875.
					page.setAlpha(1 - position);
					page.setTranslationX(page.getWidth() * -position);
					float scaleFactor = minScale + (1 - minScale)
							* (1 - Math.abs(position));
					page.setScaleX(scaleFactor);
					page.setScaleY(scaleFactor);
				} else {
					page.setAlpha(0);
				}	
				
			}
		});
		
		
		
		// The Timer created with the field is cancelled and replaced, because a cancelled Timer
		// cannot take new tasks.
		timer.cancel();
		timer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer's background thread, two seconds after onCreate.
				PenUpListActivity.fullScreenLaunched = false;
				AppGlobals.logDebug("openingPaintingPreview = false");
			}
		};
		
		timer.schedule(task, 2000);
		
		if (position >= 0 && position < PenUpListActivity.artworks.size())
			getActionBar().setTitle(PenUpListActivity.artworks.get(position).getName()
					+ " by " + PenUpListActivity.artworks.get(position).getDescription());
	}
	
	private Timer timer = new Timer();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onPause() {
		PenUpListActivity.fullScreenLaunched = false;
		// Cancelling here drops the pending reset if the activity pauses first, since the flag has
		// just been cleared directly.
		timer.cancel();

		super.onPause();
	}
}
