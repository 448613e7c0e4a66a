package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout 
		implements View.OnClickListener, View.OnTouchListener, MainViewListener
{
	
	public static final int IDLE = 0;

	//constants
	static final int UPDATE_TOOL_PREVIEW = 9;
	private static final String SAMSUNG = "SAMSUNG";
	private static final String NOTE = "GT-N";
	private static final String SPEN_FEATURE = "com.sec.feature.spen_usp";
	
	//tasks
	static final int NO_TASK = -1;
	static final int SAVE_TASK = 1;
	static final int LOAD_TASK = 2;
	static final int SAVE_WITHOUT_TASK = 4;
	static final int FIRST_LOAD_TASK = 5;
	
	/*
	 * touch gesture states
	 */
	//basic, non-gesture
	static final int SINGLE_DOWN = 1, SINGLE_MOVE = 2;
	//two finger
	static final int DOUBLE_DOWN = 3, DOUBLE_MOVE = 4;
	//three finger
	static final int TRIPPLE_DOWN = 5;
	static final int TRIPPLE_MOVE_X = 6;
	static final int TRIPPLE_MOVE_Y = 7;

	//state trackers
	protected boolean initiated;	
	protected boolean processing = false;
	
	//timer delays
	static final int MS_BEFORE_STROKE_START = 400;
	
	/**
	 * Both input buffers are static, so every MainView instance shares the same queued events.
	 */
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	
	protected ImageView selectedToolImage;
	
	protected ImageView brushProxyImage;
	
	/**
	 * newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which is a ThreadPoolExecutor,
	 * so this cast holds. With one thread, submitted tasks run one at a time.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);

	//animation
	protected Handler handler = new Handler();
	protected TimerTask heartbeatTask;
	protected Timer t;
	private Timer busyTimerDelayed;
	TimerTask startSetIdleTask;
	
	//scratch pads
	private Bitmap samplingAlphaMask;
	private Bitmap mytoolPreviewBitmap;
	Bitmap shadowBitmap;
	private Bitmap samplingBackground;
	int[] canvasBuffer;
	
	//passed in interfaces
	protected ActivityCallback mActivityCallback;
	
	protected ReferenceAdapter refsAdapter;
	
	//flags

	protected boolean usePseudoPressure = true;
	protected boolean paused = false;
	protected boolean saveOnActivityChange = true;
	protected boolean isUIVisible = true;
	boolean alreadyShowingChoice;
	
	//progress dialog stuff
	protected ProgressDialog progressDialog;
	private LinearLayout warnNoPaintHolder;
	private SeekBar pb_progressBar;
	private TextView tv_progress;
	private int progCount = 0;
	
	//popup variables
	private String tmpTitle = "";
	private LinearLayout popup_body;
	private FrameLayout popup_container;
	private LinearLayout popup_container_wrap;
	/**
	 * This initializer runs after the superclass constructor, so getResources() is already
	 * available here.
	 */
	private String zoomString = getResources().getString(R.string.zoom);
	private ListView refsList;
	float startPopUpX;
	float startPopUpY;
	
	private boolean basicMenuBarHiddenTemporarily = false;

	protected FrameLayout fullLayout;
	
	protected ToolPod toolPod;
	protected ColourPod colourPod;
	protected static boolean popupLocked = false;
	protected static boolean galleryLoaded = false;
	
	protected static List<ReferenceImage> refsCollection = new ArrayList<ReferenceImage>();
	
	protected RefsCanvas refsCanvas;
	
	static boolean waitingForGesture = false;
	
	protected LinearLayout refPopUp1;
	protected LinearLayout refTracePopUp;
	
	//various
	private static int undoCount = 0;
	private boolean testStroke = false;
	private long startTime = 0l;
	private int strokeCount = 0;
	private boolean pauseProcessingTmp = false;
	long lastEventProcessed = new Date().getTime();
	private int eventcount = 0;
	private ImageView colourSamplePreview;
	private LinearLayout calibration;
	public Context mContext;
	int eraserSelected = -1;
	boolean rejectLastStrokeAsPalm = false;
	boolean lastEventCanceled = false;
	private final List<String> mSPenDevices = Arrays.asList(new String[]{"SHW-M480S", "SHW-M480K", "SHW-M480W",
			"SGH-T889", "SGH-T889V", "SHV-E250S", "SHV-E250K", "SHV-E250L", "SHV-E160S", "SHV-E160K", "SHV-E160L",
			"SCH-I889", "SGH-I717M", "SGH-I717R", "SGH-I717D", "SC-05D(SGH-N054)"});
	int sampleIconWidth = 0;
	int sampleIconHeight = 0;
	int mScreenWidthResize = -1;
	int mScreenHeightResize = -1;
	
	//canvas transformation
	float currentScale = 1.0f;
	float currentRotation = 0.0f;
	float currentXOffset = 0.0f;
	float currentYOffset = 0.0f;
	Matrix canvasMatrix = new Matrix();
	float windowXOffset = 0.0f;
	float windowYOffset = 0.0f;
	ImageView canvasShadow;
	NinePatchDrawable canvasShadowNPD;
	
	//touch events and multi touch gestures
	MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
	MotionEvent.PointerCoords pointerCoords2 = new MotionEvent.PointerCoords();
	long firstDownTime = 0l;
	private MotionEvent.PointerCoords tmpPointer1Start;
	private float lastDelta = 0.0f;
	private float zoomDeltaStart;
	private float zoomCenterStartX;
	private float zoomCenterStartY;
	private float diffLastStartX = 0.0f;
	private float diffLastStartY = 0.0f;
	private MotionEvent.PointerCoords actionPointer1Start;
	private MotionEvent.PointerCoords actionPointer2Start;
	float scaleStart = 1.0f;
	private float zoomPointStartX = 0.0f;
	private float zoomPointStartY = 0.0f;
	private float zoomAngleStart = 0.0f;
	private float zoomAngleStart15 = 0.0f;
	private float tmpToolSize;
	private float lastPanX = 0.0f;
	private float lastPanY = 0.0f;
	private float lastScaleDiff = 0.0f;
	/**
	 * These thresholds are fixed in pixels when the view is constructed, so MainActivity.uiScale
	 * must already be set by then. With uiScale 1.5 the gesture limit is 30 px, undo/redo needs
	 * 105 px and sampling allows 12 px.
	 */
	private final int MAX_DELTA_FOR_GESTURE_RECOGNITION = (int) (20f * MainActivity.uiScale);
	private final int DELTA_FOR_UNDO_REDO_RECOGNITION = (int) (70f * MainActivity.uiScale);
	private final int MAX_DELTA_FOR_COLOUR_SAMPLING = (int) (8f * MainActivity.uiScale);
	private boolean useNewTouchSystem = false;
	private boolean touchEventsEnabled = true;
	private boolean useThisEvent = true;
	private int eventCount = 0;
	float startX = 0.0f, startY = 0.0f;
	float offX = 0.0f, offY = 0.0f;
	int penModeCount = 0;
	boolean samplingPossible = true;
	boolean samplingStroke = false;
	private boolean isToolSizeTouchEvent = false;
	private int deltaFromStart = 0;
	int moveCount = 0;
	int tmpScreenHeight = 400;
	private float toolSizeDelta = 0.0f;
	private float startToolSizeX = 0.0f;
	int topBarHeightPlusPadding = -1;
	Timer startWaitForGestureTimer = new Timer();
	Timer startWaitForToolChangeTimer = new Timer();
	boolean waitingForToolChange = true;
	boolean isTmpSampling = false;
	boolean isTmpErasing = false;
	Timer startSetIdleTimer = new Timer();
	boolean dontProcessTouches = false;
	boolean dontProcessGestures = false;
	
	protected int firstStartRotation = 0;
	
	//colors
	protected float hue = 168.0f, saturation = 1.0f, light = 1.0f;
	
	//touch screen pseudo pressure
	boolean useTouchPressure = false;
	float touchPressureOffset = 0.0f;
	float touchPressureAmplitude = 1f;
	int touchPressureMode = -1;
	float angleDiff15 = 0f;
	
	//animation
	Paint xferPaint;
	
	//temporary popups
	LinearLayout colourPopUp;
	ScrollView menuPopUp;
	PresetsListAdapter presetAdapter;
	public LinearLayout presetsPopUp;
	PresetManager presetManager;
	boolean replaceFile = false;
	ListView presetList;
	GridView swatchGrid;
	static SwatchAdapter swatchAdapter;
	PresetDialog resources;
	ToolSettingsPanel settingsManager;
	TracingManager tracingManager;
	LayersManager layersManager;
	boolean topBarTemporarilyHidden = false;
	boolean popupTemporarilyHidden = false;
	boolean processingPopUp = false;
	int currentlyOpenPopUpId = 0;
	long savePromptTimeStarted = 0l;
	int reassignmentCount = 0;
	List<Date> reassignmentTries = new ArrayList<Date>();
	MotionEvent lastMotionEvent;
	//buffers
	float[] lastEvent;
	float[] lastDownEvent;
	private boolean currentlyShowingWarning = false;
	final String WARNNOPAINTTAG = "warnNoPaintIcon";
	//animation listeners
	Animation.AnimationListener fadeListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			// Only Error is caught, so an Exception thrown while removing the view still
			// propagates.
			try
			{
				fullLayout.removeView(warnNoPaintHolder);
			}
			catch(Error e)
			{
				//view already removed
			}
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) {}
	};
	int newPresetIconLayoutWidth = -1;
	int newPresetIconLayoutHeight = -1;

	Animation.AnimationListener refFadeListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			refsCanvas.setVisibility(VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) {}
	};
	Animation.AnimationListener openPopUpListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			popup_container.setAnimation(null);
			popup_container_wrap.setAnimation(null);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) 
		{
			// The body is made visible as the open animation starts, so it is never shown before
			// the animation runs.
			popup_body.setVisibility(VISIBLE);
		}
	};
	Animation.AnimationListener closePopUpListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			popup_container.setAnimation(null);
			popup_container_wrap.setAnimation(null);
			popup_container.setVisibility(GONE);
			popup_container_wrap.setVisibility(GONE);
			//a start offset of 1 marks a close that keeps the top bar buttons
			if(arg0.getStartOffset() != 1l)
			{
				disableAllTopBarButtons();
			}
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) {}
	};
	Animation.AnimationListener hideBarListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			afterHideToolBar();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) {}
	};
	Animation.AnimationListener showBarListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			// The animation is cleared before the bar is made visible, so any fill-after offset
			// from the slide is dropped and the bar stays in its laid-out position.
			fullLayout.findViewById(R.id.top_pods).setAnimation(null);
			fullLayout.findViewById(R.id.top_pods).setVisibility(VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) {}
	};
	String newPresetTmpName = "";
	enum PostSaveAction {SHARE,  NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY, QUITAPPANDSAVE, QUITAPPNOSAVE};
		
	//thread stuff
	private SavePaintingTask savePaintingTask = new SavePaintingTask();
	private FirstLoadTask firstLoadTask = new FirstLoadTask();
	int currentTask = NO_TASK;
	public int currentAction = IDLE;

	protected LinearLayout refsCanvasContainer;
	protected ImageView canvasImage;
	protected LinearLayout canvasImageContainer;
	public Bitmap tmpLoadingBitmap;
	private Bitmap tmpBitmap;

	public int currentPaintingWidth = -1,currentPaintingHeight =-1;
	
	/**
	 * The array has 23 entries, so valid indices are 0 to 22.
	 */
	protected final int[] blendModesMapping = 
		{
		0,
		27,
		1,
		7,
		16,
		17,
		2,
		8,
		15,
		18,
		10,
		12,
		11,
		19,
		20,
		21,
		22,
		13,
		14,
		3,
		4,
		5,
		6
		};
	
	protected Bitmap mBitmap;

	private boolean cancelBusyTimer = false;

	boolean isCurrentlyReassigningBitmap = false;

	boolean lockRotation = false;
	
	public MainView(Context context) 
	{
		super(context);
		
		mContext = context;
	}
	
	/**
	 * Queues an event in the input buffer, or in the temporary buffer when tmp is set.
	 * @param event
	 * @param tmp Whether to queue the event in the temporary buffer
	 */
	private void addEvent(MotionEvent event, boolean tmp)
	{
		// Each queued entry is seven floats in a fixed order: action, x, y, pressure, tilt,
		// orientation, eraser flag. Readers index by position, so the order must not change. Only
		// pointer 0's tool type is checked for the eraser.
		float orientation = getOrientation(event);
		// The buffers are recreated if they have been set to null, so queuing never fails on a
		// missing list.
		if(tmpInputBuffer == null)
		{
			tmpInputBuffer = new ArrayList<float[]>();
		}
		if(inputBuffer == null)
		{
			inputBuffer = new ArrayList<float[]>(); 
		}
		//the last value flags the eraser tool
		(tmp ? tmpInputBuffer : inputBuffer).add(
				new float[]
				{
				event.getActionMasked(), 
				event.getX(), 
				event.getY(), 
				getPressure(event),
				getTilt(event), 
				orientation, 
				event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER ? 1.0f : 0.0f
				}
				);
	}
	
	private void addGlobalSwatchToBundle()
	{
		float[] fs = 
			{ hue, saturation, light };
		((MainActivity)getContext()).addGlobalSwatch(Color.HSVToColor(fs));
	}
	
	/**
	 * Adds every second historical point to the input buffer as a move event,
	 * using the pressure, tilt and orientation of the current event.
	 * @param event
	 */
	private void addHistoricalEvents(MotionEvent event)
	{
		
		// Only every second historical sample is queued, which halves the move points per event:
		// with 5 historical samples, indices 0, 2 and 4 are added. Each one takes the current
		// event's pressure, tilt and orientation rather than its own, and always goes to the main
		// buffer, never the temporary one.
		for(int i = 0; i <event.getHistorySize(); i += 2)
		{
			inputBuffer.add(new float[]
					{
					MotionEvent.ACTION_MOVE, 
					event.getHistoricalX(i), 
					event.getHistoricalY(i), 
					getPressure(event),
					getTilt(event),
					getOrientation(event),
					event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER ? 1.0f : 0.0f
					}
					);
			moveCount++;
		}

	}
	

	private void animateToolSelection(int newSelection, int oldSelection)
	{
		// On small screens no selection animation runs.
		if(!MainActivity.smallScreen)
		{
			if(newSelection != oldSelection)
			{
				// This is the slide distance in pixels; with uiScale 2 it is 60. Fill-after holds
				// the selected tool at that offset.
				int toRight = (int)(30.0f * MainActivity.uiScale);
				// An old selection of -1 means no tool was selected, so all tools are cleared
				// instead of sliding one back.
				if(oldSelection == -1)
				{
					unselectAllTools();
				}
				else
				{
					TranslateAnimation t1 = new TranslateAnimation(toRight, 0, 0, 0);
					t1.setDuration(200);
					t1.setFillAfter(true);
					toolPod.findViewById(settingsManager.getToolViewId(oldSelection)).startAnimation(t1);
				}

				TranslateAnimation t2 = new TranslateAnimation(0, toRight, 0, 0);
				t2.setDuration(200);
				t2.setFillAfter(true);
				toolPod.findViewById(settingsManager.getToolViewId(newSelection)).startAnimation(t2);

			}
		}
	}
	
	private void applyImageMatrixAndShadow()
	{
		canvasImage.setImageMatrix(canvasMatrix);
		// Without a bitmap the matrix alone shows nothing, so the bitmap is reassigned.
		if(mBitmap == null)
		{
			reassignBitmap();
		}
	}
	
	
	private void askForSaveThenSharePainting(final int shareMode, final boolean isPrint) 
	{
		File f = Util.currentFile;
		
		// A save is asked for when there are unsaved changes, no current file, or the file no
		// longer exists on disk. Otherwise sharing starts at once.
		if(isProjectDirty() || f == null || !f.exists())
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	builder.setTitle(getResources().getStringArray(R.array.gallery_export_share)[0]);
	    	builder.setMessage(R.string.save_painting_message);
	    	final String outPath = Util.defaultPaintingsDir + Util.getCurrentFileName();
	    	builder.setPositiveButton(R.string.save_painting, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// The save is given PostSaveAction.SHARE as its follow-up.
					doSavePaintingTask(PostSaveAction.SHARE, Util.currentFile, "", true);
				}
			});
	    	builder.setNegativeButton(R.string.cancel, null);
	    	AlertDialog dialog = builder.create();
			// The dialog is built either way but only shown when a callback exists and is not
			// busy, so the request is silently dropped while busy.
			if(mActivityCallback != null && !mActivityCallback.isBusy())
			{
				dialog.show();
			}
	    	dialog.setCanceledOnTouchOutside(true);
		}
		else
		{
			sharePainting(shareMode, isPrint);
		}
	}
	
	private void bringBackHiddenPopUp() 
	{
		AlphaAnimation a = new AlphaAnimation(0,1);
		// Fill-after keeps the popup fully opaque once the 300 ms fade ends.
		a.setFillAfter(true);
		a.setDuration(300);
		popup_container_wrap.startAnimation(a);
		popupTemporarilyHidden = false;
	}
	
	private void bringTemporaryHiddenUIElementsBack() 
	{
		// This work is posted to run on the view's thread. Each pod is null-checked because it may
		// not be built yet.
		post(new Runnable() {
			
			@Override
			public void run() 
			{
				if(refsCanvas != null)
				{
					refsCanvas.deselectAll();
				}
				if(toolPod != null)
				{
					toolPod.fadeIn();
				}
				if(colourPod != null)
				{
					colourPod.restore();
				}
				if(topBarTemporarilyHidden)
				{
					// The bar slides in from above or below depending on Util.defaultEnabled. With
					// a bar height of 80 it starts at -80 or +80 and ends at 0.
					int hTmp = Util.defaultEnabled ? -topBarHeightPlusPadding : +topBarHeightPlusPadding;
					TranslateAnimation a = new TranslateAnimation(0, 0, hTmp, 0);
					a.setDuration(200);
					a.setInterpolator(new AccelerateInterpolator(1));
					a.setFillAfter(true);
					fullLayout.findViewById(R.id.top_pods).startAnimation(a);
				}
				topBarTemporarilyHidden = false;
				// A hidden popup is only faded back while the UI is visible, so it stays hidden
				// otherwise.
				if(isUIVisible && popupTemporarilyHidden) bringBackHiddenPopUp();
			}
		});
	}
	
	private void cancelSampling()
	{
		hideColourPreview();
	}

	
	private void checkRefNewButton()
	{
		// Nothing is done until the trace popup exists.
		if(refTracePopUp == null)
		{
			return;
		}
		View vTmp = refTracePopUp.findViewById(R.id.new_ref_button);
		if(vTmp != null)
		{
			// The new-reference button stays enabled only while the usage count for key 3 is below
			// 20.
			vTmp.setEnabled(mActivityCallback.getUsageCount(3l) < 20l);
		}
	}

}
