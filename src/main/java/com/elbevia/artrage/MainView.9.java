package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, CustomSeekBarListener {
	protected ImageEngine mActivityCallback;
	protected ToolPod toolPod;
	protected ColourPod colourPod;
	protected boolean initiated;
	ScrollView menuPopUp;
	protected static boolean popupLocked = false;
	TracingController tracingManager;
	public Context mContext;

	private class GalleryLoadTask extends AsyncTask<Void, Integer, Void> {
	    long startTime = 0;
		@Override
        protected void onPreExecute() {
			startTime = new Date().getTime();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Util.paintings is replaced with a new list rather than cleared. Empty files are
			// deleted, and directories and missing entries are skipped.
			List<File> lolFiles = Util.listPaintingFiles(Util.paintingsDir);

			Util.paintings = new ArrayList<>();
			for (File f : lolFiles) {
				if (f != null && f.exists() && !f.isDirectory()) {
					if (f.length() > 0)
						Util.paintings.add(new PreviewFile(f));
					else 
						f.delete();
				}
			}
			
			// Called on the background thread. GalleryActivity.invalidate and galleryLoaded run
			// afterwards on the UI thread.
			mActivityCallback.onGalleryLoaded();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			GalleryActivity.invalidate();
			galleryLoaded = true;
		}
	}

    enum PostSaveAction {
        SHARE,
        NEWPAINTING,
        BUYARTRAGE,
        NONE,
        IMAGETOPAINTING,
        OPENGALLERY,
        QUITAPPANDSAVE,
        QUITAPPNOSAVE
    }

	protected FrameLayout fullLayout;
	protected boolean processing = false;
	protected boolean saveOnActivityChange = true;
    protected boolean isUIVisible = true;
	private SavePaintingTask savePaintingTask = new SavePaintingTask();




    public void init4(Context baseContext, Uri sharedPaintingUri) {
        boolean loadTmp = false;

        if (sharedPaintingUri != null) {
            // Each decoder is tried in turn, and only a null result moves on to the next.
            Bitmap toLoad = getScaledBitmapFromUri2(sharedPaintingUri);
            if (toLoad == null)
                toLoad = getScaledBitmapFromUri3(sharedPaintingUri);
            if (toLoad == null)
                toLoad = getScaledBitmapFromUri4(sharedPaintingUri);
            if (toLoad == null) {
                File tmpFile = new File(mContext.getExternalFilesDir(null) + "/tmp/tmpSend.png");
                // tmpSend.png is a last fallback and is deleted after one read, so it is used at
                // most once.
                if (tmpFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    toLoad = BitmapFactory.decodeFile(mContext.getExternalFilesDir(null) + "/tmp/tmpSend.png");
                    tmpFile.delete();
                }
            }
            if (toLoad != null) {
                if (mActivityCallback.loadBitmapAsPainting(toLoad)) {
                    // The imported image gets a fresh unique name rather than taking the current
                    // painting's name.
                    forceNewUniquePaintingName();
                    mActivityCallback.onPaintingLoaded(2, true);
                    loadTmp = true;
                }
                // Recycled whether or not loading succeeded, so loadBitmapAsPainting must not keep
                // this bitmap.
                toLoad.recycle();
            }
            // An error is reported only when neither the import nor any earlier painting is
            // loaded.
            if (!loadTmp && !mActivityCallback.isPaintingLoaded()) {
                Util.logDebug("ERROR LOADING PAINTING from URI init4 - IOException");
                if (mActivityCallback != null)
                    mActivityCallback.showLoadError();
            }
            ensurePaintingHasName();
        }
        else {
            if (Util.currentFile != null && Util.getCurrentFileName() != ".ptg") {
                File cachedFile = new File(Util.defaultPaintingsDir + Util.getCurrentFileName());
                // A cached copy that is missing or empty is deleted instead of loaded.
                if (cachedFile.exists() && cachedFile.length() > 0) {
                    if (!mActivityCallback.loadPaintingFile(2, Util.getCurrentFileName())) {
                        ensurePaintingHasName();
                        if (!mActivityCallback.isPaintingLoaded()) {
                            Util.logDebug("ERROR LOADING PAINTING init4");
                        }
                    }

                }
                else
                    cachedFile.delete();
            }
            mActivityCallback.onPaintingLoaded(2, loadTmp);
        }
        // Runs after either branch so touch handling, canvas placement and the bitmap follow
        // whatever painting ended up loaded.
        setTouch();
        resetCanvasSizeAndPos(null);

        reassignBitmap();
    }


    /**
     * Same test as the cache branch of init4: the current file has a cached copy in
     * defaultPaintingsDir.
     */
    public boolean init4a() {
        return Util.currentFile != null && Util.getCurrentFileName() != ".ptg" &&  new File(Util.defaultPaintingsDir + Util.getCurrentFileName()).exists();
    }

    public void init4b() {
        setCurrentPaintingName(Util.currentFile);
        new GalleryLoadTask().execute();
        Util.verbose = Util.prefs.getBoolean("PEN_MODE", false);
        Util.dirty = Util.prefs.getBoolean("SAMPLING_ENABLED", false);
    }


    public void init5(Context context) {
        createColourPopUp();
        createLayersPopUp();
        createPresetsPopUp();
        createReferencesPopUp();
        createTracePopUp();
        createMenuPopUp();

        registerSPen();

        if(MainActivity.smallScreen) fullLayout.findViewById(R.id.popup_title_layout).setVisibility(View.GONE);

        // The engine's size is scaled by 100 and truncated, so 0.355 becomes 35.
        int toolSize = (int) (mActivityCallback.getToolSize(2) * 100);
        setToolSize(toolSize, true, true);

        initPopUp();

        Util.firstToolId = -1;
        updateUIElements();

        fullLayout.findViewById(R.id.newPresetIconLayout).setOnTouchListener(this);

        lockRotation = Util.prefs.getBoolean("LOCK_ROTATION", false);
        if(mActivityCallback != null) mActivityCallback.setRotationLock(lockRotation, false, false);

        // Any stored value other than "top", in any case, moves the top bar.
        Util.defaultEnabled = Util.prefs.getString("TOP_BAR_POS", "top").compareToIgnoreCase("top") == 0;
        readTouchPressureCalibration();

        if(!Util.defaultEnabled) setTopBarPosition(true);


        setToolSizeTextSize();
        initiated = true;

        // Reacts to a rotation that changed after MainActivity recorded displayRotation.
        if(Util.display.getRotation() != MainActivity.displayRotation) {
            mActivityCallback.onDisplayRotationChanged();
        }

        ensurePaintingHasName();

        // Check if saving was disrupted last time we opened the app
        if (Util.prefs.getBoolean("CURRENTLY_SAVING", false)) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.disrupted_saving_message);
            SharedPreferences.Editor editor = Util.prefs.edit();
            editor.putBoolean("CURRENTLY_SAVING", false);
            // commit writes synchronously, so the disrupted-save message is shown only once.
            editor.commit();
        }
    }

    public boolean isProjectDirty() {
        // Dirty if either the engine reports changes or the stored flag from an earlier session is
        // still set.
        return mActivityCallback.isDirty(5, false) || Util.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
    }

    public boolean isSPenSupported() {
        if (mContext == null || mContext.getPackageManager() == null) return false;

        for (FeatureInfo info : mContext.getPackageManager().getSystemAvailableFeatures()) {
            if (info != null)
                if ("com.sec.feature.spen_usp".equalsIgnoreCase(info.name)) {
                    return true;
                }
        }
        // Locale.ENGLISH keeps the upper-casing the same on any device locale.
        if ((Build.MODEL.toUpperCase(Locale.ENGLISH)).startsWith("GT-N")) {
            return true;
        }
        if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)) {

            // The model list is checked only when the manufacturer is Samsung. The prefix test
            // above applies to every manufacturer.
            for (String sPenDevice : mSPenDevices) {
                if (sPenDevice.equalsIgnoreCase(Build.MODEL)) {
                    return true;
                }
            }

            if (Build.MODEL.contains("SM-N910")
                    || Build.MODEL.contains("SM-N915")) {
                return true;
            }
        }
        // Implies SPen is not supported
        return false;
    }

    void loadPainting(File f) {
        // Both working folders are wiped before f is even checked, so a missing file still leaves
        // no cached painting.
        Util.clearDirectory(MainActivity.getBaseFolder() + "/ArtRage/tmp/");
        Util.clearDirectory(Util.defaultPaintingsDir);

        File tmpDest = new File(Util.defaultPaintingsDir + "/" + f.getName());
        if (!f.exists()) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.could_not_load);
            return;
        }
        else {
            try {
                // A failure here is only printed; the copyFile result decides whether loading goes
                // on.
                tmpDest.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Copy the painting .ptg in temporary folder
        if (!Util.copyFile(f, tmpDest)) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.could_not_load);
            return;
        }
        updateCurrentOrientation();
        //load the painting
        if (!mActivityCallback.loadPaintingFile(2, f.getName())) {
            if (mActivityCallback != null)
                mActivityCallback.showMessage(R.string.could_not_load);
            return;
        }
        reassignBitmap();

        // The name, canvas, references and tracing preview are updated only after a successful
        // load.
        setCurrentPaintingName(f);
        resetCanvasSizeAndPos(null);
        loadRefImagesFromProject();
        loadTracingPreviewFromProject();
    }

    void loadPaintingByPosition(int position){
            new LoadPaintingTask().execute(position);
    }

    protected void newBasicPainting() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.new_painting);

        LinearLayout checkLayout = new LinearLayout(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        checkLayout = (LinearLayout) inflater.inflate(R.layout.painting_name_check, checkLayout, false);

        final ImageView checkIcon = (ImageView) checkLayout.findViewById(R.id.checkUnique);
        final EditText nameField = (EditText) checkLayout.findViewById(R.id.paintingNameCheck);
        nameField.setText(R.string.untitled);
        builder.setView(checkLayout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                float[] tool = {60, 5/255f, 1};

                String selectedDir = Util.paintingsDir;

                File newFile = new File(selectedDir);
                if (!newFile.exists()) {
                    newFile.mkdir();
                }

                // Find the first unused default painting name
                newFile = new File(selectedDir + (String) mContext.getText(R.string.untitled) + ".ptg");
                // Tries the untitled name, then the untitled name with 1, 2 and so on added, until
                // no file with that name exists.
                int i = 1;
                while (newFile.exists()) {
                    newFile = new File(selectedDir + (String) mContext.getText(R.string.untitled) + i + ".ptg");
                    ++i;
                }

                // Drops the four characters of ".ptg", so "Untitled3.ptg" becomes "Untitled3".
                String filename = newFile.getName().substring(0, newFile.getName().length() - 4);

                // Limit the new painting to 1024 pixels on its longest side
                Point maximum = new Point();
                maximum = getDisplaySize();
                if(maximum.x > 1024 || maximum.y > 1024) {
                    // Scales down only, keeping the aspect ratio. For example, 2560x1600 gives a
                    // ratio of 0.4 and a size of 1024x640. Displays at or under 1024 on both sides
                    // are left as they are.
                    float ratio = 1024f / (float) Math.max(maximum.x, maximum.y);
                    // The compound assignment truncates back to int.
                    maximum.x *= ratio;
                    maximum.y *= ratio;
                }
                createNewPainting(filename, "", maximum.x, maximum.y, tool, 5, -1, 0.5f, 0, 0.5f, 1, false);
                afterNewPainting(false, newFile);

            }
        });
        checkIcon.setVisibility(View.INVISIBLE);
        final AlertDialog dialog = builder.create();
        nameField.setFilters(new InputFilter[]{MainActivity.fileNameFilter});
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean shouldBeVisible = doesPaintingPathExist(Util.paintingsDir + File.separator + nameField.getText().toString() + ".ptg");
                boolean invalidPaintingName = false;

                // An empty name or an existing file shows the warning icon and disables OK.
                if (shouldBeVisible || nameField.getText().length() == 0)
                    invalidPaintingName = true;

                checkIcon.setVisibility(invalidPaintingName ? View.VISIBLE : View.INVISIBLE);
                // getButton can return null before the dialog is shown.
                if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!invalidPaintingName);

            }
        });
        dialog.setCanceledOnTouchOutside(true);

        String selectedDir = Util.paintingsDir;

        // Same search as in the OK handler, used here only to prefill the field. The handler
        // searches again, so the file it uses is the one free at the time of the click.
        File newFile = new File(selectedDir + (String) mContext.getText(R.string.untitled) + ".ptg");
        int i = 1;
        while (newFile.exists()) {
            newFile = new File(selectedDir + (String) mContext.getText(R.string.untitled) + i + ".ptg");
            ++i;
        }

        String filename = newFile.getName().substring(0, newFile.getName().length() - 4);

        nameField.setText(filename);


        // If the engine is busy or there is no callback, the dialog is built but never shown.
        if (mActivityCallback != null && !mActivityCallback.isBusy()) {
            dialog.show();
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {

	}

    @Override
    public void onClick(View v) {
        if (v != null)
            FirebaseCrashlytics.getInstance().log("MainView onClick id: " + getResources().getResourceName(v.getId()));

        // Clicks are ignored until init5 has finished.
        if (!initiated)
            return;

        // Any click cancels colour sampling, even when the click is then ignored.
        cancelSampling();

        // Buttons act only while the UI is shown and no action or task is running. Otherwise only
        // the placeholder button responds, by bringing the UI back.
        if (this.isUIVisible && currentAction == 0 && currentTask == -1) {
            switch (v.getId()) {

                case R.id.basic_menu_button:
                    showBasicMenu();
                    break;
                case R.id.ic_settings:
                    updateToolPreviewImage(true);
                    showPopUp(v);
                    break;
                case R.id.ic_undo:
                case R.id.ic_undo_basic:
                case R.id.ic_redo:
                case R.id.ic_redo_basic:
                    // The single argument is true for the undo buttons and false for the redo
                    // buttons.
                    new UndoRedoTask().execute(new Boolean[] {Boolean.valueOf(v.getId() == R.id.ic_undo || v.getId() == R.id.ic_undo_basic) });
                    return;
                case R.id.ic_samples:
                    // Falls through so the samples button also opens its pop-up.
                    setSwatchSelectionMode(false, true);
                    // falls through
                case R.id.ic_refs:
                case R.id.ic_layers:
                    showPopUp(v);
                    break;
                case R.id.popup_container:
                    closePopUp(false, false);
                    break;
                case R.id.precise_colour_picker_layout:
                    colourPod.showPreciseColourPicker();
                    break;
                case R.id.tool_pod:
                    toolPod.toggle(true, false);
                    break;
                case R.id.tool_settings_presets_button:
                    v.setClickable(false);
                    v.setEnabled(false);
                    Util.logDebug("open Presets PopUp : " + Util.prefs.getStringSet("HIDDEN_PRESETS", new HashSet<String>()).toString());
                    setPresetSeletionMode(false, true);
                    String activePreset = mActivityCallback.getActivePresetName(1);
                    if (activePreset.endsWith(".mp3"))
                        activePreset = activePreset.substring(0, activePreset.length() - 4);
                    PresetManager.presetNames.put(Util.firstToolId, activePreset);
                    Util.logMessage("set selected preset1: " + activePreset + "(" + Util.firstToolId + ")");
                    showPresetsPopup(v);
                    break;
                case R.id.tool_size_display_layout:
                    if (!isToolSizeTouchEvent)
                        showToolSizePopUp();
                    break;

                case R.id.popup_title_layout:
                    // Static, so the lock state is shared by all instances and outlives this view.
                    popupLocked = !popupLocked;
                    ((ImageButton) fullLayout.findViewById(R.id.popup_lock)).setImageResource(
                            popupLocked ? R.drawable.lock_tray_tmp : R.drawable.unlock_tray_tmp);
                    break;

                case R.id.ic_help:
                    mActivityCallback.showHelp(false);
                    closePopUp(false, false);
                    break;
                case R.id.ic_upgrade_info:
                    mActivityCallback.showHelp(true);
                    break;

                case R.id.ic_system: {
                    TextView savePaintningText = (TextView) menuPopUp.findViewById(R.id.ic_save_painting_text);
                    int textColor;
                    // Save is clickable only while there are unsaved changes; otherwise it is
                    // greyed out.
                    if (Util.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false) || mActivityCallback.isDirty(5, false)) {
                        menuPopUp.findViewById(R.id.ic_save_painting).setClickable(true);
                        textColor = getResources().getColor(R.color.text_dark);
                    }
                    else {
                        menuPopUp.findViewById(R.id.ic_save_painting).setClickable(false);
                        textColor = Color.LTGRAY;
                    }
                    savePaintningText.setTextColor(textColor);
                    showPopUp(v);
                    break;
                }
                case R.id.ic_gallery:
                    closePopUp(true, false);
                    openGallery();
                    break;

                case R.id.ic_new_painting:
                    closePopUp(false, false);
                    // Stops the painting from being saved again automatically when the activity
                    // changes, since these flows handle saving themselves.
                    saveOnActivityChange = false;
                    promptToSaveThenCreateNewPainging();
                    break;
                case R.id.ic_settings_action:
                    saveOnActivityChange = false;
                    Intent settingsActivity = new Intent(mContext, CustomPreferenceActivity.class);
                    ((MainActivity)mContext).startActivityForResult(settingsActivity, 18);
                    closePopUp(true, false);
                    break;
                case R.id.ic_share:
                    closePopUp(false, false);
                    askForSaveThenSharePainting(0, false);
                    break;
                case R.id.ic_save_painting_as:

                    savePaintingAs("");

                    break;
                case R.id.ic_save_painting:
                    closePopUp(false, false);
                    doSavePaintingTask(PostSaveAction.NONE, null, "", true);
                    break;
                case R.id.ic_pen_up_post:
                    closePopUp(false, false);
                    mActivityCallback.onPenUpPost();
                    break;
                case R.id.ic_overlay_reset:
                    tracingManager.toggleTraceOverlay();
                    break;
                case R.id.ic_overlay_cancel:
                    tracingManager.cancelTracing();
                    break;
                case R.id.ic_overlay_done:
                    tracingManager.showTraceView();
                    break;
                case R.id.btn_save_prompt:
                    hideSavePrompt();
                    if (mActivityCallback != null)
                        mActivityCallback.onSavePromptHidden();
                    // A new task each time, because an AsyncTask instance can be executed only
                    // once.
                    savePaintingTask = new SavePaintingTask();
                    savePaintingTask.showDialog = true;
                    savePaintingTask.paintingFile = Util.currentFile;
                    savePaintingTask.execute(PostSaveAction.NONE);
                    break;
                case R.id.btn_close_save_prompt:
                    hideSavePrompt();
                    if (mActivityCallback != null)
                        mActivityCallback.onSavePromptHidden();
                    break;
                case R.id.trace_settings:
                    showListOfOptions(v);
                    break;

                default:
                    break;
            }
        } else if (v.getId() == R.id.ui_placeholder_button) {
            toggleUI(false, true);
        }
    }

	float[] lastEvent;
	long lastEventProcessed = new Date().getTime();
	boolean lockRotation;
	/**
	 * Runs at most one pass at a time: the method is synchronized, and the processing flag also
	 * makes re-entrant calls from the same thread return at once. Nothing is drained while
	 * pauseProcessingTmp is set.
	 */
	public synchronized void onHeartBeat() {

		if (processing || pauseProcessingTmp) return;
		processing = true;
		
		if (inputBuffer != null) {
			// With nothing queued, the last event is queued again if its first value is 2 and more
			// than 50 ms have passed since the last one was processed. This keeps a held input
			// being fed through processEvent.
			if (inputBuffer.size() == 0)
				if (lastEvent != null && lastEvent[0] == 2 )
					if (new Date().getTime() - lastEventProcessed > 50)
						inputBuffer.add(lastEvent);
			if (inputBuffer.size() > 0 && inputBuffer.get(0) != null && !waitingForGesture)
				while (inputBuffer.size() > 0) {
						processEvent();
				}
		}

		processing = false;
	}

	private boolean isToolSizeTouchEvent;

	static boolean waitingForGesture = false;
    public int currentAction = 0;
	private boolean pauseProcessingTmp = false;
	/**
	 * Static, so every MainView instance shares one input queue.
	 */
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	int currentTask = -1;
}
