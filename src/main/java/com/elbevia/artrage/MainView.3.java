package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, CustomSeekBarListener {
	
	public Context mContext;
	protected FrameLayout fullLayout;
	
	protected LinearLayout canvasImageContainer;
	protected LinearLayout refsCanvasContainer;

	protected ReferenceView2 refsCanvas;
	protected ToolPod toolPod;
	
	/**
	 * newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which is a ThreadPoolExecutor,
	 * so the cast holds. With a single thread, input tasks run one at a time in submission order.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);
	TracingController tracingManager;
	
	protected boolean isUIVisible = true;
	boolean topBarTemporarilyHidden;
	boolean popupTemporarilyHidden;
	int topBarHeightPlusPadding;
	
	protected ColourPod colourPod;
	
	public int currentAction = 0;
	/**
	 * Static, so these buffers are shared by every MainView instance and outlive any one of them.
	 */
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	protected static boolean galleryLoaded = false;
	private long startTime = 0;
	private int strokeCount = 0;
	protected static List<ReferenceImage> refsCollection = new ArrayList<ReferenceImage>();

	protected Timer t;
	protected ImageEngine mActivityCallback;
	
	private boolean pauseProcessingTmp = false;
	
	// additional state vars
	boolean isTmpSampling;
	boolean dontProcessGestures;
	
	boolean samplingPossible;
	
	int moveCount;
	float[] lastDownEvent;
	
	private LinearLayout popup_body;
	private FrameLayout popup_container;
	private LinearLayout popup_container_wrap;
	private TextView popup_title;
	
	enum PostSaveAction {SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY, QUITAPPANDSAVE, QUITAPPNOSAVE}
	
	// Scales large images down so that they are at most 2048 px per side
	private Bitmap getScaledBitmapFromUri2(Uri selectedImage) {
		Bitmap bitmap;
		int scale = 1;
		try {
			InputStream is;
			is = mContext.getContentResolver().openInputStream(selectedImage);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			o2.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o2);
			is.close();
			// the bounds pass has consumed the stream, so open it again for decoding
			is = mContext.getContentResolver().openInputStream(selectedImage);
			
			int origWidth = o2.outWidth;
			int origHeight = o2.outHeight;
			
			int MAX_SIZE = 2048;
			
			if (origWidth > MAX_SIZE || origHeight > MAX_SIZE){
				
				if (origWidth > origHeight){
					// Integer division, so the sample size only changes in whole steps. A
					// 5000x3000 image gives scale 2 and decodes at 2500x1500, while a 3000x2000
					// image gives scale 1 and decodes at full size.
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
				Util.logTrace("bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
			}
		} catch (IOException e) {
			Util.logTrace(e.getMessage());
			return null;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			System.gc();
			return null;
		}

		return bitmap;
	}

	private Bitmap getScaledBitmapFromUri3(Uri selectedImage) {
		// The Uri path is read as a local file path.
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
        // Downsampling starts only when one side is at least 4096 px. A 4000x3000 image gives r1 =
        // 1 and is decoded at full size, while 5000x3000 gives inSampleSize 2.
        if (r1 > 1 || r2 > 1) {
            o2.inSampleSize = Math.max(r1, r2);
        }
		bitmap = BitmapFactory.decodeFile(bf.getAbsolutePath(), o2);
		return bitmap;
	}

	private Bitmap getScaledBitmapFromUri4(Uri selectedImage) {
		Bitmap bitmap = null;
		try {
			// Decodes at full resolution. Any exception leaves the result null.
			bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), selectedImage);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private float getTilt(MotionEvent e) {
		if (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && e.getPointerCount() >= 1) {
			
			if (e.getPointerId(0) == 0) {
				// AXIS_TILT is in radians, 0 when upright. phi maps that to 1 for upright and 0
				// for flat.
				float phi = (float) (Math.PI / 2 - e.getAxisValue(MotionEvent.AXIS_TILT, 0));
				phi /= Math.PI / 2;
				
				float b = 1 - phi;
				
				float a = 0.35f;
				
				// The result is clamped to [0.35, 1]. A tilt of PI/4 gives phi 0.5, and 0.5 - 0.5
				// * 0.35 = 0.325, which is raised to 0.35. Non-stylus input or a first pointer id
				// other than 0 yields -1.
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
		String toolName = Util.getToolName(toolId, mContext);
		if (makeUnique) {
			String candidate = toolName;
			int suffix = 1;
			// Existence is checked in the preset folder of Util.firstToolId. If "Brush" and
			// "Brush_1" exist, the result is "Brush_2".
			while (new File(MainActivity.getPresetsPath() + Util.getToolPresetFolder(Util.firstToolId) + "/" + candidate + ".prs").exists()) {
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
		// Fill-after keeps the popup at alpha 0 once the fade ends. The flag set above stops the
		// fade from restarting.
		anim.setFillAfter(true);
		anim.setDuration(300);
		popup_container_wrap.startAnimation(anim);
	}
	
	// check if these global coordinates intersect with any of the UI elements that are currently visible
	private void hideUIElementsAtThisPoints(float globalCoordsX, float globalCoordsY) {
		
		// hide the references:
		refsCanvas.hideAtPoint(globalCoordsX, globalCoordsY);
		
		// hide the tool pod:
		toolPod.hideAtPoint(globalCoordsX, globalCoordsY);
		
		// hide the colour pod:
		colourPod.hideAtPoint(globalCoordsX, globalCoordsY);
		
		// hide the actionbar:
		if (topBarHeightPlusPadding <= 0) {
			// Computed once, on first use, because it needs a resource bitmap decode.
			topBarHeightPlusPadding = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_button_lit).getHeight() + (int) getResources().getDimension(R.dimen.normal_padding);	
		}
		Point p = getDisplaySize();
		
		if (!topBarTemporarilyHidden && isUIVisible) {
			// && binds tighter than ||. With defaultEnabled the bar sits at the top and slides up,
			// otherwise it sits at the bottom and slides down.
			if (Util.defaultEnabled && globalCoordsY < topBarHeightPlusPadding 
					|| !Util.defaultEnabled && globalCoordsY > p.y - topBarHeightPlusPadding) {
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, Util.defaultEnabled ? -topBarHeightPlusPadding : topBarHeightPlusPadding);  	
				anim.setDuration(200);
				anim.setInterpolator(new AccelerateInterpolator(1));
				anim.setFillAfter(true);
				fullLayout.findViewById(R.id.top_pods).startAnimation(anim);
				topBarTemporarilyHidden = true;
			}
		}
		
		// hide the popup:
		Rect popupRect = new Rect();	
		// getGlobalVisibleRect is false when the popup is not shown. The strict comparisons mean
		// points exactly on the edge do not hide it.
		if (isUIVisible && !popupTemporarilyHidden && popup_container_wrap.getGlobalVisibleRect(popupRect)) {
			if (globalCoordsX > popupRect.left && globalCoordsX < popupRect.right && 
					globalCoordsY > popupRect.top && globalCoordsY < popupRect.bottom) {
				hidePopUpTemporarily();			
			}
		}
		
	}
	
	private void initPopUp() {
		popup_container = (FrameLayout)fullLayout.findViewById(R.id.popup_container);
		popup_title = (TextView)fullLayout.findViewById(R.id.popup_title);
		popup_body = (LinearLayout)fullLayout.findViewById(R.id.popup_body);
		popup_container_wrap = (LinearLayout)fullLayout.findViewById(R.id.popup_container_wrap);
	}

	private void loadRefImagesFromProject() {
		refsCanvas.clearRefs();		
		// Removing the list from itself empties it, so the static collection mirrors only this
		// project's references.
		refsCollection.removeAll(refsCollection);
		
		ReferenceImage refImage;
		
		if (mActivityCallback!=null) {
			for (int i=0; i < mActivityCallback.getItemCount(3L); i++) {
				long[] dimensions = mActivityCallback.getReferenceSize(i);
				// References with a zero or negative side are skipped.
				if (dimensions[0] > 0 && dimensions[1] > 0) {
					
					Bitmap image = Bitmap.createBitmap((int)dimensions[0], (int)dimensions[1], Bitmap.Config.ARGB_8888);
					mActivityCallback.getReferenceBitmap(image, i);
					if (image != null) {
						float[] refdata = null;
						refdata = mActivityCallback.getReferenceData(i);
							
						float scaleFactorForMaxSize = 1.0f;
						if (image.getWidth() > ReferenceImage.maxSize || image.getHeight() > ReferenceImage.maxSize) {
							// The longer side is scaled to ReferenceImage.maxSize, keeping the
							// aspect ratio. A longer side of twice maxSize gives a factor of 0.5.
							scaleFactorForMaxSize = image.getWidth() > image.getHeight() ? (float) ReferenceImage.maxSize / image.getWidth() : (float) ReferenceImage.maxSize / image.getHeight();
							image = Bitmap.createScaledBitmap(image, (int)(image.getWidth() * scaleFactorForMaxSize), (int)(image.getHeight() * scaleFactorForMaxSize), true);
						}
						
						float[] newrefdata = null;
						// A non-positive stored width means no saved placement, so a new position
						// is generated.
						if (refdata[0] <= 0) {
							newrefdata =  getNewRefPos(image.getWidth(), image.getHeight());;
						}
						else {
							newrefdata = refdata;
						}
						
						float gameScale = newrefdata[0] * scaleFactorForMaxSize / image.getWidth();
						
						Point disp = getDisplaySize();
						int screenWidth = disp.x;
						int screenHeight = disp.y;
						
						// newrefdata[3] and [4] are centre positions as fractions of the screen.
						// Half the scaled size is subtracted to get the top-left corner. The scale
						// never drops below 0.4.
						refImage = new ReferenceImage(image, 1.0f, (int)(newrefdata[3] * screenWidth - image.getWidth() * gameScale / 2.0f), (int)(newrefdata[4] * screenHeight - image.getHeight() * gameScale / 2.0f), (float) Math.max(.4, gameScale), newrefdata[2], refsCanvas.getRefCount());
						
						refsCanvas.addRef(refImage);
						refsCollection.add(refImage);
						
						image = null;
					}
					
				}
			}			
		}
		
		// Invalidation and list sizing are posted to run after the current message on the UI
		// thread.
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
	
	private void moveTempEventsToBuffer() {
		if (tmpInputBuffer!=null) {
			// Each moved event counts toward moveCount. A null temp buffer is replaced, and
			// nothing is moved.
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
	
	private void processEvent() {
		if (inputBuffer.size() > 0) {
		
			// Only the head event is handled per call, and it is removed at the end whether it was
			// dispatched or passed on directly.
			float event[] = inputBuffer.get(0);
			
			if (event.length < 6) {
				// Short events are padded to six values, with -1 in the unused slots.
				float floats[] = new float[6];
				floats[0] = event[0];
				floats[1] = event[1];
				floats[2] = event[2];
				floats[3] = event[3];
				floats[4] = event.length < 5 ? -1 : event[4];
				floats[5] = -1;
				event = floats;
			}
			
			// 0 = down, 1 = up
			if (event[0] == 0) {
				// A down event starts a new stroke and blocks gesture handling.
				dontProcessGestures = true;
				strokeCount++;
			}
			if (galleryLoaded) {
				if (event[0]==1) {
					if (showBusyForTool(Util.firstToolId)) {
						showBusy(0);
					}
				}
				if (event[0]==0) {
					startTime = new Date().getTime();
				}
				InputEventTask task = new InputEventTask(event);
				task.executeOnExecutor(mThreadPool);
				
				if (event[0] == 1) {
					// After an up event, temp processing pauses. In the other branch, finishStroke
					// clears the pause directly.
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
	
	private void promptToSaveThenCreateNewPainging() {
		
		if (mActivityCallback.hasState(5L, false) || Util.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false)) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
			builder.setItems(MainView.this.getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// Index 0 of save_painting_array saves first, and index 1 discards.
			    	if (which == 0) {
						doSavePaintingTask(PostSaveAction.NEWPAINTING, null, "", true);
			        } else if (which == 1) {
			        	startNewPaintingActivity();
			        }
			    }
			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alert = builder.create();
			// The dialog is shown only while the engine is not shutting down.
			if (mActivityCallback!=null && !mActivityCallback.isShuttingDown()) {
				alert.show();
			}
	    	alert.setCanceledOnTouchOutside(true);
			
		}
		else {
			startNewPaintingActivity();
		}
	}
	
	private void promptToSaveThenOpenGallery() {
		Util.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
		mActivityCallback.hasState(5L, false);
		Util.paintings.size();
		mActivityCallback.hasState(5L, false);
		Util.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
	
		// An empty painting list also triggers the prompt.
		if (mActivityCallback.hasState(5L, false) || Util.paintings.size() == 0 || Util.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
			
			builder.setItems(MainView.this.getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// Only the first two entries act. Any other choice closes without action.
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
			if (mActivityCallback!=null && !mActivityCallback.isShuttingDown()) {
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
	
	private void registerSPen() {
		canvasImageContainer.setOnHoverListener(new View.OnHoverListener() {
			boolean buttonDown = false;
			boolean sampling = false;
			long buttonDownTime = 0;
			int holdDelay = 400;
			long lastHoverTime = -1;
			
			Timer hoverTimer = new Timer();
			TimerTask hoverTask;
			void releaseHover(MotionEvent event) {
				// An up event is sent only if sampling actually began.
				if (buttonDown && sampling) {
					event.setAction(MotionEvent.ACTION_UP);
					onTouch(canvasImageContainer, event);
				
					Timer gestureTimer = new Timer();
					// Polls every 50 ms, after 20 ms, until the stroke has cleared
					// dontProcessGestures, then restores Util.firstToolId. This runs on the timer
					// thread.
					gestureTimer .schedule(new TimerTask() {
							
							@Override
							public void run() {
								Util.logMessage("TimerTask run");
								if (!dontProcessGestures) {
									Util.logDebug("TimerTask waitingForGesture == false");
									mActivityCallback.setTool(Util.firstToolId);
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
				if (hoverTimer!=null) {
					hoverTimer.cancel();
					hoverTimer.purge();
					// Nulled here so the next sampling start creates a fresh timer.
					hoverTimer = null;
				}
					
				if (hoverTask!=null) {
					hoverTask.cancel();
				}
			}
			
			@Override
			public boolean onHover(View v, final MotionEvent event) {
			
				// Holding the stylus button while hovering for more than holdDelay ms (400) starts
				// synthetic touch input. Each later hover event is sent as a move.
				if (event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY || event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
					if (!buttonDown) {
						buttonDownTime = new Date().getTime();
						Util.logWarning("S Pen Button Down on Hover");
					}
					buttonDown = true;
					
					if (new Date().getTime() - buttonDownTime > holdDelay) {
						if (!sampling) {
							//enable sample tool
							mActivityCallback.setTool(4909);
							
							// The incoming MotionEvent is changed in place before being passed to
							// onTouch.
							event.setAction(MotionEvent.ACTION_DOWN);
							onTouch(canvasImageContainer, event);
							
							 hoverTimer= new Timer();
							hoverTask = new TimerTask() {
								@Override
								public void run() {
									if (new Date().getTime() - lastHoverTime > 800) {
										Util.logDebug("on Hover sampling UP ");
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
							// Checked every 500 ms. Sampling is released once no hover event has
							// arrived for more than 800 ms.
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
				
				if ( event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_HOVER_ENTER ) {
					buttonDown = false;
					
					sampling = false;
				}
				
				// All hover events are consumed.
				return true;
			}
		});
	}

	private void resetPainting() {
		setCurrentPaintingName(null);
		resetCanvasSizeAndPos(null);
		
		checkUndoRedo();				
		
		createReferencesPopUp();
		
	}
	
	private void sampleStroke() {
		// Without buffered events, sampling happens at (-1, -1).
		float lastMovedX = -1;
		float lastMovedY = -1;
		if (tmpInputBuffer!=null && tmpInputBuffer.size()>=1) {
			float probe[] = tmpInputBuffer.get(tmpInputBuffer.size()-1);
			lastMovedX = probe[1];
			lastMovedY = probe[2];			
		}
		
		// Sampling happens only after a down event has been recorded.
		if (lastDownEvent!=null) {	

			mActivityCallback.sampleAt(lastMovedX, lastMovedY);
			
			isTmpSampling = true;
			currentAction = 2;
			samplingPossible = true;
		}
		
		// if the last buffered event is a down event, add it again as a move event
		if (tmpInputBuffer!=null && tmpInputBuffer.size()>=1 && tmpInputBuffer.get(tmpInputBuffer.size()-1)[0] == 0) {
			float downCopy[] = tmpInputBuffer.get(tmpInputBuffer.size()-1);	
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
	
}
