/*
 * Runs the first-run intro pager, which has one more page than indicator dots. Each tap on the
 * page layout moves forward one page, and reaching the last page, which has no dot, finishes the
 * activity.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.elbevia.artrage.playstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroPagerActivityTest {

    /** The first-run intro: four pages with a dot each; tapping through to the empty page closes it. */
    @Test
    public void tappingThroughTheFourPagesFinishesTheIntro() {
        IntroPagerActivity activity = Robolectric.buildActivity(IntroPagerActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.intro_pager);
        LinearLayout dots = activity.findViewById(R.id.page_indicator_dot_container);
        // Five adapter pages against four dots: reaching the extra last page is what ends the
        // intro.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());

        // Before each of the four taps, the intro must be unfinished and on the page the loop
        // expects.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertFalse(activity.isFinishing());
            activity.findViewById(R.id.intro_page_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, pager.getCurrentItem());
        assertTrue(activity.isFinishing());
    }
}
