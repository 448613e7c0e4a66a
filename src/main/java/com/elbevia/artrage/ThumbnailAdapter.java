/*
 * Treats each string as an image file path and decodes the file into a square, center-cropped
 * ImageView with a thin border, sized by the ui_element_height dimension.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elbevia.artrage.playstore.R;

import java.util.List;

public class ThumbnailAdapter extends ArrayAdapter<String>
{

    private Context context;
    /**
     * The default of 50 is always replaced in the constructor by the ui_element_height dimension
     * in pixels.
     */
    private int itemHeight= 50;
    private int padding = 3;

    public ThumbnailAdapter(Context context, int textViewResourceId, List<String> objects)
    {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.itemHeight = (int) context.getResources().getDimension(R.dimen.ui_element_height);
        // Padding scales with MainActivity.uiScale; for example, a scale of 2 gives 6 px on every
        // side.
        padding = (int)(3 * MainActivity.uiScale);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView view = null;
        // Styling is set only when a new view is created; recycled views already carry it and only
        // receive a new image.
        if (convertView == null)
        {
            view = new ImageView(context);
            view.setLayoutParams(new AbsListView.LayoutParams(itemHeight, itemHeight));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundResource(R.drawable.thin_border);
            view.setAdjustViewBounds(true);
        }
        else
        {
            view = (ImageView) convertView;
        }

        String filename = getItem(position);
        // The file is decoded again on each bind, and the ImageView's center crop, not the decode,
        // fits it to the square.
        Bitmap image = BitmapFactory.decodeFile(filename);

        // decodeFile gives null for a missing or undecodable file, and then the view's current
        // drawable is cleared.
        if (image != null)
        {
            view.setImageBitmap(image);
        }
        else
        {
            view.setImageDrawable(null);
        }

        return view;
    }
}
