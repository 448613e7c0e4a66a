package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnTouchListener, View.OnClickListener, MainViewListener {
	
	protected LinearLayout canvasImageContainer;
	protected LinearLayout refsCanvasContainer;
	protected RefsCanvas refsCanvas;
	protected FrameLayout fullLayout;
	protected static List<RefData> refsCollection = new ArrayList<>();
	private ImageView colourSamplePreview;
	protected ImageEngine mActivityCallback;
	protected Bitmap mBitmap;
	ImageView canvasShadow;
	NinePatchDrawable canvasShadowNPD;
	private TextView tv_progress;
	private String zoomString = (String) getResources().getString(R.string.zoom);
	
	private SeekBar pb_progressBar;
	private ListView refsList;
	Matrix canvasMatrix = new Matrix();

	private FirstLoadTask firstLoadTask = new FirstLoadTask(); 

	protected ColourPod colourPod;
	protected ToolPod toolPod;
	
	public int currentAction = 0;
	public Context mContext;

	int mScreenWidthResize = -1;
	int mScreenHeightResize = -1;
	
	String newPresetTmpName;

	boolean dontProcessTouches;
	
	private Bitmap mytoolPreviewBitmap;
	Bitmap shadowBitmap;
	
	Paint xferPaint;
	Animation.AnimationListener refFadeListener;
	
	PresetManager presetManager;
	SettingsManager settingsManager;
	
	protected ImageView selectedToolImage;
	protected ImageView canvasImage;
	protected ImageView brushProxyImage;
	
	protected final int[] blendModesMapping;

	void enableAllUI(boolean enable) {
		// This is a no-op until the layout and both pods exist.
		if (fullLayout == null || colourPod == null || toolPod ==  null) {
			return;
		}
		fullLayout.findViewById(R.id.top_bar_disabler).setVisibility(enable? View.GONE : View.VISIBLE);
		if (enable && fullLayout.findViewById(R.id.top_bar_overlay) != null) {
			fullLayout.findViewById(R.id.top_bar_overlay).setVisibility(View.GONE);
		}
		colourPod.setEnabled(enable);
		toolPod.setEnabled(enable);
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
		// INVISIBLE keeps the slider's space so the pod layout does not shift.
		if (MainActivity.smallScreen) {
			((CustomSeekBar) toolPod.findViewById(R.id.tool_size_slider)).setVisibility(enable? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public void ensureCurrentLayerIsVisible() {
		mActivityCallback.applyParam(3001000291L, 1.f, mActivityCallback.getParam(2L));
	}

	void ensurePaintingHasName() {
		// Names that are empty or whitespace-only both count as missing.
		if (AppGlobals.getCurrentFileName().trim().equalsIgnoreCase("")) {
			forceNewUniquePaintingName();
		}
	}

	void fadeRefs(boolean fadeOut) {
		if (refsCanvas == null) {
			return;
		}
		final Animation animation = AnimationUtils.loadAnimation(mContext, fadeOut ? R.anim.fast_fade_out : R.anim.fast_fade_in);
		// Fill-after keeps the final alpha once the fade ends. The listener is attached only for
		// fade-in.
		animation.setFillAfter(true);
		if (fadeOut) {
			refsCanvas.setFadingOut(true);
		} else {
			refsCanvas.setFadingOut(false);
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
	 * Scans from the end, so with duplicates the last matching index wins. With no match the index
	 * falls to -1 and the clamp returns 0. Example: mapping {0,3,5} gives 2 for 5 and 0 for 7. An
	 * empty mapping also yields 0.
	 */
	protected int findBlendMode(long i) {
		int blendModeIndex = blendModesMapping.length - 1;
		while (blendModeIndex >= 0 && blendModesMapping[blendModeIndex] != i) {
			blendModeIndex--;
		}
		return Math.max(0, Math.min(blendModesMapping.length - 1, blendModeIndex));
	}

	public void finishCreatingNewPreset() {
		// 0 is the idle value restored after preset creation.
		currentAction = 0;
		fadeRefs(false);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(View.GONE);
		newPresetTmpName = "";
		dontProcessTouches = false;
	}

	protected void finishImportPhotoToPainting() {
		
		resetPainting();
		updateUIElements();

		// Refs are cleared on the old canvas before it is replaced. The container then holds only
		// the new canvas.
		refsCanvas.clearRefs();
		refsCanvas = new RefsCanvas(mContext, this);
		// The empty listener still makes the canvas clickable.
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
		// The first-save flag is cleared because the imported photo is a new painting.
		editor.putBoolean("FIRST_TIME_SAVE_DONE", false);
		editor.commit();
	}

	/**
	 * The container and canvas are created lazily, so a ref can be imported before the refs view
	 * exists. The position sent to the callback is a fraction of the display size. The scale is
	 * clamped to the TransformableItem limits.
	 */
	public void finishImportingRefImage(Bitmap importedBitmap) {
		if (refsCanvasContainer == null) {
			refsCanvasContainer = (LinearLayout) fullLayout.findViewById(R.id.refsContainer);
		}
		if (refsCanvas == null) {
			refsCanvas = new RefsCanvas(mContext, this);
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
			float initScale = Math.max(TransformableItem.minScale, Math.min(TransformableItem.maxScale,refinfo[5]));
			RefData ref = new RefData(importedBitmap, 1, (int)refinfo[3], (int)refinfo[4], initScale, refinfo[2], refsCanvas.getRefCount());
			// getRefCount() is read before addRef, so the new ref's zero-based index equals the
			// old count.
			mActivityCallback.onRefAdded(refsCanvas.getRefCount(), refinfo[3]/displayWidth, refinfo[4]/displayHeight, refinfo[2], (int)(importedBitmap.getWidth()*initScale), (int)(importedBitmap.getHeight()*initScale));
			// Inserting at size() appends to the end.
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
	 * Returns degrees in (0, 360], measured clockwise from +x on a y-down screen. Point 1 straight
	 * below point 2 gives 90, straight above gives 270, and straight right gives 360, never 0.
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
	
	private Bitmap tmpBitmap;
	
	public Bitmap getBitmapForByteArray(byte[] bytes, boolean initShaders)
	{
		// With null input, a fresh blank 100x100 bitmap is returned without touching tmpBitmap. A
		// decoded result is kept in tmpBitmap so the next getBitmapForSize recycles it.
		if (bytes == null) {
			return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		tmpBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (tmpBitmap == null) {
			AppGlobals.logDebug("bitmap == null");
		}
		AppGlobals.logMessage("config: " + tmpBitmap.getConfig().toString() + ", w/h: " + tmpBitmap.getWidth() + "/" + tmpBitmap.getHeight());
		return tmpBitmap;
	}

	/**
	 * The previous tmpBitmap is recycled first, so a bitmap returned by an earlier getBitmapFor*
	 * call becomes unusable after this call. Sizes are clamped to at least 1 because createBitmap
	 * rejects 0. On OutOfMemoryError this returns null.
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
	 * Once a layout pass has stored a size, it overrides the display. That size is in dp, so it is
	 * scaled back to pixels and truncated. Example: 411 dp at density 2.625 gives 1078 px.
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
			dim.x = (int) (mScreenWidthResize*MainActivity.density);
			dim.y = (int) (mScreenHeightResize*MainActivity.density);
		}
		return dim;
	}

	/**
	 * The local names are swapped: w holds the display height and h the width. The switch undoes
	 * the screen rotation given in degrees (sortMode), so touches map into the unrotated frame.
	 * 180 mirrors both axes.
	 */
	PointF getGlobalCoords(float x, float y, boolean m0) {
		Point size = getDisplaySize();
		int w = size.y;
		int h = size.x;
		
		switch (AppGlobals.sortMode) {
		case 90:
		case -270:
			float diff = Math.abs(w - w) / 2; 
			float temp = y + diff;
			y = (h - x) + diff;
			x = temp;
			break;
		case -90:
		case 270:
			diff = Math.abs(w - w) / 2;
			temp = x - diff;
			x = (w - y) - diff;
			y = temp;
			break;
		case 180:
		case -180:
			x = h - x;
			y = w - y;
			break;
		}
		
		if (m0) {
			Matrix mProjectToolOut;
			Matrix mProjectScreen;
			
			
			mProjectToolOut = new Matrix();
			mProjectScreen = new Matrix(canvasMatrix);

			// The copy of canvasMatrix is inverted, so the field keeps mapping canvas to screen.
			// With m0 set, the point is taken back into canvas space and truncated to whole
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

	protected void handleNewIntent(final String imageFilePath) {
		if (!isProjectDirty()) {
			mActivityCallback.openPaintingPath(imageFilePath);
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

			// The dialog is shown only when the engine is not busy; otherwise the intent is
			// dropped. Choosing item 0 saves before opening.
			if (mActivityCallback != null && !mActivityCallback.isBusy()) {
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
					// The preview is moved off-screen rather than hidden. The move is posted so
					// this can be called from any thread.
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

	void hideSavePromptNow() {
		if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
			fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(GONE);
			
			SharedPreferences.Editor editor = AppGlobals.prefs.edit();
			// 1000 * 60 * 10 = 600000 ms, i.e. ten minutes.
			editor.putInt("SAVE_PROMPT_TIME", 1000 * 60 * 10);
			editor.commit();
		}
	}

	public void init(Context context) {
		// Uses mContext, not the parameter, so mContext must be set before init runs.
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

				// Converts the pixel bounds to dp. The tool pod is toggled only when the
				// small-screen state actually flips. The callback fires only when the dp size
				// changes, so repeated layouts of the same size do nothing.
				int layoutScreenWidth = (int) ((right - left) / MainActivity.density);
				int layoutScreenHeight = (int) ((bottom - top) / MainActivity.density);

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
				int statusBarHeight = mActivityCallback.getStatusBarHeight();
				// The status bar height is subtracted only when it lies between 15 and 40 dp. At
				// density 3 that is 46 to 119 px; values outside that range are ignored.
				if(statusBarHeight > (MainActivity.density*15) && statusBarHeight < (MainActivity.density*40)){
					displaySize.y -= statusBarHeight;
				}
			}
			
			// mBitmap and shadowBitmap always share the display size. An OutOfMemoryError is
			// retried once after a GC, and a second failure propagates. Any other Error leaves
			// both bitmaps null.
			mBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ex) {
			System.gc();
			mBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
		} catch (Error er) {
			
		}
		if (mBitmap == null) {
			AppGlobals.logDebug("mBitmap is null!!!!!!!!!!!!");
			if (mActivityCallback != null) {
				mActivityCallback.showError("Something went wrong. Please try again.");
				mActivityCallback.finishWithError();
			}
		}
		mBitmap.eraseColor(Color.WHITE);

		// This lookup needs settingsManager, which must be set by this point.
		brushProxyImage = (ImageView) settingsManager.settingsView.findViewById(R.id.tool_settings_preview);
		
		mytoolPreviewBitmap = Bitmap.createBitmap((int) (getResources().getDimension(R.dimen.tool_settings_preview_width) / MainActivity.density), (int) (getResources().getDimension(R.dimen.tool_settings_preview_height) / MainActivity.density), Bitmap.Config.ARGB_8888);
		mytoolPreviewBitmap.eraseColor(Color.WHITE);
		
		xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setColor(Color.BLACK);
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		zoomString = (String) getResources().getString(R.string.zoom);
		
		TextView tv = (TextView) fullLayout.findViewById(R.id.splash_version);
		if (tv != null) {
			String versionString = MainActivity.versionName;
			// Keeps only major.minor. "3.1.24" shows "v3.1", while "3.1" and "3" are shown
			// unchanged.
			int firstDot = versionString.indexOf(".");
			int secondDot = versionString.indexOf(".", firstDot + 1);
			if (secondDot != -1 && secondDot > firstDot) {
				versionString = versionString.substring(0, secondDot);
			}
			tv.setText("v" + versionString);
		}
	}

	public void init1(Context mContext, Uri fileUri) {
		init(mContext);

		MainActivity.loadTimingLog += ("\ninit [create ui layout]: " +  (new Date().getTime() - MainActivity.lastTimingMark));
		MainActivity.lastTimingMark = new Date().getTime();

		tv_progress = (TextView) fullLayout.findViewById(R.id.progressText);
		pb_progressBar = (SeekBar) fullLayout.findViewById(R.id.loadingProgressBar);

		// The loading bar consumes every touch so the user cannot drag it.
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
	
	public boolean init2(Context context) {
		try {
			// getRotation gives quarter turns 0..3. Orientation mode 1 shifts by one quarter and
			// wraps, so 3 becomes 0.
			int rotation = AppGlobals.display.getRotation();
			if (mActivityCallback.getOrientationMode() == 1) {
				rotation++;
				if (rotation > 3) {
					rotation = 0;
				}
			}

			// Returns false both when native setup reports failure and when an Error such as a
			// link failure is thrown.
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
					MainActivity.density,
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

	enum PostSaveAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY, QUITAPPANDSAVE, QUITAPPNOSAVE;
	}
}
