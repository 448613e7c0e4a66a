/*
 * Shows the files help page as a standalone activity, the content of the Files tab. setupLayout
 * picks the small or medium layout from the shorter screen side in dp and pins the root to that
 * side's pixel width. It stores the class in the static sizeClass, then uses that class to set the
 * orientation of the scripting section when the layout has one.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

public class HelpFilesActivity extends Activity {
    /**
     * Stays -1 until setupLayout runs, then holds 1 or 2.
     */
    public static int sizeClass = -1;

    private void setupLayout() {
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        int minDimension = metrics.widthPixels;
        if (metrics.heightPixels <  metrics.widthPixels) {
            minDimension = metrics.heightPixels;
        }
        int dpWidth = (int) (minDimension / metrics.density);

        // Above 600 dp on the shorter side gives class 2; for example 720x1280 px at density 2 is
        // 360 dp, class 1.
        int sizeClassForPhone = 1;
        if (dpWidth > 600) {
            sizeClassForPhone = 2;
        }

        switch (sizeClassForPhone) {
            case 2:
                setContentView(R.layout.help_files_medium);
                break;
            case 1:
            default:
                setContentView(R.layout.help_files_small);
                break;
        }

        View trunk = findViewById(R.id.help_files_layout);
        // The root is as wide as the shorter side in pixels, so its width is the same in both
        // orientations.
        trunk.setLayoutParams(new LinearLayout.LayoutParams(minDimension, ViewGroup.LayoutParams.WRAP_CONTENT));

        sizeClass = sizeClassForPhone;

        // Stack the scripting section vertically on small screens
        if (findViewById(R.id.help_scripting_layout_change) != null) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.help_scripting_layout_change);
            // Class 1 stacks the section vertically and class 2 places it side by side, which is
            // why sizeClass must be set above before this runs.
            linearLayout.setOrientation((sizeClass == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout();
    }

    public void onClick(View v) {
    }
}
