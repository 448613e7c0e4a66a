package com.elbevia.artrage;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elbevia.artrage.playstore.R;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appNameResolves() {
        assertNotNull(RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
