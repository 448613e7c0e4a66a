/*
 * Implements Runnable to turn one raw server response, or an error it was given, into a single
 * call on either a single-item callback or a list callback. run picks the ResponseParser method
 * that matches the ResponseType. It passes the parsed error and item, or the error, items and
 * cursor, to the callback. When parsing throws, it falls back to the status that ResponseParser
 * left in its shared static fields.
 */
package api.parser;

import app.art.sdk.api.ApiError;
import app.art.sdk.api.ListCallback;
import app.art.sdk.api.ParserCallback;
import app.model.Item;

import org.json.JSONException;

public class ApiRequest implements Runnable {
	/**
	 * Each constructor sets exactly one of the two callbacks and leaves the other null, so run
	 * relies on the ResponseType matching whichever one was supplied.
	 */
	private ParserCallback<? extends Item> singleCallback = null;
	private ListCallback<? extends Item> listCallback = null;
	/**
	 * When set, run delivers this error and skips parsing entirely; type and requestArg stay unset
	 * in that case.
	 */
	private ApiError error = null;
	private ResponseType type;
	/**
	 * Raw response body text handed to ResponseParser.
	 */
	private String requestArg;
	
	public ApiRequest(ApiError error, ParserCallback<? extends Item> callback) {
		this.error = error;
		this.singleCallback = callback;
	}

	public ApiRequest(ApiError error, ListCallback<? extends Item> callback) {
		this.error = error;
		this.listCallback = callback;
	}

	public ApiRequest(String response, ResponseType type, ParserCallback<? extends Item> callback) {
		this.requestArg = response;
		this.type = type;
		this.singleCallback = callback;
	}

	public ApiRequest(String response, ResponseType type, ListCallback<? extends Item> callback) {
		this.requestArg = response;
		this.type = type;
		this.listCallback = callback;
	}
	
	/**
	 * Used when single-item parsing throws. If parseStatus already read a code, the callback gets
	 * that code and message: a body with code 500 and message "x" whose result lacks a field
	 * yields ApiError(500, "x"). If the body was not valid JSON, the code is still -1 and code
	 * 1000 is sent instead.
	 */
	private void deliverSingleError() {
		ApiError error;
		if(ResponseParser.errorCode != -1) {
			error = new ApiError(ResponseParser.errorCode, ResponseParser.errorMessage);
			this.singleCallback.onResult(error, null);
		} else {
			error = new ApiError(1000, "The internal server error occurred.");
			this.singleCallback.onResult(error, null);
		}
	}
	
	/**
	 * Same fallback as deliverSingleError, for list callbacks, passing null for both items and
	 * cursor.
	 */
	private void deliverListError() {
		ApiError error;
		if(ResponseParser.errorCode != -1) {
			error = new ApiError(ResponseParser.errorCode, ResponseParser.errorMessage);
			this.listCallback.onResult(error, null, null);
		} else {
			error = new ApiError(1000, "The internal server error occurred.");
			this.listCallback.onResult(error, null, null);
		}		
	}
	
	@Override
	public void run() {
		// An error was given to this request, so it is delivered as is
		if(this.error != null) {
			if(this.singleCallback != null) {
				this.singleCallback.onResult(this.error, null);
			} else if(this.listCallback != null) {
				this.listCallback.onResult(this.error, null, null);
			}
			return;
		}
		
		/* Parse the response and deliver the result */
		ResponseParser.errorCode = -1;
		// Resetting the shared status before parsing lets the fallbacks tell whether this
		// response's code was read; otherwise a code left by an earlier run would be reported.
		ResponseParser.errorMessage = "";
		SingleResult<? extends Item> singleResult;
		ListResult<? extends Item> listResult;
		
		try {
			// The raw casts let a parsed item be passed to a callback declared with a wildcard
			// type, which the compiler would otherwise reject. Single-item cases let JSONException
			// reach the outer catch, while each list case catches its own so the list callback
			// gets the fallback error.
			switch(this.type) {
			case ARTIST:
				singleResult = ResponseParser.fetchArtist(this.requestArg);
				((ParserCallback) this.singleCallback).onResult(singleResult.getError(), singleResult.getResult());
				break;
				
			case ARTWORK:
				singleResult = ResponseParser.fetchArtwork(this.requestArg);
				((ParserCallback) this.singleCallback).onResult(singleResult.getError(), singleResult.getResult());
				break;
				
			case COLLECTION:
				singleResult = ResponseParser.fetchCollection(this.requestArg);
				((ParserCallback) this.singleCallback).onResult(singleResult.getError(), singleResult.getResult());
				break;
				
			case NEW_COLLECTION:
				singleResult = ResponseParser.fetchCollectionSummary(this.requestArg);
				((ParserCallback) this.singleCallback).onResult(singleResult.getError(), singleResult.getResult());
				break;
				
			case TAG:
				singleResult = ResponseParser.fetchTag(this.requestArg);
				((ParserCallback) this.singleCallback).onResult(singleResult.getError(), singleResult.getResult());
				break;
				
			case ARTIST_LIST:
				try {
					listResult = ResponseParser.fetchArtistList(this.requestArg);
					((ListCallback) this.listCallback).onResult(listResult.getError(), listResult.getItems(), listResult.getCursor());
				} catch(JSONException ex) {
					this.deliverListError();
				}
				break;
				
			// Popular and plain artwork lists share one parser and delivery path.
			case POPULAR_ARTWORK_LIST:
			case ARTWORK_LIST:
				try {
					listResult = ResponseParser.fetchArtworkList(this.requestArg);
					((ListCallback) this.listCallback).onResult(listResult.getError(), listResult.getItems(), listResult.getCursor());
				} catch(JSONException ex) {
					this.deliverListError();
				}
				break;
				
			case COLLECTION_LIST:
				try {
					listResult = ResponseParser.fetchCollectionList(this.requestArg);
					((ListCallback) this.listCallback).onResult(listResult.getError(), listResult.getItems(), listResult.getCursor());
				} catch(JSONException ex) {
					this.deliverListError();
				}
				break;
				
			case TAG_LIST:
				try {
					listResult = ResponseParser.fetchTagList(this.requestArg);
					((ListCallback) this.listCallback).onResult(listResult.getError(), listResult.getItems(), listResult.getCursor());
				} catch(JSONException ex) {
					this.deliverListError();
				}
				break;
			}
			
		} catch(JSONException ex) {
			// Only single-item cases arrive here, because every list case handles its
			// JSONException itself.
			this.deliverSingleError();
		}
	}
}
