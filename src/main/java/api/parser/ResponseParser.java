/*
 * Turns JSON response text into SingleResult or ListResult objects holding model items. Each fetch
 * method builds the JSON object and reads the status code and message first. Only if a result key
 * is present does it parse one object, or an array of objects, with the matching private parse
 * method, and list fetches then read the paging cursor. The status is also copied into the static
 * errorCode and errorMessage fields, which all calls share, so ApiRequest can report it when later
 * parsing throws.
 */
package api.parser;

import app.model.Artist;
import app.model.Artwork;
import app.model.Collection;
import app.model.Item;
import app.model.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
	/**
	 * Written by parseStatus and parseListStatus, and reset to -1 by ApiRequest before each parse;
	 * -1 means no status was read for the current response.
	 */
	static int errorCode;
	static String errorMessage;
	
	// Parses an Artist item.
	private static Artist parseArtist(JSONObject jsonObject) throws JSONException {
		// Every key read here is required: a missing key or a value of the wrong type makes
		// getString or getInt throw JSONException, which aborts the whole fetch.
		Artist item = new Artist();
		item.setUserId(jsonObject.getString("userId"));
		item.setUserName(jsonObject.getString("userName"));
		item.setDescription(jsonObject.getString("description"));
		item.setUserImageUrl(jsonObject.getString("userImageUrl"));
		item.setPostCount(jsonObject.getInt("postCount"));
		item.setRepostCount(jsonObject.getInt("repostCount"));
		item.setRepostedCount(jsonObject.getInt("repostedCount"));
		item.setFavoritedCount(jsonObject.getInt("favoritedCount"));
		item.setFollowerCount(jsonObject.getInt("followerCount"));
		item.setFollowingCount(jsonObject.getInt("followingCount"));
	
		return item;
	}
	
	private static Artwork parseArtwork(JSONObject jsonObject) throws JSONException {
		Artwork item = new Artwork();
		item.setArtworkId(jsonObject.getString("artworkId"));
		item.setTitle(jsonObject.getString("title"));
		item.setDescription(jsonObject.getString("description"));
		item.setUserId(jsonObject.getString("userId"));
		item.setAuthor(jsonObject.getString("userName"));
		item.setOrigUserId(jsonObject.getString("origUserId"));
		item.setOrigArtworkId(jsonObject.getString("origArtworkId"));
		item.setFavoriteCount(jsonObject.getInt("favoriteCount"));
		item.setCollectionId(jsonObject.getString("collectionId"));
		item.setImageRatio(jsonObject.getDouble("imageRatio"));
		// Derives three image addresses from fileUrl: for fileUrl "img/a1" and fileType "png" it
		// sets the image to "img/a1.png", medium to "img/a1_medium" and large to "img/a1_large".
		item.setImageUrl(jsonObject.getString("fileUrl") + "." + jsonObject.getString("fileType"));

		String fileUrl = jsonObject.getString("fileUrl");
		item.setMediumUrl(fileUrl + "_medium");
		item.setLargeUrl(fileUrl + "_large");
		
		return item;
	}
	
	private static Collection parseCollection(JSONObject jsonObject) throws JSONException {
		// All four keys are required; a missing one throws and fails the enclosing fetch.
		Collection item = new Collection();
		item.setCollectionId(jsonObject.getString("collectionId"));
		item.setName(jsonObject.getString("collectionName"));
		item.setArtworkCount(jsonObject.getInt("artworkCount"));
		item.setFollowerCount(jsonObject.getInt("followerCount"));
		
		return item;
	}
	
	// Parses only collectionId and collectionName.
	private static Collection parseCollectionSummary(JSONObject jsonObject) throws JSONException {
		Collection collection = new Collection();
		collection.setCollectionId(jsonObject.getString("collectionId"));
		collection.setName(jsonObject.getString("collectionName"));
		
		return collection;
	}
	
	private static Tag parseTag(JSONObject jsonObject) throws JSONException {
		Tag item = new Tag();
		item.setTagId(jsonObject.getString("tagId"));
		item.setName(jsonObject.getString("tagName"));
		// The tag's count is taken from the artworkCount key.
		item.setCount(jsonObject.getInt("artworkCount"));
		
		return item;
	}
	
	/**
	 * Status is parsed before the body, so the shared errorCode already holds this response's code
	 * if a later lookup throws. Without a result key the list stays empty and the cursor null,
	 * leaving only the error. With one, both artistList and pagination are required.
	 */
	static ListResult<Artist> fetchArtistList(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		JSONObject jsonResult;
		ListResult<Artist> result = new ListResult<Artist>();
		
		parseListStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			jsonResult = jsonResponse.getJSONObject("result");
			JSONArray jsonArray = jsonResult.getJSONArray("artistList");
			
			int length = jsonArray.length();
			for(int i = 0; i < length; i++) {
				result.addItem(parseArtist(jsonArray.getJSONObject(i)));
			}
			
			parsePagination(jsonResult, result);
		}
		
		return result;
	}
	
	/**
	 * Same status-first order as the list fetches; a missing result key leaves the result null
	 * while the error still carries the code and message.
	 */
	static SingleResult<Artist> fetchArtist(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		SingleResult<Artist> result = new SingleResult<Artist>();
		
		parseStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			result.setResult(parseArtist(jsonResponse.getJSONObject("result")));
		}
		
		return result;
	}
	
	/**
	 * Same flow as fetchArtistList, reading the artworkList array.
	 */
	static ListResult<Artwork> fetchArtworkList(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		JSONObject jsonResult;
		ListResult<Artwork> result = new ListResult<Artwork>();
		
		parseListStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			jsonResult = jsonResponse.getJSONObject("result");
			JSONArray jsonArray  = jsonResult.getJSONArray("artworkList");
			
			int length = jsonArray.length();
			for(int i = 0; i < length; i++) {
				result.addItem(parseArtwork(jsonArray.getJSONObject(i)));
			}
			
			parsePagination(jsonResult, result);
		}
		
		return result;		
	}
	
	static SingleResult<Artwork> fetchArtwork(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		SingleResult<Artwork> result = new SingleResult<Artwork>();
		
		parseStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			result.setResult(parseArtwork(jsonResponse.getJSONObject("result")));
		}
		
		return result;
	}
	
	/**
	 * Same flow, reading collectionList and parsing each entry with all four collection fields.
	 */
	static ListResult<Collection> fetchCollectionList(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		JSONObject jsonResult;
		ListResult<Collection> result = new ListResult<Collection>();
		
		parseListStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			jsonResult = jsonResponse.getJSONObject("result");
			JSONArray jsonArray  = jsonResult.getJSONArray("collectionList");
			
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				result.addItem(parseCollection(jsonArray.getJSONObject(i)));
			}
			
			parsePagination(jsonResult, result);
		}
		
		return result;
	}
	
	static SingleResult<Collection> fetchCollection(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		SingleResult<Collection> result = new SingleResult<Collection>();
		
		parseStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			result.setResult(parseCollection(jsonResponse.getJSONObject("result")));
		}
		
		return result;
	}
	
	// Parses a collection with only collectionId and collectionName.
	static SingleResult<Collection> fetchCollectionSummary(String response) throws JSONException {
		// Used for the NEW_COLLECTION type; a result without the count keys still parses here,
		// unlike fetchCollection.
		JSONObject jsonResponse = new JSONObject(response);
		SingleResult<Collection> result = new SingleResult<Collection>();
		
		parseStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			result.setResult(parseCollectionSummary(jsonResponse.getJSONObject("result")));
		}
		
		return result;
	}
	
	/**
	 * Same flow, reading the tagList array.
	 */
	static ListResult<Tag> fetchTagList(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		JSONObject jsonResult;
		ListResult<Tag> result = new ListResult<Tag>();
		
		parseListStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			jsonResult = jsonResponse.getJSONObject("result");
			JSONArray jsonArray = jsonResult.getJSONArray("tagList"); 
			
			int length = jsonArray.length();
			for(int i = 0; i < length; i++) {
				result.addItem(parseTag(jsonArray.getJSONObject(i)));
			}
			
			parsePagination(jsonResult, result);
		}
		
		return result;
	}
	
	static SingleResult<Tag> fetchTag(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		SingleResult<Tag> result = new SingleResult<Tag>();
		
		parseStatus(jsonResponse, result);
		if(jsonResponse.has("result")) {
			result.setResult(parseTag(jsonResponse.getJSONObject("result")));
		}
		
		return result;
	}
	
	/**
	 * Builds the status error for every response whose code and message parse, so callers receive
	 * a non-null ApiError even when the body carries data. If code is missing, the static fields
	 * keep their reset values.
	 */
	private static <E extends Item> void parseStatus(JSONObject jsonResponse, SingleResult<E> result) throws JSONException {
		errorCode = jsonResponse.getInt("code");
		errorMessage = jsonResponse.getString("message");
		result.setError(errorCode, errorMessage);
	}
	
	/**
	 * Identical to parseStatus, for list results.
	 */
	private static <E extends Item> void parseListStatus(JSONObject jsonResponse, ListResult<E> result) throws JSONException {
		errorCode = jsonResponse.getInt("code");
		errorMessage = jsonResponse.getString("message");
		result.setError(errorCode, errorMessage);
	}
	
	private static void parsePagination(JSONObject jsonResult, ListResult<? extends Item> result) throws JSONException {
		// pagination and its after key are required whenever a result is present. An after value
		// whose text is "null" means no further page, so the cursor stays null; any other text,
		// such as "abc", becomes the list's cursor.
		JSONObject jsonPagination = jsonResult.getJSONObject("pagination");
		String cursor = new String(jsonPagination.getString("after"));
		if(cursor.equals("null") == false) {
			result.setCursor(cursor);
		}
	}
}
