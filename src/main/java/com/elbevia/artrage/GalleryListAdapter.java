/*
 * Binds PresetItem entries to gallerylistline rows. Each row shows the item's name and draws its
 * preview as the background of the preview layout, with a white placeholder when no preview is
 * loaded.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.util.List;

public class GalleryListAdapter extends ArrayAdapter<PresetItem> 
{
	private Context context; 
	public boolean selectable = false; 
	
	public GalleryListAdapter(Context context, List<PresetItem> objects) 
	{
	    super(context, R.layout.gallerylistline, R.id.name, objects);
	    this.context = context; 
	}

	@Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
		// A row is inflated only when no recycled row is offered, so a reused row is rebound with
		// the current item's data.
		if (convertView == null)
		{
	    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.gallerylistline, parent, false);
		}
		
		if (getCount() <= 0 || position < 0 || position >= getCount())
		{
			// An empty list or an out-of-range position yields a plain empty View instead of a
			// row.
			convertView = new View(context);
		}
		else
		{
			PresetItem item = getItem(position);
			if (convertView != null && item != null)
			{
				TextView name = (TextView) convertView.findViewById(R.id.name);
				if (name != null)
				{
					name.setText(item.getName());
				}

				LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.preview);
				BitmapDrawable bitmap = null;
				if (item.getPreview() == null || layout == null)
				{
					// blank white placeholder when there is no preview
					final float ASPECT = 0.7f;
					// The placeholder is 0.7 times as wide as it is tall, with both sides taken
					// from penup_gallery_item_width. A 200 px dimension gives a 140x200 bitmap.
					bitmap = new BitmapDrawable(Bitmap.createBitmap((int) (context.getResources().getDimension(R.dimen.penup_gallery_item_width) * ASPECT), 
																	(int) context.getResources().getDimension(R.dimen.penup_gallery_item_width), 
																	Bitmap.Config.ARGB_8888));
					// A newly created ARGB_8888 bitmap starts transparent, so erasing it to white
					// makes the blank preview visible.
					bitmap.getBitmap().eraseColor(Color.WHITE);
				}
				else
				{
					bitmap = new BitmapDrawable(item.getPreview());
				}
				
				if (layout != null)
				{
					layout.setBackgroundDrawable(bitmap);
				}
			}
		}
		
		return convertView;
	  }
}
