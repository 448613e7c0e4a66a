package com.elbevia.artrage;

import android.content.DialogInterface;

class SavedCalibrationListActivity$RenameClickListener$OverwriteDuplicateListener implements DialogInterface.OnClickListener {

    final SavedCalibrationListActivity$RenameClickListener parent;
    final String title;

    SavedCalibrationListActivity$RenameClickListener$OverwriteDuplicateListener(SavedCalibrationListActivity$RenameClickListener parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

        // rename anyway, replacing the calibration that already has this title
        parent.activity.renameCalibration(parent.index, title, parent.item);
    }
}
