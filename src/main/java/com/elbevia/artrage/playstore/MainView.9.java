/*
 * Acts as the main painting screen. It is a RelativeLayout that keeps the canvas zoom and pan in a
 * Matrix, opens and places pop-up panels over the tool pods, and builds option dialogs for
 * swatches, layers, presets and references. It also shows tool size, progress, busy and
 * colour-sample feedback. Much of the UI work is deferred, either by posting Runnable objects to
 * the view's message queue or by scheduling TimerTask objects, each of which is given this view.
 * currentTask decides which loading or saving task receives progress, and initiated gates both
 * pop-ups and progress routing. Settings such as touch calibration, per-tool presets and the
 * current save file go through the SharedPreferences reached by Logger.prefs.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {

	public Context mContext;

	/**
	 * Mirrors canvasMatrix: after each zoom or pan these are read back from the matrix, and the
	 * scale is kept between 0.2 and 8.
	 */
	float currentScale = 1;
	float currentXOffset = 0, currentYOffset = 0;
	Matrix canvasMatrix = new Matrix();

	protected boolean initiated;

	/**
	 * showProgress sends progress to one of these three tasks by currentTask: 1 goes to this one,
	 * 2 to closeGalleryTask and 5 to firstLoadTask, while -1 and 4 go nowhere.
	 */
	SaveAndOpenGalleryTask saveAndOpenGalleryTask = new SaveAndOpenGalleryTask(
			this);
	private CloseGalleryTask closeGalleryTask = new CloseGalleryTask(this);
	private FirstLoadTask firstLoadTask = new FirstLoadTask(this);
	int currentTask = -1;
	protected String currentPaintingName = "";

	/**
	 * stopStroke acts only when this is 2, and sets it back to 0.
	 */
	public int currentAction = 0;
	/**
	 * Static, so every MainView shares one buffer; each entry is a float array of at least six
	 * values, since stopStroke reads indices 1 to 5.
	 */
	static List inputBuffer = new ArrayList();

	/**
	 * Resolved once at construction and placed above the percentage in the zoom label.
	 */
	private String zoomString = getResources().getString(R.string.zoom);

	/**
	 * Also forms the per-tool preset key, for example PRESET_PREF_4900 for the starting value.
	 */
	protected int mLastToolId = 4900;

	protected ProgressDialog progressDialog;
	/**
	 * Filled by readTouchPressureCalibration from the stored calibration.
	 */
	boolean useTouchPressure = false;
	float touchPressureOffset = 0;
	float touchPressureAmplitude = 1;
	int touchPressureMode = -1;

	/**
	 * While this is true, showGeneralWarning posts nothing, so a burst of failures yields a single
	 * message.
	 */
	boolean currentlyShowingWarning = false;
	/**
	 * Only the latest delayed-busy timer is kept, because showBusyDelayed cancels the previous one
	 * before replacing it.
	 */
	private Timer busyTimerDelayed;
	boolean cancelBusyTimer;

	protected FrameLayout fullLayout;
	LinearLayout colourPopUp;
	FrameLayout popup_container;
	LinearLayout popup_container_wrap;
	LinearLayout popup_body;
	/**
	 * Rotation in degrees; setCanvasZoomAndPos remaps drag distances by it.
	 */
	protected int currentRotationOffset = 0;
	/**
	 * Set when showPopUp accepts a request; further requests are dropped until it is cleared
	 * again.
	 */
	boolean processingPopUp;
	boolean alreadyShowingChoice;

	/**
	 * Id of the pod button whose panel is open. A tap on the same id closes the panel, and
	 * repositionPopUp looks the button up by it.
	 */
	int currentlyOpenPopUpId;

	/**
	 * Used together by setColourPreview: the mask is drawn with xferPaint over a colour fill, then
	 * the background is drawn on top.
	 */
	Paint xferPaint;
	Bitmap samplingAlphaMask;
	Bitmap samplingBackground;

	protected ToolPod toolPod;
	/**
	 * Chooses top or bottom placement of the pods, along with the pop-up gravity, margins and
	 * opening animation.
	 */
	public boolean podLayoutOnTop;

	TracingManager tracingManager;
	SettingsManager settingsManager;
	/**
	 * Static, so it is shared by every MainView.
	 */
	static SwatchAdapter swatchAdapter;
	protected RefsCanvas refsCanvas;
	PresetManager presetManager = new PresetManager();
	PresetAdapter presetAdapter;
	LayersManager layersManager;

	Animation.AnimationListener openPopUpListener;

	ImageView colourSamplePreview;

	void promptToSaveThenBuyArtRage() {
	}
	
	/**
	 * useTouchPressure is cleared first, so pressure stays off unless calibration is done and
	 * enabled. Offset, amplitude and mode are read only in that case; otherwise their earlier
	 * values are left as they were.
	 */
	void readTouchPressureCalibration() {
		useTouchPressure = false;
		if (Logger.prefs.getBoolean("TOUCH_CALIBRATION_DONE", false)) {
			useTouchPressure = Logger.prefs.getBoolean("USE_TOUCH_PRESSURE",
					false);
			if (useTouchPressure) {
				touchPressureOffset = Logger.prefs.getFloat(
						"TOUCH_CALIBRATION_OFFSET", 0);
				touchPressureAmplitude = Logger.prefs.getFloat(
						"TOUCH_CALIBRATION_AMPLITUDE", 0);
				touchPressureMode = Logger.prefs
						.getInt("TOUCH_CALIBRATION_TYPE", -1);
			}
		}
	}

	/**
	 * Posting defers the work to the view's UI thread, so this may be called from another thread.
	 */
	public void reassignBitmap() {
		post(new ReassignBitmapRunnable(this));
	}

	/**
	 * Does nothing until layersManager has been set.
	 */
	public void redrawLayers() {
		if (layersManager != null) {
			layersManager.redraw(true);
		}
	}

	/**
	 * Clears the current tool's preset in both the stored preferences and the static map so the
	 * two agree. It stores an empty string rather than removing the key, and commit writes
	 * synchronously.
	 */
	public void removeActivePreset() {
		SharedPreferences.Editor editor = Logger.prefs.edit();
		editor.putString("PRESET_PREF_" + mLastToolId, "");
		editor.commit();
		PresetManager.presetMap.put(mLastToolId, "");
		if (presetAdapter != null) {
			presetAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lays out the open panel at once, then again 500 ms later through RepositionPopUpRunnable,
	 * using the id kept in currentlyOpenPopUpId.
	 */
	protected void repositionPopUp() {
		View popUpButton = fullLayout.findViewById(currentlyOpenPopUpId);
		showPopUp1(popUpButton);
		postDelayed(new RepositionPopUpRunnable(this, popUpButton), 500);
	}

	void resetCanvasSizeAndPos() {
		post(new ResetCanvasRunnable(this));
	}

	/**
	 * Runs only when GetBackboneDataFlag(5) is set. currentTask 4 has no branch in showProgress,
	 * so this save routes no progress; the saving overlay is shown before the save is posted.
	 */
	public void savePaintingWithoutTask() {
		if (GetBackboneDataFlag(5, false)) {
			currentTask = 4;
			fullLayout.findViewById(R.id.is_saving_layout).setVisibility(
					View.VISIBLE);
			post(new SavePaintingRunnable(this));
		}
	}

	public void saveTracePosAndOffset(float trace_x_offset,
			float trace_y_offset, float trace_scale) {
		// Removes fullLayout's child at index 2, so this relies on the child order of fullLayout.
		fullLayout.removeViewAt(2);
		enableAllUI(true);
		// The offsets are truncated toward zero, so 12.7 becomes 12.
		ManualScaleTraceImage(trace_scale, (int) trace_x_offset,
				(int) trace_y_offset);
		SetBackboneDataFloat(3001000168L, 0.0f);
		// Reapplies the stored LOCK_ROTATION preference.
		mActivityCallback.applyOrientationLock(Logger.prefs.getBoolean(
				"LOCK_ROTATION", false), false, true);
	}

	public void selectLayer(View eye_button) {
		layersManager.onLayerSelected(eye_button);
	}

	protected ActivityCallback mActivityCallback;

	public void setActivityCallback(ActivityCallback activityCallBack) {
		mActivityCallback = activityCallBack;
	}

	/**
	 * The scale factor is clamped so the resulting scale stays within 0.2 to 8. At scale 4 a
	 * factor of 3 would give 12, so the factor becomes 2 and the scale lands on 8; at scale 0.5 a
	 * factor of 0.25 becomes 0.4, giving 0.2.
	 */
	protected void setCanvasZoomAndPos(float distanceX, float distanceY,
			float centreX, float centreY, float scaleFactor) {
		float[] values = new float[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		if ((currentScale * scaleFactor > 8)) {
			scaleFactor = 8f / currentScale;
		} else if (currentScale * scaleFactor < 0.2) {
			scaleFactor = 0.2f / currentScale;
		}

		float temp;
		// Combined with the swapped arguments of the first postTranslate, a drag of (10, 5) pans
		// by (10, 5) at 0 degrees or any unlisted angle, (5, -10) at 90, (-5, 10) at 270 and (-10,
		// -5) at 180.
		switch (currentRotationOffset) {
		default:
			temp = distanceX;
			distanceX = distanceY;
			distanceY = temp;
			break;
		case 90:
		case -270:
			distanceX = -distanceX;
			break;
		case 270:
		case -90:
			distanceY = -distanceY;
			break;
		case 180:
		case -180:
			distanceX = -distanceX;
			distanceY = -distanceY;
			temp = distanceX;
			distanceX = distanceY;
			distanceY = temp;
			break;
		}

		// The pinch centre is converted to canvas coordinates and truncated to whole pixels. The
		// pan is applied first, then the scale about that centre, by moving it to the origin,
		// scaling and moving it back.
		PointF globalCentre = getGlobalCoords(centreX, centreY, false);
		float setFX = ((int) globalCentre.x);
		float setFY = ((int) globalCentre.y);
		canvasMatrix.postTranslate(distanceY, distanceX);
		canvasMatrix.postTranslate(-setFX, -setFY);
		canvasMatrix.postScale(scaleFactor, scaleFactor);
		canvasMatrix.postTranslate(setFX, setFY);
		applyImageMatrixAndShadow();
		// getValues fills all nine entries: index 2 and 5 are the x and y translation and index 0
		// is the x scale.
		canvasMatrix.getValues(values);
		currentXOffset = values[2];
		currentYOffset = values[5];
		currentScale = values[0];
		// The label shows the truncated percentage, so scale 1.257 shows 125 %.
		fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
		((TextView) fullLayout.findViewById(R.id.zoomText))
				.setText(zoomString + "\n" + (int) (currentScale * 100) + " %");
	}

	/**
	 * Centres the preview horizontally on x and puts its bottom edge 10 dp below y. Each call
	 * creates new output and overlay bitmaps the size of the mask. The overlay is filled with the
	 * sampled colour, then the mask is drawn through xferPaint, and the background is drawn last.
	 */
	protected void setColourPreview(int x, int y, int colour, boolean useTempLayer){
		if (colourSamplePreview != null && samplingAlphaMask != null && samplingAlphaMask != null) {
			colourSamplePreview.setX(x - colourSamplePreview.getWidth() / 2);
			colourSamplePreview.setY(y - colourSamplePreview.getHeight() + 10 * MainActivity.density);
			Bitmap outputBitmap = Bitmap.createBitmap(samplingAlphaMask.getWidth(), samplingAlphaMask.getHeight(), Bitmap.Config.ARGB_8888);
			Bitmap overlayBitmap = Bitmap.createBitmap(samplingAlphaMask.getWidth(), samplingAlphaMask.getHeight(), Bitmap.Config.ARGB_8888);
			overlayBitmap.eraseColor(colour);
			Canvas canvas = new Canvas(outputBitmap);
			canvas.drawBitmap(overlayBitmap, 0, 0,  null);
			canvas.drawBitmap(samplingAlphaMask, 0, 0,  xferPaint);
			canvas.drawBitmap(samplingBackground, 0, 0,  null);
			colourSamplePreview.setImageBitmap(outputBitmap);
		}
	};


	/**
	 * Appends .ptg to a non-empty name of at most four characters, or to a longer name without a
	 * .ptg ending in any letter case. So cat becomes cat.ptg, Sky.PTG is kept, and an empty name
	 * stays empty.
	 */
	public void setCurrentPaintingName(String name) {
		if ((name.compareTo("") != 0 && name.length() <= 4)
				|| (name.length() > 4 &&  name
						.substring(name.length() - 4, name.length())
						.compareToIgnoreCase(".ptg") != 0)) {
			name = name + ".ptg";
		}
		currentPaintingName = name;
		// Also passes the final name to MainActivity's static setter.
		MainActivity.setCurrentPaintingName(name);
	}

	/**
	 * Stored synchronously with commit under CURRENT_SAVE_FILE.
	 */
	public void setCurrentSaveFile(String fileName){
		SharedPreferences.Editor editor = Logger.prefs.edit();
		editor.putString("CURRENT_SAVE_FILE", fileName);
		editor.commit();
	}
	
	/**
	 * Acts only while the layers panel is open or when show is set. Screen coordinates become
	 * view-local ones truncated to int, and the drawing is posted so it runs on the UI thread.
	 */
	void setSamplePreview(int colour, int CentreX, int Ypos,
			final int useTempLayer, boolean show) {
		if (layersManager.isOpen() || show) {
			PointF localCoords = getLocalCoords(CentreX, Ypos);
			final int localCentreX = (int) localCoords.x;
			final int localCenterY = (int) localCoords.y;
			post(new SamplePreviewRunnable(this, useTempLayer, localCentreX, localCenterY, colour));
		}
	}

	/**
	 * Entering or leaving selection mode swaps the normal swatch buttons for the selection bar and
	 * disables its OK button. The selection is replaced with an empty list only when asked, and
	 * nothing changes without an adapter.
	 */
	void setSwatchSelectionMode(boolean selectionMode, boolean bClearSwatchSelection) {
		if (swatchAdapter != null) {
			if (bClearSwatchSelection) {
				swatchAdapter.selectedSwatches = new ArrayList<Integer>();
			}
			swatchAdapter.selectionMode = selectionMode;
			colourPopUp.findViewById(R.id.swatch_buttons).setVisibility(
					selectionMode ? View.GONE : View.VISIBLE);
			colourPopUp.findViewById(R.id.swatch_selection_mode).setVisibility(
					selectionMode ? View.VISIBLE : View.GONE);
			colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);
			swatchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tools 4921 and 4909 show ... without the percent display, instead of a number.
	 */
	protected void setToolSize(int size, boolean updateSeekBar, boolean userSet) {
		if (mLastToolId == 4921
				|| mLastToolId == 4909) {
			((TextView) fullLayout.findViewById(R.id.tool_size_display))
					.setText("...");
			fullLayout.findViewById(R.id.tool_size_percent_display)
					.setVisibility(View.GONE);
		} else {
			((TextView) fullLayout.findViewById(R.id.tool_size_display))
					.setText(size + "");
			fullLayout.findViewById(R.id.tool_size_percent_display)
					.setVisibility(View.VISIBLE);
		}
		// Only changes the user made are persisted.
		if (userSet) {
			settingsManager.saveToolSize(size);
		}
		// The slider, which is the first child of tool_size_slider_layout in the tool pod, is
		// synced only on small screens and only when the caller asks.
		if (MainActivity.isSmallScreen && updateSeekBar) {
			((CustomSeekBar) ((LinearLayout) toolPod
					.findViewById(R.id.tool_size_slider_layout)).getChildAt(0))
					.setProgress(size);
		}
	}

	/**
	 * When a tenth of the display height is under 42 dp, the size display gets enough weight to
	 * make up 42 dp. With density 2 and height 800, 80 < 84, so the weight is 84 / 80 = 1.05;
	 * otherwise the weight is 1. The comparison uses integer division of the height.
	 */
	public void setToolSizeTextSize() {
		int height = getDisplaySize().y;
		if (height / 10 < 42 * MainActivity.density) {
			float weightRequired = (42 * MainActivity.density) / (height / 10f);
			fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(
					new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,
								 weightRequired));
		} else {
			fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(
					new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,
								 1));
		}
	}

	/**
	 * Moves the pod bar to the top or bottom and adjusts the paddings to match. The bottom
	 * container is padded by one pod button width when the pods are at the bottom, and the tool
	 * pod and pop-up container get top padding when the pods are on top. Any open pop-up is
	 * closed, since its placement depends on this.
	 */
	protected void setTopBarPosition() {
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(podLayoutOnTop ? RelativeLayout.ALIGN_PARENT_TOP
				: RelativeLayout.ALIGN_PARENT_BOTTOM);
		fullLayout.findViewById(R.id.top_pods).setLayoutParams(rlp);
		fullLayout.findViewById(R.id.bottom_pods_container).setPadding(
				0,
				0,
				0,
				podLayoutOnTop ? 0 : (int) getResources().getDimension(
						R.dimen.pods_button_width));
		toolPod.setPaddingTop(podLayoutOnTop ? (int) getResources().getDimension(
				R.dimen.pods_button_width) : 0);
		popup_container.setPadding(0, podLayoutOnTop ? (int) getResources()
				.getDimension(R.dimen.popup_margin) : 0, 0, 0);
		closePopUp(true);
	}

	public void showBusy(long glow_duration) {
		post(new ShowBusyRunnable(this, glow_duration));
	}

	/**
	 * size is the delay in milliseconds given to Timer.schedule. The Handler binds to the calling
	 * thread's Looper, so this must run on a thread that has one; the Handler is then passed to
	 * the task.
	 */
	void showBusyDelayed(int size) {
		cancelBusyTimer = false;
		final Handler handler = new Handler();
		if (busyTimerDelayed != null) {
			busyTimerDelayed.cancel();
		}
		busyTimerDelayed = new Timer();
		BusyDelayTask busyDelayedNew = new BusyDelayTask(this,
				handler);
		busyTimerDelayed.schedule(busyDelayedNew, size);
	}

	
	/**
	 * The components are cast to int and packed with Color.rgb. Passing show as false means the
	 * preview appears only while the layers panel is open.
	 */
	public void showColourSampler(long rgb_r, long rgb_g, long rgb_b,
			long screen_pos_x, long screen_pos_y) {
		setSamplePreview(
				Color.rgb((int) rgb_r, (int) rgb_g, (int) rgb_b),
				(int) screen_pos_x, (int) screen_pos_y,
				2, false);
	}

	/**
	 * The flag blocks repeats, and WarningResetTask is scheduled 5 seconds later with this view;
	 * any Error thrown here is swallowed.
	 */
	public void showGeneralWarning() {
		try {
			if (!currentlyShowingWarning) {
				currentlyShowingWarning = true;
				MainActivity
						.postMessage("We are sorry about that, the app probably needs a reset. Please save your work and restart.");
				new Timer().schedule(new WarningResetTask(
						this), 5000);
			}
		} catch (Error err) {
		}

	}

	/**
	 * Builds a dialog chosen by the button's id; ids not listed here do nothing.
	 */
	public void showListOfOptions(View button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		switch (button.getId()) {
		case R.id.swatch_settings_button:
			// Skipped entirely when there are no swatches. A stored sort value s of 0 or more puts
			// index s - 1 in the adapter's index list, so 3 gives 2.
			if (swatchAdapter.swatches.size() > 0) {
				builder.setTitle(R.string.swatch_options);
				ListView mListView = new ListView(mContext);
				List arrayList = new ArrayList();
				int sort = Logger.prefs.getInt("GLOBAL_SWATCHES_SORT", -1);
				if (sort > -1) {
					arrayList.add(sort - 1);
				}
				mListView.setAdapter(new ColourOptionsAdapter(mContext,
						android.R.layout.simple_list_item_1,
						getResources().getStringArray(
								R.array.swatch_options_array), null, arrayList,
						null));
				builder.setView(mListView);
				builder.setNegativeButton(R.string.cancel, null);
				final AlertDialog dialog = builder.create();
				mListView
						.setOnItemClickListener(new SwatchOptionClickListener(
								this, dialog));

				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
			break;
		case R.id.layers_settings_button:
			builder.setTitle(R.string.layer_options);
			ListView mListView = new ListView(mContext);
			List disabledList = new ArrayList();
			// Indices 5 to 8 are disabled based on backbone values, and 7 can be added twice when
			// both of the first two checks hold. Index 10 goes into the second list when flag 7 is
			// set, which defaults to true.
			if (GetBackboneDataInt(1) <= 1) {
				disabledList.add(7);
				disabledList.add(8);
			}
			if (GetBackboneDataInt(2) == 0) {
				disabledList.add(7);
			}
			if (!GetBackboneDataFlag(9, false)) {
				disabledList.add(6);
			}
			if (!GetBackboneDataFlag(8, false)) {
				disabledList.add(5);
			}
			List arrayList = new ArrayList();
			if (GetBackboneDataFlag(7, true)) {
				arrayList.add(10);
			}
			mListView.setPadding(
					(int) (getResources().getDimension(R.dimen.normal_padding) * 1.5),
					0,
					(int) (getResources().getDimension(R.dimen.normal_padding) * 1.5),
					0);

			String[] choices = getResources().getStringArray(
					R.array.layer_options_array);
			// The last entry is replaced with the blend title followed by the current blend mode
			// name, looked up through findBlendMode.
			choices[choices.length - 1] = getResources().getString(
					R.string.blend_title)
					+ " "
					+ getResources().getStringArray(R.array.blendmodes)[findBlendMode(GetBackboneDataInt(5))];
			mListView.setAdapter(new ColourOptionsAdapter(mContext,
					android.R.layout.simple_list_item_1, choices, disabledList,
					arrayList, null));
			builder.setView(mListView);
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			mListView.setOnItemClickListener(new LayerOptionClickListener(
					this, dialog));

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		case R.id.trace_settings:
			tracingManager.showSettings();
			break;
		case R.id.refs_settings_button:
			builder.setTitle(R.string.refs_options);
			// Uses plain items with RefsOptionClickListener instead of a custom list.
			builder.setItems(getResources()
					.getStringArray(R.array.refs_options_array),
					new RefsOptionClickListener(
							this));
			builder.setNegativeButton(R.string.cancel, null);
			dialog = builder.create();

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		case R.id.presets_menu:
			builder.setTitle(R.string.preset_options);
			mListView = new ListView(mContext);
			disabledList = new ArrayList();
			// Entry 1 is disabled when there are no presets.
			if (presetManager.presets.size() < 1) {
				disabledList.add(1);
			}

			mListView.setPadding(
					(int) (getResources().getDimension(R.dimen.normal_padding) * 1.5),
					0,
					(int) (getResources().getDimension(R.dimen.normal_padding) * 1.5),
					0);

			choices = getResources().getStringArray(
					R.array.preset_options_array);
			mListView.setAdapter(new ColourOptionsAdapter(mContext,
					android.R.layout.simple_list_item_1, choices,
					disabledList, null, null));
			builder.setView(mListView);
			builder.setNegativeButton(R.string.cancel, null);
			dialog = builder.create();
			mListView.setOnItemClickListener(new PresetOptionClickListener(
					this, dialog));

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		case R.id.ref_menu:
			builder.setTitle(R.string.refs_options);
			String[] options = getResources().getStringArray(
					R.array.single_ref_options_array);
			// The reference index comes from the button's tag, and a non-numeric tag leaves -1,
			// which skips the hidden check. For a hidden reference the second option reads as show
			// instead.
			int ref_index = -1;
			try {
				ref_index = Integer.parseInt(button.getTag().toString());
			} catch (NumberFormatException nfe) {
			}
			if (ref_index >= 0 && refsCanvas.isRefHidden(ref_index)) {
				options[1] = getResources().getString(R.string.show_ref);
			}
			
			builder.setItems(options, new RefMenuClickListener(this, button));
			dialog = builder.create();

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		}
	}

	public void showMemoryWarning() {
		post(new MemoryWarningRunnable(this));
	}

	void showNewRefTraceChoice(final View button) {
		if (!alreadyShowingChoice) {
			// Guards against a quick double click opening two dialogs
			alreadyShowingChoice = true;
			// ChoiceResetTask runs one second later with this view.
			new Timer().schedule(new ChoiceResetTask(
					this), 1000);
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
			// The title depends on the button: import painting, a tag of ref, or otherwise a new
			// trace. Both dialog buttons pass the original button on.
			if (button.getId() == R.id.import_painting) {
				builderSingle.setTitle(R.string.import_image);
			} else if (button.getTag() != null
					&& button.getTag().toString().compareTo("ref") == 0) {
				builderSingle.setTitle(R.string.new_reference);
			} else {
				builderSingle.setTitle(R.string.new_trace);
			}
			builderSingle.setPositiveButton(R.string.import_image,
					new ImportImageClickListener(this, button));
			builderSingle.setNegativeButton(R.string.take_photo,
					new TakePhotoClickListener(this,
							button));

			AlertDialog dialog = builderSingle.create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Ignored until initiated. Tapping the button of the panel that is already open closes it and
	 * clears processingPopUp at once. Any other button has its panel laid out now and finished in
	 * a posted ShowPopUpRunnable.
	 */
	void showPopUp(final View button) {
		if (initiated) {
			if (processingPopUp) {
				// Ignore requests while a pop-up is still being processed
				return;
			}
			processingPopUp = true;
			if (currentlyOpenPopUpId == button.getId()) {
				closePopUp(true);
				processingPopUp = false;
			} else {
				showPopUp1(button);

				post(new ShowPopUpRunnable(this, button));
			}
		}
	}

	/**
	 * Hides the pods and replaces the holder's content with a newly inflated layout, so repeated
	 * calls do not stack. Touches on the picker layout are routed to this view's onTouch.
	 */
	public void showPresetIconPicker() {
		LinearLayout holder = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.new_preset_icon_layout, null);
		fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
		fullLayout.findViewById(R.id.bottom_pods_container)
				.setVisibility(View.GONE);
		((FrameLayout) fullLayout.findViewById(R.id.newPresetIconHolder))
				.removeAllViews();
		((FrameLayout) fullLayout.findViewById(R.id.newPresetIconHolder))
				.addView(holder);
		fullLayout.findViewById(R.id.newPresetIconLayout)
				.setOnTouchListener(this);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Before initiation, only values strictly between 40 and 100 reach firstLoadTask, so 30 and
	 * 100 are dropped and 55 is forwarded. After initiation, currentTask picks the receiver. Task
	 * 1 is only updated when the value is higher than the dialog's current progress, so
	 * progressDialog must exist by then. Any Error thrown is swallowed.
	 */
	public void showProgress(long amount_done, long progress_percent,
			String operation) {
		try {
			if (!initiated) {
				if (progress_percent > 40 && progress_percent < 100) {
					firstLoadTask.updateProgress((int) progress_percent);
				}
			} else {
				switch (currentTask) {
				case 1:
					if (progressDialog.getProgress() < progress_percent) {
						saveAndOpenGalleryTask.updateProgress((int) progress_percent);
					}
					break;
				case 2:
					closeGalleryTask.updateProgress((int) progress_percent);
					break;
				case 5:
					firstLoadTask.updateProgress((int) progress_percent);
					break;
				}
			}
		} catch (Error err){
		}
	}

	/**
	 * Reuses showListOfOptions with a throwaway view: its id selects the reference menu and its
	 * tag carries the index, so 3 becomes tag 3 and is parsed back to 3.
	 */
	public void showRefMenu(int i) {
		View button = new View(mContext);
		button.setTag(i);
		button.setId(R.id.ref_menu);
		showListOfOptions(button);
	}

	public void showWarningIcon(long ticks) {
		post(new WarningIconRunnable(this));
	}

	public void startHeartBeat() {
	}

	/**
	 * Acts only during action 2 with buffered input. The buffer is cut down to one event that
	 * copies values 1 to 5 of the last event with a leading 1, and any entries beyond index 5 are
	 * dropped.
	 */
	void stopStroke() {
		if (currentAction == 2 && inputBuffer.size() >= 1) {
			float[] currentEvent = (float[]) inputBuffer
					.get(inputBuffer.size() - 1);
			inputBuffer.clear();
			inputBuffer.add(new float[] { 1, currentEvent[1], currentEvent[2],
					currentEvent[3], currentEvent[4], currentEvent[5] });
			// A busy glow is shown only for tools that showBusyForTool selects.
			if (showBusyForTool(mLastToolId)) {
				showBusy(0);
			}
			currentAction = 0;
		}
	}

	/**
	 * After the trace image is set, a throwaway view with the trace button's id is passed to
	 * onClick, so the normal trace-button handling runs.
	 */
	protected void onTracePhotoLoaded(Bitmap bitmap) {
		tracingManager.setTraceImage(bitmap);
		View button = new View(mContext);
		button.setId(R.id.ic_trace);
		onClick(button);
	}

	/**
	 * The panel is centred under the button, then clamped between minus normal_padding and the
	 * display width less the panel width. For example, left 300, width 100 and panel 400 give 150,
	 * and on a display 480 wide the upper limit of 80 applies.
	 */
	protected void positionPopup(final View button) {
		int xPos = button.getLeft() + (button.getWidth() / 2)
				- (getPopUpWidthForViewId(button.getId()) / 2);
		xPos = Math.max(-(int) getResources().getDimension(
				R.dimen.normal_padding), Math.min(getDisplaySize().x
				- getPopUpWidthForViewId(button.getId()), xPos));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = podLayoutOnTop ? Gravity.TOP : Gravity.BOTTOM;
		// The bottom margin is 0 with the pods on top, otherwise 3 dp on small screens or 30 dp;
		// small screens also get an 8 dp top margin.
		int bottomMargin = (int) (podLayoutOnTop ? 0
				: MainActivity.isSmallScreen ? 3 * MainActivity.density : 30
						* MainActivity.density);
		lp.setMargins(xPos,
				(int) (MainActivity.isSmallScreen ? 8 * MainActivity.density : 0),
				0, bottomMargin);
		((LinearLayout) fullLayout.findViewById(R.id.popup_container_wrap))
				.setLayoutParams(lp);
		// Small screens with the pods at the bottom show the top cap instead of the body shadow.
		if (MainActivity.isSmallScreen && !podLayoutOnTop) {
			fullLayout.findViewById(R.id.popup_top_cap).setVisibility(
					View.VISIBLE);
			fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(
					View.GONE);
		} else {
			fullLayout.findViewById(R.id.popup_top_cap).setVisibility(
					View.GONE);
			fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(
					View.VISIBLE);
		}
		popup_body.setVisibility(View.VISIBLE);
		popup_container_wrap.setVisibility(View.VISIBLE);
		popup_container.setVisibility(View.VISIBLE);
		// The opening animation matches the pod side and reports to openPopUpListener; it is
		// skipped if loading returns null.
		Animation myFadeOutAnimation = AnimationUtils.loadAnimation(mContext,
				podLayoutOnTop ? R.anim.open_popup_anim_incl_alpha
						: R.anim.open_popup_anim_incl_alpha_bottom);
		if (myFadeOutAnimation != null) {
			myFadeOutAnimation.setAnimationListener(openPopUpListener);
			popup_container_wrap.startAnimation(myFadeOutAnimation);
		}
		// Opening presets refreshes them, and opening layers makes the layers manager visible.
		if (button.getId() == R.id.ic_presets) {
			presetManager.refresh();
		} else if (button.getId() == R.id.ic_layers) {
			layersManager.setVisible(true);
		}
	}

}
