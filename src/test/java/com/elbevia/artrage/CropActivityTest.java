package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elbevia.artrage.playstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** An imported photo is cropped on its turned preview; the rectangle comes back in the file's own orientation. */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static Intent cropIntent(int width, int height, int rotation) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the painting screen sets the display when it starts
        AppGlobals.setDisplay(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        return new Intent(app, CropActivity.class).putExtra("filePath", photo.getPath())
                .putExtra("requestCode", 10).putExtra("rotation", rotation);
    }

    /** Drags the crop's top-left corner down to the middle, so the lower half of the preview stays, and confirms. */
    private static void cropTheLowerHalf(CropActivity crop) {
        CropOverlayView overlay = crop.findViewById(R.id.crop_overlay);
        Rect shown = new Rect((Rect) ReflectionHelpers.getField(overlay, "cropRect"));
        touch(overlay, MotionEvent.ACTION_DOWN, shown.left + 1, shown.top + 1);
        touch(overlay, MotionEvent.ACTION_MOVE, shown.left + 1, shown.centerY());
        touch(overlay, MotionEvent.ACTION_UP, shown.left + 1, shown.centerY());
        crop.findViewById(R.id.button_crop_ok).performClick();
    }

    @Test
    public void aCropReturnsTheRectangleMappedThroughTheRotation() throws Exception {
        Intent intent = cropIntent(400, 300, 90);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The preview shows the photo a quarter turn clockwise (300 x 400).
        cropTheLowerHalf(crop);

        // The lower half of the turned preview is the right half of the file.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(200, result.getIntExtra("cropLeft", -1), 3);
        assertEquals(0, result.getIntExtra("cropTop", -1), 3);
        assertEquals(400, result.getIntExtra("cropRight", -1), 3);
        assertEquals(300, result.getIntExtra("cropBottom", -1), 3);
        assertEquals(10, result.getIntExtra("requestCode", -1));
        assertEquals(intent.getStringExtra("filePath"), result.getStringExtra("filePath"));
    }

    @Test
    public void aCropOnAPreviewTurnedAnticlockwiseMapsToTheFile() throws Exception {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent(400, 300, -90)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        cropTheLowerHalf(crop);

        // The lower half of a preview turned a quarter anticlockwise is the left half of the file.
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(0, result.getIntExtra("cropLeft", -1), 3);
        assertEquals(0, result.getIntExtra("cropTop", -1), 3);
        assertEquals(200, result.getIntExtra("cropRight", -1), 3);
        assertEquals(300, result.getIntExtra("cropBottom", -1), 3);
    }
}
