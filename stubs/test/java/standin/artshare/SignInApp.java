package standin.artshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;

import app.auth.sso.AuthCallback;
import app.auth.sso.Authenticator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the art-sharing service's sign-in app, another app that AuthConnection binds and
 * that can't be had here. install() registers it with Robolectric as the service every bindService
 * of the application reaches; it answers in-process (queryLocalInterface gives itself, so
 * asInterface takes it directly). Asked for a token, it grants a fresh one for the scopes asked, as the redirect URL
 * "#access_token=..&expires_in=3600", or reports the user's cancel when userCancels is set.
 */
public class SignInApp extends Authenticator.AuthenticatorStub {
	/** Each request's scopes, as the client sent them. */
	public final List<String> requests = new ArrayList<>();
	public boolean userCancels = false;
	private AuthCallback callback;

	private SignInApp() {
	}

	@Override
	public IInterface queryLocalInterface(String descriptor) {
		return this;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	public static SignInApp install(Application application) {
		SignInApp app = new SignInApp();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("standin.artshare", "standin.artshare.SignInApp"), app);
		return app;
	}

	@Override
	public boolean registerCallback(AuthCallback callback) {
		this.callback = callback;
		return true;
	}

	@Override
	public void requestAuth(String clientId, String redirectUri, String scope) {
		requests.add(scope);
		if (userCancels) {
			callback.onCanceled();
		} else {
			callback.onResultUrl(redirectUri + "#access_token=token" + requests.size() + "&expires_in=3600");
		}
	}
}
