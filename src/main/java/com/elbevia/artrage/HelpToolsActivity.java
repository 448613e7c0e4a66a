/*
 * Shows the tools help page as a standalone activity, the content of the Tools tab. It picks the
 * small or medium layout from the shorter screen side in dp, pins the root to that side's pixel
 * width and records the class in the static sizeClass.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

public class HelpToolsActivity extends Activity {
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
        // The cast truncates, so 601.9 dp becomes 601 and still counts as above 600.
        int dpWidth = (int) (minDimension / metrics.density);

        int sizeClassForPhone = 1;
        if (dpWidth > 600) {
            sizeClassForPhone = 2;
        }

        switch (sizeClassForPhone) {
            case 2:
                setContentView(R.layout.help_tools_medium);
                break;
            case 1:
            default:
                setContentView(R.layout.help_tools_small);
                break;
        }

        View trunk = findViewById(R.id.help_tools_layout);
        // Both layouts must contain help_tools_layout for this width to be set.
        trunk.setLayoutParams(new LinearLayout.LayoutParams(minDimension, ViewGroup.LayoutParams.WRAP_CONTENT));

        sizeClass = sizeClassForPhone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout();
    }
}
