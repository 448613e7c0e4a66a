package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements
        View.OnClickListener, View.OnTouchListener, MainViewListener {
    static SwatchAdapter swatchAdapter;
    private Timer busyTimerDelayed;
    protected ImageView canvasImage;
    ImageView canvasShadow;
    LinearLayout colourPopUp;
    private ImageView colourSamplePreview;
    protected FrameLayout fullLayout;
    LayersManager layersManager;
    protected ActivityCallback mActivityCallback;
    private FrameLayout popup_container;
    protected ReferenceAdapter refsAdapter;
    protected LinearLayout refsCanvasContainer;
    private ListView refsList;
    private Bitmap samplingAlphaMask;
    private Bitmap samplingBackground;
    SettingsManager settingsManager;
    protected ToolPod toolPod;
    Paint xferPaint;
    protected Handler handler = new Handler();
    int sampleIconWidth = 0, sampleIconHeight = 0;
    private boolean currentlyShowingWarning = false;
    private boolean cancelBusyTimer;

    public void setRefsListHeight() {
        if (refsAdapter != null && refsList != null) {
            // measure every row to size the list to its full content height
            int dividerHeight = refsList.getDividerHeight();
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                    refsList.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View view = null;
            for (int i = 0; i < refsAdapter.getCount(); i++) {
                // The previous row is passed back as the convert view, so the adapter may reuse
                // one view to measure every row.
                view = refsAdapter.getView(i, view, refsList);

                if (i == 0)
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = refsList.getLayoutParams();
            // Dividers sit only between rows, so there is one fewer than the rows; three rows of
            // 40 px with a 2 px divider give 124.
            params.height = totalHeight + dividerHeight * (refsList.getCount() - 1);
            refsList.setLayoutParams(params);
        }
    }

    void setSamplePreview(final int colour, int absoluteX, int absoluteY, final int mode, boolean force, boolean local) {
        // The preview only appears over an opaque active layer unless force is set.
        if (layersManager.isActiveLayerOpaque() || force) {
            PointF localPoint = new PointF(absoluteX, absoluteY);
            // Absolute coordinates are converted to this view's space; callers passing local
            // coordinates skip that.
            if (!local)
                localPoint = getLocalCoords(localPoint.x, localPoint.y);
            final int x = (int) localPoint.x;
            final int y = (int) localPoint.y;
            post(new Runnable() {
                @Override
                public void run() {
                    // Modes 1 and 3 close the preview instead of drawing it.
                    if (mode == 1 || mode == 3) {
                        hideColourPreview();
                        changeColour(true, true);
                        return;
                    }

                    // Zero means the icon size has not been read yet; it is taken once from the
                    // mask and kept.
                    if (sampleIconWidth == 0 || sampleIconHeight == 0) {
                        sampleIconWidth = samplingAlphaMask.getWidth();
                        sampleIconHeight = samplingAlphaMask.getHeight();
                    }

                    // Centres the icon on x and lifts it above the point by its height plus 10
                    // scaled units; a 40 px icon at x = 200 starts at 180.
                    colourSamplePreview.setX(x - sampleIconWidth / 2);
                    colourSamplePreview.setY(y - (sampleIconHeight + (MainActivity.uiScale * 10)));

                    // preview is a composite
                    Bitmap composite = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                    Bitmap previewColour = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                    previewColour.eraseColor(colour);
                    Canvas canvas = new Canvas(composite);
                    canvas.drawBitmap(previewColour, 0f, 0f, null);
                    // Order matters: the colour fill is drawn first, the mask is combined with it
                    // through xferPaint's settings, and the background drawn last sits on top of
                    // both.
                    canvas.drawBitmap(samplingAlphaMask, 0f, 0f, xferPaint);
                    canvas.drawBitmap(samplingBackground, 0f, 0f, null);
                    colourSamplePreview.setImageBitmap(composite);
                }
            });
        }
    }

    void setSwatchSelectionMode(boolean mode, boolean reset) {
        if (swatchAdapter != null) {
            // A reset clears every selected swatch before the mode changes.
            if (reset)
                swatchAdapter.selectedSwatches = new ArrayList<>();
            swatchAdapter.selectionMode = mode;
            colourPopUp.findViewById(R.id.swatch_buttons).setVisibility(mode ? View.GONE : View.VISIBLE);
            colourPopUp.findViewById(R.id.swatch_selection_mode).setVisibility(mode ? View.VISIBLE : View.GONE);
            // The OK button is always disabled here, whatever the mode.
            colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);
            swatchAdapter.notifyDataSetChanged();
        }
    }

    // set tool size and update display
    protected void setToolSize(int newSize, boolean updateSlider, boolean animateButton) {
        // these two tools show no size value
        if (AppGlobals.firstToolId == 4921 || AppGlobals.firstToolId == 4909) {
            ((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("...");
            fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.GONE);
        } else {
            ((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText(newSize + "");
            fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.VISIBLE);
        }

        settingsManager.setSizeProgress(newSize);

        // The slider is only touched on small screens and only when its value differs.
        if (updateSlider && MainActivity.smallScreen && ((CustomSeekBar) toolPod.findViewById(R.id.tool_size_slider)).getProgress() != newSize)
            ((CustomSeekBar) toolPod.findViewById(R.id.tool_size_slider)).setProgress(newSize);
    }

    public void setToolSizeTextSize() {
        int useHeight = getDisplaySize().y;

        // When an eighth of the screen height is below 42 scaled units, the weight grows to match;
        // uiScale 2 and height 560 give 70 < 84 and a weight of 1.2.
        if (useHeight / 8 < 42 * MainActivity.uiScale)
            fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, (MainActivity.uiScale * 42f / (useHeight / 8f))));
        else
            fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    protected void setTopBarPosition(boolean gapAndReset) {
        RelativeLayout.LayoutParams params;
        params = (LayoutParams) fullLayout.findViewById(R.id.top_pods).getLayoutParams();
        if (gapAndReset) {
            // Fresh params drop any alignment rule added by an earlier call.
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With defaultEnabled the bar sits at the top, and the bottom padding below is then zero.
        params.addRule(AppGlobals.defaultEnabled ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullLayout.findViewById(R.id.top_pods).setLayoutParams(params);

        fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, AppGlobals.defaultEnabled ? 0 : (int) getResources().getDimension(R.dimen.pods_button_width));
        toolPod.setPaddingTop(AppGlobals.defaultEnabled ? (int) getResources().getDimension(R.dimen.pods_button_width) : 0);

        popup_container.setPadding(0, AppGlobals.defaultEnabled ? (int) getResources().getDimension(R.dimen.popup_margin) : 0, 0, 0);

        // Open popups are closed because their position depends on the bar placement.
        closePopUp(true, false);
    }

    public void showBusy(long mode) {
        final long modeStore = mode;
        post(new Runnable() {
            @Override
            public void run() {
                // Mode 0 shows the loading icon and mode 2 hides it; any other value does nothing.
                if (modeStore == 0)
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
                if (modeStore == 2)
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
            }
        });
    }

    void showBusyDelayed(int delay) {
        cancelBusyTimer = false;
        // The handler belongs to the calling thread, so showBusy runs there rather than on the
        // Timer thread.
        final Handler uiHandler = new Handler();
        busyTimerDelayed = new Timer();
        TimerTask doChecksAsyncTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read only when the delay ends, so setting cancelBusyTimer
                        // before then stops the indicator from appearing.
                        if (!cancelBusyTimer) {
                            AppGlobals.logMessage("show busy from timer");
                            showBusy(0);
                        }
                    }
                });
            }
        };
        busyTimerDelayed.schedule(doChecksAsyncTask, delay);
    }

    public void showCanvas(boolean m) {
        if (canvasImage != null)
            canvasImage.setVisibility(m ? View.VISIBLE : View.GONE);
        if (canvasShadow != null)
            canvasShadow.setVisibility(m ? View.VISIBLE : View.GONE);
        if (refsCanvasContainer != null)
            refsCanvasContainer.setVisibility(m ? View.VISIBLE : View.GONE);
    }

    public void showColourSampler(long r, long g, long b, long x, long y) {
        // Mode 2 positions and draws the preview.
        setSamplePreview(Color.rgb((int) r, (int) g, (int) b), (int) x, (int) y, 2, false, false);
    }

    public void showGeneralWarning() {
        try {
            // The flag allows at most one message per five seconds; it is cleared through the
            // handler after the delay.
            if (!currentlyShowingWarning) {
                currentlyShowingWarning = true;
                if (mActivityCallback != null)
                    mActivityCallback.showMessage("We are sorry about that, the app probably needs a reset. Please save your work and restart.");
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentlyShowingWarning = false;
                            }
                        });
                    }
                }, 5000);
            }
        } catch (Error e) {
            // don't fail during showing warning
        }
    }
}
