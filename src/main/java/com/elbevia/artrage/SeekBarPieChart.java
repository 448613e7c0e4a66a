/*
 * An image button that draws a progress pie over its image: a gray ring with a black wedge inside
 * it whose sweep grows with progress. All sizes are multiplied by MainActivity.uiScale.
 * setProgress stores the value and requests a redraw.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SeekBarPieChart extends ImageButton {

	private Paint fillPaint;
	private Paint strokePaint;
	private RectF bounds;
	
	/**
	 * The ring's centre is radius plus 10 scaled units, that is 20, which is also the centre of
	 * bounds (13 to 27). The ring of radius 10 therefore surrounds the wedge of radius 7. uiScale
	 * is read once when the view is built.
	 */
	private int radius = (int)(10.f*MainActivity.uiScale);
	private int progress = 0;
	
	public SeekBarPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		bounds = new RectF(13.f*MainActivity.uiScale, 13.f*MainActivity.uiScale, 27.f*MainActivity.uiScale, 27.f*MainActivity.uiScale);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setStyle(Paint.Style.FILL);
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStrokeWidth(2.f * MainActivity.uiScale);
		strokePaint.setStyle(Paint.Style.STROKE);
	}
	
	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// drawArc measures angle 0 from the three o'clock position. Turning the canvas 90 degrees
		// back around the pie's centre makes the wedge start at twelve o'clock and grow clockwise.
		canvas.rotate(-90, bounds.centerX(), bounds.centerY());
		
		canvas.drawCircle(radius + (10.f*MainActivity.uiScale), radius + (10.f*MainActivity.uiScale), radius, strokePaint);
		
		// Each progress unit is 3.6 degrees, so 25 draws a quarter and 100 a full disc. useCenter
		// true joins the arc to the centre as a wedge.
		canvas.drawArc(bounds, 0, 3.6f*progress, true, fillPaint);
	}

	/**
	 * The value is stored as given, and invalidate schedules onDraw so the pie shows it.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
	
	
	
}
