package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.elbevia.artrage.playstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check stays in force: the licence stand-in refuses, and MainActivity's dialog only leads out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLicenceTest {

    private static AlertDialog startAndGetDialog(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog after the licence check", dialog);
        return dialog;
    }

    @Test
    public void startShowsTheUnlicensedDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = startAndGetDialog(activity);

        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadow.getMessage().toString());
        assertFalse(shadow.isCancelable());
        assertEquals(activity.getString(R.string.buy_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void quitClosesAndBuyOpensTheStorePage() {
        MainActivity quitting = Robolectric.buildActivity(MainActivity.class).setup().get();
        startAndGetDialog(quitting).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quitting.isFinishing());

        MainActivity buying = Robolectric.buildActivity(MainActivity.class).setup().get();
        startAndGetDialog(buying).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(buying).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().contains("details?id=com.elbevia.artrage.playstore"));
        assertTrue(buying.isFinishing());
    }
}
