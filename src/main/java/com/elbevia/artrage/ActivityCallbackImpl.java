/*
 * Implements ActivityCallback for MainActivity. Most methods forward directly to the activity's
 * native engine methods, often to a differently named one. Some interface calls share one native
 * call and differ only by key or mode, for example loading and saving both use
 * SetBackboneDataString. Two flags live here rather than in the engine: paintingLoaded and
 * processing. Float values are routed by id range between tool properties and backbone data. The
 * remaining calls reach MainActivity's static mainView, AppGlobals' prefs and file helpers,
 * intents and dialogs.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elbevia.artrage.playstore.R;

import java.io.File;

/**
 * The painting screen's link to its activity (MainActivity creates it and hands it to
 * MainView.setActivityCallback): engine work goes to BaseActivity's native methods, the rest to
 * the activity's dialogs, intents and screens.
 */
class ActivityCallbackImpl implements ActivityCallback {
	/** Tool property ids (SetToolProperty / GetToolProperty) lie below the command ids (3001000xxx). */
	private static final long TOOL_PROPERTY_FIRST = 3000000000L;
	/**
	 * This is an exclusive upper bound. For example, 3000000071 lies in [TOOL_PROPERTY_FIRST,
	 * COMMAND_FIRST) and is a tool property, while 3001000325 is not and goes to backbone data.
	 */
	private static final long COMMAND_FIRST = 3001000000L;
	/** Command: add a layer above the current one. */
	private static final long ADD_LAYER = 3001000019L;

	/**
	 * Every native engine call goes through this activity.
	 */
	private final MainActivity activity;
	/**
	 * This changes only through setProcessing. isBusy never asks the engine.
	 */
	private boolean processing = false;
	/**
	 * It is set by a successful create, load or import, or by onPaintingLoaded. Nothing in this
	 * class sets it back to false.
	 */
	private boolean paintingLoaded = false;

	ActivityCallbackImpl(MainActivity activity) {
		this.activity = activity;
	}

	// --- engine set-up and painting files ---

	@Override
	public boolean initNativeEnvironment(Bitmap canvas, Bitmap toolPreview, long cores, String language, AssetManager assets,
			String filesDir, String externalDir, String picturesDir, String dcimDir, String musicDir,
			long rotation, float density, boolean flag, String versionName) {
		return activity.SetupEnv(canvas, toolPreview, cores, language, assets, filesDir, externalDir, picturesDir, dcimDir,
				musicDir, rotation, density, flag, versionName);
	}

	@Override
	public boolean initProject() {
		return activity.SetupProject();
	}

	@Override
	public void setCanvasBitmap(Bitmap canvas) {
		activity.ReassignBitmap(canvas);
	}

	@Override
	public boolean createPainting(int width, int height, int r, int g, int b, int grainIndex, String presetPath,
			float roughness, float metallic, float scale, float opacity, boolean recordScript, String fileName) {
		// Only a successful create sets the flag. A failure leaves its earlier value.
		boolean created = activity.CreateNewPainting(width, height, r, g, b, grainIndex, presetPath, roughness, metallic, scale,
				opacity, recordScript, fileName);
		if (created)
			paintingLoaded = true;
		return created;
	}

	@Override
	public void applyCanvasSettings(int r, int g, int b, float metallic, float roughness, float scale,
			float opacity, int grainIndex, String presetPath) {
		activity.SetCanvasValues(r, g, b, metallic, roughness, scale, opacity, grainIndex, presetPath);
	}

	@Override
	public boolean loadPaintingFile(int mode, String fileName) {
		// This is the same native call that saveFile uses. The mode tells them apart: 2 opens a
		// painting, 1 saves.
		boolean loaded = activity.SetBackboneDataString(mode, fileName);
		if (loaded)
			paintingLoaded = true;
		return loaded;
	}

	@Override
	public boolean loadBitmapAsPainting(Bitmap bitmap) {
		boolean loaded = activity.ImportImageToNewPainting(bitmap);
		if (loaded)
			paintingLoaded = true;
		return loaded;
	}

