/*
 * Shows the help in a tab host with four tabs: General, Tools, Colour and Files. Each tab is
 * backed by a separate activity, given as an intent for the tab's content. onCreate builds the tab
 * specs, sets their indicator text from string resources, adds them in that order and puts a
 * custom background on each tab indicator that has a title view. When the starting intent carries
 * SHOW_UPGRADE_INFO set to true, it also opens the upgrade help activity above the tabs. The
 * options menu offers the same online link and up navigation as the pager help screen.
 */
package com.elbevia.artrage;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HelpActivityTabs extends TabActivity {
    TabSpec generalTab;
    TabSpec toolsTab;
    TabSpec colourTab;
    TabSpec filesTab;
    private FirebaseAnalytics analytics;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.help);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            View homeButtonView = findViewById(android.R.id.home);
            if(homeButtonView != null) {
                // Pads the right side of the home view by seekbar_padding when the action bar and
                // its home view both exist.
                int rightInset = (int) getResources().getDimension(R.dimen.seekbar_padding);
                homeButtonView.setPadding(0, 0, rightInset, 0);
            }
        }

        // The content must be set before the lookup, since the tabs layout supplies the view with
        // the android.R.id.tabhost id.
        setContentView(R.layout.tabs);
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // These tags identify the tabs inside the host and are separate from the visible indicator
        // text.
        generalTab = tabHost.newTabSpec("general");
        toolsTab = tabHost.newTabSpec("tools");
        colourTab = tabHost.newTabSpec("colour");
        filesTab = tabHost.newTabSpec("files");

        generalTab.setIndicator(getResources().getString(R.string.general));
        toolsTab.setIndicator(getResources().getString(R.string.tools));
        colourTab.setIndicator(getResources().getString(R.string.colour));
        filesTab.setIndicator(getResources().getString(R.string.files));

        // Each tab runs its own activity, which the tab host starts when that tab's content is
        // needed.
        Intent generalIntent = new Intent().setClass(this, HelpGeneralActivity.class);
        generalTab.setContent(generalIntent);

        Intent toolsIntent = new Intent().setClass(this, HelpToolsActivity.class);
        toolsTab.setContent(toolsIntent);

        Intent colourIntent = new Intent().setClass(this, HelpColourActivity.class);
        colourTab.setContent(colourIntent);

        Intent filesIntent = new Intent().setClass(this, HelpFilesActivity.class);
        filesTab.setContent(filesIntent);

        // The order of adding sets the tab order, and the first tab added, General, is the one
        // shown when the screen opens.
        tabHost.addTab(generalTab);
        tabHost.addTab(toolsTab);
        tabHost.addTab(colourTab);
        tabHost.addTab(filesTab);

        TabWidget tabWidget = tabHost.getTabWidget();
        // Only indicators that contain a title text view get the custom background; any others
        // keep the default look.
        for (int j = 0; j < tabWidget .getChildCount(); j++) {
            View v = tabWidget.getChildAt(j);
            if (v == null) {
                continue;
            }
            TextView textView = (TextView) v.findViewById(android.R.id.title);
            if (textView != null) {
                v.setBackgroundResource(R.drawable.tabview_background);
            }
        }
        // The menu's "Buy" asks for the upgrade page over the help tabs.
        if (getIntent().getBooleanExtra("SHOW_UPGRADE_INFO", false))
            startActivity(new Intent(this, HelpUpgradeActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The online action logs an analytics event and opens the website in a browser, or shows a
        // toast if no app can open it. The home button goes back, and other items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.ar_online_action:
                try {
                    if (analytics == null) {
                        // Looked up on the first tap and reused afterwards.
                        analytics = FirebaseAnalytics.getInstance(this);
                    }
                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ArtRage Online Button");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Taking user to ArtRage website");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AR ONLINE");
                        if (analytics != null)
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.paintapp.example"));
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    // Reached when no installed app can view the link.
                    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
                }
                catch (java.lang.Error e) {
                }
                // Reports the item as handled even when no browser was found.
                return true;

            case android.R.id.home:
                // The up arrow closes this screen like the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
