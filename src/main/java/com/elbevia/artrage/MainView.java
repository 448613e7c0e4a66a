/*
 * Hosts the painting screen: it inflates the full layout, owns the canvas ImageView and its
 * transform matrix, and passes touch, hover and button input to a painting engine reached through
 * the ActivityCallback interface. Canvas touches become seven-float event records in static
 * queues; onHeartBeat drains them through processEvent, which sends each record to the engine
 * either through StrokeEventTask on a one-thread pool or directly, and finishStroke restores the
 * UI afterwards. Two- and three-finger gestures zoom, rotate and pan canvasMatrix, swipe for undo
 * and redo, or change tool size. Startup runs init1, then FirstLoadTask runs init2 to init4b in
 * the background and init5 on the UI thread, and only init5 sets initiated, which onClick, onTouch
 * and closePopUp check first. Pop-ups, dialogs, saving, sharing, references and presets coordinate
 * through shared fields such as currentAction, currentTask and currentlyOpenPopUpId.
 */
package com.elbevia.artrage;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AndroidRuntimeException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

/**
 * The view is its own click, touch and custom seek bar listener, so one object is registered on
 * many child views; onClick, onTouch and onStopTrackingTouch each switch on the id of the view
 * that fired.
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout 
		implements View.OnClickListener, View.OnTouchListener, CustomSeekBarListener
{
	
	/**
	 * currentAction holds IDLE, one of the touch gesture states below, or UPDATE_TOOL_PREVIEW.
	 * Tests such as currentAction < SINGLE_MOVE and currentAction > SINGLE_MOVE depend on the
	 * numeric order of these values, so renumbering them changes which touches can sample colour
	 * and which endings clear the temporary tool flags.
	 */
	public static final int IDLE = 0;

	//constants
	static final int UPDATE_TOOL_PREVIEW = 9;
	private static final String SAMSUNG = "SAMSUNG";
	private static final String NOTE = "GT-N";
	private static final String SPEN_FEATURE = "com.sec.feature.spen_usp";
	
	//tasks
	static final int NO_TASK = -1;
	/**
	 * Values for currentTask while a long operation runs. onClick, onPopUpSettingsClick,
	 * doInvalidate and doInvalidateRect do nothing unless currentTask is NO_TASK, and showProgress
	 * sends engine progress to the task that matches the value.
	 */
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
	/**
	 * A three-finger move becomes TRIPPLE_MOVE_X when horizontal travel is larger, which releases
	 * as undo or redo, or TRIPPLE_MOVE_Y when vertical travel is larger, which changes the tool
	 * size.
	 */
	static final int TRIPPLE_MOVE_X = 6;
	static final int TRIPPLE_MOVE_Y = 7;

	//state trackers
	protected boolean initiated;	
	/**
	 * Set while onHeartBeat drains the queue, so a call that arrives during a drain returns at
	 * once instead of processing the same records twice.
	 */
	protected boolean processing = false;
	
	//timer delays
	static final int MS_BEFORE_STROKE_START = 400;
	
	/**
	 * Static queues shared by every instance. Each record is {action, x, y, pressure, tilt,
	 * orientation, eraser flag}, with action 0 for down, 1 for up and 2 for move. processEvent
	 * consumes inputBuffer from index 0, while tmpInputBuffer holds the first points of a touch
	 * until it is known whether the touch is a stroke, a colour sample or a gesture.
	 */
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	
	protected ImageView selectedToolImage;
	
	protected ImageView brushProxyImage;
	
	/**
	 * A scheduled pool created with one core thread and an unbounded queue, so it never adds a
	 * second thread; StrokeEventTask instances therefore reach the engine one at a time and in the
	 * order the records were submitted.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);

	//animation
	protected Handler handler = new Handler();
	protected TimerTask heartbeatTask;
	protected Timer heartbeatTimer;
	/**
	 * Created by showBusyDelayed and cancelled by cancelBusyDelayed; a java.util.Timer cannot be
	 * reused once cancelled, so each delayed show builds a new one.
	 */
	private Timer busyTimerDelayed;
	TimerTask startSetIdleTask;
	
	//scratch pads
	private Bitmap samplingAlphaMask;
	/**
	 * Passed to the engine in init2 and shown in brushProxyImage after updateToolPreview has
	 * filled it.
	 */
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
	private TextView popup_title;
	/**
	 * Read while the view is constructed, from the resources of the context given to the
	 * constructor; init reads the string again once the layout exists.
	 */
	private String zoomString = getResources().getString(R.string.zoom);
	private ListView refsList;
	float startPopUpX;
	float startPopUpY;
	
	private boolean basicMenuBarHiddenTemporarily = false;

	protected FrameLayout fullLayout;
	
	protected ToolPod toolPod;
	protected ColourPod colourPod;
	/**
	 * While locked, closePopUp returns without closing unless it is called with pUnlock. The field
	 * is static, so the lock state is shared by every instance.
	 */
	protected static boolean popupLocked = false;
	/**
	 * Set by GalleryLoadTask when it finishes listing paintings. Before that, processEvent sends
	 * records straight to onInput and the gallery prompt saves without SavePaintingTask;
	 * afterwards both go through their async tasks.
	 */
	protected static boolean galleryLoaded = false;
	
	/**
	 * Kept in the same order as the references held by refsCanvas, so index i names the same
	 * reference in both; deleteThisRefImage, toogleRefVisibility and the reference menu rely on
	 * that pairing.
	 */
	protected static List<ReferenceImage> refsCollection = new ArrayList<ReferenceImage>();
	
	protected ReferenceView2 refsCanvas;
	
	/**
	 * True during the 400 ms after a down (startWaitingForGesture) while it is still open whether
	 * the touch becomes a stroke, a colour sample or a multi-finger gesture. onHeartBeat does not
	 * drain the queue while it is set.
	 */
	static boolean waitingForGesture = false;
	
	protected LinearLayout refPopUp1;
	protected LinearLayout refTracePopUp;
	
	//various
	private static int undoCount = 0;
	private boolean testStroke = false;
	private long startTime = 0l;
	private int strokeCount = 0;
	private boolean pauseProcessingTmp = false;
	/**
	 * Time the last StrokeEventTask was built. onHeartBeat re-queues lastEvent when the queue is
	 * empty, the last record was a move and more than 50 ms have passed since this time.
	 */
	long lastEventProcessed = new Date().getTime();
	private int eventcount = 0;
	private ImageView colourSamplePreview;
	private LinearLayout calibration;
	public Context mContext;
	int eraserSelected = -1;
	boolean rejectLastStrokeAsPalm = false;
	boolean lastEventCanceled = false;
	/**
	 * Model strings that isSPenSupported accepts once the manufacturer test passes; the comparison
	 * ignores case.
	 */
	private final List<String> mSPenDevices = Arrays.asList(new String[]{"SHW-M480S", "SHW-M480K", "SHW-M480W",
			"SGH-T889", "SGH-T889V", "SHV-E250S", "SHV-E250K", "SHV-E250L", "SHV-E160S", "SHV-E160K", "SHV-E160L",
			"SCH-I889", "SGH-I717M", "SGH-I717R", "SGH-I717D", "SC-05D(SGH-N054)"});
	int sampleIconWidth = 0;
	int sampleIconHeight = 0;
	/**
	 * Size of the canvas container in density-independent units, taken from its last layout. Once
	 * both are positive, getDisplaySize returns them multiplied by uiScale instead of the display
	 * size.
	 */
	int mScreenWidthResize = -1;
	int mScreenHeightResize = -1;
	
	//canvas transformation
	float currentScale = 1.0f;
	float currentRotation = 0.0f;
	float currentXOffset = 0.0f;
	float currentYOffset = 0.0f;
	/**
	 * Maps canvas bitmap pixels to view pixels. setCanvasZoomAndPos appends to it on each gesture
	 * step, resetCanvasSizeAndPos replaces it, and getGlobalCoords inverts a copy to take touches
	 * back into canvas space.
	 */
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
	 * Pixel thresholds scaled by uiScale. At uiScale 2 a two-finger or three-finger gesture must
	 * move more than 40 px to count, an undo or redo swipe more than 140 px, and a down that moves
	 * more than 16 px can no longer turn into a colour sample.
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
	/**
	 * Each of these timers is cancelled and replaced by a new Timer rather than rescheduled,
	 * because a cancelled java.util.Timer rejects further tasks.
	 */
	Timer startWaitForGestureTimer = new Timer();
	Timer startWaitForToolChangeTimer = new Timer();
	boolean waitingForToolChange = true;
	boolean isTmpSampling = false;
	boolean isTmpErasing = false;
	Timer startSetIdleTimer = new Timer();
	boolean dontProcessTouches = false;
	boolean dontProcessGestures = false;
	
	/**
	 * Degrees set by setStartRotation from the display rotation when the view starts.
	 */
	protected int firstStartRotation = 0;
	
	//colors
	protected float hue = 168.0f, saturation = 1.0f, light = 1.0f;
	
	//touch screen pseudo pressure
	boolean useTouchPressure = false;
	/**
	 * Calibration read by readTouchPressureCalibration. getPressure maps a raw finger value v to
	 * max(0.01, (v - offset) / amplitude); with v 0.6, offset 0.2 and amplitude 0.5 the pressure
	 * is 0.8.
	 */
	float touchPressureOffset = 0.0f;
	float touchPressureAmplitude = 1f;
	/**
	 * Selects the finger reading used as pressure: 0 reads getPressure, 1 getSize and 2
	 * getToolMajor; -1 leaves finger pressure at 1.
	 */
	int touchPressureMode = -1;
	/**
	 * Rotation accumulated by setCanvasZoomAndPos. When CANVAS_ROTATION_15 is set it is applied in
	 * whole 15 degree steps and the remainder carries over to the next gesture step.
	 */
	float angleDiff15 = 0f;
	
	//animation
	Paint xferPaint;
	
	//temporary popups
	LinearLayout colourPopUp;
	ScrollView menuPopUp;
	PresetsListAdapter presetAdapter;
	public LinearLayout presetsPopUp;
	PresetManager presetManager;
	/**
	 * Set by the two choices in the first-save dialog of doSavePaintingTask; when true, OK saves
	 * over the existing name instead of the typed one.
	 */
	boolean replaceFile = false;
	ListView presetList;
	GridView swatchGrid;
	static SwatchAdapter swatchAdapter;
	PresetList resources;
	SettingsManager settingsManager;
	TracingManager tracingManager;
	LayersManager layersManager;
	boolean topBarTemporarilyHidden = false;
	boolean popupTemporarilyHidden = false;
	boolean processingPopUp = false;
	/**
	 * View id of the top bar button whose pop-up is open, or 0 when none is open.
	 */
	int currentlyOpenPopUpId = 0;
	long savePromptTimeStarted = 0l;
	int reassignmentCount = 0;
	/**
	 * Times of recent doReassignBitmap calls; entries older than five minutes are removed on each
	 * call before the count is checked.
	 */
	List<Date> reassignmentTries = new ArrayList<Date>();
	MotionEvent lastMotionEvent;
	//buffers
	float[] lastEvent;
	/**
	 * Set on each non-eraser down; sampleStroke only samples while it is non-null. Its last slot
	 * is 1 for a stylus and 0 otherwise, unlike the eraser flag addEvent stores there.
	 */
	float[] lastDownEvent;
	private boolean currentlyShowingWarning = false;
	/**
	 * The same tag text that showWarningIcon sets on the warning and searches for, so only one
	 * warning is present at a time.
	 */
	final String WARNNOPAINTTAG = "warnNoPaintIcon";
	//animation listeners
	Animation.AnimationListener fadeListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			// Errors thrown while removing the warning are caught so they do not escape from the
			// animation callback.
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

	/**
	 * Attached only to fade-in animations, so the references are set VISIBLE when a fade-in ends.
	 */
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
	/**
	 * showPopUp1 leaves the body INVISIBLE; it becomes visible when the open animation starts, and
	 * the animations are cleared once it ends so later layout changes are not animated.
	 */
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
			popup_body.setVisibility(VISIBLE);
		}
	};
	/**
	 * Sets both pop-up containers GONE once the close animation ends.
	 */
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
	/**
	 * Finishes the hide animation started by finishToggleUI by calling afterHideToolBar, which
	 * sets the bars GONE.
	 */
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
	/**
	 * Clears the fill-after translation so the top bar sits at its layout position and stays
	 * visible.
	 */
	Animation.AnimationListener showBarListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationEnd(Animation arg0) 
		{
			fullLayout.findViewById(R.id.top_pods).setAnimation(null);
			fullLayout.findViewById(R.id.top_pods).setVisibility(VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) {}
	};
	/**
	 * Name kept between new-preset dialogs; while empty, showNewPresetPopUp proposes a unique name
	 * built from the current tool's label.
	 */
	String newPresetTmpName = "";
	/**
	 * Chosen by the caller of doSavePaintingTask and carried out by SavePaintingTask.onPostExecute
	 * after the save. QUITAPPNOSAVE is the only action that leaves CURRENT_PAINTING_DIRTY set to
	 * true.
	 */
	enum PostSaveAction {SHARE,  NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY, QUITAPPANDSAVE, QUITAPPNOSAVE};
		
	//thread stuff
	private SavePaintingTask savePaintingTask = new SavePaintingTask();
	/**
	 * Replaced in init1 before it runs. An AsyncTask can run only once, so every save and first
	 * load creates a new task object.
	 */
	private FirstLoadTask firstLoadTask = new FirstLoadTask();
	/**
	 * One of the *_TASK values while a save or load runs, NO_TASK otherwise.
	 */
	int currentTask = NO_TASK;
	public int currentAction = IDLE;

	protected LinearLayout refsCanvasContainer;
	protected ImageView canvasImage;
	protected LinearLayout canvasImageContainer;
	public Bitmap tmpLoadingBitmap;
	private Bitmap tmpBitmap;

	/**
	 * Size given to createNewPainting. reassignBitmap uses it once for the new bitmap and then
	 * sets both back to -1, after which it asks the engine for the canvas size.
	 */
	public int currentPaintingWidth = -1,currentPaintingHeight =-1;
	
	/**
	 * findBlendMode searches this table from the end for a value and returns its index, which is
	 * then used to index the blendmodes string array; a value not in the table yields index 0.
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
	
	/**
	 * Canvas bitmap shared with the engine: it is passed in init2 and setCanvasBitmap and shown
	 * through the LayerDrawable built in reassignBitmap. reassignBitmap recycles the old one
	 * before creating the next.
	 */
	protected Bitmap mBitmap;

	private boolean cancelBusyTimer = false;

	/**
	 * True only while the runnable posted by reassignBitmap is running.
	 */
	boolean isCurrentlyReassigningBitmap = false;

	/**
	 * When set, calculateDefaultScaleForCanvasSize and reassignBitmap use LOCK_WIDTH and
	 * LOCK_HEIGHT from preferences instead of the display size, as long as both are positive.
	 */
	boolean lockRotation = false;
	
	/**
	 * Only stores the context. Nothing is inflated until init runs, and the handlers that check
	 * initiated stay inactive until init5 sets it.
	 */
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
		// Either queue is recreated if it has been set to null, so the record is not lost to a
		// missing list. Pressure, tilt and orientation are read from the event's first pointer.
		float orientation = getOrientation(event);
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
	
	/**
	 * Packs the current hue, saturation and value fields into one ARGB int and adds it to the
	 * activity's global swatches.
	 */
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
		
		// Only x and y come from the history; pressure, tilt and orientation are taken from the
		// current sample. With five historical points, indices 0, 2 and 4 are added and moveCount
		// grows by 3.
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
	

	/**
	 * Slides the newly selected tool button 30 dp to the right and the old one back, each over 200
	 * ms with fill-after so the offset remains. Nothing happens on small screens or when both ids
	 * match; an old id of -1 means there was no previous tool, so every tool layout is reset
	 * instead of animating one back.
	 */
	private void animateToolSelection(int newSelection, int oldSelection)
	{
		if(!MainActivity.smallScreen)
		{
			if(newSelection != oldSelection)
			{
				int toRight = (int)(30.0f * MainActivity.uiScale);
				if(oldSelection == -1)
				{
					unselectAllTools();
				}
				else
				{
					TranslateAnimation t1 = new TranslateAnimation(toRight, 0, 0, 0);
					t1.setDuration(200);
					t1.setFillAfter(true);
					toolPod.findViewById(settingsManager.buttonIdForTool(oldSelection)).startAnimation(t1);
				}

				TranslateAnimation t2 = new TranslateAnimation(0, toRight, 0, 0);
				t2.setDuration(200);
				t2.setFillAfter(true);
				toolPod.findViewById(settingsManager.buttonIdForTool(newSelection)).startAnimation(t2);

			}
		}
	}
	
	/**
	 * Applies canvasMatrix to the canvas view. When the bitmap has been released, it triggers a
	 * rebuild; the rebuild calls this method again once the new bitmap is in place.
	 */
	private void applyImageMatrixAndShadow()
	{
		canvasImage.setImageMatrix(canvasMatrix);
		if(mBitmap == null)
		{
			reassignBitmap();
		}
	}
	
	
	/**
	 * Asks to save first when isProjectDirty's test is true or the painting file is missing;
	 * otherwise the share dialog opens directly. After a save, the SHARE action in
	 * SavePaintingTask opens sharePainting(0, true), so shareMode and isPrint only matter on the
	 * direct path.
	 */
	private void askForSaveThenSharePainting(final int shareMode, final boolean isPrint) 
	{
		File f = AppGlobals.currentFile;
		
		if(isProjectDirty() || f == null || !f.exists())
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	builder.setTitle(getResources().getStringArray(R.array.gallery_export_share)[0]);
	    	builder.setMessage(R.string.save_painting_message);
	    	final String outPath = AppGlobals.defaultPaintingsDir + AppGlobals.getCurrentFileName();
	    	builder.setPositiveButton(R.string.save_painting, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					doSavePaintingTask(PostSaveAction.SHARE, AppGlobals.currentFile, "", true);
				}
			});
	    	builder.setNegativeButton(R.string.cancel, null);
	    	AlertDialog dialog = builder.create();
			// The dialog is built either way but only shown when a callback exists and the
			// activity is not finishing, so the request is silently dropped otherwise.
			if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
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
	
	/**
	 * Fades the pop-up back in over 300 ms. hidePopUpTemporarily only faded it out with
	 * fill-after, so it kept its place and visibility and needs no re-layout.
	 */
	private void bringBackHiddenPopUp() 
	{
		AlphaAnimation a = new AlphaAnimation(0,1);
		a.setFillAfter(true);
		a.setDuration(300);
		popup_container_wrap.startAnimation(a);
		popupTemporarilyHidden = false;
	}
	
	/**
	 * Posted to the UI thread because finishStroke can run on a timer thread. Reverses
	 * hideUIElementsAtThisPoints: references are deselected, the tool pod fades in, the colour pod
	 * is shown, the top bar slides back and a temporarily hidden pop-up returns.
	 */
	private void bringTemporaryHiddenUIElementsBack() 
	{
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
					colourPod.show();
				}
				if(topBarTemporarilyHidden)
				{
					// The bar slides in from above or below depending on AppGlobals.defaultEnabled. With
					// a bar height of 80 it starts at -80 or +80 and ends at 0.
					int hTmp = AppGlobals.defaultEnabled ? -topBarHeightPlusPadding : +topBarHeightPlusPadding;
					TranslateAnimation a = new TranslateAnimation(0, 0, hTmp, 0);
					a.setDuration(200);
					a.setInterpolator(new AccelerateInterpolator(1));
					a.setFillAfter(true);
					fullLayout.findViewById(R.id.top_pods).startAnimation(a);
				}
				topBarTemporarilyHidden = false;
				if(isUIVisible && popupTemporarilyHidden) bringBackHiddenPopUp();
			}
		});
	}
	
	private void cancelSampling()
	{
		hideColourPreview();
	}

	
	/**
	 * Disables the new reference button once the count the callback reports under int value 3
	 * reaches 20; loadRefImagesFromProject loops over the same count.
	 */
	private void checkRefNewButton()
	{
		if(refTracePopUp == null)
		{
			return;
		}
		View vTmp = refTracePopUp.findViewById(R.id.new_ref_button);
		if(vTmp != null)
		{
			vTmp.setEnabled(mActivityCallback.getIntValue(3l) < 20l);
		}
	}

	
	/**
	 * Builds the colour pod, the sample preview and the swatch grid pop-up. The swatch list comes
	 * from the activity's global swatches and its saved sort order is restored after the adapter
	 * is set.
	 */
	private void createColourPopUp()
	{
		// Make the freaking pod
        colourPod = fullLayout.findViewById(R.id.ic_colour_new);
		colourPod.setup(this, mActivityCallback);

		// The preview is parked 1000 px off screen instead of being hidden; setSamplePreview moves
		// it under the finger and hideColourPreview moves it away again, so its visibility never
		// changes.
		colourSamplePreview = fullLayout.findViewById(R.id.colourSamplePreview);
		colourSamplePreview.setVisibility(View.VISIBLE);
		colourSamplePreview.setX(-1000f);
		colourSamplePreview.setY(-1000f);
		
		// Grab those resources 
		samplingAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.sample_alpha_mask);
		// Both images are combined in setSamplePreview and setColourPreview: the mask cuts a solid
		// colour fill to its shape and the background image is drawn over the result.
		samplingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.sample_background);

		
		// Create the colour pop-up view
		colourPopUp = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.colour_popup, 
				new LinearLayout(mContext), false);
		
		// Hook up the grid adapter
		swatchGrid = colourPopUp.findViewById(R.id.colour_samples_grid);
		// Tapping a swatch outside selection mode copies its colour into the HSV fields and pushes
		// it to both the pod and the engine; in selection mode the adapter handles the tap and the
		// colour is left unchanged.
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

	/**
	 * Saves a preset for the current tool with the given icon, then reloads the preset list and
	 * files the preset in the group that was selected before. finishCreatingNewPreset runs
	 * whenever a callback is present, which restores touch input and fades the references back in.
	 */
	final void createNewPreset(ImageView icon, String presetName)
	{
		// Names that are empty or only whitespace create nothing and end as Cancel does.
		if (presetName.trim().compareTo("")!=0)
		{
			// Just in case the relevant folder isn't there, make it
			if (!new File(MainActivity.getToolPresetsFolder() + AppGlobals.toolName(AppGlobals.firstToolId)+"/").exists())
				new File(MainActivity.getToolPresetsFolder() + AppGlobals.toolName(AppGlobals.firstToolId)+"/").mkdirs();
			
			// Icon data
			Bitmap scaledBitmap = Bitmap.createBitmap(((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth(),((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
			// Drawing white first flattens transparency, so a half-transparent black pixel in the
			// icon ends up mid grey in the stored preset image.
			Canvas canvas = new Canvas(scaledBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(((BitmapDrawable) icon.getDrawable()).getBitmap(), 0, 0, null);
						
			// Create it
			if (mActivityCallback != null)
			{
				// Save current group
				String selectedGroup = AppGlobals.prefs.getString("TOOL_PRESET_SELECTED_GROUP_"+AppGlobals.firstToolId, "");
								
				// When createPreset reports failure, the preset list is not reloaded and the group
				// preference is left unchanged.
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
						// Group entries join the preset file path and the group name with a
						// semicolon; a new HashSet is written back because the set returned by
						// getStringSet must not be changed in place.
						altGroups.add(MainActivity.getToolPresetsFolder() + AppGlobals.toolName(AppGlobals.firstToolId)+"/"+presetName+".prs;"+selectedGroup);
						SharedPreferences.Editor editor = AppGlobals.prefs.edit();
						editor.putStringSet("TOOL_PRESET_GROUPS_"+AppGlobals.firstToolId, altGroups);
						editor.commit();
					}				
				}
				
				finishCreatingNewPreset();
			}


			if (!(new File(MainActivity.getToolPresetsFolder()+ AppGlobals.toolName(AppGlobals.firstToolId)+"/"+presetName+".prs")).exists())
				if (mActivityCallback!=null)
					mActivityCallback.showMessage(R.string.preset_not_created);
		}
		else
			finishCreatingNewPreset();
	}

	/**
	 * The icon layout's size is read here, possibly before layout has run; onTouch reads it again
	 * when either value is still 0 or less.
	 */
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
	
	/**
	 * Each call creates a new refsCollection list and a new adapter, then reloads the references
	 * stored in the project; refsCanvas is created and attached to its container only the first
	 * time.
	 */
	private void createReferencesPopUp()
	{
		// References pop-up view
		refTracePopUp = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.ref_trace_popup, 
				new LinearLayout(mContext), false);
		
		refsList = refTracePopUp.findViewById(R.id.refs_base);
		refsCollection = new ArrayList<>();
		refsAdapter = new ReferenceAdapter(mContext, refsCollection); 
		refsList.setAdapter(refsAdapter);
		
		if (refsCanvas==null)
		{
			refsCanvas = new ReferenceView2(mContext, this);
			refsCanvasContainer = fullLayout.findViewById(R.id.refsContainer);
			refsCanvasContainer.addView(refsCanvas);
		}
		
		loadRefImagesFromProject();
	}

	private void createSettingsPopUp()
	{
		settingsManager = new SettingsManager(this, mActivityCallback);
	}

	/**
	 * Binds the tool pod, scrolls its list to the end and registers this view as the touch
	 * listener of the size display, so drags on it reach onTouch.
	 */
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
        // The minimum width grows with the system font scale: at uiScale 2 and fontScale 1.3 it is
        // 47 × 2 × 1.3 ≈ 122 px.
        fullLayout.findViewById(R.id.tool_size_display_layout).setMinimumWidth((int)(47 * MainActivity.uiScale * fontScale));	
	}

	private void createTracePopUp() {
		tracingManager = new TracingManager(this, mActivityCallback);
    }
	
	/**
	 * Index -1 removes every reference; any other index is clamped into the collection range, so 7
	 * with three references deletes index 2. The engine removes first, and the local lists and
	 * views change only when it reports success. The references pop-up closes once the last
	 * reference is gone.
	 */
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

            if (refsCanvas.getRefCount() == 0 && currentlyOpenPopUpId == R.id.ic_refs)
        		closePopUp(false, false);
        }
        
        // Update adapter
        updateRefsPopUp();
    }


	/**
	 * Turning focusability off and on again drops any focus the top bar buttons hold; focus is
	 * then cleared from the activity's focused view and requested by ic_fake, so no top bar button
	 * keeps it. Posted so it runs on the UI thread.
	 */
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
	
	/**
	 * Waits 500 ms, fades the zoom or size text out over 500 ms and sets it GONE at the end.
	 * Clearing the previous animation first restarts the timing on each call, so the text stays
	 * while gestures continue.
	 */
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
		animation.setStartOffset(500);
		animation.setDuration(500);
		fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
		fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(animation);
	}

	
	/**
	 * Runs once the engine has received the final up record. It restores the user's tool if the
	 * stroke was a temporary sample or eraser use, hides the busy icon, returns currentAction to
	 * IDLE and clears dontProcessGestures, which the down record set to block new two-finger
	 * gestures.
	 */
	private void finishStroke() {
		checkUndoRedo();
		
		// Tell the layers pop-up to update, based on this stroke
		if (currentlyOpenPopUpId==R.id.ic_layers)
            layersManager.reloadLayers(true);
			
		// Force the current tool to restore itself (if it was sampling before it should return to non-sampling)
        // return to the previous tool, if we were sampling
		if (isTmpSampling || isTmpErasing) { 
        	mActivityCallback.selectTool(AppGlobals.firstToolId);
        	isTmpSampling = false;
        	isTmpErasing = false;
        }
        
        
        showBusy(2);
		
		// No more action
		currentAction = IDLE;			
		
		// Restore everything
		bringTemporaryHiddenUIElementsBack();		
		hideColourPreview();
		dontProcessGestures = false;
	}
	
	/**
	 * Called after isUIVisible has changed. A locked pop-up is only faded out while the UI hides,
	 * so it can return when the UI is shown again. The top bar slides one pod button width off its
	 * edge, and the bottom pods move with it when the bar sits at the bottom; hide animations end
	 * in afterHideToolBar.
	 */
	private void finishToggleUI() {
        if (!isUIVisible && popupLocked && currentlyOpenPopUpId != -1)
        	hidePopUpTemporarily();
        else if (isUIVisible && popupTemporarilyHidden && currentlyOpenPopUpId != -1)
            bringBackHiddenPopUp();

        float widthDp = mContext.getResources().getDimension(R.dimen.pods_button_width);

        if (isUIVisible) // apply the bottom padding when the bars come back
			fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, AppGlobals.defaultEnabled ? 0 : ((int)getResources().getDimension(R.dimen.pods_button_width)));

        // Showing slides in from one button width beyond the edge to 0; hiding slides from 0
        // outwards. With the bar at the top the offset is negative, so the bar moves up out of
        // view.
        Animation animation = isUIVisible? new TranslateAnimation(0f, 0f, AppGlobals.defaultEnabled ? (-widthDp) : widthDp, 0f) :
        		new TranslateAnimation(0f, 0f, 0f, AppGlobals.defaultEnabled ? (-widthDp) : widthDp);        			
        animation.setAnimationListener(isUIVisible ? showBarListener : hideBarListener);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator(1.0f));
        animation.setFillAfter(true);
        fullLayout.findViewById(R.id.top_pods).startAnimation(animation);

        if (!AppGlobals.defaultEnabled)
        {
        	fullLayout.findViewById(R.id.bottom_pods_container).startAnimation(animation);
        }

        // Show the placeholder only while the UI is hidden
        fullLayout.findViewById(R.id.ui_placeholder).setVisibility(!isUIVisible?View.VISIBLE:View.GONE);

        // Don't show it for these tasks
        if (currentTask == SAVE_TASK || currentTask == LOAD_TASK)
        	fullLayout.findViewById(R.id.ui_placeholder).setVisibility(View.GONE);

        currentAction = IDLE;
	}

	/**
	 * Uses the system's date format setting, then two spaces and the default locale's short time.
	 */
	private CharSequence formatDate(Date date) {	
		return DateFormat.getDateFormat(mContext.getApplicationContext()).format(date) +"  "+ java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date); 
	}



	// Gets canvas coordinates from touch input coordinates
	private PointF getLocalCoords(float xIn, float yIn)
	{
		// map
		float tempPoint[] = { xIn, yIn };
        // Maps a canvas point to view pixels through canvasMatrix, then undoes the display
        // rotation using the display size. For -90 on a 1080 × 1920 display, a mapped point (100,
        // 200) becomes (200, 1820). 90 and -270 share a mapping, 270 and -90 share another, and
        // both 180 values mirror both axes.
        canvasMatrix.mapPoints(tempPoint);

		// resolve
		float xOut = tempPoint[0];
		float yOut = tempPoint[1];

		// Get working display size
		Point s = getDisplaySize();

		// Now adjust for rotated canvases
		if (AppGlobals.rotationDegrees == (int)(-90.0f))
		{
			float tmp = xOut;
			xOut = yOut;
			yOut = s.y - tmp;
		}
		else if (AppGlobals.rotationDegrees == (int)(-270.0f))
		{
			float tmp = xOut;
			xOut = s.x - yOut;
			yOut = tmp;
		}
		else if (AppGlobals.rotationDegrees == (int)(-180.0f))
		{
			xOut = s.x - xOut;
			yOut = s.y - yOut;
		}
		else if (AppGlobals.rotationDegrees == (int)(90.0f))
		{
			float tmp = xOut;
			xOut = s.x - yOut;
			yOut = tmp;
		}
		else if (AppGlobals.rotationDegrees == 180)
		{
			xOut = s.x - xOut;
			yOut = s.y - yOut;
		}
		else if (AppGlobals.rotationDegrees == 270)
		{
			float tmp = xOut;
			xOut = yOut;
			yOut = s.y - tmp;
		}

		return new PointF(xOut,yOut);
	}
	
	/**
	 * Scales the image so its longer side fills a third of the matching display side when that
	 * side is the display's long one, or half otherwise. For a 1000 × 500 image on a 1920 × 1080
	 * display the scale is 1920 / 3 / 1000 = 0.64, giving 640 × 320. Slots 3 and 4 hold half the
	 * unscaled image size plus up to 70 px of random offset, slot 5 the scale.
	 */
	private float[] getNewRefPos(int imgWidth, int imgHeight) {
		float[] refPos = new float[6];
		Random r = new Random();
		Point pt = getDisplaySize();
		int dispWidth = pt.x;
		int dispHeight = pt.y;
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
	
	/**
	 * Counts entries named cpu followed by one digit in the sysfs cpu folder, so at most ten can
	 * match. When one or none match, when the folder is missing, or when listing throws, the
	 * runtime's available processor count is used instead.
	 */
	private long getNumCores() {
		long cores; 
	    try {
	    	File cpuInfo = new File("/sys/devices/system/cpu/");
	    	if (cpuInfo.exists()) {
	    		class CpuDirFilter implements FileFilter {
	    			@Override
	    			public boolean accept(File pathname) {
	    				if(Pattern.matches("cpu[0-9]", pathname.getName()))
	    					return true;
	    				return false;
	    			}
	    		}
	    		
	    		File[] cpuInf = cpuInfo.listFiles(new CpuDirFilter());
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
		// AXIS_ORIENTATION lies in -π..π; adding π and dividing by 2π gives 0..1, a fraction of a
		// turn. The canvas rotation is then subtracted as a fraction and the result wrapped into
		// [0, 1): an axis value of 0 with rotationDegrees 90 gives 0.5 - 0.25 = 0.25.
		angle /= 2.0 * Math.PI;

		// Adjust for canvas
		angle -= ((float)AppGlobals.rotationDegrees / 360.0f);
		
		if (angle >= 1.0f)
			angle -= 1.0f;
		if (angle < 0)
			angle += 1.0f;

		return angle;
	}

	/**
	 * Returns the pop-up width in pixels for a top bar button. The menu and settings pop-ups use
	 * their measured width once it is known and a fixed fallback before that. 44 × uiScale is
	 * added to every result, so the default 200 × 2 = 400 becomes 488 at uiScale 2.
	 */
	private int getPopUpWidthForViewId(int id) {
		int popUpWidth = (int)(200*MainActivity.uiScale);
		switch (id)	{
			case R.id.ic_layers: popUpWidth = (int)(MainActivity.uiScale*238.0f); break;
			case R.id.ic_samples: popUpWidth = (int)getResources().getDimension(R.dimen.colour_chooser_size_incl_padding1); break;
			case R.id.ic_system: 
				menuPopUp.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popUpWidth = menuPopUp.getWidth() > 0 ? menuPopUp.getWidth() : 
									(int)(203 * MainActivity.uiScale+getResources().getDimension(R.dimen.pods_button_width));
				break;
			case R.id.ic_settings: popUpWidth = settingsManager.settingsView.getWidth() > 0 ? settingsManager.settingsView.getWidth() : (int)(MainActivity.uiScale*318.0f); break;
			default: break;
		}
		return (int)(popUpWidth + MainActivity.uiScale*44);
	}


	
	/**
	 * Lists the installed canvas assets and drops the last four characters of the entry at index
	 * to form the preset path. A negative index, an index past the end of the list or a listing
	 * failure returns an empty string.
	 */
	private String getPresetPathFromIndex(int index) {
    	if (index>=0) {
    		String [] list;
			try {
				list = getResources().getAssets().list("Resources_NDK"+File.separator+"Canvases"+File.separator+"Installed");
				if (index<list.length)
					return "Resources_NDK/Canvases/Installed/"+list[index].substring(0, list[index].length() - 4);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * Stylus and eraser input return their own pressure. For finger input the value stays 1 unless
	 * calibration is on and a reading mode is set.
	 */
	private float getPressure(MotionEvent event) {
		float pressure = 1.0f;
		if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)
			return event.getPressure();
		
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
	
	// Scales large images down so that they are at most 2048 px per side
	private Bitmap getScaledBitmapFromUri2(Uri selectedImage) {
		Bitmap bitmap;
		int scale = 1;
		InputStream is = null;
		try {
			is = mContext.getContentResolver().openInputStream(selectedImage);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o2);
			is.close();
			// the bounds pass has consumed the stream, so open it again for decoding
			is = mContext.getContentResolver().openInputStream(selectedImage);
			
			int origWidth = o2.outWidth;
			int origHeight = o2.outHeight;
			
			int MAX_SIZE = 2048;
			
			// inSampleSize is the integer ratio of the long side to 2048, so a 5000 px side gives
			// 2 and decodes at about 2500 px, while a 3000 px side gives 1 and decodes at full
			// size. The decoder rounds other values down to a power of two.
			if (origWidth > MAX_SIZE || origHeight > MAX_SIZE){
				
				if (origWidth > origHeight){
					scale = origWidth / MAX_SIZE;
					origHeight = origHeight * MAX_SIZE / origWidth;
					origWidth = MAX_SIZE;
				}
				
				else {
					scale = origHeight / MAX_SIZE;					
					origWidth = origWidth * MAX_SIZE / origHeight;
					origHeight = MAX_SIZE;					
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeStream(is, null, options);

			}
			
			else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			
			System.gc();
			
			is.close();
			if (bitmap != null) {
				AppGlobals.logTrace("bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
			}
		} catch (IOException e) {
			AppGlobals.logTrace(e.getMessage());
			return null;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			try{if(is != null)is.close();}catch(IOException ex){}
			System.gc();
			return null;
		}

		return bitmap;
	}

	/**
	 * Treats the URI's path as a file path. The sample size is the larger of width / 2048 and
	 * height / 2048, applied only when one of them exceeds 1, so a 4096 × 1000 image decodes at
	 * half size. A file that cannot be decoded gives null.
	 */
	private Bitmap getScaledBitmapFromUri3(Uri selectedImage) {
		File bf = new File(selectedImage.getPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = null;

		BitmapFactory.decodeFile(bf.getAbsolutePath(), options);
		int MAX_SIZE = 2048;
		int height = options.outHeight;
		int width = options.outWidth;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
        int r1 = width / MAX_SIZE;
        int r2 = height / MAX_SIZE;
        if (r1 > 1 || r2 > 1) {
            o2.inSampleSize = Math.max(r1, r2);
        }
		bitmap = BitmapFactory.decodeFile(bf.getAbsolutePath(), o2);
		return bitmap;
	}

	/**
	 * Last decoding attempt, at full size through MediaStore; any exception is printed and gives
	 * null.
	 */
	private Bitmap getScaledBitmapFromUri4(Uri selectedImage) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), selectedImage);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * AXIS_TILT is 0 for an upright pen and π/2 for a flat one. phi rescales π/2 minus the tilt to
	 * 1 upright and 0 flat, and the result is phi - (1 - phi) × 0.35 clamped to 0.35..1: a tilt of
	 * π/4 gives 0.5 - 0.175 = 0.325, raised to 0.35. Non-stylus input, or a first pointer whose id
	 * is not 0, returns -1.
	 */
	private float getTilt(MotionEvent e) {
		if (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && e.getPointerCount() >= 1) {
			
			if (e.getPointerId(0) == 0) {
				float phi = (float) (Math.PI / 2 - e.getAxisValue(MotionEvent.AXIS_TILT, 0));
				phi /= Math.PI / 2;
				
				float b = 1 - phi;
				
				float a = 0.35f;
				
				return Math.max(a, Math.min(1, phi - b * a));
			}
			else {
				// invalid tilt
				return -1;
			}
		}
		
		return -1;
	}
	
	// appends "_1", "_2", ... to the tool name until no preset file with that name exists
	private String getUniqueToolNameForToolId(int toolId, boolean makeUnique) {
		String toolName = AppGlobals.getToolLabel(toolId, mContext);
		if (makeUnique) {
			String candidate = toolName;
			int suffix = 1;
			// Existence is checked in the preset folder of AppGlobals.firstToolId. If "Brush" and
			// "Brush_1" exist, the result is "Brush_2".
			while (new File(MainActivity.getToolPresetsFolder() + AppGlobals.toolName(AppGlobals.firstToolId) + "/" + candidate + ".prs").exists()) {
				candidate = toolName + "_" + suffix;
				suffix++;
			}
			toolName = candidate;
		}
		return toolName;
	}
	
	private void hidePopUpTemporarily() {
		popupTemporarilyHidden = true;
		
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0);
		anim.setFillAfter(true);
		anim.setDuration(300);
		popup_container_wrap.startAnimation(anim);
	}
	
	// check if these global coordinates intersect with any of the UI elements that are currently visible
	private void hideUIElementsAtThisPoints(float globalCoordsX, float globalCoordsY) {
		
		// hide the references:
		refsCanvas.selectRefsAt(globalCoordsX, globalCoordsY);
		
		// hide the tool pod:
		toolPod.fadeOutAt(globalCoordsX, globalCoordsY);
		
		// hide the colour pod:
		colourPod.maybeHide(globalCoordsX, globalCoordsY);
		
		// hide the actionbar:
		if (topBarHeightPlusPadding <= 0) {
			// The bar height is measured once from the lit button image plus normal padding and
			// cached; 0 or less means it has not been measured yet.
			topBarHeightPlusPadding = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_button_lit).getHeight() + (int) getResources().getDimension(R.dimen.normal_padding);	
		}
		Point p = getDisplaySize();
		
		// The top bar slides away only when the stroke enters its band: within
		// topBarHeightPlusPadding of the top when the bar is at the top, or of the bottom
		// otherwise. With a 100 px band and the bar at the top, a point at y 80 hides it.
		if (!topBarTemporarilyHidden && isUIVisible) {
			if (AppGlobals.defaultEnabled && globalCoordsY < topBarHeightPlusPadding 
					|| !AppGlobals.defaultEnabled && globalCoordsY > p.y - topBarHeightPlusPadding) {
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, AppGlobals.defaultEnabled ? -topBarHeightPlusPadding : topBarHeightPlusPadding);  	
				anim.setDuration(200);
				anim.setInterpolator(new AccelerateInterpolator(1));
				anim.setFillAfter(true);
				fullLayout.findViewById(R.id.top_pods).startAnimation(anim);
				topBarTemporarilyHidden = true;
			}
		}
		
		// hide the popup:
		Rect popupRect = new Rect();	
		// Only a shown popup counts: a closed (GONE) one keeps its last bounds. The strict
		// comparisons mean points exactly on the edge do not hide it.
		if (isUIVisible && !popupTemporarilyHidden && popup_container_wrap.isShown() && popup_container_wrap.getGlobalVisibleRect(popupRect)) {
			if (globalCoordsX > popupRect.left && globalCoordsX < popupRect.right && 
					globalCoordsY > popupRect.top && globalCoordsY < popupRect.bottom) {
				hidePopUpTemporarily();			
			}
		}
		
	}
	
	/**
	 * Looks up the pop-up views once; showPopUp1, positionPopup and closePopUp use these fields,
	 * so init5 calls this before any pop-up can open.
	 */
	private void initPopUp() {
		popup_container = (FrameLayout)fullLayout.findViewById(R.id.popup_container);
		popup_title = (TextView)fullLayout.findViewById(R.id.popup_title);
		popup_body = (LinearLayout)fullLayout.findViewById(R.id.popup_body);
		popup_container_wrap = (LinearLayout)fullLayout.findViewById(R.id.popup_container_wrap);
	}

	/**
	 * Rebuilds both reference lists from the engine. For each index below the count under int
	 * value 3 it allocates a bitmap of the stored size, lets the engine fill it, and scales it so
	 * its long side is at most ReferenceImage.maxSize. Stored sizes with a zero dimension are
	 * skipped.
	 */
	private void loadRefImagesFromProject() {
		refsCanvas.clearRefs();		
		refsCollection.removeAll(refsCollection);
		
		ReferenceImage refImage;
		
		if (mActivityCallback!=null) {
			for (int i=0; i < mActivityCallback.getIntValue(3L); i++) {
				long[] dimensions = mActivityCallback.getReferenceSize(i);
				if (dimensions[0] > 0 && dimensions[1] > 0) {
					
					Bitmap image = Bitmap.createBitmap((int)dimensions[0], (int)dimensions[1], Bitmap.Config.ARGB_8888);
					mActivityCallback.getReferenceBitmap(image, i);
					if (image != null) {
						float[] refdata = null;
						refdata = mActivityCallback.getReferenceData(i);
							
						float scaleFactorForMaxSize = 1.0f;
						if (image.getWidth() > ReferenceImage.maxSize || image.getHeight() > ReferenceImage.maxSize) {
							scaleFactorForMaxSize = image.getWidth() > image.getHeight() ? (float) ReferenceImage.maxSize / image.getWidth() : (float) ReferenceImage.maxSize / image.getHeight();
							image = Bitmap.createScaledBitmap(image, (int)(image.getWidth() * scaleFactorForMaxSize), (int)(image.getHeight() * scaleFactorForMaxSize), true);
						}
						
						float[] newrefdata = null;
						if (refdata[0] <= 0) {
							newrefdata =  getNewRefPos(image.getWidth(), image.getHeight());;
							Point newRefDisp = getDisplaySize();
							newrefdata[3] /= newRefDisp.x;
							newrefdata[4] /= newRefDisp.y;
						}
						else {
							newrefdata = refdata;
						}
						
						// gameScale is the stored width times the downscale factor, divided by the
						// downscaled width: a 2000 px image halved to 1000 px with a stored width
						// of 600 gives 600 × 0.5 / 1000 = 0.3, raised to 0.4 below. Slots 3 and 4
						// are the centre as fractions of the display, so the left edge is centre ×
						// width minus half the scaled width.
						float gameScale = newrefdata[0] * scaleFactorForMaxSize / image.getWidth();
						
						Point disp = getDisplaySize();
						int screenWidth = disp.x;
						int screenHeight = disp.y;
						
						refImage = new ReferenceImage(image, 1.0f, (int)(newrefdata[3] * screenWidth - image.getWidth() * gameScale / 2.0f), (int)(newrefdata[4] * screenHeight - image.getHeight() * gameScale / 2.0f), (float) Math.max(.4, gameScale), newrefdata[2], refsCanvas.getRefCount());
						
						refsCanvas.addRef(refImage);
						refsCollection.add(refImage);
						
						image = null;
					}
					
				}
			}			
		}
		
		// Posted because this method can run on a background thread, as it does from
		// LoadPaintingTask; the views are invalidated and the list resized on the UI thread.
		post(new Runnable() {
		@Override
		public void run() {
			refsCanvas.invalidate();
			refsCanvasContainer.invalidate();
			setRefsListHeight();
			}
		});

	}
	
	private void loadTraceImageFromProject() {
		if (tracingManager.isTracingAvailable()) {
			tracingManager.updateTraceImage();
		} 
	}
	
	private void loadTracingPreviewFromProject() {
		createTracePopUp();
	}
	
	/**
	 * Appends the held points of the current touch to the main queue in order and counts them as
	 * moves. Clearing the temporary list makes a second call a no-op, which matters on release,
	 * where the SINGLE_DOWN case falls through into SINGLE_MOVE and both call this method.
	 */
	private void moveTempEventsToBuffer() {
		if (tmpInputBuffer!=null) {
			for (float[] tmpEvent : tmpInputBuffer) {
				inputBuffer.add(tmpEvent);
				moveCount++;
			}
			
			//clear temp buffer to avoid repetition in the next sample
			tmpInputBuffer.clear();
		}
		else {
			//create new for the next stroke:
			tmpInputBuffer = new ArrayList<float[]>();
		}
	}

	private void onClickBasic(View v) {
		onClick(v);
	}
	
	/**
	 * Takes the oldest record, pads short ones to seven values and hands it on. Once the gallery
	 * is listed, the record goes through StrokeEventTask on the one-thread pool and an up record
	 * sets pauseProcessingTmp, which makes later onHeartBeat calls return until the task's
	 * onPostExecute clears it; before that, the record goes straight to onInput and an up finishes
	 * the stroke here.
	 */
	private void processEvent() {
		if (inputBuffer.size() > 0) {
		
			float event[] = inputBuffer.get(0);
			
			if (event.length < 7) {
				// Short events are padded to seven values, with -1 in the unused slots and 0 for the eraser flag.
				float floats[] = new float[7];
				floats[0] = event[0];
				floats[1] = event[1];
				floats[2] = event[2];
				floats[3] = event[3];
				floats[4] = event.length < 5 ? -1 : event[4];
				floats[5] = event.length < 6 ? -1 : event[5];
				floats[6] = 0;
				event = floats;
			}
			
			// 0 = down, 1 = up
			if (event[0] == 0) {
				dontProcessGestures = true;
				strokeCount++;
			}
			if (galleryLoaded) {
				if (event[0]==1) {
					// showBusyForTool is true only for tool id 4921, the id onToolSelect assigns
					// for the fill buttons, so only that tool shows the busy icon when the stroke
					// ends.
					if (showBusyForTool(AppGlobals.firstToolId)) {
						showBusy(0);
					}
				}
				if (event[0]==0) {
					startTime = new Date().getTime();
				}
				StrokeEventTask task = new StrokeEventTask(event);
				task.executeOnExecutor(mThreadPool);
				
				if (event[0] == 1) {
					pauseProcessingTmp = true;
				}
			}
			else {
				
				PointF coords = getGlobalCoords(event[1], event[2], true);

				mActivityCallback.onInput((int) event[0], coords.x, coords.y, event[3], event[4], event[5], event[6]);
				
				if (event[0] == 1) {
					finishStroke();
					pauseProcessingTmp = false;
				}
			}
			inputBuffer.remove(0);
		}
	}
	
	/**
	 * Uses the same dirty test as isProjectDirty. Item 0 saves with NEWPAINTING as the post-save
	 * action, item 1 opens the new painting screen without saving, and Cancel does nothing.
	 */
	private void promptToSaveThenCreateNewPainging() {
		
		if (mActivityCallback.getBool(5L, false) || AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false)) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
			builder.setItems(MainView.this.getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	if (which == 0) {
						doSavePaintingTask(PostSaveAction.NEWPAINTING, null, "", true);
			        } else if (which == 1) {
			        	startNewPaintingActivity();
			        }
			    }
			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alert = builder.create();
			// The dialog is shown only while the activity is not finishing.
			if (mActivityCallback!=null && !mActivityCallback.isActivityFinishing()) {
				alert.show();
			}
	    	alert.setCanceledOnTouchOutside(true);
			
		}
		else {
			startNewPaintingActivity();
		}
	}
	
	/**
	 * Asks when there are unsaved changes or no paintings are listed yet. Item 0 saves and item 1
	 * skips saving, since SavePaintingTask with showDialog false saves nothing; either way the
	 * gallery opens afterwards, through SavePaintingTask once the gallery list is loaded and
	 * synchronously before that.
	 */
	private void promptToSaveThenOpenGallery() {
		AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
		mActivityCallback.getBool(5L, false);
		AppGlobals.paintings.size();
		mActivityCallback.getBool(5L, false);
		AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
	
		if (mActivityCallback.getBool(5L, false) || AppGlobals.paintings.size() == 0 || AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
			
			builder.setItems(MainView.this.getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	if (which < 2) {
						if (galleryLoaded) {
							boolean saveFlag = false;
							saveFlag = which == 0;
							doSavePaintingTask(PostSaveAction.OPENGALLERY, null, "", saveFlag);
						}
						else {
							boolean saveFlag = false;
							saveFlag = which == 0;
							
							saveAndOpenGalleryWithoutTask(saveFlag);
						}
			    	}
			    }
			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alert = builder.create();
			if (mActivityCallback!=null && !mActivityCallback.isActivityFinishing()) {
				alert.show();
			}
	    	alert.setCanceledOnTouchOutside(true);
		} else {
			if (galleryLoaded) {
				doSavePaintingTask(PostSaveAction.OPENGALLERY, null, "", false);
			}
			else {
				saveAndOpenGalleryWithoutTask(false);
			}
		}
	}
	
	/**
	 * Turns stylus hover with a button held into colour sampling. After the button has been down
	 * for 400 ms, tool 4909 (the id onToolSelect gives the sampler buttons) is selected and
	 * synthetic down and move events go through onTouch. A timer checks every 500 ms and releases
	 * the sample once no hover event has arrived for 800 ms.
	 */
	private void registerSPen() {
		canvasImageContainer.setOnHoverListener(new View.OnHoverListener() {
			boolean buttonDown = false;
			boolean sampling = false;
			long buttonDownTime = 0;
			int holdDelay = 400;
			long lastHoverTime = -1;
			
			Timer hoverTimer = new Timer();
			TimerTask hoverTask;
			// Ends a hover sample with an up through onTouch, then polls every 50 ms from a timer
			// thread until finishStroke has cleared dontProcessGestures before selecting the
			// user's tool again.
			void releaseHover(MotionEvent event) {
				if (buttonDown && sampling) {
					event.setAction(MotionEvent.ACTION_UP);
					onTouch(canvasImageContainer, event);
				
					Timer gestureTimer = new Timer();
					// Polls every 50 ms, after 20 ms, until the stroke has cleared
					// dontProcessGestures, then restores AppGlobals.firstToolId. This runs on the timer
					// thread.
					gestureTimer .schedule(new TimerTask() {
							
							@Override
							public void run() {
								AppGlobals.logMessage("TimerTask run");
								if (!dontProcessGestures) {
									AppGlobals.logDebug("TimerTask waitingForGesture == false");
									mActivityCallback.selectTool(AppGlobals.firstToolId);
									if (gestureTimer!=null) {
										gestureTimer.cancel();
										gestureTimer.purge();	
									}
								}
							}
							
						}, 20, 50);

				}
				
				sampling = false;
				
				buttonDown = false;
				// The hover timer is cancelled and dropped, so the next press creates a new one.
				if (hoverTimer!=null) {
					hoverTimer.cancel();
					hoverTimer.purge();
					hoverTimer = null;
				}
					
				if (hoverTask!=null) {
					hoverTask.cancel();
				}
			}
			
			@Override
			public boolean onHover(View v, final MotionEvent event) {
			
				// Either the stylus primary button or the secondary button counts as held.
				if (event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY || event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
					if (!buttonDown) {
						buttonDownTime = new Date().getTime();
						AppGlobals.logWarning("S Pen Button Down on Hover");
					}
					buttonDown = true;
					
					if (new Date().getTime() - buttonDownTime > holdDelay) {
						if (!sampling) {
							//enable sample tool
							mActivityCallback.selectTool(4909);
							
							event.setAction(MotionEvent.ACTION_DOWN);
							onTouch(canvasImageContainer, event);
							
							 hoverTimer= new Timer();
							hoverTask = new TimerTask() {
								@Override
								public void run() {
									if (new Date().getTime() - lastHoverTime > 800) {
										AppGlobals.logDebug("on Hover sampling UP ");
										releaseHover(event);
										cancel();
										if (hoverTimer!=null) {
											hoverTimer.cancel();	
										}
										if (hoverTask!=null) {
											hoverTask.cancel();
										}
									}
								}
							};
							hoverTimer.schedule(hoverTask, 0, 500);
						}
						
						sampling = true;
						
						lastHoverTime = new Date().getTime(); 
						
						event.setAction(MotionEvent.ACTION_MOVE);
						onTouch(canvasImageContainer, event);
					}
					
					
					//release sampling mode when hovering stops
					if ( event.getAction() == MotionEvent.ACTION_HOVER_EXIT ) {
						releaseHover(event);
					}
				}
				else {
					releaseHover(event);
				}
				
				// Entering or leaving hover resets the press, so a held button needs another 400
				// ms before sampling starts again.
				if ( event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_HOVER_ENTER ) {
					buttonDown = false;
					
					sampling = false;
				}
				
				return true;
			}
		});
	}

	/**
	 * Gives the painting a fresh default name, refits the canvas, refreshes the undo and redo
	 * buttons and rebuilds the references pop-up from the project.
	 */
	private void resetPainting() {
		setCurrentPaintingName(null);
		resetCanvasSizeAndPos(null);
		
		checkUndoRedo();				
		
		createReferencesPopUp();
		
	}
	
	/**
	 * Runs when a still down has been held for 400 ms. It samples at the last held point, marks
	 * the stroke as a temporary sample so finishStroke restores the tool, and switches to
	 * SINGLE_MOVE so later moves keep sampling. With no held point, the sample position is -1, -1.
	 */
	private void sampleStroke() {
		float lastMovedX = -1;
		float lastMovedY = -1;
		if (tmpInputBuffer!=null && tmpInputBuffer.size()>=1) {
			float probe[] = tmpInputBuffer.get(tmpInputBuffer.size()-1);
			lastMovedX = probe[1];
			lastMovedY = probe[2];			
		}
		
		if (lastDownEvent!=null) {	

			mActivityCallback.sampleAt(lastMovedX, lastMovedY);
			
			isTmpSampling = true;
			currentAction = SINGLE_MOVE;
			samplingPossible = true;
		}
		
		// if the last buffered event is a down event, add it again as a move event
		if (tmpInputBuffer!=null && tmpInputBuffer.size()>=1 && tmpInputBuffer.get(tmpInputBuffer.size()-1)[0] == 0) {
			// Copying the down as a move (action 2) gives the engine a move at the down position
			// when nothing else has been held.
			float downCopy[] = tmpInputBuffer.get(tmpInputBuffer.size()-1).clone();
			downCopy[0] = 2;
			tmpInputBuffer.add(downCopy);
		}
		
		moveTempEventsToBuffer();
	}
	
	private void saveAndOpenGalleryWithoutTask(boolean flag) {
		savePainting(flag);
		mActivityCallback.openGallery();
	}
	
	private void saveCurrentCanvasToFile() {
	}

	/**
	 * The tool id must be a key of SettingsManager.toolIconMap, since the looked-up value is
	 * unboxed.
	 */
	private void setToolPreview(int toolInd) {
		selectedToolImage.setImageResource(SettingsManager.toolIconMap.get(toolInd).intValue());
	}

	/**
	 * Changes the opacity of the list entries only; callers also call
	 * refsCanvas.setAllRefsVisibility so the canvas matches.
	 */
	private void setAllRefsVisible(boolean visible) {
		
		for(int i=0; i<refsCollection.size(); i++) {
			if(i<0 || i>=refsCollection.size())
				continue;
			
		   	ReferenceImage ri = refsCollection.get(i);
		   	
			ri.setOpacity(visible?1.0f:0.0f);
		}			
	}

	
	/**
	 * Swaps the normal preset buttons for the selection bar and back. OK starts disabled and is
	 * enabled by a long press; forceRefresh clears the selected positions.
	 */
	private void setPresetSeletionMode(boolean mode, boolean forceRefresh)
	{
		if(presetAdapter != null)
		{
			if(forceRefresh)
				presetAdapter.selectedPositions = new ArrayList<Integer>();
			
			presetAdapter.selectionMode = mode;
			presetsPopUp.findViewById(R.id.preset_buttons_layout).setVisibility(mode ? View.GONE : View.VISIBLE);
			presetsPopUp.findViewById(R.id.preset_selection_mode).setVisibility(mode ? View.VISIBLE : View.GONE);
			presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(false);
			presetAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Reads the current display rotation into firstStartRotation as degrees, loading
	 * AppGlobals.display first if it is still null; ROTATION_90 becomes 270 and ROTATION_270
	 * becomes 90.
	 */
	private void setStartRotation()
	{
		if(AppGlobals.display == null)
			AppGlobals.display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		firstStartRotation = AppGlobals.display.getRotation();
		
		// store the angle that compensates the display rotation
		if(firstStartRotation == Surface.ROTATION_0)
			firstStartRotation = 0;
		else if(firstStartRotation == Surface.ROTATION_180)
			firstStartRotation = 180;
		else if(firstStartRotation == Surface.ROTATION_90)
			firstStartRotation = 270;
		else if(firstStartRotation == Surface.ROTATION_270)
			firstStartRotation = 90;
		else
			firstStartRotation = 0;
	}
	
	private void setTouch()
	{
		fullLayout.findViewById(R.id.canvasImageContainer).setOnTouchListener(this);
	}	

	/**
	 * Renders the painting twice through the engine: at full canvas size as <name>.png in the
	 * large previews folder, and scaled so its longer side is GalleryActivity.PREVIEW_SIZE as
	 * <name>_preview.png. If PREVIEW_SIZE were 300, a 3000 × 2000 render would give 300 × 200.
	 * Each file is reported through onFileSaved; any exception is only printed.
	 */
	private void saveLargePreview()
	{
		if(mActivityCallback == null)
			return;

		try
		{
			// LARGE preview of painting
			long[] values = mActivityCallback.getCanvasSize();
			long canvasWidth = values[0];
			long canvasHeight = values[1];
			if(canvasWidth > 0 && canvasHeight > 0)
			{
				Bitmap largeBm = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
				values = mActivityCallback.renderToBitmap(largeBm, AppGlobals.currentFile.getAbsolutePath(), -1, -1);
				
				if(values[0] == -1 || values[1] == -1)
					AppGlobals.logDebug("Could not save LARGE Preview");
				else
				{
					String fileName = MainActivity.getPreviewsFolder(false) + File.separator  
							  + PreviewFile.subfolderOf(AppGlobals.currentFile) + File.separator + AppGlobals.getCurrentFileBaseName() + ".png";
					
					
			        File myfParent = new File(fileName);
			        String s;
			        s = myfParent.getParent();
			        if(s != null)
			        {
			            if(!new File(s).exists()) 
			            	new File(s).mkdirs();
			            
				        FileOutputStream f = new FileOutputStream(fileName);
					    largeBm.compress(CompressFormat.PNG, 90, f);
					
						mActivityCallback.onFileSaved(fileName);
						
					    f.close();
			        }
				}
			
				// SMALL preview of painting
				float ratio = 1.0f;
				// The small size uses the width and height returned by the full render.
				if(values[0] > values[1])
					ratio = (float) GalleryActivity.PREVIEW_SIZE/(float)values[0];
				else
					ratio = (float) GalleryActivity.PREVIEW_SIZE/(float)values[1];
				
				int pwidth = (int) (ratio * (float)values[0]);
				int pheight = (int) (ratio * (float)values[1]);
				
				if(pwidth > 0 && pheight > 0)
				{
					Bitmap smallbm = Bitmap.createBitmap(pwidth, pheight, Bitmap.Config.ARGB_8888);
					values = mActivityCallback.renderToBitmap(smallbm, AppGlobals.currentFile.getAbsolutePath(), GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE);
					
					if(smallbm != null && values[0] > 0 && values[1] > 0)
					{
						File file = new File(MainActivity.getPreviewsFolder(true) + File.separator  
											  + PreviewFile.subfolderOf(AppGlobals.currentFile) + File.separator + AppGlobals.getCurrentFileBaseName() + "_preview.png");

						String fileName = file.getAbsolutePath();
						
				        File myfParent = new File(fileName);
				        String s;
				        s = myfParent.getParent();
				        
				        if(s != null)
				        {
				            if(!new File(s).exists()) 
				            	new File(s).mkdirs();
				            
					        FileOutputStream f1 = new FileOutputStream(fileName);
						    smallbm.compress(CompressFormat.PNG, 90, f1);

							mActivityCallback.onFileSaved(fileName);
							
				            AppGlobals.removeCachedBitmap(fileName);
							
						    f1.close();
				        }
					}
					else
						AppGlobals.logDebug("Could not save SMALL Preview");					
				}
			}
		} catch (Exception e)	{
			 e.printStackTrace();
		}
	}
	
	/**
	 * With isActive, saves through the engine into the internal file, points currentFile at it and
	 * copies the internal file to the user's file; the internal files are deleted only when that
	 * copy succeeds. The preferences are written, and the dirty flag cleared, whether or not a
	 * save ran.
	 */
	private void savePainting(boolean isActive)
	{
		if(isActive)
		{
			ensurePaintingHasName();
			
			if(mActivityCallback.saveFile(1, AppGlobals.getCurrentFileName()))
			{	
				setCurrentPaintingName(AppGlobals.currentFile);
				
				if(AppGlobals.copyFile(new File(AppGlobals.defaultPaintingsDir + AppGlobals.getCurrentFileName()), AppGlobals.currentFile))
				{
					deleteInternalPaintingFiles();
					mActivityCallback.notifyPaintingSaved(3);
				}
				else if(mActivityCallback != null)
					mActivityCallback.showMessage(R.string.could_not_save);
			}
			else
				Toast.makeText(mContext, (String) mContext.getText(R.string.could_not_save)  + " " + AppGlobals.getCurrentFileBaseName(), Toast.LENGTH_LONG).show();
		}
			
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		editor.putString("CURRENT_PAINTING_NAME", AppGlobals.getCurrentFileName());
		editor.putString("CURRENT_PAINTING_SUBFOLDER", PreviewFile.subfolderOf(AppGlobals.currentFile));
		editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
		AppGlobals.logDebug("=========5=======CURRENT_PAINTING_DIRTY false");
		editor.commit();
	}

	/**
	 * A null file gets a new unique name in the paintings folder. The save always runs with
	 * showDialog set.
	 */
	private void savePaintingTo(File file)
	{
		if(file == null)
			file = new File(AppGlobals.paintingsDir + AppGlobals.newPaintingName(mContext));

		doSavePaintingTask(PostSaveAction.NONE, file, "", true);
	}
	
	/**
	 * Suggests a name by raising the trailing number of the current name. The number is parsed and
	 * re-added without padding, so Sketch_004 becomes Sketch_5 if that file is free; a name
	 * without trailing digits gets _001. A non-empty suggestedTitle replaces the suggestion, which
	 * is how Rename returns here with the earlier text.
	 */
	private void savePaintingAs(String suggestedTitle)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.save_painting_as);
		
		LinearLayout frame = new LinearLayout(mContext);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		frame = (LinearLayout) inflater.inflate(R.layout.painting_name_check, frame, false);
		
		final EditText nameField = (EditText) frame.findViewById(R.id.paintingNameCheck);
		nameField.setSelectAllOnFocus(true);
		
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title));
		filters[1] = MainActivity.fileNameFilter;
		nameField.setFilters(filters); 		
		
		String tName = AppGlobals.getCurrentFileBaseName();
		if(tName.length() > 4 && tName.substring(tName.length()-4, tName.length()).compareToIgnoreCase(".ptg") == 0)
			tName = tName.substring(0, tName.length() - 4);
		
		int larg = tName.length();
		
		// find where the trailing number of the name starts
		int c = 0;
		for(c=larg-1; c>=0; c--)
		{
			char tC = tName.charAt(c);
			if(tC < '0' || tC > '9')
				break;
		}
			
		// c is larg - 1 when the last character is not a digit; for an empty name the loop does
		// not run and c is -1, which matches as well.
		if(c == larg-1)
		{
			tName = tName + "_001";
		}
		else
		{
			String endNumber = tName.substring(c+1, tName.length());
			String baseName = tName.substring(0, c+1);
				
			try
			{
				int num = Integer.parseInt(endNumber);
				
				// Counts up until a free name is found: with Sketch_5 and Sketch_6 taken,
				// Sketch_004 yields Sketch_7.
				for(int tNum = num+1; ;tNum++)
				{
					File tfile = new File(AppGlobals.paintingsDir + baseName + tNum + ".ptg");
					if(!tfile.exists())
					{
						tName = baseName + tNum;
						break;
					}
				}
			}
			catch(NumberFormatException nfe)
			{
				AppGlobals.logDebug("Couldnt convert number here");
				tName = tName + "_001";
			}
		}
		
		nameField.setText(((suggestedTitle.compareTo("") == 0)?tName:suggestedTitle));
		nameField.setGravity(Gravity.CENTER);
		
		builder.setView(frame);

		// Add the buttons
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String title = nameField.getText().toString().trim();
				
				// Trims two characters at a time until the encoded byte length fits the limit;
				// multi-byte characters make the byte length larger than the character count.
				if(title.getBytes().length > getResources().getInteger(R.integer.max_length_title))
				{
					boolean cont = false;
					while(!cont)
					{
						title = title.substring(0, title.length()-2);
						if(title.getBytes().length <= getResources().getInteger(R.integer.max_length_title))
							cont = true;
					}
				}
				
				final String titleFinal = title;

				// A name that already exists in the current subfolder, or an empty name, opens the
				// rename-or-overwrite dialog. An empty name can only be renamed, since Overwrite
				// does nothing for it.
				boolean duplicateReference = (new File(AppGlobals.paintingsDir + PreviewFile.subfolderOf(AppGlobals.currentFile) + title + ".ptg")).exists() || (title.compareTo("") == 0);
				final String title1 = title + ".ptg";
				
				if(duplicateReference)
				{
					AlertDialog.Builder duplicateReferenceBuilder = new AlertDialog.Builder(mContext);
					duplicateReferenceBuilder.setTitle(R.string.save_painting_as);
					duplicateReferenceBuilder.setMessage(R.string.duplicate_item_message);
					duplicateReferenceBuilder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener()
					{
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	savePaintingAs(titleFinal);
	                    }
	                });

					duplicateReferenceBuilder.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener()
					{
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	if(titleFinal.compareTo("") != 0)
	                    	{
							    SharedPreferences.Editor editor = AppGlobals.prefs.edit();
				                // FIRST_TIME_SAVE_DONE is set before the save so
				                // doSavePaintingTask skips its own first-save dialog for this
				                // file.
				                editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
				                editor.commit();
				                
		                		AppGlobals.logDebug("do save painting: " + titleFinal);
	                        	savePaintingTo(new File(AppGlobals.paintingsDir + PreviewFile.subfolderOf(AppGlobals.currentFile) + title1));
	                    	}
	                    }
					});

					AlertDialog tempDialog = duplicateReferenceBuilder.create();
					tempDialog.setCanceledOnTouchOutside(true);
					
					if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
						tempDialog.show();
				}
				else
				{		        	
					savePaintingTo(new File(AppGlobals.paintingsDir + PreviewFile.subfolderOf(AppGlobals.currentFile) + title1));
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		  final AlertDialog dialog = builder.create();
		  
		  // Enter in the name field hides the keyboard and presses OK.
		  nameField.setOnKeyListener(new OnKeyListener(){
			  @Override
			  public boolean onKey(View v, int keyCode, KeyEvent event){
			     String nName = nameField.getText().toString().trim();
			       
			     AppGlobals.logDebug("String char length: " + nName.getBytes().length);
			     AppGlobals.logDebug("String String length: " + nName.length());

			     if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
			     {
			        InputMethodManager keyboard = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			        keyboard.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			        
			        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			       return true;
			     }

			     return false;
			  }
			});
		  
		  dialog.setCanceledOnTouchOutside(true);
		
		// Dialogs are shown only while the activity is not finishing.
		if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
			dialog.show();
		dialog.getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		closePopUp(false, false);
	}
	
	/**
	 * Share type 0 sends the painting file, 1 a JPEG and 2 a PNG rendered from it at full canvas
	 * size; the JPEG is drawn over white first because the format has no alpha. An exception
	 * during rendering is printed and doShare set to true, so sharePaintingFile still runs with
	 * the path set by then. Type 0 with unsaved changes asks to save first and shares later from
	 * SavePaintingAndShareTask.
	 */
	private void shareFile(int shareType)
	{
		boolean doShare = true;
		
		String fName = AppGlobals.getCurrentFileName();
		
	    if(!AppGlobals.currentFile.exists())
	    	return;
		
        String fileName = AppGlobals.currentFile.getAbsolutePath();
     	
     	File file  = new File(fileName);
     	
     	if(new File(fileName).exists())
     	{
     		if(shareType == 1 || shareType == 2) // jpg or png
     		{
     			try
     			{
    	  			long[] values = mActivityCallback.getCanvasSize();
   					long canvasWidth = values[0];
   					long canvasHeight = values[1];
					
	    			if(canvasWidth > 0 && canvasHeight > 0)
	    			{
		  				Bitmap bm = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
		  				values = mActivityCallback.renderToBitmap(bm, fileName, -1, -1);
		  				
	  					// render jpg with white background
		  				if(shareType == 1)
		  				{
			  				Bitmap bitmapWhiteBM = bm;
			  				bitmapWhiteBM = Bitmap.createBitmap(bitmapWhiteBM.getWidth(),bitmapWhiteBM.getHeight(), Bitmap.Config.ARGB_8888);
			  				bitmapWhiteBM.eraseColor(Color.WHITE);
			  				Bitmap newBit = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
			  				Canvas canvas = new Canvas(newBit);  
		  				
			  				canvas.drawBitmap(bitmapWhiteBM, new Matrix(), null);  
			  				canvas.drawBitmap(bm, new Matrix(), null);
			  				bm = newBit;
		  				}
		  				
		  			if(bm != null && bm.getWidth() > 0 && bm.getHeight() > 0)
		  			{	  				
		  				String filename = AppGlobals.getSharedExportPath(fName, shareType == 1);
		  				
		  				fileName = filename;
		  								  				
		  				FileOutputStream f = new FileOutputStream(filename);
		  				
		  				AppGlobals.logWarning("Filename :" + filename);
		  				
		  				if(shareType == 2)
		  					doShare = bm.compress(CompressFormat.PNG, 90, f);
		  				else
		  					doShare = bm.compress(CompressFormat.JPEG, 90, f);
		  				
		  				try
		  				{
							if(mActivityCallback != null)
								mActivityCallback.onFileSaved(filename);
			  				
			  				f.close();
			  				
			  				file = new File(filename);
		  				}
		  				catch(Exception e)
		  				{
		  					e.printStackTrace();
		  				}
		  			}
		  			else
		  				doShare = true;
    			}
    			else
    				doShare = true;
     			}
     			catch(Exception e)
     			{
     				doShare = true;
     				e.printStackTrace();}
     		}
     		else if(shareType == 0)
     		{

     			File file2 = new File(AppGlobals.defaultPaintingsDir + fName);
     			
     			AppGlobals.logDebug("int: " + file2.lastModified() + ", ext: " + file.lastModified());
     			
     			// Same unsaved-changes test as the gallery prompt, including an empty gallery
     			// list.
     			if( mActivityCallback.getBool( 5, false) || AppGlobals.paintings.size() <= 0 || AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false))
     			{
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					
	                builder.setTitle(getResources().getStringArray(R.array.gallery_export_share)[0]);
	                builder.setMessage(R.string.save_painting_message);

	                final File fileToShare = file;
	                final String pathToShare = fileName;
	                
	                builder.setPositiveButton(R.string.save_painting, new DialogInterface.OnClickListener() {
	  					public void onClick(DialogInterface dialog, int which) {

	                		AppGlobals.logDebug("-----------shareFile: " + fileToShare + " / " + pathToShare);
	  						// The task shares the file from the paintings folder under the current
	  						// name once its save has been started.
	  						SavePaintingAndShareTask task = new SavePaintingAndShareTask();
	  						String path = AppGlobals.paintingsDir + fName;
	  						task.file = new File(path);
	  						task.path = path;
	  						task.execute();
	  					}
	  				});

	  				builder.setNegativeButton(R.string.cancel, null);
	  				
	  				AlertDialog dialog1 = builder.create();
	
	  				if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
	  					dialog1.show();
	
	  				dialog1.setCanceledOnTouchOutside(true);
	  				
	  				doShare = false;
     			}
     		}
     	}
     	else
     		doShare = false;
		
		if(doShare)
			sharePaintingFile(shareType, file, fileName);
	}
	
	/**
	 * Builds one level of the share menu: 0 lists the export kinds and reopens this method with 1
	 * or 2, 1 saves an image into pictures through shareToPictures, and 2 shares through shareFile
	 * with the chosen item as share type. Any other type returns without a dialog.
	 */
	private void sharePainting(int shareType, boolean third)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);

		alertBuilder.setTitle(R.string.share);
		AlertDialog dialog;
		
		switch(shareType)
		{
			case 0: //top level
				alertBuilder.setTitle(R.string.share);
		
				alertBuilder.setItems(getResources().getStringArray(R.array.gallery_export), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	switch(which)
				    	{
				    		case 0:
				    			sharePainting(1, true);
				    			break;
			    			case 1:
				    			sharePainting(2, true);
				    			break;
				    	}
				    }});
				
				alertBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertBuilder.create();
				
				if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
					dialog.show();
				break;
			case 1:
				alertBuilder.setTitle(R.string.share);
				 
				alertBuilder.setItems(getResources().getStringArray(R.array.gallery_export_picture), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	shareToPictures(which);
				    }
				});

				alertBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertBuilder.create();
				
				if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
					dialog.show();
				break;
			case 2:
				alertBuilder.setItems(getResources().getStringArray(R.array.gallery_export_share), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	shareFile(which);
				    }});
				alertBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertBuilder.create();

				if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
					dialog.show();
				break;
			default:
				return;
		}
		
		dialog.setCanceledOnTouchOutside(true);
		
	}	

	/**
	 * Shown after five finger touches in stylus-only mode. Disable writes PEN_MODE false and
	 * clears AppGlobals.verbose; with the check box ticked, either button also stores
	 * SHOW_STYLUS_WARNING false so the warning stops.
	 */
	private void showStylusOnlyWarning() {

		if (AppGlobals.prefs.getBoolean("SHOW_STYLUS_WARNING", true)){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.stylus_only_mode);
			LayoutInflater factory = LayoutInflater.from(this.mContext);
			final LinearLayout layout = (LinearLayout) factory.inflate(
					R.layout.message_with_check,
					new LinearLayout(this.mContext), false);

			final CheckBox dontShowAgain = layout.findViewById(R.id.dont_show_again);

			builder.setView(layout);


			builder.setPositiveButton(R.string.disable,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppGlobals.verbose = false;
							SharedPreferences.Editor editor = AppGlobals.prefs
									.edit();
							editor.putBoolean("PEN_MODE", AppGlobals.verbose);

							if (dontShowAgain.isChecked())
								editor.putBoolean("SHOW_STYLUS_WARNING", false);

							editor.commit();

						}

					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dontShowAgain.isChecked()) {
								SharedPreferences.Editor editor = AppGlobals.prefs
										.edit();
								editor.putBoolean("SHOW_STYLUS_WARNING", false);
								editor.commit();
							}

						}

					});

			final AlertDialog dialog = builder.create();
			if (this.mActivityCallback != null && mActivityCallback.isActivityFinishing() == false)
				dialog.show();
			dialog.setCanceledOnTouchOutside(true);
		}

	}

	/**
	 * Activates a preset off the UI thread between showing and hiding the busy icon. The pop-up
	 * closes first, and the settings pop-up is rebuilt afterwards whether or not activation
	 * succeeded.
	 */
	class PresetLoadTask extends AsyncTask<String, Void, Boolean> {

		@Override
	    protected void onPreExecute() {
	        showBusy(0);
	        closePopUp(false, false);
	    }

		@Override
		protected Boolean doInBackground(String... arg0) {
			return activateThisPreset(arg0[0]);

		}

		@Override
	    protected void onPostExecute(Boolean result) {
			settingsManager.updatePresetPreview();
			updateSettingsPopUp();
	        showBusy(2);
	    }
	}


	/**
	 * Opens the intro only while FIRST_TIME_OPEN is still true; showIntro clears it, so the intro
	 * appears once.
	 */
	private void showGalaxyWelcomeAndIntro() {
		if (AppGlobals.prefs.getBoolean("FIRST_TIME_OPEN", true)) {
			showIntro();
		}
	}

	private void showIntro() {
		mContext.startActivity(new Intent(mContext, IntroPagerActivity.class));
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		editor.putBoolean("FIRST_TIME_OPEN", false);
		editor.commit();
	}

	private void showEULA() {
	}

	/**
	 * Opens the name dialog for a new preset. The new-preset and menu buttons stay disabled until
	 * a posted runnable enables them again after setup. Canvas touches are ignored until
	 * finishCreatingNewPreset runs from OK, Cancel or a cancel of the dialog. A null icon shows an
	 * image from toolIconMap; otherwise the captured canvas square is shown.
	 */
	final void showNewPresetPopUp(final Bitmap icon, final Boolean fadeRefs) {

		presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(false);
		presetsPopUp.findViewById(R.id.presets_menu).setEnabled(false);

		closePopUp(true, false);

		dontProcessTouches = true;
		if (fadeRefs)
			fadeRefs(true);

		fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(View.INVISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.new_preset);
		LayoutInflater factory = LayoutInflater.from(this.mContext);
		final View newPresetView = factory.inflate(
				R.layout.new_preset_popup, new LinearLayout(this.mContext),
				false);

		builder.setView(newPresetView);
		final ImageView newPresetCheckUnique = newPresetView.findViewById(R.id.checkUnique);
		newPresetCheckUnique.setVisibility(View.GONE);

		final EditText input = newPresetView.findViewById(R.id.new_preset_name);
		input.setText(newPresetTmpName.compareTo("") == 0 ? getUniqueToolNameForToolId(
				AppGlobals.firstToolId, true)
				: newPresetTmpName);

		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(50);
		filters[1] = MainActivity.fileNameFilter;
		input.setFilters(filters);

		final ImageView newPresetPreview = newPresetView.findViewById(R.id.new_preset_preview);
		if (icon == null)
			newPresetPreview.setImageResource(SettingsManager.toolIconMap
					.get(SettingsManager.toolIconMap.get(AppGlobals.firstToolId)));
		else {
			newPresetPreview.setImageBitmap(icon);
		}

		final TextView tv = (TextView) newPresetView.findViewById(R.id.new_preset_name_title);
		String name = getResources().getString(R.string.name) + ":";
		tv.setText(name);

		builder.setPositiveButton(R.string.ok,
				new NewPresetConfirmListener(this, input, newPresetPreview));

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishCreatingNewPreset();
					}
				});

		final AlertDialog dialog = builder.create();

		newPresetView.findViewById(R.id.new_preset_preview_layout).setOnClickListener(
				new PreviewClickListener(this, newPresetPreview, dialog, input));

		currentAction = IDLE;

		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0);

					Button bts = dialog
							.getButton(AlertDialog.BUTTON_POSITIVE);
					bts.performClick();

					return true;
				}
				return false;
			}
		});
		if (this.mActivityCallback != null && this.mActivityCallback.isActivityFinishing() == false)
			dialog.show();
		dialog.setCanceledOnTouchOutside(true);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				finishCreatingNewPreset();

			}

		});
		// The keyboard opens with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


		post(new Runnable() {
			public void run() {
				presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(true);
				presetsPopUp.findViewById(R.id.presets_menu).setEnabled(true);
			}
		});

	}

	/**
	 * Fills the pop-up body for the pressed top bar button and records it as open, but leaves all
	 * three containers INVISIBLE; positionPopup, posted by showPopUp, makes them visible once
	 * sizes are known. If the body is missing, the full layout is inflated again to find it.
	 */
	private void showPopUp1(View view) {
		if (popup_body == null) {
			if (fullLayout == null) {
				if (mContext == null)
					return;
				LayoutInflater factory = LayoutInflater.from(mContext);
				fullLayout = (FrameLayout) factory.inflate(R.layout.full_layout,
						new LinearLayout(mContext), false);
			}
			popup_body = (LinearLayout) fullLayout.findViewById(R.id.popup_body);
		}
		if (popup_body == null)
			return;

		popup_body.removeAllViews();
		disableAllTopBarButtons();
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		popup_container_wrap.setPadding(0, 0, 0, 0);
		popup_container_wrap.setClickable(true);

		switch (view.getId()) {
		case R.id.ic_layers:
			layersManager.reloadLayers(true);
			popup_body.addView(layersManager.layersPanel);
			popup_title.setText(R.string.layers);
			break;
		case R.id.ic_refs:
			if (refTracePopUp == null)
				createReferencesPopUp();
			if (refTracePopUp == null)
				break;
			((LinearLayout) refTracePopUp.findViewById(R.id.trace_content_placeholder)).removeAllViews();
			// The new-trace prompt shows only while no tracing image exists; otherwise the tracing
			// layout is moved into this pop-up's placeholder.
			if (!tracingManager.isTracingAvailable()) {
				refTracePopUp.findViewById(R.id.trace_popup_new).setVisibility(View.VISIBLE);
			} else {
				refTracePopUp.findViewById(R.id.trace_popup_new).setVisibility(View.GONE);
				// The tracing view may still be attached to an old placeholder
				ViewGroup parent = (ViewGroup) tracingManager.getTraceLayout().getParent();
				if (parent != null)
					parent.removeView(tracingManager.getTraceLayout());
				((LinearLayout) refTracePopUp.findViewById(R.id.trace_content_placeholder))
						.addView(tracingManager.getTraceLayout());
			}
			popup_title.setText(R.string.tracing);
			checkRefNewButton();
			refTracePopUp.findViewById(R.id.trace_popup_title_small)
					.setVisibility(MainActivity.smallScreen ? 0 : 8);
			((ScrollView) refTracePopUp.findViewById(R.id.ref_trace_scrollview)).smoothScrollTo(0, 0);
			popup_body.addView(refTracePopUp);
			popup_title.setText(R.string.tracing);
			break;
		case R.id.ic_samples:
			popup_body.addView(colourPopUp);
			popup_title.setText(R.string.color_samples);
			// On displays taller than 500 dp, the compact samples pop-up gets 250 dp of bottom
			// padding and its wrapper stops taking clicks, so taps below the pop-up are not
			// consumed by it.
			if (AppGlobals.compactSamplesPopup) {
				float displayHeight = getDisplaySize().y;
				float uiScale = MainActivity.uiScale;
				if (displayHeight > 500.0f * uiScale) {
					popup_container_wrap.setPadding(0, 0, 0, (int) (uiScale * 250.0f));
					popup_container_wrap.setClickable(false);
				}
			}
			break;
		case R.id.ic_settings:
			popup_body.addView(settingsManager.settingsView);
			popup_title.setText(R.string.tool_settings);
			break;
		case R.id.ic_system:
			popup_body.addView(menuPopUp);
			popup_title.setText(R.string.menu);
			break;
		default:
			break;
		}

		currentlyOpenPopUpId = view.getId();
		popup_body.setVisibility(View.INVISIBLE);
		popup_container_wrap.setVisibility(View.INVISIBLE);
		popup_container.setVisibility(View.INVISIBLE);
		// On small screens, opening a pop-up hides the tool pod pop-up and collapses the colour
		// pod, except for the samples pop-up.
		if (MainActivity.smallScreen) {
			toolPod.hidePopup();
			if (view.getId() != R.id.ic_samples)
				colourPod.toggleOuter(true);
		}
	}

	/**
	 * Builds a PresetList over TOOL_PRESETS and wires its actions; selecting a preset loads it
	 * through PresetLoadTask. The menu button that onClick disabled is enabled again by a posted
	 * runnable.
	 */
	private void showPresetsPopup(View menuButton) {

		resources = new PresetList(mContext, "TOOL_PRESETS");
		resources.setCallback(new ActionListener() {

			@Override
			public void onPresetSelected(Object item) {
				if (item instanceof CanvasPreset)
					new PresetLoadTask().execute(((CanvasPreset)item).getFilePath());

			}
			@Override
			public void onRenamePreset(String oldName) {
				if (mActivityCallback != null)
					mActivityCallback.renamePreset(oldName);
			}

			@Override
			public void onExportPresets() {
				new PresetBackupTask().execute();
			}

			@Override
			public void onImportPresets() {
				if (mActivityCallback != null)
					mActivityCallback.importPresets();
			}

			@Override
			public void onNewPreset() {
				showNewPresetPopUp(null, true);
			}

		});
		if (menuButton != null) {
			post(new Runnable() {

				public void run() {
					menuButton.setClickable(true);
					menuButton.setEnabled(true);

				}

			});
		}
	}

	private boolean showBusyForTool(int technicalType) {
		boolean processingRequiredForTool = false;
		if (technicalType == 4921)
			processingRequiredForTool = true;
		return processingRequiredForTool;
	}

	/**
	 * Builds a send intent whose MIME type follows the file type. Painting files under
	 * AppGlobals.filesDir are copied to the share folder first, and the file is attached as a
	 * FileProvider URI. Files over 1,000,000 bytes get a size notice before the chooser; 2,345,678
	 * bytes is shown as 2.35MB.
	 */
	private void sharePaintingFile(final int fileType, File file, String filePath) {
		AppGlobals.logDebug("-----------sharePaintingFile 1");
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (fileType == 0)
			shareIntent.setType("file/ptg");
		else if (fileType == 1)
			shareIntent.setType("image/jpeg");
		else if (fileType == 2)
			shareIntent.setType("image/png");

		// Paintings in the internal folder are copied to the share folder first
		if (fileType == 0 && filePath.contains(AppGlobals.filesDir)) {
			String sharedPath = filePath.replace(AppGlobals.filesDir, MainActivity.getSharePath());
			File sharedFile = new File(sharedPath);
			if (AppGlobals.copyFile(file, sharedFile)) {
				filePath = sharedPath;
				file = sharedFile;
			}
		}
		AppGlobals.logDebug("-----------sharePaintingFile 2");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.app_name) + " "
						+ getResources().getString(R.string.painting) + ": "
						+ new File(filePath).getName());

		File shareFile = new File(filePath);
		if (!shareFile.exists())
			return;
		try {
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext,
					"com.elbevia.artrage.playstore", shareFile));
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		}
		AppGlobals.logDebug("-----------sharePaintingFile 3");

		if (file.exists() && file.length() > 1000000L) {
			AppGlobals.logDebug("-----------sharePaintingFile 4");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.share);
			builder.setMessage(getResources().getString(R.string.file_email_big) + "\n\n"
					+ getResources().getString(R.string.file_size) + ": "
					+ new DecimalFormat("###.##").format(file.length() / 1E06F) + "MB");
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								AppGlobals.logDebug("-----------sharePaintingFile 4a");
								mContext.startActivity(Intent.createChooser(shareIntent,
										getResources().getStringArray(R.array.gallery_export_share)[fileType]));
							} catch (ActivityNotFoundException e) {
								Toast.makeText(mContext, R.string.intent_not_found,
										Toast.LENGTH_LONG).show();
							} catch (Error e) {
								Toast.makeText(mContext,
										"Could not share the painting at this time. Please save your work, restart the app and try again.",
										Toast.LENGTH_LONG).show();
							}
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			if (mActivityCallback != null && mActivityCallback.isActivityFinishing() == false)
				builder.show();
		} else if (new File(filePath).exists()) {
			try {
				AppGlobals.logDebug("-----------sharePaintingFile 5: " + filePath);
				mActivityCallback.startShareIntent(shareIntent, fileType, filePath);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, R.string.intent_not_found,
						Toast.LENGTH_LONG).show();
			} catch (Error e) {
				Toast.makeText(mContext,
						"Could not share the painting at this time. Please save your work, restart the app and try again.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Format 0 writes a JPEG over white, any other format a PNG, to the export path. The toast
	 * reports success only when the output file exists afterwards.
	 */
	private void shareToPictures(int format) {
		String exportName = AppGlobals.getCurrentFileName();
		if (!AppGlobals.currentFile.exists())
			return;
		boolean saved = false;
		try {
			long[] canvasSize = mActivityCallback.getCanvasSize();
			if (canvasSize[0] > 0L && canvasSize[1] > 0L) {
				Bitmap bitmap = Bitmap.createBitmap((int) canvasSize[0], (int) canvasSize[1],
						Bitmap.Config.ARGB_8888);
				mActivityCallback.renderToBitmap(bitmap,
						AppGlobals.currentFile.getAbsolutePath(), -1L, -1L);
				// JPEG has no alpha, so the painting is drawn over white
				if (format == 0) {
					Bitmap background = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
							Bitmap.Config.ARGB_8888);
					background.eraseColor(-1);
					Bitmap merged = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
							bitmap.getConfig());
					Canvas canvas = new Canvas(merged);
					canvas.drawBitmap(background, new Matrix(), null);
					canvas.drawBitmap(bitmap, new Matrix(), null);
					bitmap = merged;
				}
				if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
					String outputPath = AppGlobals.getExportPath(exportName, format == 0);
					FileOutputStream stream = new FileOutputStream(outputPath);
					bitmap.compress(format == 0 ? Bitmap.CompressFormat.JPEG
							: Bitmap.CompressFormat.PNG, 90, stream);
					if (mActivityCallback != null)
						mActivityCallback.onFileSaved(outputPath);
					stream.close();
					if (new File(outputPath).exists())
						saved = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(mContext, saved ? R.string.saved_to_pictures : R.string.not_saved_to_pictures,
				Toast.LENGTH_LONG).show();
	}


	/**
	 * Full-screen dialog with a transparent background. Save, gallery, share, upgrade and help
	 * reuse onClick through onClickBasic, while new painting goes through
	 * askForSaveThenNewBasicPainting; tapping the background dismisses it.
	 */
	private void showBasicMenu() {
		final Dialog menu = new Dialog(this.mContext,
				android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		menu.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		menu.setCanceledOnTouchOutside(true);
		menu.setContentView(R.layout.system_popup_basic);

		menu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.dismiss();
			}
		});

		menu.findViewById(R.id.ic_save_painting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});

		menu.findViewById(R.id.ic_new_painting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.dismiss();
				askForSaveThenNewBasicPainting();

			}
		});

		menu.findViewById(R.id.ic_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});


		menu.findViewById(R.id.ic_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.ic_upgrade_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.ic_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.dismiss();
			}
		});

		if (mActivityCallback != null && mActivityCallback.isActivityFinishing() == false)
			menu.show();

	}

    /**
     * Shows the size as a percent of the callback's float value 2. Text that is not a number keeps
     * the current size, and values are clamped to 1..100 before changeToolSize gets them as
     * 0.01..1, so typing 250 sets 100.
     */
    private void showToolSizePopUp() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle((mContext.getResources().getString(R.string.tool_size)) + ":");

        LinearLayout myView;
        final EditText sizeEdit;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        myView = (LinearLayout) inflater.inflate(R.layout.tool_size_popup, new LinearLayout(mContext), false);
        sizeEdit = (EditText) myView.findViewById(R.id.tool_size_edit_text);
        sizeEdit.setText("" + (int) (mActivityCallback.getFloatValue(2L) * 100));

        builder.setView(myView);
        sizeEdit.selectAll();
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                int newSize, newSize2;
                try {
                    newSize = Integer.parseInt(sizeEdit.getText().toString());
                } catch (NumberFormatException nfe) {
                    newSize = (int) (mActivityCallback.getFloatValue(2L) * 100);
                }

                newSize2 = Math.max(1, Math.min(100, newSize));
                if (newSize2 >= 1 && newSize2 <= 100) {
                    changeToolSize(newSize2 / 100f);
                    setToolSize(newSize2, true, true);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();

        sizeEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

                    return true;
                }
                return false;
            }
        });

        if (mActivityCallback != null && !mActivityCallback.isActivityFinishing())
            dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    /**
     * Request code 5 identifies this launch in the activity's result handling.
     */
    private void startNewPaintingActivity() {
        closePopUp(true, false);
        Intent intent = new Intent(mContext, NewPaintingActivity.class);
        intent.putExtra("NEW_PAINTING", true);
        ((MainActivity) mContext).startActivityForResult(intent, 5);
    }

    /**
     * Starts the 400 ms wait after a down. When it ends while still waiting, the touch becomes a
     * colour sample if sampling is possible, the tool is not the sampler (4909), no drawing has
     * started, sampling is enabled in AppGlobals.dirty and the finger has moved less than the
     * sampling threshold. The previous wait is cancelled first, so only the newest down can
     * trigger a sample.
     */
    private void startWaitingForGesture() {
        deltaFromStart = 0;
        waitingForGesture = true;
        startWaitForGestureTimer.cancel();
        startWaitForToolChangeTimer.cancel();
        startWaitForGestureTimer = new Timer();
        TimerTask task2 = new TimerTask() {
            public void run() {
                post(new Runnable() {
                    public void run() {
                if (waitingForGesture) {
                    // currentAction below SINGLE_MOVE means the touch is still at its down or
                    // idle, so no drawing or gesture has begun.
                    if (samplingPossible && AppGlobals.firstToolId != 4909 && currentAction < SINGLE_MOVE && AppGlobals.dirty && deltaFromStart < MAX_DELTA_FOR_COLOUR_SAMPLING) {
                        AppGlobals.logWarning("sampleStroke ----------------------------------------------------------------------");
                        sampleStroke();
                    }
                }

                waitingForGesture = false;
                    }
                });
            }
        };
        startWaitForGestureTimer.schedule(task2, 400);
    }

    private void startWaitingForToolChange() {
        waitingForGesture = true;
        startWaitForGestureTimer.cancel();
    }

    /**
     * Out-of-range indices are ignored. The canvas flips the reference's visibility and the list
     * entry's opacity follows isRefSelected, so both stay in step.
     */
    private void toogleRefVisibility(int index) {
        if (index < 0 || index >= refsCollection.size())
            return;

        refsCanvas.toggleRefVisibility(index);
        refsCanvas.invalidate();
        refsCollection.get(index).setOpacity(refsCanvas.isRefSelected(index) ? 1f : 0f);
        updateRefsPopUp();
    }

    /**
     * Resets the layout params of each child of the tools layout whose class is exactly ImageView;
     * subclasses do not match the equals test and keep theirs.
     */
    private void unselectAllTools() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins((int) mContext.getResources().getDimension(R.dimen.tools_margin), ((int) -(MainActivity.uiScale * 2)), 0, 0);
        for (int i = 0; i < ((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildCount(); i++)
            if (((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildAt(i).getClass().equals(ImageView.class))
                ((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildAt(i).setLayoutParams(param);

    }

    private void updateSettingsPopUp() {
        settingsManager.rebuildToolSettings();

    }

    /**
     * Records the preset as the current tool's selection before asking the engine, and stores it
     * under PRESET_PREF_<tool id> only when the engine accepts it.
     */
    boolean activateThisPreset(String presetPath) {

        PresetManager.presetNames.put(AppGlobals.firstToolId, presetPath);
        AppGlobals.logWarning("set selected preset3: " + presetPath + "(" + AppGlobals.firstToolId + ")");

        if (!mActivityCallback.activatePreset(presetPath)) {

            AppGlobals.logDebug("activateThisPreset failed: (" + presetPath + ")");

            return false;
        }

        settingsManager.updatePresetPreview();
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putString("PRESET_PREF_" + AppGlobals.firstToolId, presetPath);
        editor.commit();
        return true;

    }

    public void afterCloseGallery() {
        currentAction = IDLE;
        MainActivity.setPaintingDirty(Boolean.FALSE);
        if (mActivityCallback != null)
            mActivityCallback.setCurrentFile(AppGlobals.currentFile);

        saveOnActivityChange = true;

    }

    /**
     * Posted so it runs on the UI thread after the animation callback returns; the fill-after
     * animation is cleared before the bars go GONE so they do not reappear at the animated offset.
     */
    public void afterHideToolBar() {

        post(new Runnable() {
            public void run() {

                fullLayout.findViewById(R.id.top_pods).setAnimation(null);
                fullLayout.findViewById(R.id.top_pods).setVisibility(View.GONE);
                fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
                //hide top bottom container
                fullLayout.findViewById(R.id.bottom_pods_container).setAnimation(null);
                if (!AppGlobals.defaultEnabled)
                    fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, 0);
            }
        });
    }

    /**
     * Resets the view for a new painting: a new name from the file, a new empty ReferenceView2 in
     * the container and the UI reloaded from the engine. FIRST_TIME_SAVE_DONE takes the one-shot
     * value OVERWRITE_THIS_TIME, which is then cleared.
     */
    public void afterNewPainting(boolean recordScript, File file) {
        MainActivity.importedPaintingName += "afterNewPainting recScript = " + recordScript + " \n";
        resetPainting();
        setCurrentPaintingName(file);
        refsCanvas.clearRefs();
        refsCanvas = new ReferenceView2(mContext, this);
        refsCanvasContainer.removeAllViews();
        refsCanvasContainer.addView(refsCanvas);
        updateUIElements();
        fadeRefs(false);
        // A null preference store counts as false here, but the edit below needs it to be present.
        boolean overwrite = AppGlobals.prefs != null ? AppGlobals.prefs.getBoolean("OVERWRITE_THIS_TIME", false) : false;
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putBoolean("FIRST_TIME_SAVE_DONE", overwrite);
        editor.putBoolean("OVERWRITE_THIS_TIME", false);
        editor.commit();

    }

    protected void askForSaveThenNewBasicPainting() {

        if (isProjectDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.save_painting_message);

            builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int option) {


                    if (option == 0) {
                        doSavePaintingTask(PostSaveAction.NEWPAINTING, null, "", true);
                    } else if (option == 1) {
                        newBasicPainting();

                    }

                }
            });

            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();

            if (mActivityCallback != null && !mActivityCallback.isActivityFinishing())
                dialog.show();

            dialog.setCanceledOnTouchOutside(true);

        } else
            newBasicPainting();

    }

    /**
     * Fits the canvas inside the target area, the display or the locked size, keeping its aspect,
     * and centres it. For a 2000 × 1000 canvas in a 1080 × 1920 area, 1080 / 1920 = 0.56 is below
     * 2, so scale = 1080 / 2000 = 0.54 and the Y offset is (1920 - 540) / 2 = 690.
     */
    void calculateDefaultScaleForCanvasSize(Point paintingSize) {
        Point screenSize = getDisplaySize();

        if (paintingSize == null) {
            paintingSize = screenSize;
        }

        int newX = paintingSize.x;
        int newY = paintingSize.y;

        int lockX = AppGlobals.prefs.getInt("LOCK_WIDTH", -1);
        int lockY = AppGlobals.prefs.getInt("LOCK_HEIGHT", -1);

        if (lockRotation && lockX > 0 && lockY > 0) {
            newX = lockX;
            newY = lockY;
        }

        long[] canvasSizeValues = mActivityCallback.getCanvasSize();
        int canvas_x = (int) canvasSizeValues[0];
        int canvas_y = (int) canvasSizeValues[1];


        int rotation = AppGlobals.rotationDegrees;
        // The value is scaled by 360, so it is read as a fraction of a turn, plus the extra
        // rotation from AppGlobals.rotationDegrees.
        float currentRotation = mActivityCallback.getFloatValue(7L) * 360 + rotation;

        // The engine's float value 7 is a fraction of a turn; after adding the display rotation
        // the angle is folded back into -360..360 so the quarter-turn test below can match.
        if (currentRotation > 360) currentRotation -= 360;
        if (currentRotation < -360) currentRotation += 360;

        if (currentRotation == 90 || currentRotation == 270 || currentRotation == -90 || currentRotation == -270) {
            int tmp = canvas_x;
            canvas_x = canvas_y;
            canvas_y = tmp;

        }

        float scale;

        // The tighter of the two ratios decides the scale, so the whole canvas stays visible.
        if (((float) newX / newY) > ((float) canvas_x / canvas_y))
            scale = ((float) newY / canvas_y);
        else
            scale = ((float) newX / canvas_x);

        // With a rotated display the two offsets are swapped, since the canvas view's axes run
        // across the screen.
        if (rotation == 90 || rotation == 270 || rotation == -90 || rotation == -270) {
            currentYOffset = (int) ((newX - canvas_x * scale) / 2.0f);
            currentXOffset = (int) ((newY - canvas_y * scale) / 2.0f);
        } else {
            currentXOffset = (int) ((newX - canvas_x * scale) / 2.0f);
            currentYOffset = (int) ((newY - canvas_y * scale) / 2.0f);
        }

        AppGlobals.scale = scale;
    }

    /**
     * The flag is set before cancelling so a timer task already posted to the handler does not
     * show the icon; the icon is then hidden.
     */
    void cancelBusyDelayed() {
        cancelBusyTimer = true;
        if (busyTimerDelayed != null) {
            busyTimerDelayed.cancel();
            AppGlobals.logWarning("busy timer cancelled");
        }
        showBusy(2L);
    }

    /**
     * Removes the overlay at child index 2 of the full layout, so it depends on the overlay having
     * been added in that position.
     */
    public void cancelLayerTransform() {
        fullLayout.removeViewAt(2);
        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).removeAllViews();
        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).setVisibility(View.GONE);
        enableAllUI(true);

        mActivityCallback.setRotationLock(AppGlobals.prefs.getBoolean("LOCK_ROTATION", false), false, true);
    }

    public void cancelManualTrace() {

        fullLayout.removeViewAt(2);
        enableAllUI(true);
        mActivityCallback.setFloatValue(3001000168L, 0f);
        mActivityCallback.setRotationLock(AppGlobals.prefs.getBoolean("LOCK_ROTATION", false), false, true);
    }

    /**
     * Drops queued records up to, but not including, the first up record, so the engine still
     * receives the end of the stroke.
     */
    public void cancelStroke() {
        waitingForGesture = true;
        while (inputBuffer.size() > 0 && inputBuffer.get(0)[0] != 1f) {
            inputBuffer.remove(0);
        }
        waitingForGesture = false;
    }

    /**
     * Converts the background HSV to RGB channels and the preset index to an asset path before
     * handing both to the engine.
     */
    public void changeCanvasSettings(float[] hslBackground, int grainIndex, int presetIndex, float roughness, float metallic, float scale, float opacity) {
        int rgbColor = Color.HSVToColor(hslBackground);
        String presetName = getPresetPathFromIndex(presetIndex);
        mActivityCallback.applyCanvasSettings(Color.red(rgbColor), Color.green(rgbColor), Color.blue(rgbColor), metallic, roughness, scale, opacity, grainIndex, presetName);
    }

    /**
     * Turns the hue, saturation and value fields into one colour. changePod updates the colour pod
     * and changeActivity sends RGB to the engine; a missing pod is logged to Crashlytics instead
     * of throwing.
     */
    public void changeColour(boolean changeActivity, boolean changePod) {
        float[] hsv = {hue, saturation, light};
        int colour = Color.HSVToColor(hsv);

        if (colourPod != null && changePod)
            colourPod.setColourHSL(AppGlobals.colorToHsl(colour));
        if (colourPod == null)
            FirebaseCrashlytics.getInstance().log("EXCEPTION: MainView - changeColour - colourPod == null");


        // Channels are unpacked from the ARGB int: 0xFF3366CC sends 51, 102 and 204.
        if (changeActivity)
            mActivityCallback.setColourRgb((colour >> 16) & 0xFF, (colour >> 8) & 0xFF, (colour >> 0) & 0xFF);

    }

    /**
     * Posted to the UI thread. Takes the colour from the engine's RGB and updates only the pod,
     * leaving the engine's colour as it is.
     */
    public void changeColourUI(final int[] rgb, final boolean init) {
        post(new Runnable() {
            @Override
            public void run() {
                float[] hsv = {hue, saturation, light};
                Color.RGBToHSV(rgb[0], rgb[1], rgb[2], hsv);
                hue = hsv[0];
                saturation = hsv[1];
                light = hsv[2];
                changeColour(false, true);
            }
        });
    }

    public void changeToSwatch(int index) {
        float[] hsv = new float[3];
        Color.colorToHSV(swatchAdapter.getSwatchColour(index), hsv);
        hue = hsv[0];
        saturation = hsv[1];
        light = hsv[2];
        changeColour(true, true);
    }

    void changeToToolById(int id) {
        if (fullLayout.findViewById(id) != null)
            onToolSelect(fullLayout.findViewById(id));
    }

    /**
     * Clamps to 0..1 before sending, so 1.2 is stored as 1.
     */
    void changeToolSize(float newSize) {
        newSize = Math.max(0f, Math.min(newSize, 1f));
        mActivityCallback.setFloatValue(3000000100L, newSize);
    }

    /**
     * Posted to the UI thread. The callback's bool 3 enables undo and bool 4 enables redo; an
     * unavailable button is dimmed to alpha 50 of 255 and its content description cleared.
     */
    void checkUndoRedo() {
        post(new Runnable() {
            @Override
            public void run() {

                ((ImageButton) fullLayout.findViewById(R.id.ic_undo)).getDrawable().setAlpha(mActivityCallback.getBool(3L, false) ? 255 : 50);
                ((ImageButton) fullLayout.findViewById(R.id.ic_redo)).getDrawable().setAlpha(mActivityCallback.getBool(4L, false) ? 255 : 50);
                ((ImageButton) fullLayout.findViewById(R.id.ic_undo)).setEnabled(mActivityCallback.getBool(3L, false));
                ((ImageButton) fullLayout.findViewById(R.id.ic_redo)).setEnabled(mActivityCallback.getBool(4L, false));
                ((ImageButton) fullLayout.findViewById(R.id.ic_undo)).setContentDescription(mActivityCallback.getBool(3L, false) ? getResources().getString(R.string.undo) : "");
                ((ImageButton) fullLayout.findViewById(R.id.ic_redo)).setContentDescription(mActivityCallback.getBool(4L, false) ? getResources().getString(R.string.redo) : "");
            }
        });
    }

    /**
     * pUnlock clears the lock first; a locked pop-up otherwise stays open. Nothing happens when
     * nothing is open. The layers pop-up saves its state before closing. instant gives the
     * animation a start offset of 1, which closePopUpListener reads to skip resetting the top bar
     * buttons.
     */
    void closePopUp(boolean pUnlock, final boolean instant) {
        if (!initiated)
            return;

        if (pUnlock) {
            popupLocked = false;
            ((ImageButton) fullLayout.findViewById(R.id.popup_lock)).setImageResource(R.drawable.unlock_tray_tmp);
        }

        if (popupLocked || (popup_container_wrap.getVisibility() == View.GONE && currentlyOpenPopUpId == 0))
            return;

        if (currentlyOpenPopUpId == R.id.ic_layers)
            layersManager.saveState();

        currentlyOpenPopUpId = 0;

        final Animation closePopUp = AnimationUtils.loadAnimation(mContext, (AppGlobals.defaultEnabled ? R.anim.close_popup_anim_incl_alpha : R.anim.close_popup_anim_incl_alpha_bottom));
        // A 1 ms start offset serves as the instant marker; the animation itself still plays.
        if (instant)
            closePopUp.setStartOffset(1);

        post(new Runnable() {
            @Override
            public void run() {

                if (closePopUp != null) {
                    closePopUp.setAnimationListener(closePopUpListener);
                    popup_container_wrap.startAnimation(closePopUp);

                } else {
                    popup_container_wrap.setVisibility(View.GONE);
                    popup_container.setVisibility(View.GONE);
                }

                if (!instant)
                    disableAllTopBarButtons();

            }
        });
    }

    void createNewPainting(Bundle extras) {

        if (!lockRotation)
            updateCurrentOrientation();

        new NewPaintingTask().execute(extras);
    }

    /**
     * Asks the engine to create a painting of the given size and background; a null bgHsv uses
     * 0xfffffa, giving channels 255, 255 and 250. On success it reloads references, marks the
     * painting clean, stores the size for reassignBitmap and rebuilds the canvas bitmap. It
     * returns false without calling the engine when mBitmap or the context is missing.
     */
    public boolean createNewPainting(String fileName, final String tempName, int width, int height, final float[] bgHsv, int grainIndex, final int presetIndex, final float roughness, final float metallic, final float scale,
                                     final float opacity, final boolean recordScript) {

        int color_rgb;
        color_rgb = bgHsv != null ? Color.HSVToColor(bgHsv) : 0xfffffa;

        String presetName = getPresetPathFromIndex(presetIndex);

        if (mBitmap != null && mContext != null) {
            mBitmap.eraseColor(mContext.getResources().getColor(R.color.canvas_background));

            if (!mActivityCallback.createPainting(width, height,
                    Color.red(color_rgb), Color.green(color_rgb), Color.blue(color_rgb),
                    grainIndex, presetName, roughness, metallic, scale, opacity, recordScript, fileName)) {

                final String message = "\n     " + (String) mContext.getText(R.string.could_not_create_new) + "     \n";

                if (mActivityCallback != null)
                    mActivityCallback.showMessage(message);

                return false;
            }

            mActivityCallback.setBool(2L, false);

            loadRefImagesFromProject();

            afterCloseGallery();

            currentPaintingWidth = width;
            currentPaintingHeight = height;

            reassignBitmap();

            return true;
        } else
            return false;
    }

    /**
     * Deletes each file directly inside the internal paintings folder and the external tmp folder;
     * File.delete leaves non-empty subfolders in place.
     */
    public void deleteInternalPaintingFiles() {

        File file = new File(AppGlobals.defaultPaintingsDir);
        String[] fileNames = file.list();
        if (fileNames != null)
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i] != null)
                    new File(new File(AppGlobals.defaultPaintingsDir), fileNames[i]).delete();
            }

        File tmpFile = new File(mContext.getExternalFilesDir(null) + "/tmp/");
        fileNames = tmpFile.list();
        if (fileNames != null)
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i] != null)
                    new File(mContext.getExternalFilesDir(null) + "/tmp/", fileNames[i]).delete();
            }

        System.gc();
    }

    public void deleteLayer() {
        layersManager.notifyLayerEdited();
    }

    void doInvalidate() {
        try {
            // Skips invalidation while a task is running (currentTask is not NO_TASK). Errors are
            // printed, not thrown.
            if (currentTask == NO_TASK && canvasImage != null)
                canvasImage.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

	/**
	 * Maps a canvas rectangle to view pixels as value * currentScale + offset. With scale 2 and
	 * currentXOffset 10, a left edge of 5 becomes 20. Nothing is invalidated while currentTask is
	 * anything other than NO_TASK. Any exception is only printed.
	 */
	void doInvalidateRect(final int left, final int top, final int right, final int bottom) {
		try {
			if (currentTask == NO_TASK && canvasImage != null) {
				canvasImage.postInvalidate((int) (left * currentScale + currentXOffset), (int) (top * currentScale + currentYOffset), (int) (right * currentScale + currentXOffset),
						(int) (bottom * currentScale + currentYOffset));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Allows at most 16 rebuilds within five minutes: entries older than 300,000 ms are dropped,
	 * and once more than 15 remain, a warning is shown instead of rebuilding.
	 */
	public void doReassignBitmap() {
		final Date now = new Date();
		for (final Iterator<Date> iterator = reassignmentTries.iterator(); iterator.hasNext();) {
			final Date test = iterator.next();
			if (now.getTime() - test.getTime() > 300000) {
				iterator.remove();
			}
		}
		if (reassignmentTries.size() > 15) {
			showGeneralWarning();
		} else {
			reassignBitmap();

			reassignmentTries.add(now);
		}
	}

	/**
	 * Saves through the engine under the target file's name, then, when copyFiles is false, copies
	 * the internal file to the target, writes previews and removes the internal file under the
	 * name held before the save. It returns true only when that copy succeeds. A null file means
	 * currentFile; Errors are printed.
	 */
	boolean doSavePainting(final File file, final boolean copyFiles) {
		File savePaintingFile;

		if (file == null) {
			savePaintingFile = AppGlobals.currentFile;
		} else {
			savePaintingFile = file;
		}
		boolean paintingSaved = false;

		final String prevFileName = AppGlobals.getCurrentFileName();

		ensurePaintingHasName();

		try {
			if (mActivityCallback.saveFile(1, savePaintingFile.getName())) {
				MainActivity.importedPaintingName += "Save Painting Success \n";
				setCurrentPaintingName(savePaintingFile);

				// Check to see if painting also needs to be saved to external storage
				if (!copyFiles) {
					boolean success = false;
					final File newFile = new File(AppGlobals.defaultPaintingsDir + savePaintingFile.getName());
					success = AppGlobals.copyFile(newFile, savePaintingFile);
					if (success) {
						AppGlobals.logWarning("int: " + newFile.lastModified() + "ext: " + savePaintingFile.lastModified());
						// first time save done
						paintingSaved = true;
						final SharedPreferences.Editor sEd = AppGlobals.prefs.edit();
						sEd.putBoolean("FIRST_TIME_SAVE_DONE", true);
						sEd.commit();
						// create an image of the painting that will be displayed in the painting gallery
						saveLargePreview();
						mActivityCallback.notifyPaintingSaved(3);
					} else {
						if (mActivityCallback != null) {
							mActivityCallback.showMessage(R.string.could_not_save);
						}
					}

					// Delete old file if necessary
					if (success && prevFileName.compareTo("") != 0) {
						// The old internal file is removed only after a successful copy and only
						// when there was a previous name.
						File oldFile = new File(AppGlobals.defaultPaintingsDir + prevFileName);
						oldFile.delete();
					}

				}
			}
		} catch (Error e) {
			e.printStackTrace();
		}
		return paintingSaved;
	}

	void doSavePaintingFromHelpThenBuy() {
		new SavePaintingAndCloseTask().execute();
	}

	/**
	 * Entry point for saves. The first save of a painting whose file already exists, with
	 * showDialog set, asks whether to save under a new name or replace the existing file;
	 * otherwise SavePaintingTask starts at once with the given file or currentFile. action runs
	 * after the save, and imagePath is passed on for IMAGETOPAINTING.
	 */
	void doSavePaintingTask(final PostSaveAction action, final File _paintingFile, final String imagePath, final boolean showDialog) {
		MainActivity.importedPaintingName = "";
		MainActivity.importedPaintingName += "Save Painting \n";
		final boolean firstTimeSaveDone = AppGlobals.prefs.getBoolean("FIRST_TIME_SAVE_DONE", false); // $NON-NLS-1$
		File paintingFile = null;
		if (_paintingFile == null) {
			ensurePaintingHasName();
			paintingFile = AppGlobals.currentFile;
		} else {
			paintingFile = _paintingFile;
		}

		String fileName = AppGlobals.getCurrentFileBaseName();

		final boolean fileExists = paintingFile.exists();

		if (!firstTimeSaveDone && fileExists && showDialog) {
			// The name is trimmed two characters at a time until its byte length fits; with a 10
			// byte limit, a 13 byte name loses 4 characters.
			boolean shortened = (fileName.getBytes().length > getResources().getInteger(R.integer.max_length_title));
			while (shortened) {
				fileName = fileName.substring(0, fileName.length() - 2);
				shortened = (fileName.getBytes().length > getResources().getInteger(R.integer.max_length_title));
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_as);

			final LayoutInflater factory = LayoutInflater.from(mContext);

			final LinearLayout textEntryView = (LinearLayout) factory.inflate(R.layout.overwrite_message, fullLayout, false);
			if (textEntryView == null) {
				return;
			}
			builder.setView(textEntryView);

			final EditText nameField = (EditText) textEntryView.findViewById(R.id.create_new_edit_text);

			// Proposes a fresh painting name in the same folder; the loop below strips every
			// trailing .ptg, so a.ptg.ptg becomes a.
			String checkName = AppGlobals.newPaintingNameIn(mContext, new File(paintingFile.getParent()));

			// All this removes the .ptg term from the end of the file name so it is not duplicated when the file is saved
			int lengthOfExtensionRemoved;
			if (checkName.length() > 4) {
				lengthOfExtensionRemoved = checkName.length() - 4;
			} else {
				lengthOfExtensionRemoved = checkName.length();
			}
			String extensionRemoved = checkName.substring(lengthOfExtensionRemoved, checkName.length());
			// If the file contains the '.ptg' extension then it will remove this from the file name string.
			while ((extensionRemoved.compareToIgnoreCase(".ptg") == 0) && checkName.length() > 4) { //$NON-NLS-1$
				checkName = checkName.substring(0, checkName.length() - 4);
				if (checkName.length() > 4) {
					lengthOfExtensionRemoved = checkName.length() - 4;

				} else {
					lengthOfExtensionRemoved = checkName.length();
				}
				extensionRemoved = checkName.substring(lengthOfExtensionRemoved, checkName.length());
			}
			nameField.setText(checkName);

			final TextView fileNameReplace = (TextView) textEntryView.findViewById(R.id.replace_file_name);
			fileNameReplace.setText(fileName);

			final File f = paintingFile;
			final String fN = fileName;

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					if (f.getParent() == null) {
						return;
					}

					savePaintingTask = new SavePaintingTask();
					// Replace uses the possibly shortened current name; otherwise the typed name
					// is used, both with .ptg added in the original folder.
					savePaintingTask.paintingFile = replaceFile ? new File(f.getParent() + File.separator + fN + ".ptg") : new File(f.getParent() + File.separator + nameField.getText().toString() + ".ptg"); //$NON-NLS-1$ //$NON-NLS-2$
					savePaintingTask.imagePath = imagePath;
					savePaintingTask.showDialog = showDialog;
					savePaintingTask.action = action;
					savePaintingTask.execute(action);

				}
			});
			builder.setNegativeButton(R.string.cancel, null);

			final AlertDialog dialog = builder.create();

			// While the activity is finishing the dialog is built but not shown, and no save happens.
			if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
				dialog.show();
			}

			// The dialog can be closed only through its buttons, and OK stays disabled until one
			// of the two choices is made.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}

			final View createNewPopup = textEntryView.findViewById(R.id.create_new_popup_layout);
			final View replaceExistingPopup = textEntryView.findViewById(R.id.replace_existing_file_layout);

			createNewPopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewPopup.setBackgroundColor(getResources().getColor(R.color.lime_green));
					replaceExistingPopup.setBackgroundColor(getResources().getColor(R.color.white));
					replaceFile = false;

					// A new name counts as valid only when it is not empty and no file with it
					// exists in the same folder.
					boolean fileExistsInPaintings = new File(f.getParent() + File.separator + nameField.getText().toString() + ".ptg").exists();
					fileExistsInPaintings |= (nameField.getText().toString().trim().compareTo("") == 0);

					if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!fileExistsInPaintings);
					}
				}
			});
			replaceExistingPopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					replaceExistingPopup.setBackgroundColor(getResources().getColor(R.color.lime_green));
					createNewPopup.setBackgroundColor(getResources().getColor(R.color.white));
					replaceFile = true;
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			});
			nameField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewPopup.setBackgroundColor(getResources().getColor(R.color.lime_green));
					replaceExistingPopup.setBackgroundColor(getResources().getColor(R.color.white));
					replaceFile = false;
					boolean fileExistsInPaintings = new File(AppGlobals.paintingsDir + nameField.getText().toString() + ".ptg").exists();
					fileExistsInPaintings |= (nameField.getText().toString().trim().compareTo("") == 0);

					if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!fileExistsInPaintings);
					}
				}
			});

			nameField.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					boolean fileExistsInPaintings = new File(AppGlobals.paintingsDir + nameField.getText().toString() + ".ptg").exists();
					fileExistsInPaintings |= (nameField.getText().toString().trim().compareTo("") == 0);
					if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!fileExistsInPaintings);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			nameField.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						return true;
					}
					return false;
				}
			});

		} else {

			// No dialog is needed, so the task runs at once.
			savePaintingTask = new SavePaintingTask();
			savePaintingTask.paintingFile = paintingFile;
			savePaintingTask.imagePath = imagePath;
			savePaintingTask.showDialog = showDialog;
			savePaintingTask.action = action;
			savePaintingTask.execute(action);

		}
	}

	void doUndoRedoTask(boolean init) {
		new UndoRedoTask().execute(init);
	}

	/**
	 * Queues a rectangular test stroke in the input buffer.
	 */
	void drawTestStroke() {
		final Point canvasSize = getDisplaySize();

		final int width = canvasSize.x;
		final int height = canvasSize.y;

		final Date d = new Date();
		firstDownTime = d.getTime();

		// Records here have four values {action, x, y, pressure}; processEvent pads them to seven.
		// Points are 10 px apart along the top, the right side and the bottom, inset 100 px from
		// the display edges.
		inputBuffer.add(new float[] { 0, 100, 100, 1f });

		int x = 100;
		int y = 100;

		// Right
		while (x < width - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f });
			x += 10;
		}

		// Down
		while (y < height - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f });
			y += 10;
		}

		// Left
		while (x > 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f });
			x -= 10;
		}

		inputBuffer.add(new float[] { 1, x, y, 1f });

	}

	/**
	 * Dispatches synthetic MotionEvents to the canvas container, so the test goes through onTouch
	 * like real input. It traces an outer path inset by 33 dp and an inner one inset by 100 dp as
	 * one touch, in steps of a fiftieth of the usable width: 21 px on a 1080 px wide view with no
	 * offset. Each event is recycled after dispatch.
	 */
	public void drawTestStrokeEvents() {
		firstDownTime = new Date().getTime();

		Point canvasSize = getDisplaySize();

		int width = canvasSize.x;
		int height = canvasSize.y;

		int xSteps = (int) (currentXOffset);
		int ySteps = (int) (currentYOffset);

		int margin = (int) (33f * MainActivity.uiScale);
		int actualStartPos = (int) (100f * MainActivity.uiScale);
		int movements = 50;

		// The step is the width left between the canvas offsets on both sides, divided by 50
		// movements.
		int stepSize = (width - xSteps * 2) / movements;

		int numMsg = 0;

		long eventTime = SystemClock.uptimeMillis();

		MotionEvent eventMotion;

		final int startX = xSteps + margin;
		int x = startX;
		int y = ySteps + margin;

		// Place pointer at just top left
		eventMotion = MotionEvent.obtain(eventTime, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, startX, y, 0);

		canvasImageContainer.dispatchTouchEvent(eventMotion);

		eventMotion.recycle();

		numMsg++;

		// Right
		while (x < width - margin - xSteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, x, y, 0);
			canvasImageContainer.dispatchTouchEvent(eventMotion);
			eventMotion.recycle();
			x += stepSize;

			numMsg++;
		}

		// Down
		while (y < height - margin - ySteps) {

			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, x, y, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			y += stepSize;

			numMsg++;
		}

		// Left
		while (x > startX) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, x, y, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			x -= stepSize;

			numMsg++;
		}

		// Up, along the left edge starting from the bottom bound
		int upY = height - margin - ySteps;
		while (upY > actualStartPos + ySteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, startX, upY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			upY -= stepSize;

			numMsg++;
		}

		int innerX = startX;
		int innerY = actualStartPos + ySteps;

		// RIGHT 2
		while (innerX < width - actualStartPos - xSteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, innerX, innerY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			innerX += stepSize;

			numMsg++;
		}

		// DOWN 2
		while (innerY < height - actualStartPos - ySteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, innerX, innerY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();

			innerY += stepSize;

			numMsg++;
		}

		// Left
		while (innerX > actualStartPos + xSteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, innerX, innerY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			innerX -= stepSize;

			numMsg++;
		}

		testStroke = true;

		AppGlobals.logDebug("Number event messages: " + (numMsg + 1));

		eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, innerX, innerY, 0);

		canvasImageContainer.dispatchTouchEvent(eventMotion);

		eventMotion.recycle();

	}

	/**
	 * Queues seven-value records directly, bypassing onTouch and the gesture wait. Spacing is 20
	 * dp, or a fixed 40 px for tool ids 4916 and 4918.
	 */
	public void drawTestStrokeEventsBuffer() {

		float spaceBetweenTouch = 20f * MainActivity.uiScale;
		if (AppGlobals.firstToolId == 4916 || AppGlobals.firstToolId == 4918) {
			spaceBetweenTouch = 40f;
		}

		int stepSize = (int) (spaceBetweenTouch);

		Point canvasSize = getDisplaySize();

		final int width = canvasSize.x;
		final int height = canvasSize.y;

		firstDownTime = new Date().getTime();
		startTime = new Date().getTime();

		inputBuffer.add(new float[] { 0, 100, 100, 1f, -1, -1, 0 });

		int x = 100;
		int y = 100;

		// Right
		while (x < width - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x += stepSize;
		}

		// Down
		while (y < height - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			y += stepSize;
		}
		// Left
		while (x > 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x -= stepSize;
		}
		// Up, along the left edge starting from the bottom bound
		int upY = height - 100;
		while (upY > 300) {
			inputBuffer.add(new float[] { 2, 100, upY, 1f, -1, -1, 0 });
			upY -= stepSize;
		}

		x = 100;
		y = 300;

		// RIGHT 2
		while (x < width - 300) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x += stepSize;
		}

		// DOWN 2
		while (y < height - 300) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			y += stepSize;
		}

		// Left
		while (x > 300) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x -= stepSize;
		}

		inputBuffer.add(new float[] { 1, x, y, 1f, -1, -1, 0 });

	}

	/**
	 * Creates StrokeEventTask instances directly on the one-thread pool, bypassing both onTouch
	 * and the input queue. They run in submission order, and the final up can trigger finishStroke
	 * through the task's onPostExecute once both queues are empty.
	 */
	public void drawTestStrokeEventsWOInput() {

		float spaceBetweenTouch = 20f * MainActivity.uiScale;
		if (AppGlobals.firstToolId == 4916 || AppGlobals.firstToolId == 4918) {
			spaceBetweenTouch = 40f;
		}

		int stepSize = (int) (spaceBetweenTouch);

		firstDownTime = new Date().getTime();
		startTime = new Date().getTime();

		Point canvasSize = getDisplaySize();

		int width = canvasSize.x;
		int height = canvasSize.y;

		int xSteps = (int) (currentXOffset);
		int ySteps = (int) (currentYOffset);

		final float pressure = 1f;
		final float altitude = -1;
		final float azimuth = -1;
		final float duration = 0;

		final int startX = xSteps + 100;
		int x = startX;
		int y = ySteps + 100;

		// The constructor maps coordinates to canvas space on this thread, using canvasMatrix as
		// it is now.
		new StrokeEventTask(new float[] { 0, startX, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

		// Right
		while (x < width - 100 - xSteps) {

			new StrokeEventTask(new float[] { 2, x, ySteps + 100, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			x += stepSize;
		}

		// Down
		while (y < height - 100 - ySteps) {

			new StrokeEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			y += stepSize;
		}

		// Left
		while (x > startX) {
			new StrokeEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			x -= stepSize;
		}

		// Up, along the left edge starting from the bottom bound
		int upY = height - 100 - ySteps;
		while (upY > ySteps + 300) {
			new StrokeEventTask(new float[] { 2, startX, upY, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			upY -= stepSize;
		}

		x = startX;
		y = ySteps + 300;

		// RIGHT 2
		while (x < width - 300 - xSteps) {
			new StrokeEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			x += stepSize;
		}

		// DOWN 2
		while (y < height - 300 - ySteps) {
			new StrokeEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);
			y += stepSize;
		}

		// Left
		while (x > xSteps + 300) {
			new StrokeEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);
			x -= stepSize;
		}

		new StrokeEventTask(new float[] { 1, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

	}

	/**
	 * Shows or hides the overlay that blocks the top bar and switches input on both pods. Nothing
	 * happens before the pods exist.
	 */
	void enableAllUI(boolean enable) {
		if (fullLayout == null || colourPod == null || toolPod ==  null) {
			return;
		}
		fullLayout.findViewById(R.id.top_bar_disabler).setVisibility(enable? View.GONE : View.VISIBLE);
		if (enable && fullLayout.findViewById(R.id.top_bar_overlay) != null) {
			fullLayout.findViewById(R.id.top_bar_overlay).setVisibility(View.GONE);
		}
		colourPod.setInputEnabled(enable);
		toolPod.setInputEnabled(enable);
	}
	
	protected void enableDisableToolSize(boolean enable)
	{
		fullLayout.findViewById(R.id.tool_size_display_layout).setEnabled(enable);
		((TextView) fullLayout.findViewById(R.id.tool_size_display)).setTextColor(enable? Color.WHITE : Color.GRAY);
		((TextView) fullLayout.findViewById(R.id.tool_size_percent_display)).setTextColor(enable? Color.WHITE : Color.GRAY);
		if (!enable)
		{
			((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("...");
		}
		if (MainActivity.smallScreen) {
			((CustomSeekBar) toolPod.findViewById(R.id.tool_size_slider)).setVisibility(enable? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public void ensureCurrentLayerIsVisible() {
		mActivityCallback.setLayerProperty(3001000291L, 1.f, mActivityCallback.getIntValue(2L));
	}

	void ensurePaintingHasName() {
		if (AppGlobals.getCurrentFileName().trim().equalsIgnoreCase("")) {
			forceNewUniquePaintingName();
		}
	}

	/**
	 * Fading out blocks touches on the references at once; fading in unblocks them, waits 500 ms
	 * and ends with refFadeListener making them VISIBLE. The timer thread posts the animation
	 * start back to the UI thread.
	 */
	void fadeRefs(boolean fadeOut) {
		if (refsCanvas == null) {
			return;
		}
		final Animation animation = AnimationUtils.loadAnimation(mContext, fadeOut ? R.anim.fast_fade_out : R.anim.fast_fade_in);
		animation.setFillAfter(true);
		if (fadeOut) {
			refsCanvas.setTouchBlocked(true);
		} else {
			refsCanvas.setTouchBlocked(false);
			animation.setAnimationListener(refFadeListener);
		}
		// fading in waits a moment before it starts
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						if (refsCanvas != null) {
							refsCanvas.startAnimation(animation);
						}
					}
				});
			}
		}, fadeOut ? 0L : 500L);
	}

	/**
	 * Searches from the end for the first matching value; 27 gives index 1, and a value not in the
	 * table leaves -1, which is clamped to 0.
	 */
	protected int findBlendMode(long i) {
		int blendModeIndex = blendModesMapping.length - 1;
		while (blendModeIndex >= 0 && blendModesMapping[blendModeIndex] != i) {
			blendModeIndex--;
		}
		return Math.max(0, Math.min(blendModesMapping.length - 1, blendModeIndex));
	}

	public void finishCreatingNewPreset() {
		currentAction = IDLE;
		fadeRefs(false);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(View.GONE);
		newPresetTmpName = "";
		dontProcessTouches = false;
	}

	protected void finishImportPhotoToPainting() {
		
		resetPainting();
		updateUIElements();

		refsCanvas.clearRefs();
		refsCanvas = new ReferenceView2(mContext, this);
		refsCanvas.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    		}
    	});
		refsCanvasContainer.removeAllViews();
    	refsCanvasContainer.addView(refsCanvas);
    	
		afterCloseGallery();
    	fadeRefs(false);
    	
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		editor.putBoolean("FIRST_TIME_SAVE_DONE", false);
		editor.commit();
	}

	/**
	 * Creates the references container and view on demand, places the image with getNewRefPos and
	 * a scale clamped to TransformableItem's range, and reports its centre to the engine as
	 * fractions of the display along with its scaled size.
	 */
	public void finishImportingRefImage(Bitmap importedBitmap) {
		if (refsCanvasContainer == null) {
			refsCanvasContainer = (LinearLayout) fullLayout.findViewById(R.id.refsContainer);
		}
		if (refsCanvas == null) {
			refsCanvas = new ReferenceView2(mContext, this);
			if (refsCanvasContainer != null) {
				refsCanvasContainer.removeAllViews();
				refsCanvasContainer.addView(refsCanvas);
			}
		}
		if (refsCanvas != null) {
			Point size = getDisplaySize();
			final int displayWidth = size.x;
			final int displayHeight = size.y;
			float[] refinfo = getNewRefPos(importedBitmap.getWidth(), importedBitmap.getHeight());
			// The scale from getNewRefPos is kept within TransformableItem.minScale..maxScale
			// before it is used for both the reference and the size sent to the engine.
			float initScale = Math.max(TransformableItem.minScale, Math.min(TransformableItem.maxScale,refinfo[5]));
			ReferenceImage ref = new ReferenceImage(importedBitmap, 1, (int)refinfo[3], (int)refinfo[4], initScale, refinfo[2], refsCanvas.getRefCount());
			mActivityCallback.onRefChanged(refsCanvas.getRefCount(), refinfo[3]/displayWidth, refinfo[4]/displayHeight, refinfo[2], (int)(importedBitmap.getWidth()*initScale), (int)(importedBitmap.getHeight()*initScale));
			refsCollection.add(refsCollection.size(), ref);
			refsCanvas.addRef(ref);
			refsCanvas.invalidate();
			if (refsList != null) {
				refsList.invalidate();
			}
	    	
			updateRefsPopUp();
		}
	}

	void forceNewUniquePaintingName() {
		File file = new File(AppGlobals.paintingsDir + File.separator + AppGlobals.newPaintingName(mContext));
		AppGlobals.currentFile = file;
		
		if (mActivityCallback != null) {
			mActivityCallback.setCurrentFile(file);
		}
	}
	
	/**
	 * Angle of the line from point 2 to point 1 in degrees, clockwise on screen from the positive
	 * x axis, in the range above 0 up to 360. (10, 0) against (0, 0) returns 360, not 0, and (0,
	 * 10) against (0, 0) returns 90.
	 */
	public float getAngle(float x1, float y1, float x2, float y2) {

		double t = Math.atan2(-(y1 - y2), (x1 - x2));
		float alpha;

		if (t < 0) {
			alpha = (float) Math.toDegrees(Math.abs(t));
		} else {
			alpha = (float) Math.toDegrees(2 * Math.PI - t);
		}
		return alpha;
	}
	
	/**
	 * A null array gives a blank 100 × 100 bitmap and undecodable bytes give null. The decoded
	 * bitmap is kept in tmpBitmap, which getBitmapForSize recycles on its next call.
	 */
	public Bitmap getBitmapForByteArray(byte[] bytes, boolean initShaders)
	{
		if (bytes == null) {
			return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		tmpBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (tmpBitmap == null) {
			AppGlobals.logDebug("bitmap == null");
			return null;
		}
		AppGlobals.logMessage("config: " + tmpBitmap.getConfig().toString() + ", w/h: " + tmpBitmap.getWidth() + "/" + tmpBitmap.getHeight());
		return tmpBitmap;
	}

	/**
	 * Recycles the previous scratch bitmap before allocating, so only one exists; a caller must
	 * stop using a returned bitmap before the next call. Sizes below 1 are raised to 1, and out of
	 * memory returns null.
	 */
	public Bitmap getBitmapForSize(long w, long h, long size, boolean high_res_screenshot, boolean doBGTexture) {
		try {
			if (tmpBitmap != null) {
				tmpBitmap.recycle();
				tmpBitmap = null;
			}
			tmpBitmap = Bitmap.createBitmap((int)Math.max(1, w), (int)Math.max(1, h), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError exception) {
			AppGlobals.logDebug("OutOfMemoryError - tmpBitmap");
			if (tmpBitmap != null) {
				tmpBitmap.recycle();
				tmpBitmap = null;
			}
		}
		return tmpBitmap;
	}


	public String getCurrentSaveFile() {
		return AppGlobals.prefs.getString("CURRENT_SAVE_FILE", "");
	}
	
	/**
	 * Starts from the display's usable size, or its real size when useRealSize is set on API 19 or
	 * later. Once the canvas container has been laid out, its size in dp times uiScale replaces
	 * that, so the result is the container size rather than the screen.
	 */
	@SuppressLint("NewApi")
	Point getDisplaySize() {
		Point dim = new Point();
		
		if (AppGlobals.display != null) {
			AppGlobals.display.getSize(dim);
			if(Build.VERSION.SDK_INT >= 19 && AppGlobals.useRealSize){
				AppGlobals.display.getRealSize(dim);
			}
		}
		if ((mScreenWidthResize > 0) && (mScreenHeightResize > 0)) {
			dim.x = (int) (mScreenWidthResize*MainActivity.uiScale);
			dim.y = (int) (mScreenHeightResize*MainActivity.uiScale);
		}
		return dim;
	}

	/**
	 * The switch undoes the screen rotation given in degrees (sortMode), so touches map into the
	 * unrotated frame. 180 mirrors both axes.
	 */
	PointF getGlobalCoords(float x, float y, boolean toCanvas) {
		Point size = getDisplaySize();
		int h = size.y;
		int w = size.x;
		
		switch (AppGlobals.rotationDegrees) {
		case 90:
		case -270:
			float diff = Math.abs(h - h) / 2; 
			float temp = y + diff;
			y = (w - x) + diff;
			x = temp;
			break;
		case -90:
		case 270:
			diff = Math.abs(h - h) / 2;
			temp = x - diff;
			x = (h - y) - diff;
			y = temp;
			break;
		// For 180 on a 1080 × 1920 display, (100, 200) becomes (980, 1720).
		case 180:
		case -180:
			x = w - x;
			y = h - y;
			break;
		}
		
		if (toCanvas) {
			Matrix mProjectToolOut;
			Matrix mProjectScreen;
			
			
			mProjectToolOut = new Matrix();
			mProjectScreen = new Matrix(canvasMatrix);

			// The copy of canvasMatrix is inverted, so the field keeps mapping canvas to screen.
			// With toCanvas set, the point is taken back into canvas space and truncated to whole
			// pixels.
			mProjectScreen.invert(mProjectScreen);
			float[] m = {x,y};
			mProjectScreen.mapPoints(m, 0, m, 0, 1);

			return new PointF((int)m[0], (int)m[1]);
		} else {
			return new PointF(x, y);
		}
	}

	void goToMarketToBuyArtRage() {
		mActivityCallback.openMarket(true);
	}

	/**
	 * Opens the image as a painting right away when nothing is unsaved. Otherwise item 1 skips
	 * saving, since doSavePaintingTask with showDialog false saves nothing, but the image still
	 * opens once the task finishes.
	 */
	protected void handleNewIntent(final String imageFilePath) {
		if (!isProjectDirty()) {
			mActivityCallback.openPainting(imageFilePath);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
			builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doSavePaintingTask(PostSaveAction.IMAGETOPAINTING, null, imageFilePath, which == 0);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			final AlertDialog alert = builder.create();

			// The dialog is shown only while the activity is not finishing; otherwise the intent
			// is dropped. Choosing item 0 saves before opening.
			if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
				alert.show();
			}
			alert.setCanceledOnTouchOutside(true);
		}
	}

	public void hideColourPreview() {
		this.post(new Runnable() {
			@Override
			public void run() {
				if (colourSamplePreview != null) {
					colourSamplePreview.setX(-1000);
					colourSamplePreview.setY(-1000);
				}
			}
		});
	}

	void hideSavePrompt() {
		View savePromptView = fullLayout.findViewById(R.id.save_prompt_layout);
		if (savePromptView != null) {
			this.post(new Runnable() {
				@Override
				public void run() {
					hideSavePromptNow();
				}
			});
		}
	}

	/**
	 * Also stores 600,000 ms, ten minutes, as SAVE_PROMPT_TIME.
	 */
	void hideSavePromptNow() {
		if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
			fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(GONE);
			
			SharedPreferences.Editor editor = AppGlobals.prefs.edit();
			editor.putInt("SAVE_PROMPT_TIME", 1000 * 60 * 10);
			editor.commit();
		}
	}

	/**
	 * First setup step, run from init1: inflates and attaches the full layout, records the display
	 * and start rotation, wires the canvas view and its layout listener, builds settings and
	 * tools, and allocates the display-sized canvas bitmap and tool preview bitmap. If the canvas
	 * bitmap cannot be made, a message is shown and, with a callback present, the app exits.
	 */
	public void init(Context context) {
		fullLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.full_layout, new LinearLayout(mContext), false);
		addView(fullLayout);
		
		AppGlobals.setDisplay(((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		
		setStartRotation();
		
		AppGlobals.useRealSize = false;
		canvasImage = new ImageView(mContext);
		canvasImage = (ImageView) fullLayout.findViewById(R.id.canvas_image_view);
		canvasImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		canvasImage.setScaleType(ImageView.ScaleType.MATRIX);

		fullLayout.setBackgroundColor(AppGlobals.prefs.getInt("CANVAS_BACKGROUND", getResources().getColor(R.color.canvas_background)));
		canvasImage.setBackgroundColor(Color.TRANSPARENT);
		
		canvasImageContainer = (LinearLayout) findViewById(R.id.canvasImageContainer);
		canvasImageContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				FirebaseCrashlytics.getInstance().log("MainView - canvasImageContainer - onLayoutChange");

				// Converts the container size to dp: 720 × 1280 px at uiScale 2 is 360 × 640.
				// Crossing ToolPod.defaultPodWidth with the smaller side toggles the tool pod
				// layout, and any size change notifies the activity.
				int layoutScreenWidth = (int) ((right - left) / MainActivity.uiScale);
				int layoutScreenHeight = (int) ((bottom - top) / MainActivity.uiScale);

				AppGlobals.logDebug("--------onLayoutChange: " + layoutScreenWidth + "/" + layoutScreenHeight);
				boolean wasSmallScreen = MainActivity.smallScreen;
				boolean isSmallScreen = Math.min(layoutScreenWidth, layoutScreenHeight) < ToolPod.defaultPodWidth;
				if (wasSmallScreen != isSmallScreen) {
					toolPod.toggleNoAnim();
				}
				MainActivity.smallScreen = isSmallScreen;
				
				AppGlobals.logDebug("MainView onLayoutChange                     widthTmp/heightTmp: " + layoutScreenWidth + "/" + layoutScreenHeight);
				AppGlobals.logDebug("MainView onLayoutChange mScreenWidthResize/mScreenHeightResize: " + layoutScreenWidth + "/" + layoutScreenHeight);
				
				if ((layoutScreenWidth != mScreenWidthResize) || (layoutScreenHeight != mScreenHeightResize)) {
					mScreenWidthResize = layoutScreenWidth;
					mScreenHeightResize = layoutScreenHeight;

					if (mActivityCallback != null) { 
						mActivityCallback.onCanvasLayoutChanged();
					}
				}
			}
		});
		
		canvasShadow = new ImageView(mContext);
		canvasShadowNPD = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.canvas_shadow_test);
		if (canvasShadowNPD != null) {
			canvasShadowNPD.setDither(true);
		}
		((LinearLayout) fullLayout.findViewById(R.id.canvasShadowContainer)).addView(canvasShadow);
		
		selectedToolImage = (ImageView) fullLayout.findViewById(R.id.ic_selectedTool);
		
		createSettingsPopUp();
		createToolsPopUp();

		presetManager = new PresetManager(this, mActivityCallback);
		
		Point displaySize = getDisplaySize();
		try {
			// leave out the status bar when its height looks plausible
			if (mActivityCallback != null) {
				// At uiScale 2 the height is subtracted only when it is more than 30 and less than
				// 80 px.
				int statusBarHeight = mActivityCallback.getStatusBarHeight();
				if(statusBarHeight > (MainActivity.uiScale*15) && statusBarHeight < (MainActivity.uiScale*40)){
					displaySize.y -= statusBarHeight;
				}
			}
			
			mBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ex) {
			// One retry after a collection hint; any other Error is swallowed, which can leave
			// mBitmap null and end setup in the check below.
			System.gc();
			mBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
		} catch (Error er) {
			
		}
		if (mBitmap == null) {
			AppGlobals.logDebug("mBitmap is null!!!!!!!!!!!!");
			if (mActivityCallback != null) {
				mActivityCallback.showMessage("Something went wrong. Please try again.");
				mActivityCallback.exitApp();
			}
			return;
		}
		mBitmap.eraseColor(Color.WHITE);

		brushProxyImage = (ImageView) settingsManager.settingsView.findViewById(R.id.tool_settings_preview);
		
		// The preview bitmap is sized in dp units: the pixel dimension divided by uiScale.
		mytoolPreviewBitmap = Bitmap.createBitmap((int) (getResources().getDimension(R.dimen.tool_settings_preview_width) / MainActivity.uiScale), (int) (getResources().getDimension(R.dimen.tool_settings_preview_height) / MainActivity.uiScale), Bitmap.Config.ARGB_8888);
		mytoolPreviewBitmap.eraseColor(Color.WHITE);
		
		// DST_IN keeps the colour already drawn only where the mask is opaque, which cuts the
		// sample swatch to the mask's shape.
		xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setColor(Color.BLACK);
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		zoomString = getResources().getString(R.string.zoom);
		
		// Keeps only major.minor of the version name: 5.1.3 is shown as v5.1, and a name with one
		// dot is shown whole.
		TextView tv = (TextView) fullLayout.findViewById(R.id.splash_version);
		if (tv != null) {
			String versionString = MainActivity.versionName;
			int firstDot = versionString.indexOf(".");
			int secondDot = versionString.indexOf(".", firstDot + 1);
			if (secondDot != -1 && secondDot > firstDot) {
				versionString = versionString.substring(0, secondDot);
			}
			tv.setText("v" + versionString);
		}
	}

	/**
	 * Startup entry: runs init, makes the loading bar ignore touches by consuming them, checks
	 * stylus support and starts FirstLoadTask, which runs the remaining steps.
	 */
	public void init1(Context mContext, Uri fileUri) {
		init(mContext);

		MainActivity.loadTimingLog += ("\ninit [create ui layout]: " +  (new Date().getTime() - MainActivity.lastTimingMark));
		MainActivity.lastTimingMark = new Date().getTime();

		tv_progress = (TextView) fullLayout.findViewById(R.id.progressText);
		pb_progressBar = (SeekBar) fullLayout.findViewById(R.id.loadingProgressBar);

		pb_progressBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		pb_progressBar.setProgress(0);

		MainActivity.sPenSupported = isSPenSupported();

		firstLoadTask = new FirstLoadTask();
		firstLoadTask.execute(fileUri);
	}
	
	/**
	 * Runs on FirstLoadTask's background thread. Native failures surface as Errors and give false,
	 * which makes FirstLoadTask show the reinstall message and exit.
	 */
	public boolean init2(Context context) {
		try {
			// In orientation mode 1 the rotation passed to the engine is advanced one step,
			// wrapping 3 to 0.
			int rotation = AppGlobals.display.getRotation();
			if (mActivityCallback.getOrientationMode() == 1) {
				rotation++;
				if (rotation > 3) {
					rotation = 0;
				}
			}

			boolean validInit = mActivityCallback.initNativeEnvironment(mBitmap,
					mytoolPreviewBitmap,
					getNumCores(), 
					Locale.getDefault().getLanguage(),
					getResources().getAssets(),
					AppGlobals.filesDir + "/",
					Environment.getExternalStorageDirectory() + "/",
					Environment.DIRECTORY_PICTURES,
					Environment.DIRECTORY_DCIM,
					Environment.DIRECTORY_MUSIC,
					rotation,
					MainActivity.uiScale,
					false, MainActivity.versionName);
			if (!validInit) {
				AppGlobals.logDebug("ERROR SETUP ENV!!!!!!! Could not setup Environment. Native call failed");
			}
			return validInit;
			
		} catch (Error ex) {
			AppGlobals.logDebug("ERROR SETUP ENV!!!!!!! Could not setup Environment. Native call failed: " + ex);
		}
		return false;
	}

	public void init3(Context context) {
		try {
			if (!mActivityCallback.initProject()) {
				AppGlobals.logDebug("ERROR SETTING UP PROJECT init3");
			}
		} catch (Error ex) {
			AppGlobals.logDebug("Could not setup Project. Native call failed: " + ex);
			Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
		}
	}




    /**
     * Loads the startup painting. A shared URI is decoded by three methods in turn, then from a
     * tmpSend.png fallback that is deleted after use; a decoded image becomes a new painting with
     * a fresh name. Without a URI, a non-empty internal copy of the current painting is loaded and
     * an empty one deleted. Either way the canvas is then wired for touch, fitted and its bitmap
     * rebuilt.
     */
    public void init4(Context baseContext, Uri sharedPaintingUri) {
        boolean loadTmp = false;

        if (sharedPaintingUri != null) {
            Bitmap toLoad = getScaledBitmapFromUri2(sharedPaintingUri);
            if (toLoad == null)
                toLoad = getScaledBitmapFromUri3(sharedPaintingUri);
            if (toLoad == null)
                toLoad = getScaledBitmapFromUri4(sharedPaintingUri);
            // Each decoder returns null on failure, so the next one is tried in order.
            if (toLoad == null) {
                File tmpFile = new File(mContext.getExternalFilesDir(null) + "/tmp/tmpSend.png");
                if (tmpFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    toLoad = BitmapFactory.decodeFile(mContext.getExternalFilesDir(null) + "/tmp/tmpSend.png");
                    tmpFile.delete();
                }
            }
            if (toLoad != null) {
                if (mActivityCallback.loadBitmapAsPainting(toLoad)) {
                    forceNewUniquePaintingName();
                    mActivityCallback.onPaintingLoaded(2, true);
                    loadTmp = true;
                }
                toLoad.recycle();
            }
            if (!loadTmp && !mActivityCallback.isPaintingLoaded()) {
                AppGlobals.logDebug("ERROR LOADING PAINTING from URI init4 - IOException");
                if (mActivityCallback != null)
                    mActivityCallback.showMessage(R.string.could_not_load);
            }
            ensurePaintingHasName();
        }
        else {
            // A file name of only .ptg means no painting name was stored.
            if (AppGlobals.currentFile != null && !".ptg".equals(AppGlobals.getCurrentFileName())) {
                File cachedFile = new File(AppGlobals.defaultPaintingsDir + AppGlobals.getCurrentFileName());
                if (cachedFile.exists() && cachedFile.length() > 0) {
                    if (!mActivityCallback.loadPaintingFile(2, AppGlobals.getCurrentFileName())) {
                        ensurePaintingHasName();
                        if (!mActivityCallback.isPaintingLoaded()) {
                            AppGlobals.logDebug("ERROR LOADING PAINTING init4");
                        }
                    }

                }
                else
                    cachedFile.delete();
            }
            mActivityCallback.onPaintingLoaded(2, loadTmp);
        }
        setTouch();
        resetCanvasSizeAndPos(null);

        reassignBitmap();
    }


    /**
     * True when an internal copy of the current painting exists; FirstLoadTask uses it only to
     * pick the progress label.
     */
    public boolean init4a() {
        return AppGlobals.currentFile != null && !".ptg".equals(AppGlobals.getCurrentFileName()) &&  new File(AppGlobals.defaultPaintingsDir + AppGlobals.getCurrentFileName()).exists();
    }

    /**
     * Starts listing the gallery in the background and loads the stylus-only and sampling
     * preferences into AppGlobals.verbose and AppGlobals.dirty.
     */
    public void init4b() {
        setCurrentPaintingName(AppGlobals.currentFile);
        new GalleryLoadTask().execute();
        AppGlobals.verbose = AppGlobals.prefs.getBoolean("PEN_MODE", false);
        AppGlobals.dirty = AppGlobals.prefs.getBoolean("SAMPLING_ENABLED", false);
    }


    /**
     * Final setup step, run on the UI thread from FirstLoadTask.onPostExecute: builds the pop-ups,
     * registers hover sampling, restores tool size, rotation lock, bar position and pressure
     * calibration, then sets initiated. A CURRENTLY_SAVING flag still set from an earlier run
     * means that save was cut off, so the user is told and the flag cleared.
     */
    public void init5(Context context) {
        createColourPopUp();
        createLayersPopUp();
        createPresetsPopUp();
        createReferencesPopUp();
        createTracePopUp();
        createMenuPopUp();

        registerSPen();

        if(MainActivity.smallScreen) fullLayout.findViewById(R.id.popup_title_layout).setVisibility(View.GONE);

        int toolSize = (int) (mActivityCallback.getFloatValue(2) * 100);
        setToolSize(toolSize, true, true);

        initPopUp();

        // With -1 as the previous tool, the selection animation in updateUIElements resets every
        // tool button instead of sliding one back.
        AppGlobals.firstToolId = -1;
        updateUIElements();

        fullLayout.findViewById(R.id.newPresetIconLayout).setOnTouchListener(this);

        lockRotation = AppGlobals.prefs.getBoolean("LOCK_ROTATION", false);
        if(mActivityCallback != null) mActivityCallback.setRotationLock(lockRotation, false, false);

        AppGlobals.defaultEnabled = AppGlobals.prefs.getString("TOP_BAR_POS", "top").compareToIgnoreCase("top") == 0;
        readTouchPressureCalibration();

        if(!AppGlobals.defaultEnabled) setTopBarPosition(true);


        setToolSizeTextSize();
        initiated = true;

        if(AppGlobals.display.getRotation() != MainActivity.displayRotation) {
            mActivityCallback.onDisplayRotationChanged();
        }

        ensurePaintingHasName();

        // Check if saving was disrupted last time we opened the app
        if (AppGlobals.prefs.getBoolean("CURRENTLY_SAVING", false)) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.disrupted_saving_message);
            SharedPreferences.Editor editor = AppGlobals.prefs.edit();
            editor.putBoolean("CURRENTLY_SAVING", false);
            editor.commit();
        }
    }

    public boolean isProjectDirty() {
        return mActivityCallback.getBool(5, false) || AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
    }

    /**
     * True when the system lists the stylus feature named here, or when the model or manufacturer
     * matches the literals checked below.
     */
    public boolean isSPenSupported() {
        if (mContext == null || mContext.getPackageManager() == null) return false;

        for (FeatureInfo info : mContext.getPackageManager().getSystemAvailableFeatures()) {
            if (info != null)
                if ("com.sec.feature.spen_usp".equalsIgnoreCase(info.name)) {
                    return true;
                }
        }
        if ((Build.MODEL.toUpperCase(Locale.ENGLISH)).startsWith("GT-N")) {
            return true;
        }
        if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)) {

            for (String sPenDevice : mSPenDevices) {
                if (sPenDevice.equalsIgnoreCase(Build.MODEL)) {
                    return true;
                }
            }

            if (Build.MODEL.contains("SM-N910")
                    || Build.MODEL.contains("SM-N915")) {
                return true;
            }
        }
        // Implies SPen is not supported
        return false;
    }

    /**
     * Runs on LoadPaintingTask's background thread. Clears the temporary and internal folders,
     * copies the chosen file into the internal folder and has the engine load it by name from
     * there; each failure shows could_not_load and stops. On success the bitmap, name, canvas fit,
     * references and tracing are refreshed.
     */
    void loadPainting(File f) {
        AppGlobals.clearDirectory(MainActivity.getBaseFolder() + "/ArtRage/tmp/");
        AppGlobals.clearDirectory(AppGlobals.defaultPaintingsDir);

        File tmpDest = new File(AppGlobals.defaultPaintingsDir + "/" + f.getName());
        if (!f.exists()) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.could_not_load);
            return;
        }
        else {
            try {
                tmpDest.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Copy the painting .ptg in temporary folder
        if (!AppGlobals.copyFile(f, tmpDest)) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.could_not_load);
            return;
        }
        updateCurrentOrientation();
        //load the painting
        if (!mActivityCallback.loadPaintingFile(2, f.getName())) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.could_not_load);
            return;
        }
        reassignBitmap();

        setCurrentPaintingName(f);
        resetCanvasSizeAndPos(null);
        loadRefImagesFromProject();
        loadTracingPreviewFromProject();
    }

    void loadPaintingByPosition(int position){
            new LoadPaintingTask().execute(position);
    }

    /**
     * Creates a painting from a name dialog, with fixed canvas settings and a size capped at 1024
     * px on the long side. The OK button is disabled while the typed name is empty or already
     * used.
     */
    protected void newBasicPainting() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.new_painting);

        LinearLayout checkLayout = new LinearLayout(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        checkLayout = (LinearLayout) inflater.inflate(R.layout.painting_name_check, checkLayout, false);

        final ImageView checkIcon = (ImageView) checkLayout.findViewById(R.id.checkUnique);
        final EditText nameField = (EditText) checkLayout.findViewById(R.id.paintingNameCheck);
        nameField.setText(R.string.untitled);
        builder.setView(checkLayout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // HSV of the new canvas background.
                float[] tool = {60, 5/255f, 1};

                String selectedDir = AppGlobals.paintingsDir;

                File newFile = new File(selectedDir);
                if (!newFile.exists()) {
                    newFile.mkdir();
                }

                // Use the typed name, or the first unused default painting name if it is taken
                newFile = new File(selectedDir + nameField.getText().toString() + ".ptg");
                // Tries the typed name, then the untitled name with 1, 2 and so on added, until
                // no file with that name exists.
                int i = 1;
                while (newFile.exists()) {
                    newFile = new File(selectedDir + (String) mContext.getText(R.string.untitled) + i + ".ptg");
                    ++i;
                }

                String filename = newFile.getName().substring(0, newFile.getName().length() - 4);

                // Limit the new painting to 1024 pixels on its longest side
                Point maximum = new Point();
                // 1080 × 1920 is scaled by 1024 / 1920 to 576 × 1024; smaller displays keep their
                // size.
                maximum = getDisplaySize();
                if(maximum.x > 1024 || maximum.y > 1024) {
                    float ratio = 1024f / (float) Math.max(maximum.x, maximum.y);
                    maximum.x *= ratio;
                    maximum.y *= ratio;
                }
                createNewPainting(filename, "", maximum.x, maximum.y, tool, 5, -1, 0.5f, 0, 0.5f, 1, false);
                afterNewPainting(false, newFile);

            }
        });
        checkIcon.setVisibility(View.INVISIBLE);
        final AlertDialog dialog = builder.create();
        nameField.setFilters(new InputFilter[]{MainActivity.fileNameFilter});
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The warning icon shows, and OK is disabled, when the name is empty or the file
                // already exists.
                boolean shouldBeVisible = doesPaintingPathExist(AppGlobals.paintingsDir + File.separator + nameField.getText().toString() + ".ptg");
                boolean invalidPaintingName = false;

                if (shouldBeVisible || nameField.getText().length() == 0)
                    invalidPaintingName = true;

                checkIcon.setVisibility(invalidPaintingName ? View.VISIBLE : View.INVISIBLE);
                if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!invalidPaintingName);

            }
        });
        dialog.setCanceledOnTouchOutside(true);

        String selectedDir = AppGlobals.paintingsDir;

        // Same search as in the OK handler, used here only to prefill the field. The handler
        // uses the typed name, falling back to a free untitled name if that one is taken.
        File newFile = new File(selectedDir + (String) mContext.getText(R.string.untitled) + ".ptg");
        int i = 1;
        while (newFile.exists()) {
            newFile = new File(selectedDir + (String) mContext.getText(R.string.untitled) + i + ".ptg");
            ++i;
        }

        String filename = newFile.getName().substring(0, newFile.getName().length() - 4);

        nameField.setText(filename);


        // If the activity is finishing or there is no callback, the dialog is built but never shown.
        if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
            dialog.show();
        }
    }

	/**
	 * Draws nothing itself; the canvas is shown by the child ImageView.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

	}

    /**
     * Click handler for the buttons wired to this view. Any colour sample preview is hidden first.
     * Actions run only while the UI is visible, no touch action is in progress and no task runs;
     * otherwise only the placeholder button that brings the UI back is handled.
     */
    @Override
    public void onClick(View v) {
        if (v != null)
            FirebaseCrashlytics.getInstance().log("MainView onClick id: " + getResources().getResourceName(v.getId()));

        if (!initiated)
            return;

        cancelSampling();

        if (this.isUIVisible && currentAction == IDLE && currentTask == NO_TASK) {
            switch (v.getId()) {

                case R.id.basic_menu_button:
                    showBasicMenu();
                    break;
                case R.id.ic_settings:
                    updateToolPreviewImage(true);
                    showPopUp(v);
                    break;
                case R.id.ic_undo:
                case R.id.ic_undo_basic:
                case R.id.ic_redo:
                case R.id.ic_redo_basic:
                    // Both undo buttons undo and both redo buttons redo, through UndoRedoTask.
                    new UndoRedoTask().execute(new Boolean[] {Boolean.valueOf(v.getId() == R.id.ic_undo || v.getId() == R.id.ic_undo_basic) });
                    return;
                case R.id.ic_samples:
                    setSwatchSelectionMode(false, true);
                    // falls through
                case R.id.ic_refs:
                case R.id.ic_layers:
                    showPopUp(v);
                    break;
                case R.id.popup_container:
                    closePopUp(false, false);
                    break;
                case R.id.precise_colour_picker_layout:
                    colourPod.applyPrecise();
                    break;
                case R.id.tool_pod:
                    toolPod.togglePod(true, false);
                    break;
                case R.id.tool_settings_presets_button:
                    v.setClickable(false);
                    v.setEnabled(false);
                    AppGlobals.logDebug("open Presets PopUp : " + AppGlobals.prefs.getStringSet("HIDDEN_PRESETS", new HashSet<String>()).toString());
                    setPresetSeletionMode(false, true);
                    String activePreset = mActivityCallback.getActivePresetName(1);
                    if (activePreset.endsWith(".mp3"))
                        activePreset = activePreset.substring(0, activePreset.length() - 4);
                    PresetManager.presetNames.put(AppGlobals.firstToolId, activePreset);
                    AppGlobals.logMessage("set selected preset1: " + activePreset + "(" + AppGlobals.firstToolId + ")");
                    showPresetsPopup(v);
                    break;
                case R.id.tool_size_display_layout:
                    // A drag on the size display sets isToolSizeTouchEvent, so the click that ends
                    // a drag does not open the size dialog.
                    if (!isToolSizeTouchEvent)
                        showToolSizePopUp();
                    break;

                case R.id.popup_title_layout:
                    popupLocked = !popupLocked;
                    ((ImageButton) fullLayout.findViewById(R.id.popup_lock)).setImageResource(
                            popupLocked ? R.drawable.lock_tray_tmp : R.drawable.unlock_tray_tmp);
                    break;

                case R.id.ic_help:
                    mActivityCallback.showHelp(false);
                    closePopUp(false, false);
                    break;
                case R.id.ic_upgrade_info:
                    mActivityCallback.showHelp(true);
                    break;

                case R.id.ic_system: {
                    TextView savePaintningText = (TextView) menuPopUp.findViewById(R.id.ic_save_painting_text);
                    int textColor;
                    if (AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false) || mActivityCallback.getBool(5, false)) {
                        menuPopUp.findViewById(R.id.ic_save_painting).setClickable(true);
                        textColor = getResources().getColor(R.color.text_dark);
                    }
                    else {
                        menuPopUp.findViewById(R.id.ic_save_painting).setClickable(false);
                        textColor = Color.LTGRAY;
                    }
                    savePaintningText.setTextColor(textColor);
                    showPopUp(v);
                    break;
                }
                case R.id.ic_gallery:
                    closePopUp(true, false);
                    openGallery();
                    break;

                case R.id.ic_new_painting:
                    closePopUp(false, false);
                    saveOnActivityChange = false;
                    promptToSaveThenCreateNewPainging();
                    break;
                case R.id.ic_settings_action:
                    saveOnActivityChange = false;
                    Intent settingsActivity = new Intent(mContext, CustomPreferenceActivity.class);
                    ((MainActivity)mContext).startActivityForResult(settingsActivity, 18);
                    closePopUp(true, false);
                    break;
                case R.id.ic_share:
                    closePopUp(false, false);
                    askForSaveThenSharePainting(0, false);
                    break;
                case R.id.ic_save_painting_as:

                    savePaintingAs("");

                    break;
                case R.id.ic_save_painting:
                    closePopUp(false, false);
                    doSavePaintingTask(PostSaveAction.NONE, null, "", true);
                    break;
                case R.id.ic_pen_up_post:
                    closePopUp(false, false);
                    mActivityCallback.onPenUpPost();
                    break;
                case R.id.ic_overlay_reset:
                    tracingManager.toggleTraceOverlay();
                    break;
                case R.id.ic_overlay_cancel:
                    tracingManager.cancelTracing();
                    break;
                case R.id.ic_overlay_done:
                    tracingManager.showTraceView();
                    break;
                case R.id.btn_save_prompt:
                    hideSavePrompt();
                    if (mActivityCallback != null)
                        mActivityCallback.onSavePromptHidden();
                    savePaintingTask = new SavePaintingTask();
                    savePaintingTask.showDialog = true;
                    savePaintingTask.paintingFile = AppGlobals.currentFile;
                    savePaintingTask.execute(PostSaveAction.NONE);
                    break;
                case R.id.btn_close_save_prompt:
                    hideSavePrompt();
                    if (mActivityCallback != null)
                        mActivityCallback.onSavePromptHidden();
                    break;
                case R.id.trace_settings:
                    showListOfOptions(v);
                    break;

                default:
                    break;
            }
        } else if (v.getId() == R.id.ui_placeholder_button) {
            toggleUI(false, true);
        }
    }
	/**
	 * Drains the input queue; synchronized and guarded by the processing flag so only one drain
	 * runs. While a stroke pauses, the last record is re-queued if it was a move and more than 50
	 * ms have passed, so the engine keeps receiving the position. Nothing is drained while
	 * waitingForGesture is set or pauseProcessingTmp holds processing after an up.
	 */
	public synchronized void onHeartBeat() {

		if (processing || pauseProcessingTmp) return;
		processing = true;
		
		if (inputBuffer != null) {
			if (inputBuffer.size() == 0)
				if (lastEvent != null && lastEvent[0] == 2 )
					if (new Date().getTime() - lastEventProcessed > 50)
						inputBuffer.add(lastEvent);
			// The loop runs until the queue is empty, even if an up record sets pauseProcessingTmp
			// during it.
			if (inputBuffer.size() > 0 && inputBuffer.get(0) != null && !waitingForGesture)
				while (inputBuffer.size() > 0) {
						processEvent();
				}
		}

		processing = false;
	}

    /**
     * Handles buttons inside the pop-ups while the UI is visible and idle. Cases that return keep
     * the pop-up open; those that break fall through to closePopUp with unlock.
     */
    public void onPopUpSettingsClick(View view) {
        if (!isUIVisible || currentAction != IDLE || currentTask != NO_TASK) {
            return;
        }
        switch (view.getId()) {
            case R.id.reset_settings_button:
                mActivityCallback.resetSettings(1);
                updateSettingsPopUp();

                return;
            case R.id.traceImage:
            case R.id.trace_popup_new:
                showNewRefTraceChoice(view);
                return;
            case R.id.new_import_image:
                ((MainActivity) getContext()).onLoadImage(view);
                break;
            case R.id.new_take_photo:
                mActivityCallback.takePhoto(view);
                break;
            case R.id.layer_visible:
                if (view.getTag() == null || layersManager.layers.size() <= 0) {
                    return;
                }
                // The tag holds the engine's layer index; the list runs in reverse, so with 4
                // layers index 0 is row 3.
                int index = 0;
                try {
                    index = Integer.parseInt(view.getTag().toString());
                } catch (NumberFormatException ignored) {
                }
                boolean newState = mActivityCallback.getLayerProperty(2, (long) index) != 1.0f;
                final int layerToReload = layersManager.layers.size() - index - 1;

                if (layerToReload < 0 || layerToReload >= layersManager.layers.size()) {
                    return;
                }
                layersManager.layers.get(layerToReload).setScale(newState ? 1f : 0f);
                ((ImageButton) view).setImageResource(newState ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
                layersManager.reloading = true;
                mActivityCallback.setLayerProperty(3001000291L, newState ? 1.0f : 0.0f, index);
                return;
            case R.id.new_layer_button:
                layersManager.onLayerAction(12, layersManager.getActiveIndex());
                return;
            case R.id.trace_visible:
                mActivityCallback.setFloatValue(3001000168L, 0.0f);
                ((ImageView) tracingManager.traceLayout.findViewById(R.id.trace_visible)).setImageResource(!mActivityCallback.getBool(1, true) ? R.drawable.ic_visible_off : R.drawable.ic_visible_on);
                return;
            case R.id.new_swatch_button:
                // The new swatch uses the engine's current colour from long values 1, added to the
                // global swatches and the grid, which scrolls to it.
                long[] colour = mActivityCallback.getLongValues(1);
                int floatARGB = Color.rgb((int) colour[0], (int) colour[1], (int) colour[2]);

                ((MainActivity) getContext()).addGlobalSwatch(floatARGB);
                swatchAdapter.addSwatch(floatARGB);
                swatchAdapter.notifyDataSetChanged();
                swatchGrid.smoothScrollToPosition(swatchAdapter.getCount());
                return;
            case R.id.new_preset_button:
                showNewPresetPopUp(null, true);
                return;
            case R.id.preset_selection_cancel:
                setPresetSeletionMode(false, true);
                return;
            case R.id.preset_selection_ok:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.delete_multiple_presets);
                builder.setMessage(getResources().getString(R.string.delete_multiple_presets_confirmation));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presetAdapter.selectedPositions.size() > 0) {
                            presetManager.hideSelectedPresets();
                            setPresetSeletionMode(false, true);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);

                AlertDialog dialog = builder.create();
                if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);
                } else {
                    dialog.setCanceledOnTouchOutside(true);
                }
                return;
            case R.id.swatch_selection_cancel:
                setSwatchSelectionMode(false, true);
                return;

            case R.id.swatch_selection_ok:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
                builder2.setTitle(R.string.delete_swatch);
                builder2.setMessage(getResources().getString(R.string.delete_multiple_swatches_confirmation));
                builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (swatchAdapter.selectedSwatches.size() > 0) {
                            swatchAdapter.deleteSelectedSwatches();
                            setSwatchSelectionMode(false, true);
                        }
                    }
                });
                builder2.setNegativeButton(R.string.cancel, null);

                AlertDialog dialog2 = builder2.create();
                if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
                    dialog2.show();
                    dialog2.setCanceledOnTouchOutside(true);
                } else {
                    dialog2.setCanceledOnTouchOutside(true);
                }
                return;
            case R.id.blendmode_button:
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.blend_title);
                builder.setItems(getResources().getStringArray(R.array.blendmodes),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen list position is stored as the blend mode, and the
                                // label is rebuilt from what the engine then reports.
                                mActivityCallback.setIntValue(3000000071L, which);
                                ((TextView) settingsManager.settingsView.findViewById(R.id.blendmode_text)).setText(getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[(int) mActivityCallback.getIntValue(3000000071L)]);
                            }
                        });

                builder.setNegativeButton(R.string.cancel, null);

                if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
                    builder.show();
                }
                return;

            case R.id.new_ref_button:
                view.setTag("ref");
                showNewRefTraceChoice(view); // Show popup menu to select Trace or Ref
                return;
            case R.id.ref_visible:
                try {
                    if (view.getTag() != null) {
                        toogleRefVisibility(Integer.parseInt(view.getTag().toString()));
                    }
                } catch (NumberFormatException ignored) {

                }

                return;
            default:
                return;
        }
        closePopUp(true, false);
    }

    /**
     * use_sample captures the canvas container into a bitmap and copies a 60 dp square, starting
     * 20 dp inside the picker's position, as the preset icon; cancel_sampling opens the dialog
     * without an icon. The pods hidden by showPresetIconPicker are shown again either way.
     */
    public void onPresetIconClick(View view) {
        if (view != null) {
            FirebaseCrashlytics.getInstance().log("MainView onPresetIconClick id: " + getResources().getResourceName(view.getId()));
        }
        int id = view.getId();

        if (id == R.id.use_sample) {
            View bitmapView = fullLayout.findViewById(R.id.canvasImageContainer);

            Bitmap bitmap = Bitmap.createBitmap(bitmapView.getWidth(), bitmapView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            bitmapView.draw(canvas);

            Point screenSize = getDisplaySize();

            AppGlobals.logDebug("size  : " + screenSize.x + "/" + screenSize.y);
            AppGlobals.logDebug("bitmap: " + bitmap.getWidth() + "/" + bitmap.getHeight());
            AppGlobals.logDebug("layout: " + fullLayout.findViewById(R.id.newPresetIconLayout).getWidth() + "/" + fullLayout.findViewById(R.id.newPresetIconLayout).getHeight());

            int maxX = screenSize.x;
            int maxY = screenSize.y;

            float uiSize = 60 * MainActivity.uiScale;

            int imageSize = (int) (uiSize);

            Bitmap presetIconImage = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

            int x = (int) fullLayout.findViewById(R.id.newPresetIconLayout).getX();
            int y = (int) fullLayout.findViewById(R.id.newPresetIconLayout).getY();

            AppGlobals.logDebug("get x/y: " + x + "/" + y);

            // Clamps the origin so the square, cropped 20 UI units inside it, stays within the
            // display size, e.g. x 1050 on a 1080 wide display with a 120 px icon at uiScale 2 becomes 920.
            x = Math.max(0, Math.min(maxX - presetIconImage.getWidth() - (int) (20 * MainActivity.uiScale), x));
            y = Math.max(0, Math.min(maxY - presetIconImage.getHeight() - (int) (20 * MainActivity.uiScale), y));

            fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(View.INVISIBLE);
            int paddingToCrop = (int) (20 * MainActivity.uiScale);
            // Copies pixel by pixel from the capture into the icon; the inner loop's bound also
            // uses the width, which matches because the icon is square.
            for (int x2 = (x +
                    paddingToCrop); x2 < (x + paddingToCrop) + presetIconImage.getWidth(); x2++) {
                for (int y2 = (y + paddingToCrop); y2 < (y + paddingToCrop) + presetIconImage.getWidth(); y2++) {
                    presetIconImage.setPixel(x2 - x - paddingToCrop, y2 - y - paddingToCrop, bitmap.getPixel(x2, y2));
                }
            }

            showNewPresetPopUp(presetIconImage, false);
        } else if (id == R.id.cancel_sampling) {
            showNewPresetPopUp(null, false);
        }
        fullLayout.findViewById(R.id.podsLayout).setVisibility(View.VISIBLE);
        fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.VISIBLE);
    }

    /**
     * Metallic changes are applied while the slider moves, not only when it is released.
     */
    @Override
    public void onProgressChanged(CustomSeekBar seekBar, int newProgress, boolean fromUser) {

        if (seekBar.getId() == R.id.metallic_bar_np) {
            mActivityCallback.setFloatValue(3001000325L, seekBar.getProgress() / 100f);
        }
    }


    /**
     * Scales the photo so its longer side is at most half the display width: 4000 × 3000 on a 1080
     * px wide display becomes 540 × 405. The reference is added locally only after the engine
     * accepts it.
     */
    public void onRefPhotoLoaded(Bitmap refPhoto) {

        Point displaySize = getDisplaySize();
        double maxSize = displaySize.x / 2;
        Bitmap newBitmap = refPhoto;

        if (refPhoto.getWidth() > maxSize || refPhoto.getHeight() > maxSize) {
            AppGlobals.logMessage(refPhoto.getWidth() + "/" + refPhoto.getHeight());

            if (refPhoto.getWidth() > refPhoto.getHeight()) {
                double ratio = maxSize / (double) refPhoto.getWidth();
                newBitmap = Bitmap.createScaledBitmap(refPhoto, (int) maxSize, (int) (refPhoto.getHeight() * ratio), false);
            } else {
                double ratio = maxSize / (double) refPhoto.getHeight();
                newBitmap = Bitmap.createScaledBitmap(refPhoto, (int) (refPhoto.getWidth() * ratio), (int) maxSize, false);
            }
        }

        // The on-screen scale is at least 0.4, whatever getNewRefPos suggested.
        if (mActivityCallback.addRefImage(newBitmap)) {
            float[] newRefPos = getNewRefPos(newBitmap.getWidth(), newBitmap.getHeight());

            float newRefScale = newRefPos[0] / newBitmap.getWidth();
            newRefScale = (float) Math.max(0.4, newRefScale);

            ReferenceImage ref = new ReferenceImage(newBitmap, 1f, (int) newRefPos[3], (int) newRefPos[4], newRefScale, newRefPos[2], refsCanvas.getRefCount());

            refsCollection.add(refsCollection.size(), ref);

            refsCanvas.addRef(ref);
            refsCanvas.invalidate();

            if (refsList != null) {
                refsList.invalidate();
            }

            updateRefsPopUp();
        }
    }

    /**
     * Called when the engine reports a sampler tool change; it cancels both wait timers and clears
     * the gesture wait once.
     */
    public void onSamplingToolChanged() {
        if (waitingForToolChange) {
            startWaitForToolChangeTimer.cancel();
            startWaitForGestureTimer.cancel();
            waitingForGesture = false;
            waitingForToolChange = false;
        }
    }

    @Override
    public void onStartTrackingTouch(CustomSeekBar seekBar) {

    }

    /**
     * Applies metallic or trace opacity on release as progress / 100, only while the UI is
     * visible.
     */
    @Override
    public void onStopTrackingTouch(CustomSeekBar seekBar) {

        if (!isUIVisible) {
            return;
        }
        switch (seekBar.getId()) {
            case R.id.metallic_bar_np:
                mActivityCallback.setFloatValue(3001000325L, seekBar.getProgress() / 100f);
                break;
            case R.id.traceOpacity_bar:
                mActivityCallback.setFloatValue(3001000334L, seekBar.getProgress() / 100f);
                break;
        }
    }

    /**
     * Maps the pressed button to a tool id, with the left and right tool buttons sharing an id,
     * selects it in the engine and refreshes the preview, settings and size. Left buttons animate
     * the selection; right buttons collapse the pod instead.
     */
    public void onToolSelect(View view) {
        if (view != null) {
            FirebaseCrashlytics.getInstance().log("MainView onToolSelect id: " + getResources().getResourceName(view.getId()));
        }

        closePopUp(false, false);

        int previousTool = AppGlobals.firstToolId;

        if (view.getId() != AppGlobals.firstToolId) {
            switch (view.getId()) {
                case R.id.buttonOil1:
                    AppGlobals.logDebug("Oil1");
                case R.id.buttonOil:
                    AppGlobals.logDebug("Oil");
                    AppGlobals.firstToolId = 4900;
                    break;
                case R.id.buttonPencil:
                case R.id.buttonPencil1:
                    AppGlobals.firstToolId = 4901;
                    break;
                case R.id.buttonCrayon:
                case R.id.buttonCrayon1:
                    AppGlobals.firstToolId = 4902;
                    break;
                case R.id.buttonKnife:
                case R.id.buttonKnife1:
                    AppGlobals.firstToolId = 4905;
                    break;
                case R.id.buttonEraser:
                case R.id.buttonEraser1:
                    AppGlobals.firstToolId = 4906;
                    break;
                case R.id.buttonTube:
                case R.id.buttonTube1:
                    AppGlobals.firstToolId = 4908;
                    break;
                case R.id.buttonAirbrush:
                case R.id.buttonAirbrush1:
                    AppGlobals.firstToolId = 4914;
                    break;
                case R.id.buttonPen:
                case R.id.buttonPen1:
                    AppGlobals.firstToolId = 4904;
                    break;
                case R.id.buttonGlitter:
                case R.id.buttonGlitter1:
                    AppGlobals.firstToolId = 4913;
                    break;
                case R.id.buttonFill:
                case R.id.buttonFill1:
                    AppGlobals.firstToolId = 4921;
                    break;
                case R.id.buttonRoller:
                case R.id.buttonRoller1:
                    AppGlobals.firstToolId = 4915;
                    break;
                case R.id.buttonGloop:
                case R.id.buttonGloop1:
                    AppGlobals.firstToolId = 4918;
                    break;
                case R.id.buttonInk1:
                case R.id.buttonInk:
                    AppGlobals.firstToolId = 4917;
                    break;
                case R.id.buttonWatercolour:
                case R.id.buttonWatercolour1:
                    AppGlobals.firstToolId = 4916;
                    break;
                case R.id.buttonSampler:
                case R.id.buttonSampler1:
                    AppGlobals.firstToolId = 4909;
                    animateToolSelection(AppGlobals.firstToolId, previousTool);
                    break;

                default:
                    break;
            }

            // Every tool button except the left sampler returns currentAction to IDLE.
            if (view.getId() != R.id.buttonSampler) {
                currentAction = IDLE;
            }

            switch (view.getId()) {
                case R.id.buttonOil: // LEFT
                case R.id.buttonPencil:
                case R.id.buttonCrayon:
                case R.id.buttonKnife:
                case R.id.buttonEraser:
                case R.id.buttonGlitter:
                case R.id.buttonTube:
                case R.id.buttonAirbrush:
                case R.id.buttonPen:
                case R.id.buttonFill:
                case R.id.buttonRoller:
                case R.id.buttonGloop:
                case R.id.buttonInk:
                case R.id.buttonWatercolour:
                case R.id.buttonSampler:
                    // While the eraser flag is 1, the eraser button is treated as the previous
                    // selection for the animation.
                    animateToolSelection(AppGlobals.firstToolId, eraserSelected == 1 ? 4906 : previousTool);
                    break;
                case R.id.buttonOil1: // RIGHT
                case R.id.buttonPencil1:
                case R.id.buttonCrayon1:
                case R.id.buttonKnife1:
                case R.id.buttonEraser1:
                case R.id.buttonGlitter1:
                case R.id.buttonTube1:
                case R.id.buttonAirbrush1:
                case R.id.buttonPen1:
                case R.id.buttonFill1:
                case R.id.buttonRoller1:
                case R.id.buttonGloop1:
                case R.id.buttonInk1:
                case R.id.buttonWatercolour1:
                case R.id.buttonSampler1:
                    toolPod.togglePod(false, false);
                    break;
            }
            mActivityCallback.selectTool(AppGlobals.firstToolId);
            setToolPreview(AppGlobals.firstToolId);

            // Choosing a tool other than the eraser clears the eraser flag.
            if (eraserSelected == 1 && !(view.getId() == R.id.buttonEraser || view.getId() == R.id.buttonEraser1)) {
                eraserSelected = 0;
            }
            updateSettingsPopUp();
            setToolSize((int) (mActivityCallback.getFloatValue(2) * 100.0f), true, true);
        }
    }

	/**
	 * Touch handler for the canvas, the preset icon picker and the size display. On the canvas a
	 * down is held back in the temporary queue while the gesture wait runs; a move past the
	 * sampling threshold, or the end of the wait, turns it into a stroke, while extra fingers turn
	 * it into a zoom or a three-finger gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {

		if(motionEvent.getActionMasked()==MotionEvent.ACTION_OUTSIDE) {
			AppGlobals.logDebug("Movement occurred outside bounds of current screen element");
		}

		// check if init operations are done
		if(!initiated || currentAction==UPDATE_TOOL_PREVIEW) {
			return true;
		}

		//if it's a down event, be sure to hide the colour preview
		if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN  && colourSamplePreview!=null) {
			hideColourPreview();
		}

		// Stops parent views from taking over the touch stream for scrolling, so gestures reach
		// this view.
		if(getParent()!=null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		switch(v.getId()) {
			case R.id.canvasImageContainer:

				lastMotionEvent = motionEvent;

				if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN) {
					tmpPointer1Start = new MotionEvent.PointerCoords();
					motionEvent.getPointerCoords(0, tmpPointer1Start);
				}

				// an open, unlocked pop-up is closed when the touch ends
				if(!popupLocked && currentlyOpenPopUpId!=0) {
					if(motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL) {
						closePopUp(false, false);
					}
					break;
				}

				// Set while the new-preset dialog is open, so the canvas ignores touches.
				if(dontProcessTouches) break;

				switch(motionEvent.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:

						getParent().requestDisallowInterceptTouchEvent(true);

						// The pen's eraser end switches to tool 4906, the eraser id in
						// onToolSelect, and draws at once without the gesture wait; finishStroke
						// restores the user's tool afterwards.
						if(motionEvent.getToolType(0)==MotionEvent.TOOL_TYPE_ERASER) {
							mActivityCallback.selectTool(4906);
							currentAction = SINGLE_MOVE;
							addEvent(motionEvent, false);
							waitingForGesture = false;
							isTmpErasing = true;
							Toast.makeText(mContext, "ERASER", Toast.LENGTH_LONG).show();
						}
						else {

							moveCount = 0;
							isTmpSampling = false;
							deltaFromStart = 0;

							samplingPossible = true;
							if(!layersManager.isActiveLayerOpaque()) {
								samplingPossible = false;
							}

							startWaitingForGesture();

							// In stylus-only mode finger touches are swallowed; the fifth in a row
							// shows the warning. Gesture endings decrement the count, so two- and
							// three-finger gestures do not add to it.
							if (AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
								penModeCount++;
								if (penModeCount == 5) {
									showStylusOnlyWarning();
									penModeCount = 0;
								}
								return true;
							}
							if (AppGlobals.verbose && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
								penModeCount = 0;
							}

							if (tmpInputBuffer != null) tmpInputBuffer.clear();
							addEvent(motionEvent, true);
							lastDownEvent = new float[] { motionEvent.getActionMasked(), motionEvent.getX(), motionEvent.getY(), getPressure(motionEvent), getTilt(motionEvent), getOrientation(motionEvent), motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS ? 0 : 1};
							useThisEvent = true;
							eventCount = 0;
							currentAction = SINGLE_DOWN;
							firstDownTime = new Date().getTime();

							motionEvent.getPointerCoords(0, actionPointer1Start = new MotionEvent.PointerCoords());
						}

						break;
					case MotionEvent.ACTION_POINTER_DOWN:

						// Once a stroke's down has been processed, dontProcessGestures stays set
						// until finishStroke, so a second finger drops the held points instead of
						// starting a gesture.
						if(dontProcessGestures) {
							if(tmpInputBuffer!=null) tmpInputBuffer.clear();
							currentAction = IDLE;
							return true;
						}

						// A second finger means the touch can no longer become a colour sample.
						samplingPossible = false;
						if(waitingForGesture) {

							fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(null);
							fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
							fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.GONE);

							if(motionEvent.getPointerCount()==2) {
								startWaitingForGesture();
								currentAction = DOUBLE_DOWN;

								motionEvent.getPointerCoords(0, actionPointer1Start = new MotionEvent.PointerCoords());
								motionEvent.getPointerCoords(1, actionPointer2Start = new MotionEvent.PointerCoords());

								int xDelta = (int)(actionPointer1Start.x-actionPointer2Start.x);
								int yDelta = (int)(actionPointer1Start.y-actionPointer2Start.y);
								// Initial finger distance, midpoint and angle for the zoom:
								// fingers at (100, 100) and (400, 500) give distance 500 and
								// midpoint (250, 300).
								zoomDeltaStart = (int)Math.sqrt(xDelta*xDelta+yDelta*yDelta);
								zoomPointStartX = (actionPointer1Start.x+actionPointer2Start.x)/2;
								zoomPointStartY = (actionPointer1Start.y +actionPointer2Start.y)/2;
								zoomAngleStart = getAngle(actionPointer1Start.x, actionPointer1Start.y, actionPointer2Start.x, actionPointer2Start.y);
								zoomAngleStart15 = zoomAngleStart;
								angleDiff15 = 0;
								AppGlobals.logDebug("zoomAngleStart: "+zoomAngleStart);
							}
							else if(motionEvent.getPointerCount()==3) {
								currentAction = TRIPPLE_DOWN;
								motionEvent.getPointerCoords(0, actionPointer1Start = new MotionEvent.PointerCoords());
							}
							else {
								break;
							}

							// Clears queued points so the first finger's stroke is not drawn; the
							// temporary queue is left as it is.
							inputBuffer.clear();
							break;
						}
						break;

					case MotionEvent.ACTION_MOVE:
						// SINGLE_DOWN: waiting after down, SINGLE_MOVE: drawing, DOUBLE_*: two-finger zoom, TRIPPLE_DOWN: three-finger gesture, TRIPPLE_MOVE_X: undo/redo swipe, TRIPPLE_MOVE_Y: tool size swipe
						switch(currentAction) {
							case SINGLE_DOWN: {

								if (tmpInputBuffer == null) {
									tmpInputBuffer = new ArrayList<>();
								}

								if(AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return true;

								addEvent(motionEvent, true);

								int xDelta=0, yDelta=0;
								if(tmpInputBuffer!=null && tmpInputBuffer.size()>0)
								for(int i=0;i<tmpInputBuffer.size();i++) {
									xDelta = (int) (motionEvent.getX() - tmpInputBuffer.get(0)[1]);
									yDelta = (int) (motionEvent.getY() - tmpInputBuffer.get(0)[2]);
								}
								// Distance from the held down point; at uiScale 2 a move beyond 16
								// px rules out sampling and starts drawing.
								deltaFromStart = (int)Math.sqrt(xDelta*xDelta+yDelta*yDelta);
								if(deltaFromStart>MAX_DELTA_FOR_COLOUR_SAMPLING) {
									samplingPossible = false;
								}

								// The stroke also starts once the wait has ended without sampling,
								// since waitingForGesture is false then.
								if(deltaFromStart>MAX_DELTA_FOR_COLOUR_SAMPLING || !waitingForGesture) {
									moveTempEventsToBuffer();
									currentAction=SINGLE_MOVE;
									waitingForGesture=false;
									samplingPossible=false;
									closePopUp(false, false);
								}

								return true;
							}
							case SINGLE_MOVE:

								if(AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return true;

								hideUIElementsAtThisPoints(motionEvent.getX(), motionEvent.getY());

								// With more than three historical points, every second one is
								// queued; otherwise the event itself is queued on alternate calls.
								if(motionEvent.getHistorySize()>3) {
									addHistoricalEvents(motionEvent);
								}
								else if(useThisEvent) {
									addEvent(motionEvent, false);
									moveCount++;
								}

								// without history, only every other move event is added
								useThisEvent = !useThisEvent;
								break;
							case DOUBLE_DOWN:

								if(motionEvent.getPointerCount()==2) {

									MotionEvent.PointerCoords pointer0Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointer0Coords);

									float xDelta3 = pointer0Coords.x - actionPointer1Start.x;
									float yDelta3 = pointer0Coords.y - actionPointer1Start.y;

									int xDelta = (int) xDelta3;
									int yDelta = (int) yDelta3;

									int deltaFromStart1 = (int) Math.sqrt(xDelta * xDelta + yDelta * yDelta);

									MotionEvent.PointerCoords pointer1Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(1, pointer1Coords);
									int xDelta2 = (int) (pointer1Coords.x - actionPointer2Start.x);
									int yDelta2 = (int) (pointer1Coords.y - actionPointer2Start.y);
									int deltaFromStart2 = (int) Math.sqrt(xDelta2 * xDelta2 + yDelta2 * yDelta2);

									// At uiScale 2 either finger must move more than 40 px, or the
									// wait must have ended, before zooming starts.
									if (deltaFromStart1 > MAX_DELTA_FOR_GESTURE_RECOGNITION || deltaFromStart2 > MAX_DELTA_FOR_GESTURE_RECOGNITION || !waitingForGesture) {
										currentAction = DOUBLE_MOVE;
										waitingForGesture = false;
									}

									return true;
								}
								break;
							case DOUBLE_MOVE:
								if(motionEvent.getPointerCount()==2) {

									MotionEvent.PointerCoords pointer1Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointer1Coords);

									MotionEvent.PointerCoords pointer2Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(1, pointer2Coords);

									int xDelta = (int) (pointer1Coords.x - pointer2Coords.x);
									int yDelta = (int) (pointer1Coords.y - pointer2Coords.y);
									float baseDelta = (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);

									// zoomOld is the ratio to the previous distance, so each move
									// applies an incremental scale: going from 500 to 550 px is
									// 1.1. The midpoint shift pans the canvas and the angle change
									// rotates it.
									float zoomOld = baseDelta / zoomDeltaStart;
									zoomDeltaStart = baseDelta;

									offX = (int) ((pointer1Coords.x + pointer2Coords.x) / 2) - zoomPointStartX;
									offY = (int) ((pointer1Coords.y + pointer2Coords.y) / 2) - zoomPointStartY;
									zoomPointStartX = (int) ((pointer1Coords.x + pointer2Coords.x) / 2);
									zoomPointStartY = (int) ((pointer1Coords.y + pointer2Coords.y) / 2);

									float angle = getAngle(pointer1Coords.x, pointer1Coords.y, pointer2Coords.x, pointer2Coords.y);
									float angleDelta = zoomAngleStart-angle;
									zoomAngleStart = angle;

									// With CANVAS_ROTATION off, a rotation of 0 is passed, so
									// gestures only zoom and pan.
									boolean rotConf = AppGlobals.prefs.getBoolean("CANVAS_ROTATION",false);

									setCanvasZoomAndPos(offX, offY, zoomPointStartX, zoomPointStartY, zoomOld, rotConf ? -angleDelta : 0);
								}

								break;
							case TRIPPLE_DOWN: {

								MotionEvent.PointerCoords pointer0Coords = new MotionEvent.PointerCoords();
								motionEvent.getPointerCoords(0, pointer0Coords);

								int xDelta = (int) (pointer0Coords.x - actionPointer1Start.x);
								int yDelta = (int) (pointer0Coords.y - actionPointer1Start.y);

								// The direction with the larger travel wins once it passes the
								// gesture threshold; size changes are not offered for tool ids
								// 4921 and 4909, which show no size.
								if (Math.abs(xDelta) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(xDelta) > Math.abs(yDelta)) {
									lastDelta = 0;
									currentAction = TRIPPLE_MOVE_X;
								} else if (Math.abs(yDelta) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(yDelta) > Math.abs(xDelta)) {
									if (AppGlobals.firstToolId != 4921 && AppGlobals.firstToolId != 4909) {
										currentAction = TRIPPLE_MOVE_Y;
										tmpToolSize = mActivityCallback.getFloatValue(2L)*100;
									}
								}

								tmpScreenHeight = getDisplaySize().y;

								break;
							}
							case TRIPPLE_MOVE_X:

								if (motionEvent.getPointerCount() >= 3) {
									pointerCoords1 = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointerCoords1);
									lastDelta = pointerCoords1.x - actionPointer1Start.x;
								}

								break;
							case TRIPPLE_MOVE_Y:
								if (motionEvent.getPointerCount() >= 3) {
									pointerCoords1 = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointerCoords1);

									float deltaY = pointerCoords1.y - actionPointer1Start.y;
									// Vertical travel becomes a percent of half the screen height:
									// on a 1920 px screen, 96 px upwards adds 10. The start point
									// moves with each event, so changes accumulate and the size
									// stays within 1..100.
									deltaY = deltaY * 100 / (tmpScreenHeight / 2);

									tmpToolSize = Math.max(1, Math.min(100, tmpToolSize - deltaY));
									actionPointer1Start = pointerCoords1;
									fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
									((TextView) fullLayout.findViewById(R.id.zoomText)).setText(mContext.getResources().getString(R.string.size) + ":\n" + (int) tmpToolSize + " %");
								}

								break;
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:

						// Any release ends the gesture wait, so a pending sample cannot start
						// after the finger has lifted.
						startWaitForGestureTimer.cancel();
						waitingForGesture = false;

						if(motionEvent.getPointerCount()==1) {
							switch(currentAction) {
								case SINGLE_DOWN:
									moveTempEventsToBuffer();
								case SINGLE_MOVE:

									moveTempEventsToBuffer();

									if(AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return true;

									addEvent(motionEvent, false);

									if(showBusyForTool(AppGlobals.firstToolId)) showBusy(0);

									break;
								// A two-finger tap without movement refits the canvas and shows
								// the resulting zoom.
								case DOUBLE_DOWN:
									resetCanvasSizeAndPos(null);
									zoomString = getResources().getString(R.string.zoom);
									fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
									((TextView) fullLayout.findViewById(R.id.zoomText)).setText(zoomString + "\n" + (int) (AppGlobals.scale * 100) + " %");
									fadeOutInfoToast();
									if(AppGlobals.verbose) {
										penModeCount--;
									}
									break;
								case DOUBLE_MOVE:
									fadeOutInfoToast();
									if(AppGlobals.verbose) {
										penModeCount--;
									}
									break;
								case TRIPPLE_DOWN:

									// A three-finger tap shows or hides the UI.
									toggleUI(false, false);

									if(AppGlobals.verbose) {
										penModeCount--;
									}
									break;
								case TRIPPLE_MOVE_X:
									// A leftward swipe past the threshold undoes and a rightward
									// one redoes, using the same keys as UndoRedoTask.
									if(lastDelta<-DELTA_FOR_UNDO_REDO_RECOGNITION) {
										mActivityCallback.setFloatValue(3001000088L,0);
										checkUndoRedo();
									} else if(lastDelta>DELTA_FOR_UNDO_REDO_RECOGNITION) {
										mActivityCallback.setFloatValue(3001000089L,0);
										checkUndoRedo();
									}

									if(AppGlobals.verbose) {
										penModeCount--;
									}

									break;
								case TRIPPLE_MOVE_Y:
									changeToolSize(tmpToolSize/100);
									fadeOutInfoToast();
									setToolSize((int)tmpToolSize, true, true);
									if(AppGlobals.verbose) {
										penModeCount--;
									}
									break;
								default:
									AppGlobals.logMessage("UP EVENT DEFAULT "+currentAction+" ["+motionEvent.getActionMasked()+"]");

									addEvent(motionEvent, false);

									currentAction = IDLE;
									break;
							}

							//do not reset action if waiting for more points
							if(currentAction!=SINGLE_DOWN && currentAction!=SINGLE_MOVE) {
								currentAction = IDLE;
							}
						}

						// Gesture states lie above SINGLE_MOVE; ending one clears the temporary
						// sample and eraser flags so finishStroke does not switch tools.
						if(currentAction>SINGLE_MOVE) {
							isTmpSampling = false;
							isTmpErasing = false;
						}

						break;
				}

				break;
				
			case R.id.newPresetIconLayout:

				if(newPresetIconLayoutWidth<=0 || newPresetIconLayoutHeight<=0) {
					newPresetIconLayoutWidth = fullLayout.findViewById(R.id.newPresetIconLayout).getWidth();
					newPresetIconLayoutHeight = fullLayout.findViewById(R.id.newPresetIconLayout).getHeight();
				}

				Point displaySize = new Point(fullLayout.findViewById(R.id.canvasImageContainer).getWidth(), fullLayout.findViewById(R.id.canvasImageContainer).getHeight());

				int screenWidth = displaySize.x;
				int screenHeight = displaySize.y;

				int[] tmpOffsetBuffer = new int[]{0, 0};
				fullLayout.findViewById(R.id.canvasImageContainer).getLocationOnScreen(tmpOffsetBuffer);

				// Centres the picker horizontally on the finger and places it above the finger, 20
				// dp lower for a stylus; both axes are clamped inside the canvas container.
				v.setX(Math.max(0, Math.min(screenWidth-newPresetIconLayoutWidth, motionEvent.getRawX()-tmpOffsetBuffer[0]-(newPresetIconLayoutWidth/2))));
				v.setY(Math.max(0, Math.min(screenHeight-newPresetIconLayoutHeight, motionEvent.getRawY()-tmpOffsetBuffer[1]-newPresetIconLayoutHeight+(motionEvent.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS?20f*MainActivity.uiScale:0))));

				break;


			case R.id.tool_size_display_layout:
				switch(motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:

						isToolSizeTouchEvent = false;
						tmpToolSize = mActivityCallback.getFloatValue(2L)*100;
						startPopUpX = motionEvent.getX();
						startToolSizeX = motionEvent.getX();
						toolSizeDelta = 0;

						break;

					case MotionEvent.ACTION_MOVE:
						// Each move changes the size by a fifth of the horizontal travel since the
						// previous event, so 50 px to the right adds 10, clamped to 1..100.
						tmpToolSize = tmpToolSize+(motionEvent.getX()-startPopUpX)/5;
						tmpToolSize = Math.max(1, tmpToolSize);
						tmpToolSize = Math.min(100, tmpToolSize);
						if(isToolSizeTouchEvent) {
							setToolSize((int)tmpToolSize, true, true);
							if(currentlyOpenPopUpId==R.id.ic_settings) {
								changeToolSize(tmpToolSize/100);
								updateToolPreviewImage(false);
							}
						}

						// The drag only counts once the largest distance from the start exceeds 5
						// dp; smaller movement is still treated as a tap.
						toolSizeDelta = Math.max(toolSizeDelta, Math.abs(motionEvent.getX()-startToolSizeX));
						startPopUpX = motionEvent.getX();

						if(toolSizeDelta>(5f*MainActivity.uiScale)) {
							isToolSizeTouchEvent = true;
						}

						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// The final size is applied on release only when the touch was a drag.
						if(isToolSizeTouchEvent) {
							setToolSize((int)tmpToolSize, true, true);
							changeToolSize(tmpToolSize/100);
							if(currentlyOpenPopUpId==R.id.ic_settings) updateToolPreviewImage(true);
						}
						break;
				}
				break;
				
		}
		// Returns false only for the size display, so its click listener still receives taps.
		return v.getId()!=R.id.tool_size_display_layout;
	}
	
	/**
	 * Opens the references pop-up by passing onClick a throwaway view carrying the ic_refs id.
	 */
	protected void onTracePhotoLoaded(Bitmap resultBitmap) {
		tracingManager.onTraceImageLoaded(resultBitmap);
		
		final View view = new View(this.mContext);
		view.setId(R.id.ic_refs);
		onClick(view);
	}
	
	/**
	 * Rebuilds the open pop-up and positions it 500 ms later, after layout has settled.
	 */
	protected void repositionPopUp() {
		final View view = fullLayout.findViewById(currentlyOpenPopUpId);
		
		showPopUp1(view);
		
		postDelayed(new Runnable() {

			@Override
			public void run() {
				positionPopup(view);
			}
			
		}, 500);
		
	}
	
	void openGallery() {
		ensurePaintingHasName();
		closePopUp(true, false);
		promptToSaveThenOpenGallery();
	}
	
	/**
	 * Centres the pop-up on its button and clamps it into the display: a 200 px wide button at
	 * left 900 with a 488 px pop-up on a 1080 px display gives 1000 - 244 = 756, clamped to 592.
	 * The left edge may go one normal padding past 0.
	 */
	protected void positionPopup(View view) {
		int popUpPosX = (view.getLeft() + view.getWidth()/2) - getPopUpWidthForViewId(view.getId())/2;
		
		int extraMarginLeft = -(int)getResources().getDimension(R.dimen.normal_padding);
		
		popUpPosX = Math.max(extraMarginLeft, Math.min(getDisplaySize().x - getPopUpWidthForViewId(view.getId()), popUpPosX));
		
		FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    	
    	// AppGlobals.defaultEnabled decides whether the popup hangs from the top or sits above a bottom
    	// margin.
    	relParams.gravity = AppGlobals.defaultEnabled ? Gravity.TOP : Gravity.BOTTOM;
    	
    	relParams.setMargins(popUpPosX, (int)(MainActivity.smallScreen ? (8f*MainActivity.uiScale) : 0), 0, AppGlobals.defaultEnabled ? 0 : (int)((MainActivity.smallScreen ? 3f : 30f) * MainActivity.uiScale));
    	LinearLayout view2 = (LinearLayout)fullLayout.findViewById(R.id.popup_container_wrap);
    	view2.setLayoutParams(relParams);
    	
    	if(MainActivity.smallScreen && !AppGlobals.defaultEnabled) {
    		fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.VISIBLE);
    		fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.GONE);
    	} else {
    		fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.GONE);
    		fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.VISIBLE);
    	}
    	
    	popup_body.setVisibility(View.VISIBLE);
		popup_container_wrap.setVisibility(View.VISIBLE);
		popup_container.setVisibility(View.VISIBLE);
		
		Animation animation = AnimationUtils.loadAnimation(mContext, AppGlobals.defaultEnabled ? R.anim.open_popup_anim_incl_alpha : R.anim.open_popup_anim_incl_alpha_bottom);       
    	if(animation != null) {
    		animation.setAnimationListener(openPopUpListener);
    		popup_container_wrap.startAnimation(animation);
    	}
		
		if(view.getId() == R.id.ic_layers) {
			layersManager.reloadLayers(true);
		}
		
	}
	
	void promptToSaveThenBuyArtRage() {
	}
	
	/**
	 * Applies stored calibration only when calibration was done and USE_TOUCH_PRESSURE is on;
	 * otherwise finger pressure stays 1.
	 */
	void readTouchPressureCalibration() {
		useTouchPressure = false;
		if(AppGlobals.prefs.getBoolean("TOUCH_CALIBRATION_DONE", false)) {
			useTouchPressure = AppGlobals.prefs.getBoolean("USE_TOUCH_PRESSURE", false);
			if(useTouchPressure) {
				touchPressureOffset = AppGlobals.prefs.getFloat("TOUCH_CALIBRATION_OFFSET", 0.0f);
				touchPressureAmplitude = AppGlobals.prefs.getFloat("TOUCH_CALIBRATION_AMPLITUDE", 0.0f);
				touchPressureMode = AppGlobals.prefs.getInt("TOUCH_CALIBRATION_TYPE", -1);
			}
		}
	}
	
	public void selectLayer(View view) {
		layersManager.selectLayerFromTag(view);
	}
	
	public void redrawLayers() {
		if(layersManager != null) {
			layersManager.reloadLayers(true);
		}
	}

	/**
	 * Clears the stored and in-memory preset selection for the current tool and refreshes the
	 * preview and list.
	 */
	public void removeActivePreset() {
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
    	editor.putString("PRESET_PREF_"+AppGlobals.firstToolId, "");
    	editor.commit();
    	PresetManager.presetNames.put(AppGlobals.firstToolId, "");
    	AppGlobals.logWarning("set selected preset2: --("+AppGlobals.firstToolId+")");

		settingsManager.updatePresetPreview();
		if(presetAdapter != null) presetAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Posted to the UI thread. Rebuilds canvasMatrix from the default fit as a scale followed by a
	 * translation, which drops any zoom, pan or rotation.
	 */
	void resetCanvasSizeAndPos(final Point canvasSize) {
		post(new Runnable() {
			
			@Override
			public void run() {
				currentXOffset = 0.0f;
				currentYOffset = 0.0f;
				calculateDefaultScaleForCanvasSize(canvasSize);
				currentScale = AppGlobals.scale;
				
				canvasMatrix = new Matrix();
				canvasMatrix.postScale(currentScale, currentScale);
				canvasMatrix.postTranslate(currentXOffset, currentYOffset);
				
				canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
				applyImageMatrixAndShadow();
				canvasImage.postInvalidate();
			}
		});
	}
	
	/**
	 * Synchronous save posted to the UI thread, run only while the callback's bool 5 reports
	 * unsaved changes. CURRENTLY_SAVING is set around the save so init5 can tell when one was cut
	 * off.
	 */
	public void savePaintingWithoutTask(final boolean overwrite) {
		if(mActivityCallback.getBool(5, false)) {
			currentTask = SAVE_WITHOUT_TASK;
			
			post(new Runnable() {
			
			@Override
			public void run() {
				ensurePaintingHasName();
				
				SharedPreferences.Editor editor = AppGlobals.prefs.edit();
				// This edit is committed before saving so the marker is on disk while the save
				// runs.
				editor.putBoolean("CURRENTLY_SAVING", true);
				editor.commit();
				
				if(mActivityCallback.saveFile(1, AppGlobals.getCurrentFileName())) {
                	setCurrentPaintingName(AppGlobals.currentFile);
                	editor.putString("CURRENT_PAINTING_NAME", AppGlobals.getCurrentFileName());
					editor.putString("CURRENT_PAINTING_SUBFOLDER", AppGlobals.getCurrentFileSubfolder());
									
					// Only with overwrite is the internal file copied over the user's file and the
					// painting marked clean.
					if(overwrite) {
						if(AppGlobals.currentFile == null)  AppGlobals.currentFile = new File(AppGlobals.paintingsDir + File.separator + AppGlobals.getCurrentFileName());
						else if (AppGlobals.currentFile.exists()) AppGlobals.logDebug("Current Painting File exists. Saving over "+AppGlobals.currentFile.getAbsolutePath());
						
						if(AppGlobals.copyFile(new File(AppGlobals.defaultPaintingsDir+AppGlobals.getCurrentFileName()), AppGlobals.currentFile)) {
							AppGlobals.logWarning("int: "+new File(AppGlobals.defaultPaintingsDir+AppGlobals.getCurrentFileName()).lastModified()+"ext: "+AppGlobals.currentFile.lastModified());
	                    	editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
	                    	editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
	                    	AppGlobals.logDebug("=========2=======CURRENT_PAINTING_DIRTY false");
	                    	saveLargePreview();
	                    	mActivityCallback.setBool(2, false);
	                    	mActivityCallback.notifyPaintingSaved(3);
						}
					} else {
						// Without overwrite the painting stays marked dirty, since only the
						// internal copy was written.
						MainActivity.setPaintingDirty(Boolean.TRUE);
					}
					editor.commit();
				}
				
				editor.putBoolean("CURRENTLY_SAVING", false);
				editor.commit();
				
				fullLayout.findViewById(R.id.is_saving_layout).setVisibility(View.GONE);
				currentTask = NO_TASK;
				currentAction = IDLE;
				AppGlobals.getCurrentFileBaseName();
				AppGlobals.logDebug("=========savePaintingWithoutTask 1=======CURRENT_PAINTING_DIRTY "+AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false));
			}});
			
		}
	}
	
	public void saveTracePosAndOffset(float x, float y, float scale) {
		fullLayout.removeViewAt(2);
		enableAllUI(true);
		mActivityCallback.setTraceTransform(scale, (int)x, (int)y);
		mActivityCallback.setFloatValue(3001000168L, 0.0f);
		mActivityCallback.setRotationLock(AppGlobals.prefs.getBoolean("LOCK_ROTATION", false), false, true);
	}

	public void setActivityCallback(ActivityCallback activityCallback) {
		this.mActivityCallback = activityCallback;
	}
	
	/**
	 * A null file, or one without the ptg extension, is replaced by a new unique name in the
	 * paintings folder.
	 */
	public void setCurrentPaintingName(File file) {
		if(file == null || !AppGlobals.hasExtension(file.getAbsolutePath(), "ptg")) {
			file = new File(AppGlobals.paintingsDir + File.separator + AppGlobals.newPaintingName(mContext));
		}
		AppGlobals.currentFile = file;
		if(mActivityCallback != null) {
			mActivityCallback.setCurrentFile(file);
		}
	}
	
	public void setCurrentSaveFile(String fileName) {
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
    	editor.putString("CURRENT_SAVE_FILE", fileName);
    	editor.commit();
	}
	
	/**
	 * Applies one incremental gesture step around the finger midpoint: it moves the midpoint to
	 * the origin, pans, rotates, scales and moves it back, so the canvas zooms about the fingers.
	 * Offsets, scale and rotation are read back from the matrix afterwards.
	 */
	protected void setCanvasZoomAndPos(float distX, float distY, float scaleX, float scaleY, float scale, float rotation) {
		angleDiff15 += rotation;
		
		float[] values = {-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f};
		
		// Keeps the total scale within 0.2..8: at 6× a step of 1.5 is reduced to 8 / 6 ≈ 1.33.
		if (currentScale * scale > 8.0f) {
			scale = 8.0f / currentScale;
        }else if (currentScale * scale < 0.2) {
        	scale = 0.2f / currentScale;
        }
		
		//adapt screen to canvas
		float tmpX = distX;
		float tmpY = distY;
		// Turns the pan delta from screen axes into the rotated display's axes.
		switch (AppGlobals.rotationDegrees) {
	        case 90:
	        	tmpX = -distX;
				tmpY = distY;
				distX = tmpY;
				distY = tmpX;
		        break;
	        case 180:
	        	tmpX = -distX;
				tmpY = -distY;
				distX = tmpX;
				distY = tmpY;
		        break;
	        case 270:
	        	tmpX = distX;
				tmpY = -distY;
				distX = tmpY;
				distY = tmpX;
		        break;
	        case -90:
	        	tmpX = distX;
				tmpY = -distY;
				distX = tmpY;
				distY = tmpX;
		        break;
	        case -180:
	        	tmpX = -distX;
				tmpY = -distY;
				distX = tmpX;
				distY = tmpY;
		        break;
	        case -270:
	        	tmpX = -distX;
				tmpY = distY;
				distX = tmpY;
				distY = tmpX;
		        break;
		}
		
		// The midpoint is taken into the rotated display frame without mapping to canvas space.
		PointF pos = getGlobalCoords(scaleX, scaleY, false);
		
		int aX = (int)pos.x;
		int aY = (int)pos.y;
		
		// A NaN would spread into every later matrix step, so this step is skipped.
		if(Float.isNaN(distX) || Float.isNaN(distY) || Float.isNaN(aX) || Float.isNaN(aY) || Float.isNaN(scale)) {
			AppGlobals.logDebug("setCanvasZoomAndPos: NaN!!!");
			return;
		}
		
		canvasMatrix.postTranslate(-aX, -aY);
		canvasMatrix.postTranslate(distX, distY);
		
		if(AppGlobals.prefs.getBoolean("CANVAS_ROTATION_15", false)) {
			//rotate in steps of 15 degrees
			if(angleDiff15 > 15) {
				// Whole steps are applied and the remainder kept: 37 degrees rotates by 30 and
				// leaves 7.
				int res = 0;
				while(angleDiff15 > 15) {res += 15; angleDiff15-=15;};
				canvasMatrix.postRotate(res);
				AppGlobals.logDebug("angleDiff15 >15: "+angleDiff15);
			} else if(angleDiff15 < -15) {
				int res = 0;
				while(angleDiff15 < -15) {res -= 15; angleDiff15+=15;}
				canvasMatrix.postRotate(res);
				AppGlobals.logDebug("angleDiff15 <-15: "+angleDiff15);
			}
		} else {
			// Without stepping, the rotation is applied as it comes and nothing is carried over.
			canvasMatrix.postRotate(rotation);
			angleDiff15 = 0f;
		}
		
		canvasMatrix.postScale(scale, scale);
		canvasMatrix.postTranslate(aX, aY);
		
		applyImageMatrixAndShadow();
		
		canvasMatrix.getValues(values);
		
		//store position and scale
		currentXOffset = values[2];
		currentYOffset = values[5];
    	// Scale is the length of the matrix's first column; rotation from acos lies in 0..π and
    	// loses its sign.
    	currentScale = (float) Math.sqrt(values[0] * values[0] + values[3] * values[3]);
		currentRotation = (float)Math.acos(values[0]/currentScale);
		
		fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
    	((TextView)fullLayout.findViewById(R.id.zoomText)).setText(getResources().getString(R.string.zoom)+"\n"+((int)(currentScale*100))+" %");
    	
	}

	/**
	 * Posted to the UI thread. Replaces the canvas bitmap with one at painting size, swapping
	 * width and height for a quarter-turn canvas, and sizes the view and shadow to the display,
	 * swapped for a quarter-turn display. Old bitmaps are recycled first, so nothing may still
	 * draw them; the new one is shown through a LayerDrawable and handed to the engine.
	 */
	public void reassignBitmap() {
		
		this.post(new Runnable() { 

			@Override
			public void run() {
				isCurrentlyReassigningBitmap = true;
				
				float canvasRotation = mActivityCallback.getFloatValue(7);
				AppGlobals.logDebug("PBX_CanvasRotation: "+canvasRotation);
						
		    	Point dimensionPoint = getDisplaySize();
		    	
		    	int canvasWidth = currentPaintingWidth;
		    	int canvasHeight = currentPaintingHeight;
		    	
		    	//no stored painting size, ask for the current one
		    	if(canvasWidth <= 0 || canvasHeight <= 0) {
		    		long[] paintingSize = mActivityCallback.getCanvasSize();
		    		canvasWidth = (int)paintingSize[0];
		    		canvasHeight = (int)paintingSize[1];
		    	}
		    	
		    	int canvasDisplayWidth = dimensionPoint.x;
		    	int canvasDisplayHeight = dimensionPoint.y;
		    	
		    	// The locked size replaces the display size here; if either value is missing, the
		    	// check below falls back to the display.
		    	if(lockRotation) {
		    		canvasDisplayWidth = AppGlobals.prefs.getInt("LOCK_WIDTH", -1);
		    		canvasDisplayHeight = AppGlobals.prefs.getInt("LOCK_HEIGHT", -1);
		    	}
		    	
		    	switch (AppGlobals.rotationDegrees) {
			        case 90:
			        case 270:
			        case -90:
			        case -270: {
			        	//switch width and height
			        	int t = canvasDisplayWidth;
			        	canvasDisplayWidth = canvasDisplayHeight;
			        	canvasDisplayHeight = t;
			        } break;
		    	}
		    	
		        // The engine's float value 7 is a fraction of a turn, so 0.25 and 0.75 are quarter
		        // turns.
		        if(canvasRotation == 0.25f || canvasRotation == 0.75f || canvasRotation == -0.25f || canvasRotation == -0.75f) {
		    	
		        	int t = canvasWidth;
		        	canvasWidth = canvasHeight;
		        	canvasHeight = t;
		        }
		        
		        if(canvasDisplayWidth <= 0 || canvasDisplayHeight <= 0) {
		        	canvasDisplayWidth = dimensionPoint.x;
		        	canvasDisplayHeight = dimensionPoint.y;
		        }
			
				// Recycled before allocation so two full-size bitmaps are never held at once.
				if(mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				
				try{
					//if painting size is 0, default to UI size
					if(canvasWidth<=0||canvasHeight<=0) {
						AppGlobals.logDebug("Reassign Bitmap: w or h = 0!!!!!!!");
						canvasWidth = dimensionPoint.x;
						canvasHeight = dimensionPoint.y;
					} 
					
					mBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
					// Starts white at alpha 0x33, about 20 percent, until the engine draws into
					// it.
					mBitmap.eraseColor(0x33ffffff);
				}catch(OutOfMemoryError e) {
					FirebaseCrashlytics.getInstance().log("MainView - ReassignBitmap - OutOfMemoryError 1(canvas)");
					AppGlobals.logDebug("OutOfMemoryError - mBitmap");
					showMemoryWarning();
				}
				
				if(shadowBitmap != null) {
					shadowBitmap.recycle();
					shadowBitmap = null;
				}
				
				try{
					shadowBitmap = Bitmap.createBitmap(canvasDisplayWidth, canvasDisplayHeight, Bitmap.Config.ARGB_8888);
				}catch(OutOfMemoryError e) {
					FirebaseCrashlytics.getInstance().log("MainView - ReassignBitmap - OutOfMemoryError 2(shadow)");
					AppGlobals.logDebug("OutOfMemoryError - shadowBitmap");
					showMemoryWarning();
				}
				
				// Both bitmaps must exist for the drawable to be built; after an out of memory
				// failure the view keeps its previous drawable and a warning shows.
				if(mBitmap != null && shadowBitmap != null && !mBitmap.isRecycled() && !shadowBitmap.isRecycled()) {
					LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.canvas_with_background);
					ld.mutate();
					boolean idSuccess = ld.setDrawableByLayerId(R.id.canvas_image_layer_id, new BitmapDrawable(mContext.getResources(), mBitmap));
					
					
            		if (Build.VERSION.SDK_INT < 21) {
            			ld.setDrawableByLayerId(R.id.background_shadow, ContextCompat.getDrawable(getContext(), R.drawable.empty));
            		}

					if(!idSuccess) {
						AppGlobals.logDebug("Could not set LayerDrawable");
					}
				    canvasImage.setImageDrawable(ld);
				    canvasImage.setLayoutParams(new LinearLayout.LayoutParams(canvasDisplayWidth, canvasDisplayHeight));
				    canvasShadow.setLayoutParams(new LinearLayout.LayoutParams(canvasDisplayWidth, canvasDisplayHeight));
				    canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
				    
				    applyImageMatrixAndShadow();
				    
				    //reset the stored painting size
				    currentPaintingWidth = -1;
				    currentPaintingHeight = -1;
				    
				    // The engine gets the new bitmap last, after the view already shows it.
				    mActivityCallback.setCanvasBitmap(mBitmap);
				} else {
					FirebaseCrashlytics.getInstance().log("MainView - ReassignBitmap - Could not reassign");
				}
			    
			    isCurrentlyReassigningBitmap = false;
			}	    	
		});
	}
		
	/**
	 * Moves the preview so its bottom centre sits at the point and draws the colour cut to the
	 * mask shape with the background over it.
	 */
	protected void setColourPreview(int x, int y, int colour, boolean isFirstSampling) {
		if(colourSamplePreview != null && samplingAlphaMask != null && colourSamplePreview != null) {
			colourSamplePreview.setX(x-colourSamplePreview.getWidth()/2);
			colourSamplePreview.setY(y-colourSamplePreview.getHeight()+10f*MainActivity.uiScale);
			
			Bitmap alphaMask = samplingAlphaMask;
			Bitmap mutableBitmap = Bitmap.createBitmap(alphaMask.getWidth(), alphaMask.getHeight(), Bitmap.Config.ARGB_8888);
			Bitmap colorBitmap = Bitmap.createBitmap(alphaMask.getWidth(), alphaMask.getHeight(), Bitmap.Config.ARGB_8888);
			colorBitmap.eraseColor(colour);
			Canvas canvas = new Canvas(mutableBitmap);
			
			//draw color
			canvas.drawBitmap(colorBitmap, 0, 0, null);
			
			//mask with alphaMask
			canvas.drawBitmap(alphaMask, 0, 0, xferPaint);
			
			//draw background stroke
			canvas.drawBitmap(samplingBackground, 0, 0, null);
			
			colourSamplePreview.setImageBitmap(mutableBitmap);
			
		}
	}

    /**
     * Sizes the list to show every row without scrolling: the row heights plus one divider between
     * each pair, so three 120 px rows with 2 px dividers give 364.
     */
    public void setRefsListHeight() {
        if (refsAdapter != null && refsList != null) {
            // measure every row to size the list to its full content height
            int dividerHeight = refsList.getDividerHeight();
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                    refsList.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View view = null;
            for (int i = 0; i < refsAdapter.getCount(); i++) {
                view = refsAdapter.getView(i, view, refsList);

                if (i == 0)
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = refsList.getLayoutParams();
            params.height = totalHeight + dividerHeight * (refsList.getCount() - 1);
            refsList.setLayoutParams(params);
        }
    }

    /**
     * Mode 1 or 3 ends sampling: the preview is hidden and the colour in the HSV fields applied.
     * Other modes draw the swatch above the point. local means the point is already in view
     * coordinates; otherwise getLocalCoords maps it. Nothing happens on a non-opaque layer unless
     * force is set.
     */
    void setSamplePreview(final int colour, int absoluteX, int absoluteY, final int mode, boolean force, boolean local) {
        if (layersManager.isActiveLayerOpaque() || force) {
            PointF localPoint = new PointF(absoluteX, absoluteY);
            if (!local)
                localPoint = getLocalCoords(localPoint.x, localPoint.y);
            final int x = (int) localPoint.x;
            final int y = (int) localPoint.y;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mode == 1 || mode == 3) {
                        hideColourPreview();
                        changeColour(true, true);
                        return;
                    }

                    if (sampleIconWidth == 0 || sampleIconHeight == 0) {
                        sampleIconWidth = samplingAlphaMask.getWidth();
                        sampleIconHeight = samplingAlphaMask.getHeight();
                    }

                    colourSamplePreview.setX(x - sampleIconWidth / 2);
                    colourSamplePreview.setY(y - (sampleIconHeight + (MainActivity.uiScale * 10)));

                    // preview is a composite
                    Bitmap composite = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                    Bitmap previewColour = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                    previewColour.eraseColor(colour);
                    Canvas canvas = new Canvas(composite);
                    canvas.drawBitmap(previewColour, 0f, 0f, null);
                    canvas.drawBitmap(samplingAlphaMask, 0f, 0f, xferPaint);
                    canvas.drawBitmap(samplingBackground, 0f, 0f, null);
                    colourSamplePreview.setImageBitmap(composite);
                }
            });
        }
    }

    /**
     * Swaps the swatch buttons for the selection bar and back. OK starts disabled, and reset
     * clears the selected swatches.
     */
    void setSwatchSelectionMode(boolean mode, boolean reset) {
        if (swatchAdapter != null) {
            if (reset)
                swatchAdapter.selectedSwatches = new ArrayList<>();
            swatchAdapter.selectionMode = mode;
            colourPopUp.findViewById(R.id.swatch_buttons).setVisibility(mode ? View.GONE : View.VISIBLE);
            colourPopUp.findViewById(R.id.swatch_selection_mode).setVisibility(mode ? View.VISIBLE : View.GONE);
            colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);
            swatchAdapter.notifyDataSetChanged();
        }
    }

    // set tool size and update display
    protected void setToolSize(int newSize, boolean updateSlider, boolean animateButton) {
        // these two tools show no size value
        if (AppGlobals.firstToolId == 4921 || AppGlobals.firstToolId == 4909) {
            ((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("...");
            fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.GONE);
        } else {
            ((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText(newSize + "");
            fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.VISIBLE);
        }

        // The settings slider always follows, while the small-screen pod slider is set only when
        // its value differs.
        settingsManager.setSizeProgress(newSize);

        if (updateSlider && MainActivity.smallScreen && ((CustomSeekBar) toolPod.findViewById(R.id.tool_size_slider)).getProgress() != newSize)
            ((CustomSeekBar) toolPod.findViewById(R.id.tool_size_slider)).setProgress(newSize);
    }

    /**
     * When an eighth of the usable height is less than 42 dp, the size display's weight grows in
     * proportion: a 600 px height at uiScale 2 gives 84 / 75 = 1.12.
     */
    public void setToolSizeTextSize() {
        int useHeight = getDisplaySize().y;

        if (useHeight / 8 < 42 * MainActivity.uiScale)
            fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, (MainActivity.uiScale * 42f / (useHeight / 8f))));
        else
            fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Anchors the top pods to the top or bottom, moves the bottom pod padding and the tool pod
     * padding to match, and closes any pop-up so it reopens in the new place. gapAndReset starts
     * from new layout params instead of editing the current ones.
     */
    protected void setTopBarPosition(boolean gapAndReset) {
        RelativeLayout.LayoutParams params;
        params = (LayoutParams) fullLayout.findViewById(R.id.top_pods).getLayoutParams();
        if (gapAndReset) {
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.addRule(AppGlobals.defaultEnabled ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullLayout.findViewById(R.id.top_pods).setLayoutParams(params);

        fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, AppGlobals.defaultEnabled ? 0 : (int) getResources().getDimension(R.dimen.pods_button_width));
        toolPod.setPaddingTop(AppGlobals.defaultEnabled ? (int) getResources().getDimension(R.dimen.pods_button_width) : 0);

        popup_container.setPadding(0, AppGlobals.defaultEnabled ? (int) getResources().getDimension(R.dimen.popup_margin) : 0, 0, 0);

        closePopUp(true, false);
    }

    /**
     * Mode 0 shows the loading icon, 2 hides it and any other value does nothing; posted so any
     * thread can call it.
     */
    public void showBusy(long mode) {
        final long modeStore = mode;
        post(new Runnable() {
            @Override
            public void run() {
                if (modeStore == 0)
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
                if (modeStore == 2)
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the busy icon after delay ms unless cancelBusyDelayed sets the cancel flag first.
     */
    void showBusyDelayed(int delay) {
        cancelBusyTimer = false;
        final Handler uiHandler = new Handler();
        busyTimerDelayed = new Timer();
        TimerTask doChecksAsyncTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelBusyTimer) {
                            AppGlobals.logMessage("show busy from timer");
                            showBusy(0);
                        }
                    }
                });
            }
        };
        busyTimerDelayed.schedule(doChecksAsyncTask, delay);
    }

    /**
     * Shows or hides the canvas, its shadow and the references together.
     */
    public void showCanvas(boolean m) {
        if (canvasImage != null)
            canvasImage.setVisibility(m ? View.VISIBLE : View.GONE);
        if (canvasShadow != null)
            canvasShadow.setVisibility(m ? View.VISIBLE : View.GONE);
        if (refsCanvasContainer != null)
            refsCanvasContainer.setVisibility(m ? View.VISIBLE : View.GONE);
    }

    /**
     * Draws an unforced preview at a point that getLocalCoords maps from canvas space.
     */
    public void showColourSampler(long r, long g, long b, long x, long y) {
        setSamplePreview(Color.rgb((int) r, (int) g, (int) b), (int) x, (int) y, 2, false, false);
    }

    /**
     * Shows the message at most once every five seconds; the flag is reset on the UI thread
     * through handler.
     */
    public void showGeneralWarning() {
        try {
            if (!currentlyShowingWarning) {
                currentlyShowingWarning = true;
                if (mActivityCallback != null)
                    mActivityCallback.showMessage("We are sorry about that, the app probably needs a reset. Please save your work and restart.");
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentlyShowingWarning = false;
                            }
                        });
                    }
                }, 5000);
            }
        } catch (Error e) {
            // don't fail during showing warning
        }
    }



    /**
     * Builds the options dialog for the pressed menu button: a single reference, all references, a
     * single layer, all layers, swatches or presets. Tags carry the reference or layer index as
     * text.
     */
    public void showListOfOptions(final View view){
        if(view!=null){
            FirebaseCrashlytics.getInstance().log("MainView showListOfOptions id: "+getResources().getResourceName(view.getId()));
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog tempDialog;
        int index;

        AlertDialog optionsdialog;
        switch(view.getId()) {
            case R.id.ref_menu:
                builder.setTitle(R.string.refs_options);
                
                String[] refOptions = getResources().getStringArray(R.array.single_ref_options_array);


                // A tag that is not a number leaves the index at -1, which keeps the default label
                // for item 1.
                index = -1;
                try{
                    index = Integer.parseInt(view.getTag().toString());
                } catch (NumberFormatException ex) {  }

                if(index>=0){
                    if(!refsCanvas.isRefSelected(index)){
                        refOptions[1] = getResources().getString(R.string.show_ref);
                    }
                }
                // Show the options for this reference image.
                builder.setItems(refOptions,
                        new DialogInterface.OnClickListener(){

                            public void onClick(DialogInterface dialog, int which) {
                                if(view.getTag()!=null){
                                    int index = 0;
                                    try{
                                        index = Integer.parseInt(view.getTag().toString());
                                    } catch (NumberFormatException ex) {  }

                                    switch(which){
                                        case 0:{

                                            refsCanvas.fitRefToScreen(index);
                                            refsCanvas.invalidate();
                                            setRefsListHeight();
                                            break;
                                        }case 1:{

                                            toogleRefVisibility(index);
                                            refsCanvas.invalidate();
                                            updateRefsPopUp();
                                            break;
                                        }case 2:{

                                            deleteThisRefImage(index);

                                            break;
                                        }case 3:{

                                            if(index>=0){
                                                if(index<refsCollection.size()){
                                                    // Item 3 loads the reference bitmap as the tracing
                                                    // image and, on success, syncs trace mode and
                                                    // reopens the references pop-up.
                                                    if(!mActivityCallback.loadImage(0L, refsCollection.get(index).getBitmap())){
                                                        AppGlobals.logDebug("Could not convert reference image #" + index +" to tracing image");
                                                    }else{
                                                        boolean tracein  = mActivityCallback.getBool(6L, true);

                                                        colourPod.setTraceMode(tracein, false);

                                                        tracingManager.updateTraceImage();

                                                        MainView.this.onClick(fullLayout.findViewById(R.id.ic_refs));
                                                    }
                                                }

                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                tempDialog = builder.create();
                tempDialog.setCanceledOnTouchOutside(true);

                if(mActivityCallback!=null&&!mActivityCallback.isActivityFinishing()){
                    tempDialog.show();
                }
                break;

            case R.id.refs_settings_button:
                builder.setTitle(R.string.refs_options);

                ArrayList<CharSequence> options = new ArrayList<>();
                options.add(getResources().getString(R.string.new_reference));
                String[] permanentOptions = getResources().getStringArray(R.array.refs_options_array);
                for(String s : permanentOptions){
                    options.add(s);
                }

                List<Integer> disabledIds = new ArrayList<>();

                // With no references, the hide all, show all and delete all items are disabled.
                if(refsCollection == null ||refsCollection.size()==0){
                    disabledIds.add(1);
                    disabledIds.add(2);
                    disabledIds.add(3);
                }

                TraceDialogAdapter optionsAdapter = new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, options.toArray(new String[0]), disabledIds, null, null);

                ListView lstview = new ListView(mContext);
                lstview.setAdapter(optionsAdapter);
                builder.setView(lstview);

                builder.setNegativeButton(R.string.cancel, null);
                tempDialog = builder.create();
                tempDialog.setCanceledOnTouchOutside(true);

                final AlertDialog tempDialog2 = tempDialog;
                lstview.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                                switch (index){
                                    case 0:{
                                        view.setTag("ref");
                                        showNewRefTraceChoice(view);

                                        break;
                                    }case 1:{
                                        refsCanvas.setAllRefsVisibility(false);
                                        setAllRefsVisible(false);
                                        refsCanvas.invalidate();
                                        updateRefsPopUp();
                                        break;
                                    }case 2:
                                        refsCanvas.setAllRefsVisibility(true);
                                        setAllRefsVisible(true);
                                        refsCanvas.invalidate();
                                        updateRefsPopUp();
                                        break;
                                    case 3:
                                        deleteThisRefImage(-1);
                                        break;

                                }
                                tempDialog2.dismiss();
                            }
                        }
                );

                if(mActivityCallback!=null&&!mActivityCallback.isActivityFinishing()){
                    tempDialog2.show();
                }
                break;

            case R.id.single_layer_settings:{
                int layerId = -1;
                String tempTag = view.getTag().toString();
                if(tempTag!=null){
                    layerId = Integer.parseInt(tempTag);
                }

                if(layerId==-1){
                    break;
                }

                builder.setTitle(R.string.layer_options);

                ListView optionsList = new ListView(mContext);

                List<Integer> disabledItems = new ArrayList<>();
                String[] tempOptions = getResources().getStringArray(R.array.single_layer_options_array);

                // Items are disabled from the layer's engine properties: item 5 for layer 0, and
                // items 4 and 3 when properties 9 and 8 are 0.
                if(layerId == 0){
                    disabledItems.add(5);
                }
                if(mActivityCallback.getLayerProperty(9L,(long)layerId)==0.0f){
                    disabledItems.add(4);
                }
                if(mActivityCallback.getLayerProperty(8L, layerId)==0.0f){
                    disabledItems.add(3);
                }

                List<Integer> checkedItems = new ArrayList<>();
                if(mActivityCallback.getLayerProperty(6L, layerId)==1.0f){
                    checkedItems.add(0);
                }

                AppGlobals.logDebug("LayerID: " + layerId + ",  blend: " + (int)mActivityCallback.getLayerProperty(4L,(long)layerId)
                        + ", bump: " + (int)mActivityCallback.getLayerProperty(5L,(long)layerId));

                // The blend label maps the engine value through findBlendMode to a blendmodes
                // string; the bump label indexes bumpmodes directly with property 5.
                tempOptions[1] = getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[findBlendMode((int)mActivityCallback.getLayerProperty(4L, (long)layerId))];
                tempOptions[2] = getResources().getString(R.string.bump_mode) + ": " + getResources().getStringArray(R.array.bumpmodes)[(int)mActivityCallback.getLayerProperty(5L, (long)layerId)];

                optionsList.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, tempOptions, disabledItems, checkedItems, null));

                LayoutInflater inflater = LayoutInflater.from(mContext);
                ViewGroup container = new LinearLayout(mContext);
                LinearLayout mainlayout = (LinearLayout) inflater.inflate(R.layout.single_layer_popup, container, false);
                mainlayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout optionsLayout = (LinearLayout) mainlayout.findViewById(R.id.single_layer_options_list);
                if(optionsLayout!=null){
                    optionsLayout.addView(optionsList);
                }

                CustomSeekBar opacitySeekBar = (CustomSeekBar) mainlayout.findViewById(R.id.single_layer_opacity_bar);
                if (opacitySeekBar != null) {
                    opacitySeekBar.setTag(view.getTag());
                }

                // Opacity is shown in percent and written back as a fraction when the slider is
                // released.
                opacitySeekBar.setProgress((int)(mActivityCallback.getLayerProperty(1L, (long)layerId)*100));
                final int layerIdInt = layerId;
                opacitySeekBar.setOnSeekBarChangeListener(new CustomSeekBarListener() {
                    @Override
                    public void onStartTrackingTouch(CustomSeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStopTrackingTouch(CustomSeekBar seekBar) {
                        mActivityCallback.setLayerProperty(3001000289L, ((float)seekBar.getProgress())/100, layerIdInt);
                    }
                });

                builder.setView(mainlayout);

                builder.setNegativeButton(R.string.close, null);
                optionsdialog = builder.create();
                final AlertDialog tempDialog3 = optionsdialog;
                final int layerIdInt2 = layerId;
                optionsList.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                layersManager.onLayerOptionSelected(optionManuallySelected, layerIdInt2);
                                if(optionManuallySelected==6){
                                    closePopUp(true, false);
                                }
                                tempDialog3.dismiss();
                            }
                        }
                );

                optionsdialog.setCanceledOnTouchOutside(true);

                if(mActivityCallback!=null&&!mActivityCallback.isActivityFinishing()){
                    optionsdialog.show();
                }
                break;
            }case R.id.layers_settings_button:
                builder.setTitle(R.string.layer_options);

                ListView optionsList = new ListView(mContext);

                List<Integer> disabledItems = new ArrayList<>();
                // Fewer than two layers disables item 3; a missing clipboard image file disables
                // item 2.
                if(mActivityCallback.getIntValue(1L) <=1){
                    disabledItems.add(3);
                }
                String tempPath = MainActivity.getClipboardImagePath();
                File testFile = new File(tempPath);
                if(!testFile.exists()){
                    disabledItems.add(2);
                }

                List<Integer> checkedItems = new ArrayList<>();
                if(mActivityCallback.getBool(7L, true)){
                    checkedItems.add(6);
                }


                double padding2 = getResources().getDimension(R.dimen.normal_padding);
                double topPadding2 = 0;
                double padding3 = getResources().getDimension(R.dimen.normal_padding);
                double bottomPadding2 = 0;
                optionsList.setPadding((int)(1.5*padding2),(int)topPadding2,(int)(1.5*padding3),(int)bottomPadding2);

                optionsList.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.all_layers_options_array), disabledItems, checkedItems, null));
                builder.setView(optionsList);

                builder.setNegativeButton(R.string.close, null);
                optionsdialog = builder.create();
                final AlertDialog tempDialog4 = optionsdialog;
                optionsList.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                layersManager.onLayerMenuAction(optionManuallySelected);
                                if(optionManuallySelected==5){
                                    closePopUp(true, false);
                                }
                                tempDialog4.dismiss();
                            }
                        }
                );

                optionsdialog.setCanceledOnTouchOutside(true);
                if(mActivityCallback!=null&&!mActivityCallback.isActivityFinishing()){
                    optionsdialog.show();
                }
                break;
            case R.id.swatch_settings_button:
                if(swatchAdapter.swatches.size()>0){
                    builder.setTitle(R.string.swatch_options);

                    ListView optionsList2 = new ListView(mContext);


                    List<Integer> checkedItems2 = new ArrayList<>();
                    // The stored sort key starts at 1 while list positions start at 0, hence the
                    // -1 here and the +1 when sorting.
                    int sortTypeKey = AppGlobals.prefs.getInt("GLOBAL_SWATCHES_SORT", -1);
                    if(sortTypeKey>-1){
                        checkedItems2.add(sortTypeKey-1);
                    }
                    optionsList2.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.swatch_options_array), null, checkedItems2, null));


                    builder.setView(optionsList2);

                    builder.setNegativeButton(R.string.cancel, null);
                    optionsdialog = builder.create();
                    final AlertDialog swatchDialog = optionsdialog;
                    optionsList2.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                    swatchDialog.dismiss();

                                    // Positions 6 and 7 are actions; any other position sorts with
                                    // key position + 1.
                                    if(optionManuallySelected==7){
                                        setSwatchSelectionMode(true, true);
                                    }else if(optionManuallySelected==6){
                                        swatchAdapter.showDeleteAllDialog();
                                    } else {
                                        swatchAdapter.sortSwatches(optionManuallySelected+1);
                                    }
                                }
                            }
                    );

                    optionsdialog.setCanceledOnTouchOutside(true);
                    if(mActivityCallback!=null&&!mActivityCallback.isActivityFinishing()){
                        optionsdialog.show();
                    }
                }
                break;
            case R.id.presets_menu:
                builder.setTitle(R.string.preset_options);

                ListView optionsList3 = new ListView(mContext);
                List<Integer> disabledItems3 = new ArrayList<>();
                // With no presets, item 1, which enters selection mode, is disabled.
                if(presetManager.presets.size()<1){

                    disabledItems3.add(1);
                }

                padding2 = getResources().getDimension(R.dimen.normal_padding);
                topPadding2 = 0;
                padding3 = getResources().getDimension(R.dimen.normal_padding);
                bottomPadding2 = 0;
                optionsList3.setPadding((int)(1.5*padding2),(int)topPadding2,(int)(1.5*padding3),(int)bottomPadding2);
                optionsList3.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.preset_options_array), disabledItems3, null, null));

                builder.setView(optionsList3);

                builder.setNegativeButton(R.string.cancel, null);
                optionsdialog = builder.create();
                final AlertDialog tempDialog3 = optionsdialog;
                optionsList3.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                tempDialog3.dismiss();

                                if(optionManuallySelected==1){
                                    setPresetSeletionMode(true, true);
                                }else if(optionManuallySelected==0){
                                    presetManager.showAllPresets();
                                }
                            }
                        }
                );

                optionsdialog.setCanceledOnTouchOutside(true);
                if(mActivityCallback!=null&&!mActivityCallback.isActivityFinishing()){
                    optionsdialog.show();
                }
                break;

            case R.id.trace_settings:
                tracingManager.showTracingOptions();

                break;
        }
    }

    public void showMemoryWarning() {
        post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(mContext, getResources().getString(R.string.low_memory_message), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Ignores calls for one second after a dialog opens. The view's tag decides the purpose:
     * import_painting becomes import, a tag of ref stays ref, and anything else becomes trace; the
     * chosen image source reads that tag.
     */
    void showNewRefTraceChoice(final View view){
        if(!alreadyShowingChoice){
            alreadyShowingChoice = true;
            // Block repeated choice dialogs for one second
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    alreadyShowingChoice = false;
                }
            }, 1000);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if(view.getId()==R.id.import_painting){
                builder.setTitle(R.string.import_image);
            } else {
                builder.setTitle(((view.getTag() != null) && (view.getTag().toString().compareTo("ref") == 0)) ? R.string.new_reference : R.string.new_trace);
            }
            builder.setPositiveButton(R.string.import_image, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    if(view.getId()==R.id.import_painting){
                        view.setTag("import");
                    } else {
                        view.setTag(((view.getTag() != null) && (view.getTag().toString().compareTo("ref") == 0)) ? "ref" : "trace");
                    }

                    ((MainActivity)getContext()).onLoadImage(view);
                }
            });
            builder.setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(view.getId()==R.id.import_painting){
                        view.setTag("import");
                    } else {
                        view.setTag(((view.getTag() != null) && (view.getTag().toString().compareTo("ref") == 0)) ? "ref" : "trace");
                    }

                    mActivityCallback.takePhoto(view);
                }
            });
            AlertDialog dialog = builder.create();
            if(mActivityCallback!=null&&!mActivityCallback.isActivityFinishing()){
                dialog.show();
            }
            dialog.setCanceledOnTouchOutside(true);
        }
    }


    /**
     * Receives engine progress. Before setup finishes, only values strictly between 40 and 100
     * reach the loading bar; afterwards progress goes to the running save or first-load task.
     * Errors are ignored.
     */
    public void showProgress(long step, long progress, String activity) {
        try{
            if(!initiated){
                if(progress>40&&progress<100){
                    firstLoadTask.onProgressUpdate((int)progress);
                }
            } else {
                switch (currentTask){
                    case SAVE_TASK:
                        //saving
                        if(progressDialog.getProgress()<progress){
                            savePaintingTask.onProgressUpdate((int)progress);
                        }

                        break;
                    case FIRST_LOAD_TASK:
                        //loading
                        firstLoadTask.onProgressUpdate((int)progress);
                        break;
                }
            }

        } catch (Error ignored){

        }
    }

    /**
     * Posted to the UI thread; the start time is recorded when the prompt appears.
     */
    void showSavePrompt(){
        if(fullLayout.findViewById(R.id.save_prompt_layout)!=null){
            post(new Runnable() {
                @Override
                public void run() {
                    savePromptTimeStarted = new Date().getTime();
                    fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(VISIBLE);
                    AppGlobals.logDebug("Show Save Prompt");
                }
            });
        }
    }



    public void showRefMenu(int refIndex) {
        View view = new View(mContext);
        view.setTag(refIndex);
        view.setId(R.id.ref_menu);
        showListOfOptions(view);
    }


    /**
     * processingPopUp blocks re-entry until the posted positioning has run. Pressing the button of
     * the open pop-up closes it instead of reopening it.
     */
    void showPopUp(View view){
        if(initiated&&!processingPopUp){
            processingPopUp = true;

            if(currentlyOpenPopUpId==view.getId()){
                closePopUp(true, false);
                processingPopUp = false;
            } else {
                showPopUp1(view);
                final View finalView = view;
                post(new Runnable() {
                    @Override
                    public void run() {
                        positionPopup(finalView);
                        processingPopUp = false;
                    }
                });
            }
        }
    }

    void showPopUpById(int id){
        if(fullLayout.findViewById(id)!=null){
            showPopUp(fullLayout.findViewById(id));
        }
    }

    /**
     * Replaces the pods with a draggable icon picker over the canvas; onTouch moves it and
     * onPresetIconClick captures the square beneath it.
     */
    public void showPresetIconPicker(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup container = null;
        LinearLayout iconLayout = (LinearLayout) inflater.inflate(R.layout.new_preset_icon_layout, container);

        fullLayout.findViewById(R.id.podsLayout).setVisibility(GONE);
        fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(GONE);

        ((FrameLayout)fullLayout.findViewById(R.id.newPresetIconHolder)).removeAllViews();
        ((FrameLayout)fullLayout.findViewById(R.id.newPresetIconHolder)).addView(iconLayout);
        fullLayout.findViewById(R.id.newPresetIconLayout).setOnTouchListener(this);
        fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(VISIBLE);
    }


	
	/**
	 * Posted to the UI thread; the warning is added only when none with the same tag is present.
	 */
	public void showWarningIcon(long delay) {
		
		post(new Runnable(){
			@Override
			public void run() {
				
				// The warning fades over 500 ms after one second, and fadeListener removes it when
				// the fade ends.
				if (fullLayout.findViewWithTag("warnNoPaintIcon") == null) {

					warnNoPaintHolder =  (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.layer_hidden_warning, new FrameLayout(mContext),false);
					warnNoPaintHolder.setTag("warnNoPaintIcon");
					
					Animation fadeOut500ms = new AlphaAnimation (1f,0f);
					fadeOut500ms.setInterpolator(new AccelerateInterpolator ());
					fadeOut500ms.setStartOffset(1000);
					fadeOut500ms.setAnimationListener(fadeListener);
					fadeOut500ms.setDuration(500);
					fadeOut500ms.setFillAfter(true);
					warnNoPaintHolder.setAnimation(fadeOut500ms);
				
				
					MainView.this.fullLayout.addView(warnNoPaintHolder);
					
				
				}
				
			}
			
		});
		
	}
	
	
	public void startHeartBeat() {

	}

	/**
	 * Ends an active stroke at once: the queue is replaced by one up record at the last queued
	 * position. The last record must have seven values, since all of them are copied.
	 */
	void stopStroke() {
		if (currentAction != SINGLE_MOVE || inputBuffer.size() < 1) return;

		// Replace the buffer with a single end event at the last position
		
		float[] lastEvent = inputBuffer.get(inputBuffer.size()-1);
		inputBuffer.clear();
		inputBuffer.add(new float[]{1f, lastEvent[1], lastEvent[2], lastEvent[3], lastEvent[4], lastEvent[5], lastEvent[6]});

		if (showBusyForTool(AppGlobals.firstToolId)) showBusy(0);
		currentAction = IDLE;
		
	}

	
	/**
	 * isPausing always hides; otherwise forceShow shows, and with neither set the visibility
	 * flips. Both pod containers are made visible first so the slide animation has a view to move.
	 */
	void toggleUI(boolean isPausing, boolean forceShow) {
		fullLayout.findViewById(R.id.podsLayout).setVisibility(View.VISIBLE);
		fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.VISIBLE);
		
		if ((isPausing)) {
			isUIVisible = false;
		} else {
			isUIVisible = forceShow ? true : !isUIVisible;
		}
		
		finishToggleUI();
	}

	/**
	 * Reads the engine colour under long values 1 into the pod and the HSV fields, along with
	 * metallic as a percent, and refreshes the trace mode; a null result changes nothing.
	 */
	void updateColourFromGoblin() {
		
		if (colourPod == null) return;
		
		long[] cols = mActivityCallback.getLongValues(1L);
		
		if (cols != null) {
			colourPod.setColourRgb((int) cols[0], (int) cols[1], (int) cols[2]);
			
			float[]hsv = new float[] { 0, 0, 0 };
			Color.RGBToHSV((int)cols[0],(int)cols[1],(int)cols[2], hsv);
			hue = hsv[0];
			saturation = hsv[1];
			light = hsv[2];
			colourPod.setMetallicPercent((int)(mActivityCallback.getFloatValue(3L) * 100f));
			
			if (tracingManager != null) {
				colourPod.setTraceMode(tracingManager.isTracingActive(), false);
			}
			
			changeColour(false, true);
		}
	}

	/*
	 * Checks the current device orientation and applies it to the engine
	 */
	public void updateCurrentOrientation() {

		// Uses the same one-step advance for orientation mode 1 as init2, wrapping 3 to 0.
		int o = AppGlobals.display.getRotation();
		int newO;
		if (mActivityCallback.getOrientationMode() == 1) {
			newO = o+1;
			if (newO > 3) newO = 0;
		} else {
			newO = o;
		}

		mActivityCallback.setOrientation(newO);
	}

	public void updateLayerOpacity(long layerId) {
		
		if (layersManager != null) {
			layersManager.applyLayerAttribute((int)layerId);
		}
	}

	public void updateLayerPreview(long layerId) {
		if (layersManager != null) {
			layersManager.refreshLayerPreview((int)layerId);
		}
	}

	public void updateLayerVisibility(long layerId) {
		if (layersManager != null) {
			layersManager.applyLayerMode((int)layerId);
		}
	}
	
	public void updateLayersPopUp(boolean refreshPreviews) {
		this.layersManager.reloadLayers(refreshPreviews);
	}
	
	void updatePresetCollectionView(List<CanvasPreset> collection) {
		
		if (resources != null) {
			resources.refresh();
		}
		
	}
	
	
	/**
	 * Rebuilds the adapter from presetManager. A tap loads the preset named by the row's tag; a
	 * long press enters selection mode with that row selected and OK enabled.
	 */
	public void updatePresetsPopUp() {
		
		presetAdapter = new PresetsListAdapter(mContext, presetManager.presets, this);
		presetList.setAdapter(presetAdapter);

		presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
					view.setSelected(true);
					view.setPressed(true);
					view.setActivated(true);
					presetAdapter.notifyDataSetChanged();
					
					String preName = view.getTag().toString();

					new PresetLoadTask().execute(preName);
				 }
			});
		
		presetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					setPresetSeletionMode(true, false);
					presetAdapter.selectedPositions.add(position);
					presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(true);
					presetAdapter.notifyDataSetChanged();
					return true;
				}
			
			});
	}
	
	/**
	 * Creates a new adapter over refsCollection and resizes the list; the list becomes visible
	 * once there is at least one reference.
	 */
	void updateRefsPopUp() {
		
		if (refsCanvas != null) {

			if (refsList != null && refsCollection != null) {
				refsAdapter = new ReferenceAdapter(mContext, refsCollection);
				refsList.setAdapter(refsAdapter);
				
				checkRefNewButton();
				
				if (refsCollection.size() > 0) {
					refsList.setVisibility(View.VISIBLE);
				}

				setRefsListHeight();

			}

		}

	}

	public void updateSelectedLayer(long layerId) {
		if (layersManager != null) {
			layersManager.clearLayerSelection((int) layerId);
		}
	}
	
	/**
	 * Renders the tool preview while idle, or at once when ignoreBusy is set. Tool 4905, the id
	 * onToolSelect gives the knife buttons, renders in ToolPreviewTask off the UI thread; other
	 * tools render synchronously.
	 */
	void updateToolPreviewImage(boolean ignoreBusy) {
		
		if ((currentAction == IDLE) || (ignoreBusy)) {
			
			if (AppGlobals.firstToolId == 4905) {
				new ToolPreviewTask().execute();
			
			} else {

				if (!mActivityCallback.updateToolPreview()) {
					AppGlobals.logDebug("Error UpdateToolPreviewImage");
				}

				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
		}
	}

	/**
	 * Pulls the engine's state into the UI: colour, current tool, settings, layers, undo state,
	 * canvas fit and input.
	 */
	void updateUIElements() {
		
		updateColourFromGoblin();
		
		int oldTool = AppGlobals.firstToolId;
		// The tool id is read as a float under key 4; 0 is replaced by 4900, the id of the oil
		// buttons.
		AppGlobals.firstToolId = (int)mActivityCallback.getFloatValue(4L);
		if (AppGlobals.firstToolId == 0) AppGlobals.firstToolId = 4900;
		mActivityCallback.selectTool(AppGlobals.firstToolId);

		setToolPreview(AppGlobals.firstToolId);
		animateToolSelection(AppGlobals.firstToolId,oldTool);	
		
		updateSettingsPopUp();
		layersManager.reloadLayers(true);
		checkUndoRedo();
		resetCanvasSizeAndPos(null);
		enableAllUI(true);
		
	}
	
	// ASYNC TASKS //////////////////////////////////////////////////////////////////////////////////////
	
	private class GalleryLoadTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Records when listing started; it is not read after that.
		 */
		long startTime = 0;
		
		@Override
		protected Void doInBackground(Void... progress) {

			// Runs on a background thread; empty painting files are deleted rather than listed,
			// and the activity is told once listing ends.
			List<File> filesList = AppGlobals.listPaintingFiles(AppGlobals.paintingsDir);
			AppGlobals.paintings = new ArrayList<PreviewFile>();
			
			for (File file : filesList) {
				if ( (file != null) && file.exists() && !file.isDirectory()) {
					if (file.length() > 0) {
						AppGlobals.paintings.add(new PreviewFile(file));
					} else {
						file.delete(); // Delete empty painting files
					}
				}
			}
			mActivityCallback.onPaintingsListed();
			return null;
		}

		/**
		 * Setting galleryLoaded here switches processEvent to task-based stroke delivery and the
		 * gallery prompt to SavePaintingTask.
		 */
		@Override
		protected void onPostExecute(Void result) { 
			
			GalleryActivity.invalidate();
			galleryLoaded = true;

		}
		
		@Override
		protected void onPreExecute() {
			
			startTime = new Date().getTime();
		}
	}
	
	/**
	 * Undoes or redoes off the UI thread. The busy icon appears only if the task is still running
	 * 400 ms after it starts, and undoCount lets overlapping tasks share the icon, which hides
	 * when the count returns to 0.
	 */
	private class UndoRedoTask extends AsyncTask<Boolean, Void, Boolean> {

		boolean completed = false;
		
		@Override
		protected Boolean doInBackground(Boolean... undo) {
			
			// The same keys are used by the three-finger swipe in onTouch.
			return mActivityCallback.setFloatValue(undo[0] ? 3001000088L : 3001000089L, 0.0f);
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			completed = true;
			
			if (!result)
				AppGlobals.logDebug("Undo/Redo failed");
			
			checkUndoRedo();
			
			undoCount--;
			if (undoCount <= 0) showBusy(2);
		}
		
		@Override
		protected void onPreExecute() {
			
			final Handler handler = new Handler();
			Timer timer = new Timer();
			TimerTask doTask = new TimerTask() {
				@Override
				public void run() {

					handler.post(new Runnable() {
						@Override
						public void run() {

							if (!completed) {
								if (undoCount > 0)
								showBusy(0);
							}
						}
					});
				}
			};
			
			undoCount++;
			timer.schedule(doTask, 400);
		}

	}
	
	/**
	 * Carries one event record to the engine on the one-thread pool. Coordinates are mapped to
	 * canvas space in the constructor on the calling thread, using the matrix at that moment; the
	 * other four values go to onInput unchanged.
	 */
	private class StrokeEventTask extends AsyncTask<Void, Void, Boolean> {

		private final int eventType;
		private final float globalX;
		private final float globalY;
		private final float pressure;
		private final float tiltX;
		private final float tiltY;
		private final float rotation;

		public StrokeEventTask(float[] strokeEventDetails) {

			eventType = (int)strokeEventDetails[0];
			PointF globXY = getGlobalCoords(strokeEventDetails[1], strokeEventDetails[2], true);
			globalX = globXY.x;
			globalY = globXY.y;
			pressure = strokeEventDetails[3];
			tiltX = strokeEventDetails[4];
			tiltY = strokeEventDetails[5];
			rotation = strokeEventDetails[6];

			// The record also becomes lastEvent, which onHeartBeat repeats while a move pauses.
			lastEvent = strokeEventDetails;
			
			lastEventProcessed = new Date().getTime();
		}

		@Override
		protected Boolean doInBackground(Void... event) {

			// eventcount restarts at 1 on a down and rises on each move.
			if (eventType == 0) eventcount = 1;
			if (eventType == 2) eventcount++;
			
			mActivityCallback.onInput(eventType, globalX, globalY, pressure, tiltX, tiltY, rotation);

			return eventType == 1;
		}

		/**
		 * An up record ends the stroke: processing resumes, and finishStroke runs now if both
		 * queues are empty, or from a timer 500 ms later if only held points remain and both
		 * queues have emptied by then.
		 */
		@Override
		protected void onPostExecute(Boolean actionComplete) {
			if (actionComplete) {

				strokeCount--;
				testStroke = false;
				pauseProcessingTmp = false;
				if ((inputBuffer.size() == 0) && (tmpInputBuffer.size() == 0)) {

					finishStroke();

				} else {
				// Short wait before updating anyway
					if ((inputBuffer.size() == 0) && (tmpInputBuffer.size() != 0)) {
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								if ((inputBuffer.size() == 0) && (tmpInputBuffer.size() == 0)) {
									finishStroke();
									AppGlobals.logDebug("FINISH STROKE ON TIMER!!!!!");
								}
							}
						}, 500);	
					}
				}
			}
		}
	}
	
	/**
	 * Renders the preview off the UI thread; onPostExecute shows the bitmap only on success and
	 * returns currentAction to IDLE even when the render was skipped.
	 */
	private class ToolPreviewTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			if (currentAction == IDLE) {
				
				// UPDATE_TOOL_PREVIEW marks a preview render in progress. Other preview requests skip
				// while currentAction is not IDLE.
				currentAction = UPDATE_TOOL_PREVIEW;
				
				final boolean result = mActivityCallback.updateToolPreview();

				if (!result) AppGlobals.logDebug("Error UpdateToolPreviewImage");
				return result;
			}
			return false;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
			currentAction = IDLE;
		}

	}
	
	/**
	 * Hides the canvas, creates the painting from the bundle in the background and restores the
	 * canvas afterwards. On success the name gets .ptg when it lacks that ending and
	 * afterNewPainting runs; otherwise could_not_create_new is shown.
	 */
	private class NewPaintingTask extends AsyncTask<Bundle, Void, Boolean> {

		Bundle options = null;
		String paintingName = "";
		String folderName = "";
		
		@Override
		protected Boolean doInBackground(Bundle... optionSet) {

			if (optionSet.length > 0) {
				options = optionSet[0];
				
				if (options != null) {
					paintingName = options.getString("name");
					folderName = options.getString("subFolder");
					boolean recordPainting = options.getBoolean("recordScript", false);
					
					if (createNewPainting(paintingName, folderName, options.getInt("width"), options.getInt("height"), options.getFloatArray("hsl"), options.getInt("grain"),
							options.getInt("presetIndex"), options.getFloat("roughness"), options.getFloat("metallicity"), options.getFloat("scale"), options.getFloat("opacity"), recordPainting)) {

						return true;
					}
					
				}
			}
			
			return false;
		}
		
		@Override
		protected void onPreExecute() {
			
			showBusy(0);
			if (mActivityCallback != null)
			mActivityCallback.setProcessing(true);
			findViewById(R.id.canvasImageContainer).setVisibility(GONE);
			findViewById(R.id.canvasShadowContainer).setVisibility(GONE);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {

			showCanvas(true);

			if (options != null && result) {

				// a.ptg keeps its name, while a name shorter than five characters always gets the
				// suffix.
				if (paintingName.length() < 5 || paintingName.substring(paintingName.length()-4, paintingName.length()).compareToIgnoreCase(".ptg") != 0) {
					paintingName += ".ptg"; 
				}

				afterNewPainting(options.getBoolean("recordScript", false), new File(AppGlobals.paintingsDir + folderName + File.separator + paintingName));
				reassignBitmap();
				
				
			} else {
				if (mActivityCallback != null)
				mActivityCallback.showMessage(R.string.could_not_create_new);
			}
			
			findViewById(R.id.canvasImageContainer).setVisibility(VISIBLE);
			findViewById(R.id.canvasShadowContainer).setVisibility(VISIBLE);
			
			showBusy(2);
			if (mActivityCallback != null)
			mActivityCallback.setProcessing(false);
			
		} 
	}
	/**
	 * Zips the presets folder to PresetBackup_<date>.zip in the base Tmp folder and passes it to
	 * exportFile; a missing zip shows could_not_save.
	 */
	private class PresetBackupTask extends AsyncTask<Void, Void, Void> {

		File backupFile;
		
		@Override
		protected Void doInBackground(Void... params) {
			Date now = Calendar.getInstance().getTime(); 
	        // The date uses the default locale, so the month abbreviation follows the device
	        // language.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd");
	        String tsStr = sdf.format(now);
	        
	        if (!new File(MainActivity.getBaseFolder()+"/Tmp/").exists()) {
	        	new File(MainActivity.getBaseFolder()+"/Tmp/").mkdirs();
	        }
	        backupFile = new File(MainActivity.getBaseFolder()+"/Tmp/"+"PresetBackup_" + tsStr + ".zip");

	        try {
				AppGlobals.zipDirectory(MainActivity.getToolPresetsFolder(), backupFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			
			if (backupFile != null && backupFile.exists()) {
				if (mActivityCallback != null) {
					mActivityCallback.exportFile(backupFile);
				}
			} else {
				Toast.makeText(mContext, R.string.could_not_save, Toast.LENGTH_LONG).show();
			}
			showBusy(2);
		}
		
		@Override
		protected void onPreExecute() {
			showBusy(0);
		}
		
	}
	
	/**
	 * Loads the gallery item at the given position in the background. An out-of-range position
	 * loads nothing, but the UI is still refreshed and FIRST_TIME_SAVE_DONE set.
	 */
	private class LoadPaintingTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... position) {

			// Positions come from the gallery list, which GalleryLoadTask fills.
			if (position[0] >= 0 && position[0] < AppGlobals.paintings.size()) {
				
				loadPainting(AppGlobals.paintings.get(position[0]).getFile());				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
				showCanvas(true);
			
				canvasImage.setVisibility(View.VISIBLE);
				canvasShadow.setVisibility(View.VISIBLE);
				
				updateUIElements();
				fullLayout.invalidate();
				
				SharedPreferences.Editor editor = AppGlobals.prefs.edit();
				editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
				editor.commit();
				
				showBusy(2);
		}

		@Override
		protected void onPreExecute() { 
			
        	showBusy(0);
        	// A fresh ReferenceView2 replaces the old one before loading, so references from the
        	// previous painting are not shown.
        	refsCanvas = new ReferenceView2(mContext, MainView.this);
			refsCanvasContainer.removeAllViews();
			refsCanvasContainer.addView(refsCanvas);
			canvasImage.setVisibility(View.GONE);
			canvasShadow.setVisibility(View.GONE);

		}
	}

	/**
	 * Runs a save with progress in progressDialog, then the post-save action. currentTask is
	 * SAVE_TASK for the whole run, which blocks clicks and invalidation. Without showDialog, or
	 * without a file, nothing is saved and the action still runs.
	 */
	private class SavePaintingTask extends AsyncTask<PostSaveAction, Integer, Boolean> {

		String imagePath = "";
		File paintingFile;
		boolean showDialog = true;
		PostSaveAction action = PostSaveAction.NONE;

		@Override
		protected Boolean doInBackground(PostSaveAction... params) {
			if (params != null && params.length > 0) {
				action = params[0];
			}
			if (showDialog && paintingFile != null) {
				String paintingName = AppGlobals.stripPtgExtension(paintingFile.getName());
				// shorten the title until its byte length fits the maximum
				boolean continueloop = paintingName.getBytes().length > getResources().getInteger(R.integer.max_length_title);
				while (continueloop) {
					paintingName = paintingName.substring(0, paintingName.length() - 2);
					continueloop = paintingName.getBytes().length > getResources().getInteger(R.integer.max_length_title);
					paintingFile = new File(paintingFile.getParent() + File.separator + paintingName + ".ptg");
				}
				// action QUITAPPNOSAVE is passed as doSavePainting's copyFiles flag.
				if (doSavePainting(paintingFile, action == PostSaveAction.QUITAPPNOSAVE)) {
					progressDialog.setProgress(100);
					return true;
				}
			} else {
				return true;
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			String paintingName = AppGlobals.getCurrentFileBaseName();
			if (paintingFile != null) {
				paintingName = AppGlobals.stripPtgExtension(paintingFile.getName());
			}
			// Set before the dialog so clicks and invalidation stop at once.
			currentTask = SAVE_TASK;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + paintingName);
			if (action == PostSaveAction.QUITAPPNOSAVE) {
				progressDialog.setTitle(getResources().getString(R.string.save_tmp_title));
			}
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			if (showDialog) {
				// The dialog appears only with a callback present and the activity not finishing.
				// A null callback means no dialog even when showDialog is set.
				if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
					progressDialog.show();
				}
			}
			// Turned off while saving and back on in onPostExecute.
			saveOnActivityChange = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Negative values show the loading icon instead. Positive values animate the bar
			// forward over 200 ms and never move it back.
			if(values[0] >= 0) {
				if (progressDialog.getProgress() < values[0]) {
					post(new Runnable() {
						public void run() {
							if (values[0] < 100) {
								try {
									ObjectAnimator anim = ObjectAnimator.ofInt(progressDialog, "progress", values[0]);
									anim.setDuration(200);
									anim.setInterpolator(new LinearInterpolator());
									anim.start();
								} catch (Error | AndroidRuntimeException e) {
									progressDialog.setProgress(values[0]);
								}
							} else {
								progressDialog.setProgress(values[0]);
							}
						}
					});
				}
			} else {
				fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			currentTask = NO_TASK;
			fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
			saveOnActivityChange = true;

			SharedPreferences.Editor edt = AppGlobals.prefs.edit();
			// Only QUITAPPNOSAVE leaves the painting marked dirty.
			edt.putBoolean("CURRENT_PAINTING_DIRTY", action == PostSaveAction.QUITAPPNOSAVE);
			AppGlobals.logDebug("=========6=======CURRENT_PAINTING_DIRTY " + (action != PostSaveAction.QUITAPPNOSAVE ? "false" : "true"));
			edt.commit();

			// The action runs whatever the save result was.
			switch (action) {
			case OPENGALLERY:
				mActivityCallback.openGallery();
				break;
			case QUITAPPNOSAVE:
			case QUITAPPANDSAVE:
				if (mActivityCallback != null) mActivityCallback.exitApp();
				break;
			case BUYARTRAGE:
				mActivityCallback.openMarket(false);
				break;
			case SHARE:
				sharePainting(0, true);
				break;
			case NEWPAINTING:
				startNewPaintingActivity();
				break;
			case IMAGETOPAINTING:
				mActivityCallback.openPainting(imagePath);
				break;
			case NONE:
				break;
			default:
				break;

			}
			// This is posted to the view's queue so it runs after the post-save action. It uses
			// the same finishing condition as the show.
			post(new Runnable() {
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {

							progressDialog.dismiss();
						}
					}
				}
			});
		}
	};

	/**
	 * The background step does nothing: the save is started from onPreExecute through
	 * doSavePaintingTask, and onPostExecute shares the file when it exists and a path is set.
	 */
	private class SavePaintingAndShareTask extends AsyncTask<Void, Integer, Void> {

		File file;
		String path = "";

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Starts a separate SavePaintingTask for the current painting.
			doSavePaintingTask(PostSaveAction.NONE, null, "", true);
		}

		@Override
		protected void onPostExecute(Void result) {
			AppGlobals.logDebug("-----------SavePaintingAndSharePtgTask onPostExecute: " + file.getAbsolutePath() + "[" + file.exists() + "]");
			if (file != null && file.exists()) {
				if (!path.equalsIgnoreCase("")) {
					AppGlobals.logDebug("-----------SavePaintingAndSharePtgTask before sharePaintingFile");
					sharePaintingFile(0, file, path);
				}
			}
		}
	}

	/**
	 * Saves through the static mainView instance, animates the bar to 100 over 2.1 s whatever the
	 * real progress, then marks the painting clean and calls openMarket(true).
	 */
	private class SavePaintingAndCloseTask extends AsyncTask<Boolean, Integer, Boolean> {

		File paintingFile;
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			return MainActivity.mainView.doSavePainting(paintingFile, false);
		}

		@Override
		protected void onPreExecute() {

			String paintingName = AppGlobals.getCurrentFileName();
			paintingName = AppGlobals.stripPtgExtension(paintingFile != null ? paintingFile.getName() : paintingName);
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + paintingName);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);

			if (mActivityCallback != null && !mActivityCallback.isActivityFinishing()) {
				progressDialog.show();
			}
			// The animation runs on a timer of its own and does not follow the save.
			ObjectAnimator anim = ObjectAnimator.ofInt(progressDialog, "progress", 100);
			anim.setDuration(2100);
			anim.setInterpolator(new LinearInterpolator());
			anim.start();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();

			SharedPreferences.Editor edt = AppGlobals.prefs.edit();
			edt.putBoolean("CURRENT_PAINTING_DIRTY", false);
			AppGlobals.logDebug("=========4=======CURRENT_PAINTING_DIRTY false");
			edt.commit();

			mActivityCallback.openMarket(true);
		}
	}

	/**
	 * Runs the startup steps init2 to init4b off the UI thread with progress from 7 to 100, and
	 * init5 on the UI thread after they succeed. A failed init2 or any exception ends in the
	 * reinstall message and an exit.
	 */
	private class FirstLoadTask extends AsyncTask<Uri, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			String paintingPath = AppGlobals.prefs.getString("CURRENT_PAINTING_NAME", "");
			String paintingSubfolder = AppGlobals.prefs.getString("CURRENT_PAINTING_SUBFOLDER", "");
			setCurrentPaintingName(new File(AppGlobals.paintingsDir + File.separator + paintingSubfolder + File.separator + paintingPath));
			// FIRST_LOAD_TASK marks the first load. Only a successful onPostExecute resets it to NO_TASK.
			currentTask = FIRST_LOAD_TASK;
		}

		@Override
		protected Boolean doInBackground(Uri... uris) {
			try {
				// The first value is the percent and the second picks the status text.
				publishProgress(7, 1);
				boolean success = init2(mContext);
				MainActivity.loadTimingLog += "\ninit2 [Setup Environment]: " + ( (new Date().getTime() - MainActivity.lastTimingMark));
				MainActivity.lastTimingMark = new Date().getTime();
				if (success) {
					publishProgress(27, 1);
					init3(mContext);
					MainActivity.loadTimingLog += "\ninit3 [Setup Project]: " + ( (new Date().getTime() - MainActivity.lastTimingMark));
					MainActivity.lastTimingMark = new Date().getTime();
					// The label changes to loading painting only when an internal copy exists to
					// load.
					if (init4a()) {
						publishProgress(65, 2);
					} else {
						publishProgress(85, 1);
					}
					MainActivity.loadTimingLog += "\ninit4a [Check has painting]: " + ( (new Date().getTime() - MainActivity.lastTimingMark));
					MainActivity.lastTimingMark = new Date().getTime();
					init4(mContext, uris[0]);
					publishProgress(85, 3);
					MainActivity.loadTimingLog += "\ninit4 [Load painting]: " + ( (new Date().getTime() - MainActivity.lastTimingMark));
					MainActivity.lastTimingMark = new Date().getTime();
					init4b();
					MainActivity.loadTimingLog += "\ninit4b [Presets and Previews]: " + ( (new Date().getTime() - MainActivity.lastTimingMark));
					MainActivity.lastTimingMark = new Date().getTime();
					publishProgress(100, 3);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// The second value picks the status text: 0 copying, 1 setup, 2 loading the painting
			// and 3 loading resources.
			if (values.length > 1 && tv_progress != null) {
				switch (values[1]) {
				case 0:
					tv_progress.setText(R.string.copying_files);
					break;
				case 1:
					tv_progress.setText(R.string.setup_ArtRage);
					break;
				case 2:
					tv_progress.setText(R.string.loading_painting);
					break;
				case 3:
					tv_progress.setText(R.string.loading_resources);
					break;
				}
			}

			// Values over 100 are ignored.
			if (values[0] > 100) {
				return;
			}

			// The bar only moves forward; values below 100 animate over 500 ms, and 100 is set at
			// once.
			if (pb_progressBar != null && pb_progressBar.getProgress() < values[0]) {
				try {
					if (values[0] < 100) {
						ObjectAnimator anim = ObjectAnimator.ofInt(pb_progressBar, "progress", values[0]);
						anim.setDuration(500);
						anim.setInterpolator(new LinearInterpolator());
						anim.start();
					} else {
						pb_progressBar.setProgress(100);
					}
				} catch (Error | AndroidRuntimeException err) {
					pb_progressBar.setProgress(values[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// init5 has to run here on the UI thread, since it builds views.
			if (result) {

				init5(mContext);
				MainActivity.loadTimingLog += "\ninit5 [create popups]: " + ( (new Date().getTime() - MainActivity.lastTimingMark));
				MainActivity.lastTimingMark = new Date().getTime();
				MainActivity.loadTimingLog += "\nFULL LOAD TIME: " + ( (new Date().getTime() - MainActivity.lastLaunchTime));


				startHeartBeat();
				// The splash fades over 450 ms and is removed from its parent when the fade ends.
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(450);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						View viewToRemove = fullLayout.findViewById(R.id.splash_screen);
						if (viewToRemove != null) {
							ViewGroup vg = (ViewGroup)(viewToRemove.getParent());
							if (vg != null) {
								vg.removeView(viewToRemove);
							}
						}
					}
				});
				fullLayout.findViewById(R.id.splash_screen).startAnimation(anim);

				showGalaxyWelcomeAndIntro();

				tv_progress.setText(R.string.loading_resources);
				// A single-value call skips the text switch and fills the bar to 100.
				onProgressUpdate(100);
				currentTask = NO_TASK;
			} else {
				Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
				mActivityCallback.exitApp();
			}
		}
	};
}
