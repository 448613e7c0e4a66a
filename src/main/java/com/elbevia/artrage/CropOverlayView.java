/*
 * Draws a draggable crop rectangle with corner handles over the image on the crop screen and
 * converts that rectangle to image pixels. setImageSize stores the full-size image dimensions and
 * posts layoutImage. layoutImage fits those dimensions into the view, records the image area in
 * imageBounds and resets cropRect to it. onTouchEvent moves a corner or the whole rectangle within
 * imageBounds, and getCroppingRect scales cropRect back by the fit ratio. Layout needs the view's
 * width and height, so it runs only from a posted Runnable.
 */
package com.elbevia.artrage;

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

import com.elbevia.artrage.playstore.R;

// Custom view containing a rectangle with drag handles, drawn on top of the image being cropped.
// Its coordinates are in view space (pixels).
public class CropOverlayView extends ImageView
{
	/**
	 * cropRect and imageBounds are in view pixels; the touch handling keeps cropRect within
	 * imageBounds.
	 */
	private Rect 		cropRect = new Rect(), imageBounds = new Rect();
	private Paint 		borderPaint = new Paint(), fillPaint = new Paint(), circlePaint = new Paint();
	private boolean 	hasLayout = false;
	/**
	 * Half the size of the square around each corner that grabs it, and also the smallest width or
	 * height a corner drag may leave.
	 */
	private int 		grabRadius = (int)(30.0f * MainActivity.uiScale);
	/**
	 * touchOffset holds the previous touch position, so each move applies only the change since
	 * the last event; imageSize is the full-size image in the orientation displayed.
	 */
	private Point touchOffset = new Point(), imageSize = new Point();

	private enum DragMode
	{
		BOTTOMLEFT,
		TOPLEFT,
		BOTTOMRIGHT,
		TOPRIGHT,
		INSIDE,
		NONE
	}
	
	/**
	 * NONE between gestures; a press that hits no handle and falls outside the rectangle leaves it
	 * unchanged.
	 */
	private DragMode dragMode = DragMode.NONE;

	/**
	 * Pairs a corner's position with the drag mode that selects it, so onDraw can tell which
	 * handles to show.
	 */
	class Handle
	{
		public Point position = new Point();
		public DragMode corner = DragMode.NONE;
		
		public Handle(int x, int y, DragMode _corner)
		{
			position.x = x;
			position.y = y;
			corner = _corner;
		}
	}

