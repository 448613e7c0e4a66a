package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Main drawing screen: routes pop-up, tool, preset-icon and seek-bar input to the ImageEngine
 * callback and keeps the on-screen lists in step with it.
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, CustomSeekBarListener {

    /**
     * Static, so reference images added here are shared by every MainView instance; new entries
     * are appended, so order is load order.
     */
    protected static List<RefData> refsCollection = new ArrayList<>();

    static SwatchAdapter swatchAdapter;

    static boolean waitingForGesture = false;

    SettingsManager settingsManager;
    protected RefsCanvas refsCanvas;
    PresetManager presetManager;
    PresetsListAdapter presetAdapter;
    LayersManager layersManager;
    TracingManager tracingManager;

    protected FrameLayout fullLayout;
    protected ImageEngine mActivityCallback;

    protected boolean isUIVisible = true;
    private ListView refsList;
    GridView swatchGrid;
    protected ToolPod toolPod;

    int eraserSelected = -1;
    int currentTask = -1;

    public int currentAction = 0;

    protected Timer refreshTimer;
    Timer startWaitForGestureTimer;
    Timer startWaitForToolChangeTimer;

    public Context mContext;
    boolean waitingForToolChange;

    /**
     * Ignored while the UI is hidden, an action is in progress or a task is pending. Cases that
     * return leave the pop-up open; only the import and photo cases break out to close it.
     */
    public void onPopUpSettingsClick(View view) {
        if (!isUIVisible || currentAction != 0 || currentTask != -1) {
            return;
        }
        switch (view.getId()) {
            case R.id.reset_settings_button:
                mActivityCallback.resetSettings(1);
                updateSettingsPopUp();

                return;
            case R.id.traceImage:
            case R.id.trace_popup_new:
                showNewRefTraceChoice(view);
                return;
            case R.id.new_import_image:
                ((MainActivity) getContext()).onLoadImage(view);
                break;
            case R.id.new_take_photo:
                mActivityCallback.takePhoto(view);
                break;
            case R.id.layer_visible:
                if (view.getTag() == null || layersManager.layers.size() <= 0) {
                    return;
                }
                // A tag that is not a number falls back to index 0 instead of aborting.
                int index = 0;
                try {
                    index = Integer.parseInt(view.getTag().toString());
                } catch (NumberFormatException ignored) {
                }
                // Flips the engine's current state: any value other than exactly 1.0 counts as
                // hidden, so the layer becomes visible.
                boolean newState = mActivityCallback.getIndexedFloat(2, (long) index) != 1.0f;
                // The list runs opposite to the engine index, e.g. with 5 layers, tag 0 maps to
                // list position 4.
                final int layerToReload = layersManager.layers.size() - index - 1;

                // Drops tags that fall outside the current list, such as a stale row after layers
                // were removed.
                if (layerToReload < 0 || layerToReload >= layersManager.layers.size()) {
                    return;
                }
                layersManager.layers.get(layerToReload).setVisible(newState ? 1f : 0f);
                ((ImageButton) view).setImageResource(newState ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
                // Set before the engine call so the change is treated as a reload.
                layersManager.reloading = true;
                mActivityCallback.setIndexedFloat(3001000291L, newState ? 1.0f : 0.0f, index);
                return;
            case R.id.new_layer_button:
                layersManager.performLayerAction(12, layersManager.getSelectedLayer());
                return;
            case R.id.trace_visible:
                mActivityCallback.setFloatValue(3001000168L, 0.0f);
                ((ImageView) tracingManager.traceLayout.findViewById(R.id.trace_visible)).setImageResource(!mActivityCallback.getBoolValue(1, true) ? R.drawable.ic_visible_off : R.drawable.ic_visible_on);
                return;
            case R.id.new_swatch_button:
                long[] colour = mActivityCallback.getColour(1);
                // Color.rgb always gives an opaque colour, so only the first three components are
                // kept.
                int floatARGB = Color.rgb((int) colour[0], (int) colour[1], (int) colour[2]);

                ((MainActivity) getContext()).addGlobalSwatch(floatARGB);
                swatchAdapter.addSwatch(floatARGB);
                swatchAdapter.notifyDataSetChanged();
                // getCount() is one past the last index, which scrolls to the end, where addSwatch
                // put the new entry.
                swatchGrid.smoothScrollToPosition(swatchAdapter.getCount());
                return;
            case R.id.new_preset_button:
                showNewPresetPopUp(null, true);
                return;
            case R.id.preset_selection_cancel:
                setPresetSeletionMode(false, true);
                return;
            case R.id.preset_selection_ok:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.delete_multiple_presets);
                builder.setMessage(getResources().getString(R.string.delete_multiple_presets_confirmation));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With nothing selected, OK only dismisses the dialog and selection mode
                        // stays on.
                        if (presetAdapter.selectedPositions.size() > 0) {
                            presetManager.hideSelectedPresets();
                            setPresetSeletionMode(false, true);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);

                AlertDialog dialog = builder.create();
                // The dialog is shown only while the activity is not closing; otherwise it is
                // built but never shown.
                if (mActivityCallback != null && !mActivityCallback.isClosing()) {
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);
                } else {
                    dialog.setCanceledOnTouchOutside(true);
                }
                return;
            case R.id.swatch_selection_cancel:
                setSwatchSelectionMode(false, true);
                return;

            case R.id.swatch_selection_ok:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
                builder2.setTitle(R.string.delete_swatch);
                builder2.setMessage(getResources().getString(R.string.delete_multiple_swatches_confirmation));
                builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (swatchAdapter.selectedSwatches.size() > 0) {
                            swatchAdapter.deleteSelectedSwatches();
                            setSwatchSelectionMode(false, true);
                        }
                    }
                });
                builder2.setNegativeButton(R.string.cancel, null);

                AlertDialog dialog2 = builder2.create();
                if (mActivityCallback != null && !mActivityCallback.isClosing()) {
                    dialog2.show();
                    dialog2.setCanceledOnTouchOutside(true);
                } else {
                    dialog2.setCanceledOnTouchOutside(true);
                }
                return;
            case R.id.blendmode_button:
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.blend_title);
                builder.setItems(getResources().getStringArray(R.array.blendmodes),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivityCallback.setIntValue(3000000071L, which);
                                ((TextView) settingsManager.settingsView.findViewById(R.id.blendmode_text)).setText(getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[(int) mActivityCallback.getIntValue(3000000071L)]);
                            }
                        });

                builder.setNegativeButton(R.string.cancel, null);

                if (mActivityCallback != null && !mActivityCallback.isClosing()) {
                    builder.show();
                }
                return;

            case R.id.new_ref_button:
                // The shared chooser is reached from the trace cases without this tag; "ref" marks
                // the request as coming from the ref button.
                view.setTag("ref");
                showNewRefTraceChoice(view); // Show popup menu to select Trace or Ref
                return;
            case R.id.ref_visible:
                try {
                    if (view.getTag() != null) {
                        // A non-numeric tag is ignored and visibility stays unchanged.
                        toogleRefVisibility(Integer.parseInt(view.getTag().toString()));
                    }
                } catch (NumberFormatException ignored) {

                }

                return;
            default:
                return;
        }
        closePopUp(true, false);
    }

    public void onPresetIconClick(View view) {
        if (view != null) {
            FirebaseCrashlytics.getInstance().log("MainView onPresetIconClick id: " + getResources().getResourceName(view.getId()));
        }
        int id = view.getId();

        if (id == R.id.use_sample) {
            View bitmapView = fullLayout.findViewById(R.id.canvasImageContainer);

            // Snapshot of the canvas container at its current size; the icon is cut from this
            // copy, not from the live view.
            Bitmap bitmap = Bitmap.createBitmap(bitmapView.getWidth(), bitmapView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            bitmapView.draw(canvas);

            Point screenSize = getDisplaySize();

            AppGlobals.logDebug("size  : " + screenSize.x + "/" + screenSize.y);
            AppGlobals.logDebug("bitmap: " + bitmap.getWidth() + "/" + bitmap.getHeight());
            AppGlobals.logDebug("layout: " + fullLayout.findViewById(R.id.newPresetIconLayout).getWidth() + "/" + fullLayout.findViewById(R.id.newPresetIconLayout).getHeight());

            int maxX = screenSize.x;
            int maxY = screenSize.y;

            // Icon is a square of 60 UI units, e.g. uiScale 2 gives 120 px, with a 40 px crop
            // inset.
            float uiSize = 60 * MainActivity.uiScale;

            int imageSize = (int) (uiSize);

            Bitmap presetIconImage = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

            int x = (int) fullLayout.findViewById(R.id.newPresetIconLayout).getX();
            int y = (int) fullLayout.findViewById(R.id.newPresetIconLayout).getY();

            AppGlobals.logDebug("get x/y: " + x + "/" + y);

            // Clamps the origin so the square stays within the display size, e.g. x 1050 on a 1080
            // wide display with a 120 px icon becomes 960.
            x = Math.max(0, Math.min(maxX - presetIconImage.getWidth(), x));
            y = Math.max(0, Math.min(maxY - presetIconImage.getHeight(), y));

            fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(View.INVISIBLE);
            int paddingToCrop = (int) (20 * MainActivity.uiScale);
            // Copies the square that starts paddingToCrop inside the icon layout's position; the
            // inner loop reuses the width because the icon is square.
            for (int x2 = (x +
                    paddingToCrop); x2 < (x + paddingToCrop) + presetIconImage.getWidth(); x2++) {
                for (int y2 = (y + paddingToCrop); y2 < (y + paddingToCrop) + presetIconImage.getWidth(); y2++) {
                    presetIconImage.setPixel(x2 - x - paddingToCrop, y2 - y - paddingToCrop, bitmap.getPixel(x2, y2));
                }
            }

            showNewPresetPopUp(presetIconImage, false);
        } else if (id == R.id.cancel_sampling) {
            showNewPresetPopUp(null, false);
        }
        // Both branches, and any other id, end by showing the pods again.
        fullLayout.findViewById(R.id.podsLayout).setVisibility(View.VISIBLE);
        fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(CustomSeekBar seekBar, int newProgress, boolean fromUser) {

        // Only the metallic bar is applied while dragging; trace opacity is applied only on
        // release.
        if (seekBar.getId() == R.id.metallic_bar_np) {
            mActivityCallback.setFloatValue(3001000325L, seekBar.getProgress() / 100f);
        }
    }


    public void onRefPhotoLoaded(Bitmap refPhoto) {

        Point displaySize = getDisplaySize();
        // Integer division caps the longest side at half the display width, e.g. 1080 gives 540,
        // so a 2000x1000 photo becomes 540x270.
        double maxSize = displaySize.x / 2;
        Bitmap newBitmap = refPhoto;

        if (refPhoto.getWidth() > maxSize || refPhoto.getHeight() > maxSize) {
            AppGlobals.logMessage(refPhoto.getWidth() + "/" + refPhoto.getHeight());

            if (refPhoto.getWidth() > refPhoto.getHeight()) {
                double ratio = (double) maxSize / (double) refPhoto.getWidth();
                // Scaling uses no filtering, so downsized references are nearest-neighbour
                // sampled.
                newBitmap = Bitmap.createScaledBitmap(refPhoto, (int) maxSize, (int) (refPhoto.getHeight() * ratio), false);
            } else {
                double ratio = maxSize / (double) refPhoto.getHeight();
                newBitmap = Bitmap.createScaledBitmap(refPhoto, (int) (refPhoto.getWidth() * ratio), (int) maxSize, false);
            }
        }

        // Nothing is added to the collection or canvas unless the engine accepts the image.
        if (mActivityCallback.addRefImage(newBitmap)) {
            float[] newRefPos = getNewRefPos(newBitmap.getWidth(), newBitmap.getHeight());

            float newRefScale = newRefPos[0] / newBitmap.getWidth();
            // Initial scale never drops below 0.4, even when the suggested width would call for
            // less.
            newRefScale = (float) Math.max(0.4, newRefScale);

            // The ref index is the canvas count before addRef, so the first ref gets 0.
            RefData ref = new RefData(newBitmap, 1f, (int) newRefPos[3], (int) newRefPos[4], newRefScale, newRefPos[2], refsCanvas.getRefCount());

            refsCollection.add(refsCollection.size(), ref);

            refsCanvas.addRef(ref);
            refsCanvas.invalidate();

            if (refsList != null) {
                refsList.invalidate();
            }

            updateRefsPopUp();
        }
    }

    public void onSamplingToolChanged() {
        // Both timers are expected to exist whenever waitingForToolChange is true; the flags are
        // cleared together so no wait remains half-open.
        if (waitingForToolChange) {
            startWaitForToolChangeTimer.cancel();
            startWaitForGestureTimer.cancel();
            waitingForGesture = false;
            waitingForToolChange = false;
        }
    }

    @Override
    public void onStartTrackingTouch(CustomSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(CustomSeekBar seekBar) {

        // A release on a hidden UI is dropped and the value is not applied.
        if (!isUIVisible) {
            return;
        }
        switch (seekBar.getId()) {
            case R.id.metallic_bar_np:
                // Progress is divided by 100, e.g. 75 becomes 0.75.
                mActivityCallback.setFloatValue(3001000325L, seekBar.getProgress() / 100f);
                break;
            case R.id.traceOpacity_bar:
                mActivityCallback.setFloatValue(3001000334L, seekBar.getProgress() / 100f);
                break;
        }
    }

    public void onToolSelect(View view) {
        if (view != null) {
            FirebaseCrashlytics.getInstance().log("MainView onToolSelect id: " + getResources().getResourceName(view.getId()));
        }

        // The pop-up closes even when the same tool is chosen again and nothing else changes.
        closePopUp(false, false);

        int previousTool = AppGlobals.firstToolId;

        if (view.getId() != AppGlobals.firstToolId) {
            switch (view.getId()) {
                // Falls through to buttonOil on purpose: both buttons map to the same tool.
                case R.id.buttonOil1:
                    AppGlobals.logDebug("Oil1");
                case R.id.buttonOil:
                    AppGlobals.logDebug("Oil");
                    AppGlobals.firstToolId = 4900;
                    break;
                case R.id.buttonPencil:
                case R.id.buttonPencil1:
                    AppGlobals.firstToolId = 4901;
                    break;
                case R.id.buttonCrayon:
                case R.id.buttonCrayon1:
                    AppGlobals.firstToolId = 4902;
                    break;
                case R.id.buttonKnife:
                case R.id.buttonKnife1:
                    AppGlobals.firstToolId = 4905;
                    break;
                case R.id.buttonEraser:
                case R.id.buttonEraser1:
                    AppGlobals.firstToolId = 4906;
                    break;
                case R.id.buttonTube:
                case R.id.buttonTube1:
                    AppGlobals.firstToolId = 4908;
                    break;
                case R.id.buttonAirbrush:
                case R.id.buttonAirbrush1:
                    AppGlobals.firstToolId = 4914;
                    break;
                case R.id.buttonPen:
                case R.id.buttonPen1:
                    AppGlobals.firstToolId = 4904;
                    break;
                case R.id.buttonGlitter:
                case R.id.buttonGlitter1:
                    AppGlobals.firstToolId = 4913;
                    break;
                case R.id.buttonFill:
                case R.id.buttonFill1:
                    AppGlobals.firstToolId = 4921;
                    break;
                case R.id.buttonRoller:
                case R.id.buttonRoller1:
                    AppGlobals.firstToolId = 4915;
                    break;
                case R.id.buttonGloop:
                case R.id.buttonGloop1:
                    AppGlobals.firstToolId = 4918;
                    break;
                case R.id.buttonInk1:
                case R.id.buttonInk:
                    AppGlobals.firstToolId = 4917;
                    break;
                case R.id.buttonWatercolour:
                case R.id.buttonWatercolour1:
                    AppGlobals.firstToolId = 4916;
                    break;
                case R.id.buttonSampler:
                case R.id.buttonSampler1:
                    AppGlobals.firstToolId = 4909;
                    // The sampler animates here with the previous tool; the left sampler button
                    // animates again in the next switch.
                    animateToolSelection(AppGlobals.firstToolId, previousTool);
                    break;

                default:
                    break;
            }

            // Only the left sampler button keeps the current action; every other button resets it.
            if (view.getId() != R.id.buttonSampler) {
                currentAction = 0;
            }

            switch (view.getId()) {
                case R.id.buttonOil: // LEFT
                case R.id.buttonPencil:
                case R.id.buttonCrayon:
                case R.id.buttonKnife:
                case R.id.buttonEraser:
                case R.id.buttonGlitter:
                case R.id.buttonTube:
                case R.id.buttonAirbrush:
                case R.id.buttonPen:
                case R.id.buttonFill:
                case R.id.buttonRoller:
                case R.id.buttonGloop:
                case R.id.buttonInk:
                case R.id.buttonWatercolour:
                case R.id.buttonSampler:
                    // When the eraser was last active, the animation runs from the eraser (4906)
                    // instead of the previous tool.
                    animateToolSelection(AppGlobals.firstToolId, eraserSelected == 1 ? 4906 : previousTool);
                    break;
                case R.id.buttonOil1: // RIGHT
                case R.id.buttonPencil1:
                case R.id.buttonCrayon1:
                case R.id.buttonKnife1:
                case R.id.buttonEraser1:
                case R.id.buttonGlitter1:
                case R.id.buttonTube1:
                case R.id.buttonAirbrush1:
                case R.id.buttonPen1:
                case R.id.buttonFill1:
                case R.id.buttonRoller1:
                case R.id.buttonGloop1:
                case R.id.buttonInk1:
                case R.id.buttonWatercolour1:
                case R.id.buttonSampler1:
                    // Right-hand buttons close the tool pod instead of animating.
                    toolPod.togglePod(false, false);
                    break;
            }
            // Runs for unmatched ids too, re-selecting the unchanged firstToolId.
            mActivityCallback.selectTool(AppGlobals.firstToolId);
            setToolPreview(AppGlobals.firstToolId);

            // Picking any non-eraser tool clears the eraser flag; it is cleared after the
            // animation above has read it.
            if (eraserSelected == 1 && !(view.getId() == R.id.buttonEraser || view.getId() == R.id.buttonEraser1)) {
                eraserSelected = 0;
            }
            updateSettingsPopUp();
            // The engine size (float 2) is multiplied by 100 into an integer, e.g. 0.35 becomes
            // 35.
            setToolSize((int) (mActivityCallback.getFloatValue(2) * 100.0f), true, true);
        }
    }


}
