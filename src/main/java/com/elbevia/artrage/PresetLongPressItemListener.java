/*
 * Carries out a long-press menu choice for one preset, using the full list and spinner held by the
 * PresetLongClickListener that created it, plus the list position captured when the menu opened.
 */
package com.elbevia.artrage;

import android.content.DialogInterface;

class PresetLongPressItemListener implements DialogInterface.OnClickListener
{
	final PresetLongClickListener parent;
	final int position;
	final CanvasPreset preset;
	
	PresetLongPressItemListener(PresetLongClickListener parent, int position, CanvasPreset preset)
	{
		this.parent = parent;
		this.position = position;
		this.preset = preset;
	}
	
  	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		
		// Indices follow preset_long_press_menu_items: 0 deletes the preset at position, 1 renames
		// it.
		switch (which)
	    {
           	case 0:
           	// position is the index in the adapter shown at the time of the long press.
           	parent.presetList.deletePreset(parent.presets, parent.spinner, position);
        	break;
           	case 1:        	 
           	parent.presetList.callback.onRenamePreset(preset.getFilePath());
        	break;
		    
		}
	}
}
