package com.elbevia.artrage;

import android.content.Context;
import android.widget.GridView;

/**
 * A grid of one gallery group. It sits with the other groups in a vertical layout inside a
 * ScrollView, so it does not scroll itself: it measures tall enough for all its rows.
 */
public class PreviewGrid extends GridView {

    public PreviewGrid(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
