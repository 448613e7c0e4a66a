/*
 * Builds list rows for canvas size presets, each showing a preview box with the preset's aspect
 * ratio plus its name, width and height as text. Rows are inflated from canvas_size_preset_row
 * unless the list passes back a row to reuse, and each child view is filled only when the row
 * contains it.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.util.List;

class CanvasSizePresetAdapter extends ArrayAdapter<CanvasPreset> 
{
	Context context;
	/**
	 * Longest side, in scaled pixels, of a preset's preview box; set again in the constructor from
	 * the same formula.
	 */
	float thumbnailScale = 50.0f * MainActivity.uiScale;
	
	public CanvasSizePresetAdapter(Context context, List<CanvasPreset> objects) 
	{
		super(context, R.layout.canvas_size_preset_row, objects);
		
		this.context = context;
		
		thumbnailScale = 50.0f * MainActivity.uiScale;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;

		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.canvas_size_preset_row, parent, false);
		}
		
		if (rowView != null)
		{
			CanvasPreset preset = getItem(position);
			
			if (rowView.findViewById(R.id.canvas_size_preset_preview_image) != null)
			{
				// Dividing both sides by the longer side over thumbnailScale keeps the aspect
				// ratio: a 2000x1000 preset with thumbnailScale 50 gives scale 40 and a 50x25 box.
				float imageSize = Math.max(preset.getWidth(), preset.getHeight());
				float scale = imageSize / thumbnailScale;
			     LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int)(preset.getWidth() / scale), (int)(preset.getHeight() / scale));
			     rowView.findViewById(R.id.canvas_size_preset_preview_image).setLayoutParams(imageParams);
			}
			
			if (rowView.findViewById(R.id.canvas_size_preset_name) != null)
				((TextView)rowView.findViewById(R.id.canvas_size_preset_name)).setText(preset.getName());
			
			if (rowView.findViewById(R.id.canvas_size_preset_width) != null)
				((TextView)rowView.findViewById(R.id.canvas_size_preset_width)).setText("" + preset.getWidth());
			
			if (rowView.findViewById(R.id.canvas_size_preset_height) != null)
				((TextView)rowView.findViewById(R.id.canvas_size_preset_height)).setText("" + preset.getHeight());
		}	else return new View(context);

		return rowView;
	}
}
