/*
 * Lays out the files help page inside its tab. It chooses a small, medium or large layout from the
 * smaller screen side in dp, sets the page layout's width to that side in pixels, records the
 * class in layoutSize, and then orients a scripting row by that class.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class HelpFilesActivity extends Activity
	{
	public static int layoutSize = -1;   // size class of the last applied layout
	
	private void applyLayout()
		{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int pixelsHigh = dm.heightPixels;
		int pixelsWide = dm.widthPixels;
		int minScreenSize = Math.min(pixelsWide, pixelsHigh);
		// Example: 720 by 1280 px at density 2.0 gives a smaller side of 360 dp, so sizeType 1 and
		// help_files_small.
		int dpMin = (int) (minScreenSize / dm.density);
		
		// size class from the smaller screen dimension in dp
		int sizeType = 1;
		if (dpMin > 1200)
			sizeType = 3;
		else if (dpMin > 600)
			sizeType = 2;
		
		switch (sizeType)
			{
			case 1:
				setContentView(R.layout.help_files_small);
				break;
			case 2:
				setContentView(R.layout.help_files_medium);
				break;
			case 3:
				setContentView(R.layout.help_files);
				break;
			default:
				setContentView(R.layout.help_files_small);
				break;
			}
		
		// Width becomes the smaller side in pixels, 720 px in the example, whatever the
		// orientation.
		findViewById(R.id.help_files_layout).setLayoutParams(new LinearLayout.LayoutParams(minScreenSize, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		layoutSize = sizeType;
		
		// Skipped when the chosen layout has no such view; sizeType 2 or 3 sets it horizontal.
		if (findViewById(R.id.help_scripting_layout_change) != null)   // stack the scripting layout vertically on small screens
			((LinearLayout) findViewById(R.id.help_scripting_layout_change)).setOrientation(sizeType == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	    {
		super.onCreate(savedInstanceState);
		applyLayout();
	    }
}
