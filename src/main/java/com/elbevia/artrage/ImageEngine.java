/*
 * Declares, as a package-private interface, the calls that code in com.elbevia.artrage uses to
 * drive a painting engine. The calls cover its View, setup and shutdown, image and layer handling
 * (mostly by long id), brushes and strokes, undo and redo, Bitmap reads and writes, and saving,
 * export and file import. Being an interface, it has no behaviour of its own; each implementing
 * class supplies it.
 */
package com.elbevia.artrage;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

/**
 * Interface to the painting engine.
 */
interface ImageEngine
{
    public View getView();

    public boolean initialize();

    public void initPalette(boolean skipPalette);

    /**
     * shutdown, setScale and a few later declarations omit public, but interface methods are
     * implicitly public and abstract, so implementers treat them like the rest.
     */
    void shutdown();

    void setScale(float screenScale, float uiScale);

    public void newImage(int count);

    public void clearImage();

    public boolean readPreview(Bitmap bmp);

    public boolean readThumbnail(int index, Bitmap bmp);

    public boolean writeLayer(Bitmap bmp, long layerId, boolean grayscale);

    public void loadPalette(String palletJson);

    void attachView(View view);

    public void setInteractive(boolean interactive);

    public void setLayerData(long layerId, long data, long len);

    public void clearLayer(long layerId);

    /**
     * selectLayer takes an int index, while the layer methods around it take a long layerId, so
     * the two kinds of value are not interchangeable here.
     */
    public boolean selectLayer(int index);

    public boolean readCanvas(Bitmap bmp);

    public boolean readImage(Bitmap bmp);

    public long[] getMaskedLayers(long layerMask);

    public void finishImage();

    public void setStrokeProgress(long steadyStrokeId, long percentStroke);

    public int getToolId();

    public int getColor();

    public float getLayerScale(long layerId);

    public float compareLayers(long layerId1, long layerId2);

    public long getParentLayer(long layerId);

    public boolean fadeLayer(long layerId, float amount);

    public void setLayerOpacity(long layerId, float amount);

    public boolean setLayerPath(long layerId, String layerPath);

    public void setLayerAnimated(long layerId, boolean animated);

    public boolean readLayerMask(long layerId, Bitmap bmp, long layerMaskId);

    public long[] addLayer(Bitmap bmp, String layerName, long newLayerId, long firstSourceLayerId);

    public float getLayerOpacity(long layerId);

    /**
     * Colour arrives split by type: r, g and b are floats while a is an int. startStroke instead
     * takes the colour as one packed int.
     */
    public void setBrushColor(int brushId, float r, float g, float b, int a, int version);

    public void resetBrush();

    public void startRecording();

    public boolean isBusy();

    public void moveLayer(long layerId, long layerMaskId);

    public void undo();

    public void setColorOptions(boolean enableGrayscale, boolean invert, boolean equalizeAll);

    public void setTransparent(boolean transparent);

    public void setOverlay(String overlay);

    public void redo();

    public void generate();

    public void handleActivityResult(Intent data, int requestCode, String filepath);

    public void loadBitmap(Bitmap bmp);

    public long[] getLayerOrder();

    public long[] getSelectedLayers();

    public boolean isLayerVisible(long layerId);

    public boolean isReady();

    public String[] getBrushNames();

    public String getLayerName(long layerId);

    public float[] getBrushValues(int index);

    public void selectBrush(int brushId);

    public void setLayerBrush(long layerId, int brushId, int variantId);

    public void startStroke(int brushId, int variantId, int color, float scale, float velocity, float x, float y, int flags, String ref_number);

    public void setScreenPosition(int x0, int y0, int screenLevel);

    public void setScreen(int screenLevel, float screenScale, float uiScale, float xPos, float yPos, float zRotation, float alpha);

    /**
     * Positional parameters of the same type sit side by side (several Strings, and Bitmap beside
     * Bitmap), so swapping two arguments still compiles; match each argument to its parameter name
     * when calling.
     */
    public boolean saveImage(Bitmap bitmap, Bitmap bmp, long layerId, String title, AssetManager assets, String brushes, String down, String password, String fileName, String
            screenshotMaxSize, long space, float rotation, boolean save, String angle);

    public void setExportOptions(boolean include_packed_files, boolean include_merged_images, int packedSize);

    public boolean readMiniMap(Bitmap bmp, int miniMapSize);

    /**
     * The same caution applies here, where int and float parameters alternate along a long list.
     */
    public boolean exportRegion(int miniMapSize, int alpha, int bmpWidth, int bmpHeight, int x, int y, String outPath, float orientation, float isAbsolute, float x0, float zoomLevel, boolean y0, String rectList);

    public boolean saveFile(String outPath);

    public void deleteLayer(long layerId);

    public boolean readLayer(long layerId, Bitmap bmp);

    public void setView(float x, int y, int z);

    /**
     * getLayerIds and getLayersAt take int, so passing a long layer id needs an explicit narrowing
     * cast, which drops the upper bits of large values.
     */
    public long[] getLayerIds(int newLayerId);

    public long[] getLayersAt(int layerId);

    public void loadImage(String path);

    public long[] getLayerRange(long layerId, int layerMaskId);

    public boolean setLayerEnabled(long layerId, boolean save);

    public boolean exportImage(String path, Bitmap bmp);

    /**
     * importFile and loadFile take a File, whereas loadImage just above takes its path as a
     * String.
     */
    public void importFile(File path);

    public void setLayerLocked(long layerId, boolean save);

    public void drawBitmap(Bitmap bmp, int myIndex);

    public void loadFile(File path);

    public void setLayerProperty(long layerId, float grayscaleFactor, long myIndex);

    public void setImageName(String name);
}
