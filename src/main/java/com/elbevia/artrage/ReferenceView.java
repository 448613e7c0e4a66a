/*
 * Draws a reference image as a movable, rotatable item, using the position, scale, rotation and
 * bounds fields it inherits from TransformableItem. The constructor clamps the centre inside the
 * screen, records it as a percentage of the screen size and derives left, top, right and bottom
 * from it. onScreenChanged and fitToCanvas redo that work for a new screen size or a fitted scale.
 * An unselected item is drawn with a nine-patch border and a pin; a selected one has neither and
 * instead gets a dashed outline and a translucent green wash.
 */
package com.elbevia.artrage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.elbevia.artrage.playstore.R;

import java.util.Random;

public class ReferenceView extends TransformableItem
{
	private Paint outlinePaint;
	
	private boolean selected = false;    
	
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
	Random random = new Random();

	/**
	 * Marked transient, so Java serialization skips it.
	 */
	private transient Drawable drawable;
	
	private int zOrder = -1;  
    
	Resources resources;
	private Bitmap sourceBitmap;	
	
	int hitPadding = 5;
	private Bitmap pinBitmap;
	
	/**
	 * Default value only; the constructor sets it to half the border image's width, and the border
	 * is drawn that far outside the image bounds on every side.
	 */
	private int borderMargin = 12;
	NinePatchDrawable borderDrawable;
	
	/**
	 * Takes rotation in radians, as draw converts it to degrees, and applies the one scale value
	 * to both axes.
	 */
	public ReferenceView(BitmapDrawable drawable, Resources resources, int screenWidth, int screenHeight, final int posX, final int posY, float rotation, float scale, int zOrder, boolean selected)
	{
		super(resources);

		this.resources = resources;
		this.zOrder = zOrder;
		this.selected = selected;
		this.drawable = drawable;
	
		sourceBitmap = drawable.getBitmap();
		
		this.scaleX = scale;
		this.scaleY = scale;
		this.rotation = rotation;
    	
		centerX = posX;
		centerY = posY;

		baseWidth = this.drawable.getIntrinsicWidth();
		baseHeight = this.drawable.getIntrinsicHeight();

		//inside canvas
		centerX = Math.max(baseWidth*scaleX/2.0f + 30.0f * MainActivity.uiScale, Math.min((float)screenWidth - baseWidth*scaleX/2.0f - 30.0f * MainActivity.uiScale, centerX));
		// Vertical margins depend on AppGlobals.defaultEnabled: 70 at the top and 30 at the bottom
		// when it is true, swapped when false, each times uiScale. With uiScale 1, true, a
		// 1000-high screen and a 200-high scaled image, centerY is held between 170 and 870.
		centerY = Math.max(baseHeight*scaleY/2.0f + (AppGlobals.defaultEnabled ? 70 : 30)*MainActivity.uiScale, Math.min((float)screenHeight - baseHeight*scaleY/2.0f - (AppGlobals.defaultEnabled ? 30 : 70)*MainActivity.uiScale, centerY));

		//percent
		percentX = (centerX * 100.0f / (float)screenWidth);
		// The centre is stored as a share of the screen: centerX 540 on a 1080-wide screen gives
		// 50.
		percentY = (centerY * 100.0f / (float)screenHeight);
    			
		left = centerX - baseWidth*scaleX/2.0f;
		top = centerY - baseHeight*scaleY/2.0f;
		right = centerX + baseWidth*scaleX/2.0f;
		bottom = centerY + baseHeight*scaleY/2.0f;
		
		// The border resource is decoded here only to read its width.
		borderMargin = BitmapFactory.decodeResource(resources, R.drawable.ref_border).getWidth()/2;
		
		// Only unselected items load the pin and border; draw skips each one while it is null.
		if (!selected)
		{
			pinBitmap = BitmapFactory.decodeResource(resources, R.drawable.ref_pin);
			
			borderDrawable = (NinePatchDrawable) this.resources.getDrawable(R.drawable.ref_border);
			borderDrawable.setDither(true);
		}
		else
		{
			sourceLeft = sourceBitmap.getWidth()*scaleX;
			sourceTop = sourceBitmap.getHeight()*scaleY;
			
			sourceScale = 1.0f;
		}
	}
	
	@Override
	public int getZOrder()
	{
		return zOrder;
	}
	
