/*
 * Binds CalibrationItem entries to single_calibration rows, showing the title and the localized
 * time. The row and its delete and edit controls are tagged with the item's time so that click
 * handlers can tell which calibration was hit.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.util.Date;
import java.util.List;

public class CalibrationListAdapter extends ArrayAdapter<CalibrationItem> 
{
	private final Context context;
	
	public CalibrationListAdapter(Context context, List<CalibrationItem> objects) 
	{
		    super(context, R.layout.single_calibration, R.id.calibration_title, objects);
		    this.context = context;
	}

	@Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
		// A fresh row is inflated only when no recycled view is offered; otherwise the recycled
		// row is rebound with this item's data.
		if (convertView == null)
		{
		    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.single_calibration, parent, false);
		}

		View rowView = convertView;
		
		// For an empty list or an out-of-range position, the row is returned without binding.
		if (!(getCount() <= 0 || position < 0 || position >= getCount()))
		{
			CalibrationItem item = getItem(position);
			if (item != null)
			{
				if (rowView == null )
				{
					rowView = super.getView(position, convertView, parent);
				}
				rowView.setTag(item.getTime());
				rowView.findViewById(R.id.single_calibration_delete).setTag(item.getTime());
				rowView.findViewById(R.id.single_calibration_edit).setTag(item.getTime());
				((TextView)rowView.findViewById(R.id.calibration_title)).setText(item.getTitle());
				((TextView)rowView.findViewById(R.id.calibration_time)).setText(new Date(item.getTime()).toLocaleString());
				
				// The row is highlighted when its time equals
				// SavedCalibrationListActivity.selectedCalibrationId; otherwise it gets the normal
				// selectable background.
				rowView.findViewById(R.id.single_calibration_background).setBackgroundResource((SavedCalibrationListActivity.selectedCalibrationId == item.getTime()) ? R.color.lime_green : R.drawable.button_select_bkg);
			}
		}
		
		return rowView;
	  }
}
