/*
 * Robolectric tests for the "Change icon" screen that AppTest.launch opens. They check the screen
 * through its grid's data, the preferences, the database rows, the saved files and the overlay
 * window the service adds. A gallery pick is played end to end: answer() registers Gallery under
 * the MediaStore authority, taps the last cell and returns RESULT_OK with an image URI, and
 * Gallery's cursor gives back the path held in its static field. AsyncTasks run inline, as set in
 * AppTest. Any other background work is polled with waitFor, which also moves the main looper's
 * clock forward.
 */
package com.utility.lock;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.utility.lock.database.entity.UserImages;
import com.utility.lock.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageActivityTest extends AppTest {

    @Test
    public void showsTheColoursThenMoreUnderChangeIcon() throws Exception {
        ImageActivity activity = launch();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Change icon", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The eight drawable rows come from MyApplication.onCreate in its COLOR_IMAGES order, and
        // the gallery tile comes after them; tapMore relies on that tile being last.
        assertEquals(Arrays.asList("red_button drawable", "pink_button drawable", "orange_button drawable",
                "brown_button drawable", "yellow_button drawable", "grey_button drawable", "blue_button drawable",
                "green_button drawable", "purple_button more"), cells(activity));
    }

    @Test
    public void tappingTheBlueCellTintsTheOverlayBlue() throws Exception {
        GridView grid = (GridView) launch().findViewById(R.id.colorGrid);
        // Before any tap the overlay carries #F44336, the same tint it falls back to once the
        // chosen picture is deleted.
        assertEquals(Color.parseColor("#F44336"), overlayColor());

        // Position 6 is the seventh cell, blue_button. The preference stores the position 6, not
        // the row id 7 that MyApplication gave that row through i + 1.
        grid.performItemClick(null, 6, 0);

        assertEquals(6, Preferences.get(RuntimeEnvironment.getApplication(), Preferences.KEY_ICON_COLOR, 0));
        assertEquals("blue_button", Preferences.get(RuntimeEnvironment.getApplication(), Preferences.KEY_SAVE_DEFAULT_IMAGE, ""));
        assertEquals(Color.parseColor("#2196F3"), overlayColor());
    }

    @Test
    public void aPickedPictureIsSavedUprightSquareAndShown() throws Exception {
        ImageActivity activity = launch();

        // Red on the left, blue on the right, stored turned a quarter to the left.
        pick(activity, picture(activity, ExifInterface.ORIENTATION_ROTATE_90));

        assertEquals("local", UserImages.get("9").type);
        Bitmap saved = BitmapFactory.decodeFile(activity.getFilesDir() + "/Profile Picture/images/local_9.png");
        // Turned upright by 90 degrees clockwise, the 200x100 picture becomes 100 wide and 200
        // high, with red on top and blue below. The 60x60 copy keeps that split, so row 10 falls
        // in the red half and row 50 in the blue half.
        assertEquals(60, saved.getWidth());
        assertEquals(60, saved.getHeight());
        // dominant() lets JPEG noise pass, since the saved colours are not exact.
        assertEquals(Color.RED, dominant(saved.getPixel(30, 10)));
        assertEquals(Color.BLUE, dominant(saved.getPixel(30, 50)));
    }

    @Test
    public void aPickWithoutPictureOrGalleryIsToasted() throws Exception {
        ImageActivity activity = launch();
        ShadowActivity screen = shadowOf(activity);

        tapMore(activity);
        // The cancel is delivered for the very intent the screen started, so the screen takes it
        // as the reply to its own request.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.picked_no_image), ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes Robolectric fail any start that no activity resolves. None
        // is registered for ACTION_PICK, so this tap plays a device without a gallery.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapMore(activity);
        assertEquals("No media images available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAPictureShowsItOnTheOverlay() throws Exception {
        ImageActivity activity = launch();
        pick(activity, picture(activity, ExifInterface.ORIENTATION_NORMAL));

        ((GridView) activity.findViewById(R.id.colorGrid)).performItemClick(null, 8, 0);

        // The overlay changes only after work done off the main looper, so the test polls.
        waitFor(() -> overlay().findViewById(R.id.image2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, overlay().findViewById(R.id.image1).getVisibility());
    }

    @Test
    public void deletingTheCurrentPictureResetsTheOverlay() throws Exception {
        ImageActivity activity = launch();
        pick(activity, picture(activity, ExifInterface.ORIENTATION_NORMAL));
        GridView grid = (GridView) activity.findViewById(R.id.colorGrid);
        grid.performItemClick(null, 8, 0);

        // The first Delete only turns on check mode. populateItems builds the grid's child views
        // so that getChildAt can be read.
        shadowOf(activity).clickMenuItem(R.id.delete);
        shadowOf(grid).populateItems();
        // There are ten cells: the eight colours and the gallery tile keep their checkbox hidden,
        // and only the picture at position 8 shows one.
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.VISIBLE, View.GONE), checkboxes(grid));
        grid.getChildAt(8).findViewById(R.id.checkbox).performClick();
        // With a box checked, Delete removes the row and its file. Because the deleted picture was
        // the chosen icon, both icon preferences go too, and the overlay returns to its default
        // tint.
        shadowOf(activity).clickMenuItem(R.id.delete);

        waitFor(() -> !cells(activity).contains("local_9.png local"));
        assertNull(UserImages.get("9"));
        assertFalse(new File(activity.getFilesDir(), "Profile Picture/images/local_9.png").exists());
        assertFalse(Preferences.contains(activity, Preferences.KEY_ICON_COLOR));
        assertFalse(Preferences.contains(activity, Preferences.KEY_SAVE_DEFAULT_IMAGE));
        waitFor(() -> overlay().findViewById(R.id.image1).getVisibility() == View.VISIBLE);
        assertEquals(Color.parseColor("#F44336"), overlayColor());
    }

    @Test
    public void deleteWithoutPicturesOrChecksOnlyTellsAndBackLeavesIt() throws Exception {
        ImageActivity activity = launch();
        // With no picture rows, Delete only shows the no_user_image text.
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals(activity.getString(R.string.no_user_image), ShadowToast.getTextOfLatestToast());

        pick(activity, picture(activity, ExifInterface.ORIENTATION_NORMAL));
        // With a picture present, the first Delete enters check mode. The second, with nothing
        // checked, only tells the user and keeps the row.
        shadowOf(activity).clickMenuItem(R.id.delete);
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals("No image selected", ShadowToast.getTextOfLatestToast());
        assertTrue(cells(activity).contains("local_9.png local"));

        // Back while checking leaves check mode and hides the checkbox again; it does not finish
        // the screen.
        activity.onBackPressed();
        GridView grid = (GridView) activity.findViewById(R.id.colorGrid);
        shadowOf(grid).populateItems();
        assertEquals(View.GONE, grid.getChildAt(8).findViewById(R.id.checkboxLayout).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checksStayWithTheirPicturesAndANewPictureKeepsTheOthers() throws Exception {
        ImageActivity activity = launch();
        File picture = picture(activity, ExifInterface.ORIENTATION_NORMAL);
        pick(activity, picture);
        // The same file picked twice gives two rows, 9 and 10.
        pick(activity, picture);
        GridView grid = (GridView) activity.findViewById(R.id.colorGrid);

        shadowOf(activity).clickMenuItem(R.id.delete);
        shadowOf(grid).populateItems();
        // In check mode, a tap on position 8 checks that picture's box instead of choosing it as
        // the icon.
        grid.performItemClick(null, 8, 0);
        shadowOf(grid).populateItems();
        assertTrue(((CheckBox) grid.getChildAt(8).findViewById(R.id.checkbox)).isChecked());
        // The grid hands the first picture's cell to the second, as when scrolling.
        grid.getAdapter().getView(9, grid.getChildAt(8), grid);
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Only local_9 goes, so the check followed picture 9 and not the recycled view that now
        // shows picture 10.
        waitFor(() -> !cells(activity).contains("local_9.png local"));

        pick(activity, picture);
        // Ids are not reused: with 9 gone, the next pick becomes 11, and 10 stays.
        assertEquals(Arrays.asList("local_10.png local", "local_11.png local", "purple_button more"),
                cells(activity).subList(8, 11));
    }

    @Test
    public void aTapWhileTheGridReloadsActsOnTheCellsShown() throws Exception {
        ImageActivity activity = launch();
        List<Runnable> background = new ArrayList<>();
        // Tasks are queued here instead of running inline, so the test runs each one by hand.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        answer(activity, picture(activity, ExifInterface.ORIENTATION_NORMAL).getPath());
        waitFor(() -> !background.isEmpty());
        // Runs the save of the picked picture.
        background.remove(0).run();
        // The picture is saved; the reload's own work runs, and its result is not yet delivered.
        waitFor(() -> !background.isEmpty());
        background.remove(0).run();

        // The grid still holds nine cells, so the last one is the gallery tile and the tap must
        // start ACTION_PICK again.
        tapMore(activity);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aPickThatGivesNoPictureHidesTheSpinnerAgain() throws Exception {
        ImageActivity activity = launch();
        View loading = activity.findViewById(R.id.loading_layout);
        // A file that is gone, then a gallery answer with no row.
        for (String path : new String[]{new File(activity.getCacheDir(), "gone.jpg").getPath(), null}) {
            answer(activity, path);
            long start = SystemClock.uptimeMillis();
            // The condition needs more than a second of looper time as well as a hidden spinner.
            // waitFor moves the clock 100 ms per round, so at least eleven rounds pass. A spinner
            // shown after the answer and never hidden therefore fails the test instead of passing
            // an early check.
            waitFor(() -> SystemClock.uptimeMillis() - start > 1000 && loading.getVisibility() == View.GONE);
        }
        // Neither answer adds a cell: the grid still holds the eight colours and the gallery tile.
        assertEquals(9, cells(activity).size());
    }

    /**
     * Gives the visibility of each built child's checkbox layout; only children that exist after
     * populateItems are counted.
     */
    static List<Integer> checkboxes(GridView grid) {
        List<Integer> visibilities = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            visibilities.add(grid.getChildAt(i).findViewById(R.id.checkboxLayout).getVisibility());
        return visibilities;
    }

    /**
     * Reads the adapter's items rather than views, as "imageName type". Every cell counts, built
     * or not, the gallery tile included.
     */
    static List<String> cells(ImageActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.colorGrid);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            UserImages cell = (UserImages) grid.getItemAtPosition(i);
            cells.add(cell.imageName + " " + cell.type);
        }
        return cells;
    }

    /** A 200x100 JPEG, red on the left and blue on the right, with this EXIF orientation. */
    static File picture(Activity activity, int orientation) throws Exception {
        int[] pixels = new int[200 * 100];
        // Columns 0 to 99 of each 200-pixel row are red and columns 100 to 199 are blue.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 200 < 100 ? Color.RED : Color.BLUE;
        // Always the same cache file, so each call overwrites the last picture.
        File file = new File(activity.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // The orientation is written after compressing, since Bitmap.compress writes no EXIF data.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Picks this file from the gallery and waits for its cell. */
    static void pick(ImageActivity activity, File picture) throws InterruptedException {
        // Waits for exactly one more cell, so it suits only picks that add a row.
        int count = cells(activity).size();
        answer(activity, picture.getPath());
        waitFor(() -> cells(activity).size() == count + 1);
    }

    /** Taps the "more" tile and answers the gallery with this path, as the media provider would. */
    static void answer(ImageActivity activity, String path) {
        // Robolectric builds the provider instance itself, so the path reaches it through a static
        // field set before registration.
        Gallery.path = path;
        // Registers Gallery under MediaStore's authority, so the screen's query for the returned
        // image URI reaches it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        tapMore(activity);
        ShadowActivity screen = shadowOf(activity);
        Intent request = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // Gallery never reads the id 1 in the URI; it answers every query the same way.
        screen.receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    static void tapMore(ImageActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.colorGrid);
        // The gallery tile is the last position, whatever the number of pictures.
        grid.performItemClick(null, grid.getCount() - 1, 0);
    }

    static int dominant(int pixel) {
        // The thresholds leave room for JPEG noise. Any other pixel comes back as itself, so a
        // failed assertion shows the actual colour.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? Color.RED
                : Color.blue(pixel) > 200 && Color.red(pixel) < 60 ? Color.BLUE : pixel;
    }

    /**
     * Answers every query with one DATA column and one row holding path, or with no row when path
     * is null; the other operations do nothing.
     */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (path != null) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
