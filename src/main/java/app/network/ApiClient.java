/*
 * Sends the app's HTTP requests to the service and returns each response body as one string. Each
 * package-level entry point follows the same order: open and configure a connection, write any
 * body, read the response with readResponse, then disconnect. The POST and multipart connections
 * connect at once, while the GET connection connects when the response code is first read. Every
 * request carries the Key-Hash header, whose value callers get from getKeyHash and pass in.
 * Uploads go out as multipart form data: a file part, then a JSON part describing the artwork.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import app.auth.util.HttpMethod;
import app.model.Artwork;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Posts {"collectionName": collectionName} as a JSON body. writeCollectionName closes the body
     * stream before the response is read, which completes the request.
     */
    static String postCollection(String url, String collectionName, String keyHash) throws IOException, JSONException {
        HttpURLConnection conn = openPostConnection(url, keyHash);

        writeCollectionName(conn, collectionName);

        String result = readResponse(conn);

        conn.disconnect();

        return result;
    }

    // Base64 SHA digest of the app's signing certificate, sent as the Key-Hash header
    static String getKeyHash(Context context) {
        // Stays null if the package lookup, the digest algorithm or the UTF-8 conversion fails,
        // since each exception is only printed. With several signatures the loop overwrites it, so
        // the last signature's digest is returned.
        String keyHash = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = new String(Base64.encode(md.digest(), Base64.NO_WRAP), "UTF-8");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return keyHash;
    }

    /**
     * Sends a GET with no body; the connection opens implicitly when readResponse asks for the
     * response code.
     */
    static String getRequest(String url, String keyHash) throws IOException {
        HttpURLConnection conn = openGetConnection(url, keyHash);

        String result = readResponse(conn);

        conn.disconnect();

        return result;
    }

    /**
     * Posts the file at uri together with the artwork's metadata as one multipart request.
     */
    static String uploadCollection(String url, Artwork collection, Uri uri, String keyHash) throws IOException, JSONException {
        HttpURLConnection conn = openMultipartConnection(url, keyHash);

        writeMultipartBody(conn, collection, uri);

        String result = readResponse(conn);

        conn.disconnect();

        return result;
    }

    /**
     * Collects every whitespace-separated word that starts with # and joins them, without the #,
     * by commas: "Sunset #sky at #sea" gives "sky,sea". Returns null for a null description or one
     * with no tags, and buildCollectionJson then leaves tagName out.
     */
    private static String extractTags(String description) {
        StringBuilder sb = new StringBuilder();

        if (description == null) return null;
        for (String text : description.split("\\s+")) {
            if (text.startsWith("#")) {
                sb.append(text.substring(1));
                sb.append(",");
            }
        }

        // Drops the trailing comma left after the last tag.
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }

        return null;
    }

    /**
     * Unlike the POST variants, this does not call connect(): nothing is written, so the request
     * goes out when the response code is read.
     */
    private static HttpURLConnection openGetConnection(String url, String keyHash) throws IOException {
        URL targetUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();

        // Both timeouts are 30 seconds. An expired one surfaces as SocketTimeoutException, which
        // RequestThread reports separately from other IO errors.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "ARTSHARE_Android_SDK_1.0.0");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Key-Hash", keyHash);
        conn.setRequestMethod(HttpMethod.GET.name());

        return conn;
    }

    private static HttpURLConnection openMultipartConnection(String url, String keyHash) throws IOException {
        URL targetUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();

        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "ARTSHARE_Android_SDK_1.0.0");
        // writeFilePart, writeJsonPart and writeMultipartBody repeat the boundary declared here
        // with two extra leading hyphens. The strings must stay in step or the server cannot split
        // the parts.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryE19zNvXGzXaLvS5C");
        conn.setRequestProperty("Key-Hash", keyHash);
        conn.setRequestMethod(HttpMethod.POST.name());
        conn.setDoInput(true);
        // Output must be enabled before writeMultipartBody calls getOutputStream.
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.connect();

        return conn;
    }

    private static HttpURLConnection openPostConnection(String url, String keyHash) throws IOException {
        URL targetUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();

        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "ARTSHARE_Android_SDK_1.0.0");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Key-Hash", keyHash);
        conn.setRequestMethod(HttpMethod.POST.name());
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.connect();

        return conn;
    }

    /**
     * Reads the body from the input stream on HTTP 200 and from the error stream on any other
     * code, so error bodies reach the caller as text instead of being thrown.
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        InputStream is = null;

        try {
            if(conn.getResponseCode() ==  HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
            else {
                is = conn.getErrorStream();
            }

            // getErrorStream can return null when the server sent no body; the result is then the
            // empty string.
            if (is == null) return sb.toString();
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            // readLine strips line terminators and they are not added back, so a multi-line body
            // comes back joined into one line.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            if(reader != null) {
                reader.close();
            }

            if(is != null) {
                is.close();
            }
        }

        return sb.toString();
    }

    /**
     * Builds the metadata for the JSON part; tagName is added only when the description contains
     * tags.
     */
    private static String buildCollectionJson(Artwork collection) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("collectionId", collection.getCollectionId());
        json.put("title", collection.getTitle());
        json.put("description", collection.getDescription());

        String tagName = extractTags(collection.getDescription());
        if(tagName != null) {
            json.put("tagName", tagName);
        }

        json.put("isDownloadable",  collection.isDownloadable());
        return json.toString();
    }

    private static void writeFilePart(DataOutputStream dos, String filename, String type, FileInputStream fis) throws IOException {
        // A part starts with "--" plus the boundary from the Content-Type header, then its
        // headers, then a blank line before the content.
        dos.writeBytes("------WebKitFormBoundaryE19zNvXGzXaLvS5C\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename =\"" + filename + "\"\r\n");
        dos.writeBytes("Content-Type: "+ type + "\r\n");
        dos.writeBytes("\r\n");

        // Copies the file in chunks of at most 1024 bytes. The buffer is sized from the first
        // available() value, and no later read asks for more than that size.
        int bytesAvailable = Math.min(fis.available(), 1024);
        byte[] buffer = new byte[bytesAvailable];

        int bytesRead = fis.read(buffer, 0, bytesAvailable);
        // The loop ends when read returns 0 or -1.
        while(bytesRead > 0) {
            dos.write(buffer, 0, bytesRead);
            bytesAvailable = Math.min(fis.available(), 1024);
            bytesRead = fis.read(buffer, 0, bytesAvailable);
        }
        // CRLF ends the part's content before the next delimiter.
        dos.writeBytes("\r\n");
    }

    private static void writeJsonPart(DataOutputStream dos, String json) throws IOException {
        dos.writeBytes("------WebKitFormBoundaryE19zNvXGzXaLvS5C\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"json\"");
        dos.writeBytes("\r\n");
        dos.writeBytes("\r\n");

        // The JSON is written as UTF-8 bytes, because writeBytes would keep only the low byte of
        // each char.
        dos.write(json.getBytes("UTF-8"));
        dos.writeBytes("\r\n");
    }

    private static void writeMultipartBody(HttpURLConnection conn, Artwork collection, Uri uri) throws IOException, JSONException {
        DataOutputStream dos = null;
        FileInputStream fis = null;

        try {
            // Treats the Uri's path as a local file path, so uri must point to a file on disk.
            String path = uri.getPath();
            File file = new File(path);

            fis = new FileInputStream(file);
            dos = new DataOutputStream(conn.getOutputStream());

            // Looks up the MIME type from the path's extension and falls back to
            // application/octet-stream when the extension is unknown or missing.
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type == null) type = "application/octet-stream";

            // The file part comes first, then the JSON part. The closing delimiter below carries
            // the trailing "--" that ends the body.
            writeFilePart(dos, file.getName(), type, fis);
            writeJsonPart(dos, buildCollectionJson(collection));

            dos.writeBytes("------WebKitFormBoundaryE19zNvXGzXaLvS5C--\r\n");
        } finally {
            if (fis != null) {
                fis.close();
            }
            // Closing the DataOutputStream closes the connection's output stream, which finishes
            // the request body before readResponse runs.
            if (dos != null) {
                dos.flush();
                dos.close();
            }
        }
    }

    /**
     * Writes the single-field JSON body {"collectionName": ...} as UTF-8.
     */
    private static void writeCollectionName(HttpURLConnection conn, String collectionName) throws IOException, JSONException {
        DataOutputStream dos = null;

        try {
            dos = new DataOutputStream(conn.getOutputStream());

            JSONObject json = new JSONObject();
            json.put("collectionName", collectionName);

            dos.write(json.toString().getBytes("UTF-8"));
        } finally {
            if (dos != null) {
                dos.flush();
                dos.close();
            }
        }
    }
}
