/*
 * Shows help as four tabs (general, tools, colours, files), each backed by a container view that
 * loadPage fills lazily. The frame layout and each page's content come in one of three size
 * classes, chosen from the screen width in dp. The per-page level fields record which class each
 * container was filled with, so a page is re-inflated only when the class changes or its container
 * is empty. The tapped tab's id is stored in shared preferences under HELP_PAGE, and after a
 * configuration change the frame is re-set and that tab is reopened by passing its id back through
 * onClick.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

public class HelpActivity extends Activity {
    /**
     * A curved label image, built the first time it is needed and reused whenever the colours page
     * is re-inflated.
     */
    Bitmap metallicBitmap;
    Display display;
    /**
     * -1 means the page was never filled, since loadPage stores only the size classes 1 to 3.
     */
    int generalPageLevel = -1;
    int toolsPageLevel = -1;
    int coloursPageLevel = -1;
    int filesPageLevel = -1;


    /**
     * Hides all four containers and makes the four tab buttons unfocusable, so that selectButton
     * can then give focus to the chosen button alone. The containers are null-checked but the
     * buttons are not, so each frame layout must contain all four buttons.
     */
    private void hidePages() {
        if (findViewById(R.id.page_general) != null)
            findViewById(R.id.page_general).setVisibility(View.GONE);
        if (findViewById(R.id.page_tools) != null)
            findViewById(R.id.page_tools).setVisibility(View.GONE);
        if (findViewById(R.id.page_colours) != null)
            findViewById(R.id.page_colours).setVisibility(View.GONE);
        if (findViewById(R.id.page_files) != null)
            findViewById(R.id.page_files).setVisibility(View.GONE);
        
        
        ((Button) findViewById(R.id.help_button_general)).setFocusable(false);
        ((Button) findViewById(R.id.help_button_tools)).setFocusable(false);
        ((Button) findViewById(R.id.help_button_colours)).setFocusable(false);
        ((Button) findViewById(R.id.help_button_files)).setFocusable(false);
    }

    private void applyScreenLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width in dp: e.g. 1080 px at density 2.625 is 411 dp (small), and 2560 px at density 2.0
        // is 1280 dp (large); exactly 600 or 1200 stays in the lower class because the tests are
        // strict.
        int dpWidth = (int) (metrics.widthPixels / metrics.density);
        int layoutMode = 1;  // 1 - small, 2 - normal, 3 - large
        // These thresholds (600/1200 dp) are the same as in loadPage, so the frame and its pages
        // share one size class.
        if (dpWidth > 1200)
            layoutMode = 3;
        else if (dpWidth > 600)
            layoutMode = 2;

        int layout;
        switch (layoutMode) {
            case 3:
                layout = R.layout.help_page;
                break;
            case 2:
                layout = R.layout.help_page_medium;
                break;
            default:
                layout = R.layout.help_page_small;
        }

        // setContentView replaces the whole tree, so the new page containers start empty; that is
        // why loadPage also re-inflates an empty container even when its stored level still
        // matches.
        setContentView(layout);
    }

    private void loadPage(int buttonId) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpWidth = (int) (metrics.widthPixels / metrics.density);
        int layoutMode;  // 1 - small, 2 - normal, 3 - large
        if (dpWidth > 1200)
            layoutMode = 3;
        else if (dpWidth > 600)
            layoutMode = 2;
        else
            layoutMode = 1;

        switch (buttonId) {

            case R.id.help_button_general: {
                // Re-inflate only when the size class changed or the container is empty because
                // the frame is new; otherwise the existing page is kept.
                if (generalPageLevel != layoutMode || ((LinearLayout)findViewById(R.id.page_general)).getChildCount() == 0) {
                    ((LinearLayout) findViewById(R.id.page_general)).removeAllViews();
                    switch (layoutMode) {
                        case 3:
                            ((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general, new LinearLayout(this), false));
                            break;
                        case 2:
                            ((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general_medium, new LinearLayout(this), false));
                            break;
                        default:
                            ((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general_small, new LinearLayout(this), false));
                    }
                }
                // Recorded even when nothing was inflated; in that case the value is the same as
                // before.
                generalPageLevel = layoutMode;
                break;
            }

            case R.id.help_button_tools: {
                if (toolsPageLevel != layoutMode || ((LinearLayout)findViewById(R.id.page_tools)).getChildCount() == 0) {
                    ((LinearLayout) findViewById(R.id.page_tools)).removeAllViews();
                    switch (layoutMode) {
                        case 3:
                            ((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools, new LinearLayout(this), false));
                            break;
                        case 2:
                            ((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools_medium, new LinearLayout(this), false));
                            break;
                        default:
                            ((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools_small, new LinearLayout(this), false));
                    }
                }
                toolsPageLevel = layoutMode;
                break;
            }

            case R.id.help_button_colours: {
                if (coloursPageLevel != layoutMode || ((LinearLayout) findViewById(R.id.page_colours)).getChildCount() == 0) {
                    ((LinearLayout) findViewById(R.id.page_colours)).removeAllViews();
                    switch (layoutMode) {
                        case 3:
                            ((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour, new LinearLayout(this), false));
                            break;
                        case 2:
                            ((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour_medium, new LinearLayout(this), false));
                            break;
                        default:
                            ((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour_small, new LinearLayout(this), false));
                    }

                    // Init metallic text
                    ImageView metallicText = (ImageView) findViewById(R.id.metallic_text_help);
                    if (metallicText != null) {

                        if (metallicBitmap == null) {
                            // A square bitmap 95 scaled units wide, e.g. 190 px when uiScale is 2.
                            int width = (int) (95 * MainActivity.uiScale);
                            int height = width;
                            RectF arcRect = new RectF(0, 0, width * 2, height * 2);
                            Path arc = new Path();
                            // The arc runs from the 9 o'clock point to the 12 o'clock point of an
                            // ellipse twice the bitmap's size, centred on the bitmap's
                            // bottom-right corner, so the quarter curve spans the bitmap; with a
                            // 190 px side it goes from (0,190) to (190,0).
                            arc.addArc(arcRect, -180, 90);

                            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            textPaint.setColor(getResources().getColor(R.color.text_dark));
                            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                            textPaint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
                            textPaint.setTextAlign(Paint.Align.CENTER);
                            // The text is stretched horizontally by 1.2 only below API 26.
                            if (Build.VERSION.SDK_INT < 26)
                                textPaint.setTextScaleX(1.2f);

                            metallicBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            metallicBitmap.eraseColor(Color.TRANSPARENT);
                            Canvas canvas = new Canvas(metallicBitmap);
                            // The vertical offset of 1.4 text sizes moves the baseline off the arc
                            // toward its centre, which keeps the glyphs inside the bitmap.
                            canvas.drawTextOnPath(getResources().getString(R.string.metallic) + " 0%", arc, 0, 1.4f * getResources().getDimension(R.dimen.medium_textsize), textPaint);
                        }
                        // Set on each re-inflation, because the freshly inflated ImageView starts
                        // without the image.
                        metallicText.setImageBitmap(metallicBitmap);
                    }
                }

                coloursPageLevel = layoutMode;
                break;
            }

            case R.id.help_button_files: {
                if (filesPageLevel != layoutMode || ((LinearLayout) findViewById(R.id.page_files)).getChildCount() == 0) {
                    ((LinearLayout) findViewById(R.id.page_files)).removeAllViews();
                    switch (layoutMode) {
                        case 3:
                            ((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files, new LinearLayout(this), false));
                            break;
                        case 2:
                            ((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files_medium, new LinearLayout(this), false));
                            break;
                        default:
                            ((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files_small, new LinearLayout(this), false));
                    }
                }
                filesPageLevel = layoutMode;
                break;
            }
        }
    }

    private void showDefaultPage() {
        // Hides everything, makes sure the general page has content, then shows it and focuses its
        // tab button to mark the tab as selected.
        hidePages();
        loadPage(R.id.help_button_general);
        findViewById(R.id.page_general).setVisibility(View.VISIBLE);
        findViewById(R.id.help_button_general).setFocusableInTouchMode(true);
        findViewById(R.id.help_button_general).requestFocus();

    }

    private void restorePage(int buttonId) {
        // loadPage runs here and again inside onClick; the second call finds the container already
        // filled at the current class and does nothing.
        loadPage(buttonId);

        // Select menu button
        View button = new View(this);
        button.setId(buttonId);
        onClick(button);

        // Only the four tab ids map to a button; any other saved id leaves the focus unchanged.
        int buttonToFocus = -1;
        switch (button.getId()) {
            case R.id.help_button_general:
                buttonToFocus = R.id.help_button_general;
                break;
            case R.id.help_button_tools:
                buttonToFocus = R.id.help_button_tools;
                break;
            case R.id.help_button_colours:
                buttonToFocus = R.id.help_button_colours;
                break;
            case R.id.help_button_files:
                buttonToFocus = R.id.help_button_files;
                break;
        }

        if (buttonToFocus == -1)
            return;

        // The button must be focusable in touch mode for requestFocus to take effect while the
        // device is in touch mode.
        findViewById(buttonToFocus).setFocusableInTouchMode(true);
        findViewById(buttonToFocus).requestFocus();
    }

    private void selectButton(View button) {
        hidePages();
        // Focus marks the selected tab: hidePages cleared focusability on all the tabs, and this
        // step re-enables it on the tapped one only.
        button.setFocusableInTouchMode(true);
        button.requestFocus();
    }

    /**
     * Handles the tabs, the online link and close. Every path except the online link, close
     * included, ends by saving v.getId() under HELP_PAGE.
     */
    public void onClick(View v) {

        // The page is loaded before its container is made visible; ids that are not tabs match no
        // case in loadPage and load nothing.
        loadPage(v.getId());

        switch (v.getId()) {

            case R.id.help_button_general:
                selectButton(v);
                findViewById(R.id.page_general).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_tools:
                selectButton(v);
                findViewById(R.id.page_tools).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_colours:
                selectButton(v);
                findViewById(R.id.page_colours).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_files:
                selectButton(v);
                findViewById(R.id.page_files).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_ar_online:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.paintapp.example"));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {  // Handle case of no web browsers available
                    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
                } catch (Error err) {
                    // Ignored
                }

                // Returning here leaves the stored tab as the last one viewed.
                return;
            case R.id.help_button_close:
                this.finish();
                break;
        }

        // Save currently opened help page
        SharedPreferences.Editor prefs = AppGlobals.prefs.edit();
        // commit writes synchronously, so the value is saved before onClick returns.
        prefs.putInt("HELP_PAGE", v.getId());
        prefs.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Choosing the frame for the new width also throws away the contents of every page
        // container; the last saved tab is then reopened at the new size class.
        applyScreenLayout();

        int activePage = AppGlobals.prefs.getInt("HELP_PAGE", R.layout.help_general);
        restorePage(activePage);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content is set, so it runs before
        // super.onCreate and applyScreenLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent receivedIntent = getIntent();
        Bundle bundle = receivedIntent.getExtras();

        super.onCreate(savedInstanceState);

        applyScreenLayout();

        showDefaultPage();

        // Save currently opened help page
        SharedPreferences.Editor prefs = AppGlobals.prefs.edit();
        // Resets the stored page to general, so a later configuration change restores this
        // session's tab rather than one from an earlier visit.
        prefs.putInt("HELP_PAGE", R.id.help_button_general);
        prefs.commit();

        // Reaches into the main activity's static view and sets the undo and redo icons to full
        // opacity (255).
        ImageButton ib = (ImageButton) MainActivity.mainView.fullLayout.findViewById(R.id.ic_undo);
        ib.getDrawable().setAlpha(255);
        ib = (ImageButton) MainActivity.mainView.fullLayout.findViewById(R.id.ic_redo);
        ib.getDrawable().setAlpha(255);

        display = getWindowManager().getDefaultDisplay();
    }

}
