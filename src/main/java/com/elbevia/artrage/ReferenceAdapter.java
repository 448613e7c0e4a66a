/*
 * Binds reference images into rows of the single_ref layout, each row holding a preview image, a
 * visibility button and a menu button. The visibility icon depends on the reference's opacity, and
 * both buttons carry the reference's id as their tag. Rows are reused when the list passes one
 * back, and positions outside the item range return the row without filling it.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

import java.util.List;

public class ReferenceAdapter extends ArrayAdapter<ReferenceImage>
{
	private final Context context;
	
	public ReferenceAdapter(Context context, List<ReferenceImage> values) 
	{
		super(context, R.layout.single_ref, values);
		this.context = context;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		
        if (rowView == null)
        {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    rowView = inflater.inflate(R.layout.single_ref, parent, false);
        }

		if (rowView == null)
			return rowView;
		
		// Guards getItem against out-of-range positions; such a row keeps whatever it showed
		// before.
		if (position < 0 || position >= getCount())
			return rowView;
		
	    ReferenceImage ref = getItem(position);
	    
	    // Both sides start at the full preview size and are replaced only when there is a bitmap.
	    float refWidth = context.getResources().getDimension(R.dimen.ref_preview_size);
	    float refHeight = context.getResources().getDimension(R.dimen.ref_preview_size);
	    
	    if (ref.getBitmap() != null)
	    {
	    	float size;
	    	
	    	// The longer bitmap side is scaled to ref_preview_size: a 300x150 bitmap with a
	    	// 60-pixel size gives a factor of 0.2, so refWidth is 60 and refHeight is 30.
	    	if (ref.getBitmap().getWidth() > ref.getBitmap().getHeight())
	    		size = context.getResources().getDimension(R.dimen.ref_preview_size)/(float)ref.getBitmap().getWidth();
	    	else
	    		size = context.getResources().getDimension(R.dimen.ref_preview_size)/(float)ref.getBitmap().getHeight();
	    	
	    	refWidth = (float)ref.getBitmap().getWidth() * size;
	    	refHeight = (float)ref.getBitmap().getHeight() * size;
	    	
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)refWidth, (int)refHeight);

        	((ImageView)rowView.findViewById(R.id.ref_preview)).setImageBitmap(ref.getBitmap());
	    }
	    else
	    	((ImageView)rowView.findViewById(R.id.ref_preview)).setImageBitmap(null);
        
	    ((ImageButton)rowView.findViewById(R.id.ref_visible)).setImageResource(ref.getOpacity() == 1.0f ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
	    ((ImageButton)rowView.findViewById(R.id.ref_visible)).setTag(ref.getId());
	    ((ImageButton)rowView.findViewById(R.id.ref_menu)).setTag(ref.getId());
	    
		return rowView;
	}	
}
