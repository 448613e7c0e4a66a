/*
 * A hue ring around a tint/tone square edits one HSL array: the ring sets hue in degrees, the
 * square's horizontal position sets lightness and its vertical position saturation. Touches update
 * the array, reposition the two selector images and report to the listener, sending previews while
 * dragging and a final change on lift or cancel. Ring and square sizes come from drawable widths
 * read in findViews, which the constructor runs before any positioning. In trace mode the
 * selectors are hidden and touches only report onColourDone on lift.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

public class TintToneColourPicker extends LinearLayout implements View.OnTouchListener
{
	/**
	 * Index 0 is hue in degrees, 1 saturation and 2 lightness, each 0 to 1 as onTouch sets them;
	 * setColour(float[]) stores the caller's array and getColourHSL returns the live one.
	 */
	float[] colourHSL = { 0, 1, 1 };
	ImageView outerSelector, innerSelector;
	int selectorRadius = 0;
	/**
	 * Pixel widths of the ring and square drawables; -1 until findViews reads them.
	 */
	int outerRingSize = -1;
	int innerSquareSize = -1;
	boolean usesTrace = false;
	
	/**
	 * Decided on ACTION_DOWN, so later moves keep changing hue even after the finger leaves the
	 * ring band.
	 */
	boolean draggingOuterRing = false;

	private ColourChangedListener colourChangeListener;

	public TintToneColourPicker(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0, Color.RED);
	}

	public TintToneColourPicker(Context context, AttributeSet attributeSet, int defaultStyle, int defaultColour)
	{
		super(context, attributeSet, defaultStyle);

		colourHSL = AppGlobals.colorToHsl(defaultColour);

		LinearLayout.inflate(context, R.layout.tint_tone_colour_picker, this);

		findViews();
	}

	private void updateSelectorPositions()
	{
		// The square's background is the pure hue at full saturation and half lightness.
		float[] newColour =
		{
			colourHSL[0], 1f, 0.5f
		};
		if(findViewById(R.id.tint_tone_colour_picker_inner) != null)
		{
			findViewById(R.id.tint_tone_colour_picker_inner).setBackgroundColor(AppGlobals.hslArrayToColor(newColour));
		}
		if(usesTrace)
		{
			outerSelector.setVisibility(GONE);
			innerSelector.setVisibility(GONE);
		}
		else
		{
			outerSelector.setVisibility(VISIBLE);
			innerSelector.setVisibility(VISIBLE);

			if(outerSelector != null)
			{
				// Hue 0 sits at the top and angles run counter-clockwise: hue 90 gives 180
				// degrees, the left side; the radius is half the ring less 10 scaled pixels.
				float r = outerRingSize / 2 - (10 * MainActivity.uiScale);
				float rad = (float)Math.toRadians((360 - colourHSL[0]) - 90);
				float x = (float)(outerRingSize / 2 + Math.cos(rad) * r);
				float y = (float)(outerRingSize / 2 + Math.sin(rad) * r);
				float offset = (3 * MainActivity.uiScale) - (((selectorRadius / 2)));
				outerSelector.setX(x + offset);
				outerSelector.setY(y + offset);
			}
			if(innerSelector != null)
			{
				float cx = colourHSL[2];
				float cy = ((innerSquareSize / 2) - ((colourHSL[1] * innerSquareSize) / 2));
	
				// The selector moves over a square half innerSquareSize wide, centred in the ring:
				// lightness 0 and saturation 1 put it at that square's top-left corner.
				float offset = ((outerRingSize - (innerSquareSize / 2)) / 2f) + (3 * MainActivity.uiScale) - (((selectorRadius / 2)));
				innerSelector.setX((cx * innerSquareSize / 2) + offset);
				innerSelector.setY(cy + offset);
			}
		}
	}

	private void findViews()
	{
		if(findViewById(R.id.tint_tone_colour_picker_outer) != null)
		{
			findViewById(R.id.tint_tone_colour_picker_outer).setOnTouchListener(this);
		}
		if(findViewById(R.id.tint_tone_colour_picker_inner) != null)
		{
			findViewById(R.id.tint_tone_colour_picker_inner).setOnTouchListener(this);
		}

		// Only widths are read, and each is used for both dimensions.
		selectorRadius = (BitmapFactory.decodeResource(getResources(), R.drawable.selected_colour)).getWidth() / 2;
		outerRingSize = (BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_tint_tone)).getWidth();
		innerSquareSize = (BitmapFactory.decodeResource(getResources(), R.drawable.preceise_picker_overlay)).getWidth();

		if(findViewById(R.id.preceise_colour_picker_selector_outer) != null)
		{
			outerSelector = (ImageView)findViewById(R.id.preceise_colour_picker_selector_outer);
		}
		if(findViewById(R.id.preceise_colour_picker_selector_inner) != null)
		{
			innerSelector = (ImageView)findViewById(R.id.preceise_colour_picker_selector_inner);
		}
	}

	public float[] getColourHSL()
	{
		return colourHSL;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		AppGlobals.logDebug("Visible: "+((getVisibility()==GONE)?"GONE":"VISIBLE"));
		
		// Set when the touch changed the colour
		boolean handled = false;
		
		if(!usesTrace)
		{
			switch(v.getId())
			{
			case R.id.tint_tone_colour_picker_outer:
			{
				float xOut = Math.abs((((float)outerRingSize) / 2F) - event.getX());
				float yOut = Math.abs((((float)outerRingSize) / 2F) - event.getY());
				float distToCentreOut = (float)Math.sqrt((xOut * xOut) + (yOut * yOut));
	
				// Use the same drag method as on the outer ring of the full picker
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Only a press within 30 scaled pixels inside the ring's outer edge starts a
					// hue drag; a press elsewhere on this view returns false.
					if(distToCentreOut < (outerRingSize / 2) && distToCentreOut > ((outerRingSize / 2) - (30f * MainActivity.uiScale)))
					{
						draggingOuterRing = true;
					}
					else
					{
						draggingOuterRing = false;
					}
				}
				if(draggingOuterRing)
				{
					float deltaXOut = event.getX() - (((float)outerRingSize) / 2F);
					float deltaYOut = event.getY() - (((float)outerRingSize) / 2F);
					double rad = Math.atan2(deltaYOut, deltaXOut);
					// atan2 is 0 to the right and -90 straight up; adding 90, wrapping values at
					// or below 0, and taking 360 minus that gives hue 0 at the top and 270 to the
					// right, matching updateSelectorPositions.
					float hu = (float)Math.toDegrees(rad) + 180F - 90F;
					if(hu <= 0)
					{
						hu += 360F;
					}
					hu = 360F - hu;
					colourHSL[0] = hu;
					handled = true;
				}
				else
				{
					AppGlobals.logDebug("Tint Tone Picker event not handled -");
					return false;
				}
				break;
			}
			case R.id.tint_tone_colour_picker_inner:
			{
				// Clamp the touch to the inner square
				float clampedX = Math.min(innerSquareSize, Math.max(0, event.getX()));
				float clampedY = Math.min(innerSquareSize, Math.max(0, event.getY()));
				
				{
					// A touch at (size/4, 0) gives lightness 0.25 and saturation 1; the top edge
					// is full saturation.
					colourHSL[2] = (clampedX / (float)innerSquareSize);
					colourHSL[1] = ((float)innerSquareSize - clampedY) / (float)innerSquareSize;
	
					handled = true;
				}
				break;
			}
			}
		}
		if(usesTrace)
		{
			// Trace mode consumes every event until the lift, which reports onColourDone and
			// leaves trace mode; that event then returns false because handled stays false.
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				if(colourChangeListener != null)
				{
					colourChangeListener.onColourDone();
				}
				setUsesTrace(false);
			}
			else
			{
				return true;
			}
		}
		if(handled)
		{
			updateSelectorPositions();
			// Lift or cancel sends the committed colour and ends any ring drag; other events send
			// a preview.
			if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
			{
				if(colourChangeListener != null)
				{
					colourChangeListener.onColourChanged(colourHSL);
				}
				draggingOuterRing = false;
			}
			else
			{
				if(colourChangeListener != null)
				{
					colourChangeListener.onColourPreview(colourHSL);
				}
			}
			return true;
		}
		else
		{
			AppGlobals.logDebug("Tint Tone Picker event not handled");
			return false;
		}
	}

	public void setColour(int colour)
	{
		colourHSL = AppGlobals.colorToHsl(colour);
		updateSelectorPositions();
	}

	public void setColour(float[] hsl)
	{
		colourHSL = hsl;
		updateSelectorPositions();
	}

	public void setOnColourChangedListener(ColourChangedListener colourChangeListener)
	{
		this.colourChangeListener = colourChangeListener;
	}

	void setUsesTrace(boolean trace)
	{
		// Relies on findViews having set both selector fields.
		usesTrace = trace;
		findViewById(R.id.tint_tone_colour_picker_trace).setVisibility(usesTrace ? VISIBLE : GONE);
		outerSelector.setVisibility(usesTrace ? GONE : VISIBLE);
		innerSelector.setVisibility(usesTrace ? GONE : VISIBLE);
	}
}
