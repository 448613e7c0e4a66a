/*
 * Receives a shared image (ACTION_SEND) or an opened file (ACTION_VIEW) and passes it on to
 * MainActivity. A shared image is decoded by up to three decoders in turn, and the first result is
 * written as a PNG to files/tmp/tmpSend.png. An opened file outside the external paintings folder
 * is copied into it. When MainActivity is running, a dirty project gets a save dialog over a
 * snapshot of the painting; otherwise a finish broadcast goes out and the name and URI are kept
 * pending. If MainActivity is not running, startAppWithPaintingName launches it with the URI or
 * name as an extra.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity {

	/**
	 * Set by closeAndRestartApp; the name keeps only its file name, with no directory.
	 */
	String pendingPaintingName = "";
	Uri pendingUri;

	/**
	 * Reads the dimensions first without decoding pixels, then opens the stream again and decodes,
	 * scaling so the result holds about benefitLimit pixels.
	 */
	private Bitmap decodeScaledBitmap (Uri uri) {
		Bitmap bitmap = null;
		InputStream input;
		try {
			input = getContentResolver ().openInputStream (uri);

			BitmapFactory.Options options = new BitmapFactory.Options ();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream (input, null, options);
			input.close ();

			int scale = 1;
			double benefitLimit = 3000 * 400;
			// Finds the smallest whole scale whose area divided by scale squared fits the limit.
			// Example: 4000x3000 is 12,000,000 pixels; scale 3 gives 1,333,333, still over
			// 1,200,000, so scale ends at 4.
			while (options.outWidth * options.outHeight * (1 / Math.pow (scale, 2)) > benefitLimit) {
				scale++;
			}
			AppUtils.logInfo ("scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

			input = getContentResolver ().openInputStream (uri);

			if (scale > 1) {
				// Stepping back one gives a sample size that still decodes above the limit
				// (4000x3000 gives 3); createScaledBitmap then shrinks it the rest of the way.
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				options = new BitmapFactory.Options ();
				options.inSampleSize = scale;
				Bitmap resizedBitmap = BitmapFactory.decodeStream (input, null, options);

				// Here x holds the height and y the width.
				int x = resizedBitmap.getHeight ();
				int y = resizedBitmap.getWidth ();
				AppUtils.logInfo ("1th scale operation dimenions - width: " + y + ", height: " + x);

				// keep the aspect ratio while bringing the pixel count down to benefitLimit
				double newHeight = Math.sqrt (benefitLimit / ((double) y / x));
				double newWidth = y * (newHeight / x);

				bitmap = Bitmap.createScaledBitmap (resizedBitmap, (int) newWidth, (int) newHeight, true);

				AppUtils.logDebug ("SCALED BITMAP SIZE: " + newWidth + "/" + newHeight);

				resizedBitmap.recycle ();

				System.gc ();
			}
			else {
				// At scale 1 the image is already within the limit and is decoded at full size.
				bitmap = BitmapFactory.decodeStream (input);
			}

			input.close ();

			AppUtils.logInfo ("bitmap size - width: " + bitmap.getWidth () + ", height: " + bitmap.getHeight ());
		} catch (IOException e) {
			AppUtils.logInfo (e.getMessage ());
			bitmap = null;
		} catch (SecurityException e) {
			e.printStackTrace ();
			bitmap = null;
		} catch (NullPointerException e) {
			// A stream that can't be decoded gives a null bitmap: null here, so the caller tries the next decoder.
			e.printStackTrace ();
			bitmap = null;
		}

		return bitmap;
	}

	// True for a file in this app's private data folder, which is never copied out to shared storage.
	private boolean isPrivateAppFile (File file) {
		// Canonical paths resolve symlinks and "..", so a path cannot reach the data folder
		// unnoticed; the added separator stops a sibling folder whose name merely begins with the
		// same text from matching. An I/O error counts as private, so the caller refuses the file.
		try {
			String dataDir = new File (getApplicationInfo ().dataDir).getCanonicalPath ();
			String path = file.getCanonicalPath ();
			return path.equals (dataDir) || path.startsWith (dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * When the main view can supply a snapshot, the screen is replaced with it fit to the display;
	 * the non-cancelable dialog then routes each choice, and Cancel, to listeners given the name
	 * and URI.
	 */
	private void showSaveDialog (String paintingName, Uri uri) {
		AppUtils.logDebug ("######## SplashActivity showUnsaved");

		// A zero or negative size skips the snapshot, but the dialog is still shown.
		long width_height[] = MainActivity.mainView.GetCurrentCanvasSize ();
		if (width_height[0] > 0 && width_height[1] > 0) {
			Bitmap bm = Bitmap.createBitmap ((int) width_height[0], (int) width_height[1], Bitmap.Config.ARGB_8888);
			if (MainActivity.mainView.GetCompositeBitmap (bm)) {
				LinearLayout backgroundView = new LinearLayout (SplashActivity.this);
				ImageView painting = new ImageView (this);

				DisplayMetrics dm = new DisplayMetrics ();
				getWindowManager ().getDefaultDisplay ().getMetrics (dm);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams (dm.widthPixels, dm.heightPixels);
				painting.setLayoutParams (lp);
				painting.setScaleType (ImageView.ScaleType.FIT_CENTER);
				painting.setImageBitmap (bm);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				backgroundView.setLayoutParams (params);
				backgroundView.addView (painting);
				setContentView (backgroundView);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
		builder.setTitle (R.string.save_painting_message);
		builder.setItems (getResources().getStringArray (R.array.save_painting_array), new SaveOptionListener (SplashActivity.this, paintingName, uri));
		builder.setNegativeButton (R.string.cancel, new SaveCancelListener (SplashActivity.this, paintingName, uri));
		builder.setCancelable (false);
		builder.show ();

	}

	private Bitmap decodeDownsampledBitmap (Uri uri) {
		// Treats the URI path as a file path, so only URIs whose path names a readable file can
		// decode here.
		File f = new File (uri.getPath ());

		int REQUIRED_SIZE = 1024;

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options ();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile (f.getAbsolutePath (), o);

		int longer_edge = o.outHeight;
		int shorter_edge = o.outWidth;

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options ();

		// Integer division leaves both edges under 2048 decoding at full size; 3000x2000 gives
		// 3000/1024 = 2, so inSampleSize is 2.
		if ((shorter_edge / REQUIRED_SIZE) > 1 || (longer_edge / REQUIRED_SIZE) > 1)
			o2.inSampleSize = Math.max (shorter_edge / REQUIRED_SIZE, longer_edge / REQUIRED_SIZE);

		Bitmap bitmap = BitmapFactory.decodeFile (f.getAbsolutePath (), o2);

		return bitmap;
	}

	/**
	 * Registered in onCreate for the Start_App action and unregistered in onStop and onDestroy.
	 */
	final private BroadcastReceiver startAppReceiver = new StartAppReceiver (this);

	@Override
	protected void onDestroy () {
		try {
			AppUtils.logDebug ("######## SplashActivity onDestroy");
			// Whichever of onStop or onDestroy runs second, or a failed registration, makes this
			// throw IllegalArgumentException, which is caught.
			SplashActivity.this.unregisterReceiver (startAppReceiver);
			AppUtils.logDebug ("######## SplashActivity unregisterReceiver2");
		} catch (IllegalArgumentException ex) {
		}
		super.onDestroy ();
	}

	@Override
	protected void onStop () {
		try {
			AppUtils.logDebug ("######## SplashActivity onStop");
			SplashActivity.this.unregisterReceiver (startAppReceiver);
			AppUtils.logDebug ("######## SplashActivity unregisterReceiver2");
		} catch (IllegalArgumentException ex) {
		}
		super.onStop ();
	}

	/**
	 * Does not start MainActivity itself; it only records the pending name and URI and broadcasts
	 * Finish_App.
	 */
	final void closeAndRestartApp (String paintingName, Uri uri) {
		AppUtils.logDebug ("######## SplashActivity closeAndRestartApp");

		AppUtils.logDebug ("ArtRage is already running. Have to close it, then restart it.");

		File f = new File (paintingName);
		pendingPaintingName = f.getName ();
		pendingUri = uri;

		Intent finishAppIntent = new Intent ();
		finishAppIntent.setAction ("com.elbevia.Finish_App");
		sendBroadcast (finishAppIntent);
	}

	private Bitmap loadBitmapFromMediaStore (Uri uri) {
		Bitmap bitmap = null;

		try {
			// Last decoder: any exception is printed and null is returned.
			bitmap = MediaStore.Images.Media.getBitmap (getContentResolver (), uri);
		} catch (Exception e) {
			e.printStackTrace ();
		}

		return bitmap;
	}

	final void startAppWithPaintingName (String paintingName, Uri uri) {
		AppUtils.logDebug ("######## SplashActivity startAppWithPaintingName");

		// When the name is missing from the internal paintings folder but present in the external
		// one, the internal folder is emptied and the file copied in before launch.
		if (paintingName.compareToIgnoreCase ("") != 0 && !(new File (MainActivity.getPaintingsDir () + "/" + paintingName)).exists () && (new File (MainActivity.getExternalPaintingsDir () + "/" + paintingName)).exists ()) {
			MainActivity.clearDirectory (MainActivity.getPaintingsDir ());
			if (!AppUtils.copyFile (new File (MainActivity.getExternalPaintingsDir () + "/" + paintingName), new File (MainActivity.getPaintingsDir () + "/" + paintingName)))
				MainActivity.showMessage (R.string.could_not_load);
		}

		Intent i = new Intent (SplashActivity.this, MainActivity.class);

		i.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// A URI takes precedence over a painting name; with neither, MainActivity starts with no
		// extra.
		if (uri != null)
			i.putExtra ("IMAGE_TO_LOAD_AS_PAINTING", uri.toString ());
		else if (paintingName.compareToIgnoreCase ("") != 0)
			i.putExtra ("CURRENT_PAINTING_NAME", paintingName);
		else
			AppUtils.logDebug ("No intent data, just start ArtRage normally");

		startActivity (i);
		// Finishing removes this screen from the back stack once MainActivity is launched.
		finish ();
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		AppUtils.logDebug ("######## SplashActivity onCreate");
		super.onCreate (savedInstanceState);
		getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature (Window.FEATURE_NO_TITLE);

		try {
			IntentFilter intentFilter = new IntentFilter ();
			intentFilter.addAction ("com.elbevia.Start_App");
			SplashActivity.this.registerReceiver (startAppReceiver, intentFilter);
			AppUtils.logDebug ("######## SplashActivity registerReceiver");
		} catch (java.lang.Error lerr) {
			AppUtils.logDebug ("couldnt register receiver in onCreate");
		}

		// get the Intent that started this Activity
		Intent in = getIntent ();
		// setFlags replaces the incoming intent's flags with the two URI grant flags.
		in.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		String paintingName = "";
		Uri mediaData = null;
		if (in != null) {
			String action = in.getAction ();
			String type = in.getType ();
			Uri data = in.getData ();
			in.getExtras ();

			if (action != null && type != null) {
				// handle "Open in/with" mode
				if (Intent.ACTION_SEND.equals (action) && type != null && type.startsWith ("image/")) {
					mediaData = (Uri) in.getParcelableExtra (Intent.EXTRA_STREAM);

					if (mediaData != null) {

						// Try to load an image directly from the path URI
						Bitmap bm = decodeScaledBitmap (mediaData);

						if (bm == null) {
							// Second try
							bm = decodeDownsampledBitmap (mediaData);
						}

						if (bm == null) {
							bm = loadBitmapFromMediaStore (mediaData);
						}

						if (bm != null) {
							FileOutputStream out;
							try {
								File destFile = new File (getFilesDir () + "/tmp/tmpSend.png");

								if (!new File (destFile.getParent ()).exists ()) {
									new File (destFile.getParent ()).mkdirs ();
								}

								// Any earlier temp file is deleted so each share replaces the
								// last.
								if (destFile.exists ())
									destFile.delete ();

								out = new FileOutputStream (destFile.getPath ());
								bm.compress (Bitmap.CompressFormat.PNG, 100, out);
								out.close ();
							} catch (IOException e) {
								e.printStackTrace ();
							} catch (Exception e) {
								e.printStackTrace ();
							}
						}
						AppUtils.logDebug ("bitmap");
					}
					else {
						Toast toast = Toast.makeText (this, "\n     " + (String) getText (R.string.could_not_load) + "     \n", Toast.LENGTH_LONG);
						toast.show ();
						finish ();
					}
				}

				// handle "Open in/with" mode
				if (Intent.ACTION_VIEW.equals (action) && data != null) {
					// Only %20 is unescaped to a space; other percent escapes stay in the name.
					paintingName = getIntent ().getData ().getEncodedPath ().replaceAll ("%20", " ");

					// A file inside the app's private data folder is refused: the name is cleared,
					// so the app starts with no painting.
					if (isPrivateAppFile (new File (paintingName))) {
						paintingName = "";
						MainActivity.showMessage (R.string.could_not_load);
					}
					else if (getIntent ().getData () != null && (new File (paintingName)).exists ()) {
						File aFile = new File (paintingName.substring (0, paintingName.lastIndexOf (File.separator)));
						String path = aFile.getAbsolutePath ();
						boolean fileDestInSdCard = true;

						File externalPaintingsFile = new File (MainActivity.getExternalPaintingsDir ());
						String externalPaintingsDir = externalPaintingsFile.getAbsolutePath ();

						// Determine if the sent file is located within ArtRage
						// Paintings directory
						if (path.startsWith ("/sdcard/")) path = path.replaceFirst ("/sdcard/", "");
						if (path.startsWith ("/storage/sdcard0/")) path = path.replaceFirst ("/storage/sdcard0/", "");
						if (path.startsWith ("/storage/emulated/0/")) path = path.replaceFirst ("/storage/emulated/0/", "");
						if (path.startsWith ("/storage/emulated/legacy/")) path = path.replaceFirst ("/storage/emulated/legacy/", "");

						// When a known storage prefix was stripped, the remainder is the folder
						// relative to storage root: "/sdcard/ArtRagePaintings/a.png" has parent
						// "/sdcard/ArtRagePaintings", which leaves "ArtRagePaintings" and skips
						// the copy. With no prefix matched, fileDestInSdCard stays true.
						if (path.compareToIgnoreCase (aFile.getAbsolutePath ()) != 0) {
							if (path.endsWith (File.separator)) path = path.substring (0, path.length () - 1);
							if (path.compareToIgnoreCase ("ArtRagePaintings") == 0) {
								AppUtils.logDebug ("THE FILE IS IN THE <<ArtRagePaintings>> FOLDER");
								fileDestInSdCard = false;
							}
							else
								fileDestInSdCard = true;
						}

						// Copies the file into the external paintings folder unless its folder or
						// its own path is already there.
						if (fileDestInSdCard && (aFile.getAbsolutePath ().compareToIgnoreCase (externalPaintingsDir) != 0)
								&& new File (paintingName).getAbsolutePath ().contains (MainActivity.getExternalPaintingsDir ()) == false) {
							if (!AppUtils.copyFile (new File (paintingName), new File (MainActivity.getExternalPaintingsDir () + "/" + new File (paintingName).getName ()))) {
								MainActivity.showMessage (R.string.could_not_load);
							}
						}

					}
				}
			}

			AppUtils.logDebug ("paintingPath: " + paintingName);

			if (mediaData != null)
				AppUtils.logDebug ("uri: " + mediaData.toString ());

			// A running MainActivity with a main view gets the save-or-restart path; otherwise the
			// app is launched directly.
			if (MainActivity.started && MainActivity.mainView != null) {
				if (MainActivity.mainView.isProjectDirty ())
					showSaveDialog (paintingName, mediaData);
				else
					closeAndRestartApp (paintingName, mediaData);
			}
			else {
				AppUtils.logDebug ("MainActivity is not running - start normally");

				// Only the file name is passed on; startAppWithPaintingName looks it up in the
				// paintings folders.
				if (paintingName.equalsIgnoreCase ("") == false) {
					File f = new File (paintingName);
					paintingName = f.getName ();
				}

				startAppWithPaintingName (paintingName, mediaData);
			}
		}
	}
}
