package com.elbevia.artrage;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

/**
 * What the painting screen (MainView and the pods, managers and views it hands it to, as
 * mainView.mActivityCallback) asks of its activity: the painting engine, reached through
 * BaseActivity's native methods, and the activity's own dialogs, intents and lifecycle.
 * Keys named "key" are the engine's backbone data / message ids (GetBackboneData* / SetBackboneData*).
 */
public interface ActivityCallback
{
	// --- engine set-up and painting files ---

	/** Sets up the native environment with the canvas and tool preview bitmaps, core count, language, assets and folders (SetupEnv); false if it failed. */
	boolean initNativeEnvironment(Bitmap canvas, Bitmap toolPreview, long cores, String language, AssetManager assets,
			String filesDir, String externalDir, String picturesDir, String dcimDir, String musicDir,
			long rotation, float density, boolean flag, String versionName);

	/** Sets up the project folders for the current painting (SetupProject); false if it failed. */
	boolean initProject();

	/** Hands the engine a new canvas bitmap after the view was resized or the bitmap replaced (ReassignBitmap). */
	void setCanvasBitmap(Bitmap canvas);

	/** Creates a new painting of width x height with the paper colour r,g,b, the grain index, the canvas preset path, the paper's roughness, metallic, scale and opacity, recording a script or not, saved as fileName (CreateNewPainting); false if it failed. */
	boolean createPainting(int width, int height, int r, int g, int b, int grainIndex, String presetPath,
			float roughness, float metallic, float scale, float opacity, boolean recordScript, String fileName);

	/** Applies new canvas settings: paper colour r,g,b, the paper's metallic, roughness, scale and opacity, the grain index and canvas preset path (SetCanvasValues). */
	void applyCanvasSettings(int r, int g, int b, float metallic, float roughness, float scale, float opacity,
			int grainIndex, String presetPath);

	/** Loads the named painting file from the paintings folder into the engine (mode 2 = open as current painting); false if it failed. */
	boolean loadPaintingFile(int mode, String fileName);

	/** Loads a bitmap as a new one-layer painting (ImportImageToNewPainting); false if it failed. */
	boolean loadBitmapAsPainting(Bitmap bitmap);

	/** Tells the activity a painting finished loading (mode as in loadPaintingFile; fromTmp when restored from the temp save). */
	void onPaintingLoaded(int mode, boolean fromTmp);

	/** True once the engine holds a loaded painting. */
	boolean isPaintingLoaded();

	/** Saves the current painting under fileName in the paintings folder (mode 1 = save current painting); false if it failed. */
	boolean saveFile(int mode, String fileName);

	/** Renders the painting file at path into bitmap, at width x height (-1, -1 = full size) (GetPTGBitmapForBitmap); returns {width, height}, -1 on failure. */
	long[] renderToBitmap(Bitmap bitmap, String path, long width, long height);

	/** Records the file now being painted, after a save, a load or a rename. */
	void setCurrentFile(File file);

	/** Tells the activity that a painting has been saved (3 = saved from the painting screen). */
	void notifyPaintingSaved(int state);

	/** Makes a saved image/painting file known to the media store and the gallery. */
	void onFileSaved(String path);

	/** Copies the painting file to a backup/export location. */
	void exportFile(File file);

	/** Opens a painting or image file from path in the painting screen (the painting-from-image and open-with intents). */
	void openPainting(String path);

	/** Opens the gallery screen. */
	void openGallery();

	/** Tells the activity the background listing of painting files (AppGlobals.paintings) is done. */
	void onPaintingsListed();

	// --- engine values ---

	/** Reads a flag from the engine, def when it has none (GetBackboneDataFlag). Keys: 5 painting dirty, 3/4 undo/redo available, 1 trace visible, 2 trace loaded, 6/7 tracing colour/refs shown. */
	boolean getBool(long key, boolean def);

	/** Sets a flag in the engine (SetBackboneDataBool / SetBackboneMessageBool). */
	void setBool(long key, boolean value);

	/** Reads a float value from the engine (GetBackboneDataFloat / GetToolProperty): 2 tool size 0..1, 3 metallic, 4 first tool id, 7 canvas rotation / 360, tool property ids 3000000xxx. */
	float getFloatValue(long key);

