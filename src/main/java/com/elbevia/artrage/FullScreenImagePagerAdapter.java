package com.elbevia.artrage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elbevia.artrage.playstore.R;

import java.io.File;

/**
 * One page per entry in Util.paintings.
 */
public class FullScreenImagePagerAdapter extends a.h.a.a_2 {
	 
    private Activity activity;
    private LayoutInflater inflater;
 
    public PreviewCallback listener;
    
    // constructor
    public FullScreenImagePagerAdapter(Activity activity) {
        this.activity = activity;

    }
 
    @Override
    public int d() {
    	// Zero pages while the list is null.
    	if(Util.paintings!=null)
    		return Util.paintings.size();
    	else
    		return 0;
    	
    }
 
    @Override
    public boolean h(View view, Object object) {
        // A page matches only its own view instance; the object must be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }
    
    @Override
    public Object g(ViewGroup container, final int position) {
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.full_screen_image, container,
                false);
        
    	if(Util.paintings != null) {
    	
    	// When Util.paintings is null, the page is still added but left empty.
    	viewLayout.setTag(position);
        
        final TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

        final int p = position;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        PreviewFile drawing = Util.paintings.get(position);

        // don't try to load data that doesn't exist / is not usable
        if (drawing.isUsable()) {
            // The small preview is shown first with zoom off, in case no full-size preview can be
            // loaded.
            Bitmap previewBitmap = BitmapFactory.decodeFile(drawing.getDisplayPath());
 
        	imgDisplay.setTag(p);
            imgDisplay.setVisibility(View.VISIBLE);
        	imgDisplay.enabled = drawing.isUsable();
        	imgDisplay.setActivityCallBack(listener);
        	
      		imgDisplay.setImageBitmap(Util.withTransparentBackground(previewBitmap, activity));

        	imgDisplay.setZoomEnabled(false);
        	
       	 	// now load a huge preview for pinch-zooming if possible
        	Bitmap fullSizePreviewBitmap;
       		// The checks run in order, so the file is decoded only when the path is non-empty and
       		// exists; a failed decode falls to the else branch.
       		if(drawing.getPreviewPath().compareTo("")!=0
       				&& new File(drawing.getPreviewPath()).exists()
       				&& (fullSizePreviewBitmap = BitmapFactory.decodeFile(drawing.getPreviewPath())) != null)
       		{
				// final bitmap for viewer
        		imgDisplay.setImageBitmap(Util.withTransparentBackground(fullSizePreviewBitmap, activity));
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
        		// Shows the spinner and asks the listener for a full-size preview. Nothing happens
        		// without a listener.
        		notifyPreviewLoaded(position, drawing.getFile());
			}
        }else
		{
        	imgDisplay.setVisibility(View.GONE);
        }

        boolean usable = Util.paintings.get(position).isUsable();
        // Both popups depend only on the painting's flags, whichever branch ran above.
        viewLayout.findViewById(R.id.tooBig_popup)
                .setVisibility(Util.paintings.get(position).isOversized() ? View.VISIBLE : View.GONE);
        viewLayout.findViewById(R.id.preview_broken_popup)
                .setVisibility(usable ? View.GONE : View.VISIBLE);
    	}

    	
        ((a.h.a.b_2) container).addView(viewLayout);
 
        return viewLayout;
    }
 
    @Override
    public void a(ViewGroup container, int position, Object object) {
        ((a.h.a.b_2) container).removeView((View) object);
 
    }
    

    void notifyPreviewLoaded(int position, File drawing) {

        if (listener != null) {
            listener.onPreviewLoaded(position, drawing);
        }
    }
 
    /**
     * The listener is handed to each page when the page is built.
     */
    public void setListener(PreviewCallback listener) {
        this.listener = listener;
    }
}
