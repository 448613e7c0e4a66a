/*
 * Combines a SeekBar, a title and a percent label, inflated from a layout, into one focusable row
 * with values from 0 to 100. XML attributes set the title, the start value, a transparent
 * background or a disabled bar. When enabled, changes update the label and are forwarded to a
 * single CustomSeekBarListener, and tapping the label opens a dialog where a number can be typed.
 * setProgress moves the bar, which reaches the listener through the SeekBar callback with fromUser
 * false. setProgressFromUser and the dialog call the listener directly with fromUser true and then
 * a stop, as a finished drag would.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CustomSeekBar extends LinearLayout {

    SeekBar seekBar;
    TextView title;
    TextView percent;

    Context context;

    /**
     * One listener slot; setting a new listener replaces the old one.
     */
    CustomSeekBarListener progressCallback;

    int cachedProgress = -1;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context) {
        this(context, null, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        LinearLayout.inflate(context, R.layout.custom_seek_bar, this);
        seekBar = findViewById(R.id.seekBar);
        title = findViewById(R.id.seekbar_title);
        percent = findViewById(R.id.percent);

        String titleString ;
        int progress = 0;
        boolean disableSeekBar = false;
        boolean clearBakground = false;

        if (attrs != null && seekBar != null) {
            // Indexes of Styleable.customSeekBarAttrs read here: 0 disables the bar, 1 clears the
            // background, 2 is the start progress, 3 is the title.
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.customSeekBarAttrs, 0, 0);
            titleString = a.getString(3);
            if (titleString != null)
                title.setText(titleString + ":");
            clearBakground = a.getBoolean(1, false);
            if (clearBakground) {
                LinearLayout layout = findViewById(R.id.seekbar_container);
                // Color 0 is fully transparent, and the selector background is skipped further
                // down, so the parent shows through.
                layout.setBackgroundColor(0);
            }

            progress = a.getInt(2, 0);

            disableSeekBar = a.getBoolean(0, false);
        }

        // A disabled bar gets neither the change listener nor the label's click listener, so it
        // reports no changes and opens no dialog.
        if (seekBar != null && !disableSeekBar)
            seekBar.setOnSeekBarChangeListener(seekListener);
        if (seekBar != null && disableSeekBar)
            seekBar.setEnabled(false);
        if (percent != null && !disableSeekBar)
            percent.setOnClickListener(textClickListener);

        // The XML start value is clamped: 150 becomes 100, and -5 becomes 0.
        progress = Math.max(0, Math.min(100, progress));

        // Copies this layout's tag onto the inner bar.
        seekBar.setTag(getTag());
        seekBar.setProgress(progress);
        // The label is set directly, since a disabled bar has no listener to update it.
        percent.setText(progress + "%");

        seekBar.postInvalidate();

        setFocusable(true);

        if (!clearBakground)
            setBackgroundResource(R.drawable.seekbar_selector_bkg);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public float getProgressFloat() {
        // Bar value 50 gives 0.5.
        return seekBar.getProgress() / 100f;
    }

    public void setBarWidth(int width) {
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        seekBar.setLayoutParams(params);
    }

    public void setOnSeekBarChangeListener(CustomSeekBarListener listener) {
        progressCallback = listener;
    }

    public void setProgress(int i) {
        seekBar.setProgress(i);
    }

    public void setProgressFloat(float f) {
        // Truncates, so 0.257 becomes 25.
        seekBar.setProgress((int)(f*100));
    }

    public void setProgressFromUser(int i) {
        // Clamped, then reported as a finished user change: 150 sets the bar to 100 and sends
        // onProgressChanged with 100 and true, then onStopTrackingTouch.
        i =  Math.max(0, Math.min(100, i));
        setProgress(i);
        if (progressCallback != null) {
            progressCallback.onProgressChanged(this, i, true);
            progressCallback.onStopTrackingTouch(this);
        }
    }

    /**
     * Overrides View.setTag without calling super, so the tag is stored on the percent label, and
     * this layout's own getTag does not return it.
     */
    public void setTag(Object tag) {
        percent.setTag(tag);
    }

    public void setTitle(int textId) {
        if (title != null)
            title.setText(textId);
    }

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, programmatic ones included, adds a Crashlytics log line with the
                // title and whether the user caused it.
                FirebaseCrashlytics.getInstance().log("CustomSeekBar - seekListener - onProgressChanged: [" + (title != null ? title.getText() : "") + "], fromUser: " + (fromUser ? "true" : "false"));
                percent.setText(progress + "%");
                if (progressCallback != null)
                    progressCallback.onProgressChanged(CustomSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (progressCallback != null)
                    progressCallback.onStartTrackingTouch(CustomSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressCallback != null)
                    progressCallback.onStopTrackingTouch(CustomSeekBar.this);
            }
    };

    OnClickListener textClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title.getText());
            LayoutInflater inflater = LayoutInflater.from(context);
            View vv = inflater.inflate(R.layout.change_seekbar_text, new LinearLayout(context), false);
            builder.setView(vv);
            final EditText input = vv.findViewById(R.id.percentText);
            // Prefills the field with the current value.
            input.setText(seekBar.getProgress() + "");

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int progress;

                    try {
                        progress = Integer.parseInt(input.getText().toString());
                    }
                    catch (NumberFormatException ex) {
                        // Empty or non-numeric text keeps the current value.
                        progress = seekBar.getProgress();
                    }

                    // Typed values outside 0–100 are clamped, so 250 sets 100 and -7 sets 0.
                    progress = Math.max(0, Math.min(100, progress));

                    if (progress >= 0) {
                        seekBar.setProgress(progress);
                        if (progressCallback != null) {
                            // Same pair of calls a finished drag produces, so listeners that act
                            // on stop also see typed values.
                            progressCallback.onProgressChanged(CustomSeekBar.this, progress, true);
                            progressCallback.onStopTrackingTouch(CustomSeekBar.this);
                        }
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            if (context != null) {
                // The dialog is not shown while the hosting activity is closing.
                if (context instanceof MainActivity && ((MainActivity)context).isFinishing())
                    return;

                if (context instanceof NewPaintingActivity && ((NewPaintingActivity)context).isFinishing())
                    return;
            }

            dialog.show();

            input.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                        // Enter submits by clicking the positive button, so typed values go
                        // through the same parsing and clamping.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        return true;
                    }
                    return false;
                }
            });

            // Keeps the soft keyboard up so the number can be typed at once.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    };
}
