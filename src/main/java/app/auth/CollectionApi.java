/*
 * Builds request URLs under me/collections that carry the session's stored access token, and hands
 * each to a RequestThread together with the HTTP method and a ResponseType. The ResponseType picks
 * how the reply is parsed, and the callback is where the result arrives. Listing sends GET with
 * paging parameters. Creating sends POST with the new name.
 */
package app.auth;

import api.parser.ResponseType;
import app.AuthRequest;
import app.art.sdk.api.ListCallback;
import app.art.sdk.api.ParserCallback;
import app.auth.util.HttpMethod;
import app.model.Collection;
import app.network.RequestThread;
import app.network.UrlBuilder;

/** The signed-in user's collections. */
public class CollectionApi {

	/** One page of the user's collections; cursor is the previous page's, or null for the first. */
	public static void loadCollections(AuthRequest auth, int limit, String cursor, ListCallback<Collection> callback) {
		UrlBuilder url = new UrlBuilder("me", "collections");
		url.appendParam("access_token", auth.getTokenStore().getAccessToken());
		url.appendParam("limit", String.valueOf(limit));
		// The cursor is the one the previous page's ListCallback returned, so pages must be asked
		// for in order.
		url.appendParam("after", cursor);
		// start() only sends the request off. The page reaches the caller solely through the
		// callback.
		new RequestThread(auth.getContext(), url.toUrl(), HttpMethod.GET,
				ResponseType.COLLECTION_LIST, callback).start();
	}

	/**
	 * Same path as loadCollections but with POST and no paging. The name goes to RequestThread as
	 * an extra argument, and the reply is parsed as NEW_COLLECTION into one Collection.
	 */
	public static void createCollection(AuthRequest auth, String name, ParserCallback<Collection> callback) {
		UrlBuilder url = new UrlBuilder("me", "collections");
		url.appendParam("access_token", auth.getTokenStore().getAccessToken());
		new RequestThread(auth.getContext(), url.toUrl(), name, HttpMethod.POST,
				ResponseType.NEW_COLLECTION, callback).start();
	}
}
