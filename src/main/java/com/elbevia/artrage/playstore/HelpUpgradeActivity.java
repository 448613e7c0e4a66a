/*
 * Shows one of three layouts chosen by the shorter screen side in density-independent pixels.
 * onCreate calls applyLayoutForScreenSize, which inflates the layout, sets its root view's width
 * to the shorter side in pixels and stores the chosen class in the static screenSizeClass.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

public class HelpUpgradeActivity extends Activity {

	//------------------------------------------------------------------//
	
	private void applyLayoutForScreenSize() {
		int sizeClass = 0;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int minPixels = Math.min(metrics.widthPixels, metrics.heightPixels);
		int dpWidth = minPixels;
		float scaleFactor = metrics.density;
        // The compound division truncates back to int. A 1080-pixel side at density 2.625 gives
        // 411 dp, so the small layout; 1600 at density 2 gives 800, so the medium one. Both
        // boundaries are strict, so exactly 600 dp counts as small.
        dpWidth /= scaleFactor;
        
        // Size class from the shorter screen side in dp
        if(dpWidth > 1200) {
        	sizeClass = 3;
        } else if(dpWidth > 600) {
        	sizeClass = 2;
        } else {
        	sizeClass = 1;
        }
        
        switch(sizeClass) {
        case 3:
        	// Large screen
    		setContentView(R.layout.help_upgrade);
        	break;
        case 2:
        	// Medium screen
    		setContentView(R.layout.help_upgrade_medium);
        	break;
        case 1:
        	// Small screen
    		setContentView(R.layout.help_upgrade_small);
        	break;
    	// sizeClass is always 1, 2 or 3 by now, so this branch only repeats the small layout.
    	default:
    		setContentView(R.layout.help_upgrade_small);
        }
        
        // Must follow setContentView, because help_upgrade_layout only exists once a layout is
        // inflated; its width becomes the shorter side in pixels and its height wraps its content.
        findViewById(R.id.help_upgrade_layout).setLayoutParams(new LinearLayout.LayoutParams(minPixels, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Static, so it holds -1 until the first layout pass and afterwards the class of the
        // latest one, from 1 (small) to 3 (large).
        HelpUpgradeActivity.screenSizeClass = sizeClass;
	}
	
	//------------------------------------------------------------------//
	
	public static int screenSizeClass = -1;

	//------------------------------------------------------------------//
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    	
    	applyLayoutForScreenSize();
    }

	//------------------------------------------------------------------//
	
	public void onClick(View v) {
	}
};
