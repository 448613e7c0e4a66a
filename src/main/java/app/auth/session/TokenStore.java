/*
 * Keeps one access token and its expiry for the app in private SharedPreferences, with the token
 * stored through Crypto. The constructor loads a stored session only when its client id and all
 * three scope flags match the caller's request. Otherwise the in-memory token stays null, so
 * isValid reports false. saveSession writes the client id, scope flags, encrypted token and
 * absolute expiry in milliseconds, then copies the token and expiry into the fields. clear
 * overwrites the session with client id "-1" and an empty token, and every load and save goes
 * through the synchronized loadSession and saveSession.
 */
package app.auth.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TokenStore {
  private Context context;

  private static String prefsName = "session";
  private static String clientIdKey = "client_id";
  private static String accessTokenKey = "access_token";
  private static String expirationKey = "expiration_time";
  private static String readMyResourcesKey = "read_my_resources";
  private static String readResourcesKey = "read_resources";
  private static String postResourcesKey = "post_resources";
  /**
   * Client id written by clear, so a later load for any other client id does not match the cleared
   * session.
   */
  private static String noClientId = "-1";

  private String accessToken = null;
  private long expiresAt = -1l;

  public TokenStore(Context context, String clientId, ArrayList<String> scopes) {
    this.context = context;

    loadSession(clientId, scopes);
  }

  /**
   * Returns true when the stored flag for key and the requested list agree, meaning both present
   * or both absent. Example: stored true and scopes lacking the key gives false, which makes
   * loadSession keep no session.
   */
  private boolean matchesScope(SharedPreferences prefs, ArrayList<String> scopes, String key) {
    if (prefs.getBoolean(key, false)) {
      if (scopes.contains(key)) {
        return true;
      }
    } else {
      if (scopes.contains(key) == false) {
        return true;
      }
    }

    return false;
  }

  private synchronized void loadSession(String clientId, ArrayList<String> scopes) {
    SharedPreferences prefs;

    try {
      prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    } catch (NullPointerException e) {
      throw e;
    }

    if (prefs == null) {
      return;
    }

    // A missing client id reads as "", which matches no non-empty clientId. Any mismatch leaves
    // accessToken null and expiresAt -1, so the caller has to authenticate again.
    if (clientId.equals(prefs.getString(TokenStore.clientIdKey, "")) == false ||
        matchesScope(prefs, scopes, readMyResourcesKey) == false ||
        matchesScope(prefs, scopes, readResourcesKey) == false ||
        matchesScope(prefs, scopes, postResourcesKey) == false) {
      return;
    }

    String encryptedToken = prefs.getString(TokenStore.accessTokenKey, "");
    accessToken = Crypto.decrypt(context, encryptedToken);
    // Expiry is read back as absolute epoch milliseconds, in the form saveSessionWithExpiry
    // computed it.
    expiresAt = prefs.getLong(TokenStore.expirationKey, -1l);
  }

  private synchronized void saveSession(String clientId, ArrayList<String> scopes,
                                        String accessToken, long expiresAt) {
    SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

    editor.putString(clientIdKey, clientId);

    // clear passes null scopes, so the old scope flags stay in preferences and only the changed
    // client id stops them matching.
    if (scopes != null) {
      putScope(editor, scopes, TokenStore.readMyResourcesKey);
      putScope(editor, scopes, TokenStore.readResourcesKey);
      putScope(editor, scopes, TokenStore.postResourcesKey);
    }

    try {
      editor.putString(accessTokenKey,
          Crypto.encrypt(context, accessToken.getBytes("UTF-8")));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    editor.putLong(expirationKey, expiresAt);
    // commit writes synchronously, before the in-memory fields are updated.
    editor.commit();

    this.accessToken = accessToken;
    this.expiresAt = expiresAt;
  }

  private void putScope(SharedPreferences.Editor editor, ArrayList<String> scopes, String key) {
    editor.putBoolean(key, scopes.contains(key));
  }

  /**
   * Valid only when the token is non-null and non-empty and its expiry is later than now; the ""
   * and -1 written by clear both fail.
   */
  public synchronized boolean isValid() {
    return (accessToken != null &&
        accessToken.equals("") == false &&
        expiresAt > System.currentTimeMillis());
  }

  public void clear() {
    saveSession(noClientId, null, "", -1l);
  }

  public synchronized String getAccessToken() {
    return accessToken;
  }

  /**
   * Converts seconds into an absolute time; for example, 3600 at now = 1,000,000 ms stores
   * 4,600,000.
   */
  public void saveSessionWithExpiry(String clientId, ArrayList<String> scopes,
                       String accessToken, long secondsFromNow) {
    saveSession(clientId, scopes, accessToken,
        secondsFromNow * 1000 + System.currentTimeMillis());
  }
}
