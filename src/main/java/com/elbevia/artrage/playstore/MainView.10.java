/*
 * Part of the main painting screen view, which listens for clicks, touches and seek bar changes,
 * and reads state from the backbone data calls to refresh its controls. updateUIElements is the
 * broad refresh path: it reads the colour and the tool id, then calls on to the tool preview,
 * settings, layers, undo/redo and canvas reset. Several layer updates pass straight to
 * layersManager after a null check. Painting files are listed with empty ones deleted, and bitmaps
 * are written out as PNG files.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * A nonzero value makes updateToolPreviewImage return early unless it is forced.
     */
    public int currentAction = 0;
    public Context mContext;
    Bitmap mytoolPreviewBitmap;
    protected ActivityCallback mActivityCallback;
    protected ColourPod colourPod;
    protected FrameLayout fullLayout;
    protected ImageView brushProxyImage;
    protected Display display; // Used to find the orientation the device is in
    /**
     * Running canvas offsets, built up by updateCanvasOffset.
     */
    float currentXOffset = 0;
    float currentYOffset = 0;
    ListView presetList;
    PresetAdapter presetAdapter;
    PresetManager presetManager = new PresetManager();
    TracingManager tracingManager;
    LayersManager layersManager;
    protected float hue = 168, saturation = 1, light = 1;
    protected boolean isUIVisible = true;
    protected List existingPaintings = new ArrayList<>();

    /**
     * forceOff takes priority over forceOn, and with neither set the flag flips. Both pod
     * containers are made visible first, and finishToggleUI then acts on the new flag.
     */
    void toggleUI(boolean forceOff, boolean forceOn) {
        fullLayout.findViewById(R.id.podsLayout).setVisibility(View.VISIBLE);
        fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.VISIBLE);

        if (forceOff) {
            isUIVisible = false;
        } else if (forceOn) {
            isUIVisible = true;
        } else
            isUIVisible = !isUIVisible;

        finishToggleUI();
    }


    void updateCanvasOffset(int deltaX, int deltaY) {
        // The division is integer division before the cast, so half a pixel is lost on odd deltas:
        // deltaX 5 adds 2.0 and -5 adds -2.0. Y is subtracted, so that offset moves against
        // deltaY.
        currentXOffset = currentXOffset + (float) (deltaX / 2);
        currentYOffset = currentYOffset - (float) (deltaY / 2);
    }

    /**
     * Update the Colour Palette and Preview
     */
    void updateColourFromGoblin() {
        if (colourPod == null)
            return;
        // Indices 0 to 2 of the result are used as red, green and blue, so at least three entries
        // are needed.
        long length = 1;
        long[] colours = GetBackboneDataColourArray(length);
        if (colours == null)
            return;
        colourPod.setColour((int) colours[0], (int) colours[1], (int) colours[2]);
        //lets remember the incoming hsv
        float[] hsv = {0, 0, 0};
        // hsv receives hue in 0 to 360 and saturation and value in 0 to 1, which are kept in the
        // fields below before changeColour runs.
        Color.RGBToHSV((int) colours[0], (int) colours[1], (int) colours[2], hsv);
        float metallic = GetBackboneDataFloat(3);
        // Slot 3 is treated as a fraction, and the cast truncates: 0.257 becomes 25 percent.
        colourPod.setMetallicPercent((int) (metallic * 100));
        hue = hsv[0];
        saturation = hsv[1];
        light = hsv[2];

        if (tracingManager != null)
            colourPod.setTracingState(tracingManager.getTracingState(), false);

        changeColour(false, true);
    }

    public void updateCurrentOrientation() {
        int rotation = display.getRotation();
        // In portrait the rotation moves one step and wraps: 0 becomes 1, while 3 becomes 4, which
        // is above 3 and so resets to ROTATION_0.
        if (mActivityCallback.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            if (++rotation > 3)
                rotation = Surface.ROTATION_0;
        }

        SetCurrentOrientation(rotation);
    }

    public void updateLayerOpacity(long opacityAlphaVal) {
        if (layersManager != null)
            layersManager.updateOpacity((int) opacityAlphaVal);
    }

    public void updateLayerPreview(long layerIndex) {
        if (layersManager != null)
            layersManager.updatePreview((int) layerIndex);
    }

    public void updateLayerVisibility(long layerIndex) {
        if (layersManager != null)
            layersManager.updateVisibility((int) layerIndex);
    }

    public void updateLayersPopUp(boolean newLayer) {
        layersManager.refreshLayers(newLayer);
    }

    void updatePaintingList() {
        String[] names = getPaintingsDirContents();

        // The list is rebuilt from scratch. Null names are skipped, and File.length gives 0 for
        // empty or missing files, which take the delete branch.
        existingPaintings = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                String path = MainActivity.getPaintingsDir() + names[i];
                if (new File(path).length() > 0)
                    existingPaintings.add(new PaintingItem(names[i]));
                else
                    new File(path).delete();
            }
        }
        GalleryActivity.invalidate();
    }

    public void updatePresetsPopUp() {
        // A new adapter is built from the current presets on each call, and both listeners are
        // given this view.
        presetAdapter = new PresetAdapter(mContext, presetManager.presets);
        presetList.setAdapter(presetAdapter);
        presetList.setOnItemClickListener(new PresetItemClickListener(this));
        presetList.setOnItemLongClickListener(new PresetItemLongClickListener(this));
    }

    public void updateSelectedLayer(long layerIndex) {
        if (layersManager != null)
            layersManager.setSelectedLayer((int) layerIndex);
    }

    void updateToolPreviewImage(boolean force) {

        if (currentAction != 0 && !force)
		    return;

        // Tool 4905 builds its preview through ToolPreviewTask. Any other tool is rendered in
        // place, and mytoolPreviewBitmap is still shown after a logged failure.
        if (mLastToolId == 4905) {
            new ToolPreviewTask(this).execute(new Void[0]);
        } else {
            if (UpdateToolPreviewImage() == false)
                Logger.error("Error UpdateToolPreviewImage");
            brushProxyImage.setImageBitmap(mytoolPreviewBitmap);

        }
    }

    protected int mLastToolId = 4900;

    void updateUIElements() {
        int lastToolId;
        updateColourFromGoblin();

        lastToolId = mLastToolId;
        // The id comes from slot 4 as a truncated float, and 0 falls back to 4900. The previous id
        // is kept so animateToolSelection receives both the new and the old id.
        mLastToolId = (int) GetBackboneDataFloat(4);
        if (mLastToolId == 0)
            mLastToolId = 4900;
        ToolChanged(mLastToolId);
        setToolPreview(mLastToolId);
        animateToolSelection(mLastToolId, lastToolId);
        updateSettingsPopUp();
        layersManager.refreshLayers(true);
        checkUndoRedo();
        resetCanvasSizeAndPos();
        enableAllUI(true);
    }


    public void writePreviewPngBmp(Bitmap bm, String filename, boolean asPreview) {
        try {
            // The last four characters are dropped as the extension: "sketch.abc" with asPreview
            // gives "sketch_preview.png". A name shorter than four characters throws, and the
            // general catch handles it.
            String fullPath = MainActivity.getPaintingsOutputDir(asPreview) + filename.substring(0, filename.length() - 4) + ((asPreview) ? "_preview" : "") + ".png";
            FileOutputStream fos = new FileOutputStream(fullPath);
            // A null or recycled bitmap still leaves an empty file behind, and the stream is
            // closed either way.
            if ((bm != null) && !(bm.isRecycled()))
                bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (IOException e) {
            Logger.error("Could not write preview PNG: IO Exception");
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
