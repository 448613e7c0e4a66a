/*
 * Robolectric tests of NewPaintingActivity, started either directly with a NEW_PAINTING or
 * CANVAS_SETTINGS extra, or from MainActivity's menu, where the started intent is captured and
 * used to build the screen. Tests fill the size, colour and preset dialogs, read the screen's
 * result intent and, for the full path, hand that result back to MainActivity and poll until
 * MainView reports the new width. startFromThePaintingScreen sets the main and started fields, and
 * makeThePainting reads them, so the first must be called before the second. Every dialog is read
 * through ShadowAlertDialog after the main looper has been idled.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-painting screen: its size, colour and size presets, and the painting the painting screen makes from its result. */
@RunWith(RobolectricTestRunner.class)
public class NewPaintingActivityTest {

    @Before
    public void freshProcess() {
        // Runs before every test so state held in statics by an earlier test does not reach this
        // one.
        FreshProcess.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog shown from a posted runnable exist before it is looked up,
        // and the non-null check makes a missing dialog fail here rather than as a later
        // NullPointerException.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The screen as the painting screen starts it for a new painting. */
    private static NewPaintingActivity startScreen() {
        // The NEW_PAINTING extra is set to true here, as the comment above says the painting
        // screen does.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPaintingActivity.class).putExtra("NEW_PAINTING", true);
        NewPaintingActivity screen = Robolectric.buildActivity(NewPaintingActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Types a size into the width/height dialog and confirms it. */
    private static void enterSize(NewPaintingActivity screen, String width, String height) {
        screen.findViewById(R.id.paintingDimensions).performClick();
        AlertDialog size = latestDialog();
        ((EditText) size.findViewById(R.id.width)).setText(width);
        ((EditText) size.findViewById(R.id.height)).setText(height);
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The label reads like ": 900 x 600", with the leading colon and space, as the tests compare
     * it.
     */
    private static String shownSize(NewPaintingActivity screen) {
        return ((TextView) screen.findViewById(R.id.paintingDimensionsText)).getText().toString();
    }

    /**
     * Set by startFromThePaintingScreen and read by makeThePainting.
     */
    private MainActivity main;
    private ShadowActivity.IntentForResult started;

    /** The screen as the painting screen's menu starts it. */
    private NewPaintingActivity startFromThePaintingScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the host lists no system features; a device always lists some (MainView looks for a pen)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The item is clicked on menuPopUp directly, without opening the menu pop-up first.
        MainActivity.mainView.menuPopUp.findViewById(R.id.ic_new_painting).performClick();
        idle();
        // Takes the intent MainActivity started for a result, so its component and request code
        // can be checked and the screen can be built from it.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewPaintingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(5, started.requestCode);
        // Building from the captured intent gives the screen exactly the extras the menu put in.
        NewPaintingActivity screen = Robolectric.buildActivity(NewPaintingActivity.class, started.intent).setup().get();
        idle();
        return screen;
    }

    /** Hands the screen's result to the painting screen, which makes the painting on a background task. */
    private void makeThePainting(Intent result) throws InterruptedException {
        // Delivers the result to MainActivity as if the screen had finished with RESULT_OK.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Polls for up to 1000 × 10 ms = 10 s without asserting; callers check the canvas size
        // afterwards, and a result with no width is compared against -1.
        for (int i = 0; i < 1000 && MainActivity.mainView.currentPaintingWidth != result.getIntExtra("width", -1); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void aNewPaintingOfAChosenSizeAndColourOpensAtThatSize() throws InterruptedException {
        NewPaintingActivity screen = startFromThePaintingScreen();
        enterSize(screen, "900", "600");
        // colour: a touch in the saturation/lightness square, 90% across and half-way down
        screen.findViewById(R.id.colour_button).performClick();
        AlertDialog colour = latestDialog();
        View square = colour.findViewById(R.id.saturation_chooser1);
        long t = SystemClock.uptimeMillis();
        // The touch is placed at 0.9 of the square's width and 0.5 of its height, in the square's
        // own coordinates.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getWidth() * 0.9f, square.getHeight() * 0.5f, 0));
        colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.findViewById(R.id.done_button).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(900, result.getIntExtra("width", -1));
        assertEquals(600, result.getIntExtra("height", -1));
        float[] hsl = result.getFloatArrayExtra("hsl");
        // The tolerance of 0.02 allows for the touch landing between the points the square can
        // resolve.
        assertEquals(0.93f, hsl[1], 0.02f);
        assertEquals(0.5f, hsl[2], 0.02f);

        makeThePainting(result);
        assertArrayEquals(new long[] {900, 600}, main.GetCurrentCanvasSize());
        long[] paper = main.GetCanvasValues();
        // The hsl extra is turned into a colour through Color.HSVToColor and must match the
        // paper's first three canvas values read as RGB.
        assertEquals(Color.HSVToColor(hsl), Color.rgb((int) paper[0], (int) paper[1], (int) paper[2]));
    }

    @Test
    public void theCanvasSettingsShowThePaperValuesANewPaintingWasMadeWith() throws InterruptedException {
        NewPaintingActivity screen = startFromThePaintingScreen();
        screen.findViewById(R.id.presets_button).performClick(); // the canvas presets load on a background task
        GridView presets = null;
        // Polls for up to 10 s until the latest dialog holds the presets grid, since the presets
        // load off the main thread.
        for (int i = 0; i < 1000 && presets == null; i++) {
            Thread.sleep(10);
            idle();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            presets = shown == null ? null : shown.findViewById(R.id.presets_grid);
        }
        // Picks the preset by its name, so a list without "Paper - Basic" selects nothing and the
        // checks below fail.
        for (int i = 0; i < presets.getAdapter().getCount(); i++)
            if (((CanvasPreset) presets.getAdapter().getItem(i)).getName().equals("Paper - Basic")) presets.performItemClick(null, i, i);
        idle();
        screen.findViewById(R.id.done_button).performClick();
        idle();
        makeThePainting(shadowOf(screen).getResultIntent());

        // the layers pop-up's all-layers options: Canvas settings
        MainActivity.mainView.fullLayout.findViewById(R.id.ic_layers).performClick();
        idle();
        MainActivity.mainView.layersManager.layersPanel.findViewById(R.id.layers_settings_button).performClick();
        ((ListView) shadowOf(latestDialog()).getView()).performItemClick(null, 4, 4);
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12, settings.requestCode);
        NewPaintingActivity canvas = Robolectric.buildActivity(NewPaintingActivity.class, settings.intent).setup().get();
        idle();
        // The canvas settings screen must show the paper values the painting was made with:
        // roughness 30, scale 40 and opacity 100 on their bars.
        assertEquals(30, ((CustomNegativeSeekBar) canvas.findViewById(R.id.roughness_bar_np)).getProgress());
        assertEquals(40, ((CustomSeekBar) canvas.findViewById(R.id.scale_bar_np)).getProgress());
        assertEquals(100, ((CustomSeekBar) canvas.findViewById(R.id.opacity_bar_np)).getProgress());
    }

    @Test
    public void aClearedNameIsSentAsAFreeUntitledName() {
        NewPaintingActivity screen = startFromThePaintingScreen();
        // The name field sits in the action bar's custom view, not in the screen's content.
        TextView name = screen.getActionBar().getCustomView().findViewById(R.id.paintintName);
        name.setText("");
        screen.findViewById(R.id.done_button).performClick();
        idle();

        String sent = shadowOf(screen).getResultIntent().getStringExtra("name");
        assertTrue(sent, sent.startsWith(screen.getString(R.string.untitled)));
        // The free untitled name is also written back into the name field, so the field and the
        // result agree.
        assertEquals(name.getText().toString(), sent);
    }

    @Test
    public void aSavedCanvasSizePresetIsOfferedAgain() {
        NewPaintingActivity screen = startScreen();
        enterSize(screen, "900", "600");

        screen.findViewById(R.id.size_presets).performClick();
        AlertDialog presets = latestDialog();
        // Opening the new-preset form, naming it and confirming saves the size entered above, 900
        // x 600.
        presets.findViewById(R.id.canvas_size_preset_new).performClick();
        ((EditText) presets.findViewById(R.id.canvas_size_preset_new_name)).setText("Poster");
        presets.findViewById(R.id.canvas_size_preset_new_ok).performClick();
        idle();
        // The presets dialog closes once the preset is saved.
        assertTrue(!presets.isShowing());

        screen.findViewById(R.id.change_orientation).performClick();
        // Swapping the orientation turns 900 x 600 into 600 x 900.
        assertEquals(": 600 x 900", shownSize(screen));

        screen.findViewById(R.id.size_presets).performClick();
        ListView list = latestDialog().findViewById(R.id.canvas_size_preset_list_view);
        ListAdapter rows = list.getAdapter();
        int poster = -1;
        for (int i = 0; i < rows.getCount(); i++)
            if (((CanvasPreset) rows.getItem(i)).getName().equals("Poster")) poster = i;
        assertTrue("the saved preset is not listed", poster >= 0);
        // Picking the saved preset restores 900 x 600, the size it was saved with, not the swapped
        // one.
        shadowOf(list).performItemClick(poster);
        idle();
        assertEquals(": 900 x 600", shownSize(screen));
    }

    @Test
    public void theSizeDialogKeepsEachSideWithin400And2048() {
        NewPaintingActivity screen = startScreen();
        enterSize(screen, "3000", "100");
        // Each side is clamped on its own: 3000 comes down to 2048 and 100 goes up to 400.
        assertEquals(": 2048 x 400", shownSize(screen));
    }

    @Test
    public void canvasSettingsKeepTheCanvasSizeAndReturnOnlyThePaper() {
        // as the layers pop-up starts it (request 12), the painting screen having opened the prefs
        AppGlobals.prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPaintingActivity.class)
                .putExtra("CANVAS_SETTINGS", true)
                .putExtra("CANVAS_SETTINGS_CURRENT_WIDTH", 700).putExtra("CANVAS_SETTINGS_CURRENT_HEIGHT", 500);
        NewPaintingActivity screen = Robolectric.buildActivity(NewPaintingActivity.class, intent).setup().get();
        idle();
        assertEquals(": 700 x 500", shownSize(screen));
        // In canvas-settings mode the orientation button leaves the size as it is.
        screen.findViewById(R.id.change_orientation).performClick();
        assertEquals(": 700 x 500", shownSize(screen));

        screen.findViewById(R.id.done_button).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(result.getBooleanExtra("forCanvas", false));
        // The result marks itself as for the canvas and carries paper values such as hsl and
        // roughness, but no width.
        assertTrue(!result.hasExtra("width") && result.hasExtra("hsl") && result.hasExtra("roughness"));
    }
}
