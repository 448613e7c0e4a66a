/*
 * Builds one full-screen ViewPager page per painting in AppGlobals.paintings. Each page first
 * shows the painting's display image with zoom off. When the larger preview file exists and
 * decodes, it swaps that in and turns zoom on; otherwise it shows a loading icon and reports the
 * position and painting file to the PreviewCallback listener. Each page also shows an oversized
 * notice and a broken-preview notice, set from the painting's flags. Because getItemPosition
 * answers POSITION_NONE, refresh rebuilds every page from whatever the shared list holds at that
 * moment.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elbevia.artrage.playstore.R;

import java.io.File;

/**
 * One page per entry in AppGlobals.paintings.
 */
public class FullScreenImagePagerAdapter extends PagerAdapter {
	 
    private Activity activity;
    private LayoutInflater inflater;
 
    public PreviewCallback listener;
    
    // constructor
    public FullScreenImagePagerAdapter(Activity activity) {
        this.activity = activity;

    }
 
    @Override
    public int getCount() {
    	// A null shared list counts as zero pages.
    	if(AppGlobals.paintings!=null)
    		return AppGlobals.paintings.size();
    	else
    		return 0;
    	
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page root as its key object, so a page matches its
        // key by identity.
        return view == ((RelativeLayout) object);
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.full_screen_image, container,
                false);
        
    	if(AppGlobals.paintings != null) {
    	
    	// When AppGlobals.paintings is null, the page is still added but left empty.
    	viewLayout.setTag(position);
        
        final TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        PreviewFile drawing = AppGlobals.paintings.get(position);

        // don't try to load data that doesn't exist / is not usable
        if (drawing.isUsable()) {
            Bitmap previewBitmap = BitmapFactory.decodeFile(drawing.getDisplayPath());
 
        	imgDisplay.setTag(position);
            imgDisplay.setVisibility(View.VISIBLE);
        	imgDisplay.enabled = drawing.isUsable();
        	imgDisplay.setActivityCallBack(listener);
        	
      		imgDisplay.setImageBitmap(AppGlobals.withTransparentBackground(previewBitmap, activity));

        	// Zoom stays off while the smaller display image is shown; only a decoded full-size
        	// preview turns it on.
        	imgDisplay.setZoomEnabled(false);
        	
       	 	// now load a huge preview for pinch-zooming if possible
        	Bitmap fullSizePreviewBitmap;
       		// The checks short-circuit: an empty preview path skips the file test, and a missing
       		// file skips decoding, so an empty, absent or undecodable preview all lead to the
       		// spinner branch.
       		if(drawing.getPreviewPath().compareTo("")!=0
       				&& new File(drawing.getPreviewPath()).exists()
       				&& (fullSizePreviewBitmap = BitmapFactory.decodeFile(drawing.getPreviewPath())) != null)
       		{
				// final bitmap for viewer
        		imgDisplay.setImageBitmap(AppGlobals.withTransparentBackground(fullSizePreviewBitmap, activity));
            	imgDisplay.setZoomEnabled(true);
                
                fullSizePreviewBitmap.getWidth();
                fullSizePreviewBitmap.getHeight();
                
				if (viewLayout.findViewById(R.id.loading_full_size_preview_icon) != null)
					viewLayout.findViewById(R.id.loading_full_size_preview_icon)
							.setVisibility(View.GONE);	    					
			}
       		// no usable full size preview: display spinner icon and ask for one
			else
			{
				if (viewLayout.findViewById(R.id.loading_full_size_preview_icon) != null)
					viewLayout.findViewById(R.id.loading_full_size_preview_icon)
							.setVisibility(View.VISIBLE);	
        		// Asks the listener for a full-size preview of this page; the page itself is not
        		// changed by this call.
        		notifyPreviewLoaded(position, drawing.getFile());
			}
        }else
		{
        	imgDisplay.setVisibility(View.GONE);
        }

        // An unusable painting ends with its image hidden and the broken-preview notice shown; the
        // oversized notice follows isOversized either way.
        boolean usable = AppGlobals.paintings.get(position).isUsable();
        viewLayout.findViewById(R.id.tooBig_popup)
                .setVisibility(AppGlobals.paintings.get(position).isOversized() ? View.VISIBLE : View.GONE);
        viewLayout.findViewById(R.id.preview_broken_popup)
                .setVisibility(usable ? View.GONE : View.VISIBLE);
    	}

    	
        ((ViewPager) container).addView(viewLayout);
 
        return viewLayout;
    }
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
 
    }
    

    /**
     * Pages are built from AppGlobals.paintings only in instantiateItem, so a refresh drops every
     * page and builds them again from the current list.
     */
    void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Does nothing when no listener has been set.
     */
    void notifyPreviewLoaded(int position, File drawing) {

        if (listener != null) {
            listener.onPreviewLoaded(position, drawing);
        }
    }
 
    /**
     * Pages already built keep the listener that was current when they were instantiated, because
     * instantiateItem hands the field's value to each image view.
     */
    public void setListener(PreviewCallback listener) {
        this.listener = listener;
    }
}
