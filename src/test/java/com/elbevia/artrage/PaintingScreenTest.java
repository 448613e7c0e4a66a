/*
 * Tests the painting screen's pods, pop-ups and managers in a landscape configuration, and one
 * tool test in portrait. Each test starts a fresh MainActivity and reads the results back through
 * the ActivityCallback held by MainView. Actions are clicks, synthetic touch events and seek bar
 * changes. settle() then idles the main looper with short real sleeps, so that work other threads
 * post back has landed. Dialogs are found by title among those still showing, and their option
 * lists are found by a recursive search, so tests pick rows by position. Tests that start another
 * activity build it from the started intent and hand its result back by hand.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The painting screen's pods, managers and pop-ups, driven through MainView as MainActivity
 * creates it, with the engine stand-in behind ActivityCallback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h900dp-land")
public class PaintingScreenTest {


	/**
	 * Set afresh in startPaintingScreen before every test.
	 */
	private MainActivity activity;
	private MainView view;
	private ActivityCallback engine;

	@Before
	public void startPaintingScreen() {
		FreshProcess.reset();
		// the app's statics outlive one test's application
		AppGlobals.prefs = null;
		// Reset together with the other statics, so each test starts from false whatever an
		// earlier one set.
		MainActivity.smallScreen = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		FeatureInfo touch = new FeatureInfo();
		// The standard touchscreen feature name, registered as available on the device.
		touch.name = "android.hardware.touchscreen";
		shadowOf(app.getPackageManager()).addSystemAvailableFeature(touch);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		view = MainActivity.mainView;
		engine = view.mActivityCallback;
	}

	/** Runs the posted work and waits for the background tasks the managers start. */
	private static void settle() {
		// Six idle-and-sleep rounds give other threads at least 240 ms of real time; the final
		// idle runs whatever they posted during the last sleep.
		for (int i = 0; i < 6; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now; the event is recycled after dispatch, and the
		// looper is idled so handlers it posted run at once.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** The latest shown dialog titled with the string titleId (the licence stand-in's refusal may also be showing). */
	private static AlertDialog dialogTitled(int titleId) {
		String title = RuntimeEnvironment.getApplication().getString(titleId);
		AlertDialog found = null; // the latest one
		// getTitle gives a CharSequence, so contentEquals compares text rather than identity; the
		// last match is kept.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) d).getTitle()))
				found = (AlertDialog) d;
		if (found == null) throw new AssertionError("no dialog " + title);
		return found;
	}

	/** Picks a row of the option list that a dialog titled titleId holds. */
	private static void chooseOption(int titleId, int position) {
		// The list sits somewhere inside the dialog's custom view; the row is clicked with a null
		// view and the position used as id.
		ListView list = listIn(dialogTitled(titleId).findViewById(android.R.id.custom));
		list.performItemClick(null, position, position);
		settle();
	}

	/**
	 * Depth-first; returns the first ListView found under v, or null when there is none.
	 */
	private static ListView listIn(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = listIn(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	private long[] engineColour() {
		// Three components compared directly with a colour's red, green and blue bytes.
		return engine.getLongValues(1L);
	}

	// ---- tools ----

	@Test
	@Config(qualifiers = "w400dp-h700dp-port")
	public void choosingAToolAndSizeInTheToolPodReachesTheEngine() {
		ToolPod pod = view.toolPod;
		// The selected-tool button opens the pod; the pencil and size changes are then read back
		// from the engine.
		pod.findViewById(R.id.ic_selectedTool).performClick();
		settle();
		assertEquals(View.VISIBLE, pod.findViewById(R.id.tool_pod).getVisibility());
		pod.findViewById(R.id.buttonPencil1).performClick();
		((CustomSeekBar) pod.findViewById(R.id.tool_size_slider)).setProgressFromUser(40);
		settle();
		assertEquals(4901, engine.getIntValue(4L));
		// A slider position of 40 reads back as 0.4.
		assertEquals(0.4f, engine.getFloatValue(2L), 0.001f);
	}

	// ---- colour ----

	@Test
	public void draggingInTheColourPodSendsItsColour() {
		View wheel = view.colourPod.findViewById(R.id.colour_pod_image_view_base);
		// the rings are quarter circles around the pod's bottom-right corner (280 px wide here);
		// 134 px from it lies in the main colour area
		touch(wheel, MotionEvent.ACTION_DOWN, 280 - 120, 280 - 60);
		touch(wheel, MotionEvent.ACTION_MOVE, 280 - 110, 280 - 70);
		touch(wheel, MotionEvent.ACTION_UP, 280 - 110, 280 - 70);
		// The pod's HSL is converted to a packed colour, and each channel is taken out with
		// shifts. For example, 0xff336699 gives {0x33, 0x66, 0x99}, which must equal what the
		// engine holds.
		int chosen = AppGlobals.hslArrayToColor(view.colourPod.colourHSL);
		assertNotEquals(0xff000000, chosen);
		assertArrayEquals(new long[] {(chosen >> 16) & 0xff, (chosen >> 8) & 0xff, chosen & 0xff}, engineColour());
	}

	/** A long press on the pod's inner disc opens its options: picker types and the precise picker. */
	private void openColourOptions() throws InterruptedException {
		View wheel = view.colourPod.findViewById(R.id.colour_pod_image_view_base);
		// Twenty pixels in from the corner lies on the inner disc; the real 300 ms sleep keeps the
		// press down long enough to count as a long press.
		touch(wheel, MotionEvent.ACTION_DOWN, 280 - 20, 280 - 20);
		Thread.sleep(300);
		touch(wheel, MotionEvent.ACTION_MOVE, 280 - 21, 280 - 20);
		touch(wheel, MotionEvent.ACTION_UP, 280 - 21, 280 - 20);
	}

	@Test
	public void theColourOptionTickedForTheDefaultWheelIsLabelledHsl() throws InterruptedException {
		openColourOptions();
		ListView list = listIn(dialogTitled(R.string.colour_options).findViewById(android.R.id.custom));
		String ticked = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.check_trace).getVisibility() == View.VISIBLE)
				ticked = ((TextView) list.getChildAt(i).findViewById(R.id.text_trace)).getText().toString();
		assertEquals("Colour wheel: HSL", ticked);
	}

	@Test
	public void theTintAndTonePickerSendsItsColour() throws InterruptedException {
		openColourOptions();
		// Row 6 of the colour options shows the tint and tone picker; row 7 is used below for the
		// precise picker.
		chooseOption(R.string.colour_options, 6);
		View picker = view.colourPod.findViewById(R.id.tint_tone_picker);
		assertEquals(View.VISIBLE, picker.getVisibility());
		View square = picker.findViewById(R.id.tint_tone_colour_picker_inner);
		touch(square, MotionEvent.ACTION_DOWN, 30, 20);
		touch(square, MotionEvent.ACTION_UP, 30, 20);
		int chosen = AppGlobals.hslArrayToColor(((TintToneColourPicker) picker).getColourHSL());
		assertArrayEquals(new long[] {(chosen >> 16) & 0xff, (chosen >> 8) & 0xff, chosen & 0xff}, engineColour());
		// The point touched must give some red, so the engine's colour is not just black.
		assertNotEquals(0, engineColour()[0]);
	}

	@Test
	public void thePreciseColourPickerSendsItsColourWhenClosed() throws InterruptedException {
		openColourOptions();
		chooseOption(R.string.colour_options, 7);
		View layout = view.fullLayout.findViewById(R.id.precise_colour_picker_layout);
		assertEquals(View.VISIBLE, layout.getVisibility());
		PreciseColourPicker picker = view.fullLayout.findViewById(R.id.precise_color_picker);
		((CustomSeekBar) picker.findViewById(R.id.preceise_picker_red_slider)).setProgressFromUser(100);
		((CustomSeekBar) picker.findViewById(R.id.preceise_picker_green_slider)).setProgressFromUser(0);
		((CustomSeekBar) picker.findViewById(R.id.preceise_picker_blue_slider)).setProgressFromUser(0);
		// Red at 100 with green and blue at 0 must arrive as {255, 0, 0}. Clicking the layout
		// closes the picker and only then sends the colour.
		layout.performClick();
		settle();
		assertArrayEquals(new long[] {255, 0, 0}, engineColour());
		assertEquals(View.GONE, layout.getVisibility());
	}

	@Test
	public void thePreciseColourPickerTellsItsListenerTheColour() throws InterruptedException {
		openColourOptions();
		chooseOption(R.string.colour_options, 7);
		PreciseColourPicker picker = view.fullLayout.findViewById(R.id.precise_color_picker);
		final List<Integer> told = new ArrayList<>();
		// Only onColourChanged records, so the list counts committed changes and ignores previews.
		picker.setOnColourChangedListener(new ColourChangedListener() {
			public void onColourPreview(float[] newColour) {
			}

			public void onColourChanged(float[] newColour) {
				told.add(AppGlobals.hslArrayToColor(newColour));
			}

			public void onColourDone() {
			}
		});
		((CustomSeekBar) picker.findViewById(R.id.preceise_picker_luminosity_slider)).setProgressFromUser(0);
		// Dropping the luminosity to 0 must report one change, opaque black.
		assertEquals(Collections.singletonList(0xff000000), told);
	}

	// ---- layers ----

	@Test
	public void layersAreAddedHiddenFadedReorderedAndDeletedInTheLayersPanel() {
		view.fullLayout.findViewById(R.id.ic_layers).performClick();
		settle();
		LayersManager layers = view.layersManager;
		// A new layer makes two, and the list shows one row for each.
		layers.layersPanel.findViewById(R.id.new_layer_button).performClick();
		settle();
		assertEquals(2, engine.getIntValue(1));
		assertEquals(2, layers.layersList.getChildCount());

		// rows run top-down: row 0 is the upper layer (index 1)
		View top = layers.layersList.getChildAt(0);
		top.findViewById(R.id.layer_visible).performClick();
		settle();
		assertEquals(0f, engine.getLayerProperty(6, 1), 0f);

		// The row is looked up again after the change, since the list may rebuild its rows.
		top = layers.layersList.getChildAt(0);
		top.findViewById(R.id.single_layer_settings).performClick();
		settle();
		CustomSeekBar opacity = dialogTitled(R.string.layer_options).findViewById(R.id.single_layer_opacity_bar);
		// A slider value of 30 sets layer 1's opacity, property 1, to 0.3.
		opacity.setProgressFromUser(30);
		settle();
		assertEquals(0.3f, engine.getLayerProperty(1, 1), 0.001f);
		dialogTitled(R.string.layer_options).dismiss();

		// drag the top row by its handle below the other one
		View handle = top.findViewById(R.id.layer_drag);
		// The drag starts on the handle's horizontal centre and ends 20 px below the row's bottom,
		// so the row drops below the other one. Layer 0 then holding 0.3 and layer 1 holding 1.0
		// shows the two layers swapped.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		touch(layers.layersList, MotionEvent.ACTION_DOWN, x, top.getTop() + 10);
		touch(layers.layersList, MotionEvent.ACTION_MOVE, x, top.getTop() + top.getHeight() + 20);
		touch(layers.layersList, MotionEvent.ACTION_UP, x, top.getTop() + top.getHeight() + 20);
		settle();
		assertEquals(0.3f, engine.getLayerProperty(1, 0), 0.001f);
		assertEquals(1f, engine.getLayerProperty(1, 1), 0.001f);

		layers.layersList.getChildAt(0).findViewById(R.id.single_layer_settings).performClick();
		settle();
		ListView options = listIn(dialogTitled(R.string.layer_options).findViewById(android.R.id.custom));
		// Row 7 deletes the layer whose settings were opened; the one left keeps the 0.3 opacity.
		options.performItemClick(null, 7, 7);
		settle();
		assertEquals(1, engine.getIntValue(1));
		assertEquals(0.3f, engine.getLayerProperty(1, 0), 0.001f);
		assertEquals(1, layers.layersList.getChildCount());
	}

	@Test
	public void deletingTheOnlyLayerLeavesTheLayerButtonsWorking() {
		view.fullLayout.findViewById(R.id.ic_layers).performClick();
		settle();
		LayersManager layers = view.layersManager;
		layers.layersList.getChildAt(0).findViewById(R.id.single_layer_settings).performClick();
		settle();
		chooseOption(R.string.layer_options, 7); // Delete layer: the only one stays
		assertEquals(1, engine.getIntValue(1));
		// After the refused delete, the panel's buttons must still take clicks.
		assertTrue(layers.layersPanel.findViewById(R.id.new_layer_button).isClickable());
		assertTrue(layers.layersPanel.findViewById(R.id.layers_settings_button).isClickable());
	}

	@Test
	public void mergeAllLayersLeavesOneLayerHoldingTheStrokesOfBoth() {
		// Red and blue lines are drawn straight into the engine, on layer 0 and on the new layer,
		// each from x 10 to x 110 at y 40 and y 80.
		engine.setColourRgb(255, 0, 0);
		engine.onInput(0, 10, 40, 1, 0, 0, 0);
		engine.onInput(1, 110, 40, 1, 0, 0, 0);
		view.fullLayout.findViewById(R.id.ic_layers).performClick();
		settle();
		view.layersManager.layersPanel.findViewById(R.id.new_layer_button).performClick();
		settle();
		engine.setColourRgb(0, 0, 255);
		engine.onInput(0, 10, 80, 1, 0, 0, 0);
		engine.onInput(1, 110, 80, 1, 0, 0, 0);

		view.layersManager.layersPanel.findViewById(R.id.layers_settings_button).performClick();
		settle();
		chooseOption(R.string.layer_options, 3); // Merge all layers
		settle();
		assertEquals(1, engine.getIntValue(1));
		long[] size = engine.getCanvasSize();
		Bitmap merged = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
		// x 60 lies on both lines, so after the merge the single layer shows red at y 40 and blue
		// at y 80.
		assertTrue(activity.GetLayerBitmap(merged, 0));
		assertEquals(Color.RED, merged.getPixel(60, 40));
		assertEquals(Color.BLUE, merged.getPixel(60, 80));
	}

	@Test
	public void multiplyChosenForALayerReadsBackAsMultiply() {
		view.fullLayout.findViewById(R.id.ic_layers).performClick();
		settle();
		view.layersManager.layersList.getChildAt(0).findViewById(R.id.single_layer_settings).performClick();
		settle();
		chooseOption(R.string.layer_options, 1); // Blend mode
		chooseOption(R.string.blend_title, 1); // Multiply
		view.layersManager.layersList.getChildAt(0).findViewById(R.id.single_layer_settings).performClick();
		settle();
		ListView options = listIn(dialogTitled(R.string.layer_options).findViewById(android.R.id.custom));
		// Once the blend mode is set, the layer options' row 1 reads the blend title followed by
		// the mode.
		assertEquals(activity.getString(R.string.blend_title) + " Multiply", options.getAdapter().getItem(1));
	}

	@Test
	public void aHiddenLayersRowShowsItHiddenWithFourLayers() {
		view.fullLayout.findViewById(R.id.ic_layers).performClick();
		settle();
		LayersManager layers = view.layersManager;
		// Three new layers make four in all.
		for (int i = 0; i < 3; i++) {
			layers.layersPanel.findViewById(R.id.new_layer_button).performClick();
			settle();
		}
		// rows run top-down: row 2 is layer 1
		layers.layersList.getChildAt(2).findViewById(R.id.layer_visible).performClick();
		settle();
		assertEquals(0f, engine.getLayerProperty(6, 1), 0f);
		ImageView eye = layers.layersList.getChildAt(2).findViewById(R.id.layer_visible);
		// The eye icon is checked by the resource it was created from.
		assertEquals(R.drawable.ic_visible_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLayerFlippedInTheTransformScreenIsFlippedInTheEngine() throws InterruptedException {
		// a second layer, red on its left half only
		long[] size = engine.getCanvasSize();
		int w = (int) size[0], h = (int) size[1];
		Bitmap left = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// setPixels with a stride of w / 2 fills columns 0 to w/2 - 1 of every row, so only the
		// left half is red.
		int[] red = new int[w / 2 * h];
		java.util.Arrays.fill(red, Color.RED);
		left.setPixels(red, 0, w / 2, 0, 0, w / 2, h);
		assertTrue(activity.ImportImageToNewLayer(left));
		view.fullLayout.findViewById(R.id.ic_layers).performClick();
		settle();
		view.layersManager.layersList.getChildAt(0).findViewById(R.id.single_layer_settings).performClick();
		settle();
		listIn(dialogTitled(R.string.layer_options).findViewById(android.R.id.custom)).performItemClick(null, 6, 6); // Transform layer
		settle();

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The transform screen is started for a result with request code 16.
		assertEquals(16, started.requestCode);
		LayerTransformActivity screen = Robolectric.buildActivity(LayerTransformActivity.class, started.intent).setup().get();
		ImageView layer = screen.findViewById(R.id.transform_layer);
		// The layer image loads on another thread; up to 200 settles wait for it.
		for (int i = 0; i < 200 && layer.getDrawable() == null; i++) settle();
		settle(); // the layer's centre is taken 100 ms after loading
		screen.findViewById(R.id.ic_layer_transform_flip_h).performClick();
		screen.findViewById(R.id.ic_layer_transform_ok).performClick();
		for (int i = 0; i < 200 && !screen.isFinishing(); i++) settle();
		// The result code is handed back with no data intent.
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		settle();

		Bitmap pixels = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		assertTrue(activity.GetLayerBitmap(pixels, 1));
		// After a horizontal flip the left tenth is transparent and the right tenth is red.
		assertEquals(0, Color.alpha(pixels.getPixel(w / 10, h / 2)));
		assertEquals(Color.RED, pixels.getPixel(w - w / 10, h / 2));
	}

	@Test
	public void aPastedLayerCanBeTransformed() {
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		assertTrue(activity.ImportImageToNewLayer(red));
		view.fullLayout.findViewById(R.id.ic_layers).performClick();
		settle();
		view.layersManager.layersList.getChildAt(0).findViewById(R.id.single_layer_settings).performClick();
		settle();
		// Row 9 copies the layer; pasting from the panel's options then opens the transform screen
		// for the copy.
		listIn(dialogTitled(R.string.layer_options).findViewById(android.R.id.custom)).performItemClick(null, 9, 9); // Copy to clipboard
		settle();
		view.layersManager.layersPanel.findViewById(R.id.layers_settings_button).performClick();
		settle();
		chooseOption(R.string.layer_options, 2); // Paste

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		LayerTransformActivity screen = Robolectric.buildActivity(LayerTransformActivity.class, started.intent).setup().get();
		ImageView layer = screen.findViewById(R.id.transform_layer);
		for (int i = 0; i < 200 && layer.getDrawable() == null && !screen.isFinishing(); i++) settle();
		// The transform screen must stay open and show the pasted image.
		assertFalse(screen.isFinishing());
		assertNotNull(layer.getDrawable());
	}

	// ---- settings pop-up ----

	@Test
	public void theSettingsPopUpShowsTheToolsOwnSettingsAndKeepsAChange() {
		view.fullLayout.findViewById(R.id.ic_settings).performClick();
		settle();
		CustomSeekBar thinners = view.settingsManager.settingsView.findViewById(R.id.thinners_bar); // one of the oil brush's
		// The oil brush's thinners slider starts at 50; setting it to 25 must reach the engine as
		// 0.25.
		assertEquals(50, thinners.getProgress());
		thinners.setProgressFromUser(25);
		settle();
		assertEquals(0.25f, engine.getFloatValue(3000000053L), 0.001f);

		view.toolPod.findViewById(R.id.buttonPencil).performClick(); // another tool, then the oil brush again
		settle();
		// The pencil's settings have no thinners slider, so the lookup gives null.
		assertNull(view.settingsManager.settingsView.findViewById(R.id.thinners_bar));
		view.toolPod.findViewById(R.id.buttonOil).performClick();
		settle();
		// Back on the oil brush, the slider shows the 25 set earlier, not the starting 50.
		assertEquals(25, ((CustomSeekBar) view.settingsManager.settingsView.findViewById(R.id.thinners_bar)).getProgress());
	}

	// ---- reference and tracing images ----

	/** Answers the image picker that the app started with a PNG file. */
	private void pickImage(int colour) throws IOException {
		// A 120 × 80 PNG of one colour is written to the app's files folder.
		File png = new File(activity.getFilesDir(), "picked.png");
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Settling first lets the picker launch happen before the started intent is read.
		settle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The picker is answered with RESULT_OK and a file Uri of the written PNG.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		settle();
	}

	private void addReference() throws IOException {
		view.fullLayout.findViewById(R.id.ic_refs).performClick();
		settle();
		view.refTracePopUp.findViewById(R.id.new_ref_button).performClick();
		settle();
		// Confirming the new-reference dialog starts the image picker that pickImage answers.
		dialogTitled(R.string.new_reference).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pickImage(Color.BLUE);
	}

	@Test
	public void aReferenceImageIsAddedAndRemovedInTheReferencesPopUp() throws IOException {
		addReference();
		// Both the reference canvas and the engine count one reference after the pick.
		assertEquals(1, view.refsCanvas.getRefCount());
		assertEquals(1, engine.getIntValue(3));

		ListView refs = view.refTracePopUp.findViewById(R.id.refs_base);
		// The row is built straight from the adapter, so its menu button works without the list
		// being laid out.
		View row = refs.getAdapter().getView(0, null, refs);
		row.findViewById(R.id.ref_menu).performClick();
		settle();
		// Item 2 of the reference options removes it from the canvas and the engine.
		shadowOf(dialogTitled(R.string.refs_options)).clickOnItem(2);
		settle();
		assertEquals(0, view.refsCanvas.getRefCount());
		assertEquals(0, engine.getIntValue(3));
	}

	private void addTracing() throws IOException {
		view.fullLayout.findViewById(R.id.ic_refs).performClick();
		settle();
		view.refTracePopUp.findViewById(R.id.trace_popup_new).performClick();
		settle();
		dialogTitled(R.string.new_trace).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pickImage(Color.RED);
	}

	@Test
	public void aTracingImageIsLoadedAndTurnedOff() throws IOException {
		addTracing();
		// After loading, the manager reports a tracing image, the engine flag is on, and the
		// preview shows it.
		assertTrue(view.tracingManager.isTracingAvailable());
		assertTrue(engine.getBool(1, false));
		assertNotNull(((ImageView) view.tracingManager.traceLayout.findViewById(R.id.traceImage)).getDrawable());

		view.tracingManager.traceLayout.findViewById(R.id.trace_visible).performClick();
		settle();
		// The eye button turns the engine's tracing flag off.
		assertFalse(engine.getBool(1, true));
	}

	@Test
	public void thePlacementBarIsAsHighAsTheTopBarAndADragMovesTheTracingImage() throws IOException {
		addTracing();
		view.tracingManager.traceLayout.findViewById(R.id.trace_settings).performClick();
		settle();
		chooseOption(R.string.tracing_options, 5); // Tracing scale options
		chooseOption(R.string.tracing_scale_options, 1); // Place manually
		// Placing by hand shows an overlay bar that must match the top bar's height.
		assertEquals(view.fullLayout.findViewById(R.id.ic_system).getHeight(),
				view.fullLayout.findViewById(R.id.top_bar_overlay).getHeight());
		View screen = activity.getWindow().getDecorView();
		// A drag of 60 by 40 px across the middle of the window moves the image; after Done the
		// engine's placement must have a non-zero x.
		int x = screen.getWidth() / 2, y = screen.getHeight() / 2;
		touch(screen, MotionEvent.ACTION_DOWN, x, y);
		touch(screen, MotionEvent.ACTION_MOVE, x + 60, y + 40);
		touch(screen, MotionEvent.ACTION_UP, x + 60, y + 40);
		view.fullLayout.findViewById(R.id.ic_overlay_done).performClick();
		settle();
		assertNotEquals(0, engine.getPointSetting(2L, 0)[0]);
	}

	@Test
	public void theTracingPreviewWithoutAnImageIsABlankSquare() {
		assertFalse(view.tracingManager.isTracingAvailable());
		// Even with no tracing image the preview bitmap gets a real height.
		view.tracingManager.updateTraceImage();
		assertTrue(view.tracingManager.traceBitmap.getHeight() > 0);
	}

	// ---- tool presets ----

	/** Opens the tool presets list from the settings pop-up. */
	private ListView openPresets() {
		// The settings button is clicked only when that pop-up is not already the open one, so
		// repeated calls keep the same pop-up.
		if (view.currentlyOpenPopUpId != R.id.ic_settings) {
			view.fullLayout.findViewById(R.id.ic_settings).performClick();
			settle();
		}
		view.settingsManager.settingsView.findViewById(R.id.tool_settings_presets_button).performClick();
		settle();
		return dialogTitled(R.string.presets).findViewById(R.id.canvas_size_preset_list_view);
	}

	private List<String> presetFiles() {
		List<String> names = new ArrayList<>();
		// The engine gives full paths, and only the file names are compared.
		for (String path : engine.getPresetNames()) names.add(new File(path).getName());
		return names;
	}

	private void longPressPreset(ListView list, String name, int menuItem) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CanvasPreset) list.getAdapter().getItem(i)).getFilePath().endsWith("/" + name)) {
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
				settle();
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(menuItem);
				settle();
				return;
			}
		throw new AssertionError("no preset " + name);
	}

	@Test
	public void aToolPresetIsSavedChosenRenamedAndDeleted() {
		openPresets();
		dialogTitled(R.string.presets).findViewById(R.id.canvas_size_preset_new).performClick();
		settle();
		AlertDialog create = dialogTitled(R.string.new_preset);
		((EditText) create.findViewById(R.id.new_preset_name)).setText("Mine");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The preset is saved as its name plus .prs.
		assertEquals(Collections.singletonList("Mine.prs"), presetFiles());

		ListView list = openPresets();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		// Choosing a preset records its path for the first tool.
		assertTrue(PresetManager.presetNames.get(AppGlobals.firstToolId).endsWith("/Mine.prs"));

		longPressPreset(openPresets(), "Mine.prs", 1);
		AlertDialog rename = dialogTitled(R.string.rename);
		((EditText) shadowOf(rename).getView()).setText("Ours");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Collections.singletonList("Ours.prs"), presetFiles());

		longPressPreset(openPresets(), "Ours.prs", 0);
		dialogTitled(R.string.delete_preset).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(presetFiles().isEmpty());
	}

	private static MotionEvent twoFingers(int action, float cx, float cy, float half) {
		// Pointers 0 and 1 sit half to the left and right of (cx, cy), so their distance is twice
		// half.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = cx + (i == 0 ? -half : half);
			at[i].y = cy;
			at[i].pressure = 1;
			at[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// The event carries both pointers, with pressure and size of 1.
		return MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchingAReferenceImageScalesIt() throws IOException {
		addReference();
		// The references pop-up is closed before the canvas is touched.
		view.closePopUp(true, false);
		settle();
		// The list is read from the private field by reflection.
		TransformableItem ref = ((List<TransformableItem>) ReflectionHelpers.getField(view.refsCanvas, "refs")).get(0);
		float x = ref.getX(), y = ref.getY(), scale = ref.getScaleX();
		touch(view.refsCanvas, MotionEvent.ACTION_DOWN, x - 10, y);
		// Pointer index 1 goes down with the fingers 20 px apart; the move spreads them to 40 px
		// about the same centre. The scale should therefore double, while x stays within half a
		// pixel.
		view.refsCanvas.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 10));
		view.refsCanvas.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y, 20));
		view.refsCanvas.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20));
		touch(view.refsCanvas, MotionEvent.ACTION_UP, x - 20, y);
		assertEquals(scale * 2, ref.getScaleX(), 0.01f);
		assertEquals(x, ref.getX(), 0.5f);
	}
}
