package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void clickRow(CustomPreferenceActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) row = i;
        }
        assertTrue(key, row >= 0);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pen mode ticked in the settings screen: stored in the prefs the painting screen reads, and live at once. */
    @Test
    @SuppressWarnings("deprecation")
    public void penModeTickedInSettingsReachesThePaintingScreen() {
        AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppGlobals.verbose = false;
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppGlobals.prefs.getBoolean("PEN_MODE", false));

        clickRow(settings, "PEN_MODE");

        assertTrue(AppGlobals.prefs.getBoolean("PEN_MODE", false));
        assertTrue(AppGlobals.verbose);
        assertEquals(settings.getString(com.elbevia.artrage.playstore.R.string.stylus_only),
                settings.settingsFragment.findPreference("PEN_MODE").getSummary());
    }

    /** The About entry shows the version and opens the about screen, which shows it too. */
    @Test
    public void aboutEntryOpensTheAboutScreen() {
        AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v " + MainActivity.versionName, settings.settingsFragment.findPreference("ABOUT").getSummary());

        clickRow(settings, "ABOUT");
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutArtRageActivity.class.getName(), about.getComponent().getClassName());
        AboutArtRageActivity shown = Robolectric.buildActivity(AboutArtRageActivity.class, about).setup().get();
        assertEquals("v " + MainActivity.versionName, ((TextView) shown.findViewById(com.elbevia.artrage.playstore.R.id.version)).getText().toString());
    }
}
