// Stand-in for the native painting engine (library "artrage", not available here): the painting
// document that the engine holds - canvas size, paper colour and grain settings, the ordered
// layers, reference images and the tracing image - and its .ptg file in a plain format of this
// stand-in's own: a zip of painting.properties, one PNG per layer (layer0.png is the bottom
// layer), composite.png (the flattened painting, for previews), one PNG per reference image and,
// when the painting records its script, script.txt.
package com.elbevia.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class Painting {

	static final class Layer {
		Bitmap bitmap;
		String name;
		boolean visible = true;
		float opacity = 1f;
		int blend; // 0 = normal; the values of MainView.blendModesMapping (PaintingEngine.mode)
		int bump;  // 0..2; the bump ids less 3000000197

		Layer(Bitmap bitmap, String name) {
			this.bitmap = bitmap;
			this.name = name;
		}

		Layer copy() {
			Layer l = new Layer(bitmap.copy(Bitmap.Config.ARGB_8888, true), name);
			l.visible = visible;
			l.opacity = opacity;
			l.blend = blend;
			l.bump = bump;
			return l;
		}

		boolean isEmpty() {
			int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			for (int p : px) {
				if (Color.alpha(p) != 0) return false;
			}
			return true;
		}
	}

	/** A reference image and where it sits: {width, height, rotation, x, y} as the app sends them. */
	static final class Ref {
		Bitmap bitmap;
		float[] data = {0, 0, 0, 0, 0};

		Ref(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	int width;
	int height;
	int paper = Color.rgb(255, 255, 250);
	/** Grain: installed index (-1 = custom) and its image, scale, opacity, metallic, roughness (0..100). */
	int grainIndex = 0;
	int grainScale = 50, grainOpacity = 50, metallic = 0, roughness = 50;
	Bitmap grain;
	String name = "";
	final List<Layer> layers = new ArrayList<>();
	int current;
	final List<Ref> refs = new ArrayList<>();
	/** The recorded script ("Record script"): one line per stroke; null when the painting records none. */
	StringBuilder script;

	Painting(int width, int height, int paper) {
		this.width = width;
		this.height = height;
		this.paper = paper;
		layers.add(newLayer());
	}

	Layer newLayer() {
		return new Layer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), "Layer " + (layers.size() + 1));
	}

	Layer currentLayer() {
		return layers.get(current);
	}

	boolean isLayer(long index) {
		return index >= 0 && index < layers.size();
	}

	/** The layers and current layer at one moment (for undo and redo). */
	static final class State {
		final List<Layer> layers = new ArrayList<>();
		final int current;

		State(Painting p) {
			for (Layer l : p.layers) layers.add(l.copy());
			current = p.current;
		}

		void restore(Painting p) {
			p.layers.clear();
			p.layers.addAll(layers);
			p.current = current;
		}
	}

	/** The blend modes drawn as such: screen 1, darken 2, overlay 7, lighten 8, multiply 27; the others draw as normal. */
	static PorterDuff.Mode blendMode(int blend) {
		switch (blend) {
			case 1: return PorterDuff.Mode.SCREEN;
			case 2: return PorterDuff.Mode.DARKEN;
			case 7: return PorterDuff.Mode.OVERLAY;
			case 8: return PorterDuff.Mode.LIGHTEN;
			case 27: return PorterDuff.Mode.MULTIPLY;
			default: return null;
		}
	}

	static Paint layerPaint(Layer l) {
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAlpha(Math.round(l.opacity * 255));
		if (blendMode(l.blend) != null) p.setXfermode(new PorterDuffXfermode(blendMode(l.blend)));
		return p;
	}

	/** The visible layers from..to-1 (and the paper when asked) flattened at canvas size. */
	Bitmap flatten(int from, int to, boolean withPaper) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		if (withPaper) c.drawColor(paper);
		for (int i = Math.max(0, from); i < Math.min(to, layers.size()); i++) {
			Layer l = layers.get(i);
			if (l.visible) c.drawBitmap(l.bitmap, 0, 0, layerPaint(l));
		}
		return out;
	}

	Bitmap composite() {
		return flatten(0, layers.size(), true);
	}

	/** Draws src scaled over the whole of dst. */
	static void drawInto(Bitmap src, Bitmap dst, boolean clear) {
		if (clear) dst.eraseColor(Color.TRANSPARENT);
		new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	/** Turns the whole painting by a multiple of 90 degrees (clockwise for positive degrees). */
	void rotate(int degrees) {
		int quarter = ((degrees / 90) % 4 + 4) % 4;
		if (quarter == 0) return;
		Matrix m = new Matrix();
		m.postRotate(quarter * 90);
		for (Layer l : layers) l.bitmap = Bitmap.createBitmap(l.bitmap, 0, 0, width, height, m, false);
		if (quarter % 2 == 1) {
			int t = width;
			width = height;
			height = t;
		}
	}

	// ---- the .ptg file ----

	void write(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		Properties p = new Properties();
		p.setProperty("width", "" + width);
		p.setProperty("height", "" + height);
		p.setProperty("paper", "" + paper);
		p.setProperty("grain", grainIndex + "," + grainScale + "," + grainOpacity + "," + metallic + "," + roughness);
		p.setProperty("name", name);
		p.setProperty("layers", "" + layers.size());
		p.setProperty("current", "" + current);
		for (int i = 0; i < layers.size(); i++) {
			Layer l = layers.get(i);
			p.setProperty("layer" + i, l.visible + "," + l.opacity + "," + l.blend + "," + l.bump + "," + l.name);
		}
		p.setProperty("refs", "" + refs.size());
		for (int i = 0; i < refs.size(); i++) {
			float[] d = refs.get(i).data;
			p.setProperty("ref" + i, d[0] + "," + d[1] + "," + d[2] + "," + d[3] + "," + d[4]);
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("painting.properties"));
			p.store(zip, "painting");
			putPng(zip, "composite.png", composite());
			for (int i = 0; i < layers.size(); i++) putPng(zip, "layer" + i + ".png", layers.get(i).bitmap);
			for (int i = 0; i < refs.size(); i++) putPng(zip, "ref" + i + ".png", refs.get(i).bitmap);
			if (grain != null) putPng(zip, "grain.png", grain);
			if (script != null) {
				zip.putNextEntry(new ZipEntry("script.txt"));
				zip.write(script.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static void putPng(ZipOutputStream zip, String entry, Bitmap bmp) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(bytes.toByteArray());
	}

	private static Properties properties(ZipFile zip) throws IOException {
		ZipEntry e = zip.getEntry("painting.properties");
		if (e == null) throw new IOException("not a painting");
		Properties p = new Properties();
		try (InputStream in = zip.getInputStream(e)) {
			p.load(in);
		}
		return p;
	}

	private static Bitmap png(ZipFile zip, String entry) throws IOException {
		ZipEntry e = zip.getEntry(entry);
		if (e == null) return null;
		try (InputStream in = zip.getInputStream(e)) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inMutable = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			o.inPremultiplied = true;
			return BitmapFactory.decodeStream(in, null, o);
		}
	}

	static long[] dimensions(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			Properties p = properties(zip);
			return new long[] {Long.parseLong(p.getProperty("width")), Long.parseLong(p.getProperty("height"))};
		} catch (IOException | RuntimeException e) {
			return new long[] {-1, -1};
		}
	}

	/** The script recorded in the painting file, or null when it holds none. */
	static String readScript(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			return script(zip);
		} catch (IOException e) {
			return null;
		}
	}

	private static String script(ZipFile zip) throws IOException {
		ZipEntry e = zip.getEntry("script.txt");
		if (e == null) return null;
		try (InputStream in = zip.getInputStream(e)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The flattened painting as stored in the file, or null. */
	static Bitmap readComposite(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			return png(zip, "composite.png");
		} catch (IOException e) {
			return null;
		}
	}

	static Painting read(File file) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			Properties p = properties(zip);
			Painting painting = new Painting(Integer.parseInt(p.getProperty("width")), Integer.parseInt(p.getProperty("height")),
					Integer.parseInt(p.getProperty("paper")));
			String[] g = p.getProperty("grain").split(",");
			painting.grainIndex = Integer.parseInt(g[0]);
			painting.grainScale = Integer.parseInt(g[1]);
			painting.grainOpacity = Integer.parseInt(g[2]);
			painting.metallic = Integer.parseInt(g[3]);
			painting.roughness = Integer.parseInt(g[4]);
			painting.grain = png(zip, "grain.png");
			painting.name = p.getProperty("name", "");
			painting.layers.clear();
			int count = Integer.parseInt(p.getProperty("layers"));
			for (int i = 0; i < count; i++) {
				String[] f = p.getProperty("layer" + i).split(",", 5);
				Bitmap bmp = png(zip, "layer" + i + ".png");
				if (bmp == null) throw new IOException("layer " + i + " missing");
				Layer l = new Layer(bmp, f[4]);
				l.visible = Boolean.parseBoolean(f[0]);
				l.opacity = Float.parseFloat(f[1]);
				l.blend = Integer.parseInt(f[2]);
				l.bump = Integer.parseInt(f[3]);
				painting.layers.add(l);
			}
			painting.current = Math.max(0, Math.min(count - 1, Integer.parseInt(p.getProperty("current", "0"))));
			String script = script(zip);
			painting.script = script == null ? null : new StringBuilder(script);
			int refCount = Integer.parseInt(p.getProperty("refs", "0"));
			for (int i = 0; i < refCount; i++) {
				Ref r = new Ref(png(zip, "ref" + i + ".png"));
				String[] d = p.getProperty("ref" + i).split(",");
				for (int k = 0; k < 5; k++) r.data[k] = Float.parseFloat(d[k]);
				painting.refs.add(r);
			}
			return painting;
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}

	/** A canvas preset (.cpr): "r g b metallic roughness scale opacity" (0..255, then 0..100). */
	static long[] presetValues(String text) {
		String[] f = text.trim().split("\\s+");
		long[] v = new long[f.length];
		for (int i = 0; i < f.length; i++) v[i] = Long.parseLong(f[i]);
		return v;
	}

	/** A plain grain pattern where no grain image is installed: grey noise, the same for the same index. */
	static Bitmap grain(int index) {
		int size = 64;
		java.util.Random random = new java.util.Random(index);
		int[] px = new int[size * size];
		for (int i = 0; i < px.length; i++) {
			int v = 160 + random.nextInt(96);
			px[i] = Color.rgb(v, v, v);
		}
		return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
	}
}
