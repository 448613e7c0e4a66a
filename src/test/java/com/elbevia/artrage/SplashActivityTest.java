/*
 * Checks how the launcher activity hands control to the painting screen in four cases: a plain
 * launch, a launch carrying an image path, a second launch while the painting screen runs, and a
 * VIEW intent for a file in the app's private data folder. AppHost.run starts an intent and
 * returns the activity now showing, and settle is called on it before anything is read. The last
 * two tests build SplashActivity directly and inspect the intent it starts. Each test starts after
 * FreshProcess.reset, with MainActivity.started cleared.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/** The start: the launcher activity hands on to the painting screen, with what another app sent it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    /**
     * Used for file locations, strings and intents in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        FreshProcess.reset();
        MainActivity.started = false; // statics outlive a test; a new process has the app not running
    }

    @Test
    public void launcherReachesThePaintingScreen() throws Exception {
        // A null path gives the plain launcher start.
        Activity showing = AppHost.run(AppHost.startIntent(app, null));
        AppHost.settle(showing);

        assertEquals(MainActivity.class, showing.getClass());
        assertNotNull(MainActivity.mainView);
        assertTrue(MainActivity.mainView.isShown());
        assertNotNull(showing.findViewById(R.id.ic_colour_new));
        assertTrue(showing.findViewById(R.id.top_pods).isShown());
    }

    @Test
    public void sentImageOpensAsAPainting() throws Exception {
        // The image goes in the app's external files folder, not its private data folder, which
        // the last test shows is refused.
        File image = new File(app.getExternalFilesDir(null), "sent.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Activity showing = AppHost.run(AppHost.startIntent(app, image.getPath()));
        AppHost.settle(showing);

        assertTrue(showing instanceof MainActivity);
        // The canvas must take the image's size, width first: 300 by 200.
        assertArrayEquals(new long[] {300, 200}, MainActivity.mainView.mActivityCallback.getCanvasSize());
    }

    @Test
    public void theLauncherWhileThePaintingScreenRunsStartsItAgain() throws Exception {
        Activity running = AppHost.run(AppHost.startIntent(app, null));
        // The first launch leaves MainActivity.started set, which the second SplashActivity sees.
        assertTrue(MainActivity.started);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, AppHost.startIntent(app, null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The second launch must finish the running painting screen and start a fresh one.
        assertTrue(running.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void privatePathIsRefused() throws Exception {
        File hidden = new File(app.getApplicationInfo().dataDir, "private.ptg");
        hidden.getParentFile().mkdirs();
        // createNewFile is false when the file is left from an earlier run, so an existing file
        // also passes.
        assertTrue(hidden.createNewFile() || hidden.exists());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(hidden), "application/octet-stream");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();

        // A file in the private data folder is refused with the could-not-load toast, yet the
        // painting screen still starts, with no painting name and no copy in the paintings folder.
        assertEquals(app.getString(R.string.could_not_load), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("CURRENT_PAINTING_NAME"));
        assertFalse(new File(MainActivity.getPaintingsFolder(), "private.ptg").exists());
    }
}