	@Override
	public void onPaintingLoaded(int mode, boolean fromTmp) {
		// This marks a painting as loaded even when the load went through some path other than
		// loadPaintingFile.
		paintingLoaded = true;
		// tells the engine whether the painting came from an imported image
		activity.SetBackboneMessageBool(2, fromTmp);
	}

	@Override
	public boolean isPaintingLoaded() {
		return paintingLoaded;
	}

	@Override
	public boolean saveFile(int mode, String fileName) {
		return activity.SetBackboneDataString(mode, fileName);
	}

	@Override
	public long[] renderToBitmap(Bitmap bitmap, String path, long width, long height) {
		return activity.GetPTGBitmapForBitmap(bitmap, path, width, height);
	}

	@Override
	public void setCurrentFile(File file) {
		// currentFile is updated even when it is null. The preference is written only for a
		// non-null file when prefs exists.
		AppGlobals.currentFile = file;
		if (file != null && AppGlobals.prefs != null) {
			SharedPreferences.Editor editor = AppGlobals.prefs.edit();
			editor.putString("CURRENT_PAINTING_NAME", file.getName());
			// commit() writes synchronously, so the name is stored before this returns.
			editor.commit();
		}
	}

	@Override
	public void notifyPaintingSaved(int state) {
		activity.SetBackboneData(state);
	}

	@Override
	public void onFileSaved(String path) {
		AppGlobals.scanMediaFile(path, activity);
	}

