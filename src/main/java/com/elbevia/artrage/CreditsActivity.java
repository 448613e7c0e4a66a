/*
 * Shows the credits screen under its title string, with the action bar's home icon enabled as an
 * up button whose tap is handled like Back.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.elbevia.artrage.playstore.R;

 public class CreditsActivity extends Activity {

	//
	// Called when the activity is first created.
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.credits);
		
		setContentView(R.layout.credit_screen);
		
		if( getActionBar() != null ){
	    	getActionBar().setDisplayHomeAsUpEnabled( true );
	    	// Right padding is applied to the home icon only if its view is found.
	    	View view = findViewById( android.R.id.home );
			if( view!= null )
				view.setPadding(0, 0, (int) getResources().getDimension( R.dimen.seekbar_padding ), 0);
			
		}	
		
	}
    
	// When the home button is pressed...
    @Override
	public boolean onOptionsItemSelected( MenuItem item ){
    	switch( item.getItemId() ){
    		case android.R.id.home:
	    		// Home acts as Back and closes this screen; other items go to the default
	    		// handling.
	    		onBackPressed();
	    		return true;
    	}
    	return super.onOptionsItemSelected( item );
    }	
    
    
    
	
}
