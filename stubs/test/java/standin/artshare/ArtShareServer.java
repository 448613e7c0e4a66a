/*
 * Serves an in-memory imitation of the service over HTTP on a loopback port the OS picks; it runs
 * only after start(), and baseUrl() reads back the bound port. Every request goes through the
 * synchronized handle, so requests are served one at a time against the shared lists and maps, and
 * a single nextId counter numbers both collections and artworks. A posted image is stored once
 * under three file keys, and its width-to-height ratio comes from ImageIO, or is 1.0 when the
 * bytes can't be read as an image. Since favoriteCount is only ever set to 0, the popular list
 * comes out newest first. Bad JSON, or a query number that can't be parsed, becomes code 4000 with
 * status 400.
 */
package standin.artshare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the online art-sharing service that the app's client (app.auth.*, app.network.*)
 * talks to, which can't be had here. A small HTTP server on 127.0.0.1 (JDK's com.sun.net.httpserver)
 * keeping in memory what is posted to it:
 *   GET  /v0/artworks/popular?period=week&limit=&after=   artworks posted within the period, most liked first
 *   GET  /v0/me/collections?access_token=&limit=&after=   the token holder's collections
 *   POST /v0/me/collections?access_token=                 {"collectionName"} makes one
 *   POST /v0/me/artworks?access_token=                    multipart "file" + "json" posts an artwork
 *   GET  /files/ID.EXT, /files/ID_medium, /files/ID_large the posted image
 * Replies use the envelope ResponseParser reads: {"code", "message", "result"}; code 0 is success.
 * Any non-empty access token names a user (the sign-in stand-in hands them out); none gives 4001.
 * Each user starts with one collection, "My artworks".
 */
public class ArtShareServer {
	private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

	private final HttpServer server;
	private final List<JSONObject> artworks = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, List<JSONObject>> collections = new HashMap<>();
	private final Map<String, Long> postedAt = new HashMap<>();
	private int nextId = 1;

