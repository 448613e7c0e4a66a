/*
 * Handles Overwrite in the duplicate-title prompt by saving the pending calibration under the
 * existing name, so saveCalibration reuses that title's slot.
 */
package com.elbevia.artrage;

import android.content.DialogInterface;

class OverwriteClickListener implements DialogInterface.OnClickListener {
	final SaveClickListener saveListener;
	final String name;
	
	OverwriteClickListener(SaveClickListener saveListener, final String name) {
		this.saveListener = saveListener;
		this.name = name;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		saveListener.activity.saveCalibration(saveListener.offset, saveListener.amplitude, name);	
		
	}
}
