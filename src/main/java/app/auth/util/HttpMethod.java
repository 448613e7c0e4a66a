package app.auth.util;

/** Request methods; name() is what HttpURLConnection.setRequestMethod takes. */
public enum HttpMethod {
	GET,
	POST
}
