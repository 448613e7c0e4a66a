/*
 * Builds the painting screen as a RelativeLayout that queues touch input as seven-float records in
 * shared static buffers and declares the JNI methods of a native painting engine. It also owns the
 * canvas image with its transform matrix and drop shadow, and the colour, tool, menu, preset and
 * reference popups. The popup builders look views up in fullLayout or inflate layouts, so
 * fullLayout must be set before they run. settingsManager must exist before tool animation or
 * preset creation use it. Native calls report success as booleans, and the Java-side reference
 * list and preset list are updated only when that result is true.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Silences the Android lint check that suggests SparseArray in place of maps keyed by int.
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {


    // Constants //------------------------------------------------------------------------------//

    public static final int IDLE = 0;

    /**
     * Several families share this one declaration and reuse values: SINGLE_DOWN equals SAVE_TASK
     * (1), SINGLE_MOVE equals LOAD_TASK (2), DOUBLE_MOVE equals SAVE_WITHOUT_TASK (4) and
     * TRIPPLE_DOWN equals FIRST_LOAD_TASK (5). A gesture code must therefore only be compared
     * against gesture codes, and a task code only against task codes.
     */
    static final int
            NO_TASK             = -1,
            SAVE_TASK           = 1,
            LOAD_TASK           = 2,
            DOUBLE_DOWN         = 3,
            SAVE_WITHOUT_TASK   = 4,

            FIRST_LOAD_TASK     = 5,

            TRIPPLE_MOVE_X      = 6,
            TRIPPLE_MOVE_Y      = 7,
            SINGLE_DOWN         = 1,
            SINGLE_MOVE         = 2,

            DOUBLE_MOVE         = 4,
            TRIPPLE_DOWN        = 5,

            UPDATE_TOOL_PREVIEW = 9,
            MS_BEFORE_STROKE_START   = 500;

    // ----------------------------------------------------------------------------------------//
    static final private String SPEN_FEATURE         = "com.sec.feature.spen_usp";
    // Variables //------------------------------------------------------------------------------//

    private static final String SAMSUNG = "SAMSUNG";
    private static final String NOTE = "GT-N";
    static SwatchAdapter swatchAdapter;
    /**
     * Each entry is a float[7] built by addEvent or addHistoricalEvents, holding the masked
     * action, x, y, pressure, tilt, orientation and a stylus flag (1 or 0). The list is static, so
     * every MainView shares it and it outlives any single view.
     */
    static List inputBuffer = new ArrayList();
    /**
     * Receives the same seven-float records as inputBuffer, but only when addEvent is called with
     * tmpBuffer set to true.
     */
    static List tmpInputBuffer = new ArrayList();
    static boolean waitingForGesture = false;
    static int undoCount = 0;
    protected static boolean popupLocked = false;
    protected static boolean galleryLoaded = false;
    /**
     * Static and replaced with a fresh list by each createReferencesPopUp call. Its positions must
     * match the native engine's reference indices, because deleteThisRefImage removes by the same
     * index from both.
     */
    protected static List refsCollection = new ArrayList();
    public int currentAction = 0;
    public Context mContext;
    /**
     * Both dimensions stay -1 until a painting size is assigned.
     */
    public int currentPaintingWidth = -1;
    public int currentPaintingHeight = -1;
    /**
     * a drawable used to add shadow effect to the canvas image.
     */
    NinePatchDrawable canvasShadowNPD;
    Bitmap mytoolPreviewBitmap;
    public boolean podLayoutOnTop = true;
    /**proxy image for the brush stroke.*/
    protected ImageView brushProxyImage;
    TimerTask startSetIdleTask;
    protected TimerTask heartbeatTask;
    boolean pauseProcessingTmp = false;
    protected int firstStartRotation = 0;
    protected int currentRotationOffset = 0;
    protected String currentPaintingName = "";
    /**
     * Read as an HSV triple by addGlobalSwatchToBundle, with hue in degrees and the other two from
     * 0 to 1. The defaults give Color.HSVToColor of (168, 1, 1): hue 168 lies in the 120 to 180
     * sector, so red is 0, green 255 and blue (168 - 120) / 60 * 255 = 204, which is 0xFF00FFCC.
     */
    protected float hue = 168,
            saturation = 1f,
            light = 1f;
    protected ImageView canvasImage;
    LinearLayout warnNoPaintHolder;
    /**This imageview gives shadow effect to the canvas image*/
    ImageView canvasShadow;
    protected Bitmap mBitmap;
    Bitmap shadowBitmap;
    private Bitmap tmpBitmap;
    public Bitmap tmpLoadingBitmap;
    protected RefsCanvas refsCanvas;
    protected ToolPod toolPod;
    protected ColourPod colourPod;
    protected FrameLayout fullLayout;
    protected ImageView selectedToolImage;
    ImageView colourSamplePreview;
    private LinearLayout calibration;
    LinearLayout popup_body;
    LinearLayout popup_container_wrap;
    FrameLayout popup_container;
    private TextView popup_title;
    protected LinearLayout refPopUp;
    LinearLayout colourPopUp;
    ScrollView menuPopUp;
    GridView swatchGrid;
    private ListView refsList;
    private Timer busyTimerDelayed;
    protected Timer t;
    protected Display display;
    /**
     * Executors.newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which extends
     * ThreadPoolExecutor, so the cast holds. With a core size of 1, submitted work runs one task
     * at a time.
     */
    private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs this
     * view, so posted work runs on that thread.
     */
    protected Handler handler = new Handler();
    protected boolean processing = false;
    protected boolean usePseudoPressure = true;
    protected boolean penModeOn = false;
    protected boolean useTapAndHoldSampling = false;
    protected boolean hideNavigationBar = false;
    protected boolean paused = false;
    protected boolean saveOnActivityChange = true;
    protected boolean isUIVisible = true;
    protected List existingPaintings = new ArrayList();
    protected boolean initiated;
    protected RefsAdapter refsAdapter;
    TracingManager tracingManager;
    /**Linearlayout to hold the reference canvas*/
    protected LinearLayout refsCanvasContainer;

    LayersManager layersManager;
    Timer startSetIdleTimer = new Timer();
    Bitmap samplingAlphaMask;
    /**Background for color picker sample view.*/
    Bitmap samplingBackground;
    SeekBar pb_progressBar;
    TextView tv_progress;
    final String WARNNOPAINTTAG = "warnNoPaintIcon";
    Timer startWaitForGestureTimer = new Timer();
    private float zoomDeltaStart;
    boolean waitingForToolChange = true;
    Timer startWaitForToolChangeTimer = new Timer();
    boolean isTmpSampling, isTmpErasing;
    boolean dontProcessGestures;

    // Views //
    boolean dontProcessTouches;
    float currentScale = 1.0F;
    float currentXOffset;
    float currentYOffset;
    MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
    private MotionEvent.PointerCoords actionPointer1Start;
    MotionEvent.PointerCoords pointerCoords2 = new MotionEvent.PointerCoords();
    private MotionEvent.PointerCoords actionPointer2Start;
    protected LinearLayout canvasImageContainer;
    Matrix canvasMatrix = new Matrix();
    Paint xferPaint;
    int strokeCount = 0;
    private MotionEvent.PointerCoords tmpPointer1Start;
    private float diffLastStartX;
    private float diffLastStartY;
    /**Variables for gesture detection*/
    private float zoomCenterStartX;
    private float zoomCenterStartY;
    private float lastDelta;
    float scaleStart = 1.0F;
    private float zoomPointStartX;
    private float zoomPointStartY;
    private float lastPanX;
    private float lastPanY;
    private float lastScaleDiff;
    /**
     * These thresholds scale 20, 70 and 8 dp by density and truncate to int; at a density of 2.0
     * they become 40, 140 and 16 pixels. MainActivity.density is read once during construction, so
     * it must be set before the view is created.
     */
    private final int MAX_DELTA_FOR_GESTURE_RECOGNITION = (int) (20 * MainActivity.density);
    private final int DELTA_FOR_UNDO_REDO_RECOGNITION = (int) (70 * MainActivity.density);
    final int MAX_DELTA_FOR_COLOUR_SAMPLING = (int) (8 * MainActivity.density);

    private boolean useNewTouchSystem = false;

    // ------Fields to deal with false touches from palm ------ //
    private boolean touchEventsEnabled = true;
    long firstDownTime = 0;
    private boolean useThisEvent = true;
    private int eventCount = 0;
    float startX = 0;
    float startY = 0;
    float offX = 0;
    float offY = 0;
    int penModeCount = 0;
    /**
     * Field initializers run after super(mContext) returns, so each task receives a this whose
     * View base is already built, though create* setup has not run yet.
     */
    SaveAndOpenGalleryTask saveAndOpenGalleryTask = new SaveAndOpenGalleryTask(this);
    private CloseGalleryTask closeGalleryTask = new CloseGalleryTask(this);
    private FirstLoadTask firstLoadTask = new FirstLoadTask(this);

    boolean samplingPossible = true;
    boolean samplingStroke = false;
    private boolean isToolSizeTouchEvent = false;
    int deltaFromStart = 0;
    int moveCount = 0;
    /**
     * The top non-canvas bar height plus its padding bottom
     */
    int topBarHeightPlusPadding = -1;
    boolean topBarTemporarilyHidden = false;
    boolean popupTemporarilyHidden = false;
    private float toolSizeDelta = 0;
    private float startToolSizeX = 0;
    private float tmpToolSize;
    int tmpScreenHeight = 400;
    int currentTask = -1;

    private int progCount = 0;
    private String tmpTitle = "";
    /**
     * Safe to call here because field initializers run after the superclass constructor has
     * attached the context.
     */
    private String zoomString = getResources().getString(R.string.zoom);
    private boolean basicMenuBarHiddenTemporarily = false;
    int eraserSelected = -1;
    boolean rejectLastStrokeAsPalm = false;
    boolean lastEventCanceled = false;
    boolean alreadyShowingChoice;
    boolean currentlyShowingWarning = false;
    // Device models with S-Pen support
    private final List mSPenDevices = Arrays
            .asList(new String[]{"SHW-M480S", "SHW-M480K", "SHW-M480W",
                    "SGH-T889", "SGH-T889V", "SHV-E250S", "SHV-E250K",
                    "SHV-E250L", "SHV-E160S", "SHV-E160K", "SHV-E160L", "SCH-I889", "SGH-I717M",
                    "SGH-I717R", "SGH-I717D", "SC-05D(SGH-N054)"});
    /**
     * Read by createNewPreset through settingsManager.getToolDirectoryName to choose the folder
     * where the saved preset file is checked.
     */
    protected int mLastToolId = 4900;
    PresetAdapter presetAdapter;
    PresetManager presetManager = new PresetManager();
    ListView presetList;
    public LinearLayout presetsPopUp;
    int sampleIconWidth = 0, sampleIconHeight = 0;
    Animation.AnimationListener fadeListener = new FadeListener(this);
    int newPresetIconLayoutWidth = -1, newPresetIconLayoutHeight = -1;
    Animation.AnimationListener refFadeListener = new RefFadeListener(this);
    /**name of the new preset during creation*/
    String newPresetTmpName = "";

    float startPopUpX, startPopUpY;
    /**interface to communicate with activity.*/
    protected ActivityCallback mActivityCallback;
    protected ProgressDialog progressDialog;
    SettingsManager settingsManager;
    int[] canvasBuffer;
    int reassignmentCount = 0;
    List reassignmentTries = new ArrayList();
    boolean useTouchPressure = false;
    float touchPressureOffset = 0.0F;
    float touchPressureAmplitude = 1.0F;
    int touchPressureMode = -1;
    boolean testStroke = false;
    private long startTime = 0L;
    /**Currently open popup id.*/
    int currentlyOpenPopUpId = 0;
    float canvasDefaultScale = 1;
    /**
     * A lookup table with 23 entries: a position from 0 to 22 selects the value stored there, for
     * example position 1 yields 27 and position 2 yields 1.
     */
    protected final int[] blendModesMapping = {0, 27, 1, 7, 16, 17, 2, 8, 15, 18, 10, 12, 11, 19, 20, 21, 22,
            13, 14, 3, 4, 5, 6};

    boolean cancelBusyTimer = false;
    boolean lockRotation = false;
    boolean processingPopUp = false;

    /**
     * Each listener keeps a reference to this view so its animation callbacks can change popup and
     * bar state when animations start or end.
     */
    Animation.AnimationListener openPopUpListener = new OpenPopUpListener(this);
    Animation.AnimationListener closePopUpListener = new ClosePopUpListener(this);
    Animation.AnimationListener hideBarListener = new HideBarListener(this);
    Animation.AnimationListener showBarListener = new ShowBarListener(this);

    /**
     * Only stores the context; the popups, managers and canvas are built later by the create*
     * methods and other setup.
     */
    public MainView(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    /**
     * The native methods below are bound through JNI, and calling any of them before its library
     * is loaded throws UnsatisfiedLinkError.
     */
    private native boolean ActivatePreset(String path);

    private native void BlurCanvas();

    private native boolean CreatePreset(String name, Bitmap icon);

    private native boolean DeleteRefImage(long index);

    private native float GetBackboneMessageFloat(long messageId);

    private native String[] GetCanvasPresets();

    private native long[] GetGlobalSwatches();

    private native boolean GetRefImageBmp(Bitmap bitmap, long index);

    private native float[] GetRefImageData(long index);

    private native long[] GetRefImageDimen(long index);

    private native void ManualScaleTraceImage(float scale, long offsetX, long offsetY);

    private native void OnIdleTimer();

    /**
     * Takes the same fields as a buffer record without the stylus flag; an action value from the
     * record is passed as long.
     */
    final native void OnMouseEventDroid(long action, float x, float y, float pressure, float tilt, float orientation);

    private native void PassRedraw();

    private native boolean SetCanvasValues(long width, long height, long colour, float grain, float scale, long flags,
            String name);

    private native void SetCurrentOrientation(long orientation);

    private native void SetUIScale(float scale);

    private native boolean SetupEnv(Bitmap canvasBitmap, Bitmap toolPreviewBitmap, long sdkVersion, String appPath,
            AssetManager assetManager, String resourcePath, String tempPath, String presetPath, String galleryPath,
            String cachePath, long coreCount, float density, boolean multiThreaded);

    private native boolean SetupProject();

    private native void SizeChange(Bitmap bitmap);

    private native void StartBackgroundThread();

    private native void StopBackgroundThread();

    private native float TestFunction(long x, long y, long z);

    private native void ToggleSingleMultiThreading();

    final native boolean UpdateToolPreviewImage();

    /**
     * Records only the first pointer, because getX() and getY() with no index read pointer 0, and
     * the stylus test also checks only pointer 0. Either buffer receives the same seven-field
     * layout, so consumers can read both the same way.
     */
    private void addEvent(MotionEvent event, boolean tmpBuffer) {
        float orientation = getOrientation(event);
        // 1 for stylus input, 0 otherwise
        int inputFlag;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            inputFlag = 1;
        } else {
            inputFlag = 0;
        }
        // action, x, y, pressure, tilt, orientation, stylus flag
        if (tmpBuffer) {
            tmpInputBuffer.add(new float[]{event.getActionMasked(),
                    event.getX(), event.getY(), getPressure(event), getTilt(event), orientation, inputFlag});
        } else {
            inputBuffer.add(new float[]{event.getActionMasked(),
                    event.getX(), event.getY(), getPressure(event), getTilt(event), orientation, inputFlag});
        }
    }

    /**
     * Adds the Global Swatch to o bundle
     */
    private void addGlobalSwatchToBundle() {
        // HSVToColor returns an opaque colour, so the swatch added through the activity always has
        // full alpha.
        float[] hsv = new float[]{hue, saturation, light};
        ((MainActivity) getContext()).addGlobalSwatch(Color.HSVToColor(hsv));
    }

    // Adds every second historical point of the event as a move
    private void addHistoricalEvents(MotionEvent event) {
        // Takes historical samples 0, 2, 4 and so on; a history of 5 adds samples 0, 2 and 4,
        // three moves in all, and moveCount rises by one for each. Pressure, tilt and orientation
        // come from the event's current values rather than each historical sample, so every added
        // point shares them.
        for (int i = 0; i < event.getHistorySize(); i += 2) {
            inputBuffer.add(new float[]{MotionEvent.ACTION_MOVE, event.getHistoricalX(i), event.getHistoricalY(i),
                    getPressure(event), getTilt(event), getOrientation(event),
                    event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? 1 : 0});
            moveCount++;
        }
    }

    /**
     * Does nothing on small screens or when both ids match. The view for currentToolId slides from
     * margin back to 0, while the view for currentTool slides from 0 out to margin (30 dp, for
     * example 60 px at density 2). setFillAfter keeps both at their end offsets. An id of -1
     * clears every selection instead of sliding a view in, but currentTool still slides out.
     */
    private void animateToolSelection(int currentTool, int currentToolId) {
        // Animate the selection of the tool
        if (!MainActivity.isSmallScreen) {
            if (currentToolId != currentTool) {
                int margin = (int) (30 * MainActivity.density);
                TranslateAnimation tanim;
                if (currentToolId == -1) {
                    unselectAllTools();
                } else {
                    tanim = new TranslateAnimation(margin, 0, 0, 0);
                    tanim.setDuration(200);
                    tanim.setFillAfter(true);
                    toolPod.findViewById(settingsManager.getToolViewId(currentToolId)).startAnimation(tanim);
                }
                tanim = new TranslateAnimation(0, margin, 0, 0);
                tanim.setDuration(200);
                tanim.setFillAfter(true);
                toolPod.findViewById(settingsManager.getToolViewId(currentTool)).startAnimation(tanim);
            }
        }
    }

    /**
     * Pushes canvasMatrix to the image, then redraws the whole shadow bitmap. eraseColor clears
     * the previous frame before the nine-patch is drawn around the bitmap bounds mapped through
     * the same matrix. If mBitmap is null, reassignBitmap is tried first, and the shadow is
     * skipped if it is still null.
     */
    final void applyImageMatrixAndShadow() {

        canvasImage.setImageMatrix(canvasMatrix);
        if (mBitmap == null)
            reassignBitmap();
        if (canvasShadow != null && shadowBitmap != null && mBitmap != null) {

            shadowBitmap.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(shadowBitmap);
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();

            RectF dest = new RectF(0, 0, w, h);
            canvasMatrix
                    .mapRect(dest);
            int margin = Math.round(4 * MainActivity.density);
            // The mapped rectangle grows by margin - 1 on each side. At density 2 the margin is 8,
            // so a mapped left edge of 100 becomes 93 and a right edge of 500 becomes 507.
            Rect r = new Rect(Math.round(dest.left - margin + 1), Math.round(dest.top - margin + 1), Math.round(dest.right + margin - 1),
                    Math.round(dest.bottom + margin - 1));
            if (canvasShadowNPD != null) {
                canvasShadowNPD.setBounds(r);
                canvasShadowNPD.draw(c);
            }
            canvasShadow.setImageBitmap(shadowBitmap);
        }
    }

    /**
     * Fades the popup wrapper from transparent to opaque over 300 ms. setFillAfter keeps it at
     * full alpha once the animation ends.
     */
    final void bringBackHiddenPopUp() {
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setFillAfter(true);
        alpha.setDuration(300);
        popup_container_wrap.startAnimation(alpha);
        popupTemporarilyHidden = false;
    }

    /**
     * Posting defers the restore until the current message finishes, and it runs on the thread of
     * the view's looper.
     */
    private void bringTemporaryHiddenUIElementsBack() {
        post(new BringBackHiddenUIRunnable(this));
    }

    private void cancelSampling() {
        hideColourPreview();
    }

    /**
     * Requires fullLayout to be set. The swatch adapter and click listener are attached only if
     * the inflated colour popup contains the grid.
     */
    private void createColourPopUp() {
        colourPod = (ColourPod) fullLayout.findViewById(R.id.ic_colour_new);
        colourSamplePreview = (ImageView) fullLayout.findViewById(R.id.colourSamplePreview);
        colourSamplePreview.setVisibility(View.VISIBLE);
        // Keep the preview off screen until sampling starts
        colourSamplePreview.setX(-1000);
        colourSamplePreview.setY(-1000);
        samplingAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.sample_alpha_mask);
        samplingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.sample_background);
        colourPopUp = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.colour_popup, new LinearLayout(mContext), false);
        swatchGrid = (GridView) colourPopUp.findViewById(R.id.colour_samples_grid);
        if (swatchGrid != null) {
            ArrayList swatches = ((MainActivity) getContext()).getSwatches();
            swatchAdapter = new SwatchAdapter(mContext, swatches);
            swatchGrid.setAdapter(swatchAdapter);
            swatchAdapter.updateSwatches();
            swatchGrid.setOnItemClickListener(new SwatchClickListener(this));
        }
    }

    private void createLayersPopUp() {
        layersManager = new LayersManager();
    }

    private void createMenuPopUp() {
        // Passing popup_body gives the inflated layout its parameters, while attachToRoot false
        // leaves it out of the hierarchy until it is opened.
        menuPopUp = (ScrollView) LayoutInflater.from(mContext).inflate(R.layout.system_popup, popup_body, false);
        menuPopUp.findViewById(R.id.ic_pen_up_gallery).setVisibility(View.GONE);
        menuPopUp.findViewById(R.id.ic_pen_up_post).setVisibility(View.VISIBLE);
    }

    /**
     * Names that are empty or only whitespace are ignored. The view's drawable must be a
     * BitmapDrawable, otherwise the cast throws ClassCastException. Presets are reloaded only when
     * the native CreatePreset call succeeds, but finishCreatingNewPreset runs either way.
     */
    final void createNewPreset(ImageView view, String presetName) {
        if (presetName.trim().compareTo("") != 0) {
            if (!new File(Environment.getExternalStorageDirectory() + "/ArtRage/Resources/Tool Presets/").exists()) {
                new File(Environment.getExternalStorageDirectory() + "/ArtRage/Resources/Tool Presets/").mkdirs();
            }
            Bitmap icon = ((BitmapDrawable) view.getDrawable()).getBitmap();
            // Drawing the icon onto a white ARGB_8888 bitmap of the same size turns its
            // transparent pixels white in the saved preset icon.
            Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            // Draw the preset icon over a white background
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(((BitmapDrawable) view.getDrawable()).getBitmap(), 0, 0, null);
            if (!CreatePreset(presetName, bitmap)) {
                MainActivity.showMessage("Could not create preset");
                Logger.log("Creating Preset didnt work");
            } else {
                presetManager.reloadPresets();
            }
            finishCreatingNewPreset();
            // This file check runs whatever CreatePreset returned. It looks for presetsPath + the
            // tool folder for mLastToolId + "/" + name + ".prs".
            if (!new File(MainActivity.getPresetsPath() + settingsManager.getToolDirectoryName(mLastToolId)
                    + "/" + presetName + ".prs").exists()) {
                MainActivity.showMessage("Could not create preset");
            }
        }
    }

    private void createPresetsPopUp() {
        presetsPopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.presets_popup, popup_body, false);
        presetList = (ListView) presetsPopUp.findViewById(R.id.presets_base);
        // getWidth and getHeight return 0 if newPresetIconLayout has not been laid out yet, so the
        // stored sizes depend on when this runs.
        newPresetIconLayoutWidth = fullLayout.findViewById(R.id.newPresetIconLayout).getWidth();
        newPresetIconLayoutHeight = fullLayout.findViewById(R.id.newPresetIconLayout).getHeight();
    }

    private void createReferencesPopUp() {
        refPopUp = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.reference_popup, new LinearLayout(mContext), false);
        refsList = (ListView) refPopUp.findViewById(R.id.refs_base);
        // Replaces the shared static list, so any adapter built on the old list stops seeing
        // changes. The adapter is created right after, on the new list.
        refsCollection = new ArrayList();
        refsAdapter = new RefsAdapter(mContext, refsCollection);
        refsList.setAdapter(refsAdapter);
        // The reference canvas is created and added to its container only once, while the list and
        // adapter are rebuilt on every call.
        if (refsCanvas == null) {
            refsCanvas = new RefsCanvas(this);
            refsCanvasContainer = (LinearLayout) fullLayout.findViewById(R.id.refsContainer);
            refsCanvasContainer.addView(refsCanvas);
        }
        loadRefImagesFromProject();
    }

    private void createSettingsPopUp() {
        settingsManager = new SettingsManager();
    }

    private void createToolsPopUp() {
        toolPod = (ToolPod) fullLayout.findViewById(R.id.ic_tools_new);
        ((ScrollView) fullLayout.findViewById(R.id.tools_list)).fullScroll(View.FOCUS_DOWN);
        fullLayout.findViewById(R.id.tool_size_display_layout).setOnTouchListener(this);
        float fontScale = getResources().getConfiguration().fontScale;
        // The minimum width follows both density and font scale; at density 2 and a font scale of
        // 1.3 it is (int)(1.3 * 94) = 122 pixels.
        fullLayout.findViewById(R.id.tool_size_display_layout)
                .setMinimumWidth((int) (fontScale * (47 * MainActivity.density)));
    }

    private void createTracePopUp() {
        tracingManager = new TracingManager();
    }

    // index -1 removes all reference images
    final void deleteThisRefImage(int index) {
        // The native engine is updated first, and the Java list and canvas change only if it
        // reports success, which keeps their indices aligned. updateRefsPopUp runs on both success
        // and failure.
        if (!DeleteRefImage(index)) {
            Logger.log("Could not remove reference image # " + index);
        } else {
            if (index == -1) {
                refsCanvas.removeAllRefs();
                // Passing the list to its own removeAll empties it.
                refsCollection.removeAll(refsCollection);
                refsCanvas.invalidate();
                refPopUp.invalidate();
            } else {
                // Because index is an int, this calls remove(int), which drops the entry at that
                // position rather than searching for an equal object.
                refsCollection.remove(index);
                refsCanvas.removeRef(index);
                refsCanvas.invalidate();
                refPopUp.invalidate();
            }
            // Closes the reference popup once the last reference is gone, but only while that
            // popup is the one open.
            if (refsCanvas.getRefCount() == 0 && currentlyOpenPopUpId == R.id.ic_refs) {
                closePopUp(false);
            }
        }
        updateRefsPopUp();
    }
}
