/*
 * Shows the paintings gallery as folder groups in a GalleryGridView and lets the user open,
 * rename, move, share, export, delete and create paintings and folders. AppGlobals.paintings is
 * the shared list that every part reads. RefreshGalleryTask rebuilds a copy of it from the files
 * on disk off the UI thread, then swaps it in, sorts it by the stored SORT_GALLERY_BY mode and
 * refreshes the grid. Group and painting actions run through dialogs, and file moves run in
 * AsyncTasks that show the busy icon while they work. A group shared or exported as PNG or JPG
 * first needs each painting's big preview, so missing previews are fetched behind a wait dialog,
 * and the request waits in fields until notifyGettingBigPreviewTasksFinished hands it to
 * ShareGroupTask or ExportGroupTask. Successful results from the new painting, import, camera and
 * full screen screens are passed back with setResult, and the gallery then finishes.
 */
package com.elbevia.artrage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Extends BaseActivity and leaves most of its drawing and file callbacks empty; the gallery's work
 * sits in the grid callback wired in onCreate, the menu and button handlers, and the nested tasks.
 * Much of its state is static, in this class and in PaintingAdapterBase and MainActivity, so it
 * outlives a single instance of the activity.
 */
public class GalleryActivity extends BaseActivity {

    /**
     * This is 140 scaled by MainActivity.uiScale, computed once when the class loads. Density 1.5
     * gives 210.
     */
    public static int PREVIEW_SIZE = (int) (140 * MainActivity.uiScale);
    /**
     * Set by showPainting just before FullScreenViewActivity starts; while it is true, further
     * taps on paintings start nothing. Being static, it is shared with any other code that reads
     * or clears it.
     */
    public static boolean openingPaintingPreview = false;
    /**
     * Static so that invalidate() can reach the grid without an instance. onCreate assigns it, and
     * refreshGalleryGridList and updateGalleryAdapter(String) look it up again by id if it is
     * null.
     */
    static GalleryGridView galleryGridView;
    /**
     * This flag and the four fields after it hold one pending share or export request, set by
     * getBigPreviews when previews must be fetched first. All five are cleared together, by
     * notifyGettingBigPreviewTasksFinished and by the wait dialog's Cancel button.
     */
    boolean waitingForPreviews = false;
    ArrayList<PreviewFile> paintingsToShare = null;
    String subFolderToShare = null;
    ShareFormat formatToShare = null;
    ShareAction actionToShare = null;
    /**
     * The dialog opened by showWaitDialog; cancelWaitDialog cancels it and sets this back to null,
     * so a second call does nothing to the dialog.
     */
    AlertDialog waitDialog = null;
    /**
     * True when the painting open in MainActivity was not found in the list at creation;
     * setCurrentPos scrolls only while this is set.
     */
    boolean resetCurrentPaintingId = false;
    /**
     * Guards the new-painting menu item so quick repeated taps start NewPaintingActivity only
     * once; onResume clears it.
     */
    boolean isLoadingNewPaintingActivity = false;
    boolean loadingEnabled = true;

    /**
     * Lets other classes redraw the gallery grid and drop selection mode; does nothing when no
     * gallery grid has been created yet.
     */
    public static void invalidate() {
        if (galleryGridView != null) {
            galleryGridView.refresh();
            galleryGridView.selectionMode = false;
        }
    }

    /**
     * Returns true only if every char passes Character.isDigit: "123" gives true and "12a" gives
     * false. An empty string has no char to reject, so it gives true; a null argument fails at
     * toCharArray.
     */
    public static boolean isNumeric(String number) {
        char[] chars = number.toCharArray();

        for (char c : chars) {
            if (!Character.isDigit(c))
                return false;
        }

        return true;
    }

    /**
     * The drawing, layer and file callbacks from here down to showMemoryWarning have nothing to do
     * in the gallery. The ones that must return something give an empty string, false, zero, or a
     * new 100 by 100 ARGB_8888 bitmap that ignores its arguments.
     */
    @Override
    public void changeColourUI(int[] hsvColour, boolean fromColorPalette) {
    }

    @Override
    public void updateSelectedLayer(long layerId) {
    }

    @Override
    public void updateLayerPreview(long layerId) {
    }

    @Override
    public void updateLayerOpacity(long layerId) {
    }

    @Override
    public void updateLayerVisibility(long layerId) {
    }

    @Override
    public String getCurrentSaveFile() {
        return "";
    }

    @Override
    public void setCurrentSaveFile(String currentSaveFile) {
    }

    @Override
    public void onSamplingToolChanged() {
    }

    @Override
    public void redrawLayers() {
    }

    @Override
    public void doInvalidate() {
    }

    @Override
    public void doInvalidateRect(int left, int top, int right, int bottom) {
    }

    @Override
    public void hideColourPreview() {
    }

    @Override
    public void doReassignBitmap() {
    }

    @Override
    public void notifyDataSetChangedFromBasic() {
    }