	/** Sets a float value or sends a message with a float to the engine (SetBackboneDataFloat / SetToolProperty): tool properties 3000000xxx, 3001000088/89 undo/redo, 3001000168 trace, 3001000325 metallic; false if refused. */
	boolean setFloatValue(long key, float value);

	/** Reads an integer value from the engine (GetBackboneDataInt): 1 layer count, 2 active layer index, 3 reference count, 4 trace scale option, 3000000071 blend mode. */
	long getIntValue(long key);

	/** Sets an integer value in the engine (SetBackboneDataInt): 1 select layer, 3000000071 blend mode. */
	void setIntValue(long key, long value);

	/** Reads a colour as {r, g, b} 0..255 (GetBackboneDataColourArray): 1 current colour. */
	long[] getLongValues(long key);

	/** Sets the current colour, 0..255 each (ColourChanged). */
	void setColourRgb(int r, int g, int b);

	/** Tells the engine which tool to use (ToolChanged). */
	void selectTool(int toolId);

	/** Returns the painting's size {width, height} in pixels (GetCurrentCanvasSize). */
	long[] getCanvasSize();

	/** Feeds one touch event to the engine (OnMouseEventDroid): action 0 down, 2 move, 1 up; canvas x, y, pressure, tilt x, tilt y, rotation. */
	void onInput(int action, float x, float y, float pressure, float tiltX, float tiltY, float rotation);

	/** Samples the canvas colour at canvas x, y (SampleThisStroke). */
	void sampleAt(float x, float y);

	/** Redraws the current tool's preview image (UpdateToolPreviewImage); false if it failed. */
	boolean updateToolPreview();

	/** True while the engine is working (a stroke, load or save running). */
	boolean isBusy();

	/** Marks the engine as processing (true) or idle (false) while a stroke batch runs. */
	void setProcessing(boolean processing);

	// --- layers ---

	/** Reads a property of a layer (GetLayerPropFloat): 1 opacity, 2 and 6 visible (1 = shown), 3 angle, 4 blend mode, 5 bump mode, 8/9 cut/copy possible (non-zero). */
	float getLayerProperty(long property, long layerIndex);

	/** Sets a property of a layer (SetLayerPropFloat): 3001000289 opacity, 3001000291 visible, 3001000292 visibility toggle. */
	void setLayerProperty(long property, float value, long layerIndex);

	/** Sets a mode property (3001000294 blend, 3001000295 bump) of a layer (SetLayerPropLong). */
	void setLayerModeProperty(long property, long mode, int layerIndex);

	/** Fills bitmap with the preview of layer layerIndex; false if there is none. */
	boolean getLayerPreview(Bitmap bitmap, int layerIndex);

	/** Fills bitmap with layer layerIndex at full size, flattened on white for jpeg (GetLayerBitmap); false if it failed. */
	boolean getLayerBitmap(Bitmap bitmap, int layerIndex, boolean jpeg);

	/** Runs a layer command (3001000020 and the cut/copy/align ids) on layer layerIndex. */
	void runLayerCommand(long command, int layerIndex);

	/** Runs a command with a flag (3001000019 paste options). */
	void runBooleanCommand(long command, boolean value);

	/** Moves the layer at index from to index to (3001000296) (DoTwoLayerOperation); LayersManager passes the dragged layer first. */
	void runLayerMoveCommand(long command, int from, int to);

	/** Selects layer layerIndex and opens the layer transform screen on it, or on all layers (result 16). */
	void handleLayerAction(boolean allLayers, boolean deselect, int layerIndex);

	/** Pastes bitmap into a new layer (ImportImageToNewLayer); false if it failed. */
	boolean pasteBitmap(Bitmap bitmap);

	/** Handles an add button whose view tag names what to add ("layer" adds a layer). */
	void handleButtonClick(View view);

	// --- references and tracing ---

	/** Adds a reference image to the painting (AddRefImage); false if it failed. */
	boolean addRefImage(Bitmap bitmap);

	/** Removes reference image index from the painting (DeleteRefImage); false if it failed. */
	boolean removeReferenceImage(int index);

	/** Returns the size {width, height} of reference image index (GetRefImageDimen). */
	long[] getReferenceSize(int index);

	/** Fills bitmap with reference image index (GetRefImageBmp). */
	boolean getReferenceBitmap(Bitmap bitmap, int index);

