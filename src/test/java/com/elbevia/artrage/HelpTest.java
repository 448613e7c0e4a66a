/*
 * Checks that the help screens open and lay out. Two tests press actions in the painting screen's
 * menu popup and follow the intents it sends into the tabbed help. The other two build the swiping
 * help directly under chosen screen qualifiers and read which size class its General page uses.
 * Each test starts from FreshProcess.reset, so static state such as MainActivity.mainView belongs
 * to the activity built in that test.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import com.elbevia.artrage.playstore.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }

    /** Help opened from the painting screen's menu: selecting each of its four tabs starts its page activity, which shows its page. */
    @Test
    @SuppressWarnings("unchecked")
    public void eachHelpTabOpensItsPage() throws Exception {
        // Storage permissions are granted and one system feature is listed before the painting
        // screen is built, as MainActivityTest's startWithStorage does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        AppGlobals.prefs = null; // a fresh start: the painting screen opens this run's prefs itself
        MainActivity painting = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.mainView.menuPopUp.findViewById(R.id.ic_help).performClick(); // the painting screen's help action
        shadowOf(Looper.getMainLooper()).idle();
        // The help action starts the tabbed help for a result with request code 13. The test
        // builds that activity itself from the captured intent.
        ShadowActivity.IntentForResult started = shadowOf(painting).getNextStartedActivityForResult();
        assertEquals(13, started.requestCode);
        HelpActivityTabs help = Robolectric.buildActivity(HelpActivityTabs.class, started.intent).setup().get();
        TabHost tabHost = help.findViewById(android.R.id.tabhost);
        // The three arrays are parallel: index i gives a tab's tag, the page activity that tab
        // must start and a view id expected in that page's layout.
        String[] tags = {"general", "tools", "colour", "files"};
        Class<?>[] pages = {HelpGeneralActivity.class, HelpToolsActivity.class, HelpColourActivity.class, HelpFilesActivity.class};
        int[] trunks = {R.id.help_general_layout, R.id.help_tools_layout, R.id.help_colour_layout, R.id.help_files_layout};
        for (int i = 0; i < tags.length; i++) {
            tabHost.setCurrentTabByTag(tags[i]);
            // Selecting by tag must land on tab i, which checks the order in which the tabs were
            // added.
            assertEquals(i, tabHost.getCurrentTab());
            // Robolectric's TabHost keeps the tab's content intent; start the page as the tab would
            Intent content = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
            Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(content.getComponent().getClassName());
            assertEquals(pages[i], page);
            // Building the page from the tab's own intent shows that the intent resolves and that
            // the page's layout holds the expected view.
            Activity shown = Robolectric.buildActivity(page, content).setup().get();
            assertNotNull(shown.findViewById(trunks[i]));
        }
    }

    /** "Buy" in the painting screen's menu opens help with the upgrade page over it. */
    @Test
    public void buyShowsTheUpgradePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        MainActivity painting = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The upgrade action also goes through the tabbed help. During set-up, the help starts the
        // upgrade page as a plain activity, not for a result.
        MainActivity.mainView.menuPopUp.findViewById(R.id.ic_upgrade_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HelpActivityTabs help = Robolectric.buildActivity(HelpActivityTabs.class,
                shadowOf(painting).getNextStartedActivityForResult().intent).setup().get();
        Intent upgrade = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(HelpUpgradeActivity.class, upgrade).setup().get();
        assertNotNull(shown.findViewById(R.id.help_upgrade_layout));
    }

    /** The swiping help screen, turned from 640 dp wide to 400 dp, builds its pages again in the small layouts. */
    @Test
    public void swipingHelpTurnedToANarrowScreenTakesTheSmallLayouts() {
        ActivityController<HelpActivityNew> help = openSwipingHelp();
        // Under the 640 dp wide landscape qualifiers set in openSwipingHelp, the General page
        // reports size class 2. After switching to 400 dp portrait and applying the configuration
        // change, it reports class 1.
        assertEquals(2, shownSizeClass(help.get()));
        RuntimeEnvironment.setQualifiers("w400dp-h640dp-port");
        help.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shownSizeClass(help.get()));
    }

    /** The swiping help screen, restored by the system, shows its pages again in their size class. */
    @Test
    public void swipingHelpRestoredShowsItsPagesAgain() {
        ActivityController<HelpActivityNew> help = openSwipingHelp();
        // recreate destroys the activity and builds it again from its saved state. The restored
        // pager must again show a General page with a view, in class 2.
        help.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shownSizeClass(help.get()));
    }

    private static ActivityController<HelpActivityNew> openSwipingHelp() {
        // Prefs go into AppGlobals, and the wide landscape qualifiers are set, before set-up, so
        // the first layout is built under them.
        AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.setQualifiers("w640dp-h400dp-land");
        ActivityController<HelpActivityNew> help = Robolectric.buildActivity(HelpActivityNew.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return help;
    }

    /** The size class of the General page that the pager shows. */
    private static int shownSizeClass(HelpActivityNew help) {
        // Only a General fragment that has a view counts; the first one found gives the sizeClass.
        for (Fragment page : help.getSupportFragmentManager().getFragments())
            if (page instanceof HelpActivityNew.HelpGeneralFragment && page.getView() != null)
                return ((HelpActivityNew.HelpGeneralFragment) page).sizeClass;
        throw new AssertionError("no General page shown");
    }
}
