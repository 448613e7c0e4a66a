/*
 * Draws and drives a quarter-circle colour picker whose geometry is measured from the view's
 * bottom-right corner. It has a small pod showing the current colour, a square main area
 * controlling two colour channels, an outer arc controlling the third, and a metallic-percent
 * ring. On ACTION_DOWN, onTouchEvent picks a touch mode from the distance to that corner; later
 * events call selectHueAt or selectColourAt, which update colour and move the selector views.
 * redraw composites offscreen bitmaps with a DST_IN mask paint and hands them to two ImageViews,
 * so initResources must create those bitmaps first. The static pickerType (10, 11 or 12) decides
 * which channel each area controls, and the static traceMode covers both areas and blocks colour
 * dragging.
 */
package com.elbevia.artrage.playstore;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ColourPod extends FrameLayout
{
	/**
	 * Static, so every instance shares one touch state; it holds one of the IDLE to POD_CLICK
	 * constants declared at the end of the class.
	 */
	private static int touchMode = 0;
	private int podSize;
	private int metallicPercent = 30;
	private int outerSize;
	private long pressTime;
	/**
	 * Overwritten in the constructor with half the selected_colour drawable's width, and
	 * subtracted so each selector view is centred on its computed point.
	 */
	private int selectorOffset = -7;
	/**
	 * Static and shared by all instances; the constructor loads it from preferences (default 12),
	 * and showOptionsDialog marks row pickerType - 10 as checked.
	 */
	static int pickerType = 12;
	private static boolean traceMode = false;
	
	float hue = 0.0f;
	float []hsv = new float[] {0, 0, 0};
	/**
	 * Both border widths are placeholders that the constructor replaces with dimension resources.
	 */
	float centralBorderWidth = 96;
	float outerArcBorderWidth = 214;
	boolean isOpen = true;
	
	/**
	 * Attached only when setExpanded collapses the pod; it sets the outer view to GONE once its
	 * fade-out finishes, because fillAfter only keeps it at zero alpha.
	 */
	Animation.AnimationListener animationEndListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			outerView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{	
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	};
	
	/**
	 * Last point handled by a select method, with -1 meaning none; ACTION_DOWN resets both so the
	 * first move after a press is always processed.
	 */
	int lastX = -1;
	int lastY = -1;
	int colour = Color.RED;
	/**
	 * Hue in degrees from 0 to 360, with -1 meaning unset; setCurrentValuesFromColour replaces it
	 * when it is -1 or when pickerType is not 12.
	 */
	float hueAngle = -1;
	float saturation = 1;
	float lightness = 1;
	int red = 255;
	int green = 255;
	int blue = 255;
	/**
	 * Snapshot of the colour at ACTION_DOWN (hue in degrees, saturation and lightness in 0..1),
	 * filled by storeHsl; selectHueAt takes the two channels it is not changing from here.
	 */
	private float []hslValues = new float[]{0, 1, 1};
	private boolean inputEnabled = true;
	Context context;
	boolean isHidden = false;
	/**
	 * Both start at -1 and are measured lazily by fadeOutNear the first time they are needed.
	 */
	int padding = -1;
	int topOffset = -1;
	
	
	Animation.AnimationListener fadeAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation)
		{
			View v1 = findViewById(R.id.hue_selector1);
			int originalVisibility = v1.getVisibility();
			v1.setVisibility(View.GONE);
			v1.setVisibility(originalVisibility);
			View v2 = findViewById(R.id.ls_selector1); 
			originalVisibility = v2.getVisibility();
			v2.setVisibility(View.GONE);
			v2.setVisibility(originalVisibility);
			if (!isOpen)
				outerView.setVisibility(View.GONE);
			
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	};

	public ColourPod(Context context) 
	{
		this(context, null);
	}
	
	public ColourPod(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	/**
	 * The layout must be inflated before the findViewById calls, and initResources runs last
	 * because it may redraw, which needs the views and the starting colour.
	 */
	public ColourPod(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		pickerType = Logger.preferences.getInt("COLOUR_PICKER_TYPE", 12);
		centralBorderWidth = getResources().getDimension(R.dimen.colour_pod_central_border);
		outerArcBorderWidth = getResources().getDimension(R.dimen.colour_pod_outer_arc_border);	
		
		this.context = context;
		FrameLayout.inflate(context, R.layout.colour_pod, this);
		outerView = (ImageView)findViewById(R.id.colour_pod_outer_view);
		podView = (ImageView)findViewById(R.id.colour_pod_view);	
		colour = getResources().getColor(R.color.lime_green);
		Color.colorToHSV(colour, hsv);
		hueAngle = hsv[0];
		
		// Decodes the drawable only to measure it.
		selectorOffset = BitmapFactory.decodeResource(getResources(), R.drawable.selected_colour).getWidth() / 2;
		
		initResources();
	}
	
	/**
	 * Converts HSL with every component in 0..1 into an opaque colour. Example: h=0, s=1, l=0.5
	 * gives q=1, p=0; red uses h+1/3, which falls in the flat band and returns 1; green uses h=0,
	 * giving 0; blue wraps -1/3 to 2/3, giving p=0. The result is rgb(255,0,0).
	 */
	private int hslToColor(float h, float s, float l)
	{
	    float r, g, b;

	    // Zero saturation is a pure grey, so all three channels equal the lightness.
	    if (s == 0f) 
	        r = g = b = l;
	    else 
	    {
	        float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
	        float p = 2f * l - q;
	        r = hueChannel(p, q, h + 1f / 3f);
	        g = hueChannel(p, q, h);
	        b = hueChannel(p, q, h - 1f / 3f);
	    }

	    // Scaling by 255 and truncating maps 1.0 to 255 and anything just under 1.0 down to 254.
	    return Color.rgb((int) (r * 255f), (int) (g * 255f), (int) (b * 255f));
	}
	
	/**
	 * x and y are relative to the main overlay square's top-left corner. The point is turned into
	 * an angle and a distance from that square's bottom-right corner, and each is normalised to
	 * roughly 0..1.
	 */
	private void selectColourAt(int x, int y)
	{
		if (lastX == x && lastY == y)
		{
			lastX = x;
			lastY = y;
			return;
		}
		// Radial span of the usable band between the central border and the overlay's edge.
		float width = mainOverlay.getWidth() - centralBorderWidth - 1;
		float xx = mainOverlay.getWidth() - x - 1;
		float yy = mainOverlay.getHeight() - y - 1;
		// atan2 over pi/2 maps the quarter from horizontal-left to straight-up onto 0..1; for
		// example, xx equal to yy gives 45 degrees, which becomes 0.5.
		float angle = (float) (Math.atan2(yy, xx) / Math.PI * 2.0f);
		angle = Math.max(0.00001f, Math.min(0.999999f, angle));
		float distance = (float) Math.sqrt(xx * xx + yy * yy);
		// Distance is rescaled so the central border maps to 0 and the overlay edge maps to 1,
		// then clamped to 0.99 at most.
		distance = Math.max(0.00001f, Math.min(0.99f, (float)(distance - centralBorderWidth) / width));
		switch (pickerType)
		{
		// Angle sets hue and distance sets lightness, and the stored saturation is kept.
		case 10:
			colour = hslToColor(angle, saturation, distance);
			Color.colorToHSV(colour, hsv);
			break;
		// Angle sets hue and distance sets saturation, and the stored lightness is kept; hueAngle
		// follows the resulting colour.
		case 11:
			colour = hslToColor(angle, distance, lightness);
			Color.colorToHSV(colour, hsv);
			hueAngle = hsv[0];
			break;
		// Hue comes from hueAngle, distance sets saturation and angle sets lightness. Forcing
		// hsv[0] back to hueAngle keeps the chosen hue even when the colour is grey and the
		// conversion loses it.
		case 12:
			colour = hslToColor(hueAngle / 360.0f, distance, angle);
			Color.colorToHSV(colour, hsv);
			hsv[0] = hueAngle;
			colour = Color.HSVToColor(hsv);
			break;	
		}
		
		// The selector is placed at the clamped radius rather than the raw touch point, so it
		// stays inside the band when the finger strays outside it.
		this.positionSelector(angle, distance * width + centralBorderWidth);
		
		this.lastX = x;
		this.lastY = y;
	}

	/**
	 * Per-channel helper for hslToColor: it wraps h into 0..1 and returns a rising ramp below 1/6,
	 * q up to 1/2, a falling ramp up to 2/3, and p after that.
	 */
	private float hueChannel(float p, float q, float h)
	{
	    if (h < 0f) h += 1f;
	    if (h > 1f ) h -= 1f;
	    if ( h < 1f/6f ) 
	        return p + h * ((q - p) * 6f);
	    else if ( h < 1f/2f ) 
	        return q;
	    else if ( h < 2f/3f ) 
	        return p + (2f/3f - h) * (q - p) * 6f;
	    else
	        return p;
	}
	
	/**
	 * Converts the 0..1 angle back to radians and places the lightness/saturation selector at that
	 * angle and distance from the outer bitmap's bottom-right corner. The main overlay is drawn
	 * flush with the same corner, so both share one origin; angle 0 puts the selector directly
	 * left of the corner.
	 */
	private void positionSelector(float angle, float distance)
	{
		angle = (float) (angle * (Math.PI / 2));
		findViewById(R.id.ls_selector1).setX(outerSize - (float)Math.cos(angle) * distance - selectorOffset);
		findViewById(R.id.ls_selector1).setY(outerSize - (float)Math.sin(angle) * distance - selectorOffset);
	}

	/**
	 * x and y are in view coordinates, measured against outerSize. The 0..1 angle along the arc
	 * sets saturation for type 10, lightness for type 11 and hue for type 12 (angle times 360
	 * degrees). The other two channels come from the hslValues snapshot taken at touch-down.
	 */
	private void selectHueAt(int x, int y)
	{
		if (lastX == x && lastY == y)
		{
			lastX = x;
			lastY = y;
			return;
		}

		float xx = (outerSize - x) - 1;
		float yy = (outerSize - y) - 1;
		float angle = (float) (Math.atan2(yy, xx) / Math.PI * 2.0f);
		angle = Math.max(0.00001f, Math.min(0.999999f, angle));
		
		switch (pickerType)
		{
		case 10:
			colour = hslToColor(hslValues[0] / 360f, angle, hslValues[2]);
			saturation = angle;
			break;
		case 11:
			colour = hslToColor(hslValues[0] / 360f, hslValues[1], angle);
			lightness = angle;
			break;
		case 12:
			colour = hslToColor(angle, hslValues[1], hslValues[2]);	
			hueAngle = angle * 360.0f;
			Color.colorToHSV(colour, hsv);
			hsv[0] = hueAngle;
			colour = Color.HSVToColor(hsv);
			break;	
		}

		setOuterArcSelectionCircle(angle);
		this.lastX = x;
		this.lastY = y;
	}
	
	/**
	 * updateSelectors repositions the selector views from the stored channel values.
	 * traceModeToggledOffOnly skips repainting the arc and the main area, which leaves their
	 * previous pixels in outerBitmap and repaints only the metallic ring and the pod.
	 */
	private void redraw(boolean updateSelectors, boolean traceModeToggledOffOnly)
	{
		// The pod bitmap is cleared, but outerBitmap is not; it is covered by the background drawn
		// first below.
		podBitmap.eraseColor(0);
		int mainOverlaySize = mainOverlay.getWidth();

		if (isOpen)
		{
			if (!traceModeToggledOffOnly)
			{
				Bitmap bkg = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_bkg);
				outerCanvas.drawBitmap(bkg, 0, 0, null);
			
				float []hsl = this.rgbToHsl(Color.red(colour), Color.green(colour), Color.blue(colour));
			
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
				paint.setStyle(Style.FILL);		
				paint.setFlags(Paint.DITHER_FLAG);
				
				// Draw the mask bitmap onto the semi-tranparent hue selector bitmap we're going to overlay.
				switch (pickerType)
				{
				// Sweep positions 0.5 to 0.75 cover 180 to 270 degrees around the bottom-right
				// corner, the same quadrant drawArc fills. The gradient runs from grey (saturation
				// 0) to full saturation at the current hue and lightness, and the alpha mask then
				// trims it to the arc shape.
				case 10:
					Bitmap bmp = Bitmap.createBitmap(outerHslBitmap.getWidth(), outerHslBitmap.getWidth(),
							Bitmap.Config.ARGB_8888);
					Canvas lrgCanvas = new Canvas(bmp);
					int []colors = new int[]{
						hslToColor(hsl[0] / 360, 0, hsl[2]),
						hslToColor(hsl[0] / 360, 1, hsl[2]) };
					SweepGradient sgrad = new SweepGradient(outerHslBitmap.getWidth(), outerHslBitmap.getWidth(), colors, new float []{0.5f, 0.75f});
					paint.setShader(sgrad);
					lrgCanvas.drawArc(new RectF(-40 * MainActivity.density, -40 * MainActivity.density, 2.5f * outerHslBitmap.getWidth(), 2.5f * outerHslBitmap.getWidth()),
							180, 90, true, paint);			
					Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask);
					lrgCanvas.drawBitmap(srcBmp, 0, 0, maskPaint);
					
					// Draw the masked bitmap onto the pod canvas so we get the outer arc.
					outerCanvas.drawBitmap(bmp, 0, 0, null);			
					outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_overlay), 0, 0, null);
					break;
					
				// Fills the whole square with the pure hue at full saturation and value, trims it
				// to the arc with the alpha mask, and draws the overlay drawable on top.
				case 11:
					Bitmap bmp2 = Bitmap.createBitmap(outerHslBitmap.getWidth(), outerHslBitmap.getWidth(),
							Bitmap.Config.ARGB_8888);
					Canvas lrgCanvas2 = new Canvas(bmp2);
					bmp2.eraseColor(Color.HSVToColor(new float[]{hueAngle, 1, 1}));
					lrgCanvas2.drawBitmap(bmp2, 0, 0, null);			
					Bitmap srcBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask);
					lrgCanvas2.drawBitmap(srcBmp2, 0, 0, maskPaint);
					
					// Draw the masked bitmap onto the pod canvas so we get the outer arc.
					outerCanvas.drawBitmap(bmp2, 0, 0, null);		
					outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_hsl_overlay), 0, 0, null);
					break;
					
				// Type 12 uses the pre-rendered hue arc bitmap unchanged.
				case 12:
					outerCanvas.drawBitmap(outerHslBitmap, 0, 0, null);
					break;
				}					
					
				// Render the projection.
				switch (pickerType)
				{
				// For types 10 and 11, the main area is a fixed drawable, offset so its
				// bottom-right corner meets the outer bitmap's.
				case 10:
					outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_main_hls),   outerHslBitmap.getWidth() - mainOverlaySize,   outerHslBitmap.getWidth() - mainOverlaySize, null);
					break;
				case 11:
					outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_main_hsl),   outerHslBitmap.getWidth() - mainOverlaySize,   outerHslBitmap.getWidth() - mainOverlaySize, null);
					break;
				// For type 12, a square filled with the pure hue is cut to shape by mainAlphaMask
				// through DST_IN, the shading overlay is added, and the result goes into the
				// bottom-right corner.
				case 12:			
					Bitmap bitmap = Bitmap.createBitmap(mainOverlaySize, mainOverlaySize, Bitmap.Config.ARGB_8888);
					Bitmap bitmap2 = Bitmap.createBitmap(mainOverlaySize, mainOverlaySize, Bitmap.Config.ARGB_8888);
					Canvas bitmapCanvas = new Canvas(bitmap);
					bitmap.eraseColor(0);
					bitmap2.eraseColor(0);
					bitmap2.eraseColor(Color.HSVToColor(new float[]{hueAngle, 1, 1}));
					bitmapCanvas.drawBitmap(bitmap2, 0, 0,  null);
					bitmapCanvas.drawBitmap(mainAlphaMask, 0, 0, maskPaint);
					bitmapCanvas.drawBitmap(mainOverlay,   0, 0, null);
					outerCanvas.drawBitmap(bitmap, outerSize - mainOverlaySize, outerSize - mainOverlaySize, null); 
					break;
				}	
			}
			
			metallicBitmap.eraseColor(0);
			Canvas metallicCanvas = new Canvas(metallicBitmap);
			metallicCanvas.drawBitmap(this.metallicBackground, 0, 0, null);
			// The wedge starts at 180 degrees and sweeps 3.6 * percent / 4 degrees, so 100% covers
			// the full 90-degree quarter and 50% covers 45 degrees.
			metallicCanvas.drawArc(this.metallicArcRect, -180, 3.6f * metallicPercent / 4.0f, true, this.metallicArcPaint);
			metallicCanvas.drawTextOnPath(getResources().getString(R.string.metallic) + " " + metallicPercent + "%", this.metallicPath, 0,  
					1.4f * getResources().getDimension(R.dimen.medium_textsize), textPaint);
			metallicCanvas.drawBitmap(metallicAlphaMask, 0, 0, maskPaint);
			
			// Placed so its bottom-right corner meets the outer bitmap's corner.
			outerCanvas.drawBitmap(metallicBitmap, outerSize - metallicBitmap.getWidth(), outerSize - metallicBitmap.getWidth(), null);
		}
		
		Bitmap bitmap3 = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
		Bitmap bitmap4 = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
		// The pod is a square of the current colour, trimmed by podAlphaMask, with the pod overlay
		// drawn over it.
		bitmap4.eraseColor(colour);
		bitmap3.eraseColor(0);
		Canvas podMaskCanvas = new Canvas(bitmap3);
		podMaskCanvas.drawBitmap(bitmap4, 0, 0,  null);
		podMaskCanvas.drawBitmap(podAlphaMask, 0, 0, maskPaint);
		podMaskCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_overlay),   0, 0, null);
		podCanvas.drawBitmap(bitmap3, 0, 0, null);
		
		// Trace mode hides both selectors and covers the pod with a translucent fill and the trace
		// icon. The icon is offset from the pod's centre by a third of its own size.
		if (traceMode)
		{
			findViewById(R.id.hue_selector1).setVisibility(View.GONE);
			findViewById(R.id.ls_selector1).setVisibility(View.GONE);
			Bitmap bitmap5 = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
			Bitmap bitmap6 = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
			bitmap5.eraseColor(0);
			bitmap6.eraseColor(0xE4FFFFFF);
			podMaskCanvas = new Canvas(bitmap5);
			podMaskCanvas.drawBitmap(bitmap6, 0, 0,  null);
			podMaskCanvas.drawBitmap(podAlphaMask, 0, 0, maskPaint);
			podMaskCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_trace_transparent), 
					podSize / 2 - (BitmapFactory.decodeResource(getResources(), R.drawable.ic_trace_transparent).getWidth() / 3), 
					podSize / 2 - (BitmapFactory.decodeResource(getResources(), R.drawable.ic_trace_transparent).getHeight() / 3) , null);
			podCanvas.drawBitmap(bitmap5, 0, 0, null);
			// When open, the main area gets the two trace messages along a quarter-circle path,
			// and the outer arc is covered with the same translucent fill trimmed to the arc mask.
			if (isOpen)
			{
				Path path = new Path();
				
				path.addArc(new RectF(0, 0, mainOverlaySize * 2, mainOverlaySize * 2), -180,  90);
				Bitmap bitmap7 =  Bitmap.createBitmap(mainOverlaySize, mainOverlaySize, Bitmap.Config.ARGB_8888);
				Bitmap bitmap8 = Bitmap.createBitmap(mainOverlaySize, mainOverlaySize, Bitmap.Config.ARGB_8888);
				Canvas bitmapCanvas = new Canvas(bitmap7);
				bitmap7.eraseColor(0);
				bitmap8.eraseColor(0xE4FFFFFF);
				bitmapCanvas.drawBitmap(bitmap8, 0, 0,  null);
				bitmapCanvas.drawBitmap(mainAlphaMask, 0, 0, maskPaint);
				bitmapCanvas.drawTextOnPath(getResources().getString(R.string.using_trace_color), path, 0,  50 * MainActivity.density, textPaint);
				bitmapCanvas.drawTextOnPath(getResources().getString(R.string.using_trace_colour2), path, 0,  50 * MainActivity.density
						+ getResources().getDimension(R.dimen.medium_textsize),  textPaint);
				
				outerCanvas.drawBitmap(bitmap7, outerSize - mainOverlaySize, outerSize - mainOverlaySize, null); 
				
				bitmap7 =  Bitmap.createBitmap(outerHslBitmap.getWidth(), outerHslBitmap.getWidth(), Bitmap.Config.ARGB_8888);
				bitmap8 = Bitmap.createBitmap(outerHslBitmap.getWidth(), outerHslBitmap.getWidth(), Bitmap.Config.ARGB_8888);
				bitmap7.eraseColor(Color.TRANSPARENT);
				bitmap8.eraseColor(0xE4FFFFFF);
				bitmapCanvas = new Canvas(bitmap7);
				bitmapCanvas.drawBitmap(bitmap8, 0, 0,  null);			
				Bitmap srcBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask);
				bitmapCanvas.drawBitmap(srcBmp2, 0, 0, maskPaint);
				bitmapCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_overlay), 0, 0, null);
				outerCanvas.drawBitmap(bitmap7, 0, 0, null); 
			}
		}
		else
		{
			// Selectors are shown again only while open, because the collapsed pod has no arc or
			// main area.
			if (isOpen)
			{
				findViewById(R.id.hue_selector1).setVisibility(View.VISIBLE);
				findViewById(R.id.ls_selector1).setVisibility(View.VISIBLE);
			}
		}
		
		// The same two bitmap objects are handed to the views on every redraw.
		podView.setImageBitmap(podBitmap);
		outerView.setImageBitmap(outerBitmap);
		
		// Skipped in trace mode, where the selectors are hidden anyway.
		if (updateSelectors && !traceMode)
			updateSelectors();
	}

	/**
	 * Inverse of the select methods: it places both selectors from the stored channel values
	 * instead of a touch point. The hue selector sits on a fixed radius of 230 dp from the corner.
	 */
	final void updateSelectors()
	{
		
		float offset = centralBorderWidth;
		float hueRads = 0;
		
		switch (pickerType)
		{
		case 10:
			hueRads = (float) ((1 - saturation) * Math.PI / 2);
			break;
		case 11:
			hueRads = (float) ((1 - lightness) * Math.PI / 2);
			break;
			
		case 12:
			// Gives pi/2 times (360 - hueAngle)/360, measured from vertical, so it is used with
			// sin for x and cos for y. Example: hueAngle 90 gives 67.5 degrees from vertical,
			// which is 22.5 degrees up from horizontal, the same point selectHueAt uses for angle
			// 0.25.
			hueRads = (float) ((360.0f - hueAngle) / 4.0f / 360.0f * 2.0f * Math.PI);
			break;
		}
		
		float hx = outerSize - (float)Math.sin(hueRads) * 230 * MainActivity.density;
		float hy = outerSize - (float)Math.cos(hueRads) * 230 * MainActivity.density;
		
		findViewById(R.id.hue_selector1).setX(hx - selectorOffset);
		findViewById(R.id.hue_selector1).setY(hy - selectorOffset);
		
		// Update the lightness/saturation selector.
		int mainOverlaySize = mainOverlay.getWidth();
		float lsRads = 0;
		float width = mainOverlay.getWidth() - centralBorderWidth - 1;
		
		// The angle and radius follow the mapping in selectColourAt. Type 10 uses hue and
		// lightness, type 11 uses hue and saturation, and type 12 uses lightness for the angle and
		// saturation for the radius.
		switch (pickerType)
		{
		case 10:
			lsRads = Math.max(0f, Math.min((float) (Math.PI / 2), hueAngle / 360f * (float) Math.PI / 2f));
			offset += lightness * width;
			break;
		case 11:
			lsRads = Math.max(0f, Math.min((float) (Math.PI / 2), hueAngle / 360f * (float) Math.PI / 2f));
			offset += saturation * width;
			break;
		case 12:
			lsRads = Math.max(0f, Math.min((float) (Math.PI / 2), lightness * (float) Math.PI / 2f));
			offset += saturation * width;
			break;
		}
		
		float lsX = outerSize - (float)Math.cos(lsRads) * offset;
		float lsY = outerSize - (float)Math.sin(lsRads) * offset;
		
		// Replaces NaN results with fallback positions and stops the selector from going left of
		// the main area's left edge.
		if (Float.isNaN(lsY))
			lsY = outerHslBitmap.getHeight();
		if (lsX < outerHslBitmap.getWidth() - mainOverlaySize || Float.isNaN(lsX))
			lsX = outerHslBitmap.getWidth() - mainOverlaySize;
		
		findViewById(R.id.ls_selector1).setX(lsX - selectorOffset);
		findViewById(R.id.ls_selector1).setY(lsY - selectorOffset);
	}
	
	/**
	 * Same RGB-to-HSL conversion as rgbToHsl, but it stores the result in the hslValues snapshot
	 * instead of returning it. Inputs are 0..255. Example: (0,0,255) has max b=1, min 0, l=0.5,
	 * s=1, and h=(0-0)/1+4=4, divided by 6 and multiplied by 360 to give 240 degrees.
	 */
	private void storeHsl(float r, float g, float b)
	{
		r = (r) / 255;
	    g = (g) / 255;
	    b = (b) / 255;
	    float max = Math.max(r, Math.max(g, b));
	    float min = Math.min(r, Math.min(g, b));
	    float h, s;
	    float l = (max + min) / 2;

	    if(max == min)
	        h = s = 0;
	    else 
	    {
			float d = max - min;
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);

			// Adding 6 when g < b keeps the red-sector hue non-negative before the division by 6.
			if (max == r)
				h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g)
				h = (b - r) / d + 2;
			else if (max == b)
				h = (r - g) / d + 4;
			else
				h = l;
				 
			h /= 6;
	    }
	    
	    hslValues[0] = h * 360;
	    hslValues[1] = s;
	    hslValues[2] = l;  
	}
		
	/**
	 * outerSize and podSize come from drawable widths, and all later geometry assumes square
	 * bitmaps. maskPaint uses DST_IN, which keeps destination pixels only where the mask drawn
	 * over them is opaque, so each bitmap drawn with it acts as a shape cutter.
	 */
	private void initResources()
	{
		outerSize = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask).getWidth();
		podSize = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_overlay).getWidth();
		
		outerBitmap = Bitmap.createBitmap(outerSize, outerSize, Bitmap.Config.ARGB_8888);
		podBitmap = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
		 podCanvas = new Canvas(podBitmap);
		 outerCanvas = new Canvas(outerBitmap);
		 podAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_alpha_mask);
		 mainAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_main_alpha_mask);
		 metallicAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_metallic_alpha_mask);
		 maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		 maskPaint.setColor(0xff000000);
		 maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			 
		metallicBackground = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_metallic_bkg);
		
		this.metallicPath = new Path();
		// The rectangle is twice the background's size, so the -180 to -90 arc on it is a quarter
		// circle centred on the background's bottom-right corner.
		this.metallicArcRect = new RectF(0, 0, 2 * this.metallicBackground.getWidth(), 2 * this.metallicBackground.getHeight());
		this.metallicPath.addArc(this.metallicArcRect, -180, 90);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setColor(getResources().getColor(R.color.text_dark));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextScaleX(1.2f);
		
		metallicBitmap = Bitmap.createBitmap(metallicBackground.getWidth(), metallicBackground.getWidth(), Bitmap.Config.ARGB_8888);
		this.metallicArcPaint = new Paint();
		this.metallicArcPaint.setAntiAlias(true);
		this.metallicArcPaint.setColor(0x44000000);
		this.metallicArcPaint.setStyle(Style.FILL);
		 
		mainOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_main_overlay);
		outerHslBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_lsh);
		
		// isOpen starts true, so setExpanded(true) collapses the pod on small screens; otherwise
		// the full picker is drawn immediately.
		if (MainActivity.isSmallScreen)
			setExpanded(true);
		else
			redraw(true, false);
	}
	
	/**
	 * Converts 0..255 RGB to a new array of {hue in degrees, saturation, lightness}. Greys, where
	 * max equals min, return hue 0 and saturation 0.
	 */
	private float[] rgbToHsl(float r, float g, float b)
	{
		    r = (r) / 255;
		    g = (g) / 255;
		    b = (b) / 255;
		    float max = Math.max(r, Math.max(g, b));
		    float min = Math.min(r, Math.min(g, b));
		    float h, s;
		    float l = (max + min) / 2;

		    if(max == min)
		        h = s = 0;
		    else 
		    {
				float d = max - min;
				s = l > 0.5 ? d / (2 - max - min) : d / (max + min);

				if (max == r)
					h = (g - b) / d + (g < b ? 6 : 0);
				else if (max == g)
					h = (b - r) / d + 2;
				else if (max == b)
					h = (r - g) / d + 4;
				else
					h = l;
					 
				h /= 6;
		    }
		    	    
		    return new float []{h * 360, s, l};  
	}
	
	Paint maskPaint;
	Bitmap podAlphaMask;
	Bitmap mainAlphaMask;
	private Bitmap mainOverlay;
	private Bitmap outerHslBitmap;
	Bitmap metallicAlphaMask;
	private Bitmap outerBitmap;
	private Bitmap podBitmap;
	Bitmap metallicBitmap;
	private Paint metallicArcPaint;
	private Canvas podCanvas;
	private Canvas outerCanvas;
	private Bitmap metallicBackground;
	ImageView outerView;
	ImageView podView;
	RectF metallicArcRect = null;
	private Path metallicPath;
	private Paint textPaint;

	
	/**
	 * The listener is attached after create() because it receives the dialog it belongs to.
	 */
	private void showOptionsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.colour_options);
		ListView listView = new ListView(context);
		List<Integer> checkedItems = new ArrayList<Integer>();
		checkedItems.add(ColourPod.pickerType - 10);
		listView.setPadding((int)(getResources().getDimension(R.dimen.normal_padding) * 1.5), 0, (int)(getResources().getDimension(R.dimen.normal_padding) * 1.5), 0);
		listView.setAdapter(new ColourOptionsAdapter(context, 
				android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.colour_options_array), null, checkedItems, null));
		
		builder.setView(listView);
		builder.setNegativeButton(R.string.cancel, null);
		
		AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new OptionsItemClickListener(this, dialog));		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();		
	}
	
	/**
	 * For type 12, an existing hueAngle is kept, so setting a grey colour, whose hue converts to
	 * 0, does not move the hue arc. red, green and blue are copied from the colour.
	 */
	private void setCurrentValuesFromColour(int colour)
	{
		float []hsl = rgbToHsl(Color.red(colour), Color.green(colour), Color.blue(colour));
		
		if (pickerType != 12 || hueAngle == -1)
		{
			hueAngle = 	 hsl[0];
		}
		saturation = hsl[1];
		lightness = hsl[2];
		this.red = Color.red(colour);	
		this.green = Color.green(colour);	
		this.blue = Color.blue(colour);	
	}
	
	/**
	 * Takes a 0..1 arc position. The radius is midway through the ring between the main area and
	 * the outer edge; for example, outerSize 600 with a 400 px main overlay gives 500.
	 */
	private void setOuterArcSelectionCircle(float percent)
	{
		percent = (float) (percent * (Math.PI / 2));
		float selectionDistance = outerSize - (outerSize - mainOverlay.getWidth()) / 2;
		findViewById(R.id.hue_selector1).setX(outerSize - (float)Math.cos(percent) * selectionDistance - (MainActivity.density * 7f));
		findViewById(R.id.hue_selector1).setY(outerSize - (float)Math.sin(percent) * selectionDistance - (MainActivity.density * 7f));
	}
	
	/**
	 * Acts only when fadeOutNear has hidden the pod. The outer view is faded in only while
	 * expanded.
	 */
	public void fadeIn()
	{
		if (isHidden)
		{	
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setFillAfter(true);
			animation.setDuration(300);
			if (isOpen)
			{
				outerView.setVisibility(View.VISIBLE);
				outerView.startAnimation(animation);
			}
			
			podView.setVisibility(View.VISIBLE);
			podView.startAnimation(animation);
			
			findViewById(R.id.hue_selector1).setVisibility(View.VISIBLE);
			findViewById(R.id.ls_selector1).setVisibility(View.VISIBLE);
		}
		
		isHidden = false;
	}
	
	/**
	 * x and y are screen coordinates, and distance is measured from the display's bottom-right
	 * corner. The pod hides when that distance is less than its current extent plus padding, plus
	 * the top pods' height unless pods are on top; for example, width 600, padding 16 and
	 * topOffset 0 hides it for any point closer than 616 px.
	 */
	public void fadeOutNear(float x, float y)
	{	
		if (isHidden)
			return;
		
		if (topOffset <= 0)
			topOffset = MainActivity.mainView.fullLayout.findViewById(R.id.top_pods).getHeight();
				
		Point size = new Point();
		MainActivity.mainView.display.getSize(size);
		int dx = (int)(size.x - x);
		int dy = (int)(size.y - y);
		int distance = (int)Math.sqrt(dy * dy + dx * dx);
		
		if (padding <= 0)
			padding = (int) getResources().getDimension(R.dimen.normal_padding);
		
		if (isOpen && distance < getWidth() + padding + (MainActivity.mainView.podLayoutOnTop ? 0 : topOffset)  ||
			(!isOpen && distance < (podView.getWidth() + padding + (MainActivity.mainView.podLayoutOnTop ? 0 : topOffset))))
		{			
			isHidden = true;			
			AlphaAnimation animation = new AlphaAnimation(1, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			if (isOpen)
			{
				outerView.setVisibility(View.VISIBLE);
				outerView.startAnimation(animation);
			}
			
			podView.setVisibility(View.VISIBLE);
			podView.startAnimation(animation);
			
			findViewById(R.id.hue_selector1).setVisibility(View.GONE);
			findViewById(R.id.ls_selector1).setVisibility(View.GONE);
		}
	}
	
	public void setColourRgb(int r, int g, int b)
	{
		this.colour = Color.rgb(r, g, b); 
		Color.colorToHSV(colour, hsv);
		// A non-zero HSV hue clears hueAngle so setCurrentValuesFromColour adopts the new hue. Hue
		// 0, as for reds and greys, keeps the current hueAngle under type 12.
		if (hsv[0] != 0)
			hueAngle = -1;
		
		this.setCurrentValuesFromColour(this.colour);
		
		this.redraw(true, false);
	}
	
	/**
	 * Passing true always leaves the pod collapsed and does nothing when it is already collapsed;
	 * passing false toggles it. Redrawing happens only on opening, because the collapsed state
	 * just fades the outer view out.
	 */
	public void setExpanded(boolean expanded)
	{
		if (expanded && !isOpen)
			return;
		
		isOpen = !isOpen;
		if (expanded)
			isOpen = false;
		
		AlphaAnimation animation = new AlphaAnimation(isOpen ? 0 : 1, isOpen ? 1 : 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		if (!isOpen)
			animation.setAnimationListener(animationEndListener);
		
		if (outerView != null)
		{
			outerView.setVisibility(View.VISIBLE);
			outerView.startAnimation(animation);
		}
		
		findViewById(R.id.hue_selector1).setVisibility(isOpen ? View.VISIBLE : View.GONE);
		findViewById(R.id.ls_selector1).setVisibility(isOpen ? View.VISIBLE : View.GONE);
		
		if (isOpen)
			redraw(false, false);
	}
	
	public void setTraceMode(boolean mode, boolean updateBackbone)
	{
		traceMode = mode;

		// On leaving trace mode, the metallic percent and colour are reloaded from
		// MainActivity.mainView's backbone data before the redraw.
		if (!traceMode)
		{
			setMetallicPercent((int)(MainActivity.mainView.GetBackboneDataFloat(3L) * 100));
			long []rgb = MainActivity.mainView.GetBackboneDataColourArray(1L);
			setColourRgb((int)rgb[0], (int)rgb[1], (int)rgb[2]);
		}
			
		redraw(false, false);
			
		if (updateBackbone)
			MainActivity.mainView.SetBackboneDataBool(3001000167L, false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!inputEnabled)
			return true;
		
		// x and y become distances left of and above the view's bottom-right corner, measured
		// against the pod alone when collapsed.
		int x = (int)(outerSize - event.getX());
		int y = (int)(outerSize - event.getY());
		
		if (!isOpen)
		{
			x = (int)(podSize - event.getX());
			y = (int)(podSize - event.getY());
		}
				
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Get the size of the screen.
			Point size = new Point();
			MainActivity.mainView.display.getSize(size);
			
			// A negative value means the press is outside the picker's square, so it is not
			// consumed.
			if (x < 0 || y < 0)
			{
				touchMode = IDLE;
				return false;
			}
			
			lastX = -1;
			lastY = -1;
			red = Color.red(colour);
			green = Color.green(colour);
			blue = Color.blue(colour);
						
			// Snapshots the colour so a drag changes one channel relative to the colour at touch
			// start.
			storeHsl(Color.red(colour), Color.green(colour), Color.blue(colour));			
			int distance = (int) Math.sqrt(x * x + y * y);
						
			// The rings are nested by radius (pod, metallic, main area, arc), so the checks must
			// go from smallest to largest.
			if (distance < podSize)
			{
				touchMode = POD_CLICK;
				pressTime = new Date().getTime();
				Logger.e("POD_CLICK");
			}
			else if (distance < metallicBitmap.getWidth())
			{
				touchMode = METALLIC_DRAG;
				Logger.e("METALLIC_DRAG");
			}
			else if (distance < mainOverlay.getWidth())	
			{
				touchMode = COLOUR_DRAG;
				Logger.e("COLOUR_DRAG");
			}
			else if (distance < outerSize)		
			{
				touchMode = HUE_DRAG;	
				Logger.e("HUE_DRAG");
			}
			else
			{
				touchMode = IDLE;
				Logger.e("IDLE");
				return super.onTouchEvent(event);
			}
		}
		
		if (isOpen)
		{
			switch (touchMode)
			{
			case HUE_DRAG:
				if (!traceMode)
				{
					selectHueAt((int)event.getX(), (int)event.getY());
					int toolType = event.getToolType(0);
					MainActivity.mainView.setColourPreview((int)event.getRawX(),
							(int)event.getRawY(), colour, toolType == MotionEvent.TOOL_TYPE_STYLUS);
				}
				break;
			case COLOUR_DRAG:
				if (!traceMode)
				{
					// Converts view coordinates into the main overlay's own coordinates, which
					// selectColourAt expects.
					int size = (outerSize - mainOverlay.getWidth());
					selectColourAt((int)event.getX() - size, (int)event.getY() - size);
					int toolType = event.getToolType(0);
					MainActivity.mainView.setColourPreview((int)event.getRawX(),
							(int)event.getRawY(), colour, toolType == MotionEvent.TOOL_TYPE_STYLUS);
				}
				break;
			case METALLIC_DRAG:
				// Uses corner-relative x and y: horizontal-left gives 0 and straight up gives 1,
				// so a 45-degree press gives 50%.
				float angle = (float) (Math.atan2(y, x) / Math.PI * 2.0);
				angle = Math.max(0, Math.min(1, angle));
				metallicPercent = (int)(angle * 100.0f);
				// Repaints only the metallic ring and the pod, leaving the arc and main area as
				// they are.
				redraw(false, true);
				break;
			}
		}
		
		
		// A press held inside the pod for 250 ms or more opens the options dialog on the next
		// event. Resetting to IDLE stops the release from also toggling expansion.
		if (touchMode == POD_CLICK && new Date().getTime() - pressTime >= 250)
		{
			if (Math.sqrt(x * x + y * y) < podSize)
			{
				showOptionsDialog();
				touchMode = IDLE;
			}
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			MainActivity.mainView.hideColourPreview();
			// In trace mode, lifting a drag within the band between the metallic ring and the
			// arc's outer edge turns trace mode off and writes that back.
			if (traceMode && (touchMode == HUE_DRAG || touchMode == COLOUR_DRAG) &&
				Math.sqrt(x * x + y * y) > metallicBackground.getWidth() &&
				Math.sqrt(x * x + y * y) < outerHslBitmap.getWidth())
			{
				this.setTraceMode(false, true);
			}
			else if (!traceMode && (touchMode == HUE_DRAG || touchMode == COLOUR_DRAG))
			{
				MainActivity.mainView.ColourChanged(Color.red(colour), Color.green(colour), Color.blue(colour));
				// The array's initial values are overwritten by colorToHSV; only the value
				// component is stored back as the main view's light.
				float []hsv = new float []{MainActivity.mainView.hue, MainActivity.mainView.saturation, MainActivity.mainView.light};
				Color.colorToHSV(colour, hsv);
				MainActivity.mainView.light = hsv[2];
			}
			else if (touchMode == POD_CLICK)
			{
				if (Math.sqrt(y * y + x * x) < podSize)
				{
					// A release inside the pod within 250 ms counts as a tap: it toggles expansion
					// and closes any open pop-up except the samples one.
					if (new Date().getTime() - pressTime < 250)
					{
						setExpanded(false);
						if (MainActivity.mainView.currentlyOpenPopUpId != R.id.ic_samples)
							MainActivity.mainView.closePopUp(false);
					}
				}		
			}
			else if (touchMode == METALLIC_DRAG)
			{
				// The metallic value is saved as a 0..1 fraction only when the drag ends, not on
				// each move.
				MainActivity.mainView.SetBackboneDataFloat(3001000325L, metallicPercent / 100.0f);
			}
			touchMode = IDLE;
		}
		
		if (isOpen)
		{
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				redraw(false, false);
		}
		else
		{
			// When collapsed, pod presses are consumed, and other events go to FrameLayout's
			// default handling.
			if (touchMode == POD_CLICK)
				return true;
			
			return super.onTouchEvent(event);
		}
		
		return true;
	}

	/**
	 * Converts the HSV array to RGB and routes it through setColourRgb, so the same hueAngle rules
	 * apply.
	 */
	public void setColourHSV(float []toolPopupColourSelectorHsv)
	{
		int tempColour = Color.HSVToColor(toolPopupColourSelectorHsv);
		this.setColourRgb(Color.red(tempColour), Color.green(tempColour), Color.blue(tempColour));
	}

	public void setInputEnabled(boolean b)
	{
		inputEnabled = b;		
	}

	/**
	 * Repaints everything but leaves the selectors in place.
	 */
	public void setMetallicPercent(int metallicPercent2)
	{
		metallicPercent = metallicPercent2;
		redraw(false, false);		
	}

	/**
	 * Touch modes stored in touchMode; onTouchEvent chooses one from the ring hit at ACTION_DOWN.
	 */
	private static final int IDLE = 0;
	private static final int HUE_DRAG = 1;
	private static final int COLOUR_DRAG = 2;
	private static final int METALLIC_DRAG = 3;
	private static final int POD_CLICK = 4;
}
