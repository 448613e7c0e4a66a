/*
 * Serves as the abstract base for the app's screens: it declares the bridge to the native painting
 * library and does the gallery's file work on the shared AppGlobals.paintings list, which every
 * method addresses by position. Preview PNGs are cached under MainActivity.getPreviewsFolder and
 * read back by getPreviewPngBmp only when newer than the painting. When no usable cache exists
 * they are rendered through GetPaintingDimensions and GetPTGBitmapForBitmap. Copy, rename, delete
 * and share start from dialogs on the UI thread, while copying, script export, big previews and
 * rotation run in AsyncTask subclasses that report back through abstract hooks such as
 * updateGalleryAdapter, showBusy and showToast. BigPreviewTask batches share the
 * numberOfGetBigPreviewTasks counter and the cancelGetBigPreviewTasks flag, and RotateTask owns
 * progressDialog and currentTask while it runs.
 */
package com.elbevia.artrage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import androidx.core.content.FileProvider;
import android.text.InputFilter;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses supply the UI hooks declared abstract below; the tasks and dialogs here call them, so
 * each concrete screen must implement them even where it does nothing with them.
 */
abstract class BaseActivity extends Activity {

	/**
	 * Values for currentTask; updateProgress rescales progress only while it equals ROTATE_TASK.
	 */
	static final int NO_TASK = -1;
	static final int ROTATE_TASK = 3;
	/**
	 * Holds the last bitmap returned by getGrainBitmapForSize; each call with a positive size
	 * replaces it.
	 */
	public Bitmap grainBitmap;
	/**
	 * Created by RotateTask.onPreExecute; updateProgress and updateProgressSmoothly do nothing
	 * while it is null.
	 */
	ProgressDialog progressDialog;
	int progCount = 0;
	/**
	 * Set to ROTATE_TASK when a rotation starts and back to NO_TASK in RotateTask.onRotated.
	 */
	int currentTask = NO_TASK;
	boolean currentlyRotatingPainting = false;
	/**
	 * Counts unfinished tasks of the current getBigPreviews batch, with -1 meaning no batch has
	 * started. Each batch task decrements it in onPostExecute, and the one that brings it to 0
	 * calls notifyGettingBigPreviewTasksFinished: a batch of 3 goes 3, 2, 1, 0.
	 */
	int numberOfGetBigPreviewTasks = -1;
	/**
	 * When true, batch tasks that have not started yet skip their work, and any BigPreviewTask
	 * finishing afterwards skips the gallery refresh; the counter still runs down.
	 */
	boolean cancelGetBigPreviewTasks = false;

	/**
	 * SaveCopyTask appends the source entry's list index to refreshPositions and stores the whole
	 * list in returnIntent under REFRESH with RESULT_OK, so the list grows with each copy made
	 * during this activity's lifetime.
	 */
	Intent returnIntent = new Intent();
	ArrayList<Integer> refreshPositions = new ArrayList<Integer>();

	/**
	 * Returns the painting's size as [width, height]; callers treat the pair as usable only when
	 * both values are above 0 and at most PreviewFile.MAX_DIMENSION.
	 */
	native long[] GetPaintingDimensions(String paintingFile);

	/**
	 * Renders the painting into the given bitmap, and callers read -1 in either returned slot as
	 * failure. They pass -1, -1 with a painting-sized bitmap, and GalleryActivity.PREVIEW_SIZE
	 * twice with a scaled thumbnail.
	 */
	native long[] GetPTGBitmapForBitmap(Bitmap pngBitmap, String paintingFile,
			long iWidth, long iHeight);

	native boolean GetCompositeBitmap(Bitmap previewPngBitmap);

	native boolean UpdateToolPreviewImage();

	static {
		try {
			new Date();
			Calendar.getInstance().set(2114, 8, 11, 23, 59);
			// Runs once, when the class is initialised. If loading fails the error is only logged,
			// and any later call to a native method here throws UnsatisfiedLinkError.
			System.loadLibrary("artrage");
			AppGlobals.logMessage("Native library ARTRAGE loaded");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("ArtRage",
					"Native code library ARTRAGE failed to load: " + ule);
		}
	}

	/**
	 * The no-argument form runs after a deletion or a successful copy. The position form runs with
	 * includePreview false after a deletion, and with true after a small preview is written or a
	 * rotation ends.
	 */
	abstract void updateGalleryAdapter();

	abstract void updateGalleryAdapter(String result);

	abstract void updateGalleryAdapter(int position, boolean includePreview);

	abstract void showToast(String text);

	abstract void showToast(int resourceId);