	private ArtShareServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public static ArtShareServer start() throws IOException {
		ArtShareServer s = new ArtShareServer();
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL the client's UrlBuilder takes. */
	public String baseUrl() {
		return root() + "/v0/";
	}

	private String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			if (method.equals("GET") && path.startsWith("/files/")) {
				byte[] data = files.get(path.substring("/files/".length()));
				if (data == null) {
					send(ex, 404, error(4004, "No such file."));
				} else {
					ex.sendResponseHeaders(200, data.length);
					ex.getResponseBody().write(data);
					ex.close();
				}
			} else if (method.equals("GET") && path.equals("/v0/artworks/popular")) {
				send(ex, 200, popular(q));
			} else if (path.startsWith("/v0/me/")) {
				String user = q.get("access_token");
				if (user == null || user.isEmpty()) {
					send(ex, 401, error(4001, "The access token is invalid."));
				} else if (method.equals("GET") && path.equals("/v0/me/collections")) {
					send(ex, 200, page("collectionList", mine(user), q));
				} else if (method.equals("POST") && path.equals("/v0/me/collections")) {
					send(ex, 200, newCollection(user, new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))));
				} else if (method.equals("POST") && path.equals("/v0/me/artworks")) {
					send(ex, 200, post(user, ex));
				} else {
					send(ex, 404, error(4004, "Unknown request."));
				}
			} else {
				send(ex, 404, error(4004, "Unknown request."));
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 400, error(4000, "Bad request: " + e.getMessage()));
		}
	}

	/** A user's collections; each user starts with one, as the post dialog expects at least one. */
	private List<JSONObject> mine(String user) throws JSONException {
		if (!collections.containsKey(user)) {
			collections.put(user, new ArrayList<>());
			newCollection(user, new JSONObject().put("collectionName", "My artworks"));
		}
		return collections.get(user);
	}

	private String popular(Map<String, String> q) throws JSONException {
		long since = "week".equals(q.get("period")) ? System.currentTimeMillis() - WEEK_MS : 0;
		List<JSONObject> recent = new ArrayList<>();
		for (JSONObject a : artworks) {
			if (postedAt.get(a.getString("artworkId")) >= since) {
				recent.add(a);
			}
		}
		// most liked first; among equals, the newest first
		recent.sort((a, b) -> {
			try {
				int byLikes = Integer.compare(b.getInt("favoriteCount"), a.getInt("favoriteCount"));
				return byLikes != 0 ? byLikes : Long.compare(postedAt.get(b.getString("artworkId")), postedAt.get(a.getString("artworkId")));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
		return page("artworkList", recent, q);
	}

	/** One page from offset "after" (a number), "limit" long; "after" of the reply is "null" at the end. */
	private String page(String key, List<JSONObject> items, Map<String, String> q) throws JSONException {
		int from = q.containsKey("after") ? Integer.parseInt(q.get("after")) : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
		int to = Math.min(items.size(), from + limit);
		JSONArray list = new JSONArray();
		for (int i = from; i < to; i++) {
			list.put(items.get(i));
		}
		JSONObject result = new JSONObject().put(key, list)
				.put("pagination", new JSONObject().put("after", to < items.size() ? String.valueOf(to) : "null"));
		return ok(result);
	}

	private String newCollection(String user, JSONObject body) throws JSONException {
		String name = body.getString("collectionName");
		JSONObject c = new JSONObject().put("collectionId", "c" + nextId++).put("collectionName", name)
				.put("artworkCount", 0).put("followerCount", 0);
		mine(user).add(0, c);
		return ok(new JSONObject().put("collectionId", c.getString("collectionId")).put("collectionName", name));
	}

	private String post(String user, HttpExchange ex) throws IOException, JSONException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
		if (!b.find()) {
			return error(4000, "Not a multipart body.");
		}
		Map<String, byte[]> parts = new HashMap<>();
		String fileName = parseMultipart(readAll(ex.getRequestBody()), b.group(1), parts);
		if (!parts.containsKey("file") || !parts.containsKey("json")) {
			return error(4000, "The file and json parts are required.");
		}
		JSONObject meta = new JSONObject(new String(parts.get("json"), StandardCharsets.UTF_8));
		String collectionId = meta.optString("collectionId", "");
		if (!collectionId.isEmpty()) {
			JSONObject target = null;
			for (JSONObject c : mine(user)) {
				if (c.getString("collectionId").equals(collectionId)) {
					target = c;
				}
			}
			if (target == null) {
				return error(4003, "No such collection.");
			}
			target.put("artworkCount", target.getInt("artworkCount") + 1);
		}
		String id = "a" + nextId++;
		String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "png";
		byte[] image = parts.get("file");
		files.put(id + "." + ext, image);
		files.put(id + "_medium", image);
		files.put(id + "_large", image);
		double ratio = 1.0;
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
		if (read != null && read.getHeight() > 0) {
			ratio = read.getWidth() / (double) read.getHeight();
		}
		JSONObject a = new JSONObject().put("artworkId", id).put("title", meta.optString("title", ""))
				.put("description", meta.optString("description", "")).put("userId", user).put("userName", user)
				.put("origUserId", user).put("origArtworkId", id).put("favoriteCount", 0)
				.put("collectionId", collectionId).put("imageRatio", ratio)
				.put("fileUrl", root() + "/files/" + id).put("fileType", ext);
		artworks.add(a);
		postedAt.put(id, System.currentTimeMillis());
		return ok(a);
	}

	/** Splits the body at "--boundary" lines into named parts; returns the file part's filename. */
	private static String parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		String fileName = "";
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int contentEnd = next - 2; // the CRLF before the next delimiter
			byte[] content = new byte[Math.max(0, contentEnd - (headEnd + 4))];
			System.arraycopy(body, headEnd + 4, content, 0, content.length);
			Matcher name = Pattern.compile("name\\s*=\\s*\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				parts.put(name.group(1), content);
			}
			Matcher file = Pattern.compile("filename\\s*=\\s*\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				fileName = file.group(1);
			}
			at = next;
		}
		return fileName;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String ok(JSONObject result) throws JSONException {
		return new JSONObject().put("code", 0).put("message", "OK").put("result", result).toString();
	}

	private static String error(int code, String message) {
		try {
			return new JSONObject().put("code", code).put("message", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