    @Override
    public Bitmap getBitmapForByteArray(byte[] imageData, boolean flip) {
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getBitmapForSize(long width, long height, long color_format, boolean b, boolean c) {
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    @Override
    public String getComponentsFromPath(String path) {
        return "";
    }

    @Override
    public boolean doesFileExist(String filename) {
        return false;
    }

    @Override
    public boolean doesFolderExist(String foldername) {
        return false;
    }

    @Override
    public void createFile(String filename) {
    }

    @Override
    public void createFolder(String foldername) {
    }

    @Override
    public boolean moveFile(String inFile, String outFile) {
        return false;
    }

    @Override
    public long getFileSize(String f) {
        return 0;
    }

    @Override
    public String getDirectoryContents(String path, boolean findFolders) {
        return "";
    }

    @Override
    public void showWarningIcon(long size) {
    }

    @Override
    public void showColourSampler(long x, long y, long width, long height, long orientation) {
    }

    @Override
    public void showGeneralWarning() {

    }

    @Override
    public void showMemoryWarning() {
    }

    /**
     * Logs the three values and passes them unchanged to updateProgress.
     */
    @Override
    public void showProgress(long progress, long maxprogress, String label) {
        AppGlobals.logDebug("showProgress: " + progress + ", " + maxprogress + "%, " + label);
        updateProgress(progress, maxprogress, label);
    }

    /**
     * A visibility code of 0 shows the busy icon and any other value hides it; the move tasks pass
     * 0 in onPreExecute and 2 when they finish. Layouts without a busy_icon view are left alone.
     */
    @Override
    public void showBusy(long visibility) {

        if (findViewById(R.id.busy_icon) != null) {
            findViewById(R.id.busy_icon).setVisibility(visibility == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only request code 103, the camera permission asked for in showImportChoice, is handled. When
     * the first result is a grant the photo capture starts at once; a denial or an empty result
     * array does nothing, and other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onTakeNewPhoto();
                }
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle(R.string.gallery);

        // Overrides the value set when the class loaded on large scales: uiScale 3 would give 420
        // from the formula, but the gallery uses 280. The field is static, so the new value stays
        // for later instances too.
        if (MainActivity.uiScale > 2) {
            PREVIEW_SIZE = 280;
        }

        // Adds right padding to the home icon view when it can be found; taps on the up arrow
        // arrive in onOptionsItemSelected as android.R.id.home.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);

            View view = findViewById(android.R.id.home);

            if (view != null)
                view.setPadding(0, 0, (int) (getResources().getDimension(R.dimen.seekbar_padding)), 0);
        }

        // Without a live MainActivity the gallery closes at once, before any layout is set.
        if (MainActivity.instance == null) {
            finish();
            return;
        }

        // Sorts the shared list with the stored mode, 2 (by date) when none is stored, before the
        // layout exists; refresh is false, so no grid is redrawn here.
        sortBy(AppGlobals.prefs.getInt("SORT_GALLERY_BY", 2), false);

        this.setContentView(R.layout.gallery_layout);

        // The grid is stored in the static field so that invalidate(), the tasks and the dialogs
        // below can reach it; the enclosing scroll view is moved back to the top.
        galleryGridView = (GalleryGridView) findViewById(R.id.gallery_grid_view_subfolders);
        ((ScrollView) findViewById(R.id.gallery_grid_view_scrollview)).smoothScrollTo(0, 0);

        if (galleryGridView == null) {
            finish();
        }

        galleryGridView.selectionMode = false;

        // The grid reports lookups, refresh requests, taps, long taps and group header taps
        // through this callback, and each one is handed to a method of this activity.
        galleryGridView.setActivityCallback(new PaintingActionListener() {

            @Override
            public PreviewFile findPainting(String filePath) {
                // Lookups by path are answered by loadPaintingPreview for that path.
                return loadPaintingPreview(filePath);
            }

            @Override
            public void onRefresh() {
                // A refresh request from the grid only re-sorts AppGlobals.paintings with the
                // stored mode; refresh is false, so the grid is not asked to refresh again from
                // here.
                sortBy(AppGlobals.prefs.getInt("SORT_GALLERY_BY",
                        2), false);
            }

            @Override
            public void onPaintingClicked(int position) {
                showPainting(position);
            }

            @Override
            public void onPaintingLongClicked(final int position) {
                AppGlobals.logDebug("long clicked. pos: " + position);
                // The option list is the long menu array followed by the short menu array. The
                // index of the tapped row goes straight to doPaintingAction, so the joined order
                // of those arrays must match its switch: 0 open, 1 rename, 2 share, 3 to 5 rotate,
                // 6 duplicate, 7 delete, 8 move.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        GalleryActivity.this);
                builder.setTitle(R.string.options);

                builder.setItems(
                        AppGlobals.concatArrays(getResources().getStringArray(
                                R.array.single_painting_options_long_menu),
                                getResources().getStringArray(
                                        R.array.single_painting_options_short_menu)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                AppGlobals.logDebug("long clicked onClick");
                                doPaintingAction(item, position);
                            }
                        });

                builder.setNegativeButton(R.string.cancel, null);
                // Dialogs in this class are shown only while the activity is not finishing, so no
                // window is attached to an activity that is going away.
                if (!isFinishing()) builder.show();
            }

            @Override
            public void onGroupHeaderClicked(final String groupName) {

                // Header taps do nothing unless the name is one of the painting folders. The empty
                // name stands for the top paintings folder and is shown under a resource string
                // instead of an empty title.
                if (AppGlobals.listPaintingFolders().contains(groupName)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                    builder.setTitle(groupName + ": " + getResources().getString(R.string.options));

                    if (groupName.compareToIgnoreCase("") == 0) {
                        builder.setTitle(getResources().getString(R.string.artrage_paintings_folder_name) + ": "
                                + getResources().getString(R.string.options));
                    }

                    // headerOptions supplies both the rows of the list and the titles of the
                    // second dialog; the index of the tapped row selects the switch case below.
                    final String[] headerOptions = GalleryActivity.this.getResources().getStringArray(R.array.gallery_group_header_options);

                    final ListView listView = new ListView(GalleryActivity.this);
                    // These are indices into headerOptions, handed to TraceDialogAdapter as its
                    // fourth argument. The header order follows the switch below: 0 rename, 1
                    // move, 2 share, 3 export, 4 delete. The root folder adds 0, and an empty or
                    // unlistable folder adds 1 to 3. A gallery with a single folder adds 1 because
                    // there is nowhere to move to, so 1 can appear twice.
                    List<Integer> imageResourcesIds = new ArrayList<>();

                    if (groupName.compareToIgnoreCase("") == 0) {
                        imageResourcesIds.add(0);
                    }

                    // Lists the folder on disk; null means it could not be listed, so null and an
                    // empty array both count as an empty folder.
                    String[] fileList = (new File(AppGlobals.paintingsDir + File.separator + groupName)).list();

                    if (fileList == null || fileList.length == 0) {
                        imageResourcesIds.add(1);
                        imageResourcesIds.add(2);
                        imageResourcesIds.add(3);
                    }

                    if (AppGlobals.listPaintingFolders().size() <= 1) {
                        imageResourcesIds.add(1);
                    }

                    listView.setPadding((int) (1.5 * getResources().getDimension(R.dimen.normal_padding)), 0
                            , (int) (1.5 * getResources().getDimension(R.dimen.normal_padding)), 0);
                    listView.setAdapter(new TraceDialogAdapter(GalleryActivity.this,
                            android.R.layout.simple_list_item_1, headerOptions, imageResourcesIds, null, null));
                    builder.setView(listView);

                    // The dialog is created before the click listener is set so that the listener
                    // can dismiss it. Each row closes this options dialog first and opens a second
                    // dialog from a new builder.
                    final AlertDialog optionsDialog = builder.create();

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int idx, long id) {
                            optionsDialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                            // The second dialog's title joins the folder name and the chosen
                            // option; the top folder again uses the resource name.
                            String title = groupName + ": " + headerOptions[idx];

                            if (groupName.compareToIgnoreCase("") == 0) {
                                title = getResources().getString(R.string.artrage_paintings_folder_name) + ": " + headerOptions[idx];
                            }

                            builder.setTitle(title);

                            AppGlobals.logDebug(title);

                            switch (idx) {
                                case 0:
                                    // Rename reuses the calibration rename layout; its EditText
                                    // gets the title length limit and MainActivity's file name
                                    // filter.
                                    LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(GalleryActivity.this)
                                            .inflate(R.layout.rename_calibration_message, new LinearLayout(GalleryActivity.this), false);

                                    if (textEntryView == null) return;

                                    builder.setView(textEntryView);

                                    final EditText input = (EditText) textEntryView.findViewById(R.id.change_calibration_title);
                                    final TextView folderTextView = (TextView) textEntryView.findViewById(R.id.folder_text_view);

                                    if (input == null) return;

                                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title)), MainActivity.fileNameFilter});

                                    input.selectAll();

                                    // For a nested group such as "a/b" the last separator is at
                                    // index 1, so "a/" is shown as a fixed prefix and only "b" is
                                    // editable. A name with no separator, or whose last separator
                                    // is at index 0, goes whole into the field.
                                    int parentSlashIndex = groupName.lastIndexOf(File.separator);

                                    if (parentSlashIndex > 0) {
                                        String parentPath = groupName.substring(0, parentSlashIndex + 1);
                                        String rem = groupName.substring(parentSlashIndex + 1, groupName.length());

                                        if (folderTextView != null) {
                                            folderTextView.setVisibility(View.VISIBLE);
                                            folderTextView.setText(parentPath);
                                        }

                                        input.setText(rem);
                                    } else {
                                        input.setText(groupName);
                                    }

                                    // Moves the cursor to the end of the text, replacing the
                                    // select-all from above.
                                    input.setSelection(input.getText().length());

                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            AppGlobals.logDebug("rename group - OK");

                                            // On OK the folder is resolved under paintingsDir;
                                            // nothing happens unless it is an existing directory
                                            // and no file or folder with the new name sits beside
                                            // it.
                                            File f1 = new File(AppGlobals.paintingsDir + groupName);

                                            if (f1.exists() && f1.isDirectory()) {
                                                File f2 = new File(f1.getParent() + File.separator + input.getText().toString());

                                                if (!f2.exists()) {
                                                    // Only after the painting folder itself is renamed
                                                    // are the two preview trees renamed to match, and
                                                    // media scans are requested for the old and new path
                                                    // of each one.
                                                    if (f1.renameTo(f2)) {
                                                        AppGlobals.scanMediaFile(f1.getAbsolutePath(), GalleryActivity.this);
                                                        AppGlobals.scanMediaFile(f2.getAbsolutePath(), GalleryActivity.this);

                                                        File previewFolder = new File(MainActivity.getPreviewsFolder(true) + groupName);

                                                        if (previewFolder.exists() && previewFolder.isDirectory()) {
                                                            File newPreviewFolder = new File(previewFolder.getParent() + File.separator + input.getText().toString());
                                                            previewFolder.renameTo(newPreviewFolder);

                                                            AppGlobals.scanMediaFile(previewFolder.getAbsolutePath(), GalleryActivity.this);
                                                            AppGlobals.scanMediaFile(newPreviewFolder.getAbsolutePath(), GalleryActivity.this);
                                                        }


                                                        previewFolder = new File(MainActivity.getPreviewsFolder(false) + groupName);

                                                        if (previewFolder.exists() && previewFolder.isDirectory()) {
                                                            File newPreviewFolder = new File(previewFolder.getParent() + File.separator + input.getText().toString());
                                                            previewFolder.renameTo(newPreviewFolder);

                                                            AppGlobals.scanMediaFile(previewFolder.getAbsolutePath(), GalleryActivity.this);
                                                            AppGlobals.scanMediaFile(newPreviewFolder.getAbsolutePath(), GalleryActivity.this);
                                                        }

                                                        // PreviewFile objects still hold Files under the old
                                                        // path. Every painting whose folder is the old
                                                        // folder or lies under it is repointed: renaming /x/Old
                                                        // to /x/New turns /x/Old/a/p.ptg into
                                                        // /x/New/a/p.ptg.
                                                        for (PreviewFile p : AppGlobals.paintings) {
                                                            File f3 = new File(p.getFile().getParent());
                                                            String oldPath = f3.getAbsolutePath();

                                                            if (oldPath.equals(f1.getAbsolutePath()) || oldPath.startsWith(f1.getAbsolutePath() + File.separator)) {
                                                                String newPath = f2.getAbsolutePath() + oldPath.substring(
                                                                        f1.getAbsolutePath().length()) + File.separator + p.getFile().getName();
                                                                p.setFile(new File(newPath));
                                                            }
                                                        }

                                                        // replaceFirst removes the first match of
                                                        // paintingsDir from the new absolute path, leaving
                                                        // the folder path the grid uses as a group name;
                                                        // renameGroup then puts it in place of the old name.
                                                        String rem = f2.getAbsolutePath().replaceFirst(
                                                                AppGlobals.paintingsDir, "");
                                                        galleryGridView.renameGroup(groupName, rem);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    builder.setNegativeButton(R.string.cancel, null);

                                    final AlertDialog dialog = builder.create();

                                    // The dialog is shown before its positive button is touched,
                                    // because getButton returns null until the dialog has been
                                    // shown.
                                    if (!isFinishing()) dialog.show();

                                    // Every edit checks the target again: OK is enabled only while
                                    // nothing with the typed name exists beside the group.
                                    input.addTextChangedListener(
                                            new TextWatcher() {

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before
                                                        , int count) {
                                                }

                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count
                                                        , int after) {

                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {


                                                    File f1 = new File(AppGlobals.paintingsDir + groupName);

                                                    if (f1.exists() && f1.isDirectory()) {
                                                        File f2 = new File(f1.getParent() + File.separator + input.getText().toString());
                                                        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!f2.exists());
                                                        }
                                                    }
                                                }

                                            }
                                    );

                                    // OK starts disabled, so the unchanged name, which always
                                    // exists, cannot be confirmed.
                                    if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                    }

                                    // Asks for the soft keyboard for the name field.
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

                                    break;

                                case 1:

                                    // Move offers the other painting folders as targets. With one
                                    // folder or fewer no dialog is shown, so the option does
                                    // nothing.
                                    final List<String> fileFolders = AppGlobals.listPaintingFolders();

                                    final List<String> movePaintingFileFolders = new ArrayList<>();

                                    if (fileFolders != null && fileFolders.size() > 1) {

                                        for (String f : fileFolders) {

                                            // The comparison ignores case, so a folder that
                                            // differs from the group only by case is left out as
                                            // well.
                                            if (f.compareToIgnoreCase(groupName) != 0) {
                                                movePaintingFileFolders.add(f);
                                            }
                                        }

                                        Collections.sort(movePaintingFileFolders, new AppGlobals.StringComparator());

                                        String[] options = new String[movePaintingFileFolders.size()];

                                        for (int i = 0; i < movePaintingFileFolders.size(); ++i) {
                                            String group = movePaintingFileFolders.get(i);

                                            // The top folder's empty name is shown as the resource
                                            // name. options and movePaintingFileFolders share
                                            // indexes, so whichButton picks the real folder name,
                                            // not the label.
                                            if (group.compareToIgnoreCase("") == 0) {
                                                group = getResources().getString(R.string.artrage_paintings_folder_name);
                                            }

                                            options[i] = group;
                                        }

                                        builder.setItems(options, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // Both folders must exist before MoveGroupTask
                                                // starts. Its four params are, in order, old
                                                // absolute path, new absolute path, old group name
                                                // and new group name.
                                                File f1 = new File(AppGlobals.paintingsDir + File.separator + groupName);

                                                if (f1.exists() && f1.isDirectory()) {

                                                    File f2 = new File(AppGlobals.paintingsDir + File.separator + movePaintingFileFolders.get(whichButton));

                                                    if (f2.exists()) {
                                                        MoveGroupTask task = new MoveGroupTask();
                                                        task.execute(f1.getAbsolutePath(), f2.getAbsolutePath(), groupName, movePaintingFileFolders.get(whichButton));
                                                    }
                                                }

                                                AppGlobals.logDebug("move group - OK " + fileFolders.get(whichButton));
                                            }
                                        });

                                        AlertDialog modeDialog = builder.create();
                                        if (!isFinishing()) modeDialog.show();
                                    }

