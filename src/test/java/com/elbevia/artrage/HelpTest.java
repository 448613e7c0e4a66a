package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.elbevia.artrage.playstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** The help screen's four tabs: selecting each starts its page activity, which shows its page. */
    @Test
    @SuppressWarnings("unchecked")
    public void eachHelpTabOpensItsPage() throws Exception {
        HelpActivityTabs help = Robolectric.buildActivity(HelpActivityTabs.class).setup().get();
        TabHost tabHost = help.findViewById(android.R.id.tabhost);
        String[] tags = {"general", "tools", "colour", "files"};
        Class<?>[] pages = {HelpGeneralActivity.class, HelpToolsActivity.class, HelpColourActivity.class, HelpFilesActivity.class};
        int[] trunks = {R.id.help_general_layout, R.id.help_tools_layout, R.id.help_colour_layout, R.id.help_files_layout};
        for (int i = 0; i < tags.length; i++) {
            tabHost.setCurrentTabByTag(tags[i]);
            assertEquals(i, tabHost.getCurrentTab());
            // Robolectric's TabHost keeps the tab's content intent; start the page as the tab would
            Intent content = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
            Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(content.getComponent().getClassName());
            assertEquals(pages[i], page);
            Activity shown = Robolectric.buildActivity(page, content).setup().get();
            assertNotNull(shown.findViewById(trunks[i]));
        }
    }
}
