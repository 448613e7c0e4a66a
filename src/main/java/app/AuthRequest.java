package app;

import android.content.Context;

import app.art.sdk.api.ApiError;
import app.auth.session.TokenStore;
import app.auth.sso.AuthConnection;
import app.auth.sso.AuthUtils;

import java.util.ArrayList;

/**
 * A session with the art-sharing service: the app's client id, the scopes it needs and the token
 * kept for them. Built with Builder; connect() signs in through the sign-in app when isValid() is
 * false, and the listener hears the outcome.
 */
public class AuthRequest {

	public interface AuthListener {
		void onSuccess();
		void onError(ApiError error);
	}

	private final Context context;
	private final String clientId;
	private final ArrayList<String> scopes;
	private final AuthListener listener;
	private final TokenStore tokenStore;

	private AuthRequest(Builder builder) {
		this.context = builder.context;
		this.clientId = builder.clientId;
		this.scopes = builder.scopes;
		this.listener = builder.listener;
		this.tokenStore = new TokenStore(context, clientId, scopes);
	}

	public Context getContext() {
		return context;
	}

	public String getClientId() {
		return clientId;
	}

	public ArrayList<String> getScopes() {
		return scopes;
	}

	public TokenStore getTokenStore() {
		return tokenStore;
	}

	/** True while a token for this client id and these scopes is kept and not expired. */
	public boolean isValid() {
		return tokenStore.isValid();
	}

	/**
	 * Binds the sign-in app; when it can't be bound, the listener gets the sign-in error.
	 */
	public boolean connect() {
		boolean bound = new AuthConnection(this, listener).connect();
		if (!bound) {
			AuthUtils.postError(listener, 3001, "The authentication error occurred.");
		}
		return bound;
	}

	public static class Builder {
		private final Context context;
		private String clientId;
		private final ArrayList<String> scopes = new ArrayList<String>();
		private AuthListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(AuthListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setClientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		public Builder addScope(Scope scope) {
			scopes.add(scope.getName());
			return this;
		}

		public AuthRequest build() {
			return new AuthRequest(this);
		}
	}
}
