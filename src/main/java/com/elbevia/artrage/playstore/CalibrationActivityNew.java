/*
 * Calibrates how the screen reports touch strength, from strokes drawn on a canvas image view.
 * onTouch draws each move into overlayBitmap and records pressure, size and tool-major samples
 * into per-stage lists. Each long enough stroke ticks a check mark, and the third one ends the
 * stage. The end of stage 0 stores light averages. The end of stage 1 stores heavy averages and
 * picks strokeAxis, which then sizes the stage-2 preview lines. After stage 2 the axis with the
 * most distinct readings is stored in preferences and a save dialog is offered. Delayed timer
 * tasks post back to the UI thread to create the bitmap and reset the canvas between stages.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 3-stage calibration activity:

 Stroke one: with a light touch draw three strokes horizontally across the canvas. This will teach the app what light touch movement feels like, and exercise the use of certain touch reporting features of the screen.
 Stroke two: with a heavy touch draw three strokes horizontally across the canvas. This will teach the app what heavy touch movement feels like, and exercise the use of certain touch reporting features of the screen.
Stroke three: three slow strokes across the canvas, with your touch pressure cycling from light to heavy and back. The app will note the touch axes that react with the correct sort of variation to mapping to the pressure values you want.
Saving: the app will ask you if the computed values are correct, and whether they should be saved. Sometimes the values are bad, usually evidenced by a low number of data points reported by the screen hardware.
 
 * */
public class CalibrationActivityNew extends Activity implements android.view.View.OnTouchListener {

	/**
	 * Canvas bitmap that strokes are drawn into. It is first created 100 ms after onCreate, or at
	 * the first move if that did not succeed, and is replaced at each stage change.
	 */
	Bitmap overlayBitmap;
	/**
	 * Values compared against stage: 0 collects light samples, 1 collects heavy samples, and 2
	 * collects the varying-pressure test strokes.
	 */
	final private int modeLight = 0;
	final private int modeHeavy = 1;
	final private int modeValues = 2;
	/**
	 * Current stage, from 0 to 2. It is advanced only in onTouch after three accepted strokes, and
	 * it never goes past 2.
	 */
	private int stage = 0;
	
	/**
	 * Boxed Float samples of MotionEvent pressure, size and tool major, with one entry per move
	 * event, kept separately for each stage. computeAverage sorts the light and heavy lists in
	 * place.
	 */
	ArrayList lightPressures = new ArrayList();
	ArrayList lightSizes = new ArrayList();
	ArrayList lightTouchMajors = new ArrayList();
	ArrayList heavyPressures = new ArrayList();
	ArrayList heavySizes = new ArrayList();
	ArrayList heavyTouchMajors = new ArrayList();
	ArrayList valuePressures = new ArrayList();
	ArrayList valueSizes = new ArrayList();
	ArrayList valueTouchMajors = new ArrayList();
	
	/**
	 * Stroke paints for each stage: hairline for light, wide for heavy, and pressure for stage 2.
	 * The pressure paint's width is reset on every move from the calibrated reading.
	 */
	Paint hairlinePaint = new Paint();
	Paint pressurePaint = new Paint();
	Paint widePaint = new Paint();
	
	/**
	 * Previous move position. -1000 means there is none, and any value at or below -100 counts as
	 * unset, so the first move of a stroke only records a starting point.
	 */
	private float lastX = -1000.0f;
	private float lastY = -1000.0f;
	
	/**
	 * Light averages from stage 0. These defaults are overwritten when stage 0 ends, before
	 * anything reads them.
	 */
	private float lightPressureMin = 0.05f;
	private float lightSizeMin = 0.05f;
	private float lightTouchMajorMin = 0.05f;	
	
	/**
	 * Heavy averages from stage 1, filled in when stage 1 ends. With the light averages they give
	 * the low and high end of each axis.
	 */
	private float heavyPressureLevel = 0.05f;
	private float heavySizeLevel = 0.05f;
	private float heavyTouchMajorLevel = 0.05f;
	
	/**
	 * Accepted strokes in the current stage, from 0 to 2. The third accepted stroke finishes the
	 * stage instead of incrementing this count.
	 */
	private int strokeCount = 0;
	
