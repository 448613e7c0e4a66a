/*
 * Collects the items parsed from one list response, together with the paging cursor and status
 * error that ApiRequest hands to a list callback. The cursor stays null unless a non-null value is
 * set.
 */
package api.parser;

import app.art.sdk.api.ApiError;
import app.model.Item;

import java.util.ArrayList;

class ListResult<E extends Item> {
	private ArrayList<E> items = new ArrayList<E>();
	private String cursor      = null;
	private ApiError error     = null;
	
	void addItem(E item) { items.add(item); }
		
	String getCursor()           { return cursor; }
	ArrayList<E> getItems()      { return items; }
	ApiError getError()          { return error; }
	
	void setCursor(String cursor) {
		if(cursor != null) {
			this.cursor = new String(cursor);
		}
	}
	
	void setError(int code, String message) {
		error = new ApiError(code, message);
	}
}
