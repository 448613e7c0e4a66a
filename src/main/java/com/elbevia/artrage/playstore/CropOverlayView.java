package com.elbevia.artrage.playstore;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Draws the crop rectangle in green and draggable handles at its corners.
 */
public class CropOverlayView extends ImageView {

	/**
	 * Both rectangles are in view pixels. Touch handling keeps cropRect's edges strictly inside
	 * bounds.
	 */
	private Rect cropRect = new Rect();
	private Rect bounds = new Rect();

	private Paint borderPaint = new Paint();
	private Paint fillPaint = new Paint();
	private Paint handlePaint = new Paint();

	private boolean imageLaidOut = false;
	/**
	 * Half-size of a handle's square touch area, and also the minimum gap kept between opposite
	 * crop edges while resizing.
	 */
	private int handleRadius = (int)(30f *  MainActivity.density);
	private Point lastTouch = new Point();
	private Point imageSize = new Point();

	private DragTarget dragTarget = DragTarget.NONE;

	/**
	 * Override the constructors to run initialization steps.
	 */
	public CropOverlayView(Context context) {
		super(context);
		initialize();
	}
	public CropOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	public CropOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();

	}

	/**
	 * Posts the layout code to run after the overlay view is laid out.
	 */
	private void scheduleLayout() {
		// Posting defers the work to the view's message queue, so it runs after the pending layout
		// pass when getWidth and getHeight are set.
		post(new LayoutTask(this));
	}

	/**
	 * Does layout math to position the crop outline over the image in the view. Basically finds the nested
	 * dimensions using ratios.
	 */
	final void layoutImage() {
		// Also guards the divisions by imageSize.x and imageSize.y below.
		if(!(imageSize.x>0 && imageSize.y>0)) return;	// Don't lay out if the image is invalid.

		AppUtils.log("image Dimensions: " + imageSize.x + "/" + imageSize.y);
		AppUtils.log("overlay dimens:   " + getWidth() + "/" + getHeight());

		// Get actual dimensions of the image on screen.
		int actualWidth, actualHeight;
		// Aspect ratios are compared by cross-multiplying to avoid float division. For example,
		// image 2000x1000 in view 1000x800 gives 1,600,000 > 1,000,000, so width fills: 1000 wide
		// and 1000*1000/2000 = 500 high.
		if(imageSize.x * getHeight() > getWidth() * imageSize.y) {
			// Then the image's aspect ratio is wider than the overlay's, so the
			// actual visible width is the width of the overlay, while the height is scaled.
			actualWidth = getWidth();
			actualHeight = imageSize.y * getWidth() / imageSize.x;
		}
		else {
			actualWidth = imageSize.x * getHeight() / imageSize.y;
			actualHeight = getHeight();
		}
		AppUtils.logDebug("actual image dimen:   " + actualWidth + "/" + actualHeight);

		// Centres the image area in the view. With height 800 and actual height 500, top = 400-250
		// = 150 and bottom = 650. Halving odd sizes can lose a pixel.
		bounds.left = getWidth()/2 - actualWidth/2;
		bounds.top = getHeight()/2 - actualHeight/2;
		bounds.right = getWidth()/2 + actualWidth/2;
		bounds.bottom = getHeight()/2 + actualHeight/2;
		// Every relayout resets the crop to the whole image, which discards any earlier drag.
		cropRect.set(bounds);

		// onDraw draws nothing until this is true.
		imageLaidOut = true;
		invalidate();
		return;
	}

	/**
	 * Sets up the bounds, the crop rectangle, and the rectangle and handle paints.
	 */
	public void initialize() {

		Point screenSize = new Point();
		MainActivity.mainView.display.getSize(screenSize);
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = (int) screenSize.x;
		bounds.bottom = (int) screenSize.y;
		// Initial crop is the middle half of the screen until layoutImage runs. On 1080x1920 that
		// is (270,480,810,1440).
		cropRect.set((int)(screenSize.x/4), (int)(screenSize.y/4), screenSize.x/4*3, screenSize.y/4*3);

		borderPaint.setColor(getResources().getColor(R.color.lime_green));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * MainActivity.density);

		fillPaint.setColor(getResources().getColor(R.color.light_lime_green));
		fillPaint.setStyle(Paint.Style.FILL);

		handlePaint.setColor(getResources().getColor(R.color.lime_green));
		handlePaint.setStrokeWidth(2 * MainActivity.density);
		handlePaint.setStyle(Paint.Style.STROKE);

		scheduleLayout();
	}

	/**
	 * Returns the picture sized rectangle in the image item's coordinates.
	 * @return The crop rectangle.
	 */
	public Rect getCroppingRect() {
		// Get the real image dimensions split by screen dimensions to get the scaling.
		float scale = (imageSize.x * getHeight()) > getWidth() * imageSize.y ?
				(float)imageSize.x / (float)getWidth() : (float)imageSize.y / (float)getHeight();
		// scale is image pixels per view pixel, using the same aspect test as layoutImage. At
		// scale 2, cropRect.left 100 with bounds.left 0 becomes 200.
		return new Rect(
				(int)((cropRect.left-bounds.left) * scale),
				(int)((cropRect.top-bounds.top) * scale),
				(int)((cropRect.right-bounds.left) * scale),
				(int)((cropRect.bottom-bounds.top) * scale));
	}

	/**
	 * Hides and shows the overlay on configuration change to give enough time for layout recalculation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setAlpha(0f);
		setVisibility(View.INVISIBLE);
		super.onConfigurationChanged(newConfig);
		scheduleLayout();
		setAlpha(1f);
	}

	/**
	 * Draws the crop rectangle over the overlay.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(!imageLaidOut) return;
		canvas.save();
		canvas.drawRect(cropRect, borderPaint);

		// Draws the handles that you drag at the corners of the rectangle.
		CropHandle[] handles = new CropHandle[]{
				new CropHandle(this, cropRect.left, cropRect.top, DragTarget.TOPLEFT),
				new CropHandle(this, cropRect.left, cropRect.bottom, DragTarget.BOTTOMLEFT),
				new CropHandle(this, cropRect.right, cropRect.top, DragTarget.TOPRIGHT),
				new CropHandle(this, cropRect.right, cropRect.bottom, DragTarget.BOTTOMRIGHT)};
		for(CropHandle cHand : handles) {
			// While a corner is dragged only that handle is drawn. While the whole rectangle is
			// moved (INSIDE) no handle is drawn.
			if(cHand.target==dragTarget || dragTarget==DragTarget.NONE) {
				// Drawn radius is 7dp, much smaller than the 30dp touch area.
				canvas.drawCircle(cHand.position.x, cHand.position.y, 7 * MainActivity.density, fillPaint);
				canvas.drawCircle(cHand.position.x, cHand.position.y, 7 * MainActivity.density, handlePaint);
			}
		}
		canvas.restore();

	}

	/**
	 * Enacts dragging and resizing of the crop rectangle.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch(event.getAction()) {
		// Checks run in order, so when handle areas overlap on a small rectangle, bottom-right
		// wins. A touch outside every area leaves dragTarget unchanged.
		case MotionEvent.ACTION_DOWN:
			// Check if we down touched a handle.
			if (event.getX() > cropRect.right - handleRadius
					&& event.getX() < cropRect.right + handleRadius
					&& event.getY() > cropRect.bottom - handleRadius
					&& event.getY() < cropRect.bottom + handleRadius)
				dragTarget = DragTarget.BOTTOMRIGHT;

			else if (event.getX() > cropRect.left - handleRadius
					&& event.getX() < cropRect.left + handleRadius
					&& event.getY() > cropRect.bottom - handleRadius
					&& event.getY() < cropRect.bottom + handleRadius)
				dragTarget = DragTarget.BOTTOMLEFT;

			else if (event.getX() > cropRect.left - handleRadius
					&& event.getX() < cropRect.left + handleRadius
					&& event.getY() > cropRect.top - handleRadius
					&& event.getY() < cropRect.top + handleRadius)
				dragTarget = DragTarget.TOPLEFT;

			else if (event.getX() > cropRect.right - handleRadius
					&& event.getX() < cropRect.right + handleRadius
					&& event.getY() > cropRect.top - handleRadius
					&& event.getY() < cropRect.top + handleRadius)
				dragTarget = DragTarget.TOPRIGHT;

			// If not, then we have a touch inside the rectangle, and will move the whole rectangle, if applicable.
			else if (
					event.getX() > cropRect.left && event.getX() < cropRect.right &&
					event.getY() > cropRect.top && event.getY() < cropRect.bottom )
				dragTarget = DragTarget.INSIDE;

			// Set the last touch values for the next touch event.
			lastTouch.x = (int) event.getX();
			// Coordinates are truncated to int. Each MOVE applies the delta since this point.
			lastTouch.y = (int) event.getY();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragTarget = DragTarget.NONE;
			// Off-view marker. The next DOWN overwrites it before a drag can use it.
			lastTouch.x = -1000;
			lastTouch.y = -1000;
			break;


		case MotionEvent.ACTION_MOVE:

			// Calculate the proposed edges of the rectangle from the touch movement.
			int dL = (int) (cropRect.left + event.getX() - lastTouch.x);
			// Proposed edges shift by the pointer delta since the previous event.
			int dT = (int) (cropRect.top + event.getY() - lastTouch.y);
			int dR = (int) (cropRect.right + event.getX() - lastTouch.x);
			int dB = (int) (cropRect.bottom + event.getY() - lastTouch.y);

			// Set the new rectangle.
			// The scoped down result ensures the rectangle never gets so small you can't select it.

			switch(dragTarget) {
			case BOTTOMLEFT:
				// Each edge is accepted independently, so one edge may move while the other is
				// rejected at a bound or the handleRadius gap.
				if(dL < cropRect.right-handleRadius && dL > bounds.left)
					cropRect.left = (int) dL;
				if(dB > cropRect.top+handleRadius && dB < bounds.bottom)
					cropRect.bottom = (int) dB;
				break;

			case TOPLEFT:
				if(dL < cropRect.right-handleRadius && dL > bounds.left)
					cropRect.left = (int) dL;
				if(dT < cropRect.bottom-handleRadius && dT > bounds.top)
					cropRect.top = (int) dT;
				break;

			case BOTTOMRIGHT:
				if(dR > cropRect.left+handleRadius && dR < bounds.right)
					cropRect.right = (int) dR;
				if(dB > cropRect.top+handleRadius && dB < bounds.bottom)
					cropRect.bottom = (int) dB;
				break;

			case TOPRIGHT:
				if(dR > cropRect.left+handleRadius && dR < bounds.right)
					cropRect.right = (int) dR;
				if(dT < cropRect.bottom-handleRadius && dT > bounds.top)
					cropRect.top = (int) dT;
				break;

			case INSIDE:
				// A move along an axis applies only if both edges on that axis stay inside bounds.
				// At a border that axis freezes while the other still moves. The compound +=
				// truncates the float delta.
				if(!(cropRect.right + event.getX() - lastTouch.x < bounds.right && cropRect.left + event.getX() - lastTouch.x > bounds.left)) {}
				else {
					cropRect.right += event.getX() - lastTouch.x;
					cropRect.left += event.getX() - lastTouch.x;
				}
				if(!(cropRect.bottom+event.getY()-lastTouch.y < bounds.bottom && cropRect.top + event.getY()-lastTouch.y > bounds.top)) {}
				else {
					cropRect.bottom += event.getY() - lastTouch.y;
					cropRect.top += event.getY() - lastTouch.y;
				}
				break;
			}

			// Keep track of the last touch, for purposes of modifying the crop rectangle.
			lastTouch.x = (int) event.getX();
			lastTouch.y = (int) event.getY();

			break;
		}

		// Returning true consumes the gesture, so MOVE and UP keep arriving here.
		invalidate();
		return true;
	}

	//GETTERS AND SETTERS
	public void setBounds(Rect bounds) {
		// Keeps the caller's Rect, which layoutImage later writes into, so the caller's object
		// changes too.
		this.bounds = bounds;
		this.invalidate();
	}
	public void setImageSize(Point imageSize) {
		this.imageSize = imageSize;
		// A new size discards the current crop once the posted layout runs.
		scheduleLayout();
	}
}
