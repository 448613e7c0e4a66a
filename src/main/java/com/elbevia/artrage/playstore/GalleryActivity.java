/*
 * Runs the gallery screen over MainActivity.mainView.existingPaintings, a list shared with the
 * main view that this class sorts, filters and rebuilds in place. Helper methods keep that list in
 * step with the paintings folder by adding unlisted files, dropping missing or empty ones,
 * collapsing duplicates and deleting orphaned preview images. The sort order is stored under
 * SORT_GALLERY_BY (1 for name, 2 for date, 2 by default) and applied again on create and resume.
 * The selected painting is tracked through GalleryGridAdapter.selectedPaintingName and is mapped
 * back to GalleryGridAdapter.currentPosition by name after every re-sort.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

public class GalleryActivity extends Activity {
	/**
	 * Static so that the static invalidate() can refresh the grid; it stays null until onCreate
	 * assigns it.
	 */
	static GalleryGridAdapter galleryAdapter;
	/**
	 * Starts at 140 scaled by density; onCreate replaces it with a fixed 280 pixels above density
	 * 2, so density 3 gives 280 rather than 420.
	 */
	public static int PREVIEW_SIZE = (int) (140 * MainActivity.density);
	
	/**
	 * Once true, showPainting returns at once, which keeps a double tap from opening two previews;
	 * nothing in this class sets it back to false.
	 */
	public static boolean openingPaintingPreview = false;
	
	private ActivityCallback2 mActivityCallback;
	/**
	 * Set when the selected painting isn't in the list at create time, so that setCurrentPos looks
	 * it up again later.
	 */
	boolean resetCurrentPaintingId = false;
	
	/**
	 * Request code for FullScreenViewActivity; onActivityResult checks for it.
	 */
	final int FULL_SCREEN_PREVIEW = 100;
	boolean loadingEnabled = true;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		if (MainActivity.density > 2.0f) {
			PREVIEW_SIZE = (int) (280);
		}

        if (getActionBar() != null) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);

            View view = findViewById(android.R.id.home);
            if (view != null) {
            	view.setPadding(0, 0, (int)getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }

        // Every list operation below goes through mainView, so the screen closes when mainView is
        // missing. The action-bar setup above has already run by then.
        if (MainActivity.mainView == null) {
			finish();
			return;
		}

		setContentView(R.layout.gallery_layout);

		mActivityCallback = new GalleryCallback(this);

		GridView grid = ((GridView)findViewById(R.id.gallery_grid));
		grid.setOnItemClickListener(new GridItemClickListener(this));

		galleryAdapter = new GalleryGridAdapter(this, MainActivity.mainView.existingPaintings);
		GalleryGridAdapter.selectedPaintingName = MainActivity.mainView.currentPaintingName;

		galleryAdapter.setActivityCallback(mActivityCallback);

		grid.setAdapter(galleryAdapter);
		refreshGalleryList(true);

		// Finds the selection by name, because positions change whenever the list is sorted or
		// refreshed; the result is -1 when no entry matches.
		GalleryGridAdapter.currentPosition = getIndexByName(GalleryGridAdapter.selectedPaintingName);
		galleryAdapter.notifyDataSetChanged();

		if (GalleryGridAdapter.currentPosition == -1) {
			resetCurrentPaintingId = true;
		}

		updateGridWidth();

		int sort = Logger.preferences.getInt("SORT_GALLERY_BY", 2);

		sortBy(sort, true);
	}

	// adds the paintings of the folder that are not in the list yet
	final void addNewPaintings() {
		// The name check is a nested scan that ignores case, so "Cat.ptg" on disk matches a listed
		// "cat.ptg". Null entries and null file names are skipped, and a file is only added when
		// its length is above zero.
		String[] paintings = MainActivity.mainView.getPaintingsDirContents();

		for (int i = 0; i < paintings.length; i++) {
			boolean found = false;

			for (int j = 0; j < MainActivity.mainView.existingPaintings.size(); j++) {
				if (MainActivity.mainView.existingPaintings.get(j) == null ||
						MainActivity.mainView.existingPaintings.get(j).getFile() == null ||
						MainActivity.mainView.existingPaintings.get(j).getFile().getName() == null) {
					continue;
				}

				if (i >= paintings.length || paintings[i] == null) {
					continue;
				}

				if (MainActivity.mainView.existingPaintings.get(j).getFile().getName().compareToIgnoreCase(paintings[i]) == 0) {
					found = true;
					break;
				}
			}

			if (found) {
				continue;
			}

			if (new File(MainActivity.getExternalPaintingsDir() + paintings[i]).length() > 0) {
				MainActivity.mainView.existingPaintings.add(MainActivity.mainView.loadPaintingPreview(paintings[i]));
			}
		}
	}

	@SuppressWarnings("deprecation")
	final void checkGallerySize() {
		View warning = findViewById(R.id.gallery_size_warning_layout);

		if (warning != null) {
			// More than 150 paintings shows the size warning; 150 itself still hides it.
			if (MainActivity.mainView.existingPaintings.size() > 150) {
				warning.setVisibility(View.VISIBLE);
			}
			else {
				warning.setVisibility(View.GONE);
			}
		}
	}

	final void checkIfGalleryIsEmpty() {
		// A null list hides the empty-gallery message just as a non-empty one does.
		if (MainActivity.mainView.existingPaintings == null ||
				MainActivity.mainView.existingPaintings.size() != 0) {
			View v = findViewById(R.id.gallery_empty);
			v.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.gallery_empty).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns "" when currentPosition is -1 or past the end. getCurrentPaintingName below has no
	 * such check and throws in those cases.
	 */
	private String getCurrentFileName() {
		if (GalleryGridAdapter.currentPosition >= MainActivity.mainView.existingPaintings.size() || 
				GalleryGridAdapter.currentPosition < 0) {
			return "";
		}

		return MainActivity.mainView.existingPaintings.get(GalleryGridAdapter.currentPosition).getFile().getName();
	}

	private String getCurrentPaintingName() {
		return MainActivity.mainView.existingPaintings.get(GalleryGridAdapter.currentPosition).getFile().getName();
	}

	/**
	 * Linear scan that ignores case and returns the first match. The name must not be null,
	 * because compareToIgnoreCase would throw.
	 */
	final int getIndexByName(String name) {
		for (int i = 0; i < MainActivity.mainView.existingPaintings.size(); i++) {
			if (MainActivity.mainView.existingPaintings.get(i).getFile().getName().compareToIgnoreCase(name) == 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns false when the folder is missing or the list is empty. When the folder is missing it
	 * is also created and the shared list is cleared.
	 */
	private boolean hasFiles() {
		File dir = new File(MainActivity.getExternalPaintingsDir());
		boolean dirExists = dir.exists();
		boolean foundFiles = true;

		if (!dirExists) {
			foundFiles = false;
		}
		else {
			if (MainActivity.mainView.existingPaintings.size() <= 0) {			
				foundFiles = false;
			}
		}

		if (!dir.exists()) {
			dir.mkdirs();

			MainActivity.mainView.existingPaintings.clear();
		}

		return foundFiles;
	}

	/**
	 * Any exception from the adapter refresh is swallowed, so calling this after the grid is gone
	 * has no effect.
	 */
	public static void invalidate() {
		try {
			if (galleryAdapter != null) {
				galleryAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e) {

		}
	}

	/**
	 * A string with no characters passes, so "" counts as numeric.
	 */
	private static boolean isNumeric(String str) {
		for (char c : str.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}

		return true;
	}

	private PaintingItem loadPaintingPreview(int position) {
		return MainActivity.mainView.loadPaintingPreview(position);
	}

	private void reassignAdapter() {
		galleryAdapter = new GalleryGridAdapter(this, MainActivity.mainView.existingPaintings);
		GalleryGridAdapter.selectedPaintingName = MainActivity.mainView.currentPaintingName;

		galleryAdapter.setActivityCallback(mActivityCallback);

		((GridView)findViewById(R.id.gallery_grid)).setAdapter(galleryAdapter);
	}

	@SuppressLint("NewApi")
	final void refreshGalleryList(boolean forceRefresh) {
		// The refresh runs as an asynchronous task, so the list isn't updated yet when this
		// returns.
		new RefreshListTask(this).execute(forceRefresh);
	}

	final void removeDuplicates() {
		// The TreeSet keeps the first item of each group the comparator treats as equal, because
		// add never replaces an element already present. The list comes back in comparator order,
		// so it has to be sorted again afterwards to restore the chosen order.
		TreeSet<PaintingItem> unique = new TreeSet<PaintingItem>(new DuplicateComparator(this));
		unique.addAll(MainActivity.mainView.existingPaintings);

		MainActivity.mainView.existingPaintings.clear();
		MainActivity.mainView.existingPaintings.addAll(unique);
	}

	final void removeNonExistingPaintings() {
		if (MainActivity.mainView.existingPaintings != null) {
			for (int i = 0; i < MainActivity.mainView.existingPaintings.size(); i++) {
				if (MainActivity.mainView.existingPaintings.get(i) != null &&
						MainActivity.mainView.existingPaintings.get(i).getFile() != null &&
						(!MainActivity.mainView.existingPaintings.get(i).getFile().exists() ||
						MainActivity.mainView.existingPaintings.get(i).getFile().length() == 0)) {
					// remove from the list
					MainActivity.mainView.existingPaintings.remove(i);
					// Steps back after a removal so the item that moved into slot i is checked
					// too. For [a, b, c] with b gone, b is removed at index 1, i drops to 0 and
					// then becomes 1 again, which now holds c.
					i--;
				}
			}
		}
	}

	final void removeUnusedPreviews() {
		long time = new Date().getTime();

		File dir = new File(MainActivity.getPreviewsDir(false));

		if (dir.isDirectory() && dir.exists()) {
			String[] previews = dir.list();

			if (previews != null) {
				for (int i = 0; i < previews.length; i++) {
					// Preview "sky.png" in the first folder maps to painting "sky.ptg"; the
					// preview is deleted when that painting no longer exists.
					String painting = MainActivity.getExternalPaintingsDir() +
							 	previews[i].substring(0, previews[i].length() - 4) + ".ptg"; // remove the last four characters '.png' and add '.ptg'

					File painting_file = new File(painting);

					if (!painting_file.exists()) {
						File preview_file = new File(dir, previews[i]);

						if (preview_file.exists()) {
							preview_file.delete();
						}
					}
				}
			}
		}

		dir = new File(MainActivity.getPreviewsDir(true));

		if (dir.isDirectory() && dir.exists()) {
			String[] previews = dir.list();

			if (previews != null) {
				for (int i = 0; i < previews.length; i++) {
					String ptg_name = previews[i];

					// In the second folder both suffixes are stripped in turn, so
					// "sky_preview.png" and "sky.png" both map to "sky.ptg". A name that is
					// exactly "_preview.png" is left unstripped, because the length must exceed
					// 12.
					if (ptg_name.length() > 12 && ptg_name.lastIndexOf("_preview.png") == ptg_name.length() - 12) { // remove '_preview.png'
						ptg_name = ptg_name.substring(0, ptg_name.length() - 12);
					}

					if (ptg_name.length() > 4 && ptg_name.lastIndexOf(".png") == ptg_name.length() - 4) { // remove '.png'
						ptg_name = ptg_name.substring(0, ptg_name.length() - 4);
					}

					String painting = MainActivity.getExternalPaintingsDir() + ptg_name + ".ptg";

					File painting_file = new File(painting);

					if (!painting_file.exists()) {
						File preview_file = new File(dir, previews[i]);

						if (preview_file.exists()) {
							preview_file.delete();
						}
					}
				}
			}
		}

		// Elapsed wall-clock time is logged only for timing.
		long delta = new Date().getTime() - time;

		Logger.debug("removeUnusedPreviews: " + delta + "ms");
	}

	@SuppressWarnings("deprecation")
	final void showPainting(int pos) {
		if (openingPaintingPreview) {
			return;
		}

		openingPaintingPreview = true;

		// currentPosition is updated even when pos is out of range, while the viewer only opens
		// for a valid index.
		GalleryGridAdapter.currentPosition = pos;

		if (MainActivity.mainView.existingPaintings.size() > 0 && MainActivity.mainView.existingPaintings.size() > pos) {
			GalleryGridAdapter.selectedPaintingName = MainActivity.mainView.existingPaintings.get(pos).getFile().getName();
			galleryAdapter.notifyDataSetChanged();

			Intent intent = new Intent(this, FullScreenViewActivity.class);
			// The current orientation is passed along so the viewer can match it.
			intent.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());
			intent.putExtra("position", pos);

			startActivityForResult(intent, FULL_SCREEN_PREVIEW);
		}
	}

	@SuppressLint("NewApi")
	final void sortBy(int sort, boolean reassign) {
		Logger.info("SORT BY****************");

		// Code 2 sorts by date and 1 by name. Any other value leaves the order alone but is still
		// saved.
		switch (sort) {
		case 2:
			// Collections.sort throws IllegalArgumentException when a comparator breaks the sort
			// contract; the error is logged and the list keeps whatever order it ends up in.
			try {
				Collections.sort(MainActivity.mainView.existingPaintings, new DateComparator(this));
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			break;

		case 1:
			try {
				Collections.sort(MainActivity.mainView.existingPaintings, new NameComparator(this));
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}

		SharedPreferences.Editor editor = Logger.preferences.edit();
		editor.putInt("SORT_GALLERY_BY", sort);
		// commit writes the preference synchronously, so the choice is on disk before the grid
		// updates.
		editor.commit();

		if (galleryAdapter != null) {
			// The selection is looked up again because sorting has moved it.
			GalleryGridAdapter.currentPosition = getIndexByName(GalleryGridAdapter.selectedPaintingName);

			if (reassign) {
				galleryAdapter.notifyDataSetChanged();

				// The scroll only happens when the selection was found; setSelection below runs
				// regardless, even with -1.
				if (GalleryGridAdapter.currentPosition >= 0) {
					((GridView)findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(GalleryGridAdapter.currentPosition, 0, 0);
				}

				((GridView)findViewById(R.id.gallery_grid)).setSelection(GalleryGridAdapter.currentPosition);
			}
		}
	}

	void showImportChoice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.import_image);
		builder.setPositiveButton(R.string.import_image, new ImportPositiveListener(this));
		builder.setNegativeButton(R.string.take_photo, new TakePhotoListener(this));

		AlertDialog alert = builder.create();
		alert.show();

		alert.setCanceledOnTouchOutside(true);
	}

	private void updateGridWidth() {
		int width = (int) getResources().getDimension(R.dimen.gallery_preview_size);
		Point size = new Point();
		
		if (size == null ||
				MainActivity.mainView == null || 
				MainActivity.mainView.display == null) {
			return;
		}
		
		MainActivity.mainView.display.getSize(size);

		int numColumns = size.x / width;
		// Columns are the screen width divided by the preview size, and each column gets the width
		// left after numColumns + 1 paddings, less one pixel. For example, 1080 wide, 300 previews
		// and 16 padding give 3 columns at (1080 - 64) / 3 - 1 = 337.
		int newWidth = (size.x - ((int) getResources().getDimension(R.dimen.normal_padding) * (numColumns + 2 - 1))) / numColumns - 1;

		if (findViewById(R.id.gallery_grid) == null) {
			return;
		}

		((GridView)findViewById(R.id.gallery_grid)).setColumnWidth(newWidth);
	}

	/********** activity actions and callbacks ************/

	public void changeColourUI(int[] paletteColours, boolean hideFlags) 
	{
	}

	public void createFile(String fileName) 
	{
	}

	public void createFolder(String folderName) 
	{
	}


	public void doInvalidate() {
	}


	public void doInvalidateRect(int left, int top, int right, int bottom) {

	}

	public void doReassignBitmap() 
	{
	}


	public boolean doesFileExist(String fileName) 
	{
		return false;
	}


	public boolean doesFolderExist(String folderName) 
	{
		return false;
	}


	public Bitmap getBitmapForByteArray(byte[] pixelData, boolean isLayer) 
	{
		return Bitmap.createBitmap(100, 100, Config.ARGB_8888);
	}


	public Bitmap getBitmapForSize(long width, long height, long stride, boolean isRgba, boolean isForLayer) 
	{
		return Bitmap.createBitmap(100, 100, Config.ARGB_8888);
	}


	public String getComponentsFromPath(String path)
	{
		return "";
	}


	public String getCurrentSaveFile() 
	{
		return "";
	}


	public String getDirectoryContents(String path, boolean onlyLoad)
	{
		return "";
	}


	public long getFileSize(String path) 
	{
		return 0;
	}


	public void hideColourPreview() {

	}


	public boolean moveFile(String fromFile, String toFile)
	{
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent;

		if (resultCode == RESULT_OK) {
			if (data != null) {
				intent = data;
			}
			else {
				intent = new Intent(this, MainView.class);
			}

			intent.putExtra("REQUEST_CODE", requestCode);
			setResult(RESULT_OK, intent);

			finish();
		}
		else if (resultCode != RESULT_OK) {
			// delete the empty file left behind by a cancelled camera capture
			if (!(MainActivity.cameraOutputUri == null)) {
				// The DATA column gives the file path behind the camera URI. The file is only
				// removed when it is empty, so a real photo is kept.
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(MainActivity.cameraOutputUri, projection, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

					if (cursor.moveToFirst()) {
						String imagePath = cursor.getString(column_index_data);

						File file = new File(imagePath);

						if (file != null && file.exists() && file.length() == 0) {
							file.delete();

							MainActivity.refreshMediaStore("");
						}
					}
				}

				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// If the viewer returns without success, the grid is redrawn and the list is refreshed,
		// since paintings may have changed while it was open.
		if (requestCode == FULL_SCREEN_PREVIEW) {
			if (resultCode == RESULT_OK) {
				finish();
			}
			else {
				galleryAdapter.notifyDataSetChanged();
				refreshGalleryList(false);
			}
		}
	}
	
	public void onClick(View v) {
		// Each action has two view ids, and both route to the same code.
		switch (v.getId()) {
		case R.id.new_painting1:
		case R.id.new_painting:
			Intent intent = new Intent(this, NewPaintingActivity.class);
			intent.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());

			// Request code 5 marks the new-painting screen; its successful result is forwarded in
			// onActivityResult.
			startActivityForResult(intent, 5);
			break;
			
		case R.id.import_painting1:
		case R.id.import_painting:
			showImportChoice();
			break;

		case R.id.refresh_list1:
		case R.id.refresh_list:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.list_options);

			final AlertDialog alertDialog;

			ListView list = new ListView(this);

			ArrayList<Integer> items = new ArrayList<Integer>();
			int sortBy = Logger.preferences.getInt("SORT_GALLERY_BY", 2);
			// The saved sort value is passed to the options adapter as the only item.
			items.add(Integer.valueOf(sortBy));

			list.setPadding((int) (getResources().getDimension(R.dimen.normal_padding) * 1.5), 0, (int) (getResources().getDimension(R.dimen.normal_padding) * 1.5), 0);

			ColourOptionsAdapter adapter = new ColourOptionsAdapter(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.list_options_array), null, items, null);
			list.setAdapter(adapter);
			builder.setView(list);

			builder.setNegativeButton(R.string.cancel, null);

			alertDialog = builder.create();

			// The listener is attached after create so it receives the dialog it belongs to.
			list.setOnItemClickListener(new ListOptionsClickListener(this, alertDialog));
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			break;
			
		case R.id.size_warning_info:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.warning_gallery_size);
			// The message is filled with the current painting count.
			builder2.setMessage(String.format(getResources().getString(R.string.gallery_large_message), 
					MainActivity.mainView.existingPaintings.size()));

			builder2.setNeutralButton(R.string.ok, null);

			AlertDialog alertDialog2 = builder2.create();
			alertDialog2.show();
			alertDialog2.setCanceledOnTouchOutside(true);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateGridWidth();

		// The orientation change is forwarded to the main view only when rotation isn't locked
		// there.
		if (!MainActivity.mainView.lockRotation) {
			MainActivity.mainView.mActivityCallback.onOrientationChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
            onBackPressed();
            break;
            
		case R.id.action_new_painting:
			// Both a missing activity and any Error are swallowed, so a failed launch does
			// nothing.
			try {
				Intent intent = new Intent(this, NewPaintingActivity.class);
				intent.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());

				startActivityForResult(intent, 5);
			}
			catch (ActivityNotFoundException e) {
			}
			catch (Error e) {

			}
			break;

		case R.id.action_import_to_painting:
			showImportChoice();
			break;
			
		case R.id.action_penup_gallery:
			try {
				Intent intent = new Intent(this, PenUpListActivity.class);

				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
			}
			catch (Error e) {

			}
			// This refresh starts right after the PenUp list is launched, not when the user comes
			// back from it.
			refreshGalleryList(true);
			break;

		case R.id.action_refresh_gallery:
			refreshGalleryList(true);
			break;

		case R.id.action_sort_by_name:
			sortBy(1, true);
			break;

		case R.id.action_sort_by_date:
			sortBy(2, true);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 103: {
			// For request 103, only the first grant result is checked before the camera starts.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onTakeNewPhoto();
			}
		}      
		}
	}

	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		// On each resume, the size warning is updated, the saved sort is applied again and an
		// asynchronous refresh starts.
		checkGallerySize();

		for (int i = 0; i < MainActivity.mainView.existingPaintings.size(); i++) {
			Logger.verbose("onResume: " + MainActivity.mainView.existingPaintings.get(i).getFile().getName());
		}

		int sort = Logger.preferences.getInt("SORT_GALLERY_BY", 2);

		sortBy(sort, true);
		refreshGalleryList(false);

		super.onResume();
	}

	public void onSamplingToolChanged() 
	{
	}

	void onTakeNewPhoto() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
		// Inserting an empty MediaStore row gives the camera a destination URI. It is kept in
		// MainActivity.cameraOutputUri so onActivityResult can delete the empty file if the
		// capture is cancelled.
		MainActivity.cameraOutputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);	

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, MainActivity.cameraOutputUri);

		// A successful capture comes back under request code 11 and is forwarded to the caller
		// like any other successful result.
		int REQ_CAMERA_CODE = 11; 
		try {
			startActivityForResult(intent, REQ_CAMERA_CODE);
		}
		catch(ActivityNotFoundException e) {
			Toast.makeText(this, R.string.camera_not_found, Toast.LENGTH_LONG).show();
		}
		catch (Error e) {

		}
	}


	public void redrawLayers() {

	}

	public void setCurrentPos() {
		// Acts only when onCreate failed to find the selection. It looks the name up again and
		// scrolls the grid to it if it is found.
		if (resetCurrentPaintingId) {
			GridView v = ((GridView)findViewById(R.id.gallery_grid));
			if (v == null) {
				return;
			}

			GalleryGridAdapter.currentPosition = getIndexByName(GalleryGridAdapter.selectedPaintingName);

			if (GalleryGridAdapter.currentPosition >= 0) {
				((GridView)findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(GalleryGridAdapter.currentPosition, 0, 0);
			}
		}
	}

	public void setCurrentSaveFile(String filePath) 
	{
	}
	
	public void showBusy(long b) {
		
	}

	public void showColourSampler(long x, long y, long r, long g, long b) {

	}


	public void showGeneralWarning() {
	}


	public void showMemoryWarning() {
	}


	public void showProgress(long current, long total, String title) {
	}

	public void showWarningIcon(long b) {
		
	}


	public void updateLayerOpacity(long layerId) {

	}


	public void updateLayerPreview(long layerId) {

	}


	public void updateLayerVisibility(long layerId) {

	}


	public void updateSelectedLayer(long layerId) {

	}
}