	@Override
	public void exportFile(File file) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/zip");
		// The authority is the package name, so the manifest's FileProvider must declare it.
		// getUriForFile throws IllegalArgumentException for a file outside the provider's
		// configured paths.
		send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName(), file));
		// Without this grant the receiving app can't open the content URI.
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
	}

	/** A .ptg opens as the current painting (through its internal working copy); an image becomes a new painting. */
	@Override
	public void openPainting(String path) {
		File file = new File(path);
		if (AppGlobals.hasExtension(path, "ptg")) {
			// The engine loads by bare file name from the paintings folder. For example,
			// /sdcard/Download/a.ptg is copied to defaultPaintingsDir + "a.ptg", and then "a.ptg"
			// is loaded.
			File working = new File(AppGlobals.defaultPaintingsDir + file.getName());
			// The copy is skipped when the file already is the working copy. A failed copy shows a
			// message and loads nothing.
			if (!working.getAbsolutePath().equals(file.getAbsolutePath()) && !AppGlobals.copyFile(file, working)) {
				showMessage(R.string.could_not_load);
				return;
			}
			if (loadPaintingFile(2, file.getName())) {
				MainActivity.mainView.setCurrentPaintingName(file);
				// After the name is set, the painting is marked loaded, and the layers are redrawn
				// from the new painting.
				onPaintingLoaded(2, false);
				MainActivity.mainView.redrawLayers();
			} else {
				showMessage(R.string.could_not_load);
			}
		} else {
			// Any file that isn't a .ptg is handed to an ImageLoadTask with request code 10, which
			// runs asynchronously.
			MainActivity.ImageLoadTask task = new MainActivity.ImageLoadTask(activity);
			task.requestCode = 10;
			task.filePath = path;
			task.execute();
		}
	}

	@Override
	public void openGallery() {
		activity.openGallery();
	}

	@Override
	public void onPaintingsListed() {
	}

	// --- engine values ---

	@Override
	public boolean getBool(long key, boolean def) {
		return activity.GetBackboneDataFlag(key, def);
	}

	@Override
	public void setBool(long key, boolean value) {
		activity.SetBackboneDataBool(key, value);
	}

	@Override
	public float getFloatValue(long key) {
		// Tool property ids are read with GetToolProperty. Every other key, including command ids
		// at or above COMMAND_FIRST, is read from backbone data.
		if (key >= TOOL_PROPERTY_FIRST && key < COMMAND_FIRST)
			return activity.GetToolProperty(key);
		return activity.GetBackboneDataFloat(key);
	}

	@Override
	public boolean setFloatValue(long key, float value) {
		if (key >= TOOL_PROPERTY_FIRST && key < COMMAND_FIRST) {
			activity.SetToolProperty(key, value);
			// A tool property write always reports success. Only a backbone write can answer
			// false.
			return true;
		}
		return activity.SetBackboneDataFloat(key, value);
	}

	@Override
	public long getIntValue(long key) {
		return activity.GetBackboneDataInt(key);
	}

	@Override
	public void setIntValue(long key, long value) {
		activity.SetBackboneDataInt(key, value);
	}

	@Override
	public long[] getLongValues(long key) {
		return activity.GetBackboneDataColourArray(key);
	}

	@Override
	public void setColourRgb(int r, int g, int b) {
		activity.ColourChanged(r, g, b);
	}

	@Override
	public void selectTool(int toolId) {
		activity.ToolChanged(toolId);
	}

	@Override
	public long[] getCanvasSize() {
		return activity.GetCurrentCanvasSize();
	}

	@Override
	public void onInput(int action, float x, float y, float pressure, float tiltX, float tiltY, float rotation) {
		activity.OnMouseEventDroid(action, x, y, pressure, tiltX, tiltY, rotation);
	}

	@Override
	public void sampleAt(float x, float y) {
		activity.SampleThisStroke(x, y);
	}

	@Override
	public boolean updateToolPreview() {
		return activity.UpdateToolPreviewImage();
	}

	@Override
	public boolean isBusy() {
		return processing;
	}

	@Override
	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	// --- layers ---

	@Override
	public float getLayerProperty(long property, long layerIndex) {
		return activity.GetLayerPropFloat(property, layerIndex);
	}

	@Override
	public void setLayerProperty(long property, float value, long layerIndex) {
		activity.SetLayerPropFloat(property, value, layerIndex);
	}

	@Override
	public void setLayerModeProperty(long property, long mode, int layerIndex) {
		activity.SetLayerPropLong(property, mode, layerIndex);
	}

	@Override
	public boolean getLayerPreview(Bitmap bitmap, int layerIndex) {
		// This uses the same native call as getLayerBitmap, without the white backing.
		return activity.GetLayerBitmap(bitmap, layerIndex);
	}

	@Override
	public boolean getLayerBitmap(Bitmap bitmap, int layerIndex, boolean jpeg) {
		if (!activity.GetLayerBitmap(bitmap, layerIndex))
			return false;
		// DST_OVER paints white only behind the existing pixels, so transparent areas turn white
		// and painted ones stay as they are. This matters because JPEG keeps no alpha.
		if (jpeg)
			new Canvas(bitmap).drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
		return true;
	}

	@Override
	public void runLayerCommand(long command, int layerIndex) {
		// A layer command is sent as a backbone message whose integer value is the layer index.
		activity.SetBackboneMessageInt(command, layerIndex);
	}

	@Override
	public void runBooleanCommand(long command, boolean value) {
		activity.SetBackboneMessageBool(command, value);
	}

	@Override
	public void runLayerMoveCommand(long command, int from, int to) {
		activity.DoTwoLayerOperation(command, from, to);
	}

	@Override
	public void handleLayerAction(boolean allLayers, boolean deselect, int layerIndex) {
		// Backbone key 1 selects the layer, but only when not deselecting and the index is valid.
		if (!deselect && layerIndex >= 0)
			activity.SetBackboneDataInt(1, layerIndex);
		if (MainActivity.mainView != null)
			MainActivity.mainView.redrawLayers();
		// The ternary widens every branch to long, so LayerIndex is always a long extra: -1 for
		// all layers, otherwise the active layer from key 2 when layerIndex is negative, otherwise
		// layerIndex itself. For example, allLayers=false with layerIndex=-1 sends getIntValue(2).
		// Result code 16 identifies the reply.
		activity.startActivityForResult(new Intent(activity, LayerTransformActivity.class)
				.putExtra("LayerIndex", allLayers ? -1L : layerIndex < 0 ? getIntValue(2) : layerIndex).putExtra("AllLayers", allLayers), 16);
	}

	@Override
	public boolean pasteBitmap(Bitmap bitmap) {
		return activity.ImportImageToNewLayer(bitmap);
	}

	@Override
	public void handleButtonClick(View view) {
		// The constant goes first, so a view with no tag is simply ignored, like any tag other
		// than "layer".
		if ("layer".equals(view.getTag())) {
			// The layer is added through the engine, and then the layer list is redrawn so it
			// shows the new layer.
			activity.SetBackboneData(ADD_LAYER);
			if (MainActivity.mainView != null)
				MainActivity.mainView.redrawLayers();
		}
	}

	// --- references and tracing ---

	@Override
	public boolean addRefImage(Bitmap bitmap) {
		return activity.AddRefImage(bitmap);
	}

	@Override
	public boolean removeReferenceImage(int index) {
		return activity.DeleteRefImage(index);
	}

	@Override
	public long[] getReferenceSize(int index) {
		return activity.GetRefImageDimen(index);
	}

	@Override
	public boolean getReferenceBitmap(Bitmap bitmap, int index) {
		return activity.GetRefImageBmp(bitmap, index);
	}

	@Override
	public float[] getReferenceData(int index) {
		return activity.GetRefImageData(index);
	}

	@Override
	public void onRefChanged(int index, float x, float y, float rotation, int width, int height) {
		activity.SetRefImageData(index, x, y, rotation, width, height);
	}

	@Override
	public boolean loadImage(long key, Bitmap bitmap) {
		return activity.SetBackboneMessageBitmap(key, bitmap);
	}

	@Override
	public long[] getImageSize(long key, int index) {
		return activity.GetBackboneDataIntArray(key, 2);
	}

	@Override
	public boolean getImage(long key, Bitmap bitmap, int index) {
		return activity.GetBackboneDataBitmap(key, bitmap, index);
	}

	@Override
	public long[] getPointSetting(long key, int index) {
		return activity.GetBackboneDataIntArray(key, 2);
	}

	@Override
	public void setTraceTransform(float scale, int x, int y) {
		activity.ManualScaleTraceImage(scale, x, y);
	}

	@Override
	public void sendEvent(long key) {
		activity.SetBackboneData(key);
	}

	@Override
	public void chooseTracingImage() {
		// The view is never shown. It only carries the "trace" tag that onLoadImage receives.
		View trace = new View(activity);
		trace.setTag("trace");
		activity.onLoadImage(trace);
	}

	@Override
	public void takePhoto(View view) {
		activity.onTakeNewPhoto(view);
	}

	// --- tool presets and settings ---

	@Override
	public boolean activatePreset(String path) {
		return activity.ActivatePreset(path);
	}

	@Override
	public boolean createPreset(String name, Bitmap icon) {
		return activity.CreatePreset(name, icon);
	}

	/** The preset file was renamed on disk; the presets pop-up is listed again. */
	@Override
	public void renamePreset(String oldName) {
		// asks for the new name of the tool preset file oldName, then renames the file in its folder
		final File old = new File(oldName);
		final EditText input = new EditText(activity);
		// The .prs extension is hidden while editing, so "Oil.prs" shows as "Oil", and it is added
		// again on rename.
		input.setText(old.getName().endsWith(".prs") ? old.getName().substring(0, old.getName().length() - 4) : old.getName());
		// The name is capped at 50 characters and passed through the app's file-name filter.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50), MainActivity.fileNameFilter});
		new AlertDialog.Builder(activity).setTitle(R.string.rename).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						// An empty or all-space name is ignored. The file keeps its folder, and
						// the pop-up is refreshed only when renameTo succeeds.
						if (name.length() > 0 && old.renameTo(new File(old.getParentFile(), name + ".prs"))
								&& MainActivity.mainView != null)
							MainActivity.mainView.updatePresetsPopUp();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
	}

	/** Restores the newest preset backup (written by the presets export into <base>/Tmp/) into the presets folder. */
	@Override
	public void importPresets() {
		// listFiles gives null when the Tmp folder is missing, and then no backup is found.
		File[] backups = new File(MainActivity.getBaseFolder() + "/Tmp/").listFiles();
		File newest = null;
		if (backups != null) {
			for (File f : backups) {
				// Only PresetBackup_*.zip files count, and the latest lastModified wins. On a tie
				// the file met first is kept.
				if (f.getName().startsWith("PresetBackup_") && f.getName().endsWith(".zip")
						&& (newest == null || f.lastModified() > newest.lastModified()))
					newest = f;
			}
		}
		// Having no backup and a failed unzip both end in the same could-not-load message.
		if (newest == null || !AppGlobals.unzip(MainActivity.getToolPresetsFolder(), newest.getAbsolutePath())) {
			showMessage(R.string.could_not_load);
			return;
		}
		if (MainActivity.mainView != null)
			MainActivity.mainView.updatePresetsPopUp();
	}

	@Override
	public String getActivePresetName(int category) {
		String name = activity.GetBackboneDataString(category);
		// A null name from the engine becomes "", so callers never need a null check.
		return name != null ? name : "";
	}

	@Override
	public void resetSettings(int which) {
		activity.SetBackboneData(which);
	}

	@Override
	public String[] getPresetNames() {
		return activity.GetToolPresets();
	}

	@Override
	public long[] getPresetIconSize(int index) {
		return activity.GetPresetIconSize(index);
	}

	@Override
	public boolean getPresetIcon(int index, Bitmap bitmap) {
		return activity.GetPresetIcon(index, bitmap);
	}

	@Override
	public long[] getToolProperties() {
		return activity.GetCurrentToolPropertyList();
	}

	// --- activity ---

	@Override
	public boolean isActivityFinishing() {
		// A paused painting view counts as finishing too, so no dialog is shown over it.
		return activity.isFinishing() || (MainActivity.mainView != null && MainActivity.mainView.paused);
	}

	@Override
	public void showMessage(int resId) {
		MainActivity.showMessage(resId);
	}

	@Override
	public void showMessage(String message) {
		MainActivity.postMessage(message);
	}

	@Override
	public void exitApp() {
		activity.finish();
	}

	@Override
	public void showHelp(boolean upgrade) {
		activity.openHelp(upgrade);
	}

	@Override
	public void openMarket(boolean afterSave) {
		activity.openMarketPage();
	}

	@Override
	public void startShareIntent(Intent shareIntent, int fileType, String filePath) {
		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
	}

	@Override
	public View getCurrentFocusedView() {
		return activity.getCurrentFocus();
	}

	@Override
	public int getStatusBarHeight() {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The system dimension is looked up by name. If it isn't found, 0 is returned rather than
		// an exception.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	@Override
	public int getOrientationMode() {
		return activity.getOrientationMode();
	}

	/** Hands the engine the display rotation in quarter turns. */
	@Override
	public void setOrientation(int orientation) {
		activity.SetCurrentOrientation(orientation);
	}

	@Override
	public void setRotationLock(boolean lock, boolean flag, boolean temporary) {
		activity.applyOrientationLock(lock, flag, temporary);
	}

	@Override
	public void onDisplayRotationChanged() {
		// Without a painting view nothing is refreshed. The orientation is updated before the
		// canvas is redrawn after the rotation.
		if (MainActivity.mainView == null)
			return;
		MainActivity.mainView.updateCurrentOrientation();
		activity.refreshCanvasAfterRotation();
	}

	/** The canvas view changed size: the engine redraws into the canvas bitmap. */
	@Override
	public void onCanvasLayoutChanged() {
		activity.PassRedraw();
	}

	@Override
	public void onSavePromptHidden() {
	}

	/** Signs in first when there is no valid session; the upload follows the sign-in (MainActivity.onSuccess). */
	@Override
	public void onPenUpPost() {
		// Without a session, posting does nothing.
		if (MainActivity.penUpSession == null)
			return;
		// With a valid session the upload task starts immediately. Otherwise connect() asks for a
		// sign-in first.
		if (MainActivity.penUpSession.isValid())
			new MainActivity.PenUpConnectTask(activity).execute();
		else
			MainActivity.penUpSession.connect();
	}

	@Override
	public void onLibraryLoadError() {
		Toast.makeText(activity, R.string.could_not_load, Toast.LENGTH_LONG).show();
		// The app shows the toast and then closes, since it can't run without the native library.
		activity.finish();
	}
}
