/*
 * Receives shared images (ACTION_SEND) and opened paintings (ACTION_VIEW), checks and stages them,
 * then launches MainActivity with extras naming what to load. Shared images are checked by
 * extension and location, decoded with up to three fallbacks, and re-saved as a PNG whose file URI
 * replaces the incoming one; outside paintings are copied into the paintings folder. If
 * MainActivity is already started, a dirty painting first goes through a save dialog, then the
 * request is parked in two fields, Finish_App is broadcast, and the Start_App receiver resumes the
 * launch through startAppWithPainting.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends BaseActivity
{
	/**
	 * Request parked by restartRunningApp until a Start_App broadcast arrives; "" and null mean
	 * open nothing.
	 */
	private String pendingPaintingPath = "";
	private Uri pendingImageUri;

	/**
	 * The fields must be set before the broadcast goes out, because the receiver reads them when
	 * the Start_App reply arrives; launching resumes only in startAppReceiver.
	 */
	private void restartRunningApp(String paintingPath, Uri imageUri)
	{
		AppGlobals.logDebug("######## SplashActivity closeAndRestartApp");

		AppGlobals.logDebug("ArtRage is already running. Have to close it, then restart it.");

		pendingPaintingPath = paintingPath;
		pendingImageUri = imageUri;

		Intent nextActivity = new Intent();
		nextActivity.setAction("com.elbevia.Finish_App");
		sendBroadcast(nextActivity);
	}

	/**
	 * Registered in onCreate and unregistered in onStop or onDestroy, so it only acts until this
	 * activity stops.
	 */
	private final BroadcastReceiver startAppReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppGlobals.logDebug("######## SplashActivity BroadcastReceiver onReceive");

			// The cancel path stores "" and null, so on that path the reply broadcast starts the
			// app without a painting.
			startAppWithPainting(pendingPaintingPath, pendingImageUri);
			// The dirty flag is cleared only when a painting or image is being opened; commit
			// writes it synchronously rather than in the background.
			if(pendingPaintingPath.compareTo("")!=0 || pendingImageUri!=null)
			{
				SharedPreferences.Editor prefsEditor = AppGlobals.prefs.edit();
				prefsEditor.putBoolean("CURRENT_PAINTING_DIRTY", false);
				AppGlobals.logDebug("=========3=======CURRENT_PAINTING_DIRTY false");
				prefsEditor.commit();
			}
		}
	};


	// Decode a bitmap from a URI, subsampling as necessary
	private Bitmap decodeScaledFromStream(Uri imageUri)
	{
		ContentResolver cr = getContentResolver();
		// A null result lets onCreate fall through to the file-path and MediaStore decoders.
		if(cr == null)return null;

		InputStream is = null;
		try
		{
			// Read in the dimensions of the image on disk
			is = cr.openInputStream(imageUri);

			BitmapFactory.Options dbo = new BitmapFactory.Options();
			dbo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, dbo);
			// The bounds pass consumes the stream, so a fresh one is opened for the pixel decode.
			is.close();

			// Use the bigger of the two sides to work out the sample size
			int screen_size = 2048;
			int scale = 1;
			// Integer division means subsampling starts only when a side reaches 4096: 4000x3000
			// gives 1 and 1, so it is decoded whole at full size, while 5000x3000 gives 2.
			int si = Math.max(dbo.outWidth / screen_size, dbo.outHeight / screen_size);
			if(si > 1)
			{
				scale = si;
			}

			Bitmap unscaledBitmap;

			// Decode bitmap with inSampleSize set
			is = getContentResolver().openInputStream(imageUri);

			if(scale > 1)
			{
				// If we need to scale, scale first with fast decoding, then fit the result to 2048
				scale--;

				// Lowering the factor by one keeps the decoded image at least 2048 on its larger
				// side, so createScaledBitmap only ever shrinks: for 9000x4000, si is 4 and the
				// factor 3; for 5000x3000 the factor becomes 1 and the full image is decoded
				// first.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				unscaledBitmap = BitmapFactory.decodeStream(is, null, options);

				if(unscaledBitmap!=null)
				{
					int h = unscaledBitmap.getHeight();
					int w = unscaledBitmap.getWidth();
					AppGlobals.logTrace("1th scale operation dimenions - width: " + w + ", height: " + h);

					// Resize so that the bigger side is 2048
					float imageBiggerSize = 2048;
					float bigSize = Math.max(w,h);

					// One factor for both sides keeps the aspect ratio: 5000x3000 gives 0.4096, so
					// 2048x1228 after truncation.
					float w_scale =(imageBiggerSize/bigSize);
					float scaledW = w * w_scale;
					float scaledH = h * w_scale;

					if(scaledW <= 0 || scaledH <= 0)
					{
						return null;
					}

					Bitmap unscaledBitmapCopy = null;
					unscaledBitmapCopy = Bitmap.createScaledBitmap(unscaledBitmap, (int)scaledW, (int)scaledH, true);

					AppGlobals.logDebug("SCALED BITMAP SIZE: "+scaledW+"/"+scaledH);
					// The subsampled bitmap is recycled at once to free its pixels; only the
					// scaled copy is returned.
					unscaledBitmap.recycle();
					unscaledBitmap = unscaledBitmapCopy;
				}
				System.gc();
			}
			else
			{
				// If not, we can just decode the whole image. No scale needed
				unscaledBitmap = BitmapFactory.decodeStream(is);
			}
			is.close();

			// If decodeStream yielded null, this throws NullPointerException, which the catch
			// below turns into a null result.
			AppGlobals.logTrace("bitmap size - width: " + unscaledBitmap.getWidth() + ", " + "height: " + unscaledBitmap.getHeight());

			return unscaledBitmap;
		}
		catch(IOException e)
		{
			AppGlobals.logTrace(e.getMessage());
			return null;
		}
		catch (SecurityException e)
		{ e.printStackTrace(); return null; }
		catch (NullPointerException e)
		{ e.printStackTrace(); return null; }
		catch (OutOfMemoryError e)
		{ e.printStackTrace(); try{if(is != null)is.close();}catch(IOException ex){} System.gc(); return null; }
	}



	// Decode a bitmap from a file path, subsampling as necessary
	private Bitmap decodeScaledFromFile(Uri imageUri)
	{
		Bitmap unscaledBitmap;

		// Treats the URI path as a local file path; when nothing decodes there, the result is null
		// and onCreate tries MediaStore.
		File file = new File(imageUri.getPath());
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		dbo.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file.getAbsolutePath(), dbo);

		int h = dbo.outHeight;
		int w = dbo.outWidth;

		BitmapFactory.Options options = new BitmapFactory.Options();

		// Use the bigger of the two sides to work out the sample size
		int screen_size = 2048;
		// Subsamples only when a side is at least 4096, by the whole quotient: 5000x3000 gives
		// inSampleSize 2. Unlike the stream decoder, the result is not resized to exactly 2048.
		if((w / screen_size) > 1 || (h / screen_size) > 1)
		{
			int si = Math.max(w / screen_size, h / screen_size);
			options.inSampleSize = si;
		}

		unscaledBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return unscaledBitmap;
	}

	// Files in the app's own data folder (other than the paintings folder) are not opened from outside
	private boolean isPrivateAppFile(File file)
	{
		try
		{
			// Canonical paths resolve symbolic links and .. segments, so the prefix checks compare
			// real locations.
			String path = file.getCanonicalPath();
			String paintingsDir = new File(MainActivity.getPaintingsFolder()).getCanonicalPath();
			// Appending the separator stops a sibling folder whose name merely starts with the
			// paintings folder name from matching.
			if(path.startsWith(paintingsDir + File.separator))return false;
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}
		catch(IOException e)
		{
			// A path that cannot be resolved is treated as private, so callers refuse it.
			return true;
		}
	}

	private Bitmap loadFromMediaStore(Uri imageUri)
	{
		try
		{
			// Last of the three decoders onCreate tries; any exception yields null.
			return MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public boolean isSupportedImageUri(Uri imageUri)
	{
		if(imageUri == null)return false;

		String fileName = "";
		// For content URIs the provider's display name is the file name; for other schemes the
		// name comes from the path below.
		if(imageUri.getScheme() != null && imageUri.getScheme().equals("content"))
		{
			Cursor cursor = null;
			try
			{
				cursor = getContentResolver().query(imageUri, null, null, null, null);
				if(cursor != null && cursor.moveToFirst())
				{
					fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
				}
			}
			catch (SecurityException e)
			{ e.printStackTrace(); return false; }
			catch (IllegalArgumentException e)
			{ e.printStackTrace(); return false; }
			finally
			{
				if(cursor!=null)cursor.close();
			}
		}

		// A provider row with a null display name is rejected.
		if(fileName==null)
		{
			return false;
		}

		// An empty name (no row, or a non-content URI) falls back to the text after the last slash
		// of the path.
		if(fileName.compareToIgnoreCase("")==0)
		{
			fileName = imageUri.getPath();
			if(fileName!=null)
			{
				int cut = fileName.lastIndexOf('/');
				if (cut != -1)
				{
					fileName = fileName.substring(cut + 1);
				}
			}
		}

		if(fileName!=null && fileName.compareToIgnoreCase("")==0)
		{
			return false;
		}

		if(fileName!=null)
		{
			// Only the text after the last dot counts, case-insensitively: photo.JPG passes, while
			// pic.png.zip and a name without a dot fail.
			int lastDotPos = fileName.lastIndexOf('.');
			String extension = "";
			if(lastDotPos >= 0)
			{
				extension = fileName.substring(lastDotPos + 1);
			}

			return (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("gif"));
		}

		return false;
	}

	private void showUnsavedDialog(final String paintingPath, final Uri imageUri)
	{
		AppGlobals.logDebug("######## SplashActivity showUnsaved");


		// When the base class reports a positive canvas size and GetCompositeBitmap fills the
		// bitmap, the current painting is shown full screen behind the dialog.
		long w_h[] = GetCurrentCanvasSize();
		long binW = w_h[0];
		long binH = w_h[1];

		if(binW > 0 && binH > 0)
		{
			Bitmap bitmap = Bitmap.createBitmap((int)binW, (int)binH, Bitmap.Config.ARGB_8888);
			if(GetCompositeBitmap(bitmap))
			{
				LinearLayout linearLayout = new LinearLayout(this);
				ImageView imageView = new ImageView(this);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Show the current painting behind the dialog, fitted to the screen
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				imageView.setImageBitmap(bitmap);

				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				linearLayout.addView(imageView);

				setContentView(linearLayout);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_painting_message);

		// Item 0 saves the current painting before continuing, item 1 continues without saving,
		// and any other index returns without launching.
		builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{				
				switch(which)
				{
					case 0:
						MainActivity.mainView.savePaintingWithoutTask(false);
						//COPY CURRENT(PREVIOUS) PAINTING TO NEW PAINTING
						if (!AppGlobals.copyFile(new File(AppGlobals.defaultPaintingsDir + "/" + AppGlobals.getCurrentFileName()), AppGlobals.currentFile))
						{
							showToast(R.string.could_not_load);
						}
						break;
					case 1:
						break;
					default:
						return;
				}

				// Continue only after the user has made a choice
				if(MainActivity.started)
				{
					restartRunningApp(paintingPath, imageUri);
				}
				else
				{
					startAppWithPainting(paintingPath, imageUri);
				}
			}
		});

		// While the app is running, cancelling parks an empty request, so the relaunch opens no
		// painting; otherwise cancel still opens the requested one.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{			
				if(MainActivity.started)
				{
					restartRunningApp("", null);
				}
				else
				{
					startAppWithPainting(paintingPath, imageUri);
				}
			}
		});

		// Not cancelable, so the dialog can only be left through the listeners above.
		builder.setCancelable(false);

		// Showing a dialog for a finishing activity fails with a window error, so it is skipped
		// then.
		if(!isFinishing())
		{
			builder.show();
		}
	}

	private void startAppWithPainting(String paintingPath, Uri imageUri)
	{
		// Only the file name is kept; MainActivity gets the name plus its subfolder, and onCreate
		// may already pass just a name.
		String paintingName = new File(paintingPath).getName();

		AppGlobals.logDebug("######## SplashActivity startAppWithPaintingName");

		//is from external storage
		if(paintingName.compareToIgnoreCase("") != 0 && !new File(AppGlobals.defaultPaintingsDir + "/" + paintingName).exists() && new File(paintingPath).exists())
		{
			// Nothing is copied unless the name is non-empty, the file is not yet in the default
			// folder and the source exists; the default folder is cleared before the copy.
			AppGlobals.clearDirectory(AppGlobals.defaultPaintingsDir);
			// COPY THE PAINTING
			if(!AppGlobals.copyFile(new File(paintingPath), new File(AppGlobals.defaultPaintingsDir + "/" + paintingName)))
			{
				showToast(R.string.could_not_load);
			}
		}

		Intent nextActivity = new Intent(SplashActivity.this, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity in the task and removes activities above it.
		nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// An image URI takes precedence; a painting name is sent only when no image is given.
		if(imageUri != null)
		{
			nextActivity.putExtra("IMAGE_TO_LOAD_AS_PAINTING", imageUri.toString());
		}
		else if(paintingName.compareToIgnoreCase("") == 0)
		{
			// No intent data, just start ArtRage normally
			AppGlobals.logDebug("No intent data, just start ArtRage normally");
		}
		else
		{
			nextActivity.putExtra("CURRENT_PAINTING_NAME", paintingName);
			nextActivity.putExtra("CURRENT_PAINTING_SUBFOLDER", PreviewFile.subfolderOf(new File(paintingPath)));
		}

		startActivity(nextActivity);


		// Finishing removes the splash screen from the back stack, so back from MainActivity does
		// not return here.
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppGlobals.logDebug("######## SplashActivity onCreate");

		super.onCreate(savedInstanceState);

		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String paintingPath = "";

		try
		{
			// Registered before the intent is handled, because this same onCreate can call
			// restartRunningApp and the Start_App reply must be caught.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.elbevia.Start_App");
			registerReceiver(startAppReceiver, filter);

			AppGlobals.logDebug("######## SplashActivity registerReceiver");

		}
		catch(Error e)
		{
			AppGlobals.logDebug("couldnt register receiver in onCreate");
		}

		Intent intent = getIntent();
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		String action = intent.getAction();
		String type = intent.getType();
		Uri imageUri = null;
		Uri data = intent.getData();

		if(action != null && type != null)
		{
			if(Intent.ACTION_SEND.equals(action) && type.startsWith("image/"))
			{
				imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

				// A shared image must have a supported extension and, when it has a path, must not
				// resolve inside the app's private data folder; otherwise the activity ends with a
				// toast.
				if(imageUri != null && isSupportedImageUri(imageUri) && !(imageUri.getPath() != null && isPrivateAppFile(new File(imageUri.getPath()))))
				{
					Bitmap bitmap = decodeScaledFromStream(imageUri);

					// Fallback order: content stream, then the path as a file, then MediaStore;
					// the first non-null bitmap is used.
					if(bitmap == null)bitmap = decodeScaledFromFile(imageUri);

					if(bitmap == null)bitmap = loadFromMediaStore(imageUri);

					if(bitmap != null)
					{
						try
						{
							// The bitmap is re-encoded as PNG into one fixed temp file, replaced
							// on each share, and its file URI is passed on; if writing fails the
							// incoming URI is kept.
							File savedImage = new File(getExternalFilesDir(null) + "/tmp/tmpSend.png");

							File savedImageDir = new File(savedImage.getParent());
							if(!savedImageDir.exists()){savedImageDir.mkdirs();}

							if(savedImage.exists())savedImage.delete();
							FileOutputStream out = null;
							out = new FileOutputStream(savedImage.getPath());
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
							imageUri = Uri.fromFile(savedImage);
						}
						catch (IOException e)
						{ e.printStackTrace(); }
						catch (Exception e)
						{ e.printStackTrace(); }
					}

					AppGlobals.logDebug("bitmap");
				}
				else
				{
					Toast toast = Toast.makeText(this, "\n     " + (String)getText(R.string.could_not_load) + "     \n", Toast.LENGTH_LONG);
					toast.show();
					finish();
					return;
				}
			}

			if(Intent.ACTION_VIEW.equals(action) && data != null)
			{
				// Decode spaces and separators in the path
				paintingPath = data.getEncodedPath().replaceAll("%20", " ").replaceAll("%3A", ":").replaceAll("%2F", "/");
				File paintingFile = new File(paintingPath);
				// If the hand-decoded path does not exist, the fully decoded Uri.getPath form is
				// tried instead.
				if(!paintingFile.exists())
				{
					paintingPath = data.getPath();
					paintingFile = new File(paintingPath);
				}

				// A private file is dropped, but the launch still goes ahead with no painting.
				if(isPrivateAppFile(paintingFile))
				{
					paintingPath = "";
					showToast(R.string.could_not_load);
				}
				else if(paintingFile.exists())
				{
					// Paintings outside the paintings folder are copied in under a free name: if
					// cat.ptg exists, cat_1.ptg, cat_2.ptg and so on are tried, and the copy's
					// path is used.
					if(!paintingFile.getAbsolutePath().contains(MainActivity.getPaintingsFolder()))
					{
						File testFile = new File(MainActivity.getPaintingsFolder() + paintingFile.getName());
						int num = 1;
						while(testFile.exists())
						{
							testFile = new File(MainActivity.getPaintingsFolder() + AppGlobals.stripPtgExtension(paintingFile.getName()) + '_' + num + ".ptg");
							num++;
						}
						if(!AppGlobals.copyFile(paintingFile, testFile))
						{
							showToast(R.string.could_not_load);
						}
						else
						{
							paintingPath = testFile.getAbsolutePath();
						}
					}
				}
			}
		}


		AppGlobals.logDebug("paintingPath: " + paintingPath);

		if(imageUri != null)
		{
			AppGlobals.logDebug("uri: " + imageUri.toString());
		}

		// if the app is currently running, then finish it and reopen it with the passed painting
		// it the app is not running, just open it with the passed painting
		if(MainActivity.started)
		{
			// Only a dirty painting needs the save prompt; otherwise the running app is closed and
			// relaunched straight away.
			if(isProjectDirty())
			{
				showUnsavedDialog(paintingPath, imageUri);
			}
			else
			{
				restartRunningApp(paintingPath, imageUri);
			}
		}
		else
		{
			AppGlobals.logDebug("MainActivity is not running - start normally");
			// Only the painting's file name is passed here, not its full path.
			startAppWithPainting(!paintingPath.equalsIgnoreCase("") ? new File(paintingPath).getName() : "", imageUri);
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			AppGlobals.logDebug("######## SplashActivity onDestroy");
			// onStop and onDestroy both unregister; the later call finds nothing registered and
			// throws IllegalArgumentException, which is ignored.
			unregisterReceiver(startAppReceiver);
			AppGlobals.logDebug("######## SplashActivity unregisterReceiver2");
			
		}
		catch(IllegalArgumentException e){}

		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		try
		{
			AppGlobals.logDebug("######## SplashActivity onStop");
			unregisterReceiver(startAppReceiver);
			AppGlobals.logDebug("######## SplashActivity unregisterReceiver2");

		}
		catch(IllegalArgumentException e){}

		super.onStop();
	}

	/**
	 * This screen has no canvas, gallery or layer UI, so these callbacks do nothing.
	 */
	@Override
	public void updateFullScreenAdapter(PreviewFile retFile)
	{
	}

	@Override
	void updateGalleryAdapter()
	{
	}
	@Override
	void updateGalleryAdapter(int startSplitIndex, boolean isGettingBigPreview)
	{
	}

	@Override
	void updateGalleryAdapter(String artFolder)
	{
	}

	@Override
	public void setCurrentSaveFile(String path)
	{
	}
	@Override
	public String getCurrentSaveFile()
	{
		return "";
	}

	@Override
	public void hideColourPreview()
	{
	}
	@Override
	public void onSamplingToolChanged()
	{
	}

	@Override
	public void doInvalidate()
	{
		AppGlobals.logDebug("NewPaintingActivity: doInvalidate");
	}
	@Override
	public void changeColourUI(int[] colour, boolean changeAlpha)
	{
	}
	@Override
	public void notifyDataSetChangedFromBasic()
	{
	}
	@Override
	public void doReassignBitmap()
	{
	}
	@Override
	public void updateLayerPreview(final long layerIndex)
	{
	}

	@Override
	public void doInvalidateRect(int l, int t, int r, int b)
	{
		AppGlobals.logDebug("NewPaintingActivity: doInvalidateRect");
	}
	@Override
	public void updateLayerVisibility(long layerIndex)
	{
	}
	@Override
	public void updateLayerOpacity(long layerIndex)
	{
	}
	@Override
	public void notifyGettingBigPreviewTasksFinished()
	{
	}
	@Override
	public void redrawLayers()
	{
	}
	@Override
	public void updateSelectedLayer(long nLayer)
	{
	}

	@Override
	public void updateBigPreview(final int layerIdx)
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
	public void showBusy(long isBusyVal)
	{
	}
	@Override
	public void showWarningIcon(long warningIconMask)
	{
	}
	@Override
	public void showProgress(long maxProgress, long progress, String progressDescription)
	{
	}
	@Override
	public void showColourSampler(long cursorPosXAsLongInBinaryForm, long cursorPosYAsLongInBinaryForm, long doCrop, long showWaitCursor, long isSamplingTool)
	{
	}
	@Override
	public Bitmap getBitmapForSize(long promptWithResolution, long doShowToast, long cropWidthRequest, boolean isTemporaryLayer, boolean isClippingMaskCalc)
	{
		AppGlobals.logDebug("getBitmapForSize should not happen in Splash");
		// A 1x1 bitmap keeps callers from receiving null.
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);//good enough
	}
	@Override
	public Bitmap getBitmapForByteArray(byte[] rawRGBA, boolean bFullScreen)
	{
		AppGlobals.logDebug("getBitmapForByteArray should not happen in Splash");
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);//good enough
	}

	@Override
	void afterRenameFile(int panelIndex, File retFile)
	{
	}
	/**
	 * Text toasts are dropped on this screen; only resource-id toasts are shown.
	 */
	@Override
	void showToast(final String text)
	{
	}
	@Override
	void showToast(final int resourceId)
	{
		// Posted to the UI thread so callers on other threads can show the toast.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SplashActivity.this, resourceId, Toast.LENGTH_LONG).show();
			}
		});
	}
}