	@Override
	public void setZOrder(int zOrder)
	{
		this.zOrder = zOrder;
	}
	
	/**
	 * Rotates and optionally flips about the item's middle, then draws the border, the image, the
	 * outline and the pin in that frame; save and restore undo all of these transforms for later
	 * drawing on the same canvas.
	 */
	public void draw(Canvas canvas) 
	{
		canvas.save();
		
		if (selected)
		{
			Rect rs1 = new Rect((int)sourceLeft, (int)sourceTop, (int)(sourceScale*canvas.getWidth() + sourceLeft), (int)(sourceScale*canvas.getHeight() + sourceTop));

			Paint noPaint = new Paint();
			noPaint.setStyle(Paint.Style.FILL);
			noPaint.setColor(Color.TRANSPARENT);
			
			int destW = canvas.getWidth();
			int destH = canvas.getHeight();		
			Rect rd = new Rect(0, 0, destW, destH);
			
			canvas.drawRect(rd, noPaint);
		}
		
    	// Anti-aliasing applies to everything drawn after this point, including the border and the
    	// bitmap.
    	canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));

    	float middleX = (right + left) / 2;
		float middleY = (bottom + top) / 2;
		
		// These bounds are the unrotated box; rotation comes only from the canvas transform below.
		drawable.setBounds((int)left, (int)top, (int)right, (int)bottom);
    	
    	canvas.translate(middleX, middleY);
    	// Canvas.rotate takes degrees while rotation is stored in radians: a quarter turn of 0.5
    	// pi becomes 90.
    	canvas.rotate(rotation * 180 / (float) Math.PI);
    	if (flipX)
	    	canvas.scale(-1, 1);
    	if (flipY)
	    	canvas.scale(1, -1);
    	// Translating to the middle and back makes the rotation and flips pivot on the item's
    	// centre instead of the canvas origin.
    	canvas.translate(-middleX, -middleY);
    	
		//border
		if (borderDrawable != null)
		{
			Rect rectB = new Rect((int)(left-borderMargin), (int)(top-borderMargin), (int)(right+borderMargin), (int)(bottom+borderMargin));
			borderDrawable.setBounds(rectB);
			borderDrawable.setDither(true);
			borderDrawable.draw(canvas);
	    }

		//image
		paint.setAntiAlias(true); 
		paint.setDither(true);
		
		int w = ((BitmapDrawable)drawable).getBitmap().getWidth();
		int h = ((BitmapDrawable)drawable).getBitmap().getHeight();		
		Rect rect = new Rect( 0, 0, w, h);	      	
		// The whole bitmap is stretched into the bounds, so the drawn size follows left, top,
		// right and bottom.
		canvas.drawBitmap(((BitmapDrawable)drawable).getBitmap(), rect, drawable.getBounds(), paint); 
		
		//selected box
		if (selected)
		{
			// The dashed paint is built once, on the first selected draw, and reused afterwards;
			// dashes and gaps are 6 scaled pixels each.
			if (outlinePaint == null)
			{
				outlinePaint = new Paint();
				outlinePaint.setColor(0xFF444444);
				outlinePaint.setStrokeWidth(1.3f * MainActivity.uiScale);
				outlinePaint.setStyle(Paint.Style.STROKE);
				outlinePaint.setAlpha(255);
				
				outlinePaint.setPathEffect(new DashPathEffect(new float[]{MainActivity.uiScale*6, MainActivity.uiScale*6}, 0));
			}

			Path path = new Path(); 
			path.moveTo(left, top); 
			path.lineTo(right, top);
			canvas.drawPath(path, outlinePaint); 

			Path path1 = new Path(); 
			path1.moveTo(right, top); 
			path1.lineTo(right, bottom);
			canvas.drawPath(path1, outlinePaint); 
			
			Path path2 = new Path(); 
			path2.moveTo(right, bottom); 
			path2.lineTo(left, bottom);
			canvas.drawPath(path2, outlinePaint); 
			
			Path path3 = new Path(); 
			path3.moveTo(left, top); 
			path3.lineTo(left, bottom);
			canvas.drawPath(path3, outlinePaint); 
		}

		//pin
		if (pinBitmap != null)
			canvas.drawBitmap(pinBitmap, middleX, top - pinBitmap.getHeight()*4 / 5, paint);

		if (selected)
		{
			Paint noPaint = new Paint();
			noPaint.setStyle(Paint.Style.FILL);

			noPaint.setColor(0x3300FF00);
			
			AppGlobals.logDebug("");
			
    		// Reverses the rotation about the middle before the wash is drawn.
    		canvas.translate(middleX, middleY);
    		canvas.rotate(-rotation * 180 / (float) Math.PI);
    		canvas.translate(-middleX, -middleY);
			
			int destW = canvas.getWidth();
			int destH = canvas.getHeight();		
			Rect rd = new Rect(0, 0, destW, destH);
			
			canvas.drawRect(rd, noPaint);
		}
		
		canvas.restore();
	}

	/**
	 * Clamps the centre with margins of 100 horizontally and 70 vertically, each times uiScale,
	 * then recomputes the percentages and bounds and adds diff to both rotation and rotationBase.
	 */
	public void onScreenChanged(int screenWidth, int screenHeight, float diff) 
	{
		//inside canvas
		centerX = Math.max(baseWidth*scaleX/2.0f + 100.0f * MainActivity.uiScale, Math.min((float)screenWidth - baseWidth*scaleX/2.0f - 100.0f * MainActivity.uiScale, centerX));
		centerY = Math.max(baseHeight*scaleY/2.0f + 70.0f * MainActivity.uiScale, Math.min((float)screenHeight - baseHeight*scaleY/2.0f - 70.0f * MainActivity.uiScale, centerY));

		//percent
		percentX = (centerX * 100.0f / (float)screenWidth);
		percentY = (centerY * 100.0f / (float)screenHeight);
    			
		left = centerX - baseWidth*scaleX/2.0f;
		top = centerY - baseHeight*scaleX/2.0f;
		right = centerX + baseWidth*scaleX/2.0f;
		bottom = centerY + baseHeight*scaleX/2.0f;
	
		rotationBase+=diff;
		rotation += diff;
	}
	
	/**
	 * Scales a wider-than-tall bitmap so that its width is half the screen width in portrait, or a
	 * third in landscape. A taller or square bitmap is scaled so that its height is half the
	 * screen height in landscape, or a third in portrait, and rotation is reset to 0. For example,
	 * a 600x400 bitmap on a 1200x800 screen gets 1200/3 = 400 for its width, giving a scale of
	 * 400/600, about 0.667.
	 */
	public void fitToCanvas(int screenWidth, int screenHeight) 
	{
		float size;
		
		if ((((BitmapDrawable)drawable).getBitmap()).getWidth() > (((BitmapDrawable)drawable).getBitmap()).getHeight())
		{
			//W
			size = (screenWidth <= screenHeight ? (float)screenWidth/2.0f : (float)screenWidth/3.0f);
			size = size/(float)((BitmapDrawable)drawable).getBitmap().getWidth();
		}
		else
		{
			//H
			size = (screenWidth > screenHeight ? (float)screenHeight/2.0f : (float)screenHeight/3.0f);
			size = size/(float)((BitmapDrawable)drawable).getBitmap().getHeight();
		}
		
		scaleX = size;
		scaleY = size;
		
		// A 15-scaled-pixel margin keeps the fitted image inside the screen on every side.
		centerX = Math.max(baseWidth*scaleX/2.0f + 15.0f * MainActivity.uiScale, Math.min((float)screenWidth - baseWidth*scaleX/2.0f - 15.0f * MainActivity.uiScale, centerX));
		centerY = Math.max(baseHeight*scaleX/2.0f + 15.0f * MainActivity.uiScale, Math.min((float)screenHeight - baseHeight*scaleX/2.0f - 15.0f * MainActivity.uiScale, centerY));
				
		left = centerX - baseWidth*scaleX/2.0f;
		top = centerY - baseHeight*scaleX/2.0f;
		right = centerX + baseWidth*scaleX/2.0f;
		bottom = centerY + baseHeight*scaleX/2.0f;

		rotation = 0.0f;
		
		//middle
		centerX = (left + right)/2;
		centerY = (top + bottom)/2;
		
		//percent
		percentX = (centerX * 100.0f / (float)screenWidth);
		percentY = (centerY * 100.0f / (float)screenHeight);
    
		baseWidth = this.drawable.getIntrinsicWidth();
		baseHeight = this.drawable.getIntrinsicHeight();
	}
}
