/*
 * Negative button of the duplicate-title dialog that CalibrationRenameClickListener opens: it
 * renames the calibration at the parent's index to the already-trimmed title, reading activity,
 * index and item from the parent listener.
 */
package com.elbevia.artrage;

import android.content.DialogInterface;

class CalibrationOverwriteDuplicateListener implements DialogInterface.OnClickListener {

    final CalibrationRenameClickListener parent;
    final String title;

    CalibrationOverwriteDuplicateListener(CalibrationRenameClickListener parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

        // rename anyway, replacing the calibration that already has this title
        parent.activity.renameCalibration(parent.index, title, parent.item);
    }
}
