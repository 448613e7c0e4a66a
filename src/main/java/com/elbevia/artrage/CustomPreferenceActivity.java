package com.elbevia.artrage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.elbevia.artrage.playstore.R;

import java.util.Locale;

/**
 * Initialized the settings fragment and populates it appropriately.
 * It also contains logic to implement Listener functions to respond to user settings input.
 *
 */
@SuppressWarnings("deprecation")
public class CustomPreferenceActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener  {

	PreferenceFragment settingsFragment;
	SharedPreferences prefs;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Request code 1: any result other than RESULT_OK turns touch pressure off, then the
		// summary shows the stored value.
		case 1:
			// Child activity returned if not OK.
			if(resultCode!=RESULT_OK) {
				// Then disable the touch sensing option.
				SharedPreferences.Editor e = AppGlobals.prefs.edit();
				e.putBoolean("USE_TOUCH_PRESSURE", false);
				// commit writes synchronously, so the getBoolean below sees the new value.
				e.commit();
			}
			settingsFragment.findPreference("USE_TOUCH_PRESSURE")
			.setSummary(getResources().getString(AppGlobals.prefs.getBoolean("USE_TOUCH_PRESSURE", false) ?
					R.string.enabled : R.string.disabled));
			break;
		}

	}

	/**
	 * Fixes the full screen, makes the fragment view, sets the action bar stylings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		          WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Display the fragment as the main content.
		settingsFragment = new SettingsFragment();
		// Runs on every onCreate, including recreation, replacing any fragment already in the
		// content view.
		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, settingsFragment)
		.commit();

		if(getActionBar()!=null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			View uiElementView = findViewById(android.R.id.home);
			if(uiElementView !=null)
				uiElementView.setPadding(0, 0, (int)getResources().getDimension(R.dimen.seekbar_padding), 0);
		}
	}

	/**
	 * Closes the dialog when "up" navigation is pressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Unregisters the listener on pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Changes made while paused are not handled here. onResume rebuilds the summaries instead.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Reinitializes the settings appropriately when brought back into view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);

		if(settingsFragment==null) return;
		if(prefs==null) return;

		Preference p = null;

		// Format the top bar position option.
		p = settingsFragment.findPreference("TOP_BAR_POS");
		String pos = ((ListPreference) p).getValue();
		// A null value or "top" in any case means top. Anything else means bottom.
		boolean onTop = (pos!=null && pos.compareToIgnoreCase("top")!=0) ? false : true;
		if(p!=null) p.setSummary(onTop ?
				getResources().getString(R.string.on_top) :
					getResources().getString(R.string.on_bottom));

		// Format the Pen Mode options.
		p = settingsFragment.findPreference("PEN_MODE");
		if(p!=null) p.setSummary(getResources().getString(
				prefs.getBoolean("PEN_MODE", false) ? R.string.stylus_only : R.string.finger_and_stylus));

		// Format the Lock Rotation options.
		p = settingsFragment.findPreference("LOCK_ROTATION");
		if(p!=null) p.setSummary(getResources().getString(
				prefs.getBoolean("LOCK_ROTATION", false) ? R.string.locked : R.string.not_locked));

		// Format the Sample Colours options.
		p = settingsFragment.findPreference("SAMPLING_ENABLED");
		if(p!=null) p.setSummary(getResources().getString(
				prefs.getBoolean("SAMPLING_ENABLED", false) ? R.string.enabled : R.string.disabled));

		// Remove the "Hide Navigation Bar" option.
		p = settingsFragment.findPreference("HIDE_NAVIGATION_BAR");
		// Removed on every resume. Once gone, findPreference returns null and this is skipped.
		final PreferenceScreen screen = settingsFragment.getPreferenceScreen();
		if(p!=null && screen!=null) {
			final Preference toDelete = p;
			screen.removePreference(toDelete);
		}

		// Format and set the User Locale string based on stored preference.
		p = settingsFragment.findPreference("USER_LOCALE");
		if(p!=null) {
			String langID = prefs.getString("USER_LOCALE", "");

			String[] languages = getResources().getStringArray(R.array.language_options);
			String[] languageIds = getResources().getStringArray(R.array.language_pos);
			// language_options and language_pos are parallel arrays. If their lengths differ the
			// locale option is hidden.
			if(languages.length!=languageIds.length) {
				final PreferenceScreen screenSSS = settingsFragment.getPreferenceScreen();
				if(p!=null && screenSSS!=null) {
					final Preference toDelete = p;
					screenSSS.removePreference(toDelete);
				}
			}
			else {
				// languages[0] is the summary when no id matches, such as an empty stored id.
				p.setSummary(languages[0]);
				for(int i=0; i<languageIds.length; i++) {
					if(langID.equals(languageIds[i])) {
						p.setSummary(languages[i]);
					}
				}
			}
		}

		// Remove the "Calibrate" option.
		p = settingsFragment.findPreference("CALIBRATE_TOUCH_PRESSURE");
		final PreferenceScreen screenSS = settingsFragment.getPreferenceScreen();
		if(p!=null && screenSS!=null) {
			final Preference toDelete = p;
			screenSS.removePreference(toDelete);
		}

		// Set the app's version name.
		p = settingsFragment.findPreference("ABOUT");
		if(p!=null) {
			p.setSummary("v "+MainActivity.versionName);
		}
	}

	/**
	 * Implements the logic for an update in the selected options for any preference.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = settingsFragment.findPreference(key);
		// Keys with no preference in the fragment are ignored.
		if(pref==null) return;	// Something went wrong; bail.

		if(key.equals("TOP_BAR_POS")) {
			String pos = ((ListPreference) pref).getValue();
			boolean onTop = (pos!=null && pos.compareToIgnoreCase("top")!=0) ? false : true;
			AppGlobals.logMessage("######NEW: on " + (onTop?"top":"bottom"));
			// Settings apply immediately to the fields the main view reads, not only on restart.
			AppGlobals.defaultEnabled = onTop;
			MainActivity.mainView.setTopBarPosition(true);
			pref.setSummary(onTop ?
					getResources().getString(R.string.on_top) :
						getResources().getString(R.string.on_bottom));
		}
		else if(key.equals("PEN_MODE")) {
			AppGlobals.verbose = sharedPreferences.getBoolean(key, false);
			pref.setSummary(getResources().getString(
					sharedPreferences.getBoolean(key, false) ?
							R.string.stylus_only : R.string.finger_and_stylus));
		}
		else if(key.equals("LOCK_ROTATION")) {
			MainActivity.mainView.mActivityCallback.setRotationLock(
					sharedPreferences.getBoolean(key, false), true, false);
			pref.setSummary(getResources().getString(
					sharedPreferences.getBoolean(key, false) ?
							R.string.locked : R.string.not_locked));
		}
		else if(key.equals("SAMPLING_ENABLED")) {
			AppGlobals.dirty = sharedPreferences.getBoolean(key, false);
			pref.setSummary(getResources().getString(
					sharedPreferences.getBoolean(key, false) ?
							R.string.enabled : R.string.disabled));
		}
		else if(key.equals("HIDE_NAVIGATION_BAR")) {
		}
		else if(key.equals("USE_TOUCH_PRESSURE")) {
			// Turned on before any calibration: the calibration starts, its result comes back as
			// request code 1. The painting screen takes the stored calibration only once it is done.
			if(sharedPreferences.getBoolean(key, false) && !AppGlobals.prefs.getBoolean("TOUCH_CALIBRATION_DONE", false))
				startActivityForResult(new Intent(this, CalibrationActivity.class), 1);
			MainActivity.mainView.readTouchPressureCalibration();
			pref.setSummary(getResources().getString(
					sharedPreferences.getBoolean(key, false) ?
							R.string.enabled : R.string.disabled));
		}
		else if(key.equals("USER_LOCALE")) {
			String langID = prefs.getString("USER_LOCALE", "");
			String[] languages = getResources().getStringArray(R.array.language_options);
			String[] languageIds = getResources().getStringArray(R.array.language_pos);

			if(languages.length!=languageIds.length) {
				final Preference toDelete = pref;
				final PreferenceScreen screenSS = settingsFragment.getPreferenceScreen();
				if(pref!=null && screenSS!=null) {
					screenSS.removePreference(toDelete);
				}
			}
			else {
				pref.setSummary(languages[0]);
				for(int i=0; i<languageIds.length; i++) {
					if(langID.equals(languageIds[i])) {
						pref.setSummary(languages[i]);
					}
				}
			}

			// Fall back to the system language when the stored one is not a supported language.
			if(!(langID.compareTo("en")==0 || langID.compareTo("de")==0 || langID.compareTo("es")==0 ||
					langID.compareTo("fr")==0 || langID.compareTo("ja")==0 || langID.compareTo("ko")==0 ||
					langID.compareTo("pt")==0 || langID.compareTo("ru")==0 || langID.compareTo("vi")==0 ||
					langID.compareTo("zhs")==0 || langID.compareTo("zht")==0)) {

				// A system language outside the list falls through to confirmationString[0].
				langID = Locale.getDefault().getLanguage().toString();
			}

			String[] confirmationString = getResources().getStringArray(R.array.language_confirmation);
			// language_confirmation needs at least 11 entries in this id order.
			MainActivity.postMessage((langID.compareToIgnoreCase("en")==0 ? confirmationString[0] :
				(langID.compareToIgnoreCase("de")==0 ? confirmationString[1] :
				(langID.compareToIgnoreCase("es")==0 ? confirmationString[2] :
				(langID.compareToIgnoreCase("fr")==0 ? confirmationString[3] :
				(langID.compareToIgnoreCase("ja")==0 ? confirmationString[4] :
				(langID.compareToIgnoreCase("ko")==0 ? confirmationString[5] :
				(langID.compareToIgnoreCase("pt")==0 ? confirmationString[6] :
				(langID.compareToIgnoreCase("ru")==0 ? confirmationString[7] :
				(langID.compareToIgnoreCase("vi")==0 ? confirmationString[8] :
				(langID.compareToIgnoreCase("zhs")==0 ? confirmationString[9] :
				(langID.compareToIgnoreCase("zht")==0 ? confirmationString[10] :
				confirmationString[0] ))))))))))));
		}
	}
}
