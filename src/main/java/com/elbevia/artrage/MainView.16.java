package com.elbevia.artrage;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.Date;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, CustomSeekBarListener {

	protected ImageEngine mActivityCallback;
	protected boolean saveOnActivityChange = true;

	private SeekBar pb_progressBar;
	private TextView tv_progress;
	
	protected FrameLayout fullLayout;
	protected ProgressDialog progressDialog;
	int currentTask = -1;//-1: idle, 1: saving, 5: first load

	public Context mContext;

	enum PostSaveAction {SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY, QUITAPPANDSAVE, QUITAPPNOSAVE};

	private class SavePaintingTask extends AsyncTask<PostSaveAction, Integer, Boolean> {

		String imagePath = "";
		File paintingFile;
		boolean showDialog = true;
		PostSaveAction action = PostSaveAction.NONE;

		@Override
		protected Boolean doInBackground(PostSaveAction... params) {
			if (params != null && params.length > 0) {
				action = params[0];
			}
			// Without a dialog or a file nothing is saved, and the task still reports success so
			// the post-save action runs.
			if (showDialog && paintingFile != null) {
				String paintingName = AppGlobals.stripPtgExtension(paintingFile.getName());
				// shorten the title until its byte length fits the maximum
				boolean continueloop = paintingName.getBytes().length > getResources().getInteger(R.integer.max_length_title);
				// Each pass drops two characters and rebuilds the file in the same folder, so the
				// saved name matches the shortened title. Length is counted in bytes of the
				// default charset, so multi-byte names shrink further than their character count
				// suggests. A name that already fits keeps its original file.
				while (continueloop) {
					paintingName = paintingName.substring(0, paintingName.length() - 2);
					continueloop = paintingName.getBytes().length > getResources().getInteger(R.integer.max_length_title);
					paintingFile = new File(paintingFile.getParent() + File.separator + paintingName + ".ptg");
				}
				// The second argument is true only for QUITAPPNOSAVE.
				if (doSavePainting(paintingFile, action == PostSaveAction.QUITAPPNOSAVE)) {
					progressDialog.setProgress(100);
					return true;
				}
			} else {
				return true;
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			String paintingName = AppGlobals.getCurrentFileBaseName();
			if (paintingFile != null) {
				paintingName = AppGlobals.stripPtgExtension(paintingFile.getName());
			}
			currentTask = 1;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + paintingName);
			if (action == PostSaveAction.QUITAPPNOSAVE) {
				progressDialog.setTitle(getResources().getString(R.string.save_tmp_title));
			}
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			if (showDialog) {
				// The dialog appears only with a callback present and clearCacheFiles() returning
				// false. A null callback means no dialog even when showDialog is set.
				if (mActivityCallback != null && !mActivityCallback.clearCacheFiles()) {
					progressDialog.show();
				}
			}
			// This stays false for the whole save and is restored in onPostExecute.
			saveOnActivityChange = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Negative values leave the bar alone and show the loading icon instead, which
			// onPostExecute hides again.
			if(values[0] >= 0) {
				// Progress only moves forward. A value equal to or below the current one is
				// ignored.
				if (progressDialog.getProgress() < values[0]) {
					post(new Runnable() {
						public void run() {
							// Values below 100 animate over 200 ms. 100 is set at once so
							// completion is not delayed. If the animator throws, the value is set
							// directly.
							if (values[0] < 100) {
								try {
									ObjectAnimator anim = ObjectAnimator.ofInt(progressDialog, "progress", values[0]);
									anim.setDuration(200);
									anim.setInterpolator(new LinearInterpolator());
									anim.start();
								} catch (Error | AndroidRuntimeException e) {
									progressDialog.setProgress(values[0]);
								}
							} else {
								progressDialog.setProgress(values[0]);
							}
						}
					});
				}
			} else {
				fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			currentTask = -1;
			fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
			saveOnActivityChange = true;

			SharedPreferences.Editor edt = AppGlobals.prefs.edit();
			// The painting stays flagged dirty only after a QUITAPPNOSAVE save. commit() writes
			// synchronously, so the flag is stored before the action below runs, including app
			// exit.
			edt.putBoolean("CURRENT_PAINTING_DIRTY", action == PostSaveAction.QUITAPPNOSAVE);
			AppGlobals.logDebug("=========6=======CURRENT_PAINTING_DIRTY " + (action != PostSaveAction.QUITAPPNOSAVE ? "false" : "true"));
			edt.commit();

			switch (action) {
			case OPENGALLERY:
				mActivityCallback.exitApp();
				break;
			case QUITAPPNOSAVE:
			case QUITAPPANDSAVE:
				if (mActivityCallback != null) mActivityCallback.getClipboardImagePath();
				break;
			case BUYARTRAGE:
				mActivityCallback.onPostResult(false);
				break;
			case SHARE:
				sharePainting(0, true);
				break;
			case NEWPAINTING:
				startNewPaintingActivity();
				break;
			case IMAGETOPAINTING:
				mActivityCallback.openPainting(imagePath);
				break;
			case NONE:
				break;
			default:
				break;

			}
			// This is posted to the view's queue so it runs after the post-save action. It uses
			// the same clearCacheFiles() condition as the show.
			post(new Runnable() {
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						if (mActivityCallback != null && !mActivityCallback.clearCacheFiles()) {

							progressDialog.dismiss();
						}
					}
				}
			});
		}
	};

	private class SavePaintingAndShareTask extends AsyncTask<Void, Integer, Void> {

		File file;
		String path = "";

		@Override
		protected Void doInBackground(Void... params) {

			// No background work, so onPostExecute follows straight after onPreExecute.
			return null;
		}

		@Override
		protected void onPreExecute() {
			doSavePaintingTask(PostSaveAction.NONE, null, "", true);
		}

		@Override
		protected void onPostExecute(Void result) {
			AppGlobals.logDebug("-----------SavePaintingAndSharePtgTask onPostExecute: " + file.getAbsolutePath() + "[" + file.exists() + "]");
			if (file != null && file.exists()) {
				// Sharing needs both an existing file and a non-empty path.
				if (!path.equalsIgnoreCase("")) {
					AppGlobals.logDebug("-----------SavePaintingAndSharePtgTask before sharePaintingFile");
					sharePaintingFile(0, file, path);
				}
			}
		}
	}

	private class SavePaintingAndCloseTask extends AsyncTask<Boolean, Integer, Boolean> {

		File paintingFile;
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			return MainActivity.mainView.doSavePainting(paintingFile, false);
		}

		@Override
		protected void onPreExecute() {

			String paintingName = AppGlobals.getCurrentFileName();
			paintingName = AppGlobals.stripPtgExtension(paintingFile != null ? paintingFile.getName() : paintingName);
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + paintingName);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);

			if (mActivityCallback != null && !mActivityCallback.clearCacheFiles()) {
				progressDialog.show();
			}
			// The bar runs to 100 over a fixed 2100 ms, independent of how the save actually
			// progresses.
			ObjectAnimator anim = ObjectAnimator.ofInt(progressDialog, "progress", 100);
			anim.setDuration(2100);
			anim.setInterpolator(new LinearInterpolator());
			anim.start();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();

			SharedPreferences.Editor edt = AppGlobals.prefs.edit();
			// The painting is marked clean whatever the save result was.
			edt.putBoolean("CURRENT_PAINTING_DIRTY", false);
			AppGlobals.logDebug("=========4=======CURRENT_PAINTING_DIRTY false");
			edt.commit();

			mActivityCallback.onPostResult(true);
		}
	}

	private class FirstLoadTask extends AsyncTask<Uri, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			String paintingPath = AppGlobals.prefs.getString("CURRENT_PAINTING_NAME", "");
			String paintingSubfolder = AppGlobals.prefs.getString("CURRENT_PAINTING_SUBFOLDER", "");
			setCurrentPaintingName(new File(AppGlobals.paintingsDir + File.separator + paintingSubfolder + File.separator + paintingPath));
			// 5 marks the first load. Only a successful onPostExecute resets it to -1.
			currentTask = 5;
		}

		@Override
		protected Boolean doInBackground(Uri... uris) {
			try {
				// Each update is (percent, status index). Indices 0 to 3 select the status text in
				// onProgressUpdate.
				publishProgress(7, 1);
				boolean success = init2(mContext);
				// Each step appends the milliseconds since the previous mark, then resets the
				// mark.
				MainActivity.savedPathPrefix += "\ninit2 [Setup Environment]: " + ( (new Date().getTime() - MainActivity.lastActivityTime));
				MainActivity.lastActivityTime = new Date().getTime();
				if (success) {
					publishProgress(27, 1);
					init3(mContext);
					MainActivity.savedPathPrefix += "\ninit3 [Setup Project]: " + ( (new Date().getTime() - MainActivity.lastActivityTime));
					MainActivity.lastActivityTime = new Date().getTime();
					// A true result shows 65% with the loading-painting text. Otherwise the bar
					// jumps to 85%, and the next 85 only changes the text.
					if (init4a()) {
						publishProgress(65, 2);
					} else {
						publishProgress(85, 1);
					}
					MainActivity.savedPathPrefix += "\ninit4a [Check has painting]: " + ( (new Date().getTime() - MainActivity.lastActivityTime));
					MainActivity.lastActivityTime = new Date().getTime();
					init4(mContext, uris[0]);
					publishProgress(85, 3);
					MainActivity.savedPathPrefix += "\ninit4 [Load painting]: " + ( (new Date().getTime() - MainActivity.lastActivityTime));
					MainActivity.lastActivityTime = new Date().getTime();
					init4b();
					MainActivity.savedPathPrefix += "\ninit4b [Presets and Previews]: " + ( (new Date().getTime() - MainActivity.lastActivityTime));
					MainActivity.lastActivityTime = new Date().getTime();
					publishProgress(100, 3);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// A single-value update changes only the bar, not the text.
			if (values.length > 1 && tv_progress != null) {
				switch (values[1]) {
				case 0:
					tv_progress.setText(R.string.copying_files);
					break;
				case 1:
					tv_progress.setText(R.string.setup_ArtRage);
					break;
				case 2:
					tv_progress.setText(R.string.loading_painting);
					break;
				case 3:
					tv_progress.setText(R.string.loading_resources);
					break;
				}
			}

			// Values above 100 are dropped after the text update.
			if (values[0] > 100) {
				return;
			}

			if (pb_progressBar != null && pb_progressBar.getProgress() < values[0]) {
				try {
					if (values[0] < 100) {
						ObjectAnimator anim = ObjectAnimator.ofInt(pb_progressBar, "progress", values[0]);
						anim.setDuration(500);
						anim.setInterpolator(new LinearInterpolator());
						anim.start();
					} else {
						pb_progressBar.setProgress(100);
					}
				} catch (Error | AndroidRuntimeException err) {
					pb_progressBar.setProgress(values[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {

				init5(mContext);
				MainActivity.savedPathPrefix += "\ninit5 [create popups]: " + ( (new Date().getTime() - MainActivity.lastActivityTime));
				MainActivity.lastActivityTime = new Date().getTime();
				MainActivity.savedPathPrefix += "\nFULL LOAD TIME: " + ( (new Date().getTime() - MainActivity.lastLaunchTime));


				startHeartBeat();
				// The splash fades out over 450 ms. Fill-after keeps it hidden until it is removed
				// when the animation ends.
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(450);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The splash is looked up again and null-checked, so one that is already
						// gone is tolerated.
						View viewToRemove = fullLayout.findViewById(R.id.splash_screen);
						if (viewToRemove != null) {
							ViewGroup vg = (ViewGroup)(viewToRemove.getParent());
							if (vg != null) {
								vg.removeView(viewToRemove);
							}
						}
					}
				});
				fullLayout.findViewById(R.id.splash_screen).startAnimation(anim);

				showGalaxyWelcomeAndIntro();

				tv_progress.setText(R.string.loading_resources);
				// This is called directly with a single value, so it only forces the bar to 100.
				onProgressUpdate(100);
				currentTask = -1;
			} else {
				Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
				mActivityCallback.getClipboardImagePath();
			}
		}
	};

}
