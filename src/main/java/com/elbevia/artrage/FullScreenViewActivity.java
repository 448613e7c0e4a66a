/*
 * Shows the gallery's paintings one per page in a swipeable full-screen pager, with the selected
 * painting's name, date and size in the action bar and buttons to share, delete, duplicate and
 * rotate it. The shared list AppGlobals.paintings is the data source throughout: the pager adapter
 * reads it, page selection and the refresh methods index into it, and list changes reach the pager
 * through adapter.refresh() or a freshly built adapter. Tapping a usable page puts its position
 * into the result intent and finishes, so the caller opens that painting. Large previews are
 * loaded on page selection or through updateBigPreview, preferring the preview PNG with zoom
 * enabled and falling back to the display image with zoom off. Many base-class overrides here are
 * empty or return fixed values.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FullScreenViewActivity extends BaseActivity
{
	/**
	 * Static, so other classes can read it; flipped by doHideUI and forced back to true in each
	 * onCreate.
	 */
	public static boolean isUiVisible = true;
	public static boolean loadingImage = false;
	static boolean scrollEnabled = true;

	private MyViewPager viewPager;
	private FullScreenImagePagerAdapter adapter;

	ArrayList<String> path = new ArrayList<String>();
	@SuppressWarnings("unused")
	private GestureDetector gestureDetector;
	/**
	 * Replaced in onCreate before scheduling, because a java.util.Timer cannot schedule new tasks
	 * once it has been cancelled, and onPause cancels it.
	 */
	private Timer timer = new Timer();
	/**
	 * Set once a tapped page starts opening and never cleared here, since the activity finishes
	 * right after; while set it blocks a second open, title-tap renaming and the home button.
	 */
	private boolean paintingIsOpening = false;
	/**
	 * Created in onCreate and handed to every adapter this class builds (onCreate and both
	 * updateGalleryAdapter variants); cleared in onDestroy.
	 */
	private PreviewCallback mActivityCallback;
	private String tmpTitle = "";

	/**
	 * Scans the paintings folder and appends a PreviewFile for each file not yet in
	 * AppGlobals.paintings, refreshing the pager after every single addition rather than once at
	 * the end. The check is a nested linear scan, so cost grows with files times list entries.
	 */
	private void addNewPaintings()
	{
		AppGlobals.logMessage("addNewPaintings(): " + AppGlobals.paintings.size());
		File[] files = AppGlobals.listPaintingFiles(MainActivity.getPaintingsFolder()).toArray(new File[0]);

		for (int i = 0; i < files.length; i++)
		{
			boolean alreadyOnTheList = false;

			for (int a = 0; a < AppGlobals.paintings.size(); a++)
			{
				if (AppGlobals.paintings.get(a) != null)
				{
					// Paths are compared ignoring case, so "Cat.ptg" and "cat.ptg" in the same
					// folder count as one painting; null list entries are skipped rather than
					// matched.
					if (AppGlobals.paintings.get(a).getFile().getPath().compareToIgnoreCase(files[i].getPath()) == 0)
					{
						alreadyOnTheList = true;
						break;
					}
				}
			}

			if (!alreadyOnTheList)
			{
				AppGlobals.logDebug("files[i]: " + files[i].getPath());
				// Zero-length files are never added, and a file whose preview can't be loaded
				// (null result) is skipped as well.
				if (files[i].length() > 0)
				{
					PreviewFile newFile = loadPaintingPreview(files[i].getPath());

					if (newFile != null)
					{
						AppGlobals.paintings.add(newFile);

						adapter.refresh();
						notifyDataSetChangedFromBasic();
					}
				}
			}
		}

	}

	/**
	 * Maps an action index to an operation on the current page: 0 rotates by -90, 1 by 90, 2 by
	 * 180, 3 duplicates, 4 deletes; any other index does nothing.
	 */
	private void doPaintingAction(int id)
	{
		switch (id)
		{
			case 0:
				rotatePainting(viewPager.getCurrentItem(), -90);
				break;
			case 1:
				rotatePainting(viewPager.getCurrentItem(), 90);
				break;
			case 2:
				rotatePainting(viewPager.getCurrentItem(), 180);
				break;
			case 3:
				duplicatePainting(viewPager.getCurrentItem(), "");
				break;
			case 4:
				deletePainting(viewPager.getCurrentItem());
				break;
		}
	}

	private CharSequence formatDate(long lastModified)
	{
		CharSequence theDate = null;
		// Uses the device's locale-dependent short date format, so only the date is shown, not the
		// time.
		theDate = DateFormat.getDateFormat(this).format(new Date(lastModified));

		return theDate;
	}

	// Builds a file name (without extension) for a copy of the given painting
	// that doesn't exist yet.
	private String getDuplicateAppendix(String fileName)
	{
		// The appendix text comes from a string resource, so its value can vary by locale; the
		// examples below assume "_Copy".
		String appendix = getResources().getString(R.string.duplicate_appendix);
		// Assumes the last four characters are the extension, such as ".ptg"; fileName must be at
		// least four characters long.
		String baseName = fileName.substring(0, fileName.length() - 4);
		String newName;
		boolean addAppendix = false;

		if (baseName.contains(appendix))
		{
			// The name already ends in the appendix, so the first numbered copy is tried:
			// "Cat_Copy.ptg" gives "Cat_Copy2".
			if (baseName.lastIndexOf(appendix) == baseName.length() - appendix.length())
			{
				newName = baseName + "2";
			}
			else
			{
				try
				{
					// Splits at the last appendix occurrence: "Cat_Copy3" gives prefix "Cat" and
					// number "3".
					String prefix = baseName.substring(0, baseName.lastIndexOf(appendix));
					String number = baseName.substring(baseName.lastIndexOf(appendix) + appendix.length(), baseName.length());

					if (BaseActivity.isNumeric(number))
					{
						AppGlobals.logMessage("number behind _Copy");

						int copyNumber = Integer.parseInt(number);

						// Counts up from the existing number until no such .ptg exists in
						// paintingsDir: with Cat_Copy3 and Cat_Copy4 present, "Cat_Copy3" yields
						// "Cat_Copy5".
						while (new File(AppGlobals.paintingsDir + prefix + appendix + copyNumber + ".ptg").exists())
							copyNumber++;

						newName = prefix + appendix + copyNumber;
					}
					else
					{
						// Text after the appendix isn't a number, e.g. "Cat_Copy_old", so the
						// appendix is added again, giving "Cat_Copy_old_Copy".
						newName = baseName;
						addAppendix = true;
					}
				}
				catch (IndexOutOfBoundsException | Error e)
				{
					// Any indexing problem while splitting falls back to simply adding the
					// appendix.
					newName = baseName;
					addAppendix = true;
				}
			}
		}
		else
		{
			newName = baseName;
			addAppendix = true;
		}

		if (addAppendix)
			newName = baseName + appendix;

		// Final clash check: if the candidate exists, recurse with it as input. Trace: "Cat.ptg"
		// gives "Cat_Copy"; if that exists, the recursion returns "Cat_Copy2"; if that exists too,
		// the next round takes the numbered branch and counts up from 2.
		if (new File(AppGlobals.paintingsDir + "/" + newName + ".ptg").exists())
			return getDuplicateAppendix(newName + ".ptg");

		return newName;
	}

	/**
	 * Linear search by exact, case-sensitive file name; returns paintings.size() when no entry
	 * matches, so callers must range-check the result.
	 */
	private int getPositionForName(String name)
	{
		int position = 0;

		while (position < AppGlobals.paintings.size() && AppGlobals.paintings.get(position).getFile().getName().compareTo(name) != 0)
			position++;

		return position;
	}

	@Override
	void afterRenameFile(final int positionToLoadAfter, File renamedFile)
	{
		// Only the File inside the existing PreviewFile is swapped, so its other data (preview,
		// dimensions) is kept; the pager and title are then refreshed for that position.
		PreviewFile file = AppGlobals.paintings.get(positionToLoadAfter);
		file.setFile(renamedFile);
		AppGlobals.paintings.set(positionToLoadAfter, file);

		adapter.refresh();
		notifyDataSetChangedFromBasic();

		updatePaintingInfo(positionToLoadAfter);
	}

	@Override
	public void changeColourUI(int[] inColour, boolean includeBalance)
	{

	}

	/**
	 * Shows the "tap to open" hint only for usable paintings; an empty list or out-of-range
	 * position leaves the hint as it was.
	 */
	protected void checkIfPaintingIsSuitable(int positionToLoadAfter)
	{
		if (AppGlobals.paintings.size() > 0)
		{
			if (positionToLoadAfter >= 0 && positionToLoadAfter < AppGlobals.paintings.size())
			{
				boolean isSuitable = AppGlobals.paintings.get(positionToLoadAfter).isUsable();

				findViewById(R.id.tap_to_open_text).setVisibility(isSuitable ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void createFile(String fileName)
	{
		// Not used.
	}

	@Override
	public void createFolder(String folderName)
	{
		// Not used.
	}

	protected void doHideUI()
	{
		// Toggles first, so the values below describe the new state.
		isUiVisible = !isUiVisible;

		float defaultTranslation = getResources().getDimension(R.dimen.pods_button_width);
		// Hiding slides the button bar from 0 down to pods_button_width; showing slides it back
		// from that offset to 0.
		float translationFrom = isUiVisible ? defaultTranslation : 0;
		float translationTo = isUiVisible ? 0 : defaultTranslation;

		TranslateAnimation animation = new TranslateAnimation(0, 0, translationFrom, translationTo);
		animation.setDuration(200);
		animation.setInterpolator(new AccelerateInterpolator(1));
		// A TranslateAnimation does not move the view's layout, so fill-after is needed to keep
		// the bar at its end offset after the 200 ms run.
		animation.setFillAfter(true);

		if (!isUiVisible)
		{
			findViewById(R.id.popup_button_bar).startAnimation(animation);
			getActionBar().hide();
		}
		else
		{
			findViewById(R.id.popup_button_bar).startAnimation(animation);
			getActionBar().show();
		}
	}

	@Override
	public void notifyGettingBigPreviewTasksFinished()
	{

	}

	@Override
	public void doInvalidate()
	{

	}

	@Override
	public void doInvalidateRect(int left, int top, int right, int bottom)
	{

	}

	@Override
	public void doReassignBitmap()
	{

	}

	/**
	 * Paths outside the app's base folder are looked up as bundled assets: Resources_NDK paths get
	 * ".mp3" appended unless they already end with it, the internal files-dir prefix and a leading
	 * slash are removed, and success in opening the asset means it exists. Paths under the base
	 * folder are checked on disk.
	 */
	@Override
	public boolean doesFileExist(String path)
	{
		try
		{
			if (!path.contains(MainActivity.getBaseFolder().toString()))
			{
				if (path.contains("Resources_NDK") && !path.endsWith(".mp3"))
					path += ".mp3";
				if (path.contains(getFilesDir().toString()))
					path = path.replace(getFilesDir().toString(), "");

				String fileName = path;

				if (fileName.substring(0, 1).equals("/"))
					fileName = fileName.substring(1, fileName.length());

				// Opening and immediately closing the asset is the existence test; a missing asset
				// throws IOException, which yields false.
				getAssets().open(fileName).close();
				return true;
			}
			else
			{
				return (new File(path).exists());
			}
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean doesFolderExist(String fileName)
	{
		return false;
	}

	@Override
	public Bitmap getBitmapForByteArray(byte[] bytes, boolean premultiplyAlpha)
	{
		// Returns a new blank 100 x 100 ARGB bitmap whatever the arguments.
		return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Bitmap getBitmapForSize(long width, long height, long address, boolean preserveColour, boolean premultiplyAlpha)
	{
		return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	}

	@Override
	public String getComponentsFromPath(String path)
	{
		return "";
	}

	@Override
	public String getCurrentSaveFile()
	{
		return "";
	}

	/**
	 * Infers the device's natural orientation from the current rotation and configuration:
	 * landscape at 0 or 180 degrees, or portrait at 90 or 270 degrees, means the device is
	 * naturally landscape. Example: ROTATION_90 while portrait returns ORIENTATION_LANDSCAPE.
	 */
	@Override
	public int getDeviceDefaultOrientation()
	{
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Configuration config = getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else
		{
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	@Override
	public String getDirectoryContents(String topDir, boolean zip)
	{
		return "";
	}

	@Override
	public long getFileSize(String path)
	{
		return 0;
	}

	@Override
	public void hideColourPreview()
	{

	}

	void loadPaintingByPosition(int positionToLoadAfter)
	{
		((TextView) findViewById(R.id.tap_to_open_text)).setTextColor(getResources().getColor(R.color.light_lime_green));
		((TextView) findViewById(R.id.tap_to_open_text)).setScaleX(1.08f);
		((TextView) findViewById(R.id.tap_to_open_text)).setScaleY(1.08f);

		// The caller reads the chosen index from the result extra "LOAD_PAINTING_POSITION";
		// RESULT_OK must be set before finish() for it to be delivered.
		Intent intent = new Intent();
		intent.putExtra("LOAD_PAINTING_POSITION", positionToLoadAfter);
		setResult(RESULT_OK, intent);

		// Hides the main canvas before returning, if the main view exists.
		if (MainActivity.mainView != null)
			MainActivity.mainView.showCanvas(false);

		finish();
	}

	@Override
	public boolean moveFile(String fromPath, String toPath)
	{
		return false;
	}

	@Override
	public void notifyDataSetChangedFromBasic()
	{
		// Posts the refresh to the UI thread so this can be called from background work; after
		// onDestroy the adapter is null and nothing is posted.
		if (adapter != null)
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					adapter.refresh();
				}
			});
	}

	public void onClick(View v)
	{
		// Logs the clicked view's resource name as a Crashlytics breadcrumb.
		if (v != null)
			FirebaseCrashlytics.getInstance().log("FullScreenViewActivity onClick id: " + getResources().getResourceName(v.getId()));

		// Buttons only act when there are files and the pager's current index is inside the
		// paintings list.
		if (hasFiles() && viewPager.getCurrentItem() >= 0 && viewPager.getCurrentItem() < AppGlobals.paintings.size())
		{
			switch (v.getId())
			{
				case R.id.share_painting:
					sharePainting(viewPager.getCurrentItem(), 0);
				break;

				case R.id.delete_painting:
					deletePainting(viewPager.getCurrentItem());
				break;

				case R.id.duplicate_painting:
					duplicatePainting(viewPager.getCurrentItem(), "");
				break;

				case R.id.rotate_left:
					rotatePainting(viewPager.getCurrentItem(), -90);
				break;

				case R.id.rotate_right:
					rotatePainting(viewPager.getCurrentItem(), 90);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		android.util.Log.e("", "ON CREATE");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.full_screen_gallery);

		if (getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle("");

			// Adds right padding to the action bar's home icon to space it from the custom title.
			View decorView = findViewById(android.R.id.home);

			if (decorView != null)
				decorView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);

			// A throwaway LinearLayout is passed as parent only so the layout params resolve;
			// attachToRoot is false, and the view is installed as the action bar's custom view
			// below.
			View titleView = LayoutInflater.from(getActionBar().getThemedContext()).inflate(R.layout.preview_title,
					new LinearLayout(FullScreenViewActivity.this), false);
			titleView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (!paintingIsOpening)
						renamePainting(viewPager.getCurrentItem(), "");
				}
			});

			getActionBar().setCustomView(titleView);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
		}

		AppGlobals.logMessage("FullScreenViewActivity oncreate 1");

		viewPager = (MyViewPager) findViewById(R.id.pager);

		// Without the pager from the layout the screen cannot work, so it closes.
		if (viewPager == null)
		{
			finish();
		}

		// Index of the painting to show first; -1 when the extra is absent.
		final int positionToLoadAfter = getIntent().getIntExtra("position", -1);

		mActivityCallback = new PreviewCallback()
		{
			@Override
			public void onPreviewWritten(String filePath)
			{
				notifyMedia(filePath);
			}

			@Override
			public void onPageTapped(int position)
			{
				// Missing or unusable files only produce a toast; otherwise the flag makes sure a
				// rapid second tap can't open twice.
				if (!AppGlobals.paintings.get(position).isUsable() || !AppGlobals.paintings.get(position).getFile().exists())
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.file_doesnt_exist), Toast.LENGTH_LONG).show();
				}
				else if (!paintingIsOpening)
				{
					paintingIsOpening = true;

					loadPaintingByPosition(position);
				}
			}

			@Override
			public int getCurrentItem()
			{
				if (viewPager == null)
					return 0;
				else
					return viewPager.getCurrentItem();
			}

			@Override
			public void onThreeFingerTap()
			{
				doHideUI();
			}

			@Override
			public void onPreviewLoaded(int position, File file)
			{
				// Hands a page's file to the base class to fetch its big preview; results come
				// back through updateBigPreview.
				getBigPreview(position, file);
			}
		};

		adapter = new FullScreenImagePagerAdapter(this);
		adapter.setListener(mActivityCallback);

		viewPager.setAdapter(adapter);
		// 20 units scaled by the app's UI scale factor.
		viewPager.setPageMargin((int) (20 * MainActivity.uiScale));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				AppGlobals.logMessage("onPageSelected 1");
				checkIfPaintingIsSuitable(position);
				AppGlobals.logMessage("onPageSelected 2");
				updatePaintingInfo(position);
				AppGlobals.logMessage("onPageSelected 3");
				PaintingAdapterBase.lastPosition = position;
				PaintingAdapterBase.currentPath = AppGlobals.paintings.get(position).getFile().getName();

				// Pages are found by a tag equal to their position; pages the pager hasn't created
				// yet are skipped.
				if (viewPager.findViewWithTag(position) != null && viewPager.findViewWithTag(position).findViewById(R.id.imgDisplay) != null)
				{
					TouchImageView imageView = (TouchImageView) viewPager.findViewWithTag(position).findViewById(R.id.imgDisplay);
					BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
					if (drawable == null || drawable.getBitmap() == null)
					{
						AppGlobals.logDebug("BITMAP ATTACHED TO THE FULL SCREEN PREVIEW " + position + " IS NULL");
						boolean bitmapLoaded = false;

						Bitmap loadedBitmap;

						// The preview PNG is used only if its path is non-empty, the file exists
						// and it decodes; zoom is enabled only for it.
						if (AppGlobals.paintings.get(position).getPreviewPath().compareTo("") != 0
								&& new File(AppGlobals.paintings.get(position).getPreviewPath()).exists()
								&& (loadedBitmap = BitmapFactory.decodeFile(AppGlobals.paintings.get(position).getPreviewPath())) != null)
						{
							bitmapLoaded = true;
							AppGlobals.logMessage("onPageSelected 4");
							imageView.setImageBitmap(AppGlobals.withTransparentBackground(loadedBitmap, FullScreenViewActivity.this));
							imageView.setZoomEnabled(true);
							AppGlobals.logMessage("onPageSelected 5");
						}

						// Fallback: the smaller display image, with zoom disabled.
						if (!bitmapLoaded)
						{
							AppGlobals.logMessage("onPageSelected -");
							loadedBitmap = BitmapFactory.decodeFile(AppGlobals.paintings.get(position).getDisplayPath());
							imageView.setImageBitmap(AppGlobals.withTransparentBackground(loadedBitmap, FullScreenViewActivity.this));
							imageView.setZoomEnabled(false);
							AppGlobals.logMessage("onPageSelected --");
						}
					}
				}
			}
		});

		// Depth-style transition: the page leaving to the left stays unchanged, while the page on
		// the right is pinned in place by an opposite translation and fades and shrinks. Example:
		// at position 0.5 the alpha is 0.5, translationX is -width/2 and the scale is 0.75 + 0.25
		// * 0.5 = 0.875.
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer()
		{
			private float minScale = 0.75f;

			@Override
			public void transformPage(View view, float position)
			{
				// More than one page away from centre on either side: fully transparent.
				if (position < -1)
				{
					view.setAlpha(0);
				}
				else if (position <= 0)
				{
					view.setAlpha(1);
					view.setTranslationX(0);
					view.setScaleX(1);
					view.setScaleY(1);
				}
				else if (position <= 1)
				{
					view.setAlpha(1 - position);
					view.setTranslationX(view.getWidth() * -position);
					float scaleFactor2 = minScale + (1 - minScale) * (1 - Math.abs(position));
					view.setScaleX(scaleFactor2);
					view.setScaleY(scaleFactor2);
				}
				else
				{
					view.setAlpha(0);
				}
			}
		});

		// ViewPager clamps an out-of-range index, so -1 shows the first page.
		viewPager.setCurrentItem(positionToLoadAfter);

		// Resets the static flag, which a previous instance may have left false.
		isUiVisible = true;

		checkIfPaintingIsSuitable(positionToLoadAfter);

		AppGlobals.logMessage("FullScreenViewActivity oncreate 2");
		updatePaintingInfo(positionToLoadAfter);
		AppGlobals.logMessage("FullScreenViewActivity oncreate 3");

		// Two seconds after creation, GalleryActivity.openingPaintingPreview is cleared on the
		// timer's thread; onPause clears it at once and cancels the task.
		timer.cancel();
		timer = new Timer();
		TimerTask timerTask = new TimerTask()
		{

			@Override
			public void run()
			{
				GalleryActivity.openingPaintingPreview = false;
				AppGlobals.logDebug("openingPaintingPreview = false");
			}
		};

		timer.schedule(timerTask, 2000);
	}

	@Override
	public void onDestroy()
	{
		android.util.Log.e("", "ON DESTROY");
		// Detaching the adapter lets the pager drop its pages; the null fields then make
		// notifyDataSetChangedFromBasic and updateFullScreenAdapter do nothing.
		if (viewPager != null)
		{
			viewPager.setAdapter(null);
			viewPager = null;
		}
		if (adapter != null)
		{
			adapter = null;
		}
		if (mActivityCallback != null)
		{
			mActivityCallback = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Home acts as back unless a painting is opening; true is returned either way so
				// the event is consumed.
				if (!paintingIsOpening)
					onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		android.util.Log.e("", "ON PAUSE");

		// Clears the flag immediately, since the cancelled timer will no longer do it.
		GalleryActivity.openingPaintingPreview = false;
		timer.cancel();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		android.util.Log.e("", "ON RESUME!;");

		super.onResume();
	}

	@Override
	public void onSamplingToolChanged()
	{

	}

	@Override
	public void onStart()
	{
		android.util.Log.e("", "ON START");

		super.onStart();
	}

	@Override
	public void onStop()
	{
		android.util.Log.e("", "ON STOP!;");

		super.onStop();
	}

	@Override
	public void redrawLayers()
	{

	}

	@Override
	public void setCurrentSaveFile(String path)
	{

	}

	@Override
	public void showBusy(long busyness)
	{
		// The icon is visible when busyness is 0 and gone for any other value; nothing happens if
		// the layout has no such view.
		if (findViewById(R.id.gallery_busy_icon) != null)
			findViewById(R.id.gallery_busy_icon).setVisibility(busyness == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showColourSampler(long showSampler, long showObjects, long setColourFromPin, long rgbColourFromPin, long lockColour)
	{

	}

	@Override
	public void showGeneralWarning()
	{

	}

	@Override
	public void showMemoryWarning()
	{

	}

	@Override
	public void showProgress(long showGauge, long progress, String message)
	{
		updateProgress(showGauge, progress, message);
	}

	@Override
	void showToast(final int text)
	{
		// Posted to the UI thread so callers on any thread can use it; text is a string resource
		// id.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(FullScreenViewActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void showToast(final String text)
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Null text is ignored; otherwise it is shown and also written to the log.
				if (text != null)
				{
					Toast.makeText(FullScreenViewActivity.this, text, Toast.LENGTH_LONG).show();
					AppGlobals.logMessage("############# TOAST: " + text);
				}
			}
		});
	}

	@Override
	public void showWarningIcon(long showIcon)
	{

	}

	@Override
	public void updateBigPreview(int position)
	{
		// Only pages the pager currently holds can be updated; for any other position this does
		// nothing, and the image is filled in later by onPageSelected.
		if (viewPager != null && viewPager.findViewWithTag(position) != null)
		{
			View view = viewPager.findViewWithTag(position);

			boolean bitmapLoaded = false;

			TouchImageView imageView = (TouchImageView) view.findViewById(R.id.imgDisplay);

			if (imageView != null)
			{
				Bitmap loadedBitmap;

				// The same preview-first, display-fallback order as in onPageSelected, but the
				// zoom is also reset so the new bitmap starts unscaled.
				if (AppGlobals.paintings.get(position).getPreviewPath().compareTo("") != 0
						&& new File(AppGlobals.paintings.get(position).getPreviewPath()).exists()
						&& (loadedBitmap = BitmapFactory.decodeFile(AppGlobals.paintings.get(position).getPreviewPath())) != null)
				{
					bitmapLoaded = true;
					imageView.setImageBitmap(AppGlobals.withTransparentBackground(loadedBitmap, FullScreenViewActivity.this));
					imageView.setZoomEnabled(true);

					// The action bar shows only the selected page's info, so it is updated only
					// when that page is current.
					if (viewPager.getCurrentItem() == position)
						updatePaintingInfo(position);
					
					imageView.resetZoom();
				}

				if (!bitmapLoaded)
				{
					loadedBitmap = BitmapFactory.decodeFile(AppGlobals.paintings.get(position).getDisplayPath());
					imageView.setImageBitmap(AppGlobals.withTransparentBackground(loadedBitmap, FullScreenViewActivity.this));
					imageView.setZoomEnabled(false);
				}

				view.invalidate();
				adapter.refresh();
			}

			// The loading spinner is hidden even if the page had no image view.
			if (view.findViewById(R.id.loading_full_size_preview_icon) != null)
				view.findViewById(R.id.loading_full_size_preview_icon).setVisibility(View.GONE);
		}
	}

	@Override
	public void updateFullScreenAdapter(final PreviewFile paintingToSelect)
	{
		if (adapter != null)
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Re-sorts with the saved order (2 when unset) before selecting, so the
					// painting lands at its new sorted index.
					AppGlobals.sortGallery(AppGlobals.prefs.getInt("SORT_GALLERY_BY", 2), false);
					adapter.refresh();

					// find paintingToSelect - index
					int index = Math.min(AppGlobals.paintings.size(), AppGlobals.paintings.indexOf(paintingToSelect));

					AppGlobals.logDebug("updateFullScreenAdapter - index: " + Math.max(0, index));
					updateGalleryAdapter(paintingToSelect.getFile().getAbsolutePath());
				}
			});
	}

	@Override
	void updateGalleryAdapter()
	{
	}

	@Override
	void updateGalleryAdapter(int position, boolean addBlankPage)
	{
		// An empty list closes the screen.
		if (AppGlobals.paintings.size() == 0)
		{
			finish();
		}

		adapter = new FullScreenImagePagerAdapter(this);
		adapter.setListener(mActivityCallback);
		if (viewPager != null)
		{
			viewPager.setAdapter(adapter);
			// displaying selected image first
			viewPager.setCurrentItem(Math.min(AppGlobals.paintings.size() - 1, Math.max(0, position)));

			checkIfPaintingIsSuitable(viewPager.getCurrentItem());
			updatePaintingInfo(viewPager.getCurrentItem());
		}
	}

	@Override
	void updateGalleryAdapter(String paintingWithAbsolutePath)
	{
		if (AppGlobals.paintings.size() == 0)
		{
			finish();
		}

		adapter = new FullScreenImagePagerAdapter(this);
		adapter.setListener(mActivityCallback);

		int index = -1;

		// Matches the absolute path ignoring case, skipping null entries and entries without a
		// file.
		for (int a = 0; a < AppGlobals.paintings.size(); a++)
		{
			if (AppGlobals.paintings.get(a) != null && AppGlobals.paintings.get(a).getFile() != null
					&& AppGlobals.paintings.get(a).getFile().getAbsolutePath().compareToIgnoreCase(paintingWithAbsolutePath) == 0)
			{
				index = a;
				break;
			}
		}

		// When no painting matches, the new adapter is not attached and the pager keeps its
		// current content.
		if (viewPager != null && index >= 0)
		{
			viewPager.setAdapter(adapter);
			// displaying selected image first
			viewPager.setCurrentItem(Math.min(AppGlobals.paintings.size() - 1, Math.max(0, index)));

			checkIfPaintingIsSuitable(viewPager.getCurrentItem());
			updatePaintingInfo(viewPager.getCurrentItem());
		}
	}

	@Override
	public void updateLayerOpacity(long layerIndex)
	{

	}

	@Override
	public void updateLayerPreview(long layerIndex)
	{

	}

	@Override
	public void updateLayerVisibility(long layerIndex)
	{

	}

	@Override
	public void updateSelectedLayer(long layerIndex)
	{

	}

	private void updatePager()
	{
		adapter.refresh();
		viewPager.invalidate();
	}

	/**
	 * Fills the action bar title and info line for one painting, first reading missing dimensions
	 * from the preview PNG. Example: "Cat" in subfolder "Sketches", 1200 x 800, gives the title
	 * "(Sketches) Cat" and the info line "<date>, 1200 x 800".
	 */
	private void updatePaintingInfo(int positionToLoadAfter)
	{
		if (AppGlobals.paintings.size() > 0)
		{
			// Runs when the preview exists and the width is unset, or whenever the height is
			// unset.
			if ((new File(AppGlobals.paintings.get(positionToLoadAfter).getPreviewPath()).exists() && AppGlobals.paintings.get(positionToLoadAfter)
					.getWidth() <= 0)
					|| AppGlobals.paintings.get(positionToLoadAfter).getHeight() <= 0)
			{
				// Get the width and height of the file.
				PreviewFile file = AppGlobals.paintings.get(positionToLoadAfter);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decode reads the size from the file header without allocating
				// pixels; if decoding fails, BitmapFactory reports -1, so no size is shown later.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPreviewPath(), options);
				int[] imgSize = { options.outWidth, options.outHeight };

				AppGlobals.logMessage("updatePaintingInfo " + file.getBaseName() + ": " + imgSize[0] + " x " + imgSize[1]);

				file.setDimensions(imgSize);

				if (AppGlobals.paintings.size() > positionToLoadAfter)
				{
					AppGlobals.paintings.set(positionToLoadAfter, file);

					adapter.refresh();
					notifyDataSetChangedFromBasic();
				}
			}

			String date = "";

			// -1 means the modification time is unknown, so no date is shown.
			if (AppGlobals.paintings.get(positionToLoadAfter).getLastModified() != -1)
				date = formatDate(AppGlobals.paintings.get(positionToLoadAfter).getLastModified()).toString();

			String fileSize = "";

			if (AppGlobals.paintings.get(positionToLoadAfter).getWidth() > 0 && AppGlobals.paintings.get(positionToLoadAfter).getHeight() > 0)
			{
				// The comma is added only when both a date and a size follow.
				if (date.compareTo("") != 0)
					date += ", ";
				fileSize = AppGlobals.paintings.get(positionToLoadAfter).getWidth() + " x "
						+ AppGlobals.paintings.get(positionToLoadAfter).getHeight();
			}

			String titleText = AppGlobals.paintings.get(positionToLoadAfter).getBaseName();

			if (AppGlobals.paintings.get(positionToLoadAfter).getSubfolder().compareToIgnoreCase("") != 0)
				titleText = "(" + AppGlobals.paintings.get(positionToLoadAfter).getSubfolder() + ") " + titleText;

			((TextView) getActionBar().getCustomView().findViewById(R.id.preview_title)).setText(titleText);
			((TextView) getActionBar().getCustomView().findViewById(R.id.preview_info)).setText(date + fileSize);
		}
	}

	/**
	 * Writes a bitmap as a PNG mirroring the painting's subfolder: subfolder "Sketches" and
	 * fullPath "Cat.ptg" give "<previews>Sketches/Cat.png". Missing parent folders are created,
	 * the callback passes the new path to notifyMedia, and any exception is printed rather than
	 * thrown.
	 */
	public void writePreviewPng(Bitmap LoadedBitmap, String fullPath, int positionToLoadAfter)
	{
		try
		{
			String subFolder = AppGlobals.paintings.get(positionToLoadAfter).getSubfolder();
			String pngPath = MainActivity.getPreviewsFolder(false) + subFolder + File.separator + fullPath.substring(0, fullPath.length() - 4) + ".png";
			File outPngPath = new File(pngPath);
			File check = new File(outPngPath.getParent());
			check.mkdirs();

			// write the png image
			FileOutputStream pngDisplay = new FileOutputStream(pngPath);

			// The quality value 90 has no effect for PNG, which is lossless.
			LoadedBitmap.compress(Bitmap.CompressFormat.PNG, 90, pngDisplay);

			if (mActivityCallback != null)
				mActivityCallback.onPreviewWritten(pngPath);

			pngDisplay.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.gc();
	}

	private boolean getPreviewPng(File file, boolean isTempPng)
	{
		// Always reports false.
		return false;
	}
}
