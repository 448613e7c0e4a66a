/*
 * Drives the screen where a new painting is set up or the current canvas is changed: name, pixel
 * size, background colour, grain, roughness and metallic level. onCreate loads starting values
 * from preferences or, in canvas-settings mode, from the native canvas. It then lists grain
 * assets, builds the colour and preset dialogs and sizes a proxy bitmap that the native render
 * calls draw a live preview into. Shared fields (hsl, mWidth/mHeight, selectedGrain,
 * selectedPreset, grainBitmap) are changed by onClick and by helper listener classes that receive
 * this activity. Done either starts a PaintingCreateTask with the collected extras or returns them
 * as an activity result. setupCanvasPresets must finish before clicks and creation are accepted.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Implements the SeekBar callbacks only to log; the roughness and metallic bars are wired to
 * seekListener instead.
 */
public class NewPaintingActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	ScrollView colourPopUp;
	AlertDialog colourDialog;
	AlertDialog dimensionsDialog;
	AlertDialog presetsDialog;
	LinearLayout dimensionsPopUp;
	FrameLayout presetsPopup;
	Context mContext;
	LayoutInflater inflater;
	Bundle extras; 
	GradientDrawable background;
	GradientDrawable background1;
	GridView presetsGrid;
	LinearLayout grainImage;

	/**
	 * Grain chosen when preferences hold neither a grain nor a preset, and after a reset.
	 */
	private static final int defaultGrainIndex = 5;
	/**
	 * Screen sizes above this are divided by 2 or 3 to get a default canvas and preview scale;
	 * static, so onCreate's raise to 2000 on low-density screens carries over to later instances.
	 */
	protected static int MAX_DIMENSION = 1700;
	/**
	 * Upper clamp for typed dimensions, also shown as the limit in the size dialog.
	 */
	static final int MAX_CANVAS_SIZE = 2048;

	/**
	 * Bitmap the native code renders the preview into; replaced on every setPaintingSize via
	 * changePreviewBitmapSize.
	 */
	Bitmap proxyCanvas;
	/**
	 * Replaced only by getGrainBitmapForSize; wrapped as the tiled grain swatch and passed to the
	 * preview render.
	 */
	public Bitmap grainBitmap;
	/**
	 * Asset file names from Grains/Installed in listing order; selectedGrain indexes this list.
	 */
	ArrayList grainFiles = new ArrayList();


	/**
	 * Native entry points; each boolean result is false on failure and callers fall back or log.
	 */
	private native boolean SetupCanvasProxyImage(Bitmap canvasBitmap, boolean setScale);
	private native boolean RenderCanvasProxyImage(long bg_red, long bg_green, long bg_blue, long grainIndex, float metallicity, float roughness);
	private native boolean GetCanvasGrainBitmap(Bitmap grainBmp);

	private native boolean RenderCanvasProxyImageWithBitmap(long bg_red, long bg_green, long bg_blue, Bitmap grainBitmap, float metallicity, float roughness);

	private native long[] GetCanvasValues();
	private native long[] GetPresetValues(String presetName);

	final native boolean SetGrainImageByIndex(long index, Bitmap bitmap);


	ImageView hue_selector;
	ImageView colour_selector;
	/**
	 * Current background colour as Color.colorToHSV fills it: hue in degrees 0–360, then
	 * saturation and value in 0–1. hsl_tmp is the working copy while the colour dialog is open,
	 * and hsl_old is the value when it opened.
	 */
	float[] hsl = {60.0f, 5.0f / 255.0f, 1.0f};
	float[] hsl_tmp = {60.0f, 5.0f / 255.0f, 1.0f};
	private float[] hsl_old = {60.0f, 5.0f / 255.0f, 1.0f};


	/**
	 * Lower clamp for both painting dimensions.
	 */
	private final int MINSIZE = 400;

	/**
	 * Recomputed in onCreate from screen size; divisor that maps the longer side onto the size
	 * bar's progress.
	 */
	int MAXDIMENSION = MINSIZE;

	/**
	 * Painting size in pixels; onCreate overwrites these from the screen, preferences or the
	 * current canvas.
	 */
	int mWidth = 1280;
	int mHeight = 752;

	/**
	 * Set at the end of setupCanvasPresets; loadWithCurrentSettings does nothing until then.
	 */
	private boolean finishedLoading = false;

	private int defaultRoughness = 50;
	private int defaultMetallic = 0;
	/**
	 * Color.colorToHSV reads only the RGB part, so the zero alpha byte here does not affect the
	 * starting colour.
	 */
	private int defaultColour = 0xfffffa;
	/**
	 * -1 means none; setGrainImage prefers a preset, then a grain index, then the bitmap read from
	 * the canvas.
	 */
	int selectedGrain = -1;
	int selectedPreset = -1;
	
	/**
	 * Taken from the CANVAS_SETTINGS extra; switches Done from creating a painting to returning a
	 * result.
	 */
	private boolean forCanvasSettings = false;
	
	public List canvasPresets = new ArrayList();
	
	int requestedOrientation = 2;


	/**
	 * Preference keys written by setDefaultValues and read back by getDefaultValues.
	 */
	private final String roughness = "ROUGHNESS";
	private final String metallic = "METALLIC";
	private final String grainId = "GRAININDEX";
	private final String presetId = "PRESETINDEX";
	private final String col = "COLOUR";
	private final String widthKey = "WIDTH";
	private final String heightKey = "HEIGHT";

	/**
	 * Display pixel size; refreshed on configuration changes and used for preview and layout
	 * decisions.
	 */
	int screenWidth;
	int screenHeight;

	Timer seekbarTimer = new Timer();
	
	int currentProgress = 0;

	/**
	 * Canvas-settings mode: name, size and orientation cannot be changed, so those controls are
	 * made unclickable and dimmed. Either layout variant may lack a record-script checkbox, hence
	 * the null checks before hiding them.
	 */
	private void disableSettings() {
		((TextView)findViewById(R.id.title)).setText(R.string.canvas_settings);
		 findViewById(R.id.paintintName).setClickable(false);	   
		  ((TextView) findViewById(R.id.paintintName)).setTypeface(Typeface.DEFAULT_BOLD);
		  findViewById(R.id.paintintName).setFocusable(false);	
		  findViewById(R.id.paintintName).setBackgroundDrawable(null);
		 findViewById(R.id.paintingDimensions).setClickable(false);		
		 findViewById(R.id.change_orientation).setClickable(false);		
		 findViewById(R.id.change_orientation).setEnabled(false);		


		 findViewById(R.id.paintintName).setAlpha(0.7f);		 
		 findViewById(R.id.paintingDimensionsText).setAlpha(0.7f);		
		 findViewById(R.id.change_orientation).setAlpha(0.6f);		
		 
		 if (findViewById(R.id.recordScript) != null) {
			 findViewById(R.id.recordScript).setVisibility(View.GONE);
		 }
		 if (findViewById(R.id.recordScript1) != null) {
			 findViewById(R.id.recordScript1).setVisibility(View.GONE);
		 }
	}


	/**
	 * Builds <paintings dir>/<name>.ptg from the name field. For example, "Sketch" becomes
	 * Sketch.ptg in that folder; the result is whether that file already exists.
	 */
	private boolean doesPaintingNameExist(){

		File f = new File(MainActivity.getExternalPaintingsDir() + "/" + ((TextView)findViewById(R.id.paintintName)).getText().toString() + ".ptg");
		return f.exists();		
	}

	/**
	 * Same check for a name passed in, used by the name dialog's helpers.
	 */
	final boolean doesPaintingNameExist(String name){

		File f = new File(MainActivity.getExternalPaintingsDir() + "/" + name + ".ptg");
		return f.exists();
	}

	private void enableButtons() {
		((Button)findViewById(R.id.done_button)).setEnabled(true);
		((Button)findViewById(R.id.cancel_button)).setEnabled(true);
		((Button)findViewById(R.id.reset_button)).setEnabled(true);

		((Button)findViewById(R.id.done_button)).setTextColor(getResources().getColor(R.color.text_dark));
		((Button)findViewById(R.id.cancel_button)).setTextColor(getResources().getColor(R.color.text_dark));
		((Button)findViewById(R.id.reset_button)).setTextColor(getResources().getColor(R.color.text_dark));

	}

	/**
	 * Non-digit characters are stripped first, so "1,024 px" parses as 1024. An empty or too-long
	 * string throws NumberFormatException and falls back to the screen size, scaled down on large
	 * screens. Both sides are then clamped to 400–2048. For example, 300 becomes 400 and 5000
	 * becomes 2048. Needs dimensionsDialog and dimensionsPopUp from onClick.
	 */
	final void finishChangingPaintingDimensions() {
		String strWidth = ((EditText) dimensionsPopUp.findViewById(R.id.width)).getText().toString().replaceAll("[^\\d]", "");
		String strHeight = ((EditText) dimensionsPopUp.findViewById(R.id.height)).getText().toString().replaceAll("[^\\d]", "");

		try {
			mWidth = Integer.parseInt(strWidth);
			mHeight = Integer.parseInt(strHeight);
		} catch (NumberFormatException e) {

			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			mWidth = metrics.widthPixels;
			mHeight = metrics.heightPixels;

			// Example: 2560x1600 at density 3.5 becomes 853x533; at density 2 it becomes 1280x800.
			if (mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION) {
				if (MainActivity.density > 3.0)  {
					mWidth /= 3;
					mHeight /= 3;
				} else {
					mWidth /= 2;
					mHeight /= 2;
				}
			}
		}

		mWidth = Math.max(MINSIZE, Math.min(MAX_CANVAS_SIZE, mWidth));
		mHeight = Math.max(MINSIZE, Math.min(MAX_CANVAS_SIZE, mHeight));

		// Updates the label and rebuilds the preview bitmap for the new size.
		setPaintingSize(mWidth, mHeight);

		dimensionsDialog.dismiss();
	}
	
	/**
	 * Loads the live canvas values and locks the fields that canvas settings cannot change.
	 * ensurePaintingHasName runs first so the name used below exists; substring drops its last
	 * four characters, the ".ptg" extension.
	 */
	private void forCanvasSettings(){
		if(forCanvasSettings){	
			getCanvasValues();	
			disableSettings();
										
			MainActivity.mainView.ensurePaintingHasName();			
			((TextView) findViewById(R.id.paintintName)).setText(MainActivity.mainView.currentPaintingName.substring(0, MainActivity.mainView.currentPaintingName.length() - 4));
			((TextView) findViewById(R.id.paintintName)).setTextColor(getResources().getColor(R.color.white));
			((TextView) findViewById(R.id.paintintName)).setClickable(false);
			((TextView) findViewById(R.id.paintintName)).setEnabled(false);
					
			 if (findViewById(R.id.recordScript) != null) {
				 findViewById(R.id.recordScript).setVisibility(View.GONE);
			 }
			 if (findViewById(R.id.recordScript1) != null) {
				 findViewById(R.id.recordScript1).setVisibility(View.GONE);
			 }			 


		}
	}

	/**
	 * Static so invalidate() can refresh the preset grid without an activity reference.
	 */
	static CanvasPresetAdapter presetsAdapter;
	
	/**
	 * GetCanvasValues layout: indices 0–2 are red, green and blue; 3 is metallic; 4 is roughness;
	 * 5–6 are the grain bitmap's width and height. A canvas size of -1 means the display size is
	 * used. Grain and preset are cleared so that setGrainImage shows the copied grain bitmap.
	 */
	private void getCanvasValues() {
		long[] currentCanvasValues = GetCanvasValues();
		
		defaultColour = Color.rgb((int) currentCanvasValues[0], (int) currentCanvasValues[1], (int) currentCanvasValues[2]);
		defaultMetallic = (int) currentCanvasValues[3];
		defaultRoughness = (int) currentCanvasValues[4];
		selectedGrain = -1;
		selectedPreset = -1;
		long[] canvasSize = MainActivity.mainView.GetCurrentCanvasSize();
		Point size = MainActivity.mainView.getDisplaySize();		
		int displayWidth = size.x;
		int displayHeight = size.y;		
		mWidth = (int) (canvasSize[0] == -1 ? displayWidth : canvasSize[0]);
		mHeight = (int) (canvasSize[1] == -1 ? displayHeight : canvasSize[1]);		
		// Only a positive width and height lead to a full-size bitmap for the native code to fill;
		// otherwise a 1x1 placeholder is used. Either bitmap is erased to a fixed colour if it
		// gets no data.
		if (currentCanvasValues[5] > 0 && currentCanvasValues[6] > 0) {
			selectedGrainBmp = Bitmap.createBitmap((int) currentCanvasValues[5], (int) currentCanvasValues[6], Bitmap.Config.ARGB_8888);
			
			if (!GetCanvasGrainBitmap(selectedGrainBmp)) {
				AppUtils.log("COULDNT GET GRAIN BITMAP");
				selectedGrainBmp.eraseColor(0xfffffa);
			}			
		} else {
			selectedGrainBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			selectedGrainBmp.eraseColor(0xfffffa);			
		}
		
	}
	
	/**
	 * The preferred width and height passed in are onCreate's scaled screen size and are used only
	 * when nothing is saved.
	 */
	private void getDefaultValues(int preferdWidth, int preferredHeight) {
		defaultRoughness = AppUtils.prefs.getInt(roughness, 50);
		defaultMetallic = AppUtils.prefs.getInt(metallic, 0);
		selectedGrain = AppUtils.prefs.getInt(grainId, -1);
		selectedPreset = AppUtils.prefs.getInt(presetId, -1);
		defaultColour = AppUtils.prefs.getInt(col, 0xfffffa);
		mWidth = AppUtils.prefs.getInt(widthKey, preferdWidth); 
		mHeight = AppUtils.prefs.getInt(heightKey, preferredHeight); 

		// With nothing saved, grain 5 is chosen so the preview always has a grain.
		if (selectedPreset == -1 && selectedGrain == -1) {
			selectedGrain = defaultGrainIndex;
		}
	}

	/**
	 * Stores the slider progress (0–100), grain, preset, colour converted from hsl back to an int,
	 * and size. commit writes synchronously before the caller moves on.
	 */
	private void setDefaultValues() {
		SharedPreferences.Editor editor = AppUtils.prefs.edit();
		
		editor.putInt(roughness, ((CustomSeekBar)findViewById(R.id.roughness_bar)).getProgress());
		editor.putInt(metallic, ((CustomSeekBar)findViewById(R.id.metallic_bar)).getProgress());
		editor.putInt(grainId, selectedGrain);
		editor.putInt(presetId, selectedPreset);
		editor.putInt(col, Color.HSVToColor(hsl));
		editor.putInt(widthKey, mWidth);
		editor.putInt(heightKey, mHeight);
		
		editor.commit();
	}

	public static void invalidate() {
		if(presetsAdapter != null)
		 presetsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs only after loading finishes. If no file with the current name exists, it cleans the
	 * name, saves settings, packs every choice into extras and hands them to PaintingCreateTask.
	 * Otherwise it opens the name dialog in not-unique mode.
	 */
	final void loadWithCurrentSettings() {
		
		if (!finishedLoading) return;

		
		
		if (!doesPaintingNameExist()) {
			findViewById(R.id.busy).setVisibility(View.VISIBLE);
			// Removes \ / : * ? " < > | ^ and ; from the name, so "a/b?c" becomes "abc". If
			// nothing is left, a fresh Untitled name is chosen.
			String paintingName = ((TextView) findViewById(R.id.paintintName)).getText().toString().replace("\\", "").replace("/", "").replace(":", "").replace("*", "").replace("?", "").replace("\"","").replace("<", "").replace(">", "").replace("|", "").replace("^", "").replace(";", "");
			((TextView) findViewById(R.id.paintintName)).setText(paintingName);
			
			if (((TextView) findViewById(R.id.paintintName)).getText().toString().compareTo("") == 0) {
				setUniquePaintingName();
			}			
			setDefaultValues();
			Intent intent = new Intent(mContext, MainView.class);

			intent.putExtra("forCanvas", false);
			intent.putExtra("hsl", hsl);
			intent.putExtra("grain", selectedGrain);
			intent.putExtra("width", mWidth);
			intent.putExtra("height", mHeight);
			intent.putExtra("name", ((TextView) findViewById(R.id.paintintName)).getText().toString());
			intent.putExtra("presetIndex", selectedPreset);
			
			
			// Slider progress 0–100 is sent as a 0–1 fraction, so 50 becomes 0.5.
			intent.putExtra("roughness", ((CustomSeekBar)findViewById(R.id.roughness_bar)).getProgress() / 100.0f);
			intent.putExtra("metallicity", ((CustomSeekBar)findViewById(R.id.metallic_bar)).getProgress() / 100.0f);
			
			intent.putExtra("REQUEST_CODE", 5);

			// Reads whichever record-script checkbox the current layout shows, checking
			// recordScript first.
			boolean recordScript = false;
			if(findViewById(R.id.recordScript) != null && findViewById(R.id.recordScript).getVisibility() == View.VISIBLE) {
				recordScript = ((CustomCheckbox)findViewById(R.id.recordScript)).isSelected();
			} else if (findViewById(R.id.recordScript1) != null && findViewById(R.id.recordScript1).getVisibility() == View.VISIBLE) {
				recordScript = ((CustomCheckbox)findViewById(R.id.recordScript1)).isSelected();
			} 
			AppUtils.logDebug("################################################## recordScript: " + (recordScript ? "true" : "false"));
			intent.putExtra("recordScript", recordScript);

			
			// Refreshes the main view's orientation before creation unless rotation is locked
			// there.
			if (!MainActivity.mainView.lockRotation) {
				MainActivity.mainView.updateCurrentOrientation();
			}
			
			PaintingCreateTask task = new PaintingCreateTask(this);
			task.execute(intent.getExtras());
		
		} else {
			showPaintingAlreadyExistsAlert();
		}
	}

	/**
	 * Converts hsl to RGB and passes each component (0–255) with the metallic and roughness
	 * fractions, in the native signature's order. The preview view is invalidated only on success,
	 * so the new pixels get drawn.
	 */
	final void renderCanvasProxyWithGrainBitmap(){
		int rgb = Color.HSVToColor(hsl);

		if(!RenderCanvasProxyImageWithBitmap(Color.red(rgb), Color.green(rgb), Color.blue(rgb),grainBitmap,((CustomSeekBar)findViewById(R.id.metallic_bar)).getProgress() / 100.0f, ((CustomSeekBar)findViewById(R.id.roughness_bar)).getProgress() / 100.0f))
		{
			AppUtils.log("couldnt render canvas proxy with bitmap");		    	
		}else{
			((ImageView)findViewById(R.id.canvas_preview)).invalidate();				
		}
	}

	/**
	 * Restores the default colour, roughness 50, metallic 0 and the default grain. Size is taken
	 * from the screen and scaled the same way as in onCreate.
	 */
	private void resetSettings() {
		Color.colorToHSV(0xfffffa, hsl);
		updateCurrentColor();

		((CustomSeekBar)findViewById(R.id.roughness_bar)).setProgress(50);
		((CustomSeekBar)findViewById(R.id.metallic_bar)).setProgress(0);

		selectedGrain = defaultGrainIndex;
		selectedPreset = -1;

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;

		if (mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION) {
			if (MainActivity.density > 3.0)  {
				mWidth /= 3;
				mHeight /= 3;
			} else {
				mWidth /= 2;
				mHeight /= 2;
			}
		}
		setPaintingSize(mWidth, mHeight);
		
		// The native call runs before the drawable is built, so the swatch wraps whatever
		// grainBitmap holds after it.
		SetGrainImageByIndex(defaultGrainIndex, null);
    	BitmapDrawable drawable = new BitmapDrawable(getResources(), grainBitmap);
    	drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        grainImage.setBackgroundDrawable(drawable);		
		
		renderCanvasProxyWithGrainBitmap();
	}

	/**
	 * PNG is lossless, so the quality argument 90 has no effect on the output.
	 */
	final void saveCavasPresetBitmapWithoutTask(Bitmap bmp, String path){
		try {
			FileOutputStream fos;
			fos = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (IOException e) {
			AppUtils.log("Could not write canvas preset preview PNG: IO Exception");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Portrait only: each bar gets half the screen width minus its label width and two paddings.
	 * For example, 1080px with a 100px label and 16px padding gives 540 - 100 - 32 = 408.
	 */
	private void setBarWidths() {
		if (screenWidth < screenHeight) {
			int barWidth = (int) (screenWidth / 2 - getResources().getDimension(R.dimen.seekbar_text_width) - getResources().getDimension(R.dimen.normal_padding) * 2);
			((CustomSeekBar)findViewById(R.id.roughness_bar)).setBarWidth(barWidth);
			((CustomSeekBar)findViewById(R.id.metallic_bar)).setBarWidth(barWidth);
		}

	}

	/**
	 * Picks the grain swatch by priority. A saved preset goes through adjustValuesByPreset. A
	 * grain index loads that asset as a tiled drawable and tells the native side. Otherwise the
	 * bitmap copied from the canvas is shown and sent with index -1.
	 */
	private void setGrainImage() {
		grainImage = (LinearLayout)findViewById(R.id.grains_image);

		if (selectedPreset >= 0) {
			this.adjustValuesByPreset(selectedPreset);
		} else if (grainFiles.size() > 0 && selectedGrain >= 0) {
			try {

				BitmapDrawable drawable = (BitmapDrawable) Drawable.createFromStream(getAssets().open("Resources_NDK/Grains/Installed/" + (String)grainFiles.get(selectedGrain)), null);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

				grainImage.setBackgroundDrawable(drawable);
				SetGrainImageByIndex(selectedGrain, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (selectedGrainBmp != null) {
	    	BitmapDrawable drawable = new BitmapDrawable(getResources(), selectedGrainBmp);
	    	drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        grainImage.setBackgroundDrawable(drawable);		
	        SetGrainImageByIndex(-1, selectedGrainBmp);
		}
	}

	/**
	 * Single place that changes the size: updates the ": W x H" label, the fields and the preview
	 * bitmap.
	 */
	final void setPaintingSize(int width, int height) {
		((TextView) findViewById(R.id.paintingDimensionsText)).setText(": " + width + " x " + height);

		mWidth = width;
		mHeight = height;

		changePreviewBitmapSize(mWidth, mHeight);
	}

	/**
	 * Progress is the longer side as a percentage of MAXDIMENSION. For example, 1280 with
	 * MAXDIMENSION 640 gives 200.
	 */
	private void setSeekBarSize() {

		if(mWidth > mHeight) {
			((CustomSeekBar)findViewById(R.id.size_bar)).setProgress((mWidth * 100) / MAXDIMENSION);
		} else {
			((CustomSeekBar)findViewById(R.id.size_bar)).setProgress((mHeight * 100) / MAXDIMENSION);
		}
	}

	/**
	 * Creates the paintings folder if it is missing. It then tries the untitled string, then that
	 * string with 1, 2, … appended, until no .ptg file of that name exists. For example, if the
	 * first two are taken it settles on the third. The field gets the file name without its
	 * four-character extension.
	 */
	private void setUniquePaintingName() {
		String newDirName = MainActivity.getExternalPaintingsDir();

		File dir = new File(newDirName);
		if (!dir.exists()) {
			dir.mkdir();
		}

		File tmpFile = new File(newDirName + mContext.getText(R.string.untitled) + ".ptg");
		String candName;
		int counter = 1;
		while (tmpFile.exists()) {
			candName = newDirName + mContext.getText(R.string.untitled) + counter + ".ptg";
			tmpFile = new File(candName);
			counter++;
		}

		((TextView) findViewById(R.id.paintintName)).setText(tmpFile.getName().substring(0, tmpFile.getName().length() - 4));
	}


	/**
	 * In landscape with a height under 420dp, the button column on the right is used; otherwise
	 * the bottom row is used. For example, 1920x1080 at density 3 is 360dp high, so it gets
	 * right-side buttons. Layouts lacking either group are left as they are.
	 */
	private void setupButtons() {
		if (screenWidth > screenHeight && screenHeight / mContext.getResources().getDisplayMetrics().density < 420) {
			View buttonsRight = findViewById(R.id.right_buttons_layout);			
			View buttonsBottom = findViewById(R.id.bottom_buttons_layout);	

			View buttonShadow = findViewById(R.id.right_buttons_shadow);
			if (buttonsRight != null && buttonsBottom != null) {
				buttonsRight.setVisibility(View.VISIBLE);
				buttonsBottom.setVisibility(View.GONE);

				if (buttonShadow != null) {
					buttonShadow.setVisibility(View.VISIBLE);
				}
			}
		} else {
			View buttonsRight = findViewById(R.id.right_buttons_layout);			
			View buttonsBottom = findViewById(R.id.bottom_buttons_layout);		

			View buttonShadow = findViewById(R.id.right_buttons_shadow);
			if (buttonsRight != null && buttonsBottom != null) {
				buttonsRight.setVisibility(View.GONE);
				buttonsBottom.setVisibility(View.VISIBLE);

				if (buttonShadow != null) {
					buttonShadow.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Asset folder of installed canvas presets and the flag that decides whether the preset button
	 * shows the dialog or starts CanvasPresetLoadTask.
	 */
	String canvasPresetList [] = null;	
	String canvasPresetFolderPath = "Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed";
	boolean canvasPresetsLoaded = false;
	
	/**
	 * Keeps only assets whose names end in ".cpr.mp3" and are longer than that suffix, so a bare
	 * ".cpr.mp3" is skipped. It then builds the preset dialog and grid adapter, wires the sliders
	 * and marks loading finished. This is what lets onClick and creation proceed, and the buttons
	 * are enabled only here.
	 */
	private void setupCanvasPresets(){
    	canvasPresetList = null;

    	try {
			canvasPresetList = getResources().getAssets().list(canvasPresetFolderPath);
		} catch (IOException e) {
			e.printStackTrace();
		}		
    	
    	
    	canvasPresets = new ArrayList();
    	if (canvasPresetList != null) {
    		for (int i = 0; i < canvasPresetList.length; ++i) {
    			if (canvasPresetList[i] != null 
    				&& canvasPresetList[i].length() > (".cpr" + ".mp3").length() 
    				&& canvasPresetList[i].endsWith(".cpr" + ".mp3")) {
    					canvasPresets.add(new CanvasPreset(canvasPresetList[i], true));
    			}
    		}
    	}

		// Both sides come from the same dimension, so preset tiles are square.
		presetWidth = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);
		presetHeight = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);

		if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);			
		}

		presetsPopup = (FrameLayout) inflater.inflate(R.layout.canvas_presets_popup, new LinearLayout(mContext), false);
		presetsGrid = (GridView) (presetsPopup.findViewById(R.id.presets_grid));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.canvas_presets);

		builder.setView(presetsPopup);
		builder.setNegativeButton(R.string.cancel, null);

		presetsDialog = builder.create();
		presetsDialog.setCanceledOnTouchOutside(true);

		presetsGrid.setOnItemClickListener(new PresetItemClickListener(this));
		
		if (canvasPresets != null) {
			presetsAdapter = new CanvasPresetAdapter(mContext, canvasPresets);
			presetsGrid.setAdapter(presetsAdapter);
			presetsAdapter.notifyDataSetChanged();
			presetsLoaded = true;			
		}		
		finishedLoading = true;
		
		((CustomSeekBar)findViewById(R.id.roughness_bar)).setOnSeekBarChangeListener(seekListener);
		((CustomSeekBar)findViewById(R.id.metallic_bar)).setOnSeekBarChangeListener(seekListener);
		
		findViewById(R.id.busy).setVisibility(View.GONE);
		enableButtons();

	}
	
	Bitmap selectedGrainBmp;
	
	/**
	 * Builds a new dialog around the shared presetsPopup each time and replaces the grid's click
	 * listener with one that can dismiss this dialog.
	 */
	public void showCanvasPresets() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.canvas_presets);
		
		builder.setView(presetsPopup);
		builder.setNegativeButton(R.string.cancel, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		presetsGrid.setOnItemClickListener(new PresetDialogItemClickListener(this, dialog));

	}
	
	/**
	 * Builds the colour picker: an indicator and core layout in a scroll view 270dp wide, with
	 * touch handling on the hue strip and the saturation/value square. It must run before
	 * updateCurrentColor, which uses hue_selector, colour_selector and background set here. The
	 * dialog's OK goes to ColourConfirmListener.
	 */
	private void setupColour(){
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		colourPopUp = new ScrollView(this);
		LinearLayout vLayout = new LinearLayout(this);
		vLayout.setOrientation(LinearLayout.VERTICAL);
		
		View colourCore = inflater.inflate(R.layout.colour_popup_core, new LinearLayout(mContext), false);
		
		vLayout.addView(inflater.inflate(R.layout.colour_popup_indicator, new LinearLayout(mContext), false));
		vLayout.addView(colourCore);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.width = (int) (270 * MainActivity.density);
		
		colourPopUp.addView(vLayout);
		colourPopUp.setLayoutParams(params);
		
		((LinearLayout)colourPopUp.findViewById(R.id.hsl_chooser)).setBackgroundResource(R.color.transparent);

		
	    
	    ((ImageView)colourPopUp.findViewById(R.id.hue_chooser)).setOnTouchListener(colourTouch);
	    ((FrameLayout)colourPopUp.findViewById(R.id.saturation_chooser1)).setOnTouchListener(colourTouch);

	    
	    hue_selector = (ImageView)(colourPopUp.findViewById(R.id.hue_selector));
	    
	    hue_selector.setY(19 * MainActivity.density);
	    
	    colour_selector = (ImageView)(colourPopUp.findViewById(R.id.colour_selector));
	    colour_selector.setX(3 * MainActivity.density);
	    colour_selector.setY(3 * MainActivity.density);

	    // The starting colour comes from defaultColour, whether loaded from preferences or from
	    // the canvas.
	    Color.colorToHSV(defaultColour, hsl);
	    hsl_tmp[0] = hsl[0];	    hsl_tmp[1] = hsl[1];	    hsl_tmp[2] = hsl[2];
	    // Swatch behind the square; updateCurrentColor paints it with the pure hue.
	    background = (GradientDrawable) ((ImageView)colourPopUp.findViewById(R.id.ic_selectedColour2)).getBackground();
	    updateCurrentColor();
	    
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.colour);
		
		builder.setView(colourPopUp);
		builder.setPositiveButton(R.string.ok, new ColourConfirmListener(this));
		builder.setNegativeButton(R.string.cancel, null);
		
		colourDialog = builder.create();
		
		colourDialog.setCanceledOnTouchOutside(true);
	}
	
	
	/**
	 * In not-unique mode OK starts disabled, and NameTextWatcher is given the check icon and
	 * dialog so it can update them while typing. getButton returns a button only after show(), so
	 * the disabling comes after it.
	 */
	private void showNamePopUp(boolean nameNotUnique){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(nameNotUnique ? R.string.painting_name_not_unique : R.string.name);

	    	if (inflater == null) {
	    		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	
	    	}
	    	LinearLayout popup = (LinearLayout) inflater.inflate(R.layout.painting_name_check , new LinearLayout(mContext), false);
	    	final ImageView isValid = ((ImageView) popup.findViewById(R.id.checkUnique));
	    	String paintingName = ((TextView) findViewById(R.id.paintintName)).getText().toString();
	    	final EditText nameEditText = (EditText) popup.findViewById(R.id.paintingNameCheck);
	    	nameEditText.setText(paintingName);
	    	

	    	builder.setView(popup);
	    	builder.setNegativeButton(R.string.cancel, null);
	    	builder.setPositiveButton(R.string.ok, new NameConfirmListener(this, nameNotUnique, nameEditText));

	    	isValid.setVisibility(View.INVISIBLE);

	    	AlertDialog dialog = builder.create();
	    	nameEditText.setOnKeyListener(new NameKeyListener(this, dialog));
	    	
	    	nameEditText.setFilters(new InputFilter[] {
					MainActivity.inputFilter
				});
	    	
	    	
	    	nameEditText.addTextChangedListener(new NameTextWatcher(this, nameEditText, isValid, dialog));

	    	dialog.setCanceledOnTouchOutside(true);
	    	dialog.show();

	    	
	    	if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null && nameNotUnique) {
	    		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	    	}
	    	
	    	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    }
	    
	    private void showPaintingAlreadyExistsAlert(){
	    	showNamePopUp(true);
	    }
	   
	    
	    private void updateCurrentColor(){
	    	AppUtils.log("(hsl[0] * 250)/360: " + ((hsl[0] * 250)/360));
			// Maps hue 0–360 onto a 250dp strip, clamped, plus a 3dp offset. For example, hue 180
			// at density 2 gives 125*2 + 6 = 256px.
			hue_selector.setX(Math.max(0, Math.min(250 * MainActivity.density, ((hsl[0] * 250) / 360) * MainActivity.density)) + 3 * MainActivity.density);
			
			// Saturation sets x and (1 - value) sets y, each over 250dp. The selector is centred
			// on its half size, or 7dp before it has been laid out, then shifted by 10dp. Value 1
			// therefore sits at the top.
			colour_selector.setX(Math.max(0, Math.min(250 * MainActivity.density, (hsl[1] * 250) * MainActivity.density)) - (colour_selector.getWidth() == 0 ? (7 * MainActivity.density)  : (colour_selector.getWidth() / 2)) + 10 * MainActivity.density);
			colour_selector.setY(Math.max(0, Math.min(250 * MainActivity.density, ((1 - hsl[2]) * 250) * MainActivity.density)) - (colour_selector.getHeight() == 0 ? (7 * MainActivity.density) : (colour_selector.getHeight() / 2)) + 10 * MainActivity.density);

			// Full saturation and value, so the square's background shows the pure hue.
			float[] tmp = {hsl[0], 1.0f, 1.0f};

			background.setColor(Color.HSVToColor(tmp));
			
			((ImageView)findViewById(R.id.color_image)).setBackgroundColor(Color.HSVToColor(hsl));
	    }
	
	/**
	 * Uses the preview view's laid-out size when it has one, divided by div. Before layout it
	 * estimates from the screen minus the side panel or button rows. div is 3 on screens above
	 * MAX_DIMENSION with density over 3, 2 on other such screens and 1 otherwise; for example, a
	 * 1080px preview with div 2 yields a 540px bitmap. If native setup fails, a toast is shown and
	 * the bitmap is filled with a flat colour.
	 */
	public void changePreviewBitmapSize(long width, long height) {
		((ImageView)findViewById(R.id.canvas_preview)).measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		AppUtils.log("preview size: " + ((ImageView)findViewById(R.id.canvas_preview)).getWidth() + "/" + ((ImageView)findViewById(R.id.canvas_preview)).getHeight());
		int div = 1;

		if (screenWidth > MAX_DIMENSION || screenHeight > MAX_DIMENSION) {
			if (MainActivity.density > 3.0)  {
				div = 3;
			} else {			
				div = 2;
			}
		}
		
		if (((ImageView)findViewById(R.id.canvas_preview)).getWidth() > 0 && ((ImageView)findViewById(R.id.canvas_preview)).getHeight() > 0) {
			proxyCanvas = Bitmap.createBitmap(((ImageView)findViewById(R.id.canvas_preview)).getWidth() / div, ((ImageView)findViewById(R.id.canvas_preview)).getHeight() / div, Bitmap.Config.ARGB_8888);
		} else {
			
			if (screenWidth > screenHeight) {

				int htmp = screenHeight;
				if (screenHeight / mContext.getResources().getDisplayMetrics().density < 420 ){
					htmp -= getResources().getDimension(R.dimen.ui_element_height) * 2;
				}
				proxyCanvas = Bitmap.createBitmap((int) ((screenWidth - getResources().getDimension(R.dimen.new_painting_layout_width)) / div), htmp / div, Bitmap.Config.ARGB_8888);
			} else {
				int htmp = (int) (screenHeight - getResources().getDimension(R.dimen.ui_element_height) * 5);
				proxyCanvas = Bitmap.createBitmap(screenWidth / div, htmp / div, Bitmap.Config.ARGB_8888);
			} 			
		}
		
		if (SetupCanvasProxyImage(proxyCanvas, true)) {
			renderCanvasProxyWithGrainBitmap();
		} else {
			Toast.makeText(mContext, (String)mContext.getText(R.string.could_not_create_canvas_preview), Toast.LENGTH_SHORT).show();
			proxyCanvas.eraseColor(0xfffffa);
		}
		((ImageView)findViewById(R.id.canvas_preview)).setImageBitmap(proxyCanvas);
		((ImageView)findViewById(R.id.canvas_preview)).invalidate();
	}

	public void onCanvasClick(View v) {
	}

	/**
	 * Ignored until setupCanvasPresets has run. Each case either opens a dialog whose helper
	 * listener calls back into this activity or changes state directly.
	 */
	public void onClick(View v) {
		if (!presetsLoaded) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		switch (v.getId()) {
		case R.id.paintintName:
			if (!forCanvasSettings) {
				showNamePopUp(false);
			}
			break;
		case R.id.paintingDimensions:

			builder.setTitle(R.string.painting_size);

			// The size dialog is rebuilt on each click, so finishChangingPaintingDimensions always
			// reads the current popup.
			dimensionsPopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.new_painting_dimensions, new LinearLayout(mContext), false);

			((TextView)dimensionsPopUp.findViewById(R.id.max_size_painting_text_view)).setText(getResources().getString(R.string.max_size_painting) + " " + MAX_CANVAS_SIZE + " x " + MAX_CANVAS_SIZE);
			((EditText) dimensionsPopUp.findViewById(R.id.width)).setText(mWidth + "");
			((EditText) dimensionsPopUp.findViewById(R.id.height)).setText(mHeight + "");
			
			
			((EditText) dimensionsPopUp.findViewById(R.id.width)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
			builder.setView(dimensionsPopUp);
			builder.setPositiveButton(R.string.ok, new DimensionsOkListener(this));
			builder.setNegativeButton(R.string.cancel, null);

			
			dimensionsDialog = builder.create();
			
			((EditText) dimensionsPopUp.findViewById(R.id.width)).setOnEditorActionListener(new DimensionsWidthActionListener(this));			
			((EditText) dimensionsPopUp.findViewById(R.id.height)).setOnEditorActionListener(new DimensionsHeightActionListener(this));		
			
			
			dimensionsDialog.setCanceledOnTouchOutside(true);
			dimensionsDialog.show();
			
			dimensionsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			break;
		case R.id.change_orientation:
			// Swapping width and height is the orientation toggle.
			setPaintingSize(mHeight, mWidth);
		break;			
		case R.id.presets_button:
			
			
			if (presetsDialog != null) {
				if(canvasPresetsLoaded) {
					presetsDialog.show();
				} else {

					new CanvasPresetLoadTask(this).execute();

				}
			}
			break;
		case R.id.grains_button:

			builder.setTitle(R.string.grains);


			// This grid is replaced by the one in the inflated popup just below.
			GridView grains = new GridView(mContext);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	
			}

			FrameLayout popup = (FrameLayout) inflater.inflate(R.layout.canvas_presets_popup, new FrameLayout(mContext), false);

			grains = (GridView) popup.findViewById(R.id.presets_grid);
			grains.setAdapter(new GrainAdapter(this, mContext, grainFiles));
			
			popup.findViewById(R.id.loading_icon).setVisibility(View.GONE);
			

			builder.setView(popup);
			builder.setNegativeButton(R.string.cancel, null);

			AlertDialog dialog = builder.create();
			grains.setOnItemClickListener(new GrainItemClickListener(this, dialog));

			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case R.id.colour_button:
			// Snapshots the colour into hsl_tmp and hsl_old so the dialog can edit a copy, and
			// shows the current colour in both the old and new indicators.
			updateCurrentColor();
			hsl_tmp[0] = hsl[0];	    hsl_tmp[1] = hsl[1];	    hsl_tmp[2] = hsl[2];
			hsl_old[0] = hsl[0];	    hsl_old[1] = hsl[1];	    hsl_old[2] = hsl[2];
			((ImageView) colourPopUp.findViewById(R.id.old_colour_indicator)).setBackgroundColor(Color.HSVToColor(hsl));
			((ImageView) colourPopUp.findViewById(R.id.new_colour_indicator)).setBackgroundColor(Color.HSVToColor(hsl));
			colourDialog.show();
			break;

		case R.id.recordScript1:
		case R.id.recordScript:
			// Toggles the first checkbox and copies its state to the second, or toggles the second
			// alone, keeping both layouts in agreement.
			if (findViewById(R.id.recordScript) != null) {
				((CustomCheckbox)findViewById(R.id.recordScript)).toggle();
			}
			if (findViewById(R.id.recordScript1) != null) {
				if (findViewById(R.id.recordScript) != null) {
					((CustomCheckbox)findViewById(R.id.recordScript1)).setSelected(((CustomCheckbox)findViewById(R.id.recordScript)).isSelected());
				} else {
				((CustomCheckbox)findViewById(R.id.recordScript1)).toggle();					
				}
				
			}
			break;

		case R.id.reset_button:
			case R.id.reset_button1:		
				// Reset also persists the defaults, so they are loaded the next time.
				resetSettings();
				setDefaultValues();
		break;

		case R.id.cancel_button1:
		case R.id.cancel_button:			

			findViewById(R.id.busy).setVisibility(View.VISIBLE);
			finish();
			break;
		case R.id.done_button1:
		case R.id.done_button:			
			if(forCanvasSettings){
				changeCanvasWithCurrentSettings();
			}else{
				loadWithCurrentSettings();
			}
			break; 
		default:

			break;
		}
	}
	
	/**
	 * Returns the colour, grain, preset, roughness and metallic values as a RESULT_OK intent with
	 * forCanvas true; name and size are not sent.
	 */
	private void changeCanvasWithCurrentSettings() {
		findViewById(R.id.busy).setVisibility(View.VISIBLE);
		setDefaultValues();
		Intent intent = new Intent(mContext, MainView.class);

		intent.putExtra("forCanvas", true);
		intent.putExtra("hsl", hsl);
		intent.putExtra("grain", selectedGrain);
		intent.putExtra("presetIndex", selectedPreset);
		
		intent.putExtra("roughness", ((CustomSeekBar)findViewById(R.id.roughness_bar)).getProgress() / 100.0f);
		intent.putExtra("metallicity", ((CustomSeekBar)findViewById(R.id.metallic_bar)).getProgress() / 100.0f);
		
		setResult(RESULT_OK, intent);
		
		finish();
	}

	/**
	 * Reads the installed canvas asset list and drops the last four characters of the indexed
	 * name, so "Paper.cpr.mp3" becomes "Paper.cpr". Native values must have exactly 5 entries:
	 * RGB, metallic and roughness. Each part is applied only within its range (colour components
	 * under 256, sliders up to 100). The grain swatch and preview are redrawn only in that case.
	 */
	final void adjustValuesByPreset(int index) {
		long [] values;

		String[] list = null;

		try {
			list = getResources().getAssets().list("Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if(index < list.length){
			values = GetPresetValues("Resources_NDK/Canvases/Installed/" + list[index].substring(0,list[index].length()-4));

			if(values.length == 5){
				if(Math.abs(values[0]) < 256 && Math.abs(values[1]) < 256 && Math.abs(values[2]) < 256){
					Color.RGBToHSV((int)values[0], (int)values[1], (int)values[2], hsl);
					((ImageView)findViewById(R.id.color_image)).setBackgroundColor(Color.HSVToColor(hsl));

				}

				if(values[3] <= 100){
					((CustomSeekBar)findViewById(R.id.metallic_bar)).setProgress((int) values[3]);
				}
				if(values[4] <= 100){
					((CustomSeekBar)findViewById(R.id.roughness_bar)).setProgress((int) values[4]);
				}

            	BitmapDrawable drawable = new BitmapDrawable(getResources(), grainBitmap);
            	drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                grainImage.setBackgroundDrawable(drawable);
                
        		renderCanvasProxyWithGrainBitmap();
			}
		}
	}

	/**
	 * Keeps the activity alive across rotation by rebuilding the layout by hand. It saves the
	 * slider progress (in locals named mWidth and mHeight, which hide the fields), the name, the
	 * colour and the record-script state. It then reinflates and restores them. this.mWidth and
	 * this.mHeight are the fields holding the painting size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (currentlyChangingOrientation) {
			return;
		}

		int mWidth = ((CustomSeekBar)findViewById(R.id.roughness_bar)).getProgress();
		int mHeight = ((CustomSeekBar)findViewById(R.id.metallic_bar)).getProgress(); 
		String name = ((TextView) findViewById(R.id.paintintName)).getText().toString();
		float hsl_ [] = {hsl[0], hsl[1], hsl[2]};
		boolean recordScript = false;
		if (findViewById(R.id.recordScript1) != null && findViewById(R.id.recordScript1).getVisibility() == View.VISIBLE) {
			recordScript = ((CustomCheckbox)findViewById(R.id.recordScript1)).isSelected();
		} if (findViewById(R.id.recordScript) != null && findViewById(R.id.recordScript).getVisibility() == View.VISIBLE) {
			recordScript = ((CustomCheckbox)findViewById(R.id.recordScript)).isSelected();
		}

		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.new_painting_new);

		setGrainImage();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		findViewById(R.id.busy).setVisibility(View.GONE);

		((CustomSeekBar)findViewById(R.id.roughness_bar)).setOnSeekBarChangeListener(seekListener);
		((CustomSeekBar)findViewById(R.id.metallic_bar)).setOnSeekBarChangeListener(seekListener);

		((CustomSeekBar)findViewById(R.id.roughness_bar)).setProgress(mWidth);
		((CustomSeekBar)findViewById(R.id.metallic_bar)).setProgress(mHeight);

		((TextView) findViewById(R.id.paintintName)).setText(name);

		hsl[0] = hsl_[0];
		hsl[1] = hsl_[1];
		hsl[2] = hsl_[2];

		enableButtons();

		setPaintingSize(this.mWidth, this.mHeight);

		updateCurrentColor();
		setupButtons();
		renderCanvasProxyWithGrainBitmap();
		
		
		// Presets are set up only if that has not already happened.
		if (!finishedLoading) {
			setupCanvasPresets();
		}
		
		// Same bar-width formula as setBarWidths, applied in portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			int barWidth = (int) (screenWidth / 2 - getResources().getDimension(R.dimen.seekbar_text_width) - getResources().getDimension(R.dimen.normal_padding) * 2);
			((CustomSeekBar)findViewById(R.id.roughness_bar)).setBarWidth(barWidth);
			((CustomSeekBar)findViewById(R.id.metallic_bar)).setBarWidth(barWidth);		
		}
		
		 if (findViewById(R.id.recordScript) != null) {
			 ((CustomCheckbox)findViewById(R.id.recordScript)).setSelected(recordScript);
		 } 
		 if (findViewById(R.id.recordScript1) != null) {
			 ((CustomCheckbox)findViewById(R.id.recordScript1)).setSelected(recordScript);
		 }
		 
		 hideOrShowScripting();
		
		if(forCanvasSettings){
			forCanvasSettings();
		}
		// Static flag, so a change marked by another instance is skipped once here.
		currentlyChangingOrientation = false;

	}

	/**
	 * Helper classes hold this activity and call back into its package-level members.
	 */
	SeekBar.OnSeekBarChangeListener seekListener = new SeekListener(this);
	View.OnTouchListener colourTouch = new ColourTouchListener(this);

	static boolean currentlyChangingOrientation = false;
	/**
	 * Window flags and requestWindowFeature come before setContentView, as Android requires for
	 * window features. Without a main view the activity finishes at once, calling super first.
	 * Otherwise setup order matters: values, grains, swatch, colour dialog, sliders, presets,
	 * name, bar widths, preview, buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = this;
		extras = getIntent().getExtras();
		if (extras != null) {
			forCanvasSettings = extras.getBoolean("CANVAS_SETTINGS");
		}		

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (MainActivity.mainView == null) {
			finish();
			super.onCreate(savedInstanceState);
			return;
		} else 
		{
			setContentView(R.layout.new_painting_new);
			
			hideOrShowScripting();
		}
		
		
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		mWidth = screenWidth;
		mHeight = screenHeight;			
		
		// Low-density screens get a higher threshold before their size is scaled down.
		if (MainActivity.density <= 1.0) {
			MAX_DIMENSION = 2000;
		}

		// Example: 2560x1600 at density 2 starts as 1280x800.
		if (mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION) {
			if (MainActivity.density > 3.0)  {
				mWidth /= 3;
				mHeight /= 3;
			} else {
				mWidth /= 2;
				mHeight /= 2;
			}
		}

		if (forCanvasSettings) {
			forCanvasSettings();
		} else {
			getDefaultValues(mWidth, mHeight);
		}


		try {
			String[] files = getAssets().list("Resources_NDK" + File.separator + "Grains" + File.separator + "Installed");

			for (String name : files) {
				grainFiles.add(name);

			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Smaller of the screen height minus 15 and the width left beside the settings panel minus
		// 100. For example, with a 1920x1080 screen and a 600px panel it is min(1065, 1220) =
		// 1065.
		MAXDIMENSION = (int) Math.min(screenHeight - 15, screenWidth - getResources().getDimension(R.dimen.new_painting_layout_width) - 100);
		
		setGrainImage();
		setupColour();
		((ImageView)findViewById(R.id.canvas_preview)).measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		((CustomSeekBar)findViewById(R.id.roughness_bar)).setProgress(defaultRoughness);
		((CustomSeekBar)findViewById(R.id.metallic_bar)).setProgress(defaultMetallic);


		(findViewById(R.id.focusLayout)).requestFocus();
		setupCanvasPresets();	
		
		
	    if (!forCanvasSettings) {
	    	setUniquePaintingName();
	    }
	    
	    setBarWidths();
	    

		setPaintingSize(mWidth, mHeight);
		setupButtons();

		super.onCreate(savedInstanceState);

	}



	/**
	 * Overwritten from a dimension resource in setupCanvasPresets.
	 */
	int presetWidth = 140;
	int presetHeight = 140;	
	/**
	 * Set once the preset adapter exists; onClick ignores every click until then.
	 */
	private boolean presetsLoaded = false;
	
	private void hideOrShowScripting () {
	}


	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		AppUtils.log("onProgressChanged");

	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

		AppUtils.log("onStartTrackingTouch");
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {

		AppUtils.log("onStopTrackingTouch");
	}


	/**
	 * Allocates a fresh ARGB_8888 bitmap of the given size, casting it to int, and makes it the
	 * grain bitmap used by later renders and swatches.
	 */
	public Bitmap getGrainBitmapForSize(long width, long height) {
		grainBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
		return grainBitmap;
	}
}
