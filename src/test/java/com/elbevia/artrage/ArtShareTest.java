package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.AuthRequest;
import app.Scope;
import app.art.sdk.api.ApiError;
import app.auth.CollectionApi;
import app.model.Collection;
import app.network.UrlBuilder;
import standin.artshare.ArtShareServer;
import standin.artshare.SignInApp;

@RunWith(RobolectricTestRunner.class)
public class ArtShareTest {
	private ArtShareServer server;
	private SignInApp signIn;
	private Application app;
	private final List<ApiError> errors = new ArrayList<>();
	private boolean signedIn;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = ArtShareServer.start();
		UrlBuilder.baseUrl = server.baseUrl();
		signIn = SignInApp.install(app);
		// an installed app is signed: ApiClient sends the certificate's hash
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private AuthRequest session() {
		return new AuthRequest.Builder(app).setListener(new AuthRequest.AuthListener() {
			@Override public void onSuccess() { signedIn = true; }
			@Override public void onError(ApiError error) { errors.add(error); }
		}).setClientId("YOUR_PENUP_APP_ID")
				.addScope(Scope.READ_MY_RESOURCES).addScope(Scope.READ_RESOURCES).addScope(Scope.POST_RESOURCES)
				.build();
	}

	/** Lets the network threads run and the main looper deliver their results. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("no answer in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void signInStoresSessionThatSecondRequestReuses() throws Exception {
		AuthRequest first = session();
		assertFalse(first.isValid());
		first.connect();
		await(() -> signedIn);
		assertTrue(first.isValid());
		final List<Collection> made = new ArrayList<>();
		CollectionApi.createCollection(first, "Sketches", (error, result) -> made.add(result));
		await(() -> !made.isEmpty());

		// a later screen's session finds the kept token and is served as the same user
		AuthRequest second = session();
		assertTrue(second.isValid());
		final List<List<Collection>> pages = new ArrayList<>();
		CollectionApi.loadCollections(second, 100, null, (error, items, cursor) -> pages.add(items));
		await(() -> !pages.isEmpty());
		assertEquals("Sketches", pages.get(0).get(0).getName());
		assertEquals(1, signIn.requests.size());
		assertEquals("read_my_resources read_resources post_resources", signIn.requests.get(0));
	}

	@Test
	public void cancelledSignInGivesCancelErrorAndNoSession() throws Exception {
		signIn.userCancels = true;
		AuthRequest request = session();
		request.connect();
		await(() -> !errors.isEmpty());
		assertEquals(3002, errors.get(0).getCode());
		assertFalse(signedIn);
		assertFalse(session().isValid());
	}
}
