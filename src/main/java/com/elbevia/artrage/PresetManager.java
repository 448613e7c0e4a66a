/*
 * Loads, caches, hides and restores canvas presets for the tool in AppGlobals.firstToolId.
 * loadPresets asks the activity callback for preset names and icons, skips names in the
 * HIDDEN_PRESETS preference set, sorts the rest by name and caches them per tool id.
 * refreshPresets then copies the cached list into presets and redraws the pop-up.
 * hideSelectedPresets works from the rows selected in MainView's list adapter, and showAllPresets
 * clears the current tool's hidden entries and reloads.
 */
package com.elbevia.artrage;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PresetManager {
    MainView mainView;
    
    public List<CanvasPreset> presets = new ArrayList<CanvasPreset>();
    Map<Integer, List<CanvasPreset>> presetsByCategory = new HashMap<Integer,List<CanvasPreset>>();
    /**
     * Keyed by the values in presetIds, not by their indices; each entry holds the PRESET_PREF_
     * preference read in the constructor, or an empty string if that preference is not set.
     */
    public static Map<Integer, String> presetNames = new HashMap<Integer, String>();	
    public static HashMap<Integer, Integer> presetIds = new HashMap<Integer, Integer>();
    ActivityCallback settings;
    
    // tool ids whose selected preset is stored in the preferences
    static {
    	presetIds.put(0,4900);
    	presetIds.put(1,4916);
    	presetIds.put(2,4914);
    	presetIds.put(3,4915);
    	presetIds.put(4,4908);
    	presetIds.put(5,4901);
    	presetIds.put(6,4917);
    	presetIds.put(7,4904);
    	presetIds.put(8,4902);
    	presetIds.put(9,4906);
    	presetIds.put(10,4913);
    	presetIds.put(11,4905);
    	presetIds.put(12,4918);
    	presetIds.put(13,4921);
    }
    
    public PresetManager(MainView mainView, ActivityCallback ie) {
    	this.mainView = mainView;
    	settings = ie;
    	// The indices 0 to 13 are the keys of presetIds, so index 0 reads the preference
    	// PRESET_PREF_4900.
    	for(int i=0; i<presetIds.size(); i++) {
    		String defaultName = AppGlobals.prefs.getString("PRESET_PREF_"+String.valueOf(presetIds.get(i)), "");
			presetNames.put(presetIds.get(i), defaultName);
    	}
    }
    
    /**
     * Drops the last four characters of the name before the lookup, so the name needs at least
     * four characters.
     */
    private boolean isHidden(String filename) {
    	Set<String> hidden = AppGlobals.prefs.getStringSet("HIDDEN_PRESETS", new HashSet<>());
    	return hidden.contains(
    			filename.substring(0, filename.length() - 4)
    	);
    }
    
    /**
     * Each selected row index points into presets. Paths containing Resources_NDK are only added
     * to the hidden set, and any other preset file is deleted from storage. The list is pruned
     * only if the commit succeeds, but the adapter is rebuilt, reattached and cached for the
     * current tool either way, and the method returns true in every case.
     */
    public boolean hideSelectedPresets ()
    {
    	Set<String> hidden = AppGlobals.prefs.getStringSet("HIDDEN_PRESETS", new HashSet<>());
    	SharedPreferences.Editor editor = AppGlobals.prefs.edit();
    	for(Integer select : mainView.presetAdapter.selectedPositions) {
    		String path = this.presets.get(select).getFilePath();
    		if(path.contains("Resources_NDK")) {
    			hidden.add(path);
    		} else {
    			new File(this.presets.get(select).getFilePath()).delete();
    		}
    	}
    	// Removing and committing first makes the later put write the set, which is the same
    	// instance read from the preferences and changed in place.
    	editor.remove("HIDDEN_PRESETS");
    	editor.commit();
    	editor.putStringSet("HIDDEN_PRESETS", hidden);
    	if(editor.commit()) {
    		List<CanvasPreset> oldPresets = presets;
    		
    		presets = new ArrayList<CanvasPreset>();
    		// Keeps the order and drops the selected indices: with five presets and rows 1 and 3
    		// selected, rows 0, 2 and 4 remain.
    		for(int i = 0; i < oldPresets.size(); i++) {
    			if(!mainView.presetAdapter.selectedPositions.contains(i)) {
    				presets.add(oldPresets.get(i));    	    			
    			}
    		}
    	}
    	// The new adapter starts with no selection and with selection mode off.
    	mainView.presetAdapter = new PresetsListAdapter(mainView.mContext, presets, mainView);

    	mainView.presetAdapter.notifyDataSetChanged();
    	mainView.presetList.setAdapter(mainView.presetAdapter);

    	presetsByCategory.put(AppGlobals.firstToolId, presets);
    	return true;
    }
    
    /**
     * Scans the current tool's cached list with a case-insensitive path match; an unloaded
     * category or no match gives an empty string.
     */
    String getPresetDescription(String presetPath) {
    	//Obtains the description or default name of the brush.

    	if (presetsByCategory.get(AppGlobals.firstToolId) == null) {return "";}
    	for (CanvasPreset p : presetsByCategory.get(AppGlobals.firstToolId)) {
    		AppGlobals.logWarning(p.getFilePath());

    		if (p.getFilePath().compareToIgnoreCase(presetPath)==0) 
    			return p.getName();
    		
    	}
		AppGlobals.logDebug("SELECTED PRESET: couldnt find preset by name! [" + presetPath + "]");
    	return "";
    }
    
    /**
     * Uses the same case-insensitive scan, returning the thumbnail, or null when nothing is loaded
     * or matched.
     */
    Bitmap getPresetPreview(String presetPath) {

    	if (presetsByCategory.get(AppGlobals.firstToolId) == null) {return null;}
    	for (CanvasPreset p : presetsByCategory.get(AppGlobals.firstToolId))
    		if (p.getFilePath().compareToIgnoreCase(presetPath)==0) return p.getThumbnail();
		AppGlobals.logDebug("SELECTED PRESET: couldnt find preview by name! [" + presetPath + "]");
    	return null;
    }
    
    /**
     * Icon calls use the native index i, which still counts hidden names, while resultIndex counts
     * only the kept names, so adding at resultIndex appends. The result replaces the cached list
     * but not presets; refreshPresets copies it over.
     */
    public void loadPresets() 
    {
      if(mainView.mContext == null) return;
      
      List<CanvasPreset> results = new ArrayList<CanvasPreset>();
      String[] names = mainView.mActivityCallback.getPresetNames();
      int resultIndex = 0;
      for (int i = 0; i < names.length; i++) {
          if(isHidden(names[i])) {
              continue;
          }
      	
    	  Bitmap bitmap;
    	  long[] dimens = mainView.mActivityCallback.getPresetIconSize(i);
    	  if (dimens[0] <= 0 || dimens[1] <= 0) {
    		  
    			// no preset image, so use the tool icon as the preset icon
				bitmap = BitmapFactory.decodeResource(mainView.mContext.getResources(), 
						SettingsManager.toolIconMap.get(SettingsManager.toolIconMap.get(AppGlobals.firstToolId)));
    	  }
    	  else 
    	  {
				bitmap = Bitmap.createBitmap((int) dimens[0], (int) dimens[1], Bitmap.Config.ARGB_8888);
				// A failed fetch is only logged, and the preset keeps the blank bitmap allocated
				// for it.
				if (!mainView.mActivityCallback.getPresetIcon(i, bitmap)) {
					AppGlobals.logDebug("Error retrieving Preset Icon at position " + i);
				}
    	  }
  		
  		// plain grey icon if no bitmap could be made
  		   if(bitmap == null)
  		   {
  			   float uiScale = MainActivity.uiScale;
	    		// The fallback is a square of side 60 times uiScale: at uiScale 2 it is 120 by 120
	    		// pixels.
	    		Bitmap bitmapIcon = Bitmap.createBitmap((int)(60.0f * uiScale), (int)(60.0f * uiScale), Bitmap.Config.ARGB_8888);
		        bitmapIcon.eraseColor(Color.LTGRAY);
	            bitmap = bitmapIcon;
  		   }
  		   results.add(resultIndex, new CanvasPreset(bitmap, names[i], false, mainView.mContext.getResources(), ""));
          ++resultIndex;
      }
      Collections.sort(results, new PresetNameComparator());
      presetsByCategory.put(AppGlobals.firstToolId, results);
    }
    
    boolean hasPresets() {
    	return presetsByCategory.get(AppGlobals.firstToolId) != null;
    }
	
	public void showAllPresets()
	{
    	SharedPreferences.Editor editor = AppGlobals.prefs.edit();
    	Set<String> hidden = AppGlobals.prefs.getStringSet("HIDDEN_PRESETS", new HashSet<>());
    	Set<String> pruneHidden = new HashSet<>();
    	for(String path : hidden) {
    		// Only hidden paths under the current tool's preset folder are dropped; entries for
    		// other tools stay hidden.
    		if(!path.contains("Resources_NDK/Tool Presets/"+AppGlobals.toolName(AppGlobals.firstToolId))) {
    			pruneHidden.add(path); //Show presets specific to other tools
    		}
    	}
    	editor.remove("HIDDEN_PRESETS");
    	editor.commit();
    	editor.putStringSet("HIDDEN_PRESETS", pruneHidden);
    	editor.commit();

    	reloadPresets();
	}
    
    /**
     * forceLoad rereads from the callback even when a cached list exists.
     */
    public void refreshPresets(boolean forceLoad)
    {    	
        // lazy load presets if necessary 
    	if (presetsByCategory.get(AppGlobals.firstToolId) == null || forceLoad)
        {
    		loadPresets();
        }
    	
    	presets = presetsByCategory.get(AppGlobals.firstToolId);
    	
    	mainView.updatePresetsPopUp();
    }
    
    public void reloadPresets() 
    {
       refreshPresets(true);
    }
    
    private class PresetNameComparator implements Comparator<CanvasPreset> {
        @Override public int compare(CanvasPreset one, CanvasPreset two) {
          return one.getName().compareToIgnoreCase(two.getName());
        }
    }
}
