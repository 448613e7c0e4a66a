/*
 * Starts the painting activity under Robolectric and follows its flows out and back. These cover
 * the licence dialog at start, a painting handed back from the gallery, a picked photo going
 * through the crop screen into a new painting, the first-run intro, the store link and a refused
 * storage permission. Helpers build the activity and idle the main looper, and startWithStorage
 * adds permissions, a system feature and inline AsyncTask execution first. Answers from other
 * activities are fed back with receiveResult, so only the crop screen among them is actually
 * built.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The painting screen's activity: it starts the painting screen, joined to the engine through
 * ActivityCallbackImpl, and the licence check (the stand-in always refuses) stays in force.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }

    /**
     * Builds the activity through resume and drains the main looper, so work posted during
     * start-up has run before the asserts.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MainActivity startWithStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the host lists no system features; a device always lists some (MainView looks for a pen)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        // the painting's first load runs in an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return start();
    }

    /**
     * Reads the current canvas into a bitmap of the size the callback reports; that size comes as
     * longs, which are cast to int.
     */
    private static Bitmap composite(MainActivity activity) {
        long[] size = MainActivity.mainView.mActivityCallback.getCanvasSize();
        Bitmap bitmap = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
        activity.GetCompositeBitmap(bitmap);
        return bitmap;
    }

    private static MotionEvent touch(long downTime, int offset, int action, float x, float y) {
        return MotionEvent.obtain(downTime, downTime + offset, action, x, y, 0);
    }

    /**
     * Returns the most recent AlertDialog, failing with a message if none was shown.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog after the licence check", dialog);
        return dialog;
    }

    @Test
    public void startsThePaintingScreenBehindTheUnlicensedDialog() {
        MainActivity activity = startWithStorage();

        // The static instance and mainView refer to this activity. The loaded-painting check
        // relies on the inline AsyncTask executor set in startWithStorage.
        assertSame(activity, MainActivity.instance);
        assertNotNull(MainActivity.mainView);
        assertTrue(MainActivity.mainView.mActivityCallback instanceof ActivityCallbackImpl);
        assertSame(activity, MainActivity.mainView.mContext);
        assertTrue(MainActivity.mainView.initiated);
        assertTrue(MainActivity.mainView.mActivityCallback.isPaintingLoaded());

        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadow.getMessage().toString());
        // The licence dialog cannot be cancelled, so it can only be left through its buttons.
        assertFalse(shadow.isCancelable());
        assertEquals(activity.getString(R.string.buy_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aPaintingOpenedFromTheGalleryComesOnTheCanvas() {
        MainActivity activity = startWithStorage();
        // The saved painting becomes the only entry of AppGlobals.paintings, so position 0 must
        // resolve to it. It must not already be the current file, or the final assert would pass
        // without any load.
        File kept = new File(AppGlobals.paintingsDir + "Kept.ptg");
        assertTrue(MainActivity.mainView.mActivityCallback.saveFile(1, kept.getAbsolutePath()));
        AppGlobals.paintings = new ArrayList<>(Collections.singletonList(new PreviewFile(kept)));
        assertFalse(kept.equals(AppGlobals.currentFile));

        // openGallery starts GalleryActivity for a result. The reply below is built by hand
        // instead of running the gallery.
        activity.openGallery();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // the gallery hands back the viewer's "open" (17) with the painting's position
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putExtra("REQUEST_CODE", 17).putExtra("LOAD_PAINTING_POSITION", 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Loading from the gallery's answer sets AppGlobals.currentFile to the painting at that
        // position.
        assertEquals(kept, AppGlobals.currentFile);
    }

    @Test
    public void aPickedPhotoIsCroppedBeforeItBecomesANewPainting() throws Exception {
        MainActivity activity = startWithStorage();
        File photo = new File(activity.getCacheDir(), "photo.png");
        // The image is 120 by 80. eraseColor fills it red, then setPixels writes 40 full rows of
        // blue starting at row 40, so rows 0 to 39 are red and rows 40 to 79 are blue.
        Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        int[] blue = new int[120 * 40];
        java.util.Arrays.fill(blue, 0xff3366cc);
        image.eraseColor(0xffcc3333); // red above, blue below
        image.setPixels(blue, 0, 120, 0, 40, 120, 40);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // onLoadImage gets a new View carrying the import id, as a click on that button would pass
        // it.
        View importButton = new View(activity);
        importButton.setId(R.id.import_painting);
        activity.onLoadImage(importButton);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker answers with a file URI to the saved PNG.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();

        // the crop screen opens on the photo; its top edge is dragged down to the middle
        ShadowActivity.IntentForResult cropping = shadowOf(activity).getNextStartedActivityForResult();
        // The photo does not go onto the canvas directly: MainActivity first starts the crop
        // screen with request code 15.
        assertEquals(15, cropping.requestCode);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropping.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = crop.findViewById(R.id.crop_overlay);
        // The overlay's private cropRect is copied, because the drag changes the live rectangle.
        Rect shown = new Rect((Rect) ReflectionHelpers.getField(overlay, "cropRect"));
        long t = SystemClock.uptimeMillis();
        // Down just inside the top-left corner, move to the vertical centre, then up. This drags
        // the top edge to half the shown height.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.left + 1, shown.top + 1, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, shown.left + 1, shown.centerY(), 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, shown.left + 1, shown.centerY(), 0));
        crop.findViewById(R.id.button_crop_ok).performClick();
        Intent cropped = shadowOf(crop).getResultIntent();
        // The crop screen's own result code and intent are passed back unchanged.
        shadowOf(activity).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), cropped);
        shadowOf(Looper.getMainLooper()).idle();

        long[] size = MainActivity.mainView.mActivityCallback.getCanvasSize();
        // The new canvas takes the crop rectangle's size from the result extras. With the top edge
        // at the middle of the 80-pixel-high image, the height is about 40, within 3. Pixel (60,
        // 10), near the new painting's top, lies in the blue half.
        assertEquals(cropped.getIntExtra("cropRight", 0) - cropped.getIntExtra("cropLeft", 0), size[0]);
        assertEquals(cropped.getIntExtra("cropBottom", 0) - cropped.getIntExtra("cropTop", 0), size[1]);
        assertEquals(40, size[1], 3);
        assertEquals(0xff3366cc, composite(activity).getPixel(60, 10));
    }

    @Test
    public void theIntroShowsOnTheFirstStartOnly() {
        // With prefs set to null the activity opens its own prefs, and on this first start it
        // starts the intro.
        AppGlobals.prefs = null; // a fresh install: the painting screen opens this run's prefs itself
        MainActivity first = startWithStorage();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroPagerActivity.class.getName(), intro.getComponent().getClassName());
        Robolectric.buildActivity(IntroPagerActivity.class, intro).setup();

        // The second start in the same test starts no activity, so the intro appears on the first
        // start only.
        MainActivity later = startWithStorage();
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void quitClosesAndBuyOpensTheStorePage() {
        // Built without storage permissions, the activity still shows the licence dialog, and its
        // negative button finishes the activity.
        MainActivity quitting = start();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quitting.isFinishing());

        MainActivity buying = start();
        // The positive button starts a VIEW intent on the store page for this package and also
        // finishes the activity.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(buying).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().contains("details?id=com.elbevia.artrage.playstore"));
        assertTrue(buying.isFinishing());
    }

    @Test
    public void refusedStoragePermissionCloses() {
        // A denied answer for request code 100, carrying the write-storage permission, finishes
        // the activity.
        MainActivity activity = start();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
