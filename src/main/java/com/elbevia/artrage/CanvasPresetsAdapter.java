/*
 * Lists CanvasPreset entries as canvaspresetslist rows, each showing a preview image and a display
 * name.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.util.List;

public class CanvasPresetsAdapter extends ArrayAdapter<CanvasPreset> 
{
	private final Context context;

	public CanvasPresetsAdapter(Context context, List<CanvasPreset> objects) 
	{
	    super(context, R.layout.canvaspresetslist, objects);
	    this.context = context; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    // A new row is inflated on every call and convertView is never reused, so each bound row
	    // costs one inflation.
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.canvaspresetslist, parent, false);
	    
	    // For a position outside the list, the freshly inflated row is returned with no data
	    // bound.
	    if (rowView != null && position >= 0 && position < getCount())
	    {
		    CanvasPreset item = getItem(position);
		    
		    // With no thumbnail, the preview ImageView keeps whatever image the layout gives it.
		    if (item.getThumbnail() != null)
		    {
		    		((ImageView) rowView.findViewById(R.id.preview)).setImageBitmap(item.getThumbnail());
		    }
		    	
	    		((TextView) rowView.findViewById(R.id.name)).setText(item.getDisplayName());
	    }
	    
	    return rowView;
	}
}
