package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Timer;

@SuppressLint({"UseSparseArrays"})
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {
	
	ImageView canvasShadow;
	protected ImageView canvasImage;
	protected Bitmap mBitmap;
	
	private FrameLayout popup_container;
	private LinearLayout popup_container_wrap;
	private LinearLayout popup_body;

	private ImageView colourSamplePreview;
	private Bitmap samplingAlphaMask;
	private Bitmap samplingBackground;
	
	protected ActivityCallback mActivityCallback;
	public Context mContext;
	
	protected FrameLayout fullLayout;
	SettingsManager settingsManager;
	TracingManager tracingManager;
	LayersManager layersManager;
	PresetsListAdapter presetAdapter;
	
	float currentScale = 1.0f;
	float currentRotation = 0.0f;
	float currentXOffset = 0.0f;
	float currentYOffset = 0.0f;
	
	protected Timer t;
	
	Matrix canvasMatrix = new Matrix();
	int currentTask = -1;
	public int currentAction = 0;
	Bitmap shadowBitmap;
	
	boolean useTouchPressure = false;
	float touchPressureOffset = 0.0f;
	float touchPressureAmplitude = 1.0f;
	int touchPressureMode = -1;
	
	Paint xferPaint;
	
	boolean lockRotation;
	int currentlyOpenPopUpId;
	float angleDiff15 = 0f;
	
	Animation.AnimationListener openPopUpListener;
	
	public int currentPaintingWidth;
	public int currentPaintingHeight;
	
	boolean isCurrentlyReassigningBitmap = false;
	
	protected void onTracePhotoLoaded(Bitmap resultBitmap) {
		tracingManager.onTraceImageLoaded(resultBitmap);
		
		// A synthetic view carrying the ic_refs id sends this through onClick as if that button
		// had been tapped.
		final View view = new View(this.mContext);
		view.setId(R.id.ic_refs);
		onClick(view);
	}
	
	protected void repositionPopUp() {
		final View view = fullLayout.findViewById(currentlyOpenPopUpId);
		
		showPopUp1(view);
		
		// Positioning runs 500 ms after showPopUp1. The view is looked up by currentlyOpenPopUpId,
		// so that id must still name an existing view.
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
	
	protected void positionPopup(View view) {
		// The popup is centred under its anchor, then clamped so it stays between minus
		// normal_padding and the display width minus the popup width. For example, an anchor with
		// left 20 and width 40 and a popup 300 wide gives -110, which is clamped to -padding.
		int popUpPosX = (view.getLeft() + view.getWidth()/2) - getPopUpWidthForViewId(view.getId())/2;
		
		int extraMarginLeft = -(int)getResources().getDimension(R.dimen.normal_padding);
		
		popUpPosX = Math.max(extraMarginLeft, Math.min(getDisplaySize().x - getPopUpWidthForViewId(view.getId()), popUpPosX));
		
		FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    	
    	// Util.defaultEnabled decides whether the popup hangs from the top or sits above a bottom
    	// margin.
    	relParams.gravity = Util.defaultEnabled ? Gravity.TOP : Gravity.BOTTOM;
    	
    	relParams.setMargins(popUpPosX, (int)(MainActivity.smallScreen ? (8f*MainActivity.uiScale) : 0), 0, Util.defaultEnabled ? 0 : (int)((MainActivity.smallScreen ? 3f : 30f) * MainActivity.uiScale));
    	LinearLayout view2 = (LinearLayout)fullLayout.findViewById(R.id.popup_container_wrap);
    	view2.setLayoutParams(relParams);
    	
    	// The top cap replaces the body shadow only for a bottom-anchored popup on a small screen.
    	if(MainActivity.smallScreen && !Util.defaultEnabled) {
    		fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.VISIBLE);
    		fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.GONE);
    	} else {
    		fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.GONE);
    		fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.VISIBLE);
    	}
    	
    	popup_body.setVisibility(View.VISIBLE);
		popup_container_wrap.setVisibility(View.VISIBLE);
		popup_container.setVisibility(View.VISIBLE);
		
		Animation animation = AnimationUtils.loadAnimation(mContext, Util.defaultEnabled ? R.anim.open_popup_anim_incl_alpha : R.anim.open_popup_anim_incl_alpha_bottom);       
    	if(animation != null) {
    		animation.setAnimationListener(openPopUpListener);
    		popup_container_wrap.startAnimation(animation);
    	}
		
		if(view.getId() == R.id.ic_layers) {
			layersManager.updateThumbnails(true);
		}
		
	}
	
	void promptToSaveThenBuyArtRage() {
	}
	
	void readTouchPressureCalibration() {
		useTouchPressure = false;
		// The stored calibration is read only after calibration has been completed and pressure
		// has been enabled. Otherwise the previous offset, amplitude and mode stay as they are.
		if(Util.prefs.getBoolean("TOUCH_CALIBRATION_DONE", false)) {
			useTouchPressure = Util.prefs.getBoolean("USE_TOUCH_PRESSURE", false);
			if(useTouchPressure) {
				touchPressureOffset = Util.prefs.getFloat("TOUCH_CALIBRATION_OFFSET", 0.0f);
				touchPressureAmplitude = Util.prefs.getFloat("TOUCH_CALIBRATION_AMPLITUDE", 0.0f);
				touchPressureMode = Util.prefs.getInt("TOUCH_CALIBRATION_TYPE", -1);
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

	public void removeActivePreset() {
		SharedPreferences.Editor editor = Util.prefs.edit();
    	// An empty string marks that no preset is selected for the first tool.
    	editor.putString("PRESET_PREF_"+Util.firstToolId, "");
    	editor.commit();
    	PresetManager.presetNames.put(Util.firstToolId, "");
    	Util.logWarning("set selected preset2: --("+Util.firstToolId+")");

		settingsManager.updatePresetPreview();
		if(presetAdapter != null) presetAdapter.notifyDataSetChanged();
	}
	
	void resetCanvasSizeAndPos(final Point canvasSize) {
		post(new Runnable() {
			
			@Override
			public void run() {
				currentXOffset = 0.0f;
				currentYOffset = 0.0f;
				calculateDefaultScaleForCanvasSize(canvasSize);
				currentScale = Util.defaultScale;
				
				// The matrix is rebuilt from scratch, so earlier rotation and pan are discarded.
				// Only the default scale and a zero offset remain.
				canvasMatrix = new Matrix();
				canvasMatrix.postScale(currentScale, currentScale);
				canvasMatrix.postTranslate(currentXOffset, currentYOffset);
				
				canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
				applyImageMatrixAndShadow();
				canvasImage.postInvalidate();
			}
		});
	}
	
	public void savePaintingWithoutTask(final boolean overwrite) {
		// The save runs only when requestAction(5) grants it. currentTask and currentAction are
		// reset only inside the posted block.
		if(mActivityCallback.requestAction(5, false)) {
			currentTask = 4;
			
			post(new Runnable() {
			
			@Override
			public void run() {
				ensurePaintingHasName();
				
				SharedPreferences.Editor editor = Util.prefs.edit();
				// CURRENTLY_SAVING is committed before the save and cleared afterwards whether or
				// not the save succeeded.
				editor.putBoolean("CURRENTLY_SAVING", true);
				editor.commit();
				
				if(mActivityCallback.saveFile(1, Util.getCurrentFileName())) {
                	setCurrentPaintingName(Util.currentFile);
                	editor.putString("CURRENT_PAINTING_NAME", Util.getCurrentFileName());
					editor.putString("CURRENT_PAINTING_SUBFOLDER", Util.getCurrentFileTitle());
									
					if(overwrite) {
						if(Util.currentFile == null)  Util.currentFile = new File(Util.paintingsDir + File.separator + Util.getCurrentFileName());
						else if (Util.currentFile.exists()) Util.logDebug("Current Painting File exists. Saving over "+Util.currentFile.getAbsolutePath());
						
						// The file is copied from defaultPaintingsDir to currentFile. The painting
						// is marked clean only if this copy succeeds.
						if(Util.copyFile(new File(Util.defaultPaintingsDir+Util.getCurrentFileName()), Util.currentFile)) {
							Util.logWarning("int: "+new File(Util.defaultPaintingsDir+Util.getCurrentFileName()).lastModified()+"ext: "+Util.currentFile.lastModified());
	                    	editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
	                    	editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
	                    	Util.logDebug("=========2=======CURRENT_PAINTING_DIRTY false");
	                    	saveLargePreview();
	                    	mActivityCallback.setBooleanValue(2, false);
	                    	mActivityCallback.sendCommand(3);
						}
					} else {
						// A save without overwrite leaves the painting marked dirty.
						MainActivity.setPaintingDirty(Boolean.TRUE);
					}
					editor.commit();
				}
				
				editor.putBoolean("CURRENTLY_SAVING", false);
				editor.commit();
				
				fullLayout.findViewById(R.id.is_saving_layout).setVisibility(View.GONE);
				currentTask = -1;
				currentAction = 0;
				Util.getCurrentFileBaseName();
				Util.logDebug("=========savePaintingWithoutTask 1=======CURRENT_PAINTING_DIRTY "+Util.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false));
			}});
			
		}
	}
	
	public void saveTracePosAndOffset(float x, float y, float scale) {
		// This removes the child at index 2, so the order of fullLayout's children must keep that
		// index for this overlay.
		fullLayout.removeViewAt(2);
		enableAllUI(true);
		mActivityCallback.setTraceTransform(scale, (int)x, (int)y);
		mActivityCallback.setFloatValue(3001000168L, 0.0f);
		mActivityCallback.updateRotationLock(Util.prefs.getBoolean("LOCK_ROTATION", false), false, true);
	}

	public void setActivityCallback(ActivityCallback activityCallback) {
		this.mActivityCallback = activityCallback;
	}
	
	public void setCurrentPaintingName(File file) {
		// A null file or a file without a .ptg extension is replaced by the default painting name
		// inside paintingsDir.
		if(file == null || !Util.hasExtension(file.getAbsolutePath(), "ptg")) {
			file = new File(Util.paintingsDir + File.separator + Util.getDefaultPaintingName(mContext));
		}
		Util.currentFile = file;
		if(mActivityCallback != null) {
			mActivityCallback.onPaintingFileChanged(file);
		}
	}
	
	public void setCurrentSaveFile(String fileName) {
		SharedPreferences.Editor editor = Util.prefs.edit();
    	editor.putString("CURRENT_SAVE_FILE", fileName);
    	editor.commit();
	}
	
	protected void setCanvasZoomAndPos(float distX, float distY, float scaleX, float scaleY, float scale, float rotation) {
		angleDiff15 += rotation;
		
		float[] values = {-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f};
		
		// The combined zoom stays within 0.2x to 8x. For example, currentScale 4 with a pinch
		// factor of 3 would give 12, so scale becomes 2 and the result lands exactly on 8.
		if (currentScale * scale > 8.0f) {
			scale = 8.0f / currentScale;
        }else if (currentScale * scale < 0.2) {
        	scale = 0.2f / currentScale;
        }
		
		//adapt screen to canvas
		float tmpX = distX;
		float tmpY = distY;
		// This maps the screen drag delta into canvas axes for the current sortMode. 90 and -270
		// swap the axes and negate the new y, 270 and -90 swap them and negate the new x, and ±180
		// negates both. Any other value leaves the delta unchanged.
		switch (Util.sortMode) {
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
		
		PointF pos = getGlobalCoords(scaleX, scaleY, false);
		
		int aX = (int)pos.x;
		int aY = (int)pos.y;
		
		// This returns before touching canvasMatrix, so a NaN never enters the stored transform.
		if(Float.isNaN(distX) || Float.isNaN(distY) || Float.isNaN(aX) || Float.isNaN(aY) || Float.isNaN(scale)) {
			Util.logDebug("setCanvasZoomAndPos: NaN!!!");
			return;
		}
		
		// Order matters here. The pan is applied first, then rotation and scale pivot around (aX,
		// aY), and only then is the pivot moved back. Scaling before moving to the pivot would
		// zoom around the view origin instead of the fingers.
		canvasMatrix.postTranslate(-aX, -aY);
		canvasMatrix.postTranslate(distX, distY);
		
		if(Util.prefs.getBoolean("CANVAS_ROTATION_15", false)) {
			//rotate in steps of 15 degrees
			if(angleDiff15 > 15) {
				int res = 0;
				while(angleDiff15 > 15) {res += 15; angleDiff15-=15;};
				canvasMatrix.postRotate(res);
				Util.logDebug("angleDiff15 >15: "+angleDiff15);
			} else if(angleDiff15 < -15) {
				int res = 0;
				while(angleDiff15 < -15) {res -= 15; angleDiff15+=15;}
				canvasMatrix.postRotate(res);
				Util.logDebug("angleDiff15 <-15: "+angleDiff15);
			}
		} else {
			// In free rotation the accumulator is cleared so that switching to 15 degree mode
			// starts from zero.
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
    	// The scale is taken as the length of the matrix's first column, so rotation does not
    	// change it. currentRotation is in radians, within 0 to π.
    	currentScale = (float) Math.sqrt(values[0] * values[0] + values[3] * values[3]);
		currentRotation = (float)Math.acos(values[0]/currentScale);
		
		fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
    	((TextView)fullLayout.findViewById(R.id.zoomText)).setText(getResources().getString(R.string.zoom)+"\n"+((int)(currentScale*100))+" %");
    	
	}

	public void reassignBitmap() {
		
		this.post(new Runnable() { 

			@Override
			public void run() {
				isCurrentlyReassigningBitmap = true;
				
				float canvasRotation = mActivityCallback.getFloatValue(7);
				Util.logDebug("PBX_CanvasRotation: "+canvasRotation);
						
		    	Point dimensionPoint = getDisplaySize();
		    	
		    	// The stored painting size is used once, then reset to -1 after a successful
		    	// reassign, so later calls ask the callback for the current size.
		    	int canvasWidth = currentPaintingWidth;
		    	int canvasHeight = currentPaintingHeight;
		    	
		    	//no stored painting size, ask for the current one
		    	if(canvasWidth <= 0 || canvasHeight <= 0) {
		    		long[] paintingSize = mActivityCallback.getPaintingSize();
		    		canvasWidth = (int)paintingSize[0];
		    		canvasHeight = (int)paintingSize[1];
		    	}
		    	
		    	int canvasDisplayWidth = dimensionPoint.x;
		    	int canvasDisplayHeight = dimensionPoint.y;
		    	
		    	// With rotation locked, the saved display size is used. If it is missing (-1), the
		    	// check further down falls back to the real display size.
		    	if(lockRotation) {
		    		canvasDisplayWidth = Util.prefs.getInt("LOCK_WIDTH", -1);
		    		canvasDisplayHeight = Util.prefs.getInt("LOCK_HEIGHT", -1);
		    	}
		    	
		    	// Quarter-turn sort modes swap the display width and height. Separately, a canvas
		    	// rotation of ±0.25 or ±0.75 swaps the painting width and height.
		    	switch (Util.sortMode) {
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
		    	
		        if(canvasRotation == 0.25f || canvasRotation == 0.75f || canvasRotation == -0.25f || canvasRotation == -0.75f) {
		    	
		        	int t = canvasWidth;
		        	canvasWidth = canvasHeight;
		        	canvasHeight = t;
		        }
		        
		        if(canvasDisplayWidth <= 0 || canvasDisplayHeight <= 0) {
		        	canvasDisplayWidth = dimensionPoint.x;
		        	canvasDisplayHeight = dimensionPoint.y;
		        }
			
				// The old bitmap is recycled before the new one is allocated, so both are never
				// held at once. If allocation fails, mBitmap stays null and the drawable is not
				// replaced.
				if(mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				
				try{
					//if painting size is 0, default to UI size
					if(canvasWidth<=0||canvasHeight<=0) {
						Util.logDebug("Reassign Bitmap: w or h = 0!!!!!!!");
						canvasWidth = dimensionPoint.x;
						canvasHeight = dimensionPoint.y;
					} 
					
					mBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
					// The new canvas starts filled with white at alpha 0x33 out of 0xFF.
					mBitmap.eraseColor(0x33ffffff);
				}catch(OutOfMemoryError e) {
					FirebaseCrashlytics.getInstance().log("MainView - ReassignBitmap - OutOfMemoryError 1(canvas)");
					Util.logDebug("OutOfMemoryError - mBitmap");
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
					Util.logDebug("OutOfMemoryError - shadowBitmap");
					showMemoryWarning();
				}
				
				if(mBitmap != null && shadowBitmap != null && !mBitmap.isRecycled() && !shadowBitmap.isRecycled()) {
					LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.canvas_with_background);
					// mutate() keeps the layer changes from affecting other drawables loaded from
					// the same resource.
					ld.mutate();
					boolean idSuccess = ld.setDrawableByLayerId(R.id.canvas_image_layer_id, new BitmapDrawable(mContext.getResources(), mBitmap));
					
					
            		if (Build.VERSION.SDK_INT < 21) {
            			ld.setDrawableByLayerId(R.id.background_shadow, ContextCompat.getDrawable(getContext(), R.drawable.empty));
            		}

					if(!idSuccess) {
						Util.logDebug("Could not set LayerDrawable");
					}
				    canvasImage.setImageDrawable(ld);
				    canvasImage.setLayoutParams(new LinearLayout.LayoutParams(canvasDisplayWidth, canvasDisplayHeight));
				    canvasShadow.setLayoutParams(new LinearLayout.LayoutParams(canvasDisplayWidth, canvasDisplayHeight));
				    canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
				    
				    applyImageMatrixAndShadow();
				    
				    //reset the stored painting size
				    currentPaintingWidth = -1;
				    currentPaintingHeight = -1;
				    
				    // The native side receives the bitmap only after it has been installed in the
				    // view.
				    mActivityCallback.setCanvasBitmap(mBitmap);
				} else {
					FirebaseCrashlytics.getInstance().log("MainView - ReassignBitmap - Could not reassign");
				}
			    
			    // isCurrentlyReassigningBitmap is true only while this posted block runs on the UI
			    // thread.
			    isCurrentlyReassigningBitmap = false;
			}	    	
		});
	}
		
	protected void setColourPreview(int x, int y, int colour, boolean isFirstSampling) {
		if(colourSamplePreview != null && samplingAlphaMask != null && colourSamplePreview != null) {
			// The preview is centred horizontally on x, with its bottom edge 10*uiScale below y.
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
	
}
