package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The painting screen's top bar and its pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

    private MainActivity activity;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unlock() {
        // the lock is static
        MainView.popupLocked = false;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapCanvas() {
        View canvas = activity.findViewById(R.id.canvasImageContainer);
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean popUpShown() {
        return activity.findViewById(R.id.popup_container_wrap).getVisibility() == View.VISIBLE;
    }

    @Test
    public void topBarButtonsOpenTheirPopUpsAndASecondTapClosesIt() {
        int[] buttons = {R.id.ic_layers, R.id.ic_refs, R.id.ic_samples, R.id.ic_settings, R.id.ic_system};
        int[] titles = {R.string.layers, R.string.tracing, R.string.color_samples, R.string.tool_settings, R.string.menu};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertTrue(popUpShown());
            assertEquals(activity.getString(titles[i]), ((TextView) activity.findViewById(R.id.popup_title)).getText().toString());
            assertEquals(1, ((ViewGroup) activity.findViewById(R.id.popup_body)).getChildCount());
            assertEquals(buttons[i], MainActivity.mainView.currentlyOpenPopUpId);
        }
        tap(R.id.ic_system);
        assertFalse(popUpShown());
        assertEquals(0, MainActivity.mainView.currentlyOpenPopUpId);
    }

    @Test
    public void aCanvasTouchClosesAnUnlockedPopUpButNotALockedOne() {
        tap(R.id.ic_layers);
        tapCanvas();
        assertFalse(popUpShown());

        tap(R.id.ic_layers);
        tap(R.id.popup_title_layout);
        tapCanvas();
        assertTrue(popUpShown());
    }
}
