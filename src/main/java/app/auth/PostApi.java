/*
 * Sends a POST to me/artworks that carries the session's access token, the artwork's fields and
 * the image file, and returns the created artwork through the callback.
 */
package app.auth;

import android.net.Uri;

import api.parser.ResponseType;
import app.AuthRequest;
import app.art.sdk.api.ParserCallback;
import app.auth.util.HttpMethod;
import app.model.Artwork;
import app.network.RequestThread;
import app.network.UrlBuilder;

/** Uploads an image file as a new artwork of the signed-in user. */
public class PostApi {

	public static void createPost(AuthRequest auth, Artwork artwork, Uri imageUri, ParserCallback<Artwork> callback) {
		UrlBuilder url = new UrlBuilder("me", "artworks");
		url.appendParam("access_token", auth.getTokenStore().getAccessToken());
		// The reply is parsed as ARTWORK, the same type the post dialog hands back.
		new RequestThread(auth.getContext(), url.toUrl(), artwork, imageUri, HttpMethod.POST,
				ResponseType.ARTWORK, callback).start();
	}
}
