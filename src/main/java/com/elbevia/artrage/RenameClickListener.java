/*
 * Handles Rename in the duplicate-title prompt by reopening the save dialog with the same
 * calibration values and the typed name prefilled for editing.
 */
package com.elbevia.artrage;

import android.content.DialogInterface;

class RenameClickListener implements DialogInterface.OnClickListener {

	final SaveClickListener saveListener;
	final String name;
	
	RenameClickListener(SaveClickListener saveListener, final String name) {
		this.saveListener = saveListener;
		this.name = name;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		saveListener.activity.showSaveDialog(saveListener.offset, saveListener.amplitude, saveListener.showWarning, name);
	}	
}
