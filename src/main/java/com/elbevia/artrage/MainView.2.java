package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Pattern;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	// UI 
    protected FrameLayout fullLayout;
	
	// Pods
    protected ColourPod colourPod;
	protected ToolPod toolPod;
	
	
	// Pop-ups
    LinearLayout colourPopUp;
	static SwatchAdapter swatchAdapter;
    GridView swatchGrid;
	ScrollView menuPopUp;
	PresetManager presetManager;
    ListView presetList;
	public LinearLayout presetsPopUp;
	LayersManager layersManager;
	SettingsManager settingsManager;
	TracingManager tracingManager;
    protected LinearLayout refTracePopUp;
    private ListView refsList;   
    protected ReferenceAdapter refsAdapter;

	// Layout
    private LinearLayout popup_body;
    private ImageView colourSamplePreview;
    protected LinearLayout refsCanvasContainer;
    int newPresetIconLayoutWidth;
    int newPresetIconLayoutHeight;

	// Colour data
	private Bitmap samplingAlphaMask;
	private Bitmap samplingBackground;
	protected float hue = 168f, saturation = 1f, light = 1f;

	
    protected boolean isUIVisible = true;
	protected static boolean popupLocked = false;

    // References
    protected static List<RefData> refsCollection = new ArrayList<>();

	// CallBacks
	protected ActivityCallback mActivityCallback;
    public Context mContext;


	protected Timer t;

    // Matrix for canvas zoom
	Matrix canvasMatrix = new Matrix();
	
	protected RefsCanvas refsCanvas;
	
	// Touch handling
	int currentTask = -1;
	/**
	 * 0 means no action is in progress.
	 */
	public int currentAction = 0;

	// Touch Pressure handling
	boolean useTouchPressure = false;
	float touchPressureOffset = 0;
	float touchPressureAmplitude = 1.0f;
	/**
	 * -1 means touch pressure mapping is off. 0, 1 and 2 select pressure, size and tool major.
	 */
	int touchPressureMode = -1;

    /**
     * -1 means no pop-up is open.
     */
    int currentlyOpenPopUpId;
    boolean isTmpSampling, isTmpErasing, dontProcessGestures, popupTemporarilyHidden;
    Animation.AnimationListener hideBarListener, showBarListener;

	
	private void createColourPopUp()
	{
		// Make the freaking pod
        colourPod = fullLayout.findViewById(R.id.ic_colour_new);
		colourPod.setUp(this, mActivityCallback);

		colourSamplePreview = fullLayout.findViewById(R.id.colourSamplePreview);
		colourSamplePreview.setVisibility(View.VISIBLE);
		// The preview stays VISIBLE but is parked off-screen at -1000 until sampling moves it.
		colourSamplePreview.setX(-1000f);
		colourSamplePreview.setY(-1000f);
		
		// Grab those resources 
		samplingAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.sample_alpha_mask);
		samplingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.sample_background);

		
		// Create the colour pop-up view
		colourPopUp = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.colour_popup, 
				new LinearLayout(mContext), false);
		
		// Hook up the grid adapter
		swatchGrid = colourPopUp.findViewById(R.id.colour_samples_grid);
		if (swatchGrid != null)
		{
			ArrayList<Integer> colours = ((MainActivity)getContext()).getGlobalSwatches();
			swatchAdapter = new SwatchAdapter(mContext, colours, this);
			swatchGrid.setAdapter(swatchAdapter);
			swatchAdapter.restoreSortOrder();
			
			// Click handler
			swatchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps only pick a colour outside selection mode. The swatch is split into the
					// HSV fields before the colour is changed.
					if (!swatchAdapter.selectionMode)
					{
						float hsv[] = new float[3];
						int colour = swatchAdapter.getItem(position);
						Color.colorToHSV(colour, hsv);
						hue = hsv[0];
						saturation = hsv[1];
						light = hsv[2];
						changeColour(true, true);
					}
				}
			});
		}
	}

	private void createLayersPopUp()
	{
		layersManager = new LayersManager(this, mActivityCallback);
	}

	private void createMenuPopUp()
	{
		menuPopUp = (ScrollView)LayoutInflater.from(mContext).inflate(R.layout.system_popup, popup_body, false);

		{
			menuPopUp.findViewById(R.id.ic_pen_up_post).setVisibility(View.VISIBLE);
		}
	}

	final void createNewPreset(ImageView icon, String presetName)
	{
		// Names that are empty or only whitespace create nothing.
		if (presetName.trim().compareTo("")!=0)
		{
			// Just in case the relevant folder isn't there, make it
			if (!new File(MainActivity.getToolPresetsFolder() + AppGlobals.toolName(AppGlobals.firstToolId)+"/").exists())
				new File(MainActivity.getToolPresetsFolder() + AppGlobals.toolName(AppGlobals.firstToolId)+"/").mkdirs();
			
			// Icon data
			Bitmap scaledBitmap = Bitmap.createBitmap(((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth(),((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(scaledBitmap);
			// The icon is drawn over white, so its transparent pixels are saved as white.
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(((BitmapDrawable) icon.getDrawable()).getBitmap(), 0, 0, null);
						
			// Create it
			if (mActivityCallback != null)
			{
				// Save current group
				String selectedGroup = AppGlobals.prefs.getString("TOOL_PRESET_SELECTED_GROUP_"+AppGlobals.firstToolId, "");
								
				if (!mActivityCallback.createPreset(presetName, scaledBitmap))
				{
					mActivityCallback.showMessage(R.string.preset_not_created);
					AppGlobals.logDebug("Creating Preset didnt work");
				}
				else
				{
					presetManager.reloadPresets();
					
					// Place it in the same group that was selected before
					if (selectedGroup.compareToIgnoreCase("")!=0)
					{
						// Copy, as the set returned by the preferences must not be modified
						Set<String> altGroups = new HashSet<String>(AppGlobals.prefs.getStringSet("TOOL_PRESET_GROUPS_"+AppGlobals.firstToolId, new HashSet<String>()));
						// Entries are stored as "<preset path>.prs;<group>".
						altGroups.add(MainActivity.getToolPresetsFolder() + AppGlobals.toolName(AppGlobals.firstToolId)+"/"+presetName+".prs;"+selectedGroup);
						SharedPreferences.Editor editor = AppGlobals.prefs.edit();
						editor.putStringSet("TOOL_PRESET_GROUPS_"+AppGlobals.firstToolId, altGroups);
						editor.commit();
					}				
				}
				
				finishCreatingNewPreset();
			}


			// The missing-file message also shows when creation reported success but no file
			// exists.
			if (!(new File(MainActivity.getToolPresetsFolder()+ AppGlobals.toolName(AppGlobals.firstToolId)+"/"+presetName+".prs")).exists())
				if (mActivityCallback!=null)
					mActivityCallback.showMessage(R.string.preset_not_created);
		}
	}

	private void createPresetsPopUp()
	{
		// Inflate the presets pop-up
		presetsPopUp = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.presets_popup, popup_body, false);

		// Find list
		presetList = presetsPopUp.findViewById(R.id.presets_base);
		
		// Remember the size of the new preset icon layout
		newPresetIconLayoutWidth = fullLayout.findViewById(R.id.newPresetIconLayout).getWidth();
		newPresetIconLayoutHeight = fullLayout.findViewById(R.id.newPresetIconLayout).getHeight();
	}
	
	private void createReferencesPopUp()
	{
		// References pop-up view
		refTracePopUp = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.ref_trace_popup, 
				new LinearLayout(mContext), false);
		
		refsList = refTracePopUp.findViewById(R.id.refs_base);
		// A fresh list replaces the shared static collection, and the adapter is bound to this new
		// list.
		refsCollection = new ArrayList<>();
		refsAdapter = new ReferenceAdapter(mContext, refsCollection); 
		refsList.setAdapter(refsAdapter);
		
		// The refs canvas is created and added to its container only once.
		if (refsCanvas==null)
		{
			refsCanvas = new RefsCanvas(mContext, this);
			refsCanvasContainer = fullLayout.findViewById(R.id.refsContainer);
			refsCanvasContainer.addView(refsCanvas);
		}
		
		loadRefImagesFromProject();
	}

	private void createSettingsPopUp()
	{
		settingsManager = new SettingsManager(this, mActivityCallback);
	}

	private void createToolsPopUp()
	{
		//--- Create the tool pod and it's popup
		toolPod = fullLayout.findViewById(R.id.ic_tools_new);
		toolPod.setParent(this);

        ScrollView sl = fullLayout.findViewById(R.id.tools_list);
        sl.fullScroll(ScrollView.FOCUS_DOWN); // scroll to the end
        
        // Size display reacts to touches
        fullLayout.findViewById(R.id.tool_size_display_layout).setOnTouchListener(this);

        // Scale tools pod
        float fontScale = this.getResources().getConfiguration().fontScale;
        // For example, uiScale 2 and fontScale 1.15 give 47*2*1.15 = 108 px.
        fullLayout.findViewById(R.id.tool_size_display_layout).setMinimumWidth((int)(47 * MainActivity.uiScale * fontScale));	
	}

	private void createTracePopUp() {
		tracingManager = new TracingManager(this, mActivityCallback);
    }
	
	@SuppressWarnings("unused")
	private void deleteThisRefImage(int index) {
		// Adjust in case -1
		if (index!=-1)
			index = Math.max(0, Math.min(refsCollection.size()-1, index));
		
        // Remove the reference through the activity
        if (!mActivityCallback.removeReferenceImage(index)) 
        	AppGlobals.logDebug("Could not remove reference image # " + index);
        else if (refsCanvas != null && refsCollection != null && refTracePopUp != null && refsList != null) {
        	if (index == -1) {
        		refsCanvas.clearRefs(); 
        		refsCollection.removeAll(refsCollection);
        		refsCanvas.invalidate();
        		refsList.invalidate();
        	}
        	else if (index < refsCollection.size() && index >= 0) {
        		refsCollection.remove(index);
        		refsCanvas.removeRef(index);
        		refsCanvas.invalidate();
        		refsList.invalidate();
        	}

            // The refs pop-up closes once its last reference is gone.
            if (refsCanvas.getRefCount() == 0 && currentlyOpenPopUpId == R.id.ic_refs)
        		closePopUp(false, false);
        }
        
        // Update adapter
        updateRefsPopUp();
    }


	private void disableAllTopBarButtons() {
		post(new Runnable()
		{
			@Override
			public void run()
			{
				MainView.this.findViewById(R.id.ic_settings).setFocusable(false);
				MainView.this.findViewById(R.id.ic_layers).setFocusable(false);
				MainView.this.findViewById(R.id.ic_refs).setFocusable(false);
				MainView.this.findViewById(R.id.ic_samples).setFocusable(false);
				MainView.this.findViewById(R.id.ic_system).setFocusable(false);
				
				// Turning focusability off and back on drops focus from the top-bar buttons. Focus
				// is then parked on the ic_fake view. This is posted so it runs after the current
				// UI work.
				MainView.this.findViewById(R.id.ic_settings).setFocusable(true);
				MainView.this.findViewById(R.id.ic_layers).setFocusable(true);
				MainView.this.findViewById(R.id.ic_refs).setFocusable(true);
				MainView.this.findViewById(R.id.ic_samples).setFocusable(true);
				MainView.this.findViewById(R.id.ic_system).setFocusable(true);
				
				if (mActivityCallback!=null)
				{
					final View vv = mActivityCallback.getCurrentFocusedView();
					if (vv!=null)
						vv.clearFocus();
				}
				
				View vv = fullLayout.findViewById(R.id.ic_fake);
				if (vv!=null)
					vv.requestFocus();
			}
		});
	}

	// Sanity checks canvas path existence
    private boolean doesPaintingPathExist(String path) {
    	File f = new File(path);
    	return f.exists();
    }
	
	private void fadeOutInfoToast() {
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {}
		});	    
		animation.setInterpolator(new AccelerateInterpolator());
		// The toast waits 500 ms, fades over 500 ms, and is set GONE only when the fade ends.
		animation.setStartOffset(500);
		animation.setDuration(500);
		fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
		fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(animation);
	}

	
	private void finishStroke() {
		checkUndoRedo();
		
		// Tell the layers pop-up to update, based on this stroke
		if (currentlyOpenPopUpId==R.id.ic_layers)
            layersManager.updateLayers();
			
		// Force the current tool to restore itself (if it was sampling before it should return to non-sampling)
        // return to the previous tool, if we were sampling
		if (isTmpSampling || isTmpErasing) { 
        	// The first tool is reselected before the temporary flags are cleared, so a sampling
        	// or erasing stroke returns to the user's tool.
        	mActivityCallback.selectTool(AppGlobals.firstToolId);
        	isTmpSampling = false;
        	isTmpErasing = false;
        }
        
        
        showBusy(2);
		
		// No more action
		currentAction = 0;			
		
		// Restore everything
		bringTemporaryHiddenUIElementsBack();		
		hideColourPreview();
		// Gestures are handled again only after the hidden UI and the colour preview have been
		// restored.
		dontProcessGestures = false;
	}
	
	private void finishToggleUI() {
        if (!isUIVisible && popupLocked && currentlyOpenPopUpId != -1)
        	hidePopUpTemporarily();
        else if (isUIVisible && popupTemporarilyHidden && currentlyOpenPopUpId != -1)
            bringBackHiddenPopUp();

        float widthDp = mContext.getResources().getDimension(R.dimen.pods_button_width);

        // The padding is set before the bars slide back, so the bottom pods land in their final
        // place.
        if (isUIVisible) // apply the bottom padding when the bars come back
			fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, AppGlobals.defaultEnabled ? 0 : ((int)getResources().getDimension(R.dimen.pods_button_width)));

        // The bars slide by one pod-button width. They move upward when defaultEnabled is set and
        // downward otherwise. Fill-after keeps them at the end position.
        Animation animation = isUIVisible? new TranslateAnimation(0f, 0f, AppGlobals.defaultEnabled ? (-widthDp) : widthDp, 0f) :
        		new TranslateAnimation(0f, 0f, 0f, AppGlobals.defaultEnabled ? (-widthDp) : widthDp);        			
        animation.setAnimationListener(isUIVisible ? showBarListener : hideBarListener);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator(1.0f));
        animation.setFillAfter(true);
        fullLayout.findViewById(R.id.top_pods).startAnimation(animation);

        if (!AppGlobals.defaultEnabled)
        {
        	// The same animation object drives both bars, so they move together.
        	fullLayout.findViewById(R.id.bottom_pods_container).startAnimation(animation);
        }

        // Show the placeholder only while the UI is hidden
        fullLayout.findViewById(R.id.ui_placeholder).setVisibility(!isUIVisible?View.VISIBLE:View.GONE);

        // Don't show it for these tasks
        if (currentTask == 1 || currentTask == 2)
        	fullLayout.findViewById(R.id.ui_placeholder).setVisibility(View.GONE);

        currentAction = 0;
	}

	private CharSequence formatDate(Date date) {	
		// This is the locale date, two spaces, then the short-style time.
		return DateFormat.getDateFormat(mContext.getApplicationContext()).format(date) +"  "+ java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date); 
	}



	// Gets canvas coordinates from touch input coordinates
	private PointF getLocalCoords(float xIn, float yIn)
	{
		// map
		float tempPoint[] = { xIn, yIn };
        // The zoom matrix maps the point first, and the rotation is then applied to the mapped
        // point, so the order of these two steps matters.
        canvasMatrix.mapPoints(tempPoint);

		// resolve
		float xOut = tempPoint[0];
		float yOut = tempPoint[1];

		// Get working display size
		Point s = getDisplaySize();

		// Now adjust for rotated canvases
		if (AppGlobals.sortMode == (int)(-90.0f))
		{
			float tmp = xOut;
			xOut = yOut;
			yOut = s.y - tmp;
		}
		else if (AppGlobals.sortMode == (int)(-270.0f))
		{
			float tmp = xOut;
			xOut = s.x - yOut;
			yOut = tmp;
		}
		else if (AppGlobals.sortMode == (int)(-180.0f))
		{
			xOut = s.x - xOut;
			yOut = s.y - yOut;
		}
		else if (AppGlobals.sortMode == (int)(90.0f))
		{
			float tmp = xOut;
			xOut = s.x - yOut;
			yOut = tmp;
		}
		else if (AppGlobals.sortMode == 180)
		{
			xOut = s.x - xOut;
			yOut = s.y - yOut;
		}
		else if (AppGlobals.sortMode == 270)
		{
			float tmp = xOut;
			xOut = yOut;
			yOut = s.y - tmp;
		}

		return new PointF(xOut,yOut);
	}
	
	private float[] getNewRefPos(int imgWidth, int imgHeight) {
		// Layout is width, height, rotation, x, y, scale.
		float[] refPos = new float[6];
		Random r = new Random();
		Point pt = getDisplaySize();
		int dispWidth = pt.x;
		int dispHeight = pt.y;
		// The longer image side is scaled to a third of the display side that runs the same way as
		// the display's own longer side, otherwise to half. An image 600x400 on a 1200x800 display
		// gives 1200/3/600 = 0.667, so 400x267.
		final float imgPosScale = (imgWidth > imgHeight) ? (dispWidth / (dispWidth > dispHeight ? 3f : 2f) / imgWidth) : 
				(dispHeight / (dispWidth <= dispHeight ? 3f : 2f) / imgHeight); 
		refPos[0] = imgWidth * imgPosScale; // width
		refPos[1] = imgHeight * imgPosScale; // height
		refPos[2] = 0; // rot
		
		// 70 pixels wiggle room at most
		refPos[3] = imgWidth / 2 + r.nextFloat() * 70;
		refPos[4] = imgHeight / 2 + r.nextFloat() * 70;
		refPos[5] = imgPosScale;
		
		return refPos;
	}
	
	private long getNumCores() {
		long cores; 
	    try {
	    	File cpuInfo = new File("/sys/devices/system/cpu/");
	    	if (cpuInfo.exists()) {
	    		class CpuDirFilter implements FileFilter {
	    			@Override
	    			public boolean accept(File pathname) {
	    				// Only single-digit names cpu0 to cpu9 match, so at most 10 cores are
	    				// counted this way.
	    				if(Pattern.matches("cpu[0-9]", pathname.getName()))
	    					return true;
	    				return false;
	    			}
	    		}
	    		
	    		File[] cpuInf = cpuInfo.listFiles(new CpuDirFilter());
	    		// A count of one or none falls back to the runtime's figure. If listFiles returns
	    		// null, reading its length throws and the catch below also falls back.
	    		cores = cpuInf.length > 1 ? cpuInf.length : Runtime.getRuntime().availableProcessors();
	    	}
	    	else
	    		cores = Runtime.getRuntime().availableProcessors();
	    } catch (Exception e) {
	    	AppGlobals.logDebug("CPU Count: Failed.");
	        e.printStackTrace();
	        cores = Runtime.getRuntime().availableProcessors(); 
	    }
	    
	    return cores;
	} 

	// Calculate pen orientation
	private float getOrientation(final MotionEvent event)
	{ 
		// Only the first pointer of a stylus has an orientation, and never for tool 4917
		if ((event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
	         || event.getPointerCount() < 1
	         || (event.getPointerId(0) != 0) 
	         || (AppGlobals.firstToolId == 4917))
			return -1.0f;
		
		// The orientation is the angle around the canvas
		// plus the rotation of the canvas itself.
		float angle = event.getAxisValue(MotionEvent.AXIS_ORIENTATION, 0);
		
		// Result is +/- PI so adjust
		angle = (float)(angle + Math.PI);
		angle /= 2.0 * Math.PI;

		// Adjust for canvas
		angle -= ((float)AppGlobals.sortMode / 360.0f);
		
		if (angle >= 1.0f)
			angle -= 1.0f;
		if (angle < 0)
			angle += 1.0f;

		return angle;
	}

	private int getPopUpWidthForViewId(int id) {
		// Every width also gets 44*uiScale added on return. With uiScale 2, layers gives 476 + 88
		// = 564.
		int popUpWidth = (int)(200*MainActivity.uiScale);
		switch (id)	{
			case R.id.ic_layers: popUpWidth = (int)(MainActivity.uiScale*238.0f); break;
			case R.id.ic_samples: popUpWidth = (int)getResources().getDimension(R.dimen.colour_chooser_size_incl_padding1); break;
			case R.id.ic_system: 
				menuPopUp.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A width of 0 means the view has not been laid out yet, so a fixed estimate is
				// used instead.
				popUpWidth = menuPopUp.getWidth() > 0 ? menuPopUp.getWidth() : 
									(int)(203 * MainActivity.uiScale+getResources().getDimension(R.dimen.pods_button_width));
				break;
			case R.id.ic_settings: popUpWidth = settingsManager.settingsView.getWidth() > 0 ? settingsManager.settingsView.getWidth() : (int)(MainActivity.uiScale*318.0f); break;
			default: break;
		}
		return (int)(popUpWidth + MainActivity.uiScale*44);
	}


	
	private String getPresetPathFromIndex(int index) {
    	if (index>=0) {
    		String [] list;
			try {
				list = getResources().getAssets().list("Resources_NDK"+File.separator+"Canvases"+File.separator+"Installed");
				// The last four characters are cut, taken to be a dot and a three-letter
				// extension. A negative index, an index out of range, or an asset read error
				// returns "".
				if (index<list.length)
					return "Resources_NDK/Canvases/Installed/"+list[index].substring(0, list[index].length() - 4);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	private float getPressure(MotionEvent event) {
		float pressure = 1.0f;
		// Stylus and eraser pressure is returned raw, so the touch offset and amplitude never
		// apply to it.
		if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)
			return event.getPressure();
		
		// The offset and amplitude apply only to finger input with a mode of 0, 1 or 2. With
		// offset 0.2 and amplitude 0.5, a raw 0.45 gives 0.5, and a raw 0.1 is raised to the 0.01
		// floor. Any other mode at or above 0 scales the default 1.0.
		if (useTouchPressure && touchPressureMode>-1) {
			switch (touchPressureMode) {
				case 0: pressure = event.getPressure(); break;
				case 1: pressure = event.getSize(); break;
				case 2: pressure = event.getToolMajor(); break;
			}
			pressure = Math.max(0.01f, (pressure - touchPressureOffset) / touchPressureAmplitude);
		}
		
		return pressure;
	}

	
	
} // END
