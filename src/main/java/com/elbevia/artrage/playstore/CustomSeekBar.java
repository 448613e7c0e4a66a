package com.elbevia.artrage.playstore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class CustomSeekBar extends LinearLayout {

	Context context;

	SeekBar.OnSeekBarChangeListener externalChangeListener;
	/**
	 * The bar always uses barChangeListener. setOnSeekBarChangeListener only stores
	 * externalChangeListener.
	 */
	SeekBar.OnSeekBarChangeListener barChangeListener = new SeekListener2(this);
	View.OnClickListener labelClickListener = new ClickListener(this);
	SeekBar seekBar;
	TextView titleView;
	TextView percentView;

	public CustomSeekBar(Context context) {
		this(context, null);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		int progress = 0;
		boolean percentEditDisabled = false;

		inflate(context, R.layout.custom_seek_bar, this);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		titleView = (TextView) findViewById(R.id.title);
		percentView = (TextView) findViewById(R.id.percent);

		// Attribute indices: 0 title, 1 progress, 2 bar width, 3 transparent background, 4 percent
		// editing disabled.
		if (null != attrs && seekBar!=null) {
			TypedArray arr = getContext().obtainStyledAttributes(attrs,
					Styleables.CustomSeekBar, 0, 0);

			// Set up the title.
			String title = arr.getString(0);
			if (title != null) {
				titleView.setText(title + ":");
			}

			// Define the bar's width.
			float fixedDimension = arr.getDimension(2, -1);
			// -1 means the width attribute is absent. 0 means fill the remaining space by weight.
			// Any other value is a pixel width.
			if(fixedDimension != -1) {
				if(fixedDimension==0) {
					// If left at 0 dp, set size to be float weighted distribution.
					// Means the bar expands to fill all remaining space in parent.
					LayoutParams params = new LayoutParams
							(0, (int)getResources().getDimension(R.dimen.ui_element_height), 1f);
					// The same params object is set on both containers.
					View surroundingLayout = findViewById(R.id.seekbar_container);
					surroundingLayout.setLayoutParams(params);
					surroundingLayout = findViewById(R.id.seekbar_sub_container);
					surroundingLayout.setLayoutParams(params);
					// But make this one match parent.
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					seekBar.setLayoutParams(params);
				}
				else {
					LayoutParams params = new LayoutParams((int)fixedDimension, LayoutParams.WRAP_CONTENT);
					seekBar.setLayoutParams(params);
				}
			}

			// See if the background should be transparent.
			if(Boolean.valueOf(arr.getBoolean(3, false))) {
				// Hack, find the root layout by id!
				LinearLayout rootLayout = (LinearLayout) findViewById(R.id.seekbar_container);
				rootLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			// Progress is a number from 0-100, and sets the progress bar state.
			progress = arr.getInt(1, 0);

			// Set the disabled-ness.
			percentEditDisabled = arr.getBoolean(4, false);
		}

		// Set up the listener, unless it's non-functional.
		if(seekBar!=null && !percentEditDisabled)
			seekBar.setOnSeekBarChangeListener(barChangeListener);
		// Set up the disabled state, if applicable.
		if(seekBar!=null && percentEditDisabled)
			seekBar.setEnabled(false);

		// Set up the click event for the value, to let the user edit the field.
		if(percentView!=null && !percentEditDisabled)
			percentView.setOnClickListener(labelClickListener);

		// Initialize the progress bar.
		progress = Math.max(0, Math.min(100, progress));
		// Listeners receiving the SeekBar see the same tag and id as this layout.
		seekBar.setTag(getTag());
		seekBar.setId(getId());
		seekBar.setProgress(progress);
		percentView.setText(progress + "%");

		// Draw.
		seekBar.postInvalidate();
	}

	//SETTERS
	public void setTitle(int resID) {
		titleView.setText(resID);
	}
	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}
	public void setProgressFloat(float progress) {
		// Maps 0-1 to 0-100 with truncation, so 0.555 becomes 55.
		seekBar.setProgress((int) (100f * progress));
	}
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
		externalChangeListener = changeListener;
	}
	public void setBarWidth(int widthPx) {
		LayoutParams params = new LayoutParams(widthPx, LayoutParams.WRAP_CONTENT);
		seekBar.setLayoutParams(params);
	}

	//GETTERS
	public int getProgress() {
		return seekBar.getProgress();
	}
	public float getProgressFloat() {
		// Inverse of setProgressFloat: 55 gives 0.55.
		return seekBar.getProgress() / 100f;
	}
}
