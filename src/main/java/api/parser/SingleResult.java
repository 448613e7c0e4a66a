/*
 * Holds one parsed item and its status error; setResult stores the item's copy() rather than the
 * item itself, so a null item would throw.
 */
package api.parser;

import app.art.sdk.api.ApiError;
import app.model.Item;

class SingleResult<E extends Item> {
	private E result       = null;
	private ApiError error = null;

	E getResult() { return result; }
	ApiError getError()      { return error; }
	
	void setResult(E result) {
		this.result = (E) result.copy();
	}
	
	void setError(int code, String message) {
		error = new ApiError(code, message);
	}
}
