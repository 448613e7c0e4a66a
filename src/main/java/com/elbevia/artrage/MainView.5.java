package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements
		View.OnClickListener, View.OnTouchListener, MainViewListener {

	protected FrameLayout fullLayout;
	private LinearLayout popup_container_wrap;
	private FrameLayout popup_container;
	private LinearLayout popup_body;
	private TextView popup_title;
	protected LinearLayout refTracePopUp;
	LinearLayout colourPopUp;
	ScrollView menuPopUp;
	protected ToolPod toolPod;
	protected ColourPod colourPod;
	public LinearLayout presetsPopUp;
	public int currentAction = 0;
	public Context mContext;

	String newPresetTmpName;

	boolean dontProcessTouches;
	protected ActivityCallback mActivityCallback;

	SettingsManager settingsManager;
	LayersManager layersManager;
	TracingManager tracingManager;
	PresetList resources;

	int currentlyOpenPopUpId;

	private void showStylusOnlyWarning() {

		// The dialog appears only while SHOW_STYLUS_WARNING is unset or true. Either button stores
		// false there when the box is checked.
		if (AppGlobals.prefs.getBoolean("SHOW_STYLUS_WARNING", true)){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.stylus_only_mode);
			LayoutInflater factory = LayoutInflater.from(this.mContext);
			final LinearLayout layout = (LinearLayout) factory.inflate(
					R.layout.message_with_check,
					new LinearLayout(this.mContext), false);

			final CheckBox dontShowAgain = layout.findViewById(R.id.dont_show_again);

			builder.setView(layout);


			builder.setPositiveButton(R.string.disable,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppGlobals.verbose = false;
							SharedPreferences.Editor editor = AppGlobals.prefs
									.edit();
							// Disable stores the now-false AppGlobals.verbose under PEN_MODE.
							editor.putBoolean("PEN_MODE", AppGlobals.verbose);

							if (dontShowAgain.isChecked())
								editor.putBoolean("SHOW_STYLUS_WARNING", false);

							editor.commit();

						}

					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dontShowAgain.isChecked()) {
								SharedPreferences.Editor editor = AppGlobals.prefs
										.edit();
								editor.putBoolean("SHOW_STYLUS_WARNING", false);
								editor.commit();
							}

						}

					});

			final AlertDialog dialog = builder.create();
			// Showing a dialog on a finishing activity's window fails, so it is shown only while
			// the activity is alive.
			if (this.mActivityCallback != null && mActivityCallback.isActivityFinishing() == false)
				dialog.show();
			dialog.setCanceledOnTouchOutside(true);
		}

	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. The busy
	 * indicator is cleared whatever the load result was.
	 */
	class PresetLoadTask extends AsyncTask<String, Void, Boolean> {

		@Override
	    protected void onPreExecute() {
	        showBusy(0);
	        closePopUp(false, false);
	    }

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Exactly one argument, the preset file path, is expected.
			return activateThisPreset(arg0[0]);

		}

		@Override
	    protected void onPostExecute(Boolean result) {
			settingsManager.updatePresetPreview();
			updateSettingsPopUp();
	        showBusy(2);
	    }
	}


	private void showGalaxyWelcomeAndIntro() {
		if (AppGlobals.prefs.getBoolean("FIRST_TIME_OPEN", true)) {
			showIntro();
		}
	}

	private void showIntro() {
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		editor.putBoolean("FIRST_TIME_OPEN", false);
		editor.commit();
	}

	private void showEULA() {
	}

	final void showNewPresetPopUp(final Bitmap icon, final Boolean fadeRefs) {

		// Both buttons stay disabled until the posted runnable at the end runs on a later pass of
		// the message loop, so a repeated tap cannot start a second dialog.
		presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(false);
		presetsPopUp.findViewById(R.id.presets_menu).setEnabled(false);

		closePopUp(true, false);

		dontProcessTouches = true;
		if (fadeRefs)
			fadeRefs(true);

		fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(4);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.new_preset);
		LayoutInflater factory = LayoutInflater.from(this.mContext);
		final View newPresetView = factory.inflate(
				R.layout.new_preset_popup, new LinearLayout(this.mContext),
				false);

		builder.setView(newPresetView);
		final ImageView newPresetCheckUnique = newPresetView.findViewById(R.id.checkUnique);
		newPresetCheckUnique.setVisibility(8);

		final EditText input = newPresetView.findViewById(R.id.new_preset_name);
		// newPresetTmpName must be non-null. When empty, a unique name derived from the first tool
		// id is proposed. Otherwise the previously entered name is kept.
		input.setText(newPresetTmpName.compareTo("") == 0 ? getUniqueToolNameForToolId(
				AppGlobals.firstToolId, true)
				: newPresetTmpName);

		// setFilters replaces any existing filters. Names are capped at 50 characters and also
		// pass MainActivity.fileNameFilter.
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(50);
		filters[1] = MainActivity.fileNameFilter;
		input.setFilters(filters);

		final ImageView newPresetPreview = newPresetView.findViewById(R.id.new_preset_preview);
		if (icon == null)
			newPresetPreview.setImageResource(SettingsManager.toolIconMap
					.get(SettingsManager.toolIconMap.get(AppGlobals.firstToolId)));
		else {
			newPresetPreview.setImageBitmap(icon);
		}

		final TextView tv = (TextView) newPresetView.findViewById(R.id.new_preset_name_title);
		String name = getResources().getString(R.string.name) + ":";
		tv.setText(name);

		builder.setPositiveButton(R.string.ok,
				new NewPresetConfirmListener(this, input, newPresetPreview));

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishCreatingNewPreset();
					}
				});

		final AlertDialog dialog = builder.create();

		newPresetView.findViewById(R.id.new_preset_preview_layout).setOnClickListener(
				new PreviewClickListener(this, newPresetPreview, dialog, input));

		currentAction = 0;

		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0);

					Button bts = dialog
							.getButton(AlertDialog.BUTTON_POSITIVE);
					bts.performClick();

					return true;
				}
				return false;
			}
		});
		if (this.mActivityCallback != null && this.mActivityCallback.isActivityFinishing() == false)
			dialog.show();
		dialog.setCanceledOnTouchOutside(true);

		// Cancel and back or outside-touch cancellation both end through finishCreatingNewPreset.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				finishCreatingNewPreset();

			}

		});
		// Mode 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens with the dialog.
		dialog.getWindow().setSoftInputMode(5);


		post(new Runnable() {
			public void run() {
				presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(true);
				presetsPopUp.findViewById(R.id.presets_menu).setEnabled(true);
			}
		});

	}

	private void showPopUp1(View view) {
		// fullLayout is inflated on demand if missing. With no context or no popup_body found, the
		// method returns without changing anything.
		if (popup_body == null) {
			if (fullLayout == null) {
				if (mContext == null)
					return;
				LayoutInflater factory = LayoutInflater.from(mContext);
				fullLayout = (FrameLayout) factory.inflate(R.layout.full_layout,
						new LinearLayout(mContext), false);
			}
			popup_body = (LinearLayout) fullLayout.findViewById(R.id.popup_body);
		}
		if (popup_body == null)
			return;

		// Each popup view is reused across openings, and a view can have only one parent, so the
		// body must be emptied before addView.
		popup_body.removeAllViews();
		disableAllTopBarButtons();
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		popup_container_wrap.setPadding(0, 0, 0, 0);
		popup_container_wrap.setClickable(true);

		switch (view.getId()) {
		case R.id.ic_layers:
			layersManager.refreshLayers();
			popup_body.addView(layersManager.layersPopUp);
			popup_title.setText(R.string.layers);
			break;
		case R.id.ic_refs:
			if (refTracePopUp == null)
				createReferencesPopUp();
			if (refTracePopUp == null)
				break;
			((LinearLayout) refTracePopUp.findViewById(R.id.trace_content_placeholder)).removeAllViews();
			// The "new" button is shown only while no tracing canvas exists.
			if (!tracingManager.hasTracingCanvas()) {
				refTracePopUp.findViewById(R.id.trace_popup_new).setVisibility(0);
			} else {
				refTracePopUp.findViewById(R.id.trace_popup_new).setVisibility(8);
				// The tracing view may still be attached to an old placeholder
				ViewGroup parent = (ViewGroup) tracingManager.getTracingView().getParent();
				if (parent != null)
					parent.removeView(tracingManager.getTracingView());
				((LinearLayout) refTracePopUp.findViewById(R.id.trace_content_placeholder))
						.addView(tracingManager.getTracingView());
			}
			popup_title.setText(R.string.tracing);
			checkRefNewButton();
			refTracePopUp.findViewById(R.id.trace_popup_title_small)
					.setVisibility(MainActivity.smallScreen ? 0 : 8);
			((ScrollView) refTracePopUp.findViewById(R.id.ref_trace_scrollview)).smoothScrollTo(0, 0);
			popup_body.addView(refTracePopUp);
			popup_title.setText(R.string.tracing);
			break;
		case R.id.ic_samples:
			popup_body.addView(colourPopUp);
			popup_title.setText(R.string.color_samples);
			if (AppGlobals.compactSamplesPopup) {
				float displayHeight = getDisplaySize().y;
				float uiScale = MainActivity.uiScale;
				// The compact samples popup is padded only on tall displays. With uiScale 2, the
				// height must exceed 1000 px and the bottom padding becomes 500 px.
				if (displayHeight > 500.0f * uiScale) {
					popup_container_wrap.setPadding(0, 0, 0, (int) (uiScale * 250.0f));
					// Turning off clicks on the wrapper lets touches in the padded area reach the
					// views below.
					popup_container_wrap.setClickable(false);
				}
			}
			break;
		case R.id.ic_settings:
			popup_body.addView(settingsManager.settingsPopUp);
			popup_title.setText(R.string.tool_settings);
			break;
		case R.id.ic_system:
			popup_body.addView(menuPopUp);
			popup_title.setText(R.string.menu);
			break;
		default:
			break;
		}

		// The id is recorded even when no case matched and the body is empty.
		currentlyOpenPopUpId = view.getId();
		// This method only fills and positions the popup. Everything is left invisible here.
		popup_body.setVisibility(4);
		popup_container_wrap.setVisibility(4);
		popup_container.setVisibility(4);
		// On small screens the tool pod always closes. The colour pod stays open only for the
		// samples popup.
		if (MainActivity.smallScreen) {
			toolPod.closePod();
			if (view.getId() != R.id.ic_samples)
				colourPod.closePod(true);
		}
	}

	private void showPresetsPopup(View menuButton) {

		// A fresh PresetList is built on every call. Selections that are not CanvasPreset are
		// ignored.
		resources = new PresetList(mContext, "TOOL_PRESETS");
		resources.setCallback(new ActionListener() {

			@Override
			public void onPresetSelected(Object item) {
				if (item instanceof CanvasPreset)
					new PresetLoadTask().execute(((CanvasPreset)item).getFilePath());

			}
			@Override
			public void onRenamePreset(String oldName) {
				if (mActivityCallback != null)
					mActivityCallback.renamePreset(oldName);
			}

			@Override
			public void onExportPresets() {
				new PresetBackupTask().execute();
			}

			@Override
			public void onImportPresets() {
				if (mActivityCallback != null)
					mActivityCallback.importPresets();
			}

			@Override
			public void onNewPreset() {
				showNewPresetPopUp(null, true);
			}

		});
		if (menuButton != null) {
			// The menu button is re-enabled on a later loop pass rather than immediately.
			post(new Runnable() {

				public void run() {
					menuButton.setClickable(true);
					menuButton.setEnabled(true);

				}

			});
		}
	}

	private boolean showBusyForTool(int technicalType) {
		boolean processingRequiredForTool = false;
		// Only this technical type asks for the busy indicator.
		if (technicalType == 4921)
			processingRequiredForTool = true;
		return processingRequiredForTool;
	}

	private void sharePaintingFile(final int fileType, File file, String filePath) {
		AppGlobals.logDebug("-----------sharePaintingFile 1");
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Types 0, 1 and 2 map to ptg, JPEG and PNG. Any other value leaves the MIME type unset.
		if (fileType == 0)
			shareIntent.setType("file/ptg");
		else if (fileType == 1)
			shareIntent.setType("image/jpeg");
		else if (fileType == 2)
			shareIntent.setType("image/png");

		// Paintings in the internal folder are copied to the share folder first
		if (fileType == 0 && filePath.contains(AppGlobals.internalPath)) {
			// Only .ptg paintings under the internal path are copied to the share folder. If the
			// copy fails, the original internal path and file are shared instead.
			String sharedPath = filePath.replace(AppGlobals.internalPath, MainActivity.getSharePath());
			File sharedFile = new File(sharedPath);
			if (AppGlobals.copyFile(file, sharedFile)) {
				filePath = sharedPath;
				file = sharedFile;
			}
		}
		AppGlobals.logDebug("-----------sharePaintingFile 2");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.app_name) + " "
						+ getResources().getString(R.string.painting) + ": "
						+ new File(filePath).getName());

		File shareFile = new File(filePath);
		if (!shareFile.exists())
			return;
		try {
			// The authority must match the FileProvider declared for the app. A path outside its
			// roots throws IllegalArgumentException, and the share is then dropped silently.
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext,
					"com.elbevia.artrage.playstore", shareFile));
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		}
		AppGlobals.logDebug("-----------sharePaintingFile 3");

		// Files over 1,000,000 bytes need confirmation first. For example, 2,345,678 bytes shows
		// as "2.35MB" with the "###.##" pattern.
		if (file.exists() && file.length() > 1000000L) {
			AppGlobals.logDebug("-----------sharePaintingFile 4");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.share);
			builder.setMessage(getResources().getString(R.string.file_email_big) + "\n\n"
					+ getResources().getString(R.string.file_size) + ": "
					+ new DecimalFormat("###.##").format(file.length() / 1E06F) + "MB");
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								AppGlobals.logDebug("-----------sharePaintingFile 4a");
								mContext.startActivity(Intent.createChooser(shareIntent,
										getResources().getStringArray(R.array.gallery_export_share)[fileType]));
							} catch (ActivityNotFoundException e) {
								Toast.makeText(mContext, R.string.intent_not_found,
										Toast.LENGTH_LONG).show();
							} catch (Error e) {
								Toast.makeText(mContext,
										"Could not share the painting at this time. Please save your work, restart the app and try again.",
										Toast.LENGTH_LONG).show();
							}
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			if (mActivityCallback != null && mActivityCallback.isActivityFinishing() == false)
				builder.show();
		} else if (new File(filePath).exists()) {
			try {
				AppGlobals.logDebug("-----------sharePaintingFile 5: " + filePath);
				mActivityCallback.startShareIntent(shareIntent, fileType, filePath);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, R.string.intent_not_found,
						Toast.LENGTH_LONG).show();
			} catch (Error e) {
				Toast.makeText(mContext,
						"Could not share the painting at this time. Please save your work, restart the app and try again.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void shareToPictures(int format) {
		String exportName = AppGlobals.getExportName();
		if (!AppGlobals.currentFile.exists())
			return;
		boolean saved = false;
		try {
			long[] canvasSize = mActivityCallback.getCanvasSize();
			// Both canvas dimensions must be positive. Otherwise nothing is rendered and the toast
			// reports the image as not saved.
			if (canvasSize[0] > 0L && canvasSize[1] > 0L) {
				Bitmap bitmap = Bitmap.createBitmap((int) canvasSize[0], (int) canvasSize[1],
						Bitmap.Config.ARGB_8888);
				mActivityCallback.renderPaintingToBitmap(bitmap,
						AppGlobals.currentFile.getAbsolutePath(), -1L, -1L);
				// JPEG has no alpha, so the painting is drawn over white
				if (format == 0) {
					Bitmap background = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
							Bitmap.Config.ARGB_8888);
					background.eraseColor(-1);
					Bitmap merged = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
							bitmap.getConfig());
					Canvas canvas = new Canvas(merged);
					canvas.drawBitmap(background, new Matrix(), null);
					canvas.drawBitmap(bitmap, new Matrix(), null);
					bitmap = merged;
				}
				if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
					String outputPath = AppGlobals.getPicturesFilePath(exportName, format == 0);
					FileOutputStream stream = new FileOutputStream(outputPath);
					// Quality 90 affects only JPEG. PNG compression ignores it.
					bitmap.compress(format == 0 ? Bitmap.CompressFormat.JPEG
							: Bitmap.CompressFormat.PNG, 90, stream);
					if (mActivityCallback != null)
						mActivityCallback.onImageSaved(outputPath);
					stream.close();
					// saved becomes true only once the output file exists. Any exception on the
					// way also ends in the "not saved" toast.
					if (new File(outputPath).exists())
						saved = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(mContext, saved ? R.string.saved_to_pictures : R.string.not_saved_to_pictures,
				Toast.LENGTH_LONG).show();
	}


	private void showBasicMenu() {
		final Dialog menu = new Dialog(this.mContext,
				android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		// A transparent window background lets the full-screen dialog show the painting behind its
		// own layout.
		menu.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		menu.setCanceledOnTouchOutside(true);
		menu.setContentView(R.layout.system_popup_basic);

		menu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.dismiss();
			}
		});

		menu.findViewById(R.id.ic_save_painting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});

		menu.findViewById(R.id.ic_new_painting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The menu is closed before the save prompt is raised.
				menu.dismiss();
				askForSaveThenNewBasicPainting();

			}
		});

		menu.findViewById(R.id.ic_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});


		menu.findViewById(R.id.ic_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.ic_upgrade_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.ic_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBasic(view);
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.dismiss();
			}
		});

		if (mActivityCallback != null && mActivityCallback.isActivityFinishing() == false)
			menu.show();

	}

}
