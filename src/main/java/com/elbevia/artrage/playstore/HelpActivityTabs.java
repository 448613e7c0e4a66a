/*
 * Shows the four help topics as tabs, each hosting its own activity (HelpGeneralActivity,
 * HelpToolsActivity, HelpColourActivity, HelpFilesActivity) started from an explicit intent.
 * onCreate builds the tab specs, labels them from string resources, adds them and restyles each
 * indicator. The action bar and options menu offer an up arrow and an online-help action, handled
 * in onOptionsItemSelected.
 */
package com.elbevia.artrage.playstore;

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
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

public class HelpActivityTabs extends TabActivity
	{
	/**
	 * Specs for the four topic tabs; the tags given in onCreate identify each tab within the host.
	 */
	TabHost.TabSpec generalTab;
	TabHost.TabSpec toolsTab;
	TabHost.TabSpec colourTab;
	TabHost.TabSpec filesTab;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
		{
		super.onConfigurationChanged(newConfig);
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		if (getActionBar() != null)
			{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			View homeIcon = findViewById(android.R.id.home);
			if (homeIcon != null)
				homeIcon.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);   // add some space after the home icon 
			}
		
		// TabActivity requires this layout to contain a TabHost with id android.R.id.tabhost,
		// which is looked up next.
		setContentView(R.layout.tabs);
		
		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		generalTab = tabs.newTabSpec("general");
		toolsTab = tabs.newTabSpec("tools");
		colourTab = tabs.newTabSpec("colour");
		filesTab = tabs.newTabSpec("files");
		
		generalTab.setIndicator(getResources().getString(R.string.general));
		toolsTab.setIndicator(getResources().getString(R.string.tools));
		colourTab.setIndicator(getResources().getString(R.string.colour));
		filesTab.setIndicator(getResources().getString(R.string.files));
		
		// Each tab runs its topic activity embedded inside this one instead of as a separate
		// screen.
		Intent generalIntent = new Intent().setClass(this, HelpGeneralActivity.class);
		generalTab.setContent(generalIntent);
		
		Intent toolsIntent = new Intent().setClass(this, HelpToolsActivity.class);
		toolsTab.setContent(toolsIntent);
		
		Intent colourIntent = new Intent().setClass(this, HelpColourActivity.class);
		colourTab.setContent(colourIntent);
		
		Intent filesIntent = new Intent().setClass(this, HelpFilesActivity.class);
		filesTab.setContent(filesIntent);
				
		// Tabs appear in the order they are added, and the first tab added is the one shown at
		// start.
		tabs.addTab(generalTab);
		tabs.addTab(toolsTab);
		tabs.addTab(colourTab);
		tabs.addTab(filesTab);
		
		TabWidget tabWidget = tabs.getTabWidget();
		
		// Runs after all four tabs are added, so every indicator view already exists.
		for (int i = 0; i < tabWidget.getChildCount(); i++)
			{
		    View v = tabWidget.getChildAt(i);
		    if (v != null)
		    	{
		    	// Look for the title view to ensure this is an indicator and not a divider.
		    	TextView title = (TextView) v.findViewById(android.R.id.title);
		        if (title != null)
		        	{
		            v.setBackgroundResource(R.drawable.tabview_background);
		        	}
		    	}
			}
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.help_actions, menu);
		
		return super.onCreateOptionsMenu(menu);
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
		{
		// Stays true for the up arrow and the online action; any other item takes the superclass
		// result.
		boolean handled = true;
		switch (menuItem.getItemId())
    		{
    		case android.R.id.home:
    			onBackPressed();
    			break;
    		case R.id.ar_online_action:
    			try 
	    			{
		    		Intent web = new Intent(Intent.ACTION_VIEW);
		    		web.setData(Uri.parse("http://www.paintstudio.example"));
		    		// With no app able to view the address, the catch below shows a toast instead.
		    		startActivity(web);
	    			} 
	    		catch (ActivityNotFoundException e) 
	    			{
	    		    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
	    			} 
	    		catch (Error e) {}
    			break;
    		default:
    			handled = super.onOptionsItemSelected(menuItem);
    		}
    	
    	return handled;
    	}
	}