	Path currentPath = new Path();
	/**
	 * Axis that drives the stage-2 preview width: 0 is pressure, 1 is size, 2 is tool major. -1
	 * means none, and then the width stays at half of the wide paint's width.
	 */
	int strokeAxis = -1;
	
	/**
	 * Light and heavy averages of the axis chosen at the end of stage 2, or -1000 when no axis
	 * qualifies.
	 */
	private float lowValue, highValue;
	
	/**
	 * Start time in milliseconds and move count of the current stroke. Both are set on ACTION_DOWN
	 * and checked on ACTION_UP to reject short strokes.
	 */
	long strokeStartTime = 0;
	int moveCount = 0;
	
	/**
	 * Returns the plain mean of the list after sorting it in place. Example: 0.2, 0.4 and 0.6 give
	 * 0.4. An empty list gives NaN (0/0 in float), which fails every later greater-than
	 * comparison.
	 */
	private float computeAverage(ArrayList pressureArray) {
		Collections.sort(pressureArray, new AscendingFloatComparator(this));
        int numberOfPointsToRemove = (int) (pressureArray.size() / 20.0f);
        float sum = 0;
        for (int i = 0; i < pressureArray.size(); i++) {
        	sum += (Float)pressureArray.get(i);
        }
        return sum / pressureArray.size();
	}
	