                                    break;

                                case 2:
                                case 3:

                                    // Share and export put the grid into selection mode while the
                                    // dialog is up; the dismiss listener below turns it off again.
                                    if (galleryGridView != null)
                                        galleryGridView.selectionMode = true;

                                    // Collects the display image path of each painting whose
                                    // subfolder equals the group name exactly, case included, for
                                    // the thumbnail grid in the dialog.
                                    final List<String> groupDates = new ArrayList<String>();

                                    for (PreviewFile p : AppGlobals.paintings) {
                                        if (p.getSubfolder().compareTo(
                                                groupName) == 0) {
                                            groupDates.add(p.getDisplayPath());
                                        }
                                    }

                                    final LinearLayout sharePreviewLayout = (LinearLayout) LayoutInflater
                                            .from(GalleryActivity.this).inflate(
                                                    R.layout.export_gallery_group_message
                                                    , new LinearLayout(GalleryActivity.this), false);

                                    if (sharePreviewLayout == null) return;

                                    ThumbnailAdapter previewAdapter = new ThumbnailAdapter(
                                            GalleryActivity.this, R.layout.export_gallery_group_message,
                                            groupDates);

                                    ((GridView) sharePreviewLayout
                                            .findViewById(R.id.group_export_preview_grid))
                                            .setAdapter(previewAdapter);

                                    builder.setView(sharePreviewLayout);

