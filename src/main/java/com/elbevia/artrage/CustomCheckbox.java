/*
 * Wraps a CheckBox and a title label, inflated from a layout, into one focusable row with a
 * selector background. Its checked state is driven through the box's selected flag, and toggle and
 * setSelected always set the checked flag to match.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

public class CustomCheckbox  extends LinearLayout {

    CheckBox checkBox;
    TextView title;
    Context context;

    public CustomCheckbox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCheckbox(Context context) {
        this(context, null, 0);
    }

    public CustomCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        LinearLayout.inflate(context, R.layout.custom_checkbox, this);
        checkBox = findViewById(R.id.checkBox);
        title = findViewById(R.id.title);

        if (attrs != null) {
            // Only views built from XML get here: index 0 of Styleable.customCheckboxAttrs is read
            // as the title, and a colon is appended, so "Grid" shows as "Grid:".
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.customCheckboxAttrs, 0, 0);
            String text = a.getString(0);
            if (text != null)
                title.setText(text + ":");
            a.recycle();
        }

        findViewById(R.id.checkbox_container);

        setFocusable(true);
        setBackgroundResource(R.drawable.seekbar_selector_bkg);

    }

    public void toggle() {
        // The new state comes from isSelected, not isChecked, so a box that was checked directly
        // without being selected still toggles from its selected flag.
        boolean b = !checkBox.isSelected();
        checkBox.setSelected(b);
        checkBox.setChecked(b);
    }

    /**
     * Overrides View.isSelected to report the inner box rather than this layout.
     */
    public boolean isSelected() {
        return checkBox.isSelected();
    }

    public void setSelected(boolean b) {
        checkBox.setSelected(b);
        checkBox.setChecked(b);
    }

    public void setTitle(int textId) {
        if (title != null)
            title.setText(textId);
    }
}
