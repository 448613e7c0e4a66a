package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.ImageView;

import com.elbevia.artrage.playstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The layer transform screen: a flip, confirmed with OK, is applied to the layer by the engine. */
@RunWith(RobolectricTestRunner.class)
public class LayerTransformActivityTest {

    /** The screen loads and applies on background threads: wait for them in real time. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aHorizontalFlipMirrorsTheLayersPixels() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerTransformActivity.class)
                .putExtra("LayerIndex", 1L).putExtra("AllLayers", false);
        ActivityController<LayerTransformActivity> controller = Robolectric.buildActivity(LayerTransformActivity.class, intent);
        LayerTransformActivity screen = controller.get();

        // A 200 x 100 painting whose second layer is red on its left half only.
        assertTrue(screen.CreateNewPainting(200, 100, 255, 255, 255, 0, "", 0, 0, 0, 0, false, "flip"));
        Bitmap left = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(left).drawRect(0, 0, 100, 100, red);
        assertTrue(screen.ImportImageToNewLayer(left));

        controller.setup();
        ImageView layer = screen.findViewById(R.id.transform_layer);
        waitFor(() -> layer.getDrawable() != null);
        Thread.sleep(150); // the layer's centre is taken 100 ms after loading
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.ic_layer_transform_flip_h).performClick();
        screen.findViewById(R.id.ic_layer_transform_ok).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        Bitmap pixels = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        assertTrue(screen.GetLayerBitmap(pixels, 1));
        assertEquals(0, Color.alpha(pixels.getPixel(20, 50)));
        assertEquals(Color.RED, pixels.getPixel(180, 50));
    }
}
