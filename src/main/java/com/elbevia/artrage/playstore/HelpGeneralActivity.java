/*
 * Lays out the general help page inside its tab by choosing a small, medium or large layout from
 * the smaller screen side in dp, so rotation keeps the same layout. It then sets the page layout's
 * width to that side in pixels and records the class in layoutSize.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class HelpGeneralActivity extends Activity
	{
	public static int layoutSize = -1;   // size class of the last applied layout
	
	private void applyLayout()
		{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int pixelsHigh = dm.heightPixels;
		int pixelsWide = dm.widthPixels;
		int minScreenSize = Math.min(pixelsWide, pixelsHigh);
		// Example: 1600 by 2560 px at density 2.0 gives a smaller side of 800 dp, which is above
		// 600 but not 1200, so help_general_medium.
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
				setContentView(R.layout.help_general_small);
				break;
			case 2:
				setContentView(R.layout.help_general_medium);
				break;
			case 3:
				setContentView(R.layout.help_general);
				break;
			default:
				setContentView(R.layout.help_general_small);
				break;
			}
		
		// Width becomes the smaller side in pixels, 1600 px in the example, in either orientation.
		findViewById(R.id.help_general_layout).setLayoutParams(new LinearLayout.LayoutParams(minScreenSize, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		layoutSize = sizeType;
		}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	    {
		super.onCreate(savedInstanceState);
		
		applyLayout();
	    }
	}
