/*
 * Drives the gallery activity end to end under Robolectric. Each test saves paintings through the
 * inherited paint helper, opens the gallery the way MainActivity does, and then acts through menu
 * items, long-press option lists, group headers and dialogs. It then checks the files on disk, the
 * lists the gallery shows and the result it sends back. The tests rely on GalleryTestBase.setUp
 * having reset process state, cleared AppGlobals.paintings and made AsyncTasks run inline, so file
 * work is done before the asserts run. Options and group entries are picked by their index in the
 * dialog list, so reordering those menus changes which action a test exercises.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.elbevia.artrage.playstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery, opened as MainActivity opens it, on paintings saved by the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest extends GalleryTestBase {

    @Test
    public void listsPaintingsGroupedByFolderNewestFirstOrByName() {
        // b gets the later modification time, so the default order lists it before a. c sits in
        // its own Trips folder, so it forms a second group with its own header after the root
        // group, which is shown as Paintings.
        paint("b.ptg", 40, 30).setLastModified(2_000_000_000_000L);
        paint("a.ptg", 40, 30).setLastModified(1_000_000_000_000L);
        paint("Trips/c.ptg", 30, 40);

        GalleryActivity gallery = gallery();
        assertEquals(Arrays.asList("[Paintings]", "b", "a", "[Trips]", "c"), shown(gallery));

        // Sorting by name reorders paintings within each group only: a now comes before b, while
        // Trips stays last.
        shadowOf(gallery).clickMenuItem(R.id.action_sort_by_name);
        idle();
        assertEquals(Arrays.asList("[Paintings]", "a", "b", "[Trips]", "c"), shown(gallery));
        // The choice is stored as 1. Passing 2 as the default makes this assert fail if nothing
        // was written.
        assertEquals(1, AppGlobals.prefs.getInt("SORT_GALLERY_BY", 2));
    }

    @Test
    public void makesThePreviewsThatPaintingsLack() {
        // A freshly saved painting has no small preview yet. It must exist once gallery() returns,
        // which holds because setUp runs AsyncTasks inline and gallery() idles the main looper.
        File painting = paint("a.ptg", 40, 30);
        File small = new File(MainActivity.getPreviewPath(painting, true));
        assertFalse(small.exists());

        GalleryActivity gallery = gallery();
        assertTrue(small.exists());
        // The root group's grid is tagged with the empty string.
        PreviewGrid grid = grid(gallery, "");
        View cell = grid.getChildAt(indexOf(grid, "a"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.preview).getVisibility());
        // Besides the file on disk, the cell's preview view must be visible and carry a background
        // drawable.
        assertNotNull(cell.findViewById(R.id.preview).getBackground());
    }

    @Test
    public void openingAPaintingSendsItsPositionBackToTheCaller() {
        paint("a.ptg", 40, 30);
        paint("b.ptg", 40, 30);
        GalleryActivity gallery = gallery();
        PreviewGrid grid = grid(gallery, "");
        // The index comes from the grid's own order, so the click hits wherever b was placed by
        // the current sort.
        int i = indexOf(grid, "b");
        grid.performItemClick(grid.getChildAt(i), i, i);

        // Tapping a painting starts the full-screen viewer for a result with request code 17. The
        // painting's index into AppGlobals.paintings goes in the position extra, which the next
        // assert resolves back to b.
        ShadowActivity.IntentForResult viewer = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(FullScreenViewActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(17, viewer.requestCode);
        int position = viewer.intent.getIntExtra("position", -1);
        assertEquals("b", AppGlobals.paintings.get(position).getBaseName());

        // the viewer answers as FullScreenViewActivityTest shows; the gallery hands the answer on
        Intent answer = new Intent().putExtra("LOAD_PAINTING_POSITION", position);
        // Feeding the viewer's OK answer back makes the gallery finish itself. It forwards the
        // same request code and position in its own result intent, which is the reply
        // MainActivityTest feeds to MainActivity.
        shadowOf(gallery).receiveResult(viewer.intent, Activity.RESULT_OK, answer);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(17, shadowOf(gallery).getResultIntent().getIntExtra("REQUEST_CODE", -1));
        assertEquals(position, shadowOf(gallery).getResultIntent().getIntExtra("LOAD_PAINTING_POSITION", -1));
    }

    @Test
    public void renameAnswersAClashingNameAndThenRenames() {
        paint("a.ptg", 40, 30);
        File b = paint("b.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        // Entry 1 of a painting's long-press list opens the name dialog. Typing b, which already
        // exists, renames nothing and shows the duplicate message instead.
        option(gallery, "", "a", 1);
        type(dialog(), R.id.paintingNameCheck, "b");
        AlertDialog clash = dialog();
        assertEquals(gallery.getString(R.string.duplicate_item_message), shadowOf(clash).getMessage().toString());
        button(clash, DialogInterface.BUTTON_POSITIVE); // Rename: asks again
        // The second name, c, is free, so a.ptg becomes c.ptg while b.ptg stays untouched.
        type(dialog(), R.id.paintingNameCheck, "c");

        assertTrue(new File(MainActivity.getPaintingsFolder() + "c.ptg").exists());
        assertTrue(b.exists());
        assertFalse(new File(MainActivity.getPaintingsFolder() + "a.ptg").exists());
        // shownByName sorts by name before reading, so the expected order does not depend on file
        // times.
        assertEquals(Arrays.asList("[Paintings]", "b", "c"), shownByName(gallery));
    }

    @Test
    public void deleteAsksFirst() {
        File a = paint("a.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        // Entry 7 only asks for confirmation. The negative button must leave the file in place.
        option(gallery, "", "a", 7);
        button(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists());

        option(gallery, "", "a", 7);
        // Only the positive button deletes it, leaving the root group with its header alone.
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertEquals(Arrays.asList("[Paintings]"), shown(gallery));
    }

    @Test
    public void duplicateCopiesThePaintingUnderTheNameGiven() {
        // The painting lives in the Trips group, so the copy must land in that same folder, and
        // the engine must read the same dimensions from both files.
        File a = paint("Trips/a.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        // Entry 6 duplicates; passing Trips as the group argument selects that group's grid.
        option(gallery, "Trips", "a", 6);
        type(dialog(), R.id.paintingNameCheck, "a2");

        File copy = new File(MainActivity.getPaintingsFolder() + "Trips/a2.ptg");
        assertTrue(copy.exists());
        assertArrayEquals(app.GetPaintingDimensions(a.getPath()), app.GetPaintingDimensions(copy.getPath()));
        assertEquals(Arrays.asList("[Paintings]", "[Trips]", "a", "a2"), shownByName(gallery));
    }

    @Test
    public void duplicateToATakenNameWithATrailingSpaceAsksFirst() {
        paint("a.ptg", 40, 30);
        File b = paint("b.ptg", 30, 40);
        GalleryActivity gallery = gallery();

        option(gallery, "", "a", 6);
        // A name of b with a trailing space must count as the existing b. The gallery shows the
        // duplicate message, and b keeps its own 30 by 40 size instead of taking a's 40 by 30.
        type(dialog(), R.id.paintingNameCheck, "b ");
        assertEquals(gallery.getString(R.string.duplicate_item_message), shadowOf(dialog()).getMessage().toString());
        assertArrayEquals(new long[] {30, 40}, app.GetPaintingDimensions(b.getPath()));
    }

    @Test
    public void moveTakesAPaintingToAnotherGroup() {
        File painting = paint("a.ptg", 40, 30);
        paint("Trips/b.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        // Entry 8 moves the painting to a group chosen from a second list.
        option(gallery, "", "a", 8);
        shadowOf(dialog()).clickOnItem(0); // the only other group: Trips
        idle();

        // After the move the painting file exists only under Trips, and the sorted listing shows
        // it beside b in that group.
        File moved = new File(MainActivity.getPaintingsFolder() + "Trips/a.ptg");
        assertTrue(moved.exists());
        assertFalse(new File(MainActivity.getPaintingsFolder() + "a.ptg").exists());
        assertFalse(new File(MainActivity.getPreviewPath(painting, true)).exists()); // its preview went along
        assertTrue(new File(MainActivity.getPreviewPath(moved, true)).exists());
        assertEquals(Arrays.asList("[Paintings]", "[Trips]", "a", "b"), shownByName(gallery));
    }

    @Test
    public void newGroupMakesAFolderButNotForAOneLetterName() {
        GalleryActivity gallery = gallery();

        // The new-group dialog uses the change_calibration_title field as its text box. A
        // one-letter name is refused without making a folder, while Sketches becomes a directory
        // and an empty group header.
        shadowOf(gallery).clickMenuItem(R.id.action_new_gallery_group);
        type(dialog(), R.id.change_calibration_title, "x");
        assertFalse(new File(MainActivity.getPaintingsFolder() + "x").exists());

        shadowOf(gallery).clickMenuItem(R.id.action_new_gallery_group);
        type(dialog(), R.id.change_calibration_title, "Sketches");
        assertTrue(new File(MainActivity.getPaintingsFolder() + "Sketches").isDirectory());
        assertEquals(Arrays.asList("[Paintings]", "[Sketches]"), shown(gallery));
    }

    @Test
    public void importingAPhotoHandsThePickedImageToTheCaller() {
        GalleryActivity gallery = gallery();
        shadowOf(gallery).clickMenuItem(R.id.action_import_to_painting);
        button(dialog(), DialogInterface.BUTTON_POSITIVE); // an image from the device

        // Choosing the device option starts a GET_CONTENT picker for any image type, with request
        // code 10.
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(10, pick.requestCode);

        Uri image = Uri.parse("content://media/external/images/media/7");
        // When the picker returns a content URI, the gallery finishes and passes the same URI as
        // the data of its own result, tagged with request code 10.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(gallery.isFinishing());
        assertEquals(10, shadowOf(gallery).getResultIntent().getIntExtra("REQUEST_CODE", -1));
        assertEquals(image, shadowOf(gallery).getResultIntent().getData());
    }

    @Test
    public void groupRenameRefusesAnExistingNameAndRenamesTheFolder() {
        paint("Trips/a.ptg", 40, 30);
        new File(MainActivity.getPaintingsFolder() + "Old").mkdirs();
        GalleryActivity gallery = gallery();

        // Group entry 0 renames the group. Entering the existing folder name Old must disable the
        // positive button while the dialog stays open.
        groupOption(gallery, "Trips", 0);
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.change_calibration_title)).setText("Old");
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The free name Beach then moves the whole Trips folder, painting included, and Trips no
        // longer exists.
        type(rename, R.id.change_calibration_title, "Beach");

        assertTrue(new File(MainActivity.getPaintingsFolder() + "Beach/a.ptg").exists());
        assertFalse(new File(MainActivity.getPaintingsFolder() + "Trips").exists());
        // Old is empty but is still listed as a group, after Beach in name order.
        assertEquals(Arrays.asList("[Paintings]", "[Beach]", "a", "[Old]"), shownByName(gallery));
    }

    @Test
    public void groupRenameLeavesASiblingThatStartsTheSameAlone() {
        // Art is a prefix of Artist, so renaming Art must change only the paths inside the Art
        // folder. Every painting in AppGlobals must still exist afterwards, and b must stay in
        // Artist.
        paint("Art/a.ptg", 40, 30);
        paint("Artist/b.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        groupOption(gallery, "Art", 0);
        type(dialog(), R.id.change_calibration_title, "Beach");

        // Each entry's file is checked, with its path as the failure message.
        for (PreviewFile p : AppGlobals.paintings)
            assertTrue(p.getFile().getPath(), p.getFile().exists());
        assertEquals(Arrays.asList("[Paintings]", "[Beach]", "a", "[Artist]", "b"), shown(gallery));
    }

    @Test
    public void movingThePaintingsGroupTakesOnlyItsOwnPreviewsAlong() {
        paint("a.ptg", 40, 30);
        File b = paint("Trips/b.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        // The root group is addressed by the empty tag. Group entry 1 moves all of its paintings
        // into the group picked next.
        groupOption(gallery, "", 1);
        shadowOf(dialog()).clickOnItem(0); // the only other group: Trips
        idle();

        File moved = new File(MainActivity.getPaintingsFolder() + "Trips/a.ptg");
        assertTrue(moved.exists());
        assertTrue(new File(MainActivity.getPreviewPath(moved, true)).exists());
        // Only a's preview is moved along. b's preview, already in Trips, must still be at its own
        // path.
        assertTrue(new File(MainActivity.getPreviewPath(b, true)).exists());
    }

    @Test
    public void groupDeleteRemovesItsPaintingsAfterAWarning() {
        paint("a.ptg", 40, 30);
        File trip = paint("Trips/b.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        // Group entry 4 shows the warning text first. Confirming deletes the group's paintings and
        // the Trips folder itself, leaving only the root group with a.
        groupOption(gallery, "Trips", 4);
        AlertDialog warning = dialog();
        assertEquals(gallery.getString(R.string.delete_gallery_group_warning), shadowOf(warning).getMessage().toString());
        button(warning, DialogInterface.BUTTON_POSITIVE);

        assertFalse(trip.exists());
        assertFalse(trip.getParentFile().exists());
        assertEquals(Arrays.asList("[Paintings]", "a"), shown(gallery));
    }

    @Test
    public void groupShareSendsEveryPaintingAndExportSavesThemToPictures() {
        paint("Trips/a.ptg", 40, 30);
        paint("Trips/b.ptg", 30, 40);
        GalleryActivity gallery = gallery();

        // Group entry 2 shares the group, and the neutral button picks PNG. The gallery starts a
        // chooser that wraps one SEND_MULTIPLE intent, whose stream list holds one item per
        // painting in the group, two here.
        groupOption(gallery, "Trips", 2);
        button(dialog(), DialogInterface.BUTTON_NEUTRAL); // PNG
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Group entry 3 exports, and the positive button picks JPG. Each painting is written under
        // the public Pictures folder in ArtRage/Trips, named after the painting with a jpg
        // extension.
        groupOption(gallery, "Trips", 3);
        button(dialog(), DialogInterface.BUTTON_POSITIVE); // JPG
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ArtRage/Trips");
        // File.list gives no defined order, hence sorted.
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), sorted(exported.list()));
    }

    @Test
    public void aPaintingInAGroupIsSharedAsPng() {
        paint("Trips/a.ptg", 40, 30);
        GalleryActivity gallery = gallery();

        // For a single painting, entry 2 opens a second list in which index 1 shares, then a third
        // list in which index 2 picks PNG. The chooser that follows wraps one intent with a png
        // type and a stream extra.
        option(gallery, "Trips", "a", 2);
        shadowOf(dialog()).clickOnItem(1); // Share
        idle();
        shadowOf(dialog()).clickOnItem(2); // PNG
        idle();
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Copies the array into a modifiable list and sorts it in natural order, so directory listings
     * compare in a fixed order.
     */
    static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void rotateTurnsThePaintingAndItsPreview() {
        // a is 40 wide by 30 high.
        File a = paint("a.ptg", 40, 30);
        GalleryActivity gallery = gallery();
        File preview = new File(MainActivity.getPreviewPath(a, true));
        int previewWidth = android.graphics.BitmapFactory.decodeFile(preview.getPath()).getWidth();

        // After entry 3 the engine reports 30 by 40, and the preview is rewritten too, so its new
        // height equals its old width.
        option(gallery, "", "a", 3); // rotate 90° left
        assertArrayEquals(new long[] {30, 40}, app.GetPaintingDimensions(a.getPath()));
        assertEquals(previewWidth, android.graphics.BitmapFactory.decodeFile(preview.getPath()).getHeight());
    }

    @Test
    public void takingAPhotoAsksForTheCameraAndHandsThePhotoToTheCaller() {
        GalleryActivity gallery = gallery();
        shadowOf(gallery).clickMenuItem(R.id.action_import_to_painting);
        button(dialog(), DialogInterface.BUTTON_NEGATIVE); // take a photo
        // Choosing the camera first asks for the camera permission with request code 103, and
        // nothing starts until the answer arrives.
        assertEquals(103, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // The grant is recorded on the shadow application, and the permission callback is called
        // by hand with a granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        gallery.onRequestPermissionsResult(103, new String[] {android.Manifest.permission.CAMERA},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        // After the grant, the capture intent starts with request code 11 and
        // MainActivity.photoUri as its output target.
        ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(11, camera.requestCode);
        assertEquals(MainActivity.photoUri, camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));

        // The camera returns no data intent. The gallery still finishes and reports request code
        // 11 to its caller.
        shadowOf(gallery).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(gallery.isFinishing());
        assertEquals(11, shadowOf(gallery).getResultIntent().getIntExtra("REQUEST_CODE", -1));
    }
}
