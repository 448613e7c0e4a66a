/*
 * Handles the preset menu button. For tool presets it shows an options menu whose choices go to
 * PresetMenuItemListener. For any other type it goes straight to reinstallDefaults, which asks for
 * confirmation. It keeps the full preset list and spinner so the reinstall can refill and refilter
 * them.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import com.elbevia.artrage.playstore.R;

import java.util.List;

class PresetMenuListener implements View.OnClickListener
{
	final PresetList presetList;
	final List presets;
	final Spinner spinner;
	
	PresetMenuListener(PresetList presetList, List presets, Spinner spinner)
	{
		this.presetList = presetList;
		this.presets = presets;
		this.spinner = spinner;
	}
	
	@Override
	public void onClick(View view)
	{
		switch(presetList.presetType)
        {
        	case "TOOL_PRESETS":
        		AlertDialog.Builder builder = new AlertDialog.Builder(presetList.context);
        		builder.setTitle(R.string.options);
   	     		String[] items = presetList.context.getResources().getStringArray(R.array.preset_menu_items);
   	     		
   	     		// The menu switches to the list that includes export when AppGlobals.hasPrsFiles
   	     		// reports true.
   	     		if(AppGlobals.hasPrsFiles())
   	     		{
   	     			items = presetList.context.getResources().getStringArray(R.array.preset_menu_items_incl_export);
   	     		}
   	     		
   	     		builder.setItems(items, new PresetMenuItemListener(this));
   	     		builder.show();
        	break;
        	default:
        		// Canvas-size presets have no options menu; the button only offers to reinstall
        		// the defaults.
        		presetList.reinstallDefaults(presets, spinner);
        	break;
        }		
	}
}
