/*
 * Shows a grid of PEN.UP artworks. onCreate clears the static artworkList and builds penUpSession
 * with developer_key and the READ_MY_RESOURCES, READ_RESOURCES and POST_RESOURCES values. It then
 * calls penUpSession.a(), or, when penUpSession.f() is true, calls a_2.a with h.WEEK, 30 and this
 * activity; p() makes that same a_2.a call. a(o, List, String) fills artworkList, starts one
 * PreviewLoadTask per artwork and attaches a PenUpGridAdapter, while a(o) reports a failure and
 * closes. Column width comes from the display width, both on creation and on configuration
 * changes.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PenUpListActivity extends Activity implements com.b.a.a.g, com.b.a.a.n {
    
    PenUpGridAdapter galleryAdapter;

    //------------------------------------------------------------------//
    
	private void updateColumnWidth() {

		float previewSize = getResources().getDimension(R.dimen.gallery_preview_size);
        	Point displaySize = new Point();
        	MainActivity.mainView.display.getSize(displaySize);
        	// The column count is how many whole previews fit across, and the width left after
        	// spacing*(numPhotos + 1) is split between them, minus 1. At 1080 pixels, with
        	// previews of 300 and spacing of 16, that gives 3 columns and (1080 - 64) / 3 = 338,
        	// so 337. A display narrower than one preview gives 0 columns, and the integer
        	// division throws ArithmeticException.
        	int numPhotos = displaySize.x / (int)previewSize;
        	int spacing = (int)getResources().getDimension(R.dimen.normal_padding);
        	int cellWidth = (int)((displaySize.x - (spacing * (numPhotos + 2 - 1))) / numPhotos) - 1;

        	GridView grid = (GridView)findViewById(R.id.penup_gallery_grid);
        	grid.setColumnWidth(cellWidth);
		return;
	}

    //------------------------------------------------------------------//
	
	public static boolean launchingFullScreen = false; 
	
	private void openFullScreen(int position) {
		
		// Prevent double-clicks on the items opening several instances of FullScreenPenupActivity.
		if(!launchingFullScreen) {
			// Static flag that lets only the first call start FullScreenPenupActivity; this method
			// never clears it.
			launchingFullScreen = true;
			
			Intent openScreen;
			
			openScreen = new Intent(this, FullScreenPenupActivity.class);
			// Passes this activity's requested orientation and the tapped position as extras.
			openScreen.putExtra("SCREEN_ORIENTATION", PenUpListActivity.this.getRequestedOrientation());
			openScreen.putExtra("position", position);
			startActivity(openScreen);
		}
	}
	
    //------------------------------------------------------------------//
    
	@Override
	public void a(com.b.a.a.o error) {
		// Shows the retrieval error and closes the list.
		MainActivity.showMessage(R.string.could_not_retrieve_penup_gallery);
		finish();
	}
	
    //------------------------------------------------------------------//
	
	@Override
	public void a(com.b.a.a.o session, List artworks, String pagingCursor) {
		if(artworks != null) {
			if(artworks.size() > 0) {
				// A fresh list replaces the static one, so each loadingTask.index equals its
				// artwork's position in artworkList.
				artworkList = new ArrayList<PenUpArtwork>();
				for(int index = 0; index < artworks.size(); index++) {
					com.b.a.a.b.b artwork = (com.b.a.a.b.b) artworks.get(index);
					artworkList.add(new PenUpArtwork(artwork.c(), artwork.e(), artwork.d(), artwork.f()));
					
					// Load an ArtworkResource preview from a separate thread
		            PreviewLoadTask loadingTask = new PreviewLoadTask(PenUpListActivity.this);
		            URL previewUrl;
                    try {
                        previewUrl = new URL(artwork.g());
                    } catch(MalformedURLException e) {
                    	// A malformed preview URL is logged, and the task still runs with a null
                    	// url.
                    	previewUrl = null;
        				Logger.log("Could not read PEN.UP ArtworkResource preview. URL malformed");
                    }
                    loadingTask.url = previewUrl;
                    loadingTask.index = index;
		            loadingTask.execute();
				}

				// The adapter and click listener are attached only after every artwork and its
				// preview task have been set up.
				galleryAdapter = new PenUpGridAdapter(PenUpListActivity.this, artworkList);
		    	GridView grid = (GridView)findViewById(R.id.penup_gallery_grid);
		    	grid.setAdapter(galleryAdapter);
		    	grid.setOnItemClickListener(new PenUpItemClickListener(this));
		    	galleryAdapter.notifyDataSetChanged();
			} else {
				// An empty result shows a message but keeps the activity open; a null list shows
				// the error and closes it.
				Logger.log( "Response from PEN.UP. \n\n" +
						"Number of Artworks received: " + artworks.size() );
				MainActivity.showMessage(R.string.penup_gallery_empty);
			}
		} else {
			MainActivity.showMessage(R.string.could_not_retrieve_penup_gallery);
			finish();
		}
		// The busy indicator is hidden in every outcome, including after finish().
		findViewById(R.id.penup_busy).setVisibility(View.GONE);
	}
	
    //------------------------------------------------------------------//
	
	@Override
	public void p() {
		Logger.info("PEN.UP Connected!");
		
        // Same a_2.a call that onCreate makes when penUpSession.f() is true.
        com.b.a.a.a_2.a(PenUpListActivity.penUpSession, com.b.a.a.h.WEEK, 30, null, this);
	}

    //------------------------------------------------------------------//
	
	public static com.b.a.a.c penUpSession;
	/**
	 * Static, so the list outlives this activity; onCreate and each non-empty result replace it.
	 */
	public static List artworkList = new ArrayList<PenUpArtwork>();

    //------------------------------------------------------------------//
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the columns after a configuration change, because numPhotos depends on the
		// display width.
		updateColumnWidth();
	}

    //------------------------------------------------------------------//
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Reset first, so entries from an earlier instance are dropped.
    	artworkList = new ArrayList<PenUpArtwork>();
    	
        // The fullscreen flag is set before super.onCreate and before the content view is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        
        if(getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			View home = findViewById( android.R.id.home );
			if( home != null ) {
				home.setPadding(0, 0, (int)getResources().getDimension(R.dimen.seekbar_padding), 0);
			}
        }
		
		// Build the PEN.UP session
		final String developer_key = "YOUR_PENUP_DEVELOPER_KEY";

		PenUpListActivity.penUpSession = new com.b.a.a.f(this)
		.a(this)
		.a(developer_key)
		.a(com.b.a.a.p.READ_MY_RESOURCES)
		.a(com.b.a.a.p.READ_RESOURCES)
		.a(com.b.a.a.p.POST_RESOURCES)
		.a();
		
		// When penUpSession.f() is false, only penUpSession.a() is called here; otherwise the
		// a_2.a call starts at once.
		if(!penUpSession.f()) {
			PenUpListActivity.penUpSession.a();
		} else {
	        // Load ArtworkResources from the PEN.UP Gallery
	        com.b.a.a.a_2.a(PenUpListActivity.penUpSession, com.b.a.a.h.WEEK, 30, null, this);
		}
		
		// Prepare the On-Screen PEN.UP Gallery and display a busy icon
	    setContentView(R.layout.penup_gallery_layout);
	    // updateColumnWidth looks up the grid, so it has to run after setContentView.
	    updateColumnWidth();
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) {
		case android.R.id.home:
		    // The action bar's home button acts as back.
		    onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}	
	}
}
