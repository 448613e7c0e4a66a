/*
 * Runs a touch calibration: the user scribbles on a canvas while each move event's pressure, size
 * and tool-major readings go into sorted lists, and whichever channel shows the most distinct
 * readings drives the stroke width. A 100 ms timer started on each touch-down turns time spent
 * moving and reading variety into a progress bar and tint. After more than six seconds of
 * movement, input locks and an animation plays. finishCalibration then derives an offset and
 * amplitude from the chosen list's low and high ends for a save dialog, or shows a retry dialog.
 * resetCalibration clears all state for each new attempt.
 */
package com.elbevia.artrage;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CalibrationActivity extends Activity implements View.OnTouchListener {

	/**
	 * finishCalibration needs more distinct readings than this in the chosen list; it is compared
	 * against unique values, not move events.
	 */
	private final int minSampleCount = 16;
	/**
	 * Milliseconds of accumulated finger movement that fill the progress bar; the timer ends
	 * calibration once elapsedTime passes it.
	 */
	private final int calibrationDuration = 6000;

	Bitmap canvasBitmap;
	/**
	 * Each list is kept in ascending order by its insert method, so lightLevel and heavyLevel can
	 * read the low and high ends by index.
	 */
	ArrayList<Float> pressureValues = new ArrayList<Float>();
	ArrayList<Float> sizeValues = new ArrayList<Float>();
	ArrayList<Float> toolMajorValues = new ArrayList<Float>();

	Paint strokePaint = new Paint();
	/**
	 * -1000 marks "no previous point"; onTouch draws a segment only when both coordinates are
	 * above -100.
	 */
	private float lastX = -1000;
	private float lastY = -1000;
	Path path = new Path();

	//-1 unset
	//0 pressure
	//1 size
	//2 toolmajor
	int calibrationType = -1;

	long startTime = -1;
	/**
	 * Time of the last down or move event, so only time spent touching is added to elapsedTime.
	 */
	long lastTouchTime = -1;

	/**
	 * Counts move events over all strokes of one attempt; it gates channel selection (at least 20)
	 * and width changes (more than 20) and feeds the tint.
	 */
	int sampleCounter = 0;

	/**
	 * Both widths scale with the UI scale; with uiScale 2 they are 14 and 70 pixels.
	 */
	int baseStrokeWidth = (int) (7.f * MainActivity.uiScale);
	int maxStrokeWidth = (int) (35.f * MainActivity.uiScale);

	/**
	 * Recreated on every touch-down and cancelled on touch-up, so the progress task ticks only
	 * while a finger is down.
	 */
	Timer calibrationTimer = null;
	TimerTask calibrationTask;
	/**
	 * Milliseconds of movement summed across strokes; pauses between strokes are not counted
	 * because lastTouchTime restarts on each touch-down.
	 */
	int elapsedTime = 0;

	/**
	 * Set once the duration is reached; onTouch then ignores all input and the progress task stops
	 * updating.
	 */
	boolean calculating = false;
	SeekBar progressBar;
	TextView percentText;

	/**
	 * Opens the touch pressure help screen when the info button is the clicked view; other views
	 * are ignored.
	 */
	public void onClick(View v) {

		if (v.getId() == R.id.calibration_info_button) {
			openAboutTouchPressure();
		}
	}

	/**
	 * Sets up the stroke paint and touch listener; the drawing bitmap cannot be sized until
	 * layout, so a timer waits for it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppGlobals.logDebug("ON CREATE");
		super.onCreate(savedInstanceState);

		ScreenOrientation.lockOrientation(this);

		setContentView(R.layout.calibration_new);

		// Shows the up arrow and pads the home view on the right; onOptionsItemSelected treats
		// that arrow as back.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			View view = findViewById(android.R.id.home);
			if (view != null) {
				view.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
			}
		}

		// Grey, base-width strokes mark input gathered before a channel is chosen; round joins and
		// caps keep the short per-move segments looking continuous.
		strokePaint.setStrokeWidth(baseStrokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xffcccccc);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		findViewById(R.id.callibration_canvas).setOnTouchListener(this);

		findViewById(R.id.callibration_canvas).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		AppGlobals.logDebug(findViewById(R.id.callibration_canvas).getWidth() + "/" + findViewById(R.id.callibration_canvas).getHeight());


		// poll until the canvas view has been laid out, then create the drawing bitmap
		final Timer timer = new Timer();
		// Created on the UI thread, so the posted runnable reads views there rather than on the
		// timer thread.
		final Handler handler = new Handler();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						AppGlobals.logWarning(findViewById(R.id.callibration_canvas).getWidth() + "/" + findViewById(R.id.callibration_canvas).getHeight());
						// A view under 10 pixels either way counts as not laid out yet; the timer
						// then tries again 30 ms later.
						if (findViewById(R.id.callibration_canvas).getWidth() >= 10 && findViewById(R.id.callibration_canvas).getHeight() >= 10) {
							timer.cancel();
							// RGB_565 has no alpha channel; the bitmap is filled white to give a
							// blank page before it is shown.
							canvasBitmap = Bitmap.createBitmap(findViewById(R.id.callibration_canvas).getWidth(), findViewById(R.id.callibration_canvas).getHeight(), Bitmap.Config.RGB_565);
							canvasBitmap.eraseColor(Color.WHITE);
							((ImageView) findViewById(R.id.callibration_canvas)).setImageBitmap(canvasBitmap);

							// A wider-than-tall canvas turns the overlay a quarter turn.
							if (canvasBitmap.getWidth() > canvasBitmap.getHeight()) {
								findViewById(R.id.callibration_canvas_overlay).setRotation(90.f);
							}
						}
					}
				});
			}
		}, 100, 30);
	}

	@Override
	public void onDestroy() {
		AppGlobals.logDebug("ON DESTROY");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The action bar's up arrow behaves like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		AppGlobals.logDebug("ON PAUSE");
		super.onPause();
	}

	@Override
	public void onResume() {
		AppGlobals.logDebug("ON RESUME");
		// Every resume starts a fresh attempt, discarding any partly gathered readings.
		resetCalibration();
		super.onResume();
	}

	@Override
	public void onStop() {
		AppGlobals.logDebug("ON STOP");
		super.onStop();
	}

	/**
	 * Drives both drawing and sampling; returning true for every event keeps the move and up
	 * events that follow a down coming to this view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// After the duration is reached, input is swallowed until resetCalibration clears
		// calculating.
		if (calculating) {
			return true;
		}

		int action = event.getActionMasked();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			// A new stroke starts at the touch point, and lastX/lastY make the first move event
			// draw from here.
			path = new Path();
			path.moveTo(event.getX(), event.getY());

			lastX = event.getX();
			lastY = event.getY();

			// Starting the clock at touch-down counts the time up to the first move event.
			lastTouchTime = new Date().getTime();

			// Found once and disabled so the user cannot drag the seek bar; resetCalibration uses
			// the same lazy lookup.
			if (progressBar == null) {
				progressBar = (SeekBar) findViewById(R.id.touch_calibration_progress);
				progressBar.setEnabled(false);				
			}

			if (percentText == null) {
				percentText = (TextView) findViewById(R.id.touch_calibration_progress_percent);				
			}

			calibrationTimer = new Timer();
			// Ticks every 100 ms from now until touch-up or the end of calibration, redrawing the
			// bar and tint from elapsedTime, sampleCounter and the chosen channel's distinct
			// count.
			calibrationTask = new TimerTask() {

				// Runs on the timer thread; the work is passed to the UI thread, where the samples change.
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
					@Override
					public void run() {
					if (!calculating) {

						// Stays 0 while no channel is chosen, which keeps intensity at 0 and the
						// tint red.
						int maxValues = 0;
						switch (calibrationType) {
						case 0:
							maxValues = countUniqueValues(pressureValues);
							break;
						case 1:
							maxValues = countUniqueValues(sizeValues);
							break;
						case 2:
							maxValues = countUniqueValues(toolMajorValues);
							break;
						default:
							break;
						}

						AppGlobals.logMessage("Max Values: " + maxValues);

						// Fraction of the duration reached: 3000 ms of movement gives 0.5, shown
						// as 50%.
						final float progress = (float) elapsedTime / (float) calibrationDuration;

						// The smaller of two ratios, so both move events (600) and distinct
						// readings (70) must be plentiful; 300 events with 35 distinct values give
						// 0.5.
						final float intensity = Math.min((float) sampleCounter / 600.f, (float)maxValues / 70.f);
						// Already on the UI thread here, so this runnable runs at once.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Animates from the current progress to the new value over 200 ms
								// instead of jumping.
								ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", (int) (progress * 100));
								animation.setDuration(200);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.start();

								// The label is capped at 100% because elapsedTime can pass the
								// duration before the timer stops.
								percentText.setText(Math.min(100, (int) (progress * 100)) + "%");

								// Red stays full up to intensity 0.5, then falls to 0 at 1;
								// intensity 0.75 gives 127.
								int red = (intensity < 0.5 ) ? 0xff : (int) (0xff - (intensity - 0.5f) * 2.f * 0xff);
								red =  Math.max(0, Math.min(0xff, red));

								// Green rises from 0 to full by intensity 0.5, so 0.25 gives 127;
								// together the tint runs red, yellow, green.
								int green = (intensity > 0.5 ) ? 0xff : (int) ((intensity * 2.f) * 0xff);
								green =  Math.max(0, Math.min(0xff, green));

								// Only the progress layer of the bar's drawable is tinted; SRC_IN
								// keeps its shape and replaces its colour.
								ClipDrawable drawableProgress = (ClipDrawable) ((LayerDrawable) progressBar.getProgressDrawable())
										.findDrawableByLayerId(R.id.progressshape);
								drawableProgress.setColorFilter(Color.rgb(red, green, 0), PorterDuff.Mode.SRC_IN);
							}
						});

						// Reaching the duration stops this timer and locks input before the
						// calculating animation starts.
						if (elapsedTime > calibrationDuration) {
							calibrationTimer.cancel();
							calculating = true;
							startCalculatingAnimation();
						}
					}
					}
					});
				}
			};
			calibrationTimer.schedule(calibrationTask, 0, 100);

			break;
		case MotionEvent.ACTION_MOVE:

			// Until a channel is chosen all three readings are recorded for comparison; afterwards
			// only the chosen list grows.
			if (calibrationType < 0) {
				insertPressure(event.getPressure());
				insertSize(event.getSize());
				insertToolMajor(event.getToolMajor());

			} else if (calibrationType == 0) {
				insertPressure(event.getPressure());
			} else if (calibrationType == 1) {
				insertSize(event.getSize());
			} else if (calibrationType == 2) {
				insertToolMajor(event.getToolMajor());
			}

			// Adds the time since the previous event; two moves 16 ms apart add 16 ms.
			elapsedTime += new Date().getTime() - lastTouchTime;
			lastTouchTime = new Date().getTime();

			sampleCounter++;
			// Draws straight onto the bitmap; the view is handed the bitmap again below to show
			// the change.
			Canvas canvas = new Canvas(canvasBitmap);
			if (lastX > -100 && lastY > -100) {
				path = new Path();

				path.moveTo(lastX, lastY);
				// A quad curve whose control point is its start, spanning only the last two touch
				// points.
				path.quadTo(lastX, lastY, event.getX(), event.getY());

				float alpha = 0.5f;

				if (calibrationType < 0) {
					int pressureValueCount = countUniqueValues(pressureValues);
					int sizeValueCount = countUniqueValues(sizeValues);
					int toolMajorValuesCount = countUniqueValues(toolMajorValues);

					// Selection is attempted only after at least 20 moves and once some channel
					// has more than 3 distinct values.
					int maxValues = Math.max(pressureValueCount, Math.max(sizeValueCount, toolMajorValuesCount));

					if (sampleCounter >= 20 && maxValues > 3) {
						// A channel wins only with strictly more distinct values than both others;
						// a tie leaves the type at -1, and the test repeats on the next move.
						if (pressureValueCount > sizeValueCount && pressureValueCount > toolMajorValuesCount) {
							calibrationType = 0;
							strokePaint.setColor(0xff000000);
							AppGlobals.logDebug("USE PRESSURE");
						} else if (sizeValueCount > pressureValueCount && sizeValueCount > toolMajorValuesCount) {
							calibrationType = 1;
							strokePaint.setColor(0xff000000);
							AppGlobals.logDebug("USE SIZE");
						} else if (toolMajorValuesCount > pressureValueCount && toolMajorValuesCount > sizeValueCount) {
							calibrationType = 2;
							strokePaint.setColor(0xff000000);
							AppGlobals.logDebug("USE TOOL MAJOR");
						}
					}
				}

				// Undecided input keeps the grey, base-width look.
				if (calibrationType == -1) {
					strokePaint.setColor(0xffcccccc);
					strokePaint.setStrokeWidth(baseStrokeWidth);
				} else {

					// light and heavy are the low and high ends of the chosen sorted list; with 15
					// or fewer readings they default to 0 and 1.
					float val = 0.f;
					float light = 0.f;
					float heavy = 1.f;

					switch (calibrationType) {
					case 0:
						val = event.getPressure();
						light = lightLevel(pressureValues);
						heavy = heavyLevel(pressureValues);
						break;
					case 1:
						val = event.getSize();
						light = lightLevel(sizeValues);
						heavy = heavyLevel(sizeValues);
						break;
					case 2:
						val = event.getToolMajor();
						light = lightLevel(toolMajorValues);
						heavy = heavyLevel(toolMajorValues);
						break;

					default:
						break;
					}

					// Maps the reading onto the calibrated range: light 0.2, heavy 0.8 and a
					// reading of 0.5 give 0.5; readings outside the range give values below 0 or
					// above 1.
					alpha = (val - light) / (heavy - light);
				}

				// With maxStrokeWidth 35, alpha 0.5 gives a 17.5 pixel stroke.
				float width = alpha * maxStrokeWidth;

				// Width follows the reading only after more than 20 moves, so a channel picked at
				// exactly 20 keeps the previous width for that move.
				if (sampleCounter > 20 && calibrationType != -1) {
					strokePaint.setStrokeWidth(width);
				}

				canvas.drawPath(path, strokePaint);
			}

			lastX = event.getX();
			lastY = event.getY();

			((ImageView) v).setImageBitmap(canvasBitmap);
			break;
		// A lift or a cancelled touch stops the progress timer and adds the time since the last
		// event.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			AppGlobals.logDebug("--------------");

			if (calibrationTimer != null) {
				calibrationTimer.cancel();
			}

			elapsedTime += new Date().getTime() - lastTouchTime;

			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * The value goes before the first larger element, so equal values follow existing ones and the
	 * list stays ascending; 0.4 into [0.2, 0.5] gives [0.2, 0.4, 0.5].
	 */
	private void insertPressure(float value) {
		for (int k = 0; k < pressureValues.size(); k++) {
			if (value < pressureValues.get(k)) {
				pressureValues.add(k, value);
				return;
			}
		}

		pressureValues.add(value);
	}

	/**
	 * Same ordered insert as insertPressure, for the size list.
	 */
	private void insertSize(float value) {
		for (int k = 0; k < sizeValues.size(); k++) {
			if (value < sizeValues.get(k)) {
				sizeValues.add(k, value);
				return;
			}
		}

		sizeValues.add(value);
	}

	/**
	 * Same ordered insert as insertPressure, for the tool-major list.
	 */
	private void insertToolMajor(float value) {

		for (int k = 0; k < toolMajorValues.size(); k++) {

			if (value < toolMajorValues.get(k)) {
				toolMajorValues.add(k, value);
				return;
			}
		}

		toolMajorValues.add(value);
	}

	/**
	 * Counts distinct values by exact Float equality using a scratch list; the cost grows with the
	 * square of the list length.
	 */
	private int countUniqueValues(ArrayList<Float> values) {

		ArrayList<Float> uniqueValues = new ArrayList<Float>();

		for (int i = 0; i < values.size(); i++) {
			if (!uniqueValues.contains(values.get(i))) {
				uniqueValues.add(values.get(i));
			}
		}

		return uniqueValues.size();
	}

	/**
	 * Mean near the top of an ascending list: with more than 100 readings the 3rd to 7th largest,
	 * ignoring the two highest; with 16 to 100 the three largest; otherwise 1.
	 */
	private float heavyLevel(List<Float> values) {
		float val = 1.f;

		if (values.size() > 100) {
			val = (values.get(values.size() - 3) + values.get(values.size() - 4) + values.get(values.size() - 5) + values.get(values.size() - 6) + values.get(values.size() - 7)) / 5.f;
		} else if (values.size() > 15) {
			val = (values.get(values.size() - 1) + values.get(values.size() - 2) + values.get(values.size() - 3)) / 3.f;
		}

		return val;
	}

	/**
	 * Mirror of heavyLevel for the low end: with more than 100 readings the mean of indices 4 to
	 * 8, skipping the four lowest; with 16 to 100 the three lowest; otherwise 0.
	 */
	private float lightLevel(List<Float> values) {

		float val = 0.f;

		if (values.size() > 100) {
			val = (values.get(4) + values.get(5) + values.get(6) + values.get(7) + values.get(8)) / 5.f;
		} else if (values.size() > 15) {
			val = (values.get(0) + values.get(1) + values.get(2)) / 3.f;
		}

		return val;
	}

	/**
	 * Called from a timer thread after the calculating animation; both outcomes reach the UI
	 * thread through runOnUiThread.
	 */
	private void finishCalibration() {

		int maxValues = 0;
		switch (calibrationType) {
		case 0:
			maxValues = countUniqueValues(pressureValues);
			logUniqueValues(pressureValues);
			break;
		case 1:
			maxValues = countUniqueValues(sizeValues);
			logUniqueValues(sizeValues);
			break;
		case 2:
			maxValues = countUniqueValues(toolMajorValues);
			logUniqueValues(toolMajorValues);
			break;
		default:
			maxValues = 0;
			break;
		}

		AppGlobals.logDebug("Max Values: " + maxValues);
		AppGlobals.logDebug("count: " + sampleCounter);
		// Success needs a chosen channel and more than minSampleCount distinct readings, that is
		// 17 or more; otherwise the retry dialog appears.
		if (maxValues > minSampleCount 
				&& calibrationType > -1 && calibrationType < 3) {

			float light = 0.f;
			float heavy = 1.f;

			switch (calibrationType) {
			case 0:
				light = lightLevel(pressureValues);
				heavy = heavyLevel(pressureValues);
				break;
			case 1:
				light = lightLevel(sizeValues);
				heavy = heavyLevel(sizeValues);
				break;
			case 2:
				light = lightLevel(toolMajorValues);
				heavy = heavyLevel(toolMajorValues);
				break;

			default:
				break;
			}

			AppGlobals.logDebug("light: " + light);
			AppGlobals.logDebug("heavy: " + heavy);

			if (calibrationTimer != null) {
				calibrationTimer.cancel();
			}

			// Offset is the low end and amplitude the span, matching the alpha formula in onTouch:
			// light 0.1 and heavy 0.9 give 0.1 and 0.8.
			final float offset = light;
			final float amplitude = heavy - light;
			// With 17 to 79 distinct readings the save dialog still appears but shows a warning.
			final boolean showWarning = maxValues < 80;

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showSaveDialog(offset, amplitude, showWarning, "");
				}
			});

		} else {
			showCalibrationFailed();
		}

	}

	/**
	 * Builds the naming dialog; nameText prefills the field when RenameClickListener reopens it.
	 * The OK handler carries offset, amplitude and showWarning, so follow-up dialogs can save or
	 * reopen with the same values.
	 */
	final void showSaveDialog(final float offset, final float amplitude, boolean showWarning, final String nameText) {

		final CalibrationActivity activity = this;

		if (calibrationTimer != null) {
			calibrationTimer.cancel();
		}

		AppGlobals.logDebug("---saveValues---");
		// create alert- and dialog-object
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_calibration); // title
		// more components
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout editDialogLayout = (LinearLayout) inflater.inflate(R.layout.save_calibration_layout, new LinearLayout(this), false);

		if (showWarning) {
			editDialogLayout.findViewById(R.id.save_calibration_warning).setVisibility(View.VISIBLE);
		}

		final EditText text = (EditText) editDialogLayout.findViewById(R.id.save_calibration_edit_text);
		// An empty nameText leaves the layout's own text; either way the cursor goes to the end.
		if (nameText.compareToIgnoreCase("") != 0) {
			text.setText(nameText);
		}
		text.setSelection(text.getText().length());

		builder.setView(editDialogLayout); // set custom view to dialog

		builder.setPositiveButton(R.string.ok, new SaveClickListener(activity, text, offset, amplitude, showWarning));

		// Cancel discards the calibration and closes the screen with RESULT_CANCELED.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});

		final AlertDialog dialog = builder.create();

		// Showing is skipped while the activity is closing; the listeners below are attached
		// either way.
		if (!this.isFinishing()) {
			dialog.show();
		}

		// Touching outside cannot dismiss it, so the dialog ends only through its buttons, Back or
		// Enter.
		dialog.setCanceledOnTouchOutside(false);
		/* Hardware back key press */
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog2, int keyCode, KeyEvent event) {
				boolean retval = false;
				// Back acts like Cancel; other keys pass through to the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					activity.setResult(RESULT_CANCELED);
					activity.finish();
					dialog.dismiss(); // dismiss dialog
					retval = true;
				}
				return retval;
			}
		});

		/* Virtual enter key press */
		text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter on non-blank text hides the keyboard and presses OK; on blank text the key
				// passes through.
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER) {
					if (text.getText().toString().trim().length() > 0) //allow enter key only if text written inside
					{
						InputMethodManager in = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						return true;
					}
					else
					{
						return false;
					}
				}
				return false;
			}
		});

		/* Disable OK button if no text written */
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean enableButton = text.getText().toString().trim().length() > 0; //only enable button if text written (no spaces only write)
				// getButton can return null before the dialog is fully created, hence the check.
				if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enableButton);
				}
			}
		});

	}

	/**
	 * Writes one numbered entry and makes it the active calibration, then closes with RESULT_OK. A
	 * title matching a saved one case-insensitively reuses its slot; a new title takes the next
	 * slot, so with 3 entries it becomes slot 3 and the count becomes 4.
	 */
	final void saveCalibration(float offset, float amplitude, String title) {
		int number;

		if (titleExists(title)) {
			number = findCalibrationIndex(title);
		} else {
			// The next free slot is the saved count, 0 for the first save.
			number = AppGlobals.prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		}

		// -1 can only come from findCalibrationIndex; then nothing is written, the screen stays
		// open and only a log line records it.
		if (number != -1) {
			final SharedPreferences.Editor editor = AppGlobals.prefs.edit();

			// An empty title is stored under the default calibration name from resources.
			if (title.compareTo("") == 0) {
				title = this.getResources().getString(R.string.calibration);
			}

			// The same timestamp goes into the entry's time key and SELECTED_CALIBRATION, tying
			// the selection to this entry.
			long timestamp = (new Date()).getTime();
			editor.putString("SAVED_CALIBRATION_TITLE_" + number, title);
			editor.putFloat("SAVED_CALIBRATION_OFFSET_" + number, offset);
			editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_" + number, amplitude);
			editor.putLong("SAVED_CALIBRATION_TIME_" + number, timestamp);

			// overwriting an earlier entry must not shrink the saved count
			int savedCount = AppGlobals.prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
			editor.putInt("NUMBER_SAVED_CALIBRATIONS", Math.max(number + 1, savedCount));

			editor.putLong("SELECTED_CALIBRATION", timestamp);

			// The active calibration also goes to fixed keys, with the channel that produced it (0
			// pressure, 1 size, 2 tool major).
			editor.putBoolean("TOUCH_CALIBRATION_DONE", true);
			editor.putFloat("TOUCH_CALIBRATION_OFFSET", offset);
			editor.putFloat("TOUCH_CALIBRATION_AMPLITUDE", amplitude);
			editor.putInt("TOUCH_CALIBRATION_TYPE", calibrationType);
			// commit writes synchronously, so the values are stored before the screen finishes.
			editor.commit();

			setResult(RESULT_OK);
			finish();
		} else {
			AppGlobals.logDebug("SAVING CALIBRATION DIDNT WORK. number == -1");
		}
	}

	/**
	 * Locks input and shows the calculating view with its animation; animationListener takes over
	 * when the animation ends.
	 */
	private void startCalculatingAnimation() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				calibrationTimer.cancel();
				calculating = true;
				Animation anim = AnimationUtils.loadAnimation(CalibrationActivity.this, R.anim.calculating_calibration_anim);

				anim.setAnimationListener(animationListener);
				findViewById(R.id.is_calculating).setVisibility(View.VISIBLE);
				findViewById(R.id.is_calculating).startAnimation(anim);

			}
		});
	}

	/**
	 * On animation end, waits one second on a new timer, hides the calculating view on the UI
	 * thread and runs finishCalibration from the timer thread.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation anim) {

		}
		@Override
		public void onAnimationRepeat(Animation anim) {

		}
		@Override
		public void onAnimationEnd(Animation anim) {
			onCalculationFinished();

			Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.is_calculating).setVisibility(View.GONE);
						}
					});
					finishCalibration();
				}
			}, 1000);
		}
	};


	/**
	 * Offers a retry, which resets in place, or a return that finishes with RESULT_CANCELED and an
	 * intent carrying REQUEST_CODE 10.
	 */
	private void showCalibrationFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				// create alert- and dialog-object
				AlertDialog.Builder calibrationFailed = new AlertDialog.Builder(CalibrationActivity.this);
				calibrationFailed.setTitle(R.string.preset_not_created); // title

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout loadSaveDialogLayout = (LinearLayout) inflater.inflate(R.layout.calibration_didnt_work_layout, new LinearLayout(CalibrationActivity.this));
				calibrationFailed.setView(loadSaveDialogLayout); // set custom view to dialog

				calibrationFailed.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resetCalibration();
					}
				});

				calibrationFailed.setNegativeButton(R.string.back_to_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(CalibrationActivity.this, AboutTouchPressureActivity.class);
						intent.putExtra("REQUEST_CODE", 10);
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				});

				final AlertDialog calibrationFailedDialog = calibrationFailed.create();
				if (!CalibrationActivity.this.isFinishing()) {
					calibrationFailedDialog.show();
				}
				calibrationFailedDialog.setCanceledOnTouchOutside(false);

				// Returning true consumes every key, so only Back, which closes the screen, has
				// any effect while this dialog is up.
				calibrationFailedDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
							setResult(RESULT_CANCELED);
							calibrationFailedDialog.dismiss(); // dismiss dialog
						}
						return true;
					}
				});
			}
		});
	}

	/**
	 * Returns the first slot whose stored title matches case-insensitively, scanning up to the
	 * saved count, or -1 when none does.
	 */
	private int findCalibrationIndex(String title) {
		int number = AppGlobals.prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		int index = -1;
		for (int i = 0; i < number; i++) {
			if (AppGlobals.prefs.getString("SAVED_CALIBRATION_TITLE_" + i, "").compareToIgnoreCase(title) == 0) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Same case-insensitive scan as findCalibrationIndex, reporting only whether a match exists;
	 * SaveClickListener uses it to offer rename or overwrite.
	 */
	final boolean titleExists(String title) {
		int number = AppGlobals.prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		for (int i = 0; i < number; i++) {
			if (AppGlobals.prefs.getString("SAVED_CALIBRATION_TITLE_" + i, "").compareToIgnoreCase(title) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs each distinct reading once; as the lists are sorted, they come out in ascending order.
	 */
	private void logUniqueValues(ArrayList<Float> values) {
		ArrayList<Float> uniqueValues = new ArrayList<Float>();

		for (int i = 0; i < values.size(); i++) {
			if (!uniqueValues.contains(values.get(i))) {
				uniqueValues.add(values.get(i));
				AppGlobals.logWarning("" + values.get(i));
			}
		}
	}

	/**
	 * Clears everything an attempt gathered so sampling starts over with no channel chosen; runs
	 * on every resume and from the retry button.
	 */
	private void resetCalibration() {
		{

			calibrationTimer = null;
			calibrationTask = null;
			elapsedTime = 0;
			sampleCounter = 0;
			calculating = false;

			if (progressBar == null) {
				progressBar = (SeekBar) findViewById(R.id.touch_calibration_progress);
				progressBar.setEnabled(false);				
			}
			// Stepping through 1 makes setting 0 a real change even when the bar already shows 0.
			progressBar.setProgress(1);
			progressBar.setProgress(0);

			if (percentText == null) {
				percentText = (TextView) findViewById(R.id.touch_calibration_progress_percent);				
			}

			percentText.setText("0%");

			// A missing bitmap is created only if the view already has a size; otherwise the
			// layout timer in onCreate creates it.
			if (findViewById(R.id.callibration_canvas) != null) {
				if (canvasBitmap == null) {
					if (findViewById(R.id.callibration_canvas).getWidth() > 0 && findViewById(R.id.callibration_canvas).getHeight() > 0) {
						canvasBitmap = Bitmap.createBitmap(findViewById(R.id.callibration_canvas).getWidth(), findViewById(R.id.callibration_canvas).getHeight(), Bitmap.Config.RGB_565);
						canvasBitmap.eraseColor(Color.WHITE);
					}
				} else {
					canvasBitmap.eraseColor(Color.WHITE);
				}

				((ImageView) findViewById(R.id.callibration_canvas)).setImageBitmap(canvasBitmap);
			}

			// Back to the grey, base-width stroke used before a channel is chosen.
			strokePaint.setStrokeWidth(baseStrokeWidth);
			strokePaint.setColor(0xffcccccc);
			calibrationType = -1;

			pressureValues.clear();
			sizeValues.clear();
			toolMajorValues.clear();

			findViewById(R.id.is_calculating).setVisibility(View.GONE);
			findViewById(R.id.tycho).setVisibility(View.GONE);

		}

	}

	private void openAboutTouchPressure() {
		startActivity(new Intent(this, AboutTouchPressureActivity.class));
	}

	private void onCalculationFinished() {
	}

}
