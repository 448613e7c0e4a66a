/*
 * Robolectric tests that drive the painting screen through its own views: each test builds
 * MainActivity with storage permissions granted and one system feature listed, clicks top-bar
 * buttons, pop-up views, menu items and dialog buttons, and idles the main looper so work posted
 * by each click runs before it asserts. The helpers build on each other: tap clicks and idles,
 * menu goes through tap to reach an item of MainActivity.mainView.menuPopUp, and saveAs goes
 * through menu and then fills the dialog that appears. The tests share static state:
 * MainActivity.mainView, MainView.popupLocked, which is reset after every test,
 * MainView.swatchAdapter and the AppGlobals file fields. strokePaints judges a stroke by comparing
 * the composite bitmap before and after it.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The painting screen's top bar, its pop-ups, tool and size, colour samples, and the menu's save as and share. */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {


    private MainActivity activity;

    @Before
    public void start() {
        // This must run before the activity is built below, because setup() runs the activity's
        // creation against whatever state exists at that moment.
        FreshProcess.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // An empty FeatureInfo is enough to make the package manager's feature list non-empty
        // before MainActivity is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        // Makes AsyncTask work run at once on the calling thread, so a save or a share has
        // finished by the time the click that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what was posted to the main looper during creation, so the top bar and pop-ups are
        // ready before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Without this reset, a test that locks a pop-up would leave every later test in the same
     * process with a pop-up that canvas touches cannot close.
     */
    @After
    public void unlock() {
        // the lock is static
        MainView.popupLocked = false;
    }

    /**
     * Idling after the click lets handlers posted by the click run before the caller asserts.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A down and an up at the same point, 50 ms apart and with no move, sent straight to the
     * canvas container, so it arrives as a tap rather than a stroke.
     */
    private void tapCanvas() {
        View canvas = activity.findViewById(R.id.canvasImageContainer);
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast assumes the most recent dialog is an AlertDialog; any other kind of dialog throws a
     * ClassCastException here.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * The item is looked up in menuPopUp and not in the activity, after ic_system has been tapped
     * to open the menu pop-up.
     */
    private void menu(int item) {
        tap(R.id.ic_system);
        MainActivity.mainView.menuPopUp.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The name is typed without an extension; the save-as test expects the file to appear as the
     * name plus ".ptg".
     */
    private void saveAs(String name) {
        menu(R.id.ic_save_painting_as);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.paintingNameCheck)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean popUpShown() {
        return activity.findViewById(R.id.popup_container_wrap).getVisibility() == View.VISIBLE;
    }

    /**
     * Each button is tapped while the previous button's pop-up is still open, so the loop also
     * checks that one button switches the pop-up to its own title and content; the final tap
     * repeats the last button and must close it.
     */
    @Test
    public void topBarButtonsOpenTheirPopUpsAndASecondTapClosesIt() {
        int[] buttons = {R.id.ic_layers, R.id.ic_refs, R.id.ic_samples, R.id.ic_settings, R.id.ic_system};
        int[] titles = {R.string.layers, R.string.tracing, R.string.color_samples, R.string.tool_settings, R.string.menu};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertTrue(popUpShown());
            assertEquals(activity.getString(titles[i]), ((TextView) activity.findViewById(R.id.popup_title)).getText().toString());
            // Exactly one child in the body shows that switching replaces the previous pop-up's
            // content instead of stacking it.
            assertEquals(1, ((ViewGroup) activity.findViewById(R.id.popup_body)).getChildCount());
            assertEquals(buttons[i], MainActivity.mainView.currentlyOpenPopUpId);
        }
        tap(R.id.ic_system);
        assertFalse(popUpShown());
        // An id of 0 is what the view holds when no pop-up is open.
        assertEquals(0, MainActivity.mainView.currentlyOpenPopUpId);
    }

    @Test
    public void aCanvasTouchClosesAnUnlockedPopUpButNotALockedOne() {
        tap(R.id.ic_layers);
        tapCanvas();
        assertFalse(popUpShown());

        tap(R.id.ic_layers);
        // Tapping the pop-up's title bar locks it; the @After method clears the lock again.
        tap(R.id.popup_title_layout);
        tapCanvas();
        assertTrue(popUpShown());
    }

    @Test
    public void saveAsWritesUnderTheTypedNameAndOverwritesThatFileWhenAsked() {
        // The expected path is paintingsDir plus the typed name plus ".ptg".
        File sketch = new File(AppGlobals.paintingsDir, "Sketch.ptg");
        saveAs("Sketch");
        assertTrue(sketch.exists());
        assertEquals(sketch.getAbsolutePath(), AppGlobals.currentFile.getAbsolutePath());

        // Saving under the same name a second time brings up the duplicate-name dialog instead of
        // saving at once.
        saveAs("Sketch");
        AlertDialog clash = latestDialog();
        assertEquals(activity.getString(R.string.duplicate_item_message), shadowOf(clash).getMessage().toString());
        clash.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checks that declining did not write a file under the bare name, without the extension,
        // and that the current file is still the first save.
        assertFalse(new File(AppGlobals.paintingsDir, "Sketch").exists());
        assertEquals(sketch.getAbsolutePath(), AppGlobals.currentFile.getAbsolutePath());
    }

    @Test
    public void aToolPickedInThePodAndASizeTypedInTheSizeDialogReachTheEngine() {
        ActivityCallback engine = MainActivity.mainView.mActivityCallback;
        tap(R.id.buttonInk);
        // The ink button sets both AppGlobals.firstToolId and the engine's value under key 4 to
        // the same number.
        assertEquals(4917, AppGlobals.firstToolId);
        assertEquals(4917f, engine.getFloatValue(4L), 0f);

        tap(R.id.tool_size_display_layout);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.tool_size_edit_text)).setText("40");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The typed 40 reaches the engine as 40 / 100 = 0.4, within 0.001.
        assertEquals(0.4f, engine.getFloatValue(2L), 0.001f);
    }

    @Test
    public void theSamplesPopUpKeepsTheCurrentColourAsASwatch() {
        // The engine's colour is set before the samples pop-up opens, so the new swatch button has
        // that colour to keep.
        MainActivity.mainView.mActivityCallback.setColourRgb(10, 20, 30);
        tap(R.id.ic_samples);
        int before = MainView.swatchAdapter.getCount();
        MainActivity.mainView.colourPopUp.findViewById(R.id.new_swatch_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, MainView.swatchAdapter.getCount());
        // The new swatch is appended at the end of the list, so the last entry must be exactly
        // Color.rgb(10, 20, 30).
        assertEquals(Color.rgb(10, 20, 30), (int) MainView.swatchAdapter.swatches.get(MainView.swatchAdapter.swatches.size() - 1));
    }

    @Test
    public void shareSavesThePaintingToPicturesAsAPng() {
        // The painting is saved through the menu before the share menu item is used.
        menu(R.id.ic_save_painting);
        menu(R.id.ic_share);
        // Item 0 of the first share dialog leads to a second dialog, whose item 1 writes the PNG.
        shadowOf(latestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(latestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file is expected, so the public Pictures directory must hold nothing else
        // when the share runs.
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(pictures[0].getPath());
        // The PNG's width must equal the canvas width, so the shared image is the whole canvas at
        // full size.
        assertEquals(MainActivity.mainView.mActivityCallback.getCanvasSize()[0], png.getWidth());
    }

    /** A finger stroke across the screen at height y, as the window hands it on; true when it left paint. */
    private boolean strokePaints(int y) throws InterruptedException {
        long[] size = MainActivity.mainView.mActivityCallback.getCanvasSize();
        Bitmap before = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
        // The composite is read before the stroke so the later copies have something to compare
        // against.
        activity.GetCompositeBitmap(before);
        // The events go to the decor view so they pass through the window's whole view tree,
        // including any pop-up container lying over height y.
        View screen = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, y, 0));
        // Ten moves 20 px and 20 ms apart carry the finger from x = 60 to x = 240 before the up at
        // 240.
        for (int i = 1; i <= 10; i++)
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 40 + i * 20, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 240, y, 0));
        // The copy starts out equal to before, so the polling loop always runs at least once.
        Bitmap after = before.copy(before.getConfig(), true);
        MainView view = MainActivity.mainView;
        // Polls for up to 40 × 50 ms = 2 s and stops only once the composite has changed,
        // currentAction is 0 and currentTask is -1.
        for (int i = 0; i < 40 && (after.sameAs(before) || view.currentAction != 0 || view.currentTask != -1); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            activity.GetCompositeBitmap(after);
        }
        return !after.sameAs(before);
    }

    @Test
    public void aStrokeWhereAClosedPopUpWasPaints() throws InterruptedException {
        // Tapping the settings button twice opens and then closes its pop-up, so the strokes below
        // go through space the pop-up container took up.
        tap(R.id.ic_settings);
        tap(R.id.ic_settings);
        Rect old = new Rect();
        activity.findViewById(R.id.popup_container_wrap).getGlobalVisibleRect(old);
        assertTrue(strokePaints(old.centerY()));
        // A second stroke at the same height must also paint, so the first stroke left nothing
        // behind that blocks the next.
        assertTrue(strokePaints(old.centerY()));
    }

    @Test
    public void aStrokeAfterAnEmptyPresetNamePaints() throws InterruptedException {
        tap(R.id.ic_settings);
        // The presets button lives in the settings manager's own view, which is reached through
        // settingsManager.settingsView.
        MainActivity.mainView.settingsManager.settingsView.findViewById(R.id.tool_settings_presets_button).performClick();
        latestDialog().findViewById(R.id.canvas_size_preset_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = latestDialog();
        ((EditText) create.findViewById(R.id.new_preset_name)).setText("");
        // Confirming an empty preset name must not leave the screen in a state where the stroke
        // below draws nothing.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(strokePaints(150));
    }
}
