/*
 * Hosts the painting screen: it requests storage access, then sets up folders, preferences and one
 * MainView. That view sits in a static field, which the nested tasks, runnables and static helpers
 * also reach. The engine's callbacks and the layout's click handlers are forwarded to the view.
 * Images from the camera or a picker are routed by request code through onActivityResult and
 * handleImagePicked, with an optional crop step (result 15). They end in ImageLoadTask, which
 * decodes, crops, turns and scales them off the UI thread. A licence check runs at creation and
 * shows a blocking dialog on refusal, and a signed-in sharing session renders and posts the
 * current painting.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;
import app.AuthRequest;
import app.Scope;
import app.art.sdk.api.ApiError;
import app.art.sdk.api.ParserCallback;
import app.auth.ArtworkApi;
import app.model.Artwork;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements AuthRequest.AuthListener, ParserCallback<Artwork> {
    static {
        // Loads the native engine once, when the class is first used. A load failure is logged,
        // and the view's callback hears of it only if a MainView already exists.
        try {
            Date now = new Date();
            Calendar future = Calendar.getInstance();
            future.set(2114, Calendar.SEPTEMBER, 11, 23, 59);
            System.loadLibrary("artrage");
            AppGlobals.logMessage("Native library ARTRAGE loaded");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("ArtRage", "Native code library ARTRAGE failed to load: " + ule);
            if (MainActivity.mainView != null)
                MainActivity.mainView.mActivityCallback.onLibraryLoadError();
        }
    }

    /**
     * The one painting view. It is static so that nested tasks, runnables and the static helpers
     * reach it without an activity reference. It stays null until initAfterPermission has run, so
     * most callers check it first.
     */
    public static MainView mainView;
    /** The running painting screen, or null when it is not running (the gallery then closes). */
    public static MainActivity instance;
    public static boolean sPenSupported = true;
    /**
     * Screen density relative to 160 dpi, set in initAfterPermission; 480 dpi gives 3.
     */
    public static float uiScale = 1;
    public static String loadTimingLog = "";
    /**
     * Millisecond timestamps from new Date().getTime(), taken in setUpMainView and again in
     * initAfterPermission before the view is built.
     */
    public static long lastTimingMark = 0;
    public static long lastLaunchTime = 0;
    /**
     * True from onStart until onDestroy sets it false again.
     */
    public static boolean started = false;
    /**
     * Set in initAfterPermission when either side of the screen is under 752 density-independent
     * pixels. It later decides whether the tool pod is re-laid out after rotation.
     */
    public static boolean smallScreen = false;
    /**
     * Surface rotation constant read at the start of onCreate; -1 until then.
     */
    public static int displayRotation = -1;
    public static String versionName = "";
    public static String importedPaintingName = "";
    /**
     * Sign-in session for the art-sharing service, rebuilt on each initAfterPermission. Its
     * listener is this activity, so sign-in ends in onSuccess or onError.
     */
    public static AuthRequest penUpSession;
    /**
     * While true, onPause skips its automatic save. onActivityResult clears it whenever the result
     * does not go on to load an image.
     */
    boolean resultPending = false;
    /**
     * Media store entry the camera writes into. It is static so it is still there when
     * onActivityResult reads the photo back, or deletes an empty file after a cancelled capture.
     */
    static Uri photoUri;
    /**
     * Same code that openGallery passes to startActivityForResult.
     */
    int galleryRequestCode = 14;

    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;
    private Context appContext;
    private Timer timer = new Timer();

    private static final byte[] obfuscationSalt =
            new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

    /**
     * Shared filter that leaves typed names unchanged; see PassThroughFilter.
     */
    public static final InputFilter fileNameFilter = new PassThroughFilter();

    /**
     * Drops the last four characters of the name as the extension, so "Sketch.abc" becomes
     * "Sketch.png", or "Sketch_preview.png" in the small folder, below the painting's subfolder.
     * Names shorter than four characters throw.
     */
    public static String getPreviewPath(File f, boolean small) {
        // The folder call also creates the preview folders on first use, so the returned path's
        // parent exists except for the painting's own subfolder.
        String filePath = getPreviewsFolder(small) + PreviewFile.subfolderOf(f) + f.getName().substring(0, f.getName().length() - 4) + (small ? "_preview" : "") + ".png";
        return filePath;
    }

    /**
     * Returns the previews folder, or its small subfolder for gallery thumbnails, creating both on
     * demand. The two .nomedia markers, which keep the media scanner from listing previews, are
     * made only in the call that creates the small folder. If one is deleted while that folder
     * exists, it is not made again.
     */
    public static String getPreviewsFolder(boolean gallery) {
        if (!new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/").mkdirs();
        }
        if (!new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/small/").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/small/").mkdirs();
            File noMediaSmall = new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/small/.nomedia");
            if (!noMediaSmall.exists()) {
                try {
                    noMediaSmall.createNewFile();
                } catch (IOException e) {
                    AppGlobals.logDebug("Could not create NOMEDIA file");
                }
            }
            File noMediaRoot = new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/.nomedia");
            if (!noMediaRoot.exists()) {
                try {
                    noMediaRoot.createNewFile();
                } catch (IOException e) {
                    AppGlobals.logDebug("Could not create NOMEDIA file");
                }
            }
        }
        // Example: gallery true gives the external storage root followed by
        // /ArtRage/Previews/small/.
        return Environment.getExternalStorageDirectory() + "/ArtRage/Previews/" + (gallery ? "small/" : "");
    }

    /**
     * Shows a long toast from any thread by posting to the view's message queue. Before the view
     * exists nothing is posted, so early messages are lost.
     */
    public static void showMessage(final int stringResId) {
        if (mainView != null && mainView.mContext != null) {
            mainView.post(new ShowMessageRunnable(stringResId));
        }
    }

    /**
     * Turns an activity result into a file path or a decoded bitmap. It asks the content resolver
     * for the media DATA column, falls back to the URI's own path, and if that names no existing
     * file decodes the URI's stream with path left empty. Photos with a file that go into a
     * painting or a layer (6, 8, 9, 10, 11) detour through CropActivity; the rest go straight to
     * ImageLoadTask.
     */
    private void handleImagePicked(int requestCode, int resultCode, Intent data) {
        String path = "";
        String[] filePathColumn = { MediaColumns.DATA };
        // Starts the busy indicator. ImageLoadTask.onPostExecute and the crop branch below call
        // showBusy(2) to end it.
        mainView.showBusy(0);
        Cursor cursor = null;

        if (resultCode == Activity.RESULT_OK) {
            // Request codes 3, 4, 11 and 8 are camera captures that were written to
            // photoUri. Codes 1, 2, 10, 6 and 9 are picker results carried in the intent
            // data.
            if (requestCode == 3 || requestCode == 4 || requestCode == 11 || requestCode == 8) {      // camera callback
                cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
            } else if (requestCode == 1 || requestCode == 2 || requestCode == 10 || requestCode == 6 || requestCode == 9) {   // gallery callbacks
                // A picker result without data leaves cursor null and path empty, so nothing
                // further happens for it.
                if (data.getData() != null) {
                    try {
                        AppGlobals.logDebug(data.getData().toString());
                        cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                        // A provider that returns no cursor may still carry a usable file path in
                        // the URI itself.
                        if (cursor == null) {
                            path = data.getData().getPath();
                        }
                    } catch (Exception e) {
                        if (data.getData().toString().contains("content://com.google.android.apps.docs.storage/document/")) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                path = uri.getPath();
                            }
                        }
                    }
                }
            }
            if (cursor != null || path.compareTo("") != 0 || path.compareTo("") != 0) {
                // An empty path here means a cursor was found, so the first row's DATA column is
                // read and the cursor closed.
                if (path.compareTo("") == 0) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                    cursor.close();
                }
                // The DATA column can hold null or an empty string; the URI's own path is tried
                // next.
                if (path == null || path.compareTo("") == 0) {
                    path = data.getData().getPath();
                }
                Bitmap bmp = null;
                // When the path names no existing file, the image is decoded from the resolver's
                // stream and path reset to an empty string. That makes ImageLoadTask use bmp and
                // keeps the image out of the crop step.
                if (path == null || path.compareTo("") == 0 || !new File(path).exists()) {
                    Uri selectedImage = data.getData();
                    try (java.io.InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {
                         bmp = BitmapFactory.decodeStream(imageStream);
                         path = "";
                    } catch (IOException e) {
                        bmp = null;
                        e.printStackTrace();
                    }
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                int deg = 0;     // rotation
                // Camera photos (3, 4, 11, 8) read their Exif orientation only on devices whose
                // natural orientation is portrait. The 90 degrees taken off afterwards mean a
                // ROTATE_90 tag yields 0, ROTATE_180 yields 90, ROTATE_270 yields 180 and no tag
                // yields -90.
                if ((requestCode == 3 || requestCode == 4 || requestCode == 11 || requestCode == 8)
                        && getOrientationMode() == Configuration.ORIENTATION_PORTRAIT) {// rotate according to Exif for camera images
                    ExifInterface ei;
                    try {
                        ei = new ExifInterface(path);
                        int rotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                        switch (rotation) {
                            case ExifInterface.ORIENTATION_ROTATE_270 : deg = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180 : deg = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90 : deg = 90;
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    deg -= 90;
                }

                // A photo with a file, for a painting or a layer, is cropped first (result 15).
                if (path.compareTo("") != 0 && requestCode != 1 && requestCode != 2 && requestCode != 3 && requestCode != 4) {
                    mainView.showBusy(2);
                    // Cleared so onPause does not save while the crop screen covers this one;
                    // onActivityResult sets it again when the result arrives.
                    mainView.saveOnActivityChange = false;
                    startActivityForResult(new Intent(this, CropActivity.class).putExtra("filePath", path)
                            .putExtra("requestCode", requestCode).putExtra("rotation", deg), 15);
                    return;
                }
                // The image is decoded off the UI thread; filePath or bitmap carries it, and a
                // non-empty filePath takes precedence.
                ImageLoadTask task = new ImageLoadTask(this);
                task.requestCode = requestCode; task.resultCode = resultCode; task.filePath = path; task.bitmap = bmp; task.rotation = deg;
                task.execute();
            }
        }
    }

    /**
     * Builds the view and wires it up. The activity callback is set and the view made the content
     * before init1 runs, and copyFirstAssets empties the temp folder and creates the app folders
     * before then as well.
     */
    private void setUpMainView(Uri importPainting) {
        mainView = new MainView(this);

        lastTimingMark = new Date().getTime();

        setActivityCallback();
        setContentView(mainView);

        copyFirstAssets();
        mainView.init1(this, importPainting);

        // copy the painting from the external folder if it is missing internally
        if (!new File(getPaintingsDir() + AppGlobals.getCurrentFileName()).exists() &&
                new File(getPaintingsFolder() + AppGlobals.getCurrentFileName()).exists()) {
            if (!AppGlobals.copyFile(new File(getPaintingsFolder() + AppGlobals.getCurrentFileName()),
                    new File(getPaintingsDir() + AppGlobals.getCurrentFileName()))) {
                showMessage(R.string.could_not_load);
            }
        }

    }

    /**
     * Written with commit, so the flag is on disk when the call returns.
     */
    public static void setPaintingDirty(Boolean val) {
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putBoolean("CURRENT_PAINTING_DIRTY", val);
        editor.commit();
    }

    /**
     * The view gets the full external path, while the preference keeps only the bare name, which
     * initAfterPermission later resolves against the internal paintings folder. Needs mainView to
     * exist.
     */
    public static void setCurrentPaintingName(String name) {
        mainView.setCurrentPaintingName(new File(getPaintingsFolder() + name));
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putString("CURRENT_PAINTING_NAME", name);
        editor.commit();
    }

    /**
     * Sets or clears the screen orientation lock. With fromSP false the saved LOCK_ORIENTATION
     * (default: sensor) is reapplied; with fromSP true and lock set, the current display rotation
     * becomes a fixed orientation. Unlocking ends in SCREEN_ORIENTATION_USER in every case.
     */
    void applyOrientationLock(boolean lock, boolean fromSP, boolean dontSave) {
        SharedPreferences.Editor editor = null;
        if (AppGlobals.prefs != null) {
            editor = AppGlobals.prefs.edit();
        }
        int orientation;
        if (!fromSP)
            orientation = (AppGlobals.prefs != null) ?
                    AppGlobals.prefs.getInt("LOCK_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR) :
                        ActivityInfo.SCREEN_ORIENTATION_USER;
        else {
            if (lock) {
                // AppGlobals.display is used once the view exists; before that the window
                // manager's default display is read.
                int rotation = (mainView != null) ? AppGlobals.display.getRotation() : ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                // On portrait-natural devices the rotation index moves back one step before the
                // switch. A phone held upright at ROTATION_0 becomes 3 and locks to PORTRAIT;
                // turned to ROTATION_90 it becomes 0 and locks to LANDSCAPE.
                if (getOrientationMode() == Configuration.ORIENTATION_PORTRAIT) {
                    rotation--;
                    if (rotation < 0)
                        rotation = 3;
                }
                // On landscape-natural devices the index is used as is: ROTATION_0 locks LANDSCAPE
                // and ROTATION_90 locks REVERSE_PORTRAIT.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                        break;
                }
            }
            else orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        if (!lock) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        if (mainView != null) {
            mainView.lockRotation = lock;
        }
        setRequestedOrientation(orientation);

        // The lock size is written even when dontSave is set: -1 for both sides when unlocked,
        // otherwise the current display size. Locking reads that size from mainView, so it needs
        // the view.
        if (editor != null) {
            if (!lock) {
                editor.putInt("LOCK_WIDTH", -1);
                editor.putInt("LOCK_HEIGHT", -1);
            } else {
                Point lockDisplay = mainView.getDisplaySize();
                editor.putInt("LOCK_WIDTH", lockDisplay.x);
                editor.putInt("LOCK_HEIGHT", lockDisplay.y);
            }
            editor.commit();
        }

        // dontSave skips only the lock flag and the orientation, so the stored choice stays as it
        // was.
        if (!dontSave) {
            if (editor != null) {
                editor.putBoolean("LOCK_ROTATION", lock);
                editor.putInt("LOCK_ORIENTATION", orientation);
                editor.commit();
            }
        }
    }

    /** The internal working copy of the paintings, set from the files dir in onCreate. */
    public static String getPaintingsDir() {
        return AppGlobals.defaultPaintingsDir;
    }

    /**
     * Asks for a full rescan by sending the media-mounted broadcast for the storage root. If that
     * broadcast is refused with a SecurityException and a path is given, only that file is
     * scanned. An empty path, as onActivityResult passes, scans nothing then. Other failures are
     * swallowed.
     */
    public static void refreshMediaStore(String filePath) {
        // ask the media scanner to rescan external storage
        try {
            mainView.mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } catch (Error e) {
        } catch (java.lang.SecurityException sec) {
            if (filePath != null && filePath.compareToIgnoreCase("") != 0) {
                AppGlobals.scanMediaFile(filePath, mainView.mContext);
            }
        } catch (Exception e) {
        }
    }

    /**
     * External folder for paintings, apart from the internal working copy in getPaintingsDir.
     * setUpMainView copies a painting from here when the internal copy is missing.
     */
    public static String getPaintingsFolder() {
        return (Environment.getExternalStorageDirectory() + "/ArtRagePaintings/");
    }

    /**
     * Shows body in a dialog with one OK button, on the UI thread. It is dropped if the view does
     * not exist yet.
     */
    public static void postMessage(String body) {
        if (mainView != null)
            mainView.post(new PostMessageRunnable(body));
    }

    /**
     * Blocking licence dialog: neither back nor a touch outside closes it. The user must choose
     * the positive button (check again, or open the store page and finish) or quit. The busy
     * indicator is ended first so it does not stay over the dialog.
     */
    private void showUnlicensedDialog(boolean retry) {
        if (mainView != null) {
            mainView.showBusy(2);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unlicensed_dialog_title);
        builder.setMessage(retry ? R.string.unlicensed_dialog_retry_body
                : R.string.unlicensed_dialog_body);
        builder.setPositiveButton(retry ? R.string.retry_button : R.string.buy_button,
                new UnlicensedPositiveListener(this, retry));
        builder.setNegativeButton(R.string.quit_button, new QuitAppListener(this));
        AlertDialog alert = builder.create();
        alert.show();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
    }

    public static String getScriptsDir() {
        return (Environment.getExternalStorageDirectory() + "/ArtRage/Scripts/");
    }

    /**
     * Deletes the files directly inside path, or creates path when it is not a directory yet.
     * Subfolders are not entered, and File.delete fails on a folder that still holds files, so
     * nested content stays.
     */
    public static void clearDirectory(String path) {
        File dir = new File(path);
        if (dir.isDirectory() && dir.exists()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Creates the folder and its .nomedia marker whenever either is missing, on every call;
     * getPreviewsFolder makes its markers only when creating the small folder.
     */
    public static String getCanvasPresetPreviewsFolder() {
        String path = Environment.getExternalStorageDirectory() + "/ArtRage/Resources/Canvas Presets/Previews/";
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        File noMedia = new File(path + ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                AppGlobals.logDebug("Could not create NOMEDIA file");
            }
        }
        return path;
    }

    /**
     * resID is a URI string for a local PNG written by PenUpConnectTask, and the post result
     * arrives in PenUpUploadCallback. An IllegalArgumentException from the API is shown as the
     * upload-failed message.
     */
    final void uploadToPenUp(String resID) {
        try {
            ArtworkApi.postArtwork(penUpSession, Uri.parse(resID), new PenUpUploadCallback(this));
        } catch(IllegalArgumentException t){
            showMessage(R.string.penup_upload_failed);
        }
    }

    public static String getToolPresetsFolder() {
        String dir = Environment.getExternalStorageDirectory() + "/ArtRage/Resources/Tool Presets/";
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }
        return dir;
    }

    /**
     * Created on demand; createAppDirectories empties it at each start.
     */
    public static String getSharePath() {
        String dir = Environment.getExternalStorageDirectory() + "/ArtRage/tmp/Share/";
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }
        return dir;
    }

    /**
     * Holds the internal files folder once initAfterPermission has stored it in AppGlobals.
     */
    static String getAppFilesDir() {
        return AppGlobals.filesDir;
    }

    /** External storage root; callers append "/ArtRage/...". */
    public static String getBaseFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getArtRageFolder() {
        return getBaseFolder() + "/ArtRage";
    }

    /** Where a copied layer or selection is kept for pasting. */
    public static String getClipboardImagePath() {
        return getBaseFolder() + "/ArtRage/tmp/Clipboard.png";
    }

    static void finishResultHandling() {}

    /**
     * Works like clearDirectory on getPaintingsDir: only plain files in the internal paintings
     * folder are deleted, and a missing folder is created.
     */
    public static void clearPaintingsDir() {
        File dir = new File(getPaintingsDir());
        if (dir.isDirectory() && dir.exists()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Compares canonical paths, which resolve '..' and links. A separator is appended so a sibling
     * such as Paintings2/x is not taken to lie inside Paintings. An I/O error counts as outside.
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static int initCount = 0;
    private static long initTime = 0;

    @SuppressLint("NewApi")
    private void initAfterPermission() {
        getWindowManager().getDefaultDisplay().getMetrics(AppGlobals.displayMetrics);
        // Example: 480 dpi gives 3, so a 1080 x 1920 screen is 360 x 640 and counts as small,
        // since a side is under 752.
        uiScale = (float)AppGlobals.displayMetrics.densityDpi / 160f;
        float densityWidth = ((float)AppGlobals.displayMetrics.widthPixels) / uiScale;
        float densityHeight = ((float)AppGlobals.displayMetrics.heightPixels) / uiScale;
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        AppGlobals.setDisplay(display);
        if (Build.VERSION.SDK_INT >= 19) {
            Point reg = new Point(); Point vis = new Point();
            display.getSize(reg);
            display.getRealSize(vis);
            // getSize leaves out a navigation bar and getRealSize counts it, so a difference means
            // a bar is shown. The width is then recomputed as real width minus bar height.
            // Example: real 1080 x 1920 and usable 1080 x 1794 at scale 3 give a bar of 126 and a
            // width of (1080 - 126) / 3 = 318.
            if (reg.y != vis.y) {       // a navigation bar takes up part of the screen
                int navBarHeight = vis.y - reg.y;
                densityWidth = ((float)(vis.x - navBarHeight)) / uiScale;
            }
        }
        if (densityHeight < 752 || densityWidth < 752) {
            smallScreen = true;
        }

        if (AppGlobals.prefs == null) {
            AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // Set in this order because getAppFilesDir reads the value stored on the line before.
        AppGlobals.setFilesDir(getFilesDir().getAbsolutePath());
        AppGlobals.setDefaultPaintingsDir(getAppFilesDir() + "/Paintings/");
        AppGlobals.setPaintingsFolder(getPaintingsFolder());

        // check for a passed in picture filepath
        Intent intent = getIntent();
        Uri importPainting = null;
        boolean success = true;
        boolean toBig = false;
        Bundle extras = intent.getExtras();
        // Three extras are checked in turn: an existing painting name, then an image to import as
        // a new painting, then an edit path. Only the painting name is validated here.
        if (extras != null) {
            if (extras.getString("CURRENT_PAINTING_NAME") != null) {
                AppGlobals.logDebug("CURRENT_PAINTING_NAME: " + extras.getString("CURRENT_PAINTING_NAME"));
                String file = getPaintingsDir() + extras.getString("CURRENT_PAINTING_NAME");
                // The name must resolve inside the internal paintings folder and exist there, so a
                // name that climbs out with '..' is refused.
                if (isInsideDir(new File(getPaintingsDir()), new File(file)) && new File(file).exists()) {
                    long[] dimens = GetPaintingDimensions(file);
                    AppGlobals.logDebug("dimens: "+dimens[0]+"/"+dimens[1]);
                    // Sizes come from the painting file; zero, negative or over 2048 on either
                    // side is refused. Example: 3000 x 1000 is refused with the size note added,
                    // while 2048 x 2048 passes and becomes the stored current painting.
                    if (dimens[0] <= 0 || dimens[1] <= 0 || dimens[0] > 2048 || dimens[1] > 2048) {
                        success = false;
                        toBig = true;
                    } else {
                        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                        editor.putString("CURRENT_PAINTING_NAME", extras.getString("CURRENT_PAINTING_NAME"));
                        editor.commit();
                    }
                } else {
                    success = false;
                }
                // A refused painting leaves CURRENT_PAINTING_NAME as it was.
                if (!success) {
                    postMessage(getResources().getString(R.string.could_not_load) +
                            (toBig ? "\n\nThe canvas exceeds the maximum size of 2048 pixels." : ""));
                }
            } else {
                if (extras.getString("IMAGE_TO_LOAD_AS_PAINTING") != null) {
                    importPainting = Uri.parse(extras.getString("IMAGE_TO_LOAD_AS_PAINTING"));
                } else {
                    if (extras.getString("edit_filepath") != null)
                        importPainting = Uri.parse(extras.getString("edit_filepath"));
                }
            }
        }

        // A stored lock (anything but SENSOR) is applied before the view is built. The display
        // rotation at this moment becomes rotationOffset, the angle that later canvas turns are
        // measured from: ROTATION_90 maps to 270 and ROTATION_270 to 90.
        int requestedOrientation = (AppGlobals.prefs != null) ? AppGlobals.prefs.getInt("LOCK_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR) : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        int rotationOffset = 0;
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            switch (defaultDisplay.getRotation()) {
                case Surface.ROTATION_0:
                    rotationOffset = 0;
                    break;
                case Surface.ROTATION_90:
                    rotationOffset = 270;
                    break;
                case Surface.ROTATION_180:
                    rotationOffset = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationOffset = 90;
                    break;
                default:
                    rotationOffset = 0;
                    break;
            }
            setRequestedOrientation(requestedOrientation);
        }
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        lastTimingMark = new Date().getTime();
        lastLaunchTime = new Date().getTime();

        setUpMainView(importPainting);        // THIS IS THE MAIN CALL THAT STARTS EVERYTHING

        // rotationDegrees is the current rotation's angle minus rotationOffset. Just after start
        // both come from the same rotation, so the result is 0, for example 270 - 270. A screen
        // started at ROTATION_90 and now at ROTATION_0 would give 0 - 270 = -270.
        if (mainView != null && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            switch (AppGlobals.display.getRotation()) {
                case Surface.ROTATION_0:
                    AppGlobals.rotationDegrees = 0 - rotationOffset;
                    break;
                case Surface.ROTATION_90:
                    AppGlobals.rotationDegrees = 270 - rotationOffset;
                    break;
                case Surface.ROTATION_180:
                    AppGlobals.rotationDegrees = 180 - rotationOffset;
                    break;
                case Surface.ROTATION_270:
                    AppGlobals.rotationDegrees = 90 - rotationOffset;
                    break;
                default:
                    AppGlobals.rotationDegrees = 0 - rotationOffset;
                    break;
            }
            if (AppGlobals.rotationDegrees > 360)
                AppGlobals.rotationDegrees = AppGlobals.rotationDegrees - 360;
            if (AppGlobals.rotationDegrees < -360)
                AppGlobals.rotationDegrees = AppGlobals.rotationDegrees + 360;

            mainView.canvasImage.setRotation(AppGlobals.rotationDegrees);
            mainView.canvasShadow.setRotation(AppGlobals.rotationDegrees);

            // Kept on the view so refreshCanvasAfterRotation measures later turns from the same
            // starting rotation.
            mainView.firstStartRotation = rotationOffset;
        }

        // This activity is the session's listener: onSuccess starts the render and upload, and
        // onError shows the error.
        penUpSession = new AuthRequest.Builder(this)
                .setListener(this)
                .setClientId("YOUR_PENUP_APP_ID")
                .addScope(Scope.READ_MY_RESOURCES)
                .addScope(Scope.READ_RESOURCES)
                .addScope(Scope.POST_RESOURCES)
                .build();

        // Unregistering first keeps a single registration if this runs again. The
        // IllegalArgumentException thrown for a receiver that was never registered is ignored.
        try { this.unregisterReceiver(finishReceiver); } catch (IllegalArgumentException ie) {}
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elbevia.Finish_App");
        registerReceiver(finishReceiver,filter);
    }

    /**
     * Receives the Finish_App broadcast and calls restartHostApp.
     */
    private final BroadcastReceiver finishReceiver = new FinishAppReceiver(this);

    /**
     * The answer arrives in LicenseCallback. Called from onCreate and from the dialog's retry
     * button.
     */
    final void checkLicense() {
        licenseChecker.checkAccess(licenseCallback);
    }

    private boolean canResume() {
        return true;
    }

    private void setActivityCallback() {
        mainView.setActivityCallback(new ActivityCallbackImpl(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppGlobals.logDebug("ON CREATE");
        super.onCreate(savedInstanceState);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        displayRotation = wm.getDefaultDisplay().getRotation();

        if (!isAppAllowed())
            return;

        appContext = getApplicationContext();
        instance = this;

        licenseCallback = new LicenseCallback(this);
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        licenseChecker = new LicenseChecker(this,new ServerManagedPolicy(this,
                new AESObfuscator(obfuscationSalt, getPackageName(), deviceId)),
                "YOUR_BASE64_LICENSE_PUBLIC_KEY");

        checkLicense();

        applyUserLocale(this);

        // requestWindowFeature has to come before content is set; setContentView runs later, in
        // setUpMainView.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        canResume();

        // Both branches request the same permission with code 100, and the rationale branch only
        // adds a log line. A denial finishes the activity.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {     // !granted
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppGlobals.logDebug("NEED TO SHOW AN EXPLANATION FOR WRITE_EXTERNAL_STORAGE");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        } else {
            initAfterPermission();
        }
    }

    /**
     * Opens the app's store page and closes this screen.
     */
    final void openMarketPage() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/details?id=com.elbevia.artrage.playstore")));
        finish();
    }

    /**
     * Finishes this screen and broadcasts the Start_App action. The receiver is dropped so this
     * finishing instance takes no further Finish_App calls.
     */
    final void restartHostApp() {
        finish();
        Intent startSelf = new Intent();
        startSelf.setAction("com.elbevia.Start_App");
        sendBroadcast(startSelf);
        try { this.unregisterReceiver(finishReceiver); } catch( IllegalArgumentException e ) {}
        System.gc();
    }

    @Override
    public void onDestroy() {
        try {
            this.unregisterReceiver(finishReceiver);
            AppGlobals.logMessage("ON DESTROY");
        } catch (Error err) {
            AppGlobals.logDebug("native onDestroy call failed: "+err);
        } catch( IllegalArgumentException e ) {}
        started = false;
        if (instance == this)
            instance = null;
        if (licenseChecker != null)
            licenseChecker.onDestroy();
        AppGlobals.logDebug("ON DESTROY");
        super.onDestroy();
    }

    private void copyFirstAssets() {
        // Runs on every start from setUpMainView: empties the tmp folder, marks the first copy as
        // done and makes sure the app folders exist.
        clearTempDir();

        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putBoolean("FIRST_ASSET_COPY_DONE", true);
        editor.commit();

        // and create app directories

        createAppDirectories();
    }

    /**
     * Creates the internal folders for paintings, tool presets and prefs and their external
     * counterparts, each only when missing. Then it empties the share folder; clearDirectory also
     * creates it if absent.
     */
    private void createAppDirectories() {
        File fArtRage = new File(getPreviewsFolder(false));
        if (!fArtRage.exists()) fArtRage.mkdirs();
        // INTERNAL STORAGE
        File fPaintings = new File(getAppFilesDir() + "/Paintings/");
        if (!fPaintings.exists()) fPaintings.mkdirs();
        File fToolPresets = new File(getAppFilesDir() + "/Resources/Tool Presets/");
        if (!fToolPresets.exists()) fToolPresets.mkdirs();
        File fPrefs = new File(getAppFilesDir() + "/Resources/Prefs/Ambient Design/ArtRage 3/");
        if (!fPrefs.exists()) fPrefs.mkdirs();
        // EXTERNAL STORAGE
        File fArtRageExt = new File(Environment.getExternalStorageDirectory()+"/ArtRage/");
        if (!fArtRageExt.exists()) fArtRageExt.mkdirs();
        File fArtRageTmp = new File(Environment.getExternalStorageDirectory()+"/ArtRage/tmp/");
        if (!fArtRageTmp.exists()) fArtRageTmp.mkdirs();
        File fToolPresetsExt = new File(Environment.getExternalStorageDirectory()+"/ArtRage/Resources/Tool Presets/");
        if (!fToolPresetsExt.exists()) fToolPresetsExt.mkdirs();
        File fPrefsExt = new File(Environment.getExternalStorageDirectory()+"/ArtRage/Resources/Prefs/Ambient Design/ArtRage 3/");
        if (!fPrefsExt.exists()) fPrefsExt.mkdirs();
        // temp share dir
        new File(Environment.getExternalStorageDirectory() + "/ArtRage/tmp/Share/");
        clearDirectory(Environment.getExternalStorageDirectory() + "/ArtRage/tmp/Share/");
    }

    /**
     * Plain files in tmp, such as the clipboard image from getClipboardImagePath, are deleted at
     * each start. Subfolders such as tmp/Share keep their files until createAppDirectories clears
     * that folder.
     */
    private void clearTempDir() {
        // empty the external ArtRage/tmp directory
        clearDirectory(Environment.getExternalStorageDirectory()+"/ArtRage/tmp/");
    }

    final void refreshState() {
        return;
    }

    /**
     * The result returns under code 2, the tracing-image code, which ImageLoadTask hands to
     * onTracePhotoLoaded without a crop step.
     */
    public void openImagePicker() {
        mainView.saveOnActivityChange = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, 2);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.gallery_not_found, Toast.LENGTH_LONG).show();
        } catch (Error err) {}
    }

    /**
     * Passes the current requested orientation so the gallery opens the same way; its result
     * arrives under 14.
     */
    public void openGallery() {
        mainView.saveOnActivityChange = false;
        try {
            Intent i = new Intent(this, GalleryActivity.class);
            i.putExtra("SCREEN_ORIENTATION", this.getRequestedOrientation());
            startActivityForResult(i, 14);
        } catch (android.content.ActivityNotFoundException ex) {
            AppGlobals.logDebug("could not open gallery - ActivityNotFoundException");
        } catch (Error err) {
            AppGlobals.logDebug("could not open gallery - Error");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppGlobals.logDebug("onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onPause() {
        AppGlobals.logDebug("ON PAUSE");
        if (mainView != null && mainView.saveOnActivityChange) {
            mainView.ensurePaintingHasName();
            if (mainView.currentTask != MainView.SAVE_TASK) {
                if (!resultPending) {       // skip saving while waiting for an activity result
                    mainView.savePaintingWithoutTask(false);
                }
            }
        }
        if (mainView != null)
            mainView.heartbeatTimer.cancel();
        isAppAllowed();
        super.onPause();
    }

    /**
     * A cancelled java.util.Timer accepts no new tasks, so a fresh Timer and HeartbeatTask are
     * made each time; they fire at once and then every 10 ms. The view's task flags are reset so
     * no busy or processing state survives the pause.
     */
    @Override
    public void onResume() {
        AppGlobals.logDebug("ON RESUME");
        boolean s = canResume();
        if (mainView != null && s) {
            mainView.saveOnActivityChange = true;
            refreshState();

            mainView.heartbeatTimer = new Timer();
            mainView.heartbeatTask = new HeartbeatTask(this);
            mainView.heartbeatTimer.schedule(mainView.heartbeatTask, 0, 10);

            if (mainView.progressDialog != null)
                mainView.progressDialog.dismiss();

            mainView.paused = false;
            mainView.processing = false;
            mainView.currentTask = MainView.NO_TASK;
        }

        // getIntent keeps returning the same intent until onNewIntent replaces it, so
        // edit_filepath is handed to the view on every resume.
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Log.e("", "got an intent!!!");
                if (mainView != null && extras.getString("edit_filepath") != null) {
                    mainView.handleNewIntent(extras.getString("edit_filepath"));
                } else {
                    AppGlobals.logDebug("NO EXTRAS");
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        refreshState();
    }

    @Override
    public void onStart() {
        AppGlobals.logDebug("ON START");
        started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        AppGlobals.logDebug("ON STOP");
        super.onStop();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isComplete = true;

        // With no view there is nothing to show, so any key release finishes the screen.
        if (mainView == null) {
            finish();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mainView.currentlyOpenPopUpId != 0) {
                mainView.closePopUp(true, false);
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.exit_artrage);
                adb.setMessage(R.string.exit_message);
                adb.setPositiveButton(R.string.yes, new ExitConfirmListener(this));
                adb.setNegativeButton(R.string.no, new ExitCancelListener(this));
                AlertDialog ad = adb.create();
                ad.show();
                ad.setCanceledOnTouchOutside(true);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && mainView.isUIVisible) {
                View v = mainView.fullLayout.findViewById(R.id.ic_system);
                mainView.showPopUp(v);
            }
            isComplete = super.onKeyUp(keyCode, event);
        }

        return isComplete;
    }

    @Override
    public void onLowMemory() {
        // Free memory is shown in thousands of bytes: 5,000,000 bytes logs as 5000K.
        AppGlobals.logDebug("LOW ON MEMORY!!!! (free memory: " + Runtime.getRuntime().freeMemory()/1000 + "K)");
        mainView.showMemoryWarning();
        // run garbage collection to try to free memory up
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshCanvasAfterRotation();
    }

    public void onClick(View view) {
        mainView.onClick(view);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        View v;
        switch (requestCode) {
            case 100:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {     // !granted
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            AppGlobals.logDebug("NEED TO SHOW AN EXPLANATION FOR READ_EXTERNAL_STORAGE");
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                        }
                    } else {
                        initAfterPermission();
                    }
                } else {
                    Toast.makeText(this, R.string.permission_write_storage_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            case 101:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAfterPermission();
                } else {
                    Toast.makeText(this, R.string.permission_read_storage_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            case 103:
            case 104:
            case 105:
            case 106:
                // A new View gets the id or tag that onTakeNewPhotoActual reads, restoring the
                // choice made when permission was asked: 103 painting, 104 reference, 105 tracing,
                // 106 layer. A denial does nothing.
                v = new View(this);
                if (requestCode == 103)
                    v.setId(R.id.import_painting);
                else if (requestCode == 104)
                    v.setTag("ref");
                else if (requestCode == 105)
                    v.setTag("trace");
                else if (requestCode == 106)
                    v.setTag("layer");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onTakeNewPhotoActual(v);
                }
                return;
        }

    }

    /**
     * The view's id or tag picks the permission request code 103 to 106, which
     * onRequestPermissionsResult turns back into a view. Without camera access it asks directly
     * when a rationale is due or on the first ask; otherwise it shows a dialog that leads to the
     * app's settings page.
     */
    public void onTakeNewPhoto(View view) {
        int requestCode = -1;
        if (view.getId() == R.id.import_painting)
            requestCode = 103;
        else if (view.getTag().toString().compareTo("ref") == 0)
            requestCode = 104;
        else if (view.getTag().toString().compareTo("trace") == 0)
            requestCode = 105;
        else if (view.getTag().toString().compareTo("layer") == 0) {
            requestCode = 106;
        }

        // Set to false after the first request, so a later refusal without a rationale goes to the
        // settings dialog.
        boolean firstAsking = AppGlobals.prefs.getBoolean("firstTimeAskForCamera", true);

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {     // !granted
            mainView.saveOnActivityChange = false;
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                AppGlobals.logDebug("NEED TO SHOW AN EXPLANATION FOR CAMERA");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        requestCode);
            } else if (firstAsking) {
                SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                editor.putBoolean("firstTimeAskForCamera", false);
                editor.commit();
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        requestCode);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.camera_access);
                builder.setMessage(R.string.camera_access_message);
                builder.setPositiveButton(R.string.go_to_settings, new GoToSettingsListener(this));
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(true);
            }
        } else {
            onTakeNewPhotoActual(view);
        }
    }

    /**
     * Inserts an empty media store entry titled temp.jpg and asks the camera app to write the
     * photo there. Capture codes are 11 new painting, 3 reference, 4 tracing and 8 layer, and
     * handleImagePicked reads the file back through photoUri.
     */
    public void onTakeNewPhotoActual(View view) {
        mainView.saveOnActivityChange = false;
        ContentValues values = new ContentValues();
        values.put(Media.TITLE, "temp.jpg");
        photoUri = getContentResolver().insert(
                Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        int requestCode = -1;
        if (view.getId() == R.id.import_painting)
            requestCode = 11;
        else if (view.getTag().toString().compareTo("ref") == 0)
            requestCode = 3;
        else if (view.getTag().toString().compareTo("trace") == 0)
            requestCode = 4;
        else if (view.getTag().toString().compareTo("layer") == 0) {
            requestCode = 8;
        }
        try {
            mainView.saveOnActivityChange = false;
            startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.camera_not_found, Toast.LENGTH_LONG).show();
        } catch (Error err) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ok = false;
        // The settings (request code 18) come back cancelled; touch pressure and its calibration
        // may have changed there.
        if (requestCode == 18 && mainView != null)
            mainView.readTouchPressureCalibration();
        // A cancelled result returns here, except for camera and crop results, whose empty-file
        // cleanup below still runs.
        if (mainView == null || (resultCode == Activity.RESULT_CANCELED
                && !(requestCode == 3 || requestCode == 4 || requestCode == 11 || requestCode == 8 || requestCode == 15)))
            return;

        // Any result that gets this far turns saving on pause back on; it was turned off when the
        // other screen was started.
        mainView.saveOnActivityChange = true;

        if (requestCode == 13) {// HelpActivity
            mainView.checkUndoRedo();
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5 || requestCode == 14) {     // gallery activity
                if (data != null) {
                    // The internal paintings folder is emptied after every gallery result that
                    // carries data, before a painting is loaded or created into it.
                    clearPaintingsDir();
                    Bundle b = data.getExtras();
                    if (b != null) {
                        int r = b.getInt("REQUEST_CODE",-1);
                        switch (r) {
                            // The gallery activity reports its own request code: 10 and 11 go to
                            // image loading, 5 (new painting) and 17 (a painting opened from the
                            // viewer) to the painting screen.
                            case 10 : case 11:
                                ok = true;
                                handleImagePicked(b.getInt("REQUEST_CODE",-1), resultCode, data);
                                break;
                            case 5:
                                mainView.createNewPainting(b);
                                break;
                            case 17:
                                mainView.loadPaintingByPosition(b.getInt("LOAD_PAINTING_POSITION", -1));
                                break;
                        }
                    }
                }
            } else if (requestCode == 12) {   // canvas settings
                if (data != null) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        mainView.changeCanvasSettings(b.getFloatArray("hsl"), b.getInt("grain"), b.getInt("presetIndex"),
                                                    b.getFloat("roughness"),  b.getFloat("metallicity"), b.getFloat("scale"), b.getFloat("opacity"));
                    }
                }
            } else if (requestCode == 16) { // layer transform
                mainView.redrawLayers();
            } else if (requestCode == 15) { // photo crop task
                if (data != null) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        // Both the original request code and a non-empty path are needed to
                        // rebuild the load. Missing crop values default to -1, which
                        // ImageLoadTask's bounds test rejects, so the image then loads uncropped.
                        if (b.getInt("requestCode", -1) != -1 && b.getString("filePath", "").compareTo("") != 0) {
                            ImageLoadTask task = new ImageLoadTask(this);
                            task.requestCode = b.getInt("requestCode", -1);
                            task.resultCode = resultCode;
                            task.filePath = b.getString("filePath", "");
                            task.rotation = b.getInt("rotation", 0);
                            task.cropRect = new Rect(b.getInt("cropLeft", -1), b.getInt("cropTop", -1),
                                    b.getInt("cropRight", -1), b.getInt("cropBottom", -1));
                            ok = true;
                            task.execute();
                        }
                    }
                }
            } else {
                ok = true;
                handleImagePicked(requestCode, resultCode, data);
            }
        }
        // ok is set only where an image load goes on (picker, gallery import or crop), so
        // resultPending is cleared for every other result.
        if (!ok)
            resultPending = false;

        // A cancelled capture still leaves the entry inserted by onTakeNewPhotoActual. Example:
        // backing out of the camera gives RESULT_CANCELED under code 3 with a 0-byte file, which
        // is deleted before the media store is rescanned.
        if (resultCode != Activity.RESULT_OK && photoUri != null &&
                (requestCode == 3 || requestCode == 4 || requestCode == 11 || requestCode == 8 || requestCode == 15)) {
            String[] filePathColumn = { MediaColumns.DATA };
            Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(columnIndex);
                cursor.close();
                File f = new File(path);
                if (f != null && f.exists() && f.length() == 0) {
                    f.delete();
                    refreshMediaStore("");
                }
            }
        }

        finishResultHandling();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Picker codes: 10 new painting, 1 reference, 2 tracing. Of these only 10 passes through the
     * crop screen in handleImagePicked.
     */
    public void onLoadImage(View view) {
        mainView.saveOnActivityChange = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        int requestCode = -1;
        if (view.getId() == R.id.import_painting)
            requestCode = 10;
        else if (view.getTag().toString().compareTo("ref") == 0)
            requestCode = 1;
        else if (view.getTag().toString().compareTo("trace") == 0)
            requestCode = 2;
        try {
            startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.gallery_not_found, Toast.LENGTH_LONG).show();
        } catch (Error err) {
        }
    }

    /**
     * Its result, under 13, makes onActivityResult refresh the undo and redo state.
     */
    public void openHelp(boolean openUpgradeInfo) {
        mainView.saveOnActivityChange = false;
        try {
            Intent i = new Intent(this, HelpActivityTabs.class);
            i.putExtra("SCREEN_ORIENTATION", this.getRequestedOrientation());
            i.putExtra("SHOW_UPGRADE_INFO", openUpgradeInfo);
            startActivityForResult(i, 13);
        } catch (ActivityNotFoundException e) {
        } catch (Error err) {}
    }

    /**
     * This click handler and the ones below it only forward the clicked view to the painting view
     * or its settings manager.
     */
    public void onPodsClick(View view) {
        mainView.onClick(view);
    }

    public void onImportPhotoToPainting(View view) {
        mainView.showNewRefTraceChoice(view);
    }

    public void showListOfOptions(View view) {
        mainView.showListOfOptions(view);
    }

    public void onBoxSettingsChanged(View v) {
        mainView.settingsManager.onBoxSettingsChanged(v);
    }

    public void onPresetIconClick(View v) {
        mainView.onPresetIconClick(v);
    }

    public void onToolSelect(View v) {
        mainView.onToolSelect(v);
    }

    public void onLayerClick(View v) {
        mainView.selectLayer(v);
    }

    public void onPopUpSettingsClick(View v) {
        mainView.onPopUpSettingsClick(v);
    }

    /**
     * Returns the device's natural orientation, the one it has at ROTATION_0, by checking whether
     * the current rotation and configuration agree. Example: a phone held sideways reports
     * ROTATION_90 with a landscape configuration, so portrait is returned. It also refreshes
     * AppGlobals.display.
     */
    public int getOrientationMode() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Configuration config  = getResources().getConfiguration();
        Display display = wm.getDefaultDisplay();
        AppGlobals.setDisplay(display);
        int rotation = display.getRotation();

        int orientation;
        if( (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE
                || (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return orientation;
    }

    /**
     * Re-lays out the canvas after the display turns; it returns early until the view and display
     * are ready. The canvas and shadow views are taken out and rotationDegrees is recomputed from
     * firstStartRotation as in initAfterPermission. The change is passed in radians to the
     * reference images, then the views go back and the bars, sizes and bitmap are refreshed.
     */
    public void refreshCanvasAfterRotation() {
        if (mainView == null || !mainView.initiated || mainView.canvasImage == null || mainView.canvasImageContainer == null ||
                AppGlobals.display == null)
            return;

        int rotationDelta = 0;

        mainView.canvasImageContainer.removeView(mainView.canvasImage);
        ((LinearLayout)mainView.fullLayout.findViewById(R.id.canvasShadowContainer)).removeAllViews();

        int startRotation = mainView.firstStartRotation;
        int rotation = AppGlobals.display.getRotation();
        int oldRot = AppGlobals.rotationDegrees;
        switch (rotation) {
            case Surface.ROTATION_0:
                AppGlobals.rotationDegrees = 0 - mainView.firstStartRotation;
                break;
            case Surface.ROTATION_90:
                AppGlobals.rotationDegrees = 270 - mainView.firstStartRotation;
                break;
            case Surface.ROTATION_180:
                AppGlobals.rotationDegrees = 180 - mainView.firstStartRotation;
                break;
            case Surface.ROTATION_270:
                AppGlobals.rotationDegrees = 90 - mainView.firstStartRotation;
                break;
            default:
                AppGlobals.rotationDegrees = 0 - mainView.firstStartRotation;
                break;
        }
        // Example: start offset 0, old value 0, display now ROTATION_90: rotationDegrees becomes
        // 270 and the delta of 270 reaches updateAllRefs as about 4.71 radians.
        rotationDelta = AppGlobals.rotationDegrees - oldRot;
        if (AppGlobals.rotationDegrees > 360)
            AppGlobals.rotationDegrees = AppGlobals.rotationDegrees - 360;
        if (AppGlobals.rotationDegrees < -360)
            AppGlobals.rotationDegrees = AppGlobals.rotationDegrees + 360;
        mainView.canvasImage.setRotation(AppGlobals.rotationDegrees);
        mainView.canvasShadow.setRotation(AppGlobals.rotationDegrees);

        Point display = mainView.getDisplaySize();

        if (mainView.refsCanvas != null) {
            mainView.refsCanvas.updateAllRefs(display.x, display.y, (float) (((double) rotationDelta) * Math.PI / 180.0));
        }

        mainView.canvasImageContainer.addView(mainView.canvasImage);
        ((LinearLayout)mainView.fullLayout.findViewById(R.id.canvasShadowContainer)).addView(mainView.canvasShadow);
        mainView.canvasImage.setScaleType(ImageView.ScaleType.MATRIX);

        if (mainView.currentlyOpenPopUpId != 0)
            mainView.closePopUp(true, false);

        // An open preset icon picker is shown again so it is laid out for the new size.
        if (mainView.fullLayout.findViewById(R.id.newPresetIconLayout).getVisibility() == View.VISIBLE) {
            mainView.showPresetIconPicker();
        }

        // With the UI hidden, the hidden-toolbar layout is applied again unless defaultEnabled is
        // set.
        if (!mainView.isUIVisible && !AppGlobals.defaultEnabled)
            mainView.afterHideToolBar();
        mainView.setToolSizeTextSize();
        mainView.setTopBarPosition(true);
        mainView.resetCanvasSizeAndPos(null);
        mainView.reassignBitmap();
        if (smallScreen && mainView.toolPod != null)
            mainView.toolPod.refreshLayout();

        mainView.canvasImage.invalidate();
    }

    /**
     * Applies the USER_LOCALE preference to c's resources and to the JVM default. An empty value
     * or "default" keeps the system language, and a locale already in force is left alone.
     * Example: "de" on an English default sets both to German.
     */
    public void applyUserLocale(Context c) {
        if (AppGlobals.prefs == null) {
            AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        if (AppGlobals.prefs != null) {
            String locale = AppGlobals.prefs.getString("USER_LOCALE", "");
            if (locale.compareToIgnoreCase("default") != 0 && locale.compareToIgnoreCase("") != 0) {
                Locale testLocale = new Locale(locale);
                AppGlobals.logMessage("setting language");
                Locale current = Locale.getDefault();
                if (current == null || !current.equals(testLocale)) {
                    Locale.setDefault(testLocale);
                    Configuration config = new Configuration();
                    config.locale = testLocale;
                    c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
                    AppGlobals.logMessage("Language set");
                } else {
                    AppGlobals.logMessage("Already correct language set");
                }
            }
        }
    }

    /**
     * Swatches are kept as numbered keys plus a count, and each add appends without a duplicate
     * check. Example: with size 2 the colour goes to GLOBAL_SWATCHES_2 and the size becomes 3.
     */
    public void addGlobalSwatch(int colorToAdd) {
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        int size = AppGlobals.prefs.getInt("GLOBAL_SWATCHES_SIZE", 0);
        editor.putInt("GLOBAL_SWATCHES_" + size, colorToAdd);
        editor.putInt("GLOBAL_SWATCHES_SIZE", size + 1);
        editor.commit();
    }

    /**
     * Reads keys 0 to size - 1 in the order they were added; a missing key reads as 0.
     */
    public ArrayList getGlobalSwatches() {
        int size = AppGlobals.prefs.getInt("GLOBAL_SWATCHES_SIZE", 0);
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            colors.add(AppGlobals.prefs.getInt("GLOBAL_SWATCHES_" + i, 0));
        }
        return colors;
    }

    public boolean isAppAllowed() {
        return true;
    }

    @Override
    public void onSuccess() {
        AppGlobals.logMessage("PEN.UP Connected!");
        new PenUpConnectTask(this).execute(new Artwork[0]);
    }

    @Override
    public void onError(ApiError error) {
        AppGlobals.logDebug("PEN.UP Connection Failed!");

        if(error.getCode() == 3002) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.setMessage(error.getMessage());

        dialog.show();
    }

    /**
     * Builds one log entry from whichever of the error and the artwork are present; with both null
     * it logs an empty message.
     */
    public void logPenUpResponse(ApiError r, Artwork response) {
        AppGlobals.logDebug("################################");

        String message = "";

        if(r != null) {
            message += "\nResponse: " + r.getMessage();
            message += "\nResponse: " + r.getCode();
            message += "\nSuccess : " + (r.isSuccess() ? "yes" : "no");
        }

        if(response != null) {
            message += "\nResource: " + response.getArtworkId();
        }

        AppGlobals.logDebug(message);
    }

    @Override
    public void onResult(ApiError r, Artwork upload) {
        logPenUpResponse(r, upload);
    }

    // The engine's calls back into the painting screen (BaseActivity declares them) go to the view.

    @Override
    public void changeColourUI(int[] colour, boolean fromAlpha) {
        if (mainView != null) mainView.changeColourUI(colour, fromAlpha);
    }

    @Override
    public void showColourSampler(long rgb24, long hdrIndexLow, long hdrIndexHigh, long hdrFractionLow, long hdrFractionHigh) {
        if (mainView != null) mainView.showColourSampler(rgb24, hdrIndexLow, hdrIndexHigh, hdrFractionLow, hdrFractionHigh);
    }

    @Override
    public void hideColourPreview() {
        if (mainView != null) mainView.hideColourPreview();
    }

    @Override
    public void showGeneralWarning() {
        if (mainView != null) mainView.showGeneralWarning();
    }

    @Override
    public void showMemoryWarning() {
        if (mainView != null) mainView.showMemoryWarning();
    }

    @Override
    public void showBusy(long opAndLines) {
        if (mainView != null) mainView.showBusy(opAndLines);
    }

    @Override
    public void showProgress(long percent, long estTimeLeft, String phaseName) {
        if (mainView != null) mainView.showProgress(percent, estTimeLeft, phaseName);
    }

    @Override
    public void onSamplingToolChanged() {
        if (mainView != null) mainView.onSamplingToolChanged();
    }

    @Override
    public void redrawLayers() {
        if (mainView != null) mainView.redrawLayers();
    }

    @Override
    public void updateSelectedLayer(long index) {
        if (mainView != null) mainView.updateSelectedLayer(index);
    }

    @Override
    public Bitmap getBitmapForByteArray(byte[] bytes, boolean flippedColours) {
        // Gives the engine null when no view exists.
        return mainView != null ? mainView.getBitmapForByteArray(bytes, flippedColours) : null;
    }

    @Override
    public void doInvalidate() {
        if (mainView != null) mainView.doInvalidate();
    }

    @Override
    public void doInvalidateRect(int left, int top, int right, int bottom) {
        if (mainView != null) mainView.doInvalidateRect(left, top, right, bottom);
    }

    @Override
    public void updateLayerPreview(long index) {
        if (mainView != null) mainView.updateLayerPreview(index);
    }

    @Override
    public void updateLayerOpacity(long index) {
        if (mainView != null) mainView.updateLayerOpacity(index);
    }

    @Override
    public void updateLayerVisibility(long index) {
        if (mainView != null) mainView.updateLayerVisibility(index);
    }

    @Override
    public Bitmap getBitmapForSize(long layerCount, long layerSize, long height, boolean bIs16bit, boolean bIsFullColor) {
        return mainView != null ? mainView.getBitmapForSize(layerCount, layerSize, height, bIs16bit, bIsFullColor) : null;
    }

    @Override
    public void doReassignBitmap() {
        if (mainView != null) mainView.doReassignBitmap();
    }

    @Override
    public void setCurrentSaveFile(String file) {
        if (mainView != null) mainView.setCurrentSaveFile(file);
    }

    @Override
    public String getCurrentSaveFile() {
        // Returns an empty name when no view exists.
        return mainView != null ? mainView.getCurrentSaveFile() : "";
    }

    @Override
    public void showWarningIcon(long missingMaterials) {
        if (mainView != null) mainView.showWarningIcon(missingMaterials);
    }

    // The gallery's hooks: the painting screen has no gallery list.

    @Override
    public void notifyDataSetChangedFromBasic() {}

    @Override
    public void notifyGettingBigPreviewTasksFinished() {}

    @Override
    public void updateBigPreview(int position) {}

    @Override
    void afterRenameFile(int position, File newFile) {}

    @Override
    void updateGalleryAdapter() {}

    @Override
    void updateGalleryAdapter(String result) {}

    @Override
    void updateGalleryAdapter(int position, boolean includePreview) {}

    @Override
    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    void showToast(int resourceId) {
        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
    }

    /**
     * Loads a picked or photographed image (from its path, or the bitmap decoded from the picker's
     * stream), turns it by rotation and cuts it to cropRect when given, then hands it on by request
     * code: 10/11 as a new painting, 1/3 as a reference, 2/4 as the tracing image, 6/8/9 into a new
     * layer.
     */
    static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final MainActivity activity;
        /**
         * The caller sets these fields before execute: filePath or bitmap carries the image, and
         * rotation and cropRect are optional.
         */
        int requestCode = -1;
        int resultCode;
        String filePath = "";
        Bitmap bitmap;
        int rotation = 0;
        Rect cropRect;

        ImageLoadTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A non-empty path is decoded here as ARGB_8888 and replaces any bitmap passed in.
            Bitmap bmp = bitmap;
            if (filePath != null && filePath.compareTo("") != 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bmp = BitmapFactory.decodeFile(filePath, options);
            }
            if (bmp == null)
                return null;
            // cropRect is applied to the decoded image before it is turned, in that image's
            // pixels. A rectangle not fully inside it, or with no area, is ignored.
            if (cropRect != null && cropRect.left >= 0 && cropRect.top >= 0
                    && cropRect.right <= bmp.getWidth() && cropRect.bottom <= bmp.getHeight()
                    && cropRect.width() > 0 && cropRect.height() > 0) {
                bmp = Bitmap.createBitmap(bmp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
            }
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                // Example: a 4000 x 3000 photo turned by -90 degrees comes out 3000 x 4000.
                matrix.postRotate(rotation);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            // The engine takes paintings of at most MAX_DIMENSION on each side.
            int longest = Math.max(bmp.getWidth(), bmp.getHeight());
            if (longest > PreviewFile.MAX_DIMENSION) {
                // Both sides shrink by the same factor and stay at least 1 pixel; a longest side
                // of twice MAX_DIMENSION gives a scale of 0.5.
                float scale = (float) PreviewFile.MAX_DIMENSION / longest;
                bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
                        Math.max(1, (int) (bmp.getHeight() * scale)), true);
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Uses the static view, so a result that arrives after the view is gone is dropped.
            // showBusy(2) ends the indicator started in handleImagePicked.
            if (mainView == null)
                return;
            mainView.showBusy(2);
            if (result == null) {
                showMessage(R.string.could_not_load);
                return;
            }
            switch (requestCode) {
                case 10: case 11:
                    // A successful load is given a new unique painting name before the view is
                    // told the painting has loaded.
                    if (mainView.mActivityCallback.loadBitmapAsPainting(result)) {
                        mainView.forceNewUniquePaintingName();
                        mainView.mActivityCallback.onPaintingLoaded(2, true);
                    } else {
                        showMessage(R.string.could_not_load);
                    }
                    break;
                case 1: case 3:
                    mainView.onRefPhotoLoaded(result);
                    break;
                case 2: case 4:
                    mainView.onTracePhotoLoaded(result);
                    break;
                case 6: case 8: case 9:
                    // The layers are redrawn only when the paste succeeds.
                    if (mainView.mActivityCallback.pasteBitmap(result))
                        mainView.redrawLayers();
                    break;
            }
        }
    }

    /**
     * After sign-in, renders the painting as it is now into the share folder and posts that image
     * to the art-sharing service.
     */
    static class PenUpConnectTask extends AsyncTask<Artwork, Void, String> {
        private final MainActivity activity;

        PenUpConnectTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Artwork... params) {
            // A missing or empty canvas size ends with null, which onPostExecute turns into the
            // upload-failed message.
            long[] size = activity.GetCurrentCanvasSize();
            if (size == null || size.length < 2 || size[0] <= 0 || size[1] <= 0)
                return null;
            // An ARGB_8888 bitmap of canvas size is filled by GetCompositeBitmap. It is saved as
            // PNG in the share folder under the name from stripPtgExtension plus .png; the quality
            // 100 has no effect for PNG.
            Bitmap bmp = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
            if (!activity.GetCompositeBitmap(bmp))
                return null;
            File out = new File(getSharePath() + AppGlobals.stripPtgExtension(AppGlobals.getCurrentFileName()) + ".png");
            try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (IOException e) {
                return null;
            }
            return out.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String path) {
            // The file reaches uploadToPenUp as a file URI string.
            if (path == null)
                showMessage(R.string.penup_upload_failed);
            else
                activity.uploadToPenUp(Uri.fromFile(new File(path)).toString());
        }
    }

    /**
     * Passes every post result to the activity's logging, then shows the failure toast for
     * unsuccessful results.
     */
    static class PenUpUploadCallback implements ParserCallback<Artwork> {
        private final MainActivity activity;

        PenUpUploadCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(ApiError error, Artwork artwork) {
            activity.onResult(error, artwork);
            // 8000: the user cancelled the post dialog, which is no failure.
            if (error != null && !error.isSuccess() && error.getCode() != 8000)
                showMessage(R.string.penup_upload_failed);
        }
    }

    /** Lets every character through; painting names are checked where they are entered. */
    static class PassThroughFilter implements InputFilter {
        /**
         * Returning null tells the text field to keep the typed characters as they are.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    }

    /**
     * Runs on the UI thread through mainView.post. The toast uses the view's context, so mainView
     * must still be set when it runs.
     */
    static class ShowMessageRunnable implements Runnable {
        private final int stringResId;

        ShowMessageRunnable(int stringResId) {
            this.stringResId = stringResId;
        }

        @Override
        public void run() {
            Toast.makeText(mainView.mContext, stringResId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a dialog whose only button, OK, just closes it.
     */
    static class PostMessageRunnable implements Runnable {
        private final String body;

        PostMessageRunnable(String body) {
            this.body = body;
        }

        @Override
        public void run() {
            new AlertDialog.Builder(mainView.mContext).setMessage(body).setPositiveButton(R.string.ok, null).show();
        }
    }

    /** Refused or failed checks show the unlicensed dialog; a RETRY answer offers to check again. */
    static class LicenseCallback implements LicenseCheckerCallback {
        private final MainActivity activity;

        LicenseCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void allow(int reason) {
            AppGlobals.logMessage("licence allowed");
        }

        @Override
        public void dontAllow(final int reason) {
            if (activity.isFinishing()) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showUnlicensedDialog(reason == Policy.RETRY);
                }
            });
        }

        @Override
        public void applicationError(int errorCode) {
            dontAllow(Policy.NOT_LICENSED);
        }
    }

    /**
     * Retry starts a new check, whose answer may show the dialog again; otherwise the store page
     * opens and the screen finishes.
     */
    static class UnlicensedPositiveListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;
        private final boolean retry;

        UnlicensedPositiveListener(MainActivity activity, boolean retry) {
            this.activity = activity;
            this.retry = retry;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (retry) activity.checkLicense();
            else activity.openMarketPage();
        }
    }

    static class QuitAppListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        QuitAppListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /** Another start of the app (a shared image or painting) asks this one to close and restart. */
    static class FinishAppReceiver extends BroadcastReceiver {
        private final MainActivity activity;

        FinishAppReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.restartHostApp();
        }
    }

    /** Drains the painting screen's queued touch input into the engine, every 10 ms while it runs. */
    static class HeartbeatTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, not the UI thread. It reads the static view on
         * each tick, so it does nothing once the view is null.
         */
        HeartbeatTask(MainActivity activity) {
        }

        @Override
        public void run() {
            if (mainView != null)
                mainView.onHeartBeat();
        }
    }

    static class ExitConfirmListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        ExitConfirmListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    static class ExitCancelListener implements DialogInterface.OnClickListener {
        ExitCancelListener(MainActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** Opens this app's page in the system settings, where the camera permission can be granted. */
    static class GoToSettingsListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        GoToSettingsListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }
}
