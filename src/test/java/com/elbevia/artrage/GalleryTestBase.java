package com.elbevia.artrage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elbevia.artrage.playstore.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Set-up and helpers of the gallery and full-screen view tests: paintings saved by the engine stand-in, the gallery opened as MainActivity opens it. */
public abstract class GalleryTestBase {


    MainActivity app;

    @Before
    public void setUp() {
        FreshProcess.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppGlobals.paintings.clear();
        GalleryActivity.openingPaintingPreview = false;
        // FileProvider keeps the roots it read in an earlier test, under that test's storage folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // What MainActivity.initAfterPermission sets up; without the storage permission it waits, so here it is done by hand.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppGlobals.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppGlobals.setPaintingsFolder(MainActivity.getPaintingsFolder());
        AppGlobals.setDisplay(app.getWindowManager().getDefaultDisplay());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A painting saved by the engine stand-in, at a path below the paintings folder. */
    File paint(String path, int width, int height) {
        File f = new File(MainActivity.getPaintingsFolder() + path);
        f.getParentFile().mkdirs();
        assertTrue(app.CreateNewPainting(width, height, 255, 255, 255, 0, "", 0, 0, 0, 0, false, ""));
        assertTrue(app.SetBackboneDataString(1, f.getAbsolutePath()));
        return f;
    }

    /** The gallery, started with the intent MainActivity.openGallery sends. */
    GalleryActivity gallery() {
        Intent intent = new Intent(app, GalleryActivity.class).putExtra("SCREEN_ORIENTATION", app.getRequestedOrientation());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        return gallery;
    }

    /** What the gallery shows: each group's header, then its paintings' names. */
    static List<String> shown(GalleryActivity gallery) {
        GalleryGridView groups = gallery.findViewById(R.id.gallery_grid_view_subfolders);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < groups.getChildCount(); i++) {
            View v = groups.getChildAt(i);
            if (v instanceof PreviewGrid) {
                for (int j = 0; j < ((PreviewGrid) v).getCount(); j++)
                    seen.add(((PreviewFile) ((PreviewGrid) v).getItemAtPosition(j)).getBaseName());
            } else {
                seen.add("[" + ((TextView) v.findViewById(R.id.gallery_group_header_text)).getText() + "]");
            }
        }
        return seen;
    }

    /** The same, after sorting by name. */
    static List<String> shownByName(GalleryActivity gallery) {
        shadowOf(gallery).clickMenuItem(R.id.action_sort_by_name);
        idle();
        return shown(gallery);
    }

    static PreviewGrid grid(GalleryActivity gallery, String group) {
        ViewGroup groups = gallery.findViewById(R.id.gallery_grid_view_subfolders);
        for (int i = 0; i < groups.getChildCount(); i++)
            if (groups.getChildAt(i) instanceof PreviewGrid && group.equals(groups.getChildAt(i).getTag()))
                return (PreviewGrid) groups.getChildAt(i);
        throw new AssertionError("no grid for " + group);
    }

    static int indexOf(PreviewGrid grid, String name) {
        for (int j = 0; j < grid.getCount(); j++)
            if (((PreviewFile) grid.getItemAtPosition(j)).getBaseName().equals(name)) return j;
        throw new AssertionError(name + " not shown");
    }

    static AlertDialog dialog() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return d;
    }

    static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** Long-presses a painting and picks an entry of its options menu. */
    static void option(GalleryActivity gallery, String group, String name, int entry) {
        PreviewGrid grid = grid(gallery, group);
        int i = indexOf(grid, name);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
        shadowOf(dialog()).clickOnItem(entry);
        idle();
    }

    /** Taps a group's header and picks an entry of the group options. */
    static void groupOption(GalleryActivity gallery, String group, int entry) {
        View groups = gallery.findViewById(R.id.gallery_grid_view_subfolders);
        ((ViewGroup) groups).findViewWithTag(group).performClick(); // header first: it precedes the grid
        ListView list = (ListView) shadowOf(dialog()).getView();
        list.performItemClick(null, entry, entry);
        idle();
    }

    static void type(AlertDialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
        button(d, DialogInterface.BUTTON_POSITIVE);
    }
}
