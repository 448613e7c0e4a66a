/*
 * Tests of the painting engine driven through ActivityCallbackImpl. Most tests call startEngine
 * first, which wraps an unstarted MainActivity, initialises the native environment with a 120 × 80
 * canvas and opens a project, then draw through onInput and read layers back with getLayerPreview.
 * One test goes through the whole painting screen and touch events instead, polling with waitFor
 * until the stroke appears in MainView's bitmap. startEngine sets the activity, engine and canvas
 * fields that the helpers read.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The painting engine as the painting screen drives it: MainActivity's ActivityCallbackImpl and
 * BaseActivity calling the engine's native methods (served by the engine stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PaintingEngineTest {

	@Before
	public void freshProcess() {
		FreshProcess.reset();
	}

	private MainActivity activity;
	private ActivityCallback engine;
	private Bitmap canvas;

	@Test
	public void aStrokeDrawnOnThePaintingScreenReachesTheCanvasBitmap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainView view = MainActivity.mainView;
		// Waits until the view has finished initialising and has a bitmap before drawing.
		assertTrue(waitFor(() -> view.initiated && view.mBitmap != null));
		AppGlobals.verbose = false; // stylus-only mode off (another test's preference may linger): a finger draws
		view.mActivityCallback.setColourRgb(255, 0, 0);
		// No red pixels before the stroke, so red pixels found later can only come from it.
		assertEquals(0, count(view.mBitmap, Color.RED));

		View canvasView = view.findViewById(com.elbevia.artrage.playstore.R.id.canvasImageContainer);
		long down = SystemClock.uptimeMillis(), t = down;
		// A down at (100, 100), fifteen moves 10 px and 20 ms apart up to x = 250, then an up
		// there.
		canvasView.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int x = 110; x <= 250; x += 10)
			canvasView.dispatchTouchEvent(MotionEvent.obtain(down, t += 20, MotionEvent.ACTION_MOVE, x, 100, 0));
		canvasView.dispatchTouchEvent(MotionEvent.obtain(down, t + 20, MotionEvent.ACTION_UP, 250, 100, 0));

		// More than 100 exactly red pixels shows the stroke was drawn along its length.
		assertTrue(waitFor(() -> count(view.mBitmap, Color.RED) > 100));
		controller.pause();
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 200 × 50 ms = 10 s, idling before each sleep; the condition is read once
		// more after the loop so the caller can assert the final value.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Compares whole ARGB values, so blended or translucent pixels at the stroke's edges are not
	 * counted.
	 */
	private static int count(Bitmap bitmap, int colour) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int n = 0;
		for (int p : pixels)
			if (p == colour) n++;
		return n;
	}

	private void startEngine() {
		// get() without setup() leaves the activity's lifecycle unrun, so only the engine made
		// here is in use.
		activity = Robolectric.buildActivity(MainActivity.class).get();
		engine = new ActivityCallbackImpl(activity);
		canvas = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		// The canvas bitmap is 120 × 80 and the second bitmap 60 × 20.
		assertTrue(engine.initNativeEnvironment(canvas, Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888), 1, "en",
				activity.getAssets(), activity.getFilesDir() + "/", activity.getExternalFilesDir(null) + "/", "Pictures",
				"DCIM", "Music", 0, 1f, false, "1"));
		assertTrue(engine.initProject());
	}

	private void stroke(float y) {
		// The first arguments 0, 2 and 1 are the values MotionEvent uses for down, move and up,
		// drawing a horizontal line from x = 10 to x = 110 at height y.
		engine.onInput(0, 10, y, 1f, 0, 0, 0);
		engine.onInput(2, 60, y, 1f, 0, 0, 0);
		engine.onInput(1, 110, y, 1f, 0, 0, 0);
	}

	private Bitmap layer(int index) {
		long[] size = engine.getCanvasSize();
		// The bitmap is sized to the engine's current canvas, which changes when a painting is
		// created or loaded.
		Bitmap bitmap = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
		assertTrue(engine.getLayerPreview(bitmap, index));
		return bitmap;
	}

	@Test
	public void strokePaintsTheCurrentLayerInTheChosenColourAndUndoTakesItBack() {
		startEngine();
		engine.setColourRgb(255, 0, 0);
		stroke(40);

		assertEquals(Color.RED, layer(0).getPixel(60, 40));
		// Row 10 is away from the stroke at row 40, so its pixel stays fully transparent.
		assertEquals(0, layer(0).getPixel(60, 10));
		assertEquals(Color.RED, canvas.getPixel(60, 40));
		assertTrue(engine.getBool(5, false));

		engine.setFloatValue(3001000088L, 0f);
		// After the first setFloatValue call the stroke's pixel is gone and getBool(3) is false;
		// the second call below brings the pixel back.
		assertEquals(0, layer(0).getPixel(60, 40));
		assertFalse(engine.getBool(3, false));
		engine.setFloatValue(3001000089L, 0f);
		assertEquals(Color.RED, layer(0).getPixel(60, 40));
	}

	@Test
	public void aPaintingSavedAndOpenedAgainKeepsItsLayersAndSize() {
		startEngine();
		assertTrue(engine.createPainting(90, 60, 255, 255, 255, 0, "", 0, 0, 1, 0, false, "Two.ptg"));
		engine.setColourRgb(0, 0, 255);
		stroke(30);
		View addLayer = new View(activity);
		addLayer.setTag("layer");
		// A view tagged "layer" is handled as the add-layer button.
		engine.handleButtonClick(addLayer);
		assertTrue(engine.saveFile(1, "Two.ptg"));

		// A different 40 × 40 painting is made first, so the load must really replace the current
		// painting.
		assertTrue(engine.createPainting(40, 40, 255, 255, 255, 0, "", 0, 0, 1, 0, false, "Other.ptg"));
		assertTrue(engine.loadPaintingFile(2, "Two.ptg"));

		assertArrayEquals(new long[] {90, 60}, engine.getCanvasSize());
		// The loaded painting has two layers: the painted one and the empty one added before
		// saving.
		assertEquals(2, engine.getIntValue(1));
		assertEquals(Color.BLUE, layer(0).getPixel(45, 30));
		assertEquals(0, layer(1).getPixel(45, 30));
		assertFalse(engine.getBool(5, false));
	}

	@Test
	public void aDraggedLayerMovesToWhereItIsDropped() {
		startEngine();
		View addLayer = new View(activity);
		addLayer.setTag("layer");
		engine.setColourRgb(0, 0, 255);
		stroke(20);
		engine.handleButtonClick(addLayer);
		engine.handleButtonClick(addLayer);

		// The painted layer 0 is moved to index 2, on top of the two added layers.
		engine.runLayerMoveCommand(3001000296L, 0, 2);
		assertEquals(Color.BLUE, layer(2).getPixel(60, 20));
		assertEquals(0, layer(0).getPixel(60, 20));
		assertEquals(2, engine.getIntValue(2));
	}

	@Test
	public void thePreviewOfASavedPaintingReadsItsSizeFromTheFile() {
		startEngine();
		assertTrue(engine.createPainting(90, 60, 255, 255, 255, 0, "", 0, 0, 1, 0, false, "Dims.ptg"));
		assertTrue(engine.saveFile(1, "Dims.ptg"));

		// Saving under "Dims.ptg" writes the file into the Paintings folder under the app's files
		// directory.
		File saved = new File(activity.getFilesDir(), "Paintings/Dims.ptg");
		assertArrayEquals(new int[] {90, 60}, activity.loadPaintingPreview(saved.getPath()).getDimensions());
	}

	@Test
	public void aFileThatIsNoPaintingHasNoSize() throws Exception {
		startEngine();
		File notAPainting = new File(activity.getFilesDir(), "Paintings/Note.ptg");
		notAPainting.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(notAPainting)) {
			out.write("not a painting".getBytes());
		}
		// A file that cannot be read as a painting reports -1 for both sides.
		assertArrayEquals(new int[] {-1, -1}, activity.loadPaintingPreview(notAPainting.getPath()).getDimensions());
	}
}
