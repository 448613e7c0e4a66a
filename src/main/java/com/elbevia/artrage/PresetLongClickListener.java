/*
 * Handles long presses in the preset list. The pressed preset is looked up in the currently shown
 * adapter. When the type check passes, it goes straight to PresetList.deletePreset, which asks for
 * confirmation. Otherwise a menu from preset_long_press_menu_items is shown, and its choices are
 * handled by PresetLongPressItemListener.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.elbevia.artrage.playstore.R;

import java.util.List;

class PresetLongClickListener implements AdapterView.OnItemLongClickListener
{
	final PresetList presetList;
	final List presets;
	final Spinner spinner;
	
	PresetLongClickListener(PresetList presetList, List presets, Spinner spinner)
	{
		this.presetList = presetList;
		this.presets = presets;
		this.spinner = spinner;
	}
	
	@Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id)
    {
    	CanvasPreset preset = (CanvasPreset) presetList.listView.getAdapter().getItem(pos);
        
        // Only logs; it has no effect on which branch runs.
        if(preset.getFilePath().contains(MainActivity.getToolPresetsFolder()))
        {
        	AppGlobals.logDebug("IS CUSTOM TOOL PRESET");
        }
        
        if(presetList.presetType!="TOOL_PRESETS")
     	{
        	presetList.deletePreset(presets, spinner, pos);
     	}else
     	{
     		AlertDialog.Builder builder = new AlertDialog.Builder(presetList.context);
     		builder.setTitle(preset.getName());
     		int opts = R.array.preset_long_press_menu_items;
        	
     		 builder.setItems(presetList.context.getResources().getStringArray(opts), new PresetLongPressItemListener(this, pos, preset));
        	 builder.show();
     	}
        
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
    }
}
