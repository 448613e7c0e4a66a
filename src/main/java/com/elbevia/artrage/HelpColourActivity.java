/*
 * Shows the colour help page as a standalone activity, the content of the Colour tab. setupLayout
 * chooses the small or medium layout from the shorter screen side in dp. It then pins the root
 * view's width to that side in pixels, draws a curved "metallic" label into a static bitmap that
 * later instances reuse, and records the chosen class in the static sizeClass field.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

public class HelpColourActivity extends Activity {
    /**
     * Stays -1 until setupLayout first runs; after that it is 1 or 2, matching the layout most
     * recently chosen.
     */
    public static int sizeClass = -1;

    /***
     * Metallic label bitmap; drawn once and reused by later instances of this activity
     */
    static Bitmap metallicBitmap;

    private void setupLayout() {
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        // The shorter side is used so the class does not change with rotation; for example
        // 1080x1920 px at density 3 gives 360 dp, class 1, in either orientation.
        int minDimension = metrics.widthPixels;
        if (metrics.heightPixels <  metrics.widthPixels) {
            minDimension = metrics.heightPixels;
        }
        int dpWidth = (int) (minDimension / metrics.density);

        int sizeClassForPhone = 1;
        // Only two classes exist here; 1600x2560 px at density 2 gives 800 dp on the shorter side,
        // which is over 600, so class 2.
        if (dpWidth > 600) {
            sizeClassForPhone = 2;
        }

        switch (sizeClassForPhone) {
            case 2:
                setContentView(R.layout.help_colour_medium);
                break;
            case 1:
            default:
                setContentView(R.layout.help_colour_small);
                break;
        }

        View trunk = findViewById(R.id.help_colour_layout);
        // Pins the root to the shorter side's pixel width at content height, so the page keeps the
        // same width in landscape as in portrait; both layouts must contain help_colour_layout.
        trunk.setLayoutParams(new LinearLayout.LayoutParams(minDimension, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView metallicImageView = (ImageView) findViewById(R.id.metallic_text_help);
        if (metallicImageView != null) {
            // Draw the label along an arc only once, then reuse it
            if (metallicBitmap == null) {
                // At a UI scale of 1.5 this gives 95 * 1.5 = 142.5, truncated to 142, so the oval
                // is 284 px across and the bitmap is 142x142 px.
                final int ovalWidth = (int) (95 * MainActivity.uiScale);
                final RectF oval = new RectF(0, 0, ovalWidth * 2, ovalWidth * 2);
                Path arcPath = new Path();
                float angle = 90;
                float startingAngle = -180;
                // The clockwise sweep from -180 to -90 degrees traces the upper-left quarter of
                // the oval, from its left edge to its top, which lies inside the square bitmap.
                arcPath.addArc(oval, startingAngle, angle);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(this.getResources().getColor(R.color.text_dark));
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
                paint.setTextAlign(Paint.Align.CENTER);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    paint.setTextScaleX(1.2f);
                }

                // Drawn only on the first pass; later instances reuse it even if the scale or the
                // text size has changed.
                metallicBitmap = Bitmap.createBitmap(ovalWidth, ovalWidth, Bitmap.Config.ARGB_8888);
                metallicBitmap.eraseColor(Color.TRANSPARENT);
                Canvas canvas = new Canvas(metallicBitmap);
                String metallicText = getResources().getString(R.string.metallic) + " 0%";
                // The text is centred on the arc, and the offset of 1.4 text heights moves it
                // toward the oval's centre so it stays inside the bitmap.
                canvas.drawTextOnPath(metallicText, arcPath, 0, getResources().getDimension(R.dimen.medium_textsize) * 1.4f, paint);
            }

            metallicImageView.setImageBitmap(metallicBitmap);
        }

        // Set last, once the layout and label are in place.
        sizeClass = sizeClassForPhone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout();
    }
}
