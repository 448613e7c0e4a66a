/*
 * Builds request URLs from baseUrl, URL-encoded path segments and optional query parameters.
 */
package app.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {
    /**
     * The service's base address, ending in "/". The system property artshare.baseUrl sets it for
     * a run; a test may set the field itself.
     */
    public static String baseUrl = System.getProperty("artshare.baseUrl", "https://apis.artshare.example/v0/");

    private StringBuilder urlBuilder;
    private boolean hasParams = false;

    /**
     * Each argument is form-encoded with URLEncoder and followed by "/", and the last "/" is then
     * removed. With base ".../v0/" and args ("artworks", "a b") the result is
     * ".../v0/artworks/a+b". With no arguments, the removed character is the base's own trailing
     * slash.
     */
    public UrlBuilder(String... args) {
        urlBuilder = new StringBuilder(baseUrl);

        for (String arg : args) {
            try {
                urlBuilder.append(URLEncoder.encode(arg, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlBuilder.append("/");
        }
        urlBuilder.deleteCharAt(urlBuilder.length() - 1);
    }

    /**
     * Skips null or empty values. The first kept parameter is preceded by "?" and later ones by
     * "&", so ("page","2") then ("q","x") yields "?page=2&q=x". Names and values are appended as
     * given.
     */
    public void appendParam(String param, String value) {
        if(value == null || value.isEmpty()) {
            return;
        }

        if(!hasParams) {
            urlBuilder.append("?");
            hasParams = true;
        } else {
            urlBuilder.append("&");
        }

        urlBuilder.append(param);
        urlBuilder.append("=");
        urlBuilder.append(value);
    }

    public String toUrl() {
        return urlBuilder.toString();
    }
}
