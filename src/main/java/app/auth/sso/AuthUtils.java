/*
 * Static helpers for the sign-on flow: building query strings, joining scopes with '+', making a
 * random hex nonce, and parsing an error redirect into an ApiError. They also parse a token
 * redirect, optionally checking a state value, into the request's TokenStore. postError delivers
 * failures to the listener on the main thread, so callers on any thread can use it.
 */
package app.auth.sso;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.art.sdk.api.ApiError;
import app.AuthRequest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class AuthUtils {
  /**
   * Appends "name=value&" with the value as given, so a trailing '&' follows the last parameter;
   * a=1 then b=2 gives "a=1&b=2&".
   */
  public static void appendParam(StringBuilder url, String name, String value) {
    url.append(name);
    url.append("=");
    url.append(value);
    url.append("&");
  }

  /**
   * Same join as AuthConnection.joinScopes but with '+'; ["a","b"] becomes "a+b", and null or
   * empty gives "".
   */
  public static String join(ArrayList<String> items) {
    StringBuilder ret = new StringBuilder();

    if (items == null || items.size() == 0) {
      return ret.toString();
    }

    for (String item : items) {
      ret.append(item);
      ret.append("+");
    }

    ret.deleteCharAt(ret.length() -1);

    return ret.toString();
  }

  /**
   * Hashes the decimal text of a random int below 10,000,000 and writes each digest byte in hex.
   * Returns "" if the digest or encoding is unavailable.
   */
  public static String generateNonce() {
    String ret = "";

    SecureRandom random = new SecureRandom();

    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");

      String s = ((Integer)random.nextInt(10000000)).toString();
      byte[] bytes = s.getBytes("UTF-8");
      md.update(bytes);

      byte[] value = md.digest();
      StringBuffer out = new StringBuffer();
      for (int i = 0 ; i < value.length ; i++)
        out.append(Integer.toHexString(value[i] & 0xFF));

      ret = out.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Reads the code and message query parameters; "...?code=401&message=x" yields ApiError(401,
   * "x").
   */
  public static ApiError parseError(String url) {
    Uri errorUri = Uri.parse(url);

    int code = Integer.parseInt(errorUri.getQueryParameter("code"));
    String message = errorUri.getQueryParameter("message");

    return new ApiError(code, message);
  }

  public static boolean handleImplicitResult(String result, AuthRequest authRequest) {
    // Parameters are read from the fragment after '#', where the implicit redirect carries them.
    String fragment = result.split("#")[1];
    String[] params = fragment.split("&");

    String accessToken = null;
    long expiresIn = -1l;

    // A parameter is matched by substring, and its value is the text after the first '='.
    // expires_in is in seconds; saveSessionWithExpiry turns it into an absolute time.
    for (String param : params) {
      if (param.contains("access_token")) {
        accessToken = param.split("=")[1];
      } else if (param.contains("expires_in")) {
        expiresIn = Long.parseLong(param.split("=")[1]);
      }
    }

    // Both values are required, with -1 marking a missing expiry; in that case nothing is saved.
    if (accessToken == null || expiresIn == -1l) {
      return false;
    }

    authRequest.getTokenStore().saveSessionWithExpiry(
        authRequest.getClientId(), authRequest.getScopes(),
        accessToken, expiresIn);

    return true;
  }

  public static boolean handleStateResult(String result, String orgState, AuthRequest authRequest) {
    String fragment = result.split("#")[1];
    String[] params = fragment.split("&");

    String state = null;
    String accessToken = null;
    long expiresIn = -1l;

    for (String param : params) {
      if (param.contains("access_token")) {
        accessToken = param.split("=")[1];
      } else if (param.contains("expires_in")) {
        expiresIn = Long.parseLong(param.split("=")[1]);
      } else if (param.contains("state")) {
        state = param.split("=")[1];
      }
    }

    // Besides the token and expiry, the returned state must equal the one the caller sent.
    if (state == null || state.equals(orgState) == false ||
        accessToken == null || expiresIn == -1l) {
      return false;
    }

    authRequest.getTokenStore().saveSessionWithExpiry(
        authRequest.getClientId(), authRequest.getScopes(),
        accessToken, expiresIn);

    return true;
  }

  /**
   * The ApiError is built inside the posted Runnable, so onError runs on the main looper.
   */
  public static void postError(final AuthRequest.AuthListener listener, final int code,
                               final String message) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        ApiError error = new ApiError(code, message);
        listener.onError(error);
      }
    });
  }
}
