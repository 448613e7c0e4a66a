/*
 * Keeps the layer panel's list in step with the painting engine. LoadLayersTask reads the layer
 * count, the active layer, previews and properties from the engine and rebuilds the list; menu,
 * option and drag callbacks turn user choices into engine commands. The list is stored top layer
 * first, so list position p matches engine index size - 1 - p, and activeIndex holds an engine
 * index (or -1 after a move). LoadLayersTask and LayerActionTask call scheduleBusy before their
 * work and setBusy after it, with saveState keeping the list's scroll position across changes.
 * Menu and option handlers share pendingTask and, except for the export dialog, start a new
 * LayerActionTask only when it is null or finished.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LayersManager {
		MainView mainView;
		ActivityCallback engine;
		/**
		 * Ordered top layer first, the reverse of engine order; LoadLayersTask replaces the whole
		 * list object rather than clearing it, so anything holding the old reference does not see
		 * later reloads.
		 */
		public List<SwatchData> layers = new ArrayList<SwatchData>();
		/**
		 * Rebuilt by LoadLayersTask around each new list and attached to layersList in its
		 * onPostExecute.
		 */
		LayersAdapter layerAdapter;
		
		/**
		 * Engine-order index of the selected layer; MoveLayerTask sets it to -1 after reordering,
		 * until the next reload or selection.
		 */
		private int activeIndex;
		/**
		 * Last LayerActionTask started; checked so that an action is dropped while the previous
		 * one is still pending or running.
		 */
		private LayerActionTask pendingTask; 
		/**
		 * True only while savedState holds a non-null snapshot from saveState.
		 */
		private boolean hasSavedState = false;
		TouchListView layersList; 
		LinearLayout layersPanel;
		Parcelable savedState;
		
		/**
		 * Default preview size, replaced in the constructor by the dimension resource and in
		 * LoadLayersTask by a size fitted to the canvas aspect.
		 */
		int previewWidth = 110;
		int previewHeight = 110;
		
		/**
		 * Shared between scheduleBusy's timer thread and setBusy: once setBusy sets it, a pending
		 * timer skips showing the busy state.
		 */
		boolean loading = false;
	
		/**
		 * Bound to the looper of the thread that builds the manager; the timer thread posts
		 * through it to get back to that thread.
		 */
		final Handler handler = new Handler();
		
		/**
		 * Cleared when a layer reload finishes.
		 */
		public boolean reloading = false;

		// set by LayersAdapter when the user changes a layer's opacity
		public boolean opacityChanged = false;
		
		/**
		 * Takes the preview size from the layer_preview_size dimension, then inflates the panel
		 * and attaches an adapter over the still-empty list; rows appear only after reloadLayers
		 * has run.
		 */
		public LayersManager(MainView m_mainView, ActivityCallback m_engine) {
			mainView = m_mainView;
			engine = m_engine;
			previewWidth = previewHeight = (int)mainView.getResources().getDimension(R.dimen.layer_preview_size);
			
			setupViews();
		}
		
		/**
		 * Ends a busy period: marks loading so any pending scheduleBusy timer does nothing, calls
		 * showBusy(2) and makes the panel buttons clickable again.
		 */
		private void setBusy() {
			loading = true;
			mainView.showBusy(2);
			setButtonsEnabled(true, false);
		}

		private void setupViews() {
	        // Inflated against a new LinearLayout only so layout parameters resolve; attachToRoot
	        // is false, so the panel is not added to any view here.
	        layersPanel = (LinearLayout) LayoutInflater.from(mainView.mContext).inflate(R.layout.layers, new LinearLayout(mainView.mContext), false);
			layersList = (TouchListView)layersPanel.findViewById(R.id.layers_base);
			layersList.requestDisallowInterceptTouchEvent(true);
			
			layersList.setDragListener(new TouchListView.DragListener() {});
			
			layersList.setDropListener(new TouchListView.DropListener() {
				
				@Override
				public void drop(int from, int to) {
			         MoveLayerTask task = new MoveLayerTask();
			         // The drop target becomes the task's fromIndex and the drag source its
			         // toIndex, each clamped to 0..size-1; with 4 layers a drop at 7 clamps to 3.
			         // MoveLayerTask moves the entry at toIndex to fromIndex, so the dragged row
			         // lands where it was dropped.
			         task.fromIndex = Math.max(0, Math.min(layers.size() - 1, to));
			         task.toIndex = Math.max(0, Math.min(layers.size() - 1, from));
			         
			         AppGlobals.logDebug("list height: " + layersList.getHeight());
			         
		        	 // A drop onto its own row starts no task; the drag is stopped and the adapter
		        	 // notified so the rows are redrawn.
		        	 if (task.fromIndex != task.toIndex) {
		        	 	task.execute();	 
			         }
			         else {
			        	 layersList.stopDrag();
			        	 layerAdapter.notifyDataSetChanged();
			         }
					
				}
				
				@Override
				public void cancelDrag() {
					// Save the current scroll position if we canceled a drag
					saveState();
				}
			});	

			// Attached now over the empty list; LoadLayersTask later swaps in an adapter over the
			// reloaded list.
			layerAdapter = new LayersAdapter(mainView.mContext, layers, mainView);
			layersList.setAdapter(layerAdapter);
		}

		/**
		 * Posted through mainView so the adapter is notified on the UI thread, which lets
		 * background tasks call this.
		 */
		private void refreshAdapter() {
        	mainView.post(new Runnable() {
				@Override
				public void run() {
					layerAdapter.notifyDataSetChanged();
				}
			});
		}
		
		/**
		 * Clears saveOnActivityChange, makes sure the painting has a name, passes the current
		 * canvas width and height narrowed from long to int, and starts NewPaintingActivity with
		 * request code 12, whose result returns through MainActivity's onActivityResult.
		 */
		private void openCanvasSettings() {
			mainView.saveOnActivityChange = false;
			
			Intent intent = new Intent(mainView.mContext, NewPaintingActivity.class);
			intent.putExtra("CANVAS_SETTINGS", true);
			long[] canvasLength = mainView.mActivityCallback.getCanvasSize();
			intent.putExtra("CANVAS_SETTINGS_CURRENT_WIDTH", (int)canvasLength[0]);
			intent.putExtra("CANVAS_SETTINGS_CURRENT_HEIGHT", (int)canvasLength[1]);
					 
			mainView.ensurePaintingHasName();
			((MainActivity)mainView.mContext).startActivityForResult(intent, 12);	
		}

		/**
		 * Takes an engine-order index: sends it to the engine as int value 1, records it as
		 * SwatchData's saved slot and in activeIndex, then redraws the rows.
		 */
		private void selectLayer(int layerIndex) {
			engine.setIntValue(1, layerIndex);
			SwatchData.setSavedSlot(layerIndex);
			activeIndex = layerIndex;
			refreshAdapter();
		}
		
		/**
		 * Starts a busy period: makes the panel buttons unclickable and clears loading, then after
		 * 300 ms calls showBusy(0) on the handler's thread only if setBusy has not run meanwhile,
		 * so operations shorter than 300 ms never show it.
		 */
		private void scheduleBusy() {
			setButtonsEnabled(false, true);
			loading = false;
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
			    public void run() {
			    	// Cancelling inside the task ends the Timer's thread after this single run.
			    	t.cancel();
			    	if (!loading) {
			    		handler.post(new Runnable() {

							@Override
							public void run() {
								// Checked again because setBusy may run between the post and this
								// runnable.
								if (!loading)
									mainView.showBusy(0);
							}
			    		});
			    	}
			    }
			}, 300); 
		}
		
		/**
		 * Forwards the three arguments unchanged to the engine's handleLayerAction;
		 * LayerActionTask calls it with index -1 after a paste.
		 */
		void applyAction(boolean fromMainView, boolean deselect, int layerIndex) {

			engine.handleLayerAction(fromMainView, deselect, layerIndex);
		}
		
		/**
		 * Adds a layer by passing a throwaway View tagged "layer" to the activity's button-click
		 * handler, which does the work.
		 */
		public void addLayer() {
			 View view = new View(mainView.mContext);
			 view.setTag("layer");
			 mainView.mActivityCallback.handleButtonClick(view);
		}
		
		/**
		 * Refreshes the active layer's preview in place: the engine draws into the swatch's
		 * existing bitmap, then only the visible row's ImageView is updated on the UI thread,
		 * without notifying the adapter.
		 */
		public void updateLayerPreview() {
			// Engine index to list position: with 5 layers and activeIndex 1 this is 3.
			int layerIndex = layers.size() - activeIndex - 1;
			if (layerIndex>= 0 && layerIndex < layers.size()) {
				SwatchData swatch = layers.get(layers.size() - activeIndex - 1);
				if (!mainView.mActivityCallback.getLayerPreview(swatch.getBitmap(), activeIndex)){
					AppGlobals.logTrace("GetLayerPreview didnt work for layer " + activeIndex);
				}
				else {
				
					mainView.post(new Runnable() {
						@Override
						public void run() {
							
							// Child views exist only for visible rows, so the child index is the
							// list position minus the first visible position; a negative value
							// means the row is scrolled above the view and nothing is updated.
							if (layers.size() - activeIndex - 1 - layersList.getFirstVisiblePosition() < 0)
								return;
								
							
							View v = layersList.getChildAt(layers.size() - activeIndex - 1 - layersList.getFirstVisiblePosition());

				            // getChildAt returns null when the row lies below the last visible
				            // child.
				            if (v != null) {
				                ImageView preview = ((ImageView) v.findViewById(R.id.layer_preview));
				                preview.setImageBitmap(swatch.getBitmap());
				            }
				            
						}
					});
				}
				
				// Runs only when the index is in range, but whether or not the engine managed to
				// draw the preview.
				scheduleScroll();
			}
		}
		
		/**
		 * Rebuilds the list and adapter from the engine on a background thread; a new task
		 * instance is needed each time because an AsyncTask can execute only once.
		 */
		public void reloadLayers(boolean retainAdapter) {
			// Load available layer thumbnails
			(new LoadLayersTask()).execute();
		}
		
		/**
		 * Takes an engine index; an out-of-range value leaves the saved slot unchanged but the
		 * rows are still redrawn.
		 */
		public void clearLayerSelection(int layerIndex) {
			int swatchIndex = layers.size() - layerIndex - 1;
			if (swatchIndex >= 0 && swatchIndex < layers.size()) {
				// The saved slot is set to the engine index.
				SwatchData.setSavedSlot(layerIndex);
			}
			
			refreshAdapter();
		}
		
		/**
		 * Re-reads engine property 1 for one layer into its swatch's alpha, the same property
		 * LoadLayersTask stores as alpha; layerIndex is in engine order.
		 */
		public void applyLayerAttribute(int layerIndex) {
			int swatchIndex = layers.size() - layerIndex - 1;
			if (swatchIndex >= 0 && swatchIndex < layers.size()) {
				SwatchData s = layers.get(swatchIndex);

				float alpha = mainView.mActivityCallback.getLayerProperty(1, layerIndex);
				s.setAlpha(alpha);
				layers.set(swatchIndex, s);
			}
			
			refreshAdapter();
		}
		
		/**
		 * Redraws one layer's preview into its existing bitmap, then notifies the adapter and has
		 * mainView re-check its undo and redo state.
		 */
		public void refreshLayerPreview(int layerIndex) {
			
			int swatchIndex = layers.size() - layerIndex - 1;
			if (swatchIndex >= 0 && swatchIndex < layers.size()) {
				SwatchData swatch = layers.get(swatchIndex);
				if (!mainView.mActivityCallback.getLayerPreview(swatch.getBitmap(), layerIndex)){
					AppGlobals.logTrace("GetLayerPreview didnt work for layer " + layerIndex);
				}
			}
			refreshAdapter();
			mainView.checkUndoRedo();
		}
		
		/**
		 * Re-reads engine property 2 into the swatch's scale, the value isActiveLayerOpaque
		 * compares against 1.
		 */
		public void applyLayerMode(int layerIndex) {
			int swatchIndex = layers.size() - layerIndex - 1;
			if (swatchIndex >= 0 && swatchIndex < layers.size()) {
				SwatchData s = layers.get(swatchIndex);
				
				float scale = mainView.mActivityCallback.getLayerProperty(2, layerIndex);
				s.setScale(scale);
				layers.set(swatchIndex, s);
			}
			refreshAdapter();
		}
		
		/**
		 * Handles the panel menu: 0 opens the gallery, 1 adds a layer, 2, 3 and 6 run a
		 * LayerActionTask on the active layer, 4 opens canvas settings and 5 forwards to the
		 * engine; other ids do nothing.
		 */
		public void onLayerMenuAction(int id) {

	    	switch (id) {
	    		case 0:
	    			mainView.saveOnActivityChange = false;
	    			openGallery();
	    			break;
				case 1:
					mainView.saveOnActivityChange = false;
					addLayer();
					break;
				case 2:
				case 3:
					// Menu id 3 is remapped to CENTRE (30); 2 and 6 pass through as PASTE and
					// ALIGN_HORIZONTAL because the ids double as task action codes.
					if (id == 3) {
						id = LayerActionTask.CENTRE;
					}
					// fall through
				case 6:
				{
					// An AsyncTask runs only once, so each action gets a new instance; a click
					// while the previous task is still pending or running is dropped.
					if (pendingTask == null) {
						pendingTask = new LayerActionTask(id, activeIndex);
						pendingTask.execute();	
					} else if (pendingTask.getStatus() == AsyncTask.Status.FINISHED) {
						pendingTask = new LayerActionTask(id, activeIndex);	
						pendingTask.execute();
					}
					break;
				}
	    		case 4:
				{
					openCanvasSettings();
					break;
				}
	    		case 5:
				{
					applyAction(true, false, 0);
					break;
				}
	    	}
		}

		/**
		 * True only when the active layer has a swatch whose scale, read from engine property 2,
		 * is exactly 1; an out-of-range index, including -1 after a move, gives false.
		 */
		public boolean isActiveLayerOpaque() {
			
			if (layers != null) {
				int swatchIndex = layers.size() - activeIndex - 1;
				if (swatchIndex < layers.size() && swatchIndex >= 0) {
					SwatchData swatch = layers.get(layers.size() - activeIndex - 1);
					
					if (swatch != null && swatch.getScale() == 1f)
						return true;
				}
			}
			
			return false;
		}

		public void notifyLayerEdited() {
			// Passes a fixed engine command id with the active layer's engine index.
			engine.runLayerCommand(3001000020L, activeIndex);
		}
		
		/**
		 * Posted to the UI thread; sets whether the new-layer and settings buttons respond to
		 * clicks.
		 */
		public void setButtonsEnabled(final boolean enabled, boolean ignored) {
			mainView.post(new Runnable() {
				@Override
				public void run() {
					layersPanel.findViewById(R.id.new_layer_button).setClickable(enabled);
					layersPanel.findViewById(R.id.layers_settings_button).setClickable(enabled);
				}
			});
		}
		
		public int getActiveIndex() {
			return activeIndex;
		}
		
		public void openGallery() {
		    Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
		    pickPhoto.setType("image/*");
		    try {
		    	((MainActivity)mainView.mContext).startActivityForResult(pickPhoto, 9);
		    	
		    } catch (ActivityNotFoundException e) {
		    	Toast.makeText(mainView.mContext, R.string.gallery_not_found, Toast.LENGTH_LONG).show();
		    } catch (Error e) {
		    	
		    }
		    
		}

		/**
		 * Handles per-layer actions: 0 and 1 as in onLayerMenuAction, the listed ids run a
		 * LayerActionTask on the active layer with the id as action code, 3 and 4 forward to the
		 * engine with fromMainView true only for 4, 9 opens canvas settings and 11 shows the blend
		 * dialog for the given layer.
		 */
		public void onLayerAction(int itemId, int layer) {

	    	switch (itemId) {

	    		case 0:
	    			mainView.saveOnActivityChange = false;
	    			openGallery();
	    			break;
	    		case 1:
	    			mainView.saveOnActivityChange = false;
	    			addLayer();
	    			break;
	    		case 2:
	    		case 5:
	    		case 6:
	    		case 7:
	    		case 8:
	    		case 10:
	    		// Ids 2, 5, 6, 7, 8 and 12 have matching cases in LayerActionTask.doInBackground;
	    		// 10 has none there, so that task only brackets the busy state and returns true.
	    		case 12:
				{
					if (pendingTask == null) {
						pendingTask = new LayerActionTask(itemId, activeIndex);
						pendingTask.execute();	
					} else if (pendingTask.getStatus() == AsyncTask.Status.FINISHED) {
						pendingTask = new LayerActionTask(itemId, activeIndex);	
						pendingTask.execute();
					}
					break;
				}
	    		case 3:
	    		case 4:
				{
					boolean show = itemId == 4; 
					applyAction(show, false, layer);
					break;
				}
	    		case 9:
				{
					openCanvasSettings();
					break;
				}
	    		case 11:
				{
					showBlendModeDialog(layer);
					break;
				}
	    	}
		}
		
		/**
		 * Reorders one layer: onPreExecute updates the local list at once on the UI thread,
		 * doInBackground sends the move to the engine, and onPostExecute re-saves the scroll
		 * state.
		 */
		private class MoveLayerTask extends AsyncTask<Void, Void, Void> {

	        int fromIndex = -1;
	        int toIndex = -1;
	        
	        @Override
	        protected void onPreExecute() {

	        	// Both indexes are list positions; the same range check guards doInBackground.
	        	if (fromIndex != toIndex && fromIndex >= 0 && toIndex >= 0 && fromIndex < layers.size() && toIndex < layers.size()) {
		        	mainView.showBusy(0);
		        	layersList.stopDrag();
		        	
					// Rotates the span between the two positions by one: the entry at toIndex is
					// held, each following entry shifts one step toward toIndex, and the held
					// entry is written at fromIndex. With [A,B,C], toIndex 0 and fromIndex 2 the
					// list becomes [B,C,A].
					final int incr = toIndex < fromIndex ? 1 : -1;
					int i = toIndex;
	
					SwatchData src = layers.get(i);
					while (i != fromIndex) {
						int t = i + incr;
						if (i >= 0 && i < layers.size())
							layers.set(i, layers.get(t));
						i = t;
					}
					
					layers.set(fromIndex, src);
					
		        	// The selection is cleared after a move, and -1 is stored as the saved slot
		        	// too.
		        	activeIndex = -1;
		        	SwatchData.setSavedSlot(activeIndex);
	        	}
	        	else {
		        	layersList.stopDrag();
		        	// Equal positions select that row: its position is converted back to an engine
		        	// index, and the engine and rows are updated only when it differs from the
		        	// current one.
		        	if (fromIndex == toIndex ) {
		        		if (activeIndex != layers.size() - 1 - fromIndex)  {
		        			activeIndex = layers.size() - 1 - fromIndex;
				        	SwatchData.setSavedSlot(activeIndex);
				        	engine.setIntValue(1, activeIndex);
			        		layerAdapter.notifyDataSetChanged();
		        		}
		        	}
	        	}
	        	
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	        	// We've just swapped layers - need to re-save scroll position
	        	saveState();

	        	AppGlobals.logTrace("activeLayerId: " + SwatchData.getSavedSlot());

	        	mainView.showBusy(2);
	        }

	        @Override
	        protected Void doInBackground(Void... params) {

		        // onPreExecute has already rotated the list but not changed its size, so these
		        // conversions to engine order still hold; the engine's active layer is set to the
		        // drop target first, then both positions go to the move command.
		        if (fromIndex != toIndex && fromIndex >= 0 && toIndex >= 0 && fromIndex < layers.size() && toIndex < layers.size()) {
		
			         // get reversed layer index
			         engine.setIntValue(1, layers.size() - 1 - fromIndex);

				     mainView.mActivityCallback.runLayerMoveCommand(3001000296L, (layers.size() - toIndex - 1), layers.size() - fromIndex - 1);
		        }
				return null;			        
	        }
	    }
		
		private class LoadLayersTask extends AsyncTask<Void, Void, Void> {

			/**
			 * Replaced in onPreExecute by the layer_preview_size dimension.
			 */
			int previewSize = 110;
			
	        @Override
	        protected void onPreExecute() {
	        	scheduleBusy();

	        	previewSize = (int)mainView.getResources().getDimension(R.dimen.layer_preview_size);
	        }

	        @Override
	        protected void onPostExecute(Void result) {

	        	// Attaches the adapter built in doInBackground on the UI thread; if doInBackground
	        	// returned early, the previous adapter is attached again.
	        	layersList.setAdapter(layerAdapter);
	        	reloading = false;
				mainView.checkUndoRedo();

	        	// setBusy sets loading, so the 300 ms timer from onPreExecute shows nothing if it
	        	// has not fired yet.
	        	setBusy();
	        	
	        	mainView.enableAllUI(true);

	        	restoreScrollPosition(false);
	        }

	        @Override
	        protected Void doInBackground(Void... params) {
				loading = false;
				// Engine int value 1 is read as the layer count and int value 2 as the active
				// layer's engine index.
				int layerCount = (int)engine.getIntValue(1);
				
				activeIndex = (int)engine.getIntValue(2);

				LayersAdapter.setTempOpacity(activeIndex);
				SwatchData.setSavedSlot(activeIndex);
				long[] size = mainView.mActivityCallback.getCanvasSize();
				
				// Fits the preview to the canvas aspect with the longer side at previewSize: a
				// 2000 by 1000 canvas with previewSize 110 gives 110 by 55, and 1000 by 2000 gives
				// 55 by 110.
				if (size[0] > size[1]) {
					previewHeight = (int) ((float) (size[1] * previewSize) / size[0]);
					previewWidth = previewSize;
				} else {
					previewWidth = (int) ((float) (size[0] * previewSize) / size[1]);
					previewHeight = previewSize;
				}
				
				loading = false;

				// A zero canvas side, or one so thin that it rounds to zero, leaves the old list
				// and adapter in place.
				if (previewWidth <= 0 || previewHeight <= 0) {
					return null;
				}

				// A new list is built instead of clearing the old one, so the attached adapter
				// keeps showing the old rows until onPostExecute swaps adapters.
				layers = new ArrayList<SwatchData>();
				for (int i = 0; i < layerCount; i++) {
					SwatchData s = new SwatchData(mainView.mContext);

					// Each swatch owns a fresh bitmap that later refreshes redraw in place; a
					// failed draw is logged and the blank bitmap kept.
					Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
					if (!mainView.mActivityCallback.getLayerPreview(bitmap, i)){
						AppGlobals.logDebug("GetLayerPreview didnt work for layer " + i);
					}

					s.setBitmap(bitmap);
					s.setScale(mainView.mActivityCallback.getLayerProperty(2, i));
					s.setAlpha(mainView.mActivityCallback.getLayerProperty(1, i));
					s.setAngle(mainView.mActivityCallback.getLayerProperty(3, i));
					s.setIndex(i);
					layers.add(s);	
				}

				// Built in engine order, then reversed so list position 0 is the top layer.
				Collections.reverse(layers);

	            layerAdapter = new LayersAdapter(mainView.mContext, layers, mainView);
	        	return null;
	        }
	    }
		
		/**
		 * Runs one action code: doInBackground issues the engine command or file work, and
		 * onPostExecute refreshes previews, shows result toasts and, after a paste, forwards to
		 * the engine.
		 */
		private class LayerActionTask extends AsyncTask<Void, Void, Boolean> {

			/**
			 * Action codes shared with the menu and option ids that create tasks; 7 and 12 are
			 * matched as plain numbers in doInBackground.
			 */
			public final static int EXPORT_PNG = 80;
			public final static int EXPORT_JPEG = 8;
			public final static int CLIPBOARD = 9;
			public final static int PASTE = 2;
			public final static int CUT = 3;
			public final static int COPY = 4;
			public final static int ALIGN_VERTICAL = 5;
			public final static int ALIGN_HORIZONTAL = 6;
			public final static int CENTRE = 30;

			
			int action = -1;
			/**
			 * Engine-order layer index; the menu paths pass activeIndex, onLayerOptionSelected
			 * passes the chosen layer.
			 */
			int layerId = -1;

			public LayerActionTask(int m_action, int m_layerId) {
				action = m_action;
				layerId = m_layerId;
				
				AppGlobals.logDebug("LayerActionTask. LayerId: " + layerId);
			}
			
	        @Override
	        protected void onPreExecute() {

	        	scheduleBusy();
	        }

	        @Override
	        protected void onPostExecute(Boolean success) {

	        	saveState();

	        	// saveState and setBusy always run. The result toasts below apply only to their
	        	// own actions.
	        	switch (action) {
		        	case CUT:
		        	{
		        		// A negative layerId falls back to the active layer before its preview is
		        		// redrawn.
		        		int index = layerId < 0 ? activeIndex : layerId;
	
		    			refreshLayerPreview(index);
		    			break;
		        	}
		        	case PASTE:
		        	case ALIGN_HORIZONTAL:
		        	case CENTRE:
		        	case EXPORT_PNG:
		        	case EXPORT_JPEG:
		        	case CLIPBOARD:
		        		break;
		        	default:
		        		break;
	        	}

	        	setBusy();

				// Export results always toast, reporting success or failure from doInBackground's
				// result.
				if (action == EXPORT_JPEG || action == EXPORT_PNG) {	
					Context context;
					int message;
					
					if (!success) {			
						context = mainView.mContext;
						message = R.string.not_saved_to_pictures;
					} else {
						context = mainView.mContext;
						message = R.string.saved_to_pictures;
					}				
			        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			        toast.show();
				}
				
				// The clipboard toast appears only on success.
				if (action == CLIPBOARD && success) {
					Toast.makeText(mainView.mContext, R.string.saved_to_ar_clipboard, Toast.LENGTH_LONG).show();
				}
				
				if (action == PASTE) {
					applyAction(false, false, -1);
				}
	        }

	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	
	        	// A negative action does nothing and reports success.
	        	if (action < 0) {
	        		return true;
	        	}
	        	
				switch (action) {
	            	case PASTE:
	            	{
	            		// Reads the image at MainActivity's clipboard path, the file the CLIPBOARD
	            		// export below writes; a missing or undecodable file does nothing, and
	            		// updateLayerPreview posts its view work to the UI thread.
	            		if (engine != null && (new File(MainActivity.getClipboardImagePath())).exists()) {
	            			Bitmap copy = BitmapFactory.decodeFile(MainActivity.getClipboardImagePath());

		            		// So we don't have to reload layers...
	            			if (copy != null)
	            				if (engine.pasteBitmap(copy)) {
	            					updateLayerPreview();
	            				}
	            		}
	                	break;
	        		}
	                case CUT:
	                	// Each command id is passed to the engine unchanged with a layer index;
	                	// CUT, COPY, ALIGN_VERTICAL and 7 use layerId, while ALIGN_HORIZONTAL and
	                	// CENTRE use activeIndex.
	                	engine.runLayerCommand(3001000279L,
				         		 layerId);
	                	
	                	break;
	                case COPY:
	                	engine.runLayerCommand(3001000278L,
				         		 layerId);
	                	break;
	                case ALIGN_VERTICAL:
	                	engine.runLayerCommand(3001000283L,
				         		 layerId);
		                break;
	                case ALIGN_HORIZONTAL:
	                	engine.runLayerCommand(3001000081L,
				         		 activeIndex);
		                break;
	                case 7:
	                	engine.runLayerCommand(3001000285L,
				         		 layerId);
		                break;
	                case CENTRE:
	                	engine.runLayerCommand(3001000029L,
				         		 activeIndex);
		                break;
	                case 12:
	                	engine.runBooleanCommand(3001000019L, false);
		                break;
		            case EXPORT_JPEG:
		            case CLIPBOARD:
		            case EXPORT_PNG:
		            	// When layerId is negative or the canvas size is not two positive values,
		            	// control reaches the final break and the task returns true.
		            	if (layerId >= 0) {
		            		if (mainView == null || mainView.mActivityCallback == null) {
		            			return false;
		            		}
		            		
			            	long[] size = mainView.mActivityCallback.getCanvasSize();
	            			if (size.length == 2 && size[0] > 0 && size[1] > 0) {
	
				            	// The copy is the full canvas size, not the preview size.
				            	Bitmap copy = Bitmap.createBitmap((int)size[0], (int)size[1], Bitmap.Config.ARGB_8888);
				            	if (copy != null && copy.getWidth() > 0 && copy.getHeight() > 0) {
					            	// Fill with magenta before the layer is drawn into it
					            	copy.eraseColor(0xFFFF00FF);

					            	// newImagePath's argument selects the JPEG form of the name;
					            	// CLIPBOARD then swaps in the clipboard path and is saved as
					            	// PNG, since only EXPORT_JPEG selects JPEG.
					            	String fileName = AppGlobals.newImagePath(action == EXPORT_JPEG);
		
					            	if (action == CLIPBOARD)
					            		fileName = MainActivity.getClipboardImagePath();
					                
					               	// The engine is told whether the export is JPEG, and the copy
					               	// must still have positive size afterwards.
					               	if (mainView.mActivityCallback.getLayerBitmap(copy, layerId, action == EXPORT_JPEG)
					               			&& copy.getWidth() > 0 && copy.getHeight() > 0) {
						                FileOutputStream out;
							            	
						                try {
						                	out = new FileOutputStream(fileName);
						                    // Quality 100 applies to JPEG; Android ignores the
						                    // quality setting for PNG. onFileSaved is called
						                    // before the stream closes, and the compress result
						                    // becomes the task result.
						                    boolean success = copy.compress(action == EXPORT_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
						                    mainView.mActivityCallback.onFileSaved(fileName);
						                    out.close();
						                    return success;
	
						                } catch (IOException e) {
						                    e.printStackTrace();
	
						                } catch (Exception e) {
						                	e.printStackTrace();
						                }
						                // Any exception while writing yields false.
						                return false;
					               	}
					               	return false;
				            	}
	            			}
		            	}
		            	break;
	        	}
	    		return true;
	        }
	    }

		/**
		 * Handles an option for the layer at index, in engine order: 0 toggles property 6, 1 and 2
		 * open the blend and bump dialogs, 3, 4, 5, 7 and 9 run a LayerActionTask on that layer
		 * (CUT, COPY, ALIGN_VERTICAL, 7, CLIPBOARD), 6 forwards to the engine and 8 offers JPEG or
		 * PNG export.
		 */
		void onLayerOptionSelected(int option, int index) {

        	switch (option) {
        		case 0:
        		{
        			long layerIndex = index;
        			float visible = engine.getLayerProperty(6, layerIndex);
        			// A reading of 0 writes 1 and any other value writes 0.
        			float state = visible == 0f ? 1f : 0f;
        			
        			engine.setLayerProperty(3001000292L, state, layerIndex);
        			break;
        		}
        		case 1:
        			showBlendModeDialog(index);
        			break;
        		case 2:
        		{
        			showBumpModeDialog(index);
        			break;
        		}
    			case 3:
        		case 4:
        		case 5:
        		case 7:
    			case 9:
    				if (pendingTask == null) {
    					pendingTask = new LayerActionTask(option, index);
    					pendingTask.execute();	
    				} else if (pendingTask.getStatus() == AsyncTask.Status.FINISHED) {
    					pendingTask = new LayerActionTask(option, index);	
    					pendingTask.execute();
    				}
    				break;
        		case 6:
        			applyAction(false, false, index);
        			break;
    			case 8:
    			{
    				AlertDialog.Builder builder = new AlertDialog.Builder(mainView.mContext); 
    				builder.setTitle(R.string.export_layer);
    				builder.setItems(mainView.mContext.getResources().getStringArray(R.array.gallery_export_picture), new DialogInterface.OnClickListener() {
    				           public void onClick(DialogInterface dialog, int which) { 
    				               // The 'which' argument contains the index position
    				               // of the selected item
    								   int action = LayerActionTask.EXPORT_JPEG;
    	    						   
    								   // Row 1 picks PNG; every other row keeps JPEG.
    								   if (which == 1) {
    										action = LayerActionTask.EXPORT_PNG;
    					    			}

        								// This path assigns pendingTask without checking the
        								// previous task's status.
        								pendingTask = new LayerActionTask(action, index);	
        								pendingTask.execute();
    				           }
    				    });
    				    builder.setNegativeButton(R.string.cancel, null);

    					final AlertDialog dialog = builder.create(); 
    					dialog.setCanceledOnTouchOutside(true);
    					// The export choice is offered only while the engine reports it is not
    					// busy.
    					if (engine != null && !engine.isBusy()) {
    						dialog.show();
    					}
    					break;
    				}
        	}
	    			
    	}
			
		/**
		 * Snapshots the list's scroll state so restoreScrollPosition can return to it after a
		 * move, reload or action.
		 */
		public void saveState() {

			savedState = layersList.onSaveInstanceState();   
			hasSavedState = savedState != null;
		}
		
		public void scheduleScroll() {
			mainView.post(new Runnable() {
				@Override
				public void run() {
					restoreScrollPosition(false);	
				}
    		});
		}
		
		/**
		 * Restores the snapshot unless force is set or none exists; when that is skipped or
		 * throws, the active layer's row is scrolled to the top instead.
		 */
		public void restoreScrollPosition(boolean force) {
			// First try and restore the previous scroll position
			if (hasSavedState && !force && savedState != null) {
				try {
					layersList.onRestoreInstanceState(savedState);
					return;
				}
				catch(IllegalArgumentException ae) {
					ae.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// We need to adjust for the reversed layer index
			int pos = layers.size() - activeIndex - 1;
			// With 6 layers and activeIndex 2 the row scrolled to is 3.
			layersList.smoothScrollToPositionFromTop(pos, 0, 0);
		}
		
	   
		/**
		 * Selects the layer whose index is the view's tag, used as an engine index; non-numeric
		 * tags and values outside 0..size-1 are ignored, so with 4 layers tag "3" selects and "4"
		 * does nothing.
		 */
		public void selectLayerFromTag(View view) {
			// Check we actually clicked on a layer
			if (view.getTag() != null) {
				try {
					int layer = Integer.parseInt(view.getTag().toString());
					boolean underflow = layer >= 0;
					boolean overflow = layer < layers.size();
					
					if (underflow & overflow) {
						selectLayer(layer);
					}
				}
				catch (NumberFormatException ae) {
				}
			}
		
    	}
		
		/**
		 * Engine blend mode ids, one per row of R.array.blendmodes and in its order; the tapped
		 * row position indexes this array directly, so both need the same length and order.
		 */
		long[] blendModeIds = {3000000169L, 3000000195L, 3000000170L, 3000000176L, 3000000185L,
				3000000186L, 3000000171L, 3000000177L, 3000000184L, 3000000187L,
				3000000179L, 3000000181L, 3000000180L, 3000000188L, 3000000189L,
				3000000190L, 3000000191L, 3000000182L, 3000000183L, 3000000172L,
				3000000173L, 3000000174L, 3000000175L};
			
		/**
		 * Bump mode ids, indexed the same way by rows of R.array.bumpmodes.
		 */
		long[] bumpModeIds = {3000000197L, 3000000198L, 3000000199L}; 
			
		/**
		 * Shows blend mode names with the layer's current mode, read from property 4 and mapped by
		 * findBlendMode, passed to the adapter in a one-element list; a tap writes the matching id
		 * from blendModeIds for that layer and closes the dialog.
		 */
		protected void showBlendModeDialog(final int position) {
	    			 				 
			AlertDialog.Builder builder  = new AlertDialog.Builder(mainView.mContext);
			builder.setTitle(R.string.blend_title);
		
			ListView listView = new ListView(mainView.mContext);
			List<Integer> data = new ArrayList<Integer>();
			data.add(mainView.findBlendMode((int)engine.getLayerProperty(4, position)));
			
			TraceDialogAdapter adapter = new TraceDialogAdapter(mainView.mContext, android.R.layout.simple_list_item_1, mainView.getResources().getStringArray(R.array.blendmodes),null, data, null);
			// Side padding is 1.5 times normal_padding, top and bottom none.
			listView.setPadding((int) (1.5d * mainView.getResources().getDimension(R.dimen.normal_padding)), 0, (int) (1.5d * mainView.getResources().getDimension(R.dimen.normal_padding)), 0);
			
			listView.setAdapter(adapter);
			
			builder.setView(listView);
			builder.setNegativeButton(R.string.cancel, null);
			
			final AlertDialog dialog = builder.create(); 
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long elementId) {

					int layerIndex = position;
					engine.setLayerModeProperty(3001000294L, blendModeIds[pos], layerIndex);
					dialog.dismiss();
				}
			});
					
			dialog.setCanceledOnTouchOutside(true);

			// Don't show the dialog while the activity is finishing
			Context context = mainView.mContext;
			if (context != null && context instanceof MainActivity && ((MainActivity)context).isFinishing()) {
				return;
			}
			
			dialog.show();
			
	    }
		
		/**
		 * Works like showBlendModeDialog, except property 5 goes to the adapter without mapping
		 * and a tap writes from bumpModeIds with its own command id.
		 */
		protected void showBumpModeDialog(final int position) {
			
			AlertDialog.Builder builder  = new AlertDialog.Builder(mainView.mContext);
			builder.setTitle(R.string.bump_mode);
		
			ListView listView = new ListView(mainView.mContext);
			List<Integer> data = new ArrayList<Integer>();
			data.add((int)engine.getLayerProperty(5, position));
			
			TraceDialogAdapter adapter = new TraceDialogAdapter(mainView.mContext, android.R.layout.simple_list_item_1, mainView.getResources().getStringArray(R.array.bumpmodes),null, data, null);
			listView.setPadding((int) (1.5d * mainView.getResources().getDimension(R.dimen.normal_padding)), 0, (int) (1.5d * mainView.getResources().getDimension(R.dimen.normal_padding)), 0);
			
			listView.setAdapter(adapter);
		
			builder.setView(listView);
			builder.setNegativeButton(R.string.cancel, null);
			
			final AlertDialog dialog = builder.create(); 
					
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long elementId) {

					int layerIndex = position;
					engine.setLayerModeProperty(3001000295L, bumpModeIds[pos], layerIndex);
							
					dialog.dismiss();
				}
			});
					
			dialog.setCanceledOnTouchOutside(true);
			
			// Don't show the dialog while the activity is finishing
			Context context = mainView.mContext;
			if (context != null && context instanceof MainActivity && ((MainActivity)context).isFinishing()) {
				return;
			}
			
			dialog.show();
					
	    }
	}
