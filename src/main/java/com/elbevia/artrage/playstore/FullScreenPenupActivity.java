/*
 * Shows the artworks in PenUpListActivity.artworkList in a full-screen swipeable pager, opening at
 * the index passed as the "position" extra. onCreate builds the adapter over that shared list,
 * attaches page-change and setup callbacks, and schedules a one-shot HideUiTask to run two seconds
 * later. onPause cancels that timer and clears PenUpListActivity.launchingFullScreen.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Timer;

public class FullScreenPenupActivity extends Activity {
	static boolean sFirstRun = true;
	public static boolean sEnabled = true;
	public static boolean sPenUpRunning = false;
	private PenUpPagerAdapter pagerAdapter;
	private MyViewPager viewPager;

	ArrayList<PenUpArtwork> entries = new ArrayList<PenUpArtwork>();

	private Timer hideTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState)
 {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.full_screen_penup_gallery);
        if (getActionBar() != null) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);

            View view = findViewById(android.R.id.home);
            if (view != null) {
            	view.setPadding(0, 0, (int)getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }

		viewPager = (MyViewPager) findViewById(R.id.penup_pager);
		Intent intent = getIntent();
		int position = intent.getIntExtra("position", 0);

		viewPager.removeAllViews();
		pagerAdapter = new PenUpPagerAdapter(FullScreenPenupActivity.this, PenUpListActivity.artworkList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(position);
		// The gap between pages is 20 scaled by the screen density, so a density of 2 gives 40
		// pixels.
		viewPager.setPageMargin((int)(20 *MainActivity.density));
		
		viewPager.setOnPageChangeListener(new PagerChangeListener(this));
		
		PagerSetupCallback pagerSetupCallback = new PagerSetupCallback(this);
		viewPager.setUpPager(false, pagerSetupCallback);
		
		// A cancelled Timer can't schedule again, so the old one is cancelled and replaced before
		// the hide task is queued.
		hideTimer.cancel();
		hideTimer = new Timer();
		HideUiTask hideTask = new HideUiTask(this);
		hideTimer.schedule(hideTask, 2000);

		// The bounds check keeps get() from throwing when the extra is out of range or the list is
		// empty; in that case the title is left unchanged.
		if (position >= 0 && position < PenUpListActivity.artworkList.size()) {
			getActionBar().setTitle(PenUpListActivity.artworkList.get(position).getTitle() + " by " + PenUpListActivity.artworkList.get(position).getAuthor());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onPause() 
	{
		// Runs before super.onPause so the flag is cleared and the pending hide task is dropped
		// whenever the screen leaves the foreground.
		PenUpListActivity.launchingFullScreen = false;
		hideTimer.cancel();

		super.onPause();
	}
}
