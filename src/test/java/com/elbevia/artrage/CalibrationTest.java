/*
 * Drives calibration and the saved-profile list through Robolectric, checking each step against
 * the default shared preferences. The first test records a timed drawing run, saves it under a
 * clashing name and renames it, then selects and deletes profiles in the list. It finally starts
 * the painting screen to check that the selected profile's values reach the main view. The other
 * two tests seed two profiles and rename one in the list, answering the name clash with Overwrite.
 * Each test starts from statics reset as in a new process, and from profiles written by
 * storeProfiles.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {


    /**
     * The same object that setUp places in AppGlobals.prefs. Assertions read saved profiles and
     * calibration keys from it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Robolectric keeps static fields between tests, so the app globals and MainActivity
        // statics are put back before each test.
        FreshProcess.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Points AppGlobals.prefs at the store the test writes to and reads from.
        AppGlobals.prefs = prefs;
    }

    /**
     * Runs every task already posted to the main looper without moving the clock. Dialogs and list
     * rows appear only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes profiles at indexes 0..n-1 with derived values. For example, storeProfiles("Pen")
     * stores TITLE_0 "Pen", TIME_0 1000, OFFSET_0 0.2 and AMPLITUDE_0 0.5. The first test later
     * expects exactly these values when it selects Pen.
     */
    private void storeProfiles(String... titles) {
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < titles.length; i++) {
            e.putString("SAVED_CALIBRATION_TITLE_" + i, titles[i]);
            e.putLong("SAVED_CALIBRATION_TIME_" + i, 1000L + i);
            e.putFloat("SAVED_CALIBRATION_OFFSET_" + i, 0.2f + i);
            e.putFloat("SAVED_CALIBRATION_AMPLITUDE_" + i, 0.5f + i);
        }
        // The count goes in the same edit as the indexed entries. commit writes synchronously, so
        // the activities built next see it.
        e.putInt("NUMBER_SAVED_CALIBRATIONS", titles.length).commit();
    }

    /** Waits (up to 10 s) for the app's timer threads, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Idling between sleeps lets main-looper work
        // posted from timer threads run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test if the condition never became true within the limit.
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles first so the list has laid out its rows. getChildAt counts visible rows, which matches
     * the profile index here because the list is short.
     */
    private static View row(Activity list, int i) {
        idle();
        return ((ListView) list.findViewById(R.id.saved_calibration_list)).getChildAt(i);
    }

    /**
     * Over six seconds of drawing with rising pressure: the pressure axis is chosen, its light and heavy
     * levels saved as a profile (a clashing name is answered with Rename), then the saved list shows
     * the profiles, selects one, which the painting screen then uses, and deletes another.
     */
    @Test
    public void calibrationRunSavesAProfileThatTheSavedListShowsSelectsAndDeletes() throws Exception {
        // Pre-existing "Pen" lets the later save of "pen" collide with it.
        storeProfiles("Pen");
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        View canvas = calibration.findViewById(R.id.callibration_canvas);
        // the canvas bitmap is made by a timer once the view is laid out
        waitFor(() -> calibration.canvasBitmap != null);

        long t = SystemClock.uptimeMillis();
        // Starts with pressure 0.1 and size 0.3. Only pressure changes in the moves below.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0.1f, 0.3f, 0, 1, 1, 0, 0));
        // 101 moves raise pressure by 0.005 each, from 0.1 at i = 0 to 0.6 at i = 100. The 100
        // short sleeps take about 2 s, and the last one of 4.2 s takes the run past six seconds.
        for (int i = 0; i <= 100; i++) {
            Thread.sleep(i < 100 ? 20 : 4200); // about 2 s of strokes, then a slow last move past 6 s
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + i, 10 + i,
                    0.1f + i * 0.005f, 0.3f, 0, 1, 1, 0, 0));
        }
        // No ACTION_UP is sent. The run must end on time alone.
        waitFor(() -> calibration.calculating); // the progress timer sees the six seconds, finger still down
        idle();
        // Advances the looper clock 1.1 s so delayed animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the calculating animation
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // shown a second after it

        AlertDialog save = latestDialog();
        // The warning starts hidden before any name is entered.
        assertEquals(View.GONE, save.findViewById(R.id.save_calibration_warning).getVisibility());
        ((EditText) save.findViewById(R.id.save_calibration_edit_text)).setText("pen");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // name taken: Rename
        idle();
        EditText name = latestDialog().findViewById(R.id.save_calibration_edit_text);
        // The rename dialog comes back filled with the rejected name.
        assertEquals("pen", name.getText().toString());
        name.setText("Light");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(calibration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calibration).getResultCode());
        // The new profile is appended at index 1, after the seeded one.
        assertEquals(2, prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
        assertEquals("Light", prefs.getString("SAVED_CALIBRATION_TITLE_1", ""));
        assertEquals(0, prefs.getInt("TOUCH_CALIBRATION_TYPE", -1));
        // Expected values for the rising-pressure run above, within 1e-4.
        assertEquals(0.13f, prefs.getFloat("TOUCH_CALIBRATION_OFFSET", 0), 1e-4f);
        assertEquals(0.45f, prefs.getFloat("TOUCH_CALIBRATION_AMPLITUDE", 0), 1e-4f);
        // The selected profile is recorded by its save time, not by its index.
        assertEquals(prefs.getLong("SAVED_CALIBRATION_TIME_1", 0), prefs.getLong("SELECTED_CALIBRATION", 0));

        SavedCalibrationListActivity list = Robolectric.buildActivity(SavedCalibrationListActivity.class).setup().get();
        assertEquals("Pen", ((TextView) row(list, 0).findViewById(R.id.calibration_title)).getText().toString());
        assertEquals("Light", ((TextView) row(list, 1).findViewById(R.id.calibration_title)).getText().toString());
        // Selecting Pen copies its stored offset and amplitude into the active keys and records
        // its time, 1000, as selected.
        row(list, 0).performClick(); // select Pen
        assertTrue(list.isFinishing());
        assertEquals(1000L, prefs.getLong("SELECTED_CALIBRATION", 0));
        assertEquals(0.2f, prefs.getFloat("TOUCH_CALIBRATION_OFFSET", 0), 1e-6f);
        assertEquals(0.5f, prefs.getFloat("TOUCH_CALIBRATION_AMPLITUDE", 0), 1e-6f);

        // A new list activity is needed because the previous one finished on selection.
        list = Robolectric.buildActivity(SavedCalibrationListActivity.class).setup().get();
        row(list, 1).findViewById(R.id.single_calibration_delete).performClick(); // delete Light
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After deleting index 1, Pen remains at index 0 and the adapter shrinks to one row.
        assertEquals(1, prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
        assertEquals("Pen", prefs.getString("SAVED_CALIBRATION_TITLE_0", ""));
        assertEquals(1, ((ListView) list.findViewById(R.id.saved_calibration_list)).getAdapter().getCount());

        // the painting screen, with touch pressure switched on in the settings, takes the selected profile
        prefs.edit().putBoolean("USE_TOUCH_PRESSURE", true).commit();
        // Grants storage permissions and adds a system feature before the painting screen is
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // mainView was set to null in setUp, so these values come from the MainActivity started
        // above. They match Pen: mode 0, offset 0.2, amplitude 0.5.
        assertTrue(MainActivity.mainView.useTouchPressure);
        assertEquals(0, MainActivity.mainView.touchPressureMode);
        assertEquals(0.2f, MainActivity.mainView.touchPressureOffset, 1e-6f);
        assertEquals(0.5f, MainActivity.mainView.touchPressureAmplitude, 1e-6f);
    }

    /** Renaming a profile in the saved list to a taken name, answered with Overwrite, leaves one profile. */
    @Test
    public void renameToATakenNameOverwritesTheOtherProfile() {
        storeProfiles("Pen", "Brush");
        SavedCalibrationListActivity list = Robolectric.buildActivity(SavedCalibrationListActivity.class).setup().get();
        row(list, 0).findViewById(R.id.single_calibration_edit).performClick();
        idle();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.change_calibration_title)).setText(" brush ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Overwrite
        idle();

        // Brush at index 1 is removed. The renamed entry keeps Pen's time, 1000, at index 0 and
        // takes the title "brush".
        assertEquals(1, prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
        assertEquals("brush", prefs.getString("SAVED_CALIBRATION_TITLE_0", ""));
        assertEquals(1000L, prefs.getLong("SAVED_CALIBRATION_TIME_0", 0));
    }

    /** Renaming a profile to its own name in another case, answered with Overwrite, keeps it. */
    @Test
    public void renameToItsOwnNameWithOverwriteKeepsTheProfile() {
        storeProfiles("Pen", "Brush");
        SavedCalibrationListActivity list = Robolectric.buildActivity(SavedCalibrationListActivity.class).setup().get();
        row(list, 0).findViewById(R.id.single_calibration_edit).performClick();
        idle();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.change_calibration_title)).setText("pen");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Overwrite
        idle();

        // Overwriting a clash with the profile itself deletes nothing: both profiles stay, and
        // only the case of the title changes.
        assertEquals(2, prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
        assertEquals("pen", prefs.getString("SAVED_CALIBRATION_TITLE_0", ""));
        assertEquals("Brush", prefs.getString("SAVED_CALIBRATION_TITLE_1", ""));
    }
}
