// Stand-in for the native painting engine (library "artrage", not available here): Robolectric
// shadow of BaseActivity's native methods, registered in src/test/resources/robolectric.properties.
// Each native does its work on the one PaintingEngine (key table there); callbacks the engine
// queues (doInvalidate, redrawLayers, ...) then run on the activity that made the call.
// Natives left out do nothing here: no built class calls them, or they only tuned the renderer
// (SetUIScale, OnIdleTimer, SetCurrentEnv, ChangeEnv, SizeChange ...).
package com.elbevia.engine;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.function.Supplier;

@Implements(className = "com.elbevia.artrage.BaseActivity", isInAndroidSdk = false)
public class ShadowBaseActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	private static PaintingEngine engine() {
		return PaintingEngine.get();
	}

	/** Runs one engine call, then the callbacks it queued. */
	private <T> T run(Supplier<T> call) {
		T result = call.get();
		PaintingEngine.dispatch(activity);
		return result;
	}

	private void run(Runnable call) {
		call.run();
		PaintingEngine.dispatch(activity);
	}

	// ---- environment, project, painting files ----

	@Implementation
	protected boolean SetupEnv(Bitmap canvas, Bitmap toolPreview, long cores, String language, AssetManager assets,
			String filesDir, String externalDir, String picturesDir, String dcimDir, String musicDir, long rotation, float density, boolean flag,
			String versionName) {
		// Only the two bitmaps and the files and external directories reach the engine; cores,
		// language, assets, the other directories, rotation, density, flag and versionName are
		// ignored.
		return engine().setupEnv(canvas, toolPreview, filesDir, externalDir);
	}

	@Implementation protected boolean SetupProject() { return run(() -> engine().newProject()); }
	/**
	 * Always returns true without touching the engine.
	 */
	@Implementation protected boolean SetCurrentProgressEnv() { return true; }

	@Implementation
	protected boolean CreateNewPainting(long width, long height, long r, long g, long b, long grainIndex, String presetPath,
			float roughness, float metallic, float scale, float opacity, boolean recordScript, String fileName) {
		// opacity is 0..1.
		return run(() -> {
			if (!engine().newPainting(width, height, Color.rgb((int) r, (int) g, (int) b))) return false;
			engine().setGrain(grainIndex, null);
			engine().setPaperValues(metallic, roughness, scale, opacity);
			engine().painting.script = recordScript ? new StringBuilder() : null;
			engine().painting.name = fileName == null ? "" : fileName;
			engine().dirty = false;
			return true;
		});
	}

	@Implementation
	protected long[] GetPaintingDimensions(String paintingFile) {
		return Painting.dimensions(new File(paintingFile));
	}

	@Implementation
	protected long[] GetPTGBitmapForBitmap(Bitmap pngBitmap, String paintingFile, long iWidth, long iHeight) {
		Bitmap composite = Painting.readComposite(new File(paintingFile));
		if (composite == null || pngBitmap == null) return new long[] {-1, -1};
		Painting.drawInto(composite, pngBitmap, true);
		return new long[] {composite.getWidth(), composite.getHeight()};
	}

	@Implementation
	protected boolean DoBackgroundFileRotation(String filename, long rotation, String destination) {
		call("showProgress", 0L, 0L, "Loading File");
		boolean done = PaintingEngine.rotateFile(filename, rotation, destination);
		call("showProgress", 100L, 0L, "Saving File");
		return done;
	}

	private void call(String method, Object... args) {
		PaintingEngine.call(activity, method, args);
	}

	@Implementation
	protected boolean PaintingHasScript(String filename) {
		return Painting.readScript(new File(filename)) != null;
	}

	/** Writes the recording that the painting file fullPathName holds to the file filename. */
	@Implementation
	protected boolean SaveScriptIfRecording(String fullPathName, String filename, String title, boolean bShareSetting) {
		String script = Painting.readScript(new File(fullPathName));
		if (script == null) return false;
		try {
			java.nio.file.Files.write(new File(filename).toPath(), script.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected boolean SetBackboneDataString(long key, String value) {
		if (key == 1) return engine().save(value);
		if (key == 2) return run(() -> engine().load(value));
		return false;
	}

	/**
	 * The key is ignored: any key gives the active preset name of the current tool, or "" when it
	 * has none.
	 */
	@Implementation protected String GetBackboneDataString(long key) { return engine().activePresets.getOrDefault(engine().tool, ""); }
	@Implementation protected boolean ImportImageToNewLayer(Bitmap bmpIn) { return run(() -> engine().importAsLayer(bmpIn)); }

	@Implementation
	protected boolean ImportImageToNewPainting(Bitmap bmpIn) {
		return run(() -> engine().importAsPainting(bmpIn));
	}

	// ---- the view ----

	@Implementation protected void ReassignBitmap(Bitmap bmp) { run(() -> engine().setView(bmp)); }
	@Implementation protected void PassRedraw() { run(() -> engine().setView(engine().view)); }

	@Implementation
	protected boolean GetCompositeBitmap(Bitmap previewPngBitmap) {
		return engine().composite(previewPngBitmap, true);
	}

	@Implementation
	protected long[] GetCurrentCanvasSize() {
		Painting p = engine().painting();
		return new long[] {p.width, p.height};
	}

	@Implementation protected boolean UpdateToolPreviewImage() { return engine().drawToolPreview(); }

	// ---- input, tool, colour ----

	@Implementation
	protected void OnMouseEventDroid(long eventCode, float x, float y, float _pressure, float _tiltX, float _tiltY, float timestamp) {
		run(() -> engine().touch(eventCode, x, y));
	}

	@Implementation protected void SampleThisStroke(float x, float y) { run(() -> engine().sample(x, y)); }
	@Implementation protected void ToolChanged(long newTool) { engine().tool = (int) newTool; }
	@Implementation protected void ColourChanged(int r, int g, int b) { engine().colour = Color.rgb(r, g, b); }
	@Implementation protected void SetToolProperty(long toolItemID, float value) { engine().command(toolItemID, value, -1, -1); }
	@Implementation protected float GetToolProperty(long toolItemID) { return engine().getFloat(toolItemID); }
	@Implementation protected long[] GetCurrentToolPropertyList() { return engine().toolProperties(); }
	@Implementation protected String[] GetToolPresets() { return engine().presets(); }
	@Implementation protected boolean ActivatePreset(String name) { return engine().activatePreset(name, false) != null; }
	@Implementation protected boolean CreatePreset(String name, Bitmap icon) { return engine().createPreset(name, icon); }

	private Bitmap presetIcon(long index) {
		String[] presets = engine().presets();
		return index >= 0 && index < presets.length ? engine().activatePreset(presets[(int) index], true) : null;
	}

	@Implementation
	protected long[] GetPresetIconSize(long iconHalfSizeBit) {
		Bitmap icon = presetIcon(iconHalfSizeBit);
		return icon == null ? new long[] {0, 0} : new long[] {icon.getWidth(), icon.getHeight()};
	}

	@Implementation
	protected boolean GetPresetIcon(long presetindex, Bitmap iconCache) {
		Bitmap icon = presetIcon(presetindex);
		if (icon == null || iconCache == null) return false;
		Painting.drawInto(icon, iconCache, true);
		return true;
	}

	// ---- the keyed data (table in PaintingEngine) ----

	@Implementation protected boolean GetBackboneDataFlag(long key, boolean value) { return engine().getFlag(key, value); }
	@Implementation protected long GetBackboneDataInt(long key) { return engine().getInt(key); }
	@Implementation protected float GetBackboneDataFloat(long key) { return engine().getFloat(key); }

	@Implementation
	protected long[] GetBackboneDataColourArray(long key) {
		// The key is ignored: every key gives the current drawing colour as red, green and blue.
		int c = engine().colour;
		return new long[] {Color.red(c), Color.green(c), Color.blue(c)};
	}

	@Implementation
	protected long[] GetBackboneDataIntArray(long key, int array_length) {
		long[] out = new long[Math.max(2, array_length)];
		Bitmap trace = engine().trace;
		Painting p = engine().painting();
		// 1: tracing image size, 2: its offset on the canvas, else the canvas size
		out[0] = key == 1 ? (trace == null ? 0 : trace.getWidth()) : key == 2 ? engine().traceX : p.width;
		out[1] = key == 1 ? (trace == null ? 0 : trace.getHeight()) : key == 2 ? engine().traceY : p.height;
		return out;
	}

	@Implementation
	protected long[] GetBackboneDataIntArray4(long key, int array_length) {
		Painting p = engine().painting();
		// Ignores the key and gives the full canvas rectangle for any index that isImageLayer
		// accepts, else all zeros.
		return p.isLayer(array_length) ? new long[] {0, 0, p.width, p.height} : new long[] {0, 0, 0, 0};
	}

	@Implementation
	protected boolean GetBackboneDataBitmap(long key, Bitmap out, long swizzle) {
		if (key != 1) return engine().composite(out, true);
		Bitmap trace = engine().trace;
		if (trace == null || out == null) return false;
		Painting.drawInto(trace, out, true);
		return true;
	}

	@Implementation
	protected boolean SetBackboneMessageBitmap(long key, Bitmap in) {
		run(() -> engine().setTrace(in));
		// The key is ignored, and the result only tells whether a bitmap was passed, not whether
		// setTrace used it.
		return in != null;
	}

	@Implementation
	protected void ManualScaleTraceImage(float scale, long x, long y) {
		engine().placeTrace(scale, x, y);
	}

	@Implementation protected void SetBackboneData(long key) { run(() -> engine().message(key)); }
	@Implementation protected void SetBackboneDataInt(long key, long value) { run(() -> engine().setInt(key, value)); }
	@Implementation protected void SetBackboneMessageInt(long key, long value) { run(() -> engine().setInt(key, value)); }

	@Implementation
	protected boolean SetBackboneDataFloat(long key, float value) {
		run(() -> engine().setFloat(key, value));
		return true;
	}

	@Implementation protected void SetBackboneDataBool(long key, boolean value) { run(() -> engine().setFlag(key, value)); }
	@Implementation protected void SetBackboneMessageBool(long key, boolean value) { run(() -> engine().setFlag(key, value)); }

	// ---- layers ----

	@Implementation
	protected void SetLayerPropFloat(long propID, float value, long layerIndex) {
		run(() -> engine().setLayerProp(propID, value, layerIndex));
	}

	@Implementation
	protected void SetLayerPropLong(long propID, long value, long layerIndex) {
		run(() -> engine().setLayerProp(propID, PaintingEngine.mode(propID, value), layerIndex));
	}

	@Implementation
	protected float GetLayerPropFloat(long propID, long layerIndex) {
		return engine().layerProp(propID, layerIndex);
	}

	@Implementation
	protected void DoTwoLayerOperation(long functionID, long slotA, long slotB) {
		run(() -> engine().command(functionID, 0f, slotA, slotB));
	}

	@Implementation
	protected boolean ApplyLayerTransform(long layerIndex, float dx, float dy, float angle, float scaleX, float scaleY, boolean flipX,
			boolean flipY, float anchorOffsetX, float anchorOffsetY) {
		return run(() -> engine().transform(layerIndex, dx, dy, angle, scaleX, scaleY, flipX, flipY, anchorOffsetX, anchorOffsetY));
	}

	@Implementation
	protected boolean GetLayerBitmap(Bitmap layerBitmap, long layerIndex) {
		return engine().layerBitmap(layerBitmap, layerIndex);
	}

	@Implementation
	protected boolean GetActiveLayerBitmap(Bitmap layerBitmap, long flippedColours) {
		// LayerTransformActivity passes the layer's index here.
		return engine().layerBitmap(layerBitmap, flippedColours);
	}

	@Implementation
	protected boolean GetAboveLayerBitmap(Bitmap layerBitmap, long flippedColours) {
		return engine().otherLayers(layerBitmap, flippedColours, true);
	}

	@Implementation
	protected boolean GetBelowLayerBitmap(Bitmap layerBitmap, long flippedColours) {
		return engine().otherLayers(layerBitmap, flippedColours, false);
	}

	@Implementation protected boolean GetAllLayersBitmap(Bitmap aLayerBitmap) { return engine().composite(aLayerBitmap, false); }

	// ---- reference images ----

	@Implementation protected boolean AddRefImage(Bitmap bmpIn) { return engine().addRef(bmpIn); }
	@Implementation protected boolean DeleteRefImage(long tag) { return engine().deleteRef(tag); }

	@Implementation
	protected boolean SetRefImageData(long refTag, float x, float y, float rotation, long width, long height) {
		return engine().setRefData(refTag, x, y, rotation, width, height);
	}

	@Implementation
	protected float[] GetRefImageData(long refTag) {
		Painting.Ref r = engine().ref(refTag);
		return r == null ? new float[] {0, 0, 0, 0, 0} : r.data.clone();
	}

	@Implementation
	protected long[] GetRefImageDimen(long refTag) {
		Painting.Ref r = engine().ref(refTag);
		return r == null ? new long[] {0, 0} : new long[] {r.bitmap.getWidth(), r.bitmap.getHeight()};
	}

	@Implementation
	protected boolean GetRefImageBmp(Bitmap bmpOut, long refTag) {
		Painting.Ref r = engine().ref(refTag);
		if (r == null || bmpOut == null) return false;
		Painting.drawInto(r.bitmap, bmpOut, true);
		return true;
	}

	// ---- paper, grain, canvas presets (new-painting screen) ----

	@Implementation protected long[] GetCanvasValues() { return engine().canvasValues(); }

	@Implementation
	protected boolean GetCanvasGrainBitmap(Bitmap grain) {
		if (grain == null) return false;
		Painting.drawInto(engine().grain(), grain, true);
		return true;
	}

	@Implementation
	protected boolean SetGrainImageByIndex(long newIndex, Bitmap icon) {
		engine().setGrain(newIndex, newIndex == -1 ? icon : installedGrain(newIndex));
		Bitmap grain = engine().grain();
		// The activity keeps the grain in its grainBitmap field through this callback.
		Bitmap out = (Bitmap) PaintingEngine.call(activity, "getGrainBitmapForSize", (long) grain.getWidth(), (long) grain.getHeight());
		if (out == null) return false;
		Painting.drawInto(grain, out, true);
		return true;
	}

	/** The app's installed grains are its assets in Resources_NDK/Grains/Installed, by index. */
	private Bitmap installedGrain(long index) {
		try {
			String dir = "Resources_NDK/Grains/Installed";
			String[] files = activity.getAssets().list(dir);
			if (files == null || index < 0 || index >= files.length) return null;
			try (InputStream in = activity.getAssets().open(dir + "/" + files[(int) index])) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected boolean SetCanvasValues(long r, long g, long b, float metallic, float roughness, float scale,
			float opacity, long grainIndex, String presetPath) {
		// Only the colour is applied; metallic, roughness, scale, opacity, grainIndex and
		// presetPath are ignored, and the result is always true.
		run(() -> engine().setPaper(r, g, b));
		return true;
	}

	@Implementation
	protected boolean SetupCanvasProxyImage(Bitmap previewPngBitmapIn, boolean bgLayerExists) {
		// Only keeps the bitmap for RenderCanvasProxyImageWithBitmap; bgLayerExists is ignored.
		engine().proxy = previewPngBitmapIn;
		return previewPngBitmapIn != null;
	}

	@Implementation
	protected boolean RenderCanvasProxyImageWithBitmap(long r, long g, long b, Bitmap grain, float metallic,
			float roughness, float scale, float opacity) {
		return engine().renderPaper(engine().proxy, r, g, b, grain, metallic, roughness, scale, opacity, true);
	}

	/** Canvas presets are the app's assets: the path named, as assets are stored, with ".mp3" added. */
	@Implementation
	protected long[] GetPresetValues(String presetID) {
		String path = (presetID.startsWith("/") ? presetID.substring(1) : presetID) + ".mp3";
		try (InputStream in = activity.getAssets().open(path); Scanner s = new Scanner(in).useDelimiter("\\A")) {
			return Painting.presetValues(s.hasNext() ? s.next() : "");
		} catch (IOException | RuntimeException e) {
			return new long[0];
		}
	}

	@Implementation
	protected boolean GetCanvasPresetBitmap(String projectPath, Bitmap ioBitmap) {
		long[] v = GetPresetValues(projectPath);
		if (v.length != 7 || ioBitmap == null) return false;
		return engine().renderPaper(ioBitmap, v[0], v[1], v[2], engine().grain(), v[3] / 100f, v[4] / 100f, v[5] / 100f, v[6] / 100f, false);
	}
}
