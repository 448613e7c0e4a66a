/*
 * Fills gallery rows with a painting's name and preview, taking previews from the shared bitmap
 * cache in AppGlobals and, on a miss, decoding the preview file on the spot. When no bitmap is
 * found, the row shows a loading icon and a ThumbnailLoadTask asks the listener for a fresh
 * PreviewFile. The task copies that PreviewFile into AppGlobals.paintings and into this adapter's
 * items, caches its decoded preview, then redraws the list and reports to the listener. A cached
 * preview is used only while the item's recorded last-modified time equals the file's, so a
 * changed painting goes through the reload path.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.List;

public class GalleryAdapter extends ArrayAdapter<PreviewFile>
{
	public static String currentPath = "";
	public static int lastPosition = 0;
	
	/**
	 * Supplies fresh PreviewFile objects to the load task and receives its result; while null, the
	 * task returns -1 without changing anything.
	 */
	protected ThumbnailListener listener;
	private final Context context;
	
	/**
	 * Starts a new background task on each call; getView calls it every time it binds a row that
	 * has no bitmap.
	 */
	void loadThumbnail(String paintingPath)
	{
		new ThumbnailLoadTask().execute(paintingPath);
	}
		
	public void setListener(ThumbnailListener listener)
	{
		this.listener = listener;
	}
	
	public GalleryAdapter(Context context, List<PreviewFile> values) 
	{
		super(context, R.layout.gallerylistline, R.id.tmp, values);
		this.context = context;

		// Prepares the shared cache that getView and the load task both read and write.
		AppGlobals.initBitmapCache();
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		
		// A RelativeLayout is what getView returns as the hidden placeholder for a missing file,
		// so such a view is never refilled and a real row is inflated in its place.
		if (rowView == null || rowView instanceof RelativeLayout)
		{
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    rowView = inflater.inflate(R.layout.gallerylistline, parent, false);
		}

		if (rowView != null)
			rowView.setVisibility(View.VISIBLE);
		
		if (getCount() <= 0)
			return rowView;
		
		if (position < 0 || position >= getCount())
			return rowView;

		if (rowView == null)
		{
			return rowView;
		}
		
		if (position < 0 || position >= getCount())
			return rowView;
		
		if (getCount() <= 0)
			return rowView;

		final PreviewFile paint = getItem(position);

		rowView.setTag(position);
		
		// A file that no longer exists gets a hidden, empty placeholder instead of a row.
		if (!paint.getFile().exists())
		{
			rowView = new RelativeLayout(context); 
			rowView.setVisibility(View.GONE);
			return rowView;
		}
		
		// Directories get a bare View, so they show nothing.
		if (paint.getFile().isDirectory())
		{
			return new View(context);
		}
		
		if (!paint.getFile().exists())
			return new View(context);
		
		if (!paint.isUsable())
		{
			if (rowView.findViewById(R.id.preview_broken) != null)
				rowView.findViewById(R.id.preview_broken).setVisibility(View.VISIBLE);
			
			if (rowView.findViewById(R.id.ptg_preview_container) != null)
				rowView.findViewById(R.id.ptg_preview_container).setVisibility(View.GONE);
		}
		else 
		{
			if (rowView.findViewById(R.id.preview_broken) != null)
				rowView.findViewById(R.id.preview_broken).setVisibility(View.GONE);
			
			if (rowView.findViewById(R.id.ptg_preview_container) != null)
				rowView.findViewById(R.id.ptg_preview_container).setVisibility(View.VISIBLE);
			
			Bitmap bitmap = null;
			
			// The cache is read only when the recorded time matches the file on disk; otherwise
			// bitmap stays null and the branch below starts a reload.
			if (paint.getLastModified() == paint.getFile().lastModified())
			{
				bitmap = AppGlobals.getCachedBitmap(paint.getDisplayPath());
	
				if (bitmap == null)
				{
					if (new File(paint.getDisplayPath()).exists())
					{
						// On a cache miss the preview is decoded here on the UI thread and cached
						// under its display path for later binds.
						bitmap = BitmapFactory.decodeFile(paint.getDisplayPath());
						
						if (bitmap != null)
						{
							AppGlobals.cacheBitmap(paint.getDisplayPath(), bitmap);
							AppGlobals.logDebug("Painting added to Mem Cache: " + paint.getFile().getAbsolutePath());
						}
					}
				}				
			}
			else
			{
				AppGlobals.logWarning("Painting has different LastModified: " + paint.getFile().getAbsolutePath());
			}
			
			if (bitmap != null)
			{
				if (rowView.findViewById(R.id.loadingIcon) != null)
					rowView.findViewById(R.id.loadingIcon).setVisibility(View.GONE);
				
				if (rowView.findViewById(R.id.preview) != null)
				{
					rowView.findViewById(R.id.preview).setVisibility(View.VISIBLE);
					
					float p_width, p_height;
					
					// fit the longer side of the preview into 140 scaled pixels
					if (bitmap.getWidth() > bitmap.getHeight())
					{
						// For a 400x200 bitmap with uiScale 1 the width becomes 140 and the height
						// is scaled by the same 140/400 factor to 70.
						p_height = bitmap.getHeight() * (MainActivity.uiScale * 140.0f / (float)bitmap.getWidth());
						p_width = MainActivity.uiScale * 140.0f;
					}
					else
					{
						p_height = MainActivity.uiScale * 140.0f;
						p_width = bitmap.getWidth() * (MainActivity.uiScale * 140.0f / (float)bitmap.getHeight());
					}
					
		        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)p_width, (int)p_height);
		        	rowView.findViewById(R.id.preview).setLayoutParams(params);
		        	rowView.findViewById(R.id.preview).setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
			else
			{	
				// Drops any cached entry for this path before the reload is started.
				AppGlobals.removeCachedBitmap(paint.getDisplayPath());
				
				if (rowView.findViewById(R.id.loadingIcon) != null)
					rowView.findViewById(R.id.loadingIcon).setVisibility(View.VISIBLE);
				
				if (rowView.findViewById(R.id.preview) != null)
					rowView.findViewById(R.id.preview).setVisibility(View.INVISIBLE);
				
				// When the task finishes, notifyDataSetChanged rebinds the row, which then finds
				// the freshly cached preview.
				loadThumbnail(paint.getFile().getAbsolutePath());
			}
		}

		if (paint.getFile() != null && rowView.findViewById(R.id.name) != null)
			((TextView)rowView.findViewById(R.id.name)).setText(paint.getFile().getName().substring(0, paint.getFile().getName().length() - 4));

		return rowView;
	}    
	
	/**
	 * Refreshes one painting's record and preview off the UI thread; returns 1 on success, or -1
	 * when no name was passed, no listener is set or the listener finds no painting.
	 */
	private class ThumbnailLoadTask extends AsyncTask<String, Void, Integer> 
	{
		@Override
		protected Integer doInBackground(String... paintingNames) 
		{	
			if (paintingNames.length > 0)
			{
				if (listener != null)
				{
					PreviewFile painting = listener.findPainting(paintingNames[0]);
					
					if (painting == null)
						return -1;
						
					// Replaces the first entry in the global list whose path matches, ignoring
					// case.
					for (int i=0; i<AppGlobals.paintings.size(); i++)
					{
						if (AppGlobals.paintings.get(i).getFile().getPath().equalsIgnoreCase(painting.getFile().getPath()))
						{
							AppGlobals.logDebug("." + "\n" + paintingNames[0] + "\n file : " + painting.getFile().lastModified() + "\n paint: " + painting.getLastModified());
							AppGlobals.paintings.set(i, painting);
							break;
						}
					}
					
					// Copies the new last-modified time into every item with the same absolute
					// path, so getView's timestamp check can use the cache on the next bind.
					for (int i=0; i<getCount(); i++) 
					{
						PreviewFile fl = getItem(i);
						if (fl.getFile().getAbsolutePath().compareToIgnoreCase(painting.getFile().getAbsolutePath()) == 0)
						{
							fl.setLastModified(painting.getLastModified());
						}
					}
					
					//pre-cache
					Bitmap thumb = BitmapFactory.decodeFile(painting.getDisplayPath());
					// Stored under the display path, which is the same key getView looks up.
					AppGlobals.cacheBitmap(painting.getDisplayPath(), thumb);
					
					return 1;
				}
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			// Runs on the UI thread after the background work, so visible rows are rebound and can
			// pick up the new preview.
			notifyDataSetChanged();
			
	        if (listener != null)
	        	listener.onLoaded(result);
		}
	} 	
}
