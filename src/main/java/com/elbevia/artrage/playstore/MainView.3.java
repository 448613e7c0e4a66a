/*
 * Runs the painting screen's save, gallery, share and popup flows around a canvas whose state is
 * read and written through backbone data calls. Saving stores the painting name and clears a dirty
 * flag in shared preferences, and the gallery prompt reads that flag to decide whether to ask
 * before leaving. Sharing either renders a composite bitmap to JPEG or PNG or finds the PTG
 * painting in the internal or external paintings directory, then passes an ACTION_SEND intent to
 * the activity callback. Dialogs or background tasks take over when a save choice or a size
 * warning is needed. Popup methods fill one shared popup body with one view at a time and record
 * which button opened it.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements click, touch and seek bar listeners itself; setTouch attaches the touch listener to
 * the canvas container.
 */
@SuppressLint("UseSparseArrays") public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	/* Layouts */
	protected FrameLayout fullLayout;
	FrameLayout popup_container;
	LinearLayout popup_container_wrap;
	LinearLayout popup_body, colourPopUp;
	private TextView popup_title;
	public LinearLayout presetsPopUp;
	protected LinearLayout refPopUp;
	ScrollView menuPopUp;
	protected ToolPod toolPod;
	protected ColourPod colourPod;
	PresetAdapter presetAdapter;
	LayersManager layersManager;
	SettingsManager settingsManager;
	TracingManager tracingManager;
	protected Bitmap mBitmap;
	protected ImageView selectedToolImage;
	protected int firstStartRotation = 0;
	public Context mContext;
	String newPresetTmpName;
	/**
	 * Holds the id of the button view that last opened a popup, stored at the end of showPopUp1.
	 */
	int currentlyOpenPopUpId;
	/**
	 * Set to true while the new preset dialog is open.
	 */
	boolean dontProcessTouches;
	public boolean podLayoutOnTop;

	/* Reference images */
	protected static List refsCollection = new ArrayList();
	/**
	 * Static flag that picks between the background task and the direct save path when opening the
	 * gallery.
	 */
	protected static boolean galleryLoaded = false;
	/**
	 * Used directly as a file name appended to directory paths; resetPainting sets it back to
	 * empty.
	 */
	protected String currentPaintingName = "";
	/**
	 * When this list is empty, opening the gallery always asks to save first.
	 */
	protected List existingPaintings = new ArrayList();
	/* Brushes and UI */
	protected int mLastToolId = 4900;
	protected ActivityCallback mActivityCallback;
	protected Display display;
	PresetManager presetManager = new PresetManager();

	/**
	 * Replaced with a fresh task before each run in promptToSaveThenOpenGallery instead of reusing
	 * this one.
	 */
	SaveAndOpenGalleryTask saveAndOpenGalleryTask = new SaveAndOpenGalleryTask(this);
	/**
	 * Reset to 0 each time the new preset dialog is built.
	 */
	public int currentAction = 0;

	/**
	 * Opens the gallery, prompting first to save the
	 * painting when needed.
	 */
	private void promptToSaveThenOpenGallery() {
		boolean singlePaintingFile = GetBackboneDataFlag(5, false);
		boolean noExistingPaintings = existingPaintings.size() == 0;
		boolean isPaintingDirty = AppUtils.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false);
		// Any one of the three conditions is enough to prompt. For example, a dirty painting with
		// existing paintings still prompts, and a clean one with saved paintings and backbone flag
		// 5 false does not.
		boolean showPromptToSave = singlePaintingFile || noExistingPaintings || isPaintingDirty;
		
		if (showPromptToSave) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);

			// The chosen item is handled by GallerySaveOptionListener, which receives this view.
			builder.setItems(getResources().getStringArray(R.array.save_painting_array), new GallerySaveOptionListener(this));
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alertBuilder = builder.create();
			alertBuilder.show();
			// Tapping outside the list dismisses it, the same as Cancel.
			alertBuilder.setCanceledOnTouchOutside(true);
		} else if (galleryLoaded) {
			// Without a prompt, a loaded gallery uses the background task with newPainting false.
			// Otherwise the save and the gallery open happen directly on the calling thread.
			saveAndOpenGalleryTask = new SaveAndOpenGalleryTask(this);
			saveAndOpenGalleryTask.newPainting = false;
			saveAndOpenGalleryTask.execute(false);
		} else {
			saveAndOpenGalleryWithoutTask(false);
		}
	}

	private void resetPainting() {
		// Clears the name first, then resets canvas placement, undo and redo state, and rebuilds
		// the references popup for the blank painting.
		setCurrentPaintingName("");
		resetCanvasSizeAndPos();
		checkUndoRedo();
		createReferencesPopUp();
	}

	final void saveAndOpenGalleryWithoutTask(boolean fromMenu) {
		// The save runs before openGallery, so the stored name and clean flag are already written
		// when the gallery opens.
		savePainting(fromMenu);
		mActivityCallback.openGallery();
	}
	
	/**
	 * Writes the current canvas bitmap to test.png in the
	 * public pictures directory.
	 */
	private void saveCurrentCanvasToFile() {
		String filename;
		FileOutputStream ostream;
		
		// The name is fixed, so each call overwrites the previous test.png.
		filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  + "/test.png";
		try {
			ostream = new FileOutputStream(filename);
			// The quality argument has no effect on PNG, which is lossless.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, ostream);
			MainActivity.refreshMediaStore(filename);
			ostream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	
	final void savePainting(boolean fromMenu) {
		// A call with fromMenu false skips naming and copying, and only records the current name
		// and clears the dirty flag below.
		if (fromMenu) {
			// prompt to set a painting name
			ensurePaintingHasName();
			
			// The copy is attempted only when the backbone accepts the name through
			// SetBackboneDataString(1, ...).
			if (SetBackboneDataString(1, currentPaintingName)) {
				setCurrentPaintingName(currentPaintingName);
				// internal path
				String sourcePath = MainActivity.getPaintingsDir();
				
				// Directory strings are joined to the name with no separator added, so each
				// directory getter must return a path that ends in one.
				File src = new File(sourcePath + currentPaintingName);
				
				// external paintings directory
				File dst = new File(MainActivity.getExternalPaintingsDir() + currentPaintingName);

				// copy the painting to the external paintings directory
				if (AppUtils.copyFile(src, dst)) {
					// remove the internal copy
					deleteInternalPaintingFiles();
					
					// Reached only after the external copy succeeded and the internal files were
					// removed.
					SetBackboneData(3);
				} else {
					MainActivity.showMessage(R.string.could_not_save);
				}
			} else {
				Toast.makeText(mContext, (String)mContext.getText(R.string.could_not_save) + " " + currentPaintingName, Toast.LENGTH_LONG).show();
			}
		}
		
		// These preferences are written for both menu and non-menu calls. commit writes them
		// synchronously.
		SharedPreferences.Editor editor = AppUtils.preferences.edit();
		editor.putString("CURRENT_PAINTING_NAME", currentPaintingName);
		editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
		editor.commit();
	}
	
	
	final void setAllRefsVisible(boolean visible) {
		for (int i = 0; i < refsCollection.size(); i++) {
			if (i < 0 || i >= refsCollection.size()) {
				continue;
			}
			
			RefImage ref = (RefImage) refsCollection.get(i);
			
			ref.setOpacity(visible ? 1.0f : 0.0f);
		}
	}
	
	final void setPresetSeletionMode(boolean seletionMode, boolean clearArray) {
		// Does nothing when the preset adapter has not been created yet.
		if (presetAdapter != null) {
			if (clearArray) {
				// With clearArray set, the selection starts from a new empty list; otherwise
				// earlier selections carry over into the new mode.
				presetAdapter.selectedIds = new ArrayList<Long>();
			}
			
			presetAdapter.selectionMode = seletionMode;
			// The normal button row and the selection row swap visibility, and OK starts disabled
			// on every mode change.
			presetsPopUp.findViewById(R.id.preset_buttons_layout).setVisibility(seletionMode ? GONE : VISIBLE);
			presetsPopUp.findViewById(R.id.preset_selection_mode).setVisibility(seletionMode ? VISIBLE : GONE);
			presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(false);
			// Redraws the preset rows so they show or hide their selection state.
			presetAdapter.notifyDataSetChanged();
		}
	}
	
	private void setStartRotation() {
		// The default display is fetched lazily and cached in the field.
		if (display == null) {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}
		
		firstStartRotation = display.getRotation();
		
		// map to degrees instead of constants
		switch (firstStartRotation) {
			case Surface.ROTATION_0:   firstStartRotation =   0; break;
			case Surface.ROTATION_90:  firstStartRotation = 270; break;
			case Surface.ROTATION_180: firstStartRotation = 180; break;
			case Surface.ROTATION_270: firstStartRotation = 90; break;
			default: firstStartRotation = 0;
		}
	}

	
	private void setToolPreview(int toolId) {
		// The cast unboxes the map value, so toolId must have an entry; a missing key gives null
		// and the unboxing throws.
		int preview = (Integer) SettingsManager.toolPreviewImages.get(toolId);
		selectedToolImage.setImageResource(preview);
	}
	
	private void setTouch() {
		// Touches on the canvas container are routed to this view's onTouch.
		View canvasContainer = fullLayout.findViewById(R.id.canvasImageContainer);
		canvasContainer.setOnTouchListener(this);
	}
	
	final void shareFile(int fileType) {
		String filename = currentPaintingName;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		switch(fileType) {
			case 0: shareIntent.setType("file/ptg"); break;
			case 1: shareIntent.setType("image/jpeg"); break;
			case 2: shareIntent.setType("image/png"); break;
		}

		boolean allowShare = true;
		File file;
		// By default the file points at the painting in the internal paintings directory.
		String newPath = MainActivity.getPaintingsDir();
		newPath += filename;
		file = new File(newPath);
		
		// 1 = jpg, 2 = png, 0 = ptg
		if (fileType == 1 || fileType == 2) {
			try {
				// The size is read back from the backbone as width and height; the initial values
				// are replaced by that call.
				long[] size = new long[]{-1, -1};
				size = GetCurrentCanvasSize();

				if (size[0] > 0 && size[1] > 0)
				{
					int width = (int) size[0];
					int height = (int) size[1];
					// An ARGB bitmap matching the canvas is filled by GetCompositeBitmap with the
					// flattened image.
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					GetCompositeBitmap(bitmap);
					
					if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
						// The second argument is true for JPEG (type 1) and false for PNG (type
						// 2).
						newPath = getTmpFileEmailPath(filename, fileType == 1);
						FileOutputStream ostream;
						ostream = new FileOutputStream(newPath);
						try {
						AppUtils.logDebug("Filename :" + newPath);

						// If the canvas size is not positive, allowShare stays
						// true, and file and newPath still point to the painting in the internal
						// directory.
						allowShare = bitmap.compress(fileType == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, ostream);
						MainActivity.refreshMediaStore(newPath);
						} finally {
						ostream.close();
						}

						file = new File(newPath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while rendering or writing stops the share.
				allowShare = false;
			}
			
		} else if (fileType == 0) {
			String alternattivePath;
			// Lookup order is internal directory, then external directory. If neither has the
			// file, the internal path is kept. For example, a painting found only externally sets
			// both file and alternattivePath to the external location.
			if (!file.exists()) {
				// check if file is in the
				// external painting directory
				alternattivePath = MainActivity.getExternalPaintingsDir();
				alternattivePath += filename;
				if (new File(alternattivePath).exists()) {
					file = new File(alternattivePath);
				} else {
					alternattivePath = newPath;
				}
			} else {
				alternattivePath = newPath;
			}

			// single painting mode: ask whether to save before sharing
			boolean singleSavePanting = GetBackboneDataFlag(5, false);
			// In single painting mode an existing file is not shared here; ShareSaveOptionListener
			// gets the file and path and takes over. A missing file goes to
			// SaveAndSharePaintingTask instead. Both branches clear allowShare so the share starts
			// from only one place.
			if (singleSavePanting && file.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.save_painting_message);
				builder.setItems(getResources().getStringArray(R.array.save_painting_array), new ShareSaveOptionListener(this, file, alternattivePath));
				builder.setNegativeButton(R.string.cancel, null);
				AlertDialog alert = builder.create();
				alert.show();
				alert.setCanceledOnTouchOutside(true);
				allowShare = false;
			} else if (!file.exists()) {
				SaveAndSharePaintingTask task = new SaveAndSharePaintingTask(MainView.this);
				task.paintingFile = file;
				task.paintingPath = alternattivePath;
				task.execute();
				allowShare = false;
			}
			// Passes the resolved location on as the share path.
			newPath = alternattivePath;
		}

		if (allowShare) {
			sharePaintingFile(fileType, file, newPath);
		}
	}

	final void sharePainting(int fileType, boolean overwrite /*unused*/) {
		AlertDialog.Builder builder;
		AlertDialog alert;
		
		// Only shows a chooser; the listener for the chosen item does the export. A fileType other
		// than 0, 1 or 2 builds a dialog that is never shown.
		builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.share);
		
		switch ( fileType ) {
			case 0: // share PTG
				builder.setTitle(R.string.share);
				builder.setItems(getResources().getStringArray(R.array.gallery_export), new ExportChoiceListener(this));
				builder.setNegativeButton(R.string.cancel, null);
				alert = builder.create();
				alert.show();
				alert.setCanceledOnTouchOutside(true);					
			break;
			case 1: // share picture
				builder.setTitle(R.string.share);
				builder.setItems(getResources().getStringArray(R.array.gallery_export_picture), new PictureExportChoiceListener(this));
				builder.setNegativeButton(R.string.cancel, null);
				alert = builder.create();
				alert.show();
				alert.setCanceledOnTouchOutside(true);					
			break;		
			case 2: // email
				// The email chooser keeps the Share title set above.
				builder.setItems(getResources().getStringArray(R.array.gallery_export_share), new ShareChoiceListener(this));
				builder.setNegativeButton(R.string.cancel, null);
				alert = builder.create();
				alert.show();
				alert.setCanceledOnTouchOutside(true);					
			break;
		}
	}
	
	/** 
	 * Shares the given painting file with applications
	 * that accept shared content. A PTG file in the internal
	 * paintings directory is copied to the share directory first.
	 * @param fileType
	 * @param file
	 * @param sharePath
	 */
	final void sharePaintingFile(int fileType, File file, String sharePath) {
		String filename = sharePath;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		switch(fileType) {
			case 0: shareIntent.setType("file/ptg"); break;
			case 1: shareIntent.setType("image/jpeg"); break;
			case 2: shareIntent.setType("image/png"); break;
		}
		
		// 0 = ptg
		if (fileType == 0 && filename.contains(MainActivity.getPaintingsDir())) {
			String sharedFilename = filename.replace(MainActivity.getPaintingsDir(), MainActivity.getShareDir());
			File outputFile = new File(sharedFilename);
			// copy over the file
			if (AppUtils.copyFile(file, outputFile)) {
				filename = sharedFilename;
				file = outputFile;
			}
		}

		// The subject uses only the last path segment of the file being shared.
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.painting) + ": " + new File(filename).getName());
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		
		// Files over 1,000,000 bytes ask first, and LargeFileShareListener receives the intent.
		// For example, 2,500,000 bytes is shown as "2.5MB".
		if (file.exists() && file.length() > 1000000) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.share);
			builder.setMessage(getResources().getString(R.string.file_email_big) + "\n\n" + getResources().getString(R.string.file_size) + ": " + new DecimalFormat("###.##").format(file.length() / 1000000f) + "MB");
			builder.setPositiveButton(R.string.ok, new LargeFileShareListener(this, shareIntent, fileType));
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		} else if (new File(filename).exists()) {
			try {
				mActivityCallback.startShare(shareIntent, fileType, filename);
			} catch (ActivityNotFoundException anfe) {
				Toast.makeText(mContext, R.string.intent_not_found, Toast.LENGTH_LONG).show();
			} catch(Error e) {
				Toast.makeText(mContext, "Could not share the painting at this time. Please save your work, restart the app and try again.", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Unlike shareFile, type 0 means JPEG here and type 1 means PNG.
	 */
	final void shareToPictures(int fileType) { // 0 = jpg, 1 = png
		String filename = currentPaintingName; 
		boolean exported = false;

		try {
			long[] size = new long[]{-1, -1};
			size = GetCurrentCanvasSize();
			
			if (size[0] > 0 && size[1] > 0)
			{
				int width = (int) size[0];
				int height = (int) size[1];
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				GetCompositeBitmap(bitmap);
				
				if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
					// The flag passed is true for JPEG.
					String newPath = getPaintingFilePath(filename, fileType == 0);
					FileOutputStream ostream;
					ostream = new FileOutputStream(newPath);
					
					bitmap.compress(fileType == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, ostream);
					MainActivity.refreshMediaStore(newPath);
	
					ostream.close();
					File file = new File(newPath);
					// Success is judged only by the output file existing afterwards. A
					// non-positive canvas size or any exception leads to the failure toast.
					exported = file.exists();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!exported) {
			Toast.makeText(mContext, R.string.not_saved_to_pictures, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext, R.string.saved_to_pictures, Toast.LENGTH_LONG).show();
		}
	}
	
	private void showBasicMenu() {
		// Full screen dialog with a transparent window, so only the menu layout's own views are
		// visible.
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.setContentView(R.layout.system_popup_basic);
		
		dialog.findViewById(R.id.system_popup_basic_background).setOnClickListener(new BasicMenuDismissListener(this, dialog));
			
		// Each menu listener is given this view and the dialog it belongs to.
		dialog.findViewById(R.id.ic_save_painting).setOnClickListener(new BasicMenuSaveListener(this, dialog));
		
		dialog.findViewById(R.id.ic_new_painting).setOnClickListener(new BasicMenuNewPaintingListener(this, dialog));
		
		dialog.findViewById(R.id.ic_gallery).setOnClickListener(new BasicMenuGalleryListener(this, dialog));

		dialog.findViewById(R.id.ic_share).setOnClickListener(new BasicMenuShareListener(this, dialog));

		dialog.findViewById(R.id.ic_upgrade_info).setOnClickListener(new BasicMenuUpgradeInfoListener(this, dialog));

		dialog.findViewById(R.id.ic_help).setOnClickListener(new BasicMenuHelpListener(this, dialog));

		dialog.findViewById(R.id.system_popup_basic_background).setOnClickListener(new BasicMenuBackgroundListener(this, dialog));
		
		dialog.show();
	}
	
	private boolean showBusyForTool(int toolId) {
		// Only tool id 4921 reports true.
		return (toolId == 4921);
	}

	final void showEULA() {
	}

	final void showGalaxyWelcome() {
		// Only clears FIRST_TIME_OPEN, so later reads of that preference get false.
		SharedPreferences.Editor editor = AppUtils.preferences.edit();
		editor.putBoolean("FIRST_TIME_OPEN", false);
		editor.commit();
	}

	final void showNewPresetPopUp(Bitmap img, Boolean closeRefs) {
		// The preset buttons stay disabled and touches stay blocked while the dialog is open; the
		// popup is closed first and references fade when closeRefs is set.
		presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(false);
		presetsPopUp.findViewById(R.id.presets_menu).setEnabled(false);
		closePopUp(true);
		dontProcessTouches = true;
		if (closeRefs) {
			fadeRefs(true);
		}
		
		fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(View.INVISIBLE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.new_preset);
		
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout temp = new LinearLayout(mContext);
		View dialogLayout = inflater.inflate(R.layout.new_preset_popup, temp, false);
		
		// Set the layout for the dialog
		builder.setView(dialogLayout);
		
		// hide unused view(s)
		dialogLayout.findViewById(R.id.checkUnique).setVisibility(View.GONE);
		
		// name:
		EditText presetName = (EditText) dialogLayout.findViewById(R.id.new_preset_name);
		// An empty temporary name gets a generated unique name for the last tool; otherwise the
		// name typed earlier is restored. A null temporary name would throw here.
		presetName.setText(newPresetTmpName.compareTo("") == 0 ? getUniqueToolNameForToolId(mLastToolId) : newPresetTmpName);
		// Limits the name to 50 characters and also applies the activity's shared input filter.
		presetName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50), MainActivity.inputFilter});
		
		// preview_image:
		ImageView presetPreview = (ImageView) dialogLayout.findViewById(R.id.new_preset_preview);
		// Without a bitmap, the preview falls back to a preview image resource taken from the tool
		// preview map.
		if (img == null) {
			presetPreview.setImageResource((Integer) SettingsManager.toolPreviewImages.get(SettingsManager.toolPreviewImages.get(mLastToolId)));
		} else {
			presetPreview.setImageBitmap(img);
		}
		
		((TextView) dialogLayout.findViewById(R.id.new_preset_name_title)).setText(getResources().getString(R.string.name) + ":");
		
		builder.setPositiveButton(R.string.ok, new NewPresetOkListener(this, presetName, presetPreview));
		
		builder.setNegativeButton(R.string.cancel, new NewPresetCancelListener(this));
		
		// The listeners attached below receive this dialog so they can act on it while the name is
		// edited.
		final AlertDialog isNamedDuplicatedDialog = builder.create();
		
		dialogLayout.findViewById(R.id.new_preset_preview_layout).setOnClickListener(new NewPresetPreviewClickListener(this, presetPreview, isNamedDuplicatedDialog, presetName));
		currentAction = 0;
		
		presetName.setOnKeyListener(new NewPresetKeyListener(this, isNamedDuplicatedDialog));
		presetName.addTextChangedListener(new NewPresetNameWatcher(this, presetName, isNamedDuplicatedDialog));
		
		isNamedDuplicatedDialog.show();
		// These window settings are applied after show.
		isNamedDuplicatedDialog.setCanceledOnTouchOutside(true);
		isNamedDuplicatedDialog.setOnCancelListener(new NewPresetDialogCancelListener(this));
		isNamedDuplicatedDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Queued on this view's message queue, so NewPresetDialogSetup runs after the current work
		// on the UI thread finishes.
		post(new NewPresetDialogSetup(this));
	}
	
	private void showPopUp1(View view) {
		// Inflates the full layout on demand when the popup body is missing, and returns silently
		// without a context or without a body to fill.
		if (popup_body == null) {
			if (fullLayout == null) {
				if (mContext == null) {
					return;
				}
				
				fullLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.full_layout, new LinearLayout(mContext), false);
			}	
			
			popup_body = (LinearLayout) fullLayout.findViewById(R.id.popup_body);
		}
		
		if (popup_body == null) {
			return;
		}
		
		//Empty the Layout
		popup_body.removeAllViews();
		disableAllTopBarButtons();
		
		// setting the tab as selected
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// Padding and clickability are reset on every open because the samples case may change
		// them.
		popup_container_wrap.setPadding(0,0,0,0);
		popup_container_wrap.setClickable(true);
		
		switch(view.getId()) {
			case R.id.ic_presets:
				presetManager.loadPresets(false);
				popup_body.addView(presetsPopUp);
				popup_title.setText(R.string.presets);
				break;
			case R.id.ic_samples:
				popup_body.addView(colourPopUp);
				popup_title.setText(R.string.color_samples);

				// With the pods on top and a screen taller than 500 dp, the wrap gets a 250 dp
				// bottom pad and stops taking clicks. At density 2, a height above 1000 px gives a
				// 500 px pad.
				if (podLayoutOnTop && getDisplaySize().y > 500 * MainActivity.density) {
					int i = (int) (250 * MainActivity.density);

					popup_container_wrap.setPadding(0, 0, 0, i);
					popup_container_wrap.setClickable(false);
				}
				break;
			case R.id.ic_layers:
				// we need to refresh the values in our layers manager
				layersManager.refresh();
				popup_body.addView(layersManager.layersView);
				popup_title.setText(R.string.layers);
				break;
			case R.id.ic_refs:
                // When backbone value 3 is below 1, an import or photo chooser is shown instead of
                // the references panel. Its tag tells the shared layout's buttons whether the
                // image is a reference or a trace.
                if (GetBackboneDataInt(3) < 1) {
                    LinearLayout temp = new LinearLayout(mContext);
                    View dialogLayout = LayoutInflater.from(mContext).inflate(R.layout.new_ref_trace, temp, false);
                    dialogLayout.findViewById(R.id.new_import_image).setTag("ref");
                    dialogLayout.findViewById(R.id.new_take_photo).setTag("ref");

                    popup_body.addView(dialogLayout);
                } else {
				    popup_body.addView(refPopUp);
                }

				popup_title.setText(R.string.refs);
				break;
			case R.id.ic_trace:
				// The same chooser layout is used here, tagged "trace", until a trace image
				// exists.
				if (!tracingManager.hasTraceImage()) {
					LinearLayout temp = new LinearLayout(mContext);
					View dialogLayout = LayoutInflater.from(mContext).inflate(R.layout.new_ref_trace, temp, false);
					dialogLayout.findViewById(R.id.new_import_image).setTag("trace");
					dialogLayout.findViewById(R.id.new_take_photo).setTag("trace");
					
					popup_body.addView(dialogLayout);
				} else {
					popup_body.addView(tracingManager.getTracingView());
				}
				
				popup_title.setText(R.string.tracing);
				break;
			case R.id.ic_system:
				popup_body.addView(menuPopUp);
				popup_title.setText(R.string.menu);
				break;
			case R.id.ic_settings:
				popup_body.addView(settingsManager.settingsView);
				popup_title.setText(R.string.tool_settings);
				break;
		}
		
		currentlyOpenPopUpId = view.getId();
		// All three containers are left invisible by this method.
		popup_body.setVisibility(View.INVISIBLE);
		popup_container_wrap.setVisibility(View.INVISIBLE);
        popup_container.setVisibility(View.INVISIBLE);
				
		// On small screens the tool pod collapses and the colour pod expands, except when opening
		// colour samples.
		if (MainActivity.isSmallScreen) {
			toolPod.collapse();

			if (view.getId() != R.id.ic_samples) {
				colourPod.setExpanded(true);
			}
		}
	}
	
	private void showStylusOnlyWarning() {
		// Shown only while the preference is true, and it defaults to true when unset.
		if (AppUtils.preferences.getBoolean("SHOW_STYLUS_WARNING", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.stylus_only_mode);

			LinearLayout temp = new LinearLayout(mContext);
			View dialogLayout = LayoutInflater.from(mContext).inflate(R.layout.message_with_check, temp, false);
			CheckBox dontShowAgain = (CheckBox) dialogLayout.findViewById(R.id.dont_show_again);

			builder.setView(dialogLayout);
			
			// Both buttons' listeners are handed the checkbox along with this view.
			builder.setPositiveButton(R.string.disable, new StylusWarningDisableListener(this, dontShowAgain));
			builder.setNegativeButton(R.string.cancel, new StylusWarningCancelListener(this, dontShowAgain));

			AlertDialog alert = builder.create();
			alert.show();
			alert.setCanceledOnTouchOutside(true);
		}
	}	
	
	private void showToolSizePopUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.tool_size) + ":");
		
		// Tool size popup
		LinearLayout temp = new LinearLayout(mContext);
		View dialogLayout = LayoutInflater.from(mContext).inflate(R.layout.tool_size_popup, temp, false);
		EditText toolSizeEditText = (EditText) dialogLayout.findViewById(R.id.tool_size_edit_text);
		// The float size is scaled by 100 and truncated, so 0.256 is shown as 25.
		toolSizeEditText.setText(String.valueOf((int) (GetBackboneDataFloat(2) * 100)));
				
		builder.setView(dialogLayout);
		
		// The text is preselected so typing replaces the old value.
		toolSizeEditText.selectAll();
		builder.setPositiveButton(R.string.ok, new ToolSizeOkListener(this, toolSizeEditText));
		
		builder.setNegativeButton(R.string.cancel, null);
		
		AlertDialog alert = builder.create();
		
		// The key listener receives the dialog it belongs to.
		toolSizeEditText.setOnKeyListener(new ToolSizeKeyListener(this, alert));
		alert.show();
		alert.setCanceledOnTouchOutside(true);
		// Keeps the soft keyboard visible while the size dialog is open.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
}
