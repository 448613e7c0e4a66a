package app.auth;

import com.elbevia.artrage.playstore.R;

/** The app's drawables that the service's dialogs show. */
public class DrawableRes {
	public static final int CHECKED_ICON = R.drawable.select_tick_on;
	public static final int UNCHECKED_ICON = R.drawable.select_tick_off;
	public static final int HASHTAG_ICON = R.drawable.artshare_hashtag;
	public static final int COLLECTION_ICON = R.drawable.artshare_collection;
}
