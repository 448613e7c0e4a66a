package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	//UI elements
	protected FrameLayout fullLayout;
	protected LinearLayout canvasImageContainer;
	protected ImageView canvasImage;
	ImageView canvasShadow;
	protected RefsCanvas refsCanvas;
	protected LinearLayout refsCanvasContainer;
	
	protected ColourPod colourPod;

	protected float hue = 168f;
	protected float saturation = 1f;
	protected float light = 1f;

	ListView presetList;
	private ListView refsList;
	public LinearLayout presetsPopUp;
	private LinearLayout warnNoPaintHolder;
	PresetsListAdapter presetAdapter;
	protected ReferenceAdapter refsAdapter;

	PresetManager presetManager;
	TracingManager tracingManager;
	
	PresetList resources;

	LayersManager layersManager;

	// Helper classes
	SettingsManager settingsManager;

	// Preview for toolbar brush
	protected ImageView brushProxyImage;
	
	protected boolean isUIVisible = true;

	// Event handling for touch
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	float[] lastEvent;
	
	protected static boolean galleryLoaded = false;
	protected static List<RefData> refsCollection = new ArrayList<RefData>();
	
	public int currentAction = 0;

	//Listener
	protected ImageEngine mActivityCallback;

	public Context mContext;

	private boolean testStroke = false;
	private int strokeCount = 0;
	private boolean pauseProcessingTmp = false;
	long lastEventProcessed = new Date().getTime();
	private int eventcount = 0;

	Animation.AnimationListener fadeListener;
	
	private Bitmap mytoolPreviewBitmap;
	
	protected Timer t;
	
	private static int undoCount = 0;


	
	public void showWarningIcon(long delay) {
		
		post(new Runnable(){
			@Override
			public void run() {
				
				// The tag check keeps a second warning icon from being added while one is still in
				// the layout.
				if (fullLayout.findViewWithTag("warnNoPaintIcon") == null) {

					warnNoPaintHolder =  (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.layer_hidden_warning, new FrameLayout(mContext),false);
					warnNoPaintHolder.setTag("warnNoPaintIcon");
					
					Animation fadeOut500ms = new AlphaAnimation (1f,0f);
					fadeOut500ms.setInterpolator(new AccelerateInterpolator ());
					// The icon stays fully visible for 1000 ms, then fades over 500 ms. fillAfter
					// keeps it transparent once the fade ends.
					fadeOut500ms.setStartOffset(1000);
					fadeOut500ms.setAnimationListener(fadeListener);
					fadeOut500ms.setDuration(500);
					fadeOut500ms.setFillAfter(true);
					warnNoPaintHolder.setAnimation(fadeOut500ms);
				
				
					MainView.this.fullLayout.addView(warnNoPaintHolder);
					
				
				}
				
			}
			
		});
		
	}
	
	
	public void startHeartBeat() {

	}

	void stopStroke() {
		// Only a stroke in progress (action 2) with at least one buffered event can be stopped;
		// otherwise this does nothing.
		if (currentAction != 2 || inputBuffer.size() < 1) return;

		// Replace the buffer with a single end event at the last position
		
		float[] lastEvent = inputBuffer.get(inputBuffer.size()-1);
		inputBuffer.clear();
		// The pending events are thrown away and replaced by one end event (type 1) at the last
		// known position, so the engine closes the stroke where the finger was last seen. Fields 1
		// to 6 are copied unchanged.
		inputBuffer.add(new float[]{1f, lastEvent[1], lastEvent[2], lastEvent[3], lastEvent[4], lastEvent[5], lastEvent[6]});

		if (showBusyForTool(Util.firstToolId)) showBusy(0);
		currentAction = 0;
		
	}

	
	void toggleUI(boolean isPausing, boolean forceShow) {
		fullLayout.findViewById(R.id.podsLayout).setVisibility(View.VISIBLE);
		fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.VISIBLE);
		
		// Pausing always hides the UI. Otherwise forceShow shows it, and without forceShow the
		// state flips.
		if ((isPausing)) {
			isUIVisible = false;
		} else {
			isUIVisible = forceShow ? true : !isUIVisible;
		}
		
		finishToggleUI();
	}

	void updateColourFromGoblin() {
		
		if (colourPod == null) return;
		
		long[] cols = mActivityCallback.getLongValues(1L);
		
		if (cols != null) {
			colourPod.setColour((int) cols[0], (int) cols[1], (int) cols[2]);
			
			float[]hsv = new float[] { 0, 0, 0 };
			// The engine colour is converted to HSV so that hue, saturation and light match the
			// pod.
			Color.RGBToHSV((int)cols[0],(int)cols[1],(int)cols[2], hsv);
			hue = hsv[0];
			saturation = hsv[1];
			light = hsv[2];
			// The engine value is a fraction; for example, 0.5 becomes 50 percent.
			colourPod.setMetallicPercent((int)(mActivityCallback.getFloatValue(3L) * 100f));
			
			if (tracingManager != null) {
				colourPod.setTracingActive(tracingManager.isTracingActive(), false);
			}
			
			changeColour(false, true);
		}
	}

	/*
	 * Checks the current device orientation and applies it to the engine
	 */
	public void updateCurrentOrientation() {

		int o = Util.display.getRotation();
		int newO;
		if (mActivityCallback.getOrientationMode() == 1) {
			// In orientation mode 1 the rotation is shifted a quarter turn and wraps at 3. For
			// example, 1 becomes 2 and 3 becomes 0.
			newO = o+1;
			if (newO > 3) newO = 0;
		} else {
			newO = o;
		}

		mActivityCallback.setOrientation(newO);
	}

	public void updateLayerOpacity(long layerId) {
		
		if (layersManager != null) {
			layersManager.applyLayerAttribute((int)layerId);
		}
	}

	public void updateLayerPreview(long layerId) {
		if (layersManager != null) {
			layersManager.refreshLayerPreview((int)layerId);
		}
	}

	public void updateLayerVisibility(long layerId) {
		if (layersManager != null) {
			layersManager.applyLayerMode((int)layerId);
		}
	}
	
	public void updateLayersPopUp(boolean refreshPreviews) {
		this.layersManager.reloadLayers(refreshPreviews);
	}
	
	void updatePresetCollectionView(List<Preset> collection) {
		
		if (resources != null) {
			resources.refresh();
		}
		
	}
	
	
	public void updatePresetsPopUp() {
		
		presetAdapter = new PresetsListAdapter(mContext, presetManager.presets, this);
		presetList.setAdapter(presetAdapter);

		presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
					view.setSelected(true);
					view.setPressed(true);
					view.setActivated(true);
					presetAdapter.notifyDataSetChanged();
					
					// The row's tag holds the preset name that is passed to the load task.
					String preName = view.getTag().toString();

					new PresetLoadTask().execute(preName);
				 }
			});
		
		presetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// A long press enters selection mode with the pressed row already selected, so
					// OK can be enabled right away.
					setPresetSeletionMode(true, false);
					presetAdapter.selectedPositions.add(position);
					presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(true);
					presetAdapter.notifyDataSetChanged();
					return true;
				}
			
			});
	}
	
	void updateRefsPopUp() {
		
		if (refsCanvas != null) {

			if (refsList != null && refsCollection != null) {
				refsAdapter = new ReferenceAdapter(mContext, refsCollection);
				refsList.setAdapter(refsAdapter);
				
				checkRefNewButton();
				
				// An empty collection does not hide the list here; it is only made visible when
				// references exist.
				if (refsCollection.size() > 0) {
					refsList.setVisibility(View.VISIBLE);
				}

				setRefsListHeight();

			}

		}

	}

	public void updateSelectedLayer(long layerId) {
		if (layersManager != null) {
			layersManager.clearLayerSelection((int) layerId);
		}
	}
	
	void updateToolPreviewImage(boolean ignoreBusy) {
		
		// Previews are skipped while any action is running unless ignoreBusy is set.
		if ((currentAction == 0) || (ignoreBusy)) {
			
			// Tool 4905 renders its preview on a background task. Every other tool renders
			// synchronously on the calling thread.
			if (Util.firstToolId == 4905) {
				new ToolPreviewTask().execute();
			
			} else {

				if (!mActivityCallback.updateToolPreview()) {
					Util.logDebug("Error UpdateToolPreviewImage");
				}

				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
		}
	}

	void updateUIElements() {
		
		updateColourFromGoblin();
		
		// The old id is kept so the selection animation can move from the previous tool to the new
		// one.
		int oldTool = Util.firstToolId;
		Util.firstToolId = (int)mActivityCallback.getFloatValue(4L);
		// A tool id of 0 from the engine falls back to tool 4900.
		if (Util.firstToolId == 0) Util.firstToolId = 4900;
		mActivityCallback.setTool(Util.firstToolId);

		setToolPreview(Util.firstToolId);
		animateToolSelection(Util.firstToolId,oldTool);	
		
		updateSettingsPopUp();
		layersManager.reloadLayers(true);
		checkUndoRedo();
		resetCanvasSizeAndPos(null);
		enableAllUI(true);
		
	}
	
	// ASYNC TASKS //////////////////////////////////////////////////////////////////////////////////////
	
	private class GalleryLoadTask extends AsyncTask<Void, Integer, Void> {

		long startTime = 0;
		
		@Override
		protected Void doInBackground(Void... progress) {

			List<File> filesList = Util.listPaintingFiles(Util.paintingsDir);
			Util.paintings = new ArrayList<PreviewFile>();
			
			for (File file : filesList) {
				if ( (file != null) && file.exists() && !file.isDirectory()) {
					if (file.length() > 0) {
						Util.paintings.add(new PreviewFile(file));
					} else {
						// Zero-length painting files are deleted, and directories and missing
						// files are skipped, so the list holds only non-empty files.
						file.delete(); // Delete empty painting files
					}
				}
			}
			mActivityCallback.onPaintingsListed();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) { 
			
			GalleryActivity.invalidate();
			// The flag is set on the UI thread only after the gallery has been invalidated.
			galleryLoaded = true;

		}
		
		@Override
		protected void onPreExecute() {
			
			startTime = new Date().getTime();
		}
	}
	
	class PresetLoadTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... presetNames) {
						
			return activateThisPreset(presetNames[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {

			settingsManager.reloadSettings();
			updateSettingsPopUp();
			showBusy(2);
		}
		
		@Override
		protected void onPreExecute() {
			showBusy(0);
			closePopUp(false, false);
		}

	}
	
	private class UndoRedoTask extends AsyncTask<Boolean, Void, Boolean> {

		boolean completed = false;
		
		@Override
		protected Boolean doInBackground(Boolean... undo) {
			
			// The first code is sent for undo and the second for redo; the float argument is 0.
			return mActivityCallback.performAction(undo[0] ? 3001000088L : 3001000089L, 0.0f);
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			completed = true;
			
			if (!result)
				Util.logDebug("Undo/Redo failed");
			
			checkUndoRedo();
			
			// The busy indicator is cleared only when the last outstanding task finishes.
			undoCount--;
			if (undoCount <= 0) showBusy(2);
		}
		
		@Override
		protected void onPreExecute() {
			
			final Handler handler = new Handler();
			Timer timer = new Timer();
			TimerTask doTask = new TimerTask() {
				@Override
				public void run() {

					handler.post(new Runnable() {
						@Override
						public void run() {

							if (!completed) {
								if (undoCount > 0)
								showBusy(0);
							}
						}
					});
				}
			};
			
			// undoCount counts tasks started but not finished. Each task arms its own 400 ms
			// timer, so the busy indicator appears only for an undo or redo that takes longer than
			// that.
			undoCount++;
			timer.schedule(doTask, 400);
		}

	}
	
	private class StrokeEventTask extends AsyncTask<Void, Void, Boolean> {

		private final int eventType;
		private final float globalX;
		private final float globalY;
		private final float pressure;
		private final float tiltX;
		private final float tiltY;
		private final float rotation;

		public StrokeEventTask(float[] strokeEventDetails) {

			// Event layout is {type, x, y, pressure, tiltX, tiltY, rotation}. Type 0 starts a
			// stroke, 2 continues it and 1 ends it.
			eventType = (int)strokeEventDetails[0];
			// View coordinates are converted to canvas coordinates here, on the thread that
			// creates the task.
			PointF globXY = getGlobalCoords(strokeEventDetails[1], strokeEventDetails[2], true);
			globalX = globXY.x;
			globalY = globXY.y;
			pressure = strokeEventDetails[3];
			tiltX = strokeEventDetails[4];
			tiltY = strokeEventDetails[5];
			rotation = strokeEventDetails[6];

			lastEvent = strokeEventDetails;
			
			lastEventProcessed = new Date().getTime();
		}

		@Override
		protected Boolean doInBackground(Void... event) {

			// eventcount restarts at 1 on a start event and grows by one per move event.
			if (eventType == 0) eventcount = 1;
			if (eventType == 2) eventcount++;
			
			mActivityCallback.processTouchEvent(eventType, globalX, globalY, pressure, tiltX, tiltY, rotation);

			return eventType == 1;
		}

		@Override
		protected void onPostExecute(Boolean actionComplete) {
			// Only an end event (type 1) reaches the completion logic below.
			if (actionComplete) {

				strokeCount--;
				testStroke = false;
				pauseProcessingTmp = false;
				// The stroke is finished at once only when both buffers are empty. If inputBuffer
				// still holds events, nothing is done here.
				if ((inputBuffer.size() == 0) && (tmpInputBuffer.size() == 0)) {

					finishStroke();

				} else {
				// Short wait before updating anyway
					if ((inputBuffer.size() == 0) && (tmpInputBuffer.size() != 0)) {
						// Only tmpInputBuffer has leftovers, so the check is repeated once after
						// 500 ms on the timer thread. finishStroke runs then only if both buffers
						// have drained.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								if ((inputBuffer.size() == 0) && (tmpInputBuffer.size() == 0)) {
									finishStroke();
									Util.logDebug("FINISH STROKE ON TIMER!!!!!");
								}
							}
						}, 500);	
					}
				}
			}
		}
	}
	
	private class ToolPreviewTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			if (currentAction == 0) {
				
				// Action 9 marks a preview render in progress. Other preview requests skip while
				// currentAction is not 0.
				currentAction = 9;
				
				final boolean result = mActivityCallback.updateToolPreview();

				if (!result) Util.logDebug("Error UpdateToolPreviewImage");
				return result;
			}
			return false;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
			// Returns currentAction to idle whatever the result.
			currentAction = 0;
		}

	}
	
	private class NewPaintingTask extends AsyncTask<Bundle, Void, Boolean> {

		Bundle options = null;
		String paintingName = "";
		String folderName = "";
		
		@Override
		protected Boolean doInBackground(Bundle... optionSet) {

			if (optionSet.length > 0) {
				options = optionSet[0];
				
				if (options != null) {
					paintingName = options.getString("name");
					folderName = options.getString("subFolder");
					boolean recordPainting = options.getBoolean("recordScript", false);
					
					if (createNewPainting(paintingName, folderName, options.getInt("width"), options.getInt("height"), options.getFloatArray("hsl"), options.getInt("grain"),
							options.getInt("presetIndex"), options.getFloat("roughness"), options.getFloat("metallicity"), options.getFloat("scale"), options.getFloat("opacity"), recordPainting)) {

						return true;
					}
					
				}
			}
			
			// A missing or null Bundle counts as a failure, and onPostExecute shows the error
			// message.
			return false;
		}
		
		@Override
		protected void onPreExecute() {
			
			showBusy(0);
			if (mActivityCallback != null)
			mActivityCallback.setProcessing(true);
			findViewById(R.id.canvasImageContainer).setVisibility(GONE);
			findViewById(R.id.canvasShadowContainer).setVisibility(GONE);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {

			// The canvas containers hidden in onPreExecute are shown again whether or not creation
			// succeeded.
			showCanvas(true);

			if (options != null && result) {

				if (paintingName.length() < 5 || paintingName.substring(paintingName.length()-5, paintingName.length()-1).compareToIgnoreCase(".ptg") != 0) {
					paintingName += ".ptg"; 
				}

				// The painting path is paintingsDir + subFolder + separator + name.
				afterNewPainting(options.getBoolean("recordScript", false), new File(Util.paintingsDir + folderName + File.separator + paintingName));
				reassignBitmap();
				
				
			} else {
				if (mActivityCallback != null)
				mActivityCallback.showErrorMessage(R.string.could_not_create_new);
			}
			
			findViewById(R.id.canvasImageContainer).setVisibility(VISIBLE);
			findViewById(R.id.canvasShadowContainer).setVisibility(VISIBLE);
			
			showBusy(2);
			if (mActivityCallback != null)
			mActivityCallback.setProcessing(false);
			
		} 
	}
	private class PresetBackupTask extends AsyncTask<Void, Void, Void> {

		File backupFile;
		
		@Override
		protected Void doInBackground(Void... params) {
			Date now = Calendar.getInstance().getTime(); 
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd");
	        String tsStr = sdf.format(now);
	        
	        if (!new File(MainActivity.getBaseFolder()+"/Tmp/").exists()) {
	        	new File(MainActivity.getBaseFolder()+"/Tmp/").mkdirs();
	        }
	        // The name carries only the day, so a second backup on the same day uses the same file
	        // name.
	        backupFile = new File(MainActivity.getBaseFolder()+"/Tmp/"+"PresetBackup_" + tsStr + ".zip");

	        try {
				// A zip failure is only logged. The existence check in onPostExecute then decides
				// between exporting and the error toast.
				Util.zipDirectory(MainActivity.getToolPresetsFolder(), backupFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			
			if (backupFile != null && backupFile.exists()) {
				if (mActivityCallback != null) {
					mActivityCallback.exportFile(backupFile);
				}
			} else {
				Toast.makeText(mContext, R.string.could_not_save, Toast.LENGTH_LONG).show();
			}
			showBusy(2);
		}
		
		@Override
		protected void onPreExecute() {
			showBusy(0);
		}
		
	}
	
	private class LoadPaintingTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... position) {

			// An out-of-range position loads nothing, but onPostExecute still refreshes the UI.
			if (position[0] >= 0 && position[0] < Util.paintings.size()) {
				
				loadPainting(Util.paintings.get(position[0]).getFile());				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
				showCanvas(true);
			
				canvasImage.setVisibility(View.VISIBLE);
				canvasShadow.setVisibility(View.VISIBLE);
				
				updateUIElements();
				fullLayout.invalidate();
				
				SharedPreferences.Editor editor = Util.prefs.edit();
				editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
				editor.commit();
				
				showBusy(2);
		}

		@Override
		protected void onPreExecute() { 
			
        	showBusy(0);
        	// A fresh RefsCanvas replaces the old one before loading, so references from the
        	// previous painting are not shown.
        	refsCanvas = new RefsCanvas(mContext, MainView.this);
			refsCanvasContainer.removeAllViews();
			refsCanvasContainer.addView(refsCanvas);
			canvasImage.setVisibility(View.GONE);
			canvasShadow.setVisibility(View.GONE);

		}
	}

}
