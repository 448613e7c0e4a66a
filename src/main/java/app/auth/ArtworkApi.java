package app.auth;

import android.net.Uri;

import api.parser.ResponseType;
import app.AuthRequest;
import app.art.sdk.api.ListCallback;
import app.art.sdk.api.ParserCallback;
import app.auth.util.HttpMethod;
import app.auth.util.dialog.PostDialog;
import app.model.Artwork;
import app.network.RequestThread;
import app.network.UrlBuilder;

/** What the app's screens ask of the service: the community's popular artworks, and posting one. */
public class ArtworkApi {

	/** One page of the artworks most liked over the period; cursor null for the first page. */
	public static void loadPopularArtworks(AuthRequest auth, Period period, int limit, String cursor,
			ListCallback<Artwork> callback) {
		UrlBuilder url = new UrlBuilder("artworks", "popular");
		url.appendParam("access_token", auth.getTokenStore().getAccessToken());
		url.appendParam("period", period.getValue());
		url.appendParam("limit", String.valueOf(limit));
		url.appendParam("after", cursor);
		new RequestThread(auth.getContext(), url.toUrl(), HttpMethod.GET,
				ResponseType.POPULAR_ARTWORK_LIST, callback).start();
	}

	/**
	 * Opens the post dialog for the image file; the callback gets the posted artwork, or the
	 * error (8000 when the user cancels the dialog).
	 */
	public static void postArtwork(AuthRequest auth, Uri imageUri, ParserCallback<Artwork> callback) {
		PostDialog.getInstance(auth).showWithImage(imageUri, callback);
	}
}
