package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The painting engine as the painting screen drives it: MainActivity's ActivityCallbackImpl and
 * BaseActivity calling the engine's native methods (served by the engine stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PaintingEngineTest {

	private MainActivity activity;
	private ActivityCallback engine;
	private Bitmap canvas;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).get();
		engine = new ActivityCallbackImpl(activity);
		canvas = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		assertTrue(engine.initNativeEnvironment(canvas, Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888), 1, "en",
				activity.getAssets(), activity.getFilesDir() + "/", activity.getExternalFilesDir(null) + "/", "Pictures",
				"DCIM", "Music", 0, 1f, false, "1"));
		assertTrue(engine.initProject());
	}

	private void stroke(float y) {
		engine.onInput(0, 10, y, 1f, 0, 0, 0);
		engine.onInput(2, 60, y, 1f, 0, 0, 0);
		engine.onInput(1, 110, y, 1f, 0, 0, 0);
	}

	private Bitmap layer(int index) {
		long[] size = engine.getCanvasSize();
		Bitmap bitmap = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
		assertTrue(engine.getLayerPreview(bitmap, index));
		return bitmap;
	}

	@Test
	public void strokePaintsTheCurrentLayerInTheChosenColourAndUndoTakesItBack() {
		engine.setColourRgb(255, 0, 0);
		stroke(40);

		assertEquals(Color.RED, layer(0).getPixel(60, 40));
		assertEquals(0, layer(0).getPixel(60, 10));
		assertEquals(Color.RED, canvas.getPixel(60, 40));
		assertTrue(engine.getBool(5, false));

		engine.setFloatValue(3001000088L, 0f);
		assertEquals(0, layer(0).getPixel(60, 40));
		assertFalse(engine.getBool(3, false));
		engine.setFloatValue(3001000089L, 0f);
		assertEquals(Color.RED, layer(0).getPixel(60, 40));
	}

	@Test
	public void aPaintingSavedAndOpenedAgainKeepsItsLayersAndSize() {
		assertTrue(engine.createPainting(90, 60, 255, 255, 255, 0, "", 0, 0, 1, 0, false, "Two.ptg"));
		engine.setColourRgb(0, 0, 255);
		stroke(30);
		View addLayer = new View(activity);
		addLayer.setTag("layer");
		engine.handleButtonClick(addLayer);
		assertTrue(engine.saveFile(1, "Two.ptg"));

		assertTrue(engine.createPainting(40, 40, 255, 255, 255, 0, "", 0, 0, 1, 0, false, "Other.ptg"));
		assertTrue(engine.loadPaintingFile(2, "Two.ptg"));

		assertArrayEquals(new long[] {90, 60}, engine.getCanvasSize());
		assertEquals(2, engine.getIntValue(1));
		assertEquals(Color.BLUE, layer(0).getPixel(45, 30));
		assertEquals(0, layer(1).getPixel(45, 30));
		assertFalse(engine.getBool(5, false));
	}

	@Test
	public void thePreviewOfASavedPaintingReadsItsSizeFromTheFile() {
		assertTrue(engine.createPainting(90, 60, 255, 255, 255, 0, "", 0, 0, 1, 0, false, "Dims.ptg"));
		assertTrue(engine.saveFile(1, "Dims.ptg"));

		File saved = new File(activity.getFilesDir(), "Paintings/Dims.ptg");
		assertArrayEquals(new int[] {90, 60}, activity.loadPaintingPreview(saved.getPath()).getDimensions());
	}

	@Test
	public void aFileThatIsNoPaintingHasNoSize() throws Exception {
		File notAPainting = new File(activity.getFilesDir(), "Paintings/Note.ptg");
		notAPainting.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(notAPainting)) {
			out.write("not a painting".getBytes());
		}
		assertArrayEquals(new int[] {-1, -1}, activity.loadPaintingPreview(notAPainting.getPath()).getDimensions());
	}
}
