/*
 * Inflates every layout resource listed in R.layout into a throwaway FrameLayout inside a plain
 * activity. Failures are collected rather than stopping at the first, so one run names every
 * layout that fails.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.elbevia.artrage.playstore.R;

/** Every layout in res/layout inflates in the app's themed context. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Display and prefs are set in AppGlobals before the loop, so they are in place before any
		// view is built.
		AppGlobals.display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<>();
		// Each static field of R.layout holds a layout id; non-static fields are skipped.
		for (Field field : R.layout.class.getFields()) {
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
			} catch (RuntimeException e) {
				// The inflater wraps the underlying error, so the innermost cause is reported with
				// its top two stack frames.
				Throwable t = e;
				while (t.getCause() != null)
					t = t.getCause();
				failed.add(field.getName() + ": " + t + " at " + t.getStackTrace()[0] + t.getStackTrace()[1]);
			}
		}
		// All failures are joined into the assertion message, one per line.
		assertTrue(String.join("\n", failed), failed.isEmpty());
	}
}
