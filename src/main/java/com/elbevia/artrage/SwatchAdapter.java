/*
 * Shows the saved colour swatches as tinted image views and keeps them in step with shared
 * preferences, which store each colour under "GLOBAL_SWATCHES_<i>" and the count under
 * "GLOBAL_SWATCHES_SIZE". A tap either applies a swatch through MainView or, in selection mode,
 * toggles its position in selectedSwatches, and a long-press turns selection mode on.
 * deleteSelectedSwatches and showDeleteAllDialog rewrite the stored keys and then notify the view.
 * The chosen sort type is saved under "GLOBAL_SWATCHES_SORT" and applied again by
 * restoreSortOrder.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SwatchAdapter extends ArrayAdapter<Integer> {

	MainView mainView;

	/**
	 * Both getCount and getView read this field, so assigning a new list here changes what is
	 * shown after notifyDataSetChanged.
	 */
	ArrayList<Integer> swatches;
	boolean selectionMode = false;
	/**
	 * Holds positions, not colours; every add path checks contains first, so each position appears
	 * only once.
	 */
	List<Integer> selectedSwatches;
	
	private Context context;

	public SwatchAdapter(Context context, ArrayList<Integer> swatches, MainView mainView) {

		super(context, R.layout.single_swatch, R.id.tmp, swatches);
		this.mainView = mainView;
		this.context = context;
		this.swatches = swatches;
		this.selectedSwatches = new ArrayList<Integer>();
	}
	
	/**
	 * Averages the largest and smallest RGB channel after scaling each to 0..1, so pure red
	 * (255,0,0) gives (1+0)/2 = 0.5, white gives 1 and black gives 0.
	 */
	private float getLuminance(int c) {
		float r = Color.red(c) / 255f;
		float g = Color.green(c) / 255f;
		float b = Color.blue(c) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		return (max + min) / 2;
	}
	
	public void showDeleteAllDialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(R.string.delete_swatch);
		alertDialog.setMessage(R.string.confirm_delete_all_swatches);

		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Only the in-memory list is swapped here; the loop below removes each indexed key
				// and then the size key, so no stored entry remains.
				swatches = new ArrayList<Integer>();

				SharedPreferences.Editor edit = AppGlobals.prefs.edit();

				int swatchesLength = AppGlobals.prefs.getInt("GLOBAL_SWATCHES_SIZE", 0);

				for (int i = 0; i < swatchesLength; i++) {
					edit.remove("GLOBAL_SWATCHES_" + i);
				}
				edit.remove("GLOBAL_SWATCHES_SIZE");
				edit.commit();
				
				//update the swatch holder
				notifyDataSetChanged();
			}
		});

		alertDialog.setNegativeButton(R.string.cancel, null);

		AlertDialog alert = alertDialog.create();

		alert.show();
		// Tapping outside closes the dialog just as Cancel does, and Cancel has no action of its
		// own.
		alert.setCanceledOnTouchOutside(true);
	}
	
	public void deleteSelectedSwatches() {

		//rewrite the stored swatch list without the selected swatches
		SharedPreferences.Editor edit = AppGlobals.prefs.edit();
		// The stored count bounds the loop and selected positions are read as indices into it; for
		// example, a size of 5 with {1,3} selected keeps indices 0, 2 and 4, which are written
		// back as keys 0..2 with a size of 3.
		int swatchesLength = AppGlobals.prefs.getInt("GLOBAL_SWATCHES_SIZE", 0);
		
		//modify array to save as prefs
		int remainingSwatchesCount = swatchesLength - selectedSwatches.size();
		int remainingSwatches[] = new int[remainingSwatchesCount];
		
		//keep the swatches that are not selected
		int j = 0;
		for (int i = 0; i < swatchesLength; i++) {
			if (!selectedSwatches.contains(i)) {
				// If a selected position lies beyond the stored count, the loop finds more keepers
				// than remainingSwatchesCount, and this guard keeps the writes inside the array.
				if (j < remainingSwatchesCount) {
					remainingSwatches[j] = swatches.get(i);
				}
				j++;
			}
			// Every old key is removed, selected or not, so the survivors can be written back
			// densely from index 0.
			edit.remove("GLOBAL_SWATCHES_" + i);
		}
		
		swatches = new ArrayList<Integer>();
		for (int i = 0; i < remainingSwatchesCount; i++) {
			edit.putInt("GLOBAL_SWATCHES_" + i, remainingSwatches[i]);
			swatches.add(remainingSwatches[i]);
		}
		edit.putInt("GLOBAL_SWATCHES_SIZE", remainingSwatchesCount);
		edit.commit();
		
    	//update the swatch holder
		notifyDataSetChanged();
		
		//restore sort order
		restoreSortOrder();
	}

	/**
	 * Returns Color.GRAY when the list is empty and falls back to the first swatch for an
	 * out-of-range index, so with three swatches, which = 7 yields swatches.get(0).
	 */
	public int getSwatchColour(int which) {
		int pos = 0;
		
		if (swatches.size() <= 0) {
			return Color.GRAY;
		}
		
		if (which >= 0 && which < swatches.size()) {
			pos = which;
		}
		return swatches.get(pos);
	}

	/**
	 * Appends to the list only; nothing is written to preferences and the view is not notified.
	 */
	public void addSwatch(Integer swatchColour) {

		if (swatches != null) {
			swatches.add(swatchColour);
		}
	}
	
	/**
	 * Sort types 1..6 choose hue, the luminance helper, saturation, red, green or blue; any other
	 * value leaves the order unchanged, but the value is still saved and the view refreshed.
	 */
	public void sortSwatches(int sortType) {
		switch (sortType) {
		case 1: Collections.sort(swatches, new HueComparator()); break;
		case 2: Collections.sort(swatches, new LuminanceComparator()); break;
		case 3: Collections.sort(swatches, new SaturationComparator()); break;
		case 4: Collections.sort(swatches, new RedComparator()); break;
		case 5: Collections.sort(swatches, new GreenComparator()); break;
		case 6: Collections.sort(swatches, new BlueComparator()); break;
		}
    	//save the sort order
    	SharedPreferences.Editor edit = AppGlobals.prefs.edit();

    	edit.putInt("GLOBAL_SWATCHES_SORT", sortType);
    	edit.commit();
		notifyDataSetChanged();
	}

	/**
	 * Sorts in ascending order of HSV hue (0..360); colorToHSV overwrites the preset array values.
	 */
	public class HueComparator implements java.util.Comparator<Integer> {
	    public int compare(Integer left, Integer right) {
	    	float[] l = new float[] {1f,0f,0f};
	    	Color.colorToHSV(left,l);
	    	float[] r = new float[] {1f,0f,0f};
	    	Color.colorToHSV(right, r);
	        return l[0] - r[0] < 0 ? -1 : (l[0] - r[0] > 0 ? 1 : 0);
	    }
	}
	
	/**
	 * Sorts in descending order: a positive difference returns -1, so white (1.0) comes before
	 * pure red (0.5). It is an inner class so that it can call getLuminance.
	 */
	public class LuminanceComparator implements java.util.Comparator<Integer> {
		public int compare(Integer left, Integer right) {
	        float l = getLuminance(left) - getLuminance(right);
	        return l < 0 ? 1 : (l > 0 ? -1 : 0);
		}
	}
	
	/**
	 * Sorts in descending order of HSV saturation, so the most saturated colours come first.
	 */
	public class SaturationComparator implements java.util.Comparator<Integer> {
		public int compare(Integer left, Integer right) {
	    	float[] l = new float[] {1f,0f,0f};
	    	Color.colorToHSV(left,l);
	    	float[] r = new float[] {1f,0f,0f};
	    	Color.colorToHSV(right, r);
	        return l[1] - r[1] < 0 ? 1 : (l[1] - r[1] > 0 ? -1 : 0);
		}
	}

	/**
	 * Subtracting left from right gives descending order: red 200 against 100 returns -100, which
	 * puts 200 first. Channels range over 0..255, so the difference cannot overflow.
	 */
	public class RedComparator implements java.util.Comparator<Integer> {
	    public int compare(Integer left, Integer right) {
	        return Color.red(right) - Color.red(left);
	    }
	}
	public class GreenComparator implements java.util.Comparator<Integer> {
	    public int compare(Integer left, Integer right) {
	        return Color.green(right) - Color.green(left);
	    }
	}
	public class BlueComparator implements java.util.Comparator<Integer> {
	    public int compare(Integer left, Integer right) {
	        return Color.blue(right) - Color.blue(left);
	    }
	}
	
	@Override
	public int getCount() {
		return swatches.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Inflates single_swatch only when there is no recycled row; the tick, colour and
		// listeners are set again below on every bind.
		if (convertView == null) {	        
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.single_swatch, parent, false); 
		}
		
		if (getCount() <= 0) {
			return convertView;
		}

		if (position < 0 || position >= getCount() || convertView == null) {
			return convertView;
		}

		final int c = swatches.get(position);

		final ImageView v = (ImageView) convertView.findViewById(R.id.swatch);

		final ImageView viewSelected = (ImageView) convertView.findViewById(R.id.selected);
		
		// The tick is hidden outside selection mode; inside it, the tick shows on or off according
		// to selectedSwatches.
		viewSelected.setVisibility((selectionMode)?View.VISIBLE:View.GONE);
		
		if (selectionMode) {
			viewSelected.setImageResource((selectedSwatches.contains(position))?R.drawable.select_tick_on:R.drawable.select_tick_off);
		}
		
		((GradientDrawable) v.getDrawable()).setColor(c);

		v.setFocusable(true);

		// The listeners are replaced on each bind, so a recycled row acts on its current final
		// position.
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long-press turns on selection mode in MainView and always selects this swatch,
				// never deselecting it, then enables the OK button in the colour pop-up.
				mainView.setSwatchSelectionMode(true, false);
		    	if (!selectedSwatches.contains(position)) {
		    		selectedSwatches.add(position);
		    	}
		    	viewSelected.setImageResource(R.drawable.select_tick_on);
	    		mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(true);
				return true;
			}
		});

		// Outside selection mode a tap applies the swatch through changeToSwatch; inside it, a tap
		// toggles the swatch's selection.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!selectionMode) {
					mainView.changeToSwatch(position);
				} else {
			    	if (selectedSwatches.contains(position)) {
			    		// The Integer cast picks List.remove(Object) and so removes the value;
			    		// without the cast, remove(int) would remove by index.
			    		selectedSwatches.remove((Integer)position);
			    		viewSelected.setImageResource(R.drawable.select_tick_off);
			    		if (selectedSwatches.size() <= 0) {
			    			// OK is disabled when the last selection is cleared, so the button
			    			// stays enabled only while something is selected.
			    			mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);
			    		}
			    	} else {
			    		selectedSwatches.add(position);
			    		viewSelected.setImageResource(R.drawable.select_tick_on);
			    		mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(true);
			    	}
				}
			}
		});
		
		// Performs the same toggle as a tap in selection mode, then logs the number of selected
		// swatches.
		viewSelected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	if (selectedSwatches.contains(position)) {
		    		selectedSwatches.remove((Integer)position);
		    		viewSelected.setImageResource(R.drawable.select_tick_off);
		    		if (selectedSwatches.size() <= 0) {
		    			mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);
		    		}
		    	} else {
		    		selectedSwatches.add(position);
		    		viewSelected.setImageResource(R.drawable.select_tick_on);
		    		mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(true);
		    	}
		    	AppGlobals.logDebug("currently selected items: " + selectedSwatches.size());
			}
		});
		
		return convertView;
	}

	/**
	 * The default of -1 and a stored 0 both skip sorting, so without a saved type the list keeps
	 * its current order.
	 */
	public void restoreSortOrder() {
		int sortType = AppGlobals.prefs.getInt("GLOBAL_SWATCHES_SORT", -1);

    	if (sortType > 0) {
    		sortSwatches(sortType);
    	}
	}
}
