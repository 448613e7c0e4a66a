/*
 * Lays out the colour help page inside its tab, choosing a small, medium or large layout from the
 * smaller screen side in dp, so rotating the device does not change the choice. It then sets the
 * page layout's width to that smaller side in pixels. It also shows an arc-shaped label bitmap,
 * drawn once and shared by every instance through a static field, and layoutSize records the size
 * class last applied.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HelpColourActivity extends Activity
	{
	/**
	 * Static, so it is drawn once per process and reused by later instances, keeping the uiScale
	 * and text size in effect when it was first drawn.
	 */
	static Bitmap metallicBitmap;
	
	public static int layoutSize = -1;   // size class of the last applied layout
	
	/**
	 * Example: a 1200 by 1920 px screen at density 2.0 has a smaller side of 1200 px, or 600 dp,
	 * which is not above 600, so sizeType 1 and help_colour_small.
	 */
	private void applyLayout()
		{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int pixelsHigh = dm.heightPixels;
		int pixelsWide = dm.widthPixels;
		int minScreenSize = Math.min(pixelsWide, pixelsHigh);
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
				setContentView(R.layout.help_colour_small);
				break;
			case 2:
				setContentView(R.layout.help_colour_medium);
				break;
			case 3:
				setContentView(R.layout.help_colour);
				break;
			default:
				setContentView(R.layout.help_colour_small);
				break;
			}
		
		// Width becomes the smaller side in pixels (1200 px in the example), so the page is as
		// wide in landscape as in portrait.
		findViewById(R.id.help_colour_layout).setLayoutParams(new LinearLayout.LayoutParams(minScreenSize, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ImageView metallicImageView = (ImageView) findViewById(R.id.metallic_text_help);
		
		if (metallicImageView != null)
			{
			if (metallicBitmap == null)
				{
				// draw the "metallic" label along a quarter arc
				int bitmapSize = (int) (95.0f * MainActivity.uiScale);
				// With a uiScale of 2.0 the bitmap is 190 px square, and the -180 start with a 90
				// degree sweep traces the upper-left quarter of a 380 px oval, which fits the
				// bitmap exactly.
				RectF arcRect = new RectF(0, 0, bitmapSize * 2, bitmapSize * 2);
				Path metallicPath = new Path();
				metallicPath.addArc(arcRect, -180, 90);
				
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				p.setColor(getResources().getColor(R.color.text_dark));
				p.setTypeface(Typeface.DEFAULT_BOLD);
				p.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
				p.setTextAlign(Paint.Align.CENTER);
				p.setTextScaleX(1.2f);
				
				metallicBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
				metallicBitmap.eraseColor(Color.TRANSPARENT);
				Canvas canvas = new Canvas(metallicBitmap);
				
				canvas.drawTextOnPath(getResources().getString(R.string.metallic) + " 0%", metallicPath, 0, getResources().getDimension(R.dimen.medium_textsize) * 1.4f, p);
				}
			
			// Needed on every create, because each new layout brings a new ImageView even when the
			// bitmap is reused.
			metallicImageView.setImageBitmap(metallicBitmap);
			}

		layoutSize = sizeType;
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	    {
		super.onCreate(savedInstanceState);
		applyLayout();
	    }
}
