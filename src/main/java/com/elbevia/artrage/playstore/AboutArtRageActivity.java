/*
 * Shows the about screen full screen, with an action-bar up arrow that acts as Back. When the
 * layout has a version view, it is filled with "v " followed by MainActivity.versionName.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutArtRageActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about_screen);
		// getActionBar can return null, so the up arrow and the right padding on the home view are
		// only set when an action bar exists.
		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			View home = findViewById(android.R.id.home);
			if (home != null) {
				home.setPadding(0, 0, (int)this.getResources().getDimension(R.dimen.seekbar_padding), 0);
			}			
		}
		
		//Show the version number on the screen
		if (findViewById(R.id.version) != null) {
			((TextView)findViewById(R.id.version)).setText("v " + MainActivity.versionName);
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up goes through onBackPressed, so it returns to whichever screen opened this one;
		// returning true marks the item as handled.
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
}
