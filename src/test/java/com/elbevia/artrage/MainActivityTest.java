package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elbevia.artrage.playstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The painting screen's activity: it starts the painting screen, and the licence check (the stand-in always refuses) stays in force. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog after the licence check", dialog);
        return dialog;
    }

    @Test
    public void startsThePaintingScreenBehindTheUnlicensedDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the host lists no system features; a device always lists some (MainView looks for a pen)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        MainActivity activity = start();

        assertSame(activity, MainActivity.instance);
        assertNotNull(MainActivity.mainView);
        assertTrue(MainActivity.mainView.mActivityCallback instanceof ActivityCallbackImpl);
        assertSame(activity, MainActivity.mainView.mContext);

        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadow.getMessage().toString());
        assertFalse(shadow.isCancelable());
        assertEquals(activity.getString(R.string.buy_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void quitClosesAndBuyOpensTheStorePage() {
        MainActivity quitting = start();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quitting.isFinishing());

        MainActivity buying = start();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(buying).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().contains("details?id=com.elbevia.artrage.playstore"));
        assertTrue(buying.isFinishing());
    }

    @Test
    public void refusedStoragePermissionCloses() {
        MainActivity activity = start();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
