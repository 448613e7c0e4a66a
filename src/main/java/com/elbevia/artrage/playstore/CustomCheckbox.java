/*
 * Wraps an inflated checkbox and title label as one view, passing the selected state through to
 * the inner checkbox and keeping its selected and checked flags set together.
 */
package com.elbevia.artrage.playstore;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomCheckbox extends LinearLayout {

	Context context;
	CheckBox checkBox;
	TextView titleView;

	public CustomCheckbox(Context context) {
		this(context, null);
	}

	public CustomCheckbox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		inflate(context, R.layout.custom_checkbox, this);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		titleView = (TextView) findViewById(R.id.title);

		if (null != attrs) {
			TypedArray arr = getContext().obtainStyledAttributes(attrs,
					Styleables.CustomCheckbox, 0, 0);

			// The title comes from index 0 of the styleable array and gets a trailing colon, so
			// "Opacity" shows as "Opacity:".
			String title = arr.getString(0);
			if (title != null) titleView.setText(title + ":");
			arr.recycle();
		}
	}

	@Override
	public boolean isSelected() {
		// Reports the inner checkbox's selected flag, not this layout's own.
		return checkBox.isSelected();
	}

	@Override
	public void setSelected(boolean select) {
		checkBox.setSelected(select);
		checkBox.setChecked(select);
	}

	public void toggle() {
		boolean select = true;
		// Decides from the selected flag, so a selected box becomes unselected and unchecked.
		if(checkBox.isSelected()) select = false;
		checkBox.setSelected(select);
		checkBox.setChecked(select);
	}
}
