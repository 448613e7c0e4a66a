/*
 * Main painting view that passes input to native painting code and manages the UI around it: the
 * top bar, pods, pop-ups and reference images. Input events wait as float arrays in a shared
 * static buffer. processEvent takes the oldest one and either hands it to a single-thread executor
 * or sends it straight to native code in global coordinates; when a stroke ends, finishStroke
 * restores temporary tools and hidden UI. Pressure, tilt and orientation helpers turn MotionEvent
 * axes into normalised values. Reference images are read back from the project through native
 * calls, capped in size and placed relative to the display, and several helpers decode picked
 * images at reduced size.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handles clicks, touches and seek bar changes itself; the fields below are shared by the event
 * path, the pop-up code and the show/hide animations.
 */
@SuppressLint("UseSparseArrays") 
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	protected FrameLayout fullLayout;
	public LinearLayout presetsPopUp;
	public boolean podLayoutOnTop;
	TracingManager tracingManager;
	protected int currentRotationOffset = 0;
	
	public Context mContext;
	
	/**
	 * Id of the top bar button whose pop-up is open, compared against R.id values; -1 is treated
	 * as no open pop-up.
	 */
	int currentlyOpenPopUpId;
	
	/**
	 * One worker thread, so stroke tasks run one at a time in the order processEvent submits them.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor)Executors.newScheduledThreadPool(1);
	
	FrameLayout popup_container;
	LinearLayout popup_container_wrap;
	LinearLayout popup_body;
	private TextView popup_title;
	ScrollView menuPopUp;
	
	SettingsManager settingsManager;
	LayersManager layersManager;

	protected ToolPod toolPod;
	protected ColourPod colourPod;
	protected RefsCanvas refsCanvas;
	
	protected boolean isUIVisible = true;
	boolean isTmpSampling;
	boolean isTmpErasing;
	/**
	 * Tool to return to after a temporary sampling or erasing stroke; finishStroke passes it to
	 * ToolChanged.
	 */
	protected int mLastToolId = 4900;
	
	/**
	 * Set when a stroke starts in processEvent and cleared in finishStroke, so gestures are held
	 * off for the whole stroke.
	 */
	boolean dontProcessGestures;
	
	/**
	 * Top bar height plus normal padding in pixels, computed lazily by hideUIElementsAtThisPoints;
	 * zero means not yet measured.
	 */
	int topBarHeightPlusPadding;
	boolean topBarTemporarilyHidden;
	boolean popupTemporarilyHidden;
	
	/**
	 * When true, processEvent runs strokes on the executor; when false, it calls native code on
	 * the calling thread.
	 */
	protected static boolean galleryLoaded=false;
	
	/** Whether the open popup is locked */
	protected static boolean popupLocked=false;

	/** Queued input events waiting to be processed */
	static List inputBuffer = new ArrayList();
	
	/** Maintain a collection of reference images added to this painging */
	protected static List refsCollection = new ArrayList();
	
	/**
	 * View scale and offsets that getLocalCoords applies before any rotation.
	 */
	float currentScale = 1;
	float currentXOffset = 0;
	float currentYOffset = 0;
	int currentTask = -1;
	
	/**
	 * Reset to 0 when a stroke finishes and when a show/hide toggle completes.
	 */
	public int currentAction = 0;
	
	/**
	 * Finger pressure is normalised in getPressure as (value - offset) / amplitude.
	 */
	boolean useTouchPressure = false;
	float touchPressureOffset = 0;
	float touchPressureAmplitude = 1;
	
	/**
	 * Which MotionEvent value getPressure reads for fingers: 0 pressure, 1 size, 2 tool major; -1
	 * leaves pressure at 1.
	 */
	int touchPressureMode = -1;
	
	/**
	 * Start time of the current stroke, set when a start event goes through the executor path.
	 */
	private long startTime = 0;
	int strokeCount = 0;
	
	Animation.AnimationListener showBarListener;
	Animation.AnimationListener hideBarListener;
	
	/**
	 * Set after an end event is queued to the executor, and cleared when the direct path finishes
	 * a stroke.
	 */
	boolean pauseProcessingTmp = false;
	
	private void disableAllTopBarButtons () {
		
		findViewById(R.id.ic_settings).setFocusable (false);
		findViewById(R.id.ic_presets).setFocusable (false);
		findViewById(R.id.ic_layers).setFocusable (false);
		findViewById(R.id.ic_refs).setFocusable (false);
		findViewById(R.id.ic_trace).setFocusable (false);
		findViewById(R.id.ic_samples).setFocusable (false);
		findViewById(R.id.ic_system).setFocusable (false);
		
		findViewById(R.id.ic_settings).setFocusable (true);
		findViewById(R.id.ic_presets).setFocusable (true);
		findViewById(R.id.ic_layers).setFocusable (true);
		findViewById(R.id.ic_refs).setFocusable (true);
		findViewById(R.id.ic_trace).setFocusable (true);
		findViewById(R.id.ic_samples).setFocusable (true);
		findViewById(R.id.ic_system).setFocusable (true);
		
	}
	
	/**
	 * True when a file named after the painting, with the .ptg extension, already exists in the
	 * external paintings directory.
	 */
	final boolean doesPaintingNameExist(String name) {
		
		return (new File (MainActivity.getExternalPaintingsDir() + "/" + name + ".ptg").exists());
		
	}

	/**
	 * Restarts the zoom text fade. Clearing first drops any fade still running; the new one waits
	 * 500 ms, fades out over 500 ms, and ZoomTextFadeListener handles its end.
	 */
	private void fadeOutInfoToast() {
		
		Animation fadeOut = new AlphaAnimation (1, 0);
		fadeOut.setAnimationListener(new ZoomTextFadeListener(this));
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(500);
		fadeOut.setDuration(500);

		fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
		fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(fadeOut);
		
	}

	/**
	 * Runs once per finished stroke, after the end event reaches native code, and undoes the
	 * per-stroke state set up by processEvent and hideUIElementsAtThisPoints.
	 */
	final void finishStroke() {

		checkUndoRedo ();
		
		if (currentlyOpenPopUpId == R.id.ic_layers) {
			layersManager.refresh ();
		}
		
		// A temporary sample or erase switches back to the remembered tool before the flags clear,
		// so the next stroke uses the chosen tool.
		if (isTmpSampling || isTmpErasing) {
			
			ToolChanged (mLastToolId);
			isTmpSampling = false;
			isTmpErasing = false;
		}
		
		showBusy(2);

		currentAction = 0;
		bringTemporaryHiddenUIElementsBack();
		hideColourPreview();
		// Re-enables the gestures that processEvent blocked at the start of the stroke.
		dontProcessGestures = false;

	}


	/** Show/hide UI */

	private void finishToggleUI() {

		/** Hide a locked popup along with the UI, or bring a temporarily hidden one back */

		if (!isUIVisible && popupLocked && currentlyOpenPopUpId != -1)
			hidePopUpTemporarily();
		else if (isUIVisible && popupTemporarilyHidden && currentlyOpenPopUpId != -1)
			bringBackHiddenPopUp();

		// The slide distance is one pod button width: negative moves the bars up when pods are on
		// top, positive moves them down when pods sit at the bottom.
		float offset = mContext.getResources().getDimension (R.dimen.pods_button_width);

		TranslateAnimation topAnimation;
		// isUIVisible already holds the new state here, so true means slide the bars in and false
		// means slide them out.
		if (isUIVisible) {

			// The bottom padding is set before the slide-in, so the bottom pods end one button
			// width above the edge; with pods on top it is zero.
			fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0,0,0, podLayoutOnTop ? 0 : (int)getResources().getDimension (R.dimen.pods_button_width));

			topAnimation  = new TranslateAnimation(0, 0, podLayoutOnTop? -offset : offset, 0);
			topAnimation.setAnimationListener(showBarListener);
		} else {
			topAnimation  = new TranslateAnimation(0, 0, 0, podLayoutOnTop? -offset : offset);
			topAnimation.setAnimationListener(hideBarListener);
		}

		topAnimation.setDuration(200);
		topAnimation.setInterpolator(new AccelerateInterpolator (1));
		// Fill-after keeps the bars at their end position once the animation stops, so hidden bars
		// stay off screen.
		topAnimation.setFillAfter(true);

		fullLayout.findViewById(R.id.top_pods).startAnimation (topAnimation);
		
		if (!podLayoutOnTop) {
			fullLayout.findViewById(R.id.bottom_pods_container).startAnimation (topAnimation);
		}

		// The placeholder shows only while the UI is hidden, and tasks 1 and 2 keep it hidden
		// either way.
		fullLayout.findViewById(R.id.ui_placeholder).setVisibility( isUIVisible ? View.GONE : View.VISIBLE);

		if (currentTask == 1 || currentTask == 2) {

			fullLayout.findViewById(R.id.ui_placeholder).setVisibility(View.GONE);

		}
		currentAction = 0;	


	}


	/**
	 * Combines the user's date format from system settings with the default locale's short time,
	 * separated by two spaces.
	 */
	private CharSequence formatDate(Date date2) {

		/** Get system date stamp format */

		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext.getApplicationContext());
		String dateString = dateFormat.format(date2);

		/** Get system time stamp format */ 

		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		String timeString = timeFormat.format(date2);

		/* Return the two-part format */

		return dateString + "  " + timeString;

	}

	/** Helper functions */
	private PointF getLocalCoords (float x, float y) {

		// Applies the view scale and offset, truncated to whole pixels, then remaps the point for
		// the display rotation.
		float x2 = (int)(currentXOffset + (x*currentScale));
		float y2 = (int)(currentYOffset + (y*currentScale));

		/** Rotate if needs be */
		Point displaySize = getDisplaySize();
		// In the rotated cases x and y are swapped on return: at 90 degrees on a display 1080
		// wide, the point (100, 200) gets y2 = 880 and returns (880, 100). Any other offset takes
		// the default branch and is returned unrotated.
		switch (currentRotationOffset) {
		case +90: case -270: 
			y2 = displaySize.x - y2;
			break;
		case +180: case -180: 
			float flippedX = displaySize.x - x2;
			x2 = displaySize.y - y2;
			y2 = flippedX;
			break;
		case +270: case -90: 
			x2 = displaySize.y - x2;
			break;
		default:
			return new PointF(x2, y2);
		}

		return new PointF(y2, x2);

	}

	/** Generate random coordinates for an image about to be loaded into the app */
	private float[] getNewRefPos (int width, int height) {

		// Layout: 0 and 1 are width and height after scaling, 2 is rotation, 3 and 4 are position
		// in pixels, and 5 is the scale used.
		float[] posInfo = new float[6];

		/** Prepare references */
		Random random = new Random();
		Point displaySize = getDisplaySize();
		int w = displaySize.x;
		int h = displaySize.y;

		/** Set maximum image size */
		float scale2;
		// The longer image side is scaled to a half or a third of the matching display side,
		// depending on orientation. For example, a 2000 x 1000 image on a 1080 x 1920 display
		// gives 1080 / 2 / 2000 = 0.27, so 540 x 270.
		if (width > height) 
			scale2 = w / (w <= h ? 2f : 3f) / (float)width;
		else
			scale2 = h / (w <= h ? 3f : 2f) / (float)height;

		/** Set the size for the inserted content */
		posInfo[0] = width * scale2;
		posInfo[1] = height * scale2;

		/** Set its angle of rotation */
		posInfo[2] = 0;

		/** Randomise the position slightly */

		posInfo[3] = width/2 + random.nextFloat()*70;
		// Positions start at half the image's pixel size, using integer division, plus up to 70
		// random pixels on each axis; loadRefImagesFromProject later divides them by the display
		// size.
		posInfo[4] = height/2 + random.nextFloat()*70;

		posInfo[5] = scale2;

		return posInfo;

	}

	/**
	 * Counts the CPU entries under /sys that pass CpuDirFilter and uses that count only when it
	 * exceeds one. Otherwise, or when listing throws (a null listing included), it falls back to
	 * the runtime's processor count.
	 */
	private long getNumCores () {

		long cores;

		try {
			//Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			if (dir.exists()) {
				//Filter to only list the devices we care about
				File[] files = dir.listFiles(new CpuDirFilter(this));

				if (files.length > 1)
					//Return the number of cores (virtual CPU devices)
					return files.length;
			}

			cores = Runtime.getRuntime().availableProcessors();

		} catch(Exception e) {
			//Print exception
			Logger.warn("CPU Count: Failed.");
			e.printStackTrace();
			cores = Runtime.getRuntime().availableProcessors();
		}

		return cores;

	}

	private float getOrientation(MotionEvent motionEvent) {

		/** Only for styluses */
		if (motionEvent.getToolType (0) == MotionEvent.TOOL_TYPE_STYLUS && 
				motionEvent.getPointerCount() >= 1) {

			// Only a first pointer with id 0 is used, and tool id 4917 gets no orientation.
			if (motionEvent.getPointerId(0) != 0 || (mLastToolId == 4917)) return -1;

			// Maps the orientation axis from -π..π to a fraction of a turn. An axis value of 0
			// gives (π + 0) / 2π = 0.5; a 90 degree rotation offset lowers that to 0.25, and the
			// wrap steps keep the result in [0, 1).
			float orientation = (float) ((float) (Math.PI + motionEvent.getAxisValue (MotionEvent.AXIS_ORIENTATION, 0)) / (2*Math.PI));
			orientation -= currentRotationOffset / 360f;
			if (orientation >= 1.0f) orientation -= 1.0f;
			if (orientation < 0) orientation += 1.0f;


			return orientation;


		} else
			return -1f;

	}

	/**
	 * Pop-up width in pixels: the measured width once the pop-up has been laid out, else a fixed
	 * dp fallback, plus 44 dp. Layers always gets 238 dp, 282 dp in all, and the trace pop-up
	 * keeps the 200 dp base while tracing is off.
	 */
	private int getPopUpWidthForViewId (int id) {

		int baseWidth = (int) (200 * MainActivity.density);

		switch (id) {

		case R.id.ic_system:
			menuPopUp.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			baseWidth = menuPopUp.getWidth() > 0 ? menuPopUp.getWidth() : (int) (203*MainActivity.density + getResources().getDimension(R.dimen.pods_button_width));
			break;

		case R.id.ic_presets: 
			baseWidth = (int) (presetsPopUp.getWidth() > 0 ? presetsPopUp.getWidth() : 230*MainActivity.density);
			break;

		case R.id.ic_settings: 
			baseWidth = (int) (settingsManager.settingsPopUp.getWidth() > 0 ? settingsManager.settingsPopUp.getWidth() : 318*MainActivity.density);
			break;

		case R.id.ic_layers: 
			baseWidth = (int) (238 * MainActivity.density);
			break;

		case R.id.ic_trace:

			if (tracingManager.isActive()) {
				baseWidth = (int) (tracingManager.getPopUp().getWidth() > 0 ? tracingManager.getPopUp().getWidth() : 183*MainActivity.density);
			}

			break;
		case R.id.ic_samples:

			baseWidth = (int) getResources().getDimension(R.dimen.colour_chooser_size_incl_padding1);

			break;

		}
		
		baseWidth += 44*MainActivity.density;

		return baseWidth;

	}

	/**
	 * Returns the asset path of the index-th installed canvas, with the last four characters of
	 * its name dropped. A negative or out-of-range index, or a failed listing, returns an empty
	 * string.
	 */
	private String getPresetPathFromIndex (int index) {

		if (index >= 0) {
			String[] installedCanvas;
			Resources resources = getResources();
			AssetManager assetManager = resources.getAssets();

			try {
				installedCanvas = assetManager.
						list("Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed");

				if (index < installedCanvas.length) {

					String fileName = installedCanvas[index];
					fileName = fileName.substring(0,fileName.length()-4);

					return "Resources_NDK/Canvases/Installed/" + fileName;

				}

			} catch (IOException e) {

				e.printStackTrace();

			}
		}
		return "";


	}

	/**
	 * Stylus and eraser report their own pressure; fingers use a chosen MotionEvent value only
	 * when touch pressure is on, and a fixed 1 otherwise.
	 */
	private float getPressure(MotionEvent motionEvent) { 


		if (motionEvent.getToolType (0) == MotionEvent.TOOL_TYPE_STYLUS 
				|| motionEvent.getToolType (0) == MotionEvent.TOOL_TYPE_ERASER)
			return motionEvent.getPressure();
		else if (useTouchPressure) {

			float pressure = 1;

			
			if (touchPressureMode > -1) {
				

				switch (touchPressureMode) {
				
				case 0: pressure = motionEvent.getPressure(); 
					break;
				case 1: 
					pressure = motionEvent.getSize();
					break;
				case 2: 
					pressure = motionEvent.getToolMajor();
					break;

				}

				// Normalises the value and floors it at 0.01 so a light touch never yields zero;
				// for example, size 0.3, offset 0.1 and amplitude 0.5 give 0.4.
				pressure = Math.max(0.01f, (float)(pressure - touchPressureOffset)/touchPressureAmplitude);
			}

			return pressure;

		} else return 1f;



	}

	/**
	 * Opens two streams: a bounds-only pass reads the size, then a sampled decode is stretched to
	 * exactly maxWidth by maxHeight without keeping the aspect ratio. A missing file or a read
	 * failure returns null.
	 */
	private Bitmap getScaledBitmapFromUri(Uri imageUri, int maxWidth, int maxHeight) {

		try {

			int max = Math.max(1024, 1024);

			InputStream imageStream = mContext.getContentResolver().openInputStream(imageUri);

			int initWidthScale = 1;

			// First of all, sample image down for storage efficiency
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;   // Just peek the size - lets us load less into memory.
			BitmapFactory.decodeStream(imageStream, null, options);
			imageStream.close();
			if (options.outHeight > max || options.outWidth > max) {
				//Calculate scale in powers of 2
				double exactScale = Math.log((double)max / (double) Math.max(options.outHeight, options.outWidth))/Math.log(0.5);
				int round = (int) Math.round(exactScale);
				initWidthScale = (int) Math.pow(2, round);
			}

			initWidthScale--;
			options = new BitmapFactory.Options();
			options.inSampleSize = initWidthScale;
			imageStream = mContext.getContentResolver().openInputStream(imageUri);
			Bitmap cachedBitmap = BitmapFactory.decodeStream(imageStream, null, options);
			imageStream.close();



			/** Resize down */

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(cachedBitmap, maxWidth, maxHeight, false);
			// The intermediate bitmap is recycled because only the scaled copy is returned.
			cachedBitmap.recycle();

			return scaledBitmap;

		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Aims for about 1,200,000 pixels, with a coarse sampled decode followed by an exact resize
	 * that keeps the aspect ratio. Smaller images decode unchanged; open or read failures and
	 * security errors return null.
	 */
	private Bitmap getScaledBitmapFromUri2(Uri imageUri) {

		//Open input stream
		InputStream is;
		Bitmap bitmap = null;

		try {

			is = mContext.getContentResolver().openInputStream(imageUri);

			//Need only the bounds to calculate sample size (sampling)
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds=true;

			//Specifically decode to just get dimensions and type
			BitmapFactory.decodeStream(is, null, options);
			is.close();


			//Calculate a sampling of how much to scale

			int scale = 1;
			// Finds the smallest whole factor that brings the area to 1,200,000 or below. A 4000 x
			// 3000 image gives 12M, 3M, 1.33M, then 0.75M, so scale is 4.
			while (options.outWidth*options.outHeight*(1/Math.pow(scale,2)) > 1200000) {
				scale++;
			}

			Logger.debug("scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

			is = mContext.getContentResolver().openInputStream(imageUri);
			if (scale > 1) {

				options = new BitmapFactory.Options();
				options.inSampleSize=scale-1;

				Bitmap sampledBitmap = BitmapFactory.decodeStream(is, null, options);

				int h = sampledBitmap.getHeight();
				int w = sampledBitmap.getWidth();

				Logger.debug ("1th scale operation dimenions - width: " + w + ", height: " + h);

				// Height and width with an area of 1,200,000 and the sampled aspect ratio: for
				// 4:3, height = sqrt(1,200,000 / 1.333) ≈ 949 and width ≈ 1265.
				double scaleH = Math.sqrt(1200000/((double)w/(double)h));
				double scaleW = w * (scaleH / h);

				bitmap = Bitmap.createScaledBitmap(sampledBitmap, (int)scaleW, (int)scaleH, true);
				Logger.warn ("SCALED BITMAP SIZE: " + scaleW + "/" + scaleH);
				sampledBitmap.recycle();

				System.gc();

			} else {

				bitmap = BitmapFactory.decodeStream(is);

			}
			is.close();

			Logger.debug("bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());


		} catch(IOException e) {

			Logger.debug(e.getMessage());
			bitmap = null;
		} catch (SecurityException e) {

			e.printStackTrace();
			bitmap = null;

		}



		return bitmap;

	}

	/**
	 * Reads the URI's path directly as a file. It samples only when a side is at least 2048
	 * pixels, by the larger whole multiple of 1024; for example, 5000 x 3000 gives max(4, 2) = 4.
	 */
	private Bitmap getScaledBitmapFromUri3 (Uri imageUri) {


		File imgFile = new  File(imageUri.getPath());

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		int max = 1024;

		// Work out if/by how much to scale down in linear proportion
		options = new BitmapFactory.Options();
		if (imageWidth / max > 1 || imageHeight / max > 1)
			options.inSampleSize = Math.max(imageWidth / max, imageHeight / max);


		Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
		return myBitmap;

	}
	
	/**
	 * Leaves decoding to MediaStore at full size and returns null on any exception.
	 */
	private Bitmap getScaledBitmapFromUri4(Uri imageUri) {

		Bitmap bitmap = null;

		try {

			bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), imageUri);

		} catch (Exception e) {

			e.printStackTrace();

		}


		return bitmap;

	}
	
	/**
	 * Turns the tilt axis (0 upright to π/2 flat) into 1 upright down to 0 flat, then steepens the
	 * curve and clamps it to [0.35, 1]; -1 means no value.
	 */
	private float getTilt (MotionEvent motionEvent) {

		/** Only for styluses */
		if (motionEvent.getToolType (0) == MotionEvent.TOOL_TYPE_STYLUS && 
				motionEvent.getPointerCount() >= 1) {

			if (motionEvent.getPointerId(0) != 0) return -1;

			// An axis value of π/8 gives 0.75, adjusted to 0.75 - 0.35 x 0.25 = 0.6625; π/4 gives
			// 0.5, adjusted to 0.325 and clamped to 0.35.
			float tilt = (float) ((float) (Math.PI/2 - motionEvent.getAxisValue(MotionEvent.AXIS_TILT, 0)) / (Math.PI/2));

			/** Adjust responsiveness, clamped to [0.35, 1] */
			tilt = Math.max(0.35f, Math.min(1f, tilt - 0.35f*(1-tilt)));


			return tilt;


		} else
			return -1f;

	}

	private String getUniqueToolNameForToolId (int id) {

		return settingsManager.getToolName (id);

	}
	
	/**
	 * Fades the pop-up wrapper out and fill-after keeps it transparent. The flag lets
	 * finishToggleUI bring it back and stops hideUIElementsAtThisPoints from fading it again.
	 */
	private void hidePopUpTemporarily () {

		popupTemporarilyHidden = true;
		
		AlphaAnimation alphaAnimation  = new AlphaAnimation(1, 0);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(300);
		
		popup_container_wrap.startAnimation(alphaAnimation);
		
	}

	/**
	 * Clears UI away from a touch point: pods and reference images fade near it, the top bar
	 * slides off when the touch lands in its band, and the pop-up fades when the touch is inside
	 * it.
	 */
	private void hideUIElementsAtThisPoints(float touchX, float touchY) {

		refsCanvas.fadeOutNear(touchX, touchY);
		toolPod.fadeOutNear(touchX, touchY);
		colourPod.fadeOutNear(touchX, touchY);

		// The bar height is measured once, from the lit button drawable plus padding, and cached
		// in the field.
		if (topBarHeightPlusPadding <= 0) {
			topBarHeightPlusPadding = 
					BitmapFactory.decodeResource(getResources(), R.drawable.topbar_button_lit).getHeight() + (int)getResources().getDimension (R.dimen.normal_padding);

		}
		
		Point displaySize = getDisplaySize();

		// The band is the top strip when pods are on top and the bottom strip otherwise; the flag
		// keeps the slide from restarting on every move.
		if (!topBarTemporarilyHidden && isUIVisible && 

				(
						podLayoutOnTop && touchY < topBarHeightPlusPadding || 
						!podLayoutOnTop && touchY > displaySize.y - topBarHeightPlusPadding


						)
				

				) {

			TranslateAnimation topbarAnimation = new TranslateAnimation(0, 0, 0, podLayoutOnTop ? -topBarHeightPlusPadding : topBarHeightPlusPadding);
			topbarAnimation.setDuration(200);
			topbarAnimation.setInterpolator(new AccelerateInterpolator (1));
			topbarAnimation.setFillAfter(true);

			fullLayout.findViewById(R.id.top_pods).startAnimation (topbarAnimation);

			topBarTemporarilyHidden = true;

		}


		/** If the popup is open, check whether the touch occurs over it by comparing the touch with the
		 * current edges of the popup.
		 */

		Rect touchBounds = new Rect();

		// getGlobalVisibleRect returns false when the wrapper is not visible on screen, which
		// skips the bounds test.
		if (isUIVisible && !popupTemporarilyHidden && popup_container_wrap.getGlobalVisibleRect(touchBounds)) {


			if (touchBounds != null && touchX > touchBounds.left && touchX < touchBounds.right && touchY > touchBounds.top && touchY < touchBounds.bottom) {

				/** Hide popup away temporarily */

				hidePopUpTemporarily ();


			}

		}

	}

	/**
	 * Caches the pop-up views from fullLayout; these fields hold null until this runs.
	 */
	private void initPopUp () {

		popup_container = (FrameLayout) fullLayout.findViewById(R.id.popup_container);
		popup_title = (TextView) fullLayout.findViewById(R.id.popup_title);
		popup_body = (LinearLayout) fullLayout.findViewById(R.id.popup_body);
		popup_container_wrap = (LinearLayout) fullLayout.findViewById(R.id.popup_container_wrap);

	}

	/**
	 * Zero-pads using a DecimalFormat pattern of the given number of zeros: intToString(7, 3)
	 * gives "007", while longer numbers keep all their digits, so 1234 stays "1234".
	 */
	static String intToString(int num, int digits) {

		// create variable length array of zeros
		char[] zeros = new char[digits];
		Arrays.fill(zeros, '0');
		// format number as String
		DecimalFormat df = new DecimalFormat(String.valueOf(zeros));

		return df.format(num);
	}

	/**
	 * Rebuilds the reference images from the project. It clears the canvas and the shared list,
	 * copies each native image with positive dimensions into a new ARGB bitmap, then fits and
	 * places it. Finally it posts RefsLoadedRunnable so that it runs on the UI thread after the
	 * loop.
	 */
	final void loadRefImagesFromProject() {

		refsCanvas.clear();
		refsCollection.removeAll(refsCollection);

		for (int i=0; i < GetBackboneDataInt(3); i++) {

			/** Get image transformations, bmp conversion time and mem usage for native bitmap */
			long imageDim[] = GetRefImageDimen (i);

			/** Build bitmap on the Java side, then fill it with arg bitmap */
			if (imageDim[0] > 0 && imageDim[1] > 0) {

				Bitmap refImgBmp = Bitmap.createBitmap((int)imageDim[0], (int)imageDim[1], Bitmap.Config.ARGB_8888);

				GetRefImageBmp (refImgBmp, i);

				if (refImgBmp != null) {

					float[] refPosInfo = GetRefImageData(i);
					float scale = 1;

					/** Make sure ref images don't get bigger than the maximum reference image size */
					if (refImgBmp.getWidth() > RefImage.maxSize || refImgBmp.getHeight() > RefImage.maxSize) {

						// The longer side is brought down to RefImage.maxSize, keeping the aspect
						// ratio, and scale records the factor.
						if (refImgBmp.getWidth() > refImgBmp.getHeight())
							scale = (float)RefImage.maxSize / (float)refImgBmp.getWidth();
						else
							scale = (float)RefImage.maxSize / (float)refImgBmp.getHeight();

						refImgBmp = Bitmap.createScaledBitmap (refImgBmp, (int)(refImgBmp.getWidth()*scale), (int)(refImgBmp.getHeight()*scale), true);

					}

					// A non-positive stored size means no saved placement, so a fresh random one
					// is made and its pixel position turned into fractions of the display.
					if (refPosInfo[0] <= 0) {
						refPosInfo = getNewRefPos (refImgBmp.getWidth(), refImgBmp.getHeight()); 
						Point newRefDisp = getDisplaySize();
						refPosInfo[3] /= newRefDisp.x;
						refPosInfo[4] /= newRefDisp.y;
					}

					RefImage refImg;
					// The stored size becomes a scale relative to the bitmap's width, multiplied
					// by the cap factor.
					refPosInfo[0] = scale * refPosInfo[0] / refImgBmp.getWidth(); //the scale to be applied to the ref img

					Point displaySize = getDisplaySize();
					int w = displaySize.x;
					int h = displaySize.y;
					// The stored position is the image centre as a fraction of the display;
					// subtracting half the scaled size gives the top-left. For example, 0.5 on a
					// 1080 display with a 400 pixel image at scale 1 gives 540 - 200 = 340. The
					// scale passed on is never below 0.4.
					refImg = new RefImage (refImgBmp, 1, (int)(refPosInfo[3]*w - (float)refImgBmp.getWidth()*refPosInfo[0]/2), 
							(int)(refPosInfo[4]*h - (float)refImgBmp.getHeight()*refPosInfo[0]/2), (float)Math.max(0.4, refPosInfo[0]), refPosInfo[2],
							refsCanvas.getRefCount()); 

					refsCanvas.add(refImg);
					refsCollection.add(refImg);

				}
			}
		}



		/** Signal that the reference images have been loaded */
		post(new RefsLoadedRunnable (this));

	}

	/**
	 * Restarts tracing only when it is already active.
	 */
	final void loadTraceImageFromProject () {


		if (tracingManager.isActive()) {
			tracingManager.start();
		}


	}

	private void loadTracingPreviewFromProject () {

		createTracePopUp ();

	}

	final void onClickBasic(View v) { onClick (v); }

	/**
	 * Makes sure the painting has a name, closes the pop-up, then asks about saving before the
	 * gallery opens.
	 */
	private void openGallery (){

		ensurePaintingHasName();	
		closePopUp (true);
		promptToSaveThenOpenGallery();

	}

	/**
	 * Handles only the oldest buffered event per call and removes it at the end. An event holds
	 * the action (0 starts a stroke, 1 ends it), x, y and further values, and needs at least four
	 * entries.
	 */
	private void processEvent() {

		if (inputBuffer.size() > 0) {

			float[] event = (float[]) inputBuffer.get(0);

			/** Pad shorter events out to six values */

			if (event.length < 6) {

				// Missing fifth and sixth values are filled with -1.
				event = new float[]{
						event[0], event[1], event[2], event[3], 
						(event.length < 5 ? -1f : event[4]), -1};

			}


			// A stroke start blocks gestures and counts the stroke, whichever path then runs it.
			if (event[0] == 0) {

				dontProcessGestures = true;
				strokeCount++;

			}

			// With the gallery loaded, events run as StrokeEventTask on the single worker thread,
			// which keeps their order. Otherwise they go to native code on this thread, and a
			// stroke end calls finishStroke directly.
			if (galleryLoaded) {

				// At a stroke end the busy indicator shows only for tools that showBusyForTool
				// selects.
				if (event[0] == 1 && showBusyForTool(mLastToolId))
					showBusy (0);

				if (event[0] == 0)
					startTime = new Date().getTime();

				new StrokeEventTask(this,event).executeOnExecutor(mThreadPool);
				if (event[0] == 1)
					pauseProcessingTmp  = true;

			} else {

				/** Convert to global coords and send the event straight to native code */
				PointF coords = getGlobalCoords (event[1], event[2], true);
				OnMouseEventDroid ((int)event[0], coords.x, coords.y, event[3], event[4], event[5]);
				if (event[0] == 1) {

					finishStroke ();
					pauseProcessingTmp = false;
				}

			}

			inputBuffer.remove(0);

		}

	}

	/**
	 * Offers the save dialog when GetBackboneDataFlag(5) or the stored dirty preference marks
	 * unsaved changes; SaveDialogClickListener handles the choice and cancel just dismisses. A
	 * painting without unsaved changes goes straight to a new one.
	 */
	private void promptToSaveThenCreateNewPainging () {

		if (GetBackboneDataFlag (5, false) || Logger.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false)) { 

			/** Create new AlertDialogBuilder */

			AlertDialog.Builder abd = new AlertDialog.Builder(mContext);
			abd.setTitle(R.string.save_painting_message);
			abd.setItems(getResources().getStringArray (R.array.save_painting_array), new SaveDialogClickListener(this));
			abd.setNegativeButton(R.string.cancel, null);

			//Finished creating the AlertDialog, so show it
			final AlertDialog alertDialog = abd.create();
			alertDialog.show();
			alertDialog.setCanceledOnTouchOutside(true);
			
		} else
			startNewPaintingActivity ();

	}

}
