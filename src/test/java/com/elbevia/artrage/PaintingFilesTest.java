/*
 * Runs the painting screen's file handling end to end under Robolectric. Each test starts
 * MainActivity, paints a stroke with touch events, then works the system menu and the dialogs it
 * raises. It then checks files in the paintings folder, AppGlobals.currentFile, and the intents
 * the screen starts. Background AsyncTasks are held in `background` instead of running at once, so
 * every action is followed by settle(), which drains that queue and idles the main looper. start()
 * records each controller so that pausePaintingScreens can pause every screen a test opened.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The painting's files, from the painting screen's menu through MainView, ActivityCallbackImpl
 * and BaseActivity (the engine stand-in behind it) to files on disk: save, save as, the save
 * prompt, the last painting opened on start, share and export.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintingFilesTest {

	/**
	 * Set by start() to the latest screen, so after a second start() it is the relaunched
	 * instance, not the first.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		FreshProcess.reset();
		// Cleared so that a painting opened by an earlier test is not taken as the one open now.
		AppGlobals.currentFile = null;
		// FileProvider keeps the roots it read in an earlier test, under that test's storage folders
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// Granted up front so that writing paintings, previews and exports under external storage
		// raises no permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
		// background tasks wait, as on a device, until the caller has returned; settle() runs them
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/**
	 * The executor override adds to this queue and settle() polls it; a ConcurrentLinkedQueue lets
	 * tasks be added from any thread while the test thread drains it.
	 */
	private final Queue<Runnable> background = new ConcurrentLinkedQueue<>();

	/** A few rounds (painting screens left by other tests keep their heartbeat going). */
	private void settle() {
		// Each round runs only the n tasks queued when the round began, so tasks queued meanwhile
		// wait for the next round. A task that keeps requeueing work therefore cannot keep the
		// loop running forever. Ten rounds give chained tasks and looper messages time to finish.
		for (int round = 0; round < 10; round++) {
			for (int n = background.size(); n > 0; n--) background.poll().run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	/**
	 * setup() takes the activity through create, start and resume; settle() then lets the queued
	 * loading finish before the instance is read.
	 */
	private void start() {
		started.add(Robolectric.buildActivity(MainActivity.class).setup());
		settle();
		activity = started.get(started.size() - 1).get();
	}

	/** Pausing stops each painting screen's heartbeat timer. */
	@After
	public void pausePaintingScreens() {
		for (ActivityController<MainActivity> c : started) c.pause();
	}

	/**
	 * Reads the static mainView, so after a relaunch it reaches the newest screen's engine.
	 */
	private static ActivityCallback engine() {
		return MainActivity.mainView.mActivityCallback;
	}

	/**
	 * Sized from the canvas size the engine reports, so sameAs comparisons between composites work
	 * only while that size is unchanged.
	 */
	private Bitmap composite() {
		long[] size = engine().getCanvasSize();
		Bitmap bitmap = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
		activity.GetCompositeBitmap(bitmap);
		return bitmap;
	}

	/** A stroke across the canvas; the heartbeat hands it to the engine on its own thread. */
	private void paintAStroke() throws InterruptedException {
		// The stroke runs from (50,50) to (150,150) in ten 10 px steps, 20 ms apart, and lifts at
		// 300 ms.
		Bitmap before = composite();
		View canvas = activity.findViewById(R.id.canvasImageContainer);
		long down = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
		for (int i = 1; i <= 10; i++)
			canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 50 + i * 10, 50 + i * 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 150, 150, 0));
		MainView view = MainActivity.mainView;
		// Waits at most 60 × 50 ms = 3 s of real time, because the engine applies the stroke on
		// another thread. It stops once the composite has changed and the view is idle again
		// (currentAction 0, currentTask -1).
		for (int i = 0; i < 60 && (composite().sameAs(before) || view.currentAction != 0 || view.currentTask != -1); i++) {
			Thread.sleep(50);
			settle();
		}
		assertFalse("the stroke left no paint", composite().sameAs(before));
	}

	/** Opens the system menu (the top bar's menu button) and clicks one of its entries. */
	private void menu(int entry) {
		// The first settle() lets the menu pop-up appear before one of its entries is looked up on
		// menuPopUp.
		activity.findViewById(R.id.ic_system).performClick();
		settle();
		MainActivity.mainView.menuPopUp.findViewById(entry).performClick();
		settle();
	}

	/** The latest dialog showing. */
	private static AlertDialog dialog() {
		// getShownDialogs also keeps dismissed dialogs, so each one is checked for isShowing and
		// the last match wins.
		AlertDialog showing = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog) showing = (AlertDialog) d;
		assertNotNull("no dialog", showing);
		return showing;
	}

	private void choose(int position) {
		ListView list = dialog().getListView();
		// getChildAt returns only laid-out rows, so this works for positions visible in the list.
		list.performItemClick(list.getChildAt(position), position, position);
		settle();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		settle();
	}

	private static File painting(String name) {
		// The name is appended to paintingsDir as it stands, so that path must already end with a
		// separator.
		return new File(AppGlobals.paintingsDir + name + ".ptg");
	}

	@Test
	public void aSavedPaintingOpensAgainOnStartWithItsStrokesAndLayers() throws Exception {
		// A one-byte file takes the first default name, so the new painting must become Untitled1;
		// its length staying 1 proves it was not written over.
		File other = new File(MainActivity.getPaintingsFolder() + "Untitled.ptg");
		other.getParentFile().mkdirs();
		Files.write(other.toPath(), new byte[] {1});
		start();
		paintAStroke();
		// A second layer is added so that the reopened painting can be checked for two layers as
		// well as for its pixels.
		MainActivity.mainView.fullLayout.findViewById(R.id.ic_layers).performClick();
		MainActivity.mainView.layersManager.layersPanel.findViewById(R.id.new_layer_button).performClick();
		settle();
		Bitmap painted = composite();

		menu(R.id.ic_save_painting);
		// a new painting gets the first free default name
		File saved = painting("Untitled1");
		assertTrue(saved.exists());
		assertEquals(1, other.length());

		// A second start() acts as a relaunch: it must reopen the file just saved, with both
		// layers and the same composite.
		start();
		assertEquals(saved, AppGlobals.currentFile);
		assertEquals(2, engine().getIntValue(1));
		assertTrue(composite().sameAs(painted));
	}

	/**
	 * Opens the save-as dialog, types the name into its field and confirms with the positive
	 * button.
	 */
	private void saveAs(String name) {
		menu(R.id.ic_save_painting_as);
		((EditText) dialog().findViewById(R.id.paintingNameCheck)).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void saveAsMakesASecondFileWithItsPreview() throws Exception {
		start();
		paintAStroke();
		// Saved under the default name first, so that save as leaves two files.
		menu(R.id.ic_save_painting);
		saveAs("Second");

		File second = painting("Second");
		assertTrue(painting("Untitled").exists());
		assertTrue(second.exists());
		assertEquals(second, AppGlobals.currentFile);
		// The preview stored beside the saved painting must decode and match the canvas pixel for
		// pixel.
		Bitmap preview = BitmapFactory.decodeFile(MainActivity.getPreviewPath(second, false));
		assertNotNull(preview);
		assertTrue(preview.sameAs(composite()));
	}

	@Test
	public void saveAsAnEmptyOrTakenNameAsksToRenameOrOverwrite() throws Exception {
		start();
		paintAStroke();
		menu(R.id.ic_save_painting);
		File taken = painting("Untitled");
		// An overwrite later shows as a modification time above 0.
		taken.setLastModified(0);

		// an empty name: overwrite saves nothing
		saveAs("  ");
		// A blank name gets the same message as a taken one; the negative button is the overwrite,
		// and the folder still holds only the first file.
		assertEquals(activity.getString(R.string.duplicate_item_message), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, new File(AppGlobals.paintingsDir).list().length);

		// a taken name: rename offers it again, overwrite saves over it
		saveAs("Untitled");
		// Rename reopens the name dialog with the taken name still in it. Confirming it brings
		// back the duplicate prompt, and the negative button then writes over the old file.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Untitled",
				((EditText) dialog().findViewById(R.id.paintingNameCheck)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(taken.lastModified() > 0);
		assertEquals(1, new File(AppGlobals.paintingsDir).list().length);
	}

	@Test
	public void aDirtyPaintingIsSavedOrNotAsAskedBeforeANewPaintingOrTheGallery() throws Exception {
		start();
		paintAStroke();
		// Leaving a changed painting opens a save choice first; getNextStartedActivity consumes
		// each intent, so the later check sees only the next one.
		menu(R.id.ic_gallery);
		choose(1); // don't save
		assertEquals(GalleryActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(painting("Untitled").exists());

		// A second stroke makes the painting unsaved again before the new-painting entry is
		// chosen.
		paintAStroke();
		menu(R.id.ic_new_painting);
		choose(0); // save
		assertTrue(painting("Untitled").exists());
		assertEquals(NewPaintingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGalleryRotationTurnsThatPaintingAndLeavesTheOpenOne() throws Exception {
		start();
		paintAStroke();
		menu(R.id.ic_save_painting);
		saveAs("Beta");
		// The size is read before the gallery opens so that the rotated file can be compared with
		// its width and height swapped.
		long[] size = engine().getCanvasSize();
		menu(R.id.ic_gallery);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		settle();
		GalleryTestBase.option(gallery, "", "Untitled", 3); // rotate 90° left
		settle();
		// Beta keeping its size proves that only the chosen painting turned.
		assertArrayEquals(new long[] {size[1], size[0]}, activity.GetPaintingDimensions(painting("Untitled").getPath()));
		assertArrayEquals(size, activity.GetPaintingDimensions(painting("Beta").getPath()));
	}

	@Test
	public void shareHandsOutTheFileOfTheChosenType() throws Exception {
		start();
		paintAStroke();
		menu(R.id.ic_save_painting);
		// Indexed like the type list's positions 0 to 2 and like the extensions checked below.
		String[] types = {"file/ptg", "image/jpeg", "image/png"};
		for (int type = 0; type < 3; type++) {
			menu(R.id.ic_share);
			choose(1); // share
			choose(type);
			if (type == 0) press(DialogInterface.BUTTON_POSITIVE); // the gallery's list is empty yet: save first
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(types[type], send.getType());
			Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
			// The stream is read back through the content resolver, which relies on FileProvider's
			// cache having been cleared in setUp.
			assertEquals("com.elbevia.artrage.playstore", uri.getAuthority());
			assertTrue(uri.getPath().endsWith(new String[] {".ptg", ".jpg", ".png"}[type]));
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				if (type == 0) {
					// For the painting type the shared bytes must be exactly the saved file.
					assertEquals(AppGlobals.currentFile.length(), in.readAllBytes().length);
				} else {
					BitmapFactory.Options image = new BitmapFactory.Options();
					// decodeStream fills outMimeType, which must match the MIME type the intent
					// declared.
					BitmapFactory.decodeStream(in, null, image);
					assertEquals(types[type], image.outMimeType);
				}
			}
		}
	}

	@Test
	public void aPaintingMadeWithRecordScriptOffersItsScriptInTheGalleryAndExportsItsStrokes() throws Exception {
		start();
		menu(R.id.ic_new_painting);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The new-painting screen is built from the intent it was started with, and its result is
		// fed back by hand with receiveResult.
		NewPaintingActivity screen = Robolectric.buildActivity(NewPaintingActivity.class, asked.intent).setup().get();
		settle();
		screen.findViewById(R.id.recordScript).performClick();
		screen.findViewById(R.id.done_button).performClick();
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		settle();
		paintAStroke();
		menu(R.id.ic_gallery);
		choose(0); // save
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		settle();

		// The gallery lists paintings by name without the .ptg extension.
		String name = AppGlobals.stripPtgExtension(AppGlobals.currentFile.getName());
		GalleryTestBase.option(gallery, "", name, 2); // share
		ListView items = dialog().getListView();
		// Positions 2 and 3 of the share list hold the script entries checked here.
		assertEquals(gallery.getString(R.string.export_script), items.getAdapter().getItem(2));
		assertEquals(gallery.getString(R.string.share_script), items.getAdapter().getItem(3));
		choose(2);
		// The export writes to the scripts folder, under the painting's name with .arscript.
		String script = new String(Files.readAllBytes(new File(MainActivity.getScriptsDir() + name + ".arscript").toPath()));
		assertTrue(script, script.startsWith("stroke tool 4900 colour 000000 size 0.10 points "));
	}

	@Test
	public void exportWritesAnImageToPictures() throws Exception {
		start();
		paintAStroke();
		menu(R.id.ic_share);
		press(DialogInterface.BUTTON_POSITIVE); // unsaved: save first, then the share menu
		assertTrue(painting("Untitled").exists());
		choose(0); // save to pictures
		choose(1); // png
		// Exactly one file is expected in the public Pictures folder, and as a PNG it must decode
		// to the same pixels as the canvas.
		File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().endsWith(".png"));
		assertTrue(BitmapFactory.decodeFile(pictures[0].getPath()).sameAs(composite()));
	}
}
