/*
 * Shows a grid of popular PENUP artworks and opens a full-screen viewer when one is tapped.
 * onCreate builds an auth session and either connects first or requests the artworks at once; both
 * paths end in onResult or onError. onResult turns each Artwork into a PresetItem in the static
 * artworks list, starts one background download per item for its preview bitmap, and binds that
 * list to the grid; onError or a null list closes the activity. The column width is recomputed
 * from the display width on creation and on every configuration change.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.AuthRequest;
import app.Scope;
import app.art.sdk.api.ApiError;
import app.art.sdk.api.ListCallback;
import app.auth.ArtworkApi;
import app.auth.Period;
import app.model.Artwork;

public class PenUpListActivity extends Activity implements AuthRequest.AuthListener, ListCallback<Artwork> {
    GalleryListAdapter adapter;
    public static AuthRequest session;
    /**
     * Replaced by a new list in onCreate and on each non-empty result; preview tasks compare their
     * own list reference with it to drop results for an older list.
     */
    public static List<PresetItem> artworks = new ArrayList<PresetItem>();
    /**
     * Blocks a second viewer launch; it is set to true below and is not cleared anywhere in this
     * class.
     */
    public static boolean fullScreenLaunched = false;

    private void openFullScreen(int index)
    {
        if(fullScreenLaunched == false) {

            fullScreenLaunched = true;

            // Launch the full screen artwork view
            Intent launchPresetFullScreenIntent = new Intent(this, FullScreenPenupActivity.class);
            // The viewer gets this activity's requested orientation and the tapped index into
            // artworks.
            launchPresetFullScreenIntent.putExtra("SCREEN_ORIENTATION", this.getRequestedOrientation());
            launchPresetFullScreenIntent.putExtra("position", index);
            startActivity(launchPresetFullScreenIntent);
        }

    }


    /**
     * Fits as many columns of the preview size as the display width allows, then shares the width
     * left after padding among them. Example: width 1080, preview 150, padding 8 gives 7 columns,
     * 1080 - 8*8 = 1016 free pixels, 1016/7 = 145, and a column width of 144.
     */
    private void updateColumnWidth(){

        int padding = (int)getResources().getDimension(R.dimen.normal_padding);
        int imageSize = (int)getResources().getDimension(R.dimen.gallery_preview_size);

        Point p = new Point();
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(p);
        int activityWidth = p.x;

        int numberOfColumns = (activityWidth/imageSize);

        // n columns need n+1 paddings: one before each column and one after the last.
        int hSpace = activityWidth - (padding*((numberOfColumns+1)));

        int gridWidth = hSpace/numberOfColumns;

        GridView galleryList = (GridView) findViewById(R.id.penup_gallery_grid);

        // Set one pixel below the computed share.
        galleryList.setColumnWidth(gridWidth-1);
    }



    @Override
    public void onResult(ApiError apiError, List<Artwork> artworkList, String cursor) {

        if(artworkList != null) {

            if(artworkList.size() > 0) {

                // A new list rather than clearing the old one, so tasks still running for an
                // earlier response hold a different reference and their previews are dropped.
                artworks = new ArrayList<PresetItem>();

                for (int i = 0; i < artworkList.size(); i++) {
                    Artwork a = artworkList.get(i);

                    artworks.add(new PresetItem(a.getTitle(), a.getArtworkId(), a.getDescription(), a.getAuthor()));

                    // Stays null when the medium URL is malformed; the task then downloads nothing
                    // and the item keeps no preview.
                    URL url = null;

                    ArtworkPreviewTask artworkPreview = new ArtworkPreviewTask();

                    try {

                        url = new URL(a.getMediumUrl());

                    } catch (MalformedURLException m){

                        AppGlobals.logDebug("Could not read PENUP ArtworkResource preview. URL malformed");

                    }

                    artworkPreview.url = url;
                    artworkPreview.position = i;
                    // The task keeps this list reference so onPostExecute can tell whether the
                    // list is still current.
                    artworkPreview.items = artworks;
                    // Each item gets its own task; previews arrive in any order and are placed by
                    // position, not by arrival.
                    artworkPreview.execute();
                }

                // The adapter wraps the same list instance the tasks fill, so a finished preview
                // only needs setPreview plus notifyDataSetChanged to show.
                adapter = new GalleryListAdapter(this, artworks);

                GridView galleryList = (GridView) findViewById(R.id.penup_gallery_grid);

                galleryList.setAdapter(adapter);
                galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Grid position equals the index in artworks, which the viewer receives as
                        // "position".
                        openFullScreen(position);

                    }
                });

                adapter.notifyDataSetChanged();

            } else {
                // Only reached when the list is empty, so the logged count is always 0.
                AppGlobals.logDebug("Response from PENUP. \n\nNumber of Artworks received: " + artworkList.size());
                showToast(R.string.penup_gallery_empty);
            }

        }
        else {
            // A null list is treated as a failed request and ends the activity.
            showToast(R.string.could_not_retrieve_penup_gallery);
            finish();
        }

        // Runs on all three paths, including after finish() on the null path.
        findViewById(R.id.penup_busy).setVisibility(View.GONE);
    }

    @Override
    public void onError(ApiError apiError) {
        // The same toast and exit as a null list in onResult.
        showToast(R.string.could_not_retrieve_penup_gallery);
        finish();
    }

    @Override
    public void onSuccess() {

        AppGlobals.logMessage("PENUP Connected!");

        // Requests 30 popular artworks for the week period with no cursor, and this activity
        // receives the result.
        ArtworkApi.loadPopularArtworks(session, Period.WEEK, 30, null, this);
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it.
     */
    void showToast(final int textId) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(PenUpListActivity.this, textId, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateColumnWidth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Reset before anything else, so a list left from an earlier instance is not shown or
        // filled by its tasks.
        artworks = new ArrayList<PresetItem>();

        super.onCreate(savedInstanceState);

        this.setTitle(R.string.penup_gallery);

        if(getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            View v = findViewById(android.R.id.home);
            if(v != null)
            {
                v.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }

        // This activity is set as the session's listener, which is how onSuccess is reached after
        // connect().
        session = new AuthRequest.Builder(this).setListener(this)
                .setClientId("YOUR_PENUP_APP_ID")
                .addScope(Scope.READ_MY_RESOURCES)
                .addScope(Scope.READ_RESOURCES)
                .addScope(Scope.POST_RESOURCES)
                .build();

        // If not yet connected, connect first; onSuccess() then issues the request.
        if(!session.isValid())
        {
            session.connect();
        }
        else
        {
            ArtworkApi.loadPopularArtworks(session, Period.WEEK, 30, null, this);
        }

        // Must come before updateColumnWidth, which looks the grid up in this layout.
        setContentView(R.layout.penup_gallery_layout);

        updateColumnWidth();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts like Back and reports the item as handled; every other item goes to
        // the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Its fields are set by onResult before execute(); the download and decode run in
     * doInBackground, and onPostExecute applies the bitmap on the UI thread.
     */
    private class ArtworkPreviewTask extends AsyncTask<Void, Void, Void>
    {
        URL url = null;
        Bitmap bm = null;
        int position = -1;
        List<PresetItem> items = null;

        @Override
        protected Void doInBackground(Void... voids) {

            // With no URL the task does nothing, bm stays null and onPostExecute changes nothing.
            if(url != null) {
                try {
                    try {
                        InputStream in = url.openConnection().getInputStream();
                        try {
                            // If the stream cannot be decoded, bm stays null and the preview is
                            // skipped.
                            bm = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NetworkOnMainThreadException np) {
                        np.printStackTrace();
                    }
                }
                catch(OutOfMemoryError oe)
                {
                    // An out-of-memory error on a large image is caught and the preview is
                    // skipped; bm stays null.
                    oe.printStackTrace();
                    System.gc();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The bounds check is needed because artworks is static and is replaced by onCreate or
            // a newer response while downloads are still running. Previews for an older list are
            // dropped.
            if(bm!=null && items == artworks && position >= 0 && artworks.size() > position) {
                // Updates the item in place and asks the grid adapter to redraw it.
                artworks.get(position).setPreview(bm);
                adapter.notifyDataSetChanged();
            }
        }
    }


}
