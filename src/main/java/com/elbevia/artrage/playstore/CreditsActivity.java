/*
 * Shows the credits layout full screen, with an action-bar up arrow that behaves like Back.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

public class CreditsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.credit_screen);
		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			View home = findViewById(android.R.id.home);
			if (home != null) {
				// Only the right padding of the home view is set, from seekbar_padding; the other
				// sides are set to zero.
				home.setPadding(0, 0, (int)this.getResources().getDimension(R.dimen.seekbar_padding), 0);
			}			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow is routed to onBackPressed and consumed; every other item falls through to
		// the default handling.
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
}
