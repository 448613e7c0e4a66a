/*
 * Builds a vertical stack in which each painting folder gets a tappable header, followed by an
 * auto-fit grid of that folder's previews from AppGlobals.paintings when the folder has any.
 * populate rebuilds everything from scratch, and refresh queues that rebuild on the UI thread.
 * notifyGroupChanged and renameGroup patch existing children, which they find by their folder
 * tags. Taps reach the PaintingActionListener as indexes into the global paintings list, so each
 * grid position is mapped back to that list first.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Vertical list with one clickable header per painting folder, each followed by a grid of that
 * folder's entries from AppGlobals.paintings.
 */
public class GalleryGridView extends LinearLayout {

    /**
     * Saved by init and used by populate to inflate headers and to build grids and adapters.
     */
    Context context;
    /**
     * Receives refresh, header, click and thumbnail-lookup events; it is null until
     * setActivityCallback, and each use checks for null.
     */
    PaintingActionListener activityCallback;
    List<List<PreviewFile>> groups = new ArrayList<List<PreviewFile>>();
    /**
     * init overwrites this from the preview dimension, so 170 holds only before init runs.
     */
    int columnWidth = 170;
    int spacing = 10;
    /**
     * While true, taps and long presses on grid items are swallowed and never reach the callback.
     */
    boolean selectionMode = false;

