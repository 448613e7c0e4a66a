/*
 * Hooks through which the full-screen painting pager reports taps and preview requests.
 */
package com.elbevia.artrage;

import java.io.File;

public interface PreviewCallback {

    int getCurrentItem();

    void onPageTapped(int idx);
    void onThreeFingerTap();

    void onPreviewLoaded(int idx, File drawing);

    void onPreviewWritten(String pngPath);
}
