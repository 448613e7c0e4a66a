/*
 * Shows the settings fragment full screen and applies preference changes to MainActivity.mainView
 * while the activity is resumed. The change listener is registered in onResume and removed in
 * onPause, and onResume also sets the touch-pressure summary. Turning touch pressure on before
 * calibration has been done opens the calibration screen with request code 1. If the result is not
 * OK, onActivityResult turns the preference off again and refreshes its summary.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

public class TouchPreferenceActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	SharedPreferences prefs;
	PreferenceFragment settingsFragment;

	private void launchCalibration() {
		try {
			// Request code 1 matches the case in onActivityResult.
			Intent i = new Intent(this, CalibrationActivityNew.class);
			startActivityForResult(i, 1);
		} catch (ActivityNotFoundException anf) {
		} catch (Error e) {}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // Calibration activity from settings menu
			if (resultCode != RESULT_OK) {
				// If calibration cancelled, we need to turn touch pressure off again
				SharedPreferences.Editor prefsEditor = Logger.prefs.edit();
				prefsEditor.putBoolean("USE_TOUCH_PRESSURE", false);
				prefsEditor.commit();
				MainActivity.mainView.useTouchPressure = false;
			}
			
			// Update display of touch pressure checkbox
			Preference touchPressureCheckbox = (Preference) settingsFragment.findPreference("USE_TOUCH_PRESSURE");
			boolean useTouchP = Logger.prefs.getBoolean("USE_TOUCH_PRESSURE", false);
			int enabledStatus = useTouchP ? R.string.enabled : R.string.disabled;
			touchPressureCheckbox.setSummary(getResources().getString(enabledStatus));
			
			break;
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
	    settingsFragment = new SettingsFragment();
	    
	    // The fragment replaces the activity content, so no separate layout is inflated.
	    getFragmentManager().beginTransaction()
				.replace(android.R.id.content, settingsFragment)
				.commit();
		
	    if (getActionBar() != null) {
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
			
			int seekbarPadding = (int) getResources().getDimension(R.dimen.seekbar_padding);
			View homeView = findViewById(android.R.id.home);
	        
	        if (homeView != null)
	        	homeView.setPadding(0, 0, seekbarPadding, 0);	
	    }
		
	}  
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the back button.
                this.onBackPressed();
                return (true);
        }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
    }
	
	@Override
	 protected void onResume() {
	     super.onResume();
	     
	     // Set up a listener whenever a key changes
	     prefs.registerOnSharedPreferenceChangeListener(this);
	     
	 	if (settingsFragment != null && this.prefs != null) {
	     	
	     	Preference touchPressureCheckbox = (Preference) settingsFragment.findPreference("USE_TOUCH_PRESSURE");
			if (touchPressureCheckbox != null) {
				String on = getResources().getString(R.string.enabled);
				String off = getResources().getString(R.string.disabled);
		        // Set here because the change listener only fires on later changes.
		        touchPressureCheckbox.setSummary(prefs.getBoolean("USE_TOUCH_PRESSURE", false) ? on : off);
			}
	     }
	 }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference preference = (Preference) settingsFragment.findPreference(key);
		// Changes to keys that the fragment does not show are ignored.
		if (preference == null) return;

		if (key.equals("SELECT_PRESSURE_CALIBRATION")) {
			// A missing value counts as "on top"
			ListPreference listPreference = (ListPreference) preference;
			// A missing value or "top" in any case puts the bar on top, for example "TOP" gives
			// top and "bottom" gives bottom.
			boolean set = listPreference.getValue() == null || listPreference.getValue().compareToIgnoreCase("top") == 0;
			String newText = set ? "top" : "bottom";
			Logger.log("######NEW: on " + newText);
			MainActivity.mainView.podLayoutOnTop = set;
			MainActivity.mainView.setTopBarPosition();
			newText = set ? getResources().getString(R.string.on_top) : getResources().getString(R.string.on_bottom);
			preference.setSummary(newText);
		} else if (key.equals("USE_TOUCH_PRESSURE")) {
			boolean newValue = sharedPreferences.getBoolean(key, false);
			MainActivity.mainView.useTouchPressure = sharedPreferences.getBoolean(key, false);

			// Check if touch pressure has been calibrated, and load from preferences if possible
			if (newValue) {
				// Enabling without a stored calibration opens the calibration screen; otherwise
				// the saved offset (default 0), amplitude (default 1) and type (default -1) are
				// loaded.
				if (!Logger.prefs.getBoolean("TOUCH_CALIBRATION_DONE", false)) {
					// Touch not yet calibrated: send to calibration activity
					launchCalibration();
				} else {
					// Touch has been calibrated: load information from shared prefs
					MainActivity.mainView.touchPressureOffset = Logger.prefs.getFloat("TOUCH_CALIBRATION_OFFSET", 0.0f);
					MainActivity.mainView.touchPressureAmplitude = Logger.prefs.getFloat("TOUCH_CALIBRATION_AMPLITUDE", 1.0f);
					MainActivity.mainView.touchPressureMode = Logger.prefs.getInt("TOUCH_CALIBRATION_TYPE", -1);
				}
			}

			String on = getResources().getString(R.string.enabled);
			String off = getResources().getString(R.string.disabled);
			preference.setSummary(sharedPreferences.getBoolean(key, false) ? on : off);
		}
	}

}
