/*
 * Shows the about screen under its title string and fills the version text from
 * MainActivity.versionName. The action bar's home icon becomes an up button that is handled like
 * Back.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

public class AboutArtRageActivity extends Activity {

	//
	// Called when the activity is first created.
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.about_artrage);
		
		setContentView(R.layout.about_screen);
		
		if( getActionBar() != null ){
	    	getActionBar().setDisplayHomeAsUpEnabled( true );
	    	// The home icon gets right padding from seekbar_padding only when a view with this id
	    	// is found.
	    	View view = findViewById( android.R.id.home );
			if( view!= null )
				view.setPadding(0, 0, (int) getResources().getDimension( R.dimen.seekbar_padding ), 0);
		}
		
		if( findViewById(R.id.version) != null ){
			((TextView) findViewById(R.id.version)).setText("v "+ MainActivity.versionName);
		}
	}	
	
	// When the home button is pressed...
    @Override
	public boolean onOptionsItemSelected( MenuItem item ){
    	switch( item.getItemId() ){
    		case android.R.id.home:
	    		onBackPressed();
	    		return true;
    	}
    	return super.onOptionsItemSelected( item );
    }	
}
