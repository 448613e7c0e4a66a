/*
 * Maps the labels the service's dialogs use onto this app's own string resources, so dialog code
 * never names R directly.
 */
package app.auth;

import com.elbevia.artrage.playstore.R;

/** The app's string resources that the service's dialogs show. */
public class StringRes {
	public static final int CANCEL = R.string.cancel;
	public static final int SUBMIT = R.string.artshare_submit;
	public static final int TAGS_HINT = R.string.artshare_tags_hint;
	public static final int DESCRIPTION_HINT = R.string.artshare_description_hint;
	public static final int TITLE_HINT = R.string.artshare_title_hint;
	public static final int HEADER_TITLE = R.string.artshare_post_header;
	/**
	 * The constant keeps its name ANONYMOUS but shows the allow-download text.
	 */
	public static final int ANONYMOUS = R.string.artshare_allow_download;
	/**
	 * InputDialog shows this collection label above its text field.
	 */
	public static final int CATEGORY_LABEL = R.string.artshare_collection;
}
