/*
 * Image button that paints a pie-style progress mark over its own image: a gray circle outline and
 * a black wedge whose sweep grows with progress. All sizes are density-scaled from
 * MainActivity.density; setProgress stores the value and invalidates, so the next onDraw shows it.
 */
package com.elbevia.artrage.playstore;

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
	private RectF arcBounds;
	private int radius = (int) (10 * MainActivity.density);
	private int progress = 0;

	public SeekBarPieChart (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		initDrawing ();
	}

	public SeekBarPieChart (Context context) {
		super (context);
		initDrawing ();
	}

	public SeekBarPieChart (Context context, AttributeSet attrs) {
		super (context, attrs);
		initDrawing ();
	}

	private void initDrawing () {
		arcBounds = new RectF ();
		// The wedge's bounds form a square 14 units wide centred at (20, 20), inside the outline
		// circle of radius 10 at the same centre.
		arcBounds.left = 13 * MainActivity.density;
		arcBounds.top = 13 * MainActivity.density;
		arcBounds.right = 27 * MainActivity.density;
		arcBounds.bottom = 27 * MainActivity.density;

		fillPaint = new Paint ();
		fillPaint.setAntiAlias (true);
		fillPaint.setColor (Color.BLACK);
		fillPaint.setStyle (Paint.Style.FILL);

		strokePaint = new Paint ();
		strokePaint.setAntiAlias (true);
		strokePaint.setColor (Color.GRAY);
		strokePaint.setStrokeWidth (2 * MainActivity.density);
		strokePaint.setStyle (Paint.Style.STROKE);
	}

	public int getProgress () {
		return this.progress;
	}

	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw (canvas);

		// Rotating by -90 about the centre starts the sweep at twelve o'clock and runs it
		// clockwise; the outline circle shares that centre, so the rotation leaves it in place.
		canvas.rotate (-90, arcBounds.centerX (), arcBounds.centerY ());

		canvas.drawCircle (10 * MainActivity.density + radius, 10 * MainActivity.density + radius, radius, strokePaint);

		// Progress is treated as a percentage at 3.6 degrees each: 25 sweeps 90 degrees, 100 a
		// full disc. Values are not clamped.
		canvas.drawArc (arcBounds, 0, 3.6f * progress, true, fillPaint);
	}

	public void setProgress (int p) {
		this.progress = p;
		invalidate ();
	}

}
