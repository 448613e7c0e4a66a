/*
 * Shows a list of PresetItem entries as ViewPager pages. Each page holds the item's preview bitmap
 * and, when the item has one, its subtitle. The list given to the constructor is read directly on
 * every call, so it must not be null.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elbevia.artrage.playstore.R;

import java.util.List;

public class PenUpImagePagerAdapter extends PagerAdapter {
	 
    private Activity activity;
    private LayoutInflater inflater;
    private List<PresetItem> items;
 
    // constructor
    public PenUpImagePagerAdapter(Activity activity, List<PresetItem> items) {
        this.activity = activity;
        this.items = items;
    }
 
    @Override
    public int getCount() {
        return this.items.size();
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }
 
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.full_screen_penup_image, container, false);
        // An out-of-range position returns null without adding anything to the container, and the
        // view just inflated is discarded.
        if (viewLayout == null || position < 0 || position >= items.size())
            return null;

        PresetItem item = items.get(position);

        ImageView img = (ImageView) viewLayout.findViewById(R.id.penup_imgDisplay);
        // Views missing from the layout are skipped rather than set.
        if (img != null) {
            img.setImageBitmap(item.getPreview());
        }

        TextView txtDescription = (TextView) viewLayout.findViewById(R.id.penup_description);
        if (txtDescription != null) {
            txtDescription.setText(item.getSubtitle());
            // A null or empty subtitle hides the description view; any other text shows it.
            if (item.getSubtitle() == null || item.getSubtitle().compareTo("") == 0) {
                txtDescription.setVisibility(View.GONE);
            } else {
                txtDescription.setVisibility(View.VISIBLE);
            }
        }

        ((ViewPager) container).addView(viewLayout);
 
        return viewLayout;
    }
 
    /**
     * The page object is the inflated root, so it is removed from the pager directly.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
 
    }
}
