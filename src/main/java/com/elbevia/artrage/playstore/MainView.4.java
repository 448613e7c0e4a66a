/*
 * Drives the main drawing view by sending commands to native painting code through JNI methods and
 * keeping the Android UI in step with it. Input points are queued in the static inputBuffer as
 * float arrays whose first value marks the point kind. Timers move the view in and out of a
 * waiting-for-gesture state. Popups, reference images, swatches and the colour and tool pods are
 * updated from here. Painting files are named, created, saved, copied to external storage and
 * deleted with java.io.File, and the view's scale and offsets map canvas rectangles to screen
 * redraws.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
	public Context mContext;
	protected FrameLayout fullLayout;
	
	protected ColourPod colourPod;
	protected ToolPod toolPod;
	LayersManager layersManager;
	SettingsManager settingsManager;
	
	/**
	 * Set in createNewPainting from the requested pixel size, and only after the native creation
	 * succeeds.
	 */
	public int currentPaintingWidth;
	public int currentPaintingHeight;
	
	/**
	 * Rotation of the view in degrees. It is added to the canvas rotation, and values of ±90 or
	 * ±270 swap which display axis each offset is measured on.
	 */
	protected int currentRotationOffset = 0;
	
	protected String currentPaintingName = "";
	
	/**
	 * HSV components passed to Color.HSVToColor: hue in degrees, saturation and value in 0..1.
	 */
	protected float hue = 168;
	protected float saturation = 1;
	protected float light = 1;
	
	protected boolean saveOnActivityChange = true;
	protected boolean initiated;
	
	/**
	 * Key for the PresetManager map and suffix of the "PRESET_PREF_" preference written in
	 * activateThisPreset.
	 */
	protected int mLastToolId = 4900;
	
	/**
	 * Static, so it is shared by every instance. While true, closePopUp leaves the popup open
	 * unless it is forced.
	 */
	protected static boolean popupLocked = false;
	protected ActivityCallback mActivityCallback;

	protected LinearLayout refsCanvasContainer;
	protected RefsCanvas refsCanvas;
	protected RefsAdapter refsAdapter;
	protected Bitmap mBitmap;
	/**
	 * Holds RefImage objects at the same indices that refsCanvas uses for its references.
	 */
	protected static List refsCollection = new ArrayList();
	
	private ListView refsList;
	protected ImageView canvasImage;
	static SwatchAdapter swatchAdapter;
	
	/**
	 * Queue of float arrays. drawTestStroke fills it with kind 0 for a stroke start, 2 for a move
	 * and 1 for a stroke end, followed by x, y and a fourth value.
	 */
	static List inputBuffer = new ArrayList();
	static boolean waitingForGesture = false;
	
	/**
	 * Scale and offsets map canvas coordinates to view pixels in doInvalidateRect as offset +
	 * coordinate * scale.
	 */
	float currentScale = 1;
	float currentXOffset = 0;
	float currentYOffset = 0;
	
	long firstDownTime = 0;
	
	/**
	 * Redraw requests are sent only while this is -1.
	 */
	int currentTask = -1;
	
	public int currentAction = 0;
	/**
	 * Date stamps of recent reassignBitmap calls. doReassignBitmap drops any older than five
	 * minutes.
	 */
	List reassignmentTries = new ArrayList();

	LinearLayout popup_container_wrap;
	FrameLayout popup_container;
	
	boolean cancelBusyTimer;
	
	boolean lockRotation;
	int currentlyOpenPopUpId;
	float canvasDefaultScale;
	
	Timer startWaitForGestureTimer;
	Timer startWaitForToolChangeTimer;
	int deltaFromStart;

	public boolean podLayoutOnTop;

	private Timer busyTimerDelayed;

	Animation.AnimationListener closePopUpListener;
	
	/**
	 * Request code 5 routes the result to MainActivity's onActivityResult. mContext must be a
	 * MainActivity, or the cast throws ClassCastException.
	 */
	final void startNewPaintingActivity() {
		Intent intent = new Intent(mContext, NewPaintingActivity.class);
		intent.putExtra("NEW_PAINTING", true);
	    ((MainActivity) mContext).startActivityForResult(intent, 5);
	}
	
	/**
	 * A cancelled java.util.Timer can't schedule again, so both timers are cancelled and a fresh
	 * one is built. WaitForGestureTask then runs once, 500 ms later, on that timer's own thread.
	 * Both timer fields must be non-null before the first call.
	 */
	private void startWaitingForGesture() {
		deltaFromStart = 0;
		waitingForGesture = true;
		
		startWaitForGestureTimer.cancel();
		startWaitForToolChangeTimer.cancel();
		
		startWaitForGestureTimer = new Timer();
		WaitForGestureTask waitTask = new WaitForGestureTask(this);
		
		startWaitForGestureTimer.schedule(waitTask, 500);
	}
	
	/**
	 * Cancels any pending gesture wait without scheduling a replacement task.
	 */
	private void startWaitingForToolChange() {
		waitingForGesture = true;
		startWaitForGestureTimer.cancel();
	}
	
	/**
	 * Out-of-range indices are ignored. The RefImage alpha is set to 1 or 0 to mirror the canvas
	 * visibility after the toggle, and then the list adapter is rebuilt.
	 */
	final void toogleRefVisibility(int _refIndex) {
		if(_refIndex >= 0 && _refIndex < refsCollection.size()){
			refsCanvas.toggleRef(_refIndex);
			refsCanvas.invalidate();
			((RefImage) refsCollection.get(_refIndex)).setAlpha(refsCanvas.isRefVisible(_refIndex) ? 1 : 0);
			updateRefsPopUp();
		}
	}
	
	/**
	 * Gives every direct ImageView child the same layout: left margin tools_margin and top margin
	 * -2 * density. getClass().equals needs an exact class match, so subclasses such as
	 * ImageButton are skipped.
	 */
	private void unselectAllTools(){
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParameters.setMargins((int) mContext.getResources().getDimension(R.dimen.tools_margin), (int) -(2 * MainActivity.density), 0, 0);
		for(int i=0;i<((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildCount();++i){
			if(((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildAt(i).getClass().equals(ImageView.class)){
				((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildAt(i).setLayoutParams(layoutParameters);
			}
		}
	}
	
	/**
	 * Builds a new adapter on each call, so the list shows the current contents of refsCollection.
	 */
	final void updateRefsPopUp() {
		if (refsCanvas != null) {
			refsAdapter = new RefsAdapter(mContext, refsCollection);
			refsList.setAdapter(refsAdapter);
		}
	}
	
	final void updateSettingsPopUp() {
		settingsManager.refresh();
	}
	
	/**
	 * Native methods are bound through JNI. The long message and property ids they take are passed
	 * through from the callers unchanged.
	 */
	native void DoTwoLayerOperation(long lFrom, long lTo, long lOperation);
	native void LoadImageForSource(String sName, long lSource);
	native void SetCurrentEnv();
	native void TransformSpecificLayer(long lID);	
	native boolean GetCompositeBitmap(Bitmap bitmap);
	native void ToolChanged(long lToolID);
	native void ColourChanged(int r, int g, int b);
	native boolean DoBackgroundFileRotation(String baseFileName, boolean clockwise);
	native void SetBackboneData(long lMessageID);
	native void SetBackboneDataBool(long lMessageID, boolean lData);
	native boolean SetBackboneDataString(long lMessageID, String sData);
	native long GetBackboneDataInt(long lMessageID);
	native long GetBackboneDataLong(long lMessageID);
	native boolean GetBackboneDataFlag(long lMessageID, boolean bData);
	native String GetBackboneDataString(long lMessageID);
	native long[] GetBackboneDataIntArray(long lMessageID, int iNumValues);
	native float GetBackboneDataFloat(long lMessageID);
	native boolean SetBackboneDataFloat(long lMessageID, float fData);
	native boolean SetBackboneDataNull(long lMessageID);

	native long[] GetBackboneDataIntArray4(long _lMesssageID, int numValues);
	native long[] GetBackboneDataColourArray(long lMesssageID);
	native float[] GetBackboneDataFloatColourArray(long lMesssageID);
	native boolean GetBackboneDataBitmap(long lMesssageID, Bitmap _pBitmap, long pImageSize);
	native void SetBackboneDataInt(long lMessageID, long lData);
	native boolean ImportImageToNewLayer(Bitmap bitmap);
	native boolean ImportImageToNewPainting(Bitmap bitmap);
	native void SetBackboneMessageLong(long lMesssageID, long lData);
	native boolean SetBackboneMessageBitmap(long lMesssageID, Bitmap _pBitmap);
	native void SetBackboneMessageBool(long lMesssageID, boolean bFlag);
	native void SetBackboneMessageInt(long lMesssageID, long lValue);
	native boolean GetCanvasPresetBitmap(String sPresetName, Bitmap bitmap);
	native void SetupCanvasPresetProxyCanvas(long width, long height);
	
	native void ReassignBitmap(Bitmap bitmap);
	native long[] GetCurrentCanvasSize();
    native boolean GetAboveLayerBitmap(Bitmap bitmap, long lLayerID);
    native boolean GetAllLayersBitmap(Bitmap bitmap);
	native boolean GetActiveLayerBitmap(Bitmap bitmap, long lLayerID);
	native boolean GetBelowLayerBitmap(Bitmap bitmap, long lLayerID);
	native boolean GetLayerBitmap(Bitmap bitmap, long lLayerID);
	native boolean GetPresetIcon(long lPresetID, Bitmap bitmap);
	native boolean CreateNewPainting(long width, long height, long red, long green, long blue, 
	                                        long lBlank, String sPresetFileName, float scale, float rotation,
	                                        boolean bHideUI);
	native boolean CreatePreset(String sName, Bitmap bitmap);
	native boolean AddRefImage(Bitmap bitmap);
	native void SetRefImageData(long lIndex, float fAlpha, float fX, float fY, long displayWidth, long displayHeight);
	native boolean SaveScriptIfRecording(String sRecordedScriptBaseName,
			String sRecordingsDir, String sPattern, boolean bAppend);

	native void StopScriptingIfRecording();
	
	native boolean PaintingHasScript(String sPainting);
	native boolean ChangeEnv();
	native long[] GetPresetIconSize(long lPreset);

	native long[] GetPTGBitmapForBitmap(Bitmap bitmap, String string, long left, long top);
	native long[] GetPaintingDimensions(String sPainting);
	native void ResetOrientation(long lForce);
	native String[] GetToolPresets();
	
	native float GetToolProperty(long pidProperty);
	native void SetToolProperty(long pidProperty, float fNewValue);
	
	native void SetLayerPropFloat(long lLayer, float fValue, long pid);
	native void SetLayerPropString(String sValue, long pid);

	native float GetLayerPropFloat(long lLayer, long pid);
	native String GetLayerPropString(long lLayer, long pid);
	
	native boolean ApplyLayerTransform(long lLayer, float fXOffset, float fYOffset, float fXScale, float fYScale, boolean bXFlip, boolean bYFlip, float fAngle, float fOpacity);
	
	/**
	 * Stores the preset in the map, activates it and saves it. For example, with mLastToolId 4900
	 * the key is "PRESET_PREF_4900". commit writes synchronously.
	 */
	void activateThisPreset(String sPreset){
		PresetManager.presets.put(mLastToolId, sPreset);
		ActivatePreset(sPreset);
		SharedPreferences.Editor editor = Logger.preferences.edit();
		editor.putString("PRESET_PREF_" + mLastToolId, sPreset);
		editor.commit();
	}
			
	/**
	 * Finds the first free numbered name and returns it without an extension. A trailing "_" plus
	 * three ASCII digits (48..57 are '0'..'9') starts the count after that number, but the base
	 * keeps that suffix. For example, "Sketch_007" starts at 8 and tests "Sketch_007_" +
	 * intToString(8,3) + ".png", counting up while the file exists. Names shorter than four
	 * characters start at 1.
	 */
	public String addUniqueNumberToFileName(String sBaseFileName, boolean bJPG, boolean bShared){
		int iSuffixValue = 1;
		char digit1, digit2, digit3;
		boolean bAddSuffix = false;
		// a name already ending in "_NNN" continues counting from that number
		if(sBaseFileName.length() >= 4){
			digit1 = sBaseFileName.charAt(sBaseFileName.length() -3);
			digit2 = sBaseFileName.charAt(sBaseFileName.length() -2);
			digit3 = sBaseFileName.charAt(sBaseFileName.length() -1);
			if((sBaseFileName.charAt(sBaseFileName.length() -4) == '_') && 
					(digit1 >= 48 && digit1 <= 57) && (digit2 >= 48 && digit2 <= 57) && (digit3 >= 48 && digit3 <= 57)){
				bAddSuffix = true;
			}
		}
		if(bAddSuffix){
			String sNum;
			sNum = sBaseFileName.substring(sBaseFileName.length()-3, sBaseFileName.length());
			try{
				iSuffixValue = Integer.parseInt(sNum) + 1;
			}catch(NumberFormatException nfe){
				Logger.logError("Couldnt convert number here");
			}
		}
		// Shared names are checked in the Shared subfolder of the app folder on external storage.
		// The others are checked in the public Pictures directory. bJPG only selects the extension
		// used for the existence test.
		if(bShared){
			String sPossibleFileName = Environment.getExternalStorageDirectory() + File.separator + "ArtRage" + File.separator+"Shared"+File.separator + sBaseFileName + "_" + intToString(iSuffixValue,3) + ((bJPG) ? (".jpg") : (".png"));
			File fPossibleFile = new File(sPossibleFileName);
			while (fPossibleFile.exists()){
				++iSuffixValue;
				sPossibleFileName = Environment.getExternalStorageDirectory() + File.separator + "ArtRage" + File.separator+"Shared"+File.separator + sBaseFileName + "_" + intToString(iSuffixValue,3) + ((bJPG) ? (".jpg") : (".png"));
				fPossibleFile = new File(sPossibleFileName);
			}
		}
		else{
			String sPossibleFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + sBaseFileName + "_" + intToString(iSuffixValue,3) + ((bJPG) ? (".jpg") : (".png"));
			File fPossibleFile = new File(sPossibleFileName);
			while (fPossibleFile.exists()){
				++iSuffixValue;
				sPossibleFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + sBaseFileName + "_" + intToString(iSuffixValue,3) + ((bJPG) ? (".jpg") : (".png"));
				fPossibleFile = new File(sPossibleFileName);
			}
		}
		return (sBaseFileName + "_" + intToString(iSuffixValue,3));
	}
		
	/**
	 * Marks the painting clean, passes the current name to MainActivity, and lets saves happen
	 * again on activity changes.
	 */
	public void afterCloseGallery(){
		currentAction = 0;
		MainActivity.setPaintingDirty(false);
		MainActivity.setCurrentPaintingName(currentPaintingName);
		saveOnActivityChange = true;
	}
	
	/**
	 * Posting queues the runnable on the UI thread, so this can be called from other threads.
	 */
	public void afterHideToolBar(){
		post(new HideToolBarRunnable(MainView.this));
	}
	
	/**
	 * The old RefsCanvas is recycled and replaced. The container then gets the canvas read through
	 * MainActivity.mainView.
	 */
	public void afterNewPainting(boolean useDimensionsDialog, String paintingName) {
		resetPainting();
		setCurrentPaintingName(paintingName);
		refsCanvas.recycle();
		refsCanvas = new RefsCanvas(MainActivity.mainView.mContext);
		refsCanvasContainer.removeAllViews();
		refsCanvasContainer.addView(MainActivity.mainView.refsCanvas);
		updateUIElements();
		fadeRefs(false);
	}
	
	/**
	 * If the project is dirty, SaveChoiceListener handles the chosen item. Cancel or a touch
	 * outside the dialog just dismisses it. Otherwise a new painting starts at once.
	 */
	protected void askForSaveThenNewBasicPainting() {
		if(isProjectDirty()) {
			AlertDialog.Builder saveBuilder = new AlertDialog.Builder(mContext);
			saveBuilder.setTitle(R.string.save_painting_message);
			saveBuilder.setItems(getResources().getStringArray(R.array.save_painting_array), new SaveChoiceListener(this));
			saveBuilder.setNegativeButton(R.string.cancel, null);
			AlertDialog saveDialog = saveBuilder.create();
			saveDialog.show();
			saveDialog.setCanceledOnTouchOutside(true);
        }
		else newBasicPainting();
	}
	
	/**
	 * Fits the canvas to the display. For example, a 1080x1920 display and a 2000x1500 canvas with
	 * no rotation give aspect ratios 0.5625 and 1.333. Width is the limit, so scale = 1080/2000 =
	 * 0.54, X offset = 0 and Y offset = (1920 - 810)/2 = 555.
	 */
	void calculateDefaultScaleForCanvasSize() {
		Point size = getDisplaySize();
		int iWidth = size.x;
		int iHeight = size.y;
		
		int iLockWidth = Logger.preferences.getInt("LOCK_WIDTH", -1);
		int iLockHeight = Logger.preferences.getInt("LOCK_HEIGHT", -1);
		
		// Locked sizes replace the display size only when rotation is locked and both stored
		// values are positive.
		if(lockRotation && iLockWidth > 0 && iLockHeight > 0) {
			iWidth = iLockWidth;
			iHeight = iLockHeight;
		}
		
		long[] canvasSize = GetCurrentCanvasSize();
		int iCanvasWidth = (int) canvasSize[0];
		int iCanvasHeight = (int) canvasSize[1];		
		
		// The native value is scaled by 360, so it reads as a fraction of a full turn. One wrap is
		// applied: 270 + 0.5*360 = 450 becomes 90, while exactly 360 stays 360.
		float canvasRotation = currentRotationOffset + GetBackboneDataFloat(7L)*360.0f;
		if(canvasRotation > 360.0f)
			canvasRotation -= 360.0f;
		
		if(canvasRotation < -360.0f)
			canvasRotation += 360.0f;
		
		int iAdjustedWidth, iAdjustedHeight;
		// Exact float comparisons: only a rotation of exactly ±90 or ±270 swaps width and height.
		if((canvasRotation == 90) || (canvasRotation == 270) ||(canvasRotation == -90) || (canvasRotation == -270)) {
			iAdjustedWidth = iCanvasHeight;
			iAdjustedHeight = iCanvasWidth;
		} else {
			iAdjustedWidth = iCanvasWidth;
			iAdjustedHeight = iCanvasHeight;
		}	
		
		float fScale = 1;
		
		float fDisplayAspectRatio = (float)iWidth/(float)iHeight;
		float fCanvasAspectRatio = (float)iAdjustedWidth/(float)iAdjustedHeight;
	    if(fDisplayAspectRatio > fCanvasAspectRatio)
	    	fScale = (float)iHeight/(float)iAdjustedHeight;
	    else
	    	fScale = (float)iWidth/(float)iAdjustedWidth;
		
		// with the view turned sideways the offsets swap axes
		if((currentRotationOffset == 90)  || (currentRotationOffset == 270) || (currentRotationOffset == -90) || (currentRotationOffset == -270)) {
			currentXOffset = (int)((iHeight - (float)iAdjustedHeight*fScale)/2);
		    currentYOffset = (int)((iWidth - (float)iAdjustedWidth*fScale)/2);
		} else {
			currentXOffset = (int)((iWidth - (float)iAdjustedWidth*fScale)/2);
		    currentYOffset = (int)((iHeight - (float)iAdjustedHeight*fScale)/2);
		}
		
		canvasDefaultScale = fScale;
	}
	
	/**
	 * Setting cancelBusyTimer first lets code that checks the flag see the cancel even if its
	 * timer task already started.
	 */
	void cancelBusyDelayed() {	
		cancelBusyTimer = true;
		
		if(busyTimerDelayed != null) {
			busyTimerDelayed.cancel();
			Logger.debug("busy timer cancelled");
		}
		showBusy(2L);
	}

	public void cancelLayerTransform() {
		// Assumes the overlay being closed is child index 2 of fullLayout.
		fullLayout.removeViewAt(2);
		((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).removeAllViews();
		((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).setVisibility(View.GONE);
		enableAllUI(true);
		// Reapplies the orientation lock from the LOCK_ROTATION preference, which defaults to
		// false.
		mActivityCallback.applyOrientationLock(Logger.preferences.getBoolean("LOCK_ROTATION", false), false, true);
	}	
	
	public void cancelManualTrace() {
		fullLayout.removeViewAt(2);
		enableAllUI(true);
		SetBackboneDataFloat(3001000168L, 0.0f);
		mActivityCallback.applyOrientationLock(Logger.preferences.getBoolean("LOCK_ROTATION", false), false, true);
	}
	
	/**
	 * Drops queued points from the front up to the next kind-1 entry, which stays in the buffer.
	 * For example, kinds [0,2,2,1,0] leave [1,0]. An empty buffer is left unchanged.
	 */
	public void cancelStroke() {			
		waitingForGesture = true;
		
		// drop queued points up to the next stroke end
		while (inputBuffer.size() > 0 && ((float[])inputBuffer.get(0))[0] != 1.0f) {
			inputBuffer.remove(0);
		}
		
		waitingForGesture = false;
	}
	
	/**
	 * The HSV colour becomes RGB and the preset index becomes a path before both are passed to the
	 * native call.
	 */
	public void changeCanvasSettings(float[] colour, int rotationType, int presetNumber, float angle, float scale) {
		int iColor = Color.HSVToColor(colour);
		
		String sPreset = getPresetPathFromIndex(presetNumber);
				
		SetCanvasValues(Color.red(iColor), Color.green(iColor), Color.blue(iColor), scale, angle, rotationType, sPreset);
	}	
	
	/**
	 * Rebuilds the colour from the HSV fields. The pod is updated only when calledFromPod is true,
	 * and the native side gets 0..255 RGB only when sendToNative is true.
	 */
	public void changeColour(boolean sendToNative, boolean calledFromPod) {
        float[] hsv = new float[]{hue, saturation, light};        
        int colour = Color.HSVToColor(hsv);
        if(calledFromPod) colourPod.setColourHSV(hsv);
        if (sendToNative) ColourChanged(Color.red(colour), Color.green(colour), Color.blue(colour));
    }
	
	/**
	 * calledFromBridge is not used. The update is posted so it runs on the UI thread.
	 */
	public void changeColourUI(int[] colourUI,boolean calledFromBridge) {
		post(new ColourUIRunnable(MainView.this,colourUI));
	}
	
	/**
	 * Converts the stored swatch colour to HSV, copies it into the fields, and pushes it to both
	 * the pod and the native side.
	 */
	public void changeToSwatch(int number) {
		float [] swatchHSV = new float [3];
		Color.colorToHSV(Integer.valueOf(swatchAdapter.getColour(number)), swatchHSV);
		hue = swatchHSV[0];
		saturation = swatchHSV[1];
		light = swatchHSV[2];
		changeColour(true,true);
	}
	
	/**
	 * Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
	 */
	void changeToolSize(float _newSize) {
		float fValue = Math.max(0, Math.min(_newSize, 1));
		SetToolProperty(3000000100L, fValue);
	}
	
	void checkUndoRedo() {
		post(new UndoRedoRunnable(MainView.this));
	}
	
	/**
	 * Does nothing until initiated is set. Forcing clears the lock and resets its icon. If the
	 * animation can't be loaded, the containers are hidden at once; otherwise closePopUpListener
	 * handles the end of the animation.
	 */
	void closePopUp(boolean force) {
		if (initiated) {
			if (force) {
				popupLocked = false;
				((ImageButton) fullLayout.findViewById(R.id.popup_lock)).setImageResource(R.drawable.unlock_tray_tmp);
			}
			if (!popupLocked && (popup_container_wrap.getVisibility() != View.GONE || currentlyOpenPopUpId != 0)) {
				if(currentlyOpenPopUpId == R.id.ic_layers){
				    layersManager.hide();
			    }
			    currentlyOpenPopUpId = 0;
			    Animation animHide = AnimationUtils.loadAnimation(mContext, podLayoutOnTop?R.anim.close_popup_anim_incl_alpha:R.anim.close_popup_anim_incl_alpha_bottom);
			    if(animHide != null){
			    	animHide.setAnimationListener(closePopUpListener);
			    	popup_container_wrap.startAnimation(animHide);
			    }else{
			    	popup_container_wrap.setVisibility(View.GONE);
			    	popup_container.setVisibility(View.GONE);
			    }
			    disableAllTopBarButtons();
			}
		}
	}
	
	/**
	 * Creates any missing parent folders first. createNewFile leaves an existing file as it is,
	 * and an IOException is printed and swallowed.
	 */
	public void createFile(String sFilePath){
		File file = new File(sFilePath);
		String filePathName = file.getParent();
		if(filePathName!=null && filePathName != ""){
			File folder = new File(filePathName);
			if(!folder.exists()){
				folder.mkdirs();
			}
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}										
	}	
	
	
	public void createFolder(String sFolderPath){
		File folder = new File(sFolderPath);
        if (!folder.exists()) {
      	  folder.mkdirs();
        }
	}
	
	/**
	 * With no colour given, 0xFFFFFA gives r=255, g=255, b=250. The method returns false without
	 * doing anything when mBitmap or mContext is null. The bitmap is cleared to the canvas
	 * background before the native call.
	 */
	public boolean createNewPainting(String painting, int widthInPixels, int heightInPixels, float[] bckgdColour, int blankCanvas, int presetFileID, float rotationValue, float scaleValue, boolean hidePaintArea) {
		int backColour = 0xFFFFFA;
		if(bckgdColour != null) backColour = Color.HSVToColor(bckgdColour);		
		
		boolean created = false;
		String presetPath = getPresetPathFromIndex(presetFileID);
		
		if(mBitmap!=null){
			if(mContext != null){
				int canvasColor = mContext.getResources().getColor(R.color.canvas_background);
				mBitmap.eraseColor(canvasColor);
				int r = Color.red(backColour);
				int g = Color.green(backColour);
				int b = Color.blue(backColour);
				boolean bNewCreated = CreateNewPainting(widthInPixels, heightInPixels, r, g, b, blankCanvas, presetPath, scaleValue, rotationValue, hidePaintArea);
				if(!bNewCreated){
					Toast.makeText(mContext, "\n     " + (String)mContext.getText(R.string.could_not_create_new) + "     \n", Toast.LENGTH_SHORT).show();				
				}else{
					// On success the painting is marked clean and its size recorded before
					// reassignBitmap.
					SetBackboneMessageBool(2L, false);
					created = true;
					loadRefImagesFromProject();
					afterCloseGallery();				
					currentPaintingWidth = widthInPixels;
					currentPaintingHeight = heightInPixels;
					reassignBitmap();
				}
			}
		}
		return created;
	}
	
	/**
	 * Logs an error both when the file is missing and when deletion fails.
	 */
	public void deleteFile(String sFilePath){
		File file = new File(sFilePath);
		boolean bDeleted = false;
		if(file.exists()){				
			bDeleted = file.delete();
		}
		if(!bDeleted){
			Logger.logError("could not delete file: " + sFilePath);
		}
	}
	
	/**
	 * list returns null for a missing folder. File.delete can't remove non-empty subfolders, so
	 * only files and empty folders go. System.gc is only a hint to the runtime.
	 */
	public void deleteInternalPaintingFiles(){
		String [] paintingsList = new File(MainActivity.getPaintingsDir()).list();
		if(paintingsList != null){
			for(int i =0; i<paintingsList.length; ++i){
				if(paintingsList[i] != null){
					File curFile = new File(new File(MainActivity.getPaintingsDir()), paintingsList[i]);
					curFile.delete();
				}
			}
		}		
		String [] tmpsList = new File(mContext.getFilesDir()+"/tmp/").list();
		if(tmpsList != null){
			for(int i =0; i<tmpsList.length; ++i){
				if(tmpsList[i] != null){
					File curFile = new File(mContext.getFilesDir()+"/tmp/", tmpsList[i]);
					curFile.delete();
				}
			}
		}	
		System.gc();				
	}
	
	public void deleteLayer() {
		layersManager.removeCurrent();
	}
	
	/**
	 * postInvalidate can be called from non-UI threads. Any exception is printed and ignored.
	 */
	public void doInvalidate(){
		try{
			if(currentTask == -1){
				canvasImage.postInvalidate();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    /**
     * Maps the canvas rect to view pixels. With offsets 0 and 555 and scale 0.54, the rect
     * (100,200,300,400) becomes (54,663,162,771).
     */
    public void doInvalidateRect(int left, int top, int right, int bottom){
    	try{
    		if(currentTask == -1){
    			canvasImage.postInvalidate( (int)(currentXOffset + left*currentScale),
    									    (int)(currentYOffset + top*currentScale),
    									    (int)(currentXOffset + right*currentScale),
    									    (int)(currentYOffset + bottom*currentScale) );
    		}
    	}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    
    /**
     * Tries older than 300000 ms are pruned first. Five recent tries give size 5, which is not
     * above 5, so the sixth reassign runs; the next call inside the window warns instead. Warned
     * calls are not recorded.
     */
    public void doReassignBitmap() {
		Date newDate = new Date();
		Date checkDate;
		// only tries from the last five minutes count
		Iterator iterator = reassignmentTries.iterator();
		while(iterator.hasNext()) {
			checkDate = (Date)iterator.next();
			if((newDate.getTime()-checkDate.getTime()) > 5*60*1000)
				iterator.remove();
		}

		if(reassignmentTries.size() > 5)
			showGeneralWarning();
		else {
			reassignBitmap();
			reassignmentTries.add(newDate);
		}
	}

	/**
	 * back holds the name from before ensurePaintingHasName. An empty projectName saves under the
	 * current name. Directory strings are joined to the name with no separator added. A failed
	 * copy shows a message and returns false.
	 */
	boolean doSavePainting(String projectName) {
		boolean success = false;
		String back = currentPaintingName;
		ensurePaintingHasName();
		String saveName = projectName;
		if(projectName.compareTo("") == 0)
			saveName = currentPaintingName;
		try	{
			success = SetBackboneDataString(1L, saveName);
			if(success) {
				setCurrentPaintingName(saveName);

				boolean successCopy = Logger.copyFile(new File(MainActivity.getPaintingsDir()+ saveName), new File(MainActivity.getExternalPaintingsDir()+ saveName));

				if(successCopy) {
					success = true;
					SetBackboneData(3L);
					success = true;
				}else {
					MainActivity.showMessage(R.string.could_not_save);
					success = false;
				}

				// When an explicit new name differs from a previous non-empty name, the old
				// internal file is deleted. This also happens when the copy failed.
				if(projectName.compareTo("") != 0 && back.compareTo("") != 0 && saveName.compareTo(back) != 0) {
					File oldInternal = new File(MainActivity.getPaintingsDir()+ back);
					oldInternal.delete();
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Paths outside external storage are resolved as assets. For example, filesDir +
	 * "/Resources_NDK/x" becomes "Resources_NDK/x.mp3". The path must be non-empty after
	 * stripping, since its first character is read.
	 */
	public boolean doesFileExist(String string) {
		boolean success = true;
		// paths outside external storage are looked up in the app assets
		if(! string.contains(Environment.getExternalStorageDirectory().toString())){
			if(string.contains("Resources_NDK") && !string.endsWith(".mp3")){
				string = string + ".mp3";
			}
			if(string.contains(mContext.getFilesDir().toString())){
				string = string.replace(mContext.getFilesDir().toString(), "");
			}
			if(string.substring(0, 1).equals("/")){
				string = string.substring(1,string.length());
			}
			
			try {
				mContext.getAssets().open(string).close();
			} catch (IOException e) {
				success = false;
			}
			return success;
		}
		return new File(string).exists();
	}
	
	/**
	 * Paths outside external storage are reported as existing without a check.
	 */
	public boolean doesFolderExist(String string) {
		if(! string.contains(Environment.getExternalStorageDirectory().toString())){
			return true;
		}
		return new File(string).exists();
	}
	
	/**
	 * Queues a test path made of a start at (100,100), moves in 10-pixel steps right, down and
	 * back left, and an end point. For example, with width 1080 the right leg stops at x=980, and
	 * the left leg returns to x=100.
	 */
	void drawTestStroke() {
        Point size = getDisplaySize();
        int iWidth = size.x;
		int iHeight = size.y;
		
		// Records the time the synthetic stroke starts.
		firstDownTime = new Date().getTime();
		
		inputBuffer.add(new float[] {0, 100, 100, 1});
		
        int x = 100;
		for(; x < iWidth - 100; x+=10) {
			float[] nextStep = new float[] {2, x, 100, 1};
			inputBuffer.add(nextStep);
		}
		
		int y = 100;
		for(; y < iHeight - 100; y+=10) {
			float[] nextStep = new float[] {2, x, y, 1};
			inputBuffer.add(nextStep);
		}
		
		for(; x > 100; x-=10) {
			float[] nextStep = new float[] {2, x, y, 1};
			inputBuffer.add(nextStep);
		}
		
		float[] nextStep = new float[] {1, x, y, 1};
			inputBuffer.add(nextStep);
	}

}
