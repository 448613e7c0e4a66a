/*
 * Runs tracing: a pop-up with a preview and an opacity bar, an overlay TraceImageView inside
 * MainView's layout, and dialogs that pick tracing and scale actions. The tracing state lives in
 * the document behind ActivityCallback, read and written through numeric keys and events, while
 * this class holds views and the imageLoaded cache. A choice flows from showTracingOptions to
 * onTracingAction and on to image pickers, trackScaleOption, setTraceVisible or a
 * TracingActionTask. The overlay is built lazily and rebuilt by resetTraceState.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TracingManager {
	
	Bitmap traceBitmap;
	LinearLayout traceLayout;
	MainView mainView;
	ActivityCallback document;
	float previewWidth = 150;
	/**
	 * Set once updateTraceImage has filled the preview; getTraceLayout uses it to skip redrawing,
	 * and enableTraceMode clears it to force a refresh.
	 */
	private boolean imageLoaded = false;
	private boolean sampling = false;
	TraceImageView traceView;

	ScaleOptionAdapter scaleAdapter;
	
	/**
	 * Computed once, when the class loads, from the value MainActivity.uiScale holds at that
	 * moment; a scale of 2 gives 900.
	 */
	public static int maxPreviewSize = (int) (MainActivity.uiScale * 450);
	AlertDialog optionsDialog;
	
	public TracingManager(MainView mainView, ActivityCallback document) {
		this.mainView = mainView;
		this.document = document;
		initPopup();
	}
	
	private void initPopup() {
		LayoutInflater inflater = LayoutInflater.from(mainView.mContext);
		// The temporary LinearLayout only supplies layout parameters; because attachToRoot is
		// false, the pop-up is not added to it.
		traceLayout = (LinearLayout) inflater.inflate(R.layout.trace_popup, new LinearLayout(mainView.mContext), false);
		CustomSeekBar sb = (CustomSeekBar) traceLayout.findViewById(R.id.traceOpacity_bar);
		sb.setOnSeekBarChangeListener(mainView);
		// previewWidth has to be set before the updateTraceImage call below, because that method
		// sizes the preview from it.
		previewWidth = mainView.getResources().getDimension(R.dimen.max_trace_preview_width);
		
		if (document.getBool(2L, false)) {
			updateTraceImage();
		}
	}
	
	private void createTraceView() {
		// Reads the image at full canvas size; the overlay is added only when getImage succeeds,
		// so traceView can remain null.
		long[] canvasSize = document.getImageSize(1L, 0);

		Bitmap bm = Bitmap.createBitmap((int) canvasSize[0], (int) canvasSize[1], Bitmap.Config.ARGB_8888);
		
		if (document.getImage(1L, bm, 0)) {
			if (document.getBool(1L, true)) {
				document.setFloatValue(3001000168L, 0f);
			}
			traceView = new TraceImageView(mainView, document, bm);
			mainView.fullLayout.addView(traceView, 2);
		}
	}

	public void cancelTracing() {
		mainView.cancelManualTrace();
	}

	/**
	 * Fits the image into a previewWidth square while keeping its aspect ratio: a 2000x1000 canvas
	 * with previewWidth 150 gives a scale of 13.33 and a 150x75 bitmap.
	 */
	void updateTraceImage() {
		
		if (document.getBool(2L, false)) {
			float dopac = document.getFloatValue(1L);
			ImageView imageView = (ImageView) traceLayout.findViewById(R.id.traceImage);

			long[] cs = document.getImageSize(1L, 0);

			int sw, sh;
			sw = (int) cs[0];
			sh = (int) cs[1];
			float scaleMax = (sw > sh) ? sw : sh;
			float scale;
			scale = scaleMax / previewWidth;
			// A 0x0 canvas makes scale 0, so 0/0 gives NaN, which casts to 0 and trips the guard
			// below; imageLoaded then stays false.
			int w = (int) (sw / scale);
			int h = (int) (sh / scale);
			
			//protect against crash if size is zero
			if (w <= 0 || h <= 0) {
				return;
			}
			
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			boolean ret = document.getImage(1L, bm, 0);
			if (ret) {
				imageView.setImageBitmap(bm);
			} else {
				// When the document cannot fill the bitmap, a white previewWidth square is shown
				// instead, and imageLoaded is still set below.
				traceBitmap = Bitmap.createBitmap((int) previewWidth, (int) previewWidth, Bitmap.Config.RGB_565);
				traceBitmap.eraseColor(Color.WHITE);
				imageView.setImageBitmap(traceBitmap);			
			}
			ImageView traceVisible = (ImageView) traceLayout.findViewById(R.id.trace_visible);
			 traceVisible.setImageResource((document.getBool(1L, true)?R.drawable.ic_visible_on:R.drawable.ic_visible_off));

			imageLoaded = true;
			CustomSeekBar sb = (CustomSeekBar) traceLayout.findViewById(R.id.traceOpacity_bar);
			// Opacity is a 0..1 float shown as a percentage, so 0.4 sets the progress to 40.
			if (sb != null)
				sb.setProgress((int) (dopac * 100));
		} else {
			traceBitmap = Bitmap.createBitmap((int) previewWidth, (int) previewWidth, Bitmap.Config.RGB_565);
			traceBitmap.eraseColor(Color.WHITE);
			((ImageView) traceLayout.findViewById(R.id.traceImage)).setImageBitmap(traceBitmap);			
		}
	}
	
	/**
	 * updateTraceImage runs before the flag is set, so if the flag was unset the preview shows the
	 * white square; the ic_refs view is then passed to MainView.onClick as though it had been
	 * tapped.
	 */
	public void onTracingEnabled() {
    	
		updateTraceImage();
		document.setBool(2L, true);

		mainView.onClick(mainView.fullLayout.findViewById(R.id.ic_refs));
		
		boolean visible = document.getBool(6L, true);
		mainView.colourPod.setTraceMode(visible, false);
	}

	/**
	 * Builds the overlay on first use; because building can fail, saveTraceOffset runs only when a
	 * view exists.
	 */
	public void showTraceView() {
		if (traceView == null) {
			createTraceView();
		}
		
		if (traceView != null) {
			traceView.saveTraceOffset();
		}
	}

	/**
	 * Always returns a non-null layout: the pop-up once tracing is on and the preview is loaded,
	 * and otherwise a new empty LinearLayout.
	 */
	public LinearLayout getTraceLayout() {
		if (document.getBool(2L, false)) {
			if (!imageLoaded) {
				updateTraceImage();
			}
			if (imageLoaded) {
				return traceLayout;
			}
		}
		return new LinearLayout(mainView.mContext);
	}
	
	/**
	 * Set while a reference image is being sampled for colour.
	 */
	public void setSampling(boolean sampling) {
		this.sampling = sampling;
	}

	public boolean isTracingAvailable() {
		return document.getBool(2L, false);
	}
	/**
	 * Loads the given bitmap as the tracing image.
	 */
	public boolean loadTraceImage(Bitmap b) {
		traceBitmap = b;
		return document.loadImage(0L, traceBitmap);
    }

    protected void onTraceImageLoaded(Bitmap bm) {
    	traceBitmap = bm;
    	// The null check comes first, so getConfig is never called on null; only ARGB_8888 bitmaps
    	// reach the document, and anything else leads to the toast.
    	if (traceBitmap != null && traceBitmap.getConfig() == Bitmap.Config.ARGB_8888 && document.loadImage(0L, traceBitmap)) {
    		updateTraceImage();
			document.setBool(2L, true);
    	} else {
    		AppGlobals.logDebug("Could not load photo as tracing image");
    		Toast.makeText(mainView.mContext, (String) mainView.mContext.getText(R.string.file_doesnt_exist) + " " +
    				(String) mainView.mContext.getText(R.string.maybe_wrong_format),
                    Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Always sends the event, but returns true only when tracing was off; in that case it clears
	 * imageLoaded so the next getTraceLayout redraws the preview.
	 */
	public boolean enableTraceMode() {
		document.sendEvent(3001000170L);
		
		boolean ok = false;
		if (!document.getBool(2L, false)) {
			imageLoaded = false;
			ok = true;
			document.setBool(2L, true);
		}
		return ok;
	}

	public void toggleTraceOverlay() {
		
		if (traceView == null) {
			createTraceView();
		}
		
		if (traceView != null) {
			document.sendEvent(3001000172L);
			traceView.resetOffset();
		}
	}

	/**
	 * Resets MainView's pods, UI, rotation lock, pop-up and canvas position; the old overlay is
	 * removed before createTraceView, so it is not left alongside the new one.
	 */
	void resetTraceState() {
		//clean up
		mainView.toolPod.togglePod(true, false);
		mainView.colourPod.setInputEnabled(false);
		mainView.enableAllUI(false);
		mainView.mActivityCallback.setRotationLock(true, true, true);
		mainView.closePopUp(true, false);
		mainView.resetCanvasSizeAndPos(null);

		mainView.fullLayout.findViewById(R.id.top_bar_overlay).setVisibility(View.VISIBLE);
		if (traceView != null) {
			mainView.fullLayout.removeView(traceView);
			traceView = null;
		}
		createTraceView();
	}
	/**
	 * Builds a ListView for the user to select a tracing option. Uses a TraceDialogAdapter.
	 * If an option is selected, runs onTracingAction.
	 */
	public void showTracingOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainView.mContext);

		ListView list = new ListView(mainView.mContext);
		// Position 4, which onTracingAction maps to setTraceVisible(false), is passed as allowed
		// only while the document boolean under key 6L reads true.
		List<Integer> traceAllowed = new ArrayList<>();
        if (document.getBool(6L, true)) {
            traceAllowed.add(4);
        }

		double pad = 1.5d * mainView.getResources().getDimension(R.dimen.normal_padding);
		list.setPadding((int) pad, 0, (int) pad, 0);

		list.setAdapter(new TraceDialogAdapter(mainView.mContext, android.R.layout.simple_list_item_1,
                mainView.mContext.getResources().getStringArray(R.array.tracing_options_array), null, traceAllowed, null));

		// The listener reads optionsDialog when it is clicked, after the create call below has
		// assigned it, which is why the dialog is kept in a field.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onTracingAction(position);
				optionsDialog.dismiss();
			}
		});


		builder.setTitle(R.string.tracing_options);
		builder.setView(list);
		builder.setNegativeButton(R.string.cancel, null);
		optionsDialog = builder.create();
		optionsDialog.setCanceledOnTouchOutside(true);
		optionsDialog.show();
	}
	
	/**
	 * Showing writes true directly; hiding writes the negation of isTracingActive, and the colour
	 * pod is then updated from the new state.
	 */
	public void setTraceVisible(boolean show) {
		if (show) {
			document.setBool(1L, true);
		} else {
			document.setBool(3001000167L, !isTracingActive());
		}
		mainView.colourPod.setTraceMode(isTracingActive(), false);
	}

	/**
	 * Carries out the tracing action requested by the user.
	 */
	public void onTracingAction(int tracingAction) {
		switch (tracingAction) {
		case 0:
			// Positions follow R.array.tracing_options_array; positions 0 and 1 hand off to the
			// activity, and a view tagged "trace" is the only argument passed to takePhoto.
			mainView.mActivityCallback.chooseTracingImage();
			break;
		case 1:
			View v = new View(mainView.mContext);
			v.setTag("trace");
			mainView.mActivityCallback.takePhoto(v);
			break;
		case 2:
		case 3:
			new TracingActionTask().execute(tracingAction);
			break;
		case 4:
			//toggle tracing visibility
    		setTraceVisible(false);
			break;
		case 5:
			//scale options
			AlertDialog.Builder builder = new AlertDialog.Builder(mainView.mContext);
			builder.setTitle(R.string.tracing_scale_options);
			List<String> list = Arrays.asList(
                    mainView.mContext.getResources().getStringArray(R.array.tracing_scale_options_array));

			ListView lv = new ListView(mainView.mContext);

			//bit of padding
			double pad = 1.5d * mainView.getResources().getDimension(R.dimen.normal_padding);
			lv.setPadding((int) pad, 0, (int) pad, 0);

			lv.setAdapter(scaleAdapter = new ScaleOptionAdapter(mainView.mContext, list));

	    	builder.setView(lv);
	    	builder.setNegativeButton(R.string.ok, null);
	    	final AlertDialog alertDialog = builder.create();

	    	// The dialog stays open so that several options can be tried, and notifyDataSetChanged
	    	// redraws the tick; only position 1 closes it.
	    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					trackScaleOption(position);
					scaleAdapter.notifyDataSetChanged();
					if (position == 1) {
						alertDialog.dismiss();
					}
				}
	    	});

	    	alertDialog.setCanceledOnTouchOutside(true);
	    	alertDialog.show();
	    	break;
		default:
			AppGlobals.logDebug("no switch value found for tracingAction (" + tracingAction + ")");
			break;
		}
	}
	
	/**
	 * Each position sends its own event; position 1 also rebuilds the overlay through
	 * resetTraceState, and unknown positions do nothing.
	 */
	public void trackScaleOption(int position) {
		switch (position) {
		case 0:
			document.sendEvent(3001000172L);   
			break;
		case 1:
			document.sendEvent(3001000173L);
			resetTraceState();
			break;
		case 2:
			document.sendEvent(3001000174L);
			break;
		case 3:
			document.sendEvent(3001000175L);
			break;
		case 4:
			document.sendEvent(3001000176L);
			break;
		case 5:
			document.sendEvent(3001000177L);
			break;
		default: break;
		}
		
	}

	/**
	 * Both reads default to true, so tracing counts as active when neither value is set.
	 */
	public boolean isTracingActive() {
		return (document.getBool(2L, true) && document.getBool(6L, true));
	}

	/**
	 * Executes the tracing action requested by the user in the background.
	 */
	private class TracingActionTask extends AsyncTask<Integer, Void, Integer> {
	       
		@Override
		protected Integer doInBackground(Integer... tracingAction) {
			
			// Runs on a background thread and returns the action number, so onPostExecute, which
			// runs on the UI thread, knows which case ran.
			switch (tracingAction[0]) {
			case 2:
				if (document.getBool(2L, false)) {
					enableTraceMode();
				}
				break;
			case 3:
				mainView.ensureCurrentLayerIsVisible();
				document.sendEvent(3001000171L);
				break;
			}
			return tracingAction[0];
		}

		@Override
		protected void onPostExecute(Integer tracingAction) {
			// Action 2 closes the pop-up, turns off trace mode in the colour pod and blanks the
			// preview to white; both actions end with showBusy(2L), which pairs with showBusy(0L)
			// in onPreExecute.
			if (tracingAction == 2) {
				mainView.closePopUp(true, false);					
				mainView.colourPod.setTraceMode(false, false);
				((ImageView) traceLayout.findViewById(R.id.traceImage)).setImageBitmap(null);
				((ImageView) traceLayout.findViewById(R.id.traceImage)).setBackgroundColor(Color.WHITE);
			}
			mainView.showBusy(2L);
		};

		@Override
		protected void onPreExecute() {
			mainView.showBusy(0L);
		}
	}

	class ScaleOptionAdapter extends ArrayAdapter<String> {

		private String[] scaleOptions;
		
		public ScaleOptionAdapter(Context context, List<String> items) {
			super(context, R.layout.trace_dialog_row, items);
			scaleOptions = mainView.getResources().getStringArray(R.array.tracing_scale_options_array);
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
	    	if (convertView == null) {
		        LayoutInflater inflater = (LayoutInflater) mainView.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.trace_dialog_row, parent, false);
	    	}

	    	if (convertView != null && position >= 0 && position < getCount()) {
				//bit of padding
		    	convertView.setPadding((int) mainView.getResources().getDimension(R.dimen.normal_padding), 0, 0, 0);

	    		String item = getItem(position);
		    	((TextView) convertView.findViewById(R.id.text_trace)).setText(item);
		    	// The tick is hidden on every bind because a recycled row may still show it from
		    	// another position.
		    	convertView.findViewById(R.id.check_trace).setVisibility(View.INVISIBLE);
		    	
		    	long scaleOption = document.getIntValue(4L);
		    	// Rows are matched by text, ignoring case: the row equal to scaleOptions[k] gets
		    	// the tick when the document int under key 4L equals k-1, so a value of 2 ticks
		    	// scaleOptions[3], and the first entry has no matching value.
		    	if ((item.equalsIgnoreCase(scaleOptions[1]) && scaleOption == 0) ||
		    		(item.equalsIgnoreCase(scaleOptions[2]) && scaleOption == 1) ||
		    		(item.equalsIgnoreCase(scaleOptions[3]) && scaleOption == 2) ||
		    		(item.equalsIgnoreCase(scaleOptions[4]) && scaleOption == 3) ||
		    		(item.equalsIgnoreCase(scaleOptions[5]) && scaleOption == 4)) {
		    		convertView.findViewById(R.id.check_trace).setVisibility(View.VISIBLE);
		    	}
	    	}
			return convertView;
		}
	}
}
