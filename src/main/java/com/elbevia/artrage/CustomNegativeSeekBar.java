/*
 * Reuses the labelled bar of CustomSeekBar but spans -100 to 100, by raising the inner bar's
 * maximum to 200 and shifting every shown or returned value by 100. The base constructor builds
 * the views and installs its own listeners first. This constructor then swaps in a change listener
 * and a tap-to-type dialog that both work on the shifted scale. Callers read and write signed
 * values through getProgress and setProgress, while the change listener passes the raw bar
 * position to the callback.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.elbevia.artrage.playstore.R;

public class CustomNegativeSeekBar extends CustomSeekBar {

    public CustomNegativeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomNegativeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs after the base constructor, which already clamped the XML progress to 0–100 and
        // labelled it unshifted; relabelling here shows a stored 50 as "-50%".
        if (seekBar != null) {
            seekBar.setMax(200);
            // Replaces the base listener, so this label and callback logic take over from the
            // unshifted versions.
            seekBar.setOnSeekBarChangeListener(seekListener2);
            if (percent != null)
                percent.setText((seekBar.getProgress() - 100) + "%");
        }

        if (percent != null)
            percent.setOnClickListener(textClickListener2);
    }

    public int getProgress() {
        // Bar position 130 is returned as 30, and position 0 as -100.
        return seekBar.getProgress() - 100;
    }

    public void setBarWidth(int width) {
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        seekBar.setLayoutParams(params);
    }

    public void setOnSeekBarChangeListener(CustomSeekBarListener listener) {
        progressCallback = listener;
    }

    public void setProgress(int i) {
        // Takes the signed value: -30 puts the bar at 70. Values outside -100..100 are left to the
        // SeekBar's own range limit of 0 to its maximum.
        seekBar.setProgress(i + 100);
    }

    SeekBar.OnSeekBarChangeListener seekListener2 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (percent != null) {
                percent.setText((progress - 100) + "%");
            }
            if (progressCallback != null)
                progressCallback.onProgressChanged(CustomNegativeSeekBar.this, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (progressCallback != null)
                progressCallback.onStartTrackingTouch(CustomNegativeSeekBar.this);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (progressCallback != null)
                progressCallback.onStopTrackingTouch(CustomNegativeSeekBar.this);
        }
    };

    OnClickListener textClickListener2 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title.getText());
            LayoutInflater inflater = LayoutInflater.from(context);
            View vv = inflater.inflate(R.layout.change_seekbar_text, new LinearLayout(context), false);
            builder.setView(vv);
            final EditText input = vv.findViewById(R.id.percentText);
            // Signed number input so that negative values can be typed.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Prefills the field with the shifted value the label shows.
            input.setText(seekBar.getProgress() - 100 + "");

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int progress;

                    try {
                        progress = Integer.parseInt(input.getText().toString());
                    }
                    catch (NumberFormatException ex) {
                        // Empty or unparseable text, such as a lone "-", keeps the current value.
                        progress = seekBar.getProgress() - 100;
                    }

                    // Converts back to the bar scale before clamping: typing 250 gives 350,
                    // clamped to 200 and shown as 100%; typing -150 gives -50, clamped to 0 and
                    // shown as -100%.
                    progress += 100;

                    progress = Math.max(0, Math.min(200, progress));

                    if (progress >= 0) {
                        seekBar.setProgress(progress);
                        if (progressCallback != null) {
                            // Reported as a user change followed by a stop, the same pair a
                            // finished drag produces; the position passed is on the 0–200 scale.
                            progressCallback.onProgressChanged(CustomNegativeSeekBar.this, progress, true);
                            progressCallback.onStopTrackingTouch(CustomNegativeSeekBar.this);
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
