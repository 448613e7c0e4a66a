package app.art.sdk.api;

import app.model.Item;

import java.util.List;

/**
 * Receives one page of a list request on the main thread. On failure items and cursor are null; a
 * null cursor on success means there is no further page.
 */
public interface ListCallback<E extends Item> {
	void onResult(ApiError error, List<E> items, String cursor);
}
