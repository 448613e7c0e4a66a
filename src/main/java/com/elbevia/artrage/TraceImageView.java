/*
 * Draws a trace bitmap centred on the display, clipped to the canvas area and turned with the
 * global display rotation. The constructor reads the trace's angle, opacity, offset and zoom from
 * the tool settings. It pre-rotates the bitmap and converts the stored offset into screen pixels.
 * One-finger drags move the offset and two-finger pinches change the zoom, each followed by a
 * redraw. saveTraceOffset converts the offset back into canvas units and hands it, with the zoom,
 * to MainView; getRotatedOffset(true) undoes the turn getGlobalCoords applied on load.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TraceImageView extends ImageView
{
	ActivityCallback settings;
	MainView mainView;
	
	private Bitmap bitmap;
	private Paint dashPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Rect clipRect = new Rect();
	private float rotation = 0;
	private long[] traceSize = {400,400};
	
	float gestureAngle = 0.0f;
	float startAngle = 0.0f;
	private float scale = 0.0f;
	
	// 0 = none, 1 = drag, 2 = pinch zoom
	private int touchMode = 0;
	private PointF lastTouch = new PointF();
	private PointF midpoint = new PointF();
	float pinchDistance = 1.0f;
	
	private float zoom = 1.0f;
	
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;
	
	public TraceImageView(MainView mainView, ActivityCallback settings, Bitmap bmp)
	{
		super(mainView.mContext);
		
		this.mainView = mainView;
		
		this.settings = settings;

		this.bitmap = bmp;
		
		dashPaint.setColor(Color.BLACK);
		dashPaint.setStrokeWidth(MainActivity.uiScale*1.0f);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setAlpha(180);
		dashPaint.setPathEffect(new DashPathEffect(new float[]{(MainActivity.uiScale*5.0f), (MainActivity.uiScale*5.0f)}, 0));
		
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(MainActivity.uiScale*1.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		// trace angle
		rotation = this.settings.getFloatValue(5L) * 360.0f;
		
		// The angle setting is a fraction of a turn, so 0.25 gives 90 degrees; a zero angle leaves
		// the bitmap as given.
		if(rotation != 0)
		{
			// rotate trace by requested amount
			Matrix m = new Matrix();
			m.postRotate(rotation);
			// The new, filtered bitmap is sized to fit the rotated image, so a quarter turn swaps
			// its width and height.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		
		traceSize = this.mainView.mActivityCallback.getCanvasSize();
		
		Point size = mainView.getDisplaySize();
		int sx = size.x;
		int sy = size.y;
		int left = (int)((float)sx/2.0f - (float)traceSize[0]*AppGlobals.scale/2.0f);
		int top = (int)((float)sy/2.0f - (float)traceSize[1]*AppGlobals.scale/2.0f);
		int width = (int)((float)traceSize[0] * AppGlobals.scale);
		int height = (int)((float)traceSize[1] * AppGlobals.scale);
		// On quarter turns the canvas lies sideways, so the clip uses width and height swapped.
		// With a 400x300 canvas, AppGlobals.scale 1 and an 1000x800 display, the unrotated clip is left
		// 300, top 250, 400 wide, 300 high.
		if(rotation == 90.0f || rotation == -90.0f || rotation == 270.0f || rotation == -270.0f)
		{
			// Only these four exact angles swap the sides; 180 degrees or any other angle keeps
			// the unrotated clip.
			left = (int)((float)sx/2.0f - (float)traceSize[1]*AppGlobals.scale/2.0f);
			top = (int)((float)sy/2.0f - (float)traceSize[0]*AppGlobals.scale/2.0f);
			width = (int)((float)traceSize[1] * AppGlobals.scale);
			height = (int)((float)traceSize[0] * AppGlobals.scale);
		}
			
		clipRect= new Rect();
		clipRect.set(left,top,left+width,top+height);
		
		// trace opacity
		bitmapPaint.setAlpha((int)(settings.getFloatValue(1L) * 255.0f));
		
		// trace offset
		long[] traceOffset = settings.getPointSetting(2L, 0);
		// The stored offset is in canvas units, and multiplying by AppGlobals.scale gives screen
		// pixels, which getGlobalCoords then turns by the display rotation plus the trace angle.
		offsetX = (float)traceOffset[0]*AppGlobals.scale;
		offsetY = (float)traceOffset[1]*AppGlobals.scale;
		// getGlobalCoords reads the fields just set, so the scaling must come first.
		Point o = getGlobalCoords();
		offsetX = (float)o.x;
		offsetY = (float)o.y;
	
		// trace scale
		zoom = settings.getFloatValue(6L);
		
		AppGlobals.logDebug("TRACE OFFSET: " + traceOffset[0] + "/" + traceOffset[1] );
		AppGlobals.logDebug("TRACE SCALE: " + scale );
	}
	
	/**
	 * Turns the screen-pixel offset by a quarter-turn case chosen from the display rotation, plus
	 * the trace angle when the flag is set. With the flag false the angle is not normalised, so
	 * the negative cases serve negative display rotations. onDraw uses that form: at 90 degrees an
	 * offset of (10, 0) becomes (0, -10), which canvas.rotate places back at (10, 0) from the
	 * centre.
	 */
	private Point getRotatedOffset(boolean fIncludeTraceRotation)
	{
		// trace offset
		int x = (int)offsetX;
		int y = (int)offsetY;
		float orientTemp;
		
		// get the global offset orientation
		int globalOri = AppGlobals.rotationDegrees;

		// rotate offset with additional canvas rotation modification
		if(fIncludeTraceRotation)
		{
			// Normalising into 1 to 360 turns 0 into 360, which matches no case and so leaves the
			// offset unchanged, as case 0 would.
			globalOri = (int)(globalOri + rotation);
		
			// adjust range
			while(globalOri>=360) globalOri-=360;
			while(globalOri<=0) globalOri+=360;
		}

		switch(globalOri)
		{
			case 0:	   /* NO CHANGE */																						break;
			case -270: orientTemp = x;  x = y;  y = (int) -orientTemp;		    												break;
			case -180: x = -x;			y = -y;																					break;
			case -90:  orientTemp = x;  x = -y;	y = (int) orientTemp;															break;
			case 90:   orientTemp = x;  x = y;   y = (int) -orientTemp;	    												break;
			case 180:  x = -x; y = -y; 																							break;
			case 270:  orientTemp = x;  x = -y; y = (int) orientTemp;              											break;
		}
		
		return new Point(x,y);
	}
	
	private void computeMidpoint(PointF point, MotionEvent event)
	{
		float midx = (event.getX(0) + event.getX(1)) / 2.0f;
		float midy = (event.getY(0) + event.getY(1)) / 2.0f;
		point.set(midx, midy);
	}
	
    private float computeAngle(MotionEvent event)
    {
  	   float dx = event.getX(0) - event.getX(1);
  	   float dy = event.getY(0) - event.getY(1);
  	   double angle = Math.toDegrees(Math.atan2(dy, dx));
  	   return (float)angle;
    }
      
    /**
     * Distance in pixels between the first two pointers; callers use it only while two or more
     * pointers are down.
     */
    private float computeSpacing(MotionEvent event)
    {
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float)Math.sqrt(x * x + y * y);
    }
    
	// return global coordinates of trace offset
	private Point getGlobalCoords()
	{
		// bg trace offset in local canvas coords
		int x = (int)offsetX;
		int y = (int)offsetY;
		float orientTemp;
		
		// get the global offset orientation, including the trace rotation
		int globalOri = (int)(AppGlobals.rotationDegrees + rotation);
		
		// adjust range
		while(globalOri>=360) globalOri-=360;
		while(globalOri<=0) globalOri+=360;

		// For (10, 0) and a total of 90 degrees the result is (0, 10); getRotatedOffset(true) maps
		// that back to (10, 0).
		switch(globalOri)
		{
			case 0:	   /* NO CHANGE */																						break;
			case -270: orientTemp = y;  y = x;  x = (int) -orientTemp;		    												break;
			case -180: x = -x;			y = -y;																					break;
			case -90:  orientTemp = y;  y = -x;	x = (int) orientTemp;															break;
			case 90:   orientTemp = y;  y = x; x = (int) -orientTemp;	    												break;
			case 180:  x = -x; y = -y; 																							break;
			case 270:  orientTemp = y;  y = -x; x = (int) orientTemp;              											break;
		}
		
		return new Point(x,y);
	}
    
    // save the current global coords in the tool settings
    public void saveTraceOffset()
    {
    	// Dividing by AppGlobals.scale turns pixels back into canvas units, so (40, 20) at scale 2
    	// is saved as (20, 10). The zoom passed is the value onDraw last clamped.
    	Point o = getRotatedOffset(true);
    	mainView.saveTracePosAndOffset(((float)o.x)/AppGlobals.scale, ((float)o.y)/AppGlobals.scale, zoom);
    }
    
    // reset offset and global coords
    public void resetOffset()
    {
    	offsetX = 0.0f;
    	offsetY = 0.0f;
		// A zero offset stays zero in any orientation, so this conversion keeps it at zero.
		Point o = getGlobalCoords();
		offsetX = (float)o.x;
		offsetY = (float)o.y;
    	zoom = 0.5f;
    	invalidate();
    }
	
	@Override
	public void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
	
		Point size = mainView.getDisplaySize();
		int sx = size.x;
		int sy = size.y;
		
		canvas.save();
		float sortAngle = AppGlobals.rotationDegrees;
		canvas.rotate(sortAngle, sx/2, sy/2);
		
		// Clipping after the rotate applies clipRect in the rotated frame, centred on the same
		// point the canvas turns about.
		canvas.clipRect(clipRect);
		
		// keep zoom between 0.2 and 4
		zoom = (float) Math.max(0.2, Math.min(4.0f, zoom));
		
		// scale and position
		int bw = (int)((bitmap.getWidth()* AppGlobals.scale * zoom));
		int bh = (int)((bitmap.getHeight() * AppGlobals.scale * zoom));
		Point offset = getRotatedOffset(false);
		// The bitmap is centred on the display and shifted by the offset: a 200-pixel-wide bitmap
		// at scale 1 and zoom 0.5 is 100 wide and starts 50 left of centre plus offset.x.
		int x = sx/2 + offset.x - bw/2;
		int y = sy/2 + offset.y - bh/2;
		
		destRect.set(x, y, x+bw, y+bh);
		srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		
		canvas.drawBitmap(bitmap, srcRect, destRect, bitmapPaint);
		// The dashed outline follows destRect, so it is clipped along with the bitmap.
		canvas.drawRect(destRect, dashPaint);
		canvas.restore();
	}

	Rect destRect = new Rect();
	Rect srcRect = new Rect();
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = (ev.getAction() & MotionEvent.ACTION_MASK);
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
            lastTouch.set(ev.getX(), ev.getY());
            touchMode = 1;
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			
			  pinchDistance = computeSpacing(ev);
		      // Fingers closer than 10 px keep drag mode and the current lastTouch.
		      if (pinchDistance > 10f)
		      {
		          computeMidpoint(midpoint, ev);
		          touchMode = 2;
		          lastTouch.x = midpoint.x;
		          lastTouch.y = midpoint.y;
		      }
		      gestureAngle = computeAngle(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			if(touchMode == 1)
			{
				// A drag adds the finger's movement since the last event directly to the
				// screen-pixel offset.
				offsetX += ev.getX() - lastTouch.x;
				offsetY += ev.getY() - lastTouch.y;
	            lastTouch.x = ev.getX();
	            lastTouch.y = ev.getY();
			}
			else if(touchMode == 2)
			{			
	            if (ev.getPointerCount() == 2)
	            {
	            	float newDist = computeSpacing(ev);
	            	
	                computeMidpoint(midpoint, ev);
	                
	                // Zoom changes by the spacing ratio minus one on each move, added rather than
	                // multiplied: spacing that grows from 100 to 120 pixels adds 0.2. The new
	                // spacing then becomes the baseline.
	                zoom += newDist / pinchDistance - 1.0f;
	                
	                pinchDistance = computeSpacing(ev);

	                gestureAngle = computeAngle(ev);
	                lastTouch.x = midpoint.x;
	                lastTouch.y = midpoint.y;
	            }
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
            // Lifting any one finger ends the gesture, so a finger left down moves nothing until a
            // new first touch.
            touchMode = 0;
			break;

		case MotionEvent.ACTION_UP:
            touchMode = 0;
			break;
		}
		
		invalidate(); // force redraw
		
		return true;
	}
	
	
	
}
