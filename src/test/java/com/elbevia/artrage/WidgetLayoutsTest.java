package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.elbevia.artrage.playstore.R;

/** The pods' and managers' views read their custom attributes from the layouts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutsTest {

	@Test
	public void customViewsReadTheirAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppGlobals.display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(activity);
		// the tracing opacity bar takes its title from the app:title attribute
		View trace = inflater.inflate(R.layout.trace_popup, new FrameLayout(activity), false);
		assertEquals(activity.getString(R.string.opacity) + ":", ((TextView) trace.findViewById(R.id.traceOpacity_bar).findViewById(R.id.seekbar_title)).getText().toString());
		// the layer list reads its row height and drag handle from its attributes
		TouchListView layers = inflater.inflate(R.layout.layers, new FrameLayout(activity), false).findViewById(R.id.layers_base);
		assertEquals(72, (int) ReflectionHelpers.getField(layers, "itemHeight"));
	}
}
