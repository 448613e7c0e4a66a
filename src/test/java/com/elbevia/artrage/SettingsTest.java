package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Pen mode ticked in the settings screen: stored in the prefs the painting screen reads, and live at once. */
    @Test
    @SuppressWarnings("deprecation")
    public void penModeTickedInSettingsReachesThePaintingScreen() {
        AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppGlobals.verbose = false;
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "PEN_MODE".equals(((Preference) item).getKey())) row = i;
        }
        assertTrue(row >= 0);
        assertFalse(AppGlobals.prefs.getBoolean("PEN_MODE", false));

        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppGlobals.prefs.getBoolean("PEN_MODE", false));
        assertTrue(AppGlobals.verbose);
        assertEquals(settings.getString(com.elbevia.artrage.playstore.R.string.stylus_only),
                settings.settingsFragment.findPreference("PEN_MODE").getSummary());
    }
}
