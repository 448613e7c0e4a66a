/*
 * Opens the full-screen viewer with the intent the gallery starts when painting "b" is tapped,
 * then exercises its actions. Each test begins with two 40 x 30 paintings, "a" and "b", with "b"
 * on display. Tests check results on disk, in AppGlobals.paintings, in the pager's adapter and in
 * the action bar title. The last test checks that a two-finger tap brings the image's matrix back
 * to its first fitted values.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/** The full-screen view, opened from the gallery as a tap on a painting opens it. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenViewActivityTest extends GalleryTestBase {

    File a, b;
    GalleryActivity gallery;
    FullScreenViewActivity viewer;
    MyViewPager pager;

    /**
     * Reuses the intent the gallery started for a result, so the viewer opens on the painting
     * picked in the grid.
     */
    @Before
    public void openB() {
        a = paint("a.ptg", 40, 30);
        b = paint("b.ptg", 40, 30);
        gallery = gallery();
        PreviewGrid grid = grid(gallery, "");
        int i = indexOf(grid, "b");
        grid.performItemClick(grid.getChildAt(i), i, i);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        viewer = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get();
        idle();
        pager = viewer.findViewById(R.id.pager);
    }

    /**
     * Reads the name shown in the action bar's custom view.
     */
    String title() {
        return ((TextView) viewer.getActionBar().getCustomView().findViewById(R.id.preview_title)).getText().toString();
    }

    /**
     * A down then up 50 ms later at (5, 5), with no movement in between, so it counts as a tap.
     */
    void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    @Test
    public void tappingThePaintingOpensIt() {
        assertEquals("b", title());
        assertTrue(new File(AppGlobals.paintings.get(pager.getCurrentItem()).getPreviewPath()).exists()); // big preview made
        tap(pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.imgDisplay));

        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // The result carries the pager index of the shown painting.
        assertEquals(pager.getCurrentItem(), shadowOf(viewer).getResultIntent().getIntExtra("LOAD_PAINTING_POSITION", -1));
    }

    @Test
    public void swipingShowsTheOtherPainting() {
        // With two paintings, 1 - current is the other index: 0 becomes 1, and 1 becomes 0.
        int other = 1 - pager.getCurrentItem();
        pager.setCurrentItem(other);
        idle();
        assertEquals(AppGlobals.paintings.get(other).getBaseName(), title());
        assertEquals("a", title());
    }

    @Test
    public void theTitleRenamesThePainting() {
        viewer.getActionBar().getCustomView().performClick();
        type(dialog(), R.id.paintingNameCheck, "c");
        assertTrue(new File(MainActivity.getPaintingsFolder() + "c.ptg").exists());
        assertFalse(b.exists());
        assertEquals("c", title());
    }

    @Test
    public void shareSavesAPngToPictures() {
        viewer.findViewById(R.id.share_painting).performClick();
        shadowOf(dialog()).clickOnItem(0); // Save to Pictures
        idle();
        shadowOf(dialog()).clickOnItem(1); // PNG
        idle();
        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].startsWith("b") && saved[0].endsWith(".png"));
    }

    @Test
    public void deleteAsksThenShowsTheRemainingPainting() {
        viewer.findViewById(R.id.delete_painting).performClick();
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("a", title());
    }

    @Test
    public void duplicateAndRotate() {
        viewer.findViewById(R.id.duplicate_painting).performClick();
        type(dialog(), R.id.paintingNameCheck, "b2");
        File copy = new File(MainActivity.getPaintingsFolder() + "b2.ptg");
        assertTrue(copy.exists());
        // The pager now holds three paintings: a, b and b2.
        assertEquals(3, pager.getAdapter().getCount());

        // Finds b by name, because its index in AppGlobals.paintings is not assumed.
        pager.setCurrentItem(AppGlobals.paintings.indexOf(findPainting("b")));
        idle();
        viewer.findViewById(R.id.rotate_right).performClick();
        idle();
        // Only the shown painting is turned: b's 40 x 30 becomes 30 x 40, and the copy keeps 40 x
        // 30.
        assertArrayEquals(new long[] {30, 40}, app.GetPaintingDimensions(b.getPath()));
        assertArrayEquals(new long[] {40, 30}, app.GetPaintingDimensions(copy.getPath()));
    }

    /** A two-finger tap on a square page puts the painting back fitted in the page, as it was shown. */
    @Test
    @Config(qualifiers = "w320dp-h376dp") // the page below the action bar is 320 x 320
    public void twoFingerTapFitsThePaintingAgain() {
        TouchImageView image = pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.imgDisplay);
        assertEquals(image.getWidth(), image.getHeight());
        float[] fitted = new float[9];
        image.matrix.getValues(fitted);

        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[0].y = 100;
        at[1].x = at[1].y = 200;
        // Shifting the pointer index 1 into the action bits marks the second finger as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long down = SystemClock.uptimeMillis();
        // Each pair gives an action and a pointer count (1, 2, 2, 1). obtain uses only the first
        // count entries of fingers and at. The fingers never move from (100, 100) and (200, 200),
        // so there is no pinch.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_POINTER_DOWN | second, 2},
                {MotionEvent.ACTION_POINTER_UP | second, 2}, {MotionEvent.ACTION_UP, 1}};
        for (int i = 0; i < steps.length; i++)
            image.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, steps[i][0], steps[i][1], fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the reset, then the next frame's layout
        float[] after = new float[9];
        image.matrix.getValues(after); // the matrix that the view draws with from its next touch on
        assertArrayEquals(fitted, after, 1e-4f);
    }

    /**
     * A linear search by base name. It fails the test with the missing name instead of returning
     * null.
     */
    static PreviewFile findPainting(String name) {
        for (PreviewFile p : AppGlobals.paintings)
            if (p.getBaseName().equals(name)) return p;
        throw new AssertionError(name);
    }
}
