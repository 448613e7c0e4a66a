// Stand-in for the native painting engine (library "artrage", not available here): one engine for
// the process, as the native library is, holding the open painting, the current tool with its size
// and settings, the current colour, tool presets, the undo and redo history, and the bitmaps the
// activity handed over (the canvas bitmap that the view shows, the tool preview, the canvas proxy).
// ShadowBaseActivity serves BaseActivity's native methods from it.
//
// Keys, read from the call sites (MainView*, LayersManager, LayersAdapter, ColourPod,
// SettingsManager, TracingManager, BaseActivity, NewPaintingActivity, LayerTransformActivity):
//
//   Get...Flag(key):      1 tracing image visible, 2 tracing image loaded, 3 undo available,
//                         4 redo available, 5 painting dirty, 6 colour tracing on,
//                         8 / 9 current layer has paint (cut / copy offered); others: last value set
//   Get...Int/Long(key):  1 layer count, 2 current layer, 3 reference image count,
//                         4 current tool, 5 current layer's blend mode
//   Get...Float(key):     2 tool size 0..1, 3 metallic 0..1, 4 current tool id, 7 canvas rotation
//                         (fraction of a turn); 30000000xx: the current tool's setting
//   Get...ColourArray(1): current colour {r, g, b};  Get...String(1): the tool's active preset
//   Get...IntArray4(0,i): bounds {l, t, r, b} of layer i;  Get...IntArray(1,n): tracing image size
//   Get...Bitmap(1, bmp): the tracing image, (0, bmp): the composite
//   GetLayerPropFloat(p, i): 1 opacity, 2 and 6 visible (1/0), 3 angle, 4 blend mode, 5 bump mode,
//                         8 / 9 layer has paint
//   Set...String(1, name): save the painting to name (a path, or a name in <app files>/Paintings/);
//   Set...String(2, name): open that painting
//   Set...Data(key):      1 reset the current tool's settings, 3 painting saved (clears dirty)
//   Set...Int(1 or 2, i): select layer i;  Set...MessageBool(2, b): painting came from an import
//   Set...Float(2, v): tool size, (3, v): metallic, (4, v): tool, (7, v): canvas rotation
//   Commands, whichever setter carries them (value v, layer i = the index given, else current):
//     3001000088 undo, 3001000089 redo
//     3001000019 add a layer above the current one, 3001000020 and 3001000285 (the layer
//                options list's delete) delete layer i,
//     3001000278 duplicate layer i, 3001000279 clear layer i, 3001000283 merge layer i down,
//     3001000029 merge all visible layers into the lowest of them,
//     3001000081 fill layer i with the current colour,
//     3001000296 move layer a to index b (DoTwoLayerOperation(key, a, b))
//     3001000289 layer opacity v, 3001000291 / 3001000292 layer visibility v (1/0),
//     3001000294 layer blend mode (v = blend id 3000000169..., see mode), 3001000295 bump mode (3000000197...)
//     3001000167 colour tracing on/off (v), 3001000168 toggle the tracing image's visibility,
//     3001000170 tracing mode on
//     3001000325 metallic v, 3000000100 tool size v, other 30000000xx: the current tool's setting v
//   Tools (ToolChanged): 4906 eraser clears, 4909 sampler picks the colour, 4921 fill floods;
//   every other tool paints lines in the current colour and size.
//   GetCurrentToolPropertyList: size, then the current tool's own settings (TOOL_SETTINGS), each
//   with a default until changed, kept per tool.
//   Touch (OnMouseEventDroid): event 0 down, 2 move, 1 up (3 cancel), at canvas coordinates.
package com.elbevia.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class PaintingEngine {

	static final int ERASER = 4906, SAMPLER = 4909, FILL = 4921;
	private static final int UNDO_LEVELS = 20;
	private static PaintingEngine instance;

	/** The engine of this test's application: each test starts with a fresh one, as a fresh process would. */
	static synchronized PaintingEngine get() {
		Object app = RuntimeEnvironment.getApplication();
		if (instance == null || instance.app != app) instance = new PaintingEngine(app);
		return instance;
	}

	private final Object app;

	private PaintingEngine(Object app) {
		this.app = app;
	}

	Painting painting;
	Bitmap view, toolPreview, proxy;
	String appPath = "", externalPath = "";
	int tool = 4900;
	int colour = Color.BLACK;
	float metallic;
	float rotation;
	boolean dirty;
	final Map<Integer, Map<Long, Float>> toolSettings = new HashMap<>();
	final Map<Integer, String> activePresets = new HashMap<>();
	final Map<Long, Boolean> flags = new HashMap<>();
	final Map<Long, Float> values = new HashMap<>();
	Bitmap trace, placedTrace;
	float traceScale = 1f, traceOpacity = 1f;
	long traceX, traceY;
	boolean traceVisible, tracing;
	private final Deque<Painting.State> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
	private float lastX, lastY;
	private boolean stroking;
	private final List<Object[]> callbacks = new ArrayList<>();

	// ---- callbacks into the activity (BaseActivity's abstract methods), run after the engine call ----

	private void callback(String method, Object... args) {
		callbacks.add(new Object[] {method, args});
	}

	/** Runs the queued callbacks on the activity that made the native call, outside the engine's lock. */
	static void dispatch(Activity activity) {
		List<Object[]> queued;
		synchronized (get()) {
			queued = new ArrayList<>(get().callbacks);
			get().callbacks.clear();
		}
		for (Object[] c : queued) call(activity, (String) c[0], (Object[]) c[1]);
	}

	static Object call(Activity activity, String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> type = args[i] instanceof Long ? long.class : args[i] instanceof Boolean ? boolean.class
					: args[i] instanceof int[] ? int[].class : args[i].getClass();
			params[i] = ClassParameter.from((Class) type, args[i]);
		}
		return ReflectionHelpers.callInstanceMethod(activity, method, params);
	}

	// ---- environment and painting ----

	/** filesDir and externalDir end in "/": paintings go to filesDir/Paintings, presets to externalDir/ArtRage/... */
	synchronized boolean setupEnv(Bitmap canvasBitmap, Bitmap toolPreviewBitmap, String filesDir, String externalDir) {
		view = canvasBitmap;
		toolPreview = toolPreviewBitmap;
		appPath = filesDir == null ? "" : filesDir;
		externalPath = externalDir == null ? "" : externalDir;
		return true;
	}

	Painting painting() {
		if (painting == null) newProject();
		return painting;
	}

	/** A new blank painting the size of the canvas bitmap (or 1024 x 768 before there is one). */
	synchronized boolean newProject() {
		return newPainting(view != null ? view.getWidth() : 1024, view != null ? view.getHeight() : 768, Color.rgb(255, 255, 250));
	}

	synchronized boolean newPainting(long width, long height, int paper) {
		if (width <= 0 || height <= 0) return false;
		setPainting(new Painting((int) width, (int) height, paper));
		return true;
	}

	File paintingFile(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File(appPath + "Paintings/" + name);
	}

	synchronized boolean save(String name) {
		try {
			painting().name = new File(name).getName();
			painting.write(paintingFile(name));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	synchronized boolean load(String name) {
		try {
			setPainting(Painting.read(paintingFile(name)));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	synchronized void setPainting(Painting p) {
		painting = p;
		undo.clear();
		redo.clear();
		dirty = false;
		render();
		callback("redrawLayers");
		callback("doInvalidate");
	}

	static boolean rotateFile(String src, long degrees, String dst) {
		try {
			Painting p = Painting.read(new File(src));
			p.rotate((int) degrees);
			p.write(new File(dst));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// ---- the view ----

	/** Draws the composite (and the tracing image over it, when shown) into the canvas bitmap the view shows. */
	void render() {
		if (view == null || view.isRecycled() || painting == null) return;
		Painting.drawInto(painting.composite(), view, true);
		if (trace != null && traceVisible) {
			Paint half = new Paint(Paint.FILTER_BITMAP_FLAG);
			half.setAlpha(Math.round(traceOpacity * 128));
			new Canvas(view).drawBitmap(placedTrace(), null, new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), half);
		}
	}

	synchronized void setView(Bitmap bmp) {
		view = bmp;
		render();
		callback("doInvalidate");
	}

	// ---- undo and redo: the layers as they were before each stroke or layer command ----

	private void remember() {
		undo.push(new Painting.State(painting()));
		while (undo.size() > UNDO_LEVELS) undo.removeLast();
		redo.clear();
		dirty = true;
	}

	private void step(Deque<Painting.State> from, Deque<Painting.State> to) {
		if (from.isEmpty()) return;
		to.push(new Painting.State(painting));
		from.pop().restore(painting);
		dirty = true;
		changed(true);
	}

	private void changed(boolean structure) {
		render();
		if (structure) callback("redrawLayers");
		else callback("updateLayerPreview", (long) painting.current);
		callback("doInvalidate");
	}

	// ---- touch input ----

	synchronized void touch(long event, float x, float y) {
		Painting p = painting();
		if (tool == SAMPLER) {
			if (event != 1 && x >= 0 && y >= 0 && x < p.width && y < p.height) sample(x, y);
			return;
		}
		if (event == 0) {
			remember();
			stroking = true;
			record("stroke tool %d colour %06x size %.2f points %.1f,%.1f", tool, colour & 0xffffff, toolSize(), x, y);
			if (tool == FILL) {
				flood(p.currentLayer().bitmap, (int) x, (int) y, strokeColour(x, y));
				stroking = false;
				record("\n");
			} else {
				line(x, y, x, y);
			}
			lastX = x;
			lastY = y;
			changed(false);
		} else if (event == 2 && stroking) {
			line(lastX, lastY, x, y);
			record(" %.1f,%.1f", x, y);
			lastX = x;
			lastY = y;
			render();
			callback("doInvalidate");
		} else if (event == 1 || event == 3) {
			if (stroking) {
				line(lastX, lastY, x, y);
				record(" %.1f,%.1f\n", x, y);
			}
			stroking = false;
			changed(false);
		}
	}

	/** Adds to the painting's script, when it records one: a line per stroke with its tool, colour, size and points. */
	private void record(String format, Object... args) {
		if (painting.script != null) painting.script.append(String.format(java.util.Locale.ROOT, format, args));
	}

	/** With colour tracing on, the colour comes from the tracing image under the point. */
	private int strokeColour(float x, float y) {
		if (tracing && trace != null) {
			Bitmap placed = placedTrace();
			if (x >= 0 && y >= 0 && x < placed.getWidth() && y < placed.getHeight()) {
				int c = placed.getPixel((int) x, (int) y);
				if (Color.alpha(c) != 0) return c | 0xff000000;
			}
		}
		return colour;
	}

	private void line(float x0, float y0, float x1, float y1) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(Math.max(1f, toolSize() * 100f));
		paint.setColor(strokeColour(x1, y1));
		if (tool == ERASER) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		new Canvas(painting().currentLayer().bitmap).drawLine(x0, y0, x1, y1, paint);
	}

	private static void flood(Bitmap bmp, int x, int y, int colour) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h) return;
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		int target = px[y * w + x];
		if (target == colour) return;
		ArrayDeque<Integer> todo = new ArrayDeque<>();
		todo.push(y * w + x);
		while (!todo.isEmpty()) {
			int i = todo.pop();
			if (px[i] != target) continue;
			px[i] = colour;
			int cx = i % w, cy = i / w;
			if (cx > 0) todo.push(i - 1);
			if (cx < w - 1) todo.push(i + 1);
			if (cy > 0) todo.push(i - w);
			if (cy < h - 1) todo.push(i + w);
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	synchronized void sample(float x, float y) {
		Painting p = painting();
		int px = p.composite().getPixel(Math.max(0, Math.min(p.width - 1, (int) x)), Math.max(0, Math.min(p.height - 1, (int) y)));
		colour = px | 0xff000000;
		callback("changeColourUI", new int[] {Color.red(colour), Color.green(colour), Color.blue(colour)}, false);
		callback("showColourSampler", (long) Color.red(colour), (long) Color.green(colour), (long) Color.blue(colour), (long) x, (long) y);
	}

	// ---- tool ----

	Map<Long, Float> settings() {
		Map<Long, Float> s = toolSettings.get(tool);
		if (s == null) toolSettings.put(tool, s = new HashMap<>());
		return s;
	}

	float toolSize() {
		return settings().getOrDefault(3000000100L, defaultSetting(3000000100L));
	}

	/** Each tool's settings after size: the ids (less 3000000000) of the rows SettingsManager makes, as their names fit the tool. */
	private static final Map<Integer, int[]> TOOL_SETTINGS = new HashMap<>();
	static {
		TOOL_SETTINGS.put(4900, new int[] {52, 53, 54, 63});         // oil: pressure, thinners, loading, auto clean
		TOOL_SETTINGS.put(4901, new int[] {52, 55, 57, 95});         // pencil: pressure, softness, tilt angle, precise
		TOOL_SETTINGS.put(4902, new int[] {52, 55});                 // crayon: pressure, softness
		TOOL_SETTINGS.put(4904, new int[] {52, 101, 74});            // felt pen: pressure, opacity, square head
		TOOL_SETTINGS.put(4905, new int[] {96, 52, 97});             // knife: knife type, pressure, smudge
		TOOL_SETTINGS.put(4906, new int[] {52, 55});                 // eraser: pressure, softness
		TOOL_SETTINGS.put(4908, new int[] {52, 53, 59});             // tube: pressure, thinners, auto flow
		TOOL_SETTINGS.put(4909, new int[] {69, 68});                 // sampler: sample lighting, sample single layer
		TOOL_SETTINGS.put(4913, new int[] {61, 60, 62, 87});         // glitter: glitter type, glitter size, multicolour, spread
		TOOL_SETTINGS.put(4914, new int[] {52, 57, 90});             // airbrush: pressure, tilt angle, falloff
		TOOL_SETTINGS.put(4915, new int[] {52, 54, 63});             // roller: pressure, loading, auto clean
		TOOL_SETTINGS.put(4916, new int[] {52, 56, 70, 89, 64});     // watercolour: pressure, wetness, colour bleed, paper wetness, insta-dry
		TOOL_SETTINGS.put(4917, new int[] {52, 75, 58, 72, 73, 88}); // ink pen: pressure, smoothing, taper length, aspect, rotation, antialias
		TOOL_SETTINGS.put(4918, new int[] {52, 91, 92, 93});         // gloop pen: pressure, drip size, drip spike, drip spread
		TOOL_SETTINGS.put(4921, new int[] {80, 71, 78, 79, 77, 68}); // fill: fill opacity, blend mode, edge width, inner/outer blur, sample single layer
	}

	/** A tool setting before it is changed: size 0.1; opacities and antialias full; other boxes, types and the blend mode 0; sliders half. */
	static float defaultSetting(long key) {
		switch ((int) (key - 3000000000L)) {
			case 100: return 0.1f;
			case 80: case 88: case 101: return 1f;
			case 59: case 61: case 63: case 64: case 68: case 69: case 71: case 74: case 89: case 95: case 96: return 0f;
			default: return 0.5f;
		}
	}

	/** The current tool's property ids (size first), as the int values the settings panel matches. */
	synchronized long[] toolProperties() {
		int[] own = TOOL_SETTINGS.getOrDefault(tool, new int[0]);
		long[] ids = new long[own.length + 1];
		ids[0] = (int) 3000000100L;
		for (int i = 0; i < own.length; i++) ids[i + 1] = (int) (3000000000L + own[i]);
		return ids;
	}

	synchronized boolean drawToolPreview() {
		if (toolPreview == null || toolPreview.isRecycled()) return false;
		toolPreview.eraseColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		paint.setColor(tool == ERASER ? Color.WHITE : colour);
		int w = toolPreview.getWidth(), h = toolPreview.getHeight();
		paint.setStrokeWidth(Math.max(1f, Math.min(h, toolSize() * 100f)));
		paint.setStrokeCap(Paint.Cap.ROUND);
		Canvas c = new Canvas(toolPreview);
		c.drawLine(h / 2f, h / 2f, w - h / 2f, h / 2f, paint);
		// the tool's other settings along the foot, one grey bar each, as long as its value (0..1)
		long[] ids = toolProperties();
		Paint bar = new Paint();
		bar.setColor(Color.GRAY);
		for (int i = 1; i < ids.length; i++)
			c.drawRect(0, h - 2 * i, w * Math.min(1f, getFloat(ids[i])), h - 2 * i + 1, bar);
		return true;
	}

	// ---- the keyed getters and setters (table at the top) ----

	synchronized boolean getFlag(long key, boolean dflt) {
		Painting p = painting();
		switch ((int) key) {
			case 1: return traceVisible;
			case 2: return trace != null;
			case 3: return !undo.isEmpty();
			case 4: return !redo.isEmpty();
			case 5: return dirty;
			case 6: return tracing;
			case 8:
			case 9: return !p.currentLayer().isEmpty();
			default: return flags.getOrDefault(key, dflt);
		}
	}

	synchronized long getInt(long key) {
		Painting p = painting();
		switch ((int) key) {
			case 1: return p.layers.size();
			case 2: return p.current;
			case 3: return p.refs.size();
			case 4: return tool;
			case 5: return p.currentLayer().blend;
			default: return (long) getFloat(key);
		}
	}

	synchronized float getFloat(long key) {
		if (key < 0) key += 1L << 32; // property ids as the tool property list gives them (int)
		switch ((int) key) {
			case 1: return traceOpacity;
			case 6: return traceScale;
			case 2: return toolSize();
			case 3: return metallic;
			case 4: return tool;
			case 7: return rotation;
			default:
				if (key >= 3000000000L && key < 3001000000L) return settings().getOrDefault(key, defaultSetting(key));
				return values.getOrDefault(key, 0f);
		}
	}

	synchronized float layerProp(long prop, long index) {
		Painting p = painting();
		if (!p.isLayer(index)) return 0f;
		Painting.Layer l = p.layers.get((int) index);
		switch ((int) prop) {
			case 1: return l.opacity;
			case 2:
			case 6: return l.visible ? 1f : 0f;
			case 4: return l.blend;
			case 5: return l.bump;
			case 8:
			case 9: return l.isEmpty() ? 0f : 1f;
			default: return 0f;
		}
	}

	synchronized void setFlag(long key, boolean value) {
		if (key >= 3000000000L) command(key, value ? 1f : 0f, -1, -1);
		else if (key == 1) traceVisible = value && trace != null;
		else flags.put(key, value);
	}

	synchronized void setInt(long key, long value) {
		if (key >= 3000000000L) command(key, mode(key, value), value, -1);
		else if (key == 1 || key == 2) select(value);
		else values.put(key, (float) value);
	}

	synchronized void setFloat(long key, float value) {
		switch ((int) key) {
			case 2: settings().put(3000000100L, value); break;
			case 3: metallic = value; break;
			case 4: tool = (int) value; break;
			case 7: rotation = value; break;
			default:
				if (key >= 3000000000L) command(key, value, -1, -1);
				else values.put(key, value);
		}
	}

	synchronized void message(long key) {
		if (key == 1) {
			settings().clear();
		} else if (key == 3) {
			dirty = false;
		} else if (key >= 3000000000L) {
			command(key, 0f, -1, -1);
		}
	}

	synchronized void select(long index) {
		if (painting().isLayer(index)) painting.current = (int) index;
	}

	/** Layer commands, history and settings by key; index (and to) -1 = the current layer. */
	synchronized void command(long key, float value, long index, long to) {
		if (key < 0) key += 1L << 32;
		Painting p = painting();
		int i = (int) (p.isLayer(index) ? index : p.current);
		Painting.Layer l = p.layers.get(i);
		if (key == 3001000088L) {
			step(undo, redo);
		} else if (key == 3001000089L) {
			step(redo, undo);
		} else if (key == 3001000019L) {
			remember();
			p.layers.add(p.current + 1, p.newLayer());
			p.current++;
			changed(true);
			callback("updateSelectedLayer", (long) p.current);
		} else if (key == 3001000020L || key == 3001000285L) {
			if (p.layers.size() < 2) return;
			remember();
			p.layers.remove(i);
			p.current = Math.min(i, p.layers.size() - 1);
			changed(true);
		} else if (key == 3001000278L) {
			remember();
			Painting.Layer copy = l.copy();
			copy.name = l.name + " copy";
			p.layers.add(i + 1, copy);
			p.current = i + 1;
			changed(true);
		} else if (key == 3001000279L || key == 3001000081L) {
			remember();
			l.bitmap.eraseColor(key == 3001000081L ? colour : Color.TRANSPARENT);
			changed(false);
		} else if (key == 3001000283L) {
			if (i == 0) return;
			remember();
			new Canvas(p.layers.get(i - 1).bitmap).drawBitmap(l.bitmap, 0, 0, Painting.layerPaint(l));
			p.layers.remove(i);
			p.current = i - 1;
			changed(true);
		} else if (key == 3001000029L) {
			List<Painting.Layer> shown = new ArrayList<>();
			for (Painting.Layer v : p.layers) if (v.visible) shown.add(v);
			if (shown.size() < 2) return;
			remember();
			Painting.Layer merged = shown.get(0);
			merged.bitmap = p.flatten(0, p.layers.size(), false);
			merged.opacity = 1f;
			merged.blend = 0;
			p.layers.removeAll(shown.subList(1, shown.size()));
			p.current = p.layers.indexOf(merged);
			changed(true);
		} else if (key == 3001000296L) {
			if (!p.isLayer(index) || !p.isLayer(to) || index == to) return;
			remember();
			p.layers.add((int) to, p.layers.remove((int) index));
			p.current = (int) to;
			changed(true);
		} else if (key == 3001000289L) {
			l.opacity = Math.max(0f, Math.min(1f, value));
			dirty = true;
			render();
			callback("updateLayerOpacity", (long) i);
			callback("doInvalidate");
		} else if (key == 3001000291L || key == 3001000292L) {
			l.visible = value != 0f;
			dirty = true;
			render();
			callback("updateLayerVisibility", (long) i);
			callback("doInvalidate");
		} else if (key == 3001000294L || key == 3001000295L) {
			remember();
			if (key == 3001000294L) l.blend = (int) value;
			else l.bump = (int) value;
			changed(false);
		} else if (key == 3001000167L) {
			tracing = value != 0f;
		} else if (key == 3001000168L) {
			traceVisible = !traceVisible;
			render();
			callback("doInvalidate");
		} else if (key == 3001000170L) {
			traceVisible = trace != null;
			render();
		} else if (key == 3001000325L) {
			metallic = value;
		} else if (key >= 3000000000L && key < 3001000000L) {
			settings().put(key, value);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * Blend and bump modes come as ids (3000000169..., 3000000197...). A blend id is kept as the value
	 * MainView.blendModesMapping gives its row: the id less 3000000169, but 27 for Multiply (3000000195);
	 * a bump id as its index.
	 */
	static float mode(long prop, long value) {
		if (prop == 3001000294L && value == 3000000195L) return 27;
		if (prop == 3001000294L && value >= 3000000169L) return value - 3000000169L;
		if (prop == 3001000295L && value >= 3000000197L) return value - 3000000197L;
		return value;
	}

	synchronized void setLayerProp(long prop, float value, long index) {
		if (prop >= 3000000000L) {
			command(prop, value, index, -1);
			return;
		}
		long[] keys = {0, 3001000289L, 3001000291L, 0, 3001000294L, 3001000295L, 3001000292L};
		if (prop > 0 && prop < keys.length && keys[(int) prop] != 0) command(keys[(int) prop], value, index, -1);
	}

	// ---- layer images ----

	synchronized boolean layerBitmap(Bitmap out, long index) {
		Painting p = painting();
		if (out == null || !p.isLayer(index)) return false;
		Painting.drawInto(p.layers.get((int) index).bitmap, out, true);
		return true;
	}

	/** The visible layers above (above = true) or below the index, the paper included below. */
	synchronized boolean otherLayers(Bitmap out, long index, boolean above) {
		Painting p = painting();
		if (out == null || !p.isLayer(index)) return false;
		Painting.drawInto(above ? p.flatten((int) index + 1, p.layers.size(), false) : p.flatten(0, (int) index, true), out, true);
		return true;
	}

	synchronized boolean composite(Bitmap out, boolean withPaper) {
		if (out == null) return false;
		Painting p = painting();
		Painting.drawInto(p.flatten(0, p.layers.size(), withPaper), out, true);
		return true;
	}

	/** Moves, turns (radians, about cx, cy), scales and flips one layer, or all with index -1. */
	synchronized boolean transform(long index, float dx, float dy, float angle, float sx, float sy, boolean flipX, boolean flipY, float cx, float cy) {
		Painting p = painting();
		if (index != -1 && !p.isLayer(index)) return false;
		Matrix m = new Matrix();
		m.postTranslate(-cx, -cy);
		m.postScale(flipX ? -sx : sx, flipY ? -sy : sy);
		m.postRotate((float) Math.toDegrees(angle));
		m.postTranslate(cx + dx, cy + dy);
		if (m.isIdentity()) return true;
		remember();
		for (int i = 0; i < p.layers.size(); i++) {
			if (index != -1 && i != index) continue;
			Painting.Layer l = p.layers.get(i);
			Bitmap moved = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888);
			new Canvas(moved).drawBitmap(l.bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
			l.bitmap = moved;
		}
		changed(true);
		return true;
	}

	synchronized boolean importAsLayer(Bitmap bmp) {
		if (bmp == null) return false;
		Painting p = painting();
		remember();
		Painting.Layer l = p.newLayer();
		float scale = Math.min(1f, Math.min((float) p.width / bmp.getWidth(), (float) p.height / bmp.getHeight()));
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postTranslate((p.width - bmp.getWidth() * scale) / 2f, (p.height - bmp.getHeight() * scale) / 2f);
		new Canvas(l.bitmap).drawBitmap(bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		p.layers.add(p.current + 1, l);
		p.current++;
		changed(true);
		return true;
	}

	synchronized boolean importAsPainting(Bitmap bmp) {
		if (bmp == null || !newPainting(bmp.getWidth(), bmp.getHeight(), Color.WHITE)) return false;
		new Canvas(painting.currentLayer().bitmap).drawBitmap(bmp, 0, 0, null);
		render();
		return true;
	}

	// ---- paper: colour, grain and the canvas preview of the new-painting screen ----

	synchronized long[] canvasValues() {
		Painting p = painting();
		Bitmap g = grain();
		return new long[] {Color.red(p.paper), Color.green(p.paper), Color.blue(p.paper), p.metallic, p.roughness,
				g.getWidth(), g.getHeight(), p.grainScale, p.grainOpacity};
	}

	synchronized Bitmap grain() {
		Painting p = painting();
		return p.grain != null ? p.grain : Painting.grain(p.grainIndex);
	}

	/** The grain by index (its image, if the app has it installed) or the custom image with index -1. */
	synchronized void setGrain(long index, Bitmap image) {
		Painting p = painting();
		p.grainIndex = (int) index;
		p.grain = image != null ? image.copy(Bitmap.Config.ARGB_8888, false) : null;
		dirty = true;
	}

	synchronized void setPaper(long r, long g, long b) {
		painting().paper = Color.rgb((int) r, (int) g, (int) b);
		dirty = true;
		render();
		callback("doInvalidate");
	}

	/** The painting's metallic, roughness, grain scale and grain opacity, given 0..1, kept 0..100. */
	synchronized void setPaperValues(float metallic, float roughness, float scale, float opacity) {
		Painting p = painting();
		p.metallic = Math.round(metallic * 100);
		p.roughness = Math.round(roughness * 100);
		p.grainScale = Math.round(scale * 100);
		p.grainOpacity = Math.round(opacity * 100);
	}

	/** The paper in the given colour with the grain over it, metallic, roughness, scale and opacity 0..1. */
	synchronized boolean renderPaper(Bitmap out, long r, long g, long b, Bitmap grain, float metallic, float roughness, float scale, float opacity, boolean keep) {
		if (out == null) return false;
		if (keep) setPaperValues(metallic, roughness, scale, opacity);
		out.eraseColor(Color.rgb((int) r, (int) g, (int) b));
		if (grain != null && grain.getWidth() > 0) {
			Paint paint = new Paint();
			paint.setAlpha(Math.round(opacity * 255));
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			int step = Math.max(1, Math.round(grain.getWidth() * Math.max(0.1f, scale * 2)));
			Canvas c = new Canvas(out);
			for (int y = 0; y < out.getHeight(); y += step)
				for (int x = 0; x < out.getWidth(); x += step)
					c.drawBitmap(grain, null, new android.graphics.Rect(x, y, x + step, y + step), paint);
		}
		return true;
	}

	// ---- reference images and the tracing image ----

	synchronized boolean addRef(Bitmap bmp) {
		if (bmp == null) return false;
		painting().refs.add(new Painting.Ref(bmp.copy(Bitmap.Config.ARGB_8888, false)));
		dirty = true;
		return true;
	}

	synchronized boolean deleteRef(long index) {
		List<Painting.Ref> refs = painting().refs;
		if (index == -1) refs.clear();
		else if (index >= 0 && index < refs.size()) refs.remove((int) index);
		else return false;
		dirty = true;
		return true;
	}

	synchronized Painting.Ref ref(long index) {
		List<Painting.Ref> refs = painting().refs;
		return index >= 0 && index < refs.size() ? refs.get((int) index) : null;
	}

	synchronized boolean setRefData(long index, float x, float y, float rotation, long w, long h) {
		Painting.Ref r = ref(index);
		if (r == null) return false;
		r.data = new float[] {w, h, rotation, x, y};
		return true;
	}

	synchronized void setTrace(Bitmap bmp) {
		trace = bmp == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, false);
		traceVisible = trace != null;
		traceScale = 1f;
		traceX = traceY = 0;
		placedTrace = null;
		render();
		callback("doInvalidate");
	}

	/** Scales the tracing image (1 = canvas wide) and places its corner at (x, y) on the canvas. */
	synchronized void placeTrace(float scale, long x, long y) {
		if (trace == null || scale <= 0) return;
		traceScale = scale;
		traceX = x;
		traceY = y;
		placedTrace = null;
		render();
	}

	/** The tracing image as placed, at canvas size. */
	Bitmap placedTrace() {
		Painting p = painting();
		if (placedTrace == null || placedTrace.getWidth() != p.width || placedTrace.getHeight() != p.height) {
			placedTrace = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888);
			Matrix m = new Matrix();
			float scale = traceScale * p.width / trace.getWidth();
			m.postScale(scale, scale);
			m.postTranslate(traceX, traceY);
			new Canvas(placedTrace).drawBitmap(trace, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		return placedTrace;
	}

	// ---- presets: <external>/ArtRage/Resources/Tool Presets/<tool name>/<name>.prs, a zip ----

	File presetFolder() {
		String toolName = (String) ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.elbevia.artrage.AppGlobals"),
				"toolName", ClassParameter.from(int.class, tool));
		return new File(externalPath + "ArtRage/Resources/Tool Presets/" + toolName);
	}

	synchronized String[] presets() {
		File[] files = presetFolder().listFiles((dir, name) -> name.endsWith(".prs"));
		if (files == null) return new String[0];
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
		Arrays.sort(paths);
		return paths;
	}

	synchronized boolean createPreset(String name, Bitmap icon) {
		File file = new File(presetFolder(), name + ".prs");
		file.getParentFile().mkdirs();
		Properties p = new Properties();
		p.setProperty("tool", "" + tool);
		p.setProperty("colour", "" + colour);
		for (Map.Entry<Long, Float> e : settings().entrySet()) p.setProperty("" + e.getKey(), "" + e.getValue());
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("preset.properties"));
			p.store(zip, "preset");
			if (icon != null) {
				zip.putNextEntry(new java.util.zip.ZipEntry("icon.png"));
				icon.compress(Bitmap.CompressFormat.PNG, 100, zip);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Sets the preset's tool settings and colour; the icon when asked for (else null). */
	synchronized Bitmap activatePreset(String path, boolean iconOnly) {
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(path)) {
			if (iconOnly) {
				java.util.zip.ZipEntry e = zip.getEntry("icon.png");
				return e == null ? null : BitmapFactory.decodeStream(zip.getInputStream(e));
			}
			Properties p = new Properties();
			p.load(zip.getInputStream(zip.getEntry("preset.properties")));
			tool = Integer.parseInt(p.getProperty("tool"));
			activePresets.put(tool, path);
			colour = Integer.parseInt(p.getProperty("colour"));
			settings().clear();
			for (String k : p.stringPropertyNames()) {
				if (k.startsWith("3")) settings().put(Long.parseLong(k), Float.parseFloat(p.getProperty(k)));
			}
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
