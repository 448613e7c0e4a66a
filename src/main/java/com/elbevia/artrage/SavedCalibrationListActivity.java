/*
 * Lists the touch calibrations saved in shared preferences and lets the user pick, rename or
 * delete one. Each calibration sits in a numbered slot with title, time, offset and amplitude
 * keys, and NUMBER_SAVED_CALIBRATIONS holds the slot count. reloadCalibrations copies those slots
 * into the in-memory list and binds a new adapter. Row views carry the calibration's time as a
 * Long tag, and onClick uses that tag to find the item. Picking an item copies its offset and
 * amplitude into the active touch-calibration keys and closes the activity. The static
 * selectedCalibrationId holds the chosen calibration's time and is shared with other code.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;

public class SavedCalibrationListActivity extends Activity {

	/**
	 * Time stamp of the chosen calibration, with -1 meaning none. Because it is static, it
	 * outlives this activity instance, and each reload refreshes it from SELECTED_CALIBRATION.
	 */
	public static long selectedCalibrationId = -1;
	ArrayList<CalibrationItem> calibrations = new ArrayList<CalibrationItem>();
	CalibrationListAdapter adapter;

	/**
	 * Returns the stored slot number, not the list position, of the first title that matches
	 * ignoring case, or -1 if none matches. It reads preferences, so unsaved list changes are not
	 * seen.
	 */
	private int findTitleIndex(String title) {
		int i, numberSavedCalibrations = AppGlobals.prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		for (i = 0; i < numberSavedCalibrations; ++i)
			if (AppGlobals.prefs.getString("SAVED_CALIBRATION_TITLE_" + i, "").compareToIgnoreCase(title) == 0)
				return i;
		return -1;
	}

	/**
	 * Gives the list position of the selected calibration, or -1; reload uses it to scroll the
	 * list to the current choice.
	 */
	private int findSelectedIndex() {
		for (int i = 0; i < calibrations.size(); ++i)
			if (calibrations.get(i).getTime() == SavedCalibrationListActivity.selectedCalibrationId)
				return i;
		return -1;
	}

	/**
	 * Rebuilds the list from every stored slot and binds a new adapter over it. Any adapter
	 * holding the old list is dropped.
	 */
	private void reloadCalibrations(boolean updatePreviewAsWell) {

		calibrations = new ArrayList<CalibrationItem>();
		int i, numberSavedCalibrations = AppGlobals.prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		AppGlobals.logDebug("#########numberSavedCalibrations: " + numberSavedCalibrations);
		selectedCalibrationId = AppGlobals.prefs.getLong("SELECTED_CALIBRATION", -1);

		for (i = 0; i < numberSavedCalibrations; ++i) {

			String title = AppGlobals.prefs.getString("SAVED_CALIBRATION_TITLE_" + i, "");
			long time = AppGlobals.prefs.getLong("SAVED_CALIBRATION_TIME_" + i, 0);
			float offset = AppGlobals.prefs.getFloat("SAVED_CALIBRATION_OFFSET_" + i, 0.f);
			float amplitude = AppGlobals.prefs.getFloat("SAVED_CALIBRATION_AMPLITUDE_" + i, 1.f);

			// Cleared slots hold an empty title and a zero time, which the save and delete paths
			// write, so such slots are skipped. When a slot is skipped, later list positions no
			// longer match their slot numbers.
			if (title.compareTo("") == 0 || time == 0)
				continue;

			CalibrationItem ci = new CalibrationItem();
			ci.setTitle(title);
			ci.setTime(time);
			ci.setOffset(offset);
			ci.setAmplitude(amplitude);
			calibrations.add(ci);
		}

		adapter = new CalibrationListAdapter(this, calibrations);

		((ListView) findViewById(R.id.saved_calibration_list)).setAdapter(adapter);
		((ListView) findViewById(R.id.saved_calibration_list)).smoothScrollToPosition(findSelectedIndex(), 0);
	}

	/**
	 * Opens the rename dialog for the calibration whose time equals the view's Long tag. If no
	 * item matches, nothing is shown. Any exception, such as a missing or non-Long tag, is only
	 * printed.
	 */
	final void showRenameDialog(View v) {

		try {
			long tag = ((Long) v.getTag()).longValue();

			int index = -1;
			for (int i = 0; i < calibrations.size(); ++i)
				if (calibrations.get(i).getTime() == tag) {
					index = i;
					break;
				}

			if (index < 0 || index >= calibrations.size())
				return;

			CalibrationItem item = calibrations.get(index);
			if (item == null)
				return;

			// an AlertDialog to ask for the new title

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.rename_calibration);

			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.rename_calibration_message, new LinearLayout(
					this), false);
			final EditText editText = ((EditText) layout.findViewById(R.id.change_calibration_title));

			editText.setText(item.getTitle());
			// Putting the cursor at the end of the prefilled title lets the user append or delete
			// without first tapping.
			editText.setSelection(editText.getText().length());

			builder.setView(layout);

			// The list position travels with the listener, because renameCalibration writes the
			// stored slot with that same number.
			builder.setPositiveButton(R.string.ok, new CalibrationRenameClickListener(this, editText, item, index));

			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alert = builder.create();
			if (!this.isFinishing())
				alert.show();
			alert.setCanceledOnTouchOutside(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole list into slots 0 to size-1 without gaps. First it resets size+10 slots
	 * to the cleared values, so leftovers past the new count are wiped. For example, with 3 stored
	 * items and one removed, slots 0 to 11 are reset, slots 0 and 1 are rewritten and the count
	 * becomes 2.
	 */
	private void saveAllCalibrations() {

		SharedPreferences.Editor editor;
		editor = AppGlobals.prefs.edit();

		int i;

		for (i = 0; i < calibrations.size() + 10; ++i) {
			editor.putString("SAVED_CALIBRATION_TITLE_" + i, "");
			editor.putLong("SAVED_CALIBRATION_TIME_" + i, 0);
			editor.putFloat("SAVED_CALIBRATION_OFFSET_" + i, 0.f);
			editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_" + i, 1.f);
		}

		i = 0;
		for (int j = 0; j < calibrations.size(); ++j) {
			CalibrationItem item = calibrations.get(j);

			editor.putString("SAVED_CALIBRATION_TITLE_" + i, item.getTitle());
			editor.putLong("SAVED_CALIBRATION_TIME_" + i, item.getTime());
			editor.putFloat("SAVED_CALIBRATION_OFFSET_" + i, item.getOffset());
			editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_" + i, item.getAmplitude());
			++i;
		}
		editor.putInt("NUMBER_SAVED_CALIBRATIONS", calibrations.size());
		editor.commit();
	}

	/**
	 * Sets the new title on the item. When another entry already holds that title, the entry at
	 * the matching slot number is removed from the list and the whole list is saved again.
	 * Otherwise only the item's own slot is written. For example, renaming C in A, B, C to "b"
	 * gives dupIndex 1, and the result A, b(C's data) is saved as 2 slots.
	 */
	final void renameCalibration(int index, String newTitle, CalibrationItem item) {

		int dupIndex = -1;
		if (hasCalibrationTitle(newTitle))
			dupIndex = findTitleIndex(newTitle);
		// A match on the item's own slot, for example a change of letter case only, is not a
		// duplicate, so nothing is removed.
		if (dupIndex == index)
			dupIndex = -1;

		AppGlobals.logDebug("changing title of calibration # " + index);
		item.setTitle(newTitle);
		calibrations.set(index, item);

		if (dupIndex >= 0) {
			calibrations.remove(dupIndex);
			saveAllCalibrations();
		} else {
			AppGlobals.logDebug(item.getTitle() + " -> " + item.getTitle());
			SharedPreferences.Editor editor;
			editor = AppGlobals.prefs.edit();
			// This single-slot write assumes that list position index is still stored slot index,
			// which holds when no slot was skipped at reload.
			editor.putString("SAVED_CALIBRATION_TITLE_" + index, item.getTitle());
			editor.putLong("SAVED_CALIBRATION_TIME_" + index, item.getTime());
			editor.putFloat("SAVED_CALIBRATION_OFFSET_" + index, item.getOffset());
			editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_" + index, item.getAmplitude());
			editor.commit();
		}

		// update UI

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Makes the chosen calibration active. It stores its time as the selection, marks touch
	 * calibration as done, copies offset and amplitude into the keys in use, then closes the list.
	 */
	private void selectCalibration(CalibrationItem ci) {

		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		editor.putLong("SELECTED_CALIBRATION", ci.getTime());
		editor.putBoolean("TOUCH_CALIBRATION_DONE", true);
		editor.putFloat("TOUCH_CALIBRATION_OFFSET", ci.getOffset());
		editor.putFloat("TOUCH_CALIBRATION_AMPLITUDE", ci.getAmplitude());
		editor.commit();
		selectedCalibrationId = ci.getTime();
		finish();
	}

	/**
	 * Case-insensitive title check over the stored slots rather than the in-memory list.
	 */
	final boolean hasCalibrationTitle(String title) {
		int i, numberSavedCalibrations = AppGlobals.prefs.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		for (i = 0; i < numberSavedCalibrations; ++i)
			if (AppGlobals.prefs.getString("SAVED_CALIBRATION_TITLE_" + i, "").compareToIgnoreCase(title) == 0)
				return true;
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whenever another activity returns here, whatever its result.
		reloadCalibrations(resultCode != RESULT_CANCELED);
	}

	/**
	 * Dispatches row actions by view id. Each acting view carries the calibration's time as a Long
	 * tag, which identifies the item.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.single_calibration_background:

			try {
				long tag = ((Long) v.getTag()).longValue();

				CalibrationItem selectedCalibration = null;

				for (CalibrationItem item : calibrations)
					if (item.getTime() == tag) {
						selectedCalibration = item;
						break;
					}

				if (selectedCalibration != null)
					selectCalibration(selectedCalibration);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (adapter != null)
				adapter.notifyDataSetChanged();

			break;

		case R.id.single_calibration_delete:

			try {
				// Final so the confirmation listener below can compare each item's time against
				// it.
				final long tag = ((Long) v.getTag()).longValue();

				CalibrationItem selectedCalibration = null;

				for (CalibrationItem item : calibrations)
					if (item.getTime() == tag) {
						selectedCalibration = item;
						break;
					}

				if (selectedCalibration != null) {

					final CalibrationItem fSelectedCalibration = selectedCalibration;

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.delete_touch_profile) + ": " + selectedCalibration.getTitle());

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							SharedPreferences.Editor editor = AppGlobals.prefs.edit();

							int i;

							// Rebuilds storage while the deleted item is still in the list, so
							// size+10 covers every slot in use before deletion. Each item except
							// the one with the deleted time is packed from slot 0.
							for (i = 0; i < calibrations.size() + 10; ++i) {
								editor.putString("SAVED_CALIBRATION_TITLE_" + i, "");
								editor.putLong("SAVED_CALIBRATION_TIME_" + i, 0);
								editor.putFloat("SAVED_CALIBRATION_OFFSET_" + i, 0.f);
								editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_" + i, 1.f);
							}

							i = 0;
							for (int j = 0; j < calibrations.size(); ++j) {
								if (calibrations.get(j).getTime() != tag) {
									CalibrationItem item = calibrations.get(j);

									editor.putString("SAVED_CALIBRATION_TITLE_" + i, item.getTitle());
									editor.putLong("SAVED_CALIBRATION_TIME_" + i, item.getTime());
									editor.putFloat("SAVED_CALIBRATION_OFFSET_" + i, item.getOffset());
									editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_" + i, item.getAmplitude());
									++i;
								}
							}

							// The position is taken before removal, so a deleted selection can
							// pass to the item that moves into its place. For example, deleting
							// position 2 of 3 leaves size 2, and min(2, 1) selects position 1, the
							// new last item.
							int selectedIndex = calibrations.indexOf(fSelectedCalibration);

							calibrations.remove(fSelectedCalibration);

							editor.putInt("NUMBER_SAVED_CALIBRATIONS", calibrations.size());
							editor.commit();

							// With nothing left to choose, the screen closes.
							if (calibrations.size() == 0)
								finish();
							else {
								if (SavedCalibrationListActivity.selectedCalibrationId == fSelectedCalibration.getTime()) {

									selectedIndex = Math.max(0, Math.min(selectedIndex, calibrations.size() - 1));

									// selectCalibration also finishes the activity, so deleting
									// the current choice ends the screen with the neighbour
									// selected.
									selectCalibration(calibrations.get(selectedIndex));
								}
								adapter.notifyDataSetChanged();
							}

						}
					});

					builder.setNeutralButton(R.string.cancel, null);

					AlertDialog alert = builder.create();
					if (!this.isFinishing())
						alert.show();
					alert.setCanceledOnTouchOutside(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (adapter != null)
				adapter.notifyDataSetChanged();

			break;

		case R.id.single_calibration_edit:

			showRenameDialog(v);

			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.saved_calibrations_list_new);

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);

			View homeView = findViewById(android.R.id.home);

			// Adds right padding, scaled by the seekbar_padding dimension, after the action bar's
			// home icon.
			if (homeView != null)
				homeView.setPadding(0, 0, (int) this.getResources().getDimension(R.dimen.seekbar_padding), 0);
		}

		reloadCalibrations(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow behaves like the back button.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
