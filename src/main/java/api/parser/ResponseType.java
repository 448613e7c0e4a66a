/*
 * Names each kind of response ApiRequest can parse, flagging whether it yields a list of items or
 * a single item.
 */
package api.parser;

public enum ResponseType {
	ARTIST(false),
	ARTWORK(false),
	COLLECTION(false),
	NEW_COLLECTION(false),
	TAG(false),
	ARTIST_LIST(true),
	ARTWORK_LIST(true),
	COLLECTION_LIST(true),
	TAG_LIST(true),
	POPULAR_ARTWORK_LIST(true);
	
	private boolean list;
	
	ResponseType(boolean list) {
		this.list = list;
	}
	
	public boolean isList() {
		return this.list;
	}
}
