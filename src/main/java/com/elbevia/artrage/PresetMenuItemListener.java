/*
 * Carries out a choice from the tool-preset options menu: reinstalling defaults on the owning
 * PresetList, or passing import and export requests to its callback.
 */
package com.elbevia.artrage;

import android.content.DialogInterface;

class PresetMenuItemListener implements DialogInterface.OnClickListener
{
	final PresetMenuListener parent;
	
	PresetMenuItemListener(PresetMenuListener parent)
	{
		this.parent = parent; 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
        {
            case 0:
		    parent.presetList.reinstallDefaults(parent.presets, parent.spinner);
            break;
            case 1:
            parent.presetList.callback.onImportPresets();
            break;
            case 2: 
            parent.presetList.callback.onExportPresets();  
            break;
        }
	}
}
