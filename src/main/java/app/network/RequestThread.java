/*
 * Runs one API call off the calling thread and hands the outcome to a callback through a Handler.
 * The constructor chosen fixes the work: the two taking an ApiError only deliver that error, while
 * the others store a URL and HTTP method for run to dispatch to ApiClient. run sends GET to
 * getRequest, and POST to uploadCollection when an artwork is set or to postCollection otherwise.
 * It then wraps the response, or a mapped ApiError, in an ApiRequest posted to the handler.
 * responseMode.isList() decides whether the list callback or the parser callback is handed over.
 */
package app.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import api.parser.ApiRequest;
import api.parser.ResponseType;
import app.auth.util.HttpMethod;
import app.art.sdk.api.ApiError;
import app.art.sdk.api.ListCallback;
import app.art.sdk.api.ParserCallback;
import app.model.Artwork;
import app.model.Collection;
import app.model.Item;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public class RequestThread extends Thread {
    private Context context;
    private ResponseType responseMode;
    private ParserCallback<? extends Item> parserCallback;
    private ListCallback<? extends Item> listCallback;
    private Handler mainHandler;

    private HttpMethod method;
    private String url;
    private Artwork collection = null;
    private String collectionName;
    private Uri uri;

    /**
     * When a constructor sets this, run skips the network and only delivers this error.
     */
    private ApiError error = null;

    public RequestThread(Context context, ApiError error, ResponseType responseMode, ParserCallback<? extends Item> parserCallback) {
        this.context = context;
        this.error = error;
        this.responseMode = responseMode;
        this.parserCallback = parserCallback;
        // new Handler() binds to the Looper of the constructing thread, so callbacks run there;
        // construct this object on a thread with a Looper, such as the main thread.
        this.mainHandler = new Handler();
    }

    public RequestThread(Context context, ApiError error, ResponseType responseMode, ListCallback<? extends Item> listCallback) {
        this.context = context;
        this.error = error;
        this.responseMode = responseMode;
        this.listCallback = listCallback;
        this.mainHandler = new Handler();
    }

    public RequestThread(Context context, String url, HttpMethod httpMethod,
                         ResponseType responseMode, ListCallback<? extends Item> listCallback) {
        this.context = context;
        this.url = url;
        this.method = httpMethod;
        this.responseMode = responseMode;
        this.listCallback = listCallback;
        this.mainHandler = new Handler();
    }

    public RequestThread(Context context, String url, Artwork collection, Uri uri,
                         HttpMethod httpMethod, ResponseType responseMode,
                         ParserCallback<Artwork> parserCallback) {
        this.context = context;
        this.url = url;
        this.collection = collection;
        this.uri = uri;
        this.method = httpMethod;
        this.responseMode = responseMode;
        this.parserCallback = parserCallback;
        this.mainHandler = new Handler();
    }

    public RequestThread(Context context, String url, String collectionName,
                         HttpMethod httpMethod, ResponseType responseMode,
                         ParserCallback<Collection> parserCallback) {
        this.context = context;
        this.url = url;
        this.collectionName = collectionName;
        this.method = httpMethod;
        this.responseMode = responseMode;
        this.parserCallback = parserCallback;
        this.mainHandler = new Handler();
    }

    /**
     * Picks the callback the same way as the success path in run, so an error reaches whichever
     * callback this thread was built with.
     */
    private void postResult(ApiError error) {
        if (responseMode.isList()) {
            mainHandler.post(new ApiRequest(error, listCallback));
        } else {
            mainHandler.post(new ApiRequest(error, parserCallback));
        }
    }

    @Override
    public void run() {
        ApiError result = error;

        if(result == null) {
            try {
                String response = null;
                // The key hash is recomputed on every run and may be null when it could not be
                // computed.
                String keyHash = ApiClient.getKeyHash(context);

                // A method other than GET or POST leaves response null, and that null is still
                // posted as a result.
                if(method == HttpMethod.GET) {
                    response = ApiClient.getRequest(url, keyHash);
                } else if(method == HttpMethod.POST) {
                    if(collection != null) {
                        response = ApiClient.uploadCollection(url, collection, uri, keyHash);
                    } else {
                        response = ApiClient.postCollection(url, collectionName, keyHash);
                    }
                }

                if (responseMode.isList()) {
                    mainHandler.post(new ApiRequest(response, responseMode, listCallback));
                } else {
                    mainHandler.post(new ApiRequest(response, responseMode, parserCallback));
                }

                // Returning here keeps a successful response from also being posted as an error
                // below.
                return;
            } catch (JSONException e) {
                // Code 1000 covers JSON failures while building a request body.
                result = new ApiError(1000, "The internal server error occurred.");
            } catch (SocketTimeoutException e) {
                result = new ApiError(9001, "The timeout is exceeded.");
            } catch (IOException e) {
                result = new ApiError(9000, "The network connection error occurred.");
            }
        }

        postResult(result);
    }
}
