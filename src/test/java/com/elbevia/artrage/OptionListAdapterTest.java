/*
 * Builds TraceDialogAdapter rows from three position lists and checks each row's check mark,
 * enabled state and visibility, including a reused row view and null lists.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elbevia.artrage.playstore.R;

import java.util.Arrays;
import java.util.Collections;

/** The option lists (layer, trace, colour options) mark rows checked, disabled or hidden by position. */
@RunWith(RobolectricTestRunner.class)
public class OptionListAdapterTest {

	@Test
	public void rowsFollowTheirPositionLists() {
		CharSequence[] rows = {"a", "b", "c", "d"};
		// From the checks below, the lists are in the order disabled positions (1), checked
		// positions (0 and 2), hidden positions (3).
		TraceDialogAdapter adapter = new TraceDialogAdapter(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, rows, Collections.singletonList(1), Arrays.asList(0, 2), Collections.singletonList(3));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		View checked = adapter.getView(0, null, parent);
		assertEquals(View.VISIBLE, checked.findViewById(R.id.check_trace).getVisibility());
		assertTrue(checked.isEnabled());

		// a recycled row loses the state of its last position
		View disabled = adapter.getView(1, checked, parent);
		assertEquals(View.GONE, disabled.findViewById(R.id.check_trace).getVisibility());
		assertFalse(disabled.isEnabled());
		assertTrue("a disabled row swallows its click", disabled.isClickable());

		// A hidden position hides the whole row, not only its check mark.
		assertEquals(View.GONE, adapter.getView(3, null, parent).getVisibility());
	}

	@Test
	public void nullListsMarkNothing() {
		// Null lists must be accepted and treated as empty.
		TraceDialogAdapter adapter = new TraceDialogAdapter(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new CharSequence[] {"a"}, null, null, null);
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals(View.GONE, row.findViewById(R.id.check_trace).getVisibility());
		assertTrue(row.isEnabled());
		assertEquals(View.VISIBLE, row.getVisibility());
	}
}
