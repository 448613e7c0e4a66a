package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

/** Every layout of the pods, managers and pop-ups inflates, with the attributes its views read. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutsTest {

	@Test
	public void everyWidgetLayoutInflates() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppGlobals.display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(activity);
		int[] layouts = {R.layout.colour_pod, R.layout.tools_pod, R.layout.single_tool, R.layout.settings_popup,
				R.layout.blendmode_settings, R.layout.glitter_type_settings, R.layout.knife_type_settings,
				R.layout.pastel_type_settings, R.layout.preceise_colour_picker, R.layout.tint_tone_colour_picker,
				R.layout.single_swatch, R.layout.presetslist, R.layout.canvas_size_presets_layout, R.layout.layers,
				R.layout.single_layer, R.layout.single_layer_parity, R.layout.trace_popup, R.layout.trace_dialog_row,
				R.layout.single_ref, R.layout.custom_seek_bar, R.layout.change_seekbar_text, R.layout.custom_checkbox};
		for (int layout : layouts)
			assertNotNull(inflater.inflate(layout, new FrameLayout(activity), true));

		// the tracing opacity bar takes its title from the app:title attribute
		View trace = inflater.inflate(R.layout.trace_popup, new FrameLayout(activity), false);
		assertEquals(activity.getString(R.string.opacity) + ":", ((TextView) trace.findViewById(R.id.traceOpacity_bar).findViewById(R.id.seekbar_title)).getText().toString());
		// the layer list reads its row height and drag handle from its attributes
		TouchListView layers = inflater.inflate(R.layout.layers, new FrameLayout(activity), false).findViewById(R.id.layers_base);
		assertEquals(72, (int) ReflectionHelpers.getField(layers, "itemHeight"));
	}
}