	/**
	 * Shows the instruction image for the current stage over the canvas and fades it in from alpha
	 * 0 to 0.3 over 300 ms. Stage values outside 0 to 2 fall back to the light image.
	 */
	final void showStageOverlay() {
		int resourceIndex = 0;
		switch (stage) {
		case 0: 
			resourceIndex = R.drawable.touch_pressure_calibration_light;
			break;
		case 1: 
			resourceIndex = R.drawable.touch_pressure_calibration_heavy;
			break;
		case 2: 
			resourceIndex = R.drawable.touch_pressure_calibration_values;
			break;
		default:
			resourceIndex = R.drawable.touch_pressure_calibration_light;
			break;
		}
		ImageView iv = (ImageView) findViewById(R.id.callibration_canvas_overlay);
		iv.setImageResource(resourceIndex);
		Animation fade = new AlphaAnimation(0,0.3f);
		fade.setDuration(300);
		fade.setFillAfter(true);
		fade.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the finished animation drops its held 0.3 alpha transform, so the image
				// is then drawn with the view's own alpha.
				CalibrationActivityNew.this.findViewById(R.id.callibration_canvas_overlay).clearAnimation();
			}
		});
		findViewById(R.id.callibration_canvas_overlay).startAnimation(fade);	
	}	
		
	/**
	 * Builds the save dialog from save_calibration_layout. The OK listener receives the text
	 * field, lowValue and range (heavy average minus light average). isWarning reveals the warning
	 * row.
	 */
	private void showSaveDialog(final float lowValue, final float range, boolean isWarning) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_calibration);
		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.save_calibration_layout, null, false);
		if (isWarning) {
			layout.findViewById(R.id.save_calibration_warning).setVisibility(View.VISIBLE);
		}
		final EditText et = (EditText) layout.findViewById(R.id.save_calibration_edit_text);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new SaveCalibrationListener(this, et, lowValue, range));
		builder.setNegativeButton(R.string.cancel, new CancelDialogListener(this));	
		AlertDialog ad = builder.create();
		ad.show();
		ad.setCanceledOnTouchOutside(true);
	}		
	
	/**
	 * Counts distinct values using Float.equals and a linear contains check, so the cost grows
	 * with the square of the sample count. Used to find which axis varied most during stage 2.
	 */
	private int countDistinct(ArrayList input) {
		ArrayList values = new ArrayList();
		for (int i = 0; i < input.size(); i++) {
			if (!values.contains(input.get(i))) {
				values.add((Float) input.get(i));
			}
		}
		return values.size();
	}
	
	/**
	 * Compares neighbours, so any change anywhere in the list makes it false. An empty or
	 * single-element list counts as all equal, which keeps an axis with no samples from being
	 * chosen.
	 */
	private boolean allEqual(ArrayList input) {
		boolean result = true;
		for (int i = 1; i < input.size(); i++) {
			if (!input.get(i - 1).equals(input.get(i))) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		ActivityThemeHelper.applyTheme(this);
		setContentView(R.layout.calibration_new);
		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			View home = findViewById(android.R.id.home);
			if (home != null) {
				home.setPadding(0, 0, (int)this.getResources().getDimension(R.dimen.seekbar_padding), 0);
			}			
		}
		// Widths are in dp scaled by MainActivity.density: 2 for light strokes, 15 as the starting
		// pressure width, and 30 for heavy strokes. Stage 2 scales the 30 dp width by the
		// calibrated reading.
		hairlinePaint.setStrokeWidth(2 * MainActivity.density);
		hairlinePaint.setStyle(Paint.Style.STROKE);
		hairlinePaint.setColor(Color.BLACK);
		hairlinePaint.setStrokeJoin(Paint.Join.ROUND);
		hairlinePaint.setStrokeCap(Paint.Cap.ROUND);
		
		pressurePaint.setStrokeWidth(15 * MainActivity.density);
		pressurePaint.setStyle(Paint.Style.STROKE);
		pressurePaint.setColor(Color.BLACK);
		pressurePaint.setStrokeJoin(Paint.Join.ROUND);
		pressurePaint.setStrokeCap(Paint.Cap.ROUND);
		
    	widePaint.setStrokeWidth(30 * MainActivity.density);
    	widePaint.setStyle(Paint.Style.STROKE);
    	widePaint.setColor(Color.BLACK);
    	widePaint.setStrokeJoin(Paint.Join.ROUND);
    	widePaint.setStrokeCap(Paint.Cap.ROUND);

		// onTouch on the canvas image view drives the whole calibration.
		this.findViewById(R.id.callibration_canvas).setOnTouchListener(this);
		// Measuring with a zero (unspecified) spec gives a measured width before layout. getWidth
		// and getHeight in the log stay 0 until the first layout pass.
		this.findViewById(R.id.callibration_canvas).measure(0, 0);
		AppUtils.log(findViewById(R.id.callibration_canvas).getWidth() + "/" + findViewById(R.id.callibration_canvas).getHeight());
		//Use delay so that the view is ready to paint into.
		final Timer timer = new Timer();
		final Handler handler = new Handler();
		// One-shot timer that fires after 100 ms on its own thread and then cancels itself. The
		// work is posted through a Handler created here on the UI thread, because the views must
		// be touched on that thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						showStageOverlay();
						try {
							// Bitmap.createBitmap throws for a zero width or height. The exception
							// is swallowed and overlayBitmap stays null, so the first move creates
							// the bitmap from the view's size instead.
							overlayBitmap = Bitmap.createBitmap(
									findViewById(R.id.callibration_canvas).getMeasuredWidth(), 
									findViewById(R.id.callibration_canvas).getHeight(), Bitmap.Config.ARGB_8888);
						} catch (Exception exc) {
							
						}
					}});
			}}, 100);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	/**
	 * Returns true for every event so the view keeps receiving the gesture after ACTION_DOWN.
	 * Moves draw and record samples. A long enough up or cancel counts as a stroke and may end the
	 * stage.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			currentPath = new Path();
    		// Starts a fresh path and resets the timing and move count that ACTION_UP uses to
    		// judge the stroke.
    		currentPath.moveTo(motionEvent.getX(), (motionEvent.getY()));
    		strokeStartTime = (new Date()).getTime();
    		moveCount = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			moveCount++;
			// Fallback for when the delayed creation in onCreate failed or has not run yet. By the
			// first move the view has been laid out.
			if (overlayBitmap == null) {
				overlayBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			}
			Canvas bitmapCanvas = new Canvas(overlayBitmap);
			// Only the second and later moves of a stroke draw a segment. The first move just
			// records the starting point below.
			if (lastX > -100f && lastY > -100f) {
				currentPath = new Path();
	    		currentPath.moveTo(lastX, (lastY));
	    		// Using the start point as the control point makes the quad a straight segment
	    		// from the last point to this one.
	    		currentPath.quadTo(lastX, lastY, motionEvent.getX(), motionEvent.getY());
	    		// Maps the chosen axis's reading onto 0 (light average) through 1 (heavy average)
	    		// and scales the wide width by it. Example: light 0.2, heavy 0.6 and a reading of
	    		// 0.4 give 0.5, so the line is 15 dp wide. A reading above the heavy average draws
	    		// wider than the heavy stroke.
	    		if (stage == modeValues) {
	    			float newDetection = 0.5f;
	    			switch (strokeAxis) {
	    			case 0: 
	    				newDetection = (motionEvent.getPressure() - lightPressureMin) / (heavyPressureLevel - lightPressureMin);
	    				break;
	    			case 1: 
	    				newDetection = (motionEvent.getSize() - lightSizeMin) / (heavySizeLevel - lightSizeMin);
	    				break;
	    			case 2: 
	    				newDetection = (motionEvent.getToolMajor() - lightTouchMajorMin) / (heavyTouchMajorLevel - lightTouchMajorMin);
	    				break;
	    			}
	    			float newWidth = newDetection * widePaint.getStrokeWidth();
	    			pressurePaint.setStrokeWidth(newWidth);
	    		}		    		
	    		// The paint follows the stage: hairline for light, wide for heavy, pressure for
	    		// stage 2.
	    		bitmapCanvas.drawPath(currentPath, 
	    				stage == modeLight ? hairlinePaint : 
	    					stage == modeHeavy ? widePaint : pressurePaint);
	    	}
    		lastX = motionEvent.getX();
    		lastY = motionEvent.getY();	    		
	    	((ImageView) view).setImageBitmap(overlayBitmap);
	    	// Each move event adds one sample per axis for the current stage. The values come from
	    	// the event's first pointer only; batched history points are not read.
	    	if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
	    		switch (stage) {
	    		case modeLight:
	    			lightPressures.add(motionEvent.getPressure());
	    			lightSizes.add(motionEvent.getSize());
	    			lightTouchMajors.add(motionEvent.getToolMajor());
	    			break;
	    		case modeHeavy:
	    			heavyPressures.add(motionEvent.getPressure());
	    			heavySizes.add(motionEvent.getSize());
	    			heavyTouchMajors.add(motionEvent.getToolMajor());
	    			break;
	    		case modeValues:
	    			valuePressures.add(motionEvent.getPressure());
	    			valueSizes.add(motionEvent.getSize());
	    			valueTouchMajors.add(motionEvent.getToolMajor());
	    			break;
	    		}
	    	}		
	    	break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
    		// Reset so that the next stroke's first move does not join onto this one.
    		lastX = -1000.0f;
    		lastY = -1000.0f;
    		// Strokes shorter than 250 ms, or with fewer than 10 moves, are not counted, but their
    		// samples stay in the lists. Example: a 300 ms stroke with 8 moves is rejected.
    		if ((new Date()).getTime() - strokeStartTime < 250 || moveCount < 10) {
    			break;
    		}
    		switch (strokeCount) {
    		case 0:
    			((ImageView)findViewById(R.id.stroke_one_check)).setImageResource(R.drawable.toggle_on);
    			((ImageView)findViewById(R.id.stroke_one_check)).setAlpha(1.0f);
    			strokeCount++;
    			break;
    		case 1:
    			((ImageView)findViewById(R.id.stroke_two_check)).setImageResource(R.drawable.toggle_on);
    			((ImageView)findViewById(R.id.stroke_two_check)).setAlpha(1.0f);
    			strokeCount++;
    			break;
    		case 2:
    			((ImageView)findViewById(R.id.stroke_three_check)).setImageResource(R.drawable.toggle_on);
    			((ImageView)findViewById(R.id.stroke_three_check)).setAlpha(1.0f);
    			// The third accepted stroke advances the stage. In stage 2 strokeCount stays at 2,
    			// so every later accepted stroke repeats the stage-2 evaluation with all samples
    			// collected so far.
    			switch (stage) {
    			case modeLight:
    				stage = 1;
    				strokeCount = 0;
    				
					//Clear the canvas after a delay
        			final Timer timer = new Timer();
        			final Handler handler = new Handler();
        			// After 400 ms on the UI thread: show the next instruction image, give the
        			// canvas a blank bitmap and a separate new overlayBitmap, and dim all three
        			// checks. Any failure, such as a zero-sized view, is swallowed.
        			timer.schedule(new TimerTask() {
        				@Override
        				public void run() {
        					timer.cancel();
        					handler.post(new Runnable() {
        						@Override
        						public void run() {
        							try {
        								showStageOverlay();

		        			  			((ImageView)findViewById(R.id.callibration_canvas)).setImageBitmap(Bitmap.createBitmap(
		        			  					findViewById(R.id.callibration_canvas).getMeasuredWidth(), 
		        			  					findViewById(R.id.callibration_canvas).getHeight(), Bitmap.Config.ARGB_8888));
        								overlayBitmap = Bitmap.createBitmap(
        										findViewById(R.id.callibration_canvas).getMeasuredWidth(), 
		        			  					findViewById(R.id.callibration_canvas).getHeight(), Bitmap.Config.ARGB_8888);
        								((ImageView)findViewById(R.id.stroke_one_check)).setImageResource(R.drawable.toggle_off);
        								((ImageView)findViewById(R.id.stroke_one_check)).setAlpha(0.3f);
        								((ImageView)findViewById(R.id.stroke_two_check)).setImageResource(R.drawable.toggle_off);
        								((ImageView)findViewById(R.id.stroke_two_check)).setAlpha(0.3f);
        								((ImageView)findViewById(R.id.stroke_three_check)).setImageResource(R.drawable.toggle_off);
        								((ImageView)findViewById(R.id.stroke_three_check)).setAlpha(0.3f);
        			  				} catch (Exception exc) {
        			  					
        			  				}
        						}
        					});
        				}}	
        				, 400);					
    				
    				// Light averages are computed immediately, before the delayed reset runs, and
    				// become the low end of each axis.
    				lightPressureMin = computeAverage(lightPressures);
    				lightSizeMin = computeAverage(lightSizes);
    				lightTouchMajorMin = computeAverage(lightTouchMajors);
    				break;
    			case modeHeavy:
    				stage = 2;
    				strokeCount = 0;

    				//Clear the canvas after a delay
        			final Timer heavyTimer = new Timer();
        			final Handler heavyHandler = new Handler();
        			// Same delayed reset as at the end of stage 0, here leading into stage 2.
        			heavyTimer.schedule(new TimerTask() {
        				@Override
        				public void run() {
        					heavyTimer.cancel();
        					heavyHandler.post(new Runnable() {
        						@Override
        						public void run() {
        							try {
        								showStageOverlay();

		        			  			((ImageView)findViewById(R.id.callibration_canvas)).setImageBitmap(Bitmap.createBitmap(
		        			  					findViewById(R.id.callibration_canvas).getMeasuredWidth(), 
		        			  					findViewById(R.id.callibration_canvas).getHeight(), Bitmap.Config.ARGB_8888));
        								overlayBitmap = Bitmap.createBitmap(
        										findViewById(R.id.callibration_canvas).getMeasuredWidth(), 
		        			  					findViewById(R.id.callibration_canvas).getHeight(), Bitmap.Config.ARGB_8888);
        								((ImageView)findViewById(R.id.stroke_one_check)).setImageResource(R.drawable.toggle_off);
        								((ImageView)findViewById(R.id.stroke_one_check)).setAlpha(0.3f);
        								((ImageView)findViewById(R.id.stroke_two_check)).setImageResource(R.drawable.toggle_off);
        								((ImageView)findViewById(R.id.stroke_two_check)).setAlpha(0.3f);
        								((ImageView)findViewById(R.id.stroke_three_check)).setImageResource(R.drawable.toggle_off);
        								((ImageView)findViewById(R.id.stroke_three_check)).setAlpha(0.3f);
        			  				} catch (Exception exc) {
        			  					
        			  				}
        						}
        					});
        				}}	
        				, 400); 
					heavyPressureLevel = computeAverage(heavyPressures);
					heavySizeLevel = computeAverage(heavySizes);
					heavyTouchMajorLevel = computeAverage(heavyTouchMajors);
					
					// Picks the first axis, in the order pressure, size, tool major, that varied
					// in both the light and heavy samples and whose heavy average is above its
					// light average. Example: constant pressure readings but varying sizes with
					// heavy 0.4 over light 0.2 selects size.
					strokeAxis = -1;
					if (!allEqual(lightPressures) && !allEqual(heavyPressures) && heavyPressureLevel > lightPressureMin) {
						strokeAxis = 0;
					} else if (!allEqual(lightSizes) && !allEqual(heavySizes) && heavySizeLevel > lightSizeMin) {
		    			strokeAxis = 1;
		    		} else if (!allEqual(lightTouchMajors) && !allEqual(heavyTouchMajors) && heavyTouchMajorLevel > lightTouchMajorMin) {
		    			strokeAxis = 2;
		    		} 
					break;
    			case modeValues:
    		    	// Distinct counts show which axis actually changed during the varying-pressure
    		    	// strokes.
    		    	int countPressures = countDistinct(valuePressures);
    		    	int countSizes = countDistinct(valueSizes);
    		    	int countTouchMajors = countDistinct(valueTouchMajors);
    		    	int maxCount = Math.max(countPressures, Math.max(countSizes, countTouchMajors));
    					lowValue = -1000.0f;
    					highValue = -1000.0f;
    					// Some axis must have more than 18 distinct values. Otherwise no axis is
    					// chosen and the failure toast is shown.
    					if (maxCount > 18) {

	    					// An axis wins only with a strictly higher distinct count than both
	    					// others, plus the same light/heavy checks as strokeAxis. Example:
	    					// pressure 40, size 40, tool major 5 has no winner, so the toast
	    					// appears.
	    					if (countPressures > countSizes && countPressures > countTouchMajors && 
	    							!allEqual(lightPressures) && !allEqual(heavyPressures) && heavyPressureLevel > lightPressureMin) {
	    						lowValue = lightPressureMin;
	    						highValue = heavyPressureLevel;
	    						
								// The chosen axis is written to TOUCH_CALIBRATION_TYPE with a
								// synchronous commit as soon as it is found, before the user
								// answers the dialog.
								SharedPreferences.Editor edit = AppUtils.preferences.edit();
								edit.putInt("TOUCH_CALIBRATION_TYPE", 0);
								edit.commit();
	    					} else if (countSizes > countPressures && countSizes > countTouchMajors && 
	    							!allEqual(lightSizes) && !allEqual(heavySizes) && heavySizeLevel > lightSizeMin) {
	    						lowValue = lightSizeMin;
	    						highValue = heavySizeLevel;
	    						
								SharedPreferences.Editor edit = AppUtils.preferences.edit();
								edit.putInt("TOUCH_CALIBRATION_TYPE", 1);
								edit.commit();
	    					} else if (countTouchMajors > countPressures && countTouchMajors > countSizes && 
	    							!allEqual(lightTouchMajors) && !allEqual(heavyTouchMajors) && heavyTouchMajorLevel > lightTouchMajorMin) { 
	    						lowValue = lightTouchMajorMin;
	    						highValue = heavyTouchMajorLevel;
	    						
								SharedPreferences.Editor edit = AppUtils.preferences.edit();
								edit.putInt("TOUCH_CALIBRATION_TYPE", 2);
								edit.commit();
	    					}
    					
    					}
    					
    					// Both sentinels being replaced means an axis was chosen. The dialog warns
    					// when the best axis had fewer than 90 distinct values. Example: light 0.2
    					// and heavy 0.7 pass lowValue 0.2 and range 0.5.
    					if (lowValue > -100.0f && highValue > -100.0f) {
		    				showSaveDialog(lowValue, highValue - lowValue, maxCount < 90);
    					} else {
	    					Toast.makeText(MainActivity.mainView.mContext, "Sorry, could not read valid touch pressure values.", Toast.LENGTH_LONG).show();
	    				}
    					break;
    			}
    			break;
    		}    		
			break;
		}
		return true;
	}
	
	public void onClick(View view) {
	} 	
}
