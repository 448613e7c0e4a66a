/*
 * Shows the touch-pressure help page, with an up button that acts like Back. Tapping a header
 * smoothly scrolls the scroll view to the matching section. When an activity it started returns,
 * this screen finishes too.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.elbevia.artrage.playstore.R;

public class AboutTouchPressureActivity extends Activity
{
	//
	// Called when a started activity returns; closes this activity too.
	//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any returned result closes this screen here, before the extras are read.
		finish();
		if(resultCode == RESULT_CANCELED)
		{
			if(data != null)
			{
				Bundle b = data.getExtras();
				if(b != null)
				{
					// A missing key gives -1, so only an explicit code of 10 reaches the second
					// finish().
					int returnRequestCode = b.getInt("REQUEST_CODE", -1);
					if(returnRequestCode == 10)
					{
						finish();
					}
				}
			}
		}
	}
	
	//
	// Called at initialization.
	//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_touch_screen);
		
		// The home icon becomes an up button; onOptionsItemSelected routes its tap to
		// onBackPressed.
		if( getActionBar() != null ){
	    	getActionBar().setDisplayHomeAsUpEnabled( true );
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
	    		onBackPressed();
	    		return true;
    	}
    	return super.onOptionsItemSelected( item );
    }
	
	//
	// A line of help has been tapped - scroll to the matching section...
	//
	public void onTouchHelpClick(View v)
	{
		ScrollView view = (ScrollView)findViewById(R.id.help_touch_scroll_view);
		if(view != null)
		{
			// Zero means the tapped view is none of the six headers, so no scroll happens.
			int scrollID = 0;
			switch(v.getId())
			{
			case R.id.help_touch_header_1:
				scrollID = R.id.help_touch_view_1;
				break;
			case R.id.help_touch_header_2:
				scrollID = R.id.help_touch_view_2;
				break;
			case R.id.help_touch_header_3:
				scrollID = R.id.help_touch_view_3;
				break;
			case R.id.help_touch_header_4:
				scrollID = R.id.help_touch_view_4;
				break;
			case R.id.help_touch_header_5:
				scrollID = R.id.help_touch_view_5;
				break;
			case R.id.help_touch_header_6:
				scrollID = R.id.help_touch_view_6;
				break;
			}
			if(scrollID != 0)
			{
				// The scroll target is the section's getTop(), its top offset within its parent
				// layout.
				view.smoothScrollTo(0, (findViewById(scrollID)).getTop());
			}
		}
	}
}
