/*
 * MainView is the painting screen's root layout and acts as its input hub. Clicks from toolbar
 * icons, popups and dialogs, and seek-bar releases, are all routed to handlers here by view id,
 * which then call the layers, tracing, reference, swatch and preset helpers or the backbone
 * getters and setters. Most actions run only while the UI is visible, no action is in progress and
 * no background task is set. Queued input events sit in the static inputBuffer until onHeartBeat
 * drains them. The popup lock, reference images and swatch adapter are static, so every instance
 * shares them.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

/**
 * One instance is registered as the click and seek-bar listener for many child views, and each
 * callback tells those views apart with getId().
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	// events waiting to be processed on the heartbeat
	static List inputBuffer = new ArrayList<>();

	/**
	 * onClick does nothing until initiated is set. isUIVisible gates most handlers.
	 * saveOnActivityChange is cleared before leaving for a new painting or the settings screen.
	 */
	protected boolean initiated, isUIVisible = true, saveOnActivityChange = true;

	/**
	 * The layout paints nothing itself and leaves all drawing to its child views.
	 */
	@Override
	protected void onDraw(Canvas c) {
	}

	public Context mContext;
	/**
	 * Held with its .ptg extension. Save As strips the last four characters when they read .ptg
	 * and compares the typed name plus .ptg against this value.
	 */
	protected String currentPaintingName = "";

	/**
	 * processing and pauseProcessingTmp both have to be false for onHeartBeat to drain
	 * inputBuffer.
	 */
	protected boolean processing = false;
	boolean pauseProcessingTmp = false;
	GridView swatchGrid;
	static SwatchAdapter swatchAdapter;

	protected FrameLayout fullLayout;
	protected ToolPod toolPod;
	/**
	 * When set, a click on the tool size display opens no popup, because the tap was already
	 * handled as a touch gesture.
	 */
	private boolean isToolSizeTouchEvent;

	ScrollView menuPopUp;
	/**
	 * Static, so the lock state survives across popups. It is toggled by tapping the popup title,
	 * which also swaps the lock icon.
	 */
	protected static boolean popupLocked = false;
	LayersManager layersManager;
	TracingManager tracingManager;
	protected LinearLayout refPopUp;
	protected RefsCanvas refsCanvas;
	protected static List<RefImage> refsCollection = new ArrayList<RefImage>();

	/**
	 * Used as the key under which the current preset name is stored in
	 * PresetManager.selectedPresetNames.
	 */
	protected int mLastToolId = 4900;
	// callbacks defined in the activity
	protected ActivityCallback mActivityCallback;

	// set by background tasks to prevent a UI button from doing anything
	int currentTask = -1;
	/**
	 * A click or popup action runs only while this is 0 and currentTask is -1.
	 */
	public int currentAction = 0;

	// values that keep track of when the app starts expecting user input
	static boolean waitingForGesture = false;
	/**
	 * Set together with the two timers, and all of them are reset in onSamplingToolChanged.
	 */
	boolean waitingForToolChange;
	Timer startWaitForGestureTimer;
	Timer startWaitForToolChangeTimer;

	@Override
	public void onClick(View v) {
		// Every click first cancels sampling. When the UI is hidden or busy, only the placeholder
		// button responds, and it brings the UI back through toggleUI.
		if (initiated) {
			cancelSampling();
			if (isUIVisible && currentAction == 0 && currentTask == -1) {
				switch (v.getId()) {

				case R.id.trace_settings:
					showListOfOptions(v);
					break;

				case R.id.ic_refs:
					showPopUp(v);
					break;
				case R.id.ic_trace:
					showPopUp(v);
					break;

				case R.id.ic_layers:
					showPopUp(v);
					break;
				case R.id.ic_settings:
					// The preview image is refreshed before the settings popup opens, so the popup
					// shows the current tool.
					updateToolPreviewImage(true);
					showPopUp(v);
					break;
				case R.id.layer_blend_mode_indicator:
					layersManager.onBlendModeIndicatorClick();
					break;

				case R.id.ic_new_painting:
					closePopUp(false);
					// Cleared before the save prompt so that leaving for a new painting does not
					// trigger the automatic save.
					saveOnActivityChange = false;
					promptToSaveThenCreateNewPainging();
					break;
				case R.id.ic_samples:
					setSwatchSelectionMode(false, true);
					showPopUp(v);
					break;

				case R.id.ic_presets:
					Logger.info("open Presets PopUp : "
							+ Logger.prefs.getStringSet("HIDDEN_PRESETS",
									new HashSet<String>()).toString());
					setPresetSeletionMode(false, true);
					// A trailing .mp3 is removed before the name is stored. For example,
					// "Soft.mp3" has length 8, and 8 − 4 keeps "Soft". Names without the suffix
					// are stored unchanged.
					String currentPresetTitle = GetBackboneDataString(1L);
					int indexOfMp3 = currentPresetTitle.endsWith(".mp3") ? 4
							: 0;
					PresetManager.selectedPresetNames.put(mLastToolId, (indexOfMp3 > 0) ? currentPresetTitle
							.substring(0, currentPresetTitle.length()
									- indexOfMp3) : currentPresetTitle);
					showPopUp(v);
					break;

				case R.id.tool_size_display_layout:
					if (!isToolSizeTouchEvent) {
						showToolSizePopUp();
					}
					break;

				case R.id.ic_undo:
				case R.id.ic_undo_basic:
				case R.id.ic_redo:
				case R.id.ic_redo_basic:
					// UndoRedoTask receives true for either undo button and false for either redo
					// button.
					new UndoRedoTask(this)
							.execute(v.getId() == R.id.ic_undo
									|| v.getId() == R.id.ic_undo_basic ? true
									: false);
					break;

				case R.id.ic_system:
					// The save entry is disabled and greyed out when neither the dirty preference
					// nor backbone flag 5L is set. Both branches set the state, because the same
					// menuPopUp is reused on every open.
					if (!Logger.prefs.getBoolean(
							"CURRENT_PAINTING_DIRTY", false)
							&& !GetBackboneDataFlag(5L, false)) {
						menuPopUp.findViewById(R.id.ic_save_painting)
								.setClickable(false);

						((TextView) menuPopUp
								.findViewById(R.id.ic_save_painting_text))
								.setTextColor(Color.LTGRAY);

					} else {
						menuPopUp.findViewById(R.id.ic_save_painting)
								.setClickable(true);
						((TextView) menuPopUp
								.findViewById(R.id.ic_save_painting_text))
								.setTextColor(getResources().getColor(
										R.color.text_dark));

					}
					showPopUp(v);
					break;
				case R.id.ic_save_painting:
					closePopUp(false);
					new SavePaintingTask(this).execute();

					break;
				case R.id.ic_gallery:
					closePopUp(true);
					openGallery();
					break;

				case R.id.ic_settings_action:
					saveOnActivityChange = false;

					Intent intent = new Intent(mContext,
							CustomPreferenceActivity.class);
					((MainActivity) mContext).startActivityForResult(intent, -1);
					closePopUp(true);
					break;
				case R.id.ic_help:
					mActivityCallback.showHelp(false);
					closePopUp(false);
					break;

				case R.id.ic_upgrade_info:
					mActivityCallback.showHelp(true);
					break;

				case R.id.ic_share:
					closePopUp(false);
					sharePainting(0, false);
					break;

				case R.id.basic_menu_button:
					showBasicMenu();
					break;

				case R.id.popup_title_layout:
					popupLocked = !popupLocked;
					((ImageButton) fullLayout.findViewById(R.id.popup_lock))
							.setImageResource(popupLocked ? R.drawable.lock_tray_tmp
									: R.drawable.unlock_tray_tmp);

					break;

				case R.id.popup_container:
					closePopUp(false);
					break;

				case R.id.ic_pen_up_post:
					closePopUp(false);
					mActivityCallback.postToPenUp();
					break;

				case R.id.tool_pod:
					toolPod.open(true);
					break;

				case R.id.ic_save_painting_as:
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle(R.string.save_painting_as);

					final LinearLayout nameLayout = (LinearLayout) LayoutInflater
							.from(mContext).inflate(R.layout.painting_name_check,
									new LinearLayout(mContext), false);

					final EditText input = (EditText) nameLayout
							.findViewById(R.id.paintingNameCheck);

					final ImageView checkUnique = (ImageView) nameLayout
							.findViewById(R.id.checkUnique);

					input.setSelectAllOnFocus(true);
					// The name is capped at the max_length_title resource value and also passes
					// through MainActivity.inputFilter.
					input.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(getResources().getInteger(
									R.dimen.max_length_title)),
							MainActivity.inputFilter });

					String assumedName = currentPaintingName;
					// Strips the .ptg extension so that the suggestion is built from the bare
					// name.
					if (assumedName.substring(assumedName.length() - 4, assumedName.length()).compareTo(".ptg") == 0) {
						assumedName = assumedName.substring(0, assumedName.length() - 4);
					}

					// find where the trailing digits of the name start
					int index = assumedName.length() - 1;
					// Walks backwards over trailing digits, so index ends on the last non-digit
					// character, or at -1 when the name is all digits.
					while (index >= 0 && assumedName.charAt(index) >= '0' && assumedName.charAt(index) <= '9') {
						index--;
					}
					String paintingNameSuggestion = "";

					// No trailing digits found. For example, "Sketch" becomes "Sketch_001".
					if (index == assumedName.length() - 1) {
						paintingNameSuggestion = assumedName + "_" + "001";

					} else {
						String parsedNumberSubString = assumedName.substring(0,
								index + 1);
						try {
							// For "Sketch_007", the prefix is "Sketch_" and 7 becomes 8, which is
							// then raised again while a matching .ptg file exists. The result is
							// "Sketch_8", since leading zeros are dropped by parsing.
							int trailingNumber = Integer.parseInt(assumedName
									.substring(index + 1, assumedName.length()));
							trailingNumber++;
							while (new File(MainActivity
									.getExternalPaintingsDir()
									+ parsedNumberSubString + trailingNumber
									+ ".ptg").exists()) {
								trailingNumber += 1;
							}
							paintingNameSuggestion = parsedNumberSubString
									+ trailingNumber;

						} catch (NumberFormatException e) {
							// Reached when the digit run is too long to fit in an int, for example
							// twelve digits. The name then falls back to the _001 form.
							Logger.info("Couldnt convert number here");
							paintingNameSuggestion = assumedName + "_" + "001";
						}

					}
					input.setText(paintingNameSuggestion);
					input.setGravity(Gravity.CENTER);

					alert.setView(nameLayout);

					// SaveAsListener does the save on OK. The key listener and the text watcher
					// below keep the uniqueness icon and the OK button in step as the user types.
					alert.setPositiveButton(R.string.ok,
							new SaveAsListener(this, input));

					alert.setNegativeButton(R.string.cancel, null);
					final AlertDialog checkUniqueDialog = alert.create();

					input.setOnKeyListener(new SaveAsKeyListener(this, checkUniqueDialog));

					input.addTextChangedListener(new PaintingNameWatcher(this,
							input, checkUnique, checkUniqueDialog));
					checkUniqueDialog.setCanceledOnTouchOutside(true);
					checkUniqueDialog.show();
					// The first check runs after show(), because getButton returns null before the
					// dialog is shown. A value of 0 means the name is taken, either by an existing
					// file or by the current painting; this shows the checkUnique icon and
					// disables OK.
					int textContentLength = (new File(
							MainActivity.getExternalPaintingsDir() + "/"
									+ input.getText().toString() + ".ptg")
							.exists())
							|| (input.getText().toString() + ".ptg").equals(currentPaintingName) ? 0
							: 1;
					checkUnique
							.setVisibility(textContentLength != 0 ? View.INVISIBLE
									: View.VISIBLE);
					if (checkUniqueDialog.getButton(Dialog.BUTTON_POSITIVE) != null)
						checkUniqueDialog.getButton(Dialog.BUTTON_POSITIVE)
								.setEnabled(textContentLength != 0);
					// Keeps the soft keyboard open, so the user can edit the suggested name
					// straight away.
					checkUniqueDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					closePopUp(false);

					break;

				case R.id.ic_overlay_cancel:
					tracingManager.cancelOverlay();
					break;
				case R.id.ic_overlay_reset:
					tracingManager.resetOverlay();
					break;
				case R.id.ic_overlay_done:
					tracingManager.confirmOverlay();
					break;

				default:
					break;
				}

			} else if (v.getId() == R.id.ui_placeholder_button) {
				toggleUI(false, true);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	/**
	 * Scales the bitmap so its longer side is half the display width, keeping the aspect ratio.
	 * With a 1080‑wide display the target is 540: a 2000×1000 image becomes 540×270, and a
	 * 1000×2000 image becomes 270×540. Images already within the bound are used as they are.
	 */
	public void onRefPhotoLoaded(Bitmap imgBitmap) {

		// scale the image down to at most half the display width
		Point p = getDisplaySize();
		int x = p.x;
		double targetScale = x / 2, calculatedTargetScale;
		Bitmap scaledBitmap = imgBitmap;

		if (imgBitmap.getWidth() > targetScale
				|| imgBitmap.getHeight() > x / 2) {

			Logger.debug(imgBitmap.getWidth() + "/" + imgBitmap.getHeight());

			if (imgBitmap.getWidth() > imgBitmap.getHeight()) {
				calculatedTargetScale = targetScale / imgBitmap.getWidth()
						* imgBitmap.getHeight();
				scaledBitmap = Bitmap.createScaledBitmap(imgBitmap,
						(int) targetScale, (int) calculatedTargetScale, false);
			} else {
				calculatedTargetScale = targetScale / imgBitmap.getHeight()
						* imgBitmap.getWidth();
				scaledBitmap = Bitmap.createScaledBitmap(imgBitmap,
						(int) calculatedTargetScale, (int) targetScale, false);
			}
		}

		// Only when AddRefImage accepts the bitmap is a RefImage built. Its scale is newPos[0]
		// divided by the bitmap width, but never below 0.4. It is appended to both refsCollection
		// and refsCanvas, and then the canvas and popup are redrawn.
		if (AddRefImage(scaledBitmap)) {

			float newPos[] = getNewRefPos(scaledBitmap.getWidth(),
					scaledBitmap.getHeight());

			float targetScaleFactor = newPos[0] / scaledBitmap.getWidth();
			RefImage ri = new RefImage(scaledBitmap, 1.0f, (int) newPos[3],
					(int) newPos[4], (float) Math.max(0.4, targetScaleFactor),
					newPos[2], refsCanvas.getRefCount());
			refsCollection.add(refsCollection.size(), ri);
			refsCanvas.addRef(ri);
			refsCanvas.invalidate();
			refPopUp.invalidate();
			updateRefsPopUp();

		}
	}

	/**
	 * Only acts while a tool change is awaited. It cancels both timers and clears both wait flags,
	 * so both timers must exist whenever waitingForToolChange is true.
	 */
	public void onSamplingToolChanged() {
		if (waitingForToolChange) {
			startWaitForToolChangeTimer.cancel();
			startWaitForGestureTimer.cancel();
			MainView.waitingForGesture = false;
			waitingForToolChange = false;
		}
	}

	/**
	 * Synchronized, and guarded by processing, so heartbeats cannot drain the queue twice at once.
	 * Draining is skipped while waitingForGesture is set or the first entry is null, and the
	 * events stay queued. The loop depends on processEvent shrinking inputBuffer.
	 */
	public synchronized void onHeartBeat() {
		if (!processing && !pauseProcessingTmp) {
			processing = true;

			if (inputBuffer != null && inputBuffer.size() > 0
					&& inputBuffer.get(0) != null && !waitingForGesture) {
				while (inputBuffer.size() > 0)
					processEvent();
			}
			processing = false;
			return;
		}
	}

	/**
	 * Uses the same visibility, action and task gate as onClick, but does not check initiated.
	 */
	public void onPopUpSettingsClick(View view) {

		if (isUIVisible && currentAction == 0 && currentTask == -1) {

			switch (view.getId()) {

			// The tag holds the reference index. A missing or non-numeric tag leaves visibility
			// unchanged.
			case R.id.ref_visible:
				try {
					if (view.getTag() != null) {
						toogleRefVisibility(Integer
								.parseInt(view.getTag().toString()));
					}
				} catch (NumberFormatException nfe) {
				}
				break;

			case R.id.new_ref_button:
				// Tagging the button "ref" tells showNewRefTraceChoice that the new image is a
				// reference, whereas traceImage passes its own tag.
				view.setTag("ref");
				showNewRefTraceChoice(view);
				break;

			case R.id.traceImage:
				showNewRefTraceChoice(view);
				break;
			case R.id.trace_visible:
				// After the backbone value is written, flag 1L is read back, so the icon shows the
				// resulting state.
				SetBackboneDataFloat(3001000168L, 0);
				((ImageView) tracingManager.tracePopUp.findViewById(R.id.trace_visible))
						.setImageResource(GetBackboneDataFlag(
								1L, true) ? R.drawable.ic_visible_on
								: R.drawable.ic_visible_off);
				break;

			case R.id.new_preset_button:
				showNewPresetPopUp(null, true);
				break;

			case R.id.new_layer_button:
				layersManager.addLayer(12);
				break;

			case R.id.new_swatch_button:
				// The first three entries of the colour array are used as red, green and blue. The
				// colour is added globally and to the adapter, and the grid scrolls to the new
				// last swatch.
				long[] currentColour = GetBackboneDataColourArray(1L);
				int newGlobalColour = Color.rgb((int) currentColour[0],
						(int) currentColour[1], (int) currentColour[2]);
				((MainActivity) getContext()).addGlobalSwatch(newGlobalColour);
				swatchAdapter.addSwatch(newGlobalColour);
				swatchAdapter.notifyDataSetChanged();
				swatchGrid.smoothScrollToPosition(swatchAdapter.getCount());
				break;

			case R.id.new_import_image:
				((MainActivity) getContext()).onLoadImage(view);
				closePopUp(true);
				break;
			case R.id.new_take_photo:
				MainActivity.mainView.mActivityCallback.takePhoto(view);
				closePopUp(true);
				break;

			case R.id.reset_settings_button:
				// Resets the backbone settings, then redraws the popup so its controls show the
				// reset values.
				SetBackboneData(1L);
				updateSettingsPopUp();
				break;

			case R.id.swatch_selection_cancel:

				setSwatchSelectionMode(false, true);
				break;
			case R.id.blendmode_button:
				android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
						mContext);
				alert.setTitle(R.string.blend_title);
				alert.setItems(getResources().getStringArray(R.array.blendmodes),
						new BlendModeListener(this));
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();
				break;
			case R.id.swatch_selection_ok:

				android.app.AlertDialog.Builder deleteSelection = new android.app.AlertDialog.Builder(
						mContext);
				deleteSelection.setTitle(R.string.delete_swatch);

				deleteSelection
						.setMessage(getResources()
								.getString(
										R.string.delete_multiple_swatches_confirmation));

				deleteSelection.setPositiveButton(R.string.ok,
						new DeleteSwatchesListener(this));

				deleteSelection.setNegativeButton(R.string.cancel, null);
				final android.app.AlertDialog checkUniqueDialog = deleteSelection
						.create();
				checkUniqueDialog.show();
				checkUniqueDialog.setCanceledOnTouchOutside(true);

				break;
			case R.id.layer_visible:
				// Does nothing when there are no layers. A tag that fails to parse falls back to
				// index 0.
				if (view.getTag() != null && layersManager.layers.size() > 0) {
					int tagIndex = 0;
					try {
						tagIndex = Integer.parseInt(view.getTag().toString());
					} catch (NumberFormatException nfe) {
					}

					// Hides the layer when property 2L reads exactly 1, and shows it otherwise.
					boolean newValIsVisible = !(GetLayerPropFloat(2L, tagIndex) == 1);
					// The tag counts from the other end of the list. With 3 layers, tag 0 maps to
					// list entry 2. Out-of-range results change nothing.
					int tagTmp = layersManager.layers.size() - tagIndex - 1;
					if (tagTmp >= 0 && tagTmp < layersManager.layers.size()) {
						((LayerState) layersManager.layers.get(tagTmp)).setOpacity((float) (newValIsVisible ? 1
								: 0));
						((ImageButton) view)
								.setImageResource(newValIsVisible ? R.drawable.ic_visible_on
										: R.drawable.ic_visible_off);
						layersManager.layersChanged = true;
						SetLayerPropFloat(
								3001000291L, newValIsVisible ? 1
										: 0, tagIndex);
					}
				}
				break;

			case R.id.preset_selection_cancel:
				setPresetSeletionMode(false, true);
				break;
			case R.id.preset_selection_ok:

				android.app.AlertDialog.Builder dialogDeletemultiple = new android.app.AlertDialog.Builder(
						mContext);
				dialogDeletemultiple.setTitle(R.string.delete_multiple_presets);
				dialogDeletemultiple
						.setMessage(getResources()
								.getString(
										R.string.delete_multiple_presets_confirmation));
				dialogDeletemultiple.setPositiveButton(R.string.ok,
						new DeletePresetsListener(this));

				dialogDeletemultiple.setNegativeButton(R.string.cancel, null);
				final android.app.AlertDialog checkUniqueDialogDeletemultiple = dialogDeletemultiple
						.create();
				checkUniqueDialogDeletemultiple.show();
				checkUniqueDialogDeletemultiple.setCanceledOnTouchOutside(true);
				break;
			}
		}
	}

	public void onPresetIconClick(View view) {

		switch (view.getId()) {
		case R.id.use_sample:

			// Builds a 60dp square icon from the screen under the preset icon layout. The layout
			// is hidden first so it does not appear in the captured drawing cache.
			Point p = getDisplaySize();
			int x = p.x;
			int y = p.y;

			Bitmap bmpTmp = Bitmap.createBitmap(
					(int) (60 * MainActivity.density),
					(int) (60 * MainActivity.density), Bitmap.Config.ARGB_8888);

			int effectiveTouchX = (int) fullLayout.findViewById(
					R.id.newPresetIconLayout).getX();
			int effectiveTouchY = (int) fullLayout.findViewById(
					R.id.newPresetIconLayout).getY();
			// The position is clamped to [0, display − 60dp − 20dp]. At density 2 on a 1080‑wide
			// display, the bitmap is 120px and trunkX is 1080 − 120 − 40 = 920.
			int trunkX = x - bmpTmp.getWidth() - (int) (20 * MainActivity.density);
			int trunkY = y - bmpTmp.getHeight() - (int) (20 * MainActivity.density);
			effectiveTouchX = Math.max(0, Math.min(trunkX, effectiveTouchX));
			effectiveTouchY = Math.max(0, Math.min(trunkY, effectiveTouchY));
			fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(
					View.INVISIBLE);
			View drawingCacheRoot = fullLayout
					.findViewById(R.id.canvasImageContainer).getRootView();
			drawingCacheRoot.setDrawingCacheEnabled(true);

			Bitmap ic = drawingCacheRoot.getDrawingCache();

			// The sampled area starts 20dp right of and below the clamped layout position.
			int screenShot_w = (int) (20 * MainActivity.density);

			// copy the sampled area of the screen into the preset icon
			if (ic != null)
				for (int i = effectiveTouchX + screenShot_w; i < effectiveTouchX
						+ screenShot_w + bmpTmp.getWidth(); i++) {
					for (int j = effectiveTouchY + screenShot_w; j < effectiveTouchY
							+ screenShot_w + bmpTmp.getWidth(); j++) {
						bmpTmp.setPixel(i - effectiveTouchX - screenShot_w, j
								- effectiveTouchY - screenShot_w,
								ic.getPixel(i, j));
					}
				}

			// The drawing cache is turned off again once the pixels have been copied.
			drawingCacheRoot.setDrawingCacheEnabled(false);

			showNewPresetPopUp(bmpTmp, false);
			break;
		case R.id.cancel_sampling:
			showNewPresetPopUp(null, false);
			break;
		}

		// Restores the pods for every id, including ids that match neither case.
		fullLayout.findViewById(R.id.podsLayout).setVisibility(View.VISIBLE);
		fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.VISIBLE);
	}

	/**
	 * Values are sent only when the thumb is released, not while dragging, and only while the UI
	 * is visible. Progress is divided by 100, so 75 becomes 0.75.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {

		case R.id.metallic_bar:
			if (isUIVisible) {
				float val = (float) seekBar.getProgress() / 100;
				SetBackboneDataFloat(3001000325L, val);
			}

			break;
		case R.id.traceOpacity_bar:
			if (isUIVisible) {
				float val = (float) seekBar.getProgress() / 100;
				SetBackboneDataFloat(3001000334L, val);
			}
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}


}
