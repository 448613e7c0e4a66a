/*
 * Handles the OK button of the calibration rename dialog. It trims the typed title and checks it
 * against every stored calibration title, ignoring case. If the title is new, the activity renames
 * the item at once. If it is taken, a second dialog offers either to reopen the rename dialog or
 * to overwrite, and the overwrite choice receives the trimmed title.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.elbevia.artrage.playstore.R;

class CalibrationRenameClickListener implements DialogInterface.OnClickListener {

    final SavedCalibrationListActivity activity;
    final EditText title;
    final CalibrationItem item;
    final int index;

    CalibrationRenameClickListener (SavedCalibrationListActivity activity, EditText title, CalibrationItem item, int index) {
        this.activity = activity;
        this.title = title;
        this.item = item;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

        // Trimming first means a title that differs only by surrounding spaces counts as the same
        // title in the duplicate check.
        String edittextTrimmedText = title.getText().toString().trim();

        // The check also scans the item's own stored slot, so keeping the current title unchanged
        // also leads to this dialog.
        if (activity.hasCalibrationTitle(edittextTrimmedText)) {
            AppGlobals.logDebug("exists");

            // AlertDialog

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rename_painting);
            builder.setMessage(R.string.duplicate_item_message);

            builder.setPositiveButton(R.string.rename, new CalibrationRenameDuplicateListener(this));

            builder.setNegativeButton(R.string.overwrite,
                        new CalibrationOverwriteDuplicateListener(this, edittextTrimmedText));

            final AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            // A dialog must not be shown on a finishing activity's window, so it is only shown
            // while the activity is still alive.
            if (!activity.isFinishing())
                alertDialog.show();
        } else
            activity.renameCalibration(index, edittextTrimmedText, item);
    }

}
