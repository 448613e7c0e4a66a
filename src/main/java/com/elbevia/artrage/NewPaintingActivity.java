/*
 * Collects the settings for a new painting, or, when the launching Intent carries CANVAS_SETTINGS,
 * for changing the current canvas, and hands them back to MainActivity as a result Intent.
 * onCreate seeds state either from stored preferences (getDefaultValues) or from the live canvas
 * (getCanvasValues), then builds the colour, grain, preset and size dialogs and starts the slider
 * listeners. Every edit lands in shared fields (hsl, selectedGrain, selectedPreset, mWidth,
 * mHeight and the four sliders) and calls renderCanvasProxyWithGrainBitmap to redraw the preview.
 * The Done button writes those fields back to preferences and returns them as extras before
 * finishing. Choosing a grain clears selectedPreset and choosing a preset clears selectedGrain, so
 * at most one of the two is non-negative after a user choice.
 */
package com.elbevia.artrage;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SeekBar.OnSeekBarChangeListener methods declared below only log, because the four material
 * sliders are given the separate seekListener instead.
 */
public class NewPaintingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Lower bound for both painting dimensions, enforced in finishChangingPaintingDimensions
     * together with MAX_CANVAS_SIZE.
     */
    private final int MINSIZE = 400;
    /**
     * Not the same value as MAX_DIMENSION. onCreate recomputes it from the screen size minus the
     * settings panel, and the size_bar branch of seekListener divides by it.
     */
    private int MAXDIMENSION = 400; // depends on screensize
    /**
     * Painting size in pixels. setPaintingSize is the usual writer because it also updates the
     * on-screen label and the dimensions popup, while getDefaultValues, getCanvasValues and
     * resetSizeSettings assign it directly.
     */
    private int mWidth = 1280, mHeight = 720 + 32;
    /**
     * Gallery subfolder restored from preferences, used only to preselect the spinner. An empty
     * string stands for the top-level paintings folder.
     */
    private String defaultGroup = "";
    int screenWidth, screenHeight;
    /**
     * Becomes true at the end of setupCanvasPresets. loadWithCurrentSettings returns without doing
     * anything until then, and onConfigurationChanged reruns setupCanvasPresets while it is still
     * false.
     */
    private boolean finishedLoading = false;
    private int currentWindowWidth = -1;
    private int currentWindowHeight = -1;
    /**
     * Fallback slider values. They are overwritten by getDefaultValues (new painting) or
     * getCanvasValues (canvas settings), so the Reset button restores those loaded values and not
     * these literals.
     */
    private int defaultRoughness = 50;
    private int defaultMetallic = 0;
    private int defaultScale = 50;
    private int defaultOpacity = 100;
    private int defaultColour = 0xfffffa;
    /**
     * Index into grainFiles, or -1 when no asset grain is chosen. It is also passed to the native
     * SetGrainImageByIndex, so it relies on grainFiles keeping the order of the asset listing.
     */
    int selectedGrain = -1;
    private static final int defaultGrainIndex = 5;
    /**
     * Index into the asset listing of Canvases/Installed, or -1. When it is non-negative,
     * setGrainImage applies the preset instead of a grain.
     */
    int selectedPreset = -1;
    /**
     * background is the GradientDrawable behind the hue indicator in the colour popup. It is
     * always painted with the chosen hue at full saturation and value.
     */
    GradientDrawable background, background1;
    Context mContext;
    Bitmap selectedGrainBmp;
    Bitmap proxyCanvas;
    /**
     * Static so that the static invalidate() can refresh the preset grid from outside an instance.
     */
    static CanvasPresetsAdapter presetsAdapter;
    /**
     * Static, so the flag survives into later instances of this activity. The full-layout listener
     * only resets the size while it is false and no size is stored in preferences.
     */
    private static boolean sizeSet = false;
    /**
     * Copied from the CANVAS_SETTINGS extra. When true, the name, gallery group, size and script
     * controls are hidden or locked, and Done calls changeCanvasWithCurrentSettings.
     */
    private boolean forCanvasSettings = false;
    public List<CanvasPreset> canvasPresets = new ArrayList<>();
    /**
     * When true, onConfigurationChanged returns at once. It is cleared at the end of every full
     * pass through that method.
     */
    static boolean currentlyChangingOrientation = false;
    int requestedOrientation = 2;

    // state keys
    private static final String stateForCanvas = "stateForCanvas";
    private static final String stateName = "stateName";
    private static final String statePresetId = "statePresetId";
    private static final String stateGrainId = "stateGrainId";
    private static final String stateHSL = "stateH";
    private static final String stateRough = "stateRough";
    private static final String stateMetallic = "stateMetallic";
    private static final String stateScale = "stateScale";
    private static final String stateOpacity = "stateOpacity";
    private static final String stateWidth = "stateWidth";
    private static final String stateHeight = "stateHeight";
    private static final String stateScript = "stateScript";

    // preference keys
    private final String roughness = "ROUGHNESS";
    private final String metallic = "METALLIC";
    private final String scale = "SCALE";
    private final String opacity = "OPACITY";
    private final String grainId = "GRAININDEX";
    private final String presetId = "PRESETINDEX";
    private final String colourKey = "COLOUR";
    private final String widthKey = "WIDTH";
    private final String heightKey = "HEIGHT";
    private final String CURRENT_GROUP = "CURRENT_GROUP";

    /**
     * Committed colour as hue in degrees (0 to 360), then saturation and value (0 to 1), in the
     * layout expected by Color.colorToHSV and Color.HSVToColor. The preview, the colour swatch and
     * the result Intent all read this array.
     */
    private float[] hsl = new float[]{60, 5f / 255f, 255f / 255f};
    /**
     * Pending colour while the colour dialog is open. The touch listener writes only to this
     * array, and the OK button copies it into hsl, so Cancel simply drops it.
     */
    private float[] hsl_tmp = new float[]{60, 5f / 255f, 255f / 255f};
    /**
     * Snapshot of the committed colour, taken each time the colour dialog is opened.
     */
    private float[] hsl_old = new float[]{60, 5f / 255f, 255f / 255f};

    ScrollView colourPopUp;
    LinearLayout dimensionsPopUp;
    FrameLayout presetsPopup;
    GridView presetsGrid;
    ImageView colour_selector, hue_selector;
    LayoutInflater inflater;
    AlertDialog dimensionsDialog, colourDialog;
    TextView nameEditText;
    LinearLayout grainImage;
    Bundle extras;
    /**
     * Filenames under Resources_NDK/Grains/Installed in listing order. Positions in the grain grid
     * and selectedGrain both index this list directly.
     */
    ArrayList<String> grainFiles = new ArrayList<String>();

    /**
     * Grid adapter for the grain picker. Each cell shows the grain asset as a repeating tile
     * beside a readable, localized name derived from the filename.
     */
    class GrainAdapter extends ArrayAdapter<String> {
        private Context context;

        public GrainAdapter(Context context, ArrayList<String> items) {
            super(context, android.R.layout.simple_dropdown_item_1line, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are, so only a null convertView triggers inflation
            // of grainslist.
            View view = convertView;
            if (view == null) {

                LayoutInflater inflater =
                        (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.grainslist, parent, false);
            }
            if(view != null) {
                if(position >= 0 && position < getCount()) {
                    String grain = getItem(position);

                    // try-with-resources closes the asset stream. On an IOException the cell keeps
                    // whatever background it had, which for a recycled cell is the previous
                    // grain's tile.
                    try (InputStream is = getAssets().open("Resources_NDK/Grains/Installed/" + grain)) {
                        // The cast assumes every installed grain decodes to a bitmap drawable.
                        // REPEAT tiling makes small grain images fill the whole preview cell.
                        BitmapDrawable d = (BitmapDrawable) Drawable.createFromStream(is, null);
                        d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        ((LinearLayout) view.findViewById(R.id.preview)).setBackgroundDrawable(d);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // process grain name
                    if (grain.contains("_"))
                        grain = grain.split("_")[1];
                    if (grain.contains(".png"))
                        grain = grain.replace(".png", "");
                    if (grain.contains(".mp3"))
                        grain = grain.replace(".mp3", "");

                    // Inserts a space before each capital letter except the first character. For
                    // "CoarseCanvas", i reaches 6 ('C'), the string becomes "Coarse Canvas", and
                    // the extra i++ steps over the inserted space so the same capital is not
                    // matched again.
                    int i = 1;
                    while (i < grain.length()) {
                        if (Character.isUpperCase(grain.charAt(i))) {
                            grain = grain.substring(0, i) + " " + grain.substring(i, grain.length());
                            i++;
                        }
                        i++;
                    }
                    // The spaced name is what the lookup expects, so this must run after the loop
                    // above.
                    grain = localizedGrainName(grain);

                    ((TextView) view.findViewById(R.id.name)).setText(grain);
                }
            }
            return view;
        }

        /**
         * Exact, case-insensitive match against the spaced names produced by getView. Any name not
         * listed here is shown unchanged.
         */
        private String localizedGrainName(String grainName)
        {
            if(grainName.compareToIgnoreCase("Canvas2") == 0)
                return getResources().getString(R.string.grain_canvas2);
            else if(grainName.compareToIgnoreCase("Coarse Canvas") == 0)
                return getResources().getString(R.string.grain_coarse_canvas);
            else if(grainName.compareToIgnoreCase("Coarse Paper") == 0)
                return getResources().getString(R.string.grain_coarse_paper);
            else if(grainName.compareToIgnoreCase("Crumpled") == 0)
                return getResources().getString(R.string.grain_crumpled);
            else if(grainName.compareToIgnoreCase("Fine Canvas") == 0)
                return getResources().getString(R.string.grain_fine_canavs);
            else if(grainName.compareToIgnoreCase("Fine Paper") == 0)
                return getResources().getString(R.string.grain_fine_paper);
            else if(grainName.compareToIgnoreCase("Grainy") == 0)
                return getResources().getString(R.string.grain_grainy);
            else if(grainName.compareToIgnoreCase("Hatching") == 0)
                return getResources().getString(R.string.grain_hatching);
            else if(grainName.compareToIgnoreCase("Lumpy Paper") == 0)
                return getResources().getString(R.string.grain_lumpy_paper);
            else if(grainName.compareToIgnoreCase("Mottled") == 0)
                return getResources().getString(R.string.grain_mottled);
            else if(grainName.compareToIgnoreCase("Pillowing") == 0)
                return getResources().getString(R.string.grain_pillowing);
            else if(grainName.compareToIgnoreCase("Soft") == 0)
                return getResources().getString(R.string.grain_soft);
            else
                return grainName;
        }
    }

    /**
     * Switches the screen into canvas-settings mode. It loads the live canvas values, locks the
     * size controls, and swaps the action bar to a layout without the name field. onCreate calls
     * it, and onConfigurationChanged calls it again after rebuilding the views.
     */
    private void forCanvasSettings() {
        if (forCanvasSettings) {
            // Must run before disableSettings and before the sliders are filled in onCreate,
            // because it replaces the default* fields and mWidth/mHeight with the canvas's own
            // values.
            getCanvasValues();
            disableSettings();
            if (nameEditText != null)
                nameEditText.setVisibility(View.GONE);

            if (getActionBar() != null) {
                ActionBar actionBar = getActionBar();
                ActionBar.LayoutParams p = new ActionBar.LayoutParams
                        (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View customView = inflater.inflate(R.layout.canvas_settings_action_bar, null);
                if (customView != null) {
                    actionBar.setCustomView(customView, p);
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setIcon(getResources().getDrawable(R.drawable.empty));
                }
            }

            if (findViewById(R.id.new_painting_gallery_groups_layout) != null)
                findViewById(R.id.new_painting_gallery_groups_layout).setVisibility(View.GONE);
            if (findViewById(R.id.recordScript) != null)
                findViewById(R.id.recordScript).setVisibility(View.GONE);
        }
    }

    /**
     * Locks the name field and the size controls, because the canvas size cannot be changed from
     * this screen. The matching onClick cases also return early when forCanvasSettings is true.
     */
    private void disableSettings() {
        // name textfield
        if (nameEditText != null) {
            nameEditText.setClickable(false);
            nameEditText.setTypeface(Typeface.DEFAULT_BOLD);
            nameEditText.setFocusable(false);
            nameEditText.setBackgroundDrawable(null);
            nameEditText.setAlpha(0.7f);
        }

        // settings view
        findViewById(R.id.paintingDimensions).setClickable(false);
        findViewById(R.id.change_orientation).setClickable(false);
        findViewById(R.id.change_orientation).setEnabled(false);
        if(findViewById(R.id.paintingDimensions) != null)
            findViewById(R.id.paintingDimensions).setAlpha(0.6f);
        if(findViewById(R.id.change_orientation) != null)
            findViewById(R.id.change_orientation).setAlpha(0.6f);
        if(findViewById(R.id.size_presets) != null)
            findViewById(R.id.size_presets).setAlpha(0.6f);
        if (findViewById(R.id.recordScript) != null)
            findViewById(R.id.recordScript).setVisibility(View.GONE);
    }

    private void hideOrShowScripting() {
    }

    /**
     * The order of steps matters. setContentView comes before any findViewById; defaults are
     * loaded before setGrainImage, setupColour and the slider setProgress calls read them; and
     * seekListener is attached only inside setupCanvasPresets, so the initial setProgress calls do
     * not trigger a render.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppGlobals.logDebug("NEW PAINTING - onCreate");
        super.onCreate(savedInstanceState);
        mContext = this;

        // The name field lives in the custom action bar view. Without an action bar, nameEditText
        // stays null, and every path that touches the name checks for that.
        if (getActionBar() != null) {
            ActionBar actionBar = getActionBar();
            ActionBar.LayoutParams p = new ActionBar.LayoutParams
                    (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            LayoutInflater inflater =
                    (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cv = inflater.inflate(R.layout.new_painting_action_bar, null);
            actionBar.setCustomView(cv, p);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setIcon(getResources().getDrawable(R.drawable.empty));
            nameEditText = (TextView) actionBar.getCustomView().findViewById(R.id.paintintName);
        }

        // extras is kept as a field because getCanvasValues later reads the current canvas width
        // and height from it.
        extras = getIntent().getExtras();
        if (extras != null) {
            forCanvasSettings = extras.getBoolean("CANVAS_SETTINGS");
        }

        setContentView(R.layout.new_painting_parity);
        hideOrShowScripting();

        // constrain size of painting activity to a reasonable value
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mWidth = screenWidth;
        mHeight = screenHeight;

        Point p = new Point(-1, -1);
        getWindow().getWindowManager().getDefaultDisplay().getSize(p);
        if (p.x > 0 && p.y > 0) {
            screenWidth = p.x;
            screenHeight = p.y;
            mWidth = screenWidth;
            mHeight = screenHeight;
        }

        // The real metrics and real size gathered here are used only for the two debug log lines.
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 17)
            display.getRealMetrics(dm);
        else
            display.getMetrics(dm);
        AppGlobals.logDebug("WINDOW SIZE 1: " + dm.widthPixels + "/" + dm.heightPixels);

        Point realSize = new Point();
        Display display2 = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 17)
            display2.getRealSize(realSize);
        else
            display2.getSize(realSize);
        AppGlobals.logDebug("WINDOW SIZE 2: " + realSize.x + "/" + realSize.y);

        // On low-density screens the static threshold is raised to 2000, and it stays raised for
        // the rest of the process.
        if (MainActivity.uiScale <= 1.0) {
            MAX_DIMENSION = 2000;
        }

        // Large screens start with a smaller painting. For example, 2560x1600 with uiScale 2
        // exceeds 1700 and becomes 1280x800; the same screen with uiScale 3.5 becomes 853x533 by
        // integer division.
        if (mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION) {
            if (MainActivity.uiScale > 3.0) {
                mWidth /= 3;
                mHeight /= 3;
            } else {
                mWidth /= 2;
                mHeight /= 2;
            }
        }

        // getDefaultValues receives the scaled screen size as the fallback for when no width or
        // height has been stored yet.
        if (forCanvasSettings) {
            forCanvasSettings();
        } else {
            getDefaultValues(mWidth, mHeight);
        }

        // Grain Files
        try {
            String[] files;
            files = getAssets().list("Resources_NDK" + File.separator + "Grains" + File.separator + "Installed");
            for (String file : files)
                grainFiles.add(file);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // constrain max size of painting
        MAXDIMENSION = (int) (Math.min(screenHeight - 15, screenWidth - getResources().getDimension(R.dimen.new_painting_layout_width) - 100));

        // Runs after grainFiles is filled, because it indexes that list with selectedGrain.
        setGrainImage();
        setupColour();

        ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setProgress(defaultRoughness);
        ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setProgress(defaultMetallic);
        ((CustomSeekBar) findViewById(R.id.scale_bar_np)).setProgress(defaultScale);
        ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setProgress(defaultOpacity);

        if (findViewById(R.id.focusLayout) != null)
            findViewById(R.id.focusLayout).requestFocus();

        // setup ui for presets
        setupCanvasPresets();

        setPaintingSize(mWidth, mHeight);

        // reset the overwrite flag
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putBoolean("OVERWRITE_THIS_TIME", false);
        editor.commit();

        // An empty folder name is shown under the localized top-level name. preSetPos stays 0
        // unless a folder matches defaultGroup exactly (case-sensitive).
        final Spinner s = (Spinner) findViewById(R.id.new_painting_gallery_groups_spinner);
        if (s != null) {
            List<String> subfolders = AppGlobals.listPaintingFolders();
            String[] groups = new String[subfolders.size()];
            int preSetPos = 0;
            for (int i = 0; i < subfolders.size(); i++) {
                String group = subfolders.get(i);
                if (group.compareToIgnoreCase("") == 0)
                    groups[i] = getResources().getString(R.string.artrage_paintings_folder_name);
                else
                    groups[i] = group;

                if (subfolders.get(i).compareTo(defaultGroup) == 0)
                    preSetPos = i;
            }
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groups);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            s.setSelection(preSetPos);
        }
        if (s != null) {
            // Changing the group regenerates the name when the field is empty or when a .ptg of
            // that name already exists in the newly chosen folder.
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String subFolder = AppGlobals.paintingsDir + File.separator + getSelectedSubFolder() + File.separator;
                    if (nameEditText != null) {
                        if (nameEditText.getText().toString().compareToIgnoreCase("") == 0 || new File(subFolder + nameEditText.getText().toString() + ".ptg").exists())
                            setUniquePaintingName();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // Canvas-settings mode keeps the name field hidden, so no name is generated.
        if (!forCanvasSettings)
            setUniquePaintingName();

        // The listeners are added before the first render. The preview listener then rebuilds the
        // proxy bitmap once the preview view has a real size.
        addPreviewLayoutChangeListener();
        addLayoutChangeListener();
        renderCanvasProxyWithGrainBitmap();
    }

    /**
     * lastWidth and lastHeight make sure the proxy bitmap is reallocated only when the preview's
     * size actually changes, not on every layout pass.
     */
    private void addPreviewLayoutChangeListener() {
        if(findViewById(R.id.canvas_preview) != null) {
            findViewById(R.id.canvas_preview).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                private int lastWidth = -1, lastHeight = -1;

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newWidth = right - left;
                    int newHeight = bottom - top;
                    if (newWidth != lastWidth || newHeight != lastHeight) {
                        lastWidth = newWidth;
                        lastHeight = newHeight;
                        resizePreviewBitmap(newWidth, newHeight);
                    }
                }
            });
        }
    }

    /**
     * Applies resetSizeSettings after layout, because only then do the full layout and the action
     * bar report real sizes.
     */
    private void addLayoutChangeListener() {
        findViewById(R.id.new_painting_full_layout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // reset the size once the layout is known, unless a size was set or stored
                if (!sizeSet && (AppGlobals.prefs.getInt(widthKey, -1) == -1 || AppGlobals.prefs.getInt(heightKey, -1) == -1))
                    resetSizeSettings();
            }
        });
    }

    private void changePreviewBitmapSize(long width, long height) {
        ((ImageView) findViewById(R.id.canvas_preview)).measure(-1, -1);
        AppGlobals.logDebug("preview size: " + ((ImageView) findViewById(R.id.canvas_preview)).getWidth() + "/" + ((ImageView) findViewById(R.id.canvas_preview)).getHeight());

        int divider;
        if (screenWidth <= MAX_DIMENSION && screenHeight <= MAX_DIMENSION)
            divider = 1;
        else if (MainActivity.uiScale > 3.0)
            divider = 3;
        else
            divider = 2;

        int previewWidth;
        int previewHeight;
        if (((ImageView) findViewById(R.id.canvas_preview)).getWidth() > 0 && ((ImageView) findViewById(R.id.canvas_preview)).getHeight() > 0) {
            previewWidth = ((ImageView) findViewById(R.id.canvas_preview)).getWidth() / divider;
            previewHeight = ((ImageView) findViewById(R.id.canvas_preview)).getHeight();
        } else {
            previewHeight = screenHeight;
            if (screenWidth > previewHeight) {
                if (previewHeight / mContext.getResources().getDisplayMetrics().density < 420f)
                    previewHeight = (int) (previewHeight - getResources().getDimension(R.dimen.ui_element_height) * 2f);
                previewWidth = (int) ((screenWidth - getResources().getDimension(R.dimen.new_painting_layout_width)) / divider);
            } else {
                previewWidth = screenWidth / divider;
                previewHeight = (int) (previewHeight - getResources().getDimension(R.dimen.ui_element_height) * 5f);
            }
        }
        previewHeight = previewHeight / divider;

        if (previewWidth > 10 && previewHeight > 10) {
            proxyCanvas = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            if (SetupCanvasProxyImage(proxyCanvas, true))
                renderCanvasProxyWithGrainBitmap();
            else {
                Toast.makeText(mContext, (String) mContext.getText(R.string.could_not_create_canvas_preview), Toast.LENGTH_SHORT).show();
                proxyCanvas.eraseColor(0xfffffa);
            }
            ((ImageView) findViewById(R.id.canvas_preview)).setImageBitmap(proxyCanvas);
            ((ImageView) findViewById(R.id.canvas_preview)).invalidate();
        }
    }

    /**
     * The proxy bitmap is the view size divided by uiScale. For example, a 900x600 preview at
     * uiScale 2 gets a 450x300 bitmap. If the native setup fails, a toast is shown and the bitmap
     * is erased before it is displayed. Sizes of 10 px or less are only logged.
     */
    private void resizePreviewBitmap(int width, int height) {
        if (width > 10 && height > 10) {
            proxyCanvas = Bitmap.createBitmap((int) (width / MainActivity.uiScale), (int) (height / MainActivity.uiScale), Bitmap.Config.ARGB_8888);
            if (SetupCanvasProxyImage(proxyCanvas, true))
                renderCanvasProxyWithGrainBitmap();
            else {
                Toast.makeText(mContext, (String) mContext.getText(R.string.could_not_create_canvas_preview), Toast.LENGTH_SHORT).show();
                proxyCanvas.eraseColor(0xfffffa);
            }
            ((ImageView) findViewById(R.id.canvas_preview)).setImageBitmap(proxyCanvas);
            ((ImageView) findViewById(R.id.canvas_preview)).invalidate();
            return;
        }
        AppGlobals.logDebug("resizePreviewBitmap too small");
    }

    /**
     * Returns the folder name used in file paths. The localized top-level label, a missing
     * spinner, or a missing selection all yield "", which places paintings directly in
     * paintingsDir.
     */
    private String getSelectedSubFolder() {
        String subFolder = "";
        if (findViewById(R.id.new_painting_gallery_groups_spinner) != null) {
            String tmpSubFolder = null;
            if (((Spinner) findViewById(R.id.new_painting_gallery_groups_spinner)).getSelectedItem() != null)
                tmpSubFolder = ((Spinner) findViewById(R.id.new_painting_gallery_groups_spinner)).getSelectedItem().toString();
            else
                tmpSubFolder = "";

            // Painting outside all subfolders
            if (tmpSubFolder.compareToIgnoreCase(getResources().getString(R.string.artrage_paintings_folder_name)) != 0)
                subFolder = tmpSubFolder;
        }
        return subFolder;
    }

    private List<CanvasSize> installDefaultSizePresets() {
        List list = new ArrayList<>();
        if (!AppGlobals.prefs.getBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED", false)) {
            list = CanvasSize.parseList(getResources().getStringArray(R.array.canvas_size_presets));
            Collections.sort(list, new CanvasSize.NameComparator());
            SharedPreferences.Editor editor = AppGlobals.prefs.edit();
            Set<String> presets = AppGlobals.prefs.getStringSet("CANVAS_SIZE_PRESETS", null);
            if (presets == null)
                presets = new HashSet<>();
            presets.addAll(CanvasSize.toStringSet(list));
            editor.putStringSet("CANVAS_SIZE_PRESETS", presets);
            editor.commit();
        }
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED", true);
        editor.commit();
        return list;
    }

    /**
     * Reads the live canvas through GetCanvasValues, laid out as indices 0 to 2 for RGB, 3 for
     * metallic, 4 for roughness, 5 and 6 for the grain bitmap size, 7 for scale and 8 for opacity.
     * Clearing selectedGrain and selectedPreset makes setGrainImage fall through to
     * selectedGrainBmp.
     */
    private void getCanvasValues() {
        long[] canvas_values;
        canvas_values = GetCanvasValues();
        defaultColour = Color.rgb((int) canvas_values[0], (int) canvas_values[1], (int) canvas_values[2]);
        defaultMetallic = (int) canvas_values[3];
        defaultRoughness = (int) canvas_values[4];
        defaultScale = (int) canvas_values[7];
        defaultOpacity = (int) canvas_values[8];
        selectedGrain = -1;
        selectedPreset = -1;

        // Bundle.getInt returns 0 for a missing key, so the <= 0 test also covers absent extras
        // and falls back to AppGlobals.fetchScreenSize.
        int wTmp = -1, hTmp = -1;
        if (extras != null) {
            wTmp = extras.getInt("CANVAS_SETTINGS_CURRENT_WIDTH");
            hTmp = extras.getInt("CANVAS_SETTINGS_CURRENT_HEIGHT");
        }
        if (wTmp <= 0 || hTmp <= 0) {
            Point p = AppGlobals.fetchScreenSize();
            wTmp = p.x;
            hTmp = p.y;
        }
        mWidth = wTmp;
        mHeight = hTmp;

        // A zero grain size yields a 1x1 placeholder, so selectedGrainBmp is never null after this
        // method returns.
        if (canvas_values[5] > 0 && canvas_values[6] > 0) {
            selectedGrainBmp = Bitmap.createBitmap((int) canvas_values[5], (int) canvas_values[6], Bitmap.Config.ARGB_8888);
            if (!GetCanvasGrainBitmap(selectedGrainBmp)) {
                AppGlobals.logDebug("COULDNT GET GRAIN BITMAP");
                selectedGrainBmp.eraseColor(0xfffffa);
            }
        } else {
            selectedGrainBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            selectedGrainBmp.eraseColor(0xfffffa);
        }
    }

    /**
     * Sizes the painting to the full layout plus the action bar, then reduces it like onCreate
     * does. For example, a 2400x1500 area at uiScale 2 becomes 1200x750.
     */
    private void resetSizeSettings() {
        DisplayMetrics dm = this.mContext.getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        int width = findViewById(R.id.new_painting_full_layout).getWidth();
        int height = findViewById(R.id.new_painting_full_layout).getHeight() + getActionBar().getHeight();

        mWidth = width;
        mHeight = height;

        if (mWidth >= MINSIZE && mWidth <= width &&
                mHeight >= MINSIZE && mHeight <= height) {
            mWidth = width;
            mHeight = height;
        }

        if (this.mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION)
        {
            if (MainActivity.uiScale > 3.0) {
                mWidth /= 3;
                mHeight /= 3;
            } else {
                mWidth /= 2;
                mHeight /= 2;
            }
        }

        setPaintingSize(mWidth, mHeight);
    }

    /**
     * The buttons are enabled only once setupCanvasPresets has finished. onConfigurationChanged
     * re-enables them on the new views.
     */
    private void enableButtons() {
        ((Button) findViewById(R.id.done_button)).setEnabled(true);
        ((Button) findViewById(R.id.cancel_button)).setEnabled(true);
        ((Button) findViewById(R.id.reset_button)).setEnabled(true);
        ((Button) findViewById(R.id.done_button)).setTextColor(getResources().getColor(R.color.text_dark));
        ((Button) findViewById(R.id.cancel_button)).setTextColor(getResources().getColor(R.color.text_dark));
        ((Button) findViewById(R.id.reset_button)).setTextColor(getResources().getColor(R.color.text_dark));
    }

    /**
     * Builds the colour dialog once and reuses it. The colour_button case in onClick resyncs its
     * indicators before each show.
     */
    private void setupColour() {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        colourPopUp = new ScrollView(this);
        LinearLayout colourV = new LinearLayout(this);
        colourV.setOrientation(LinearLayout.VERTICAL);
        View outer = inflater.inflate(R.layout.colour_popup_core, new LinearLayout(mContext), false);
        colourV.addView(inflater.inflate(R.layout.colour_popup_indicator, new LinearLayout(mContext), false));
        colourV.addView(outer);

        android.view.ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is 270*uiScale wide, and the hue and saturation/value pickers map positions
        // over 250*uiScale of it. The offsets used in colourTouch and updateCurrentColor depend on
        // these numbers.
        layoutParams.width = (int) (270 * MainActivity.uiScale);

        colourPopUp.addView(colourV);
        colourPopUp.setLayoutParams(layoutParams);
        colourPopUp.findViewById(R.id.hsl_chooser).setBackgroundResource(R.color.transparent);

        colourPopUp.findViewById(R.id.hue_chooser).setOnTouchListener(colourTouch);
        colourPopUp.findViewById(R.id.saturation_chooser1).setOnTouchListener(colourTouch);

        hue_selector = (ImageView) colourPopUp.findViewById(R.id.hue_selector);
        hue_selector.setY(19 * MainActivity.uiScale);

        colour_selector = (ImageView) colourPopUp.findViewById(R.id.colour_selector);

        colour_selector.setX(3 * MainActivity.uiScale);
        colour_selector.setY(3 * MainActivity.uiScale);

        // Converts the loaded default colour into hsl and copies it into hsl_tmp, so the dialog's
        // first touch starts from the committed colour.
        Color.colorToHSV(defaultColour, hsl);
        hsl_tmp[0] = hsl[0];
        hsl_tmp[1] = hsl[1];
        hsl_tmp[2] = hsl[2];

        background = (GradientDrawable) colourPopUp
                .findViewById(R.id.ic_selectedColour2).getBackground();

        updateCurrentColor();

        AlertDialog.Builder colour_builder = new AlertDialog.Builder(mContext);
        colour_builder.setTitle(R.string.colour);
        colour_builder.setView(colourPopUp);
        // Only OK commits the pending colour and re-renders the preview. Cancel leaves hsl
        // untouched.
        colour_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hsl[0] = hsl_tmp[0];
                hsl[1] = hsl_tmp[1];
                hsl[2] = hsl_tmp[2];
                renderCanvasProxyWithGrainBitmap();
                findViewById(R.id.color_image).setBackgroundColor(Color.HSVToColor(hsl));
            }
        });
        colour_builder.setNegativeButton(R.string.cancel, null);
        colourDialog = colour_builder.create();
        colourDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Maps a touch on the hue bar to hue, and a touch on the square to saturation (x) and value
     * (y). Results go into hsl_tmp only.
     */
    View.OnTouchListener colourTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            AppGlobals.logDebug("hsl    : " + hsl[0] + "/" + hsl[1] + "/" + hsl[2]);
            AppGlobals.logWarning("hsl_tmp: " + hsl_tmp[0] + "/" + hsl_tmp[1] + "/" + hsl_tmp[2]);
            // Stops the surrounding ScrollView from taking over vertical drags inside the pickers.
            colourPopUp.requestDisallowInterceptTouchEvent(true);

            switch (v.getId()) {
                case R.id.hue_chooser:
                    // Hue is the fraction of the bar's width, clamped and scaled to degrees. For
                    // example, x = 125 on a 250-wide bar gives 0.5 * 360 = 180.
                    hsl_tmp[0] = Math.max(0, Math.min(1f, e.getX() / v.getWidth()) * 360f);
                    hue_selector.setX(3 * MainActivity.uiScale + Math.max(0, Math.min(250f * MainActivity.uiScale, hsl_tmp[0] * 250f * MainActivity.uiScale / 360f)));
                    float[] hsv = new float[3];
                    hsv[0] = hsl_tmp[0];
                    hsv[1] = 1f;
                    hsv[2] = 1f;
                    background.setColor(Color.HSVToColor(hsv));
                    break;
                case R.id.saturation_chooser1:
                    // A cancelled gesture leaves the pending colour as it was.
                    if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                    float x = e.getX();
                    float y = e.getY();
                    // The touch is stretched by 270/250 and shifted by a 10*uiScale margin before
                    // normalising. At uiScale 1 with w = 250, x = 135 becomes 135.8, so saturation
                    // is about 0.54. y = 0 becomes -10, so value = 1.04, clamped to 1.
                    x = x * 270f / 250f;
                    y = y * 270f / 250f;
                    x -= 10f * MainActivity.uiScale;
                    y -= 10f * MainActivity.uiScale;

                    float w = v.getWidth();
                    hsl_tmp[1] = Math.min(1.0f, Math.max(0.0f, x / w));
                    hsl_tmp[2] = Math.min(1.0f, Math.max(0.0f, 1.0f - (y / w)));
                    // Centres the selector on the chosen point, using 7 as a half-size while the
                    // selector has not been measured yet.
                    colour_selector.setX(Math.max(0, Math.min(250f * MainActivity.uiScale, hsl_tmp[1] * 250f * MainActivity.uiScale)) - (colour_selector.getWidth() == 0 ? 7 : colour_selector.getWidth() / 2) + 10f * MainActivity.uiScale);
                    colour_selector.setY(Math.max(0, Math.min(250f * MainActivity.uiScale, (1.0f - hsl_tmp[2]) * 250f * MainActivity.uiScale)) - (colour_selector.getHeight() == 0 ? 7 * MainActivity.uiScale : colour_selector.getHeight() / 2) + 10f * MainActivity.uiScale);
                    break;
            }
            ((ImageView) colourPopUp.findViewById(R.id.new_colour_indicator)).setBackgroundColor(Color.HSVToColor(hsl_tmp));
            return true;
        }
    };

    /**
     * Positions both selectors from the committed hsl and paints the main swatch. Called before
     * the colour dialog opens, on reset, and after rotation.
     */
    private void updateCurrentColor() {
        hue_selector.setX(3 * MainActivity.uiScale + Math.max(0, Math.min(250f * MainActivity.uiScale, hsl[0] * 250f / 360f * MainActivity.uiScale)));
        colour_selector.setX(Math.max(0, Math.min(250f * MainActivity.uiScale, hsl[1] * 250f * MainActivity.uiScale)) - (colour_selector.getWidth() == 0 ? 7 * MainActivity.uiScale : colour_selector.getWidth() / 2) + 10f * MainActivity.uiScale);
        colour_selector.setY(Math.max(0, Math.min(250f * MainActivity.uiScale, (1.0f - (hsl[2])) * 250f * MainActivity.uiScale)) - (colour_selector.getHeight() == 0 ? 7 * MainActivity.uiScale : colour_selector.getHeight() / 2) + 10f * MainActivity.uiScale);

        float[] hsv = new float[3];
        hsv[0] = hsl[0];
        hsv[1] = 1f;
        hsv[2] = 1f;
        background.setColor(Color.HSVToColor(hsv));
        ((ImageView) findViewById(R.id.color_image)).setBackgroundColor(Color.HSVToColor(hsl));
    }

    // load the default values stored by setDefaultValues
    private void getDefaultValues(int defW, int defH) {
        if (AppGlobals.prefs == null)
            AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (AppGlobals.prefs != null) {
            defaultRoughness = AppGlobals.prefs.getInt(roughness, 50);
            defaultMetallic = AppGlobals.prefs.getInt(metallic, 0);
            defaultScale = AppGlobals.prefs.getInt(scale, 50);
            defaultOpacity = AppGlobals.prefs.getInt(opacity, 100);
            selectedGrain = AppGlobals.prefs.getInt(grainId, -1);
            selectedPreset = AppGlobals.prefs.getInt(presetId, -1);
            defaultColour = AppGlobals.prefs.getInt(colourKey, 0xfffffa);
            mWidth = AppGlobals.prefs.getInt(widthKey, defW);
            mHeight = AppGlobals.prefs.getInt(heightKey, defH);
            defaultGroup = AppGlobals.prefs.getString(CURRENT_GROUP, "");
        } else
            AppGlobals.logDebug("New PaintingActivity: Can't read Default Sahred Preferences");

        // With neither a preset nor a grain stored, grain index 5 is selected, matching
        // resetSettings.
        if (selectedPreset == -1 && selectedGrain == -1)
            selectedGrain = 5;
    }

    /**
     * The overrides from here to afterRenameFile satisfy BaseActivity callbacks that this screen
     * does not use. They are empty or only log.
     */
    @Override
    public void setCurrentSaveFile(String saveFile) {
    }

    @Override
    public void doInvalidate() {
        AppGlobals.logDebug("NewPaintingActivity: doInvalidate");
    }

    @Override
    public void doInvalidateRect(int x_start, int y_start, int w, int h) {
        AppGlobals.logDebug("NewPaintingActivity: doInvalidateRect");
    }

    @Override
    public void doReassignBitmap() {
    }

    @Override
    public void showColourSampler(long x, long y, long width, long height, long which) {
    }

    @Override
    public void hideColourPreview() {
    }

    @Override
    public void changeColourUI(int[] rgb, boolean alpha) {
    }

    @Override
    public void showBusy(long capacityRemaining) {
    }

    @Override
    public void onSamplingToolChanged() {
    }

    @Override
    public void updateFullScreenAdapter(PreviewFile preview) {
    }

    @Override
    public void updateBigPreview(int pos) {
    }

    @Override
    void updateGalleryAdapter() {}

    @Override
    void updateGalleryAdapter(int row, boolean watercolor) {
    }

    @Override
    void updateGalleryAdapter(String file) {
    }

    @Override
    public void showGeneralWarning() {

    }

    @Override
    void showToast(int res) {

    }

    @Override
    void showToast(String res) {

    }

    @Override
    public void showWarningIcon(long index) {

    }

    @Override
    public void showMemoryWarning() {

    }

    /**
     * Returns a 1x1 bitmap instead of null, so any caller still receives a usable Bitmap.
     */
    @Override
    public Bitmap getBitmapForByteArray(byte[] ba, boolean flip) {
        AppGlobals.logDebug("getBitmapForByteArray should not happen in NewPainting");
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getBitmapForSize(long w, long h, long p, boolean flip, boolean gif) {
        AppGlobals.logDebug("getBitmapForSize should not happen in NewPainting");
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public String getCurrentSaveFile() {
        return "";
    }

    @Override
    public void notifyGettingBigPreviewTasksFinished() {
    }

    @Override
    public void updateLayerPreview(long pi) {
    }

    @Override
    public void updateLayerOpacity(long pi) {
    }

    @Override
    public void updateLayerVisibility(long pi) {
    }

    @Override
    public void updateSelectedLayer(long pi) {
    }

    @Override
    public void notifyDataSetChangedFromBasic() {
    }

    @Override
    public void redrawLayers() {
    }

    @Override
    public void showProgress(long percentComplete, long timeRemaining, String cc) {
    }

    @Override
    void afterRenameFile(int oldIndex, File newFile) {
    }

    /**
     * Only logs. The custom sliders report through seekListener instead.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        AppGlobals.logDebug("onProgressChanged");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AppGlobals.logDebug("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AppGlobals.logDebug("onStopTrackingTouch");
    }

    /**
     * A change that is not from the user (setProgress from a preset, a reset or a rotation)
     * re-renders at once. User drags are throttled by the timer in onStartTrackingTouch.
     */
    CustomSeekBarListener seekListener = new CustomSeekBarListener() {
        @Override
        public void onProgressChanged(CustomSeekBar customSeekBar, int progress, boolean user) {
            if(!user)
                renderCanvasProxyWithGrainBitmap();
        }

        @Override
        public void onStartTrackingTouch(CustomSeekBar seekBar) {
            // A cancelled java.util.Timer cannot be scheduled again, so each drag gets a fresh
            // one. The task polls every 300 ms and renders only when progress has not changed
            // since the previous tick, that is when the slider pauses. The render is posted to the
            // UI thread because TimerTask runs on the timer's own thread.
            seekbarTimer.cancel();
            seekbarTimer = new Timer();
            currentProgress = seekBar.getProgress();
            final CustomSeekBar finalSeekBar = seekBar;
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // re-render once the slider has stopped moving
                    if(currentProgress == finalSeekBar.getProgress() && finalSeekBar.getId() != R.id.size_bar)
                        runOnUiThread(() -> renderCanvasProxyWithGrainBitmap());

                    // update currentProgress
                    currentProgress = finalSeekBar.getProgress();
                }
            };
            seekbarTimer.schedule(tt, 0, 300);
        }

        @Override
        public void onStopTrackingTouch(CustomSeekBar seekBar) {
            // Ends polling. The size bar resizes the painting through setPaintingSize, while every
            // other slider gets one final render with its settled value.
            seekbarTimer.cancel();
            if(seekBar.getId() == R.id.size_bar) {
                int w = mWidth;
                int h = mHeight;

                // resize on a percentage basis
                if(w > h) {
                    int percentageW = w * 100 / MAXDIMENSION;
                    w = percentageW * MAXDIMENSION;
                    h = (h * w) / mWidth;
                } else {
                    int percentageH = h * 100 / MAXDIMENSION;
                    h = percentageH * MAXDIMENSION;
                    w = (w * h) / mHeight;
                }
                setPaintingSize(w, h);
            } else
                renderCanvasProxyWithGrainBitmap();
        }
    };

    /**
     * Shared by all sliders. currentProgress is written from the timer thread and compared against
     * the dragged slider's progress.
     */
    Timer seekbarTimer = new Timer();
    int currentProgress = 0;

    /**
     * Sends the committed colour as RGB, the grainBitmap and the four slider values as 0 to 1
     * fractions to the native renderer. For example, progress 50 becomes 0.5. A false result is
     * only logged, and the preview keeps its last image.
     */
    private void renderCanvasProxyWithGrainBitmap(){
        int colour = Color.HSVToColor(hsl);
        float metallicity = ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress() / 100f;
        float roughness = ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress() / 100f;
        float scale = ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress() / 100f;
        float opacity = ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).getProgress() / 100f;
        if(RenderCanvasProxyImageWithBitmap(Color.red(colour), Color.green(colour), Color.blue(colour), grainBitmap, metallicity, roughness, scale, opacity))
            findViewById(R.id.canvas_preview).invalidate();
        else
            AppGlobals.logDebug("couldnt render canvas proxy with bitmap");
    }

    /**
     * Precedence is preset first, then the asset grain at selectedGrain, then the canvas grain
     * bitmap from getCanvasValues. It is called again after rotation because setContentView
     * replaces grainImage.
     */
    private void setGrainImage() {
        grainImage = (LinearLayout) findViewById(R.id.grains_image);
        if (selectedPreset >= 0) {
            adjustValuesByPreset(selectedPreset);
        } else if (grainFiles.size() > 0 && selectedGrain >= 0) {
            String file = grainFiles.get(selectedGrain);
            try (InputStream is = getAssets().open("Resources_NDK/Grains/Installed/" + file)) {
                BitmapDrawable d = (BitmapDrawable) Drawable.createFromStream(is, null);
                d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                grainImage.setBackgroundDrawable(d);

                SetGrainImageByIndex(selectedGrain, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (selectedGrainBmp != null) {
            // show user last used grain
            BitmapDrawable d = new BitmapDrawable(getResources(), selectedGrainBmp);
            d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            grainImage.setBackgroundDrawable(d);

            SetGrainImageByIndex(-1, selectedGrainBmp);
        }
    }

    /**
     * Canvas-settings result. It carries no width, height, name or folder, because those cannot
     * change here. The busy overlay stays up while the activity finishes.
     */
    private void changeCanvasWithCurrentSettings() {
        findViewById(R.id.busy).setVisibility(View.VISIBLE);
        setDefaultValues();     // save current settings
        Intent returnIntent = new Intent(mContext, MainActivity.class);
        returnIntent.putExtra("forCanvas", true);
        returnIntent.putExtra("hsl", hsl);
        returnIntent.putExtra("grain", selectedGrain);
        returnIntent.putExtra("presetIndex", selectedPreset);
        returnIntent.putExtra("roughness", ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress() / 100f);
        returnIntent.putExtra("metallicity", ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress() / 100f);
        returnIntent.putExtra("scale", ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress() / 100f);
        returnIntent.putExtra("opacity", ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).getProgress() / 100f);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Keeps only digits, so "1,920 px" becomes "1920". An empty field or a number too large for
     * int throws NumberFormatException and falls back to the screen size, reduced like onCreate
     * does. Both paths are then clamped to 400..2048, so 5000 becomes 2048 and 100 becomes 400.
     */
    private void finishChangingPaintingDimensions() {
        int width, height;
        String w = ((EditText) dimensionsPopUp.findViewById(R.id.width)).getText().toString().replaceAll("[^\\d]", "");
        String h = ((EditText) dimensionsPopUp.findViewById(R.id.height)).getText().toString().replaceAll("[^\\d]", "");
        try {
            width = Integer.parseInt(w);
            height = Integer.parseInt(h);

            mWidth = width;
            mHeight = height;
        } catch (NumberFormatException e) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
            mWidth = width;
            mHeight = height;

            if (width > MAX_DIMENSION || height > MAX_DIMENSION)
            {
                if (MainActivity.uiScale > 3.0) {
                    mWidth = width / 3;
                    mHeight = height / 3;
                } else {
                    mWidth = width / 2;
                    mHeight = height / 2;
                }
            }

        }
        mWidth = Math.max(MINSIZE, Math.min(MAX_CANVAS_SIZE, mWidth));
        mHeight = Math.max(MINSIZE, Math.min(MAX_CANVAS_SIZE, mHeight));

        setPaintingSize(mWidth, mHeight);
        dimensionsDialog.dismiss();
    }

    /**
     * notUnique changes the title and disables OK until the user edits. An empty overrideName
     * keeps the current name in the field, while a non-empty one carries the text typed before a
     * rename.
     */
    private void showNamePopUp(boolean notUnique, String overrideName) {
        if (nameEditText == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(notUnique ? R.string.painting_name_not_unique : R.string.name);

        if (inflater == null)
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout l = (LinearLayout) inflater.inflate(R.layout.painting_name_check, new LinearLayout(mContext), false);

        String name = nameEditText.getText().toString();

        final EditText input = (EditText) l.findViewById(R.id.paintingNameCheck);
        if (overrideName.compareToIgnoreCase("") == 0)
            input.setText(name);
        else
            input.setText(overrideName);

        builder.setView(l);
        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // b/o possible OVERWRITE option
                SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                editor.putBoolean("OVERWRITE_THIS_TIME", false);
                editor.commit();

                final String nameTmp = input.getText().toString();
                // Existence is checked in the currently selected folder. A clash opens a second
                // dialog where Rename reopens this popup with the typed text and Overwrite accepts
                // the name and sets OVERWRITE_THIS_TIME.
                if (!doesPaintingNameExist(nameTmp))
                    nameEditText.setText(nameTmp);
                else {
                    AppGlobals.logDebug("exists");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewPaintingActivity.this);

                    // set title
                    alertDialogBuilder.setTitle(R.string.rename_painting);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(R.string.duplicate_item_message)
                            .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showNamePopUp(false, nameTmp);
                                }
                            })
                            .setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    nameEditText.setText(nameTmp);

                                    // enable overwriting of painting files
                                    SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                                    editor.putBoolean("OVERWRITE_THIS_TIME", true);
                                    editor.commit();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(true);

                    // show it
                    if (!isFinishing())
                        alertDialog.show();
                }
            }
        });

        final AlertDialog dialog = builder.create();


        // Enter presses OK. The dialog reference is final so that this key listener can reach its
        // button.
        input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        // MainActivity.fileNameFilter restricts what can be typed. loadWithCurrentSettings strips
        // reserved characters again anyway.
        input.setFilters(new InputFilter[]{MainActivity.fileNameFilter});

        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();

        // getButton returns a button only after show(), which is why the notUnique disabling
        // happens here.
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            if (notUnique)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * which indexes the raw asset listing of Canvases/Installed, and the last four characters of
     * the filename are removed to form the name passed to GetPresetValues. Grid positions from
     * both preset dialogs are passed in directly.
     */
    private void adjustValuesByPreset(int which) {
        String[] canvasPresetList = null;
        try {
            canvasPresetList = getResources().getAssets().list("Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (which < canvasPresetList.length) {
            String qualifiedName = "Resources_NDK/Canvases/Installed/" + canvasPresetList[which].substring(0, canvasPresetList[which].length() - 4);
            long[] presetData = GetPresetValues(qualifiedName);
            // Only a 7-element result is applied. Colour channels apply only if each magnitude is
            // below 256, and each slider value only if it is 100 or less, so an out-of-range field
            // leaves that control as it was.
            if (presetData.length == 7) {
                if (Math.abs(presetData[0]) < 256 && Math.abs(presetData[1]) < 256 && Math.abs(presetData[2]) < 256) {
                    Color.RGBToHSV((int) presetData[0], (int) presetData[1], (int) presetData[2], hsl);
                    findViewById(R.id.color_image).setBackgroundColor(Color.HSVToColor(hsl));
                }

                if (presetData[3] <= 100)
                    ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setProgress((int) presetData[3]);
                if (presetData[4] <= 100)
                    ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setProgress((int) presetData[4]);
                if (presetData[5] <= 100)
                    ((CustomSeekBar) findViewById(R.id.scale_bar_np)).setProgress((int) presetData[5]);
                if (presetData[6] <= 100)
                    ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setProgress((int) presetData[6]);

                // show the grain of the selected preset
                BitmapDrawable d = new BitmapDrawable(getResources(), grainBitmap);
                d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                grainImage.setBackgroundDrawable(d);
                renderCanvasProxyWithGrainBitmap();
            }
        }
    }

    /**
     * Builds a separate dialog around the shared presetsPopup and replaces the grid's click
     * listener with one that dismisses this dialog.
     */
    public void showCanvasPresets() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.canvas_presets);
        builder.setView(presetsPopup);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        if (!isFinishing())
            dialog.show();

        presetsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adjustValuesByPreset(position);

                selectedGrain = -1;
                selectedPreset = position;
                dialog.dismiss();
            }
        });
    }

    private AlertDialog presetsDialog;
    /**
     * Lists the preset assets and creates placeholder entries for names ending in ".cpr.mp3".
     * PresetLoadTask later replaces entries by listing index. It also builds the reusable presets
     * dialog, attaches seekListener, hides the busy overlay, and sets the two flags that unlock
     * onClick and Done.
     */
    private void setupCanvasPresets() {
        // load list of raw presets
        canvasPresetList = null;
        try {
            canvasPresetList = getResources().getAssets().list(canvasPresetFolderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        canvasPresets = new ArrayList<>();
        if (canvasPresetList != null) {
            for (int i = 0; i < canvasPresetList.length; i++) {
                if (canvasPresetList[i] != null && canvasPresetList[i].length() > 8) {
                    if(canvasPresetList[i].endsWith(".cpr.mp3"))
                        canvasPresets.add(new CanvasPreset(canvasPresetList[i], true, getResources(), ""));
                }
            }
        }

        presetWidth = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);
        presetHeight = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);

        if (inflater == null)
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        presetsPopup = (FrameLayout) inflater.inflate(R.layout.canvas_presets_popup, new LinearLayout(mContext), false);

        presetsGrid = (GridView) presetsPopup.findViewById(R.id.presets_grid);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.canvas_presets);
        builder.setView(presetsPopup);
        builder.setNegativeButton(R.string.cancel, null);
        presetsDialog = builder.create();
        presetsDialog.setCanceledOnTouchOutside(true);

        presetsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adjustValuesByPreset(position);

                selectedGrain = -1;
                selectedPreset = position;
                presetsDialog.dismiss();
            }
        });

        if (canvasPresets != null) {
            presetsAdapter = new CanvasPresetsAdapter(mContext, canvasPresets);
            presetsGrid.setAdapter(presetsAdapter);
            presetsAdapter.notifyDataSetChanged();

            presetsLoaded = true;
        }
        finishedLoading = true;
        ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setOnSeekBarChangeListener(seekListener);
        ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setOnSeekBarChangeListener(seekListener);
        ((CustomSeekBar) findViewById(R.id.scale_bar_np)).setOnSeekBarChangeListener(seekListener);
        ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setOnSeekBarChangeListener(seekListener);
        findViewById(R.id.busy).setVisibility(View.GONE);
        enableButtons();
    }

    /**
     * Builds paintingsDir/sub/name.ptg. For the top-level folder, sub is "", which leaves a
     * doubled separator in the path.
     */
    private boolean doesPaintingNameExist(String name) {
        File file = new File(AppGlobals.paintingsDir + File.separator + getSelectedSubFolder() + File.separator + name + ".ptg");
        return file.exists();
    }

    /**
     * Writes the keys read by getDefaultValues. commit() is synchronous, so the values are stored
     * before the activity finishes.
     */
    private void setDefaultValues() {
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putInt(roughness, ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress());
        editor.putInt(metallic, ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress());
        editor.putInt(scale, ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress());
        editor.putInt(opacity, ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).getProgress());
        editor.putInt(grainId, selectedGrain);
        editor.putInt(presetId, selectedPreset);
        editor.putInt(colourKey, Color.HSVToColor(hsl));
        editor.putInt(widthKey, mWidth);
        editor.putInt(heightKey, mHeight);
        editor.putString(CURRENT_GROUP, getSelectedSubFolder());
        editor.commit();
    }

    /**
     * Does nothing until presetsLoaded is set at the end of setupCanvasPresets. One builder is
     * created up front and used only by the cases that build their dialog here.
     */
    public void onClick(View v) {
        if (presetsLoaded == false)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        switch (v.getId()) {
            case R.id.change_orientation:
                if (forCanvasSettings)
                    return;
                // Swapping the arguments turns, for example, 1280x752 into 752x1280.
                setPaintingSize(mHeight, mWidth);
                break;
            case R.id.recordScript:
                if (findViewById(R.id.recordScript) == null)
                    return;
                ((CustomCheckbox) findViewById(R.id.recordScript)).toggle();
                break;
            case R.id.paintintName:
                if (!forCanvasSettings)
                    showNamePopUp(false, "");
                break;
            case R.id.reset_button:
                // Saving right after the reset makes the reset values the stored defaults for next
                // time.
                resetSettings();     // set proxy canvas bitmap and render it with new settings
                setDefaultValues();
                break;
            case R.id.colour_button:
                // Syncs the selectors, both indicators and the pending colour with the committed
                // colour before showing the reused dialog.
                updateCurrentColor();
                hsl_tmp[0] = hsl[0];
                hsl_tmp[1] = hsl[1];
                hsl_tmp[2] = hsl[2];

                hsl_old[0] = hsl[0];
                hsl_old[1] = hsl[1];
                hsl_old[2] = hsl[2];

                ((ImageView) colourPopUp.findViewById(R.id.old_colour_indicator))
                        .setBackgroundColor(Color.HSVToColor(hsl));
                ((ImageView) colourPopUp.findViewById(R.id.new_colour_indicator))
                        .setBackgroundColor(Color.HSVToColor(hsl));
                if (!isFinishing())
                    colourDialog.show();
                break;

            // A fresh adapter and dialog are built on each tap. The selection is committed and
            // rendered only when SetGrainImageByIndex succeeds, while the swatch background is
            // replaced before that check.
            case R.id.grains_button:
                builder.setTitle(R.string.grains);
                FrameLayout grainsPopup = new FrameLayout(mContext);

                GridView gridview = new GridView(mContext);

                if (inflater == null)
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                grainsPopup = (FrameLayout) inflater.inflate(R.layout.canvas_presets_popup, new FrameLayout(mContext), false);
                gridview = (GridView) grainsPopup.findViewById(R.id.presets_grid);

                GrainAdapter newstuff = new GrainAdapter(mContext, grainFiles);
                gridview.setAdapter(newstuff);

                grainsPopup.findViewById(R.id.loading_icon).setVisibility(View.GONE);
                builder.setView(grainsPopup);
                builder.setNegativeButton(R.string.cancel, null);
                final AlertDialog dialog2 = builder.create();
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final String file = grainFiles.get(position);
                        try (InputStream is = getAssets().open(
                                "Resources_NDK/Grains/Installed/" + file)) {
                            BitmapDrawable d = (BitmapDrawable) Drawable
                                    .createFromStream(is, null);
                            d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                            grainImage.setBackgroundDrawable(d);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if( SetGrainImageByIndex(position, null) )
                        {
                            selectedGrain = position;
                            selectedPreset = -1;
                            renderCanvasProxyWithGrainBitmap();
                        }
                        dialog2.dismiss();
                    }
                });

                if (!isFinishing())
                    dialog2.show();
                dialog2.setCanceledOnTouchOutside(true);
                break;

            // The first tap starts PresetLoadTask, which shows the dialog when it finishes. Later
            // taps show the dialog directly.
            case R.id.presets_button:
                if (presetsDialog == null)
                    return;

                if (!canvasPresetsLoaded)
                    new PresetLoadTask().execute();
                else if (!isFinishing())
                    presetsDialog.show();
                break;

            case R.id.size_presets:
                if (forCanvasSettings)
                    return;

                // Only a CanvasPreset item changes the size. The other callbacks are empty.
                PresetList presetsList = new PresetList(this, "CANVAS_SIZE_PRESETS");
                presetsList.setCanvasSize(mWidth, mHeight);
                presetsList.setCallback(new ActionListener() {
                    @Override public void onNewPreset() {
                    }
                    @Override public void onRenamePreset(String oldName) {
                    }
                    @Override public void onImportPresets() {
                    }
                    @Override public void onExportPresets() {
                    }
                    @Override
                    public void onPresetSelected(Object item) {
                        if (item instanceof CanvasPreset) {
                            CanvasPreset preset = (CanvasPreset) item;
                            setPaintingSize(preset.getWidth(), preset.getHeight());
                        }
                    }
                });
                break;

            // Inflates a fresh popup on each open. The in-popup orientation button swaps only the
            // two text fields, and nothing is applied until OK or the keyboard's Done action calls
            // finishChangingPaintingDimensions.
            case R.id.paintingDimensions:
                if (forCanvasSettings)
                    return;

                builder.setTitle(R.string.painting_size);
                dimensionsPopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.new_painting_dimensions, new LinearLayout(mContext), false);
                ((TextView) dimensionsPopUp.findViewById(R.id.max_size_painting_text_view)).setText("(" + getResources().getString(R.string.max_size_painting) + " 2048 x 2048)");
                ((EditText) dimensionsPopUp.findViewById(R.id.width)).setText("" + mWidth);
                ((EditText) dimensionsPopUp.findViewById(R.id.height)).setText("" + mHeight);
                ((EditText) dimensionsPopUp.findViewById(R.id.width)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                builder.setView(dimensionsPopUp);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        finishChangingPaintingDimensions();
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);

                if (dimensionsPopUp.findViewById(R.id.change_orientation_in_popup) != null) {
                    dimensionsPopUp.findViewById(R.id.change_orientation_in_popup).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String w = ((EditText) dimensionsPopUp.findViewById(R.id.height)).getText().toString();
                            ((EditText) dimensionsPopUp.findViewById(R.id.height)).setText(((EditText) dimensionsPopUp.findViewById(R.id.width)).getText().toString());
                            ((EditText) dimensionsPopUp.findViewById(R.id.width)).setText(w);
                        }
                    });
                }
                dimensionsDialog = builder.create();

                ((EditText) dimensionsPopUp.findViewById(R.id.width)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                            finishChangingPaintingDimensions();
                        return false;
                    }
                });
                ((EditText) dimensionsPopUp.findViewById(R.id.height)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                            finishChangingPaintingDimensions();
                        return false;
                    }
                });

                dimensionsDialog.setCanceledOnTouchOutside(true);
                if (!isFinishing())
                    dimensionsDialog.show();
                dimensionsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;

            // Dispatches to one of the two result paths depending on the mode set in onCreate.
            case R.id.done_button:
                if (forCanvasSettings)
                    changeCanvasWithCurrentSettings();
                else
                    loadWithCurrentSettings();
                break;

            // Finishes without calling setResult.
            case R.id.cancel_button:
                findViewById(R.id.busy).setVisibility(View.VISIBLE);
                finish();
                break;
        }
    }

    public void onCanvasClick(View v) {
    }

    /**
     * Restores the built-in colour constant and the loaded slider defaults, and selects grain
     * index 5. The size is reset only for new paintings, because canvas size is locked in
     * canvas-settings mode.
     */
    private void resetSettings() {
        Color.colorToHSV(0xfffffa, hsl);
        updateCurrentColor();

        ((CustomNegativeSeekBar)findViewById(R.id.roughness_bar_np))
                .setProgress(defaultRoughness);
        ((CustomSeekBar) findViewById(R.id.metallic_bar_np))
                .setProgress(defaultMetallic);
        ((CustomSeekBar) findViewById(R.id.scale_bar_np))
                .setProgress(defaultScale);
        ((CustomSeekBar) findViewById(R.id.opacity_bar_np))
                .setProgress(defaultOpacity);

        selectedGrain = 5;
        selectedPreset = -1;
        if(!forCanvasSettings)
            resetSizeSettings();

        // Applies the grain on the native side before grainBitmap is tiled into the swatch and the
        // preview is rendered.
        SetGrainImageByIndex(selectedGrain, null);

        BitmapDrawable d = new BitmapDrawable(getResources(), grainBitmap);
        d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        grainImage.setBackgroundDrawable(d);

        renderCanvasProxyWithGrainBitmap();
    }

    /**
     * Removes reserved filename characters, so "My/Pic?" becomes "MyPic". If nothing is left, a
     * unique Untitled name is generated. Settings are then saved, and the result Intent carries
     * colour, grain, preset, size, name, sliders, folder and the script flag.
     */
    private void loadWithCurrentSettings() {
        if (finishedLoading == false)
            return;

        FirebaseCrashlytics rco = FirebaseCrashlytics.getInstance();
        rco.log("NewPaintingActivity loadWithCurrentSettings");
        findViewById(R.id.busy).setVisibility(View.VISIBLE);

        // sanitize name! -----------------------------
        String name = getResources().getString(R.string.untitled);
        if (nameEditText != null) {
            name = nameEditText.getText ( ).toString ( );
            name = name.replace ( "\\", "" )
                       .replace ( "/", "" )
                       .replace ( ":", "" )
                       .replace ( "*", "" )
                       .replace ( "?", "" )
                       .replace ( "\"", "" )
                       .replace ( "<", "" )
                       .replace ( ">", "" )
                       .replace ( "|", "" )
                       .replace ( "^", "" )
                       .replace ( ";", "" );

            nameEditText.setText ( name );
            if( nameEditText.getText().toString().compareTo("") == 0) {
                setUniquePaintingName();
                name = nameEditText.getText().toString();
            }
        }
        // sanitize name! ----------------------------- end


        // store default values so they can be preloaded into the UI next time
        setDefaultValues();

        boolean record_script = false;
        Intent returnIntent = new Intent(mContext, MainActivity.class);
        returnIntent.putExtra("forCanvas", false);
        returnIntent.putExtra("hsl", hsl);
        returnIntent.putExtra("grain", selectedGrain);
        returnIntent.putExtra("width", mWidth);
        returnIntent.putExtra("height", mHeight);

        returnIntent.putExtra("name", name);
        returnIntent.putExtra("presetIndex", selectedPreset);

        if (findViewById(R.id.roughness_bar_np) != null)
            returnIntent.putExtra("roughness", ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress() / 100f);
        if (findViewById(R.id.metallic_bar_np) != null)
            returnIntent.putExtra("metallicity", ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress() / 100f);
        if (findViewById(R.id.scale_bar_np) != null)
            returnIntent.putExtra("scale", ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress() / 100f);
        if (findViewById(R.id.opacity_bar_np) != null)
            returnIntent.putExtra("opacity", ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).getProgress() / 100f);

        String group = "";
        if (findViewById(R.id.new_painting_gallery_groups_spinner) != null && ((Spinner) findViewById(R.id.new_painting_gallery_groups_spinner)).getSelectedItem() != null) {
            group = ((Spinner) findViewById(R.id.new_painting_gallery_groups_spinner)).getSelectedItem().toString();
            // The localized top-level label maps back to "", the same rule that
            // getSelectedSubFolder uses.
            if (group != null && group.compareToIgnoreCase(getResources().getString(R.string.artrage_paintings_folder_name)) == 0)
                group = "";
        }
        returnIntent.putExtra("subFolder", group);

        returnIntent.putExtra("REQUEST_CODE", 5);
        MainActivity.importedPaintingName = "";
        // The script flag is read only while the checkbox is visible. Otherwise it stays false.
        if( findViewById(R.id.recordScript) != null && findViewById(R.id.recordScript).getVisibility() == View.VISIBLE )
            record_script = ((CustomCheckbox)findViewById(R.id.recordScript)).isSelected();

        // Creates the Scripts folder, including any missing parent folders, before returning.
        File root = new File(MainActivity.getArtRageFolder() + File.separator + "Scripts");
        if (!root.exists())
            root.mkdirs();

        AppGlobals.logMessage("################################################## recordScript: "+(record_script?"true":"false"));
        returnIntent.putExtra("recordScript", record_script);
        MainActivity.importedPaintingName += "recordScript data = " + returnIntent.getBooleanExtra("recordScript", false) + " \n";
        rco.log("NewPaintingActivity loadWithCurrentSettings: " + returnIntent.getDataString());
        setResult(Activity.RESULT_OK, returnIntent);
        // Calls showCanvas(false) on the main view before this activity finishes.
        MainActivity.mainView.showCanvas(false);
        finish();
    }

    /**
     * The only method that sets sizeSet. It also refreshes the size label and, when the dimensions
     * popup exists, its two fields.
     */
    private void setPaintingSize(int w, int h) {
        ((TextView) findViewById(R.id.paintingDimensionsText)).setText(": " + w + " x " + h);
        mWidth = w;
        mHeight = h;
        if (dimensionsPopUp != null && dimensionsPopUp.findViewById(R.id.width) != null && dimensionsPopUp.findViewById(R.id.height) != null) {
            ((EditText) dimensionsPopUp.findViewById(R.id.width)).setText(mWidth + "");
            ((EditText) dimensionsPopUp.findViewById(R.id.height)).setText(mHeight + "");
        }
        sizeSet = true; // keeps the layout listener from resetting the size
    }

    /**
     * Tries "Untitled.ptg", then "Untitled1.ptg", "Untitled2.ptg" and so on until no file exists,
     * and shows the name without its 4-character ".ptg" suffix. The folder is created with mkdir,
     * which makes only the last path level.
     */
    private void setUniquePaintingName() {
        // generate a unique name
        String sub_folder = AppGlobals.paintingsDir + File.separator + getSelectedSubFolder() + File.separator;
        File dic_tmp = new File(sub_folder);
        if (!dic_tmp.exists())
            dic_tmp.mkdir();

        File newFile = new File(sub_folder + ((String) mContext.getText(R.string.untitled)) + ".ptg");
        int count = 1;
        while (newFile.exists()) {
            newFile = new File(sub_folder + ((String) mContext.getText(R.string.untitled)) + count + ".ptg");
            count++;
        }

        if (nameEditText != null)
            nameEditText.setText(newFile.getName().substring(0, newFile.getName().length() - 4));
    }

    /**
     * Lets other code refresh preset thumbnails through the static adapter. It does nothing before
     * any instance has created the adapter.
     */
    public static void invalidate() {
        if (presetsAdapter != null)
            presetsAdapter.notifyDataSetChanged();
    }

    private String[] canvasPresetList = null;
    private String canvasPresetFolderPath = "Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed";
    /**
     * canvasPresetsLoaded records that PresetLoadTask has finished. presetsLoaded records that the
     * adapter exists and gates onClick.
     */
    private boolean canvasPresetsLoaded = false;
    private int presetWidth = 140, presetHeight = 140;
    private boolean presetsLoaded = false;

    /**
     * Fills the preset thumbnails off the UI thread. Each thumbnail comes from a cached PNG if one
     * exists; otherwise it is rendered natively and then cached. onPostExecute refreshes the grid
     * and shows the presets dialog.
     */
    class PresetLoadTask extends AsyncTask<Void, Integer, Void> {
        long startTime = 0;
        @Override protected void onPreExecute() {
            findViewById(R.id.busy).setVisibility(View.VISIBLE);
            startTime = new Date().getTime();
        }

        @Override protected void onPostExecute(Void result) {
            canvasPresetsLoaded = true;
            if (presetsAdapter != null)
                presetsAdapter.notifyDataSetChanged();
            findViewById(R.id.busy).setVisibility(View.GONE);
            presetsPopup.findViewById(R.id.loading_icon).setVisibility(View.GONE);
            if (!isFinishing())
                presetsDialog.show();

            AppGlobals.logDebug("CanvasPresetLoadingTime: " + (new Date().getTime() - startTime) + "ms");
        }

        @Override
        protected Void doInBackground(Void... params) {
            int size = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);
            SetupCanvasPresetProxyCanvas(size, size);
            if (canvasPresetList != null) {
                for (int i = 0; i < canvasPresetList.length; i++) {
                    if (canvasPresetList[i].length() > 4) {
                        // The last four characters are removed. For example, "Linen.cpr.mp3"
                        // becomes "/Linen.cpr", with its cached preview at the previews folder
                        // plus "/Linen.cpr.png".
                        String originalName = File.separator + canvasPresetList[i].substring(0, canvasPresetList[i].length() - 4);
                        String filePrefix = MainActivity.getCanvasPresetPreviewsFolder() + originalName + ".png";

                        boolean cprExists = new File(filePrefix).exists();
                        if (cprExists) {
                            Bitmap bmp = BitmapFactory.decodeFile(filePrefix);
                            canvasPresets.set(i, new CanvasPreset(bmp, canvasPresetList[i], true, getResources(), ""));
                        } else {
                            Bitmap bmpCanvasPreset = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                            if (GetCanvasPresetBitmap(canvasPresetFolderPath + originalName, bmpCanvasPreset)) {
                                canvasPresets.set(i, new CanvasPreset(bmpCanvasPreset, canvasPresetList[i], true, getResources(), ""));
                                // The next run reads this file instead of rendering the preset
                                // again.
                                saveCavasPresetBitmapWithoutTask(bmpCanvasPreset, filePrefix);
                            } else {
                                AppGlobals.logDebug("Could not load Canvas Preset: " + canvasPresetList[i]);
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality argument of 90. Errors are only
     * logged, and that preset keeps its in-memory thumbnail.
     */
    private void saveCavasPresetBitmapWithoutTask(Bitmap bmp, String filePrefix) {
        try {
            FileOutputStream out = new FileOutputStream(filePrefix);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (IOException e) {
            AppGlobals.logDebug("Could not write canvas preset preview PNG: IO Exception");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures sliders, name, colour and the script flag before setContentView replaces every
     * view, then restores them into the new views. seekListener is re-attached before setProgress,
     * so each restore triggers an immediate render.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (currentlyChangingOrientation)
            return;

        int r = ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress();
        int m = ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress();
        int s = ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress();
        int o = ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).getProgress();
        String name = "";
        if (nameEditText != null)
            name = nameEditText.getText().toString();
        // A local copy that shadows the field of the same name. It keeps the committed colour
        // across the rebuild.
        float[] hsl_tmp = new float[3];
        hsl_tmp[0] = hsl[0];
        hsl_tmp[1] = hsl[1];
        hsl_tmp[2] = hsl[2];

        boolean recordScript;
        if (findViewById(R.id.recordScript) == null || findViewById(R.id.recordScript).getVisibility() != View.VISIBLE)
            recordScript = false;
        else
            recordScript = ((CustomCheckbox) findViewById(R.id.recordScript)).isSelected();

        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.new_painting_parity);
        setGrainImage();

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // After this point, screenWidth and screenHeight hold the configuration's dp values, not
        // the pixel sizes read just above.
        screenWidth = newConfig.screenWidthDp;
        screenHeight = newConfig.screenHeightDp;
        findViewById(R.id.busy).setVisibility(View.GONE);

        ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setOnSeekBarChangeListener(seekListener);
        ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setOnSeekBarChangeListener(seekListener);
        ((CustomSeekBar) findViewById(R.id.scale_bar_np)).setOnSeekBarChangeListener(seekListener);
        ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setOnSeekBarChangeListener(seekListener);

        ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setProgress(r);
        ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setProgress(m);
        ((CustomSeekBar) findViewById(R.id.scale_bar_np)).setProgress(s);
        ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setProgress(o);
        if (nameEditText != null)
            nameEditText.setText(name);

        hsl[0] = hsl_tmp[0];
        hsl[1] = hsl_tmp[1];
        hsl[2] = hsl_tmp[2];

        enableButtons();

        setPaintingSize(mWidth, mHeight);
        updateCurrentColor();

        renderCanvasProxyWithGrainBitmap();

        // Presets are set up here only if the first setup had not finished. Otherwise the existing
        // adapter and dialog are kept.
        if (!finishedLoading)
            setupCanvasPresets();

        if (findViewById(R.id.recordScript) != null)
            findViewById(R.id.recordScript).setSelected(recordScript);

        hideOrShowScripting();

        if (forCanvasSettings)
            forCanvasSettings();

        addPreviewLayoutChangeListener();
        currentlyChangingOrientation = false;
    }

    /**
     * Threshold above which the starting size is divided by 2, or by 3 when uiScale exceeds 3. It
     * is static, and onCreate may raise it to 2000.
     */
    protected static int MAX_DIMENSION = 1700;
    /**
     * Upper clamp for typed dimensions, matching the 2048 x 2048 limit shown in the dimensions
     * popup.
     */
    static final int MAX_CANVAS_SIZE = 2048;
}