	/**
	 * Reports the system-wide low-memory flag from ActivityManager, not how much memory this
	 * process uses.
	 */
	public static boolean isAppInLowMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.lowMemory;
	}

	/**
	 * Checks every character with Character.isDigit, so an empty string returns true and a digit
	 * run too long for an int also passes.
	 */
	public static boolean isNumeric(String text) {
		for (char c : text.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Renders the full-size preview PNG for one list position off the UI thread; the single
	 * Integer parameter is that position. The fields carry the outcome from doInBackground to
	 * onPostExecute, which refreshes the gallery and, for batch tasks, updates the shared counter.
	 */
	public class BigPreviewTask extends AsyncTask<Integer, Integer, Void> {

		/**
		 * Painting-sized ARGB_8888 target for the native render; writePreviewPng writes it to disk
		 * and the task keeps its reference.
		 */
		Bitmap shadowBitmap;
		/**
		 * Absolute path captured before rendering, used afterwards to find the painting again if
		 * the list has shifted.
		 */
		String path = "";
		int position = -1;
		/**
		 * Becomes true only when a preview exists or was made and the position is still in range;
		 * onPostExecute logs tasks where it stayed false.
		 */
		boolean assigned = false;
		/**
		 * Set by getBigPreviews to mark a batch task, which honours cancelGetBigPreviewTasks
		 * before starting and takes part in the numberOfGetBigPreviewTasks count.
		 */
		boolean onlyIfNotCancelled = false;

		@Override
		protected Void doInBackground(Integer... params) {

			// A cancelled batch task returns before touching the list, but AsyncTask still calls
			// onPostExecute, so the counter is decremented for it too.
			if (onlyIfNotCancelled && cancelGetBigPreviewTasks) {
				return null;
			}
			if (AppGlobals.paintings != null) {

				boolean bigPreviewBitmapCreated = false;
				position = params[0];

				// An out-of-range position ends the work with path still empty; onPostExecute
				// repeats its own range checks before using position.
				if (position < 0
						|| position >= AppGlobals.paintings.size()) {
					return null;
				}

				// Nothing is rendered while FullScreenViewActivity.loadingImage is set, and the
				// entry is then left unchanged rather than marked unusable.
				if (!FullScreenViewActivity.loadingImage && position >= 0
						&& position < AppGlobals.paintings.size()
						&& AppGlobals.paintings.size() > 0) {
					path = (AppGlobals.paintings.get(position)).getFile()
							.getAbsolutePath();
					File file = (AppGlobals.paintings.get(position)).getFile();
					long[] paintingDimensions = { -1, -1 };

					if (file.exists() && file.canRead()) {
						// The decoded bitmap only serves as an existence test. getPreviewPngBmp
						// returns null when no cached big preview is newer than the painting,
						// deleting an older one, and only then is the painting rendered.
						if (getPreviewPngBmp((AppGlobals.paintings.get(position)).getFile(), false) == null) {
							paintingDimensions = GetPaintingDimensions(file
									.getAbsolutePath());
							// Both sides must be positive and no larger than PreviewFile.MAX_DIMENSION, or no bitmap is
							// allocated and the file is marked not suitable.
							if (paintingDimensions[0] <= PreviewFile.MAX_DIMENSION
									&& paintingDimensions[1] <= PreviewFile.MAX_DIMENSION
									&& paintingDimensions[0] > 0
									&& paintingDimensions[1] > 0) {
								// Allocation is retried once after an OutOfMemoryError. An
								// IllegalArgumentException leaves shadowBitmap null, so neither a
								// render nor a write follows.
								try {
									shadowBitmap = Bitmap.createBitmap(
											(int) paintingDimensions[0],
											(int) paintingDimensions[1],
											Bitmap.Config.ARGB_8888);
								} catch (OutOfMemoryError e) {
									AppGlobals.logDebug("OutOfMemoryError - shadowBitmap");
									if (shadowBitmap != null) {
										shadowBitmap.recycle();
										shadowBitmap = null;
									}

									shadowBitmap = Bitmap.createBitmap(
											(int) paintingDimensions[0],
											(int) paintingDimensions[1],
											Bitmap.Config.ARGB_8888);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								}

								if (shadowBitmap != null) {
									// The render result replaces the dimensions; -1 in either slot
									// means the native render failed, and the preview is not
									// written.
									paintingDimensions = GetPTGBitmapForBitmap(
											shadowBitmap, file.getAbsolutePath(),
											-1, -1);
									if (paintingDimensions[0] != -1
											&& paintingDimensions[1] != -1) {
										bigPreviewBitmapCreated = true;
										writePreviewPng(shadowBitmap,
												position);
									}
								}
							}
						} else {
							bigPreviewBitmapCreated = true;
						}
					}
					System.gc();

					// The list can change while rendering, so the entry at position is checked
					// against path. If another entry now has that path, position moves to it: a
					// painting at 5 whose predecessor was deleted is found at 4. If none matches,
					// position is left as it was.
					if (position < AppGlobals.paintings.size()) {
						if ((AppGlobals.paintings.get(position)).getFile().getAbsolutePath()
								.compareTo(path) != 0) {
							for (int i = 0; i < AppGlobals.paintings.size(); i++) {
								if ((AppGlobals.paintings.get(i)).getFile().getAbsolutePath()
										.compareTo(path) == 0) {
									AppGlobals.logDebug("New Position for Big Preview. Old: "
											+ position + " / New: " + i + "   ["
											+ path + "]");
									position = i;
									break;
								}
							}
						}
					}

					// Without a preview, the entry at the possibly moved position is marked
					// unusable.
					if (!bigPreviewBitmapCreated) {
						AppGlobals.logDebug("FILE NOT SUITABLE: " + file.getName());
						if (position >= 0 && position < AppGlobals.paintings.size()
								&& AppGlobals.paintings.size() > 0) {
							(AppGlobals.paintings.get(position)).setUsable(false);
						}
					} else if (position >= 0 && position < AppGlobals.paintings.size()
							&& AppGlobals.paintings.size() > 0) {

						String folderName = (AppGlobals.paintings.get(position)).getSubfolder();
						String name = (new File(path)).getName();
						String nameWithoutExtension = name.substring(0,
								name.length() - 4);
						String destination = MainActivity.getPreviewsFolder(false)
								+ folderName + File.separator
								+ nameWithoutExtension + ".png";
						// Only this branch sets assigned, which onPostExecute checks for its
						// warning log.
						assigned = true;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Only tasks started by getBigPreviews decrement the count. Single tasks from
			// getBigPreview never set it.
			if (onlyIfNotCancelled) {
				numberOfGetBigPreviewTasks--;
			}
			// Once cancellation is requested the refresh is skipped. Otherwise the gallery is
			// notified, and updateBigPreview runs only if the entry at position still has the path
			// that was rendered.
			if (AppGlobals.paintings != null && !cancelGetBigPreviewTasks) {
				notifyDataSetChangedFromBasic();

				if (!FullScreenViewActivity.loadingImage && position >= 0
						&& position < AppGlobals.paintings.size() && AppGlobals.paintings.size() > 0) {
					if (path != ""	&& position != -1) {
						if ((AppGlobals.paintings.get(position)).getFile().getAbsolutePath()
								.compareTo(path) == 0) {
							updateBigPreview(position);
						}
					} else {
						AppGlobals.logDebug("couldnt update list for: " + path + " ["
								+ position + "]");
					}
				}
				if (!assigned) {
					AppGlobals.logDebug("This big preview was not assigned correctly: "
							+ position + " (" + path + ")");

				}
			}

			// Only batch tasks fire the finished notification, and only the one that brings the
			// counter to exactly 0, counting tasks that returned early as well.
			if (onlyIfNotCancelled && numberOfGetBigPreviewTasks == 0) {

				notifyGettingBigPreviewTasksFinished();
			}
		}
	}

	/**
	 * Starts a single task without onlyIfNotCancelled, so it renders even after cancellation and
	 * leaves the counter untouched.
	 */
	void getBigPreview(int position, File pngFile) {
		new BigPreviewTask().execute(position);
	}

	/**
	 * The counter is set to the batch size before any task starts, so completions count down from
	 * the full total. An empty array sets it to 0 and starts nothing, so the finished notification
	 * never fires, and a new batch started while one runs overwrites the count. AsyncTask.execute
	 * queues tasks on a serial executor on current Android versions, so the renders run one after
	 * another.
	 */
	void getBigPreviews(int[] positions) {
		numberOfGetBigPreviewTasks = positions.length;
		for (int i = 0; i < positions.length; i++) {
			BigPreviewTask task = new BigPreviewTask();
			task.onlyIfNotCancelled = true;
			task.execute(positions[i]);
		}
	}

	public abstract void changeColourUI(int[] colour, boolean fromAlpha);

	public abstract void showColourSampler(long rgb24, long hdrIndexLow,
			long hdrIndexHigh, long hdrFractionLow, long hdrFractionHigh);

	public abstract void hideColourPreview();

	abstract public void showGeneralWarning();

	abstract public void showMemoryWarning();

	/**
	 * Tasks here call showBusy(0) when they start and showBusy(2) when they end.
	 */
	abstract public void showBusy(long opAndLines);

	abstract public void showProgress(long percent, long estTimeLeft,
			String phaseName);

	/**
	 * Updates the progress dialog's progress. While a painting is rotated,
	 * the progress is scaled according to the current task phase.
	 * 
	 * @param newProgress
	 *            The new progress of the progress dialog
	 */
	void updateProgress(final long value, final long newProgress,
			final String taskName) {

		if (progressDialog != null) {
			long progress = newProgress;
			// During a rotation the phase name maps each native phase's 0 to 100 onto part of one
			// bar. Loading or waiting at 100 gives 100 / 3.8 = 26, while saving at 0 gives 30 and
			// at 100 gives 30 + 55.5 = 85 after truncation. Other phase names pass through
			// unchanged.
			if (currentTask == ROTATE_TASK) {
				if (taskName.contains("Loading File")
						|| taskName.contains("Please Wait")) {
					progress = (long) (newProgress / 3.8);
				} else if (taskName.contains("Saving File")) {
					progress = (int) (30 + newProgress / 1.8);
				}
			}
			// Values below the bar's current progress are dropped inside updateProgressSmoothly,
			// so the bar never moves backwards.
			updateProgressSmoothly((int) progress);
		}
	}

	public abstract void onSamplingToolChanged();

	public abstract void redrawLayers();

	/**
	 * Posts to the UI thread and, when the new value is higher, animates the dialog's progress
	 * property linearly over 200 ms. If building or starting the animator throws an Error or an
	 * AndroidRuntimeException, the value is set directly instead.
	 */
	void updateProgressSmoothly(final int newProgress) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (progressDialog != null
						&& progressDialog.getProgress() < newProgress) {
					try {
						ObjectAnimator progressAnimator = ObjectAnimator
								.ofInt(progressDialog, "progress", newProgress);
						progressAnimator.setDuration(200);
						progressAnimator.setInterpolator(new LinearInterpolator());
						progressAnimator.start();
					} catch (Error e) {
						progressDialog.setProgress(newProgress);
					} catch (AndroidRuntimeException e) {
						progressDialog.setProgress(newProgress);
					}
				}
			}
		});
	}

	public abstract void updateSelectedLayer(long index);

	abstract public Bitmap getBitmapForByteArray(byte[] bytes,
			boolean flippedColours);

	abstract public void doInvalidate();

	abstract public void doInvalidateRect(int left, int top, int right,
			int bottom);

	abstract public void updateLayerPreview(long index);

	abstract public void updateLayerOpacity(long index);

	abstract public void updateLayerVisibility(long index);

	abstract public Bitmap getBitmapForSize(long layerCount, long layerSize,
			long height, boolean bIs16bit, boolean bIsFullColor);

	/**
	 * Allocates a new ARGB_8888 bitmap of the given size, keeps it in grainBitmap and returns it.
	 * A size of 0 or below on either side returns null and keeps the previous bitmap.
	 */
	public Bitmap getGrainBitmapForSize(long width, long height) {
		if (width > 0 && height > 0) {
			grainBitmap = Bitmap.createBitmap((int) width, (int) height,
					Bitmap.Config.ARGB_8888);
			return grainBitmap;
		}
		return null;
	}

	abstract public void doReassignBitmap();

	abstract public void notifyDataSetChangedFromBasic();

	abstract public void notifyGettingBigPreviewTasksFinished();

	abstract public void updateBigPreview(int position);

	abstract public void setCurrentSaveFile(String file);

	abstract public String getCurrentSaveFile();

	abstract public void showWarningIcon(long missingMaterials);

	abstract void afterRenameFile(int position, File newFile);

	/** The full-screen viewer overrides this to show the given painting; the other screens ignore it. */
	public void updateFullScreenAdapter(PreviewFile painting) {
	}


	/**
	 * Creates any missing parent folders, then an empty file. An existing file is left as it is
	 * because createNewFile does nothing then, and an IOException is only printed.
	 */
	public void createFile(String file) {

		File f = new File(file);
		String dir = f.getParent();
		if (dir != null && dir != "") {
			File d = new File(dir);
			if (!(d.exists())) {
				d.mkdirs();
			}
		}

		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A path that is an existing directory is kept. Any other path is taken as a file path and
	 * only its parent is created, so a not yet existing "/a/b/c" yields the folder "/a/b" but not
	 * c.
	 */
	public void createFolder(String file) {

		File dir = new File(file);
		if(!dir.isDirectory()) {
			dir = new File((new File(file)).getParent());
		}
		if (!(dir.exists())) {
			dir.mkdirs();
		}
	}

	/**
	 * Asks the user to confirm and then deletes the painting at the given
	 * position.
	 * 
	 * @param position
	 *            The position of the painting in the painting list
	 */
	void deletePainting(final int position) {

		// Reads the painting name for the message at once. The file is deleted only when OK is
		// pressed, and the list entry is removed only if the delete succeeded.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.delete_message)
				+ "\n\n" + (AppGlobals.paintings.get(position)).getBaseName());
		builder.setTitle(R.string.delete_title);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = (AppGlobals.paintings.get(position)).getFile();
						if (file.exists() && file.delete()) {
							// The entry is removed before the adapter calls, so the position
							// update and the full refresh both see the shortened list.
							AppGlobals.paintings.remove(position);
							updateGalleryAdapter(position, false);
							updateGalleryAdapter();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		// The dialog is not shown while the activity is finishing, since it could not attach to a
		// window that is going away.
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Logs a failure both when the file is missing and when delete returns false; nothing is
	 * thrown.
	 */
	public void deleteThisFile(String file) {

		File f = new File(file);
		boolean success = false;
		if (f.exists()) {
			success = f.delete();
		}
		if (!success) {
			AppGlobals.logDebug("could not delete file: " + file);
		}
	}

	/**
	 * Paths not containing the external storage root are treated as bundled assets. Resources_NDK
	 * paths get .mp3 added, the files-dir prefix and one leading slash are removed, and the asset
	 * is opened and closed as a probe: getFilesDir() + "/Resources_NDK/x" is looked up as asset
	 * "Resources_NDK/x.mp3". An empty path throws StringIndexOutOfBoundsException at the slash
	 * check.
	 */
	public boolean doesFileExist(String file) {

		if (!file.contains(Environment.getExternalStorageDirectory().toString())) {
			
			if (file.contains("Resources_NDK") && !file.endsWith(".mp3")){
				file += ".mp3";
			}
			
			if (file.contains(getFilesDir().toString())) {
				file = file.replace(getFilesDir().toString(), "");
			}
			
			if (file.substring(0, 1).equals("/")) {
				file = file.substring(1, file.length());
			}
			
			try {
				getAssets().open(file).close();
				return true;
			} catch (IOException e) {
				return false;
			}

		}
		// Paths on external storage are checked directly on the file system.
		File f = new File(file);
		return f.exists();	
	}
	
	/**
	 * Any folder outside external storage is reported as existing without a check; only external
	 * paths are looked up.
	 */
	public boolean doesFolderExist(String folder){
		
		if (!folder.contains(Environment.getExternalStorageDirectory().toString())) {
			return true;
		}
		File f = new File(folder);
		return f.exists();	
	}
	
	/**
	 * Returns "path;path;base;extension". Backslashes become slashes, base is the text before the
	 * name's first dot, and extension is the text after its last dot. For example C:\x\a.b.ptg
	 * gives "C:/x/a.b.ptg;C:/x/a.b.ptg;a;ptg", and a name without a dot gives the whole name for
	 * both base and extension.
	 */
	public String getComponentsFromPath(String path) {
		
		String result = "";
		path = path.replace("\\", "/");
		File f = new File(path);
		result += f.getPath() + ";";
		result += f.getPath() + ";";
		String[] splitName = f.getName().split("\\.");
		result += splitName[0] + ";";
		result += splitName[splitName.length-1];
		
		return result;
	}

	/**
	 * Lists the files or the folders of a directory, either from the assets
	 * or from external storage.
	 * 
	 * @return The names, each followed by ";"
	 */
	public String getDirectoryContents(String path, boolean files) {

		// Asset paths are normalised the same way as in doesFileExist, and one trailing slash is
		// also dropped. An asset name with a dot counts as a file and one without as a folder.
		ArrayList<String> entries = new ArrayList<String>();
		if (!path.contains(Environment.getExternalStorageDirectory().toString())) {

			if (path.contains(getFilesDir().toString())) {
				path = path.replace(getFilesDir().toString(), "");
			}

			if (path.substring(0, 1).equals("/")) {
				path = path.substring(1, path.length());
			}

			String assetPath = path.substring(path.length() - 1, path.length()).equals("/")
					? path.substring(0, path.length() - 1) : path;
			try {
				String[] names = getResources().getAssets().list(assetPath);
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					if (name.contains(".") && files) {
						entries.add(name);
					} else if (!name.contains(".") && !files) {
						entries.add(name);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// A missing external folder is created, one level only by mkdir, and reported empty.
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
			} else {
				File[] dirFiles = dir.listFiles();
				for (int i = 0; i < dirFiles.length; i++) {
					File f = dirFiles[i];
					if (f.isFile() && files) {
						entries.add(dirFiles[i].getName());
					} else if (f.isDirectory() && !files) {
						entries.add(dirFiles[i].getName());
					}
				}
			}
		}

		// Each name is followed by a semicolon, so two entries give "a.png;b.png;" and none gives
		// an empty string.
		String result = "";
		for (int i = 0; i < entries.size(); i++) {
			result = result + entries.get(i) + ";";
		}
		return result;
	}

	/**
	 * Returns the length in bytes, or -1 when nothing exists at the path.
	 */
	public long getFileSize(String file) {
		
		File f = new File(file);
		if(f.exists()) {
			return f.length();
		}
		return -1;
	}

	/**
	 * Moves by copying in 1 KB chunks and then deleting the source, which also works where a
	 * rename cannot cross file systems. The result is true once the copy completes, whether or not
	 * the delete succeeds. A missing source gives false without touching the destination.
	 */
	public boolean moveFile(String sourceFilePath, String destinationFilePath) {

		File sourceFile = new File(sourceFilePath);
		File destinationFile;

		if (sourceFile.exists()) {
			InputStream in;
			try {
				AppGlobals.logDebug("===========SOURCE FILE SIZE: " + sourceFile.length() + " (" + sourceFilePath + ")");

				destinationFile = new File(destinationFilePath);
				in = new FileInputStream(sourceFile);
				OutputStream out = new FileOutputStream(destinationFile);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				// Both paths are announced to the media scanner, so the old location disappears
				// and the new one appears.
				notifyMedia(sourceFile.getPath());
				notifyMedia(destinationFile.getPath());
				
				in.close();
				out.close();
				sourceFile.delete();
				System.gc();
				AppGlobals.logDebug("===========DESTINATION FILE SIZE: " + destinationFile.length() + " (" + destinationFilePath + ")");

			} catch (FileNotFoundException e) {
				AppGlobals.logDebug("Cant move file: " + e.getMessage());
				return false;
			} catch (IOException e) {
				AppGlobals.logDebug("Cant move file: " + e.getMessage());
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Finds the painting's subfolder by scanning the list for an equal File, and the last match
	 * wins. A file not in the list gets an empty folder name.
	 */
	protected Bitmap getPreviewPngBmp(File file, boolean small) {
		String folderName = "";
		for (PreviewFile s : AppGlobals.paintings) {
			if (s.getFile().compareTo(file) == 0) {
				folderName = s.getSubfolder();
			}
		}

		// Path is MainActivity.getPreviewsFolder(small)/folder/name[_preview].png. For example, a small preview of
		// "Cat.ptg" is ".../folder/Cat_preview.png".
		String fileName = MainActivity.getPreviewsFolder(small) + File.separator + folderName
				+ File.separator
				+ file.getName().substring(0, file.getName().length() - 4)
				+ (small ? "_preview" : "") + ".png";
		File previewFile = new File(fileName);

		if (!file.exists()) {
			// A painting missing from its own path still counts if a file of the same name exists
			// under AppGlobals.defaultPaintingsDir.
			if (!(new File(AppGlobals.defaultPaintingsDir + "/" + file.getName())).exists()) {
				return null;
			}
		}

		// A cached preview is used only when it is strictly newer than the painting. After an
		// OutOfMemoryError, decoding is retried once following System.gc, and a second failure
		// returns null.
		if (previewFile.exists()
				&& previewFile.lastModified() > file.lastModified()) {

			Bitmap bmp = null;
			try {

				bmp = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				try {
					bmp = BitmapFactory.decodeFile(previewFile
							.getAbsolutePath());
				} catch (OutOfMemoryError e2) {
					e2.printStackTrace();
					bmp = null;
				}
			}

			if (bmp == null) {
				AppGlobals.logWarning("getPreviewPngBmp(bmp==null");
			}
			return bmp;
		} else if (previewFile.exists()
				&& previewFile.lastModified() < file.lastModified()) {

			// preview file outdated
			previewFile.delete();
			// Deleting the stale PNG makes the next caller render a fresh one. Equal timestamps
			// skip this branch, so they return null below and keep the file.
			return null;
		} else {
			// preview file does not exist
			return null;
		}
	}

	/**
	 * Loads or creates the small preview of a painting file.
	 * 
	 * @param path
	 *            The path of the painting file
	 * @return The painting entry with its dimensions
	 */
	PreviewFile loadPaintingPreview(String path) {
		// Reuses a cached small preview when one is newer than the painting, asking the native
		// side only for the dimensions. Otherwise it renders a thumbnail scaled so its longer side
		// equals GalleryActivity.PREVIEW_SIZE and caches it with writePreviewPngBmp. The returned
		// entry records the dimensions and whether a preview exists.
		AppGlobals.logDebug("=========================== loadPaintingPreview: " + path);
		File file = new File(path);
		long[] paintingDimensions = { -1, -1 };
		Bitmap previewBmp;
		boolean previewCreated;

		// Missing, unreadable, non-regular or empty files skip all native calls and come back with
		// dimensions -1, -1 and no preview.
		if (file.exists() && file.canRead() && file.isFile() && file.length() > 0) {
			previewBmp = getPreviewPngBmp(file, true);
			if (previewBmp != null) {
				paintingDimensions = GetPaintingDimensions(file.getAbsolutePath());
				previewCreated = true;
			} else {
				paintingDimensions = GetPaintingDimensions(file.getPath());
				if (paintingDimensions[0] <= PreviewFile.MAX_DIMENSION && paintingDimensions[1] <= PreviewFile.MAX_DIMENSION
						&& paintingDimensions[0] > 0 && paintingDimensions[1] > 0) {
					float scale;
					// A 2000 × 1000 painting gets the scale PREVIEW_SIZE / 2000, so its width
					// becomes PREVIEW_SIZE and its height half of that, truncated to an int.
					if (paintingDimensions[0] > paintingDimensions[1]) {
						scale = (float) GalleryActivity.PREVIEW_SIZE / paintingDimensions[0];
					} else {
						scale = (float) GalleryActivity.PREVIEW_SIZE / paintingDimensions[1];
					}
					int width = (int) (paintingDimensions[0] * scale);
					int height = (int) (paintingDimensions[1] * scale);

					// Extreme ratios can truncate a side to 0: a 4000 × 1 painting gets a height
					// below 1, which becomes 0, so no render is tried.
					if (width > 0 && height > 0) {
						previewBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						long[] result = GetPTGBitmapForBitmap(previewBmp, file.getPath(),
								GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE);
						if (result[0] != -1 && result[1] != -1) {
							writePreviewPngBmp(previewBmp, file, true);
							previewCreated = true;
						} else {
							previewCreated = false;
						}
					} else {
						previewCreated = false;
					}

					// A gray PREVIEW_SIZE square replaces a missing or zero-sized thumbnail, while
					// previewCreated stays as set above.
					if (previewBmp == null || width < 1 || height < 1) {
						previewBmp = Bitmap.createBitmap(GalleryActivity.PREVIEW_SIZE,
								GalleryActivity.PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
						previewBmp.eraseColor(Color.GRAY);
					}
				} else {
					previewCreated = false;
				}
			}
		} else {
			previewBmp = null;
			previewCreated = false;
		}

		if (!previewCreated || previewBmp == null || previewBmp.getWidth() <= 0
				|| previewBmp.getHeight() <= 0) {
			Bitmap.createBitmap(GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE,
					Bitmap.Config.ARGB_8888).eraseColor(Color.LTGRAY);
		}

		// The dimensions are returned even without a preview. previewCreated goes into the same
		// constructor slot that SaveCopyTask fills from isUsable().
		int[] dimensions = { (int) paintingDimensions[0], (int) paintingDimensions[1] };
		return new PreviewFile(file, dimensions, previewCreated);
	}

	/**
	 * Builds the same path pattern as getPreviewPngBmp, creates the folder and writes the bitmap
	 * as PNG. The stream is opened before the bitmap is checked, so a null or recycled bitmap
	 * leaves an empty file. Only big previews are announced to the media scanner, and all
	 * exceptions are printed and swallowed.
	 */
	protected void writePreviewPngBmp(Bitmap previewPngBitmap, File file, boolean small) {
		try {
			// The folder comes from PreviewFile.subfolderOf(file), not from the list entry as in getPreviewPngBmp.
			String folderName = PreviewFile.subfolderOf(file);
			String fileName = MainActivity.getPreviewsFolder(small) + File.separator
					+ folderName + File.separator
					+ file.getName().substring(0, file.getName().length() - 4)
					+ (small ? "_preview" : "") + ".png";
			if (!(new File(new File(fileName).getParent())).exists()) {
				(new File(new File(fileName).getParent())).mkdirs();
			}

			FileOutputStream out = new FileOutputStream(fileName);
			if (previewPngBitmap != null && !previewPngBitmap.isRecycled()) {
				// PNG is lossless, so Bitmap.compress ignores the quality value 90.
				previewPngBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			}
			if (!small){
				notifyMedia(fileName);
			}

			out.close();
		} catch (IOException e) {
			AppGlobals.logDebug("Could not write preview PNG: IO Exception");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Names the full-size PNG after the list entry's base name and subfolder under
	 * getPreviewsFolder(false), creating the folders first. An out-of-range position or a write
	 * error is caught and printed.
	 */
	public void writePreviewPng(Bitmap bmp, int position) {
		try {
			String fileName = AppGlobals.paintings.get(position).getBaseName();
			String folder = AppGlobals.paintings.get(position).getSubfolder();
			String imageFileLoc = MainActivity.getPreviewsFolder(false) + folder + File.separator + fileName + ".png";

			new File(new File(imageFileLoc).getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(imageFileLoc);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			notifyMedia(imageFileLoc);

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Writes the small preview PNG for the painting at the given position
	 * and refreshes its gallery entry.
	 * 
	 * @param bmp
	 *            The bitmap containing the preview image
	 * @param position
	 *            The position of the painting in the painting list
	 * 
	 */
	public void writeSmallPreviewPng(Bitmap bmp, int position) {
		// Works like writePreviewPng but under getPreviewsFolder(true) with a _preview suffix, and
		// then refreshes the gallery row including its preview image.
		try {
			String fileName = (AppGlobals.paintings.get(position)).getBaseName();
			String folder = (AppGlobals.paintings.get(position)).getSubfolder();
			String imageFileLoc = MainActivity.getPreviewsFolder(true) + folder + File.separator + fileName + "_preview.png";

			new File(new File(imageFileLoc).getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(imageFileLoc);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			notifyMedia(imageFileLoc);
			updateGalleryAdapter(position, true);

			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Returns true only when the paintings folder exists and the list is non-empty. A missing
	 * folder is created and the list is cleared, so the call also repairs that state and returns
	 * false.
	 */
	public boolean hasFiles() {

		File artRageDir = new File(AppGlobals.paintingsDir);
		boolean files = artRageDir.exists() && AppGlobals.paintings.size() > 0;
		if (!artRageDir.exists()) {
			artRageDir.mkdirs();
			AppGlobals.paintings.clear();
		}
		return files;
	}

	/**
	 * The painting counts as dirty when either the native backbone flag or the stored
	 * CURRENT_PAINTING_DIRTY preference says so.
	 */
	public boolean isProjectDirty() {
		return GetBackboneDataFlag(5, false) || AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
	}

	/**
	 * A non-empty path is handed to AppGlobals.scanMediaFile. Then ACTION_MEDIA_MOUNTED is
	 * broadcast for the folder: the path itself if it is a directory, otherwise its parent. A null
	 * path skips the scan and makes the broadcast step throw, which the catch-all swallows, as it
	 * does the SecurityException the platform can raise for this system broadcast.
	 */
	public void notifyMedia(String filePath) {
		if (filePath != null && filePath.compareToIgnoreCase("") != 0) {
			AppGlobals.scanMediaFile(filePath, this);
		}

		try {
			if (!(new File(filePath)).isDirectory()) {
				filePath = (new File(filePath)).getAbsoluteFile().getParent();
			}

			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(
					(new File(filePath)).getAbsolutePath())));
		} catch (java.lang.Error e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds a name for a copy of the file by adding the duplicate appendix
     * or increasing the number behind it, until no such file exists.
     * @param file
     * @return The new file name without extension.
     */
	private String getDuplicateAppendix(File file) {
		// Strips the last four characters as the extension, then applies one of three rules using
		// the duplicate_appendix string, written _Copy below.
		String newName = file.getName();
		newName = newName.substring(0, file.getName().length() - 4);

		boolean appendixFound = false;
		if (newName.contains(getResources().getString(R.string.duplicate_appendix))) {

			// "Cat_Copy" ends with the appendix and becomes "Cat_Copy2".
			if (newName
					.lastIndexOf(getResources().getString(R.string.duplicate_appendix)) == newName
					.length()
					- getResources().getString(R.string.duplicate_appendix).length()) {
				// File name ends with _Copy
				newName += "2";
				appendixFound = true;
			} else {
				// find number in newName after _Copy
				try {
					String before = (String) newName.subSequence(0,
							newName.lastIndexOf(getResources().getString(R.string.duplicate_appendix)));
					String after = (String) newName.subSequence(
							newName.lastIndexOf(getResources().getString(R.string.duplicate_appendix))
									+ getResources().getString(R.string.duplicate_appendix).length(),
							newName.length());

					// With digits after the last appendix, the number is raised until no such .ptg
					// exists in the same folder. "Cat_Copy2" with Cat_Copy2.ptg and Cat_Copy3.ptg
					// present tries 2, then 3, and returns "Cat_Copy4". Any other text after the
					// appendix falls through to appending the appendix again.
					if (isNumeric(after)) {
						AppGlobals.logMessage("number behind _Copy");
						int number = Integer.parseInt(after);

						while (new File(file.getParent()
								+ File.separator
								+ before
								+ getResources().getString(R.string.duplicate_appendix) +
								number + ".ptg").exists()) {
							number++;
						}
						newName = before + getResources().getString(R.string.duplicate_appendix) + number;
						appendixFound = true;
					}
				} catch (IndexOutOfBoundsException e) {
				} catch (Error e) {
				}
			}
		}

		// Any other name gets the appendix, so "Cat" becomes "Cat_Copy".
		if (!appendixFound) {
			newName += getResources().getString(R.string.duplicate_appendix);
		}

		// If the chosen name is taken, the method recurses on that file, so "Cat" with
		// Cat_Copy.ptg present continues from "Cat_Copy" to "Cat_Copy2". Each step yields a new
		// name, and the recursion stops at the first free one.
		File newFile = new File(file.getParent() + File.separator + newName + ".ptg");
		if (newFile.exists()) {
			// The new file already exists, rename this one
			return getDuplicateAppendix(newFile);
		}

		return newName;
	}

	/**
	 * Duplicates a painting file which is in the list with the given position.
	 * 
	 * @param position
	 *            The position of the painting in the painting list
	 */
	void duplicatePainting(final int position, final String proposedName) {

		// Builds a dialog with a message above the painting_name_check layout. The name field
		// starts with proposedName or, when that is empty, a free duplicate name from
		// getDuplicateAppendix.
		AlertDialog.Builder builderx = new AlertDialog.Builder(this);

        LinearLayout monkay = new LinearLayout(this);
        monkay.setOrientation(LinearLayout.VERTICAL);
        monkay.setBackgroundColor(Color.TRANSPARENT);
        monkay.setGravity(Gravity.CENTER);

        LayoutInflater toto = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout uniqueCheckLayout = (LinearLayout) toto.inflate(R.layout.painting_name_check, new LinearLayout(this), false);

        final EditText nameEditText = (EditText) uniqueCheckLayout
                .findViewById(R.id.paintingNameCheck);
        nameEditText.setText((proposedName.compareToIgnoreCase("") == 0) ? getDuplicateAppendix((AppGlobals.paintings.get(position)).getFile()) : proposedName);

        final ImageView okImage = (ImageView) uniqueCheckLayout
                .findViewById(R.id.checkUnique);

        // Input is limited to max_length_title characters and filtered by
        // MainActivity.fileNameFilter.
        nameEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title)),
                MainActivity.fileNameFilter
        });

        final TextView messageView = new TextView(BaseActivity.this);
        messageView.setText(R.string.duplicate_message);
        messageView.setTextSize(getResources().getDimension(R.dimen.medium_textsize) / MainActivity.uiScale);
        int padding = (int) getResources().getDimension(R.dimen.normal_padding);
        messageView.setPadding(padding, padding, padding, padding);
        monkay.addView(messageView);
        monkay.addView(uniqueCheckLayout);
        builderx.setView(monkay);

        builderx.setTitle(R.string.duplicate_title);

		builderx.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					// A name that already exists in the painting's subfolder, or a blank one,
					// opens a second dialog. Rename reopens this dialog with the typed name, so a
					// blank one is replaced by a fresh duplicate name. Overwrite copies anyway,
					// and SaveCopyTask turns a blank name into AppGlobals.newPaintingName.
					public void onClick(DialogInterface dialog, int id) {
                        // The existence check and the copy below both use the trimmed text.
                        boolean exists = (new File(AppGlobals.paintingsDir + "/" + PreviewFile.subfolderOf((AppGlobals.paintings.get(position)).getFile()) + File.separator + nameEditText.getText().toString().trim() + ".ptg").exists());
                        boolean isEmpty = (nameEditText.getText().toString().trim().compareTo("") == 0);
                        if (exists || isEmpty) {
                            AppGlobals.logDebug("exists");
                            AlertDialog.Builder builderx = new AlertDialog.Builder(BaseActivity.this);
                            builderx.setTitle(R.string.rename_painting);
                            builderx.setMessage(R.string.duplicate_item_message);
                            builderx.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    duplicatePainting(position, nameEditText.getText().toString().trim());
                                }
                            });
                            builderx.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    new SaveCopyTask().execute(nameEditText.getText().toString().trim(), (AppGlobals.paintings.get(position)).getFile().getPath());
                                }
                            });
                            AlertDialog alertx = builderx.create();
                            alertx.setCanceledOnTouchOutside(true);
                            if (!isFinishing()) {
                                alertx.show();
                            }
                        } else {
                            AppGlobals.logDebug("all good");
                            new SaveCopyTask().execute(nameEditText.getText().toString().trim(), (AppGlobals.paintings.get(position)).getFile().getPath());
                        }
					}
				});
		builderx.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builderx.create();
        // Pressing Enter hides the keyboard and clicks OK. The listener is attached after create()
        // because it needs the final dialog for getButton.
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
        // getWindow() is used after show(), and the soft keyboard is forced open so the name can
        // be typed straight away.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // show keyboard
	}

	/**
	 * Copies a painting file and its cached previews in the background; the parameters are the new
	 * name and the source path. onPreExecute shows the busy state, doInBackground copies, and
	 * onPostExecute appends the new entry to the list on the UI thread before refreshing.
	 */
	private class SaveCopyTask extends AsyncTask<String, Object, String> {

		/**
		 * Entry for the copy, built in the background but added to AppGlobals.paintings only in
		 * onPostExecute; it stays null if the source path is not in the list.
		 */
		PreviewFile painting = null;
		File newFile = null;
		/**
		 * List index of the source entry once found; it equals the list size when no entry
		 * matched.
		 */
		int index = 0;

		@Override
		protected void onPreExecute() {
			showBusy(0);
		}

		@Override
		protected String doInBackground(String... params) {
			return saveCopy(params);
		}

		private String saveCopy(String... params) {
			if (params.length > 1) {
				String name = params[0];
				File f = new File(params[1]);

				String oldLocation = f.getAbsolutePath();
				String parentName = PreviewFile.subfolderOf(new File(oldLocation));

				// An empty name is replaced by AppGlobals.newPaintingName minus its last four
				// characters.
				if (name.compareTo("") == 0) {
					String fileName = AppGlobals.newPaintingName(BaseActivity.this);
					name = fileName.substring(0, fileName.length()
							- 4);
				}

				newFile = new File(AppGlobals.paintingsDir + "/" + parentName + "/"
						+ name + ".ptg");

				File from = new File(oldLocation);
				if (from.exists()) {
					if (AppGlobals.copyFile(from, newFile)) {
						// Matches the source entry by path, ignoring case, then copies its
						// dimensions and usable flag and stamps the copy with the current time.
						for (index = 0; index < AppGlobals.paintings.size(); index++) {
							if ((AppGlobals.paintings.get(index)).getFile().getPath()
									.compareToIgnoreCase(oldLocation) == 0) {
								painting = new PreviewFile(newFile,
										AppGlobals.paintings.get(index).getDimensions(), AppGlobals.paintings.get(index)
												.isUsable());
								painting.setLastModified(new Date().getTime());
								break;
							}
						}
						if (painting != null) {
							String fileNameSmallPng = MainActivity.getPreviewsFolder(true)
									+ parentName
									+ File.separator
									+ newFile.getName().substring(0,
											newFile.getName().length() - 4)
									+ "_preview.png";

							// The small preview is copied from the source's display path without
							// checking the result; the big preview is copied only when its file
							// exists.
							AppGlobals.copyFile(new File(AppGlobals.paintings.get(index)
									.getDisplayPath()), new File(
									fileNameSmallPng));

							if ((new File(AppGlobals.paintings.get(index).getPreviewPath())).exists()) {
								String fileNameBigPng = MainActivity.getPreviewsFolder(false)
										+ parentName
										+ File.separator
										+ newFile.getName().substring(0,
												newFile.getName().length() - 4)
										+ ".png";

								AppGlobals.copyFile(new File(AppGlobals.paintings
										.get(index).getPreviewPath()), new File(
										fileNameBigPng));
							}

							// The source entry's index is recorded for the caller, not the copy's,
							// since the copy is appended at the end of the list later.
							refreshPositions
									.add(index);
							returnIntent.putIntegerArrayListExtra(
									"REFRESH", refreshPositions);
							setResult(Activity.RESULT_OK,
									returnIntent);
						}
						// The new name is returned whenever the file copy worked, even if no list
						// entry matched, so onSaved refreshes but nothing is added.
						return newFile.getName();
					} else {
						showToast(R.string.could_not_save);
					}
				}
			}
			// Returns an empty result for missing parameters, a missing source or a failed copy,
			// which makes onSaved skip the refresh.
			return "";
		}

		@Override
		protected void onPostExecute(String newName) {
			if (painting != null) {
				AppGlobals.paintings.add(painting);
			}
			onSaved(newName);
		}

		/**
		 * Refreshes the gallery only after a successful copy, and ends the busy state in every
		 * case.
		 */
		protected void onSaved(String newName) {
			if (newName.compareTo("") != 0) {
				updateGalleryAdapter();
			}
			showBusy(2);
		}
	}

	/**
	 * Saves the painting's recorded script, then shares it (choice 0) or copies it to
	 * MainActivity.getScriptsDir() (choice 1).
	 */
	private class ScriptShareTask extends
			AsyncTask<Integer, Object, Integer> {

		/**
		 * Painting whose script is saved; onScriptResult uses its name when the script's base name
		 * is empty.
		 */
		File paintingFile;
		String scriptName = "";
		/**
		 * Free script path in MainActivity.getSharePath(), filled in the background and read in
		 * onScriptResult.
		 */
		String scriptPath = "";

		@Override
		protected void onPreExecute() {
			showBusy(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return shareScript(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onScriptResult(result);
		}

		private Integer shareScript(Integer... params) {
			if (params.length > 1) {
				// params[0] is the list position and params[1] the choice: 0 shares the script, 1
				// copies it into the scripts folder.
				int position = params[0];
				int choice = params[1];

				paintingFile = AppGlobals.paintings.get(position)
						.getFile();
				String name = AppGlobals.paintings.get(position).getBaseName();
				scriptPath = MainActivity.getSharePath() + name + ".arscript";

				// Finds a free name: Cat.arscript, then Cat_1.arscript, Cat_2.arscript and so on.
				int count = 1;
				while (new File(scriptPath).exists()) {
					scriptPath = MainActivity.getSharePath() + name + "_" + count
							+ ".arscript";
					count++;
				}

				String scriptFileName = (new File(scriptPath)).getName();
				// Drops the nine characters of ".arscript" to get the script title.
				String scriptNameTemp = scriptFileName.substring(0,
						scriptFileName.length() - 9);
				// Success needs the native call to return true and the file to exist. The result
				// is then the choice, otherwise -1. The last argument is true only when sharing.
				if (SaveScriptIfRecording(paintingFile.getAbsolutePath(),
						scriptPath, scriptNameTemp, (choice == 0))) {
					if (scriptPath.compareTo("") != 0) {
						if (new File(scriptPath).exists()) {
							scriptName = (new File(scriptPath)).getName();
							return choice;
						}
					}
				}
			}
			return -1;
		}

		protected void onScriptResult(Integer result) {

			// -1 shows a failure toast, 0 sends the file through a share chooser, and 1 copies it
			// to the scripts folder.
			switch (result) {
			case -1:
				showToast(R.string.script_not_saved);
				break;

			case 0:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("file/arscript");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						getResources().getString(R.string.app_name) + " "
								+ getResources().getString(R.string.script)
								+ ": " + scriptName);
				shareIntent.putExtra(Intent.EXTRA_TEXT, getResources()
						.getString(R.string.share_message));

				File f = new File(scriptPath);
				if (!f.exists()) {
					return;
				}

				try {
					// The file is shared through FileProvider with the app's authority. A path
					// outside the provider's configured roots throws IllegalArgumentException, and
					// the share is then abandoned.
					shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
							BaseActivity.this, "com.elbevia.artrage.playstore", f));
					shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} catch (java.lang.IllegalArgumentException e) {
					e.printStackTrace();
					return;
				}

				try {
					startActivity(Intent.createChooser(shareIntent,
							getResources()
									.getString(R.string.share_script)));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
							.parse("file://"
									+ Environment
											.getExternalStorageDirectory()
									+ File.separator + "ArtRage")));
				} catch (android.content.ActivityNotFoundException e) {
					showToast(R.string.intent_not_found);
				} catch (java.lang.SecurityException e) {
					if (scriptPath.compareTo("") != 0) {
						AppGlobals.scanMediaFile(scriptPath, BaseActivity.this);
					}
				} catch (java.lang.Error e) {
				} catch (Exception e) {
				}
				break;

			case 1:
				File scriptFile = new File(scriptPath);

				if (scriptFile.exists()) {

					String scriptFileName = scriptFile.getName();
					// split takes a regular expression, so the dot in ".arscript" matches any
					// character; for Cat_1.arscript the base is "Cat_1".
					String scriptName = scriptFile.getName().split(
							".arscript")[0];
					scriptName = (scriptName.compareToIgnoreCase("") == 0) ? paintingFile
							.getName().substring(0,
									paintingFile.getName().length() - 4)
							: scriptName;

					File destinationFile = new File(
							MainActivity.getScriptsDir()
									+ scriptFileName);
					// A free destination is found as the script's own name first, then
					// base_1.arscript, base_2.arscript and so on.
					int count = 1;
					while (destinationFile.exists()) {
						destinationFile = new File(
								MainActivity.getScriptsDir()
										+ scriptName + "_" + count
										+ ".arscript");
						count++;
					}

					if (AppGlobals.copyFile(scriptFile, destinationFile)) {
						notifyMedia(destinationFile.getAbsolutePath());
						showToast(getResources().getString(
								R.string.script_saved)
								+ "\n\nArtRage/Scripts/"
								+ destinationFile.getName());
						// Breaking here skips the failure toast below; a missing file or a failed
						// copy reaches it.
						break;
					}
				}
				showToast(R.string.script_not_saved);
				break;

			default:
				break;
			}
			showBusy(2);
		}
	}

	/**
	 * Initiates the Sharing Intent chooser
	 * 
	 * @param choice
	 *            The position of the chosen format in the share array
	 */
	private void shareFile(int choice, int position) {

		// choice 0 shares the .ptg file, 1 a JPEG and 2 a PNG rendered from the painting.
		String filename = (AppGlobals.paintings.get(position)).getFile().getName();
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);

		switch (choice) {
			case 1:
				shareIntent.setType("image/jpeg");
				break;
			case 2:
				shareIntent.setType("image/png");
				break;
			case 0:
				shareIntent.setType("file/ptg");
				break;
		}

		boolean shareNow = false;
		boolean bWritten = true;
		String fileNameX = (AppGlobals.paintings.get(position)).getFile().getAbsolutePath();

		File f = new File(fileNameX);
		if (choice == 1 || choice == 2) {

			try {
				long[] paintingDimensions = { -1, -1 };
				// A cached big preview is used when it is newer than the painting, with the
				// dimensions set to 1 only as a success marker. Otherwise the painting is rendered
				// at full size. If the size query fails, createBitmap throws and the catch returns
				// without sharing.
				Bitmap bmp = getPreviewPngBmp(new File(fileNameX), false);
				if (bmp == null) {
					paintingDimensions = GetPaintingDimensions(fileNameX);
					bmp = Bitmap.createBitmap((int) paintingDimensions[0],
							(int) paintingDimensions[1],
							Bitmap.Config.ARGB_8888);
					paintingDimensions = GetPTGBitmapForBitmap(bmp, fileNameX,
							-1, -1);
				} else {
					paintingDimensions[0] = 1;
					paintingDimensions[1] = 1;
				}
				if (paintingDimensions[0] != -1 && paintingDimensions[1] != -1) {
					// The image goes to AppGlobals.getSharedExportPath, which is told whether it
					// is a JPEG, and f is switched to that file for the size check.
					fileNameX = AppGlobals.getSharedExportPath(
							filename,
							(choice == 1) ? true : false);
					FileOutputStream out = new FileOutputStream(fileNameX);
					AppGlobals.logWarning("Filename :" + fileNameX);
					// Compresses a mutable copy of the bitmap; the result of compress decides
					// whether the file may be shared directly.
					bWritten = bmp.copy(bmp.getConfig(), true).compress(
							(choice == 1) ? Bitmap.CompressFormat.JPEG
									: Bitmap.CompressFormat.PNG, 90, out);
					out.close();

					f = new File(fileNameX);
				} else {
					bWritten = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		} else if (choice == 0) {

			// The painting file is copied into the Shared folder on external storage and shared
			// from there; a failed copy shows a toast and stops.
			if (!AppGlobals.copyFile(f, new File(
					Environment.getExternalStorageDirectory() + "/ArtRage/"
							+ "Shared/" + filename))) {
				showToast("Can not share painting file at this time, please close the app and try again or free up memory.");
				return;
			} else {
				fileNameX = Environment.getExternalStorageDirectory()
						+ "/ArtRage/" + "Shared/" + filename;
				f = new File(fileNameX);
			}
		}

		// Files over 1,000,000 bytes need confirmation, and the dialog shows the size with
		// DecimalFormat "###.##": 2,345,678 bytes appear as "2.35Mb".
		if (f.exists() && f.length() > 1000000) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.share);
			builder.setMessage(getResources().getString(R.string.file_email_big)
					+ "\n\n"
					+ getResources().getString(R.string.file_size)
					+ ": "
					+ (new DecimalFormat("###.##")).format(f.length() / 1000000F) + "Mb");
			final String fn = fileNameX;

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int i) {

							// In this path the subject is only the file name; the direct path
							// below adds the app name and the painting label.
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, (new File(fn)).getName());
							File file = new File(fn);

							if (!file.exists()) {
								return;
							}
							try {
								shareIntent.putExtra(
										Intent.EXTRA_STREAM,
										FileProvider.getUriForFile(BaseActivity.this,
												"com.elbevia.artrage.playstore", file));
								shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							} catch (java.lang.IllegalArgumentException e) {
								e.printStackTrace();
								return;
							}

							try {
								startActivity(Intent.createChooser(
										shareIntent,
										getResources()
												.getStringArray(
														R.array.gallery_export_share)[choice]));
								sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_MOUNTED, Uri
												.parse("file://"
														+ Environment
																.getExternalStorageDirectory()
														+ File.separator
														+ "ArtRage")));
							} catch (android.content.ActivityNotFoundException e) {
								showToast(R.string.intent_not_found);
							} catch (java.lang.Error e) {
							} catch (java.lang.SecurityException e) {
								if (fn.compareTo("") != 0) {
									AppGlobals.scanMediaFile(fn,
											BaseActivity.this);
								}
							} catch (Exception e) {
							}

						}
					});
			builder.setNegativeButton(R.string.cancel, null);

			if (!isFinishing()) {
				builder.show();
			}
		} else {
			// shareNow is set only for files of at most 1,000,000 bytes. Larger files are shared from
			// the confirmation dialog instead, so this stays false for them.
			shareNow = bWritten;
		}

		// Direct sharing also rechecks that the file exists, since a failed image write can leave
		// none.
		if (shareNow && (new File(fileNameX)).exists()) {

			shareIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.app_name)
							+ " "
							+ getResources().getString(R.string.painting)
							+ ": " + (new File(fileNameX)).getName());

			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources()
					.getString(R.string.share_message));

			File file = new File(fileNameX);
			if (!file.exists()) {
				return;
			}
			try {
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						FileProvider.getUriForFile(
								BaseActivity.this, "com.elbevia.artrage.playstore", file));
				shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (java.lang.IllegalArgumentException e) {
				e.printStackTrace();
				return;
			}

			try {
				startActivity(Intent.createChooser(
						shareIntent,
						getResources().getStringArray(
								R.array.gallery_export_share)[choice]));
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://"
								+ Environment.getExternalStorageDirectory()
								+ File.separator + "ArtRage")));
			} catch (android.content.ActivityNotFoundException e) {
				// popup - phone has no application to view this type of file
				showToast(R.string.intent_not_found);
			} catch (java.lang.SecurityException e) {
				if (fileNameX.compareTo("") != 0) {
					AppGlobals.scanMediaFile(fileNameX, this);
				}
			} catch (java.lang.Error e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the painting as an image to the pictures folder.
	 * 
	 * @param choice
	 *            0 = JPEG on a white background, otherwise PNG
	 */
	private void shareToPictures(int choice, int position) {

		// choice 0 writes a JPEG on white and any other value a PNG. As in shareFile, the image
		// comes from the cached big preview or a full-size render.
		File paintingFile = (AppGlobals.paintings.get(position).getFile());

		try {

			long[] paintingDimensions = { -1, -1 };
			Bitmap bmp = getPreviewPngBmp(paintingFile, false);

			if (bmp == null) {
				paintingDimensions = GetPaintingDimensions(AppGlobals.paintings.get(position).getFile().getAbsolutePath());

				bmp = Bitmap.createBitmap((int) paintingDimensions[0], (int) paintingDimensions[1],
						Bitmap.Config.ARGB_8888);
				paintingDimensions = GetPTGBitmapForBitmap(bmp, paintingFile.getAbsolutePath(), -1, -1);
			} else {
				paintingDimensions[0] = 1;
				paintingDimensions[1] = 1;
			}
			// JPEG keeps no alpha, so the painting is drawn over an opaque white bitmap first and
			// transparent areas come out white.
			if (choice == 0) {
				Bitmap bmpWhite = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
						Bitmap.Config.ARGB_8888);
				bmpWhite.eraseColor(Color.WHITE);
				Bitmap bmpTemp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
						bmp.getConfig());
				Canvas bmpCanvas = new Canvas(bmpTemp);
				bmpCanvas.drawBitmap(bmpWhite, new Matrix(), null);
				bmpCanvas.drawBitmap(bmp, new Matrix(), null);
				bmp = bmpTemp;
			}
			if (paintingDimensions[0] != -1 && paintingDimensions[1] != -1) {
				// AppGlobals.getExportPath receives the painting name and whether a JPEG is
				// wanted; the toast then depends on whether the file exists after writing.
				String fileNameX = AppGlobals.getExportPath(paintingFile.getName(), (choice == 0) ? true : false);
				FileOutputStream out = new FileOutputStream(fileNameX);
				bmp.copy(bmp.getConfig(), true).compress((choice == 0) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);

				notifyMedia(fileNameX);
				out.close();
				if ((new File(fileNameX)).exists()) {
					showToast(R.string.saved_to_pictures);
				} else {
					showToast(R.string.not_saved_to_pictures);
				}
			} else {
				showToast(R.string.not_saved_to_pictures);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renames a painting to the given name.
	 * 
	 * @param position
	 *            The position of the painting in the painting list
	 */
	void renamePainting(final int position, final String proposedName) {

		AlertDialog.Builder builderx = new AlertDialog.Builder(this);
		builderx.setTitle(R.string.rename_painting);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout uniqueCheckLayout = (LinearLayout) inflater.inflate(
				R.layout.painting_name_check, new LinearLayout(this), false);

		final EditText nameEditText = (EditText) uniqueCheckLayout
				.findViewById(R.id.paintingNameCheck);
		// Selecting all on focus lets the first keystroke replace the old name.
		nameEditText.setSelectAllOnFocus(true);

		nameEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(
						getResources().getInteger(R.integer.max_length_title)), MainActivity.fileNameFilter
		});

		String oldName = (AppGlobals.paintings.get(position)).getFile().getName();
		String oldNameWithoutExtension = "";
		// A .ptg extension in any letter case is removed. Other names lose the text from their
		// last dot, so "a.b.txt" becomes "a.b", and a name without a dot is kept whole.
		if (oldName.endsWith(".ptg") || oldName.endsWith(".Ptg")
				|| oldName.endsWith(".pTg") || oldName.endsWith(".ptG")
				|| oldName.endsWith(".PTg") || oldName.endsWith(".pTG")
				|| oldName.endsWith(".PtG") || oldName.endsWith(".PTG")) {
			oldNameWithoutExtension = oldName
					.substring(0, oldName.length() - 4);
		} else {
			oldNameWithoutExtension = (oldName.lastIndexOf('.') < 0) ? oldName
					: oldName.substring(0, oldName.lastIndexOf('.'));
		}
		final String originalName = oldNameWithoutExtension;
		nameEditText.setText((proposedName.compareToIgnoreCase("") == 0) ? oldNameWithoutExtension
				: proposedName);
		nameEditText.setGravity(Gravity.CENTER);

		builderx.setView(uniqueCheckLayout);
		builderx.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed name is compared case-sensitively with the original; an
						// unchanged name only logs and renames nothing.
						if (nameEditText.getText().toString().trim()
								.compareTo(originalName) == 0) {
							AppGlobals.logDebug("name hasnt changed");
						} else {
							// A name that exists in the same subfolder, or a blank one, opens a
							// choice. Rename reopens this dialog with the typed name, and
							// Overwrite renames onto it through renamePaintingFile.
							boolean exists = (new File(AppGlobals.paintingsDir + File.separator + PreviewFile.subfolderOf((AppGlobals.paintings.get(position)).getFile()) + File.separator + nameEditText.getText().toString().trim() + ".ptg").exists());
							boolean isEmpty = (nameEditText.getText().toString().trim().compareTo("") == 0);
							if (exists || isEmpty) {
								AppGlobals.logDebug("exists");
								AlertDialog.Builder b = new AlertDialog.Builder(BaseActivity.this);
								b.setTitle(R.string.rename_painting);
								b.setMessage(R.string.duplicate_item_message);
								b.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										renamePainting(position, nameEditText.getText().toString().trim());
									}
								});
								b.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										renamePaintingFile(position, nameEditText);
									}
								});
								AlertDialog alert = b.create();
								alert.setCanceledOnTouchOutside(true);
								if (!isFinishing()) {
									alert.show();
								}
							} else {
								AppGlobals.logDebug("all good");
								renamePaintingFile(position, nameEditText);
							}
						}
					}
				});

		builderx.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builderx.create();
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
		dialog.setCanceledOnTouchOutside(true);
		if (!isFinishing()) {
			dialog.show();
		}
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // show keyboard
	}

	/**
	 * Renames the painting in place within its subfolder. A blank name is first replaced by
	 * AppGlobals.newPaintingName without its extension, and that name is written back into the
	 * field.
	 */
	private void renamePaintingFile(final int position, EditText nameEditText) {
        AppGlobals.logDebug("renamePaintingFile name = "
                + nameEditText.getText().toString().trim());
        File oldFile = (AppGlobals.paintings.get(position)).getFile();
        AppGlobals.logDebug("oldfile name = " + oldFile);

        if (oldFile.exists()) {
            if (nameEditText.getText().toString().trim().compareTo("") == 0) {
                String fileName = AppGlobals.newPaintingName(BaseActivity.this);
                nameEditText.setText(fileName.substring(0,
                        fileName.length() - 4));
            }

            File newFile = new File(AppGlobals.paintingsDir + "/"
                    + PreviewFile.subfolderOf((AppGlobals.paintings.get(position))
                    .getFile()) + File.separator
                    + nameEditText.getText().toString().trim() + ".ptg");
            AppGlobals.logDebug("newfile name = " + newFile);

            // Only a successful rename replaces the list entry with one built from the new file
            // alone, moves the cached previews and calls afterRenameFile; a failure only logs.
            if (oldFile.renameTo(newFile)) {
                AppGlobals.paintings.set(position, new PreviewFile(
                        newFile));

                renamePreviewImages(oldFile, newFile);

                AppGlobals.logDebug("RENAMED PAINTING================");
                if (newFile.exists()) {
                    AppGlobals.logDebug("newfile created");
                } else {
                    AppGlobals.logDebug("newfile NOT created");
                }
                afterRenameFile(position, newFile);

            } else {
                AppGlobals.logDebug("Sorry, could not rename file.");
            }
        } else {
            AppGlobals.logDebug("File doesn't seem to exist.");
        }
    }

	/**
	 * Moves the big and small cached previews to names derived from the new file. The subfolder is
	 * taken from the new file, which matches the old one because renames stay in the same folder.
	 * Missing previews stay missing, and the rename results are not checked.
	 */
	private void renamePreviewImages(File oldFile, File newFile) {
		/******** renaming preview image ********/

		String folder = PreviewFile.subfolderOf(newFile) + File.separator;
		String newLocationBig = MainActivity.getPreviewsFolder(false) + folder
				+ newFile.getName().substring(0,
						newFile.getName().length() - 4) + ".png";
		String newLocation = MainActivity.getPreviewsFolder(true) + folder
				+ newFile.getName().substring(0,
						newFile.getName().length() - 4) + "_preview.png";
		File newFileBig = new File(newLocationBig);
		File newFileSmall = new File(newLocation);

		String oldLocationBig = MainActivity.getPreviewsFolder(false) + folder
				+ oldFile.getName()
						.substring(0, oldFile.getName().length() - 4)
				+ ".png";
		String oldLocation = MainActivity.getPreviewsFolder(true) + folder
				+ oldFile.getName().substring(0,
						oldFile.getName().length() - 4) + "_preview.png";
		File oldFileBig = new File(oldLocationBig);
		File oldFileSmall = new File(oldLocation);

		oldFileBig.renameTo(newFileBig);
		oldFileSmall.renameTo(newFileSmall);
	}

	/**
	 * Rotates a painting to the given rotation.
	 * 
	 * @param position
	 *            The position of the painting in the painting list
	 * @param rotation
	 *            The rotation to use
	 */
	void rotatePainting(final int position, final int rotation) {
		// The position goes both to the constructor, for the UI-thread steps, and in params[1],
		// for the background step.
		new RotateTask(position).execute(rotation, position);
	}

	/**
	 * Rotates a painting file in the background and then its cached previews. onPreExecute locks
	 * the orientation and shows a fresh progress dialog, and doInBackground runs the native
	 * rotation. onRotated rewrites both preview PNGs rotated by the same angle, animates the bar
	 * to 100 and unlocks the orientation.
	 */
	private class RotateTask extends AsyncTask<Integer, Integer, Boolean> {

		int rotation = 0;
		int position = -1;
		int startRotation = 0;

		public RotateTask(int pos) {
			this.position = pos;
		}

		@Override
		protected void onPreExecute() {

			// Locking the orientation keeps a turn of the device from recreating the activity, and
			// with it the dialog, while the task runs.
			lockRotationTmp(true);
			progCount = 0;
			currentTask = ROTATE_TASK;
			// Any earlier dialog is dismissed before the field is replaced, so it does not stay on
			// screen.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.rotate_painting);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);

			if (!isFinishing()) {
				progressDialog.show();
			}
			currentlyRotatingPainting = true;
			// Recorded so onRotated can tell whether the display turned while the task ran.
			startRotation = AppGlobals.display.getRotation();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			return rotatePreview(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onRotateProgress(values);

		}

		/**
		 * params[0] is the rotation and params[1] the list position. The rotated painting is
		 * written over the painting's own file, with ".ptg" added if missing.
		 */
		private Boolean rotatePreview(Integer... params) {
			boolean success = true;
			if (params != null) {
				rotation = params[0];
				int paintingPosition = params[1];
				File file = AppGlobals.paintings.get(paintingPosition).getFile();
				String fileNameBig = file.getAbsolutePath();
				if (!fileNameBig.endsWith(".ptg")) {
					fileNameBig += ".ptg";
				}

				if (!file.exists()) {
					return false;
				}

				// The painting is read from its own path and written to fileNameBig. After the
				// native call returns, progress 100 is published either way.
				success = DoBackgroundFileRotation(file.getAbsolutePath(),
						rotation, fileNameBig);

				if (!success) {
					AppGlobals.logDebug("ERROR! DoBackgroundFileRotation");
					publishProgress(100);
					return false;
				}
				AppGlobals.logMessage("SUCCESS! DoBackgroundFileRotation");
				publishProgress(100);
				return true;
			}

			onRotateProgress(100);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			onRotated(succeeded);
		}

		protected void onRotated(Boolean succeeded) {

			// On success the copy of this painting under AppGlobals.defaultPaintingsDir is removed.
			if (succeeded) {
				if (AppGlobals.paintings != null) {
					if (AppGlobals.paintings.get(position) != null) {
						if (AppGlobals.paintings.get(position)
								.getFile() != null) {
							File fileToDelete = new File(
									AppGlobals.defaultPaintingsDir
											+ AppGlobals.paintings.get(
													position).getFile()
											.getName());

							if (fileToDelete.exists()) {
								fileToDelete.delete();
							}
						}
					}
				}
			}

			currentTask = NO_TASK;
			Matrix matrix = new Matrix();
			// Matrix.postRotate takes degrees, and the same value was passed to the native
			// rotation.
			matrix.postRotate(rotation);

			Bitmap bigBmp = null;
			Bitmap smallBmp = null;
			Bitmap scaledFullBmp = null;

			if (AppGlobals.paintings != null && AppGlobals.paintings.get(position) != null
					&& AppGlobals.paintings.get(position).getPreviewPath().compareTo("") != 0) {
				if (new File(AppGlobals.paintings.get(position).getPreviewPath())
						.exists()) {
					bigBmp = BitmapFactory.decodeFile(AppGlobals.paintings
							.get(position).getPreviewPath());
				}

				if ((new File(AppGlobals.paintings.get(position).getDisplayPath()))
						.exists()) {
					smallBmp = BitmapFactory.decodeFile((AppGlobals.paintings.get(position).getDisplayPath()));
				}
			}

			// A missing or tiny big preview, under 10 pixels on a side, is replaced by the small
			// display image, so the rotated big preview may be rebuilt from the thumbnail.
			if (bigBmp == null || bigBmp.getWidth() < 10
					|| bigBmp.getHeight() < 10) {
				bigBmp = BitmapFactory.decodeFile(AppGlobals.paintings.get(position)
						.getDisplayPath());
			}

			if (bigBmp != null && bigBmp.getWidth() > 10
					&& bigBmp.getHeight() > 10) {
				// createBitmap with the matrix returns a rotated copy: at 90 degrees a 400 × 300
				// image becomes 300 × 400. The entry's dimensions are then set from this image.
				scaledFullBmp = Bitmap.createBitmap(bigBmp, 0, 0,
						bigBmp.getWidth(), bigBmp.getHeight(), matrix, true);
				if (scaledFullBmp != null) {
					writePreviewPng(scaledFullBmp, position);
					int[] dimensions = { scaledFullBmp.getWidth(),
							scaledFullBmp.getHeight() };
					if (AppGlobals.paintings != null) {
						AppGlobals.paintings.get(position).setDimensions(
								dimensions);
					}
				}
			}

			// The small preview is rotated the same way; writeSmallPreviewPng also refreshes that
			// gallery row.
			if (smallBmp != null && smallBmp.getWidth() > 10
					&& smallBmp.getHeight() > 10) {
				scaledFullBmp = Bitmap.createBitmap(smallBmp, 0, 0,
						smallBmp.getWidth(), smallBmp.getHeight(), matrix, true);
				if (scaledFullBmp != null) {
					writeSmallPreviewPng(scaledFullBmp, position);
				}
			}

			// If the display turned during the task and rotation is not locked in the main view,
			// its callback is told now.
			if (AppGlobals.display != null
					&& startRotation != AppGlobals.display.getRotation() && !MainActivity.mainView.lockRotation ) {
				MainActivity.mainView.mActivityCallback.onDisplayRotationChanged();
			}

			// The bar is animated to 100 over 300 ms, and the dialog is dismissed on the UI thread
			// when the animation ends.
			if (progressDialog != null) {
				final ObjectAnimator progressAnimator = ObjectAnimator
						.ofInt(progressDialog, "progress", 100);
				progressAnimator.setDuration(300);
				progressAnimator.setInterpolator(new LinearInterpolator());
				progressAnimator.start();

				progressAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
			}

			// The gallery row is refreshed with its preview, and the temporary orientation lock is
			// released.
			updateGalleryAdapter(position, true);
			lockRotationTmp(false);
		}

		/**
		 * Ignores negative values. Otherwise it animates the bar forward only, over 500 ms on the
		 * UI thread, and falls back to setProgress if the animation throws.
		 */
		protected void onRotateProgress(final Integer... values) {

			final int progress;
			if (values != null && values.length > 0) {
				progress = values[0];
				if (progress >= 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							AppGlobals.logDebug("ROTATE PROGRESS: " + String.valueOf(progress));

							if (progressDialog != null
									&& progressDialog.getProgress() < progress) {
								try {
									ObjectAnimator animation = ObjectAnimator
											.ofInt(progressDialog, "progress",
													progress);
									animation.setDuration(500);
									animation
											.setInterpolator(new LinearInterpolator());
									animation.start();
								} catch (Error e) {
									progressDialog.setProgress(progress);
								} catch (AndroidRuntimeException e) {
									progressDialog.setProgress(progress);
								}
							}
						}
					});
				}
			}
		}
	}


	/**
	 * Does nothing, neither locking nor unlocking, when the user's LOCK_ROTATION preference is
	 * set, so that fixed orientation stays. Unlocking returns to SCREEN_ORIENTATION_USER.
	 */
	void lockRotationTmp(boolean lock) {
		if (AppGlobals.prefs != null) {
			if (AppGlobals.prefs.getBoolean("LOCK_ROTATION", false)) {
				return;
			}
		}
		int requestedRot;

		if (lock) {
			// From API 18, SCREEN_ORIENTATION_LOCKED keeps the current orientation; older versions
			// map the current rotation to an explicit orientation below.
			if (Build.VERSION.SDK_INT >= 18) {
				requestedRot = (ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			} else {
				int currentRot;
				if (AppGlobals.display != null) {
					currentRot = (AppGlobals.display.getRotation());
				} else {
					currentRot = ((WindowManager) this
							.getSystemService(WINDOW_SERVICE)).getDefaultDisplay()
							.getRotation();
				}

				// On natural-portrait devices the rotation index is shifted down by one, wrapping
				// 0 to 3, so one table serves both kinds of device. A phone at ROTATION_0 maps to
				// 3 and gets PORTRAIT, while a landscape-natural tablet at ROTATION_0 gets
				// LANDSCAPE.
				if (getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT) {
					currentRot--;
					if (currentRot < 0) {
						currentRot = 3;
					}
				}

				switch (currentRot) {
				case 0:
					requestedRot = (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case 1:
					requestedRot = (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case 2:
					requestedRot = (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case 3:
					requestedRot = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:
					requestedRot = (ActivityInfo.SCREEN_ORIENTATION_USER);
					break;
				}
			}
		} else {
			requestedRot = ActivityInfo.SCREEN_ORIENTATION_USER;
		}

		try {
			setRequestedOrientation(requestedRot);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Derives the natural orientation from the current rotation and configuration. Landscape at 0
	 * or 180 degrees, or portrait at 90 or 270, means the device is landscape-natural; every other
	 * case counts as portrait.
	 */
	public int getDeviceDefaultOrientation() {

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		Configuration config = getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Displays an sharing options alert to the user. The relevant painting file
	 * is then shared as specified by the user.
	 * 
	 * @param position
	 *            The position of the painting in the painting list
	 * @param format
	 *            0 = export options, 1 = save to pictures, 2 = share
	 */
	public void sharePainting(final int position, int format) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share);

		switch (format) {

		case 0:
			// The export list appears only when hasFiles is true, which needs an existing folder
			// and a non-empty list.
			if (hasFiles()) {

				builder.setTitle(R.string.share);

				String[] items = getResources().getStringArray(R.array.gallery_export);
				// When the painting has a recorded script, two items are appended to the export
				// list.
				if (PaintingHasScript((AppGlobals.paintings.get(position).getFile()
						.getAbsolutePath()))) {
					ArrayList<String> itemsArray = new ArrayList<String>();
					for (String s : items) {
						itemsArray.add(s);
					}
					itemsArray.add(getResources().getString(R.string.export_script));
					itemsArray.add(getResources().getString(R.string.share_script));
					items = new String[itemsArray.size()];
					itemsArray.toArray(items);
				}

				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// Items 0 and 1 reopen this method as format 1 or 2. Items 2 and 3 start
						// ScriptShareTask, item 2 with choice 1 to copy to the scripts folder and
						// item 3 with choice 0 to share.
						switch (item) {
						case 0:
						case 1:
							sharePainting(position, item + 1);
							break;

						case 2:
						case 3:
							ScriptShareTask task = new ScriptShareTask();
							task.execute(position, (item == 2) ? 1 : 0);
							break;

						default:
							break;
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				if (!isFinishing()) {
					builder.show();
				}
			}
			break;

		case 1:

			builder.setTitle(R.string.share);
			// The item index goes to shareToPictures, where 0 means JPEG.
			builder.setItems(getResources().getStringArray(R.array.gallery_export_picture),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							shareToPictures(item, position);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			if (!isFinishing()) {
				builder.show();
			}
			break;

		case 2:
			// The item index goes to shareFile as its choice and is reused there to pick the
			// chooser title.
			builder.setItems(
					getResources().getStringArray(
							R.array.gallery_export_share),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							shareFile(item, position);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			if (!isFinishing()) {
				builder.show();
			}
			break;
		}
	}

	/**
	 * Declarations bound to the library loaded in the static block.
	 */
	native void SetUIScale(float scale);

	native void SetCurrentOrientation(long rotFlags);

	native void SetLayerPropFloat(long propID, float value,
			long layerIndex);

	native void SetLayerPropLong(long propID, long value,
			long layerIndex);

	native float GetLayerPropFloat(long propID, long layerIndex);

	native void SetCurrentEnv();

	native boolean SetupProject();

	native void ChangeEnv();

	native void SetBackboneDataInt(long key, long value);

	native boolean SetBackboneDataFloat(long key, float value);

	native boolean SetBackboneDataIntValue(long key, long value);

	native void SetBackboneDataBool(long key, boolean value);

	native void SetBackboneMessageInt(long key, long value);

	native void SetBackboneMessageLong(long key, long value);

	native void SetBackboneMessageBool(long key, boolean value);

	native void SetBackboneData(long key);

	native boolean SetBackboneDataNull(long key);

	native float GetBackboneDataFloat(long key);

	native long GetBackboneDataInt(long key);

	native long GetBackboneDataLong(long key);

	native String GetBackboneDataString(long key);

	native boolean SetBackboneDataString(long key, String value);

	native float GetBackboneMessageFloat(long key);

	/**
	 * Used by isProjectDirty together with the stored preference.
	 */
	native boolean GetBackboneDataFlag(long key, boolean value);

	native long[] GetBackboneDataColourArray(long key);

	native long[] GetBackboneDataIntArray(long key, int array_length);

	native long[] GetBackboneDataIntArray4(long key, int array_length);

	native float[] GetBackboneDataFloatColourArray(long key);

	native boolean GetBackboneDataBitmap(long key, Bitmap out,
			long swizzle);

	native boolean SetBackboneMessageBitmap(long key, Bitmap in);

	/**
	 * ScriptShareTask passes the painting path, the target script path, the title without
	 * extension, and true only when sharing.
	 */
	native boolean SaveScriptIfRecording(String fullPathName,
			String filename, String title, boolean bShareSetting);

	native void ToggleSingleMultiThreading();

	native void DoTwoLayerOperation(long functionID, long slotA,
			long slotB);

	native void BlurCanvas();

	native boolean SetCurrentProgressEnv();

	native boolean SetupCanvasProxyImage(Bitmap previewPngBitmapIn,
			boolean bgLayerExists);

	native void SetupCanvasPresetProxyCanvas(long canvasPresetID,
			long canvasType);

	native void LoadImageForSource(String uri, long width);

	native void ManualScaleTraceImage(float scale, long x, long y);

	native void ColourChanged(int r, int g, int b);

	native void SampleThisStroke(float x, float y);

	native void OnMouseEventDroid(long eventCode, float x, float y,
			float _pressure, float _tiltX, float _tiltY, float timestamp);

	native boolean SetupEnv(Bitmap canvas, Bitmap toolPreview, long cores,
			String language, AssetManager assets, String filesDir,
			String externalDir, String picturesDir, String dcimDir, String musicDir,
			long rotation, float density, boolean flag, String versionName);

	native float TestFunction(long param1, long param2, long param3);

	native void TestJniCall();

	native void OnIdleTimer();

	/**
	 * Decides in sharePainting whether the script export and share items are offered.
	 */
	native boolean PaintingHasScript(String filename);

	/**
	 * Called off the UI thread by RotateTask; false makes onRotated skip removing the copy under
	 * AppGlobals.defaultPaintingsDir.
	 */
	native boolean DoBackgroundFileRotation(String filename,
			long rotation, String destination);

	native void SizeChange(Bitmap bitmap);

	native void ReassignBitmap(Bitmap bmp);

	native void PassRedraw();

	native void ToolChanged(long newTool);

	native long[] GetCurrentToolPropertyList();

	native boolean ApplyLayerTransform(long layerIndex, float dx, float dy,
			float angle, float scaleX, float scaleY, boolean flipX, boolean flipY,
			float anchorOffsetX, float anchorOffsetY);

	native boolean GetActiveLayerBitmap(Bitmap layerBitmap,
			long flippedColours);

	native long[] GetActiveLayerSize(long flags);

	native boolean GetAboveLayerBitmap(Bitmap layerBitmap,
			long flippedColours);

	native boolean GetBelowLayerBitmap(Bitmap layerBitmap,
			long flippedColours);

	native boolean GetLayerBitmap(Bitmap layerBitmap, long layerIndex);

	native boolean GetAllLayersBitmap(Bitmap aLayerBitmap);

	native boolean GetSelectedLayerBitmap(Bitmap selectedLayerBitmap,
			long flags, boolean isComposite);

	native long[] GetSelectedLayerBitmapSize(
			long flags, boolean isComposite);

	native boolean GetCanvasPresetBitmap(String projectPath,
			Bitmap ioBitmap);

	native long[] GetPresetValues(String presetID);

	native boolean GetPresetIcon(long presetindex, Bitmap iconCache);

	native long[] GetPresetIconSize(long iconHalfSizeBit);

	native String[] GetToolPresets();

	native boolean ActivatePreset(String name);

	native boolean DeleteRefImage(long tag);

	native boolean SetCanvasValues(long r, long g,
			long b, float metallic, float roughness, float scale,
			float opacity, long grainIndex, String presetPath);

	native long[] GetCanvasColour();

	native boolean GetCanvasGrainBitmap(Bitmap grain);

	native boolean SetGrainImageByIndex(long newIndex, Bitmap icon);

	native long[] GetCanvasValues();

	native boolean ImportImageToNewLayer(Bitmap bmpIn);

	native boolean ImportImageToNewPainting(Bitmap bmpIn);

	native void ResetOrientation(long orientation);

	native void SetToolProperty(long toolItemID, float value);

	native long[] GetCurrentCanvasSize();

	native boolean CreatePreset(String name, Bitmap icon);

	native boolean RenderCanvasProxyImageWithBitmap(long r,
			long g, long b, Bitmap grain, float metallic, float roughness,
			float scale, float opacity);

	native boolean AddPresetCategory(String name);

	native boolean SetRefImageData(long refTag, float x,
			float y, float rotation, long width,
			long height);

	native boolean CreateNewPainting(long width, long height, long r,
			long g, long b, long grainIndex, String presetPath, float roughness,
			float metallic, float scale, float opacity, boolean recordScript, String fileName);

	native float GetToolProperty(long toolItemID);

	native float[] GetRefImageData(long refTag);

	native long[] GetRefImageDimen(long refTag);

	native boolean AddRefImage(Bitmap bmpIn);

	native boolean GetRefImageBmp(Bitmap bmpOut, long refTag);
}
