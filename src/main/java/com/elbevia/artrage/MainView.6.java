package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

    /**
     * Static, so it is shared by every MainView instance.
     */
    private static List<float[]> inputBuffer = new ArrayList<>();
    protected static List<ReferenceImage> refsCollection = new ArrayList<>();
    LayersManager layersManager;
    public Context mContext;

    SettingsManager settingsManager;
    protected boolean initiated;
    protected FrameLayout fullLayout;
    protected ActivityCallback mActivityCallback;
    protected ColourPod colourPod;
    protected ToolPod toolPod;
    protected RefsCanvas refsCanvas;
    protected LinearLayout refsCanvasContainer;
    private FrameLayout popup_container;
    private LinearLayout popup_container_wrap;
    float currentXOffset = 0;
    float currentYOffset = 0;
    static SwatchAdapter swatchAdapter;
    public int currentPaintingWidth, currentPaintingHeight;

    protected float hue = 168f;
    protected float saturation = 1f;
    protected float light = 1f;
    protected boolean saveOnActivityChange = true;

    static boolean waitingForGesture = false;
    protected ImageView canvasImage;
    protected Bitmap mBitmap;

    enum PostSaveAction {
        SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY, QUITAPPANDSAVE, QUITAPPNOSAVE
    }

    private boolean cancelBusyTimer;

    int currentTask = -1;

    public int currentAction = 0;
    protected static boolean popupLocked = false;
    boolean lockRotation;
    int currentlyOpenPopUpId;

    Timer startWaitForGestureTimer;
    Timer startWaitForToolChangeTimer;
    private Timer busyTimerDelayed;

    private void showToolSizePopUp() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle((mContext.getResources().getString(R.string.tool_size)) + ":");

        LinearLayout myView;
        final EditText sizeEdit;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        myView = (LinearLayout) inflater.inflate(R.layout.tool_size_popup, new LinearLayout(mContext), false);
        sizeEdit = (EditText) myView.findViewById(R.id.tool_size_edit_text);
        // The tool size is held as a 0..1 fraction and shown as a whole percent, truncated: 0.374
        // shows as 37.
        sizeEdit.setText("" + (int) (mActivityCallback.getFloatValue(2L) * 100));

        builder.setView(myView);
        sizeEdit.selectAll();
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                int newSize, newSize2;
                try {
                    newSize = Integer.parseInt(sizeEdit.getText().toString());
                } catch (NumberFormatException nfe) {
                    newSize = (int) (mActivityCallback.getFloatValue(2L) * 100);
                }

                // The typed value is clamped to 1..100, so "250" becomes 100 and "0" becomes 1.
                // Text that is not a number falls back to the current size, so OK then leaves the
                // size unchanged.
                newSize2 = Math.max(1, Math.min(100, newSize));
                if (newSize2 >= 1 && newSize2 <= 100) {
                    // Sends the percent back as a 0..1 fraction, e.g. 45 becomes 0.45.
                    changeToolSize(newSize2 / 100f);
                    setToolSize(newSize2, true, true);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();

        sizeEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    // Enter goes through the same parse-and-clamp path as the OK button. This is
                    // why the dialog has to be created before this listener is attached.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

                    return true;
                }
                return false;
            }
        });

        // The dialog is shown only while the activity is still alive. The settings below are
        // applied in either case.
        if (mActivityCallback != null && !mActivityCallback.isActivityFinishing())
            dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    private final int MAX_DELTA_FOR_COLOUR_SAMPLING;
    boolean samplingPossible;
    private int deltaFromStart;

    private void startNewPaintingActivity() {
        closePopUp(true, false);
        Intent intent = new Intent(mContext, NewPaintingActivity.class);
        intent.putExtra("NEW_PAINTING", true);
        ((MainActivity) mContext).startActivityForResult(intent, 5);
    }

    /**
     * Restarts the 400 ms gesture window from zero movement. A cancelled Timer cannot be scheduled
     * again, so a new one is built after cancelling.
     */
    private void startWaitingForGesture() {
        deltaFromStart = 0;
        waitingForGesture = true;
        startWaitForGestureTimer.cancel();
        startWaitForToolChangeTimer.cancel();
        startWaitForGestureTimer = new Timer();
        TimerTask task2 = new TimerTask() {
            public void run() {
                if (waitingForGesture) {
                    // A stroke is sampled for colour only if it is still waiting after 400 ms and
                    // moved less than MAX_DELTA_FOR_COLOUR_SAMPLING. It must also meet the other
                    // state checks on this line.
                    if (samplingPossible && Utils.firstToolId != 4909 && currentAction < 2 && Utils.dirty && deltaFromStart < MAX_DELTA_FOR_COLOUR_SAMPLING) {
                        Utils.logWarning("sampleStroke ----------------------------------------------------------------------");
                        sampleStroke();
                    }
                }

                // Cleared whether or not sampling ran, which ends the wait.
                waitingForGesture = false;
            }
        };
        startWaitForGestureTimer.schedule(task2, 400);
    }

    /**
     * Only cancels the gesture timer. A later startWaitingForGesture makes a fresh one.
     */
    private void startWaitingForToolChange() {
        waitingForGesture = true;
        startWaitForGestureTimer.cancel();
    }

    private void toogleRefVisibility(int index) {
        // Indexes outside the reference list are ignored.
        if (index < 0 || index >= refsCollection.size())
            return;

        refsCanvas.toggleRefVisibility(index);
        refsCanvas.invalidate();
        // Keeps the stored opacity in step with the canvas: 1 when the reference is selected, 0
        // otherwise.
        refsCollection.get(index).setOpacity(refsCanvas.isRefSelected(index) ? 1f : 0f);
        updateRefsPopUp();
    }

    private void unselectAllTools() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins((int) mContext.getResources().getDimension(R.dimen.tools_margin), ((int) -(MainActivity.uiScale * 2)), 0, 0);
        for (int i = 0; i < ((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildCount(); i++)
            if (((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildAt(i).getClass().equals(ImageView.class))
                ((LinearLayout) toolPod.findViewById(R.id.tools_layout)).getChildAt(i).setLayoutParams(param);

    }

    private void updateSettingsPopUp() {
        settingsManager.refreshSettings();

    }

    boolean activateThisPreset(String presetPath) {

        // The preset map is updated before activation is tried. Only the saved preference below
        // waits for activation to succeed.
        Presets.presetNames.put(Utils.firstToolId, presetPath);
        Utils.logWarning("set selected preset3: " + presetPath + "(" + Utils.firstToolId + ")");

        if (!mActivityCallback.activatePreset(presetPath)) {

            Utils.logDebug("activateThisPreset failed: (" + presetPath + ")");

            return false;
        }

        settingsManager.applyPresetSettings();
        SharedPreferences.Editor editor = Utils.prefs.edit();
        editor.putString("PRESET_PREF_" + Utils.firstToolId, presetPath);
        editor.commit();
        return true;

    }

    public void afterCloseGallery() {
        currentAction = 0;
        MainActivity.setPaintingDirty(Boolean.FALSE);
        if (mActivityCallback != null)
            mActivityCallback.onCurrentFileChanged(Utils.currentFile);

        saveOnActivityChange = true;

    }

    public void afterHideToolBar() {

        // Posted so the view changes run on the UI thread.
        post(new Runnable() {
            public void run() {

                fullLayout.findViewById(R.id.top_pods).setAnimation(null);
                fullLayout.findViewById(R.id.top_pods).setVisibility(View.GONE);
                fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
                //hide top bottom container
                fullLayout.findViewById(R.id.bottom_pods_container).setAnimation(null);
                if (!Utils.defaultEnabled)
                    fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, 0);
            }
        });
    }

    public void afterNewPainting(boolean recordScript, File file) {
        MainActivity.importedPaintingName += "afterNewPainting recScript = " + recordScript + " \n";
        resetPainting();
        setCurrentPaintingName(file);
        refsCanvas.clearRefs();
        // The old reference canvas is cleared and replaced by a fresh instance inside the same
        // container.
        refsCanvas = new RefsCanvas(mContext, this);
        refsCanvasContainer.removeAllViews();
        refsCanvasContainer.addView(refsCanvas);
        updateUIElements();
        fadeRefs(false);
        // FIRST_TIME_SAVE_DONE takes over the one-shot OVERWRITE_THIS_TIME flag. That flag is then
        // reset to false.
        boolean overwrite = Utils.prefs != null ? Utils.prefs.getBoolean("OVERWRITE_THIS_TIME", false) : false;
        SharedPreferences.Editor editor = Utils.prefs.edit();
        editor.putBoolean("FIRST_TIME_SAVE_DONE", overwrite);
        editor.putBoolean("OVERWRITE_THIS_TIME", false);
        editor.commit();

    }

    protected void askForSaveThenNewBasicPainting() {

        if (isProjectDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.save_painting_message);

            builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int option) {


                    if (option == 0) {
                        // Saves first. NEWPAINTING tells the save task to start the new painting
                        // once the save finishes.
                        doSavePaintingTask(PostSaveAction.NEWPAINTING, null, "", true);
                    } else if (option == 1) {
                        // The second option discards unsaved changes.
                        newBasicPainting();

                    }

                }
            });

            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();

            if (mActivityCallback != null && !mActivityCallback.isActivityFinishing())
                dialog.show();

            dialog.setCanceledOnTouchOutside(true);

        } else
            newBasicPainting();

    }

    /**
     * Fits the canvas inside the painting area and centres it. Example: an area of 1080x1920 and a
     * canvas of 2000x1000 give 0.5625 < 2, so scale = 1080/2000 = 0.54. The scaled height is 540,
     * the Y offset is (1920-540)/2 = 690 and the X offset is 0.
     */
    void calculateDefaultScaleForCanvasSize(Point paintingSize) {
        Point screenSize = getDisplaySize();

        if (paintingSize == null) {
            paintingSize = screenSize;
        }

        int newX = paintingSize.x;
        int newY = paintingSize.y;

        int lockX = Utils.prefs.getInt("LOCK_WIDTH", -1);
        int lockY = Utils.prefs.getInt("LOCK_HEIGHT", -1);

        // A locked size is used only when rotation is locked and both stored dimensions are
        // positive.
        if (lockRotation && lockX > 0 && lockY > 0) {
            newX = lockX;
            newY = lockY;
        }

        long[] canvasSizeValues = mActivityCallback.getCanvasSize();
        int canvas_x = (int) canvasSizeValues[0];
        int canvas_y = (int) canvasSizeValues[1];


        int rotation = Utils.sortMode;
        // The value is scaled by 360, so it is read as a fraction of a turn, plus the extra
        // rotation from Utils.sortMode.
        float currentRotation = mActivityCallback.getFloatValue(7L) * 360 + rotation;

        // Only one wrap is applied, so the result stays within about -360..360.
        if (currentRotation > 360) currentRotation -= 360;
        if (currentRotation < -360) currentRotation += 360;

        // Only exact quarter turns swap the canvas width and height. Other angles keep the
        // original orientation.
        if (currentRotation == 90 || currentRotation == 270 || currentRotation == -90 || currentRotation == -270) {
            int tmp = canvas_x;
            canvas_x = canvas_y;
            canvas_y = tmp;

        }

        float scale;

        if (((float) newX / newY) > ((float) canvas_x / canvas_y))
            scale = ((float) newY / canvas_y);
        else
            scale = ((float) newX / canvas_x);

        // For a quarter-turn rotation the two centring offsets trade axes.
        if (rotation == 90 || rotation == 270 || rotation == -90 || rotation == -270) {
            currentYOffset = (int) ((newX - canvas_x * scale) / 2.0f);
            currentXOffset = (int) ((newY - canvas_y * scale) / 2.0f);
        } else {
            currentXOffset = (int) ((newX - canvas_x * scale) / 2.0f);
            currentYOffset = (int) ((newY - canvas_y * scale) / 2.0f);
        }

        Utils.scale = scale;
    }

    void cancelBusyDelayed() {
        // The flag is set even when no delayed timer exists.
        cancelBusyTimer = true;
        if (busyTimerDelayed != null) {
            busyTimerDelayed.cancel();
            Utils.logWarning("busy timer cancelled");
        }
        showBusy(2L);
    }

    public void cancelLayerTransform() {
        // Assumes the transform overlay is the child at index 2 of fullLayout.
        fullLayout.removeViewAt(2);
        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).removeAllViews();
        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).setVisibility(View.GONE);
        enableAllUI(true);

        mActivityCallback.applyOrientationLock(Utils.prefs.getBoolean("LOCK_ROTATION", false), false, true);
    }

    public void cancelManualTrace() {

        // Assumes the trace overlay is the child at index 2 of fullLayout.
        fullLayout.removeViewAt(2);
        enableAllUI(true);
        mActivityCallback.setFloatValue(3001000168L, 0f);
        mActivityCallback.applyOrientationLock(Utils.prefs.getBoolean("LOCK_ROTATION", false), false, true);
    }

    public void cancelStroke() {
        waitingForGesture = true;
        // Drops buffered entries from the front until it reaches the first entry whose first value
        // is 1. That entry is kept. An empty buffer is left as is.
        while (inputBuffer.size() > 0 && inputBuffer.get(0)[0] != 1f) {
            inputBuffer.remove(0);
        }
        waitingForGesture = false;
    }

    public void changeCanvasSettings(float[] hslBackground, int colourMode, int index, float translateX, float translateY, float scaleZoom, float rotationAngle) {
        int rgbColor = Color.HSVToColor(hslBackground);
        String presetName = getPresetPathFromIndex(index);
        mActivityCallback.applyCanvasSettings(Color.red(rgbColor), Color.green(rgbColor), Color.blue(rgbColor), translateY, translateX, scaleZoom, rotationAngle, colourMode, presetName);
    }

    public void changeColour(boolean changeActivity, boolean changePod) {
        // Hue is in degrees 0..360. Saturation and value are 0..1.
        float[] hsv = {hue, saturation, light};
        int colour = Color.HSVToColor(hsv);

        if (colourPod != null && changePod)
            colourPod.setColourHSL(Utils.colorToHsl(colour));
        // A missing colour pod is logged, not thrown. The activity colour is still updated.
        if (colourPod == null)
            FirebaseCrashlytics.getInstance().log("EXCEPTION: MainView - changeColour - colourPod == null");


        if (changeActivity)
            mActivityCallback.setColour((colour >> 16) & 0xFF, (colour >> 8) & 0xFF, (colour >> 0) & 0xFF);

    }

    public void changeColourUI(final int[] rgb, final boolean init) {
        post(new Runnable() {
            @Override
            public void run() {
                float[] hsv = {hue, saturation, light};
                // The starting hsv values are overwritten. rgb must hold at least three entries.
                Color.RGBToHSV(rgb[0], rgb[1], rgb[2], hsv);
                hue = hsv[0];
                saturation = hsv[1];
                light = hsv[2];
                changeColour(false, true);
            }
        });
    }

    public void changeToSwatch(int index) {
        float[] hsv = new float[3];
        Color.colorToHSV(swatchAdapter.getSwatchColour(index), hsv);
        hue = hsv[0];
        saturation = hsv[1];
        light = hsv[2];
        changeColour(true, true);
    }

    void changeToToolById(int id) {
        if (fullLayout.findViewById(id) != null)
            onToolSelect(fullLayout.findViewById(id));
    }

    void changeToolSize(float newSize) {
        // Clamped to 0..1 before it reaches the activity.
        newSize = Math.max(0f, Math.min(newSize, 1f));
        mActivityCallback.setToolSize(3000000100L, newSize);
    }

    void checkUndoRedo() {
        post(new Runnable() {
            @Override
            public void run() {

                ((ImageButton) fullLayout.findViewById(R.id.ic_undo)).getDrawable().setAlpha(mActivityCallback.isActionAvailable(3L, false) ? 255 : 50);
                ((ImageButton) fullLayout.findViewById(R.id.ic_redo)).getDrawable().setAlpha(mActivityCallback.isActionAvailable(4L, false) ? 255 : 50);
                ((ImageButton) fullLayout.findViewById(R.id.ic_undo)).setEnabled(mActivityCallback.isActionAvailable(3L, false));
                ((ImageButton) fullLayout.findViewById(R.id.ic_redo)).setEnabled(mActivityCallback.isActionAvailable(4L, false));
                ((ImageButton) fullLayout.findViewById(R.id.ic_undo)).setContentDescription(mActivityCallback.isActionAvailable(3L, false) ? getResources().getString(R.string.undo) : "");
                ((ImageButton) fullLayout.findViewById(R.id.ic_redo)).setContentDescription(mActivityCallback.isActionAvailable(4L, false) ? getResources().getString(R.string.redo) : "");
            }
        });
    }

    void closePopUp(boolean pUnlock, final boolean instant) {
        // Does nothing before the view is initiated.
        if (!initiated)
            return;

        // Unlocking happens before the checks below, so an unlocked popup can close in the same
        // call.
        if (pUnlock) {
            popupLocked = false;
            ((ImageButton) fullLayout.findViewById(R.id.popup_lock)).setImageResource(R.drawable.unlock_tray_tmp);
        }

        // A locked popup stays open. So does a call when nothing is visible and no popup id is
        // recorded.
        if (popupLocked || (popup_container_wrap.getVisibility() == View.GONE && currentlyOpenPopUpId == 0))
            return;

        // Layer state is saved before the id is reset, while the layers popup is still known to be
        // the open one.
        if (currentlyOpenPopUpId == R.id.ic_layers)
            layersManager.saveState();

        currentlyOpenPopUpId = 0;

        final Animation closePopUp = AnimationUtils.loadAnimation(mContext, (Utils.defaultEnabled ? R.anim.close_popup_anim_incl_alpha : R.anim.close_popup_anim_incl_alpha_bottom));
        if (instant)
            closePopUp.setStartOffset(1);

        post(new Runnable() {
            @Override
            public void run() {

                if (closePopUp != null) {
                    closePopUp.setAnimationListener(closePopUpListener);
                    popup_container_wrap.startAnimation(closePopUp);

                } else {
                    popup_container_wrap.setVisibility(View.GONE);
                    popup_container.setVisibility(View.GONE);
                }

                if (!instant)
                    disableAllTopBarButtons();

            }
        });
    }

    Animation.AnimationListener closePopUpListener;

    void createNewPainting(Bundle extras) {

        if (!lockRotation)
            updateCurrentOrientation();

        new NewPaintingTask().execute(extras);
    }

    public boolean createNewPainting(String fileName, final String tempName, int width, int height, final float[] bgHsv, int presetNumber, final int preset, final float bgPosX, final float bgPosY, final float bgScale,
                                     final float bgAngle, final boolean tile) {

        int color_rgb;
        // With no background colour given, only the RGB channels of 0xfffffa are used.
        color_rgb = bgHsv != null ? Color.HSVToColor(bgHsv) : 0xfffffa;

        String presetName = getPresetPathFromIndex(preset);

        // Returns false without creating anything when the bitmap or context is null.
        if (mBitmap != null && mContext != null) {
            mBitmap.eraseColor(mContext.getResources().getColor(R.color.canvas_background));

            if (!mActivityCallback.createPainting(width, height,
                    Color.red(color_rgb), Color.green(color_rgb), Color.blue(color_rgb),
                    presetNumber, presetName, bgPosX, bgPosY, bgScale, bgAngle, tile, fileName)) {

                final String message = "\n     " + (String) mContext.getText(R.string.could_not_create_new) + "     \n";

                if (mActivityCallback != null)
                    mActivityCallback.showMessage(message);

                return false;
            }

            mActivityCallback.setBoolSetting(2L, false);

            // Order matters: references load into the new project first. afterCloseGallery then
            // clears the dirty flag and reports the current file. The size is stored before the
            // bitmap is reassigned.
            loadRefImagesFromProject();

            afterCloseGallery();

            currentPaintingWidth = width;
            currentPaintingHeight = height;

            reassignBitmap();

            return true;
        } else
            return false;
    }

    public void deleteInternalPaintingFiles() {

        File file = new File(Utils.defaultPaintingsDir);
        String[] fileNames = file.list();
        // list() returns null when the folder is missing. Only top-level files are deleted.
        if (fileNames != null)
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i] != null)
                    new File(new File(Utils.defaultPaintingsDir), fileNames[i]).delete();
            }

        File tmpFile = new File(mContext.getExternalFilesDir(null) + "/tmp/");
        fileNames = tmpFile.list();
        if (fileNames != null)
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i] != null)
                    new File(mContext.getExternalFilesDir(null) + "/tmp/", fileNames[i]).delete();
            }

        System.gc();
    }

    public void deleteLayer() {
        layersManager.notifyLayerEdited();
    }

    void doInvalidate() {
        try {
            // Skips invalidation while a task is running (currentTask is not -1). Errors are
            // printed, not thrown.
            if (currentTask == -1 && canvasImage != null)
                canvasImage.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
