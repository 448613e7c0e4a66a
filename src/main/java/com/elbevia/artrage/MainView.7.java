package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	public Context mContext;

	protected FrameLayout fullLayout;
	protected LinearLayout canvasImageContainer;
	protected ImageView canvasImage;
	protected ActivityCallback mActivityCallback;

	// Input thread variables
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);

	private static List<float[]> inputBuffer = new ArrayList<float[]>();

	long firstDownTime = 0;

	enum PostSaveAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY, QUITAPPANDSAVE, QUITAPPNOSAVE
	}

	/**
	 * Maps a canvas rectangle to view pixels as value * currentScale + offset. With scale 2 and
	 * currentXOffset 10, a left edge of 5 becomes 20. Nothing is invalidated while currentTask is
	 * anything other than -1. Any exception is only printed.
	 */
	void doInvalidateRect(final int left, final int top, final int right, final int bottom) {
		try {
			if (currentTask == -1 && canvasImage != null) {
				canvasImage.postInvalidate((int) (left * currentScale + currentXOffset), (int) (top * currentScale + currentYOffset), (int) (right * currentScale + currentXOffset),
						(int) (bottom * currentScale + currentYOffset));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Limits reassignment to a sliding five-minute window (300000 ms). Older timestamps are pruned
	 * first. With up to 15 recent tries the bitmap is reassigned, so the 16th try in the window
	 * still runs and the 17th shows the warning instead.
	 */
	public void doReassignBitmap() {
		final Date now = new Date();
		for (final Iterator<Date> iterator = reassignmentTries.iterator(); iterator.hasNext();) {
			final Date test = iterator.next();
			if (now.getTime() - test.getTime() > 300000) {
				iterator.remove();
			}
		}
		if (reassignmentTries.size() > 15) {
			showGeneralWarning();
		} else {
			reassignBitmap();

			// Only calls that actually reassign are recorded, so a warning does not extend the
			// window.
			reassignmentTries.add(now);
		}
	}

	/**
	 * A null file means AppGlobals.currentFile. Returns true only when copyFiles is false and the
	 * copy succeeds. When copyFiles is true, a successful native save still returns false.
	 */
	boolean doSavePainting(final File file, final boolean copyFiles) {
		File savePaintingFile;

		if (file == null) {
			savePaintingFile = AppGlobals.currentFile;
		} else {
			savePaintingFile = file;
		}
		boolean paintingSaved = false;

		// Captured before ensurePaintingHasName, so it holds the name the painting had before this
		// save.
		final String prevFileName = AppGlobals.getCurrentFileName();

		ensurePaintingHasName();

		try {
			if (mActivityCallback.saveNativePainting(1, savePaintingFile.getName())) {
				MainActivity.importedPaintingName += "Save Painting Success \n";
				setCurrentPaintingName(savePaintingFile);

				// Check to see if painting also needs to be saved to external storage
				if (!copyFiles) {
					// The copy, the FIRST_TIME_SAVE_DONE flag, the large preview and the
					// notification all happen only on this branch.
					boolean success = false;
					final File newFile = new File(AppGlobals.defaultPaintingsDir + savePaintingFile.getName());
					success = AppGlobals.copyFile(newFile, savePaintingFile);
					if (success) {
						AppGlobals.logWarning("int: " + newFile.lastModified() + "ext: " + savePaintingFile.lastModified());
						// first time save done
						paintingSaved = true;
						final SharedPreferences.Editor sEd = AppGlobals.prefs.edit();
						sEd.putBoolean("FIRST_TIME_SAVE_DONE", true);
						sEd.commit();
						// create an image of the painting that will be displayed in the painting gallery
						saveLargePreview();
						mActivityCallback.notifyPaintingSaved(3);
					} else {
						if (mActivityCallback != null) {
							mActivityCallback.showMessage(R.string.could_not_save);
						}
					}

					// Delete old file if necessary
					if (prevFileName.compareTo("") != 0) {
						File oldFile = new File(AppGlobals.defaultPaintingsDir + prevFileName);
						oldFile.delete();
					}

				}
			}
		} catch (Error e) {
			e.printStackTrace();
		}
		return paintingSaved;
	}

	void doSavePaintingFromHelpThenBuy() {
		new SavePaintingFromHelpTask().execute();
	}

	/**
	 * The naming dialog appears only when the first save has not yet been done, the target file
	 * already exists and showDialog is set. Otherwise the task is started directly.
	 */
	void doSavePaintingTask(final PostSaveAction action, final File _paintingFile, final String imagePath, final boolean showDialog) {
		MainActivity.importedPaintingName = "";
		MainActivity.importedPaintingName += "Save Painting \n";
		final boolean firstTimeSaveDone = AppGlobals.prefs.getBoolean("FIRST_TIME_SAVE_DONE", false); // $NON-NLS-1$
		File paintingFile = null;
		if (_paintingFile == null) {
			ensurePaintingHasName();
			paintingFile = AppGlobals.currentFile;
		} else {
			paintingFile = _paintingFile;
		}

		String fileName = AppGlobals.getCurrentFileBaseName();

		final boolean fileExists = paintingFile.exists();

		if (!firstTimeSaveDone && fileExists && showDialog) {
			// Drops two characters per pass until the byte length in the default charset fits
			// max_length_title. Multibyte characters therefore count more than once.
			boolean shortened = (fileName.getBytes().length > getResources().getInteger(R.integer.max_length_title));
			while (shortened) {
				fileName = fileName.substring(0, fileName.length() - 2);
				shortened = (fileName.getBytes().length > getResources().getInteger(R.integer.max_length_title));
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_as);

			final LayoutInflater factory = LayoutInflater.from(mContext);

			final LinearLayout textEntryView = (LinearLayout) factory.inflate(R.layout.overwrite_message, fullLayout, false);
			if (textEntryView == null) {
				return;
			}
			builder.setView(textEntryView);

			final EditText nameField = (EditText) textEntryView.findViewById(R.id.create_new_edit_text);

			String checkName = AppGlobals.newPaintingNameIn(mContext, new File(paintingFile.getParent()));

			// All this removes the .ptg term from the end of the file name so it is not duplicated when the file is saved
			int lengthOfExtensionRemoved;
			// Strips every trailing ".ptg", case-insensitively, so "A.ptg.PTG" becomes "A". A name
			// of four characters or fewer is left unchanged.
			if (checkName.length() > 4) {
				lengthOfExtensionRemoved = checkName.length() - 4;
			} else {
				lengthOfExtensionRemoved = checkName.length();
			}
			String extensionRemoved = checkName.substring(lengthOfExtensionRemoved, checkName.length());
			// If the file contains the '.ptg' extension then it will remove this from the file name string.
			while ((extensionRemoved.compareToIgnoreCase(".ptg") == 0) && checkName.length() > 4) { //$NON-NLS-1$
				checkName = checkName.substring(0, checkName.length() - 4);
				if (checkName.length() > 4) {
					lengthOfExtensionRemoved = checkName.length() - 4;

				} else {
					lengthOfExtensionRemoved = checkName.length();
				}
				extensionRemoved = checkName.substring(lengthOfExtensionRemoved, checkName.length());
			}
			nameField.setText(checkName);

			final TextView fileNameReplace = (TextView) textEntryView.findViewById(R.id.replace_file_name);
			fileNameReplace.setText(fileName);

			// Final copies for the listeners below. fN is the shortened current name that is used
			// when replacing.
			final File f = paintingFile;
			final String fN = fileName;

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					if (f.getParent() == null) {
						return;
					}

					savePaintingTask = new SavePaintingTask();
					// Replace saves over the existing name. Create-new saves under the typed name.
					// Both use the folder of the original file.
					savePaintingTask.paintingFile = replaceFile ? new File(f.getParent() + File.separator + fN + ".ptg") : new File(f.getParent() + File.separator + nameField.getText().toString() + ".ptg"); //$NON-NLS-1$ //$NON-NLS-2$
					savePaintingTask.imagePath = imagePath;
					savePaintingTask.showDialog = showDialog;
					savePaintingTask.action = action;
					savePaintingTask.execute(action);

				}
			});
			builder.setNegativeButton(R.string.cancel, null);

			final AlertDialog dialog = builder.create();

			// When dialogs are suppressed the dialog is built but not shown, and no save happens.
			if (mActivityCallback != null && !mActivityCallback.isDialogSuppressed()) {
				dialog.show();
			}

			// Back and outside taps cannot dismiss the dialog, so Cancel or OK is the only way
			// out.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				// OK starts disabled until the user picks replace, or types a name that is not
				// blank and not already taken.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}

			final View createNewPopup = (View) textEntryView.findViewById(R.id.create_new_popup_layout);
			final View replaceExistingPopup = (View) textEntryView.findViewById(R.id.replace_existing_file_layout);

			createNewPopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewPopup.setBackgroundColor(getResources().getColor(R.color.lime_green));
					replaceExistingPopup.setBackgroundColor(getResources().getColor(R.color.white));
					replaceFile = false;

					// This check looks in the original file's folder.
					boolean fileExistsInPaintings = new File(f.getParent() + File.separator + nameField.getText().toString() + ".ptg").exists();
					fileExistsInPaintings |= (nameField.getText().toString().trim().compareTo("") == 0);

					if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!fileExistsInPaintings);
					}
				}
			});
			replaceExistingPopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					replaceExistingPopup.setBackgroundColor(getResources().getColor(R.color.lime_green));
					createNewPopup.setBackgroundColor(getResources().getColor(R.color.white));
					replaceFile = true;
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			});
			nameField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewPopup.setBackgroundColor(getResources().getColor(R.color.lime_green));
					replaceExistingPopup.setBackgroundColor(getResources().getColor(R.color.white));
					replaceFile = false;
					// This check and the text watcher look in AppGlobals.paintingsDir.
					boolean fileExistsInPaintings = new File(AppGlobals.paintingsDir + nameField.getText().toString() + ".ptg").exists();
					fileExistsInPaintings |= (nameField.getText().toString().trim().compareTo("") == 0);

					if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!fileExistsInPaintings);
					}
				}
			});

			nameField.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					boolean fileExistsInPaintings = new File(AppGlobals.paintingsDir + nameField.getText().toString() + ".ptg").exists();
					fileExistsInPaintings |= (nameField.getText().toString().trim().compareTo("") == 0);
					if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!fileExistsInPaintings);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			nameField.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter hides the keyboard and then acts like pressing OK.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						return true;
					}
					return false;
				}
			});

		} else {

			savePaintingTask = new SavePaintingTask();
			savePaintingTask.paintingFile = paintingFile;
			savePaintingTask.imagePath = imagePath;
			savePaintingTask.showDialog = showDialog;
			savePaintingTask.action = action;
			savePaintingTask.execute(action);

		}
	}

	/**
	 * init is passed straight through to UndoRedoTask.
	 */
	void doUndoRedoTask(boolean init) {
		new UndoRedoTask().execute(init);
	}

	float currentScale = 1.0f;

	float currentXOffset = 0.0f;

	float currentYOffset = 0.0f;

	private SavePaintingTask savePaintingTask = new SavePaintingTask();
	/**
	 * -1 means no task is running; doInvalidateRect draws only in that state.
	 */
	int currentTask = -1;

	/**
	 * Set by the naming dialog. It decides whether OK overwrites the old name or saves under the
	 * typed one.
	 */
	boolean replaceFile = false;

	private boolean testStroke = false;

	private long startTime = 0L;

	/**
	 * Timestamps of recent doReassignBitmap attempts, pruned after five minutes.
	 */
	List<Date> reassignmentTries = new ArrayList<Date>();

	/**
	 * Queues a rectangular test stroke in the input buffer.
	 */
	void drawTestStroke() {
		final Point canvasSize = getDisplaySize();

		final int width = canvasSize.x;
		final int height = canvasSize.y;

		final Date d = new Date();
		firstDownTime = d.getTime();

		inputBuffer.add(new float[] { 0, 100, 100, 1f });

		int x = 100;
		int y = 100;

		// Right
		while (x < width - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f });
			x += 10;
		}

		// Down
		while (y < height - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f });
			y += 10;
		}

		// Left
		while (x > 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f });
			x -= 10;
		}

		inputBuffer.add(new float[] { 1, x, y, 1f });

	}

	public void drawTestStrokeEvents() {
		firstDownTime = new Date().getTime();

		Point canvasSize = getDisplaySize();

		int width = canvasSize.x;
		int height = canvasSize.y;

		int xSteps = (int) (currentXOffset);
		int ySteps = (int) (currentYOffset);

		// The margin and the inner start both scale with uiScale, for example 33 and 100 at a
		// scale of 1.
		int margin = (int) (33f * MainActivity.uiScale);
		int actualStartPos = (int) (100f * MainActivity.uiScale);
		int movements = 50;

		// Steps are the drawable width divided into 50 moves. A 1080 px width with a 40 px offset
		// gives 1000 / 50 = 20. The width must exceed twice the offset by at least 50, otherwise
		// stepSize is zero or negative and the loops do not end.
		int stepSize = (width - xSteps * 2) / movements;

		int numMsg = 0;

		long eventTime = SystemClock.uptimeMillis();

		MotionEvent eventMotion;

		final int startX = xSteps + margin;
		int x = startX;
		int y = ySteps + margin;

		// Place pointer at just top left
		eventMotion = MotionEvent.obtain(eventTime, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, startX, y, 0);

		canvasImageContainer.dispatchTouchEvent(eventMotion);

		// Each event is recycled right after dispatch and is never reused.
		eventMotion.recycle();

		numMsg++;

		// Right
		while (x < width - margin - xSteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, x, y, 0);
			canvasImageContainer.dispatchTouchEvent(eventMotion);
			eventMotion.recycle();
			x += stepSize;

			numMsg++;
		}

		// Down
		while (y < height - margin - ySteps) {

			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, x, y, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			y += stepSize;

			numMsg++;
		}

		// Left
		while (x > startX) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, x, y, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			x -= stepSize;

			numMsg++;
		}

		// Up, along the left edge starting from the bottom bound
		int upY = height - margin - ySteps;
		while (upY > actualStartPos + ySteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, startX, upY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			upY -= stepSize;

			numMsg++;
		}

		int innerX = startX;
		int innerY = actualStartPos + ySteps;

		// RIGHT 2
		while (innerX < width - actualStartPos - xSteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, innerX, innerY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			innerX += stepSize;

			numMsg++;
		}

		// DOWN 2
		while (innerY < height - actualStartPos - ySteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, innerX, innerY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();

			innerY += stepSize;

			numMsg++;
		}

		// Left
		while (innerX > actualStartPos + xSteps) {
			eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, innerX, innerY, 0);

			canvasImageContainer.dispatchTouchEvent(eventMotion);

			eventMotion.recycle();
			innerX -= stepSize;

			numMsg++;
		}

		// Set before the final UP event is dispatched.
		testStroke = true;

		// The +1 counts the UP event that follows.
		AppGlobals.logDebug("Number event messages: " + (numMsg + 1));

		eventMotion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, innerX, innerY, 0);

		canvasImageContainer.dispatchTouchEvent(eventMotion);

		eventMotion.recycle();

	}

	public void drawTestStrokeEventsBuffer() {

		// The spacing scales with uiScale, except for those two tool ids, which use a fixed
		// unscaled 40. The int cast truncates, so a uiScale of 1.33 gives a step of 26.
		float spaceBetweenTouch = 20f * MainActivity.uiScale;
		if (AppGlobals.firstToolId == 4916 || AppGlobals.firstToolId == 4918) {
			spaceBetweenTouch = 40f;
		}

		int stepSize = (int) (spaceBetweenTouch);

		Point canvasSize = getDisplaySize();

		final int width = canvasSize.x;
		final int height = canvasSize.y;

		firstDownTime = new Date().getTime();
		startTime = new Date().getTime();

		// Entries carry seven values: action, x, y, pressure, then -1, -1 and 0 in the slots named
		// altitude, azimuth and duration below.
		inputBuffer.add(new float[] { 0, 100, 100, 1f, -1, -1, 0 });

		int x = 100;
		int y = 100;

		// Right
		while (x < width - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x += stepSize;
		}

		// Down
		while (y < height - 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			y += stepSize;
		}
		// Left
		while (x > 100) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x -= stepSize;
		}
		// Up, along the left edge starting from the bottom bound
		int upY = height - 100;
		// The inner loop starts at a fixed 300 px, so the up leg ends there rather than at the top
		// margin.
		while (upY > 300) {
			inputBuffer.add(new float[] { 2, 100, upY, 1f, -1, -1, 0 });
			upY -= stepSize;
		}

		x = 100;
		y = 300;

		// RIGHT 2
		while (x < width - 300) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x += stepSize;
		}

		// DOWN 2
		while (y < height - 300) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			y += stepSize;
		}

		// Left
		while (x > 300) {
			inputBuffer.add(new float[] { 2, x, y, 1f, -1, -1, 0 });
			x -= stepSize;
		}

		inputBuffer.add(new float[] { 1, x, y, 1f, -1, -1, 0 });

	}

	public void drawTestStrokeEventsWOInput() {

		float spaceBetweenTouch = 20f * MainActivity.uiScale;
		if (AppGlobals.firstToolId == 4916 || AppGlobals.firstToolId == 4918) {
			spaceBetweenTouch = 40f;
		}

		int stepSize = (int) (spaceBetweenTouch);

		firstDownTime = new Date().getTime();
		startTime = new Date().getTime();

		Point canvasSize = getDisplaySize();

		int width = canvasSize.x;
		int height = canvasSize.y;

		int xSteps = (int) (currentXOffset);
		int ySteps = (int) (currentYOffset);

		final float pressure = 1f;
		final float altitude = -1;
		final float azimuth = -1;
		final float duration = 0;

		final int startX = xSteps + 100;
		int x = startX;
		int y = ySteps + 100;

		// Every point is its own task on the single-thread pool, so the points run one at a time
		// in submission order and none runs on the calling thread.
		new InputEventTask(new float[] { 0, startX, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

		// Right
		while (x < width - 100 - xSteps) {

			// ySteps + 100 equals y at this point, because y is not changed until the down leg.
			new InputEventTask(new float[] { 2, x, ySteps + 100, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			x += stepSize;
		}

		// Down
		while (y < height - 100 - ySteps) {

			new InputEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			y += stepSize;
		}

		// Left
		while (x > startX) {
			new InputEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			x -= stepSize;
		}

		// Up, along the left edge starting from the bottom bound
		int upY = height - 100 - ySteps;
		while (upY > ySteps + 300) {
			new InputEventTask(new float[] { 2, startX, upY, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			upY -= stepSize;
		}

		x = startX;
		y = ySteps + 300;

		// RIGHT 2
		while (x < width - 300 - xSteps) {
			new InputEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

			x += stepSize;
		}

		// DOWN 2
		while (y < height - 300 - ySteps) {
			new InputEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);
			y += stepSize;
		}

		// Left
		while (x > xSteps + 300) {
			new InputEventTask(new float[] { 2, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);
			x -= stepSize;
		}

		// The final up event is queued last, after every move.
		new InputEventTask(new float[] { 1, x, y, pressure, altitude, azimuth, duration }).executeOnExecutor(mThreadPool);

	}

}
