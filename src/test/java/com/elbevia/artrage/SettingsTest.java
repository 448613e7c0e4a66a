/*
 * Drives the settings screen and checks what each entry changes: stored preferences, row
 * summaries, the running painting screen and the screens an entry opens. The first two tests reach
 * the settings as a user does, through the painting screen's menu, and build them from the intent
 * that screen started for a result. The other two build the settings directly after setting
 * AppGlobals.prefs themselves. Statics shared between tests are reset by FreshProcess.reset before
 * each test and by endProcess after it. Every test uses clickRow to click a preference by its key
 * and idle to let posted main-looper work run.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }

    /**
     * Runs every task queued on the main looper, so work posted in answer to a click is done
     * before the next assertion reads its effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the list position whose Preference has the given key and clicks it as a user tap
     * would, then idles so any dialog or started activity exists.
     */
    private static void clickRow(CustomPreferenceActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // There is no break, so if two rows carry the same key, the last one is clicked.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) row = i;
        }
        // The key is the failure message, so a missing entry is named in the test report.
        assertTrue(key, row >= 0);
        // getChildAt counts only the children on screen, so the position is shifted by the first
        // visible one; for example, row 5 with row 2 first on screen is child 3.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        idle();
    }

    /**
     * Puts back the three AppGlobals fields these tests touch, in the state a new process starts
     * with.
     */
    @After
    public void endProcess() {
        // statics outlive a test: leave them as a new process has them
        AppGlobals.prefs = null;
        AppGlobals.verbose = false;
        AppGlobals.defaultEnabled = true;
    }

    /**
     * Settings opened from the painting screen's menu: the top bar moved to the bottom and pen mode
     * ticked are stored where the painting screen reads them, and the painting screen follows at once.
     */
    @Test
    public void settingsChangedFromThePaintingScreenReachIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A FeatureInfo with no name is how Android reports the OpenGL ES version; this one leaves
        // reqGlEsVersion at 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        AppGlobals.prefs = null; // a fresh start: the painting screen opens this run's prefs itself
        MainActivity painting = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainActivity.mainView.menuPopUp.findViewById(R.id.ic_settings_action).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(painting).getNextStartedActivityForResult();
        // The settings must be started for a result with this request code, so the painting screen
        // hears back when they close.
        assertEquals(18, started.requestCode);
        // The settings are built from the exact intent the painting screen started, so any extras
        // it set reach them.
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class, started.intent).setup().get();
        idle();

        clickRow(settings, "TOP_BAR_POS");
        ListView choices = (ShadowAlertDialog.getLatestAlertDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1); // "On bottom"
        idle();
        // The default "" makes the assertion fail if the key was never written.
        assertEquals("bottom", AppGlobals.prefs.getString("TOP_BAR_POS", ""));
        RelativeLayout.LayoutParams topBar = (RelativeLayout.LayoutParams)
                MainActivity.mainView.fullLayout.findViewById(R.id.top_pods).getLayoutParams();
        // This is checked while the settings are still open, so the move must reach the running
        // painting screen at once, not on return.
        assertEquals(RelativeLayout.TRUE, topBar.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(settings.getString(R.string.on_bottom), settings.settingsFragment.findPreference("TOP_BAR_POS").getSummary());

        // Clicking a tick-box row flips it, so the pref goes from unset (false) to true.
        clickRow(settings, "PEN_MODE");
        assertTrue(AppGlobals.prefs.getBoolean("PEN_MODE", false));
        assertTrue(AppGlobals.verbose); // the painting screen's stylus-only flag
        assertEquals(settings.getString(R.string.stylus_only), settings.settingsFragment.findPreference("PEN_MODE").getSummary());
    }

    /**
     * Touch pressure ticked in the settings before any calibration starts the calibration; the
     * calibration it saves reaches the painting screen once the settings return to it.
     */
    @Test
    public void touchPressureTurnedOnCalibratesForThePaintingScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        MainActivity painting = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainActivity.mainView.menuPopUp.findViewById(R.id.ic_settings_action).performClick();
        idle();
        Intent settingsIntent = shadowOf(painting).getNextStartedActivityForResult().intent;
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class, settingsIntent).setup().get();
        idle();

        // With no calibration yet, ticking touch pressure must start the calibration screen for a
        // result with request code 1.
        clickRow(settings, "USE_TOUCH_PRESSURE");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(CalibrationActivity.class.getName(), started.intent.getComponent().getClassName());
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, started.intent).setup().get();
        calibration.saveCalibration(0.2f, 0.5f, "Pen"); // as its save dialog's OK does
        // Hands the calibration's result code back to the settings, with the request intent and no
        // data, as the framework would on its return.
        shadowOf(settings).receiveResult(started.intent, shadowOf(calibration).getResultCode(), null);
        assertEquals(settings.getString(R.string.enabled), settings.settingsFragment.findPreference("USE_TOUCH_PRESSURE").getSummary());

        // Leaving the settings sets their result, which is then delivered to the painting screen
        // with the intent that started them.
        settings.onBackPressed();
        shadowOf(painting).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        assertTrue(MainActivity.mainView.useTouchPressure);
        // The offset and amplitude saved at 0.2 and 0.5 must arrive unchanged, within a float
        // tolerance of 1e-6.
        assertEquals(0.2f, MainActivity.mainView.touchPressureOffset, 1e-6f);
        assertEquals(0.5f, MainActivity.mainView.touchPressureAmplitude, 1e-6f);
    }

    /** The saved-calibrations entry opens the list of saved calibrations. */
    @Test
    public void savedCalibrationsEntryOpensTheirList() {
        // No painting screen runs here, so the test opens the prefs itself before building the
        // settings.
        AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // One saved calibration at index 0, with the count set to match; commit writes
        // synchronously, so the list reads it when built.
        AppGlobals.prefs.edit().putString("SAVED_CALIBRATION_TITLE_0", "Pen").putLong("SAVED_CALIBRATION_TIME_0", 1000L)
                .putInt("NUMBER_SAVED_CALIBRATIONS", 1).commit();
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        idle();

        clickRow(settings, "SELECT_PRESSURE_CALIBRATION");
        // The list is started plainly, not for a result, so it is read with
        // getNextStartedActivity.
        Intent list = shadowOf(settings).getNextStartedActivity();
        assertEquals(SavedCalibrationListActivity.class.getName(), list.getComponent().getClassName());
        SavedCalibrationListActivity shown = Robolectric.buildActivity(SavedCalibrationListActivity.class, list).setup().get();
        idle();
        ListView saved = shown.findViewById(R.id.saved_calibration_list);
        assertEquals("Pen", ((TextView) saved.getChildAt(0).findViewById(R.id.calibration_title)).getText().toString());
    }

    /** The About entry shows the version and opens the about screen, which shows it too. */
    @Test
    public void aboutEntryOpensTheAboutScreen() {
        AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        idle();
        // The About summary is "v " followed by MainActivity.versionName, the same text the about
        // screen shows.
        assertEquals("v " + MainActivity.versionName, settings.settingsFragment.findPreference("ABOUT").getSummary());

        clickRow(settings, "ABOUT");
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutArtRageActivity.class.getName(), about.getComponent().getClassName());
        AboutArtRageActivity shown = Robolectric.buildActivity(AboutArtRageActivity.class, about).setup().get();
        assertEquals("v " + MainActivity.versionName, ((TextView) shown.findViewById(R.id.version)).getText().toString());
    }
}
