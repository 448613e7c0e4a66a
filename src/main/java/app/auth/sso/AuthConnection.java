/*
 * Runs single sign-on through an external account service. connect binds to the service, and
 * onServiceConnected wraps the binder as an Authenticator, registers an AuthCallback, and requests
 * authentication with the client id, a fixed success redirect and space-joined scopes. The
 * callback hides the progress dialog, unbinds, and turns the result URL into either a saved token
 * plus onSuccess, or an onError posted to the main thread. The dialog stays up from connection
 * until a result, a cancel, a remote failure or a disconnect.
 */
package app.auth.sso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.art.sdk.api.ApiError;
import app.AuthRequest;
import app.auth.util.LoadingDialog;

import java.util.ArrayList;

public class AuthConnection {
  private final ServiceConnection connection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      final Authenticator authenticator = Authenticator.AuthenticatorStub.asInterface(service);
      final ServiceConnection self = this;

      try {
          // The dialog is shown before the remote calls so it covers the wait for the callback;
          // each exit path below hides it again.
          progress.show(true);

          authenticator.registerCallback(new AuthCallback.AuthCallbackStub() {
            @Override
            public void onResultUrl(String resultUrl) {
              progress.hide();
              context.unbindService(self);

              // The success prefix equals the redirect URI sent in requestAuth. If the fragment
              // lacks the token or the expiry, control falls through to the generic 3001 error.
              if (resultUrl.startsWith("https://apis.penup.com/success")) {
                if (AuthUtils.handleImplicitResult(resultUrl, authRequest)) {
                  // The callback arrives through Binder rather than on the main thread, so
                  // onSuccess is posted to the main looper, as postError does for errors.
                  Handler handler = new Handler(Looper.getMainLooper());
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      listener.onSuccess();
                    }
                  });
                  return;
                }
              } else if (resultUrl.startsWith("https://apis.penup.com/error")) {
                ApiError error = AuthUtils.parseError(resultUrl);
                AuthUtils.postError(
                    listener, error.getCode(), error.getMessage());
                return;
              }

              // Got invalid or unrelated results
              AuthUtils.postError(listener, 3001,
                  "The authentication error occurred.");
            }

            @Override
            public void onCanceled() {
              progress.hide();
              context.unbindService(self);

              AuthUtils.postError(listener, 3002,
                  "The authentication is canceled.");
            }
          });

          // The callback is registered before this request is sent, so a result from the request
          // has a callback to reach.
          authenticator.requestAuth(
              authRequest.getClientId(),
              "https://apis.penup.com/success",
              joinScopes(authRequest.getScopes()));
      } catch (RemoteException e) {
        e.printStackTrace();
        progress.hide();
        context.unbindService(self);
        AuthUtils.postError(listener, 3001,
            "The authentication error occurred.");
      }
    }

    // Only the dialog is hidden here; the listener is not told that the service dropped.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      progress.hide();
    }
  };

  private Context context;
  private AuthRequest authRequest;
  private AuthRequest.AuthListener listener;
  private LoadingDialog progress;

  public AuthConnection(AuthRequest authRequest, AuthRequest.AuthListener listener) {
    this.authRequest = authRequest;
    this.context = authRequest.getContext();
    this.listener = listener;
    this.progress = new LoadingDialog(context);
  }

  /**
   * Joins with single spaces and drops the trailing one; for example, ["a","b"] gives "a b", and
   * null or empty gives "".
   */
  private String joinScopes(ArrayList<String> scopes) {
    StringBuilder ret = new StringBuilder();

    if (scopes == null || scopes.size() == 0) {
      return ret.toString();
    }

    for (String scope : scopes) {
      ret.append(scope);
      ret.append(" ");
    }

    ret.deleteCharAt(ret.length() -1);

    return ret.toString();
  }

  public boolean connect() {
    boolean ret = false;

    // Drop any earlier binding first; failures when nothing is bound are ignored.
    try {
      context.unbindService(connection);
    } catch (Exception e) {
      // do nothing
    }

    try {
      Intent intent = new Intent("com.sec.penup.account.LoginService");
      intent.setPackage("com.sec.penup");

      // False when binding fails or throws, and in that case no callback will arrive.
      ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    } catch (Exception e) {
      ret = false;
    }

    return ret;
  }
}
