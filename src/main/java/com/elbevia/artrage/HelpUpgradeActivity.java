/*
 * Shows the upgrade help page, which the tab help screen opens when its intent asks for it.
 * setupLayout works like the other help pages: it picks the small or medium layout from the
 * shorter screen side in dp, pins the root to that side's pixel width and stores the class in the
 * static sizeClass. Because the class extends BaseActivity it must implement that class's abstract
 * drawing, gallery, layer and file callbacks. On this page these callbacks do nothing, only log,
 * or return an empty string or a 1x1 bitmap.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

import java.io.File;

public class HelpUpgradeActivity extends BaseActivity {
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
        // Based on the shorter side, so rotation does not change the class; for example 800x1280
        // px at density 1 is 800 dp, class 2.
        int dpWidth = (int) (minDimension / metrics.density);

        int sizeClassForPhone = 1;
        if (dpWidth > 600) {
            sizeClassForPhone = 2;
        }

        switch (sizeClassForPhone) {
            case 2:
                setContentView(R.layout.help_upgrade_medium);
                break;
            case 1:
            default:
                setContentView(R.layout.help_upgrade_small);
                break;
        }

        View trunk = findViewById(R.id.help_upgrade_layout);
        // Pins the root to the shorter side's pixel width; both upgrade layouts must contain
        // help_upgrade_layout.
        trunk.setLayoutParams(new LinearLayout.LayoutParams(minDimension, ViewGroup.LayoutParams.WRAP_CONTENT));

        sizeClass = sizeClassForPhone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout();
    }

    public void onClick(View v) {
    }

    // Implementing abstract methods
    @Override
    public void showProgress(final long max, long whatPosition, String filename) {
    };

    @Override
    public void showWarningIcon(long ICON_TYPE) {
    }

    @Override
    public void updateFullScreenAdapter(PreviewFile fullScreenAdapter) {
    }

    @Override
    void afterRenameFile(int filesListIndex, File renamedFile) {
    }

    @Override
    void updateGalleryAdapter() { }

    @Override
    void updateGalleryAdapter(int filesListIndex, boolean alreadySorted) {

    }

    @Override
    void updateGalleryAdapter(String savePath) {
    }

    @Override
    public void redrawLayers() {
    }

    @Override
    public void updateLayerPreview(long whichLayer) {
    }

    @Override
    public void updateLayerVisibility(long whichLayer) {
    }

    @Override
    public void updateLayerOpacity(long whichLayer) {
    }

    @Override
    public void updateSelectedLayer(long newLayerID) {
    }

    @Override
    public void onSamplingToolChanged() {
    }

    @Override
    public void showColourSampler(long thisIndex, long xPos, long yPos, long touchAdjustedx, long touchAdjustedy) {
    }

    @Override
    public void hideColourPreview() {
    }

    @Override
    public void changeColourUI(int[] rgbaArray, boolean fullyVisible) {

    }

    @Override
    public void doReassignBitmap() {

    }

    @Override
    public void showMemoryWarning() {

    }

    @Override
    public void showGeneralWarning() {

    }

    @Override
    public void showBusy(long ARG_STOP_OR_START) {
    }

    @Override
    public void notifyGettingBigPreviewTasksFinished() {
    }

    @Override
    public void updateBigPreview(int tileIndex) {
    }

    @Override
    void showToast(int resource_id) {
    };

    @Override
    void showToast(String message) {
    };

    @Override
    public void setCurrentSaveFile(String s_filepath) {
    }

    /**
     * Reports no current save file by returning an empty string.
     */
    @Override
    public String getCurrentSaveFile() {
        return "";
    }

    @Override
    public void notifyDataSetChangedFromBasic() {
    }

    /**
     * Logs the call and returns a new 1x1 ARGB bitmap, so callers get a non-null result without
     * any bitmap data being decoded.
     */
    @Override
    public Bitmap getBitmapForByteArray(byte[] bitmap, boolean flip) {
        AppGlobals.logDebug("getBitmapForByteArray should not happen in Help");
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Ignores the requested sizes and returns a 1x1 bitmap after logging.
     */
    @Override
    public Bitmap getBitmapForSize(long desiredWidth, long desiredHeight, long srcWidth, boolean topToBottom, boolean oldBitmapShouldRecycle) {
        AppGlobals.logDebug("getBitmapForSize should not happen in Help");
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Only logs the call; nothing is redrawn on this page.
     */
    @Override
    public void doInvalidate() {
        AppGlobals.logDebug("HelpUpgradeActivity: doInvalidate");
    }

    /**
     * Only logs; the rectangle arguments are not used.
     */
    @Override
    public void doInvalidateRect(int newX, int newY, int newWidth, int newHeight) {
        AppGlobals.logDebug("HelpUpgradeActivity: doInvalidateRect");
    }
}
