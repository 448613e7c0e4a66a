/*
 * Shows a dialog listing either the current tool's presets or canvas-size presets, chosen by
 * presetType ("TOOL_PRESETS" or "CANVAS_SIZE_PRESETS"). The constructor builds it at once:
 * showDialog calls createPresetView, which reads presets and group names from AppGlobals.prefs
 * (and, for tools, from the preset manager), then fills a ListView and a group Spinner and wires
 * their listeners. Spinner entry 0 opens a new-group editor, entry 1 is the default (ungrouped)
 * group, and later entries filter the list by group name. Group choices, new presets, deletions
 * and hidden core presets are written back to prefs, while picks, renames, imports and exports go
 * to the ActionListener given to setCallback. The full preset list, listView, dialog and
 * dialogBuilder are shared with reinstallDefaults, deletePreset, refresh and the helper listener
 * classes.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PresetList
{
	Context context;
	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog;
	ListView listView;
	/**
	 * Null until setCallback runs, which can only happen after the constructor has already shown
	 * the dialog; list taps, the tool "new" button and menu choices call it directly.
	 */
	ActionListener callback;
	
	///Type of list to display 
	///TOOL_PRESETS - tool presets
	///CANVAS_SIZE_PRESETS - Canvas presets
	String presetType = "";
	
	/**
	 * Size given to a canvas-size preset saved through the name editor; setCanvasSize replaces
	 * these starting values.
	 */
	private int canvasWidth = 1280, canvasHeight = 752;
	
	/**
	 * The dialog is shown before this returns, so callers set the callback and canvas size
	 * afterwards, while it is open.
	 */
	public PresetList(Context context, String presetType)
    { 
        this.presetType = presetType;
    	this.context = context;           	
    	showDialog();
    }
	
	/**
	 * Returns the inflated layout, or null when presetType matches neither case, because no
	 * adapter is then created. It also adds the cancel button to dialogBuilder, so the builder
	 * must exist before this is called.
	 */
	private View createPresetView()
	{		        
        Set<String> presetSet = new HashSet<String>(), groupSet = new HashSet<String>();
        List< CanvasPreset > presetList = new ArrayList<CanvasPreset>();
        List<String> groupList = new ArrayList<String>();
        switch(presetType)
        {
        	// Tool presets are loaded for AppGlobals.firstToolId; group membership is kept apart
        	// from the presets in a per-tool string set.
        	case "TOOL_PRESETS":
        		Set<String> groupSet2;
        		MainActivity.mainView.presetManager.loadPresets();            		
        		presetList = MainActivity.mainView.presetManager.presetsByCategory.get(AppGlobals.firstToolId);
        		
        		groupSet2 = AppGlobals.prefs.getStringSet("TOOL_PRESET_GROUPS_"+ AppGlobals.firstToolId, null);
            	
            	//entries are stored as "presetPath;groupName"
            	if(groupSet2!=null)
            	{
            		for(String groupString : groupSet2)
            		{
            			String[]gr = groupString.split(";");
            			// split drops trailing empty parts, so "path;" gives one part and is
            			// skipped. ";Sketches", which is what creating a new group writes, gives
            			// an empty path: the group is listed but no preset gets it.
            			if(gr.length!=2) continue;
            			if(!groupList.contains(gr[1]) && gr[1].compareToIgnoreCase("")!=0)
            			{
            				groupList.add(gr[1]);
            			}
    					if(presetList!=null) for(CanvasPreset cp : presetList)
						{
							// Paths match without regard to case; if several entries name the same
							// path, the last one iterated sets the category.
							if(cp.getFilePath().compareToIgnoreCase(gr[0])==0) cp.setCategory(gr[1]);
						}
            		}
            	}
        	break;
        	// Each canvas preset is one string parsed by CanvasPreset; group names are stored as a
        	// separate set of plain strings.
        	case "CANVAS_SIZE_PRESETS":
        		presetSet = AppGlobals.prefs.getStringSet("CANVAS_SIZE_PRESETS", null);
        		groupSet = AppGlobals.prefs.getStringSet("CANVAS_SIZE_GROUPS", null);            	
            	if(groupSet!= null) for(String groupString : groupSet) groupList.add(groupString);
            	if(presetSet!=null && !presetSet.isEmpty())
            	{
            		for(String presetString : presetSet)
                	{
                		CanvasPreset preset = new CanvasPreset(presetString);
                		// A group named by a preset but missing from CANVAS_SIZE_GROUPS is still
                		// listed; the empty category is never listed because it is the default
                		// group.
                		if(!groupList.contains(preset.getCategory()) && preset.getCategory().compareToIgnoreCase("")!=0) groupList.add(preset.getCategory());
                		presetList.add(preset);
                	}
            	}
            	
        	break;
        }
        
		// Sorted before the two fixed entries are inserted, so those always stay at positions 0
		// and 1.
		Collections.sort(groupList, new Comparator<String>(){
			@Override
			public int compare(String lhs, String rhs)
			{
				return lhs.compareToIgnoreCase(rhs);
			}});
		       	
        //the first two entries are the "new group" action and the default group
        groupList.add(0, context.getResources().getString(R.string.sys_default));
        // Inserted at 0 after the default entry, giving [new group..., default, sorted groups...].
        groupList.add(0, context.getResources().getString(R.string.new_group) + "...");
               
        LayoutInflater layoutInflater = LayoutInflater.from(context);        
		final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.canvas_size_presets_layout, new LinearLayout(context), false);        		
        this.listView = (ListView) layout.findViewById(R.id.canvas_size_preset_list_view);
        final EditText newName = (EditText) layout.findViewById(R.id.canvas_size_preset_new_name);        
        Button nameCancelButton = (Button) layout.findViewById(R.id.canvas_size_preset_new_cancel);
        Button nameOkButton = (Button) layout.findViewById(R.id.canvas_size_preset_new_ok);        
        final View newLayout = layout.findViewById(R.id.canvas_size_preset_new_layout);
        final View topLayout = layout.findViewById(R.id.canvas_size_preset_top_layout);
        final View groupsLayout = layout.findViewById(R.id.canvas_size_preset_groups_layout);
        
        // Closes the canvas-preset name editor and undoes the dimming and disabling done by the
        // new button.
        nameCancelButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				newName.setText("");
				newLayout.setVisibility(View.GONE);
				topLayout.setEnabled(true);
				topLayout.setAlpha(1.0f);
				listView.setEnabled(true);
				listView.setAlpha(1.0f);
				groupsLayout.setEnabled(true);
				groupsLayout.setAlpha(1.0f);
				
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
        });
               
        final ImageButton presetMenu = (ImageButton) layout.findViewById(R.id.canvas_size_preset_menu);
        ImageButton newButton = (ImageButton) layout.findViewById(R.id.canvas_size_preset_new);

        ArrayAdapter< CanvasPreset > adapter = null;
        List< CanvasPreset > presets = new ArrayList<CanvasPreset>();
        switch(presetType)
        {
        	case "CANVAS_SIZE_PRESETS":
        		// On the first run this returns the built-in presets, which were not yet in the
        		// set read above, so they are added once. Later runs return an empty list because
        		// the presets then come from CANVAS_SIZE_PRESETS.
        		presets = loadDefaultPresets();        		
        	break;
        }
        
        // Horizontal padding of 1.5 times normal_padding on each side, none at the top or bottom.
        listView.setPadding((int)(1.5*context.getResources().getDimension(R.dimen.normal_padding)), 0, (int)(1.5*context.getResources().getDimension(R.dimen.normal_padding)), 0);
         
        // presetList is null when the preset manager has no entry for the current tool.
        if(presetList!=null) presets.addAll(presetList);        
        
		Collections.sort(presets, new CanvasPreset.NameComparator());
				        
        switch(presetType)
        {
	        case "TOOL_PRESETS":
	        	adapter = new PresetsListAdapter(context, presets, null);
	        break;
	        case "CANVAS_SIZE_PRESETS":
	        	adapter = new CanvasSizePresetAdapter(context, presets);
	        break;
        }
        
        // With no adapter, showDialog gets a null view and the dialog shows only its title.
        if(adapter==null) return null;
        
        listView.setAdapter(adapter);
        
        final Spinner groupsSpinner = (Spinner) layout.findViewById(R.id.canvas_size_preset_groups_spinner);
        final EditText groupsNewEditText = (EditText) layout.findViewById(R.id.canvas_size_preset_groups_new_edit_text);
        final Button groupsNewCancel = (Button) layout.findViewById(R.id.canvas_size_preset_groups_new_cancel);  
        final Button groupsNewOk = (Button) layout.findViewById(R.id.canvas_size_preset_groups_new_ok);  
        String selectedGr = "";
                        
        if(groupsSpinner!=null)
        {
        	ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, groupList);        
	        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	        
	        groupsSpinner.setAdapter(adapter2);
	        
			switch(presetType)
	        {
				case "TOOL_PRESETS":
					selectedGr = AppGlobals.prefs.getString("TOOL_PRESET_SELECTED_GROUP_"+ AppGlobals.firstToolId, ""); 
				break;
				case "CANVAS_SIZE_PRESETS":
					selectedGr = AppGlobals.prefs.getString("CANVAS_SIZE_SELECTED_GROUP", "");
				break;
	        }

			// indexOf gives -1 for a group no longer listed, and 0 would be the new-group action;
			// both fall back to 1, the default group. The default is saved as "", which is never
			// in groupList, so it also lands on 1. A saved "Portrait" at index 3 selects 3.
			int grPos = groupList.indexOf(selectedGr);
			
			if(grPos<=0 || grPos>groupList.size()) grPos = 1;
			groupsSpinner.setSelection(grPos);
	                    
	        // The same full list object is passed to the menu and long-click listeners;
	        // reinstallDefaults and deletePreset change it in place, so filtering here sees their
	        // changes.
	        final List<CanvasPreset> fPresets = presets;
	        
	        groupsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
	        {            	
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	            {	
	            	ArrayList< CanvasPreset > filteredPresets = new ArrayList<CanvasPreset>();
	            	Collections.sort(fPresets, new CanvasPreset.NameComparator());
	            	// Entry 0 swaps the spinner for the new-group editor and returns without
	            	// filtering the list or saving a selection. The cancel and OK listeners are
	            	// set again each time this entry is chosen, replacing the previous ones.
	            	if(position==0)
	            	{
	            		//NEW
	            		AppGlobals.logDebug("new group");
	            		groupsSpinner.setVisibility(View.GONE);
	            		groupsNewEditText.setVisibility(View.VISIBLE);
	            		groupsNewCancel.setVisibility(View.VISIBLE);
	            		groupsNewOk.setVisibility(View.VISIBLE);
	            		
	            		if(groupsNewEditText.requestFocus())
	            		{
	            			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	         				if(imm != null)imm.showSoftInput(groupsNewEditText, InputMethodManager.SHOW_IMPLICIT);
	            		}

	            		//CANCEL
	            		groupsNewCancel.setOnClickListener(new View.OnClickListener()
	            		{
	            			@Override
	            			public void onClick(View v)
	            			{
	            				groupsNewEditText.setText("");
	            				groupsSpinner.setVisibility(View.VISIBLE);
	            				// Going back to entry 1 lets this listener filter the list to the
	            				// default group again.
	            				groupsSpinner.setSelection(1);
	            				groupsNewEditText.setVisibility(View.GONE);
	    	            		groupsNewCancel.setVisibility(View.GONE);
	    	            		groupsNewOk.setVisibility(View.GONE);
	    	            			    	            		
	    	            		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	    				if(imm != null) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);;
	            			}
	            		});
	            		
	            		//OK
	            		groupsNewOk.setOnClickListener(new View.OnClickListener()
	            		{
	            			@Override
	            			public void onClick(View v)
	            			{
	            				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			    				if(imm != null) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);;
			    				// A blank name only hides the keyboard and leaves the editor open.
			    				String newGroup = groupsNewEditText.getText().toString().trim();
	            				if(newGroup.compareToIgnoreCase("")!=0)
	            				{
	            					SharedPreferences.Editor editor = AppGlobals.prefs.edit();
	            					// Appended after the sorted names, so the new group is out of
	            					// order until the view is rebuilt, and an existing name can be
	            					// added twice.
	            					groupList.add(newGroup);
		            				List<String> groupListNew = new ArrayList<String>(groupList);
		            				// The two fixed entries are dropped, so only real group names
		            				// are saved for canvas presets.
		            				groupListNew.remove(0);
		            				groupListNew.remove(0);
		            				
		            				switch(presetType)
		    				        {
		            					case "TOOL_PRESETS":
		            						Set<String> groupSet2 = new HashSet<String>(AppGlobals.prefs.getStringSet("TOOL_PRESET_GROUPS_"+ AppGlobals.firstToolId, new HashSet<String>()));
		                    				// Tool groups are stored as ";name" with no preset
		                    				// path, so createPresetView lists the group with no
		                    				// members.
		                    				groupSet2.add(";" + newGroup);
		                    				editor.putStringSet("TOOL_PRESET_GROUPS_"+ AppGlobals.firstToolId, groupSet2);
		                    				editor.commit();
		            					break;
		            					case "CANVAS_SIZE_PRESETS":
		    	            				editor.putStringSet("CANVAS_SIZE_GROUPS", new HashSet<String>(groupListNew));
		            					break;
		            						
		    				        }
		            				editor.commit();
		            				
		            				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, groupList);        
		        			        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	        
		        			        groupsSpinner.setAdapter(adapter2);	
		        			        // Uses the first index of the name, limited to 0..count. For
		        			        // example, after adding "C" to [new, default, A, B], the
		        			        // spinner selects 4.
		        			        groupsSpinner.setSelection(Math.max(0, Math.min(groupsSpinner.getCount(), groupList.indexOf(newGroup))));
		        			        
		        			        groupsSpinner.setVisibility(View.VISIBLE);
		        			        groupsNewEditText.setVisibility(View.GONE);
		        			        
		        			        Collections.sort(fPresets, new CanvasPreset.NameComparator());
		        			        // The list is rebuilt with ungrouped presets only.
		        			        ArrayList< CanvasPreset > filteredPresets = CanvasPreset.filterByCategory(fPresets, "");
		        					ArrayAdapter< CanvasPreset > adapter = null;
		        					switch(presetType)
		         			        {
		         			        	case "TOOL_PRESETS":
		         			        		adapter = new PresetsListAdapter(context, filteredPresets, null);
		         			        	break;
		         			        	case "CANVAS_SIZE_PRESETS":
		         			        		adapter = new CanvasSizePresetAdapter(context, filteredPresets);
		         			        	break;
		         					}
		         					 
		         					if(adapter!=null) listView.setAdapter(adapter);
			        			        
		            				groupsNewCancel.setVisibility(View.GONE);
		            				groupsNewOk.setVisibility(View.GONE);
	            				}
	            			}
	            		});
	            		
	            		return;
	            	}else if (position==1)
	            	{	
	            		AppGlobals.logDebug("default");
	            		// The default group holds the presets whose category is empty.
	            		filteredPresets = CanvasPreset.filterByCategory(fPresets, "");
	            	}
	            	else
	            	{
	            		String selectedGroup = (String) parent.getItemAtPosition(position);
	            		AppGlobals.logDebug("selectedGroup: " + selectedGroup);
	                	filteredPresets = CanvasPreset.filterByCategory(fPresets, selectedGroup);
	            	}
	            	
	            	// Position 1 is saved as "", which the lookup above maps back to position 1
	            	// when the dialog is reopened.
	            	if(position>0)
	            	{
	            		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		            	switch(presetType)
		    	        {
		    	        	case "TOOL_PRESETS":
		    	        		editor.putString("TOOL_PRESET_SELECTED_GROUP_"+ AppGlobals.firstToolId, position!=1 ? (String) parent.getItemAtPosition(position) : "");
		    	        	break;
		    	        	case "CANVAS_SIZE_PRESETS":
		    	        		editor.putString("CANVAS_SIZE_SELECTED_GROUP", position!=1 ? (String) parent.getItemAtPosition(position) : "");            		
		    	        	break;
		    	        }
		            	editor.commit();
	            	}
	            	            	
	            	// filterByCategory returns a new list, so it is sorted by name here before
	            	// display.
	            	Collections.sort(filteredPresets, new CanvasPreset.NameComparator());
	            	
	            	ArrayAdapter< CanvasPreset > adapter = null;
	            	switch(presetType)
	    	        {
	    	        	case "TOOL_PRESETS":
	    	        		adapter = new PresetsListAdapter(context, filteredPresets, null);
	    	        	break;
	    	        	case "CANVAS_SIZE_PRESETS":
	    	        		adapter = new CanvasSizePresetAdapter(context, filteredPresets);
	    	        	break;
	    			}
	            	 
	    			if(adapter!=null) listView.setAdapter(adapter);
				}
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent)
	            {
	            }
        	});
        }
        final List<CanvasPreset> allPresets = presets;
		// The menu and long-press listeners get the full list and the spinner so they can refilter
		// after changes.
		presetMenu.setOnClickListener(new PresetMenuListener(this, presets, groupsSpinner));
		
		// A null listener means the button only dismisses the dialog; the name editor's OK button
		// clicks it to close.
		dialogBuilder.setNegativeButton(R.string.cancel, null);		
		
		//NEW BUTTON
		newButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// For tools, creating a preset is left to the callback and the dialog closes. For
				// canvas sizes, the name editor opens and the rest of the layout is dimmed to 0.3
				// alpha and disabled until OK or cancel.
				switch(presetType)
    	        {
    	        	case "TOOL_PRESETS":
    	        		callback.onNewPreset();
    	        		dialog.dismiss();
    	        		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    				if(imm != null) imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    	        	break;
    	        	case "CANVAS_SIZE_PRESETS":
    	        		//save as canvas preset
    	        		newLayout.setVisibility(View.VISIBLE);
    	        		if(newName.requestFocus())
    	        		{
	    	        		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        				if(inputManager != null)inputManager.showSoftInput(newName, InputMethodManager.SHOW_IMPLICIT);
    	        		}
    	        		topLayout.setEnabled(false);
    	        		topLayout.setAlpha(0.3f);
    	        		listView.setEnabled(false);
    	        		listView.setAlpha(0.3f);
    	        		groupsLayout.setEnabled(false);
    	        		groupsLayout.setAlpha(0.3f);
    	        	break;
    			}
			}
		});

		nameOkButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				//close keyboard
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
				
				String newNameString = newName.getText().toString().trim();
				if(newNameString.compareToIgnoreCase("")!=0)
				{
					// Position 1 means the default group, which is stored as an empty category.
					String selectedGroup = groupsSpinner.getSelectedItemPosition()!=1 ? (String) groupsSpinner.getSelectedItem() : "";
					String newPresetString = new CanvasPreset(newNameString, canvasWidth, canvasHeight, selectedGroup).toString();
					AppGlobals.logDebug("new preset: " + newPresetString);
					
					SharedPreferences.Editor editor = AppGlobals.prefs.edit();
					
					// Edits a copy of the stored set, so putStringSet receives a new set object
					// rather than the one prefs returned.
					Set<String> presetSet = new HashSet<String>(AppGlobals.prefs.getStringSet("CANVAS_SIZE_PRESETS", new HashSet<String>()));
					
					if(presetSet==null) presetSet = new HashSet<String>();
					
					presetSet.add(newPresetString);						
				    
					editor.putStringSet("CANVAS_SIZE_PRESETS", presetSet);
					editor.commit();										    
				}	
				// Closes the dialog whether or not a preset was saved; the new preset only appears
				// when the dialog is built again.
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
		});
			
				 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{	
    		@Override
    		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
    		{	
    			// The tapped item comes from the current, possibly filtered, adapter.
    			CanvasPreset preset = (CanvasPreset) adapterView.getItemAtPosition(pos);
    			callback.onPresetSelected(preset);
    			dialog.dismiss();  
		    }
    	});
		
		// Receives the same full list as the menu listener, so deletions update what the group
		// filter works on.
		listView.setOnItemLongClickListener(new PresetLongClickListener(this, allPresets, groupsSpinner));
		
		return layout;
	}

	private void showDialog()
	{		
		// The builder must exist before createPresetView runs, because that method adds the cancel
		// button to it.
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.presets);
		// The dialog field is assigned only after the view is built; listeners that use it run
		// only on later clicks.
		dialogBuilder.setView(createPresetView());
		dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);	
		dialog.show();
		
	}
	
	/**
	 * Returns the built-in presets only while CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED is false,
	 * merging them into CANVAS_SIZE_PRESETS at the same time. The flag is then set on every call,
	 * so later calls return an empty list.
	 */
	private List<CanvasPreset> loadDefaultPresets()
	{
		List< CanvasPreset > presets = new ArrayList<CanvasPreset>();
		if(!(AppGlobals.prefs.getBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED", false)))
		{
			presets = CanvasPreset.createDefaultPresets(context.getResources().getStringArray(R.array.canvas_size_presets));
			Collections.sort(presets, new CanvasPreset.NameComparator());
			SharedPreferences.Editor editor = AppGlobals.prefs.edit();
			Set<String> presetSet = AppGlobals.prefs.getStringSet("CANVAS_SIZE_PRESETS", null);
			if(presetSet==null) presetSet = new HashSet<String>();
		    presetSet.addAll(CanvasPreset.toStringSet(presets));
			editor.putStringSet("CANVAS_SIZE_PRESETS", presetSet);
			editor.commit();
		}
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		editor.putBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED", true);
		editor.commit();
        
		return presets;
	}
	
	/**
	 * After confirmation, rebuilds the shared full list. For tools it unhides the current tool's
	 * hidden core presets and reloads them; for canvas sizes it merges the built-in set back in.
	 * It then shows the default group.
	 */
	final void reinstallDefaults(final List<CanvasPreset> presets, final Spinner spinner)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.reinstall_default_items);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				List< CanvasPreset> newPresets = new ArrayList<CanvasPreset>();
				switch(presetType)
     	        {
     	        	case "TOOL_PRESETS":
     	        		PresetList.this.removeHiddenPresets();
     	        		
     	        		MainActivity.mainView.presetManager.loadPresets();            		
            			newPresets = MainActivity.mainView.presetManager.presetsByCategory.get(AppGlobals.firstToolId);
     	        	break;
     	        	case "CANVAS_SIZE_PRESETS":
     	        		newPresets = CanvasPreset.mergeAndSave(presets, context.getResources().getStringArray(R.array.canvas_size_presets));
     	        	break;
     			}
				
				// Cleared and refilled in place rather than replaced, because the spinner listener
				// and the other helper listeners hold this same list object.
				presets.clear();
				// newPresets can be null when the preset manager has no entry for the current
				// tool.
				if(newPresets!=null) for(CanvasPreset cp : newPresets) presets.add(cp);
				Collections.sort(presets, new CanvasPreset.NameComparator());
				ArrayList< CanvasPreset > filteredPresets = CanvasPreset.filterByCategory(presets, "");
				ArrayAdapter< CanvasPreset > adapter = null;
				switch(presetType)
 		        {
		        	case "TOOL_PRESETS":
		        		adapter = new PresetsListAdapter(context, filteredPresets, null);
		        	break;
		        	case "CANVAS_SIZE_PRESETS":
		        		adapter = new CanvasSizePresetAdapter(context, filteredPresets);
		        	break;
				}
				 
				if(adapter!=null) listView.setAdapter(adapter);
				// Returns the spinner to the default group, which matches the list just shown.
				spinner.setSelection(1);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * pos indexes the currently shown, filtered adapter. The preset is read before confirmation so
	 * the item that was pressed is the one deleted.
	 */
	final void deletePreset(final List<CanvasPreset> presets, final Spinner spinner, int pos)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.delete_preset);
		final CanvasPreset preset = (CanvasPreset) listView.getAdapter().getItem(pos);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Removed from the full list, so the refiltered adapter below and later group
				// filters no longer show it.
				presets.remove(preset);
				// Position 1 stands for the default group, which filters on an empty category.
				String selectedGroup = spinner.getSelectedItemPosition()!=1 ? (String) spinner.getSelectedItem() : "";
				boolean delete = false;
				SharedPreferences.Editor editor = AppGlobals.prefs.edit();
				ArrayAdapter< CanvasPreset > adapter = null;
				switch(presetType)
 		        {
		        	case "TOOL_PRESETS":
		        		// The adapter is built from the updated list before the preset's file or
		        		// hidden state is changed.
		        		adapter = new PresetsListAdapter(context, CanvasPreset.filterByCategory(presets, selectedGroup), null);
		        		String path = preset.getFilePath();
		        		//core presets cannot be deleted, they are hidden instead
		        		if(path.contains("Resources_NDK"))
		        		{
		        			Set<String> presetSet = AppGlobals.prefs.getStringSet("HIDDEN_PRESETS", new HashSet<String>());
		        			presetSet.add(path);
		        			editor.remove("HIDDEN_PRESETS");
		    		        editor.commit();
		    		        editor.putStringSet("HIDDEN_PRESETS", presetSet);
		    		        delete = editor.commit();
		        		}else
		        		{
		        			// For user presets, the file is deleted and every group entry whose
		        			// text contains its path is dropped.
		        			delete = new File(path).delete();
		        			Set<String> groupSet2 = AppGlobals.prefs.getStringSet("TOOL_PRESET_GROUPS_"+ AppGlobals.firstToolId, new HashSet<String>());
		        			Set<String> newGroupSet = new HashSet<String>();
		                	if(groupSet2!=null)
		                	{
		                		for(String groupString : groupSet2)
		                		{
		                			if(groupString.contains(path)) continue;
		                			newGroupSet.add(groupString);
		                		}
		                		if(editor!=null)
		                		{
		        					editor.putStringSet("TOOL_PRESET_GROUPS_"+ AppGlobals.firstToolId, newGroupSet);
		        					editor.commit();
		                		}
		                	}
		        		}
		        		// A failed delete is only logged; the preset is already gone from the list
		        		// shown.
		        		if(!delete) AppGlobals.logDebug("Error deleting this preset: " + path);
		        	break;
		        	case "CANVAS_SIZE_PRESETS":		        		
		        		// The whole remaining list is rewritten to prefs, replacing the stored
		        		// set.
		        		editor.putStringSet("CANVAS_SIZE_PRESETS", CanvasPreset.toStringSet(presets));
						editor.commit();
						adapter = new CanvasSizePresetAdapter(context, CanvasPreset.filterByCategory(presets, selectedGroup));
			        break;
				}
				
				if(adapter!=null) listView.setAdapter(adapter);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	public void setCallback(ActionListener callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Only affects canvas presets saved after this call through the name editor.
	 */
	void setCanvasSize(int w, int h)
	{
		this.canvasWidth = w;
		this.canvasHeight = h;
	}
	
	/**
	 * Replaces the open dialog with a newly built one, so the group editor and name editor start
	 * over from the saved state.
	 */
	void refresh()
	{		
		dialog.dismiss();
		dialogBuilder.setView(createPresetView());
		dialog = dialogBuilder.create();
		dialog.show();
	}	
	
	//Removes all hidden presets from the core tool preset list whose path contains the currently selected tool.
	//Effectively, this restores all hidden presets (only for the currently selected tool of course).
	public void removeHiddenPresets()
	{
		// Rewrites HIDDEN_PRESETS without the current tool's entries, so those core presets show
		// again on the next load.
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();    		
        Set<String> hidden = AppGlobals.prefs.getStringSet("HIDDEN_PRESETS", new HashSet<String>());
        Set<String> hidden2 = new HashSet<String>();
        for(String h : hidden)
        {
        	// Matches by substring on the core folder plus the tool name; entries for other tools
        	// are kept.
        	if(h.contains("Resources_NDK/Tool Presets/"+ AppGlobals.toolName(AppGlobals.firstToolId))) continue;
        	hidden2.add(h);        	
        }
        editor.remove("HIDDEN_PRESETS");
        editor.commit();
        editor.putStringSet("HIDDEN_PRESETS", hidden2);
        editor.commit();
	}
}
