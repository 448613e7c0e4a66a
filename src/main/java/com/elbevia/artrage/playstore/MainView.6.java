/*
 * MainView is the root layout that hosts the painting canvas and runs app startup and
 * painting-file handling. init1 runs init to build the views and the display-sized canvas bitmaps,
 * then starts a FirstLoadTask with the launch URI. The staged methods init2 to init5 set up the
 * environment and project, optionally import an image from that URI, and then build the remaining
 * pop-ups and apply stored preferences. Painting files are .ptg files in an external paintings
 * directory. They are copied into a working paintings directory, and the copy is loaded through
 * SetBackboneDataString(2, name). Shared state includes mBitmap, currentPaintingName and the
 * preferences held in Logger.prefs.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * Lets the view ask its host to finish or recreate the activity, apply an orientation lock, or
	 * handle an incoming intent.
	 */
	protected ActivityCallback mActivityCallback;
	public Context mContext;

	/**
	 * Set in init5 from the TOP_BAR_POS preference. It is true when that preference equals "top",
	 * ignoring case, which is also the default.
	 */
	public boolean podLayoutOnTop;
	protected ImageView selectedToolImage;
	protected FrameLayout fullLayout;

	protected ImageView brushProxyImage;
	protected LinearLayout canvasImageContainer;
	protected ImageView canvasImage;
	ImageView canvasShadow;
	NinePatchDrawable canvasShadowNPD;
	TextView tv_progress;
	SeekBar pb_progressBar;

	/**
	 * File name of the open painting, including its .ptg extension. init4 and init4a treat "" and
	 * ".ptg" as meaning no painting.
	 */
	protected String currentPaintingName = "";
	protected boolean penModeOn = false;
	protected boolean useTapAndHoldSampling = false;
	
	/**
	 * Canvas bitmap matching the display size. init fills it with white, it is shown in
	 * canvasImage, and init2 passes it to SetupEnv.
	 */
	protected Bitmap mBitmap;
	Bitmap shadowBitmap;
	protected boolean hideNavigationBar = false;
	protected Display display;
	protected List existingPaintings = new ArrayList();
	private String zoomString = getResources().getString(R.string.zoom);
	protected int mLastToolId = 4900;
	SettingsManager settingsManager;
	boolean lockRotation;
	protected boolean initiated;
	Bitmap mytoolPreviewBitmap;
	/**
	 * With DST_IN, the destination keeps its pixels only where this opaque black paint draws,
	 * scaled by the paint's alpha. The result works as a mask.
	 */
	Paint xferPaint;


	private CloseGalleryTask closeGalleryTask = new CloseGalleryTask(this);
	private FirstLoadTask firstLoadTask = new FirstLoadTask(this);

	/**
	 * Builds the file name from the localized "untitled" string plus a counter. For example, if
	 * U.ptg and U1.ptg both exist, the loop tries U1, then U2, and returns "U2.ptg". The name is
	 * free at the time of the check, but the file is not created here.
	 */
	public String getUniquePaintingName(){
		String path = MainActivity.getExternalPaintingsDir();
		File dir = new File(path);
		// mkdir creates only the last directory level. If it fails, the existence checks below
		// still run against the missing directory.
		if(!dir.exists()){
			dir.mkdir();
		}
		File tmp = new File(path + (String) mContext.getText(R.string.untitled) + ".ptg");
		int i = 1;
		while(tmp.exists()){
			tmp = new File(path + (String) mContext.getText(R.string.untitled) + i + ".ptg");
			i++;
		}
		return tmp.getName();
	}

	/**
	 * When the project is dirty, the choice of whether to save goes to SavePaintingChoiceListener,
	 * which receives intentData so it can carry on afterwards. Pressing cancel or touching outside
	 * the dialog dismisses it without forwarding the intent.
	 */
	protected void handleNewIntent(String intentData){
		if(isProjectDirty()){
			// ask whether to save the current painting first
			AlertDialog.Builder save_message = new AlertDialog.Builder(mContext);
			save_message.setTitle(R.string.save_painting_message);
			save_message.setItems(getResources().getStringArray(R.array.save_painting_array), new SavePaintingChoiceListener(this, intentData));
			save_message.setNegativeButton(R.string.cancel, null);
			AlertDialog alert = save_message.create();
			alert.show();
			alert.setCanceledOnTouchOutside(true);
		}else{
			mActivityCallback.handleNewIntent(intentData);
		}
	}

	public void hideColourPreview(){
		// Posting queues the hide on this view's UI thread, so callers on other threads can use
		// this method.
		post(new HideColourPreviewRunnable(this));
	}

	public void init(Context context){
		// The temporary LinearLayout only supplies layout params for inflation. Because
		// attachToRoot is false, the result is added to this view explicitly.
		fullLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.full_layout, new LinearLayout(mContext), false);
		this.addView(fullLayout);

		display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		setStartRotation();
		hideNavigationBar = false;

		canvasImage = new ImageView(mContext);
		canvasImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
		// The background colour comes from the CANVAS_BACKGROUND preference, falling back to the
		// canvas_background resource colour.
		fullLayout.setBackgroundColor(Logger.prefs.getInt("CANVAS_BACKGROUND", getResources().getColor(R.color.canvas_background)));

		canvasImage.setBackgroundColor(Color.TRANSPARENT);

		canvasImageContainer = (LinearLayout) this.findViewById(R.id.canvasImageContainer);
		canvasImageContainer.addView(canvasImage);

		canvasShadow = new ImageView(mContext);

		canvasShadowNPD = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.canvas_shadow_test);
		if(canvasShadowNPD != null){
			canvasShadowNPD.setDither(true);
		}
		LinearLayout canvasShadowContainer = (LinearLayout) fullLayout.findViewById(R.id.canvasShadowContainer);

		canvasShadowContainer.addView(canvasShadow);

		selectedToolImage = (ImageView) fullLayout.findViewById(R.id.ic_selectedTool);

		createSettingsPopUp();
		createToolsPopUp();
		
		// Both bitmaps match the display size. After an OutOfMemoryError, allocation is retried
		// once following System.gc(). An error thrown by that retry propagates out of init,
		// because it is outside the try. Any other Error is swallowed and may leave mBitmap null.
		Point xy = this.getDisplaySize();
		try{
			mBitmap = Bitmap.createBitmap(xy.x, xy.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(xy.x, xy.y, Bitmap.Config.ARGB_8888);
		}catch(OutOfMemoryError oom){
			System.gc();
			mBitmap = Bitmap.createBitmap(xy.x, xy.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(xy.x, xy.y, Bitmap.Config.ARGB_8888);
		}catch(Error e){
		}

		// A null canvas bitmap aborts startup. A message is posted and the activity is finished
		// before any later setup can touch the bitmap.
		if(mBitmap == null){
			Logger.log("mBitmap is null!!!!!!!!!!!!");
			MainActivity.postMessage("Something went wrong. Please try again.");
			mActivityCallback.finishActivity();
			return;
		}
		mBitmap.eraseColor(Color.WHITE);

		canvasImage.setImageBitmap(mBitmap);

		
		brushProxyImage = (ImageView) settingsManager.settingsView.findViewById(R.id.tool_settings_preview);
		// getDimension returns pixels, so dividing by the density gives dp-sized dimensions. For
		// example, a 200 px width at density 2 gives a 100 px wide bitmap.
		mytoolPreviewBitmap = Bitmap.createBitmap((int)(getResources().getDimension(R.dimen.tool_settings_preview_width) / MainActivity.density), (int)(getResources().getDimension(R.dimen.tool_settings_preview_height) / MainActivity.density), Bitmap.Config.ARGB_8888);
		mytoolPreviewBitmap.eraseColor(Color.WHITE);

		xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setColor(Color.BLACK);
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		zoomString = getResources().getString(R.string.zoom);

		TextView splash_version = (TextView) fullLayout.findViewById(R.id.splash_version);
		if(splash_version != null){
			// show only the major.minor part of the version
			String ver = MainActivity.versionName;
			int firstDot = ver.indexOf(".");
			int secondDot = ver.indexOf(".", firstDot+1);
			if(secondDot != -1 && secondDot > firstDot){
				ver = MainActivity.versionName.substring(0, secondDot);
			}
			splash_version.setText("v" + ver);
		}
	}

	public void init1(Context context, Uri uri){
		init(context);

		// Appends the elapsed time for this stage to a diagnostic string. launchTime is then reset
		// so the next stage is timed from here.
		MainActivity.lastSavedPath += "\ninit [create ui layout]: " + (new Date().getTime() - MainActivity.launchTime);
		MainActivity.launchTime = new Date().getTime();

		tv_progress = (TextView) fullLayout.findViewById(R.id.progressText);

		pb_progressBar = (SeekBar) fullLayout.findViewById(R.id.loadingProgressBar);
		// The SeekBar only displays loading progress, so it is disabled and set to zero.
		pb_progressBar.setEnabled(false);
		pb_progressBar.setProgress(0);

		MainActivity.active = isSPenSupported();

		firstLoadTask = new FirstLoadTask(this);
		firstLoadTask.execute(new Uri[] {uri});
	}

	/**
	 * Returns false when SetupEnv reports failure or throws an Error. Callers should stop the
	 * startup sequence in that case.
	 */
	public boolean init2(Context context){
		boolean setup = false;
		try{
			// Display rotation is 0 to 3. When the rotation setting is 1, it advances one step
			// with wraparound, so 1 becomes 2 and 3 becomes 0.
			int rotVal = display.getRotation();
			if(mActivityCallback.getRotationSetting() == 1){
				rotVal++;
				if(rotVal > 3)
					rotVal = 0;
			}
			setup = SetupEnv(mBitmap, mytoolPreviewBitmap, getNumCores(), Locale.getDefault().getLanguage(), getResources().getAssets(), MainActivity.getAppFilesDir() + "/", Environment.getExternalStorageDirectory()+ "/", Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MUSIC, rotVal, MainActivity.density, false);

			if(setup){
			}else{
				Logger.log("ERROR SETUP ENV!!!!!!! Could not setup Environment. Native call failed");
				return false;
			}
		}catch(Error e){
			Logger.log("ERROR SETUP ENV!!!!!!! Could not setup Environment. Native call failed: "+e);
			return false;
		}

		return true;
	}

	/**
	 * Failures here are only logged. A thrown Error also shows a toast asking the user to
	 * reinstall, and startup carries on regardless.
	 */
	public void init3(Context context){
		try{
			if(SetupProject()){
			}else{
				Logger.log("ERROR SETTING UP PROJECT init3");
			}
		}catch(Error e){
			Logger.log("Could not setup Project. Native call failed: "+e);
			Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With a URI, the method tries three decoders in order, then falls back to a tmp/tmpSend.png
	 * file, which is deleted after decoding. Without a URI, it reopens the last working painting.
	 * Touch handling, canvas placement and the bitmap binding are refreshed in both cases.
	 */
	public void init4(Context context, Uri uri){
		if(uri != null){
			boolean loaded = true;
			Bitmap bitmap = getScaledBitmapFromUri2(uri);
			if(bitmap == null)
				bitmap = getScaledBitmapFromUri3(uri);

			if(bitmap == null)
				bitmap = getScaledBitmapFromUri4(uri);

			if(bitmap == null){
				File file = new File(mContext.getFilesDir() + "/tmp/tmpSend.png");
				if(file.exists()){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/tmp/tmpSend.png");
					file.delete();
				}
			}

			// A successful import gets a fresh unique name. The bitmap is recycled whether or not
			// the import succeeded, so it must not be used afterwards.
			if(bitmap != null){
				if(ImportImageToNewPainting(bitmap)){
					forceNewUniquePaintingName();
					SetBackboneMessageBool(2, true);
				}else{
					loaded = false;
				}
				bitmap.recycle();
			}else{
				loaded = false;
			}

			// If nothing was imported, the method falls back to a fresh project. If that also
			// fails, the activity is finished when a callback exists.
			if(!loaded){
				if(!SetupProject()){
					Logger.log("ERROR LOADING PAINTING from URI init4 - IOException");
					if(mActivityCallback != null)
						mActivityCallback.finishActivity();
				}
			}

			ensurePaintingHasName();
		}else{
			if(currentPaintingName != "" && currentPaintingName != ".ptg"){
				File ccPainting = new File(MainActivity.getPaintingsDir() + currentPaintingName);
				// Only a non-empty working copy is reopened. A missing or zero-length file is
				// deleted instead.
				if(ccPainting.exists() && ccPainting.length() > 0){
					// If reopening fails, a name is assigned and a new project is set up in its
					// place.
					if(!SetBackboneDataString(2, currentPaintingName)){
						ensurePaintingHasName();
						if(!SetupProject())
							Logger.log("ERROR LOADING PAINTING init4");
					}
				}else{
					ccPainting.delete();
				}
			}

			SetBackboneMessageBool(2, false);
		}
		setTouch();
		resetCanvasSizeAndPos();
		reassignBitmap();
	}

	/**
	 * Returns true only when a painting name is set and its working copy exists in the working
	 * paintings directory.
	 */
	public boolean init4a(){
		if(currentPaintingName != "" && currentPaintingName != ".ptg"){
			File ccPainting = new File(MainActivity.getPaintingsDir()+currentPaintingName);
			return ccPainting.exists();
		}
		return false;
	}
	
	/**
	 * Reapplies the current name and starts a RefreshPaintingsTask. It then reads the pen mode and
	 * tap-and-hold sampling preferences, both defaulting to false.
	 */
	public void init4b(){
		setCurrentPaintingName(currentPaintingName);

		RefreshPaintingsTask refreshPaintingsTask = new RefreshPaintingsTask(MainView.this);
		refreshPaintingsTask.execute();
		
		penModeOn = Logger.prefs.getBoolean("PEN_MODE", false);
		useTapAndHoldSampling = Logger.prefs.getBoolean("SAMPLING_ENABLED", false);
	}

	public void init5(Context context){
		createColourPopUp();
		createLayersPopUp();
		createPresetsPopUp();
		createReferencesPopUp();
		createTracePopUp();
		createMenuPopUp();

		if(MainActivity.isSmallScreen){
			fullLayout.findViewById(R.id.popup_title_layout).setVisibility(View.GONE);
		}

		// The stored size is scaled by 100 and truncated, so 0.357 becomes 35.
		setToolSize((int)(GetBackboneDataFloat(2) * 100), true, true);

		initPopUp();
		mLastToolId = -1;
		updateUIElements();
		fullLayout.findViewById(R.id.newPresetIconLayout).setOnTouchListener(this);

		lockRotation = Logger.prefs.getBoolean("LOCK_ROTATION", false);

		if(mActivityCallback != null){
			mActivityCallback.applyOrientationLock(lockRotation, false, false);
		}

		String position = Logger.prefs.getString("TOP_BAR_POS", "top");
		podLayoutOnTop = position.compareToIgnoreCase("top") == 0;

		readTouchPressureCalibration();

		// setTopBarPosition runs only when the bar is not on top, which is the preference's
		// default position.
		if(!podLayoutOnTop){
			setTopBarPosition();
		}
		setToolSizeTextSize();

		initiated = true;

		// If the display rotation changed since startup began, the activity is recreated, so this
		// stage's work may be repeated.
		if(display.getRotation() != MainActivity.initialRotation){
			mActivityCallback.recreateActivity();
		}

		ensurePaintingHasName();
		
		// A CURRENTLY_SAVING flag still set at startup shows the disrupted-saving message.
		// commit() then clears the flag synchronously, so the message appears once per interrupted
		// save.
		if(Logger.prefs.getBoolean("CURRENTLY_SAVING", false)){
			MainActivity.showMessage(R.string.disrupted_saving_message);
			
			SharedPreferences.Editor editor = Logger.prefs.edit();
    		editor.putBoolean("CURRENTLY_SAVING", false);
    		editor.commit();
		}
	}

	public boolean isProjectDirty(){
		// Dirty if either the native flag 5 or the CURRENT_PAINTING_DIRTY preference is set.
		return GetBackboneDataFlag(5, false) || Logger.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false);
	}

	/**
	 * Returns true on the first match of these checks, in order: a declared system pen feature, a
	 * "GT-N" model prefix, or a manufacturer string match combined with either a model listed in
	 * mSPenDevices or one of two model substrings.
	 */
	public boolean isSPenSupported() {
		for (final FeatureInfo feature : mContext.getPackageManager().getSystemAvailableFeatures()) {
			if ("com.sec.feature.spen_usp".equalsIgnoreCase(feature.name))
				return true;
		}

		if (Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("GT-N"))
			return true;

		if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)) {
			for (final Object model : mSPenDevices) {
				if (((String) model).equalsIgnoreCase(Build.MODEL))
					return true;
			}

			if (Build.MODEL.contains("SM-N910") || Build.MODEL.contains("SM-N915"))
				return true;
		}

		return false;
	}
	/**
	 * Clears the temporary directory and the working directory, then copies the named painting
	 * from external storage into the working directory. The copy is loaded only if it succeeded.
	 * Orientation is updated before loading, and the bitmap, name, canvas position, reference
	 * images and tracing preview are refreshed only after a successful load.
	 */
	void loadPainting(String paintingName){
		MainActivity.clearDirectory(Environment.getExternalStorageDirectory()+"/ArtRage/tmp/");
		MainActivity.clearDirectory(MainActivity.getPaintingsDir());
		File source = new File(MainActivity.getExternalPaintingsDir()+"/"+paintingName);
		File dest = new File(MainActivity.getPaintingsDir()+"/"+paintingName);

		boolean copySuccess = true;
		if(!source.exists()){
			MainActivity.showMessage(R.string.could_not_load);
		}else{
			try{
				dest.createNewFile();
			}catch(IOException e){
				e.printStackTrace();
			}

			if(!Logger.copyFile(source, dest)){
				copySuccess = false;
				MainActivity.showMessage(R.string.could_not_load);
			}

			if(copySuccess){
				updateCurrentOrientation();

				if(!SetBackboneDataString(2, paintingName)){
					MainActivity.showMessage(R.string.could_not_load);
				}else{
					reassignBitmap();
					setCurrentPaintingName(paintingName);
					resetCanvasSizeAndPos();
					loadRefImagesFromProject();
					loadTracingPreviewFromProject();
				}
			}
		}
	}
	/**
	 * The painting is copied from external storage only when no working copy exists. The
	 * CloseGalleryTask still runs if the copy fails, after the could_not_load message.
	 */
	public void loadPaintingFromSplash(String paintingName){

		if(!(new File(MainActivity.getPaintingsDir()+"/"+paintingName)).exists()){
			if((new File(MainActivity.getExternalPaintingsDir()+"/"+paintingName)).exists()){
				MainActivity.clearDirectory(MainActivity.getPaintingsDir());
				if(!Logger.copyFile(new File(MainActivity.getExternalPaintingsDir()+"/"+paintingName), new File(MainActivity.getPaintingsDir()+"/"+paintingName))){
					MainActivity.showMessage(R.string.could_not_load);
				}
			}
		}
		closeGalleryTask = new CloseGalleryTask(this);
		closeGalleryTask.finishAfterLoad = true;
		closeGalleryTask.execute(new String[]{paintingName});
	}

	protected PaintingItem loadPaintingPreview(int index){
		// The index refers to existingPaintings, and List.get throws for an out-of-range index.
		return loadPaintingPreview(((PaintingItem) existingPaintings.get(index)).getFile().getName());
	}

	/**
	 * The source may be a bare name or a full path. A name gets the external paintings directory
	 * prepended. When mainView is unset, an empty PaintingItem is returned.
	 */
	PaintingItem loadPaintingPreview(String source){
		if(MainActivity.mainView == null){
			PaintingItem paintingItem = new PaintingItem();
			return paintingItem;
		}
		if(!source.contains(MainActivity.getExternalPaintingsDir()))
			source = MainActivity.getExternalPaintingsDir() + "/" + source;
		File paintingFile = new File(source);

		boolean previewAvailable = false;
		long[] dimensions = new long[]{-1,-1};

		Bitmap b = null;
		if(paintingFile.exists() && paintingFile.canRead() && paintingFile.isFile() && paintingFile.length() > 0){
			b = getPreviewPngBmp(paintingFile, true);

			if(b == null){
				// no stored preview: render one from the painting and store it
				dimensions = GetPaintingDimensions(MainActivity.getExternalPaintingsDir()+"/" +paintingFile.getName());
				float scaleFactor;
				// A dimension of -1 means the painting's size could not be read. Unknown sizes and
				// sizes above MAX_DIMENSION get no rendered preview.
				if(dimensions[0] > PaintingItem.MAX_DIMENSION || dimensions[1] > PaintingItem.MAX_DIMENSION || dimensions[0] == -1 || dimensions[1] == -1){
					previewAvailable = false;
				}else{
					// Scales the longer side to PREVIEW_SIZE. With a preview size of 200, a
					// 2000x1000 painting gets a factor of 0.1 and a 200x100 preview.
					if(dimensions[0] > dimensions[1])
						scaleFactor = (float)GalleryActivity.PREVIEW_SIZE/(float)dimensions[0];
					else
						scaleFactor = (float)GalleryActivity.PREVIEW_SIZE/(float)dimensions[1];

					int scaledWidth = (int)(scaleFactor*dimensions[0]);
					int scaledHeight = (int)(scaleFactor*dimensions[1]);
					if(scaledWidth > 0 && scaledHeight > 0){
						b = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

						long[] previewDimensions = MainActivity.mainView.GetPTGBitmapForBitmap(b, (MainActivity.getExternalPaintingsDir()+"/" + paintingFile.getName()), GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE);

						// Only a successful render is marked available and saved as a PNG, so
						// later calls find it through getPreviewPngBmp.
						if(previewDimensions[0] != -1 && previewDimensions[1] != -1){
							previewAvailable = true;

							writePreviewPngBmp(b, paintingFile.getName(), true);
						}
					}else{
						previewAvailable = false;
					}

					// When the painting is too small to scale to at least one pixel, a grey square
					// stands in.
					if(b == null || scaledWidth < 1 || scaledHeight < 1){
						b = Bitmap.createBitmap(GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
						b.eraseColor(Color.GRAY);
					}
				}
			}else{
				dimensions = GetPaintingDimensions(MainActivity.getExternalPaintingsDir()+"/" + paintingFile.getName());
				previewAvailable = true;
			}
		}else{
			previewAvailable = false;
		}
		// The final fallback for any unreadable file or missing preview is a square in the
		// light_gradient_end colour.
		if(!previewAvailable || b == null || b.getWidth() <= 0 || b.getHeight() <= 0){
			b = Bitmap.createBitmap(GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
			b.eraseColor(getResources().getColor(R.color.light_gradient_end));
		}
		PaintingItem paintingItem = new PaintingItem(paintingFile, new int[]{(int)dimensions[0], (int)dimensions[1]}, previewAvailable);
		return paintingItem;
	}

	/**
	 * Copies the file in 1 KB chunks, then deletes the source. Returns false if the source is
	 * missing or an I/O error occurs, and in that case the source is kept.
	 */
	public boolean moveFile(String inputPath, String outputPath){
		InputStream in = null;
		OutputStream out = null;
		File source_file = new File(inputPath);
		if(source_file.exists()){
			try{
				Logger.log("===========SOURCE FILE SIZE: " + source_file.length() + " (" + inputPath + ")");
				File destination_file = new File(outputPath);

				in = new FileInputStream(source_file);
				out = new FileOutputStream(destination_file);

				byte[] buffer = new byte[1024];
				int read;
				while((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				// Streams are set to null after a successful close, so the finally block only
				// closes streams left open by an exception.
				in.close();
				in = null;


				out.close();
				out = null;
				source_file.delete();

				System.gc();

				Logger.log("===========DESTINATION FILE SIZE: " + destination_file.length() + " (" + outputPath + ")");

			}catch(FileNotFoundException fnfe1){
				Logger.log("Cant move file: "+fnfe1.getMessage());
				return false;
			}catch(IOException e){
				Logger.log("Cant move file: "+e.getMessage());
				return false;
			}finally{
				closeStream(in);
				closeStream(out);
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Close errors are ignored, so cleanup in finally cannot replace the original result or
	 * exception.
	 */
	private static void closeStream(Closeable c){
		if(c != null){
			try{
				c.close();
			}catch(IOException e){
			}
		}
	}

	/**
	 * Opens a dialog to name a new painting. It is prefilled with the first free name, using the
	 * same search as getUniquePaintingName, with the 4-character ".ptg" removed, so U2.ptg shows
	 * as "U2". PaintingNameWatcher gets the input, the uniqueness icon and the dialog so it can
	 * react as the user types.
	 */
	protected void newBasicPainting(){
		AlertDialog.Builder rename_message = new AlertDialog.Builder(mContext);

		rename_message.setTitle(R.string.new_painting);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.painting_name_check, new LinearLayout(mContext), false);
		final ImageView checkUniqueIcon;
		checkUniqueIcon = (ImageView) layout.findViewById(R.id.checkUnique);
		final EditText input = (EditText) layout.findViewById(R.id.paintingNameCheck);

		input.setText(R.string.untitled);

		rename_message.setView(layout);

		rename_message.setNegativeButton(R.string.cancel, null);
		rename_message.setPositiveButton(R.string.ok, new NewPaintingOkListener(this));

		// The uniqueness icon stays hidden until the watcher updates it.
		checkUniqueIcon.setVisibility(View.INVISIBLE);

		final AlertDialog alert = rename_message.create();

		input.setFilters(new InputFilter[] {MainActivity.inputFilter});
		input.addTextChangedListener(new PaintingNameWatcher(this, input, checkUniqueIcon, alert));

		alert.setCanceledOnTouchOutside(true);

		String path = MainActivity.getExternalPaintingsDir();
		File tmp;
		tmp = new File(path + (String) mContext.getText(R.string.untitled) +".ptg");
		int i = 1;
		while(tmp.exists()){
			tmp = new File(path + (String) mContext.getText(R.string.untitled) + i + ".ptg");
			i++;
		}
		input.setText(tmp.getName().substring(0, tmp.getName().length()-4));

		alert.show();
	}
}
