/*
 * Robolectric tests of sign-in, posting and browsing against an ArtShareServer started for each
 * test, with SignInApp installed to answer sign-in and record the scopes it was asked for. setUp
 * points UrlBuilder at the server and gives the app a signing certificate; tearDown stops the
 * server. Requests finish on other threads, so tests wait through await, which idles the main
 * looper until a condition holds or ten seconds pass. Dialogs are found through ShadowDialog, and
 * their fields and buttons by walking the window's view tree.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.elbevia.artrage.playstore.R;

import app.AuthRequest;
import app.Scope;
import app.art.sdk.api.ApiError;
import app.auth.ArtworkApi;
import app.auth.CollectionApi;
import app.auth.util.dialog.InputDialog;
import app.auth.util.dialog.PostDialog;
import app.model.Artwork;
import app.model.Collection;
import app.network.RequestThread;
import app.network.UrlBuilder;
import standin.artshare.ArtShareServer;
import standin.artshare.SignInApp;

/**
 * Runs under Robolectric so the Android classes work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtShareTest {

	private ArtShareServer server;
	private SignInApp signIn;
	private Application app;
	/**
	 * Every ApiError given to session listeners and post callbacks is appended, success results
	 * included, which is why tests check isSuccess on them.
	 */
	private final List<ApiError> errors = new ArrayList<>();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by session's onSuccess and polled by await.
	 */
	private boolean signedIn;

	@Before
	public void setUp() throws Exception {
		FreshProcess.reset();
		app = RuntimeEnvironment.getApplication();
		server = ArtShareServer.start();
		// baseUrl is static, so all API calls in the test go to this test's server.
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

	/**
	 * Each call builds a new AuthRequest with the same client id and the same three scopes, in the
	 * order the scope string in signInStoresSessionThatSecondRequestReuses expects.
	 */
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
		// Ten-second limit; the looper is idled once before the first check so results already
		// posted count.
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("no answer in time", System.currentTimeMillis() < end);
			// Short sleeps give request threads time to finish and post back to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Signs in and waits for onSuccess; if only an error arrives, the test fails by timeout.
	 */
	private AuthRequest signedIn() throws Exception {
		AuthRequest auth = session();
		auth.connect();
		await(() -> signedIn);
		return auth;
	}

	/**
	 * Depth-first walk adding the root before its children in index order, so get(0) is the first
	 * match in layout order.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
		return views(dialog.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	/**
	 * Matches the visible text exactly; a missing label fails the test with that label.
	 */
	private static Button button(Dialog dialog, String text) {
		for (Button b : views(dialog, Button.class)) {
			if (b.getText().toString().equals(text)) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Opens the post dialog for a painting file and waits until it shows the user's collections. */
	private Dialog openPostDialog(AuthRequest auth, List<Artwork> posted) throws Exception {
		// A real 40×30 PNG in the temp folder, since postArtwork is given a file Uri.
		File painting = File.createTempFile("painting", ".png", folder.getRoot());
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", painting);
		// Cleared so getLatestDialog cannot return a dialog from an earlier step.
		ShadowDialog.reset();
		ArtworkApi.postArtwork(auth, Uri.fromFile(painting), (error, artwork) -> {
			// Both values are recorded, so posted becomes non-empty once the post completes.
			errors.add(error);
			posted.add(artwork);
		});
		await(() -> ShadowDialog.getLatestDialog() instanceof PostDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void postedPaintingAppearsInBrowseList() throws Exception {
		AuthRequest auth = signedIn();
		List<Artwork> posted = new ArrayList<>();
		Dialog post = openPostDialog(auth, posted);
		// The dialog's first EditText is taken as the title field.
		views(post, EditText.class).get(0).setText("Sunset");
		button(post, "Post").performClick();
		await(() -> !posted.isEmpty());

		PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
		GridView grid = list.findViewById(R.id.penup_gallery_grid);
		// Waits for the adapter and for the first artwork's preview, so the grid is filled before
		// counting.
		await(() -> grid.getAdapter() != null && PenUpListActivity.artworks.get(0).getPreview() != null);
		assertEquals(1, grid.getCount());
		assertEquals("Sunset", ((PresetItem) grid.getItemAtPosition(0)).getName());
		// One sign-in in total: the list screen reused the session the post signed in with.
		assertEquals(1, signIn.requests.size());

		// a tap shows it full screen, titled with its author
		grid.performItemClick(null, 0, 0);
		// The started intent is taken and launched by hand to check the full-screen title.
		Intent full = shadowOf(list).getNextStartedActivity();
		FullScreenPenupActivity screen = Robolectric.buildActivity(FullScreenPenupActivity.class, full).setup().get();
		assertEquals("Sunset by token1", screen.getActionBar().getTitle().toString());
	}

	/** Opens the painting screen and its menu's post item; returns the post dialog once it shows. */
	private Dialog postFromThePaintingScreen() throws Exception {
		// Storage permissions and a system feature are set up before MainActivity is built.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).addSystemAvailableFeature(new android.content.pm.FeatureInfo());
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.reset();
		// Clicks the post item of the main view's menu pop-up directly.
		MainActivity.mainView.menuPopUp.findViewById(R.id.ic_pen_up_post).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof PostDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void paintingPostedFromThePaintingScreenAppearsInTheServersList() throws Exception {
		Dialog post = postFromThePaintingScreen();
		EditText title = views(post, EditText.class).get(0);
		android.graphics.Rect onScreen = new android.graphics.Rect();
		// Checks that the title field is laid out with a visible height, not just present.
		assertTrue("title field on screen", title.getGlobalVisibleRect(onScreen) && onScreen.height() > 0);
		title.setText("Sunset");
		button(post, "Post").performClick();
		// Polls the server's weekly popular list over HTTP until the new title appears.
		String list = server.baseUrl() + "artworks/popular?period=week&limit=10";
		await(() -> read(list).contains("Sunset"));
	}

	@Test
	public void postCancelledFromThePaintingScreenShowsNoFailure() throws Exception {
		Dialog post = postFromThePaintingScreen();
		ShadowToast.reset();
		button(post, app.getString(R.string.cancel)).performClick();
		// the cancel is reported from a thread of its own: wait for it, then for what it posted
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RequestThread));
		shadowOf(Looper.getMainLooper()).idle();
		// After cancel the dialog is closed and no toast reports a failure.
		assertFalse(post.isShowing());
		assertNull(ShadowToast.getLatestToast());
	}

	/**
	 * Any IOException yields an empty string, so await keeps polling instead of failing.
	 */
	private static String read(String url) {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	public void browseListAnswersEmptyAndFailedWithToasts() throws Exception {
		// not signed in yet: the screen signs in first, then asks
		PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
		// First run: the server answers with nothing posted, so the empty-gallery toast shows and
		// the screen stays open.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(list.getString(R.string.penup_gallery_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());

		// Second run with the server stopped: the failure toast shows and the screen finishes.
		server.stop();
		ShadowToast.reset();
		list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(list.getString(R.string.could_not_retrieve_penup_gallery), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void collectionCreatedInPostDialogIsListed() throws Exception {
		AuthRequest auth = signedIn();
		List<Artwork> posted = new ArrayList<>();
		Dialog post = openPostDialog(auth, posted);
		Spinner collections = views(post, Spinner.class).get(0);
		// Two entries before any collection is made; selecting entry 0 opens an InputDialog for a
		// new one.
		assertEquals(2, collections.getCount());

		collections.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog input = ShadowDialog.getLatestDialog();
		assertTrue(input instanceof InputDialog);
		views(input, EditText.class).get(0).setText("Portraits");
		button(input, "Post").performClick();
		// The new collection adds a third entry; idling 100 ms more lets the selection settle at
		// position 1.
		await(() -> collections.getCount() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, collections.getSelectedItemPosition());

		views(post, EditText.class).get(0).setText("Sunset");
		button(post, "Post").performClick();
		await(() -> !posted.isEmpty());
		// The first recorded error is the post's result, which must be a success.
		assertTrue(errors.get(0).isSuccess());

		// the next post lists the collection the dialog made, loaded from the service
		Dialog next = openPostDialog(auth, new ArrayList<>());
		Spinner listed = views(next, Spinner.class).get(0);
		assertEquals(3, listed.getCount());
		Collection made = (Collection) listed.getItemAtPosition(1);
		assertEquals("Portraits", made.getName());
		// The posted artwork belongs to the collection made in the dialog.
		assertEquals(made.getId(), posted.get(0).getCollectionId());
	}

	@Test
	public void titleOverItsLimitIsRefused() {
		// 45 characters are accepted; 46 throw and leave the title as it was; a 501-character
		// description also throws.
		String limit = "t".repeat(45);
		Artwork artwork = new Artwork();
		artwork.setTitle(limit);
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
				() -> artwork.setTitle(limit + "t"));
		assertEquals("The title must be at most 45 characters.", refused.getMessage());
		assertEquals(limit, artwork.getTitle());
		assertThrows(IllegalArgumentException.class, () -> artwork.setDescription("d".repeat(501)));
	}

	@Test
	public void signInStoresSessionThatSecondRequestReuses() throws Exception {
		AuthRequest first = session();
		// With no kept session yet, a fresh request is not valid.
		assertFalse(first.isValid());
		first.connect();
		await(() -> signedIn);
		assertTrue(first.isValid());
		final List<Collection> made = new ArrayList<>();
		CollectionApi.createCollection(first, "Sketches", (error, result) -> made.add(result));
		await(() -> !made.isEmpty());

		// a later screen's session finds the kept token and is served as the same user
		AuthRequest second = session();
		// Valid before any connect because the first sign-in's token was kept.
		assertTrue(second.isValid());
		final List<List<Collection>> pages = new ArrayList<>();
		CollectionApi.loadCollections(second, 100, null, (error, items, cursor) -> pages.add(items));
		await(() -> !pages.isEmpty());
		assertEquals("Sketches", pages.get(0).get(0).getName());
		// This user now has two collections, with Sketches listed first.
		assertEquals(2, pages.get(0).size());
		// Still one sign-in request, whose scopes are joined by spaces.
		assertEquals(1, signIn.requests.size());
		assertEquals("read_my_resources read_resources post_resources", signIn.requests.get(0));
	}

	@Test
	public void cancelledSignInGivesCancelErrorAndNoSession() throws Exception {
		// SignInApp is told to cancel, so connect ends in an error.
		signIn.userCancels = true;
		AuthRequest request = session();
		request.connect();
		await(() -> !errors.isEmpty());
		// The cancel arrives as the first error with code 3002; no success is reported and no
		// session is kept.
		assertEquals(3002, errors.get(0).getCode());
		assertFalse(signedIn);
		assertFalse(session().isValid());
	}
}
