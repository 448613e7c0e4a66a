package com.elbevia.artrage;

import java.io.File;

/**
 * Callbacks from the preview pager. onPreviewLoaded is also fired when a page has no usable
 * full-size preview yet.
 */
public interface PreviewCallback {

    int getCount();

    void onPageSelected(int idx);
    void onDataChanged();

    void onPreviewLoaded(int idx, File drawing);

    void onPresetSelected(String name);
}
