/*
 * Stand-in for the Android system that hosts the app (the launcher and the activity manager),
 * run under Robolectric: it starts the launcher activity (or hands it a file as another app would,
 * -Dsend=FILE: an image as ACTION_SEND, a .ptg as ACTION_VIEW), follows each activity that one
 * starts (tapping through a first start's intro, as its user would), grants the permissions they
 * ask for, signs the app's package, stops each activity that finishes, starts the art-sharing stand-in
 * (standin.artshare) on 127.0.0.1 unless -Dartshare.baseUrl is given, and saves a screenshot of the
 * screen it reaches, with any dialog over it, drawn at the display's time, to target/screen.png.
 * It does nothing else: no check is passed for the app.
 *
 * Run: mvn -B test -Dtest=AppHost [-Dsend=/path/to/file]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.network.UrlBuilder;
import standin.artshare.ArtShareServer;
import standin.artshare.SignInApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppHost {
    /** The art-sharing stand-in that the app's client talks to, started once per run. */
    private static ArtShareServer artShare;

    /** The intent the launcher sends, or the one another app sends to hand over a file. */
    public static Intent startIntent(Application app, String send) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (send == null || send.isEmpty()) {
            return launch;
        }
        File file = new File(send).getAbsoluteFile();
        String name = file.getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        Intent intent;
        if (ext.equals("ptg")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/octet-stream");
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        return intent.setComponent(launch.getComponent());
    }

    /** Starts the intent's activity, then each activity that the showing one starts; returns the last. */
    public static Activity run(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device lists its features; the host lists none unless told
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        grantRequestedPermissions(app);
        // an installed package is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0123456789abcdef") };
        if (artShare == null && System.getProperty("artshare.baseUrl") == null) {
            artShare = ArtShareServer.start();
            UrlBuilder.baseUrl = artShare.baseUrl();
        }
        SignInApp.install(app);
        ActivityController<? extends Activity> current = null;
        for (int hop = 0; intent != null && hop < 8; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> previous = current;
            current = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            if (previous != null && current.get().findViewById(com.elbevia.artrage.playstore.R.id.intro_page_layout) != null) {
                // a first start's intro waits for its user: tap through its pages, back to the screen beneath
                for (int page = 0; page < 10 && !current.get().isFinishing(); page++) {
                    current.get().findViewById(com.elbevia.artrage.playstore.R.id.intro_page_layout).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                stopIfFinished(current);
                current = previous;
            } else if (previous != null) {
                stopIfFinished(previous);
            }
            intent = shadowOf(current.get()).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                intent = null; // an outside app's intent (store, browser): not this app's screen
            }
        }
        return current == null ? null : current.get();
    }

    /** Moves a finished activity through pause, stop and destroy, as the system does. */
    private static void stopIfFinished(ActivityController<? extends Activity> controller) {
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's background tasks run for a few seconds, drawing a frame every 100 ms as a device's display would. */
    public static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            screenshot(activity);
        }
    }

    /** Grants the permissions that the app's manifest asks for, as a user would when asked. */
    private static void grantRequestedPermissions(Application app) throws PackageManager.NameNotFoundException {
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
        }
    }

    /** Draws the activity's window and, over it, the dialog showing last. */
    public static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        endExitAnimations(root);
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        drawAtDisplayTime(root, canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            int w = Math.min(shot.getWidth(), Math.max(1, dialogView.getWidth()));
            int h = Math.min(shot.getHeight(), Math.max(1, dialogView.getHeight()));
            canvas.save();
            canvas.translate((shot.getWidth() - w) / 2f, (shot.getHeight() - h) / 2f);
            canvas.drawARGB(0, 0, 0, 0);
            drawAtDisplayTime(dialogView, canvas);
            canvas.restore();
        }
        return shot;
    }

    /** Draws a window's view as the display's frame at the current time, so running animations show their progress. */
    private static void drawAtDisplayTime(View root, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        root.draw(canvas);
    }

    /** Ends views' exit animations, as the display does once their frames have run. */
    private static void endExitAnimations(View view) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                endExitAnimations(group.getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity showing = run(startIntent(app, System.getProperty("send")));
        settle(showing);
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screenshot(showing).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Showing: " + showing.getClass().getName()
                + (dialog != null && dialog.isShowing() ? " with a dialog" : "")
                + "; screenshot: " + out.getAbsolutePath());
    }
}
