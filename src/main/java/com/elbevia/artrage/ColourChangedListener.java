package com.elbevia.artrage;

/**
 * Told by the colour pickers (TintToneColourPicker, PreciseColourPicker) when their colour
 * changes. Colours are HSL arrays: hue in degrees, then saturation and lightness from 0 to 1.
 */
public interface ColourChangedListener {

	/** The colour is changing during a drag; only a preview. */
	void onColourPreview(float[] newColour);

	/** The drag ended on this colour. */
	void onColourChanged(float[] newColour);

	/** A touch in trace mode ended: tracing colour use is over. */
	void onColourDone();
}