                                    // The JPG and PNG buttons pass export for option 3 and share
                                    // for option 2. The PTG button is added only for sharing, so
                                    // painting files are never exported from this dialog.
                                    builder.setPositiveButton("JPG", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            shareGroup(groupName, ShareFormat.jpg, idx == 3 ? ShareAction.export : ShareAction.share);
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.setNeutralButton("PNG", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            shareGroup(groupName, ShareFormat.png, idx == 3 ? ShareAction.export : ShareAction.share);
                                            dialog.dismiss();
                                        }
                                    });

                                    if (idx == 2) {
                                        builder.setNegativeButton("PTG", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                shareGroup(groupName, ShareFormat.ptg, ShareAction.share);
                                                dialog.dismiss();
                                            }
                                        });
                                    }

                                    final AlertDialog sharePreviewDialog = builder.create();

                                    sharePreviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (galleryGridView != null)
                                                galleryGridView.selectionMode = false;

                                        }
                                    });

                                    sharePreviewDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                        @Override
                                        public void onShow(DialogInterface dialog) {

                                        }
                                    });

                                    if (!isFinishing()) sharePreviewDialog.show();
                                    break;

                                case 4:
                                    // Delete is offered only when at least two folders exist;
                                    // otherwise the option does nothing.
                                    List<String> fileFolders1 = AppGlobals.listPaintingFolders();

                                    if (fileFolders1 != null && fileFolders1.size() > 1) {
                                        builder.setMessage(R.string.delete_gallery_group_warning);

                                        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                AppGlobals.logDebug("delete group - OK");
                                                // Deletes only the .ptg files directly inside the
                                                // folder, then tries to delete the folder itself;
                                                // File.delete fails on a directory that still holds
                                                // other files or subfolders, and those stay on disk.
                                                File f1 = new File(AppGlobals.paintingsDir + groupName);

                                                if (f1.exists()) {
                                                    File[] children = f1.listFiles();

                                                    for (File f2 : children) {
                                                        File parentF = f2;

                                                        if (parentF.exists() && parentF.isFile()) {
                                                            if (AppGlobals.hasExtension(f2.getName(), "ptg")) {
                                                                parentF.delete();
                                                            }
                                                        }
                                                    }

                                                    f1.delete();
                                                    // Drops the entries of AppGlobals.paintings whose
                                                    // files are now gone or empty.
                                                    removeNonExistingPaintings(AppGlobals.paintings);
                                                    AppGlobals.scanMediaFile(f1.getAbsolutePath(), GalleryActivity.this);


                                                    // Then each preview tree has the PNG files in its
                                                    // matching folder deleted, each one also passed to
                                                    // deleteThisFile, and the folder removed if that
                                                    // leaves it empty.
                                                    f1 = new File(MainActivity.getPreviewsFolder(true) + groupName);

                                                    if (f1.exists() && f1.isDirectory()) {
                                                        children = f1.listFiles();

                                                        for (File f2 : children) {
                                                            File parentF = f2;

                                                            if (parentF.exists() && parentF.isFile()) {
                                                                if (AppGlobals.hasExtension(f2.getName(), "png")) {
                                                                    parentF.delete();
                                                                    deleteThisFile(parentF.getAbsolutePath());
                                                                }
                                                            }
                                                        }

                                                        f1.delete();

                                                        AppGlobals.scanMediaFile(f1.getAbsolutePath(), GalleryActivity.this);
                                                    }


                                                    f1 = new File(MainActivity.getPreviewsFolder(false) + groupName);

                                                    if (f1.exists() && f1.isDirectory()) {
                                                        children = f1.listFiles();

                                                        for (File f2 : children) {
                                                            File parentF = f2;

                                                            if (parentF.exists() && parentF.isFile()) {
                                                                if (AppGlobals.hasExtension(f2.getName(), "png")) {
                                                                    parentF.delete();
                                                                    deleteThisFile(parentF.getAbsolutePath());
                                                                }
                                                            }
                                                        }

                                                        f1.delete();

                                                        notifyMedia(f1.getAbsolutePath());
                                                        AppGlobals.scanMediaFile(f1.getAbsolutePath(), GalleryActivity.this);
                                                    }

                                                    refreshGalleryGridList();
                                                }
                                            }
                                        });

                                        builder.setNegativeButton(R.string.cancel, null);

                                        final AlertDialog warningDialog = builder.create();

                                        // Colours the delete button red once the dialog is
                                        // showing, since the button does not exist before that.
                                        warningDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                            @Override
                                            public void onShow(DialogInterface dialog) {
                                                warningDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.argb(255, 255, 0, 0));
                                                warningDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.argb(40, 255, 0, 0));
                                            }
                                        });

                                        if (!isFinishing()) warningDialog.show();

                                    }

                                    break;
                            }
                        }
                    });

                    // Outside taps close the options dialog without choosing anything.
                    if (!isFinishing()) optionsDialog.show();
                    optionsDialog.setCanceledOnTouchOutside(true);
                }
            }
        });

        // Remembers the path of the painting open in MainActivity and its index in the sorted
        // list. An index of -1 means it is not in the list, which sets resetCurrentPaintingId for
        // setCurrentPos.
        PaintingAdapterBase.currentPath = AppGlobals.getCurrentFilePath();
        PaintingAdapterBase.lastPosition = getIndexByName(PaintingAdapterBase.currentPath);

        if (PaintingAdapterBase.lastPosition == -1) resetCurrentPaintingId = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_new_painting:

                try {
                    // The guard stays true until onResume, so repeated taps before
                    // NewPaintingActivity appears start it only once. Request code 5 is passed
                    // back to the caller by onActivityResult.
                    if (!isLoadingNewPaintingActivity) {
                        isLoadingNewPaintingActivity = true;
                        Intent intent = new Intent(GalleryActivity.this, NewPaintingActivity.class);
                        intent.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());
                        startActivityForResult(intent, 5);
                    }

                } catch (android.content.ActivityNotFoundException
                        | java.lang.Error ignored) {

                }

                return true;

            case R.id.action_new_gallery_group:

                // New group: the name field starts with the untitled string, fully selected, and
                // the soft keyboard is requested for it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.new_group);

                LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.rename_calibration_message, new LinearLayout(this), false);

                final EditText input = (EditText) textEntryView.findViewById(R.id.change_calibration_title);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title)), MainActivity.fileNameFilter});
                input.setText(R.string.untitled);

                input.selectAll();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

                builder.setView(textEntryView);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The trimmed name must be at least two characters long: "A" is ignored,
                        // while "Ab" creates paintingsDir/Ab. An existing folder of that name is
                        // left as it is, with no message.
                        String name = input.getText().toString().trim();

                        if (name.length() > 1) {
                            File newDir = new File(AppGlobals.paintingsDir + File.separator + name);

                            if (!newDir.exists()) {
                                newDir.mkdirs();

                                refreshGalleryGridList();
                            }
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);

                final AlertDialog dialog = builder.create();

                if (!isFinishing()) dialog.show();
                dialog.setCanceledOnTouchOutside(true);

                return true;

            case R.id.action_import_to_painting:
                showImportChoice();
                return true;
            case R.id.action_sort_by_name:
                sortBy(1, true);
                return true;
            case R.id.action_sort_by_date:
                sortBy(2, true);
                return true;

            // Opens the list activity and starts a gallery refresh at once, without waiting for
            // that activity to return.
            case R.id.action_penup_gallery:

                try {
                    Intent penupIntent = new Intent(this, PenUpListActivity.class);
                    startActivity(penupIntent);


                } catch (android.content.ActivityNotFoundException
                        | java.lang.Error ignored) {

                }

                refreshGalleryList(true);

                return true;

            case R.id.action_refresh_gallery:

                // Rebuilds the list from disk; with selectFile true the current painting's index
                // is found again when the refresh ends.
                refreshGalleryList(true);

                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Inserts an empty MediaStore row for the photo and hands its Uri to the camera as
     * EXTRA_OUTPUT. The Uri is kept in MainActivity.photoUri so onActivityResult can delete the
     * empty file if the capture is cancelled; on success request code 11 is passed back to the
     * caller.
     */
    void onTakeNewPhoto() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "temp.jpg");

        MainActivity.photoUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , values);
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                MainActivity.photoUri);

        try {
            startActivityForResult(intent, 11);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(GalleryActivity.this, R.string.camera_not_found, Toast.LENGTH_LONG).show();
        } catch (Error er) {
        }
    }


    /**
     * PNG and JPG both need the big preview, because a JPG is made from it; PTG needs the painting
     * file. Returns false at the first missing file and true for an empty list.
     */
    private boolean allFilesExist(List<PreviewFile> paintings, ShareFormat format) {

        for (PreviewFile p : paintings) {
            switch (format) {
                case png:
                    File f = new File(p.getPreviewPath());

                    if (!f.exists())
                        return false;

                    break;

                case jpg:
                    File f1 = new File(p.getPreviewPath());

                    if (!f1.exists())
                        return false;

                    break;

                case ptg:
                    f1 = p.getFile();

                    if (!f1.exists())
                        return false;

                    break;

            }
        }

        return true;
    }

    /**
     * Handles taps on the gallery layout's buttons; each action has two view ids that do the same
     * thing.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.new_painting1:
            case R.id.new_painting:

                Intent intent5 = new Intent(this, NewPaintingActivity.class);
                intent5.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());
                startActivityForResult(intent5, 5);

                break;

            case R.id.refresh_list1:
            case R.id.refresh_list:

                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.list_options);

                ListView listView = new ListView(this);
                List<Integer> imageResourcesIds = new ArrayList<>();

                // The stored sort mode is passed to the adapter, which marks the row of the active
                // mode. Row 0 refreshes, and the later rows are used as sort modes, so rows 1 and
                // 2 match sortBy's name and date modes.
                imageResourcesIds.add(AppGlobals.prefs.getInt("SORT_GALLERY_BY", 2));

                listView.setPadding((int) (1.5 * getResources().getDimension(R.dimen.normal_padding)), 0
                        , (int) (1.5 * getResources().getDimension(R.dimen.normal_padding)), 0);
                listView.setAdapter(new TraceDialogAdapter(GalleryActivity.this,
                        android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.list_options_array), null, imageResourcesIds, null));

                builder2.setView(listView);

                builder2.setNegativeButton(R.string.cancel, null);

                final AlertDialog optionsDialog = builder2.create();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int idx, long id) {
                        optionsDialog.dismiss();

                        // Refresh starts RefreshGalleryTask, which runs asynchronously, then looks
                        // the current painting up in the list as it stands now, redraws the grid
                        // and scrolls to that painting.
                        if (idx == 0) {
                            refreshGalleryList(false);

                            PaintingAdapterBase.lastPosition = getIndexByName(PaintingAdapterBase.currentPath);

                            refreshGalleryGridList();

                            if (PaintingAdapterBase.lastPosition >= 0) {
                                ((GridView) findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(PaintingAdapterBase.lastPosition, 0, 0);
                            }

                            ((GridView) findViewById(R.id.gallery_grid)).setSelection(PaintingAdapterBase.lastPosition);
                        } else {
                            // Any other row index is used directly as the sort mode.
                            sortBy(idx, true);
                        }
                    }
                });

                optionsDialog.setCanceledOnTouchOutside(true);

                if (!isFinishing()) optionsDialog.show();
                break;

            case R.id.import_painting1:
            case R.id.import_painting:

                showImportChoice();

                break;

            case R.id.size_warning_info:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning_gallery_size);
                // The message shows the painting count; checkGallerySize shows the warning bar
                // itself when there are more than 150.
                builder.setMessage(String.format(getResources().getString(R.string.gallery_large_message), AppGlobals.paintings.size()));

                builder.setNeutralButton(R.string.ok, null);

                AlertDialog sizeWarningDialog = builder.create();

                if (!isFinishing()) sizeWarningDialog.show();
                sizeWarningDialog.setCanceledOnTouchOutside(true);
                break;

        }

    }

    /**
     * Import asks for an existing image (request 10) or a new photo. From Android M on, the camera
     * needs a runtime permission; if it is missing it is requested with code 103 and the capture
     * goes on from onRequestPermissionsResult. Both rationale branches make the same request; the
     * explanation case is only logged.
     */
    void showImportChoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
        builder.setTitle(R.string.import_string);

        builder.setPositiveButton(R.string.import_image, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                intent.setType("image/*");

                try {
                    startActivityForResult(intent, 10);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(GalleryActivity.this, R.string.gallery_not_found, Toast.LENGTH_LONG).show();
                } catch (Error er) {
                }

            }
        });

        builder.setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(GalleryActivity.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(GalleryActivity.this,
                                Manifest.permission.CAMERA)) {

                            AppGlobals.logDebug("NEED TO SHOW AN EXPLANATION FOR CAMERA");


                            ActivityCompat.requestPermissions(GalleryActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    103);


                        } else {

                            ActivityCompat.requestPermissions(GalleryActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    103);
                        }
                    } else {

                        // Permission has already been granted

                        onTakeNewPhoto();
                    }
                } else {

                    onTakeNewPhoto();
                }
            }
        });

        AlertDialog modeDialog = builder.create();
        if (!isFinishing()) modeDialog.show();

        modeDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Opens the painting at position in FullScreenViewActivity with request code 17. The static
     * flag is set and lastPosition updated even when position is beyond the list, in which case no
     * activity starts.
     */
    private void showPainting(int position) {

        if (!openingPaintingPreview) {
            openingPaintingPreview = true;

            PaintingAdapterBase.lastPosition = position;

            if (AppGlobals.paintings.size() > 0 && AppGlobals.paintings.size() > position) {
                PaintingAdapterBase.currentPath = AppGlobals.paintings.get(position).getFile().getAbsolutePath();

                Intent i = new Intent(GalleryActivity.this,
                        FullScreenViewActivity.class);
                i.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());
                i.putExtra("position", position);
                startActivityForResult(i, 17);
            }
        }
    }

    /**
     * Runs RefreshGalleryTask; selectFile tells it whether to find the current painting's index
     * again when it is done.
     */
    private void refreshGalleryList(boolean selectFile) {
        RefreshGalleryTask refreshTask = new RefreshGalleryTask();
        refreshTask.execute(selectFile);
    }

    /**
     * Shows the empty-gallery view instead of the grid when the list is null or empty, and the
     * grid otherwise.
     */
    private void checkIfGalleryIsEmpty() {

        if (AppGlobals.paintings == null || AppGlobals.paintings.size() == 0) {
            findViewById(R.id.gallery_empty).setVisibility(View.VISIBLE);

            if (galleryGridView != null)
                galleryGridView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.gallery_empty).setVisibility(View.GONE);

            if (galleryGridView != null)
                galleryGridView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the size warning bar when more than 150 paintings are listed: 150 hides it, 151 shows
     * it. Layouts without the bar are left alone.
     */
    private void checkGallerySize() {
        View sizeWarningLayout = findViewById(R.id.gallery_size_warning_layout);

        if (sizeWarningLayout != null) {
            if (AppGlobals.paintings.size() > 150) {
                sizeWarningLayout.setVisibility(View.VISIBLE);
            } else {
                sizeWarningLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the grid up again if the static field is null, then leaves selection mode before
     * asking the grid to refresh.
     */
    private void refreshGalleryGridList() {

        if (galleryGridView == null) {
            galleryGridView = (GalleryGridView) findViewById(R.id.gallery_grid_view_subfolders);
        }

        if (galleryGridView != null) {
            galleryGridView.selectionMode = false;
            galleryGridView.refresh();
        }
    }


    /**
     * After any rename the whole grid is refreshed; position and file are not used.
     */
    @Override
    void afterRenameFile(final int position, final File f) {
        refreshGalleryGridList();
    }

    /**
     * Scrolls gallery_grid to the current painting, and only when resetCurrentPaintingId is set
     * and that grid exists in the layout.
     */
    public void setCurrentPos() {

        if (resetCurrentPaintingId) {
            GridView gridView = (GridView) findViewById(R.id.gallery_grid);

            if (gridView != null) {
                PaintingAdapterBase.lastPosition = getIndexByName(PaintingAdapterBase.currentPath);

                if (PaintingAdapterBase.lastPosition >= 0) {
                    ((GridView) findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(PaintingAdapterBase.lastPosition, 0, 0);
                }


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful result with no Intent gets a new one aimed at MainActivity, so extras can
        // still be added and passed on.
        if (resultCode == RESULT_OK) {

            if (data == null)
                data = new Intent(this, MainActivity.class);

            if (data != null) {
                // The REFRESH index list is only logged here.
                ArrayList<Integer> refreshFileIndexes = data.getIntegerArrayListExtra("REFRESH");

                AppGlobals.logDebug("RefreshPositions:");

                if (refreshFileIndexes != null) {
                    for (int idx : refreshFileIndexes) {
                        AppGlobals.logDebug("pos: " + idx);
                    }
                }


                switch (requestCode) {

                    // From the full screen view, only a LOAD_PAINTING_POSITION inside the list
                    // goes on: with five paintings, -1 or 5 returns and the gallery stays open,
                    // while 0 to 4 fall through to the cases below.
                    case 17:
                        int pickedPosition = data.getIntExtra(
                                "LOAD_PAINTING_POSITION", -1);
                        if (pickedPosition < 0
                                || pickedPosition > AppGlobals.paintings.size() - 1) {
                            return;
                        }
                    case 10:
                    case 11:
                    case 5:
                        // New painting (5), image import (10), camera (11) and a valid painting
                        // pick all hand the Intent back with REQUEST_CODE added, then close the
                        // gallery.
                        data.putExtra("REQUEST_CODE", requestCode);
                        setResult(RESULT_OK, data);
                        finish();

                        break;

                }

            }
        } else {
            // Any unsuccessful result, whatever the request code, checks the last photo Uri: a
            // zero-length file behind it is deleted and its folder rescanned.
            if (resultCode != RESULT_OK) {
                if (MainActivity.photoUri != null) {
                    String[] proj = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(MainActivity.photoUri
                            , proj, null, null, null);

                    if (cursor != null && cursor.getCount() > 0) {

                        int column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                        if (cursor.moveToFirst()) {
                            String absPath = cursor.getString(column_index);
                            cursor.close();

                            File f = new File(absPath);

                            // remove the empty file left behind by a cancelled photo capture
                            if (f.exists() && f.length() == 0) {
                                f.delete();
                                AppGlobals.scanMediaFile(f.getParent(), this);
                            }


                        }

                    }

                    // Closes the cursor on the paths that skipped the close inside the block.
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
            }

        }

    }

    /**
     * Maps the long-press menu index to an action: 0 open, 1 rename, 2 share, 3 to 5 rotate by
     * -90, 90 and 180 degrees, 6 duplicate, 7 delete, 8 move. Other indexes do nothing.
     */
    private void doPaintingAction(int idx, int position) {

        switch (idx) {

            case 0:
                showPainting(position);
                break;

            case 1:
                renamePainting(position, "");
                break;

            case 2:
                sharePainting(position, 0);
                break;

            case 3:
                rotatePainting(position, -90);
                break;

            case 4:
                rotatePainting(position, 90);
                break;

            case 5:
                rotatePainting(position, 180);
                break;

            case 6:
                duplicatePainting(position, "");
                break;

            case 7:
                deletePainting(position);
                break;

            case 8:
                movePainting(position);
                break;
        }
    }

    /**
     * Linear search by absolute path, ignoring case; returns the first match, or -1 when there is
     * none. Null entries and entries without a file are skipped.
     */
    private int getIndexByName(String fileName) {
        for (int i = 0; i < AppGlobals.paintings.size(); i++) {
            if (AppGlobals.paintings.get(i) != null && AppGlobals.paintings.get(i).getFile() != null &&
                    AppGlobals.paintings.get(i).getFile().getAbsolutePath().compareToIgnoreCase(fileName) == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Mode 1 sorts by name and mode 2 by date; any other mode leaves the order as it is. The mode
     * is stored in SORT_GALLERY_BY in every case. When the grid exists the current painting's
     * index is found again, and with refresh true the grid is redrawn and scrolled to it.
     */
    private void sortBy(int sortMode, boolean refresh) {

        switch (sortMode) {
            case 1:

                try {
                    // Collections.sort is stable, so paintings the second comparator ranks equal
                    // keep their order from the title sort. That comparator ranks any two
                    // paintings in different subfolders as equal.
                    Collections.sort(AppGlobals.paintings, new AppGlobals.TitleComparator());

                    Collections.sort(AppGlobals.paintings, new NameComparator());
                } catch (IllegalArgumentException e) {
                    // Collections.sort can throw IllegalArgumentException when it finds a
                    // comparator breaking its contract; the exception is logged and the list keeps
                    // whatever order the sort had reached.
                    e.printStackTrace();
                }

                break;

            case 2:

                try {
                    Collections.sort(AppGlobals.paintings, new AppGlobals.TitleComparator());

                    Collections.sort(AppGlobals.paintings, new DateComparator());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }


        // commit writes the preference synchronously on the calling thread.
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putInt("SORT_GALLERY_BY", sortMode);
        editor.commit();

        if (galleryGridView != null) {
            PaintingAdapterBase.lastPosition = getIndexByName(PaintingAdapterBase.currentPath);

            if (refresh) {
                refreshGalleryGridList();

                if (PaintingAdapterBase.lastPosition >= 0) {
                    ((GridView) findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(PaintingAdapterBase.lastPosition, 0, 0);
                }


                ((GridView) findViewById(R.id.gallery_grid)).setSelection(PaintingAdapterBase.lastPosition);
            }
        }
    }

    /**
     * Closes the wait dialog if one is open and clears the cancel flag, so a later share or export
     * is not stopped by an earlier cancel.
     */
    void cancelWaitDialog() {

        if (waitDialog != null) {
            waitDialog.cancel();
            waitDialog = null;
        }

        cancelGetBigPreviewTasks = false;
    }

    /**
     * Clears the cancel flag before showing. The dialog ignores taps outside it and closes only
     * through its Cancel button or cancelWaitDialog.
     */
    private void showWaitDialog() {

        cancelGetBigPreviewTasks = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.creating_images);

        LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(
                this).inflate(R.layout.sharing_group_wait_message,
                new LinearLayout(this), false);

        builder.setView(textEntryView);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel drops the pending request and raises the shared cancel flag,
                        // which ShareGroupTask and ExportGroupTask check before each painting.
                        waitingForPreviews = false;
                        paintingsToShare = null;
                        subFolderToShare = null;
                        formatToShare = null;
                        actionToShare = null;
                        cancelGetBigPreviewTasks = true;

                        if (waitDialog != null)
                            waitDialog.dismiss();
                    }
                }
        );

        waitDialog = builder.create();

        if (!isFinishing()) waitDialog.show();
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Collects the AppGlobals.paintings positions of paintings whose .ptg exists but whose big preview
     * does not, records the pending share or export, and starts the fetch. If no preview is
     * missing, no fetch is started.
     */
    void getBigPreviews(ArrayList<PreviewFile> paintings,
                        String subFolder,
                        ShareFormat shareFormat, ShareAction shareAction) {
        // A cancel left from an earlier wait dialog must not stop this fetch.
        cancelGetBigPreviewTasks = false;

        List<Integer> filesToGet = new ArrayList<>();

        // collect the paintings whose big preview is missing
        for (PreviewFile p : paintings) {
            // Paintings whose .ptg file is missing are left out, as are those whose big preview
            // already exists.
            if (p.getFile().exists() && !new File(p.getPreviewPath()).exists()) {
                // The fetch receives positions in AppGlobals.paintings, not PreviewFile objects.
                filesToGet.add(AppGlobals.paintings.indexOf(p));
            }
        }

        if (filesToGet.size() > 0) {
            int[] files = new int[filesToGet.size()];

            for (int i = 0; i < filesToGet.size(); i++) {
                files[i] = filesToGet.get(i);
            }

            // The request is stored so notifyGettingBigPreviewTasksFinished can run it once the
            // previews have been made.
            waitingForPreviews = true;
            paintingsToShare = paintings;
            subFolderToShare = subFolder;
            formatToShare = shareFormat;
            actionToShare = shareAction;

            // Hands the positions to the int[] overload of getBigPreviews.
            getBigPreviews(files);
        } else if (shareAction == ShareAction.export) {
            // With nothing to fetch, the export or share runs at once.
            exportGroupOfFiles(paintings, subFolder, shareFormat);
        } else {
            shareGroupOfFiles(paintings, subFolder, shareFormat);
        }
    }

    /**
     * Runs the stored share or export when a complete request with at least one painting is
     * pending, and the task then closes the wait dialog when it ends; otherwise only the wait
     * dialog is closed. The pending fields are cleared either way.
     */
    @Override
    public void notifyGettingBigPreviewTasksFinished() {

        if (waitingForPreviews && paintingsToShare != null && paintingsToShare.size() > 0
                && subFolderToShare != null && formatToShare != null && actionToShare != null) {

            if (actionToShare == ShareAction.export) {
                exportGroupOfFiles(paintingsToShare, subFolderToShare, formatToShare);
            } else {
                shareGroupOfFiles(paintingsToShare, subFolderToShare, formatToShare);
            }

        } else {
            cancelWaitDialog();
        }

        waitingForPreviews = false;
        paintingsToShare = null;
        subFolderToShare = null;
        formatToShare = null;
        actionToShare = null;
    }

    /**
     * Gathers the group's paintings by exact subfolder match and shows the wait dialog before any
     * work. PTG skips the preview check, as do PNG and JPG when every big preview exists;
     * otherwise the missing previews are fetched first.
     */
    private void shareGroup(String subFolder, ShareFormat shareFormat, ShareAction shareAction) {

        if (galleryGridView != null) {
            galleryGridView.selectionMode = false;
        }


        ArrayList<PreviewFile> paintings = new ArrayList<>();

        for (PreviewFile p : AppGlobals.paintings) {
            if (p.getSubfolder().compareTo(subFolder) == 0) {
                paintings.add(p);
            }
        }

        showWaitDialog();

        if (shareFormat == ShareFormat.ptg || allFilesExist(paintings, shareFormat)) {

            if (shareAction == ShareAction.export) {
                exportGroupOfFiles(paintings, subFolder, shareFormat);
            } else {
                shareGroupOfFiles(paintings, subFolder, shareFormat);
            }

        } else {
            getBigPreviews(paintings, subFolder, shareFormat, shareAction);
        }
    }

    /**
     * Writes the painting's big preview as folder/baseName.jpg at JPEG quality 90, replacing any
     * file of that name. Returns the file only when compress reports success, and null when the
     * preview is missing, cannot be decoded, or the output cannot be opened, for example because
     * the folder does not exist.
     */
    private File getJpgForPainting(PreviewFile painting, File folder) {

        if (new File(painting.getPreviewPath()).exists()) {

            Bitmap bitmap = null;

            try {
                bitmap = BitmapFactory.decodeFile(painting.getPreviewPath());
            } catch (OutOfMemoryError e) {
                // Out of memory while decoding: asks for garbage collection and tries once more; a
                // second failure leaves bitmap null.
                e.printStackTrace();
                System.gc();

                try {
                    bitmap = BitmapFactory.decodeFile(painting.getPreviewPath());
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();

                }
            }

            if (bitmap != null) {

                try {
                    String jpgPath = folder.getAbsolutePath() + File.separator + painting.getBaseName() + ".jpg";
                    FileOutputStream out =
                            new FileOutputStream(jpgPath);
                    boolean compressed = false;

                    try {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }
                    } finally {
                        // The stream is closed even if compress throws.
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (compressed) {
                        // Tells notifyMedia about the new JPG.
                        notifyMedia(jpgPath);
                        return new File(folder.getAbsolutePath() + File.separator + painting.getBaseName()
                                + ".jpg");
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }

        return null;
    }


    /**
     * Both task starters copy the request into a new task and run it; the task closes the wait
     * dialog when it ends.
     */
    private void shareGroupOfFiles(ArrayList<PreviewFile> paintings, String subFolder, ShareFormat shareFormat) {
        ShareGroupTask task = new ShareGroupTask();
        task.paintings = paintings;
        task.subFolder = subFolder;
        task.format = shareFormat;

        task.execute();
    }


    private void exportGroupOfFiles(ArrayList<PreviewFile> paintings, String subFolder, ShareFormat shareFormat) {
        ExportGroupTask task = new ExportGroupTask();
        task.paintings = paintings;
        task.subFolder = subFolder;
        task.format = shareFormat;

        task.execute();
    }

    /**
     * Offers every other folder as the target for one painting and runs MovePaintingTask with the
     * old and the chosen subfolder. With one folder or fewer nothing is shown.
     */
    void movePainting(final int position) {

        if (position < 0 || position > AppGlobals.paintings.size())
            return;

        final PreviewFile p = AppGlobals.paintings.get(position);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.move_painting) + ": " + p.getBaseName());

        final String subFolder = p.getSubfolder();

        List<String> fileFolders = AppGlobals.listPaintingFolders();
        final List<String> movePaintingFileFolders = new ArrayList<>();

        if (fileFolders != null && fileFolders.size() > 1) {

            for (String f : fileFolders) {
                if (f.compareToIgnoreCase(subFolder) != 0) {
                    movePaintingFileFolders.add(f);
                }
            }

            Collections.sort(movePaintingFileFolders, new AppGlobals.StringComparator());

            String[] options = new String[movePaintingFileFolders.size()];

            for (int i = 0; i < movePaintingFileFolders.size(); ++i) {
                String group = movePaintingFileFolders.get(i);

                if (group.compareToIgnoreCase("") == 0) {
                    group = getResources().getString(R.string.artrage_paintings_folder_name);
                }

                options[i] = group;
            }

            // whichButton indexes movePaintingFileFolders, so the task gets the real folder name
            // even for the top folder's resource label.
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    MovePaintingTask task = new MovePaintingTask();
                    task.painting = p;
                    task.execute(subFolder, movePaintingFileFolders.get(whichButton));
                }
            });

            AlertDialog modeDialog = builder.create();

            if (!isFinishing()) modeDialog.show();
        }
    }

    /**
     * Only measures and logs how long the superclass takes to handle the change, in milliseconds.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        long startTime = (new Date()).getTime();

        super.onConfigurationChanged(newConfig);

        long time = (new Date()).getTime();

        AppGlobals.logDebug("Time onConfigurationChanged: "
                + (time - startTime));
    }

    @Override
    public void updateBigPreview(int index) {

    }

    /**
     * Each time the gallery comes to the front, clears the new-painting guard, updates the size
     * banner for the current list and starts a refresh from disk.
     */
    @Override
    public void onResume() {
        isLoadingNewPaintingActivity = false;
        SetCurrentProgressEnv();

        checkGallerySize();

        for (int i = 0; i < AppGlobals.paintings.size(); i++) {

        }

        refreshGalleryList(false);

        super.onResume();
    }

    /**
     * Any general adapter update redraws the whole grid.
     */
    @Override
    void updateGalleryAdapter() {
        refreshGalleryGridList();
    }

    /**
     * For a non-empty path to an existing file, tells the grid that the group holding that file
     * changed; an empty or missing path is ignored.
     */
    @Override
    void updateGalleryAdapter(String filepath) {

        if (filepath.compareToIgnoreCase("") != 0 && new File(filepath).exists()) {

            if (galleryGridView == null) {
                galleryGridView = (GalleryGridView) findViewById(R.id.gallery_grid_view_subfolders);
            }

            if (galleryGridView != null) {
                galleryGridView.notifyGroupChanged(filepath);
            }
        }
    }

    @Override
    void updateGalleryAdapter(int index, boolean notify) {

        // Does nothing unless notify is true and index lies within AppGlobals.paintings.
        if (!notify || index < 0 || index >= AppGlobals.paintings.size())
            return;

        // Looks the grid up by id instead of using the static field.
        if (findViewById(R.id.gallery_grid_view_subfolders) != null) {
            ((GalleryGridView) findViewById(R.id.gallery_grid_view_subfolders)).notifyGroupChanged(
                    AppGlobals.paintings.get(index).getFile().getAbsolutePath());
        }
    }

    /**
     * Runs on RefreshGalleryTask's background thread: sweeps both preview trees for PNG files
     * whose painting is gone and logs how long that took.
     */
    private void removeUnusedPreviews() {

        long now = (new Date()).getTime();
        removeUnusedPreviewsRecursive(new File(MainActivity.getPreviewsFolder(false)), false);
        removeUnusedPreviewsRecursive(new File(MainActivity.getPreviewsFolder(true)), true);


        long afterTime = (new Date()).getTime();
        AppGlobals.logDebug("removeUnusedPreviews: "
                + (afterTime - now) + "ms");
    }

    // deletes preview images whose painting file no longer exists
    private void removeUnusedPreviewsRecursive(File folder, boolean isPreview) {

        // subFolder is the folder path with the preview root removed; appended to paintingsDir it
        // gives the matching painting folder.
        File previewFolder = new File(MainActivity.getPreviewsFolder(isPreview));

        String subFolder = folder.getAbsolutePath().replace(previewFolder.getAbsolutePath(), "");

        AppGlobals.logDebug("---------------removeUnusedPreviewsRecursive: " + folder.getAbsolutePath());

        if (!(folder.isDirectory() && folder.exists())) {
            return;
        }

        String[] files = folder.list();

        if (files == null)
            return;

        File f = null;

        for (int i = 0; i < files.length; ++i) {

            f = new File(folder, files[i]);

            if (f.isDirectory()) {
                removeUnusedPreviewsRecursive(new File(folder, files[i]), isPreview);
            } else if (AppGlobals.hasExtension(files[i], "png")) {

                // For the isPreview tree with root /r, the file /r/sketches/cat_preview.png gives
                // subFolder /sketches and base cat, so the PNG stays only if paintingsDir +
                // /sketches/cat.ptg exists; in the other tree cat.png maps the same way. A name
                // equal to the bare suffix is not shortened, and in the isPreview tree a PNG
                // without _preview keeps its whole name and maps to name.png.ptg.
                String savePath = files[i];

                if (isPreview && savePath.length() > "_preview.png".length()
                        && savePath.lastIndexOf("_preview.png") == savePath.length() - "_preview.png".length())
                    savePath = savePath.substring(0, savePath.length() - "_preview.png".length());

                if (!isPreview
                        && savePath.length() > ".png".length()
                        && savePath.lastIndexOf(".png") == savePath.length() - ".png".length())
                    savePath = savePath.substring(0, savePath.length() - ".png".length());

                savePath = AppGlobals.paintingsDir + subFolder + File.separator + savePath + ".ptg";

                // A PNG with no painting is deleted and its path passed to deleteThisFile as well.
                if (!(new File(savePath).exists())) {
                    if (f.exists()) {
                        f.delete();
                        deleteThisFile(f.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Adds a PreviewFile, made by loadPaintingPreview, for each painting file under the paintings
     * folder that the list does not hold yet; paths are matched by getPath, ignoring case. Empty
     * files are skipped, matching removeNonExistingPaintings, which drops them. Each file is
     * checked against the whole list.
     */
    private void addNewPaintings(List<PreviewFile> paintings) {

        for (File filePath : AppGlobals.listPaintingFiles(MainActivity.getPaintingsFolder())) {
            boolean found = false;

            for (int i = 0; i < paintings.size(); i++) {

                if (paintings.get(i) != null &&
                        paintings.get(i).getFile() != null &&
                        paintings.get(i).getFile().getName() != null &&
                        filePath != null &&
                        paintings.get(i).getFile().getPath().compareToIgnoreCase(filePath.getPath()) == 0) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (filePath.length() > 0) {
                    paintings.add(loadPaintingPreview(filePath.getPath()));
                }
            }
        }
    }

    /**
     * Removes entries whose file is gone or has length zero; null entries and entries with no file
     * stay. After a removal i steps back so the element that moved into that index is checked: for
     * [missing, missing, ok] both missing entries go at index 0 and ok remains.
     */
    private void removeNonExistingPaintings(List<PreviewFile> paintings) {

        if (paintings != null) {
            for(int i = 0; i < paintings.size(); i++) {

                if (paintings.get(i) != null && paintings.get(i).getFile() != null &&
                        (!paintings.get(i).getFile().exists() || paintings.get(i).getFile().length() == 0)) {

                    paintings.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * First removes null entries through the iterator, then rebuilds the list from a TreeSet
     * ordered by PathComparator. Paths that match ignoring case count as one and the first
     * occurrence is kept, since TreeSet.add keeps an element already present. The list comes back
     * in path order, and callers sort it afterwards.
     */
    private void removeDuplicates(List<PreviewFile> paintings) {

        TreeSet<PreviewFile> sortedSet = new TreeSet<>(new PathComparator());

        for (Iterator<?> it = paintings.iterator(); it.hasNext(); ) {
            Object p = it.next();
            if (p == null || !(p instanceof PreviewFile)) {
                it.remove();
            }

        }

        sortedSet.addAll(paintings);
        paintings.clear();

        paintings.addAll(sortedSet);
    }

    /**
     * Both showToast overloads post to the UI thread, so they can be called from background code.
     */
    @Override
    void showToast(final int messageId) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final Toast toast = Toast.makeText(GalleryActivity.this, messageId, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    void showToast(final String message) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(GalleryActivity.this, message, Toast.LENGTH_LONG);

                toast.show();
            }
        });
    }

    /**
     * ptg shares the painting file itself, png its big preview, and jpg a JPEG made from that
     * preview.
     */
    enum ShareFormat {
        ptg, png, jpg
    }

    /**
     * share sends the files through a chooser; export copies images into the public Pictures
     * directory.
     */
    enum ShareAction {
        share, export
    }


    /**
     * Orders paintings by absolute path ignoring case, so /a/X.ptg and /A/x.ptg compare equal;
     * removeDuplicates relies on that to merge them.
     */
    class PathComparator implements Comparator<PreviewFile> {

        @Override
        public int compare(PreviewFile o1, PreviewFile o2) {
            return comparePaths(o1, o2);
        }

        int comparePaths(PreviewFile o1, PreviewFile o2) {
            return o1.getFile().getAbsolutePath().compareToIgnoreCase(o2.getFile().getAbsolutePath());
        }
    }

    private class DateComparator implements Comparator<PreviewFile> {

        @Override
        public int compare(PreviewFile lhs, PreviewFile rhs) {
            return compareDates(lhs, rhs);
        }

        /**
         * Paintings in different subfolders compare equal. Within a folder newer comes first: 1000
         * against 2000 gives a negative difference and returns 1, placing the 2000 painting first.
         * If either time is zero or negative the pair compares equal.
         */
        int compareDates(PreviewFile o1, PreviewFile o2) {

            if (o1.getSubfolder().compareToIgnoreCase(o2.getSubfolder()) != 0) {
                return 0;
            }

            if (o1 != null && o2 != null) {
                if (o1.getLastModified() > 0 && o2.getLastModified() > 0) {

                    if (o1.getLastModified() - o2.getLastModified() < 0) {
                        return 1;
                    } else {
                        if (o1.getLastModified() - o2.getLastModified() > 0) {
                            return -1;
                        }
                    }

                    return 0;
                }

            }

            return 0;
        }
    }

    /**
     * Rebuilds the gallery list from disk. onPreExecute copies AppGlobals.paintings on the UI
     * thread; doInBackground prunes the copy, deletes orphan previews, adds new files and removes
     * duplicates; onPostExecute installs the copy and updates the views. The Boolean param is
     * passed through and decides whether the current painting's index is found again.
     */
    private class RefreshGalleryTask extends AsyncTask<Boolean, Void, Boolean> {
        long startTime = 0;
        /** The background pass works on this copy; the UI thread takes it over when the pass is done. */
        List<PreviewFile> paintings;

        @Override
        protected void onPreExecute() {
            startTime = (new Date()).getTime();
            paintings = new ArrayList<>(AppGlobals.paintings);
        }

        @Override
        protected Boolean doInBackground(Boolean... param) {
            removeNonExistingPaintings(paintings);
            removeUnusedPreviews();
            addNewPaintings(paintings);
            removeDuplicates(paintings);

            return param[0];
        }

        @Override
        protected void onPostExecute(Boolean param) {
            onRefreshFinished(param);
        }

        protected void onRefreshFinished(Boolean param) {
            // The global list is replaced, not merged, and then re-sorted, because
            // removeDuplicates left it in path order.
            AppGlobals.paintings = paintings;
            sortBy(AppGlobals.prefs.getInt("SORT_GALLERY_BY",
                    2), false);

            checkIfGalleryIsEmpty();

            try {
                if (param)
                    PaintingAdapterBase.lastPosition = getIndexByName(PaintingAdapterBase.currentPath);

                refreshGalleryGridList();
            } catch (Error e) {
                // Errors thrown while refreshing the grid are logged and the rest of the refresh
                // still runs.
                e.printStackTrace();
            }

            checkGallerySize();


            long now = (new Date()).getTime();
            AppGlobals.logDebug("************************ RefreshGalleryTask: "
                    + (now - startTime));
        }

    }

    /**
     * Moves one painting into another subfolder off the UI thread, with the busy icon shown from
     * onPreExecute until onPostExecute. painting and the two params, old then new subfolder, must
     * be set before execute.
     */
    class MovePaintingTask extends AsyncTask<String, Void, Boolean> {

        PreviewFile painting;

        /**
         * The painting file is copied first. Previews are moved and the original deleted only if
         * that copy succeeds, so a failed copy leaves everything in place. Preview targets are
         * the moved painting's own preview paths. The painting is
         * removed and re-added, so it sits last in AppGlobals.paintings until the next sort. Its date
         * becomes the copy's last-modified time.
         */
        protected Boolean movePaintingInBackground(String... params) {

            if (painting != null && params.length >= 2) {
                String oldSubFolder = params[0];
                String newSubFolder = params[1];

                File f = painting.getFile();

                if (f.exists() && f.isFile()) {

                    try {
                        File copy = new File(AppGlobals.paintingsDir + File.separator + newSubFolder + File.separator
                                + painting.getFile().getName());

                        if (AppGlobals.copyFile(f, copy)) {

                            // The display image is copied to the copy's preview path for true and
                            // the big preview to its path for false; each original is removed
                            // through deleteThisFile only when its copy succeeds.
                            File g = new File(painting.getDisplayPath());

                            if (g.exists()) {
                                File copy1 = new File(MainActivity.getPreviewPath(copy, true));
                                if (AppGlobals.copyFile(g, copy1)) {
                                    deleteThisFile(g.getAbsolutePath());
                                    AppGlobals.scanMediaFile(g.getAbsolutePath(), GalleryActivity.this);
                                    AppGlobals.scanMediaFile(copy1.getAbsolutePath(), GalleryActivity.this);
                                }
                            }

                            g = new File(painting.getPreviewPath());

                            if (g.exists()) {
                                File copy1 = new File(MainActivity.getPreviewPath(copy, false));
                                if (AppGlobals.copyFile(g, copy1)) {
                                    deleteThisFile(g.getAbsolutePath());
                                    AppGlobals.scanMediaFile(g.getAbsolutePath(), GalleryActivity.this);
                                    AppGlobals.scanMediaFile(copy1.getAbsolutePath(), GalleryActivity.this);
                                }
                            }

                            // The original painting file is deleted only after both previews have
                            // been handled.
                            f.delete();

                            AppGlobals.scanMediaFile(f.getAbsolutePath(), GalleryActivity.this);
                            AppGlobals.scanMediaFile(copy.getAbsolutePath(), GalleryActivity.this);

                            // The list is changed here on the background thread: the painting is
                            // taken out, repointed to the copy with the copy's time, and appended.
                            AppGlobals.paintings.remove(painting);

                            painting.setFile(copy);
                            painting.setLastModified(painting.getFile().lastModified());

                            AppGlobals.paintings.add(painting);

                            AppGlobals.logDebug("move painting - OK " + copy.getAbsolutePath());
                            return true;
                        }
                    } catch (Exception e) {
                        // Any exception is logged and the task returns false; the grid is
                        // refreshed either way.
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }

        /**
         * The result is not used: the grid is refreshed and the busy icon hidden in every case.
         */
        protected void onMovePaintingFinished(Boolean param) {

            refreshGalleryGridList();
            showBusy(2);
        }

        @Override
        protected void onPreExecute() {
            showBusy(0);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return movePaintingInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean param) {
            onMovePaintingFinished(param);
        }

    }

    /**
     * Moves a whole group into another existing folder off the UI thread, with the busy icon shown
     * while it runs.
     */
    private class MoveGroupTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Needs all four params. Only .ptg files are copied across, and each original is deleted
         * only after its copy succeeds. Preview PNGs in both trees follow through AppGlobals.moveTopFiles.
         * The old folder itself is not removed.
         */
        protected Boolean moveGroupInBackground(String... params) {

            if (params.length > 3) {
                File oldGroupFolder = new File(params[0]);
                File newGroupFolder = new File(params[1]);

                String oldSubFolder = params[2];
                String newSubFolder = params[3];

                if (oldGroupFolder.exists() && newGroupFolder.exists()) {
                    try {
                        // Only top-level files are handled; subfolders and files of other types
                        // stay in the old folder.
                        for (File f : oldGroupFolder.listFiles()) {

                            File parentF = f;

                            if (AppGlobals.hasExtension(f.getName(), "ptg")) {
                                if (AppGlobals.copyFile(parentF, new File(newGroupFolder.getAbsolutePath()
                                        + File.separator + f.getName()))) {
                                    parentF.delete();
                                }
                            }
                        }
                        AppGlobals.scanMediaFile(oldGroupFolder.getAbsolutePath(), GalleryActivity.this);
                        AppGlobals.scanMediaFile(newGroupFolder.getAbsolutePath(), GalleryActivity.this);

                        // Preview PNGs move from each preview tree's old group folder into the
                        // same tree's new one.
                        File f = new File(MainActivity.getPreviewsFolder(true) + oldSubFolder);

                        if (f.exists() && f.isDirectory()) {
                            File copy = new File(MainActivity.getPreviewsFolder(true) + newSubFolder);
                            AppGlobals.moveTopFiles(f.getAbsolutePath(), copy.getAbsolutePath(),
                                    "png", GalleryActivity.this);
                        }

                        f = new File(MainActivity.getPreviewsFolder(false) + oldSubFolder);

                        if (f.exists() && f.isDirectory()) {
                            File copy = new File(MainActivity.getPreviewsFolder(false) + newSubFolder);
                            AppGlobals.moveTopFiles(f.getAbsolutePath(), copy.getAbsolutePath(),
                                    "png", GalleryActivity.this);
                        }

                        return true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            return false;
        }

        /**
         * As for the single move, the result is ignored: the grid is refreshed and the busy icon
         * hidden.
         */
        protected void onMoveGroupFinished(Boolean param) {

            refreshGalleryGridList();
            showBusy(2);
        }

        @Override
        protected void onPreExecute() {
            showBusy(0);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return moveGroupInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean param) {
            onMoveGroupFinished(param);
        }

    }

    /**
     * Orders paintings within one subfolder by base name ignoring case; paintings in different
     * subfolders compare equal.
     */
    private class NameComparator implements Comparator<PreviewFile> {

        @Override
        public int compare(PreviewFile lhs, PreviewFile rhs) {
            return compareNames(lhs, rhs);
        }

        int compareNames(PreviewFile o1, PreviewFile o2) {

            if (o1.getSubfolder().compareToIgnoreCase(o2.getSubfolder()) != 0) {
                return 0;
            }

            return o1.getBaseName().compareToIgnoreCase(
                    o2.getBaseName());
        }
    }

    /**
     * Builds content URIs for a group's paintings in the background and sends them with
     * ACTION_SEND_MULTIPLE. paintings, subFolder and format must be set before execute; uris
     * collects the results.
     */
    class ShareGroupTask extends AsyncTask<Void, Void, Void> {
        ArrayList<PreviewFile> paintings;
        String subFolder;
        ShareFormat format;
        ArrayList<Uri> uris = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Generated JPGs go to a share folder named after the group; only the jpg path creates
            // it, since png and ptg share files that already exist.
            File shareFolder = new File(MainActivity.getSharePath() + File.separator + subFolder);

            if (format == ShareFormat.jpg) {

                if (!shareFolder.exists())
                    shareFolder.mkdirs();
            }

            // A .nomedia file keeps media scanners from listing these JPGs in gallery apps;
            // failing to create it is only logged.
            File nomediaFile = new File(shareFolder.getAbsolutePath()
                    + File.separator + ".nomedia");

            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    AppGlobals.logDebug("Could not create NOMEDIA file");
                }
            }

            for (PreviewFile p : paintings) {

                // Cancel from the wait dialog stops the loop before the next painting.
                if (cancelGetBigPreviewTasks) {
                    return null;
                }

                File f = null;

                switch (format) {

                    case png:
                        f = new File(p.getPreviewPath());
                        break;

                    case jpg:
                        f = getJpgForPainting(p, shareFolder);
                        break;

                    case ptg:
                        f = p.getFile();
                        break;
                }

                // Only existing files get a URI. FileProvider.getUriForFile maps each file through
                // the given authority, so the file must lie under a path that provider declares.
                if (f != null && f.exists()) {
                    uris.add(FileProvider.getUriForFile(GalleryActivity.this, "com.elbevia.artrage.playstore", f));
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            onShareUrisReady(param);
        }

        /**
         * After a cancel only the wait dialog is closed. Otherwise the MIME type follows the
         * format, the subject names the group, and a chooser starts with every URI collected, even
         * when none were.
         */
        protected void onShareUrisReady(Void param) {

            if (cancelGetBigPreviewTasks) {
                cancelWaitDialog();
                return;
            }


            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            switch (format) {

                case png:
                    intent.setType("image/png");
                    break;

                case jpg:
                    intent.setType("image/jpg");
                    break;

                case ptg:
                    intent.setType("file/ptg");
                    break;
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)
                    + ": " + getResources().getString(R.string.share) + " " + subFolder);
            intent.putExtra(Intent.EXTRA_TEXT,
                    getResources().getString(R.string.share_message));

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // The wait dialog is closed before the chooser opens.
            cancelWaitDialog();

            // Launch failures are caught: a missing handler shows a toast, and other errors are
            // only logged.
            try {
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
            } catch (ActivityNotFoundException e) {
                showToast(R.string.intent_not_found);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Copies a group's PNG previews, or JPGs made from them, into a group folder under a fixed
     * folder of the public Pictures directory; PTG exports nothing. The fields must be set before
     * execute.
     */
    class ExportGroupTask extends AsyncTask<Void, Void, Void> {
        ArrayList<PreviewFile> paintings;
        String subFolder;
        ShareFormat format;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            File galleryDirectory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + File.separator + "ArtRage" + File.separator + subFolder);

            // The folder is made only on the jpg path.
            if (format == ShareFormat.jpg) {
                if (!galleryDirectory.exists())
                    galleryDirectory.mkdirs();
            }

            for (PreviewFile p : paintings) {

                if (cancelGetBigPreviewTasks) {
                    return null;
                }

                File f = null;

                switch (format) {

                    case png:
                        f = new File(p.getPreviewPath());

                        if (f.exists()) {

                            // The copy keeps the preview's file name; if that exists, the last
                            // four characters, the .png, are cut and a counter added: cat.png
                            // becomes cat_1.png, then cat_2.png, until a free name is found.
                            File newFile = new File(galleryDirectory.getAbsolutePath()
                                    + File.separator + new File(p.getPreviewPath()).getName());

                            String path = newFile.getAbsolutePath();
                            path = path.substring(0, path.length() - 4);

                            int idx = 1;

                            // pick a file name that is not taken yet
                            while (newFile.exists()) {
                                newFile = new File(path + "_" + idx + ".png");
                                idx++;
                            }

                            // The result of the copy is ignored; notifyMedia is told about the new
                            // path either way.
                            AppGlobals.copyFile(new File(p.getPreviewPath()), newFile);
                            notifyMedia(newFile.getAbsolutePath());
                        }
                        break;

                    case jpg:

                        // getJpgForPainting writes straight into the export folder, replacing any
                        // JPG of the same name.
                        getJpgForPainting(p, galleryDirectory);
                        break;

                    case ptg:

                        break;
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            onExportFinished(param);
        }

        /**
         * Shows the saved toast unless the export was cancelled, then closes the wait dialog,
         * which also clears the cancel flag.
         */
        protected void onExportFinished(Void param) {

            if (!cancelGetBigPreviewTasks) {
                showToast(getResources().getString(R.string.saved_to_pictures));
            }

            cancelWaitDialog();
        }

    }

}
