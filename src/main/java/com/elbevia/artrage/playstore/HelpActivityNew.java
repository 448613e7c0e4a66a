/*
 * Shows help as swipeable pages in a ViewPager fed by HelpPagerAdapter, under an action bar with
 * an up arrow and an online-help action. onCreate resets HELP_PAGE to the general button id, sets
 * the content view and then attaches the adapter. onConfigurationChanged re-attaches the adapter
 * while keeping the current page, and onOptionsItemSelected opens a fixed web address in a browser
 * or goes back.
 */
package com.elbevia.artrage.playstore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

public class HelpActivityNew extends FragmentActivity
	{
	Display display;
	HelpPagerAdapter pagerAdapter;
	static Bitmap metallicBitmap;
	ViewPager pager;   	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
		{
		super.onConfigurationChanged(newConfig);
		
		// re-attach the adapter so the pages are rebuilt for the new configuration
		if (pagerAdapter != null && pager != null)
			{
			// setAdapter moves the pager back to the first page, so the index is read first and
			// restored afterwards; a reader on page 2 before a rotation sees page 2 again.
			int lastPageIndex = pager.getCurrentItem();
			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(lastPageIndex);
			}
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		// getActionBar is null when the window has no action bar, and the up arrow is then not
		// offered.
		if (getActionBar() != null)
			{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			View homeIcon = findViewById(android.R.id.home);
			if (homeIcon != null)
				homeIcon.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);   // add some space after the home icon 
			}
		
		// Stores the general button id under HELP_PAGE, the same key the single-activity help
		// screen replays.
		SharedPreferences.Editor editor = AppUtils.preferences.edit();
		editor.putInt("HELP_PAGE", R.id.help_button_general);
		editor.commit();
		
		((ImageButton) MainActivity.mainView.fullLayout.findViewById(R.id.ic_undo)).getDrawable().setAlpha(255);     // reset the undo and redo buttons to full opacity
		((ImageButton) MainActivity.mainView.fullLayout.findViewById(R.id.ic_redo)).getDrawable().setAlpha(255);
		display = getWindowManager().getDefaultDisplay();
	    
		setContentView(R.layout.help_page_new);
		pagerAdapter = new HelpPagerAdapter(this, getSupportFragmentManager()); 
		
		pager = (ViewPager) findViewById(R.id.help_pager);

		if (pagerAdapter != null)
			{
			pager.setAdapter(pagerAdapter);
			// Keeps one page on each side of the visible one alive, so a swipe to a neighbouring
			// page does not rebuild it.
			pager.setOffscreenPageLimit(1);
			}
		else 
			finish();

		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.help_actions, menu);
		
		return super.onCreateOptionsMenu(menu);
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
		{
		// Stays true for the two actions handled here; any other item is passed to the superclass,
		// and its result is returned.
		boolean handled = true;
		switch (menuItem.getItemId())
    		{
    		case R.id.ar_online_action:
    			try 
	    			{
		    		Intent web = new Intent(Intent.ACTION_VIEW);
		    		web.setData(Uri.parse("http://www.paintstudio.example"));
		    		startActivity(web);
	    			} 
	    		catch (ActivityNotFoundException e) 
	    			{
	    		    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
	    			} 
	    		catch (Error e) {}
    			break;
    		// The up arrow acts like the back key and returns to the previous screen.
    		case android.R.id.home:
    			onBackPressed();
    			break;
    		default:
    			handled = super.onOptionsItemSelected(menuItem);
    		}
    	
    	return handled;
		}
}