	//
	// Initialize the crop rectangle now that the view dimensions are known.
	//
	private void scheduleLayout()
	{
		// Posted so that it runs once the view has been laid out...
		post(new Runnable() {
			@Override
			public void run() 
			{
				// layoutImage does nothing until imageSize is non-zero, but the view is made
				// visible either way.
				layoutImage();
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void layoutImage()
	{
		// Figure out the size of the drawn image, as it's scaled to the view...
		if(imageSize.x > 0 && imageSize.y > 0)
		{
			AppGlobals.logDebug("image Dimensions: " + imageSize.x + "/" + imageSize.y);
			AppGlobals.logDebug("overlay dimens:   " + getWidth() + "/" + getHeight());
			int w = getWidth(), h = getHeight(), imageSourceWidth = 0, imageSourceHeight = 0;

			// Example: a 4000x2000 image in a 1000x800 view has ratio 2.0 against 1.25, so it is
			// fitted to the width at 1000x500, giving bounds from 0,150 to 1000,650.
			if((float)imageSize.x/imageSize.y > (float)w/h) // Image is wider than the view, so it's fitted to the width of the view (centered vertically)...
			{
				imageSourceWidth = getWidth();
				imageSourceHeight = imageSize.y * getWidth() / imageSize.x;
			}
			else // Vice versa...
			{
				imageSourceWidth = imageSize.x * getHeight() / imageSize.y;
				imageSourceHeight = getHeight();
			}
			AppGlobals.logWarning("actual image dimen:   " + imageSourceWidth + "/" + imageSourceHeight);

			imageBounds.left = (getWidth()/2) - (imageSourceWidth/2);
			imageBounds.top = (getHeight()/2) - (imageSourceHeight/2);
			imageBounds.right = (getWidth()/2) + (imageSourceWidth/2);
			imageBounds.bottom = (getHeight()/2) + (imageSourceHeight/2);
			// The crop starts as the whole image, and again after every re-layout, so any earlier
			// selection is dropped.
			cropRect.set(imageBounds);
			hasLayout = true;
			invalidate();
		}
	}

	// This view is used to let the user draw a rectangle to crop an image. It's anchored to the image, rather than the whole screen...
	public CropOverlayView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initPaints();
	}

	// Initialize drawing properties.
	public void initPaints()
	{
		// Until layout runs, the bounds cover the display and the crop is its middle half; for
		// example, 1080x1920 gives 270,480 to 810,1440.
		Point size = new Point();
		AppGlobals.display.getSize(size);
		imageBounds.left = 0; imageBounds.top = 0; imageBounds.right = size.x; imageBounds.bottom = size.y;
		cropRect.set(size.x/4, size.y/4, (size.x/4)*3, (size.y/4)*3); // Temp initial val

		borderPaint.setColor(getResources().getColor(R.color.lime_green));		
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2.0f * MainActivity.uiScale);
		fillPaint.setColor(getResources().getColor(R.color.light_lime_green));
		fillPaint.setStyle(Paint.Style.FILL);		
		circlePaint.setColor(getResources().getColor(R.color.lime_green));
		circlePaint.setStrokeWidth(2.0f * MainActivity.uiScale);
		circlePaint.setStyle(Paint.Style.STROKE);
		
		scheduleLayout();
	}
	
	// Relative to the image(s)...
	public Rect getCroppingRect()
	{
		// Uses the same fit test as layoutImage; the ratio is full-size pixels per view pixel. In
		// that example it is 4000/1000=4, so a crop equal to the bounds returns 0,0 to 4000,2000.
		float ratio = (float)imageSize.x/imageSize.y > (float)getWidth()/getHeight() ? (float)imageSize.x/getWidth() : (float)imageSize.y/getHeight();
		int left = imageBounds.left, top = imageBounds.top;
		return new Rect((int)((cropRect.left - left) * ratio), (int)((cropRect.top - top) * ratio), (int)((cropRect.right - left) * ratio), (int)((cropRect.bottom - top) * ratio));
	}
 
	///@param newConfig The new device configuration.
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        // Hidden while the view is resized; the posted layout makes it visible again once it has
        // the new size.
        setAlpha(0.0f);
        setVisibility(View.INVISIBLE);
        super.onConfigurationChanged(newConfig);

		scheduleLayout();
       
        setAlpha(1.0f);
	}
	
	// Draw the crop rectangle on top of the surface with the image to crop...
	@Override
	public void onDraw(Canvas canvas)
	{			
		super.onDraw(canvas);
		if(hasLayout)
		{
			canvas.save();
			canvas.drawRect(cropRect, borderPaint);
			Handle[] handles = {new Handle(cropRect.left, cropRect.top, DragMode.TOPLEFT), new Handle(cropRect.left, cropRect.bottom, DragMode.BOTTOMLEFT),
								new Handle(cropRect.right, cropRect.top, DragMode.TOPRIGHT), new Handle(cropRect.right, cropRect.bottom, DragMode.BOTTOMRIGHT)};
			for(int h = 0; h < 4; h++)
			{
				Handle handle = handles[h];
				// While a corner is dragged only its handle is drawn; with no drag all four are
				// drawn, and while the whole rectangle is moved none are.
				if(handle.corner == dragMode || dragMode == DragMode.NONE)
				{
					canvas.drawCircle(handle.position.x, handle.position.y, 7.0f*MainActivity.uiScale, fillPaint);
					canvas.drawCircle(handle.position.x, handle.position.y, 7.0f*MainActivity.uiScale, circlePaint);
				}
			}
			canvas.restore();
		}
	}

	//
	// Drag a corner or the whole crop rectangle...
	//
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) 
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Corners are tested in this order, so where handles overlap on a small rectangle
				// the bottom-right one wins. A press elsewhere inside the rectangle moves it
				// whole.
				if(event.getX() > cropRect.right-grabRadius && event.getX() < cropRect.right+grabRadius && event.getY() > cropRect.bottom-grabRadius && event.getY() < cropRect.bottom+grabRadius)
					dragMode = DragMode.BOTTOMRIGHT;
				else if(event.getX() > cropRect.left-grabRadius && event.getX() < cropRect.left+grabRadius && event.getY() > cropRect.bottom-grabRadius && event.getY() < cropRect.bottom+grabRadius)
					dragMode = DragMode.BOTTOMLEFT;
				else if(event.getX() > cropRect.left-grabRadius && event.getX() < cropRect.left+grabRadius && event.getY() > cropRect.top-grabRadius && event.getY() < cropRect.top+grabRadius)
					dragMode = DragMode.TOPLEFT;
				else if(event.getX() > cropRect.right-grabRadius && event.getX() < cropRect.right+grabRadius && event.getY() > cropRect.top-grabRadius && event.getY() < cropRect.top+grabRadius)
					dragMode = DragMode.TOPRIGHT;
				else if(event.getX() > cropRect.left && event.getX() < cropRect.right && event.getY() > cropRect.top && event.getY() < cropRect.bottom)
					dragMode = DragMode.INSIDE;
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{
				// Candidate edge positions: each current edge plus the finger's movement since the
				// last event.
				int event_x = (int)(cropRect.left+event.getX()-touchOffset.x), event_y = (int)(cropRect.top+event.getY()-touchOffset.y),
					event_x2 = (int)(cropRect.right+event.getX()-touchOffset.x), event_y2 = (int)(cropRect.bottom+event.getY()-touchOffset.y);
				switch(dragMode)
				{
					case BOTTOMLEFT:
					{
						// An edge moves only if it stays more than grabRadius from the opposite
						// edge and strictly inside imageBounds; otherwise that axis keeps its old
						// value.
						if(event_x < cropRect.right-grabRadius && event_x > imageBounds.left)
							cropRect.left = event_x;
						if(event_y2 > cropRect.top+grabRadius && event_y2 < imageBounds.bottom)
							cropRect.bottom = event_y2;					
					}
					break;
					case BOTTOMRIGHT:
					{
						if(event_x2 > cropRect.left+grabRadius && event_x2 < imageBounds.right)
							cropRect.right = event_x2;
						if(event_y2 > cropRect.top+grabRadius && event_y2 < imageBounds.bottom)
							cropRect.bottom = event_y2;					
					}
					break;
					case TOPLEFT:
					{					
						if(event_x < cropRect.right-grabRadius && event_x > imageBounds.left)
							cropRect.left = event_x;
						if(event_y < cropRect.bottom-grabRadius && event_y > imageBounds.top)
							cropRect.top = event_y;
					}
					break;
					case TOPRIGHT:
					{
						if(event_x2 > cropRect.left+grabRadius && event_x2 < imageBounds.right)
							cropRect.right = event_x2;
						if(event_y < cropRect.bottom-grabRadius && event_y > imageBounds.top)
							cropRect.top = event_y;					
					}
					break;
					case INSIDE:
					{
						// Make sure the points are within the bounds of the image before amending them...
						if(cropRect.right+(event.getX()-touchOffset.x) < imageBounds.right && cropRect.left+(event.getX()-touchOffset.x) > imageBounds.left)
						{
							// Both edges shift together, so the size is kept; the move on an axis
							// is dropped if it would take either edge outside the bounds.
							cropRect.right += event.getX()-touchOffset.x;
							cropRect.left += event.getX()-touchOffset.x;
						}
						if(cropRect.bottom+(event.getY()-touchOffset.y) < imageBounds.bottom && cropRect.top+(event.getY()-touchOffset.y) > imageBounds.top)
						{
							cropRect.bottom += event.getY()-touchOffset.y;
							cropRect.top += event.getY()-touchOffset.y;
						}
					}
					break;
					default:
					break;
				}		
			}
			break;					
			case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        	dragMode = DragMode.NONE;
	        	// Reset to a far-off position; the next ACTION_DOWN overwrites it below before any
	        	// move uses it.
	        	touchOffset.x = touchOffset.y = -1000;
	        	invalidate();
	        	return true;
			default:
				invalidate();
				return true;
		}
		
		// Remember the touch position for the next move...
		touchOffset.x = (int)event.getX();
		touchOffset.y = (int)event.getY();
		invalidate();
		return true;
	}
	
	public void setBounds(Rect _bounds)
	{
		// Stores the caller's Rect itself, and layoutImage writes into this object, so the
		// caller's Rect changes with it.
		imageBounds = _bounds;
		invalidate();
	}
	
	public void setImageSize(Point size)
	{
		// CropActivity passes full-size dimensions, already swapped for quarter-turn rotations,
		// and layout is run again with them.
		imageSize = size;
		scheduleLayout();
	}
}