	/** Returns position, scale and rotation of reference image index (GetRefImageData). */
	float[] getReferenceData(int index);

	/** Stores reference index's position (fractions of the display), rotation and size in the painting (SetRefImageData). */
	void onRefChanged(int index, float x, float y, float rotation, int width, int height);

	/** Loads bitmap as image key (0 = tracing image) into the engine; false if it failed. */
	boolean loadImage(long key, Bitmap bitmap);

	/** Returns the size {width, height} of image key, index (1 = tracing image). */
	long[] getImageSize(long key, int index);

	/** Fills bitmap with image key, index (1 = tracing image); false if there is none. */
	boolean getImage(long key, Bitmap bitmap, int index);

	/** Returns a point {x, y} value of the engine (2 = tracing image offset). */
	long[] getPointSetting(long key, int index);

	/** Scales/moves the tracing image (ManualScaleTraceImage). */
	void setTraceTransform(float scale, int x, int y);

	/** Sends a message without value to the engine (tracing commands 3001000170..177). */
	void sendEvent(long key);

	/** Lets the user choose a tracing image. */
	void chooseTracingImage();

	/** Takes a photo with the camera for what the view's tag names ("import", "ref", "trace"). */
	void takePhoto(View view);

	// --- tool presets and settings ---

	/** Activates the tool preset file at path (ActivatePreset); false if it failed. */
	boolean activatePreset(String path);

	/** Creates a tool preset named name with icon (CreatePreset); false if it failed. */
	boolean createPreset(String name, Bitmap icon);

	/** Asks the user for a new name for the tool preset file oldName and renames it. */
	void renamePreset(String oldName);

	/** Imports the bundled tool presets into the presets folder. */
	void importPresets();

	/** Returns the name of the active preset of tool category (1 = current tool). */
	String getActivePresetName(int category);

	/** Resets the current tool's settings to default (1 = current tool). */
	void resetSettings(int which);

	/** Returns the tool presets' file paths (GetToolPresets). */
	String[] getPresetNames();

	/** Returns the size {width, height} of preset icon index (GetPresetIconSize). */
	long[] getPresetIconSize(int index);

	/** Fills bitmap with preset icon index (GetPresetIcon); false if it failed. */
	boolean getPresetIcon(int index, Bitmap bitmap);

	/** Returns the ids of the current tool's properties (GetCurrentToolPropertyList). */
	long[] getToolProperties();

	// --- activity ---

	/** True when the activity is finishing or paused, so no dialog may be shown. */
	boolean isActivityFinishing();

	/** Shows a message to the user (string resource). */
	void showMessage(int resId);

	/** Shows a message to the user. */
	void showMessage(String message);

	/** Closes the app (after a quit, or when it can't go on). */
	void exitApp();

	/** Shows the help screen (true = the upgrade page). */
	void showHelp(boolean upgrade);

	/** Opens the app store page to buy the full version (true = after saving from help). */
	void openMarket(boolean afterSave);

	/** Starts the share chooser for shareIntent (fileType 0 image, 1 painting) of filePath. */
	void startShareIntent(Intent shareIntent, int fileType, String filePath);

	/** Returns the view that has the input focus (to hide the soft keyboard). */
	View getCurrentFocusedView();

	/** Returns the status bar height in pixels. */
	int getStatusBarHeight();

	/** Returns the orientation mode (1 = follow the sensor). */
	int getOrientationMode();

	/** Sets the activity's orientation (an ActivityInfo.SCREEN_ORIENTATION_* value). */
	void setOrientation(int orientation);

	/** Locks (true) or unlocks the screen rotation (SetCurrentOrientation); temporary = only while the tracing image is placed (true at its start and end), false when applying the user's LOCK_ROTATION setting. */
	void setRotationLock(boolean lock, boolean flag, boolean temporary);

	/** Tells the activity the display was rotated (SetCurrentOrientation). */
	void onDisplayRotationChanged();

	/** Tells the activity the canvas view was laid out (sizes known). */
	void onCanvasLayoutChanged();

	/** Tells the activity the save prompt was hidden. */
	void onSavePromptHidden();

	/** Opens the art-sharing post screen for the current painting. */
	void onPenUpPost();

	/** Shows the native-library load error and closes. */
	void onLibraryLoadError();
}
