/*
 * The Rename button of the duplicate-title dialog sends the user back to the rename dialog for the
 * same calibration, so they can retry with another title.
 */
package com.elbevia.artrage;

import android.content.DialogInterface;
import android.view.View;

class CalibrationRenameDuplicateListener implements DialogInterface.OnClickListener {

    final CalibrationRenameClickListener parent;

    CalibrationRenameDuplicateListener (CalibrationRenameClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

        // return and let it retry...
        View v = new View(parent.activity);
        // showRenameDialog finds its item by a Long time tag, so a throwaway View carrying the
        // item's time is enough to target it.
        v.setTag(Long.valueOf(parent.item.getTime()));
        parent.activity.showRenameDialog(v);
    }
}
