/*
 * Shows a four-topic help screen in one activity by switching between page containers rather than
 * opening activities. applyScreenLayout sets a container layout chosen by screen width in dp.
 * showPage fills the chosen topic's container with a small, medium or large page and remembers
 * that size class in the matching *PageSize field, so it inflates only when the class changes or
 * the container is empty. onClick hides every page through hidePages, shows the clicked one, and
 * stores its button id under HELP_PAGE. onConfigurationChanged reapplies the container and replays
 * that id through restorePage, and focus on a topic button marks the current page.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/** 
 * Help screen with one page per topic, each page inflated in the size
 * that fits the current screen width.
 */
public class HelpActivity extends Activity
	{
	/**
	 * Size class (1 small, 2 medium, 3 large) of the page last checked for each topic container;
	 * -1 differs from every real class, so the first showPage for a topic always inflates.
	 */
	int generalPageSize = -1;
	int toolsPageSize = -1;
	int colourPageSize = -1;
	int filesPageSize = -1;
	Display display;
	/**
	 * Arc label for the colour page, drawn once per activity instance and reused each time that
	 * page is re-inflated, for example after a rotation.
	 */
	Bitmap metallicBitmap;
	
	/**
	 * Picks one of three container layouts by screen width in dp. Example: 1600 px at density 2.0
	 * gives 800 dp, which is above 600 but not 1200, so sizeType 2 and help_page_medium. Setting a
	 * new content view leaves every page container empty, and showPage relies on that to
	 * re-inflate.
	 */
	private void applyScreenLayout()
		{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int pixelsWide = dm.widthPixels;
		// The cast truncates, so 600.9 dp becomes 600 and stays in the small class.
		int dpWide = (int) (pixelsWide / dm.density);
		
		// size class from the screen width in dp
		int sizeType = 1;
		// These bounds are 600 and 1200 dp, the same as in showPage, so the container and its
		// pages share one size class.
		if (dpWide > 1200)
			sizeType = 3;
		else if (dpWide > 600)
			sizeType = 2;
		
		switch (sizeType)
			{
			case 1:
				setContentView(R.layout.help_page_small);
				break;
			case 2:
				setContentView(R.layout.help_page_medium);
				break;
			case 3:
				setContentView(R.layout.help_page);
				break;
			}
		}
	
	/**
	 * Runs when the activity handles a configuration change itself instead of being recreated, so
	 * the container must be reset for the new width and the saved page shown again by hand.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
		{
		super.onConfigurationChanged(newConfig);
		applyScreenLayout();
		restorePage(AppUtils.preferences.getInt("HELP_PAGE", R.layout.help_general));
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Window flags and requestWindowFeature must come before any content view is set, because
		// requestWindowFeature throws once content exists.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		super.onCreate(savedInstanceState);
	
		// The container goes first because showPage and hidePages look up page views and buttons
		// inside it.
		applyScreenLayout();
		showGeneralPage();
		
		// Stores the general button id so that a later configuration change replays the page that
		// was just shown.
		SharedPreferences.Editor editor = AppUtils.preferences.edit();
		editor.putInt("HELP_PAGE", R.id.help_button_general);
		editor.commit();
		
		((ImageButton) MainActivity.mainView.fullLayout.findViewById(R.id.ic_undo)).getDrawable().setAlpha(255);
		((ImageButton) MainActivity.mainView.fullLayout.findViewById(R.id.ic_redo)).getDrawable().setAlpha(255);
		display = getWindowManager().getDefaultDisplay();
		}
	
	/**
	 * Ensures that the container for a topic button id holds a page of the current size class; it
	 * leaves visibility alone. The width test repeats applyScreenLayout's so the page and its
	 * container agree. Ids other than the four topic buttons match no case and change nothing.
	 */
	private void showPage(int clickedPageID)
		{   
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int pixelsWide = dm.widthPixels;
		int dpWide = (int) (pixelsWide / dm.density);
		
		int sizeType = 1;
		if (dpWide > 1200)
			sizeType = 3;
		else if (dpWide > 600)
			sizeType = 2;
		
		// (re)inflate a page only if its size class changed or it is still empty
		switch (clickedPageID)
			{
			case R.id.help_button_general:
				// The child-count test catches containers emptied by applyScreenLayout: after a
				// rotation that keeps the same size class, the field still matches, but the new
				// container is empty.
				if (generalPageSize != sizeType || ((LinearLayout) findViewById(R.id.page_general)).getChildCount() == 0)
					{
					((LinearLayout) findViewById(R.id.page_general)).removeAllViews();
					switch (sizeType)
						{
						// Inflating against a throwaway LinearLayout without attaching gives the
						// page LinearLayout layout params from its root attributes; addView then
						// places it in the container.
						case 1:
							((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general_small, new LinearLayout(this), false));
							break;
						case 2:
							((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general_medium, new LinearLayout(this), false));
							break;
						case 3:
							((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general, new LinearLayout(this), false));
							break;
						}
					}
				generalPageSize = sizeType;
				break;
				
			case R.id.help_button_tools:
				if (toolsPageSize != sizeType || ((LinearLayout) findViewById(R.id.page_tools)).getChildCount() == 0)
					{
					((LinearLayout) findViewById(R.id.page_tools)).removeAllViews();
					switch (sizeType)
						{
						case 1:
							((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools_small, new LinearLayout(this), false));
							break;
						case 2:
							((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools_medium, new LinearLayout(this), false));
							break;
						case 3:
							((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools, new LinearLayout(this), false));
							break;
						}
					}
				toolsPageSize = sizeType;
				break;
				
			case R.id.help_button_colours:
				if (colourPageSize != sizeType || ((LinearLayout) findViewById(R.id.page_colours)).getChildCount() == 0)
					{
					((LinearLayout) findViewById(R.id.page_colours)).removeAllViews();
					switch (sizeType)
						{
						case 1:
							((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour_small, new LinearLayout(this), false));
							break;
						case 2:
							((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour_medium, new LinearLayout(this), false));
							break;
						case 3:
							((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour, new LinearLayout(this), false));
							break;
						}
					
					// Looked up only after inflation, because the ImageView lives inside the
					// colour page just added; it is null when the chosen layout has none.
					ImageView metallicImageView = (ImageView) findViewById(R.id.metallic_text_help);
					
					if (metallicImageView != null)
						{
						if (metallicBitmap == null)
							{
							// draw the "metallic" label along a quarter arc
							int bitmapSize = (int) (95.0f * MainActivity.uiScale);
							// Worked example: a uiScale of 2.0 gives bitmapSize 190, so the oval
							// is 380 by 380. A 90 degree sweep from -180 runs from the left point
							// (0,190) clockwise up to the top point (190,0), which is the quarter
							// that lies inside the 190 by 190 bitmap.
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
							
							// The text is set off from the arc by 1.4 times the same text size the
							// paint uses.
							canvas.drawTextOnPath(getResources().getString(R.string.metallic) + " 0%", metallicPath, 0, getResources().getDimension(R.dimen.medium_textsize) * 1.4f, p);
							}
						
						// Needed on every re-inflation, because each new page brings a fresh
						// ImageView even when the bitmap is reused.
						metallicImageView.setImageBitmap(metallicBitmap);
						}
					}
				colourPageSize = sizeType;
				break;
				
			case R.id.help_button_files:
				if (filesPageSize != sizeType || ((LinearLayout) findViewById(R.id.page_files)).getChildCount() == 0)
					{
					((LinearLayout) findViewById(R.id.page_files)).removeAllViews();
					switch (sizeType)
						{
						case 1:
							((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files_small, new LinearLayout(this), false));
							break;
						case 2:
							((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files_medium, new LinearLayout(this), false));
							break;
						case 3:
							((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files, new LinearLayout(this), false));
							break;
						}
					}
				filesPageSize = sizeType;
				break;
			}
		}
	
	/**
	 * hidePages has just made all four topic buttons unfocusable, so only the clicked button can
	 * take focus. Touch-mode focusability is needed, or requestFocus fails while the user is
	 * touching the screen.
	 */
	private void focusButton(View buttonView)
		{
		hidePages();
		buttonView.setFocusableInTouchMode(true);
		buttonView.requestFocus();
		}
	
	/**
	 * Repeats the steps of a click on the general button but does not write HELP_PAGE; onCreate
	 * writes that value itself.
	 */
	private void showGeneralPage()
		{
    	hidePages();
		showPage(R.id.help_button_general);
		findViewById(R.id.page_general).setVisibility(View.VISIBLE);
		findViewById(R.id.help_button_general).setFocusableInTouchMode(true);
		findViewById(R.id.help_button_general).requestFocus();
		}
	
	/**
	 * Replays a saved button id through onClick by using a detached View that carries only that
	 * id. onClick focuses the detached view, which is not in the layout, so the switch below
	 * focuses the real button. The showPage call here inflates the page, and the one inside
	 * onClick then finds it current and does nothing.
	 */
	private void restorePage(int clickedViewID)
		{
		showPage(clickedViewID);
    	View clickedView = new View(this);
    	clickedView.setId(clickedViewID);
    	onClick(clickedView);
    	switch (clickedView.getId())
	    	{
	    	case R.id.help_button_general:
	    		findViewById(R.id.help_button_general).setFocusableInTouchMode(true);
	    		findViewById(R.id.help_button_general).requestFocus();
	    		break;
	    	case R.id.help_button_tools:
	    		findViewById(R.id.help_button_tools).setFocusableInTouchMode(true);
	    		findViewById(R.id.help_button_tools).requestFocus();
	    		break;
	    	case R.id.help_button_colours:
	    		findViewById(R.id.help_button_colours).setFocusableInTouchMode(true);
	    		findViewById(R.id.help_button_colours).requestFocus();
	    		break;
	    	case R.id.help_button_files:
	    		findViewById(R.id.help_button_files).setFocusableInTouchMode(true);
	    		findViewById(R.id.help_button_files).requestFocus();
	    		break;
	    	}
		}
	
	/**
	 * Hides the four page containers and makes the four topic buttons unfocusable; callers then
	 * show one page and focus one button. The button casts have no null checks, so every container
	 * layout must include all four buttons.
	 */
	private void hidePages()
		{
		if (findViewById(R.id.page_general) != null)
			findViewById(R.id.page_general).setVisibility(View.GONE);
		if (findViewById(R.id.page_tools) != null)
			findViewById(R.id.page_tools).setVisibility(View.GONE);
		if (findViewById(R.id.page_colours) != null)
			findViewById(R.id.page_colours).setVisibility(View.GONE);
		if (findViewById(R.id.page_files) != null)
			findViewById(R.id.page_files).setVisibility(View.GONE);
		
		((Button) findViewById(R.id.help_button_general)).setFocusable(false);   // make the buttons lose the focus 
		((Button) findViewById(R.id.help_button_tools)).setFocusable(false);
		((Button) findViewById(R.id.help_button_colours)).setFocusable(false);
		((Button) findViewById(R.id.help_button_files)).setFocusable(false);
		}
	
	/**
	 * Handles the topic, online and close buttons. The id of every click except the online button
	 * is saved as HELP_PAGE.
	 */
	public void onClick(View clickedView)
    	{
    	int clickedViewID = clickedView.getId();
    	// Runs for every id, including the online and close buttons, where it matches no topic and
    	// changes nothing.
    	showPage(clickedViewID);
    	
    	switch (clickedViewID)
	    	{
	    	case R.id.help_button_general:
	    		focusButton(clickedView);
	    		findViewById(R.id.page_general).setVisibility(View.VISIBLE);
	    		break;
	    	case R.id.help_button_tools:
	    		focusButton(clickedView);
	    		findViewById(R.id.page_tools).setVisibility(View.VISIBLE);
	    		break;
	    	case R.id.help_button_colours:
	    		focusButton(clickedView);
	    		findViewById(R.id.page_colours).setVisibility(View.VISIBLE);
	    		break;
	    	case R.id.help_button_files:
	    		focusButton(clickedView);
	    		findViewById(R.id.page_files).setVisibility(View.VISIBLE);
	    		break;
	    	// An ActivityNotFoundException, thrown when no app can view the address, becomes a
	    	// toast, and the current page stays shown.
	    	case R.id.help_button_ar_online:
	    		try 
	    			{
		    		Intent web = new Intent(Intent.ACTION_VIEW);
		    		web.setData(Uri.parse("http://www.paintstudio.example"));
		    		startActivity(web);
		    		break;
	    			} 
	    		catch (ActivityNotFoundException e) 
	    			{
	    		    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
	    			} 
	    		catch (Error e) {}
	    		break;
	    	case R.id.help_button_close:
	    		this.finish();
	    		break;
	    	}
		
		if (clickedViewID != R.id.help_button_ar_online)
			{
			SharedPreferences.Editor editor = AppUtils.preferences.edit();
			editor.putInt("HELP_PAGE", clickedView.getId());
			editor.commit();
			}
    	}
	}
