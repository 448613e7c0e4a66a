/*
 * Lists the touch-pressure calibrations saved in shared preferences and lets the user apply one,
 * delete one or record a new one. reloadCalibrations rebuilds the in-memory list from numbered
 * preference slots; it runs in onCreate and again each time the calibration screen returns.
 * onClick serves the pressure checkbox, the calibrate button and each row's delete and background
 * views, whose tag holds the row's list position. Applying a calibration copies its offset and
 * amplitude into the active TOUCH_CALIBRATION_* keys, commits them and has the main view reread
 * them. The static selectedCalibration holds the applied entry's time, which acts as its identity.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.ArrayList;

public class SavedCalibrationListActivity extends Activity {

	ArrayList calibrations = new ArrayList ();
	/**
	 * Time of the applied calibration, matched against each entry's time; -1 means none is
	 * applied.
	 */
	public static long selectedCalibration = -1;

	CalibrationListAdapter adapter;

	private final int requestCode = 1;

	/**
	 * Linear search by time; returns -1 when the list is empty or no entry's time equals
	 * selectedCalibration.
	 */
	private int findSelectedIndex () {
		for (int i=0; i<calibrations.size (); i++) {
			TouchCalibration cal = (TouchCalibration) calibrations.get (i);
			if (cal.getTime () == selectedCalibration)
				return i;
		}
		return -1;
	}

	private void reloadCalibrations () {
		calibrations = new ArrayList ();
		// Slots are numbered 0 to count-1, each a title, time, offset and amplitude key; absent
		// keys fall back to "", 0, 0 and 1.
		int numberSavedCalibrations = AppUtils.prefs.getInt ("NUMBER_SAVED_CALIBRATIONS", 0);
		AppUtils.logDebug ("#########numberSavedCalibrations: " + numberSavedCalibrations);
		selectedCalibration = AppUtils.prefs.getLong ("SELECTED_CALIBRATION", -1);
		for (int i=0; i<numberSavedCalibrations; i++) {
			String title = AppUtils.prefs.getString ("SAVED_CALIBRATION_TITLE_" + i, "");
			long time = AppUtils.prefs.getLong ("SAVED_CALIBRATION_TIME_" + i, 0);
			float offset = AppUtils.prefs.getFloat ("SAVED_CALIBRATION_OFFSET_" + i, 0);
			float amplitude = AppUtils.prefs.getFloat ("SAVED_CALIBRATION_AMPLITUDE_" + i, 1);

			// A slot with an empty title or a zero time counts as cleared and is skipped, so the
			// list can be shorter than the stored count.
			if (!title.equals ("") && time != 0) {
				TouchCalibration tmpCalib = new TouchCalibration ();
				tmpCalib.setTitle (title);
				tmpCalib.setTime (time);
				tmpCalib.setOffset (offset);
				tmpCalib.setAmplitude (amplitude);
				calibrations.add (tmpCalib);
			}
		}

		// Visibility follows the stored count, not the number of entries that passed the filter
		// above.
		if (numberSavedCalibrations < 1)
			findViewById (R.id.saved_calibration_layout).setVisibility (View.GONE);
		else {
			findViewById (R.id.saved_calibration_layout).setVisibility (View.VISIBLE);

			// A new adapter is built on each reload; the list then scrolls to the applied entry,
			// with -1 from findSelectedIndex when none matches.
			adapter = new CalibrationListAdapter (this, calibrations);
			((ListView) findViewById (R.id.saved_calibration_list)).setAdapter (adapter);
			((ListView) findViewById (R.id.saved_calibration_list)).smoothScrollToPosition (findSelectedIndex (), 0);
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The request code and result are ignored, so any return from the calibration screen,
		// cancelled or not, reloads from preferences.
		reloadCalibrations ();
	}

	public void onClick (View v) {
		SharedPreferences.Editor editor = AppUtils.prefs.edit ();

		switch (v.getId ()) {
		// Flips the checkbox and stores the new state; switching on applies the saved entry
		// matching selectedCalibration, or, with no match, clears TOUCH_CALIBRATION_DONE and opens
		// the calibration screen.
		case R.id.use_touch_pressure_checkbox :
			((CustomCheckbox) v).setSelected (!((CustomCheckbox) v).isSelected ());
			editor.putBoolean ("USE_TOUCH_PRESSURE", v.isSelected ());

			if (((CustomCheckbox) v).isSelected ()) {
				int curInd = findSelectedIndex ();
				if (curInd >= 0) {
					TouchCalibration tmpCalib = (TouchCalibration) calibrations.get (curInd);
					editor.putLong ("SELECTED_CALIBRATION", tmpCalib.getTime ());
					editor.putBoolean ("TOUCH_CALIBRATION_DONE", true);
					editor.putFloat ("TOUCH_CALIBRATION_OFFSET", tmpCalib.getOffset ());
					editor.putFloat ("TOUCH_CALIBRATION_AMPLITUDE", tmpCalib.getAmplitude ());
					editor.commit ();

					selectedCalibration = tmpCalib.getTime ();
					MainActivity.mainView.readTouchPressureCalibration ();
				}
				else {
					try {
						editor.putBoolean ("TOUCH_CALIBRATION_DONE", false);
						editor.commit ();

						Intent i = new Intent (SavedCalibrationListActivity.this, CalibrationActivityNew.class);
						startActivityForResult (i, requestCode);
					} catch (android.content.ActivityNotFoundException ex) {
					} catch (java.lang.Error ex) {
					}
				}
			}

			// Commits USE_TOUCH_PRESSURE on every path, including switching off, where nothing
			// else was committed.
			editor.commit ();
			break;
		case R.id.calibrate_touch_pressure_button :
			try {
				Intent i = new Intent (SavedCalibrationListActivity.this, CalibrationActivityNew.class);
				startActivityForResult (i, requestCode);
			} catch (android.content.ActivityNotFoundException ex) {
			} catch (java.lang.Error ex) {
			}
			break;
		case R.id.single_calibration_delete :
			try {
				int id = ((Integer) v.getTag ()).intValue ();
				// Blanks the slots from 0 up to ten past the list length so stale trailing slots
				// are cleared. Example: 3 entries, delete position 1: slots 0 to 12 are blanked,
				// entries 0 and 2 go to slots 0 and 1, and the count becomes 2.
				for (int j=0; j<calibrations.size ()+10; j++) {
					editor.putString ("SAVED_CALIBRATION_TITLE_" + j, "");
					editor.putLong ("SAVED_CALIBRATION_TIME_" + j, 0);
					editor.putFloat ("SAVED_CALIBRATION_OFFSET_" + j, 0);
					editor.putFloat ("SAVED_CALIBRATION_AMPLITUDE_" + j, 1);
				}

				// write back every calibration except the deleted one, closing the gap
				int curId = 0;
				for (int i=0; i<calibrations.size (); i++) {
					if (i != id) {
						TouchCalibration tcn = (TouchCalibration) calibrations.get (i);
						editor.putString ("SAVED_CALIBRATION_TITLE_" + curId, tcn.getTitle ());
						editor.putLong ("SAVED_CALIBRATION_TIME_" + curId, tcn.getTime ());
						editor.putFloat ("SAVED_CALIBRATION_OFFSET_" + curId, tcn.getOffset ());
						editor.putFloat ("SAVED_CALIBRATION_AMPLITUDE_" + curId, tcn.getAmplitude ());
						curId++;
					}
				}
				// The int argument makes this a removal by position, matching the tag index used
				// above.
				calibrations.remove (id);

				editor.putInt ("NUMBER_SAVED_CALIBRATIONS", calibrations.size ());
				editor.commit ();

				if (calibrations.size () == 0)
					findViewById (R.id.saved_calibration_layout).setVisibility (View.GONE);
			} catch (Exception e) {
			}

			// A bad tag or an out-of-range position is swallowed by the catch; the adapter is
			// refreshed either way.
			if (adapter != null)
				adapter.notifyDataSetChanged ();
			break;
		// Tapping a row applies that entry exactly as the checkbox does for a matched calibration.
		case R.id.single_calibration_background :
			try {
				int id = ((Integer) v.getTag ()).intValue ();
				TouchCalibration tmpCalib = (TouchCalibration) calibrations.get (id);

				editor.putLong ("SELECTED_CALIBRATION", tmpCalib.getTime ());
				editor.putBoolean ("TOUCH_CALIBRATION_DONE", true);
				editor.putFloat ("TOUCH_CALIBRATION_OFFSET", tmpCalib.getOffset ());
				editor.putFloat ("TOUCH_CALIBRATION_AMPLITUDE", tmpCalib.getAmplitude ());
				editor.commit ();

				selectedCalibration = tmpCalib.getTime ();
				MainActivity.mainView.readTouchPressureCalibration ();
			} catch (Exception e) {
			}
			if (adapter != null)
				adapter.notifyDataSetChanged ();
			break;
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView (R.layout.saved_calibrations_list);

		if (getActionBar () != null) {
			getActionBar ().setDisplayHomeAsUpEnabled (true);
			View homeBtn = findViewById (android.R.id.home);
			if (homeBtn != null) {
				homeBtn.setPadding (0, 0, (int) getResources ().getDimension (R.dimen.seekbar_padding), 0);
			}
		}
		// Loads the list before the checkbox state is restored from USE_TOUCH_PRESSURE.
		reloadCalibrations ();

		((CustomCheckbox) findViewById (R.id.use_touch_pressure_checkbox)).setSelected (AppUtils.prefs.getBoolean ("USE_TOUCH_PRESSURE", false));
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId ()) {
		case android.R.id.home: // Respond to the action bar's Up/Home button
			onBackPressed ();
			return true;
		}
		return super.onOptionsItemSelected (item);
	}
}
