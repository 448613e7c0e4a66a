/*
 * Handles OK in the calibration save dialog. It reads the typed title; if a saved calibration
 * already uses it case-insensitively, it asks whether to rename or overwrite, and otherwise saves
 * directly. Offset, amplitude and the warning flag are kept so both follow-up buttons act on the
 * same calibration.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.elbevia.artrage.playstore.R;

class SaveClickListener implements DialogInterface.OnClickListener {

	final CalibrationActivity activity;
	final EditText text;
	final float offset;
	final float amplitude;
	final boolean showWarning;
	
	SaveClickListener(final CalibrationActivity activity, final EditText text, float offset, float amplitude, boolean showWarning) {
		this.activity = activity;
		this.text = text;
		this.offset = offset;
		this.amplitude = amplitude;
		this.showWarning = showWarning;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {

		String name = text.getText().toString();

		if (activity.titleExists(name)) {

			AppGlobals.logDebug("exists");

			// create alert- and dialog-object
			AlertDialog.Builder warn_nameExistsEditPainting = new AlertDialog.Builder(activity);
			warn_nameExistsEditPainting.setTitle(R.string.rename_painting); // title
			// more components
			warn_nameExistsEditPainting.setMessage(R.string.duplicate_item_message);

			warn_nameExistsEditPainting.setPositiveButton(R.string.rename, new RenameClickListener(this, name));

			warn_nameExistsEditPainting.setNegativeButton(R.string.overwrite, new OverwriteClickListener(this, name));

			final AlertDialog warn_nameExistsEdit = warn_nameExistsEditPainting.create();
			// A tap outside dismisses this prompt with nothing saved, since the save dialog has
			// already closed on OK.
			warn_nameExistsEdit.setCanceledOnTouchOutside(true);

			if (!activity.isFinishing()) {
				warn_nameExistsEdit.show();
			}
		} else {
			activity.saveCalibration(offset, amplitude, name);
		}

	}	
}
