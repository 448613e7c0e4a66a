/*
 * Resolves file paths for exported paintings and shared copies, lists folders and bundled assets
 * as semicolon-joined name strings, and loads, allocates or decodes bitmaps and painting previews.
 * It also replays fixed rectangular test strokes in three ways: as dispatched MotionEvents, as
 * float arrays queued in the static inputBuffer, or as StrokeEventTask jobs on a one-thread pool.
 * currentXOffset, currentYOffset and currentScale, together with currentRotationOffset, display
 * and hideNavigationBar, are shared by getDisplaySize, getGlobalCoords and the test strokes.
 * Reference images are kept in step across refsCollection, refsCanvas, the refs pop-up and
 * refsAdapter.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import app.core.shared.config.ScaleLimits;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
	protected RefsAdapter refsAdapter;
	static List inputBuffer = new ArrayList();
	public Context mContext;
	
	/**
	 * Returns -1 for a missing file, so a caller can tell it apart from a file that exists with
	 * zero length.
	 */
	public long getFileSize(String path) {
		File file = new File(path);
		return file.exists() ? file.length() : -1;
	}
	/**
	 * Builds a path in the public Pictures folder, creating the folder if needed. A trailing
	 * ".ptg" in any case is removed, the name goes through addUniqueNumberToFileName with false,
	 * and ".jpg" or ".png" is appended depending on jpeg.
	 */
	public String getPaintingFilePath(String paintingName, boolean jpeg) {
		String fileName;
		File dir = new File((new StringBuilder()).append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)).append("/").toString());
		if (!dir.exists())
			dir.mkdirs();
		// The name must be at least four characters long, or substring throws
		// StringIndexOutOfBoundsException.
		if (paintingName.substring(paintingName.length() - 4, paintingName.length()).compareToIgnoreCase(".ptg") == 0)
		{
			paintingName = paintingName.substring(0, paintingName.length() - 4);
		}
		fileName = paintingName;
		fileName = addUniqueNumberToFileName(fileName, jpeg, false);
		return (new StringBuilder()).append(dir.getAbsolutePath()).append("/").append(fileName).append((jpeg ? ".jpg" : ".png")).toString();
	}
	/**
	 * Works like getPaintingFilePath, but targets ArtRage/Shared under external storage and passes
	 * true to addUniqueNumberToFileName.
	 */
	public String getTmpFileEmailPath(String paintingName, boolean jpeg) {
		String fileName;
		File dir = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory()).append("/ArtRage/Shared/").toString());
		if (!dir.exists())
			dir.mkdirs();
		if (paintingName.substring(paintingName.length() - 4, paintingName.length()).compareToIgnoreCase(".ptg") == 0)
		{
			paintingName = paintingName.substring(0, paintingName.length() - 4);
		}
		fileName = paintingName;
		fileName = addUniqueNumberToFileName(fileName, jpeg, true);
		return (new StringBuilder()).append(dir.getAbsolutePath()).append("/").append(fileName).append((jpeg ? ".jpg" : ".png")).toString();
	}
	/**
	 * Sends ACTION_DOWN (0), a run of ACTION_MOVE (2) events and ACTION_UP (1) to
	 * canvasImageContainer. The moves trace an outer loop inset from the canvas offset, then an
	 * inner loop below topBarDY. The step is about one fiftieth of the canvas width: with width
	 * 1080 and xOff 40, zoom = 1000 / 50 = 20.
	 */
	public void drawTestStrokeEvents() {
		firstDownTime = (new Date()).getTime();
		Point screenSize = getDisplaySize();
		int btLeft = screenSize.x;
		int btTop = screenSize.y;

		int xOff = (int)currentXOffset;
		int yOff = (int)currentYOffset;

		int inset = (int)(33 * MainActivity.density);
		int topBarDY = (int)(100 * MainActivity.density);
		int zoom = (btLeft - xOff * 2) / 50;
		MotionEvent mv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 0, inset + xOff, inset + yOff, 0);
		canvasImageContainer.dispatchTouchEvent(mv);
		mv.recycle();
		int n = 1;
		int x;
		// x is declared outside the loop, so it keeps the first value that reached the right
		// limit, and the next leg uses it as its column.
		for (x = inset + xOff; x < btLeft - inset - xOff; x += zoom, ++n) {
			MotionEvent movEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 2, x, inset + yOff, 0);
			canvasImageContainer.dispatchTouchEvent(movEv);
			movEv.recycle();
		}
		int y;
		for (y = inset + yOff; y < btTop - inset - yOff; y += zoom, ++n){
			MotionEvent movEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 2, x, y, 0);
			canvasImageContainer.dispatchTouchEvent(movEv);
			movEv.recycle();
		}
		for (; x > inset + xOff; x -= zoom, ++n){
			MotionEvent movEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 2, x, y, 0);
			canvasImageContainer.dispatchTouchEvent(movEv);
			movEv.recycle();
		}	
		// This leg stops at topBarDY instead of at inset, so the path turns inward into the
		// second, smaller loop.
		for (int leftY = btTop - inset - yOff; leftY > topBarDY + yOff; leftY -= zoom, ++n){
			MotionEvent movEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 2, inset + xOff, leftY, 0);
			canvasImageContainer.dispatchTouchEvent(movEv);
			movEv.recycle();
		}
		for (x = inset + xOff; x < btLeft - topBarDY - xOff; x += zoom, ++n){
			MotionEvent movEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 2, x, topBarDY + yOff, 0);
			canvasImageContainer.dispatchTouchEvent(movEv);
			movEv.recycle();
		}
		for (y = topBarDY + yOff; y < btTop - topBarDY - yOff; y += zoom, ++n){
			MotionEvent movEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 2, x, y, 0);
			canvasImageContainer.dispatchTouchEvent(movEv);
			movEv.recycle();
		}
		for (; x > topBarDY + xOff; x -= zoom, ++n){
			MotionEvent movEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 2, x, y, 0);
			canvasImageContainer.dispatchTouchEvent(movEv);
			movEv.recycle();
		}	
		testStroke = true;
		// n starts at 1 for the down event and grows by one for each move, so n + 1 also counts
		// the final up event.
		Logger.warn((new StringBuilder()).append("Number event messages: ").append(n + 1).toString());
		MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, 1, x, y, 0);
		canvasImageContainer.dispatchTouchEvent(ev);
		ev.recycle();
	}
	
	public void drawTestStrokeEventsBuffer() {
		// The step is a fixed 40 px for tool ids 4916 and 4918, and 20 dp otherwise; at density 2
		// that is also 40 px.
		int brushSize = mLastToolId == 4916 || mLastToolId == 4918 ? 40 : (int)(20 * MainActivity.density);
		Point screenSize = getDisplaySize();
		int btLeft = screenSize.x;
		int btTop = screenSize.y;
		firstDownTime = (new Date()).getTime();
		startTime = (new Date()).getTime();
		// down 100,100
		float[] inputData = { 0, 100, 100, 1, -1, -1, 0 };
		// inputBuffer is static, so points queued from any instance go into one shared list that
		// this method only adds to.
		inputBuffer.add(inputData);
		int x;
		// Unlike the other two variants, these margins of 100 and 300 px are absolute and ignore
		// the canvas offset.
		for (x = 100; x < btLeft - 100; x += brushSize) {
			inputData = new float[] { 2, x, 100, 1, -1, -1, 0 };
			inputBuffer.add(inputData);
		}
		int y;
		for (y = 100; y < btTop - 100; y += brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			inputBuffer.add(inputData);
		}
		for (; x > 100; x -= brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			inputBuffer.add(inputData);
		}
		for (y = btTop - 100; y > 300; y -= brushSize) {
			inputData = new float[] { 2, 100, y, 1, -1, -1, 0 };
			inputBuffer.add(inputData);
		}
		for (x = 100; x < btLeft - 300; x += brushSize) {
			inputData = new float[] { 2, x, 300, 1, -1, -1, 0 };
			inputBuffer.add(inputData);
		}
		for (y = 300; y < btTop - 300; y += brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			inputBuffer.add(inputData);
		}
		for (; x > 300; x -= brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			inputBuffer.add(inputData);
		}

		inputData = new float[] { 1, x, y, 1, -1, -1, 0 };
		inputBuffer.add(inputData);
	}

	/**
	 * Draws the same double loop as drawTestStrokeEventsBuffer, shifted by the canvas offset, but
	 * each point becomes its own StrokeEventTask. Because the pool has a single worker and no
	 * delays, the tasks run one at a time in the order they were submitted, so down, moves and up
	 * arrive in sequence.
	 */
	public void drawTestStrokeEventsWOInput() {
		int brushSize = mLastToolId == 4916 || mLastToolId == 4918 ? 40 : (int)(20 * MainActivity.density);
		Point screenSize = getDisplaySize();
		firstDownTime = (new Date()).getTime();
		startTime = (new Date()).getTime();
		int btLeft = screenSize.x;
		int btTop = screenSize.y;

		int xOff = (int)currentXOffset;
		int yOff = (int)currentYOffset;

		// down 100,100 from the canvas offset
		float[] inputData = { 0, xOff + 100, yOff + 100, 1, -1, -1, 0 };
		StrokeEventTask setTask = new StrokeEventTask(this, inputData);
		setTask.executeOnExecutor(mThreadPool);
		int x;
		for (x = xOff + 100; x < btLeft - 100 - xOff; x += brushSize) {
			inputData = new float[] { 2, x, yOff + 100, 1, -1, -1, 0 };
			setTask = new StrokeEventTask(this, inputData);
			setTask.executeOnExecutor(mThreadPool);
		}
		int y;
		for (y = yOff + 100; y < btTop - 100 - yOff; y += brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			setTask = new StrokeEventTask(this, inputData);
			setTask.executeOnExecutor(mThreadPool);
		}
		for (; x > 100 + xOff; x -= brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			setTask = new StrokeEventTask(this, inputData);
			setTask.executeOnExecutor(mThreadPool);
		}
		for (y = btTop - 100 - yOff; y > 300 + yOff; y -= brushSize) {
			inputData = new float[] { 2, xOff + 100, y, 1, -1, -1, 0 };
			setTask = new StrokeEventTask(this, inputData);
			setTask.executeOnExecutor(mThreadPool);
		}
		for (x = xOff + 100; x < btLeft - 300 - xOff; x += brushSize) {
			inputData = new float[] { 2, x, yOff + 300, 1, -1, -1, 0 };
			setTask = new StrokeEventTask(this, inputData);
			setTask.executeOnExecutor(mThreadPool);
		}
		for (y = yOff + 300; y < btTop - 300 - yOff; y += brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			setTask = new StrokeEventTask(this, inputData);
			setTask.executeOnExecutor(mThreadPool);
		}
		for (; x > 300 + xOff; x -= brushSize) {
			inputData = new float[] { 2, x, y, 1, -1, -1, 0 };
			setTask = new StrokeEventTask(this, inputData);
			setTask.executeOnExecutor(mThreadPool);
		}

		inputData = new float[] { 1, x, y, 1, -1, -1, 0 };
		setTask = new StrokeEventTask(this, inputData);
		setTask.executeOnExecutor(mThreadPool);
	}
	
	/**
	 * Changes backslashes to slashes and returns "path;path;base;extension". base is the text
	 * before the first dot and extension the text after the last one: "dir\pic.v1.png" gives
	 * "dir/pic.v1.png;dir/pic.v1.png;pic;png". For a name with no dot, both base and extension are
	 * the whole name.
	 */
	public String getComponentsFromPath(String paintingPath) {
		File f;
		String result = "";
		paintingPath = paintingPath.replace("\\", "/");
		f = new File(paintingPath);
		result = (new StringBuilder()).append(result).append(f.getPath()).append(";").toString();
		result = (new StringBuilder()).append(result).append(f.getPath()).append(";").toString();
		String[] nameParts = f.getName().split("\\.");
		result = (new StringBuilder()).append(result).append(nameParts[0]).append(";").toString();
		return (new StringBuilder()).append(result).append(nameParts[nameParts.length - 1]).toString();
	}

	/**
	 * Lists names, each followed by ';' (for example "a.png;b.png;"), and returns "" when nothing
	 * matches. Paths outside the external storage root are read as asset paths: any app files-dir
	 * prefix and a leading or trailing slash are removed, and a dot in the name decides file
	 * versus folder. On external storage, isFile and isDirectory decide, and a missing folder is
	 * created and listed as empty.
	 */
	public String getDirectoryContents(String path, boolean filesOnly) {
		ArrayList mFiles = new ArrayList<>();
		String result = "";
		if (!path.contains(Environment.getExternalStorageDirectory().toString())) {
			// not on external storage: list the bundled assets
			if (path.contains(mContext.getFilesDir().toString())) {
				path = path.replace(mContext.getFilesDir().toString(), "");
			}
			// After the prefix is removed the path must not be empty, or both substring checks
			// throw.
			if (path.substring(0, 1).equals("/")) {
				path = path.substring(1, path.length());
			}
			String assetPath = path.substring(path.length() - 1, path.length()).equals("/") ? path.substring(0, path.length() - 1) : path;

			try {
				AssetManager asman = getContext().getResources().getAssets();
				String[] assfiles;
				// If listing fails, the IOException is only printed and the result stays empty.
				assfiles = asman.list(assetPath);
				for (int i = 0; i < assfiles.length; i++) {
					String filePath = assfiles[i];
					if (filePath.contains(".") && (filesOnly)) {
						mFiles.add(filePath);
					} else if (!filePath.contains(".") && (!filesOnly)) {
						mFiles.add(filePath);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		else {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			} else {
				File[] files = file.listFiles();
				// listFiles returns null on an I/O error; the null check then gives an empty
				// result instead of an exception.
				for (int i = 0; files != null && i < files.length; i++) {
					File singlefile = files[i];
					if (singlefile.isFile() && (filesOnly)) {
						mFiles.add(files[i].getName());
					} else if (singlefile.isDirectory() && (!filesOnly)) {
						mFiles.add(files[i].getName());
					}
				}
			}
		}
		for (int i = 0; i < mFiles.size(); i++) {
			result = (new StringBuilder()).append(result).append((String)mFiles.get(i)).append(";").toString();
		}
		return result;
	}

	/**
	 * newScheduledThreadPool returns a ScheduledThreadPoolExecutor, a subclass of
	 * ThreadPoolExecutor, so the cast holds. One core thread serialises all stroke tasks.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor)Executors.newScheduledThreadPool(1);

	protected FrameLayout fullLayout;
	protected ColourPod colourPod;
	protected ToolPod toolPod;
	protected Display display;
	protected RefsCanvas refsCanvas;
	protected LinearLayout refsCanvasContainer;
	protected LinearLayout refPopUp;
	protected LinearLayout canvasImageContainer;
	protected int currentRotationOffset = 0;
	protected String currentPaintingName = "";
	/**
	 * Static, so every MainView instance shares the same list of reference images.
	 */
	protected static List refsCollection = new ArrayList();
	/**
	 * Holds the most recent bitmap handed out by getBitmapForByteArray or getBitmapForSize.
	 * getBitmapForSize recycles the previous one, so an earlier returned bitmap must not be used
	 * after that call.
	 */
	private android.graphics.Bitmap tmpBitmap;
	
	protected boolean hideNavigationBar = false;
	protected int mLastToolId = 4900;

	/**
	 * Does nothing until fullLayout, colourPod and toolPod are all set. The top-bar blocker is
	 * shown while disabled, and top_bar_overlay is hidden only when enabling.
	 */
	void enableAllUI(boolean value){
		if (fullLayout == null || colourPod == null || toolPod == null) return;
		fullLayout.findViewById(R.id.top_bar_disabler).setVisibility(value ? View.GONE : View.VISIBLE);
		if (value && fullLayout.findViewById(R.id.top_bar_overlay) != null){
			fullLayout.findViewById(R.id.top_bar_overlay).setVisibility(GONE);
		}
		
		colourPod.setEnabled(value);
		toolPod.setEnabled(value);
	}

	/**
	 * Maps a UI index to a blend mode code. It is final, so every constructor must assign it
	 * before findBlendMode is used.
	 */
	protected final int[] blendModesMapping;

	long firstDownTime = 0;

	
	/**
	 * Disabled text turns grey (0xFF888888) and the size reads "...". On small screens the
	 * slider's first child is made INVISIBLE, not GONE, so the layout does not shift.
	 */
	protected void enableDisableToolSize(boolean value){
		fullLayout.findViewById(R.id.tool_size_display_layout).setEnabled(value);
		((TextView)fullLayout.findViewById(R.id.tool_size_display)).setTextColor(value ? 0xFFFFFFFF : 0xFF888888);
		((TextView)fullLayout.findViewById(R.id.tool_size_percent_display)).setTextColor(value ? 0xFFFFFFFF : 0xFF888888);
		if (!value){
			((TextView)fullLayout.findViewById(R.id.tool_size_display)).setText("...");
		}
		if (MainActivity.isSmallScreen)
			((LinearLayout)toolPod.findViewById(R.id.tool_size_slider_layout)).getChildAt(0).setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void ensureCurrentLayerIsVisible() {
		SetLayerPropFloat(3001000291L, 1.0f, GetBackboneDataInt(2L));
	}

	void ensurePaintingHasName() {
		// Whitespace-only names count as empty, and the new name is also sent to MainActivity so
		// both stay in step.
		if (currentPaintingName.trim().equalsIgnoreCase("")) {
			currentPaintingName = getUniquePaintingName();
			MainActivity.setCurrentPaintingName(currentPaintingName);
		}
	}

	/**
	 * Replaces the name even when one is already set, keeping MainActivity in step.
	 */
	void forceNewUniquePaintingName() {
		currentPaintingName = getUniquePaintingName();
		MainActivity.setCurrentPaintingName(currentPaintingName);
	}

	private long startTime = 0;
	
	/**
	 * getGlobalCoords maps screen points to canvas points as (screen - offset) / scale; the test
	 * strokes also start from these offsets.
	 */
	float currentScale = 1.0f;
	float currentXOffset = 0.0f;
	float currentYOffset = 0.0f;
	public int currentAction = 0;
	boolean testStroke = false;
	String newPresetTmpName;
	boolean dontProcessTouches;

	public String getCurrentSaveFile() {
		// Returns "" when no save file has been stored.
		return Logger.preferences.getString("CURRENT_SAVE_FILE", "");
	}

	Animation.AnimationListener refFadeListener;
	
    /**
     * With show true it loads fast_fade_out, marks refsCanvas as fading out and starts at once.
     * Otherwise it loads fast_fade_in, attaches refFadeListener and starts 500 ms later.
     * setFillAfter keeps the view in its final animated state.
     */
    void fadeRefs(boolean show){
		if (refsCanvas != null){
			Animation anim = AnimationUtils.loadAnimation(mContext, show ? R.anim.fast_fade_out : R.anim.fast_fade_in);
			anim.setFillAfter(true);
			if (show)
				refsCanvas.setFadingOut(true);
			else{
				refsCanvas.setFadingOut(false);
				anim.setAnimationListener(refFadeListener);
			}
			new Timer().schedule(new AnimationFadeTask(this, anim), show ? 0 : 500);
		}
    }

	protected int findBlendMode(long blendMode) {
		int i;
		// Scanning downward means that if a code appears more than once, the highest index wins; a
		// missing code leaves i at -1. With mapping {5, 7, 9}, code 9 gives 2 and code 4 gives 0.
		for (i = blendModesMapping.length - 1; i >= 0 && blendModesMapping[i] != blendMode; i--) {}
		// falls back to the first mode when the value is not mapped
		return Math.max(0, Math.min(blendModesMapping.length - 1, i));
	}

	/**
	 * Resets the action, hides the new-preset icon, clears the temporary name and lets touches
	 * through again.
	 */
	public void finishCreatingNewPreset() {
		currentAction = 0;
		fadeRefs(false);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(View.GONE);
		newPresetTmpName = "";
		dontProcessTouches = false;
	}

	/**
	 * The old RefsCanvas is released before a fresh one, with its click listener, replaces it in
	 * refsCanvasContainer; the canvas is reset and the UI updated first.
	 */
	protected void finishImportPhotoToPainting() {
		resetPainting();
		updateUIElements();
		refsCanvas.release();
		refsCanvas = new RefsCanvas(mContext);
		refsCanvas.setOnClickListener(new RefsCanvasClickListener(this));
		refsCanvasContainer.removeAllViews();
		refsCanvasContainer.addView(refsCanvas);
		afterCloseGallery();
		fadeRefs(false);
	}

	/**
	 * getRefCount is read before addRef, so the new reference takes the next free index. Its
	 * position goes to SetRefImageData as a fraction of the screen (x 540 on width 1080 becomes
	 * 0.5), and its size in scaled pixels: 400 px at scale 0.5 becomes 200.
	 */
	public void finishImportingRefImage(Bitmap bitmap) {
		Point screenSize = getDisplaySize();
		int btLeft = screenSize.x;
		int btTop = screenSize.y;
		float[] newRefPos = getNewRefPos(bitmap.getWidth(), bitmap.getHeight());
		// Element 5 is clamped to the ScaleLimits reference range before it is used for both the
		// RefImage and the reported size.
		float scale = Math.max(ScaleLimits.MIN_REF_SCALE, Math.min(ScaleLimits.MAX_REF_SCALE, newRefPos[5]));
		RefImage refImage = new RefImage(bitmap, 1.0f, (int)newRefPos[3], (int)newRefPos[4], scale, newRefPos[2], refsCanvas.getRefCount());
		SetRefImageData(refsCanvas.getRefCount(), newRefPos[3] / btLeft, newRefPos[4] / btTop, newRefPos[2], (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale));
		// Inserting at size() appends, so list order matches reference indices.
		refsCollection.add(refsCollection.size(), refImage);
		refsCanvas.addRef(refImage);
		refsCanvas.invalidate();
		refPopUp.invalidate();
		updateRefsPopUp();
		refsAdapter.notifyDataSetChanged();
	}

	public Bitmap getBitmapForByteArray(byte[] data, boolean reserved) {
		// The decoded bitmap replaces tmpBitmap. Data that cannot be decoded yields null, which is
		// logged and returned.
		tmpBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (tmpBitmap == null) {
			Logger.warn("bitmap == null");
		} else {
			Logger.info("config: " + tmpBitmap.getConfig().toString() + ", w/h: " + tmpBitmap.getWidth() + "/" + tmpBitmap.getHeight());
		}
		return tmpBitmap;
	}

	public Bitmap getBitmapForSize(long width, long height, long reserved, boolean reservedFirst, boolean reservedSecond) {
		try
		{
			if (tmpBitmap != null) {
				tmpBitmap.recycle();
				tmpBitmap = null;
			}
			// Each side is raised to at least 1, because createBitmap rejects zero sizes.
			// ARGB_8888 uses 4 bytes per pixel, so 2048 x 1536 needs about 12 MB; on
			// OutOfMemoryError the method returns null.
			tmpBitmap = Bitmap.createBitmap((int)Math.max(1L, width), (int)Math.max(1L, height), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e)
		{
			Logger.warn("OutOfMemoryError - tmpBitmap");
			if (tmpBitmap != null) {
				tmpBitmap.recycle();
				tmpBitmap = null;
			}
		}
		return tmpBitmap;
	}

	@SuppressLint("NewApi")
	Point getDisplaySize() {
		// Returns (0, 0) until display is set.
		Point size = new Point();
		if (display != null) {
			display.getSize(size);
			// include the navigation bar area when it is hidden
			if (Build.VERSION.SDK_INT >= 19 && hideNavigationBar) {
				display.getRealSize(size);
			}
		}
		return size;
	}

	/**
	 * Undoes the view rotation to get unrotated screen coordinates, and optionally converts them
	 * to canvas space. With width 1080, height 1920 and rotation 90, shift is 420 and touch (100,
	 * 200) becomes (620, 1400); with zero offsets and scale 2 the canvas point is (310, 700).
	 */
	PointF getGlobalCoords(float x, float y, boolean toCanvas) {
		Point screenSize = getDisplaySize();
		int height = screenSize.y;
		int width = screenSize.x;
		float globalX;
		switch (currentRotationOffset) {
			case -270:
			case 90:
			{
				// The difference is halved in integer arithmetic before widening, so an odd
				// difference loses half a pixel.
				float shift = Math.abs(height - width) / 2;
				globalX = y + shift;
				y = shift + (width - x);
				break;
			}
			case -180:
			case 180:
				globalX = width - x;
				y = height - y;
				break;
			case -90:
			case 270:
			{
				float shift = Math.abs(height - width) / 2;
				globalX = height - y - shift;
				y = x - shift;
				break;
			}
			default:
				globalX = x;
				break;
		}
		float resultX = toCanvas ? (globalX - currentXOffset) / currentScale : globalX;
		float resultY = toCanvas ? (y - currentYOffset) / currentScale : y;
		return new PointF(resultX, resultY);
	}

	/**
	 * Creates the paintings folder if possible and returns the names accepted by
	 * PaintingFileFilter. The result is an empty array, never null, when the folder is missing or
	 * cannot be listed.
	 */
	public String[] getPaintingsDirContents() {
		String[] names = new String[0];
		File dir = new File(MainActivity.getPaintingsDir());
		try
		{
			dir.mkdirs();
		} catch (SecurityException e)
		{
			Logger.warn("unable to write on the sd card " + e.toString());
		}
		if (dir.exists()) {
			names = dir.list(new PaintingFileFilter(this));
		}
		return names == null ? new String[0] : names;
	}

	/**
	 * The preview path drops the last four characters of the painting name and adds "_preview" for
	 * previews. It returns null when the painting is in neither paintings folder, or when no newer
	 * preview exists. A preview with exactly the same timestamp as the painting is neither decoded
	 * nor deleted.
	 */
	public Bitmap getPreviewPngBmp(File file, boolean preview) {
		File previewFile = new File((new StringBuilder()).append(MainActivity.getPreviewsDir(preview)).append(file.getName().substring(0, file.getName().length() - 4)).append(preview ? "_preview" : "").append(".png").toString());
		Bitmap bitmap;
		if (!(new File((new StringBuilder()).append(MainActivity.getPaintingsDir()).append("/").append(file.getName()).toString())).exists() && !(new File((new StringBuilder()).append(MainActivity.getExternalPaintingsDir()).append("/").append(file.getName()).toString())).exists())
		{
			bitmap = null;
		}
		else if (previewFile.exists() && previewFile.lastModified() > file.lastModified())
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
			} catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				// After an OutOfMemoryError it requests garbage collection and retries the decode
				// once before giving up.
				System.gc();
				try
				{
					bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
				} catch (OutOfMemoryError e1)
				{
					e1.printStackTrace();
					bitmap = null;
				}
			}
			if (bitmap == null) {
				Logger.error("getPreviewPngBmp(bmp==null");
			}
		}
		else
		{
			// drop a preview that is older than its painting
			if (previewFile.exists() && previewFile.lastModified() < file.lastModified()) {
				previewFile.delete();
			}
			bitmap = null;
		}
		return bitmap;
	}
}
