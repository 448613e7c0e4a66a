package app.art.sdk.api;

import app.model.Item;

/**
 * Receives the single item of a request on the main thread; the item is null on failure.
 */
public interface ParserCallback<E extends Item> {
	void onResult(ApiError error, E result);
}
