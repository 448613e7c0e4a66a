/*
 * Locks an activity to the orientation it currently shows, by reading the display's rotation and
 * size and requesting the matching fixed orientation. The size comes from getWidth and getHeight
 * below API 13 and from getSize from then on.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

public class ScreenOrientation 
{
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void lockOrientation(Activity activity) 
	{
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    
	    // Rotation alone can't tell portrait from landscape, because a device's natural
	    // orientation may be either; comparing width with height settles it.
	    int rotation = display.getRotation();
	    int height;
	    int width;
	    
	    if (Build.VERSION.SDK_INT < 13) 
	    {
	        width = display.getWidth();
	        height = display.getHeight();
	    } 
	    else 
	    {
	        Point size = new Point();
	        display.getSize(size);
	        
	        width = size.x;
	        height = size.y;
	    }

	    switch (rotation) 
	    {
	        // At 90 degrees a wide screen gives landscape, and a tall or square one gives reverse
	        // portrait.
	        case Surface.ROTATION_90:
		        if (width > height) 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		        else 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		        
		        break;
		        
	        // At 180 degrees a tall screen gives reverse portrait, and a wide or square one gives
	        // reverse landscape.
	        case Surface.ROTATION_180:
		        if (height > width) 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		        else 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		        
		        break;
		        
	        // At 270 degrees a wide screen gives reverse landscape, and a tall or square one gives
	        // portrait.
	        case Surface.ROTATION_270:
		        if (width > height) 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		        else 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		                
		        break;
		        
	        // Covers ROTATION_0 and any other value: portrait when taller than wide, otherwise
	        // landscape, which includes a square screen.
	        default :
		        if (height > width) 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        else 
		                activity.setRequestedOrientation(
		                		ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	} 
}
