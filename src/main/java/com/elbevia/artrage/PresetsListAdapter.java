/*
 * Fills each preset row with its thumbnail and display name. While selectionMode is on, a tick
 * column is shown, and tapping it toggles the row index in selectedPositions. A row is highlighted
 * when its file path equals the path stored in PresetManager.presetNames for
 * AppGlobals.firstToolId. PresetManager.hideSelectedPresets reads selectedPositions and then
 * replaces this adapter with a new one.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.List;

public class PresetsListAdapter extends ArrayAdapter<CanvasPreset> { 
    private final Context context;
    private MainView mainView;

    /**
     * Holds row positions, not presets, so the entries stay meaningful only while the list behind
     * the adapter keeps its order.
     */
    public List<Integer> selectedPositions = new ArrayList<Integer>();
	public boolean selectionMode = false;
		
    public PresetsListAdapter(Context context, List<CanvasPreset> presets, MainView mainView) { 
        super(context, R.layout.presetslist, R.id.name, presets);
        
        this.mainView = mainView;
        this.context = context;
    } 
        
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) { 
    	// Recycled rows keep earlier content, so the tick column, its click listener and the
    	// highlight are set again on each bind.
    	if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            convertView = inflater.inflate(R.layout.presetslist, parent, false); 
            
        }
		if (getCount() > 0 && position >= 0 && position < getCount()) {
			
			final CanvasPreset preset = getItem(position);
			// A null item returns the row unchanged, without rebinding it.
			if (preset == null) {
				return convertView;
			}
				
			// the file path is kept as the row's tag
			convertView.setTag(preset.getFilePath());
	        ImageView imageView = (ImageView) convertView.findViewById(R.id.preview); 
	        imageView.setImageBitmap(preset.getThumbnail()); 

	        
	        TextView textView = (TextView) convertView.findViewById(R.id.name); 
	        final String name = preset.getDisplayName();
	        textView.setText(name); 
	        
	        final ImageView tickView = (ImageView) convertView.findViewById(R.id.selected); 
	        final LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.selected_layout);
	        layout.setVisibility(selectionMode? View.VISIBLE : View.GONE);
	        
	        // The tick image is refreshed only in selection mode; outside it the column is hidden.
	        if(selectionMode)
	        {
	        	tickView.setImageResource(selectedPositions.contains(position) ? R.drawable.select_tick_on : R.drawable.select_tick_off);
	        }
	        // The listener is replaced on each bind, so a recycled row toggles the position it
	        // currently shows. After each tap the OK button is enabled exactly when the selection
	        // is not empty.
	        layout.setOnClickListener(new View.OnClickListener() 
	        {
	        	@Override
	        	public void onClick(View view) 
	        	{
	        		if(selectedPositions.contains(position)) 
	        		{
	        			selectedPositions.remove((Integer)position);
	        			tickView.setImageResource(R.drawable.select_tick_off);
	        			if(selectedPositions.size()==0) 
	        				mainView.presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(false);
	        		}
	        		else 
	        		{
	        			selectedPositions.add((Integer)position);        		
	        			tickView.setImageResource(R.drawable.select_tick_on);
	        			mainView.presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(true);
	        		}
	        	} 
	       });
	        
	        //Highlights the selected preset with a background image
				//Compares the preset's file path with the stored preset of the current tool.
				if (preset.getFilePath() != null){
					// Highlights the row whose path equals the name stored for AppGlobals.firstToolId.
					// The else branch clears the background a recycled row may still carry.
					if(PresetManager.presetNames != null && PresetManager.presetNames.get(AppGlobals.firstToolId) != null){
						// The match is exact and case-sensitive, while PresetManager's path
						// lookups ignore case. An entry exists only when firstToolId equals one of
						// the values in PresetManager.presetIds, the keys under which the
						// constructor stores names.
						if (preset.getFilePath().compareTo((PresetManager.presetNames.get(AppGlobals.firstToolId))) == 0)
						{					
							convertView.findViewById(R.id.preset_background).setBackgroundResource(R.color.lime_green);

							AppGlobals.logDebug(preset.getName()+": selected");
						}else{
							convertView.findViewById(R.id.preset_background).setBackgroundResource(0);

							AppGlobals.logMessage(preset.getName() + ": not selected");
						}
					}else{
						convertView.findViewById(R.id.preset_background).setBackgroundResource(0);
					}
				}
			}
		
		return convertView;
	}
}
