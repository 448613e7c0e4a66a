/*
 * Builds, entirely in code, a dialog for posting one image as an artwork: a header, a scrollable
 * image preview and form, a collection spinner, and a bar with cancel and submit buttons. A shared
 * instance comes from getInstance and is opened with showWithImage. That call seeds the collection
 * list with an add-collection entry, pages through the user's collections, and only after the last
 * page fills the form and shows the dialog. Choosing the first spinner entry opens an input dialog
 * that creates a collection and inserts it right after that entry. Cancelling, the cancel button,
 * a failed collection load or create, and the upload result each report to the caller's
 * ParserCallback.
 */
package app.auth.util.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.AuthRequest;
import app.art.sdk.api.ApiError;
import app.art.sdk.api.ListCallback;
import app.art.sdk.api.ParserCallback;
import app.auth.CollectionApi;
import app.auth.DrawableRes;
import app.auth.PostApi;
import app.auth.StringRes;
import app.model.Artwork;
import app.model.Collection;
import api.parser.ResponseType;
import app.network.RequestThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostDialog extends BaseAuthDialog {


	/**
	 * Single shared dialog, guarded by the synchronized getInstance and replaced whenever a caller
	 * passes a different context.
	 */
	private static volatile PostDialog instance = null;

	/**
	 * Receives every outcome of the post flow; showWithImage sets it, and it must be set before
	 * any cancel, load or submit path reports.
	 */
	private ParserCallback<Artwork> callback;
	private LinearLayout rootLayout;
	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private LinearLayout formLayout;
	private ImageView previewImage;
	private EditText titleInput;
	private EditText tagsInput;
	private TextView anonymousToggle;
	private LinearLayout categoryRow;
	private Spinner categorySpinner;
	private CategoryAdapter categoryAdapter;
	private LinearLayout bottomBar;
	private LinearLayout buttonRow;
	private Button cancelButton;
	private Button submitButton;
	/**
	 * Set by showWithImage; updatePreview reads its path and submit passes it to
	 * PostApi.createPost.
	 */
	private Uri imageUri;
	/**
	 * Last spinner position holding a real collection; it starts at 1, the first position after
	 * the placeholder, and onCanceled uses it to move the spinner back off position 0.
	 */
	private int selectedCategoryIndex = 1;

	/**
	 * Backs the spinner: index 0 is the placeholder and real collections follow in load order, so
	 * a spinner position is also an index here, which submit relies on.
	 */
	private ArrayList<Collection> collections;


	/**
	 * Handles one page of loadCollections. A non-null headCursor requests up to 100 more with this
	 * same listener, so pages chain until the cursor is null. For example, a first reply carrying
	 * a cursor triggers a second request, and only the reply without a cursor hides loading and
	 * fills and shows the form.
	 */
	private final ListCallback<Collection> collectionLoadListener = new ListCallback<Collection>() {

		@Override
		public void onResult(ApiError error, List<Collection> result, String headCursor) {
			if(error.isSuccess()) {
				// Items are appended before the cursor check, so each page lands in order after
				// the placeholder and earlier pages.
				for(Collection collection : result) collections.add(collection); if(headCursor != null) {
				CollectionApi.loadCollections(authSession, 100, headCursor, collectionLoadListener);
			} else {
				loading.hide();
				resetForm();
			} } else {
				// On failure the dialog is never shown; the caller gets the error with a null
				// result.
				loading.hide();
				callback.onResult(error, null);
			}
		}
	};

	/**
	 * Receives the name typed into the input dialog opened by spinner position 0, and its
	 * cancellation.
	 */
	private final InputDialog.InputCallback addCollectionListener = new InputDialog.InputCallback() {

		@Override
		public void submit(final String result) {
			// Restores the pan mode replaced by ADJUST_RESIZE when position 0 opened the input
			// dialog.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			loading.setActive(true);
			CollectionApi.createCollection(authSession, result,
					new ParserCallback<Collection>() {

				@Override
				public void onResult(ApiError error, app.model.Collection result) {
					loading.hide();
					if(error.isSuccess()) {
						// Inserting at index 1 puts the new collection directly after the
						// placeholder, at the position the delayed selection below picks.
						collections.add(1, result);
						// The adapter is refilled from the list so spinner positions keep matching
						// list indices.
						categoryAdapter.clear();
						categoryAdapter.addAll(collections);
						categoryAdapter.notifyDataSetChanged();
						// select the new collection after a short delay
						new Handler().postDelayed(new Runnable(){

							@Override public void run() {
								categorySpinner.setSelection(1); }
						}, 100);

					} else {
						// A failed create ends the whole flow: the error goes to the caller and
						// the dialog closes.
						callback.onResult(error, null);
						dismiss();
					} } }
			);
		}

		@Override
		public void onCanceled() {
			// Same soft-input restore as in submit.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// The spinner still shows the placeholder at position 0. The earlier choice is
					// restored only if that index still exists, and selecting it fires
					// onItemSelected again, which stores the same index.
					if(categoryAdapter.getCount() > selectedCategoryIndex) categorySpinner.setSelection(selectedCategoryIndex);
				}}, 100);
		}
	};

	/**
	 * Private, so instances come only from getInstance; the constructor builds the whole view tree
	 * once.
	 */
	private PostDialog(AuthRequest auth) {
		super(auth);

		/*
		 * Create client-side default callback in case the dialog
		 * is canceled by the user.
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fires when the dialog is cancelled, such as by the back key. It hands error code 8000
		// and the callback to a RequestThread started here, rather than calling the callback
		// directly.
		setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				ApiError error = new ApiError(8000, "The post dialog is canceled.");
				RequestThread thread = new RequestThread(authSession.getContext(),
						error, ResponseType.ARTWORK, callback);
				thread.start();
			} });

		// Created before the views; showWithImage clears and refills it on each open.
		collections = new ArrayList<>();
		// The order matters. The root must exist before the header, scroll view and bottom bar are
		// added to it, and contentLayout must exist before the preview, form and category row.
		// Those stack in call order, and the bottom bar is added last so it sits under the scroll
		// view.
		buildRootLayout();
		buildHeader();
		buildScrollView();
		buildContentContainer();
		buildPreview();

		addHorizontalDivider(contentLayout);
		buildFormLayout();
		buildCategoryRow();
		buildBottomBar();
		setContentView(rootLayout);
	}


	/**
	 * Reads the file's bounds first, then decodes a sampled copy scaled to the preview box. It
	 * takes imageUri's path as a file path.
	 */
	private void updatePreview() {
		String path = imageUri.getPath();
		BitmapFactory.Options options = readImageBounds(new File(path));

		// The sample size comes from the full-size dimensions read without decoding pixels.
		int sampleSize = calculateSampleSize(options.outWidth, options.outHeight);
		Bitmap scaled = decodeScaledBitmap(path, sampleSize, options.outWidth, options.outHeight);
		previewImage.setImageBitmap(scaled);
	}


	/**
	 * The fixed 170dp height matches the 170-unit box height used by decodeScaledBitmap.
	 */
	private void buildPreview() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, dp(170));

		params.topMargin = dp(18);
		params.bottomMargin = dp(18);
		params.leftMargin = dp(12);
		params.rightMargin = dp(12);
		params.gravity = Gravity.CENTER;

		previewImage = new ImageView(context);
		previewImage.setLayoutParams(params);
		contentLayout.addView(previewImage);
	}



	/**
	 * Stacks the title field, the tags row with its hashtag button, the hint text and the toggle,
	 * in that order.
	 */
	private void buildFormLayout() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		formLayout = new LinearLayout(context);
		formLayout.setLayoutParams(params);
		// Margins set after setLayoutParams still take effect because the view holds this same
		// params object.
		params.leftMargin = dp(12);
		params.rightMargin = dp(12);
		formLayout.setOrientation(LinearLayout.VERTICAL);

		buildTitleInput();
		buildDescriptionRow();
		buildHintText();
		buildAnonymousToggle();

		contentLayout.addView(formLayout);
	}


	private void buildBottomBar() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		bottomBar = new LinearLayout(context);
		bottomBar.setLayoutParams(params);
		bottomBar.setOrientation(LinearLayout.VERTICAL);
		addHorizontalDivider(bottomBar);
		buildButtonRow();
		rootLayout.addView(bottomBar);
	}


	private void buildButtonRow() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		buttonRow = new LinearLayout(context);
		buttonRow.setLayoutParams(params);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buildCancelButton();
		addVerticalDivider(buttonRow);
		buildSubmitButton();
		bottomBar.addView(buttonRow);
	}


	/**
	 * Zero width with weight 1 splits the row evenly with the submit button.
	 */
	private void buildCancelButton() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;

		cancelButton = new Button(context);
		cancelButton.setLayoutParams(params);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setText(StringRes.CANCEL);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18));
		cancelButton.setTextColor(Color.parseColor("#3a3a3a"));
		cancelButton.setBackgroundColor(Color.parseColor("#ececec"));
		cancelButton.setEnabled(true);
		cancelButton.setClickable(true);
		// Shares the pressed-state look with the submit button.
		cancelButton.setOnTouchListener(buttonTouchListener);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// dismiss does not fire the OnCancelListener, so this button reports the same 8000
				// error itself before closing.
				ApiError error = new ApiError(8000, "The post dialog is canceled.");
				RequestThread thread = new RequestThread(authSession.getContext(),
						error, ResponseType.ARTWORK, callback);
				thread.start();
				dismiss();
			}});
		buttonRow.addView(cancelButton);
	}


	private void buildCategoryRow() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		categoryRow = new LinearLayout(context);
		categoryRow.setLayoutParams(params);
		params.topMargin = dp(10);
		params.bottomMargin = dp(5);
		params.leftMargin = dp(15);
		params.rightMargin = dp(15);
		categoryRow.setOrientation(LinearLayout.HORIZONTAL);
		buildCategoryLabel();
		buildCategorySpinner();
		contentLayout.addView(categoryRow);
	}


	/**
	 * A fresh adapter on each open keeps entries from an earlier open out of the list. Position 1
	 * is selected when at least one real collection exists; otherwise the placeholder stays
	 * selected.
	 */
	private void populateCategories() {
		categoryAdapter = new CategoryAdapter(context);
		categoryAdapter.addAll(collections);
		categorySpinner.setAdapter(categoryAdapter);
		if(categoryAdapter.getCount() > 1) categorySpinner.setSelection(1);
	}


	private void buildCategorySpinner() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		categorySpinner = new Spinner(context);
		categorySpinner.setLayoutParams(params);
		// Position 0 is the add-collection action rather than a choice, so only other positions
		// are recorded as the selection.
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if(position == 0) {
					// The window resizes while the input dialog is up; both paths of
					// addCollectionListener switch it back to pan.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					InputDialog.show(authSession,
							addCollectionListener).showDialog();
				} else {
					selectedCategoryIndex = position;
				} }

			@Override public void onNothingSelected(AdapterView<?> parent) { } });

		categoryRow.addView(categorySpinner);
	}


	private void buildCategoryLabel() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView label = new TextView(context);
		label.setLayoutParams(params);
		label.setText(context.getString(StringRes.CATEGORY_LABEL) + " : ");
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14));
		categoryRow.addView(label);
	}


	/**
	 * Its text becomes the artwork description on submit, capped at 500 characters by the filter.
	 */
	private void buildTagsInput(LinearLayout parent) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = dp(8);
		params.weight = 1;

		tagsInput = new EditText(context);
		tagsInput.setLayoutParams(params);
		String tagHint = "<i>" + context.getString(StringRes.TAGS_HINT) + "</i>";
		tagsInput.setHint(Html.fromHtml(tagHint));
		tagsInput.setHintTextColor(Color.parseColor("#6a6a6a"));
		// No extract UI keeps the full-screen keyboard editor from covering the dialog in
		// landscape.
		tagsInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		tagsInput.setPrivateImeOptions("disableEmoticonInput=true");
		tagsInput.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(500) });
		parent.addView(tagsInput);
	}


	/**
	 * Bottom gravity lines the hashtag icon up with the bottom edge of the tags field.
	 */
	private void buildDescriptionRow() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		params.topMargin = dp(15);
		LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(params);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.BOTTOM);
		buildTagsInput(row);
		buildHashtagButton(row);
		formLayout.addView(row);
	}



	private void buildContentContainer() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(params);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setFocusable(true);
		contentLayout.setFocusableInTouchMode(true);
		scrollView.addView(contentLayout);
	}


	/**
	 * Builds the submit button, which gathers the form into an Artwork and uploads it with the
	 * image.
	 */
	private void buildSubmitButton() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;

		submitButton = new Button(context);
		submitButton.setLayoutParams(params);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setText(StringRes.SUBMIT);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18));
		submitButton.setTextColor(Color.parseColor("#3a3a3a"));
		submitButton.setBackgroundColor(Color.parseColor("#ececec"));
		submitButton.setEnabled(true);
		submitButton.setClickable(true);
		submitButton.setOnTouchListener(buttonTouchListener);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Title, description, collection and downloadable flag all come from the current
				// form state.
				Artwork artwork = new Artwork();
				artwork.setTitle(titleInput.getText().toString());
				artwork.setDescription(tagsInput.getText().toString());
				// The spinner position indexes collections directly, which holds because the
				// adapter was filled from this list in the same order.
				artwork.setCollectionId(collections.get(
						categorySpinner.getSelectedItemPosition())
						.getId());
				// The toggle's Boolean tag, true unless the user clicked it off, becomes the
				// downloadable flag.
				artwork.setDownloadable((Boolean)anonymousToggle.getTag());

				PostApi.createPost(authSession, artwork, imageUri, new ParserCallback<Artwork>(){

					@Override
					public void onResult(final ApiError error, final Artwork result) {
						// The result is forwarded through a Handler post on the thread running
						// onResult; loading is then hidden and the dialog closed.
						new Handler().post(new Runnable(){

							@Override public void run() { callback.onResult(error, result); } });
						loading.hide();
						dismiss();
					}

				}); loading.setActive(false); } }); buttonRow.addView(submitButton);
	}




	/**
	 * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
	 * bitmap.
	 */
	private BitmapFactory.Options readImageBounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options;
	}


	/**
	 * Picks a power-of-two step from the larger side against fixed thresholds. For 3000×2000, 3000
	 * > 2000 gives 4; 1200×800 gives 2; 1000×1000 gives 1, since neither side exceeds 1000.
	 */
	private int calculateSampleSize(int width, int height) {
		if(width > 8000 || height > 8000) return 16;
		if(width > 4000 || height > 4000) return 8;
		if(width > 2000 || height > 2000) return 4;
		if(width > 1000 || height > 1000) return 2;
		return 1;
	}

	/**
	 * Fits the image inside a 250-wide, 170-tall box, in dp, keeping its aspect ratio. Using the
	 * original dimensions means the sample size does not change the target.
	 */
	private Bitmap decodeScaledBitmap(String file, int sampleSize, int origWidth, int origHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap _bitmap = BitmapFactory.decodeFile(file, options);
		int targetWidth, targetHeight;

		// An image wider than the box ratio (about 1.47) is bound by width. For 4000×2000 the
		// ratio is 2, giving 250×125; for 1000×1000 the ratio is 1, giving 170×170.
		if(((float)origWidth / (float)origHeight) > (250f / 170f)) {
			targetHeight = (int)(250 / (float)origWidth * origHeight);
			targetWidth = 250;
		} else {
			targetWidth = (int)(170 / (float)origHeight * origWidth);
			targetHeight = 170;
		}
		// dp converts the box units to pixels before the sampled bitmap is scaled with filtering.
		return Bitmap.createScaledBitmap(_bitmap, dp(targetWidth), dp(targetHeight), true);
	}


	/**
	 * Weight 1 gives the scroll view the height left between the header and the bottom bar, and
	 * fillViewport stretches the content to at least that height.
	 */
	private void buildScrollView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		scrollView = new ScrollView(context);
		scrollView.setLayoutParams(params);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setFillViewport(true);
		rootLayout.addView(scrollView);
	}


	/**
	 * The view's tag holds the Boolean state; it starts true, matching the checked icon set below.
	 */
	private void buildAnonymousToggle() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(15);
		params.bottomMargin = dp(8);

		anonymousToggle = new TextView(context);
		anonymousToggle.setLayoutParams(params);
		anonymousToggle.setText(context.getString(StringRes.ANONYMOUS));
		anonymousToggle.setTag(true);
		anonymousToggle.setGravity(Gravity.LEFT);
		anonymousToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(12));
		anonymousToggle.setTextColor(Color.parseColor("#6a6a6a"));
		anonymousToggle.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.CHECKED_ICON, 0, 0, 0);
		anonymousToggle.setCompoundDrawablePadding(dp(7));
		anonymousToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Flips the tag first, then restyles from it: darker text and the checked icon
				// when true, lighter text and the unchecked icon when false.
				anonymousToggle.setTag(!(Boolean)anonymousToggle.getTag());
				anonymousToggle.setTextColor(Color.parseColor((Boolean)anonymousToggle.getTag() ? "#6a6a6a" : "#aaaaaa"));
				anonymousToggle.setCompoundDrawablesWithIntrinsicBounds((Boolean)anonymousToggle.getTag() ? DrawableRes.CHECKED_ICON : DrawableRes.UNCHECKED_ICON, 0, 0, 0);
			} });
		formLayout.addView(anonymousToggle);
	}


	/**
	 * The 10 in bottomMargin is raw pixels, not passed through dp.
	 */
	private void buildHashtagButton(LinearLayout row) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 10;

		ImageView button = new ImageView(context);
		button.setLayoutParams(params);
		button.setImageResource(DrawableRes.HASHTAG_ICON);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				tagsInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(tagsInput, 0);
				// Inserts "#" at the cursor's start position after focusing the field and asking
				// for the keyboard.
				tagsInput.getText().insert(tagsInput.getSelectionStart(), "#");
			} });
		row.addView(button);
	}


	/**
	 * Italic hint rendered through Html.fromHtml.
	 */
	private void buildHintText() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(12);
		params.leftMargin = dp(6);

		TextView hintText = new TextView(context);
		hintText.setLayoutParams(params);
		String tagHint = "<i>" + context.getString(StringRes.DESCRIPTION_HINT) + "</i>";
		hintText.setText(Html.fromHtml(tagHint));
		formLayout.addView(hintText);
	}


	/**
	 * Single-line title field, capped at 45 characters by the filter.
	 */
	private void buildTitleInput() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		params.topMargin = dp(20);
		titleInput = new EditText(context);
		titleInput.setLayoutParams(params);
		String titleHint = "<i>" + context.getString(StringRes.TITLE_HINT) + "</i>";
		titleInput.setHint(Html.fromHtml(titleHint));
		titleInput.setHintTextColor(Color.parseColor("#6a6a6a"));
		titleInput.setSingleLine();
		titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		titleInput.setPrivateImeOptions("disableEmoticonInput=true");
		titleInput.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(45) });
		formLayout.addView(titleInput);
	}


	/**
	 * The height is 50dp, while the left padding of 50 is raw pixels.
	 */
	private void buildHeader() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(50));

		TextView header = new TextView(context);
		header.setLayoutParams(params);
		header.setText(context.getString(StringRes.HEADER_TITLE));
		header.setTextColor(Color.WHITE);
		header.setBackgroundColor(Color.parseColor("#85c8da"));
		header.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		header.setPadding(50, 0, 0, 0);
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(20));
		rootLayout.addView(header);
	}



	private void buildRootLayout() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(params);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.parseColor("#ececec"));
	}


	/**
	 * Gives a pressed look: dark and translucent on down, restored on up or cancel. It returns
	 * false in every case, so the touch is not consumed and the click listener still runs.
	 */
	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(!(view instanceof Button)) return false;
			Button button = (Button) view; switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				button.setBackgroundColor(Color.parseColor("#000000"));
				button.setAlpha(0.3f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				button.setTextColor(Color.parseColor("#3a3a3a"));
				button.setBackgroundColor(Color.parseColor("#ececec"));
				button.setAlpha(1f);
				break;
			default: return false; } return false; } };


	/**
	 * Called only from collectionLoadListener after the last page has arrived, so imageUri and the
	 * collections are in place. It clears the text fields, redraws the preview, rebuilds the
	 * spinner and shows the dialog.
	 */
	private void resetForm() {
		titleInput.setText("");
		tagsInput.setText("");
		updatePreview();
		populateCategories();
		showDialog();
	}


	/**
	 * Reuses the instance while the context matches; a different context builds a fresh dialog and
	 * drops the old one.
	 */
	public static synchronized
	PostDialog getInstance(AuthRequest auth) {
		if(instance == null || !instance.context.equals(auth.getContext())) {
			instance = new PostDialog(auth);
		} return instance;
	}

	/**
	 * Spinner adapter whose views are built in code; item 0, the placeholder, is styled as the add
	 * action.
	 */
	private class CategoryAdapter extends ArrayAdapter<Collection> {

		private Context context;

		public CategoryAdapter(Context context) {
			super(context, 0);
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			if(view == null) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

				TextView textView = new TextView(context);
				textView.setLayoutParams(params);
				textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				textView.setSingleLine();
				textView.setPadding(dp(12), dp(15), dp(12), dp(15));
				view = textView;
			} TextView textView = (TextView)view;
			// A recycled view can come from any position, so both branches set the drawable and
			// the colour.
			if(position == 0) {
				textView.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.COLLECTION_ICON, 0, 0, 0);
				textView.setCompoundDrawablePadding(dp(5));
				textView.setTextColor(Color.parseColor("#3fbfcc"));
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				textView.setTextColor(Color.parseColor("#3a3a3a"));
			} textView.setText(getItem(position).getName());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14));
			return view; }


		/**
		 * The closed spinner shows only the name, ellipsized after two lines.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

				TextView textView = new TextView(context);
				textView.setLayoutParams(params);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setMaxLines(2);
				textView.setTextColor(Color.parseColor("#3fbfcc"));
				view = textView;
			} Collection collection = getItem(position);
			((TextView)view).setText(collection.getName());
			return view; } }

	/**
	 * Entry point for one post. It stores the image and callback, then starts loading collections;
	 * the dialog is shown later by resetForm, after the last page arrives.
	 */
	public void showWithImage(Uri imageUri, ParserCallback<Artwork> callback) {
		loading.setActive(false);
		this.imageUri = imageUri;
		this.callback = callback;
		addPlaceholderCollection();
		CollectionApi.loadCollections(authSession, 100, null, collectionLoadListener);
	}


	/**
	 * Resets the list to the single placeholder at index 0, which the spinner treats as the
	 * add-collection entry.
	 */
	private void addPlaceholderCollection() {
		collections.clear();
		Collection placeholder = new Collection();
		placeholder.setName("Add Collection");
		collections.add(placeholder);
	}
}
