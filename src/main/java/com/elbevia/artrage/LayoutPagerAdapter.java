package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Pager adapter that shows one page per entry of layoutIds.
 */
public class LayoutPagerAdapter extends PagerAdapter{

	private Context context;
	private List<Integer> layoutIds;
	private LayoutInflater inflater;
	public Callback listener;

	
	public LayoutPagerAdapter(Context context, List<Integer> layoutIds) {
		this.context = context;
		this.layoutIds = layoutIds;
	}

	//removes the page view from the container
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((View)object);
    }
	
	//number of pages
	@Override
	public int getCount() {
		// A null list gives zero pages.
		return (layoutIds != null) ? layoutIds.size() : 0;
	}
	
	//creates the page view and adds it to the container
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		String idString = String.valueOf(layoutIds.get(position));
		
		//only inflate when a layout resource of that name exists
		int resourceId = context.getResources().getIdentifier(idString, "layout", context.getPackageName());

		// If no layout of that name is found, an empty LinearLayout is used, so every position
		// still gets a page.
		View layout = new LinearLayout(context);
		if (resourceId != 0) {
			layout = inflater.inflate(layoutIds.get(position), container, false);
		}
    	
        ((ViewPager) container).addView(layout);
        return layout;
    }

	//whether the view belongs to the page object
    @Override
    public boolean isViewFromObject(View view, Object object) {
    	// A page matches only its own view instance.
    	return (view == object);
    }

    public void setListener(Callback listener) {
    	this.listener = listener;
    }
}