    public GalleryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        // The column width is the preview size less a scaled margin, e.g. a 180 px dimension with
        // uiScale 2 gives 180 - 20 = 160 px.
        columnWidth = (int) getResources().getDimension(R.dimen.gallery_preview_size);
        columnWidth -= 10* MainActivity.uiScale;
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.TOP);

        context = ctx;
        spacing = (int)ctx.getResources().getDimension(R.dimen.padding_4);

        // populate runs inside the constructor, before any callback can be set, so the first build
        // never calls onRefresh.
        populate();
    }

    private void populate() {
        long startTime = new Date().getTime();

        if (activityCallback != null)
            activityCallback.onRefresh();

        // Clear all views
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Header order comes from the app's string comparator, not from the order in which the
        // folders were listed.
        List<String> folders = AppGlobals.listPaintingFolders();

        Collections.sort(folders, new AppGlobals.StringComparator());

        for (String folder : folders) {
            // Put header before every group
            final View header = inflater.inflate(R.layout.gallery_group_header, this, false);
            if (header != null) {
                TextView textLabel = (TextView)header.findViewById(R.id.gallery_group_header_text);
                // The header is added only when its label view exists and the painting list is
                // loaded; its tag holds the folder path so the click handler and renameGroup can
                // read it later.
                if (textLabel != null && AppGlobals.paintings != null) {
                    header.setTag(folder);
                    // An empty folder name is the root painting folder, and it is shown under a
                    // localized name instead of a blank label.
                    textLabel.setText(folder.compareToIgnoreCase("") == 0 ? context.getResources().getString(R.string.artrage_paintings_folder_name) : folder);
                    header.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (activityCallback != null)
                                activityCallback.onGroupHeaderClicked(header.getTag().toString());
                        }
                    });
                    this.addView(header);
                }
            }

            // Each folder scans the whole painting list and matches subfolders case-insensitively;
            // a folder with no matches keeps its header but gets no grid.
            List<PreviewFile> grouped = new ArrayList<PreviewFile>();
            for (PreviewFile preview : AppGlobals.paintings) {
                if (preview.getSubfolder().compareToIgnoreCase(folder) == 0)
                    grouped.add(preview);
            }

            if (grouped.size() > 0) {
                final PreviewGrid grid = new PreviewGrid(context);
                grid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                grid.setTag(folder);
                grid.setGravity(Gravity.CENTER_HORIZONTAL);
                // AUTO_FIT together with STRETCH_COLUMN_WIDTH fits as many columnWidth columns as
                // the row allows and spreads the leftover space across them.
                grid.setNumColumns(GridView.AUTO_FIT);
                grid.setVerticalSpacing(spacing);
                grid.setHorizontalSpacing(spacing);

                grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                final GalleryAdapter adapter = new GalleryAdapter(context, grouped);
                adapter.setListener(new ThumbnailListener() {
                    @Override
                    public void onLoaded(int result) {
                        // Any single thumbnail finishing redraws the whole group; the result is not
                        // used.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public PreviewFile findPainting(String fileName) {
                        // Thumbnail lookups are handed to the activity; with no callback the
                        // adapter gets null.
                        if (activityCallback != null)
                            return activityCallback.findPainting(fileName);
                        else
                            return null;
                    }
                });
                grid.setAdapter(adapter);
                grid.setColumnWidth(columnWidth);

                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

                        if (GalleryGridView.this.selectionMode)
                            return;

                        // The item comes from this grid's own adapter, whose positions index only
                        // this folder's group.
                        Object clicked = grid.getAdapter().getItem(pos);
                        if (clicked == null)
                            return;

                        // The callbacks take an index into AppGlobals.paintings, not the grid position,
                        // so the adapter item has to be mapped back to the global list.
                        int itemIndex = AppGlobals.paintings.indexOf(clicked);
                        if (itemIndex == -1) {  // Fall back to matching by absolute path
                            String path = ((PreviewFile) clicked).getFile().getAbsolutePath();
                            for (int i = 0; i < AppGlobals.paintings.size(); i++) {
                                if (path.compareToIgnoreCase(AppGlobals.paintings.get(i).getFile().getAbsolutePath()) == 0) {
                                    itemIndex = i;
                                    break;
                                }
                            }
                        }

                        // Both the bounds and the callback are checked, so an item that was not
                        // found in the global list (index still -1) is dropped silently.
                        if (itemIndex >= 0 && itemIndex < AppGlobals.paintings.size() && activityCallback != null) {
                            activityCallback.onPaintingClicked(itemIndex);
                        }
                    }
                });


                grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {

                        // Every path returns true and so consumes the long press, which means no
                        // ordinary click follows it, even when nothing is reported.
                        if (GalleryGridView.this.selectionMode)
                            return true;

                        Object clicked = grid.getAdapter().getItem(pos);
                        if (clicked == null)
                            return true;

                        // Uses the same mapping as the tap handler: an equals match first, then a
                        // case-insensitive match on the absolute path.
                        int itemIndex = AppGlobals.paintings.indexOf(clicked);
                        if (itemIndex == -1) {  // Fall back to matching by absolute path
                            String path = ((PreviewFile) clicked).getFile().getAbsolutePath();
                            for (int i = 0; i < AppGlobals.paintings.size(); i++) {
                                if (path.compareToIgnoreCase(AppGlobals.paintings.get(i).getFile().getAbsolutePath()) == 0) {
                                    itemIndex = i;
                                    break;
                                }
                            }
                        }

                        if (itemIndex >= 0 && itemIndex < AppGlobals.paintings.size() && activityCallback != null) {
                            activityCallback.onPaintingLongClicked(itemIndex);
                        }

                        return true;
                    }
                });
                // Each grid is added straight after its header, so header and grid stay adjacent
                // among the children.
                this.addView(grid);
            }
        }

        // Logs the rebuild time in milliseconds, taken from the two Date readings.
        AppGlobals.logDebug("Time to create GalleryGridView: " + (new Date().getTime() - startTime) + "ms");
    }

    void refresh() {
        // Posting defers the rebuild to the UI thread's queue, so refresh may be called from
        // another thread, and the rebuild runs after the current event finishes.
        post(new Runnable() {
            @Override
            public void run() {
                populate();
            }
        });
    }

    /**
     * Only grid children are touched. A grid matches when its tag contains the trimmed group path
     * anywhere, e.g. "Art" matches the tags "Art" and "Art/Sketch", and each match has its adapter
     * redraw without any views being rebuilt.
     */
    public void notifyGroupChanged(String path) {
        String groupPath = AppGlobals.trimSeparators(AppGlobals.stubPath(path));

        for(int i=0; i<this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof PreviewGrid) {
                if (v.getTag().toString().contains(groupPath)) {
                    ((GalleryAdapter) ((PreviewGrid)v).getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Retitles headers for a renamed folder and its subfolders: with oldPath "Art", the tags "Art"
     * and "Art/Sketch" match, but "Artwork" does not because of the separator check. Children that
     * are LinearLayouts are treated as headers here.
     */
    public void renameGroup(String oldPath, String newPath) {
        for(int i=0; i<this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof LinearLayout) {
                String tag = v.getTag().toString();
                if (tag.equals(oldPath) || tag.startsWith(oldPath + File.separator)) {
                    LinearLayout header = (LinearLayout)v;
                    TextView textLabel = (TextView) header.findViewById(R.id.gallery_group_header_text);
                    // The oldPath start of the group is replaced, and the tag then takes the
                    // whole label text.
                    String newText = newPath + tag.substring(oldPath.length());
                    textLabel.setText(newText);
                    v.setTag(newText);
                }
            }
        }
    }

    public void setActivityCallback(PaintingActionListener activityCallback) {
        this.activityCallback = activityCallback;
    }
}
